package com.valtano.transform.runtime.xqpull;

import com.valtano.base.Event;
import com.valtano.transform.codegen.xqpull.XqpRuntimeContext;

// Interleaves the events of the two streams stream and other; events of
// the other stream are renumbered to this stream. Only the first start
// and end events (20 and 21) are kept, and event 25 of the other stream
// is dropped.
public class Interleave extends Iterator {
  /**
   * The stream whose events are folded into this one and renumbered to it.
   */
  final short _other;

  Event _last;

  boolean _seenStart;

  boolean _seenEnd;

  public Interleave(short stream, short other, Iterator input) {
    super(stream, input);
    _other = other;
  }

  /**
   * The other stream is marked as set before the inputs are set up, so they see both streams as
   * produced here.
   */
  public void setupSubclass(XqpRuntimeContext context) {
    context.stream_set(_other);
    super.setupSubclass(context);
  }

  public void open() {
    _seenStart = false;
    _seenEnd = false;
    _input.open();
  }

  public Event next() {
    _context.next_calls++;

    while (true) {
      if (_last != null) {
        Event e = _last;
        _last = null;
        return e;
      }

      Event t = _input.next();

      // Start and end are tracked by flags shared by both streams, so whichever stream delivers 20
      // or 21 first wins and later ones are dropped.
      if (t._stream == _stream && t._event == Event.COMMIT) {
        if (_seenStart) {
          continue;
        }
        _seenStart = true;
      }

      if (t._stream == _stream && t._event == Event.ROLLBACK) {
        if (_seenEnd) {
          continue;
        }
        _seenEnd = true;
      }

      if (t._stream != _other) {
        if (passThrough(t)) {
          return t;
        }
        continue;
      }

      if (t._event == Event.COMMIT) {
        if (_seenStart) {
          continue;
        }
        _seenStart = true;
      }
      if (t._event == Event.ROLLBACK) {
        if (_seenEnd) {
          continue;
        }
        _seenEnd = true;
      }
      if (t._event == Event.END_OF_TUPLE) {
        continue;
      }

      // A copy is renumbered so that the event object returned by the input is left unchanged.
      Event e = (Event) t.clone();
      e._stream = _stream;
      return e;
    }
  }

  public String toString() {
    return "Interleave(" + _stream + "," + _other + ")";
  }
}
