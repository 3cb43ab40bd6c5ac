package com.valtano.util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

import javax.xml.transform.Result;

import org.xml.sax.ContentHandler;

/**
 * The output side of a representation: takes SAX events through {@link #asContentHandler()} and
 * writes them to a byte stream, a character stream or a Result.
 */
public interface Serializer
{
  ContentHandler asContentHandler() throws IOException;

  OutputStream getOutputByteStream();

  Writer getOutputCharStream();

  void setOutputByteStream(OutputStream output);

  void setOutputCharStream(Writer output);

  void setResult(Result output);
}
