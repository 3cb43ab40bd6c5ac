package com.valtano.transform.codegen.xqpull;

import com.valtano.base.BaseNode;
import com.valtano.base.BaseTypeNode;
import com.valtano.base.Event;
import com.valtano.base.PathUtils;
import com.valtano.base.SAXEventRecorder;
import com.valtano.transform.codegen.CodeGenBaseNode;
import com.valtano.transform.codegen.CodeGenContext;
import com.valtano.transform.codegen.GenerateCallContext;
import com.valtano.transform.namespacecontainer.NamespaceNode;
import com.valtano.transform.runtime.MapOutputContentHandler;
import com.valtano.transform.runtime.xqpull.Child;
import com.valtano.transform.runtime.xqpull.Construction;
import com.valtano.transform.runtime.xqpull.FunctionTable;
import com.valtano.transform.runtime.xqpull.Iterator;
import com.valtano.transform.runtime.xqpull.Kick;
import com.valtano.transform.runtime.xqpull.SAXEventReader;
import com.valtano.transform.runtime.xqpull.ShortVector;
import com.valtano.transform.runtime.xqpull.Unfold;
import com.valtano.util.Util;

import java.util.BitSet;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Code generation context for XQPull. It hands out variable names and stream numbers, records each
 * stream's dependency and which streams are kickers, and builds the top level, show and end
 * iterators.
 */
public class XqpRuntimeContext
  extends CodeGenContext
{
    // Logger
    private static final Logger _log = LoggerFactory.getLogger(XqpRuntimeContext.class);
  public static final String TRACE_LOG_CLASS = "com.valtano.transform.xqp.Trace";
  public static final String DUMP_LOG_CLASS = "com.valtano.transform.xqp.Dump";

  public SAXEventRecorder _reader;
  public boolean _trace = false;
  public boolean _dump = false;
  public boolean print_steps = true;

  public FunctionTable _functions;

  public int _name_count = 0;
  public short _stream_count = 0;
  public ShortVector _dependencies;
  public BitSet _kickers;

  public BitSet propagated_streams = new BitSet();
  public BitSet propagated_kickers = new BitSet();
  public int next_calls;
  public int input_events;
  public int memory_used;

public
  XqpRuntimeContext(BaseTypeNode obj)
  {
    super(obj);
    _stream_count = 0;
    // -1 marks a stream without dependency
    _dependencies = new ShortVector(-1);
    _kickers = new BitSet();
  }

  /** Sets the given stream in the buffer */
  public void
  stream_set(
    short s)
  {
    // Negative stream numbers, such as -1 for unset, are ignored.
    if (s >= 0)
    {
      propagated_streams.set(s);
    }
  }

  /** Clears the given stream in the buffer */
  public void
  stream_clear(
    short s)
  {
    if (s >= 0)
    {
      propagated_streams.clear(s);
    }
  }

  /** Sets the given kicker in the buffer */
  public void
  kicker_set(
    short k)
  {
    // Negative kicker numbers are ignored.
    if (k >= 0)
    {
      propagated_kickers.set(k);
    }
  }

  /** Clears the given kicker in the buffer */
  public void
  kicker_clear(
    short k)
  {
    if (k >= 0)
    {
      propagated_kickers.clear(k);
    }
  }

  /** Returns new variable name */
  public String newName()
  {
    // Names come out as x0, x1, x2 in call order.
    return "x" + Integer.toString(_name_count++);
  }

  /** Returns new stream number */
  public short  newStream()
  {
    // Streams are numbered from zero in allocation order. Past 32767 the short counter wraps to
    // negative values.
    return _stream_count++;
  }

  /** Reset performance data that is collected during XQPull execution */
  public void
  resetStatistics()
  {
    next_calls = 0;
    input_events = 0;
    memory_used = 0;
    Event.resetStatistics();
  }

  /** Returns performance data */
  public String
  printStatistics()
  {
    String s = "";

    return
      "\nInput signals: " + input_events
      + ", Created events: " + Event._created
      + ", Cloned events: " + Event._clones
      + s
      + "\nCache size: " + memory_used + " events"
      + ", Next calls: " + next_calls;
  }

  /** Lists stream observers responsible to kick the computation.
    * This list is in the right order, the deepest kicker is the first. */
  public short[] kickers(short stream) {
    // One slot per known stream. Unused slots stay -1, which callers treat as the end of the list.
    short[] a = new short[_dependencies.size()];
    for (short k=0; k<a.length; k++) a[k] = -1;

    short k=0;
    // Follows dependencies from stream until a stream with none (-1), keeping only kickers, so the
    // deepest kicker comes first. Example: if 2 depends on 1 and 1 on 0, all kickers, the result
    // starts 2, 1, 0, then -1s.
    for (short i=stream; i>-1; i=_dependencies.get(i)) {
      if (_kickers.get(i)) {
        a[k++] = i;
      }
    }

    return a;
  }

  /** Wrapped_kicker(s1,s2) returns a kicker who kicks the computation when
    * EventSets on both signals are blocking and computes one or more pairs
    * of event tuples.
    * <br>Return value: the wrapped kicker, or 0 if there is none
    */
  public short wrapped_kicker(short x, short y)
  {
    // Both chains are compared from their outermost ends inward, keeping the last kicker they
    // still share. Example: chains 3,1,0 and 2,1,0 agree on 0 and then 1, so 1 is returned.
    short[] ax = kickers(x);
    short[] ay = kickers(y);
    // Back over the -1 padding so ix and iy start at the outermost kicker.
    short ix = (short)(ax.length - 1);
    short iy = (short)(ay.length - 1);
    while (ix > 0 && ax[ix] < 0) ix--;
    while (iy > 0 && ay[iy] < 0) iy--;

    short k = -1;
    for (;ix>=0 && iy>=0 && ax[ix] == ay[iy];ix--,iy--) {
      if (ax[ix] >= 0 && _kickers.get(ax[ix])) {
        k = ax[ix];
      }
    }

    if (k < 0) {
      return 0;
    } else {
      return k;
    }
  }

  /** Input_kicker(x,y) returns a kicker who can kick the input of both streams x and y.
    * The resulting kicker must be a forward subordinate of x and y.
    * <br>Return value: -1 ........ no acceptable kicker
    * <br>               otherwise  kicker n
    */
  public short input_kicker(short x, short y)
  {
    // Returns the deepest kicker of one stream when it also lies in the other stream's chain.
    short[] ax = kickers(x);
    short[] ay = kickers(y);

    // Streams with the same deepest kicker yield -1.
    if (ax[0] == ay[0]) return -1;

    for(short i=0; ay[i]>=0; i++) {
      if (ax[0] == ay[i]) return ax[0];
    }
    for(short i=0; ax[i]>=0; i++) {
      if (ay[0] == ax[i]) return ay[0];
    }
    return -1;
  }

  /** Output_kicker(x,y) returns a kicker whose input is a backward subordinate
    * of x and y and therefore can kick the output of both streams x and y.
    * <br>Return value: -1 ........ no acceptable kicker found
    * <br>               otherwise  kicker n
    */
  public short output_kicker(short x, short y)
  {
    short[] ax = kickers(x);
    short[] ay = kickers(y);

    // Same tests as input_kicker, but the deepest kicker of the other stream is returned. Example:
    // with chains 1,0 for x and 3,1,0 for y, input_kicker gives 1 and output_kicker gives 3.
    if (ax[0] == ay[0]) return -1;

    for(short i=0; ay[i]>=0; i++) {
      if (ax[0] == ay[i]) return ay[0];
    }
    for(short i=0; ax[i]>=0; i++) {
      if (ay[0] == ax[i]) return ax[0];
    }
    return -1;
  }

public GenerateCallContext
createTopLevelObjects()
    {
      // The first stream is the Kick that starts the computation. The SAX input stream allocated
      // next depends on it and is also a kicker.
      short ns = newStream();
      _kickers.set(ns);
      Kick k = new Kick(ns);
      XqpGenerateCallContext xgcc = new XqpGenerateCallContext(this, null, k, ns);

      // Input stream
      ns = newStream();
      _dependencies.set(ns, xgcc._outputStream);
      _kickers.set(ns);
      
	  SAXEventReader er =
		new SAXEventReader(
			ns,
			k._stream,
			this._reader,
			xgcc._code);

	  return new XqpGenerateCallContext(this, xgcc, er, ns);

    }


  public
  GenerateCallContext
  createShowObjects(
    GenerateCallContext gcc,
    BaseNode node,
    Map<String, NamespaceNode> nsNodeMap)
  {
    XqpGenerateCallContext xgcc = (XqpGenerateCallContext) gcc;

    if (node != null)
    {
      // Only a single visible path is supported; more than one stops in implementmeDie. The path
      // becomes Child steps on the current output stream before the showRoot construction is
      // added.
      List paths = node.getVisibleXpathListToAncestor(null, nsNodeMap, 2);
      int len = paths.size();
      if (len > 1)
        Util.implementmeDie();
      for (int ii = 0; ii < len; ii++)
      {
        xgcc =
          (XqpGenerateCallContext) createChildrenFromXPath(
            xgcc,
            xgcc._outputStream,
            (String) paths.get(ii));
      }
    }

    xgcc =
      new XqpGenerateCallContext(
        this,
        xgcc,
        new Construction(
          xgcc._outputStream,
          xgcc._outputStream,
          MapOutputContentHandler.SHOW_ROOT,
          false, xgcc._code),
        xgcc._outputStream);
    
	return xgcc;
  }

  public
  GenerateCallContext
  createEndObjects(GenerateCallContext gcc)
  {
    XqpGenerateCallContext xgcc = (XqpGenerateCallContext) gcc;
    
    xgcc =
      new XqpGenerateCallContext(
        this,
        xgcc,
        new Unfold(xgcc._outputStream,  xgcc._code),
        xgcc._outputStream);
    
    return xgcc;
  }

  public
  GenerateCallContext
  createChildrenFromXPath(GenerateCallContext gcc, short stream, String path)
  {
    XqpGenerateCallContext xgcc = (XqpGenerateCallContext) gcc;
    Iterator it = null;
    List pathList = PathUtils.getPathAsList(path);
    int len = pathList.size();
    for (int ii = 0; ii < len; ii++)
    {
      String name = (String) pathList.get(ii);
      // Sometimes the name can have index predicates. Chop them off
      int ix = name.indexOf('[');
      // Example: "item[2]" becomes "item". A bracket at position 0 is left in place.
      if (ix > 0)
      {
        name = name.substring(0, ix);
      }
      
      // We don't use any prefix in here (for any of the SAX nodes),
      //  so strip out the "@"
      if (name.startsWith("@"))
      {
        // Example: "@id" becomes "id".
        name = name.substring(1);
      }
      // Every step of the path writes to the same stream, each chained onto the previous iterator.
      it = new Child(stream, name, (short) 1, xgcc._code);
      xgcc =
        new XqpGenerateCallContext(this, xgcc, it, stream);
    }

    return xgcc;
  }

  public void error(Iterator func, String error) {
      // Every execution error ends in Util.impossible; func is not part of the message.
      Util.impossible("Execution error: " + error);
    }

  public void error(String error) {
    error(null, error);
  }

  public GenerateCallContext
  generateSubclassSeparator(CodeGenBaseNode prevChild,
                            CodeGenBaseNode nextChild, GenerateCallContext gcc)
  {
    XqpGenerateCallContext xgcc = (XqpGenerateCallContext) gcc;
    // do nothing
    return xgcc;
  }

  public GenerateCallContext createGenCallContext()
  {
    // Empty context with no parent, no iterator and stream 0. toString prints "not set" for it.
    return new XqpGenerateCallContext(this, null, null, (short) 0);
  }

}
