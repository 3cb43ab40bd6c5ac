package com.valtano.transform.rep.map;

import com.valtano.util.AbstractXmlReader;
import com.valtano.util.LocatorReader;
import com.valtano.util.Queue;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import org.talend.transform.io.AbstractSaxReader;
import org.talend.transform.io.ObjectSource;
import org.talend.transform.io.hashmap.HashMapSaxReader;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * Turns a document into the flat list of record maps expected by the wrapped HashMapSaxReader.
 * When a document reader is set, its events become one map per record element. The list is then
 * replayed through the wrapped reader, which uses this object as its locator so reports point into
 * the original document.
 */
public class HashMapRepRuntimeDocReader extends AbstractXmlReader implements ContentHandler, Locator,
        LocatorReader {

    // Optionally the document can be specified to be read first, in generating the
    // input in the appropriate flat list of runtime maps used directly by the hashmap rep
    private AbstractSaxReader documentReader;

    // The StreamSource given to parse, if any
    private StreamSource inputSource;

    private HashMapSaxReader actualReader;

    private String currentElement;

    private List<Map<String, Object>> sourceMapList;

    private Map<String, Object> currentMapValue;

    // Even if the documentReader is specified to generate the input in the appropriate flat list of
    // runtime maps used directly by the hashmap rep, the locator of the documentReader
    // is of interest to report a better location information to the IO Report
    private Locator documentLocator;

    private Queue locationQueue;

    private Location currentLocation;

    private class Location {
        int lineNumber;
        int colNumber;

        public Location(int pLineNumber, int pColNumber) {
            lineNumber = pLineNumber;
            colNumber = pColNumber;
        }
    }

    public HashMapRepRuntimeDocReader(HashMapSaxReader pActualReader)
            throws IOException {
        if (pActualReader == null) {
            // A wrapped reader is required, so null is rejected at construction.
            throw new IOException("A HashMapSaxReader needs to be specified");
        }
        else { // Wraps the specified actual HashMapSaxReader
            actualReader = pActualReader;
        }
    }

    public void setDocumentReader(AbstractSaxReader pDocumentReader) {
        documentReader = pDocumentReader;

        if (pDocumentReader != null) {
            documentReader.setContentHandler(this);
            // Document locations are used only if the reader implements Locator. A later
            // setDocumentLocator call during parsing can replace this.
            documentLocator = (documentReader instanceof Locator) ? (Locator) documentReader : null;
        }
    }

    public void parse(Source input)
            throws IOException, SAXException {
        Source actualSource = input;

        if (documentReader != null) {
            // State is rebuilt on every parse so records and locations from earlier inputs do not
            // mix. The non-null starting map catches text that appears before the first record.
            locationQueue = new Queue();
            currentMapValue = new LinkedHashMap<String, Object>();
            sourceMapList = new LinkedList<Map<String, Object>>();

            inputSource = ((input instanceof StreamSource) ? (StreamSource) input : null);

            documentReader.parse(input);

            // The whole document is read before the wrapped reader starts, so all records are held
            // in memory.
            actualSource = new ObjectSource(sourceMapList);
        }

        // Now read through the actualReader, so the hashmap sourceMapList is
        // used to generate the appropriate rep export
        if (documentLocator != null) {
            // Only set when document locations exist, so the wrapped reader reads lines and
            // columns from the queue below.
            actualReader.getContentHandler().setDocumentLocator(this);
        }

        actualReader.parse(actualSource);
    }

    ContentHandler contentHandler;

    public void setContentHandler(ContentHandler pContentHandler) {
        actualReader.setContentHandler(pContentHandler);
        contentHandler = pContentHandler;
    }

    public ContentHandler getContentHandler() {
        return contentHandler;
    }

    // Part implementing ContentHandler and Locator: the documentReader events are
    // collected into runtime maps, and their locations are queued for the actualReader
    public void setDocumentLocator(Locator locator) {
        documentLocator = locator;
    }

    public void startPrefixMapping(String prefix, String uri)
            throws SAXException {
    }

    public void endPrefixMapping(String prefix)
            throws SAXException {
    }

    public void startElement(String uri, String localName,
            String qName, Attributes atts)
            throws SAXException {
        // A new map starts at each record element. Its fields are keyed by child element name.
        if (localName.equals(actualReader.getRecordElementName())) {
            // start a new record
            currentMapValue = new LinkedHashMap<String, Object>();
        }

        currentElement = localName;

        if (documentLocator != null) {
            // One location is queued for every start and end element, in document order, for
            // getLineNumber to replay.
            locationQueue.enqueue(new Location(documentLocator.getLineNumber(),
                    documentLocator.getColumnNumber()));
        }
    }

    public void endElement(String uri, String localName,
            String qName)
            throws SAXException {
        // A record enters the list only when its element closes.
        if (localName.equals(actualReader.getRecordElementName())) {
            // add the new record to the sourceMapList
            sourceMapList.add(currentMapValue);
        }

        currentElement = null;

        if (documentLocator != null) {
            locationQueue.enqueue(new Location(documentLocator.getLineNumber(),
                    documentLocator.getColumnNumber()));
        }
    }

    public void characters(char[] ch,
            int start, int length)
            throws SAXException {
        String value = String.valueOf(ch, start, length);
        if (currentMapValue != null && currentElement != null) {
            // Each characters call replaces the value stored under the current element name. Only
            // the last chunk, or the last repeated element, remains.
            currentMapValue.put(currentElement, value);
        }
    }

    public void ignorableWhitespace(char[] ch,
            int start, int length)
            throws SAXException {
    }

    public void processingInstruction(String target, String data)
            throws SAXException {
    }

    public void skippedEntity(String name)
            throws SAXException {
    }

    public void startDocument()
            throws SAXException {
    }

    public void endDocument()
            throws SAXException {
    }

    public String getPublicId() {
        return (documentLocator != null) ? documentLocator.getPublicId() : null;
    }

    public String getSystemId() {
        return (documentLocator != null) ? documentLocator.getSystemId() : null;
    }

    /**
     * Clears the location that getLineNumber dequeued. Callers must ask for the line first and the
     * column second, once per event. A column read on its own gives 0.
     */
    public int getColumnNumber() {
        int locNumber = (currentLocation != null) ? currentLocation.colNumber : 0;

        currentLocation = null;

        return locNumber;
    }

    public int getLineNumber() {
        // Dequeues the next location only when none is pending, so repeated line calls return the
        // same line until the column is read. Gives 0 once the queue is empty.
        if (currentLocation == null && !locationQueue.isEmpty()) {
            currentLocation = (Location) locationQueue.dequeue();
        }

        return (currentLocation != null) ? currentLocation.lineNumber : 0;
    }

    // Part implementing LocatorReader
    public boolean isLocatorAccurateAtStartElem() {
        // Accuracy is whatever the document reader reports, and false if there is none.
        if (documentReader != null && documentReader instanceof LocatorReader) {
            return ((LocatorReader) documentReader).isLocatorAccurateAtStartElem();
        }

        return false;
    }

    public boolean isInitialLocatorAccurate() {
        if (documentReader != null && documentReader instanceof LocatorReader) {
            return ((LocatorReader) documentReader).isInitialLocatorAccurate();
        }

        return false;
    }
}
