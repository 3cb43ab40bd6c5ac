package com.valtano.transform.runtime.internal;

/**
 * This interface provides the actual execution for a particular runtime. It
 * provides the methods that the execution functions call to operate on data.
 */
public interface ExecutionEngine
{

  /**
   * Get data from the current input element
   */
  public Object getElemData(int type,String elemPath);

  /**
   * Get the offset of an element
   */
  public int getElemOffset(String elemInfo);

  /**
   * Convert data of an element value
   */
  public Object convert(int inputType,int inputFormat,Object input,int outputType);

  /**
   * ExecuteContextImpl.emitOutput calls this with itself as the context.
   */
  public void emitOutput(ExecuteContext execContext);

  void setCurrentElemSize(int s);
  
  void setCurrentElemCount(int i);
  
  /**
   * The position read back by getOffset; the fallback engine in ExecuteContextImpl supports
   * neither.
   */
  void setOffset(int newOffset);


  int getOffset();
}
