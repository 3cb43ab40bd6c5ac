// Stand-in for the maker's SAP connector (org.talend.sap), which can't be had, in place of a SAP system connection;
// written from this project's callers. IDoc metadata comes from local JSON descriptions (see impl.SAPConnectionFactory).
package org.talend.sap;

import org.talend.sap.exception.SAPException;
import org.talend.sap.service.ISAPIDocMetadataService;

public interface ISAPConnection {

    /** What the connected system tells about itself. */
    interface Metadata {
        /** The release of the SAP system, e.g. "750". */
        String getPartnerRelease();
    }

    Metadata getMetadata();

    ISAPIDocMetadataService getIDocMetadataService() throws SAPException;

    boolean isAlive();

    void close();
}
