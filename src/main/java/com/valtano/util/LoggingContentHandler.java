/*
 * Acts as a SAX filter that, for document start and end, prefix mappings, element start and end,
 * and characters, writes a debug line tagged with the name given at construction and then forwards
 * the event through XMLFilterImpl to the next content handler. Other events pass through without
 * logging.
 */
package com.valtano.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * Passes SAX events on to its content handler, logging each one at debug level under a name.
 */
public class LoggingContentHandler extends XMLFilterImpl
{
  private static final Logger _log = LoggerFactory.getLogger(LoggingContentHandler.class);

  private final String _name;

  public LoggingContentHandler(String name)
  {
    _name = name;
  }

  @Override
  public void startDocument() throws SAXException
  {
    _log.debug("{}: startDocument", _name);
    super.startDocument();
  }

  @Override
  public void endDocument() throws SAXException
  {
    _log.debug("{}: endDocument", _name);
    super.endDocument();
  }

  @Override
  public void startPrefixMapping(String prefix, String uri) throws SAXException
  {
    _log.debug("{}: startPrefixMapping {}={}", _name, prefix, uri);
    super.startPrefixMapping(prefix, uri);
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes atts)
      throws SAXException
  {
    // The message is built by concatenation, so this check keeps the attribute formatting and
    // string building from running when debug is off; the event is forwarded either way.
    if (_log.isDebugEnabled())
      _log.debug(_name + ": startElement {" + uri + "}" + qName + XmlUtils.attrsToString(atts));
    super.startElement(uri, localName, qName, atts);
  }

  @Override
  public void endElement(String uri, String localName, String qName) throws SAXException
  {
    _log.debug("{}: endElement {{}}{}", _name, uri, qName);
    super.endElement(uri, localName, qName);
  }

  @Override
  public void characters(char[] ch, int start, int length) throws SAXException
  {
    // Same guard: the character range is copied into a new String only when it will be logged.
    if (_log.isDebugEnabled())
      _log.debug(_name + ": characters \"" + new String(ch, start, length) + "\"");
    super.characters(ch, start, length);
  }
}
