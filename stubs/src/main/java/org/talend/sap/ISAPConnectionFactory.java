// Stand-in for the maker's SAP connector (org.talend.sap), which can't be had, in place of a SAP system connection;
// written from this project's callers. IDoc metadata comes from local JSON descriptions (see impl.SAPConnectionFactory).
package org.talend.sap;

import java.util.Properties;

import org.talend.sap.exception.SAPException;

public interface ISAPConnectionFactory {

    /**
     * Opens a connection from JCo-style properties (jco.client.ashost, sysnr, client, user, passwd,
     * lang and more).
     */
    ISAPConnection createConnection(Properties properties, boolean metadataOnly) throws SAPException;
}
