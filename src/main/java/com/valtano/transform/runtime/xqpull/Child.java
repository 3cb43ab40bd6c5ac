package com.valtano.transform.runtime.xqpull;

import com.valtano.base.Event;

import java.util.BitSet;

/**
 * This pulling node selects, in its stream, the elements with a certain tag at a certain nesting
 * depth (1: the children of the items), with all their content. The tuple structure (levels) is
 * kept as it is.
 */
public final class Child extends Iterator
{
    final String _tag;

    final short _targetLevel;

    /** Nesting depth per level */
    ShortVector _nest;

    /** Per level: within a selected element */
    BitSet _inside;

    /**
     * @param stream       stream at which the operation is carried out
     * @param tag          the local name of the elements to select
     * @param targetLevel  the nesting depth of the elements to select
     * @param input        the input iterator
     */
    public Child(short stream, String tag, short targetLevel, Iterator input)
    {
        super(stream, input);
        _tag = tag;
        _targetLevel = targetLevel;
    }

    @Override
    public void open()
    {
        _nest = new ShortVector(0);
        _inside = new BitSet();
        _input.open();
    }

    @Override
    public Event next()
    {
        _context.next_calls++;
        while (true)
        {
            Event t = _input.next();
            if (t._stream != _stream)
            {
                if (passThrough(t))
                    return t;
                continue;
            }
            switch (t._event)
            {
            case Event.START_ELEMENT:
                // incr gives the depth before the start tag
                if (_nest.incr(t._level) == _targetLevel && !_inside.get(t._level)
                    && _tag.equals(t.getLocalName()))
                    _inside.set(t._level);
                break;
            case Event.END_ELEMENT:
                // decr gives the depth after the end tag
                if (_nest.decr(t._level) == _targetLevel && _inside.get(t._level))
                {
                    _inside.clear(t._level);
                    return t;
                }
                break;
            case Event.COMMIT:
            case Event.ROLLBACK:
            case Event.SUSPEND:
            case Event.RELEASE:
            case Event.DISCARD:
            case Event.END_OF_TUPLE:
                return t;
            default:
                break;
            }
            if (_inside.get(t._level))
                return t;
        }
    }

    @Override
    public String toString()
    {
        return "Child(" + _stream + "," + _tag + ")";
    }
}
