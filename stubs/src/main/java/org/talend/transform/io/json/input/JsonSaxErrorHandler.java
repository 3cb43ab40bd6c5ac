// Stand-in for the maker's IO library (org.talend.transform.io.json), which can't be had; written from this project's callers.
package org.talend.transform.io.json.input;

/**
 * Receives the mismatches between a JSON document and its schema that a {@link JsonSaxReader}
 * reads past. The path is the '/' separated Avro names from the record down to the object; ids
 * are null and line and column -1 when not known.
 */
public interface JsonSaxErrorHandler {

    void mandatoryMemberNotFound(String path, String member, String publicId, String systemId,
            int lineNumber, int columnNumber);

    void unknownMemberFound(String path, String member, String publicId, String systemId,
            int lineNumber, int columnNumber);

    void valueDoesNotMatchAnyAlternative(String path, String value, String publicId,
            String systemId, int lineNumber, int columnNumber);

    void valueDoesNotMatchObject(String path, String value, String publicId, String systemId,
            int lineNumber, int columnNumber);
}
