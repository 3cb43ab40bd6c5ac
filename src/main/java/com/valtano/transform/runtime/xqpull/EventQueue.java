/*
 * A growable circular buffer of events that holds a stream's output and lets a consumer scan it
 * more than once. first and last bound the stored events, with last exclusive and one slot always
 * left empty so that full can be told from empty. remove() and head() work at first, while open(),
 * next(), checkpoint() and backtrack() move a separate read cursor that pop() commits by moving
 * first up to it. SUSPEND events act as markers: a later DISCARD cuts the queue back to the newest
 * marker, while a later RELEASE removes only the marker.
 */
package com.valtano.transform.runtime.xqpull;

import com.valtano.base.Event;
import com.valtano.transform.codegen.xqpull.XqpRuntimeContext;

public final class EventQueue {

    static final int increment = 20;

    public static final int max_queue_size = 100000;

    public XqpRuntimeContext _context;

    private Event events[];

    private int first;

    private int last;

    private int next;

    private int checkpoint;

    /**
     * Count of SUSPENDs not yet matched by a RELEASE or DISCARD; suspended() is true while it is
     * positive.
     */
    short suspends;

    /**
     * Once set, enqueue drops CHARS and nested element events, tracking their element depth in
     * nest.
     */
    boolean ignore_the_rest;

    short nest;

    public EventQueue(XqpRuntimeContext context) {
        _context = context;
        events = new Event[increment];
        _context.memory_used += increment;
        last = 0;
        first = 0;
        next = 0;
        ignore_the_rest = false;
    }

    public void clear() {
        last = 0;
        first = 0;
        next = 0;
        ignore_the_rest = false;
        nest = 0;
        for (int i = 0; i < events.length; i++)
            events[i] = null;
    }

    public boolean empty() {
        if (first == last) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Example: capacity 20, first 18 and last 3 give 20 + 3 - 18 = 5 stored events.
     */
    public int size() {
        if (first <= last) {
            return last - first;
        } else {
            return events.length + last - first;
        }
    }

    /**
     * One slot always stays unused, so a 20-slot array is full at 19 events; otherwise first ==
     * last could mean either full or empty.
     */
    private boolean full() {
        if (first == (last + 1) % events.length) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Grows by 20 slots and unrolls the ring so the oldest event lands at index 0. Passing
     * max_queue_size only switches on ignore_the_rest; this resize still happens.
     */
    private void increase_size() {
        if (events.length + increment > max_queue_size) {
            ignore_the_rest = true;
        }
        Event ne[] = new Event[events.length + increment];
        int ns = ((last >= first) ? last - first :
                  events.length + last - first);
        for (int i = 0, j = first; i < ns; i++, j++)
            ne[i] = events[j % events.length];
        events = ne;
        first = 0;
        last = ns;
        _context.memory_used += increment;
    }

    public void enqueue(Event e) {
        if (e._event == Event.SUSPEND) {
            suspends = (short) (suspends + 1);
        }
        if (e._event == Event.DISCARD) {
            suspends = (short) (suspends - 1);
            // Scans backwards from the newest event to the most recent SUSPEND.
            int n = (first == last) ? last : ((last == 0) ? events.length - 1 : last - 1);
            while ((n != first) && (events[n]._event != Event.SUSPEND)) {
                n = (n == 0) ? (events.length - 1) : n - 1;
            }
            if ((n == first) &&
                ((first == last) || (events[n]._event != Event.SUSPEND))) {
                _context.error("Discard without a Suspend: " + e);
            }
            // Cutting at the SUSPEND removes the marker and every event buffered after it.
            // Example: A S B C becomes A.
            if (n == last) {
                last = (last == 0) ? events.length - 1 : last - 1;
                return;
            } else {
                last = n;
                return;
            }
        } else if (e._event == Event.RELEASE) {
            suspends = (short) (suspends - 1);
            int n = (first == last) ? last : ((last == 0) ? events.length - 1 : last - 1);
            while ((n != first) && (events[n]._event != Event.SUSPEND)) {
                n = (n == 0) ? (events.length - 1) : n - 1;
            }
            if ((n == first) &&
                ((first == last) || (events[n]._event != Event.SUSPEND))) {
                _context.error("Release without a Suspend: " + e);
            }
            // Shifts the later events down one slot over the marker, so A S B C becomes A B C.
            if (n == last) {
            } else {
                for (int i = (n + 1) % events.length; i != last;
                        i = (i + 1) % events.length) {
                    events[(i == 0) ? events.length - 1 : i - 1] = events[i];
                }
            }
            last = (last == 0) ? events.length - 1 : last - 1;
            return;
        } else if (ignore_the_rest) {
            if (e._event == Event.CHARS) {
                return;
            } else if (e._event == Event.START_ELEMENT) {
                nest++;
                return;
            } else if (e._event == Event.END_ELEMENT) {
                nest--;
                if (nest >= 0) {
                    return;
                }
            }
        }

        if (full()) {
            increase_size();
        }
        events[last] = e;
        last = (last + 1) % events.length;
    }

    public Event remove() {
        if (empty()) {
            _context.error("The event queue is empty");
        }
        Event e = events[first];
        events[first] = null;
        first = (first + 1) % events.length;
        return e;
    }

    public Event head() {
        if (empty())
            _context.error("The event queue is empty");
        return events[first];
    }

    /**
     * Starts a non-destructive scan at the oldest event; next() advances only the cursor.
     */
    public void open() {
        next = first;
    }

    public Event next() {
        if (empty())
            _context.error("The event queue is empty");
        else if (next == last)
            _context.error("Tried to access beyond the end of the event queue");
        Event e = events[next];
        next = (next + 1) % events.length;
        if (e == null) {
            print();
            _context.error("Empty element");
        }
        return e;
    }

    public boolean end() {
        if (next == last) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Discards everything the cursor has read so far.
     */
    public void pop() {
        first = next;
    }

    /**
     * Marks the cursor position that backtrack() returns to.
     */
    public void checkpoint() {
        checkpoint = next;
    }

    public void backtrack() {
        next = checkpoint;
    }

    public boolean suspended() {
        if (suspends > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Removes events up to and including the next END_OF_TUPLE.
     */
    public void pop_tuple() {
        Event e;
        do {
            e = remove();
        } while (e._event != Event.END_OF_TUPLE);
    }

    /**
     * Concatenates the text of every CHARS event up to the next END_OF_TUPLE, which is also
     * removed; element events add nothing. Example: CHARS a, START_ELEMENT, CHARS b, END_OF_TUPLE
     * gives ab.
     */
    public String pop_value() {
        String res = "";
        Event e;
        do {
            e = remove();
            if (e._event == Event.CHARS) {
                res += e.getCharsAsString();
            }
        } while (e._event != Event.END_OF_TUPLE);
        return res;
    }

    /**
     * Writes each stored slot index and its event to standard output, oldest first.
     */
    public void print() {
        System.out.println("++++++++++++++++++");
        for (int i = first; i != last; i = (i + 1) % events.length) {
            System.out.println(i + "\t" + events[i]);
        }
        System.out.println("++++++++++++++++++");
    }
}
