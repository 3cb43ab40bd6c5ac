package com.valtano.transform.codegen.xqpull;

import com.valtano.transform.codegen.GenerateCallContext;
import com.valtano.transform.runtime.xqpull.Dump;
import com.valtano.transform.runtime.xqpull.Iterator;
import com.valtano.transform.runtime.xqpull.Trace;

/**
 * The XQPull specific context of an iterator function call.
 * This stores the iterator function constructor for the call
 * and the stream number to which the function puts it's resulting
 * tuple.
 */
public class XqpGenerateCallContext
  extends GenerateCallContext
{

  protected Iterator _code;
  public short _outputStream;
  public short _inputStream = -1; // -1 means that is not set, fill on demand
  public GenerateCallContext _parent;

  public
  XqpGenerateCallContext(
    XqpRuntimeContext rt,
    GenerateCallContext prev,
    Iterator code,
    short outputStream)
  {
    _code = code;
    // Order matters: Trace wraps the raw iterator and Dump wraps the trace, so getCode may have to
    // unwrap two layers.
    _code = (rt._trace) ? new Trace(_code) : _code;
    _code = (rt._dump) ? new Dump(_code) : _code;
    _parent = prev;
    _outputStream = outputStream;
  }

  /**
   * Returns the innermost iterator by following _input past every wrapper that reports
   * isDumpOrTrace.
   */
  public Iterator getCode()
  {
    Iterator it = _code;
    while (it != null && it.isDumpOrTrace())
      it = it._input;
    return it;
  }

  // This will be used when we need to actually get methods of the trace or
  // dump, otherwise everything gets trapped here
  public Iterator getRealCode()
  {
    return _code;
  }

  public
  String toString()
  {
    // _inputStream is shown only once it is set, since -1 means unset.
    return (_code != null ? _code.toString() : "not set")
      + " outStream: " + _outputStream
      + (_inputStream >= 0? " inStream: " + _inputStream : "");

  }

}
