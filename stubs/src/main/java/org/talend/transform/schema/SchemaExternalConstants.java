// Stand-in for a library of the maker that can't be had; written from this project's callers.
package org.talend.transform.schema;

/**
 * The representations a structure's Avro schema can describe.
 */
public class SchemaExternalConstants {

    public enum Representation {
        AVRO, COBOL, CSV, DATABASE, EDIFACT, FLAT, HL7V2, JAVA, JSON, MAP, NCPDP, SAP_IDOC, X12, XML
    }
}
