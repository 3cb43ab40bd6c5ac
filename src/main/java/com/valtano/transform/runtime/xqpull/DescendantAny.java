/*
 * Re-emits events of its own stream once for every nesting depth beyond the target level, for a
 * descendant axis step that can match at several depths at once. Each qualifying input event is
 * cloned once per extra depth, and new_level gives each (input level, repeat) pair its own output
 * level, recorded in _major and _minor. Control events on an input level (END_OF_TUPLE, SUSPEND,
 * RELEASE, DISCARD) are sent to every output level mapped from it. _suspends keeps per-level
 * suspend counts so that a newly created output level starts in the same suspended state. Output
 * is buffered in _event_queue and handed out one event per next() call.
 */
package com.valtano.transform.runtime.xqpull;

import com.valtano.base.Event;

import java.util.LinkedList;
import java.util.Queue;

final class DescendantAny
        extends Iterator {

    final short _target_level;

    /**
     * Per input level, how deeply the current position is nested; this decides how many copies an
     * event needs.
     */
    ShortVector _nest;

    /**
     * Output level i maps to input level _major[i] and repeat _minor[i]; a negative major marks a
     * free slot, which is why the vector is created with -1.
     */
    ShortVector _major;

    ShortVector _minor;

    /**
     * Outstanding SUSPEND count per input level, raised on SUSPEND and lowered on RELEASE or
     * DISCARD.
     */
    ShortVector _suspends;

    /**
     * Copies of last still to be emitted; counts down to zero, one copy per pass of next()'s loop.
     */
    short _repeat;

    Queue<Event> _event_queue;

    Event last;

    public DescendantAny(short stream, short target_level, Iterator input) {
        super(stream, input);
        _target_level = target_level;
    }

    public void open() {
        _repeat = 0;
        _nest = new ShortVector(0);
        _major = new ShortVector(-1);
        _minor = new ShortVector(0);
        _suspends = new ShortVector(0);
        _event_queue = new LinkedList<Event>();
        _input.open();
    }

    /**
     * Finds the output slot for the pair (level, repeat): the scan stops at the first slot already
     * holding the pair or at the first free slot. A new slot inherits the input level's
     * outstanding suspends as SUSPEND events. These are queued before the event that caused the
     * allocation, so a consumer sees the new level suspended before its first data.
     */
    private short new_level(short level, short repeat) {
        short i;

        for (i = 0; (!(_major.get(i) < 0)) && (!((_major.get(i) == level) && (_minor.get(i) == repeat))); i++) ;
        if (_major.get(i) < 0) {
            _major.set(i, level);
            _minor.set(i, repeat);
            for (int j = _suspends.get(level); j > 0; j--) {
                _event_queue.offer(new Event(Event.SUSPEND, _stream, i));
            }
            return i;
        } else {
            return i;
        }
    }

    /**
     * Descendant::t will not fire on a self a
     * because there is not extra nesting after the start
     * event. So here we do not have to compute _level-1.
     */
    public Event next() {
        _context.next_calls++;
        Event t;
        while (_event_queue.peek() == null) {
            // Pending copies are drained before more input is read. Example: target 1 and nest 3
            // after a start give _repeat 2, so two clones are queued, at new_level(l, 2) and then
            // new_level(l, 1).
            if (_repeat > 0) {
                Event e = (Event) last.clone();
                e._level = new_level(e._level, _repeat);
                _repeat--;
                _event_queue.offer(e);
            } else {
                t = _input.next();
                if (t._stream != _stream) {
                    if (passThrough(t)) {
                        return t;
                    }
                } else if ((t._event == Event.COMMIT) ||
                        (t._event == Event.ROLLBACK)) {
                    return t;
                } else if (t._event == Event.END_OF_TUPLE) {
                    // An input tuple end closes every output level mapped from that input level.
                    for (short i = 0; i < _major.size(); i++) {
                        if (_major.get(i) == t._level) {
                            _event_queue.offer(new Event(Event.END_OF_TUPLE,
                                                         t._stream, i));
                        }
                    }
                } else if (t._event == Event.SUSPEND) {
                    _suspends.incr(t._level);
                    for (short i = 0; i < _major.size(); i++) {
                        if (_major.get(i) == t._level) {
                            _event_queue.offer(new Event(Event.SUSPEND,
                                                         t._stream, i));
                        }
                    }
                } else if (t._event == Event.RELEASE) {
                    _suspends.decr(t._level);
                    for (short i = 0; i < _major.size(); i++) {
                        if (_major.get(i) == t._level) {
                            _event_queue.offer(new Event(Event.RELEASE,
                                                         t._stream, i));
                        }
                    }
                } else if (t._event == Event.DISCARD) {
                    _suspends.decr(t._level);
                    for (short i = 0; i < _major.size(); i++) {
                        if (_major.get(i) == t._level) {
                            _event_queue.offer(new Event(Event.DISCARD,
                                                         t._stream, i));
                        }
                    }
                } else if (t._event == Event.START_ELEMENT) {
                    // A depth equal to the target gives _repeat 0, so nothing is emitted; only
                    // deeper starts are copied, as the note above says.
                    if (_nest.incr(t._level) >= _target_level) {
                        last = t;
                        _repeat = (short) (_nest.get(t._level) - _target_level);
                    }
                } else if (t._event == Event.END_ELEMENT) {
                    // The +1 pairs the end tag with the copies its start produced: a start that
                    // took nest to 3 with target 1 gave _repeat 2, and its end, decremented back
                    // to 2, gives 2 - 1 + 1 = 2 again.
                    if (_nest.decr(t._level) >= _target_level) {
                        last = t;
                        _repeat =
                                (short) (_nest.get(t._level) - _target_level + 1);
                    }
                } else {
                    // Text and other events need a depth strictly above the target; _repeat is how
                    // many enclosing matched levels they belong to.
                    if (_nest.get(t._level) > _target_level) {
                        last = t;
                        _repeat =
                                (short) (_nest.get(t._level) - _target_level);
                    }
                }
            }
        }
        return _event_queue.remove();
    }

    public String toString() {
        return "DescendantAny(" + _stream + ")";
    }
}
