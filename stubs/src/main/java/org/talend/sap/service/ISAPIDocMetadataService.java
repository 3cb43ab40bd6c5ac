// Stand-in for the maker's SAP connector (org.talend.sap), which can't be had, in place of a SAP system connection;
// written from this project's callers. IDoc metadata comes from local JSON descriptions (see impl.SAPConnectionFactory).
package org.talend.sap.service;

import org.talend.sap.exception.SAPException;
import org.talend.sap.model.idoc.ISAPIDocTypeMetadata;
import org.talend.sap.model.idoc.query.ISAPIDocTypeQuery;

/** IDoc type metadata of the connected system. */
public interface ISAPIDocMetadataService {

    ISAPIDocTypeQuery createIDocTypeQuery();

    /** The type of the newest release; extension null for a basic type. */
    ISAPIDocTypeMetadata getIDocMetadataByName(String name, String extension) throws SAPException;

    /** The type as of the release: the newest of the type's releases not after it. */
    ISAPIDocTypeMetadata getIDocMetadataByNameAndRelease(String name, String release, String extension)
            throws SAPException;
}
