/*
 * Holds back the right stream's content until this stream ends a tuple at the same level. Right
 * events are cloned, given this stream's number and queued per level. This stream's END_OF_TUPLE
 * is swallowed and opens that level's queue for replay. A fresh END_OF_TUPLE is produced once the
 * queue is drained.
 */
package com.valtano.transform.runtime.xqpull;

import com.valtano.base.Event;

import java.util.BitSet;
import java.util.Vector;

// Queues the events of the right stream per level, renumbered to this
// stream, and replays them where this stream has event 25 at that level.
public class Merge extends Iterator {
  final static boolean trace = false;

  final short _right;

  Vector<EventQueue> right_queue;

  BitSet from_queue;

  public Merge(short left, short right, Iterator input) {
    super(left, input);
    _right = right;
  }

  public void open() {
    from_queue = new BitSet();
    right_queue = new Vector<EventQueue>();

    _input.open();
  }

  public Event next() {
    _context.next_calls++;

    while (true) {
      // Replay comes before any input is read, lowest flagged level first, so queued events
      // directly follow the point where the tuple ended.
      for (short i = 0; i < from_queue.length(); i++) {
        if (from_queue.get(i) == false) {
          continue;
        }

        if (right_queue.get(i).end()) {
          right_queue.get(i).clear();
          from_queue.clear(i);

          return new Event(Event.END_OF_TUPLE, _stream, i);
        } else {
          return right_queue.get(i).next();
        }
      }

      Event t = _input.next();

      // Queues grow on demand, e.g. an event at level 2 with only one queue present adds queues
      // for levels 1 and 2.
      if ((t._stream == _right || (t._stream == _stream && t._event == Event.END_OF_TUPLE))
          && t._level >= right_queue.size()) {
        for (int i = right_queue.size(); i <= t._level; i++) {
          right_queue.add(new EventQueue(_context));
        }
      }

      if (t._stream == _stream) {
        switch (t._event) {
        case Event.END_OF_TUPLE:
          right_queue.get(t._level).open();
          from_queue.set(t._level);
          continue;

        default:
          return t;
        }
      }

      if (t._stream == _right) {
        if (t._event == Event.END_OF_TUPLE) {
          continue;
        }

        // Right COMMIT and ROLLBACK events are not queued. Like other right events, they still
        // reach the pass-through check below.
        if (t._event != Event.COMMIT && t._event != Event.ROLLBACK) {
          Event e = (Event) t.clone();
          e._stream = _stream;
          right_queue.get(t._level).enqueue(e);
        }
      }

      if (t._stream != _stream && passThrough(t)) {
        return t;
      }

    }
  }

  public String toString() {
    return "Merge(" + _stream + "," + _right + ")";
  }
}
