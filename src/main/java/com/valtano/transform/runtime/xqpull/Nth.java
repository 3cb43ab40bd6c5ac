/*
 * Tracks, per level of this stream, the element nesting in _nest, the item number in _count and
 * whether the current item passes in _pass. An item is either a whole element or a non-element
 * event outside any element. The item's first event sets _pass by comparing the count with _nth,
 * and END_OF_TUPLE puts the count back to 1 for the next tuple.
 */
package com.valtano.transform.runtime.xqpull;

import com.valtano.base.Event;

import java.util.BitSet;

// Passes only the nth child at each level of this stream; the events
// returned unconditionally below always pass.
public class Nth extends Iterator {
  final int _nth;

  ShortVector _nest;

  ShortVector _count;

  BitSet _pass;

  public Nth(short stream, int nth, Iterator input) {
    super(stream, input);
    _nth = nth;
  }

  public void open() {
    _pass = new BitSet();
    _nest = new ShortVector(0);
    _count = new ShortVector(1);

    _input.open();
  }

  public Event next() {
    _context.next_calls++;
    while (true) {
      Event t = _input.next();

      if (t._stream != _stream) {
        if (passThrough(t)) {
          return t;
        }
        continue;
      }

      if (t._event == Event.ROLLBACK || t._event == Event.COMMIT
          || t._event == Event.SUSPEND
          || t._event == Event.RELEASE || t._event == Event.DISCARD) {
        return t;
      }

      if (t._event == Event.END_OF_TUPLE) {
        _count.set(t._level, (short) 1);
        return t;
      }

      if (t._event == Event.START_ELEMENT) {
        if (_nest.incr(t._level) == 0 && _pass.get(t._level) == false) {
          _pass.set(t._level, _count.incr(t._level) == _nth);
        }
      } else if (t._event == Event.END_ELEMENT) {
        // The closing tag of a passing element is returned here and _pass is cleared, so the
        // following items start out unselected.
        if (_nest.decr(t._level) == 0 && _pass.get(t._level)) {
          _pass.set(t._level, false);
          return t;
        }
      } else if (_nest.get(t._level) == 0) {
        _pass.set(t._level, _count.incr(t._level) == _nth);
      }

      if (_pass.get(t._level)) {
        return t;
      }
    }
  }

  public String toString() {
    return "Nth(" + _stream + "," + _nth + ")";
  }
}
