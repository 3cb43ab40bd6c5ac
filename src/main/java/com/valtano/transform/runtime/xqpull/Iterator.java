package com.valtano.transform.runtime.xqpull;

import com.valtano.base.Event;
import com.valtano.transform.codegen.xqpull.XqpRuntimeContext;
import com.valtano.util.Util;

import java.util.BitSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

///
// The abstract class Iterator is the superclass of all the other
// classes in this package. Its main methods are:
//
// open:  Must be called before any call to next(). By default it opens
//   the input iterator.
//
// next: Returns the next event, from the Event.java class. Events of
//   all streams are put into a single sequence of event objects.
//
// close: Shuts down the iterator; by default it closes the input
//   iterator.
///

public abstract class Iterator implements Cloneable {
  private static final Logger _log = LoggerFactory
      .getLogger(Iterator.class);

  // The runtime context, set in setup()
  public XqpRuntimeContext _context;
  // The input iterator
  public Iterator _input;
  // The stream that this produces
  public short _stream;
  // The maximum stream number. Events of streams at or above this number
  // always pass through.
  public short _maxStreamNumber;

  // Propagated streams and kickers as they were before this iterator
  // was set up
  public BitSet _propagatedStreams;

  public BitSet _propagatedKickers;

  public static final boolean breakpoint = false;

  /** Create an iterator that produces stream stream. */
  public Iterator(short stream) {
    _stream = stream;
  }

  /** Create an iterator that produces stream stream. */
  public Iterator(short stream, Iterator input) {
    this(stream);
    _input = input;
  }

  public boolean isDumpOrTrace() {
    return false;
  }

  public boolean isInstanceOf(Class cls) {
    return cls.isAssignableFrom(getClass());
  }

  static public String bitSetToString(BitSet bs) {
    StringBuffer sb = new StringBuffer();
    sb.append("[");
    // size() is the allocated bit count, not the highest set bit, so every allocated bit is
    // scanned.
    for (short i = 0; i < bs.size(); i++) {
      if (bs.get(i)) {
        sb.append(" ");
        sb.append(Integer.toString(i));
      }
    }
    sb.append(" ]");

    return sb.toString();
  }

  /** Assuming all the inputs are already set. */
  public void setup(XqpRuntimeContext context) {
    _context = context;

    // Snapshots are taken before this iterator and its inputs change the context, so they record
    // the state seen from above.
    BitSet propStreams = (BitSet) context.propagated_streams.clone();
    BitSet propKickers = (BitSet) context.propagated_kickers.clone();

    // The stream is marked before setupSubclass, so inputs set up there already see it as set.
    if (doSetStream()) {
      context.stream_set(_stream);
    }
    setupSubclass(context);

    if (context.print_steps && !isDumpOrTrace()) {
      StringBuffer sb = new StringBuffer();
      String s = toString();
      sb.append("   " + s);
      // Pads the name to 30 columns. A longer name gets no padding.
      for (int i = 30 - s.length(); i > 0; i--) {
        sb.append(" ");
      }
      String ss = bitSetToString(propStreams);
      sb.append(ss);

      for (int i = 15 - ss.length(); i > 0; i--) {
        sb.append(" ");
      }
      sb.append(bitSetToString(propKickers));
      _log.debug(sb.toString());
    }

    // The fields are assigned only after the inputs are set up, so passThrough cannot be used
    // before setup() returns.
    _propagatedStreams = propStreams;
    _propagatedKickers = propKickers;

  }

  protected boolean doSetStream() {
    return true;
  }

  /**
   * Returns the next event. Events produced by this iterator carry the stream
   * number assigned to it.
   */

  public abstract Event next();

  /** Return true if the stream should pass through. */
  public final boolean passThrough(short stream) {
    // Unlike passThrough(Event), a kicker stream passes here for every event type.
    return (stream >= _maxStreamNumber || _propagatedStreams.get(stream) || _propagatedKickers
        .get(stream));
  }

  /** Return true if the stream should pass through. */
  public final boolean passThrough(Event e) {
    // For kicker streams only events 20, 21 and 25 pass. Streams at or above _maxStreamNumber
    // always pass.
    return (e._stream >= _maxStreamNumber || _propagatedStreams.get(e._stream) || ((_propagatedKickers
        .get(e._stream)) && (e._event == Event.END_OF_TUPLE
        || e._event == Event.COMMIT || e._event == Event.ROLLBACK)));
  }

  /**
   * Set the max stream number for this iterator and all its inputs.
   */
  public void setMaxStreamNumber(short n) {
    // This follows only the _input chain. It must run before next(), since passThrough compares
    // against this value.
    _maxStreamNumber = n;
    if (_input != null) {
      _input.setMaxStreamNumber(n);
    }
  }

  /**
   * This call is available for subclasses to do setup specific to their
   * functionality, the stream for this iterator has already been set.
   */
  public void setupSubclass(XqpRuntimeContext context) {
    if (_input != null) {
      _input.setup(context);
    }
  }

  /** Open the iterator and all its inputs. */
  public void open() {
    if (_input != null) {
      _input.open();
    }
  }

  /** Close the iterator and all its inputs. */
  public void close() {
    if (_input != null) {
      _input.close();
    }
  }

  /**
   * Dump the plan by walking it and dumping each iterator.
   */
  public void dump() {
    if (_input != null) {
      _input.dump();
    }
  }

  /**
   * Draw the plan by delegating to the input.
   */
  public void draw() {
    if (_input != null) {
      _input.draw();
    }
  }

  /**
   * Return a tree representing the plan; empty when there is no input.
   */
  public String getTree() {
    if (_input != null) {
      return _input.getTree();
    }
    return "";
  }

  /** Describe essential state. */
  public String toString() {
    // This covers only iterators with an input; those without one must override it.
    if (_input != null) {
      return getClass().getName() + "(" + _stream + ")";
    } else {
      Util.impossible("toString() should be subclassed");
      return null;
    }
  }

  /** Shallow copy; the propagated stream sets are shared with the original. */
  public Object clone() {
    try {
      // super.clone() already copies every field, so _input and _propagatedKickers are shared as
      // well.
      Iterator e = (Iterator) super.clone();
      e._stream = _stream;
      e._maxStreamNumber = _maxStreamNumber;
      e._propagatedStreams = _propagatedStreams;
      return e;
    } catch (CloneNotSupportedException e) {
      Util.impossible(e);
      return null;
    }
  }

}
