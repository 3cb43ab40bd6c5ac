package com.valtano.util;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Base of readers that produce SAX events from something other than XML text. A subclass writes
 * {@link #parse(Source)} and sends its events to {@link #_contentHandler}; the reader is also
 * its own locator (with no position unless a subclass gives one).
 */
public abstract class AbstractXmlReader implements XMLReader, Locator
{
  protected ContentHandler _contentHandler;

  protected String _encoding;

  private DTDHandler _dtdHandler;
  private EntityResolver _entityResolver;
  private ErrorHandler _errorHandler;
  private final Map<String, Object> _properties = new HashMap<>();
  private final Map<String, Boolean> _features = new HashMap<>(Map.of(
      "http://xml.org/sax/features/namespaces", true,
      "http://xml.org/sax/features/namespace-prefixes", false));

  /** Reads the source and sends the SAX events to the content handler. */
  public abstract void parse(Source input) throws IOException, SAXException;

  @Override
  public void parse(InputSource input) throws IOException, SAXException
  {
    // A reader that makes its own input (a map's input reader) may be handed no input source
    parse(input == null ? null : XmlUtils.streamSourceFromInputSource(input));
  }

  @Override
  public void parse(String systemId) throws IOException, SAXException
  {
    parse(new StreamSource(systemId));
  }

  @Override
  public boolean getFeature(String name)
  {
    return Boolean.TRUE.equals(_features.get(name));
  }

  @Override
  public void setFeature(String name, boolean value)
  {
    _features.put(name, value);
  }

  @Override
  public Object getProperty(String name)
  {
    return _properties.get(name);
  }

  @Override
  public void setProperty(String name, Object value)
  {
    _properties.put(name, value);
  }

  @Override
  public void setContentHandler(ContentHandler handler)
  {
    _contentHandler = handler;
  }

  @Override
  public ContentHandler getContentHandler()
  {
    return _contentHandler;
  }

  @Override
  public void setEntityResolver(EntityResolver resolver)
  {
    _entityResolver = resolver;
  }

  @Override
  public EntityResolver getEntityResolver()
  {
    return _entityResolver;
  }

  @Override
  public void setDTDHandler(DTDHandler handler)
  {
    _dtdHandler = handler;
  }

  @Override
  public DTDHandler getDTDHandler()
  {
    return _dtdHandler;
  }

  @Override
  public void setErrorHandler(ErrorHandler handler)
  {
    _errorHandler = handler;
  }

  @Override
  public ErrorHandler getErrorHandler()
  {
    return _errorHandler;
  }

  @Override
  public String getPublicId()
  {
    return null;
  }

  @Override
  public String getSystemId()
  {
    return null;
  }

  @Override
  public int getLineNumber()
  {
    return -1;
  }

  @Override
  public int getColumnNumber()
  {
    return -1;
  }
}
