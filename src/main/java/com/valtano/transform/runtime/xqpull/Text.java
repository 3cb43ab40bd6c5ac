/*
 * Keeps a per-level element depth for its own stream and forwards only CHARS whose current depth
 * equals _target_level. Start and end tags are dropped. For example, with target 1, only x passes
 * in <a>x<b>y</b></a>. Control events and END_OF_TUPLE always pass, and other streams go through
 * passThrough.
 */
package com.valtano.transform.runtime.xqpull;

import com.valtano.base.Event;

// Passes on only the text events found at the specified target nesting level

public class Text extends Iterator {
    final short _target_level;

    ShortVector _nest;

    public Text(short stream, short target_level, Iterator input) {
        super(stream, input);
        _target_level = target_level;
    }

    public void open() {
        _nest = new ShortVector(0);
        _input.open();
    }

    public Event next() {
        _context.next_calls ++;
        while (true) {
            Event t = _input.next();
            if (t._stream != _stream) {
                if (passThrough(t))
                    return t;
            }
            else if (t._event == Event.END_OF_TUPLE || t._event == Event.ROLLBACK || t._event == Event.COMMIT
                    || t._event == Event.SUSPEND || t._event == Event.RELEASE || t._event == Event.DISCARD)
                return t;
            else {
                if (t._event == Event.START_ELEMENT)
                    _nest.incr(t._level);
                else if (t._event == Event.END_ELEMENT)
                    _nest.decr(t._level);
                else if (t._event == Event.CHARS && _nest.get(t._level) == _target_level)
                    return t;
            }
        }
    }

    public String toString() {
        return "Text(" + _stream + ")";
    }
}
