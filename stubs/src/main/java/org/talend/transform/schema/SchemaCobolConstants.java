// Stand-in for a library of the maker that can't be had; written from this project's callers.
package org.talend.transform.schema;

/**
 * Values of the COBOL properties of Avro schemas.
 */
public class SchemaCobolConstants {

    public enum CobolDecimalType {
        DISPLAY, ZONED, PACKED
    }

    public enum CobolDecimalSignLocation {
        LEADING, TRAILING
    }
}
