package com.valtano.transform.runtime.func;

import com.valtano.transform.runtime.HasUrl;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.MapOrStructRuntimeInternal;
import com.valtano.transform.runtime.MapOutputContentHandler;

import org.xml.sax.ContentHandler;

/**
 * Functionality that all writers need
 */
public interface IoWriteRuntime extends IoRuntime, Cloneable, HasUrl
{
  /**
   * May return null when no handler can be built, as IoWriteRuntimeImpl does; callers must check.
   */
  ContentHandler createContentHandler(MapExecutionContextInternal ec,
                                      MapOrStructRuntimeInternal mapRuntime,
                                      MapOutputContentHandler moCh,
                                      int ioExprInt,
                                      String url);

  /**
   * Pair with createContentHandler for the same execution: it pops the stream result pushed there
   * and closes the output.
   */
  void finishContentHandler(MapExecutionContextInternal ec,
                            MapOrStructRuntimeInternal mapRuntime,
                            ContentHandler ch);

  // Information on how the it is to be output

  /**
   * This flag is set for ioWriters that are writing the top level, it is used in
   * determining the Stream or Writer should be selected.
   */
  boolean isUseExecutionContextResult();

  void setUseExecutionContextResult(boolean useExecutionContextResult);

  /**
   * Sets the writing action to be append
   * 
   * @param append when true the content handler appends to the file content when
   *        writing
   */
  void setAppend(boolean append);

  /**
   * Read when a local file output stream is opened. False overwrites the file; true appends to it.
   */
  boolean isAppend();

}
