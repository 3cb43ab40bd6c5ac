// Stand-in for the maker's IO library (org.talend.transform.io.xml), which can't be had; written from this project's callers.
package org.talend.transform.io.xml;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Source;

import org.talend.transform.io.AbstractSaxReader;
import org.talend.transform.io.utils.SourceUtils;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * Reads XML with the JDK's namespace-aware SAX parser and hands its events on; the document
 * events are left out when document handling is off.
 */
public class XmlSaxReader extends AbstractSaxReader {

    @Override
    public void parse(Source input) throws IOException, SAXException {
        XMLReader reader;
        try {
            SAXParserFactory factory = SAXParserFactory.newDefaultInstance();
            factory.setNamespaceAware(true);
            reader = factory.newSAXParser().getXMLReader();
        } catch (ParserConfigurationException e) {
            throw new SAXException(e);
        }
        XMLFilterImpl handler = new XMLFilterImpl() {
            @Override
            public void startDocument() throws SAXException {
                if (!isNoDocumentHandling()) {
                    super.startDocument();
                }
            }

            @Override
            public void endDocument() throws SAXException {
                if (!isNoDocumentHandling()) {
                    super.endDocument();
                }
            }
        };
        handler.setContentHandler(getContentHandler());
        reader.setContentHandler(handler);
        if (getErrorHandler() != null) {
            reader.setErrorHandler(getErrorHandler());
        }
        if (getEntityResolver() != null) {
            reader.setEntityResolver(getEntityResolver());
        }
        if (getDTDHandler() != null) {
            reader.setDTDHandler(getDTDHandler());
        }
        reader.parse(SourceUtils.sourceToInputSource(input));
    }
}
