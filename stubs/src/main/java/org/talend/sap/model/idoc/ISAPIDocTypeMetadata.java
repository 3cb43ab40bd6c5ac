// Stand-in for the maker's SAP connector (org.talend.sap), which can't be had, in place of a SAP system connection;
// written from this project's callers. IDoc metadata comes from local JSON descriptions (see impl.SAPConnectionFactory).
package org.talend.sap.model.idoc;

import java.util.List;

/** An IDoc type with its segment tree. */
public interface ISAPIDocTypeMetadata extends ISAPIDocType {

    /** The top-level segments, in their order in the IDoc. */
    List<? extends ISAPSegment> getSegments();
}
