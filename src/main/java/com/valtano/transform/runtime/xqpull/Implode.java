/*
 * Merges the tuples of its stream into one: END_OF_TUPLE events on the stream are dropped, and a
 * single END_OF_TUPLE is emitted when a COMMIT arrives, with the COMMIT held in _data and returned
 * on the next call. Tuple ends of the kicker stream and events of other streams go through
 * passThrough. Example: a, END_OF_TUPLE, b, END_OF_TUPLE, COMMIT on the stream comes out as a, b,
 * END_OF_TUPLE, COMMIT.
 */
package com.valtano.transform.runtime.xqpull;

import com.valtano.base.Event;
import com.valtano.transform.codegen.xqpull.XqpRuntimeContext;

public class Implode
        extends Iterator {

    final short _kicker;

    Event _data;

    public Implode(short stream, short kicker, Iterator input) {
        super(stream, input);
        _kicker = kicker;
    }

    public void setupSubclass(XqpRuntimeContext context) {
        context.kicker_set(_kicker);
        super.setupSubclass(context);
    }

    public void open() {
        _data = null;
        _input.open();
    }

    public Event next() {
        _context.next_calls++;
        Event t;
        while (true) {
            if (_data != null) {
                Event e = _data;
                _data = null;
                return e;
            }
            t = _input.next();
            // This test comes before the stream test, so a kicker tuple end goes through
            // passThrough even when the kicker is this stream.
            if ((t._stream == _kicker) && (t._event == Event.END_OF_TUPLE)) {
                if (passThrough(t)) {
                    return t;
                }
            } else if (t._stream != _stream) {
                if (passThrough(t)) {
                    return t;
                }
            } else if (t._event != Event.END_OF_TUPLE) {
                break;
            }
        }
        if (t._event == Event.COMMIT) {
            _data = t;
            return new Event(Event.END_OF_TUPLE, _stream, t._level);
        } else {
            return t;
        }
    }

    public String toString() {
        return "Implode(" + _stream + "," + _kicker + ")";
    }
}
