package com.valtano.util;

import java.io.FilterWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * Writes everything to a main writer and also to a copy, e.g. to record output.
 */
public class TeeWriter extends FilterWriter
{
  private final Writer _copy;

  public TeeWriter(Writer out, Writer copy)
  {
    super(out);
    _copy = copy;
  }

  /** The main writer at the end of a chain of tees. */
  public static Writer getUltimateWriter(Writer w)
  {
    while (w instanceof TeeWriter)
      w = ((TeeWriter)w).out;
    return w;
  }

  @Override
  public void write(int c) throws IOException
  {
    out.write(c);
    _copy.write(c);
  }

  @Override
  public void write(char[] cbuf, int off, int len) throws IOException
  {
    out.write(cbuf, off, len);
    _copy.write(cbuf, off, len);
  }

  @Override
  public void write(String str, int off, int len) throws IOException
  {
    out.write(str, off, len);
    _copy.write(str, off, len);
  }

  @Override
  public void flush() throws IOException
  {
    out.flush();
    _copy.flush();
  }

  @Override
  public void close() throws IOException
  {
    try
    {
      out.close();
    }
    finally
    {
      _copy.close();
    }
  }
}
