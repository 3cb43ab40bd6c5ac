// Stand-in for the maker's SAP connector (org.talend.sap), which can't be had, in place of a SAP system connection;
// written from this project's callers. IDoc metadata comes from local JSON descriptions (see impl.SAPConnectionFactory).
package org.talend.sap.exception;

/** A failure of the SAP connection or of a metadata request. */
public class SAPException extends Exception {

    private static final long serialVersionUID = 1L;

    public SAPException(String message) {
        super(message);
    }

    public SAPException(String message, Throwable cause) {
        super(message, cause);
    }

    public String getErrorMessage() {
        return getMessage();
    }
}
