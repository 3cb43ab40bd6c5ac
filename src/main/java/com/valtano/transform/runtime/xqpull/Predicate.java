/*
 * Gates each item of its own stream on the condition stream, using one bit per nesting level in
 * the BitSets below. The first data event of an undecided item is held in last and returned after
 * a SUSPEND. Later events pass while the item is undecided, pass once it is decided true, and are
 * dropped once it is decided false. Non-empty text on the condition stream, or a nested condition
 * suspension released with a true value, decides the level true. Whichever stream's END_OF_TUPLE
 * arrives second settles and resets the level. open must run before next.
 */
package com.valtano.transform.runtime.xqpull;

import com.valtano.base.Event;
import com.valtano.transform.codegen.xqpull.XqpRuntimeContext;

import java.util.BitSet;

// Holds data events back until the condition stream decides: event 22 opens a
// suspension, 23 confirms it and 24 discards it.
final class Predicate extends Iterator {
    final short _condition_stream;
    BitSet decided;
    BitSet outcome;
    BitSet emitted;
    BitSet suspended;
    BitSet data_inside;
    BitSet data_after;
    BitSet pred_inside;
    BitSet pred_after;
    /**
     * Counts open suspensions on the condition stream per level; text or a release can decide the
     * level only when this count is back at zero.
     */
    ShortVector pred_suspends;
    /**
     * Per level, bit k records whether the condition was true at suspension depth k; bit 0 holds
     * the outer value.
     */
    GVector<BitSet> pred_values;
    /**
     * An event waiting to be returned on the next call, before any more input is pulled.
     */
    Event last;

    public Predicate(short stream, short condition_stream, Iterator input) {
        super(stream, input);
        _condition_stream = condition_stream;
    }

    public void setupSubclass(XqpRuntimeContext context) {
        context.stream_set(_condition_stream);
        super.setupSubclass(context);
    }

    public void open() {
        last = null;
        data_inside = new BitSet();
        data_after = new BitSet();
        pred_inside = new BitSet();
        pred_after = new BitSet();
        decided = new BitSet();
        outcome = new BitSet();
        emitted = new BitSet();
        suspended = new BitSet();
        pred_suspends = new ShortVector(0);
        pred_values = new GVector<>();
        pred_values.set((short) 0, new BitSet());
        _input.open();
    }

    private void reset(short level) {
        decided.clear(level);
        outcome.clear(level);
        emitted.clear(level);
        suspended.clear(level);
        data_inside.clear(level);
        data_after.clear(level);
        pred_inside.clear(level);
        pred_after.clear(level);
        pred_values.get((short) 0).clear();
    }

    public Event next() {
        _context.next_calls++;
        while (true) {
            // Held events go out first: the data event behind a SUSPEND, or a RELEASE or DISCARD
            // queued when a decision arrived.
            if (last != null) {
                Event e = last;
                last = null;
                return e;
            }
            Event t = _input.next();
            if (t._stream == _condition_stream) {
                if (t._event == Event.END_OF_TUPLE) {
                    // The condition's tuple has ended, so what it has shown is final; pred_after
                    // records that it finished first.
                    decided.set(t._level);
                    pred_inside.clear(t._level);
                    pred_after.set(t._level);
                    // The data item already ended, so settle it now: release if true, discard if
                    // false, unless nothing was suspended or a verdict was already sent. The event
                    // goes out through last, and the level is cleared for the next tuple.
                    if (data_after.get(t._level)) {
                        if (suspended.get(t._level) && !emitted.get(t._level))
                            if (outcome.get(t._level))
                                last = new Event(Event.RELEASE, _stream, t._level);
                            else
                                last = new Event(Event.DISCARD, _stream, t._level);
                        reset(t._level);
                    }
                    else if (suspended.get(t._level) && data_inside.get(t._level) && outcome.get(t._level) && ! emitted.get(t._level)) {
                        emitted.set(t._level);
                        return new Event(Event.RELEASE, _stream, t._level);
                    }
                }
                else if (t._event == Event.SUSPEND) {
                    if (pred_values.get(t._level) == null)
                        pred_values.set(t._level, new BitSet());
                    pred_suspends.incr(t._level);
                }
                else if (t._event == Event.DISCARD)
                    pred_suspends.decr(t._level);
                else if (t._event == Event.RELEASE) {
                    // A released nested scope hands its truth one depth down: with one open scope,
                    // bit 1 is copied to bit 0 and the count drops to 0, which can decide the
                    // level true. For example SUSPEND, text, RELEASE gives true.
                    pred_values.get(t._level).set(pred_suspends.get(t._level) - 1, pred_values.get(t._level).get(pred_suspends.get(t._level)));
                    pred_suspends.decr(t._level);
                    if (pred_suspends.get(t._level) == 0 && pred_values.get(t._level).get(0)) {
                        decided.set(t._level);
                        outcome.set(t._level);
                        if (suspended.get(t._level) && data_inside.get(t._level) && !emitted.get(t._level)) {
                            emitted.set(t._level);
                            return new Event(Event.RELEASE, _stream, t._level);
                        }
                    }
                }
                else if (t._event == Event.CHARS && !t.getCharsAsString().equals("")) {
                    if (pred_values.get(t._level) == null)
                        pred_values.set(t._level, new BitSet());
                    pred_values.get(t._level).set(pred_suspends.get(t._level));
                    if (pred_suspends.get(t._level) == 0) {
                        decided.set(t._level);
                        outcome.set(t._level);
                        if (suspended.get(t._level) && data_inside.get(t._level) && !emitted.get(t._level)) {
                            emitted.set(t._level);
                            return new Event(Event.RELEASE, _stream, t._level);
                        }
                    }
                }
            }
            else if (t._stream != _stream) {
                // Events on other streams are not gated here; passThrough decides whether they are
                // forwarded.
                if (passThrough(t))
                    return t;
            }
            else if (t._event == Event.END_OF_TUPLE) {
                // The data item has finished; if it was already decided false, a DISCARD is queued
                // and sent after this END_OF_TUPLE.
                data_inside.clear(t._level);
                if (decided.get(t._level)) {
                    decided.clear(t._level);
                    if (suspended.get(t._level) && !outcome.get(t._level) && !emitted.get(t._level)) {
                        emitted.set(t._level);
                        last = new Event(Event.DISCARD, _stream, t._level);
                    }
                }
                // If the condition ended first, both sides are done and the level resets;
                // otherwise data_after lets the condition's END_OF_TUPLE settle the item.
                if (pred_after.get(t._level))
                    reset(t._level);
                else
                    data_after.set(t._level);
                return t;
            }
            else if (t._event == Event.ROLLBACK || t._event == Event.COMMIT || t._event == Event.SUSPEND
                    || t._event == Event.RELEASE || t._event == Event.DISCARD)
                return t;
            else {
                // Only the first data event of an item can open a suspension; it is held in last
                // so that the SUSPEND goes out before it.
                if (!data_inside.get(t._level)) {
                    data_inside.set(t._level);
                    if (!decided.get(t._level) && !emitted.get(t._level)) {
                        last = t;
                        suspended.set(t._level);
                        return new Event(Event.SUSPEND, _stream, t._level);
                    }
                }
                // Undecided events pass inside the suspension; after a decision only a true
                // outcome lets them through, and false ones are dropped by looping.
                if (!decided.get(t._level))
                    return t;
                if (outcome.get(t._level))
                    return t;
            }
        }
    }

    public String toString() {
        return "Predicate(" + _stream + "," + _condition_stream + ")";
    }
}
