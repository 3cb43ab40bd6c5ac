/*
 * Makes its stream carry an empty sequence: data and suspend-related events on the stream are
 * dropped, and only END_OF_TUPLE, COMMIT and ROLLBACK on it are returned, while events of other
 * streams go through passThrough.
 */
package com.valtano.transform.runtime.xqpull;

import com.valtano.base.Event;
import com.valtano.transform.codegen.xqpull.XqpRuntimeContext;

public class EmptySequence
        extends Iterator {

    public EmptySequence(short stream, Iterator input) {
        super(stream, input);
    }

    public void setupSubclass(XqpRuntimeContext context) {
        // Both bits are cleared before the base setup runs, so that setup already sees this stream
        // as neither kicker nor stream.
        context.kicker_clear(_stream);
        context.stream_clear(_stream);
        super.setupSubclass(context);
    }

    protected boolean doSetStream() {
        return false;
    }

    public void open() {
        _input.open();
    }

    public Event next() {
        _context.next_calls++;
        Event t;
        while (true) {
            t = _input.next();
            if (t._stream != _stream) {
                if (passThrough(t)) {
                    return t;
                }
            } else {
                if ((t._event == Event.END_OF_TUPLE) ||
                    (t._event == Event.COMMIT) ||
                    (t._event == Event.ROLLBACK)) {
                    return t;
                }
            }
        }
    }

    public String toString() {
        return "EmptySequence(" + _stream + ")";
    }
}
