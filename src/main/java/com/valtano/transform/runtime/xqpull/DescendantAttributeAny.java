/*
 * Emits every attribute value of each deep-enough start element on its stream as a separate CHARS
 * event, for a descendant attribute wildcard step. Since next() returns one event per call, an
 * element's values are captured in attr_values. index names the next value to hand out and level
 * records the element's level. Pending values are drained before any new input is read. Control
 * events on the stream are returned, other streams go through passThrough, and the stream's
 * remaining events are dropped.
 */
package com.valtano.transform.runtime.xqpull;

import com.valtano.base.Event;
import com.valtano.base.SAXEventRecorder;

import org.xml.sax.Attributes;

/**
 * Descendant:: @ *
 */
public final class DescendantAttributeAny
        extends Iterator {

    final short _target_level;

    ShortVector _nest;

    /**
     * Position of the next pending value in attr_values; zero means no values are pending.
     */
    short index;

    short level;

    String[] attr_values;

    public DescendantAttributeAny(short stream, short target_level,
            Iterator input) {
        super(stream, input);
        _target_level = target_level;
    }

    public void open() {
        index = 0;
        _nest = new ShortVector(0);
        _input.open();
    }

    /**
     * Descendant::t will not fire on a self a because there is not extra nesting after
     * the start event. So here we do not have to compute _level-1.
     */
    public Event next() {
        _context.next_calls++;
        Event t, c;
        // Example: an element with three attributes returns value 0 and sets index to 1; the next
        // two calls return values 1 and 2; the fourth call sees index 3 equal to the length,
        // resets it to 0 and reads input.
        if (index > 0) {
            if (index < attr_values.length) {
                c = new Event(Event.CHARS, _stream, level);
                c.setChars(attr_values[index++]);
                return c;
            } else
                index = 0;
        }
        while (true) {
            t = _input.next();
            if (t._stream != _stream)
                if (passThrough(t))
                    return t;
                else
                    continue;
            else if (t._event == Event.START_ELEMENT)
                if (_nest.incr(t._level) >= _target_level) {
                    Attributes att = SAXEventRecorder.attrsFromEvent(t);
                    attr_values = new String[att.getLength()];
                    int len = att.getLength();
                    for (int i = 0; i < len; i++)
                        attr_values[i] = att.getValue(i);
                    // An element without attributes produces nothing, and the loop reads on.
                    if (attr_values.length > 0) {
                        index = 1;
                        level = t._level;
                        c = new Event(Event.CHARS, _stream, t._level);
                        c.setChars(attr_values[0]);
                        return c;
                    }
                } else {
                    // We are not matching the attribute
                }
            else if (t._event == Event.END_ELEMENT)
                _nest.decr(t._level);
            else if ((t._event == Event.END_OF_TUPLE) ||
                     (t._event == Event.COMMIT) ||
                     (t._event == Event.ROLLBACK) ||
                     (t._event == Event.SUSPEND) ||
                     (t._event == Event.RELEASE) ||
                     (t._event == Event.DISCARD))
                return t;
        }
    }

    public String toString() {
        return "DescendantAttributeAny(" + _stream + ")";
    }
}
