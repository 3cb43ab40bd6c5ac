// Stand-in for the maker's JSON sample parser library (org.talend.transform.org.json), which can't be had; written from this project's callers.
package org.talend.transform.org.json;

/**
 * A JSON sample that can't be made into a structure.
 */
public class JSONException extends Exception {

    private static final long serialVersionUID = 1L;

    public JSONException(String message, Throwable cause) {
        super(message, cause);
    }
}
