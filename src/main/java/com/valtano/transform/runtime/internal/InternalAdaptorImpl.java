/*
 * Adaptor whose compile and storage steps do nothing: compile, compileShowElem and getStorage
 * return null, and storeInput returns the given input storage unchanged. The nested Storage class
 * has no content handler and emits nothing. The query-string compile overload calls
 * Util.impossible. executeQuery first builds an input logging handler and an output logging
 * handler, then calls Util.impossible.
 */
package com.valtano.transform.runtime.internal;

import com.valtano.base.BaseNode;
import com.valtano.base.xquery.CompileContext;
import com.valtano.base.xquery.RuntimeAdaptorStorage;
import com.valtano.transform.codegen.CodeGen;
import com.valtano.transform.codegen.CodeGenBaseNode;
import com.valtano.transform.runtime.AbstractAdaptorImpl;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.struct.StructNode;
import com.valtano.util.LoggingContentHandler;
import com.valtano.util.Util;

import javax.xml.transform.sax.SAXResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.transform.runtime.api.MapRuntime;
import org.xml.sax.ContentHandler;
import org.xml.sax.helpers.XMLFilterImpl;

public class InternalAdaptorImpl
  extends AbstractAdaptorImpl
{

  private static final Logger _log = LoggerFactory.getLogger(InternalAdaptorImpl.class);

  public InternalAdaptorImpl(MapRuntime runtime)
  {
    super(runtime);
  }

  public class Storage
    implements RuntimeAdaptorStorage
  {

    @Override
    public ContentHandler getContentHandler()
    {
      return null;
    }

    public void emit(ContentHandler ch)
      throws Exception
    {
    }
  }

  @Override
  public RuntimeAdaptorStorage getStorage(CompileContext compileContext)
  {
    return null;
  }

  @Override
  public CompileContext compile(
    MapExecutionContextInternal execContext,
    CodeGen codeGen,
    CodeGenBaseNode cgBaseNodeInput,
    CodeGenBaseNode cgBaseNodeOutput,
    boolean freeze)
  {
    return null;
  }

  @Override
  public CompileContext compileShowElem(
    MapExecutionContextInternal execContext,
    BaseNode baseNode,
    StructNode structNode)
  {
    return null;
  }

  @Override
  public RuntimeAdaptorStorage storeInput(
    MapExecutionContextInternal execContext,
    CompileContext compileContext,
    RuntimeAdaptorStorage inputStorage)
    throws Exception
  {
    // Because the storage is passed through as is, executeQuery receives whatever storage the
    // caller already held.
    return inputStorage;
  }

  public CompileContext compile(
    MapExecutionContextInternal execContext,
    String query)
  {
    Util.impossible("Not supported");
    return null;
  }

  @Override
  public void executeQuery(
    MapExecutionContextInternal execContext,
    CompileContext compileContext,
    RuntimeAdaptorStorage inputStorage)
    throws Exception
  {
    // The adaptor result must be a SAXResult or null; any other Result type fails this cast with a
    // ClassCastException.
    SAXResult saxResult = (SAXResult) execContext.getAdaptorResult();
    // Stored in the field inherited from AbstractAdaptorImpl, replacing any logger left by a
    // previous run.
    _inputLogger = new LoggingContentHandler("Input");
    LoggingContentHandler logHandlerAfter = new LoggingContentHandler("Output");
    if (saxResult != null) {
      logHandlerAfter.setContentHandler(saxResult.getHandler());
    } else {
      // With no SAX result, output events go to an XMLFilterImpl that has no content handler, so
      // that filter forwards nothing.
      logHandlerAfter.setContentHandler(new XMLFilterImpl());
    }

    Util.impossible("This is not implemented yet");

  }

}
