/*
 * A debug wrapper that passes its input's events through unchanged while keeping clones of the
 * first 1000 for later logging. The constructor skips past any chained dump or trace wrappers, so
 * dump() and toString() describe the first real iterator beneath them. dump() writes nothing
 * unless debug logging is on. It first lets that iterator dump, then logs that iterator's
 * propagated streams and kickers, followed by the recorded events indented by kind.
 */
package com.valtano.transform.runtime.xqpull;

import com.valtano.base.Event;

import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps no more than the first 1000 events!
 */

public class Dump
        extends Iterator {

    private static final Logger _log = LoggerFactory.getLogger(Dump.class);

    Vector<Event> _events;

    Iterator _dumped_input;

    public Dump(Iterator input) {
        super((short) -1, input);
        _dumped_input = input;
        _events = new Vector<Event>();
        while (_dumped_input.isDumpOrTrace()) {
            _dumped_input = _dumped_input._input;
        }
    }

    /**
     * Type checks see through the wrapper to its input.
     */
    public boolean isInstanceOf(Class cls) {
        return _input.isInstanceOf(cls);
    }

    public boolean isDumpOrTrace() {
        return true;
    }

    protected boolean doSetStream() {
        return false;
    }

    public Event next() {
        Event e = _input.next();
        // Recording stops at 1000 events; later events are still returned, just not kept.
        if (_events.size() < 1000) {
            Event._clones--;
            _events.addElement((Event) e.clone());
        }
        return e;
    }

    public void dump() {
        if (!_log.isDebugEnabled()) {
            return;
        }
        _dumped_input.dump();
        StringBuffer sb = new StringBuffer();

        sb.append("\n" + _dumped_input + "  streams: [");
        // Lists the index of every set bit, for example streams: [ 0 2 ].
        for (int i = 0; i < _dumped_input._propagatedStreams.length(); i++) {
            if (_dumped_input._propagatedStreams.get(i)) {
                sb.append(" " + i);
            }
        }
        sb.append(" ]   kickers: [");
        for (int i = 0; i < _dumped_input._propagatedKickers.length(); i++) {
            if (_dumped_input._propagatedKickers.get(i)) {
                sb.append(" " + i);
            }
        }
        sb.append(" ]");
        _log.debug(sb.toString());

        for (int i = 0; i < _events.size(); i++) {
            Event e = _events.elementAt(i);
            // Indentation groups events: tuple and transaction events are flush left, element and
            // text events are indented by eight spaces, and anything else by four.
            if ((e._event == Event.COMMIT) ||
                (e._event == Event.ROLLBACK) ||
                (e._event == Event.END_OF_TUPLE)) {
                _log.debug(e._timestamp + "\t" + e);
            } else if ((e._event == Event.CHARS) ||
                       (e._event == Event.START_ELEMENT) ||
                       (e._event == Event.END_ELEMENT)) {
                _log.debug(e._timestamp + "\t        " + e);
            } else {
                _log.debug(e._timestamp + "\t    " + e);
            }
        }
    }

    public String toString() {
        return _dumped_input.toString();
    }
}
