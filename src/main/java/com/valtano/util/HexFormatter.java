package com.valtano.util;

import java.nio.charset.Charset;

/**
 * Formats bytes as a hex dump for display.
 */
public class HexFormatter
{
  /**
   * Sixteen bytes a line: the offset, the bytes in hex and, when showChars is set, each byte as a
   * character of the encoding (UTF-8 when null), "." for bytes that give no printable one.
   */
  public static String dump(byte[] data, boolean showChars, String encoding)
  {
    Charset cs = Charset.forName(Util.getEncodingOrDefault(encoding));
    StringBuilder sb = new StringBuilder();
    for (int line = 0; line < data.length; line += 16)
    {
      sb.append(String.format("%08X ", line));
      StringBuilder chars = new StringBuilder();
      for (int i = line; i < line + 16; i++)
      {
        if (i >= data.length)
        {
          sb.append("   ");
          continue;
        }
        sb.append(String.format(" %02X", data[i]));
        String s = new String(data, i, 1, cs);
        char c = s.length() == 1 ? s.charAt(0) : 0;
        chars.append(c >= ' ' && c != '\uFFFD' && !Character.isISOControl(c) ? c : '.');
      }
      if (showChars)
        sb.append("  ").append(chars);
      sb.append('\n');
    }
    return sb.toString();
  }
}
