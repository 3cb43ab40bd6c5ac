// Stand-in for the maker's SAP connector (org.talend.sap), which can't be had, in place of a SAP system connection;
// written from this project's callers. IDoc metadata comes from local JSON descriptions (see impl.SAPConnectionFactory).
package org.talend.sap.model.idoc.query;

import java.util.List;

import org.talend.sap.exception.SAPException;
import org.talend.sap.model.idoc.ISAPIDocType;

/**
 * A search of IDoc types. Name, description and extension are patterns where * stands for any
 * text, compared without case; null or blank matches all.
 */
public interface ISAPIDocTypeQuery {

    /** A condition on the release. */
    interface Release {
        ISAPIDocTypeQuery before(String release);

        ISAPIDocTypeQuery after(String release);

        ISAPIDocTypeQuery equalTo(String release);
    }

    ISAPIDocTypeQuery name(String pattern);

    ISAPIDocTypeQuery description(String pattern);

    ISAPIDocTypeQuery extension(String pattern);

    Release release();

    List<ISAPIDocType> query() throws SAPException;
}
