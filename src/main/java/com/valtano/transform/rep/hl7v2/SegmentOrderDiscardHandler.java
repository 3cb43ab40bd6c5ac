package com.valtano.transform.rep.hl7v2;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Passes the events on at once and leaves out a segment (or loop) that belongs before what was
 * already passed on, with everything inside it.
 */
public class SegmentOrderDiscardHandler extends SegmentOrderHandler
{
    private OrderPath _last;

    private boolean _discarding;

    public SegmentOrderDiscardHandler(ContentHandler contentHandler, Hl7v2Reader reader)
    {
        super(contentHandler, reader);
    }

    @Override
    protected void unit(OrderPath path, Kind kind, Event event) throws SAXException
    {
        boolean discard = _last != null && path.compareTo(_last) < 0;
        if (kind == Kind.SEGMENT_START)
        {
            _discarding = discard;
        }
        if (!discard)
        {
            event.send();
            _last = path;
        }
    }

    @Override
    protected void infra(Event event) throws SAXException
    {
        if (!_discarding)
        {
            event.send();
        }
    }

    @Override
    protected void flush()
    {
        _last = null;
        _discarding = false;
    }
}
