/*
 * Turns the value of one named attribute on deep-enough start elements of its stream into a CHARS
 * event at that element's level. A per-level nesting count decides whether an element is deep
 * enough. Control events on the stream are returned unchanged, and events of other streams go
 * through passThrough. All other events of the stream, text included, are consumed without output.
 */
package com.valtano.transform.runtime.xqpull;

import com.valtano.base.Event;
import com.valtano.base.SAXEventRecorder;

import org.xml.sax.Attributes;

final class DescendantAttribute
        extends Iterator {

    final String _attribute;

    final short _target_level;

    ShortVector _nest;

    public DescendantAttribute(short stream, String attribute,
            short target_level, Iterator input) {
        super(stream, input);
        _attribute = attribute;
        _target_level = target_level;
    }

    public void open() {
        _nest = new ShortVector(0);
        _input.open();
    }

    /**
     * Descendant::@a will not fire on a self @a
     * because there is not extra nesting after the start
     * event. So here we do not have to compute _level-1.
     */
    public Event next() {
        _context.next_calls++;
        while (true) {
            Event t = _input.next();
            if (t._stream != _stream) {
                if (passThrough(t)) {
                    return t;
                }
            } else if ((t._event == Event.END_OF_TUPLE) ||
                       (t._event == Event.COMMIT) ||
                       (t._event == Event.ROLLBACK) ||
                       (t._event == Event.SUSPEND) ||
                       (t._event == Event.RELEASE) ||
                       (t._event == Event.DISCARD)) {
                return t;
            } else if (t._event == Event.START_ELEMENT) {
                // The count is raised for every start, matched or not, so the later END_ELEMENT
                // decrement stays balanced. Only the first attribute whose local name equals
                // _attribute is emitted; no namespace URI is compared.
                if (_nest.incr(t._level) >= _target_level) {
                    Attributes att = SAXEventRecorder.attrsFromEvent(t);
                    int len = att.getLength();
                    for (int i = 0; i < len; i++) {
                        if (att.getLocalName(i).equals(_attribute)) {
                            Event c = new Event(Event.CHARS, _stream,
                                                t._level);
                            c.setChars(att.getValue(i));
                            return c;
                        }
                    }
                } else {
                    // We are not matching the attribute
                }
            } else if (t._event == Event.END_ELEMENT) {
                // Keeps the depth in step with the starts counted above, so that later elements
                // are judged at the right depth.
                _nest.decr(t._level);
            }
        }
    }

    public String toString() {
        return "DescendantAttribute(" + _stream + "," + _attribute + ")";
    }
}
