// Stand-in for the maker's IO library (org.talend.transform.io.json), which can't be had; written from this project's callers.
package org.talend.transform.io.json.input;

import java.io.IOException;

import javax.xml.transform.Source;

import org.apache.avro.Schema;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * A {@link JsonSaxReader} that is the locator of its content handler: line and column are those
 * of the JSON value each event comes from.
 */
public class JsonSaxReaderLoc extends JsonSaxReader implements Locator {

    public JsonSaxReaderLoc(Schema schema, JsonReaderConfig config) {
        super(schema, config);
    }

    @Override
    public void parse(Source input) throws IOException, SAXException {
        getContentHandler().setDocumentLocator(this);
        super.parse(input);
    }
}
