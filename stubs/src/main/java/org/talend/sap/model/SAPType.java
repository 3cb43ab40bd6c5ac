// Stand-in for the maker's SAP connector (org.talend.sap), which can't be had, in place of a SAP system connection;
// written from this project's callers. IDoc metadata comes from local JSON descriptions (see impl.SAPConnectionFactory).
package org.talend.sap.model;

/** The Java-side types of SAP values. */
public enum SAPType {
    STRING, BIG_INTEGER, BIG_DECIMAL
}
