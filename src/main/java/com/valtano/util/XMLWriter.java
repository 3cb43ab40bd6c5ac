/*
 * Turns SAX events into XML text on a Writer set by setOutputCharStream, setOutputByteStream or
 * setResult; write throws SAXException if none is set. startDocument resets the per-document
 * state: encoder, namespace contexts, pending declarations and the open-tag flag. Declarations
 * collect in _pendingNs from startPrefixMapping, xmlns attributes and declareIfNeeded, are written
 * into the next start tag and recorded in _ns, one context per element. A start tag is left open
 * so an empty element can end as "/>"; content, a processing instruction or a child element first
 * calls closeStartTag.
 */
package com.valtano.util;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.transform.Result;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.NamespaceSupport;

/**
 * Writes SAX events as XML text. Namespace declarations come from startPrefixMapping (or xmlns
 * attributes); a prefix used without a declaration in scope is declared where it is used.
 * Characters the output encoding can't hold are written as character references.
 */
public class XMLWriter extends DefaultHandler implements Serializer
{
  private Writer _writer;
  private OutputStream _byteStream;
  /**
   * Null means UTF-8; the same value names the header's encoding, the byte-stream writer's charset
   * and the encoder.
   */
  private String _encoding;
  private boolean _writeHeader = true;
  private boolean _suppressNamespaces;
  private String _prefixOfNamespacesToOmit;

  /**
   * Null when the charset is unsupported; writeEscaped then writes every character as is.
   */
  private CharsetEncoder _encoder;
  private final NamespaceSupport _ns = new NamespaceSupport();
  /**
   * Prefix ("" for the default namespace) to URI, meant for the next start tag; insertion order
   * sets the order of the written xmlns attributes.
   */
  private final Map<String, String> _pendingNs = new LinkedHashMap<>();
  /** A start tag was written without its closing ">", so the element may still end as "/>". */
  private boolean _startTagOpen;

  public void setEncoding(String encoding)
  {
    _encoding = encoding;
  }

  public String getEncoding()
  {
    return _encoding;
  }

  /** Whether startDocument writes the XML declaration (default true). */
  public void setWriteHeader(boolean writeHeader)
  {
    _writeHeader = writeHeader;
  }

  /** When true no namespace declarations are written. */
  public void setSuppressNamespaces(boolean suppress)
  {
    _suppressNamespaces = suppress;
  }

  /** Namespaces whose URI starts with this are left out: their declarations and attributes. */
  public void setPrefixOfNamespacesToOmit(String prefix)
  {
    _prefixOfNamespacesToOmit = prefix;
  }

  @Override
  public ContentHandler asContentHandler()
  {
    return this;
  }

  @Override
  public Writer getOutputCharStream()
  {
    return _writer;
  }

  @Override
  public void setOutputCharStream(Writer writer)
  {
    _writer = writer;
    // Cleared so getOutputByteStream no longer reports a stream that is not written to.
    _byteStream = null;
  }

  @Override
  public OutputStream getOutputByteStream()
  {
    return _byteStream;
  }

  /** Writes to the stream in the encoding (UTF-8 when none is set). */
  @Override
  public void setOutputByteStream(OutputStream output)
  {
    try
    {
      // The encoding is read now, so setEncoding must come before this call for the bytes to match
      // it; the buffer is flushed in endDocument.
      _writer = new BufferedWriter(new OutputStreamWriter(output,
          Util.getEncodingOrDefault(_encoding)));
      _byteStream = output;
    }
    catch (UnsupportedEncodingException e)
    {
      Util.impossible(e);
    }
  }

  /** Takes the Writer, or else the OutputStream, of a StreamResult. */
  @Override
  public void setResult(Result result)
  {
    // A StreamResult's Writer wins over its OutputStream; any other Result goes to
    // Util.impossible, which throws ImpossibleException.
    StreamResult sr = result instanceof StreamResult ? (StreamResult)result : null;
    if (sr != null && sr.getWriter() != null)
      setOutputCharStream(sr.getWriter());
    else if (sr != null && sr.getOutputStream() != null)
      setOutputByteStream(sr.getOutputStream());
    else
      Util.impossible("Result not supported: " + result);
  }

  @Override
  public void startDocument() throws SAXException
  {
    String enc = Util.getEncodingOrDefault(_encoding);
    _encoder = Charset.isSupported(enc) ? Charset.forName(enc).newEncoder() : null;
    // Reset so a writer used for several documents carries no bindings over.
    _ns.reset();
    _pendingNs.clear();
    _startTagOpen = false;
    if (_writeHeader)
      write("<?xml version=\"1.0\" encoding=\"" + enc + "\"?>\n");
  }

  @Override
  public void endDocument() throws SAXException
  {
    closeStartTag();
    try
    {
      // Flushed but not closed, so the caller keeps control of the stream.
      _writer.flush();
    }
    catch (IOException e)
    {
      throw new SAXException(e);
    }
  }

  @Override
  public void startPrefixMapping(String prefix, String uri)
  {
    // Null becomes "" so lookups and the choice between "xmlns" and "xmlns:p" work; a second
    // mapping for a prefix replaces the first.
    _pendingNs.put(prefix == null ? "" : prefix, uri == null ? "" : uri);
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes atts)
      throws SAXException
  {
    // The parent's start tag gets its ">" here because this element is its content.
    closeStartTag();
    String name = nameOf(uri, localName, qName);
    for (int i = 0; i < atts.getLength(); i++)
    {
      String an = atts.getQName(i);
      // putIfAbsent lets startPrefixMapping win; "xmlns:p" gives key "p", plain "xmlns" gives "".
      if (an.equals("xmlns") || an.startsWith("xmlns:"))
        _pendingNs.putIfAbsent(an.length() > 5 ? an.substring(6) : "", atts.getValue(i));
    }
    // An omitted namespace's element is written by local name, so its prefix is checked against
    // "": with a default namespace in scope, the tag gets xmlns="" and the name falls in no
    // namespace.
    declareIfNeeded(prefixOf(name), isOmitted(uri) ? "" : uri);
    for (int i = 0; i < atts.getLength(); i++)
    {
      String p = prefixOf(atts.getQName(i));
      // Unprefixed attributes are in no namespace, and xmlns attributes are declarations
      // themselves, so neither needs one.
      if (!p.isEmpty() && !p.equals("xmlns"))
        declareIfNeeded(p, atts.getURI(i));
    }
    // Pushed before declaring so these bindings belong to this element and popContext drops them.
    _ns.pushContext();
    write("<" + name);
    for (Map.Entry<String, String> e : _pendingNs.entrySet())
    {
      _ns.declarePrefix(e.getKey(), e.getValue());
      // The binding is recorded even when not written, so descendants don't declare it again.
      if (!_suppressNamespaces && !isOmitted(e.getValue()))
        writeAttribute(e.getKey().isEmpty() ? "xmlns" : "xmlns:" + e.getKey(), e.getValue());
    }
    _pendingNs.clear();
    for (int i = 0; i < atts.getLength(); i++)
    {
      String an = atts.getQName(i);
      // A parser may report an empty qName; the local name stands in.
      if (an.isEmpty())
        an = atts.getLocalName(i);
      if (!an.equals("xmlns") && !an.startsWith("xmlns:") && !isOmitted(atts.getURI(i)))
        writeAttribute(an, atts.getValue(i));
    }
    _startTagOpen = true;
  }

  @Override
  public void endElement(String uri, String localName, String qName) throws SAXException
  {
    // Nothing came since the start tag, so "<a" becomes "<a/>".
    if (_startTagOpen)
    {
      _startTagOpen = false;
      write("/>");
    }
    else
      write("</" + nameOf(uri, localName, qName) + ">");
    _ns.popContext();
  }

  @Override
  public void characters(char[] ch, int start, int length) throws SAXException
  {
    closeStartTag();
    writeEscaped(ch, start, length, false);
  }

  @Override
  public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException
  {
    characters(ch, start, length);
  }

  @Override
  public void processingInstruction(String target, String data) throws SAXException
  {
    closeStartTag();
    // Target and data are written without escaping.
    write("<?" + target + (data == null || data.isEmpty() ? "" : " " + data) + "?>");
  }

  /** Writes raw text to the output. */
  protected void write(String s) throws SAXException
  {
    try
    {
      if (_writer == null)
        throw new SAXException("No output stream or writer set");
      _writer.write(s);
    }
    catch (IOException e)
    {
      throw new SAXException(e);
    }
  }

  /** Ends a pending start tag with ">" (an element gets content). */
  protected void closeStartTag() throws SAXException
  {
    if (_startTagOpen)
    {
      _startTagOpen = false;
      write(">");
    }
  }

  private void declareIfNeeded(String prefix, String uri)
  {
    if (uri == null || prefix.equals("xml") || _suppressNamespaces)
      return;
    // A binding pending for this element takes precedence over one in scope; e.g. "a" bound to U1
    // while this element uses U2 puts a=U2 into _pendingNs.
    String bound = _pendingNs.containsKey(prefix) ? _pendingNs.get(prefix) : _ns.getURI(prefix);
    if (!uri.equals(bound == null ? "" : bound))
      _pendingNs.put(prefix, uri);
  }

  private boolean isOmitted(String uri)
  {
    // The XML namespace and empty URIs are never omitted.
    return _prefixOfNamespacesToOmit != null && uri != null && !uri.isEmpty()
        && uri.startsWith(_prefixOfNamespacesToOmit) && !uri.equals(XMLConstants.XML_NS_URI);
  }

  /** An element of an omitted namespace (a representation's) is written by its local name */
  private String nameOf(String uri, String localName, String qName)
  {
    if (isOmitted(uri) && localName != null && !localName.isEmpty())
      return localName;
    return qName == null || qName.isEmpty() ? localName : qName;
  }

  private static String prefixOf(String qName)
  {
    int colon = qName.indexOf(':');
    return colon < 0 ? "" : qName.substring(0, colon);
  }

  private void writeAttribute(String name, String value) throws SAXException
  {
    write(" " + name + "=\"");
    writeEscaped(value.toCharArray(), 0, value.length(), true);
    write("\"");
  }

  /**
   * Escapes &amp; &lt; &gt; (and in attributes " tab, LF, CR; in text CR) and writes characters
   * the encoding can't hold as character references.
   */
  private void writeEscaped(char[] ch, int start, int length, boolean attr) throws SAXException
  {
    StringBuilder sb = new StringBuilder(length + 16);
    for (int i = start; i < start + length; i++)
    {
      char c = ch[i];
      switch (c)
      {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        // CR is escaped everywhere because XML parsers normalize line ends and would otherwise
        // lose it.
        case '\r': sb.append("&#13;"); break;
        case '"': sb.append(attr ? "&quot;" : "\""); break;
        // In attributes LF and tab become references, since attribute-value normalization turns
        // them into spaces.
        case '\n': sb.append(attr ? "&#10;" : "\n"); break;
        case '\t': sb.append(attr ? "&#9;" : "\t"); break;
        default:
          // ASCII is written as is; other characters only when the encoder can hold them.
          if (c < 0x80 || _encoder == null || _encoder.canEncode(c))
            sb.append(c);
          else if (Character.isHighSurrogate(c) && i + 1 < start + length
              && Character.isLowSurrogate(ch[i + 1]))
          {
            // A surrogate pair is tested as one character; if the encoding can't hold it, one
            // reference for the code point is written, e.g. U+1F600 gives "&#x1F600;". A lone
            // surrogate gets a reference of its own value.
            int cp = Character.toCodePoint(c, ch[++i]);
            if (_encoder.canEncode(new String(ch, i - 1, 2)))
              sb.append(ch, i - 1, 2);
            else
              sb.append("&#x").append(Integer.toHexString(cp).toUpperCase()).append(';');
          }
          else
            sb.append("&#x").append(Integer.toHexString(c).toUpperCase()).append(';');
      }
    }
    write(sb.toString());
  }
}
