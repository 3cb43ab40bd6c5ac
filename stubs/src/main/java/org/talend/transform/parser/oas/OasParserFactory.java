// Stand-in for the maker's schema parser library (org.talend.transform.parser.oas), which can't be had; written from this project's callers.
package org.talend.transform.parser.oas;

import org.talend.transform.json.schema.JsonSchemaRefResolver;

/** Gives a parser for OpenAPI 3 and Swagger 2 documents. */
public final class OasParserFactory {

    private OasParserFactory() {
    }

    public static OasParser get() {
        return new OasParser(new JsonSchemaRefResolver(null));
    }
}
