/*
 * Inserts the right stream's content after a chosen child of this stream's tuple. Right events are
 * cloned into this stream and queued per level, while this stream's element tags are counted. At
 * the chosen tag, that level's right queue is flagged for replay. While a level replays, this
 * stream's events there are parked in a left queue, which is replayed after the right replay meets
 * its copied END_OF_TUPLE. next() serves right queues first, then left queues, then input.
 */
package com.valtano.transform.runtime.xqpull;

import com.valtano.base.Event;
import com.valtano.transform.codegen.xqpull.XqpRuntimeContext;

import java.util.BitSet;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Queues the events of the right stream, renumbered to this stream, and
// replays them after the child at the given position of this stream;
// events of this stream arriving meanwhile are held in the left queue.
public class MergeAfter extends Iterator {
  private static final Logger _log = LoggerFactory
      .getLogger(MergeAfter.class);

  final short _right;

  /**
   * Zero-based index of the child after which right events go, compared with _childCount.
   */
  int _childPosition;

  Vector<EventQueue> right_queue;

  Vector<EventQueue> left_queue;

  BitSet from_right_queue;

  BitSet from_left_queue;

  Event data;

  /**
   * Element nesting depth of this stream, raised on START_ELEMENT and lowered on END_ELEMENT. It
   * is not reset per tuple.
   */
  int _childLevel;

  int _childCount;

  int _targetLevel;

  public MergeAfter(short left, short right, int targetLevel, int childPos,
      Iterator input) {
    super(left, input);
    _right = right;
    _childPosition = childPos;
    _targetLevel = targetLevel;
  }

  public void setupSubclass(XqpRuntimeContext context) {
    context.stream_set(_right);
    super.setupSubclass(context);
  }

  public void open() {
    data = null;

    from_right_queue = new BitSet();
    from_left_queue = new BitSet();
    right_queue = new Vector<EventQueue>();
    left_queue = new Vector<EventQueue>();

    _input.open();
  }

  protected void createQueue(Event t, Vector<EventQueue> queue) {
    if (t._level >= queue.size()) {
      for (int i = queue.size(); i <= t._level; i++) {
        queue.add(new EventQueue(_context));
      }
    }
  }

  /**
   * Returns the triggering event itself, so it comes out before the replayed right events. If the
   * level was already replaying, its parked left events are flagged to follow.
   */
  protected Event dumpRightQueue(Event t) {
    // The right queue is already being replayed: replay the left queue too
    if (from_right_queue.get(t._level)) {
      if (!isQueueEmpty(t._level, left_queue)) {
        if (_log.isDebugEnabled()) {
          _log.debug(this + " dump left queue - right dumped first: " + t);
        }
        from_left_queue.set(t._level);
      }
    }

    createQueue(t, right_queue);

    if (_log.isDebugEnabled()) {
      if (_log.isDebugEnabled()) {
        _log.debug(this + " dump right queue: " + t);
        right_queue.get(t._level).print();
      }
    }
    right_queue.get(t._level).open();
    from_right_queue.set(t._level);
    return t;
  }

  protected void enqueueRight(Event t) {
    createQueue(t, right_queue);

    switch (t._event) {
    case Event.COMMIT:
    case Event.ROLLBACK:
      break;

    default:
      Event e = (Event) t.clone();
      e._stream = _stream;

      if (_log.isDebugEnabled()) {
        _log.debug(this + " enqueue right: " + t);
      }

      right_queue.get(t._level).enqueue(e);
    }
  }

  /**
   * True when no queue exists at the level or the queue has nothing left, e.g. with two queues and
   * level 3, 2 - 1 >= 3 is false, so the result is empty.
   */
  protected boolean isQueueEmpty(short level, Vector<EventQueue> queue) {
    return !(queue.size() - 1 >= level && queue.get(level).end() == false);

  }

  public Event next() {
    _context.next_calls++;

    while (true) {
      for (short i = 0; i < from_right_queue.length(); i++) {
        if (from_right_queue.get(i) == false) {
          continue;
        }

        // A queue already at its end is skipped but keeps its flag, so this stream's events at
        // that level go on being parked.
        if (right_queue.get(i).end()) {
          continue;
        }

        Event e = right_queue.get(i).next();
        // The END_OF_TUPLE copied from this stream ends the replay. It is not returned, and the
        // level's parked left events are scheduled next.
        if (e._event == Event.END_OF_TUPLE) {
          right_queue.get(i).clear();
          from_right_queue.clear(i);

          if (!isQueueEmpty(i, left_queue)) {
            if (_log.isDebugEnabled()) {
              _log.debug(this + " dump left queue - end tuple stream ");
            }
            from_left_queue.set(i);
          }
        } else {
          if (_log.isDebugEnabled()) {
            _log.debug(this + " event from right queue: " + e);
          }
          return e;
        }
      }

      for (short i = 0; i < from_left_queue.length(); i++) {
        if (from_left_queue.get(i) == false) {
          continue;
        }

        if (isQueueEmpty(i, left_queue)) {
          left_queue.get(i).clear();
          from_left_queue.clear(i);
        } else {
          Event e = left_queue.get(i).next();
          if (_log.isDebugEnabled()) {
            _log.debug(this + " event from left queue: " + e);
          }
          return e;
        }
      }

      if (data != null) {
        Event e = data;
        data = null;
        return e;
      }

      Event t = _input.next();

      if (t._stream == _stream) {
        data = null;

        switch (t._event) {
        case Event.START_ELEMENT:
          _childLevel++;
          // For target level 0, the trigger is a START_ELEMENT opened at depth 0, so the right
          // events follow that start tag.
          if ((_childLevel - 1) == _targetLevel && _targetLevel == 0) {
            if (_childCount == _childPosition) {
              return dumpRightQueue(t);
            }
            _childCount++;
          }
          break;

        case Event.END_ELEMENT:
          _childLevel--;
          // For target level 1, the trigger is an END_ELEMENT that brings the depth back to 1.
          // E.g. with position 1: a opens (depth 1), b closes (count 0 to 1), then c closes with
          // count 1, so right events follow the end of c. Other target levels never trigger.
          if ((_childLevel == _targetLevel) && _targetLevel == 1) {
            if (_childCount == _childPosition) {
              return dumpRightQueue(t);
            }
            _childCount++;
          }
          break;

        case Event.END_OF_TUPLE:
          // The tuple ends, so the next tuple counts its children from the start again.
          _childCount = 0;
          // This stream's 25 is copied into the right queue when right events wait at that level
          // or are being replayed as they come. It then marks where the replay stops.
          if (!from_right_queue.get(t._level) && isQueueEmpty(t._level, right_queue)) {
            System.out.println("empty");
          } else {
            if (_log.isDebugEnabled()) {
              _log.debug(this + " enqueue ets from left to right: " + t);
            }
            enqueueRight(t);
          }
          break;

        default:
        }

        // While the right queue replays at this level, this stream's event, including a
        // just-copied END_OF_TUPLE, is parked in the left queue to keep order.
        if (from_right_queue.get(t._level)) {
          if (_log.isDebugEnabled()) {
            _log.debug(this + " saving event in left queue: " + t);
          }
          createQueue(t, left_queue);
          left_queue.get(t._level).enqueue(t);
        } else {
          if (_log.isDebugEnabled()) {
            _log.debug(this + " event passthrough: " + t);
          }
          return t;
        }
      } else if (t._stream == _right) {
        switch (t._event) {
        case Event.END_OF_TUPLE:
          break;

        default:
          enqueueRight(t);
        }
      }

      // Events of other streams, and right events after queuing, are also returned when
      // passThrough allows it.
      if (t._stream != _stream && passThrough(t)) {
        return t;
      }

    }
  }

  public String toString() {
    return "MergeAfter(" + _stream + "," + _right + ",Pos" + _childPosition
        + ")";
  }
}
