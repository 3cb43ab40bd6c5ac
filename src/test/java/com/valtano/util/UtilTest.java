/*
 * Static helpers for escaping, file names, value conversion, path and qualified names, and
 * case-insensitive substrings are checked on fixed inputs, along with a stream that skips a byte
 * order mark. Each assertion pairs one input with its expected output.
 */
package com.valtano.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;

import org.junit.jupiter.api.Test;
import org.xml.sax.InputSource;

class UtilTest
{
  @Test
  void impossibleThrows()
  {
    assertThrows(ImpossibleException.class, () -> Util.impossible("x"));
  }

  @Test
  void unescapesDelimiters()
  {
    assertEquals("\t|\r\n|\\|\u001c|\\q", Util.unescape("\\t|\\r\\n|\\\\|\\u001C|\\q"));
    // Only the \r and \n escapes are converted; \t stays literal.
    assertEquals("\r\n\\t", Util.unescapeNewline("\\r\\n\\t"));
    // Named entities and the numeric reference &#65; are both turned into characters.
    assertEquals("<a & 'b'>A", Util.unescapeAll("&lt;a &amp; &apos;b&apos;&gt;&#65;"));
  }

  @Test
  void escapesForCsvAndQuotes()
  {
    assertEquals("plain", Util.escapeForCsv("plain"));
    // A value with a comma or quote is wrapped in quotes and its inner quotes doubled; plain text
    // stays as it is.
    assertEquals("\"a,\"\"b\"\"\"", Util.escapeForCsv("a,\"b\""));
    assertEquals("a\\\"b", Util.escapeQuotes("a\"b"));
    assertEquals("&lt;a&gt; &amp; &apos;&quot;", XmlUtils.escapeString("<a> & '\""));
  }

  @Test
  void checksFileNamesAndConvertsValues()
  {
    // Letters, digits, underscore and dot pass; a leading digit, the name "con" and a slash are
    // each rejected.
    assertTrue(Util.isValidFileName("Order_1.x"));
    assertFalse(Util.isValidFileName("1Order"));
    assertFalse(Util.isValidFileName("con"));
    assertFalse(Util.isValidFileName("a/b"));
    // The value is compared with the boxed Integer 5.
    assertEquals(5, Util.valueFromString(int.class, "5"));
    assertEquals(Boolean.TRUE, Util.valueFromString(Boolean.class, "true"));
    assertTrue(Util.isDefault(0) && Util.isDefault(false) && !Util.isDefault("x"));
  }

  @Test
  void pathAndNameHelpers()
  {
    // Only the last extension is removed, and a dot in a directory name, as in a.d/b, is not taken
    // as one.
    assertEquals("a/b.c", FileUtils.removeExtension("a/b.c.xsd"));
    assertEquals("a.d/b", FileUtils.removeExtension("a.d/b"));
    assertEquals("b", XmlUtils.qNameToLocalName("p:b"));
    assertNull(XmlUtils.qNameToPrefix("b"));
    InputSource is = new InputSource("file:/tmp/my%20dir/order.xsd");
    // The %20 in the file URL is decoded to a space; an http URL gives no file.
    assertEquals(new File("/tmp/my dir/order.xsd"), XmlUtils.fileFromInputSource(is));
    assertEquals("order.xsd", XmlUtils.getInputSourceBaseName(is));
    assertNull(XmlUtils.fileFromInputSource(new InputSource("http://h/x.xsd")));
    // The delimiters match whatever their case, so "ISODate(" finds "isodate(".
    assertEquals("x", StringUtils.substringBetweenCaseInsensitive("isodate(\"x\")", "ISODate(\"",
        "\")"));
    assertEquals("(5)", StringUtils.substringAfterCaseInsensitive("numberlong(5)", "NumberLong"));
  }

  @Test
  void skipsByteOrderMark() throws Exception
  {
    // The three leading bytes are the UTF-8 byte order mark: it is reported as the encoding and
    // left out of the data read.
    byte[] utf8 = { (byte)0xEF, (byte)0xBB, (byte)0xBF, 'a', 'b' };
    try (BOMSkipperInputStream in = new BOMSkipperInputStream(new ByteArrayInputStream(utf8)))
    {
      assertEquals("UTF-8", in.getDetectedEncoding());
      assertEquals("ab", new String(in.readAllBytes()));
    }
    try (BOMSkipperInputStream in = new BOMSkipperInputStream(new ByteArrayInputStream(
        new byte[] { 'x' })))
    {
      // Without a mark no encoding is reported and every byte is read as it is.
      assertNull(in.getDetectedEncoding());
      assertEquals("x", new String(in.readAllBytes()));
    }
  }
}
