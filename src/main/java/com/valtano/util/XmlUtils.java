package com.valtano.util;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

/**
 * XML helpers: parsers, escaping, qualified names and conversions between sources, results,
 * files and streams.
 */
public class XmlUtils
{
  /** An empty attribute list, for startElement calls without attributes. Never modify it. */
  public static final Attributes EMPTY_ATTR = new AttributesImpl();

  public static final QName XML_SCHEMA_XSI_TYPE_QNAME =
      new QName(XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI, "type");

  private static final SAXParserFactory SAX_FACTORY = SAXParserFactory.newInstance();
  static
  {
    SAX_FACTORY.setNamespaceAware(true);
  }

  /** A new namespace-aware, non-validating SAX reader. */
  public static XMLReader getXmlReader()
  {
    try
    {
      return SAX_FACTORY.newSAXParser().getXMLReader();
    }
    catch (Exception e)
    {
      Util.impossible(e);
      return null;
    }
  }

  /** A new empty, namespace-aware DOM document. */
  public static Document getDocument()
  {
    try
    {
      DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
      f.setNamespaceAware(true);
      return f.newDocumentBuilder().newDocument();
    }
    catch (Exception e)
    {
      Util.impossible(e);
      return null;
    }
  }

  public static String getXMLHeader()
  {
    return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
  }

  /** Escapes &amp; &lt; &gt; " and ' as XML entities, e.g. for quoted literals in a query. */
  public static String escapeString(String s)
  {
    if (s == null)
      return null;
    StringBuilder sb = new StringBuilder(s.length() + 16);
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      switch (c)
      {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&apos;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  /** The attributes as text for traces: " name=\"value\"" for each. */
  public static String attrsToString(Attributes attrs)
  {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; attrs != null && i < attrs.getLength(); i++)
      sb.append(' ').append(attrs.getQName(i)).append("=\"").append(attrs.getValue(i)).append('"');
    return sb.toString();
  }

  /** "p:name" gives "name"; a name without prefix is returned unchanged. */
  public static String qNameToLocalName(String qName)
  {
    return qName == null ? null : qName.substring(qName.indexOf(':') + 1);
  }

  /** "p:name" gives "p"; null when the name has no prefix. */
  public static String qNameToPrefix(String qName)
  {
    int colon = qName == null ? -1 : qName.indexOf(':');
    return colon < 0 ? null : qName.substring(0, colon);
  }

  public static boolean isXmlNamespace(String uri)
  {
    return XMLConstants.XML_NS_URI.equals(uri);
  }

  public static InputSource getInputSource(File file)
  {
    return new InputSource(file.toURI().toString());
  }

  public static InputSource inputSourceFromStreamSource(StreamSource ss, String encoding)
  {
    InputSource is = new InputSource(ss.getSystemId());
    is.setPublicId(ss.getPublicId());
    is.setByteStream(ss.getInputStream());
    is.setCharacterStream(ss.getReader());
    if (encoding != null)
      is.setEncoding(encoding);
    return is;
  }

  public static StreamSource streamSourceFromInputSource(InputSource is)
  {
    StreamSource ss = new StreamSource(is.getSystemId());
    ss.setPublicId(is.getPublicId());
    ss.setInputStream(is.getByteStream());
    ss.setReader(is.getCharacterStream());
    return ss;
  }

  /**
   * The local file the system id names (a file: URI or a plain path), or null for none or
   * another scheme.
   */
  public static File fileFromInputSource(InputSource is)
  {
    return is == null ? null : fileFromSystemId(is.getSystemId());
  }

  private static File fileFromSystemId(String systemId)
  {
    if (systemId == null)
      return null;
    try
    {
      URI uri = new URI(systemId.replace(" ", "%20"));
      String scheme = uri.getScheme();
      if ("file".equalsIgnoreCase(scheme))
        return uri.isOpaque() || uri.getAuthority() != null
            ? new File(uri.getSchemeSpecificPart()) : new File(uri);
      if (scheme != null && scheme.length() > 1)
        return null;
    }
    catch (Exception e)
    {
      // not a URI: taken as a path
    }
    return new File(systemId);
  }

  /** The last segment of the system id, e.g. "order.xsd" for "file:/in/order.xsd"; null if none. */
  public static String getInputSourceBaseName(InputSource is)
  {
    String id = is.getSystemId();
    if (id == null)
      return null;
    String name = id.substring(Math.max(id.lastIndexOf('/'), id.lastIndexOf('\\')) + 1);
    try
    {
      return URLDecoder.decode(name.replace("+", "%2B"), StandardCharsets.UTF_8);
    }
    catch (IllegalArgumentException e)
    {
      // not percent-encoded: the name as it is
      return name;
    }
  }

  /** The byte stream of the source, or a stream opened from its system id. */
  public static InputStream inputStreamFromInputSource(InputSource is) throws IOException
  {
    if (is.getByteStream() != null)
      return is.getByteStream();
    File file = fileFromInputSource(is);
    return file != null ? file.toURI().toURL().openStream() : new URL(is.getSystemId())
        .openStream();
  }

  /**
   * Makes the source readable from the start again. With a system id the open streams are closed
   * and cleared, so they are opened anew from it; otherwise a byte stream that supports mark is
   * reset.
   */
  public static void resetInputSource(InputSource is)
  {
    if (is.getSystemId() != null)
    {
      closeQuietly(is.getByteStream());
      closeQuietly(is.getCharacterStream());
      is.setByteStream(null);
      is.setCharacterStream(null);
    }
    else if (is.getByteStream() != null && is.getByteStream().markSupported())
    {
      try
      {
        is.getByteStream().reset();
      }
      catch (IOException e)
      {
        // never marked: left where it is
      }
    }
  }

  private static void closeQuietly(Closeable c)
  {
    try
    {
      if (c != null)
        c.close();
    }
    catch (IOException e)
    {
      // closing only
    }
  }

  /** The writer of the result, or its output stream as UTF-8 characters. */
  public static Writer writerFromStreamResult(StreamResult sr)
  {
    if (sr.getWriter() != null)
      return sr.getWriter();
    if (sr.getOutputStream() == null)
      Util.impossible("StreamResult has no Writer or OutputStream");
    return new OutputStreamWriter(sr.getOutputStream(), StandardCharsets.UTF_8);
  }

  /** The output stream of the result, or one opened on the file its system id names. */
  public static OutputStream outputStreamFromStreamResult(StreamResult sr) throws IOException
  {
    if (sr.getOutputStream() != null)
      return sr.getOutputStream();
    File file = fileFromSystemId(sr.getSystemId());
    if (file == null)
      Util.impossible("StreamResult has no OutputStream or file: " + sr.getSystemId());
    return new FileOutputStream(file);
  }

  /** Closes the writer of the result, or else its output stream. */
  public static void close(StreamResult sr) throws IOException
  {
    if (sr.getWriter() != null)
      sr.getWriter().close();
    else if (sr.getOutputStream() != null)
      sr.getOutputStream().close();
  }
}
