package com.valtano.transform.rep.json;

import com.valtano.transform.runtime.ExecutionStatusInternal;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * Passes the events of a JSON reader on to the handler, moving the location cache along the
 * elements, so that the cache answers the position of the element being handled. A cache that
 * fails is made invalid and the failure reported once; the events still go on.
 */
public class JsonContentHandlerImpl extends XMLFilterImpl {

  private final JsonLocationCache _locationCache;

  private final ExecutionStatusInternal _results;

  private boolean _failed;

  public JsonContentHandlerImpl(ContentHandler handler, JsonLocationCache locationCache,
      ExecutionStatusInternal results) {
    setContentHandler(handler);
    _locationCache = locationCache;
    _results = results;
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes atts)
      throws SAXException {
    try {
      _locationCache.setReadPhase(JsonLocationCache.START);
      _locationCache.startRead(localName);
    } catch (RuntimeException e) {
      fail(e);
    }
    super.startElement(uri, localName, qName, atts);
  }

  @Override
  public void endElement(String uri, String localName, String qName) throws SAXException {
    try {
      _locationCache.setReadPhase(JsonLocationCache.END);
    } catch (RuntimeException e) {
      fail(e);
    }
    super.endElement(uri, localName, qName);
    try {
      _locationCache.endRead(localName);
    } catch (RuntimeException e) {
      fail(e);
    }
  }

  private void fail(RuntimeException e) {
    _locationCache.setInvalid();
    if (!_failed && _results != null) {
      _results.addItem(4, 1400, e);
    }
    _failed = true;
  }
}
