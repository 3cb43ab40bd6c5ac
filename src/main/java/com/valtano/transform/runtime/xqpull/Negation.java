package com.valtano.transform.runtime.xqpull;

import com.valtano.base.Event;

import java.util.BitSet;

final class Negation extends Iterator {
  /**
   * One bit per level, set once a non-empty value has been seen in the current tuple.
   */
  BitSet is_false;

  Event data;

  public Negation(short stream, Iterator input) {
    super(stream, input);
  }

  public void open() {
    is_false = new BitSet();
    data = null;

    _input.open();
  }

  // Per level: as soon as a non-empty value is seen, an empty chars event
  // (false) is produced and the rest of the value is dropped; if none was
  // seen, a "true" chars event is produced before the closing event 25.
  public Event next() {
    _context.next_calls++;
    while (true) {
      if (data != null) {
        Event e = data;
        data = null;
        return e;
      }

      Event e = _input.next();

      if (e._stream != _stream) {
        if (passThrough(e)) {
          return e;
        }
        continue;
      }

      switch (e._event) {
      // Start and end events pass unchanged.
      case Event.COMMIT:
      case Event.ROLLBACK:
        return e;

      case Event.END_OF_TUPLE:
        if (is_false.get(e._level) == false) {
          // The 25 is held and returned on the next call, after the "true" chars event.
          data = e;

          Event c = new Event(Event.CHARS, _stream, e._level);
          c.setChars(Function.trueV);
          return c;
        } else {
          // Cleared so that the next tuple at this level starts as true again.
          is_false.clear(e._level);
          return e;
        }

        // case some value
      default:
        // Reads as a || (b && c). An empty chars event does not count as a value, and everything
        // after the first value is dropped.
        if (is_false.get(e._level) || e._event == Event.CHARS
            && e.getCharsAsString().equals("")) {
          continue;
        } else {
          is_false.set(e._level);

          Event c = new Event(Event.CHARS, _stream, e._level);
          c.setChars(Function.falseV);
          return c;
        }
      }
    }
  }

  public String toString() {
    return "Negation(" + _stream + ")";
  }
}
