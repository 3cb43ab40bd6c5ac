package com.valtano.transform.rep.hl7v2;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Takes the element events of one message from Hl7v2Reader (begin to commit) and decides where
 * segments out of the structure's order go. Loop and segment events carry their OrderPath;
 * the events inside a segment go with it. Before an event with a position is passed on, the
 * reader's locator is set to that position.
 */
public abstract class SegmentOrderHandler
{
    /** An event to pass on to the content handler. */
    protected interface Event
    {
        void send() throws SAXException;
    }

    protected enum Kind
    {
        LOOP, SEGMENT_START, SEGMENT_END
    }

    protected final ContentHandler _contentHandler;

    protected final Hl7v2Reader _reader;

    private boolean _inFlight;

    protected SegmentOrderHandler(ContentHandler contentHandler, Hl7v2Reader reader)
    {
        _contentHandler = contentHandler;
        _reader = reader;
    }

    /** A segment or loop event; path is where it belongs in the message. */
    protected abstract void unit(OrderPath path, Kind kind, Event event) throws SAXException;

    /** An event inside the current segment. */
    protected abstract void infra(Event event) throws SAXException;

    /** Ends the message: passes on what is still held. */
    protected abstract void flush() throws SAXException;

    /** Starts a message at the given line. */
    public void begin(int line)
    {
        _reader.setLineNumber(line);
        _inFlight = true;
    }

    public boolean isInFlight()
    {
        return _inFlight;
    }

    public void commit() throws SAXException
    {
        flush();
        _inFlight = false;
    }

    public void startLoop(String uri, String localName, String qName, Attributes atts, int line, int col,
                          OrderPath path) throws SAXException
    {
        unit(path, Kind.LOOP, start(uri, localName, qName, atts, line, col));
    }

    public void endLoop(String uri, String localName, String qName, OrderPath path) throws SAXException
    {
        unit(path, Kind.LOOP, () -> _contentHandler.endElement(uri, localName, qName));
    }

    public void startSegment(String uri, String localName, String qName, Attributes atts, int line, int col,
                             OrderPath path) throws SAXException
    {
        unit(path, Kind.SEGMENT_START, start(uri, localName, qName, atts, line, col));
    }

    public void endSegment(String uri, String localName, String qName, OrderPath path) throws SAXException
    {
        unit(path, Kind.SEGMENT_END, () -> _contentHandler.endElement(uri, localName, qName));
    }

    public void startInfraSegment(String uri, String localName, String qName, Attributes atts, int line, int col)
        throws SAXException
    {
        infra(start(uri, localName, qName, atts, line, col));
    }

    public void charsInfraSegment(char[] ch, int start, int length, int line, int col) throws SAXException
    {
        char[] chars = new char[length];
        System.arraycopy(ch, start, chars, 0, length);
        infra(() -> {
            position(line, col);
            _contentHandler.characters(chars, 0, length);
        });
    }

    public void endInfraSegment(String uri, String localName, String qName) throws SAXException
    {
        infra(() -> _contentHandler.endElement(uri, localName, qName));
    }

    private Event start(String uri, String localName, String qName, Attributes atts, int line, int col)
    {
        Attributes copy = new AttributesImpl(atts);
        return () -> {
            position(line, col);
            _contentHandler.startElement(uri, localName, qName, copy);
        };
    }

    private void position(int line, int col)
    {
        _reader.setLineNumber(line);
        _reader.setColumnNumber(col);
    }
}
