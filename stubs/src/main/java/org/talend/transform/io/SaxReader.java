// Stand-in for the maker's IO library (org.talend.transform.io), which can't be had; written from this project's callers.
package org.talend.transform.io;

import java.io.IOException;

import javax.xml.transform.Source;

import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * An XMLReader that turns a format's bytes (or objects) into SAX events. Elements are emitted in
 * the namespace set by {@link #setXmlNamespace}, records under the path set by
 * {@link #setRecordElementPathToRoot}.
 */
public interface SaxReader extends XMLReader {

    void parse(Source input) throws IOException, SAXException;

    SaxReader setXmlNamespace(String xmlNamespace);

    String getXmlNamespace();

    SaxReader setXmlNamespacePrefix(String xmlNamespacePrefix);

    String getXmlNamespacePrefix();

    /** Starts an element with the reader's namespace and prefix and no attributes. */
    void startElement(String localName) throws SAXException;

    void endElement(String localName) throws SAXException;

    /** Emits the text value of the element localName that is currently open. */
    void characters(String localName, String value) throws SAXException;

    /**
     * Sets the path from the root element down to the record element, inclusive, e.g. "/Doc/Row";
     * the elements above the record are emitted once around all records. Empty: the root is the
     * record.
     */
    SaxReader setRecordElementPathToRoot(String recordPathToRoot);

    /** The last step of the record path, or null when none is set. */
    String getRecordElementName();

    boolean isNoDocumentHandling();

    /** When set, startDocument and endDocument are not passed to the content handler. */
    void setNoDocumentHandling(boolean noDocumentHandling);

    boolean isNoRootElementEvents();

    /** When set, the elements above the record element are not emitted. */
    void setNoRootElementEvents(boolean noRootElementEvents);
}
