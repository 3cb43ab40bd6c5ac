package com.valtano.transform.runtime;

import com.valtano.base.Event;
import com.valtano.base.SAXCanceledException;
import com.valtano.base.SAXEventRecorder;
import com.valtano.base.xquery.CompileContext;
import com.valtano.base.xquery.RuntimeAdaptorStorage;
import com.valtano.transform.DocumentLocatorReader;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.functions.IterSeqNode;
import com.valtano.transform.runtime.func.IoReadDummyContainer;
import com.valtano.transform.runtime.func.IoReadRuntime;
import com.valtano.transform.runtime.func.IoRuntime;
import com.valtano.transform.testsuite.TestSuiteReader;
import com.valtano.util.AbstractXmlReader;
import com.valtano.util.ByteLocator;
import com.valtano.util.LoggingContentHandler;
import com.valtano.util.StringUtils;
import com.valtano.util.Util;
import com.valtano.util.XmlUtils;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URISyntaxException;
import java.util.List;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.transform.io.SaxReader;
import org.talend.transform.runtime.common.XmlTransformUtils;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLFilterImpl;

// The input reader has 2 modes, the first (normal) mode just reads the
// input document and feeds it directly to the output handler as it is
// read, creating a streaming input to output.
// The second (streaming input and output) mode ((only applies)
// when the IODefRead element has sequence types and a vector is declared
// on the (only) top level qNames)
// has some special processing which utilizes repeated invocations of the
// query.
// In the special processing mode, the query is invoked with something short
// of a complete document, then when the top level elements (the ones specified
// in the vector and immediately follow the document element, if any*) have
// receded, the query is executed aging. Before the query is re-executed,
// all of the elements up to (and including) the next vector element
// are passed to storage, they will appear as if they came as input to the
// query AFTER the elements enclosed by previous vectors.
//
// * I/O TODO: handle non-vector elements before a top-level vector element,
// we could create these in a Document rather than keeping the actual
// SAX events. If the order of these top-level-non-vector elements
// does not occur between showing of vectors they can be stored
// in the tree and then replayed to the query if the query is re-executed

public class MapInputReader extends AbstractXmlReader implements ContentHandler {
    private static final Logger _log = LoggerFactory.getLogger(MapInputReader.class);
    /**
     * Shared by all readers. With no content handler set, events sent to it are dropped.
     */
    private static final XMLFilterImpl _bitBucket = new XMLFilterImpl();

    // This approximates the overhead of each element, this doesn't have
    // to be exact, it is used to estimate memory usage
    protected final static int STREAM_ELEM_OVERHEAD = 200;

    // Property holding the memory limit used to trigger the re-evaluation
    // of the query against the current input set (meg)
    public final static String STREAM_MEMORY_LIMIT = "TDM_STREAM_MEMORY_LIMIT";
    // Default limit
    protected final static int STREAM_MEMORY_LIMIT_DEFAULT = 10 * 1024 * 1024;

    // Behavior is undefined if the MapExecutionContext is
    // in the midst of executing & returns control mid flight
    protected MapOrStructRuntimeInternal _mapRuntime;

    // Behavior is undefined if the MapExecutionContext is
    // in the midst of executing & returns control mid flight
    protected MapExecutionContextInternal _mapEc;

    // Non null if we're streaming
    protected RuntimeAdaptorStorage _storage;

    // Null if runtime derived the SAXsource itself from a source
    protected SAXSource _saxSource;

    /**
     * Incremented before an element is forwarded and decremented after its end, so the document
     * element is at depth 1 while open.
     */
    protected int _depth;

    // The depth to ignore
    protected int _ignoreDepth;

    // The progres monitor for canceling. Null if there isn't one
    protected IProgressMonitor _checkCancelProgressMonitor;

    protected DocumentLocatorReader _docLocatorReader;

    // The sax events are recorded while input streaming in progress
    protected SAXEventRecorder _eventRecorder;
    // This is used when streaming and there is a "distinct" attribute
    // specified on a node set.
    protected SAXEventRecorder _distinctEventRecorder;
    // The depth in the SAX event recorder where the distinct stuff starts
    protected int _distinctEventRecorderDepthOffset;
    // The most recent start where an evaluation will happen
    protected int _mostRecentEventRecorderLoop;

    // Handler that was in place when we called setContentHandler
    protected ContentHandler _streamSaveContentHandler;

    // The parent of the content handler that is passed to the
    // output query context (the query parses it)
    protected XMLReader _queryContentHandlerParent;

    // This indicates that we should start passing things to the SAX
    // recorder - it means we are waiting until a distinction can be made
    // between streaming or non-streaming
    protected boolean _needsEventRecording;

    /**
     * Set after a memory-triggered run. While set, endElement forwards nothing. The next
     * startElement replays the starts and clears it, and parse skips its final endDocument and
     * execution.
     */
    protected boolean _streamNeedStartReplay;

    // This means we need to execute the query upon reaching the
    // next endElem event
    protected boolean _streamNeedExecution;

    // Fields used to handle streaming where we have programmer specified
    // vectors (meaning we can evaluate the query once we recede out of
    // the vector value)

    // Nested depth of interest, -1 means we are not in the depth of interest
    protected int _streamElemDepth = -1;

    // Looking for this at the depth
    protected String _streamElemLocalname;

    // The one we found
    protected RuntimeElemNode _streamInputNode;

    // Non null if there is a distinct expression
    // on the set of what we're looking for
    protected String _streamDistinctElemName;
    // The name of the elem we started most recently
    protected String _streamStartedElemName;
    // True once text of the most recently started elem has been taken
    private boolean _streamDistinctTextStarted;

    // The following two values hold the most recent two values of
    // the "distinction" elements so we can decide if we should
    // call the executeQuery there
    // This is so we can only call it once per data value
    // These get initialized to null
    protected String _streamDistinctElemPrevValue1;
    protected String _streamDistinctElemPrevValue2;

    // Memory - this is an estimate used to decide when to clear and
    // create a new store
    // This is the memory used since the most recent execution
    protected long _streamMemory;

    // The number of chars in input - since the most recent execution
    protected long _streamCharacters;

    // Constant for the limit
    protected static long _streamMemoryLimit;

    // The cumulative memory used with streaming, for statistics purposes
    protected long _cumulativeStreamMemory;

    // The number of bytes of input - cumulative
    protected long _cumulativeStreamCharacters;

    // When parsing sub-sources, so we can correctly tell the location within
    // the file
    protected long _offsetDuringParse;

    /**
     * Must be set before a streaming parse reaches the end of the document element.
     */
    protected MapOutputContentHandler _mapOutputContentHandler;

    // For "test" purposes only. This is the number of bytes
    // which will trigger the memory limit streaming.
    // By default it is 0 which means use the internal calculation
    // of the number of bytes, which works well by default
    // This can be overriden to allow us to simulate
    // memory limited streaming.
    public static long _testStreamMemoryLimitBytes = 0;

    /**
     * Cleared when parse ends.
     */
    private Locator _streamLocator;

    protected static final boolean MEMORY_TRIGGERED = true;

    public MapInputReader(MapExecutionContextInternal ec, MapOrStructRuntimeInternal mapRuntime, SAXSource saxSource) throws IOException,
        URISyntaxException {

        _mapEc = ec;
        _mapRuntime = mapRuntime;
        _saxSource = saxSource;
        // -1 turns ignoring off, since _depth starts at 0 and balanced events never take it below.
        _ignoreDepth = -1;

        _checkCancelProgressMonitor = _mapEc.getRuntime()
                                            .getModalProgressMonitor();
        // If its a NullProgressMonitor, there is no point in asking
        // it about cancel
        if (_checkCancelProgressMonitor instanceof NullProgressMonitor) {
            _checkCancelProgressMonitor = null;
        }

        // Remembered node kind 8: the input stream set element
        _streamInputNode = (RuntimeElemNode)_mapRuntime.getRememberedNode(MapOrStructRuntimeInternal.RN_STREAM_LOOP_INPUT, 0);

        // Streaming is enabled only when this remembered node exists. Recording starts at once so
        // the ancestors of the stream element can be replayed later.
        if (_streamInputNode != null) {
            // If streaming we have to record
            _eventRecorder = new SAXEventRecorder();
            _needsEventRecording = true;

            if (_log.isDebugEnabled()) {
                _log.debug("MapInputReader: streaming enabled at " + _streamInputNode);
            }

            // Get the stream memory limit
            if (System.getProperty(STREAM_MEMORY_LIMIT) != null) {
                // The property is in megabytes, so 50 gives 52,428,800 bytes. A non-numeric value
                // throws NumberFormatException from the constructor. The limit is static, so all
                // readers share the value set by the latest streaming reader.
                _streamMemoryLimit = Long.parseLong(System.getProperty(STREAM_MEMORY_LIMIT)) * 1024 * 1024;
                if (_log.isDebugEnabled()) {
                    _log.debug("MapInputReader: stream memory limit set by " + STREAM_MEMORY_LIMIT + " property: " + toMeg(_streamMemoryLimit));
                }
            } else {
                // 10,485,760 bytes, logged as 10M.
                _streamMemoryLimit = STREAM_MEMORY_LIMIT_DEFAULT;
                if (_log.isDebugEnabled()) {
                    _log.debug("MapInputReader: stream memory limit set to default value: " + toMeg(_streamMemoryLimit));
                }
            }

            // Remembered node kind 9: the expression of the stream set
            ExprNode exprNode = (ExprNode)_mapRuntime.getRememberedNode(MapOrStructRuntimeInternal.RN_STREAM_LOOP_EXPR, 0);
            // The stream set expression must call an IterSeqNode, or this cast fails. Only the
            // local name of the distinct element is kept, so matching is by local name.
            IterSeqNode iterSeq = (IterSeqNode)exprNode.getFunc();
            if (iterSeq.getDistinctChildElem(exprNode) != null) {
                _streamDistinctElemName = XmlUtils.qNameToLocalName(iterSeq.getDistinctChildElem(exprNode));
            }

            // A non-zero test value overrides both the property and the default.
            if (_testStreamMemoryLimitBytes != 0) {
                _streamMemoryLimit = _testStreamMemoryLimitBytes;
            }
        }

        if (saxSource != null) {
            // Makes this reader the one the consumer of the SAXSource calls parse on.
            saxSource.setXMLReader(this);
        }
    }

    /**
     * Restores the internal memory limit calculation for later readers.
     */
    public static void resetTest() {
        _testStreamMemoryLimitBytes = 0;
    }

    private String toMeg(long size) {
        // Integer division truncates, so anything under one megabyte logs as 0M.
        return Long.toString(size / (1024 * 1024)) + "M";
    }

    public void setStorage(RuntimeAdaptorStorage storage) {
        _storage = storage;
    }

    public void setMapOutputContentHandler(MapOutputContentHandler ch) {
        _mapOutputContentHandler = ch;
    }

    /**
     * Each installed wrapper goes in front of the current handler. Events therefore pass this
     * reader, the input recorder, the test filter, the locator reader and the logging handler, in
     * that order, before the original handler.
     */
    public void parse(Source input) throws IOException, SAXException {
        if (_log.isDebugEnabled()) {
            LoggingContentHandler lcAfter = new LoggingContentHandler("MapInRead");
            lcAfter.setContentHandler(_contentHandler);
            // The first wrapper installed sits directly in front of the original handler. Its
            // handler is the one swapped for new storage.
            if (_queryContentHandlerParent == null) {
                _queryContentHandlerParent = lcAfter;
            }
            _contentHandler = lcAfter;
            if (_log.isDebugEnabled()) {
                _log.debug("parse: LoggingContentHandler (after) installed");
            }
        }

        // Install the XML document locator reader
        if (_mapEc.getLocatorReader() != null) {
            ((XMLReader)_mapEc.getLocatorReader()).setContentHandler(_contentHandler);
            _contentHandler = _mapEc.getLocatorReader();
            if (_queryContentHandlerParent == null) {
                _queryContentHandlerParent = (XMLReader)_mapEc.getLocatorReader();
            }

            _docLocatorReader = (DocumentLocatorReader)_mapEc.getLocatorReader();
            if (_log.isDebugEnabled()) {
                _log.debug("parse: Locator reader: " + _mapEc.getLocatorReader() + " installed");
            }
        }

        if (_mapEc.getTestInputFilter() != null) {
            _mapEc.getTestInputFilter().setContentHandler(_contentHandler);
            _contentHandler = _mapEc.getTestInputFilter();
            if (_queryContentHandlerParent == null) {
                _queryContentHandlerParent = _mapEc.getTestInputFilter();
            }
            if (_log.isDebugEnabled()) {
                _log.debug("parse: Test input filter: " + _mapEc.getTestInputFilter() + " installed");
            }
        }

        if (_mapEc.getInputRecorder() != null) {
            _mapEc.getInputRecorder().setContentHandler(_contentHandler);
            _contentHandler = _mapEc.getInputRecorder();
            if (_queryContentHandlerParent == null) {
                _queryContentHandlerParent = _mapEc.getInputRecorder();
            }
            if (_log.isDebugEnabled()) {
                _log.debug("parse: SAX input recorder: " + _mapEc.getInputRecorder() + " installed");
            }
        }

        if (_queryContentHandlerParent == null) {
            // There wasn't any processing, this will hook us up to
            // ourself
            _queryContentHandlerParent = this;
        }

        // The test suite events go straight into the chain and the query runs at once. No
        // startDocument or I/O definitions are sent from here.
        if (_mapEc.getTestCase() != null) {
            // OK, we're going to use the test case as the input to
            // the SAX processing
            TestSuiteReader tsReader = new TestSuiteReader(_mapEc.getTestCase(), _mapEc.isTestCaseInput(), _mapEc.getMapRuntime()
                    .getNamespaceMap());
            // Hook it directly to the content handler wherever it might be
            tsReader.setContentHandler(_contentHandler);
            tsReader.parse((Source)null);
            // And execute the query right away
            executeQuery(false);
            return;
        }

        boolean needPop = false;

        if (_docLocatorReader != null) {
            needPop = true;
            _docLocatorReader.pushReader(this);
        }

        // One startDocument covers all I/O definitions. Their contents arrive inside the dummy
        // container elements, whose start and end entries must balance in the list.
        _contentHandler.startDocument();

        // Remembered node kind 1: the I/O definitions
        List remNodes = _mapRuntime.getRememberedNodes(MapOrStructRuntimeInternal.RN_IO_READ);
        if (_log.isDebugEnabled()) {
            _log.debug("rememberedNodes: " + remNodes);
        }
        int len = remNodes.size();
        for (int i = 0; i < len; i++) {
            Object obj = remNodes.get(i);

            if (obj instanceof IoReadDummyContainer) {
                IoReadDummyContainer dc = (IoReadDummyContainer)obj;
                if (_log.isDebugEnabled()) {
                    _log.debug("emit dummy container: " + dc);
                }
                if (dc._start) {
                    _contentHandler.startElement(dc._uri, dc._localName, dc._qName, XmlUtils.EMPTY_ATTR);
                } else {
                    _contentHandler.endElement(dc._uri, dc._localName, dc._qName);
                }
                continue;
            } else if (obj instanceof IoReadRuntime) {
                IoReadRuntime ioRuntime = (IoReadRuntime)obj;
                // If we are nested, we'll pick it up when it is
                // referenced during the normal query evaluation
                if (!ioRuntime.isNested()) {
                    try {
                        createReaderAndParse(_mapEc, ioRuntime, this);
                        // Returns at once, skipping endDocument, the locator pop and the query
                        // execution.
                        if (_mapEc.isExitToAllowCallback()) {
                            // We don't do anything according to the
                            // runtime exception
                            // The exception has been recorded, the
                            // callback will handle it.
                            // The 'closing files' will happen in the
                            // MapExecutionContext
                            // when execution has finished
                            return;
                        }
                    } catch (Exception ex) {
                        // Streams are closed and the exception recorded before rethrowing. SAX,
                        // I/O and runtime exceptions pass through unchanged; only other checked
                        // exceptions are wrapped.
                        handleReaderException(_mapEc, ioRuntime, _mapEc.getSourceToParse(), ex);
                        // Record the exception and escalate if it is an
                        // expected exception condition.
                        // If it is a non-standard exception, we'll wrap the
                        // exception in error 306, and throw it as a
                        // RuntimeException.

                        if (ex instanceof SAXException) {
                            throw (SAXException)ex;
                        }
                        if (ex instanceof IOException) {
                            throw (IOException)ex;
                        }
                        // If it is a RuntimeException of any other sort,
                        // dont' wrap it further.
                        if (ex instanceof RuntimeException) {
                            throw (RuntimeException)ex;
                        }
                        _mapEc.getExecutionStatusInternal()
                              .addItem(64, 306, ex);
                        throw new RuntimeException("Wrapper for unexpected exception", ex);
                    }
                }
            }
        }

        // A pending start replay means the final memory-triggered run already ended the document
        // and ran the query, so both steps are skipped.
        if (!_streamNeedStartReplay) {
            // Normal processing
            _contentHandler.endDocument();
        }

        if (needPop) {
            _docLocatorReader.popReader();
        }

        if (!_streamNeedStartReplay) {
            // Normal processing
            if (_distinctEventRecorder != null) {
                // Events still held by the distinct recorder must reach the query before the final
                // execution.
                distinctRestReplay();
            }
            executeQuery(false);
        }
        // End of streaming, this should go null
        _streamLocator = null;
    }

    public static void createReaderAndParse(final MapExecutionContextInternal ec, IoReadRuntime ioRuntime, final MapInputReader mapInputReader)
        throws IOException, SAXException {
        XMLReader reader = ioRuntime.createReader(ec, ec.getMapRuntime(), mapInputReader);
        // A null reader means the failure was already recorded, so nothing is parsed.
        if (reader == null) {
            // An exception was thrown on the creation, it has been
            // handled and recorded
            // Just return
            return;
        }
        Source source = ec.getSourceToParse();

        // Captured before the filter is inserted, so this is the handler restored when the stream
        // element is found.
        final ContentHandler nextContentHandler = mapInputReader.getContentHandler();

        // The filter is installed only while the stream element has not been found. Once it is
        // found, _needsEventRecording is false and later reads go straight to the saved handler.
        // While searching, events pass this reader, then the filter, then the recorder, then the
        // previous handler.
        if (mapInputReader._needsEventRecording && mapInputReader._eventRecorder != null) {
            ElemLookupFilter ef = new ElemLookupFilter(mapInputReader._streamInputNode.getRootElem(), ec, true) {
                public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
                    super.startElement(namespaceURI, localName, qName, atts);
                    RuntimeElemNode elem = getCurrentElem();
                    if (elem == mapInputReader._streamInputNode) {
                        // Get rid of this elem locally, this will be
                        // handled as part of the streaming
                        List<Event> events = mapInputReader._eventRecorder.getEvents();
                        // By the time the superclass call returns, the recorder has already stored
                        // this start and sent it downstream, so only the recorded copy is dropped.
                        // The recorder then holds just the events before the stream element, and
                        // replayStartElems sends these to each new storage.
                        mapInputReader._eventRecorder.removeEvent(events.get(events.size() - 1));
                        // Since we just found it, just hook up the
                        // regular content handler, and we will consider
                        // ourself done from now on
                        mapInputReader.setContentHandler(nextContentHandler);
                        mapInputReader._needsEventRecording = false;
                        // _depth was incremented before this event reached the filter, so the
                        // stream depth is the depth of the stream element itself, with the
                        // document element at depth 1.
                        mapInputReader._streamElemDepth = mapInputReader._depth;
                        mapInputReader._streamElemLocalname = localName;
                    }
                }
            };
            mapInputReader._eventRecorder.setContentHandler(mapInputReader.getContentHandler());
            ef.setContentHandler(mapInputReader._eventRecorder);
            mapInputReader.setContentHandler(ef);
        }

        // Insert in the chain
        boolean needPop = false;
        // The reader is pushed here and popped after a completed parse.
        if (mapInputReader._docLocatorReader != null) {
            // If there are nested documents
            // (tolerate breakage of strict nesting)
            needPop = true;
            mapInputReader._docLocatorReader.pushReader(reader);
        }

        if (_log.isDebugEnabled()) {
            _log.debug("parse: " + ioRuntime);
            _log.debug("Reader stack: " + reader);
            ContentHandler ch = reader.getContentHandler();
            while (ch != null) {
                _log.debug("  ch: " + ch);
                if (ch instanceof XMLReader) {
                    ch = ((XMLReader)ch).getContentHandler();
                } else {
                    break;
                }
            }
        }

        // This is so we can correct the location info
        mapInputReader._offsetDuringParse = ioRuntime.getStartOffset();

        // Checked before parsing, so a failure while opening the reader stops here.
        if (ec.isExitToAllowCallback()) {
            // A memory exception occurred during the Reader open.
            // No sense in going on.
            return;
        }

        // The DOM is serialized and reparsed so line numbers are available. The whole document is
        // held in memory as text.
        if (source instanceof DOMSource) {
            // TDM_TODO: clean up the DOMSource usage
            //
            // This is so we can get line number info
            //
            // Create a string version (TDM_TODO: this is a total
            // hack, it is simpler to get it working, but
            // should be cleaned up)
            try {
                StringWriter sw = new StringWriter();
                StreamResult result = new StreamResult(sw);
                XmlTransformUtils.transform(source, result);
                source = new StreamSource(new StringReader(sw.toString()));
            } catch (TransformerConfigurationException e) {
                Util.impossible(e);
            } catch (TransformerException e) {
                Util.impossible(e);
            }
        } else if (ec.getRuntime().getDom4jHelper().isDom4jSource(source)) {
            source = new StreamSource(new StringReader(ec.getRuntime().getDom4jHelper().getXmlFromDocumentSource(source)));
        }

        if (source instanceof SAXSource) {
            // A SAXSource parses with its own reader and sends events straight to mapInputReader.
            // The reader created by ioRuntime is not used for parsing.
            reader = ((SAXSource)source).getXMLReader();
            reader.setContentHandler(mapInputReader);
            reader.parse((InputSource)null);
        } else {
            // When checkSource returns false, nothing is parsed from this source.
            if (ioRuntime.getRepRuntime().checkSource(ec, source)) {
                // Treat it as though it is a stream source
                if (reader instanceof AbstractXmlReader) {
                    ((AbstractXmlReader)reader).parse(source);
                } else if (reader instanceof SaxReader) {
                    ((SaxReader)reader).parse(source);
                } else {
                    // If there is no encoding specified, pass it
                    // on blank to let SAX decide
                    // what to use
                    reader.parse(XmlUtils.inputSourceFromStreamSource((StreamSource)source, ioRuntime.getRepRuntime().getEncoding()));
                }
            }
        }

        // If the overall severity has reached this level after the parse, an item naming this I/O
        // definition is added.
        if (ec.getExecutionStatusInternal().getOverallSeverity() >= 64) {
            // The output handler has thrown an exception, add some
            // info for reporting
            StatusItemInternal si = ec.getExecutionStatusInternal()
                                      .addItem(64, 344);
            si.addDescription("I/O", ioRuntime);
        }

        // While the stream element has not been found, take the lookup filter out of the chain so
        // the next read installs its filter in front of the same handler.
        if (mapInputReader._needsEventRecording && mapInputReader._eventRecorder != null) {
            mapInputReader.setContentHandler(nextContentHandler);
        }

        // Reset so locators of later sources are not shifted.
        mapInputReader._offsetDuringParse = 0;
        if (needPop) {
            mapInputReader._docLocatorReader.popReader();
        }
    }

    /**
     * Closes both the stream and the reader of a StreamSource, ignoring close failures; other
     * sources are left open. The status item carries the I/O definition's text.
     */
    public static void handleReaderException(MapExecutionContextInternal ec, IoRuntime ioRuntime, Source is, Exception ex) {
        // Close the inputstream and reader (these variables are not
        // declared inside the try block)
        // and report the exception
        try {
            _log.warn("Reader " + ioRuntime + " exception, closing files: " + is, ex);
            if (is instanceof StreamSource) {
                StreamSource ss = (StreamSource)is;
                if (ss.getInputStream() != null) {
                    ss.getInputStream().close();
                }
                if (ss.getReader() != null) {
                    ss.getReader().close();
                }
            }
        } catch (IOException e) {
            // Don't worry about this
        }
        StatusItemInternal re = (StatusItemInternal)ec.getExecutionStatusInternal()
                                                      .addItem(64, 217, ex);
        re.setText(ioRuntime.toString());
    }

    /**
     * Starts a new document on the current storage and resends recorded start elements with their
     * attributes, so the new storage sees the same ancestors as the first run. The flag is cleared
     * first; endElement forwards nothing while it is set.
     */
    protected void replayStartElems() throws SAXException {
        _streamNeedStartReplay = false;

        // Now before sending on more events, first we need to
        // reset the events as if they were sent the first time
        // in order to restore the automata to its starting
        // state (such as assembling attribute nodes, etc).
        // We don't have to send any chars or endElem
        // events since these don't affect the execution context.
        _contentHandler.startDocument();
        if (_streamElemDepth < 0) {
            // Complete if we didn't find the streamElem
            // just send the starting elements that haven't closed
            List<Event> events = _eventRecorder.getEvents();
            // Outside the stream level only open ancestors are sent: the first start recorded at
            // level 0, then the first following start at level 1, and so on until _depth starts
            // have been sent. This runs before _depth is incremented, so with the root and one
            // container open it sends two starts.
            int lookDepth = 0;
            int len = events.size();
            for (int i = 0; i < len; i++) {
                Event saxEvent = events.get(i);
                // Event type 6 is a start element
                if (saxEvent._event == 6 && saxEvent._level == lookDepth) {
                    if (_log.isDebugEnabled()) {
                        _log.debug("Replay start elem: " + saxEvent);
                    }
                    _contentHandler.startElement((String)saxEvent.getParm(0),
                                                 (String)saxEvent.getParm(1),
                                                 (String)saxEvent.getParm(2),
                                                 // We handily recorded the attributes
                                                 // passed in with the startElement
                                                 SAXEventRecorder.attrsFromEvent(saxEvent));
                    lookDepth++;
                    if (lookDepth == _depth) {
                        break;
                    }
                }
            }
        } else {
            // We didn't cover the complete vector element
            // just replay what we have
            _eventRecorder.replay(_contentHandler);
        }
    }

    // Installed when streaming with a vector, so we can send the end
    // elems to close out the document we opened with replayStartElems
    protected void replayEndElems() throws SAXException {
        // Walks backward and ends the last recorded start at each level from _depth - 1 down to 0,
        // then ends the document. Callers run it before _depth changes. From startElement with
        // _depth 2 it ends a level 1 element and then a level 0 element. From endElement at depth
        // 1 it ends only the document element, whose real end event is then not forwarded.
        List<Event> events = _eventRecorder.getEvents();
        // Set the look depth to one less than our current depth
        int lookDepth = _depth - 1;
        for (int i = events.size() - 1; i >= 0; i--) {
            Event saxEvent = events.get(i);
            // TDM_TODO: Handle if the top level events are different (multiple
            // elements seen as the streamDepth is escalated toward the
            // top, just step down one level)
            // Close each recorded start element (event type 6) that is still open
            if (saxEvent._event == 6 && saxEvent._level == lookDepth) {
                if (_log.isDebugEnabled()) {
                    _log.debug("Replay end elem: " + saxEvent);
                }
                _contentHandler.endElement((String)saxEvent.getParm(0), (String)saxEvent.getParm(1), (String)saxEvent.getParm(2));
                if (saxEvent._level == 0) {
                    break;
                }
                lookDepth--;
            }
        }
        _contentHandler.endDocument();
    }

    // Installed when streaming with a distinct declaration
    protected void installDistinctRecorder() {
        // If the distinct recorder is already in the chain nothing changes, so a further trigger
        // keeps the events recorded so far.
        if (getContentHandler() == _distinctEventRecorder) {
            // Since we come here when there is a vector
            // something up we destroy and recreate it as necessary,
            // but we won't have any events replayed from the
            // recorded events in the replayStartRecs method because
            // they don't get recorded in the
            // follwing recorder.
            return;
        }
        _log.debug("Install distinct recorder");
        _streamSaveContentHandler = getContentHandler();
        // Taken before the element being started is counted in _depth.
        _distinctEventRecorderDepthOffset = _depth;

        // Make a special SAX recorder that sends all the events
        // to a dummy place (we could just ignore them as they come)
        _distinctEventRecorder = new SAXEventRecorder() {
            public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
                super.startElement(namespaceURI, localName, qName, atts);
                // Marks the event count just after each start at the stream depth, so the newest
                // vector element's start sits at _mostRecentEventRecorderLoop - 1.
                if (_streamElemDepth == _elementDepth + _distinctEventRecorderDepthOffset) {
                    // This is the latest spot where we can do something,
                    // this is the end of the loop before the last loop
                    _mostRecentEventRecorderLoop = _events.size();
                }
            }
        };
        // Recorded events go nowhere until replayed. The query sees them only through
        // distinctRestReplay or the partial replay in startElement.
        _distinctEventRecorder.setContentHandler(_bitBucket);

        // Now install it in the SAX chain, it will take over as receiver
        setContentHandler(_distinctEventRecorder);
    }

    // Restore the recorder to the previous place in the chain and send
    // all of the recorded events to the query
    protected void distinctRestReplay() throws SAXException {
        // Callers check that a distinct recorder exists. This restores the saved handler, replays
        // the recorder into it and drops the recorder.
        setContentHandler(_streamSaveContentHandler);
        _log.debug("Replay distinct - new distinct value loop");
        // TDM_TODO: Call replay on the eventQueue directly
        // so we can do a subset?
        _distinctEventRecorder.replay(getContentHandler());
        _distinctEventRecorder = null;
    }

    public void executeQuery() {
        executeQuery(false);
    }

    protected void executeQuery(boolean memoryTriggered) {
        // Runs only when storage has been set; otherwise the call does nothing.
        if (_storage != null) {
            // This only done if streaming
            getTransformCounters()._cumStreamingMemory += _streamMemory;
            getTransformCounters()._cumStreamingCharacters += _streamCharacters;

            _cumulativeStreamMemory += _streamMemory;
            _cumulativeStreamCharacters += _streamCharacters;

            if (_log.isDebugEnabled()) {
                _log.debug("MapInputReader: executing query " + (memoryTriggered ? "STREAMING limit" : "NORMAL") + " at: " + _streamInputNode + " estimated chunk memory: "
                    + toMeg(_streamMemory) + " cum estimated memory: " + toMeg(_cumulativeStreamMemory) + " cum actual input bytes: " + toMeg(_cumulativeStreamCharacters));
                _log.debug("  JVM total/free/max " + toMeg(Runtime.getRuntime().totalMemory()) + "/"
                    + toMeg(Runtime.getRuntime().freeMemory()) + "/" + toMeg(Runtime.getRuntime().maxMemory()));
            }
            // Get ready to start counting again for the next time through
            _streamMemory = 0;
            _streamCharacters = 0;

            if (_mapOutputContentHandler != null) {
                _mapOutputContentHandler.setStreaming(memoryTriggered);
            }

            // TDM_TODO: move this (or something like it) up to the calling method
            CompileContext cc = _mapRuntime.getCompileContext();
            try {
                if (memoryTriggered) {
                    // Closes the elements still open on the current storage and ends its document
                    // before the query runs, so the chunk handed to the query is closed.
                    replayEndElems();
                    // Reset temporary results (not persistent and global
                    // results) for this run (but not for the
                    // complete execution).
                    _mapEc.executionTerminated();
                }

                // In the normal case (memoryTriggered is false)
                // executes the query on everything read so far (in the
                // document if not streaming or the
                // subset of the document if streaming).
                // If memoryTriggered is true, executes the query on
                // the subset of the input document read.
                _mapRuntime.getRuntimeAdaptor().executeQuery(_mapEc, _mapRuntime.getCompileContext(), _storage);
                if (memoryTriggered) {
                    // Each memory-triggered run gets a fresh storage. It receives the start
                    // elements replayed on the next startElement, then the events that follow.
                    _storage = _mapRuntime.getRuntimeAdaptor().getStorage(_mapRuntime.getCompileContext());
                    // Reinstall the locator
                    if (_streamLocator != null) {
                        // The parser passes its locator once per document, so it has to be handed
                        // again to each new storage handler.
                        _storage.getContentHandler().setDocumentLocator(_streamLocator);
                    }
                    // Run the next query against the updated storage
                    _queryContentHandlerParent.setContentHandler(_storage.getContentHandler());
                    // In the case of streaming, this should be updated to the current mode
                    if (_queryContentHandlerParent == this) {
                        // Save the new storage content handler so it can be
                        // restored when the "distinct" recorder is removed
                        _streamSaveContentHandler = getContentHandler();
                    }

                    getTransformCounters()._streamingExecutions++;
                    // The start elements must be played back to the new
                    // storage before the next element is passed on
                    _streamNeedStartReplay = true;
                }
            } catch (Exception ex) {
                String errorString = null;

                // If we're in debug mode, add the query text
                // the first time it has ever had an exception.
                // TDM_TODO: only report it if -x is given (maybe)
                if (_log.isDebugEnabled()) {
                    if (!_mapRuntime.isQueryTextReported()) {
                        if (cc != null) {
                            // Report the whole query since it describes
                            // the nesting levels on the input
                            errorString = Util.lineNumberString(cc.toString());
                            _mapRuntime.setQueryTextReported(true);
                        }
                    }
                }

                _mapEc.getExecutionStatusInternal().addItem(64, 202, ex,
                                                            errorString);
            }

        }
    }

    // ContentHandler interface methods

    public void setContentHandler(ContentHandler handler) {
        _contentHandler = handler;
    }

    public SAXSource getSAXSource() {
        return _saxSource;
    }

    public void endDocument() throws SAXException {
    }

    public void startDocument() throws SAXException {
    }

    public void characters(char[] ch, int start, int length) throws SAXException {
        // If this is the element we are ignoring, do not
        // bother sending it on
        if (_ignoreDepth == _depth) {
            return;
        }
        // Ignored text is not counted, and ignorableWhitespace is never counted.
        _streamMemory += length;
        _streamCharacters += length;
        _contentHandler.characters(ch, start, length);

        // This piece of code is only exectued if there is a
        // "distinct" clause with the vector.
        // Keep the two most recent values of the distinct element
        // so a change of value can be detected at the next start
        // of the vector element.
        if (_streamDistinctElemName != null) {
            // Text is taken only from the distinct child directly inside a vector element. Each
            // element's text shifts the pair, keeping the two latest values.
            if (_streamStartedElemName.equals(_streamDistinctElemName)) {
                if (_depth == _streamElemDepth + 1) {
                    if (_streamDistinctTextStarted) {
                        _streamDistinctElemPrevValue2 = _streamDistinctElemPrevValue2 + new String(ch, start, length);
                    } else {
                        _streamDistinctElemPrevValue1 = _streamDistinctElemPrevValue2;
                        _streamDistinctElemPrevValue2 = new String(ch, start, length);
                        _streamDistinctTextStarted = true;
                    }
                }
            }
        }
    }

    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
        // See note on characters method
        if (_ignoreDepth == _depth) {
            return;
        }
        _contentHandler.ignorableWhitespace(ch, start, length);
    }

    public void endPrefixMapping(String prefix) throws SAXException {
        _contentHandler.endPrefixMapping(prefix);
    }

    public void skippedEntity(String name) throws SAXException {
        _contentHandler.skippedEntity(name);
    }

    // This class is used to report corrected offsets
    // during nested parsing
    protected static class DelegatingLocator implements ByteLocator {

        protected Locator _locator;
        protected int _offset;

        protected DelegatingLocator(Locator locator, int offset) {
            _locator = locator;
            _offset = offset;
        }

        public String getPublicId() {
            return _locator.getPublicId();
        }

        public String getSystemId() {
            return _locator.getSystemId();
        }

        public int getLineNumber() {
            return _locator.getLineNumber();
        }

        public int getColumnNumber() {
            return _locator.getColumnNumber();
        }

        /**
         * Non-byte locators compare as equal.
         */
        public int compareTo(Object o) {
            if (_locator instanceof ByteLocator) {
                return ((ByteLocator)_locator).compareTo(o);
            } else {
                return 0;
            }
        }

        public boolean isByteLocator() {
            return _locator instanceof ByteLocator;
        }

        public int getOffset() {
            if (_locator instanceof ByteLocator) {
                // The parse offset is added only for byte locators; other locators report offset
                // 0.
                return ((ByteLocator)_locator).getOffset() + _offset;
            } else {
                return 0;
            }
        }

    }

    public void setDocumentLocator(Locator locator) {
        // Only non-zero offsets are wrapped. The locator is kept so it can be given to each new
        // storage.
        if (_offsetDuringParse != 0) {
            locator = new DelegatingLocator(locator, (int)_offsetDuringParse);
        }
        _contentHandler.setDocumentLocator(locator);
        _streamLocator = locator;
    }

    public void processingInstruction(String target, String data) throws SAXException {
        _contentHandler.processingInstruction(target, data);
    }

    public void startPrefixMapping(String prefix, String uri) throws SAXException {
        _contentHandler.startPrefixMapping(prefix, uri);
    }

    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
        // At depth 1 the document element is closing, so any pending chunk or distinct recording
        // is flushed and the query runs a last time. This path requires _mapOutputContentHandler
        // to be set.
        if ((_streamNeedExecution || _distinctEventRecorder != null) && _depth == 1) {
            if (_log.isDebugEnabled()) {
                _log.debug("Final streaming execution");
            }
            if (_distinctEventRecorder != null) {
                distinctRestReplay();
            }
            // Run it one last time, we are done with the input data
            _mapOutputContentHandler.setFinalQueryExecution(true);
            // Memory-triggered, so replayEndElems closes the document element and the real end
            // event below is not forwarded. parse then skips its own endDocument and execution.
            executeQuery(true);

            _streamNeedExecution = false;
        }
        // Ends of ignored elements return early, so the stream depth reset below is skipped for
        // them.
        if (_ignoreDepth == _depth) {
            // We're closing the element we were ignoring, restore
            // the depth so we work normally again
            _ignoreDepth = -1;
            // However, we don't send this element, decrement the depth
            _depth--;
            return;
        }

        if (!_streamNeedStartReplay) {
            _contentHandler.endElement(namespaceURI, localName, qName);

            if (_streamElemLocalname != null) {
                // This means we are a streaming query that needs
                // to be run in chunks
                if (_distinctEventRecorder == null && _streamMemory > _streamMemoryLimit && _depth == _streamElemDepth) {
                    if (_streamElemLocalname.equals(localName)) {
                        // A complete vector element has been seen and the
                        // memory limit is exceeded, so execute the query
                        // at the next start element
                        _streamNeedExecution = true;
                    }
                }
            }
        }
        // Leaving the parent of the stream elements resets the stream depth, so a later replay
        // sends only open ancestors.
        if (_depth < _streamElemDepth) {
            _streamElemDepth = -1;
        }
        _depth--;
    }

    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
        // See if we need to shut down
        if (_checkCancelProgressMonitor != null) {
            if (_checkCancelProgressMonitor.isCanceled()) {
                throw new SAXCanceledException();
            }
        }

        boolean distinctRestReplay = false;
        if (_distinctEventRecorder != null) {
            // The content handler is currently pointing at _distinctEventRecorder
            if (_depth == _streamElemDepth - 1) {
                // TDM_TODO: This can be sped up using a hash
                // Here when at the previous level
                if (_streamElemLocalname.equals(localName)) {
                    // The one we're streaming in, compare it with other
                    // occurrences
                    if (!StringUtils.equals(_streamDistinctElemPrevValue1, _streamDistinctElemPrevValue2)) {
                        // Switch in the saved content handler and send it
                        // the recorded loops before the most recent one
                        setContentHandler(_streamSaveContentHandler);
                        _log.debug("Replay distinct - previous distinct value loop(s)");
                        _distinctEventRecorder.replay(getContentHandler(), _mostRecentEventRecorderLoop - 1, true);
                        // Memory-triggered, so the chunk is closed and a new storage is created
                        // before the start replay below.
                        executeQuery(true);
                        _streamNeedExecution = false;
                        // The rest is replayed after the start elements
                        // have been replayed
                        distinctRestReplay = true;
                    }
                }
            }
        }

        if (_streamNeedExecution) {
            // With a distinct element the memory trigger does not execute here. It starts
            // recording, and execution waits until the distinct value changes.
            if (_streamDistinctElemName == null) {
                executeQuery(true);
            } else {
                // Insert the recorder that intercepts before replaying to the
                // regular handler, so we can decide to evaluate
                // and handle the streaming.
                installDistinctRecorder();
            }
            _streamNeedExecution = false;
        }

        // Restart the streaming
        if (_streamNeedStartReplay) {
            // Must run after any execution above and before the new element is forwarded, so the
            // fresh storage sees the ancestors first.
            replayStartElems();
        }

        // Put it back to replay the new loop
        if (distinctRestReplay) {
            distinctRestReplay();
        }

        // Incremented after any replay, so the replay methods see the depth before this element.
        _depth++;

        // We ignore the elements at the ignore depth, the characters
        // within them, and the endElement for them
        if (_ignoreDepth == _depth) {
            if (_log.isDebugEnabled()) {
                _log.debug("Ignoring: " + localName);
            }
            return;
        }
        // Each element adds its local name length plus 200, and text adds one per character. An
        // element named item holding 10 characters adds 214.
        _streamMemory += (localName.length() + STREAM_ELEM_OVERHEAD);
        _contentHandler.startElement(namespaceURI, localName, qName, atts);

        // The last started element, used by characters to spot the distinct child.
        _streamStartedElemName = localName;
        _streamDistinctTextStarted = false;
    }

    public int getDepth() {
        return _depth;
    }

    public void setDepth(int depth) {
        _depth = depth;
    }

    public int getIgnoreDepth() {
        return _ignoreDepth;
    }

    /**
     * Compared with _depth after it is incremented for a new element; -1 turns ignoring off.
     */
    public void setIgnoreDepth(int ignoreDepth) {
        _ignoreDepth = ignoreDepth;
    }

    public TransformCounters getTransformCounters() {
        return _mapRuntime.getTransformCounters();
    }

}
