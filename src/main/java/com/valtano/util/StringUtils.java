package com.valtano.util;

import java.math.BigDecimal;
import java.text.DecimalFormat;

/**
 * String helpers: those of commons-lang, plus a few of the project's own.
 */
public class StringUtils extends org.apache.commons.lang.StringUtils
{
  /** A distinct copy of the string (null stays null), for snapshots that must not share it. */
  public static String copy(String s)
  {
    return s == null ? null : new String(s);
  }

  /** The object's text, or "none" for null. */
  public static String defaultStringNone(Object o)
  {
    return o == null ? "none" : o.toString();
  }

  /** XPath format-number: the number formatted with a DecimalFormat pattern; "NaN" if not a number. */
  public static String formatNumber(String value, String pattern)
  {
    if (value == null)
      return "NaN";
    BigDecimal number;
    try
    {
      number = new BigDecimal(value.trim());
    }
    catch (NumberFormatException e)
    {
      return "NaN";
    }
    return new DecimalFormat(pattern).format(number);
  }

  /** The text after the first match of the separator ignoring case; "" if none, null for null. */
  public static String substringAfterCaseInsensitive(String s, String sep)
  {
    if (s == null || sep == null)
      return s;
    int i = indexOfIgnoreCase(s, sep, 0);
    return i < 0 ? "" : s.substring(i + sep.length());
  }

  /** The text between open and the next close, both matched ignoring case; null if missing. */
  public static String substringBetweenCaseInsensitive(String s, String open, String close)
  {
    if (s == null || open == null || close == null)
      return null;
    int start = indexOfIgnoreCase(s, open, 0);
    if (start < 0)
      return null;
    start += open.length();
    int end = indexOfIgnoreCase(s, close, start);
    return end < 0 ? null : s.substring(start, end);
  }
}
