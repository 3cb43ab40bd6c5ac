// Stand-in for the maker's SAP connector (org.talend.sap), which can't be had, in place of a SAP system connection;
// written from this project's callers. IDoc metadata comes from local JSON descriptions (see impl.SAPConnectionFactory).
package org.talend.sap.model.idoc;

/** A fixed value of a field's domain. */
public interface ISAPSegmentFieldValue {

    String getValue();

    String getDescription();
}
