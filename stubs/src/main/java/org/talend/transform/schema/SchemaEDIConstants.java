// Stand-in for a library of the maker that can't be had; written from this project's callers.
package org.talend.transform.schema;

/**
 * Values of the EDI properties of Avro schemas.
 */
public class SchemaEDIConstants {

    /** X12 element data types: alphanumeric, binary, date, identifier, implied-decimal numeric, decimal, time. */
    public enum EDIDataType {
        AN, B, DT, ID, N, R, TM
    }

    public enum EDIElementType {
        TRANSACTION, SEGMENT, COMPOSITE, LOOP, ELEMENT, PART, LOOP_OPT_FIRST_SEG
    }
}
