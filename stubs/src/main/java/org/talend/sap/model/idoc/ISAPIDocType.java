// Stand-in for the maker's SAP connector (org.talend.sap), which can't be had, in place of a SAP system connection;
// written from this project's callers. IDoc metadata comes from local JSON descriptions (see impl.SAPConnectionFactory).
package org.talend.sap.model.idoc;

/** An IDoc type (basic type, with its extension when there is one) of one release. */
public interface ISAPIDocType {

    String getName();

    /** The extension (customer enhancement) name, or null. */
    String getExtensionName();

    String getDescription();

    String getRelease();
}
