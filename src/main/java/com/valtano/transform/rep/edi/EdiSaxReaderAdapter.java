/*
 * Wraps an EDI SAX reader, built from an Avro schema and an EDI configuration, so it can serve the
 * map runtime as a SaxReader, SourceLocator and LocatorReader. Most SAX, locator and namespace
 * calls are forwarded unchanged to the wrapped reader. The parse overloads taking a Source or an
 * InputSource first install an inner error handler. They then turn reader exceptions and SAX error
 * callbacks into status items added to the shared execution status. Each item carries the document
 * system id, and reader-exception items also carry line, column and the structure node that
 * matches the failing element path.
 */
package com.valtano.transform.rep.edi;

import com.valtano.base.BaseNode;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.rep.Messages;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.StatusItemInternal;
import com.valtano.transform.runtime.func.IoRuntime;
import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.StructNode;
import com.valtano.util.LocatorReader;

import java.io.IOException;

import javax.xml.transform.Source;
import javax.xml.transform.SourceLocator;

import org.apache.avro.Schema;
import org.eclipse.osgi.util.NLS;
import org.talend.transform.io.SaxParseReaderException;
import org.talend.transform.io.SaxReader;
import org.talend.transform.io.SaxReaderException;
import org.talend.transform.io.edi.EdiConfiguration;
import org.talend.transform.io.edi.EdiSaxReader;
import org.talend.transform.io.edi.EdiSaxReaderException;
import org.talend.transform.io.edi.EdiSaxReaderFactory;
import org.talend.transform.runtime.common.SeverityLevel;
import org.talend.transform.runtime.common.StatusSectionProvider;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.SAXParseException;

public class EdiSaxReaderAdapter
    implements SaxReader, SourceLocator, LocatorReader
{

  /**
   * System id of the source document, or null when no IO runtime was given; it is stamped on every
   * status item this adapter creates.
   */
  final private String            _systemId;

  /**
   * Shared execution status that receives every reported item and, when section tracking is on,
   * the wrapped reader as its section provider.
   */
  final private ExecutionStatusInternal _results;

  /**
   * The wrapped EDI reader; events, handlers, features, namespace settings and locator values are
   * all delegated to it.
   */
  final private EdiSaxReader      _saxReader;

  // Used to locate the structure node of an error
  final private RuntimeElemNode   _rootElem;

  /**
   * Builds the wrapped reader immediately from the root schema and configuration, so it exists
   * before any parse or setter call. ioRuntime may be null, and mapEc is only used to ask it for
   * the document system id.
   */
  public EdiSaxReaderAdapter(final RuntimeElemNode rootElem,
                             final Schema rootSchema,
                             final ExecutionStatusInternal results,
                             final MapExecutionContextInternal mapEc,
                             final IoRuntime ioRuntime,
                             final EdiConfiguration config,
                             final boolean trackSection)
  {
    _saxReader = EdiSaxReaderFactory.create(rootSchema, config);
    _rootElem = rootElem;

    _systemId = ioRuntime == null ? null : ioRuntime
        .getDocumentSystemId(mapEc);
    _results = results;

    // The reader becomes the status section provider only when tracking is requested and the
    // created reader implements StatusSectionProvider; otherwise no provider is set here.
    if (trackSection
        && _saxReader instanceof StatusSectionProvider)
    {
      // For section tracking
      _results.setStatusSectionProvider((StatusSectionProvider) _saxReader);
    }
  }

  /**
   * Makes the wrapped reader the document locator of the current content handler, so a content
   * handler must be set before this call. It then installs a fresh error handler, which replaces
   * any handler set earlier. Reader exceptions are reported through emitStatus with severity 4.
   * Any other exception, including IOException and SAXException, is recorded as a severity-64
   * generic read error instead of reaching the caller.
   */
  @Override
  public void parse(Source input)
      throws IOException, SAXException
  {
    // XXX For EDI, is this the right thing to do? The SAX Reader will already
    // create the SAX events, so we shouldn't need to create the handler.
    getContentHandler().setDocumentLocator(_saxReader);
    setErrorHandler(new AdapterErrorHandler());
    try
    {
      _saxReader.parse(input);
    }
    catch (EdiSaxReaderException e)
    {
      emitStatus(4, e);
    }
    catch (Exception e)
    {
      _results.addItem(createStatusItem(64, e));
    }
  }

  // For EDI, the locator information is correct at the start elements
  @Override
  public boolean isLocatorAccurateAtStartElem()
  {
    return true;
  }

  /**
   * Like the start-element case, the initial locator is always reported as accurate.
   */
  @Override
  public boolean isInitialLocatorAccurate()
  {
    return true;
  }

  /**
   * Namespace and prefix settings live in the wrapped reader; the setters return the wrapped
   * reader's result unchanged.
   */
  @Override
  public SaxReader setXmlNamespace(final String xmlNamespace)
  {
    return _saxReader.setXmlNamespace(xmlNamespace);
  }

  @Override
  public String getXmlNamespace()
  {
    return _saxReader.getXmlNamespace();
  }

  @Override
  public SaxReader setXmlNamespacePrefix(final String xmlNamespacePrefix)
  {
    return _saxReader.setXmlNamespacePrefix(xmlNamespacePrefix);
  }

  @Override
  public String getXmlNamespacePrefix()
  {
    return _saxReader.getXmlNamespacePrefix();
  }

  /**
   * These event methods, like the localName-only overloads below, push events into the wrapped
   * reader; exceptions they throw are not turned into status items here.
   */
  public void startDocument() throws SAXException
  {
    _saxReader.startDocument();
  }

  public void endDocument() throws SAXException
  {
    _saxReader.endDocument();
  }

  @Override
  public void startElement(final String localName)
      throws SAXException
  {
    _saxReader.startElement(localName);
  }

  public void startElement(final String uri, final String localName,
                           final String qName, final Attributes atts)
    throws SAXException
  {
    _saxReader.startElement(uri, localName, qName, atts);
  }

  @Override
  public void endElement(final String localName) throws SAXException
  {
    _saxReader.endElement(localName);
  }

  public void endElement(final String uri, final String localName,
                         final String qName) throws SAXException
  {
    _saxReader.endElement(uri, localName, qName);
  }

  /**
   * Passes the element name together with its text value, matching the wrapped reader's characters
   * variant.
   */
  @Override
  public void characters(final String localName, final String value)
      throws SAXException
  {
    _saxReader.characters(localName, value);
  }

  /**
   * Locator values come live from the wrapped reader, so they reflect its current parse position.
   */
  @Override
  public int getColumnNumber()
  {
    return _saxReader.getColumnNumber();
  }

  @Override
  public int getLineNumber()
  {
    return _saxReader.getLineNumber();
  }

  @Override
  public String getPublicId()
  {
    return _saxReader.getPublicId();
  }

  @Override
  public String getSystemId()
  {
    return _saxReader.getSystemId();
  }

  @Override
  public SaxReader setRecordElementPathToRoot(final String recordPathToRoot)
  {
    return _saxReader.setRecordElementPathToRoot(recordPathToRoot);
  }

  @Override
  public String getRecordElementName()
  {
    return _saxReader.getRecordElementName();
  }

  @Override
  public boolean isNoDocumentHandling()
  {
    return _saxReader.isNoDocumentHandling();
  }

  @Override
  public void setNoDocumentHandling(final boolean noDocumentHandling)
  {
    _saxReader.setNoDocumentHandling(noDocumentHandling);
  }

  @Override
  public boolean isNoRootElementEvents()
  {
    return _saxReader.isNoRootElementEvents();
  }

  @Override
  public void setNoRootElementEvents(final boolean noRootElementEvents)
  {
    _saxReader.setNoRootElementEvents(noRootElementEvents);
  }

  @Override
  public ContentHandler getContentHandler()
  {
    return _saxReader.getContentHandler();
  }

  @Override
  public DTDHandler getDTDHandler()
  {
    return _saxReader.getDTDHandler();
  }

  @Override
  public EntityResolver getEntityResolver()
  {
    return _saxReader.getEntityResolver();
  }

  @Override
  public ErrorHandler getErrorHandler()
  {
    return _saxReader.getErrorHandler();
  }

  @Override
  public boolean getFeature(final String name)
      throws SAXNotRecognizedException, SAXNotSupportedException
  {
    return _saxReader.getFeature(name);
  }

  @Override
  public Object getProperty(final String name)
      throws SAXNotRecognizedException, SAXNotSupportedException
  {
    return _saxReader.getProperty(name);
  }

  /**
   * Unlike parse(Source), this gives the content handler no locator. Only reader exceptions become
   * status items; IOException and other SAXExceptions propagate to the caller.
   */
  @Override
  public void parse(final InputSource input) throws IOException,
      SAXException
  {
    try
    {
      setErrorHandler(new AdapterErrorHandler());
      _saxReader.parse(input);
    }
    catch (EdiSaxReaderException e)
    {
      emitStatus(4, e);
    }
  }

  /**
   * Forwards directly without installing the adapter's error handler, so errors go to whichever
   * handler the wrapped reader currently holds.
   */
  @Override
  public void parse(final String systemId) throws IOException,
      SAXException
  {
    _saxReader.parse(systemId);
  }

  @Override
  public void setContentHandler(final ContentHandler handler)
  {
    _saxReader.setContentHandler(handler);
  }

  @Override
  public void setDTDHandler(final DTDHandler handler)
  {
    _saxReader.setDTDHandler(handler);
  }

  @Override
  public void setEntityResolver(final EntityResolver resolver)
  {
    _saxReader.setEntityResolver(resolver);
  }

  @Override
  public void setErrorHandler(final ErrorHandler handler)
  {
    _saxReader.setErrorHandler(handler);
  }

  @Override
  public void setFeature(final String name, final boolean value)
      throws SAXNotRecognizedException, SAXNotSupportedException
  {
    _saxReader.setFeature(name, value);
  }

  @Override
  public void setProperty(final String name, final Object value)
      throws SAXNotRecognizedException, SAXNotSupportedException
  {
    _saxReader.setProperty(name, value);
  }

  /**
   * Attaches the failing element's location under number 102. Without a structure node, it only
   * adds a text description holding the exception's path. Otherwise it looks the path up and adds
   * the node found. If the lookup fails, it adds the structure's path plus the element path as
   * typed node references instead.
   */
  private void addErrorElementLocation(final StatusItemInternal re,
                                       final SaxReaderException e)
  {
    final StructNode structNode = _rootElem.getStructNode();
    if (structNode == null)
    {
      re.addDescription(Messages.EdiSaxReaderAdapter_Element,
                        e.getIdentifyingPath());
    }
    else
    {
      final BaseNode node = findNodeByPath(structNode.getRootElem(),
                                           e.getIdentifyingPath());
      if (node == null)
      {
        re.addNode(102,
                   NodeTypeNumbers.STRUCT,
                   structNode.getIdentifyingPath(),
                   NodeTypeNumbers.ELEM,
                   e.getIdentifyingPath());
      }
      else
      {
        re.addNode(102, node);
      }
    }
  }

  /**
   * Finds the node for the path; paths below Loop-ST are also tried against
   * the hidden transaction node under Loop-ST.
   */
  private BaseNode findNodeByPath(final ElemNode rootElem, String path)
  {
    // A direct match wins; the Loop-ST fallback is only tried when this lookup returns null.
    BaseNode node = rootElem.findChildByPath(path);
    if (node != null)
    {
      return node;
    }

    // For example, if the root path is R, the prefix is R/Loop-ISA/Loop-GS/Loop-ST; any path not
    // starting with it returns null.
    String nodeSTPath = rootElem.getIdentifyingPath()
        + "/Loop-ISA/Loop-GS/Loop-ST";
    if (!path.startsWith(nodeSTPath))
    {
      return null;
    }
    node = rootElem.findChildByPath(nodeSTPath);
    if (node == null)
    {
      return null;
    }
    // Loop-ST's first child is taken as the transaction node. Only a hidden first child is used
    // for the rewrite; a visible one yields null.
    BaseNode nodeTrans = node.getChildAt(0);
    if (nodeTrans.isVisible())
    {
      return null;
    }
    // Change the parent path to a transaction loop
    path = nodeTrans.getIdentifyingPath()
        + path.substring(nodeSTPath.length());
    // For example, with transaction node path T, R/Loop-ISA/Loop-GS/Loop-ST/BEG becomes T/BEG: the
    // part after the Loop-ST prefix is appended to T.
    return rootElem.findChildByPath(path);
  }

  /**
   * Called from the error handler callbacks. A parse exception that wraps a reader exception is
   * unwrapped, so the report gets the reader's error number, text and element location. A plain
   * parse exception becomes a generic read error carrying that exception's line and column.
   */
  private void emitStatus(final int severity, final SAXParseException e)
  {
    // Report the wrapped reader exception if there is one
    if (e instanceof SaxParseReaderException)
    {
      final SaxReaderException ediExcp = ((SaxParseReaderException) e)
          .getReaderException();
      emitStatus(severity, ediExcp);
      return;
    }

    final StatusItemInternal re = createStatusItem(severity, e);
    re.setLineNumber(e.getLineNumber());
    re.setColumnNumber(e.getColumnNumber());
    re.setSystemId(_systemId);

    _results.addItem(re);
  }

  /**
   * Uses the reader exception's own error number and message rather than the generic read-error
   * number. It adds the element location before line, column and system id, and does not attach
   * the exception object, unlike createStatusItem.
   */
  private void emitStatus(final int severity, final SaxReaderException e)
  {
    final SaxReaderException ediExcp = e;
    final StatusItemInternal re = (StatusItemInternal) _results
        .createStatusItem(SeverityLevel.toSeverityLevel(severity),
                          ediExcp.getErrorNum());
    re.setText(ediExcp.getMessage());
    addErrorElementLocation(re, ediExcp);
    re.setLineNumber(e.getLineNumber());
    re.setColumnNumber(e.getColumnNumber());
    re.setSystemId(_systemId);

    _results.addItem(re);
  }

  /**
   * Creates, but does not add, a generic read-error item numbered 217. Its text binds the
   * exception message into the localized read-error message, and it carries the exception and
   * system id; callers add it to the status themselves.
   */
  private StatusItemInternal createStatusItem(final int severity,
                                              final Exception e)
  {
    final StatusItemInternal re = (StatusItemInternal) _results
        .createStatusItem(SeverityLevel.toSeverityLevel(severity),
                          217);
    re.setText(NLS.bind(Messages.EdiSaxReaderAdapter_ReadError,
                        e.getMessage()));
    re.setException(e);
    re.setSystemId(_systemId);
    return re;
  }

  /**
   * Maps the SAX callback kinds to emitStatus: errors use severity 4, fatal errors 64 and warnings
   * 2. None of the callbacks rethrows, so each problem is only recorded and the wrapped reader
   * decides whether parsing goes on.
   */
  private class AdapterErrorHandler
      implements ErrorHandler
  {
    @Override
    public void error(final SAXParseException e) throws SAXException
    {
      emitStatus(4, e);
    }

    @Override
    public void fatalError(final SAXParseException e)
        throws SAXException
    {
      emitStatus(64, e);
    }

    @Override
    public void warning(final SAXParseException e) throws SAXException
    {
      emitStatus(2, e);
    }
  }
}
