// Stand-in for the maker's IO library (org.talend.transform.io.csv), which can't be had; written from this project's callers.
package org.talend.transform.io.csv;

import java.io.IOException;
import java.util.List;

import javax.xml.transform.Source;

import org.xml.sax.SAXException;

/**
 * Reads a CSV sample for a structure import, without a schema: each record is a "csv" element
 * holding one "value" element per value, whose text is passed in one characters call, also when
 * it is empty. The header is not skipped: the first record is the one that names the columns.
 */
public class CsvImportReader extends CsvSaxReader {

    public CsvImportReader(CsvConfiguration config) {
        super(null, config);
    }

    @Override
    public void parse(Source input) throws IOException, SAXException {
        open(input);
        try {
            startDocument();
            for (List<String> values; (values = readRecord()) != null;) {
                startElement("csv");
                for (String value : values) {
                    startElement("value");
                    getContentHandler().characters(value.toCharArray(), 0, value.length());
                    endElement("value");
                }
                endElement("csv");
            }
            endDocument();
        } finally {
            closeInput();
        }
    }
}
