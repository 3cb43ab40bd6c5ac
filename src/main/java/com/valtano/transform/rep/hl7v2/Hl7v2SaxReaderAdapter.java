/*
 * Runs the HL7 v2 SAX reader while acting as its own SAX locator. Before parsing, it takes the
 * public and system IDs from a StreamSource and registers itself as the locator with both the
 * reader and the content handler. It then hands parsing to the superclass. Once parsing returns,
 * each collected parse status message becomes an item in the execution context's status. Line and
 * column come from whatever setLineNumber and setColumnNumber last stored.
 */
package com.valtano.transform.rep.hl7v2;

import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.StatusItemImpl;
import com.valtano.transform.runtime.func.IoRuntime;
import com.valtano.util.LocatorReader;

import java.io.IOException;
import java.util.List;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import org.apache.avro.Schema;
import org.talend.transform.io.hl7v2.Hl7v2RepConfiguration;
import org.talend.transform.io.hl7v2.Hl7v2SaxLocator;
import org.talend.transform.io.hl7v2.Hl7v2SaxReader;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Adapts the HL7 v2 SAX reader to the runtime's locator and status reporting.
 */
public class Hl7v2SaxReaderAdapter extends Hl7v2SaxReader implements Hl7v2SaxLocator,
  LocatorReader {

  private Hl7v2SaxLocator _locator;

  private String _publicId;

  private String _systemId;

  private int _currentLineNumber;

  private int _currentColNumber;

  private MapExecutionContextInternal _ec;

  public Hl7v2SaxReaderAdapter(final Schema schema, final Hl7v2RepConfiguration repConfiguration,
    final MapExecutionContextInternal ec, final IoRuntime ioRuntime) {
    // With no IoRuntime an empty prefix is passed. Otherwise the prefix registered for the HL7 v2
    // namespace is used.
    super(schema, repConfiguration, ioRuntime == null ? "" : ioRuntime
      .getNamespacePrefix(Hl7v2RepNode.REP_NAMESPACE_HL7V2));
    _ec = ec;
  }

  @Override
  public void parse(final Source source) throws IOException, SAXException {
    // For any other Source type, the IDs keep the values from the previous parse.
    if (source instanceof StreamSource) {
      _publicId = ((StreamSource) source).getPublicId();
      _systemId = ((StreamSource) source).getSystemId();
    }

    // Register ourselves in case content handlers need access to
    // locator info
    setLocator(this);
    // A content handler must already be set, since setDocumentLocator is called on it directly.
    ContentHandler ch = getContentHandler();
    ch.setDocumentLocator(this);

    super.parse(source);

    // Status is reported only when super.parse returns normally; an exception skips this step.
    handleStatus();
  }

  private void handleStatus() {
    List<Hl7v2StatusMsg> parseStatus = getParseStatus();

    for (Hl7v2StatusMsg status : parseStatus) {
      // Each message adds one item carrying the message's own severity and the fixed code 1700.
      StatusItemImpl re = _ec.getExecutionStatusInternal().addItem(status._severity,
        1700);

      // Ties the item to the element named in the message; the first argument is left null.
      re.setupElemError(null, status._elemName);
      re.setText(status._message);
      if (status._exception != null) {
        // The cause is attached only when the message carries one.
        re.setException(status._exception);
      }
    }

  }

  @Override
  public String getPublicId() {
    return _publicId;
  }

  @Override
  public String getSystemId() {
    return _systemId;
  }

  @Override
  public int getLineNumber() {
    return _currentLineNumber;
  }

  @Override
  public int getColumnNumber() {
    return _currentColNumber;
  }

  /**
   * The setters only store a position; the getters above return the last stored values.
   */
  public void setLineNumber(int lineNumber) {
    _currentLineNumber = lineNumber;
  }

  public void setColumnNumber(int colNumber) {
    _currentColNumber = colNumber;
  }

  /**
   * Tells callers the reported position can be used as-is at each start element and at the start.
   */
  @Override
  public boolean isLocatorAccurateAtStartElem() {
    return true;
  }

  @Override
  public boolean isInitialLocatorAccurate() {
    return true;
  }

}
