// Stand-in for the maker's SAP connector (org.talend.sap), which can't be had, in place of a SAP system connection;
// written from this project's callers. IDoc metadata comes from local JSON descriptions (see impl.SAPConnectionFactory).
package org.talend.sap.impl;

import java.util.Properties;

import org.talend.sap.ISAPConnection;
import org.talend.sap.ISAPConnectionFactory;
import org.talend.sap.exception.SAPException;

/**
 * Opens stand-in connections. The logon properties are checked as a SAP system would need them
 * (jco.client.ashost, a two-digit jco.client.sysnr, a three-digit jco.client.client and a
 * jco.client.user); the "system" is the IDoc type descriptions named by the system property
 * {@value #METADATA_PROPERTY}: a JSON file in the form the sapIDocs JSON import reads, or a folder
 * of such files (*.json).
 */
public class SAPConnectionFactory implements ISAPConnectionFactory {

    public static final String METADATA_PROPERTY = "org.talend.sap.standin.metadata";

    private static final SAPConnectionFactory INSTANCE = new SAPConnectionFactory();

    public static ISAPConnectionFactory getInstance() {
        return INSTANCE;
    }

    @Override
    public ISAPConnection createConnection(Properties properties, boolean metadataOnly) throws SAPException {
        check(properties, "jco.client.ashost", ".+");
        check(properties, "jco.client.sysnr", "\\d\\d");
        check(properties, "jco.client.client", "\\d{3}");
        check(properties, "jco.client.user", ".+");
        String location = System.getProperty(METADATA_PROPERTY);
        if (location == null || location.isBlank()) {
            throw new SAPException("No SAP system: the system property " + METADATA_PROPERTY
                    + " names no IDoc metadata file or folder");
        }
        return new SAPConnection(location);
    }

    private static void check(Properties properties, String key, String pattern) throws SAPException {
        String value = properties.getProperty(key);
        if (value == null || !value.matches(pattern)) {
            throw new SAPException("Logon property " + key + " is missing or not valid: '"
                    + (value == null ? "" : value) + "'");
        }
    }
}
