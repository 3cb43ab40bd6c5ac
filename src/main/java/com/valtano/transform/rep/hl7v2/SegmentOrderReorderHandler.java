package com.valtano.transform.rep.hl7v2;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Holds the events of the message and, at commit, passes them on in the order of their
 * OrderPaths, so that segments out of order are put where the structure has them. The sort is
 * stable: events at the same place keep the order read.
 */
public class SegmentOrderReorderHandler extends SegmentOrderHandler
{
    private static class Unit
    {
        final OrderPath _path;

        final List<Event> _events = new ArrayList<>();

        Unit(OrderPath path)
        {
            _path = path;
        }
    }

    private final List<Unit> _units = new ArrayList<>();

    private Unit _segment;

    public SegmentOrderReorderHandler(ContentHandler contentHandler, Hl7v2Reader reader)
    {
        super(contentHandler, reader);
    }

    @Override
    protected void unit(OrderPath path, Kind kind, Event event)
    {
        if (kind == Kind.SEGMENT_END && _segment != null)
        {
            _segment._events.add(event);
            return;
        }
        Unit unit = new Unit(path);
        unit._events.add(event);
        _units.add(unit);
        _segment = kind == Kind.SEGMENT_START ? unit : null;
    }

    @Override
    protected void infra(Event event)
    {
        if (_segment != null)
        {
            _segment._events.add(event);
        }
    }

    @Override
    protected void flush() throws SAXException
    {
        _units.sort(Comparator.comparing(u -> u._path));
        for (Unit unit : _units)
        {
            for (Event event : unit._events)
            {
                event.send();
            }
        }
        _units.clear();
        _segment = null;
    }
}
