/*
 * Points the writer's character output at the Writer a transform Result carries. A
 * JavaObjectResult or ObjectResult must hold a Writer, and a StreamResult must have its Writer
 * set. Anything else, including a StreamResult with only an OutputStream, is passed to
 * Util.impossible and no output stream is set.
 */
package com.valtano.transform.rep.xml;

import com.valtano.util.DataWriter;
import com.valtano.util.Util;

import java.io.Writer;

import javax.xml.transform.Result;
import javax.xml.transform.stream.StreamResult;

import org.talend.transform.io.ObjectResult;
import org.talend.transform.runtime.api.JavaObjectResult;

/**
 * Data writer whose result must provide a Writer.
 */
public class DataRepWriter extends DataWriter
{

  @Override
  public void setResult(Result result)
  {
    if (result instanceof JavaObjectResult)
    {
      JavaObjectResult javaObjectResult = (JavaObjectResult)result;
      if (javaObjectResult.getObject() instanceof Writer)
      {
        setOutputCharStream((Writer)javaObjectResult.getObject());
      }
      else
      {
        Util.impossible("JavaObjectResult object must be a Writer");
      }
    }
    else if (result instanceof ObjectResult)
    {
      ObjectResult objectResult = (ObjectResult)result;
      if (objectResult.getObject() instanceof Writer)
      {
        setOutputCharStream((Writer)objectResult.getObject());
      }
      else
      {
        Util.impossible("ObjectResult object must be a Writer");
      }
    }
    else if (result instanceof StreamResult)
    {
      StreamResult streamResult = (StreamResult)result;
      // Only the Writer side of the StreamResult is consulted; its OutputStream and system id are
      // not read.
      if (streamResult.getWriter() != null)
      {
        setOutputCharStream(streamResult.getWriter());
      }
      else
      {
        Util.impossible("Only a Writer is supported here");
      }
    }
    else
    {
      Util.impossible("Result of type " + result.getClass()
        + " is not supported");
    }
  }
}
