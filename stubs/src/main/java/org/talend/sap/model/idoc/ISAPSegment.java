// Stand-in for the maker's SAP connector (org.talend.sap), which can't be had, in place of a SAP system connection;
// written from this project's callers. IDoc metadata comes from local JSON descriptions (see impl.SAPConnectionFactory).
package org.talend.sap.model.idoc;

import java.util.List;

/** A segment of an IDoc type: its fields and the segments under it. */
public interface ISAPSegment {

    /** The segment type, e.g. E1EDK01; data records name it in SEGNAM. */
    String getName();

    /** The release-specific segment definition, e.g. E2EDK01005. */
    String getDefinitionName();

    String getDescription();

    long getMinOccurs();

    long getMaxOccurs();

    /** The parent segment, or null at the top level. */
    ISAPSegment getParent();

    List<? extends ISAPSegment> getChildren();

    List<? extends ISAPSegmentField> getFields();
}
