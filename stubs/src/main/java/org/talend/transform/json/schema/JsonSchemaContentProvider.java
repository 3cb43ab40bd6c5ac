// Stand-in for the maker's JSON Schema library (org.talend.transform.json.schema), which can't be had; written from this project's callers.
package org.talend.transform.json.schema;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

/** Gives the content of a schema document that a $ref names, e.g. from a workspace or a cache. */
public interface JsonSchemaContentProvider {

    InputStream getContent(URI uri) throws IOException;
}
