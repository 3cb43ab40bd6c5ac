package com.valtano.transform.runtime.xqpull;

import com.valtano.base.Event;
import com.valtano.transform.codegen.xqpull.XqpRuntimeContext;
import com.valtano.util.Util;

//  Plans have to start somewhere so the Kick is a place to start.
//  It produces three events, one per call to next(), and must not be
//  called again after that.
public class Kick extends Iterator {
  short _state;

  /** Create an iterator that produces stream stream. */
  public Kick(short stream) {
    super(stream);
  }

  public void setupSubclass(XqpRuntimeContext context) {
    // Clears its own stream and kicker bits instead of setting them, because doSetStream() is
    // false.
    context.kicker_clear(_stream);
    context.stream_clear(_stream);

    super.setupSubclass(context);
  }

  protected boolean doSetStream() {
    return false;
  }

  public void open() {
    // Resetting here lets a reopened Kick produce its three events again.
    _state = 0;
  }

  public void close() {
  }

  public Event next() {
    _context.next_calls++;
    // States 1, 2 and 3 give events 20, 25 and 21. A fourth call is an error.
    _state++;
    switch (_state) {
    case 1:
      return new Event(Event.COMMIT, _stream);
    case 2:
      return new Event(Event.END_OF_TUPLE, _stream, (short) 0);
    case 3:
      return new Event(Event.ROLLBACK, _stream);
    default:
      Util.impossible("Invalid kicker state (called too many times)");
      return null;
    }
  }

  public String toString() {
    return "Kick(" + _stream + ")";
  }
}
