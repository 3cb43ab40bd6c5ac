/*
 * Wraps each top-level element of its data stream in a SUSPEND and later a RELEASE or DISCARD. The
 * element is released only if some event inside it shares a timestamp with a top-level element
 * event on the sync stream. Recent data timestamps are kept per level in data_queue. Sync
 * timestamps go to sync_queue, a stack with one window per open suspension on the sync stream, and
 * outcome is a parallel stack of per-level match bits. Only the last sync_window_size timestamps
 * of each window are remembered, and next pulls input until event_queue has output to return.
 */
package com.valtano.transform.runtime.xqpull;

import com.valtano.base.Event;

import java.util.BitSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Stack;

// Synchronization engine for events with same timestamp

public class Synchronize extends Iterator {
    static final short sync_window_size = 10;

    final short _sync_stream;

    final boolean _is_parent;

    IDQueues data_queue;

    /**
     * A sync SUSPEND pushes a window and a bit set; a RELEASE merges the top outcome into the one
     * below, while a DISCARD drops it along with any match it recorded.
     */
    Stack<IDQueue> sync_queue;

    Stack<BitSet> outcome;

    ShortVector data_nest;

    ShortVector sync_nest;

    /**
     * Levels whose data item has a SUSPEND still waiting for its RELEASE or DISCARD.
     */
    BitSet suspended_data;

    Queue<Event> event_queue;

    /**
     * Fixed-size ring of recent timestamps; enqueue overwrites the oldest slot.
     */
    final class IDQueue {
        public int[] queue;

        short first;

        public IDQueue(short size) {
            queue = new int[size];
        }

        public void reset() {
            first = 0;
            for (short i = 0; i < queue.length; i++)
                queue[i] = 0;
        }

        public void enqueue(int value) {
            queue[first] = value;
            first = (short) ((first + 1) % queue.length);
        }

        public boolean member(int value) {
            for (int i = queue.length - 1; i >= 0; i--)
                if (queue[i] == value)
                    return true;
            return false;
        }
    }

    /**
     * One ring of _size timestamps per data level; level rows are allocated on first use, and the
     * row array grows by increment levels when needed.
     */
    final class IDQueues {
        static final int increment = 10;

        public int[][] queue;

        short[] first;

        short _size;

        public IDQueues(short size) {
            _size = size;
            queue = new int[increment][];
            first = new short[increment];
            queue[0] = new int[size];
        }

        /**
         * Zeroes every allocated level and rewinds every write position.
         */
        public void reset() {
            for (short i = 0; i < queue.length; i++) {
                first[i] = 0;
                if (queue[i] != null)
                    for (short j = 0; j < _size; j++)
                        queue[i][j] = 0;
            }
        }

        private void expand(short level) {
            if (level >= queue.length) {
                int[][] q = new int[queue.length + increment][];
                short[] f = new short[queue.length + increment];
                for (int i = 0; i < queue.length; i++) {
                    q[i] = queue[i];
                    f[i] = first[i];
                }
                queue = q;
                first = f;
            }
            if (queue[level] == null)
                queue[level] = new int[_size];
        }

        public void enqueue(short level, int value) {
            expand(level);
            queue[level][first[level]] = value;
            first[level] = (short) ((first[level] + 1) % _size);
        }

        public boolean member(short level, int value) {
            expand(level);
            if (queue[level] != null) {
                for (int i = _size - 1; i >= 0; i--)
                    if (queue[level][i] == value)
                        return true;
                return false;
            }
            else
                return false;
        }
    }

    public Synchronize(short stream, short sync_stream, boolean is_parent, Iterator input) {
        super(stream, input);
        _sync_stream = sync_stream;
        _is_parent = is_parent;
    }

    public final void open() {
        event_queue = new LinkedList<>();
        data_queue = new IDQueues(sync_window_size);
        sync_queue = new Stack<>();
        sync_queue.push(new IDQueue(sync_window_size));
        outcome = new Stack<>();
        outcome.push(new BitSet());
        data_nest = new ShortVector(0);
        sync_nest = new ShortVector(0);
        suspended_data = new BitSet();
        _input.open();
    }

    public final Event next() {
        _context.next_calls ++;
        while (event_queue.peek() == null) {
            Event t = _input.next();
            if (t._stream == _sync_stream)
                if (t._event == Event.END_OF_TUPLE) {
                    outcome.peek().clear();
                    sync_queue.peek().reset();
                }
                else if (t._event == Event.SUSPEND) {
                    outcome.push(new BitSet());
                    sync_queue.push(new IDQueue(sync_window_size));
                }
                else if (t._event == Event.RELEASE) {
                    BitSet b = outcome.pop();
                    outcome.peek().or(b);
                    sync_queue.pop();
                    // A data item can be decided only back at the base frame; levels that are
                    // suspended and matched are released here.
                    if (outcome.size() == 1)
                        for (short i = 0; i < suspended_data.size(); i++)
                            if (suspended_data.get(i) && outcome.peek().get(i)) {
                                suspended_data.clear(i);
                                event_queue.offer(new Event(Event.RELEASE, _stream, i));
                            }
                }
                else if (t._event == Event.DISCARD) {
                    outcome.pop();
                    sync_queue.pop();
                }
                else {
                    // End tags are decremented before the test and start tags incremented after
                    // it, so both tags of an outermost sync element are seen at depth 0 and their
                    // timestamps recorded.
                    if (t._event == Event.END_ELEMENT)
                        sync_nest.decr(t._level);
                    if (sync_nest.get(t._level) == 0 && (t._event == Event.START_ELEMENT || t._event == Event.END_ELEMENT)) {
                        sync_queue.peek().enqueue(t._timestamp);
                        // A new sync timestamp also marks any suspended data level that has
                        // already seen the same timestamp.
                        for (short i = 0; i < suspended_data.size(); i++)
                            if (suspended_data.get(i) && data_queue.member(i, t._timestamp))
                                outcome.peek().set(i);
                    }
                    if (t._event == Event.START_ELEMENT)
                        sync_nest.incr(t._level);
                }
            else if (t._stream != _stream) {
                if (passThrough(t))
                    return t;
            }
            else if (t._event == Event.COMMIT || t._event == Event.ROLLBACK || t._event == Event.SUSPEND
                    || t._event == Event.RELEASE || t._event == Event.DISCARD)
                return t;
            else {
                if (t._event == Event.END_OF_TUPLE) {
                    // A finished tuple discards every item still suspended, highest level first,
                    // before the END_OF_TUPLE itself goes out.
                    for (short i = (short) (suspended_data.size() - 1); i >= 0; i--)
                        if (suspended_data.get(i)) {
                            event_queue.offer(new Event(Event.DISCARD, t._stream, i));
                            suspended_data.clear(i);
                        }
                    data_queue.reset();
                    event_queue.offer(t);
                }
                else {
                    // incr returns the old depth, so 0 means a new top-level element starts; an
                    // item still suspended at that level is discarded first.
                    if (t._event == Event.START_ELEMENT && data_nest.incr(t._level) == 0) {
                        if (suspended_data.get(t._level))
                            event_queue.offer(new Event(Event.DISCARD, t._stream, t._level));
                        suspended_data.set(t._level);
                        outcome.peek().clear(t._level);
                        event_queue.offer(new Event(Event.SUSPEND, t._stream, t._level));
                    }
                    event_queue.offer(t);
                    // Chooses which events of the item count toward a match. Depth is read after
                    // the start tag's increment, so in <a><b/></a> a's tags are at depth 1 and b's
                    // at depth 2. A parent checks only depth 2, the direct children; otherwise
                    // every depth above 1 counts.
                    if (!_is_parent && data_nest.get(t._level) > 1 || _is_parent && data_nest.get(t._level) == 2) {
                        data_queue.enqueue(t._level, t._timestamp);
                        // Matches are sought in every open sync window but recorded only in the
                        // top outcome.
                        for (short i = 0; i < sync_queue.size(); i++)
                            if (sync_queue.get(i).member(t._timestamp))
                                outcome.peek().set(t._level);
                    }
                    // decr runs on every end tag. The item is decided here only when no sync
                    // suspension is open; otherwise it waits for the sync RELEASE or the end of
                    // the tuple.
                    if (t._event == Event.END_ELEMENT && data_nest.decr(t._level) == 0 && outcome.size() == 1) {
                        if (suspended_data.get(t._level)) {
                            if (outcome.peek().get(t._level))
                                event_queue.offer(new Event(Event.RELEASE, _stream, t._level));
                            else
                                event_queue.offer(new Event(Event.DISCARD, _stream, t._level));
                            suspended_data.clear(t._level);
                        }
                        outcome.peek().clear(t._level);
                        // Cleared after each item so the next item's timestamps start fresh.
                        data_queue.reset();
                    }
                }
            }
        }
        return event_queue.remove();
    }

    public String toString() {
        return "Synchronize(" + _stream + "," + _sync_stream + (_is_parent ? "[parent]" : "") + ")";
    }
}
