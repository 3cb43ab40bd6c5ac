// Stand-in for the maker's JSON Schema library (org.talend.transform.json.schema), which can't be had; written from this project's callers.
package org.talend.transform.json.schema;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Finds what a $ref names: the document (read once, through the content provider when there is
 * one, else from the URI itself), then the node its fragment points to as a JSON pointer.
 */
public class JsonSchemaRefResolver {

    private final JsonSchemaContentProvider _contentProvider;
    private final Map<URI, JsonNode> _documents = new HashMap<>();
    private final ObjectMapper _mapper = new ObjectMapper();

    public JsonSchemaRefResolver(JsonSchemaContentProvider contentProvider) {
        _contentProvider = contentProvider;
    }

    /** Reads a document and keeps it under its URI, so that refs to it are not read again. */
    public JsonNode read(URI uri, InputStream in) throws IOException {
        try (InputStream is = in) {
            JsonNode doc = _mapper.readTree(is);
            _documents.put(uri, doc);
            return doc;
        }
    }

    /** The node an absolute ref names, or null when its document has no such node. */
    public JsonNode get(URI ref) throws IOException {
        URI docUri;
        try {
            docUri = new URI(ref.getScheme(), ref.getSchemeSpecificPart(), null);
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
        JsonNode doc = _documents.get(docUri);
        if (doc == null) {
            doc = read(docUri, _contentProvider != null ? _contentProvider.getContent(docUri) : docUri.toURL().openStream());
        }
        String pointer = ref.getFragment();
        JsonNode n = pointer == null || pointer.isEmpty() ? doc : doc.at(pointer);
        return n.isMissingNode() ? null : n;
    }
}
