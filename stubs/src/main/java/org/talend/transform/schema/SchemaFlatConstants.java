// Stand-in for a library of the maker that can't be had; written from this project's callers.
package org.talend.transform.schema;

/**
 * Values of the flat (delimited/fixed) properties of Avro schemas.
 */
public class SchemaFlatConstants {

    public enum QuoteHandling {
        NONE, OPTIONAL, REQUIRED
    }
}
