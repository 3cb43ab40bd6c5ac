package com.valtano.transform.runtime.xqpull;

import com.valtano.base.Event;

///
// Renumbers the input events for a call. Each input event is produced
// once for every argument stream it belongs to (as stream index + 1),
// once as stream 0 if it belongs to the kicker stream, or otherwise
// once with its stream shifted up by the number of streams.
///
final class PreCall extends Iterator {
  final short _kicker;

  final short[] _argument_streams;

  final short _number_of_streams;

  short _index;

  Event _event;

  boolean _found;

  public PreCall(short kicker, short[] argument_streams,
      short number_of_streams, Iterator input) {
    // Produces stream 0, the stream the kicker is renumbered to.
    super((short) 0, input);
    _kicker = kicker;
    _argument_streams = argument_streams;
    _number_of_streams = number_of_streams;
  }

  public void open() {
    _index = 0;
    _input.open();
    _found = false;
  }

  public Event next() {
    while (true) {
      // Once all argument streams are checked, the kicker is tested. Matching it also resets
      // _index, so the next call reads a new event.
      if (_index == _argument_streams.length) {
        _index = 0;
        if (_event._stream == _kicker) {
          Event e = (Event) _event.clone();
          e._stream = 0;
          _found = true;
          return e;
        }

      } else if (_index < _argument_streams.length) {
        if (_index == 0) {
          // A new input event is read only at index 0, so one input event can yield several
          // outputs over successive calls.
          _event = _input.next();
          _found = false;
        }

        if (_event._stream == _argument_streams[_index]) {
          Event e = (Event) _event.clone();
          // For example, argument streams {4, 7} turn an event of stream 7 into stream 2.
          e._stream = (short) (_index + 1);
          _index++;
          _found = true;
          return e;
        }

        _index++;
        continue;
      }

      _index = 0;

      // Shifted only if nothing matched. For example, stream 3 with 5 streams becomes stream 8. A
      // matched event instead loops on to read the next input.
      if (_found == false) {
        Event e = (Event) _event.clone();
        e._stream += _number_of_streams;
        return e;
      }
    }
  }

  public String toString() {
    String s = "[";
    for (int i = 0; i < _argument_streams.length; i++) {
      s = s + " " + _argument_streams[i];
    }
    return "PreCall(" + _kicker + "," + s + " ]," + _number_of_streams + ")";
  }
}
