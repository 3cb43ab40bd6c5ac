package com.valtano.transform.rep.idocs;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.HexFormat;

/**
 * Converts IDoc field values between their SAP form in the data records (CHAR, NUMC, DEC, DATS,
 * TIMS, RAW) and their XML form; negative decimals have their sign at the end in the records. The to... methods give exactly len characters (bytes for RAW):
 * CHAR, DEC and RAW left-justified and padded with blanks, NUMC with leading zeros, blank when the
 * value is blank. getLastError tells how the last conversion went: 0 fine, 1 not a value of the type
 * (kept as it is), 2 longer than the field (cut), 3 a negative number for NUMC (written unsigned).
 */
public class SapIDocsConverter
{
  private static final DateTimeFormatter DATS = DateTimeFormatter.BASIC_ISO_DATE;

  private static final DateTimeFormatter TIMS = DateTimeFormatter.ofPattern("HHmmss");

  private int _lastError;

  public int getLastError()
  {
    return _lastError;
  }

  /** Trailing blanks are dropped. */
  public String fromCHAR(String value)
  {
    _lastError = 0;
    return value.stripTrailing();
  }

  /** "000120" gives "120". */
  public String fromNUMC(String value)
  {
    String v = start(value);
    if (v.isEmpty() || !check(v.matches("\\d+")))
    {
      return v;
    }
    return v.replaceFirst("^0+(?=\\d)", "");
  }

  /** A trailing minus sign, as SAP writes it, moves to the front: "12.50-" gives "-12.50". */
  public String fromDEC(String value)
  {
    String v = start(value);
    if (v.endsWith("-"))
    {
      v = "-" + v.substring(0, v.length() - 1).trim();
    }
    BigDecimal d = v.isEmpty() ? null : toDecimal(v);
    return v.isEmpty() || !check(d != null) ? v : d.toPlainString();
  }

  /** "20240115" gives "2024-01-15"; blank or all zeros give "". */
  public String fromDATS(String value)
  {
    String v = start(value);
    if (v.isEmpty() || v.matches("0+"))
    {
      return "";
    }
    try
    {
      return LocalDate.parse(v, DATS).toString();
    }
    catch (DateTimeParseException e)
    {
      _lastError = 1;
      return v;
    }
  }

  /** "103000" gives "10:30:00". */
  public String fromTIMS(String value)
  {
    String v = start(value);
    try
    {
      return v.isEmpty() ? v : LocalTime.parse(v, TIMS).format(DateTimeFormatter.ISO_LOCAL_TIME);
    }
    catch (DateTimeParseException e)
    {
      _lastError = 1;
      return v;
    }
  }

  /** Each char is one byte; the result is hexBinary. All blanks give "". */
  public String fromRAW(char[] value)
  {
    _lastError = 0;
    if (new String(value).isBlank())
    {
      return "";
    }
    byte[] bytes = new byte[value.length];
    for (int i = 0; i < value.length; i++)
    {
      bytes[i] = (byte)value[i];
    }
    return HexFormat.of().withUpperCase().formatHex(bytes);
  }

  public String toCHAR(String value, int len)
  {
    _lastError = 0;
    return pad(value == null ? "" : value, len, ' ', false);
  }

  public String toNUMC(String value, int len)
  {
    String v = start(value);
    if (v.startsWith("-") || v.startsWith("+"))
    {
      _lastError = v.startsWith("-") ? 3 : 0;
      v = v.substring(1);
    }
    if (v.isEmpty() || !check(v.matches("\\d+")))
    {
      return pad(v, len, ' ', false);
    }
    return pad(v, len, '0', true);
  }

  public String toDEC(String value, int len)
  {
    String v = start(value);
    BigDecimal d = v.isEmpty() ? null : toDecimal(v);
    check(v.isEmpty() || d != null);
    return pad(d == null ? v : d.signum() < 0 ? d.negate().toPlainString() + "-" : d.toPlainString(), len, ' ', false);
  }

  /** "2024-01-15" (a time zone is dropped) gives "20240115". */
  public String toDATS(String value, int len)
  {
    String v = start(value);
    try
    {
      if (!v.isEmpty() && !v.matches("\\d{8}"))
      {
        v = LocalDate.parse(v.substring(0, Math.min(10, v.length()))).format(DATS);
      }
    }
    catch (DateTimeParseException e)
    {
      _lastError = 1;
    }
    return pad(v, len, ' ', false);
  }

  /** "10:30:00" (fractions and a time zone are dropped) gives "103000". */
  public String toTIMS(String value, int len)
  {
    String v = start(value);
    try
    {
      if (!v.isEmpty() && !v.matches("\\d{6}"))
      {
        v = LocalTime.parse(v.substring(0, Math.min(8, v.length()))).format(TIMS);
      }
    }
    catch (DateTimeParseException e)
    {
      _lastError = 1;
    }
    return pad(v, len, ' ', false);
  }

  /** hexBinary to len bytes, padded with blanks. */
  public byte[] toRAW(String value, int len)
  {
    String v = start(value);
    byte[] raw = pad("", len, ' ', false).getBytes(StandardCharsets.ISO_8859_1);
    byte[] bytes;
    try
    {
      bytes = HexFormat.of().parseHex(v);
    }
    catch (IllegalArgumentException e)
    {
      _lastError = 1;
      return raw;
    }
    if (bytes.length > len)
    {
      _lastError = 2;
    }
    System.arraycopy(bytes, 0, raw, 0, Math.min(len, bytes.length));
    return raw;
  }

  private String start(String value)
  {
    _lastError = 0;
    return value == null ? "" : value.trim();
  }

  private boolean check(boolean valid)
  {
    if (!valid)
    {
      _lastError = 1;
    }
    return valid;
  }

  private static BigDecimal toDecimal(String value)
  {
    try
    {
      return new BigDecimal(value);
    }
    catch (NumberFormatException e)
    {
      return null;
    }
  }

  /** Pads to len (left when right-aligned), or cuts to len and sets error 2. */
  private String pad(String value, int len, char c, boolean right)
  {
    if (value.length() > len)
    {
      _lastError = 2;
      return right ? value.substring(value.length() - len) : value.substring(0, len);
    }
    String fill = String.valueOf(c).repeat(len - value.length());
    return right ? fill + value : value + fill;
  }
}
