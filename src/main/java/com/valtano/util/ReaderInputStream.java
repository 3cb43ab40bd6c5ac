package com.valtano.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * The characters of a reader as UTF-8 bytes.
 */
public class ReaderInputStream extends InputStream
{
  private final Reader _reader;
  private final char[] _chars = new char[4097];
  /** A high surrogate kept back until its low half is read. */
  private char _high;
  private byte[] _bytes = new byte[0];
  private int _pos;

  public ReaderInputStream(Reader reader)
  {
    _reader = reader;
  }

  /** Reads the next characters into _bytes; false at the end of the reader. */
  private boolean fill() throws IOException
  {
    int off = 0;
    if (_high != 0)
    {
      _chars[off++] = _high;
      _high = 0;
    }
    int n = _reader.read(_chars, off, _chars.length - 1);
    if (n < 0 && off == 0)
      return false;
    int len = off + Math.max(n, 0);
    if (n > 0 && Character.isHighSurrogate(_chars[len - 1]))
      _high = _chars[--len];
    _bytes = new String(_chars, 0, len).getBytes(StandardCharsets.UTF_8);
    _pos = 0;
    return true;
  }

  @Override
  public int read() throws IOException
  {
    while (_pos >= _bytes.length)
    {
      if (!fill())
        return -1;
    }
    return _bytes[_pos++] & 0xff;
  }

  @Override
  public int read(byte[] b, int off, int len) throws IOException
  {
    if (len == 0)
      return 0;
    while (_pos >= _bytes.length)
    {
      if (!fill())
        return -1;
    }
    int n = Math.min(len, _bytes.length - _pos);
    System.arraycopy(_bytes, _pos, b, off, n);
    _pos += n;
    return n;
  }

  @Override
  public void close() throws IOException
  {
    _reader.close();
  }
}
