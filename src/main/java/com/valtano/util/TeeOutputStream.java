package com.valtano.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes everything to a main stream and also to a copy, e.g. to record output.
 */
public class TeeOutputStream extends FilterOutputStream
{
  private final OutputStream _copy;

  public TeeOutputStream(OutputStream out, OutputStream copy)
  {
    super(out);
    _copy = copy;
  }

  /** The main stream at the end of a chain of tees. */
  public static OutputStream getUltimateOutputStream(OutputStream os)
  {
    while (os instanceof TeeOutputStream)
      os = ((TeeOutputStream)os).out;
    return os;
  }

  @Override
  public void write(int b) throws IOException
  {
    out.write(b);
    _copy.write(b);
  }

  @Override
  public void write(byte[] b, int off, int len) throws IOException
  {
    out.write(b, off, len);
    _copy.write(b, off, len);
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
      super.close();
    }
    finally
    {
      _copy.close();
    }
  }
}
