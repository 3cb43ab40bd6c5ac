/*
 * Holds the state for one thread of execution: an ExecutionEngine and the current output
 * MapElemNode. emitOutput passes this context to the engine. When the constructor gets a null
 * engine, it substitutes an anonymous engine: its convert method delegates to TypeConverter, and
 * each of its other methods calls Util.impossible.
 */
package com.valtano.transform.runtime.internal;

import com.valtano.transform.TypeConverter;
import com.valtano.transform.map.MapElemNode;
import com.valtano.util.Util;

public class ExecuteContextImpl
  implements ExecuteContext
{

  /**
   * Null until setOutputMapElem is called; the getter returns whatever was last set, with no
   * checks.
   */
  protected MapElemNode _outputMapElem;

  protected ExecutionEngine _execEngine;

  public ExecuteContextImpl(ExecutionEngine execEngine)
  {
    _execEngine = execEngine;

    // If none is set, use a dummy one.
    if (execEngine == null) {
      // With this fallback engine, type conversion still reaches TypeConverter, while element
      // access, offsets, sizes and output emission all go to Util.impossible.
      _execEngine = new ExecutionEngine() {

        @Override
        public Object getElemData(int type,String elemPath)
        {
          Util.impossible();
          return null;
        }

        @Override
        public int getElemOffset(String path)
        {
          Util.impossible();
          return 0;
        }

        @Override
        public Object convert(
          int inputType,
          int inputFormat,
          Object input,
          int outputType)
        {
          return TypeConverter.convert(inputType, inputFormat, input, outputType);
        }

        @Override
        public void emitOutput(ExecuteContext context)
        {
          Util.impossible();
        }

        @Override
        public int getOffset()
        {
          Util.impossible();
          return 0;
        }

        @Override
        public void setOffset(int offset)
        {
          Util.impossible();
        }

        @Override
        public void setCurrentElemSize(int size)
        {
          Util.impossible();
        }

        @Override
        public void setCurrentElemCount(int s)
        {
          Util.impossible();          
        }

      };
    }
  }

  public void emitOutput()
  {
    // Hands this whole context to the engine; under the fallback engine this reaches
    // Util.impossible.
    _execEngine.emitOutput(this);
  }

  /**
   * Get the execution engine for this adaptor context
   */
  public ExecutionEngine getExecutionEngine()
  {
    return _execEngine;
  }

  /**
   * Access to the output data structures.
   */
  public MapElemNode getOutputMapElem()
  {
    return _outputMapElem;
  }

  public void setOutputMapElem(MapElemNode mapElem)
  {
    _outputMapElem = mapElem;
  }

}
