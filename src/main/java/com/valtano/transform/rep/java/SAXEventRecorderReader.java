/*
 * Replays the events held by a SAX event recorder as a pull reader: the superclass asks
 * pullNextEventOakland for each Event, and this class hands over the recorder's next event,
 * stepping past a prefix-mapping event. The constructor moves down once, so the recorded top-level
 * element is passed over before any caller reads. mark and reset work as a pair around look-ahead,
 * saving and restoring the current event next to the superclass's own mark state. Attribute
 * lookups parse the current event's attributes on first use and keep them until the event changes.
 */
package com.valtano.transform.rep.java;

import com.valtano.base.Event;
import com.valtano.base.SAXEventRecorder;
import com.thoughtworks.xstream.converters.ErrorWriter;
import com.thoughtworks.xstream.io.StreamException;
import com.thoughtworks.xstream.io.xml.QNameMap;
import com.thoughtworks.xstream.io.xml.XmlFriendlyReplacer;
import com.valtano.transform.runtime.RuntimeEngineInternal;
import com.valtano.util.Util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SAXEventRecorderReader extends OaklandAbstractPullReader {
  private static final Logger _log = LoggerFactory.getLogger(SAXEventRecorderReader.class);

  private QNameMap _qnameMap;
  private SAXEventRecorder    _in;
  private Event      _currentEvent;
  private Event      _saveCurrentEvent;
  private Attributes _attrs;
  private RuntimeEngineInternal _runtime;

  public SAXEventRecorderReader(final QNameMap qnameMap, final SAXEventRecorder in, RuntimeEngineInternal runtime) {
    this(qnameMap, in, new XmlFriendlyReplacer());
    _runtime = runtime;
  }

  public SAXEventRecorderReader(final QNameMap qnameMap, final SAXEventRecorder in, XmlFriendlyReplacer replacer) {
    super(replacer);
    _qnameMap = qnameMap;
    _in = in;
    // Skip the top level element to get to the first event of interest
    moveDown();
  }

  /**
   * Only one mark may be open at a time: a second mark before reset goes to Util.impossible,
   * because there is a single saved-event slot.
   */
  public void mark() {
    if (_saveCurrentEvent != null)
      Util.impossible();
    _saveCurrentEvent = _currentEvent;

    super.mark();
  }

  public void reset() {

    super.reset();
    // Restoring through setCurrentEvent also drops the cached attributes, which belong to whatever
    // event was read during the look-ahead.
    setCurrentEvent(_saveCurrentEvent);
    _saveCurrentEvent = null;
  }

  /**
   * Every change of event clears _attrs, so the lazy attribute cache always matches _currentEvent.
   */
  protected void setCurrentEvent(Event e) {
    _currentEvent = e;
    _attrs = null;
  }

  protected Event getCurrentEvent() {
    return _currentEvent;
  }

  /**
   * The text, name and int-event pull methods are routed to Util.impossible; this reader delivers
   * whole Event objects through pullNextEventOakland instead.
   */
  protected String pullText() {
    Util.impossible();
    return null;
  }

  protected String pullElementName() {
    Util.impossible();
    return null;
  }

  protected int pullNextEvent() {
    Util.impossible();
    return 0;
  }

  /**
   * An exhausted recorder (null event) becomes a StreamException, as does a SAXException from the
   * recorder. After a prefix-mapping event, the next recorded event is read and returned instead.
   */
  protected Event pullNextEventOakland() {
    try {
      setCurrentEvent(_in.getNextEvent());
      if (_currentEvent == null) {
        throw new StreamException("No next event");
      }
      if (_currentEvent._event == SAXEventRecorder.START_PREFIX_MAPPING
          || _currentEvent._event == SAXEventRecorder.END_PREFIX_MAPPING) {
        setCurrentEvent(_in.getNextEvent());
      }
      return _currentEvent;

    } catch (SAXException e) {
      throw new StreamException(e);
    }
  }

  /**
   * Looks ahead without consuming: mark, read, then reset. For END, START foo it returns "foo";
   * for END, END it returns null, because the current element has closed. Any exception while
   * reading, such as running off the end of the recording, also gives null.
   */
  public String peekNextElementName() {

    mark();
    Event event = null;
    try {
      // Read until we get to either the start element event or the end element
      // event. If the second element is an end element without a start element
      // then we have moved past the start element. In that case there is no
      // element name to return.
      boolean seenEnd = false;
      while (true) {
        event = readEvent();
        if (event._event == SAXEventRecorder.START_ELEMENT) {
          break;
        }
        if (event._event == SAXEventRecorder.END_ELEMENT) {
          if (seenEnd) {
            event = null;
            break;
          }
          seenEnd = true;
        }
      }
    } catch (Exception e) {
      // Ignore, this indicates an end of document at this point
      event = null;
    }
    reset();
    if (event != null)
      return event.getLocalName();
    else
      return null;
  }

  /**
   * Reads from the parent element's event rather than the current one. The plain name is tried
   * first, then the name that the runtime prefixes for "Java".
   */
  public String getParentAttribute(String name) {
    Event event = getParentEvent();
    if (event == null)
      return null;
    Attributes attrs = SAXEventRecorder.attrsFromEvent(event);
    String value = attrs.getValue(name);
    if (value != null)
      return value;
    // The fallback uses the runtime passed to the first constructor.
    return attrs.getValue(_runtime.getPrefixedName("Java", name));
  }

  public String getAttribute(String name) {
    if (_attrs == null) {
      _attrs = SAXEventRecorder.attrsFromEvent(_currentEvent);
    }
    String value = _attrs.getValue(name);
    if (value != null)
      return value;
    return _attrs.getValue(_runtime.getPrefixedName("Java", name));
  }

  public String getAttribute(int index) {
    if (_attrs == null) {
      _attrs = SAXEventRecorder.attrsFromEvent(_currentEvent);
    }
    return _attrs.getValue(index);
  }

  public int getAttributeCount() {
    if (_attrs == null) {
      _attrs = SAXEventRecorder.attrsFromEvent(_currentEvent);
    }
    return _attrs.getLength();
  }

  public String getAttributeName(int index) {
    if (_attrs == null) {
      _attrs = SAXEventRecorder.attrsFromEvent(_currentEvent);
    }
    // Local names are passed through unescapeXmlName, undoing the replacer's escaping of
    // XML-unfriendly names.
    return unescapeXmlName(_attrs.getLocalName(index));
  }

  public void appendErrors(ErrorWriter errorWriter) {
    super.appendErrors(errorWriter);
  }

  public void close() {
  }

}
