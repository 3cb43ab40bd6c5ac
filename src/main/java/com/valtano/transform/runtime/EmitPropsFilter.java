/*
 * Passes SAX events through unchanged and, right after the first start tag, writes one configured
 * properties element per entry of the supplied map as children of that first element. The
 * constructor works out the element's local name, namespace URI and prefixed name once, from the
 * map node and the runtime namespace map. startElement then sends the name/value pairs straight to
 * the downstream content handler.
 */
package com.valtano.transform.runtime;

import com.valtano.transform.map.MapElemNode;
import com.valtano.util.XmlUtils;

import java.util.Iterator;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.XMLFilterImpl;

public class EmitPropsFilter extends XMLFilterImpl
{
  private final static Logger  _log = LoggerFactory.getLogger(EmitPropsFilter.class);

  protected MapExecutionContextInternal _mapEc;

  protected Map<String, Object>         _properties;
  protected MapElemNode         _propsElem;
  protected String             _propsElemName;
  protected String             _propsElemNamespaceUri;
  protected String             _propsElemQName;

  // True means that the properties element has been inserted/used.
  protected boolean            _done;

  public EmitPropsFilter(MapExecutionContextInternal ec, Map<String, Object> props, MapElemNode propsElem)
  {
    _mapEc = ec;
    _properties = props;
    _propsElem = propsElem;

    _propsElemName = propsElem.getName();
    _propsElemNamespaceUri = propsElem.getNamespaceUriForRuntime();
    // The prefixed name depends on the prefix bindings in the runtime namespace map.
    _propsElemQName = propsElem.getName(_mapEc.getMapRuntime().getNamespaceMap());
  }

  public void startElement(String uri, String localName, String qName, Attributes atts)
    throws SAXException
  {
    // Pass the element on; the properties are emitted once, after the first element

    super.startElement(uri, localName, qName, atts);

    // Set after the first element even when the map is empty, so every later element passes
    // through untouched.
    if (_done)
    {
      return;
    }

    // Events go to the downstream handler directly, not through this filter's own startElement, so
    // the inserted elements cannot start another insertion. Each map entry gets its own wrapper,
    // so two entries give two sibling properties elements, each holding one Name and one Value.
    ContentHandler ch = getContentHandler();

    // The properties element, as configured in the map, and the properties list
    // passed to the mapping engine.

    for (Iterator it = _properties.keySet().iterator(); it.hasNext();)
    {
      // Emit the properties element
      ch.startElement(_propsElemNamespaceUri, _propsElemName, _propsElemQName, XmlUtils.EMPTY_ATTR);

      String key = (String)it.next();
      Object valueObj = _properties.get(key);
      String value = null;

      // A null value leaves the Value element empty rather than writing any text.
      if (valueObj != null)
      {
        value = valueObj.toString();
      }

      ch.startElement(CreatePropertyStruct.NS_PROPERTY_URI, CreatePropertyStruct.ELEM_NAME, "property:Name", XmlUtils.EMPTY_ATTR);

      ch.characters(key.toCharArray(), 0, key.length());

      ch.endElement(CreatePropertyStruct.NS_PROPERTY_URI, CreatePropertyStruct.ELEM_NAME, "property:Name");

      ch.startElement(CreatePropertyStruct.NS_PROPERTY_URI, CreatePropertyStruct.ELEM_VALUE, "property:Value", XmlUtils.EMPTY_ATTR);

      if (value != null)
      {
        ch.characters(value.toCharArray(), 0, value.length());
      }

      ch.endElement(CreatePropertyStruct.NS_PROPERTY_URI, CreatePropertyStruct.ELEM_VALUE, "property:Value");

      ch.endElement(_propsElemNamespaceUri, _propsElemName, _propsElemQName);
    }

    // Reached only once per filter instance.
    _done = true;
  }
}
