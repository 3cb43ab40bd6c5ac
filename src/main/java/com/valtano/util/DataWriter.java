package com.valtano.util;

import java.util.ArrayDeque;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * An XMLWriter for data documents (no mixed content): each element starts on a new line,
 * indented by its depth times the indent step; an element holding only text stays on one line,
 * and the end tag of one holding elements gets its own line. Whitespace-only text next to
 * elements is dropped.
 */
public class DataWriter extends XMLWriter
{
  private int _indentStep;
  private final StringBuilder _text = new StringBuilder();
  /** One entry per open element: whether it has child elements. */
  private final ArrayDeque<Boolean> _hasChildren = new ArrayDeque<>();

  public void setIndentStep(int indentStep)
  {
    _indentStep = indentStep;
  }

  @Override
  public void startDocument() throws SAXException
  {
    _text.setLength(0);
    _hasChildren.clear();
    super.startDocument();
  }

  @Override
  public void endDocument() throws SAXException
  {
    flushText(true);
    write("\n");
    super.endDocument();
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes atts)
      throws SAXException
  {
    flushText(true);
    if (!_hasChildren.isEmpty())
    {
      _hasChildren.pop();
      _hasChildren.push(true);
      closeStartTag();
      newLine(_hasChildren.size());
    }
    _hasChildren.push(false);
    super.startElement(uri, localName, qName, atts);
  }

  @Override
  public void endElement(String uri, String localName, String qName) throws SAXException
  {
    boolean hasChildren = _hasChildren.pop();
    flushText(hasChildren);
    if (hasChildren)
      newLine(_hasChildren.size());
    super.endElement(uri, localName, qName);
  }

  @Override
  public void characters(char[] ch, int start, int length)
  {
    _text.append(ch, start, length);
  }

  @Override
  public void processingInstruction(String target, String data) throws SAXException
  {
    flushText(true);
    super.processingInstruction(target, data);
  }

  private void newLine(int depth) throws SAXException
  {
    write("\n" + Util.indent(depth * _indentStep));
  }

  /** Writes the pending text; whitespace-only text is dropped when dropBlank is set. */
  private void flushText(boolean dropBlank) throws SAXException
  {
    if (_text.length() > 0 && !(dropBlank && _text.toString().isBlank()))
      super.characters(_text.toString().toCharArray(), 0, _text.length());
    _text.setLength(0);
  }
}
