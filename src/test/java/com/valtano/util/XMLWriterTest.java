/*
 * Parses a literal document with the project's SAX reader, feeds its events to XMLWriter or
 * DataWriter, and compares the written text exactly with the expected string.
 */
package com.valtano.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringReader;
import java.io.StringWriter;

import org.junit.jupiter.api.Test;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

class XMLWriterTest
{
  private static String write(XMLWriter w, String xml) throws Exception
  {
    StringWriter out = new StringWriter();
    w.setOutputCharStream(out);
    XMLReader r = XmlUtils.getXmlReader();
    r.setContentHandler(w.asContentHandler());
    r.parse(new InputSource(new StringReader(xml)));
    return out.toString();
  }

  @Test
  void escapesTextAndAttributes() throws Exception
  {
    XMLWriter w = new XMLWriter();
    w.setWriteHeader(false);
    // The parsed attribute holds a newline and quotes, expected back as &#10; and &quot;; text '>'
    // becomes &gt; and the empty e becomes <e/>.
    assertEquals("<a x=\"1 &lt; 2 &amp; &quot;q&quot;&#10;\">a &amp; b &lt; c &gt; d<e/></a>",
        write(w, "<a x='1 &lt; 2 &amp; \"q\"&#10;'>a &amp; b &lt; c > d<e></e></a>"));
  }

  @Test
  void writesHeaderAndNamespacesAndOmitsInternalOnes() throws Exception
  {
    XMLWriter w = new XMLWriter();
    w.setEncoding("ISO-8859-1");
    w.setPrefixOfNamespacesToOmit("urn:valtano:rep:");
    // Under ISO-8859-1 the euro sign is expected as &#x20AC; while é stays literal, and the r
    // namespace and the r:k attribute vanish.
    assertEquals("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n"
        + "<p:a xmlns:p=\"urn:x\"><p:b>&#x20AC;\u00e9</p:b></p:a>",
        write(w, "<p:a xmlns:p='urn:x' xmlns:r='urn:valtano:rep:xml' r:k='v'>"
            + "<p:b>\u20ac\u00e9</p:b></p:a>"));
  }

  @Test
  void dataWriterIndentsElementsAndKeepsTextInline() throws Exception
  {
    DataWriter w = new DataWriter();
    w.setWriteHeader(false);
    w.setIndentStep(2);
    // Whitespace-only text is dropped and each level is indented two spaces, while b's text stays
    // inline.
    assertEquals("<a>\n  <b>x y</b>\n  <c>\n    <d/>\n  </c>\n</a>\n",
        write(w, "<a>\n <b>x y</b><c>   <d/></c>\n</a>"));
  }
}
