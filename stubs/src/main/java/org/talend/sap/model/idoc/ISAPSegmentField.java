// Stand-in for the maker's SAP connector (org.talend.sap), which can't be had, in place of a SAP system connection;
// written from this project's callers. IDoc metadata comes from local JSON descriptions (see impl.SAPConnectionFactory).
package org.talend.sap.model.idoc;

/** A field of a segment, in the order of the segment's data. */
public interface ISAPSegmentField {

    String getName();

    String getDescription();

    /** The ABAP dictionary type: CHAR, NUMC, DEC, DATS, TIMS, RAW, ... */
    String getDataType();

    /** The length of the field in the data record, in characters. */
    int getLength();

    /** How many fixed values the field's domain has. */
    int getValueCount();

    ISAPSegmentFieldValue getValue(int index);
}
