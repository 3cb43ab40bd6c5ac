package com.valtano.transform.rep.avro;

import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.func.IoRuntime;
import com.valtano.util.ByteLocator;
import com.valtano.util.LocatorReader;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.transform.Source;

import org.apache.avro.Schema;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.transform.io.avro.AvroSaxLocator;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class AvroSaxReaderLocator extends AvroSaxReaderAdapter implements ByteLocator, LocatorReader {
  private final AvroSaxLocator _saxLocator;
  private InputStream _inputStreamForLocator;

  /**
   * Byte offset reported to the handler, reset to 0 at the start of each parse.
   */
  private long _longOffset;
  private static final Logger _log = LoggerFactory.getLogger(AvroSaxReaderLocator.class);

  public AvroSaxReaderLocator(Schema avroSchema, InputStream is, ExecutionStatusInternal ec,
      MapExecutionContextInternal mapEc, IoRuntime runtime) {
    this(avroSchema, is, 0, ec, mapEc, runtime);
  }

  public AvroSaxReaderLocator(Schema avroSchema, InputStream is, long startOffset, ExecutionStatusInternal ec,
      MapExecutionContextInternal mapEc, IoRuntime runtime) {
    super(avroSchema, ec, mapEc, runtime);
    // A default handler is installed so that parse always has a handler to register the locator
    // with, even before the caller sets one.
    setContentHandler(new DefaultHandler());
    _inputStreamForLocator = is;
    // The locator starts counting at startOffset, which the shorter constructor sets to 0.
    _saxLocator = new AvroSaxLocator(is, startOffset);
  }


  @Override
  public void parse(Source s) throws IOException, SAXException {
    // Set up the locator information

    ContentHandler ch = getContentHandler();
    // Registration must happen before super.parse so the handler can query positions from its
    // first event onward.
    ch.setDocumentLocator(this);
    _longOffset = 0;
    super.parse(s);
  }

  @Override
  public void parsePrimitive(String name, Schema schema, Object datum) throws IOException, SAXException {
    // Once the locator has reported an error, lookups stop for the rest of the parse, and offsets
    // keep coming from the last positions found; the datum is still parsed.
    if (!_saxLocator.isError()) {
      boolean found = _saxLocator.findAndSetPos(schema, datum);
      if (found) {
        if (_log.isDebugEnabled()) {
          _log.debug("Stat position: " + _saxLocator.getStart());
          _log.debug("End  position: " + _saxLocator.getEnd());
          _log.debug("Datum        : " + datum.toString());
        }
      } else {
        // A datum that can't be located only logs a warning and does not stop parsing.
        _log.warn(name + ". " + _saxLocator.getErrorMessage());
      }
    }
    super.parsePrimitive(name, schema, datum);
  }

  @Override
  public void startElement(String name) throws SAXException {
    // The offset is one past the start of the most recently located datum; for example, a start of
    // 10 gives 11.
    _longOffset = _saxLocator.getStart() + 1;
    super.startElement(name);
  }

  @Override
  public void endElement(String name) throws SAXException {
    // Equal start and end add 2 instead of 1; for example, start and end of 5 give 7, while start
    // 5 and end 9 give 10.
    if (_saxLocator.getStart() == _saxLocator.getEnd()) {
      _longOffset = _saxLocator.getEnd() + 2;
    } else {
      _longOffset = _saxLocator.getEnd() + 1;
    }
    super.endElement(name);
  }

  @Override
  public void endDocument() throws SAXException {
    try {
      // super.endDocument runs in the finally block even if closing fails, and the IOException
      // then surfaces as a SAXException.
      if (_inputStreamForLocator != null) {
        _inputStreamForLocator.close();
      }
    } catch (IOException e) {
      throw new SAXException(e);
    } finally {
      super.endDocument();
    }
  }

  public long getLongOffset() {
    return _longOffset;
  }

  @Override
  public int getOffset() {
    long lOffset = getLongOffset();
    // Offsets beyond the int range are clamped; for example, 3,000,000,000 is reported as
    // Integer.MAX_VALUE.
    if (lOffset > Integer.MAX_VALUE)
      return Integer.MAX_VALUE;
    else
      return (int) lOffset;
  }

  @Override
  public int getLineNumber() {
    return 1;
  }

  @Override
  public int getColumnNumber() {
    // The column is one-based, so offset 0 is column 1.
    return getOffset() + 1;
  }

  // All of these objects compare as equal
  @Override
  public int compareTo(Object o) {
    // Every comparison returns 0 for any argument, so ordering locators carries no information.
    return 0;
  }

  // Used to differentiate a byte level locator from a char level locator
  public boolean isByteLocator() {
    return true;
  }

  @Override
  public boolean isLocatorAccurateAtStartElem() {
    return true;
  }

  @Override
  public boolean isInitialLocatorAccurate() {
    return true;
  }
}
