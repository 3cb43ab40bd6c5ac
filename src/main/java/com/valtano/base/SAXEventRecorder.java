package com.valtano.base;

import com.valtano.util.Serializer;

import java.io.OutputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import javax.xml.transform.Result;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * A SAX filter that records the events passing through it (and passes them on to its content
 * handler, if any) so that they can be replayed, or read one by one, also from another thread
 * while they are being recorded (getNextEventOrBlock).
 * <p>
 * Events: 2/3 start/end prefix mapping (parms prefix, uri), 4/5 start/end document, 6/7
 * start/end element (parms uri, local name, qName, attributes), 8 characters, 9 ignorable
 * whitespace, 10 processing instruction (parms target, data). The level of an element event is
 * its depth, 0 for the document element; characters have the level of their element's content.
 */
public class SAXEventRecorder extends XMLFilterImpl implements Serializer
{
    public static final byte START_PREFIX_MAPPING = 2;

    public static final byte END_PREFIX_MAPPING = 3;

    public static final byte START_DOCUMENT = 4;

    public static final byte END_DOCUMENT = 5;

    public static final byte START_ELEMENT = 6;

    public static final byte END_ELEMENT = 7;

    public static final byte CHARS = 8;

    public static final byte IGNORABLE_WHITESPACE = 9;

    public static final byte PROCESSING_INSTRUCTION = 10;

    protected static final Attributes NO_ATTRIBUTES = new AttributesImpl();

    protected final List<Event> _events = new ArrayList<>();

    protected Event _mostRecentlyAddedEvent;

    /** Depth of the element content being recorded */
    protected int _elementDepth;

    /** Index of the event getNextEvent returns next */
    protected int _nextEvent;

    protected boolean _ended;

    protected Stack<ContentHandler> _contentHandlerStack = new Stack<>();

    /** The output given to the recorder as a serializer; the events stay recorded, its user writes them */
    protected OutputStream _outputByteStream;

    protected Writer _outputCharStream;

    protected Result _result;

    /** As a serializer the recorder takes the events itself */
    @Override
    public ContentHandler asContentHandler()
    {
        return this;
    }

    @Override
    public OutputStream getOutputByteStream()
    {
        return _outputByteStream;
    }

    @Override
    public Writer getOutputCharStream()
    {
        return _outputCharStream;
    }

    @Override
    public void setOutputByteStream(OutputStream output)
    {
        _outputByteStream = output;
    }

    @Override
    public void setOutputCharStream(Writer output)
    {
        _outputCharStream = output;
    }

    @Override
    public void setResult(Result output)
    {
        _result = output;
    }

    /** The attributes of a start element event (empty if it has none) */
    public static Attributes attrsFromEvent(Event event)
    {
        Object attrs = event.getParm(3);
        return attrs instanceof Attributes ? (Attributes)attrs : NO_ATTRIBUTES;
    }

    protected void addEvent(Event event)
    {
        synchronized (_events)
        {
            _events.add(event);
            _mostRecentlyAddedEvent = event;
            _events.notifyAll();
        }
    }

    protected Event addEvent(byte type, String p0, String p1, String p2, Attributes attrs)
    {
        Event event = new Event(type, (short)0, (short)_elementDepth, p0, p1, p2,
            attrs == null ? null : new AttributesImpl(attrs));
        addEvent(event);
        return event;
    }

    protected void addChars(byte type, char[] ch, int start, int length)
    {
        Event event = new Event(type, (short)0, (short)_elementDepth);
        event.setChars(new String(ch, start, length));
        addEvent(event);
    }

    public List<Event> getEvents()
    {
        return _events;
    }

    public int getEventCount()
    {
        synchronized (_events)
        {
            return _events.size();
        }
    }

    /**
     * Drops a recorded event. Dropping the most recent event when it starts an element drops the
     * open element: its end is then not expected to be recorded.
     */
    public void removeEvent(Event event)
    {
        synchronized (_events)
        {
            if (event == _mostRecentlyAddedEvent && event._event == START_ELEMENT)
                _elementDepth--;
            for (int i = _events.size() - 1; i >= 0; i--)
            {
                if (_events.get(i) == event)
                {
                    _events.remove(i);
                    if (i < _nextEvent)
                        _nextEvent--;
                    break;
                }
            }
            if (_mostRecentlyAddedEvent == event)
                _mostRecentlyAddedEvent = _events.isEmpty() ? null : _events.get(_events.size() - 1);
        }
    }

    /** The next recorded event not yet read, or null if all were read */
    public Event getNextEvent()
        throws SAXException
    {
        synchronized (_events)
        {
            return _nextEvent < _events.size() ? _events.get(_nextEvent++) : null;
        }
    }

    /**
     * The next recorded event not yet read, waiting for it to be recorded; null once the end of
     * the document was recorded and read (or the wait was interrupted).
     */
    public Event getNextEventOrBlock()
    {
        synchronized (_events)
        {
            while (_nextEvent >= _events.size())
            {
                if (_ended)
                    return null;
                try
                {
                    _events.wait();
                }
                catch (InterruptedException e)
                {
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
            return _events.get(_nextEvent++);
        }
    }

    /** Sends the events on to the handler from now on, keeping the one before to pop back to */
    public void pushContentHandler(ContentHandler handler)
    {
        _contentHandlerStack.push(getContentHandler());
        setContentHandler(handler);
    }

    public void popContentHandler()
    {
        setContentHandler(_contentHandlerStack.pop());
    }

    // ------------------------------------------------------------------------------------ replay

    /** Called before replaying */
    protected void setupReplay()
    {
        _nextEvent = 0;
    }

    /** The next event to replay, null at the end */
    protected Event nextEventForReplay()
        throws SAXException
    {
        return getNextEvent();
    }

    /** Sends all recorded events to the handler */
    public void replay(ContentHandler handler)
        throws SAXException
    {
        setupReplay();
        for (Event e = nextEventForReplay(); e != null; e = nextEventForReplay())
            sendEvent(e, handler);
    }

    /** Sends the first count recorded events to the handler and, if remove, drops them */
    public void replay(ContentHandler handler, int count, boolean remove)
        throws SAXException
    {
        List<Event> events;
        synchronized (_events)
        {
            List<Event> first = _events.subList(0, Math.min(count, _events.size()));
            events = new ArrayList<>(first);
            if (remove)
            {
                first.clear();
                _nextEvent = Math.max(0, _nextEvent - events.size());
            }
        }
        for (Event e : events)
            sendEvent(e, handler);
    }

    /** Sends the event as its SAX call; events that are not SAX events are skipped */
    protected void sendEvent(Event e, ContentHandler handler)
        throws SAXException
    {
        switch (e._event)
        {
        case START_PREFIX_MAPPING:
            handler.startPrefixMapping((String)e.getParm(0), (String)e.getParm(1));
            break;
        case END_PREFIX_MAPPING:
            handler.endPrefixMapping((String)e.getParm(0));
            break;
        case START_DOCUMENT:
            handler.startDocument();
            break;
        case END_DOCUMENT:
            handler.endDocument();
            break;
        case START_ELEMENT:
            handler.startElement((String)e.getParm(0), (String)e.getParm(1), (String)e.getParm(2),
                attrsFromEvent(e));
            break;
        case END_ELEMENT:
            handler.endElement((String)e.getParm(0), (String)e.getParm(1), (String)e.getParm(2));
            break;
        case CHARS:
        case IGNORABLE_WHITESPACE:
        {
            char[] ch = e.getCharsAsString().toCharArray();
            if (e._event == CHARS)
                handler.characters(ch, 0, ch.length);
            else
                handler.ignorableWhitespace(ch, 0, ch.length);
            break;
        }
        case PROCESSING_INSTRUCTION:
            handler.processingInstruction((String)e.getParm(0), (String)e.getParm(1));
            break;
        default:
            break;
        }
    }

    // ---------------------------------------------------------------------------- content handler

    @Override
    public void startDocument()
        throws SAXException
    {
        synchronized (_events)
        {
            _ended = false;
        }
        _elementDepth = 0;
        addEvent(START_DOCUMENT, null, null, null, null);
        super.startDocument();
    }

    @Override
    public void endDocument()
        throws SAXException
    {
        addEvent(END_DOCUMENT, null, null, null, null);
        synchronized (_events)
        {
            _ended = true;
            _events.notifyAll();
        }
        super.endDocument();
    }

    @Override
    public void startPrefixMapping(String prefix, String uri)
        throws SAXException
    {
        addEvent(START_PREFIX_MAPPING, prefix, uri, null, null);
        super.startPrefixMapping(prefix, uri);
    }

    @Override
    public void endPrefixMapping(String prefix)
        throws SAXException
    {
        addEvent(END_PREFIX_MAPPING, prefix, null, null, null);
        super.endPrefixMapping(prefix);
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts)
        throws SAXException
    {
        addEvent(START_ELEMENT, uri, localName, qName, atts);
        _elementDepth++;
        super.startElement(uri, localName, qName, atts);
    }

    @Override
    public void endElement(String uri, String localName, String qName)
        throws SAXException
    {
        _elementDepth--;
        addEvent(END_ELEMENT, uri, localName, qName, null);
        super.endElement(uri, localName, qName);
    }

    @Override
    public void characters(char[] ch, int start, int length)
        throws SAXException
    {
        addChars(CHARS, ch, start, length);
        super.characters(ch, start, length);
    }

    @Override
    public void ignorableWhitespace(char[] ch, int start, int length)
        throws SAXException
    {
        addChars(IGNORABLE_WHITESPACE, ch, start, length);
        super.ignorableWhitespace(ch, start, length);
    }

    @Override
    public void processingInstruction(String target, String data)
        throws SAXException
    {
        addEvent(PROCESSING_INSTRUCTION, target, data, null, null);
        super.processingInstruction(target, data);
    }
}
