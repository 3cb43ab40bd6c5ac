/*
 * Iterates over a domain stream so that each top-level item of the domain becomes a tuple of the
 * new stream. Domain events are returned as they arrive, and a copy retagged to the new stream is
 * held in _last for the following call. When a top-level item ends, its level is set in _eot and
 * an END_OF_TUPLE of the new stream is emitted. At the start of next(), pending output is served
 * in a fixed order: a held rollback copy, then pending tuple ends, then the held copy, and only
 * then new input.
 */
package com.valtano.transform.runtime.xqpull;

import com.valtano.base.Event;
import com.valtano.transform.codegen.xqpull.XqpRuntimeContext;

import java.util.BitSet;

public class For
        extends Iterator {

    /** This is the stream that provides a domain for the For iteration. */
    final short _domain;

    ShortVector _nest;

    /**
     * Levels whose tuple has ended but whose END_OF_TUPLE on the new stream has not yet gone out;
     * nextSetBit serves the lowest level first.
     */
    BitSet _eot;

    Event _last;

    /**
     * A copy of the last domain ROLLBACK retagged to the new stream; it is held until a domain
     * start flags it for output.
     */
    Event _newStart;

    boolean _emitNewStart;

    /**
     * @param stream is the new stream being iterated
     * @param domain is the stream providing the domain for iteration
     * @param input is the input model
     */
    public For(short stream, short domain, Iterator input) {
        super(stream, input);
        _domain = domain;
    }

    public void setupSubclass(XqpRuntimeContext context) {
        context.kicker_set(_domain);
        context.kicker_clear(_stream);
        context.stream_clear(_stream);
        super.setupSubclass(context);
    }

    @Override
    protected boolean doSetStream() {
        return false;
    }

    public void open() {
        _last = null;
        _eot = new BitSet();
        _nest = new ShortVector(0);
        _input.open();
    }

    public Event next() {
        _context.next_calls++;

        Event t;
        if (_emitNewStart && (_newStart != null)) {
            _emitNewStart = false;
            Event e = _newStart;
            _newStart = null;
            return e;
        }

        while (true) {
            short nb = (short) _eot.nextSetBit(0);
            if (nb >= 0) {
                _eot.clear(nb);
                return new Event(Event.END_OF_TUPLE, _stream, nb);
            }
            if (_last != null) {
                Event e = _last;
                _last = null;
                return e;
            }

            t = _input.next();
            if (t._stream != _domain) {
                if (passThrough(t)) {
                    return t;
                }
            } else {
                // passThrough decides whether the domain event itself is also forwarded; if so it
                // is held in _last, though the branches below may replace it.
                if (passThrough(t)) {
                    _last = t;
                }
                if ((t._event == Event.SUSPEND) || (t._event == Event.RELEASE) ||
                    (t._event == Event.DISCARD)) {
                    // Control events leave the loop and are returned as a retagged copy; a held
                    // original follows on the next call.
                    break;
                } else if (t._event == Event.END_OF_TUPLE) {
                    // t found in passthru
                    continue;
                } else if (t._event == Event.COMMIT) {
                    // The original COMMIT goes out first, and its retagged copy follows on the
                    // next call.
                    _last = (Event) t.clone();
                    _last._stream = _stream;
                    return t;
                } else if (t._event == Event.START_ELEMENT) {
                    if (_nest.incr(t._level) == 0) {
                        _emitNewStart = true;
                    }
                } else if (t._event == Event.END_ELEMENT) {
                    if (_nest.decr(t._level) == 0) {
                        _eot.set(t._level);
                    }
                } else if (t._event == Event.ROLLBACK) {
                    _newStart = (Event) t.clone();
                    _newStart._stream = _stream;
                    // Any held copy is dropped, so nothing from the rolled-back item is emitted
                    // after the ROLLBACK.
                    _last = null;
                    return t;
                } else {
                    // Text or other events with a zero count at their level are top-level items,
                    // and each closes its own tuple.
                    if (_nest.get(t._level) == 0) {
                        _eot.set(t._level);
                    }
                }
                // chars, attr, start, end
                Event e = (Event) t.clone();
                e._stream = _stream;
                _last = e;
                return t;
            }
        }
        Event e = (Event) t.clone();
        e._stream = _stream;
        return e;
    }

    public String toString() {
        return "For(" + _stream + "," + _domain + ")";
    }
}
