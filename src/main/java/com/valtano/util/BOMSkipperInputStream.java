package com.valtano.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.Arrays;

/**
 * Reads a stream without its leading byte order mark, and tells the encoding the mark named.
 */
public class BOMSkipperInputStream extends FilterInputStream
{
  private static final byte[][] BOMS = {
      { 0, 0, (byte)0xFE, (byte)0xFF }, { (byte)0xFF, (byte)0xFE, 0, 0 },
      { (byte)0xEF, (byte)0xBB, (byte)0xBF }, { (byte)0xFE, (byte)0xFF },
      { (byte)0xFF, (byte)0xFE } };
  private static final String[] ENCODINGS = { "UTF-32BE", "UTF-32LE", "UTF-8", "UTF-16BE",
      "UTF-16LE" };

  private String _detectedEncoding;

  public BOMSkipperInputStream(InputStream in) throws IOException
  {
    super(new PushbackInputStream(in, 4));
    byte[] head = new byte[4];
    int n = in.readNBytes(head, 0, 4);
    int skip = 0;
    for (int i = 0; i < BOMS.length && skip == 0; i++)
    {
      byte[] bom = BOMS[i];
      if (n >= bom.length && Arrays.equals(head, 0, bom.length, bom, 0, bom.length))
      {
        skip = bom.length;
        _detectedEncoding = ENCODINGS[i];
      }
    }
    ((PushbackInputStream)this.in).unread(head, skip, n - skip);
  }

  /** The encoding named by the byte order mark, or null when there was none. */
  public String getDetectedEncoding()
  {
    return _detectedEncoding;
  }
}
