package com.valtano.transform.runtime;

import com.valtano.base.BaseNode;
import com.valtano.base.SAXCanceledException;
import com.valtano.transform.map.MapElemNode;
import com.valtano.transform.runtime.func.IoRuntime;
import com.valtano.transform.runtime.func.IoWriteRuntime;
import com.valtano.transform.testsuite.TestSuiteFilter;
import com.valtano.util.LoggingContentHandler;

import java.util.Stack;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.osgi.util.NLS;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * A class to mediate between the output from the processor and the {@link ContentHandler} instances created by the IO
 * write runtimes. This class interacts with the {@link MapOrStructRuntimeInternal} instance, the
 * {@link MapExecutionContextInternal} and keeps a {@link Stack} of the currently active handlers and writers.
 */
public class MapOutputContentHandler extends XMLFilterImpl implements ContentHandler
{
    private static final Logger _log = LoggerFactory.getLogger(MapOutputContentHandler.class);

    // When there is no ioRuntime defined, don't send it anywhere
    private final static XMLFilterImpl _bitBucket = new XMLFilterImpl();

    static public final String SHOW_ROOT = "showRoot";

    /**
     * One output element recorded while streaming. It is identified by the path of its parent
     * qNames together with its depth.
     */
    class StreamStackElem
    {
        String _uri;

        String _localName;

        String _qName;

        String _fullName;

        boolean _seenInWasStreaming;

        int _depth;

        StreamStackElem(String uri, String localName, String qName, int depth)
        {
            _uri = uri;
            _localName = localName;
            _qName = qName;
            _depth = depth;
            // The path comes from _buildingParentElemStack as it stands now. This must be built
            // before the element itself is pushed there, so the path holds only its ancestors.
            _fullName = createFullName(_buildingParentElemStack, _qName);
        }

        @Override
        public String toString()
        {
            return _uri
                    + " " + _localName
                    + " " + _qName
                    + (_seenInWasStreaming ? " SEEN" : "");
        }

        /**
         * Linear scan, so an element met again with the same path and depth is recorded once. It
         * calls the equals(StreamStackElem) overload directly; Stack.contains would use
         * equals(Object), which compares identity.
         */
        private void pushIfNotFound(Stack<StreamStackElem> stack)
        {
            for (int i = 0; i < stack.size(); i++)
            {
                StreamStackElem other = stack.get(i);
                if (other.equals(this))
                {
                    return;
                }
            }

            // Not found, add it
            stack.push(this);
        }

        /**
         * Equal when both the full name and the depth match
         */
        public boolean equals(StreamStackElem other)
        {
            if (other._fullName.equals(_fullName) && (other._depth == _depth))
            {
                return true;
            }
            return false;
        }

        private MapOutputContentHandler getOuterType()
        {
            return MapOutputContentHandler.this;
        }
    }

    /**
     * Joins the stack's qNames and qName with BaseNode.SEPARATOR. Parents a and b with qName c
     * give a, SEPARATOR, b, SEPARATOR, c. An empty stack still gives a leading SEPARATOR before c,
     * so paths only compare equal to other paths built here.
     */
    protected String createFullName(Stack<StreamStackElem> stack, String qName)
    {
        StringBuffer sb = new StringBuffer();
        for (StreamStackElem ee : stack)
        {
            if (sb.length() > 0)
            {
                sb.append(BaseNode.SEPARATOR);
            }
            sb.append(ee._qName);
        }
        sb.append(BaseNode.SEPARATOR);
        sb.append(qName);

        return sb.toString();
    }

    /**
     * _depth counts elements opened while this entry is current, plus one for the document when it
     * is installed from startDocument. checkFinishRuntime finishes the entry when the count
     * returns to 0.
     */
    static class WriteInfo
    {
        // The ContentHandler we are using
        ContentHandler _contentHandler;

        // The ContentHandler created by the ioRuntime.
        // Note: this is not necessarily the same as _contentHandler; e.g. when testing
        // or recording, _contentHandler will be a filter in front of it.
        ContentHandler _ultimateContentHandler;

        IoWriteRuntime _ioRuntime;

        // Depth of elements for this content handler
        int _depth;

        // For debugging
        @Override
        public String toString()
        {
            return NLS.bind(Messages.MapOutputContentHandler_1, _depth)
                    + " " + _ioRuntime.toString();
        }
    }

    protected MapOrStructRuntimeInternal _mapRuntime;

    protected MapExecutionContextInternal _mapEc;

    // The number of elements deep we are in the output
    protected int _elemDepth;

    // Current one we are working on
    protected WriteInfo _current;

    // The first runtime installed
    protected IoRuntime _topLevelIoRuntime;

    /**
     * The progress monitor returned by the runtime, or null if that is a {@link NullProgressMonitor}
     */
    protected IProgressMonitor _checkCancelProgressMonitor;

    // Is the final execution occurring, when the current output handlers
    // are to be finished
    protected boolean _finalQueryExecution;

    // Whether we are currently streaming output
    protected boolean _streaming;

    // Whether we were previously in the streaming state
    protected boolean _wasStreaming;

    // The depth of the root of the currently streaming element
    protected int _streamElemDepth = -1;

    // We see output that precedes streamed data - we are going
    // to ignore it
    protected boolean _ignoreBeforeStreaming;

    // Set the first time we see the root element while streaming;
    // if we see the root element again, output before the stream is ignored
    protected boolean _streamRootStarted;

    // Keeps track of parent elements of the previous streamed data.
    // This is stored in SAX stream order.
    protected Stack<StreamStackElem> _buildingParentElemStack;

    // Instances of that are being ignored (following a match)
    protected Stack<StreamStackElem> _ignoreStack;

    // Stack of elements that will be used as the basis for the next run
    protected Stack<StreamStackElem> _streamParentElemStack;

    // Manages WriteInfo "stack"
    protected Stack _stack;

    /**
     * _streamElemDepth starts at -1, meaning no __osdt__stream marker has been seen yet; several
     * steps below test for that value.
     */
    public MapOutputContentHandler(MapExecutionContextInternal ec, MapOrStructRuntimeInternal mapRuntime)
    {
        _mapEc = ec;
        _mapRuntime = mapRuntime;
        _stack = new Stack();

        // The parent elements of the streamed data, recorded during the first run
        // in order to know how to match them up when the next query is executed
        _streamParentElemStack = new Stack<StreamStackElem>();

        // As we are building data for streaming, we track what we have seen, one run
        // through.
        _buildingParentElemStack = new Stack<StreamStackElem>();

        // And finally - in streaming mode as we see old data - we walk this
        // stack and match those elements up.
        _ignoreStack = new Stack<StreamStackElem>();

        // Null here means the runtime gave a NullProgressMonitor, and startElement then skips the
        // cancel check.
        _checkCancelProgressMonitor = _mapEc.getRuntime().getModalProgressMonitor();
        if (_checkCancelProgressMonitor instanceof NullProgressMonitor)
        {
            _checkCancelProgressMonitor = null;
        }
    }

    /**
     * Determines whether we are within the virtual "showRoot" element that is used as the outer element of the data to
     * be displayed using "Show" statements.
     *
     * @param stack
     *            The {@link Stack} of {@link WriteInfo} instances
     * @param localName
     *            The name of the element
     * @return {@code true} if we are within the {@code showRoot} element
     */
    static public boolean isShowRoot(Stack stack, String localName)
    {
        // Make the globals root look like a real root to the content handler/writers
        if (stack.size() == 0 && localName.equals(SHOW_ROOT))
        {
            return true;
        }

        return false;
    }

    /**
     * Get the first IO runtime installed by this handler.
     *
     * @return The top level "root" IO write runtime.
     */
    public IoRuntime getTopLevelIoRuntime()
    {
        return _topLevelIoRuntime;
    }

    /**
     * _wasStreaming is set only on a change from true to false and is never cleared here. The
     * replay matching in startElement therefore applies for the rest of this handler's life.
     */
    public void setStreaming(boolean streaming)
    {
        if (_streaming && !streaming)
        {
            _wasStreaming = true;
        }

        _streaming = streaming;
    }

    public void setFinalQueryExecution(boolean finalExecution)
    {
        _finalQueryExecution = finalExecution;
    }

    /**
     * Installs a new runtime.
     *
     * @param ioRuntime
     *            The runtime handling the output
     * @param ioExprInt
     *            The index of the expression which generated the runtime
     * @param url
     *            The URL that was used in the process of generation
     * @throws SAXException
     *             If there was an error creating or starting the content handler
     */
    protected void installNewRuntime(IoWriteRuntime ioRuntime, int ioExprInt, String url)
            throws SAXException
    {
        // The previous entry is saved before it is replaced, so finishCurrentRuntime can restore
        // it when this runtime ends.
        if (_current != null)
        {
            _stack.push(_current);
        }

        // Only the first runtime ever installed is kept; nested ones do not replace it.
        if (_topLevelIoRuntime == null)
        {
            _topLevelIoRuntime = ioRuntime;
        }

        // Save the old content handler so we can tell it when we are
        // using another one
        ContentHandler oldCh = null;
        if (_current != null)
        {
            oldCh = _current._contentHandler;
        }

        _current = new WriteInfo();
        _current._ioRuntime = ioRuntime;
        _current._contentHandler = ioRuntime.createContentHandler(_mapEc, _mapRuntime, this, ioExprInt, url);

        // No content handler from the runtime, discard the output
        if (_current._contentHandler == null)
        {
            // _bitBucket is an XMLFilterImpl with no content handler, so it discards every event.
            _current._contentHandler = _bitBucket;
        }

        // Captured before any wrapping, so it stays the runtime's own handler whatever filters are
        // added below.
        _current._ultimateContentHandler = _current._contentHandler;

        // Wrappers are applied in this order: test output filter, test suite filter, recorder,
        // then a logger when debug is on. The last one added is outermost and receives events
        // first. The test suite filter replaces the chain built so far rather than wrapping it.
        if (_mapEc.getTestOutputFilter() != null)
        {
            _mapEc.getTestOutputFilter().pushContentHandler(_current._contentHandler);
            _current._contentHandler = _mapEc.getTestOutputFilter();
        }

        // If we are testing, the output goes to a test suite filter
        if (_mapEc.getTestCase() != null)
        {
            TestSuiteFilter tsWriter =
                    new TestSuiteFilter(_mapEc.getTestCase(),
                                        _mapEc.getTestCase().getExecuteElem().getMapNode().getOutputMapElem(),
                                        _mapEc, false);
            tsWriter.setContentHandler(null);
            _current._contentHandler = tsWriter;
        }

        // If we are recording we do it here
        if (_mapEc.getOutputRecorder() != null)
        {
            _mapEc.getOutputRecorder().pushContentHandler(_current._contentHandler);
            _current._contentHandler = _mapEc.getOutputRecorder();
        }

        if (_log.isDebugEnabled())
        {
            LoggingContentHandler lcAfter = new LoggingContentHandler("MapOutWrite");
            lcAfter.setContentHandler(_current._contentHandler);
            _current._contentHandler = lcAfter;
        }

        // Only the previous entry's outermost handler is checked for NestedContentHandlerListener.
        if (oldCh instanceof NestedContentHandlerListener)
        {
            ((NestedContentHandlerListener) oldCh).switchToNested();
        }

        // For streaming case, we're in the middle of a document, so
        // startDocument is not called here.
        if (_streamElemDepth < 0)
        {
            _current._contentHandler.startDocument();
        }
        if (_log.isDebugEnabled())
        {
            _log.debug("Installing: " + _current);
        }
        setContentHandler(_current._contentHandler);
        // Incremented here and decremented in finishCurrentRuntime, so the counter holds the
        // runtimes installed and not yet finished.
        _mapRuntime.getTransformCounters()._ioRuntimesInstalled++;
    }

    /**
     * Requires _current to be non-null. The recorder and test filter are popped only when a parent
     * entry is restored, matching the pushes made when the nested entry was installed. After the
     * last entry, output goes to _bitBucket.
     */
    protected void finishCurrentRuntime() throws SAXException
    {
        if (_log.isDebugEnabled())
        {
            _log.debug("Removing: " + _current);
        }

        if (!_streaming)
        {
            // For streaming, the document is not ended here
            _current._contentHandler.endDocument();
        }

        _current._ioRuntime.finishContentHandler(_mapEc, _mapRuntime, _current._ultimateContentHandler);

        if (_stack.size() > 0)
        {
            _current = (WriteInfo) _stack.pop();
            setContentHandler(_current._contentHandler);

            if (_mapEc.getOutputRecorder() != null)
            {
                _mapEc.getOutputRecorder().popContentHandler();
            }

            if (_mapEc.getTestOutputFilter() != null)
            {
                _mapEc.getTestOutputFilter().popContentHandler();
            }
        }
        else
        {
            // Finished up, send the data to the bit bucket
            _current = null;
            setContentHandler(_bitBucket);
        }

        _mapRuntime.getTransformCounters()._ioRuntimesInstalled--;
    }

    /**
     * Called after each forwarded element end. A runtime installed at element e is at depth 1
     * after e starts and 2 inside a child. It returns to 1 when the child ends and 0 when e ends,
     * which finishes it.
     */
    protected void checkFinishRuntime() throws SAXException
    {
        if (_current != null)
        {
            _current._depth--;

            // If we have exactly back to the level where ioRuntime was defined
            // then we're done with it
            if (_current._depth == 0)
            {
                finishCurrentRuntime();
            }
        }
    }

    /**
     * The runtime of the entry beneath _current, or null when _current has no saved parent.
     */
    public IoWriteRuntime getParentIoRuntime()
    {
        WriteInfo wi = _stack.isEmpty() ? null : (WriteInfo) _stack.peek();
        if (wi != null)
        {
            return wi._ioRuntime;
        }

        return null;
    }

    @Override
    public void startPrefixMapping(String prefix, String uri) throws SAXException
    {
        // Any failure downstream, including a SAXException, is rethrown as a new SAXException
        // naming the prefix and URI, with the original kept as its cause.
        try
        {
            super.startPrefixMapping(prefix, uri);
        }
        catch (Exception ex)
        {
            SAXException sex = new SAXException("Exception when setting starting mapping to: '"
                    + prefix + "' for URI: '" + uri + "'");
            sex.initCause(ex);
            throw sex;
        }
    }

    @Override
    public void endPrefixMapping(String prefix) throws SAXException
    {
        try
        {
            super.endPrefixMapping(prefix);
        }
        catch (Exception ex)
        {
            SAXException sex = new SAXException("Exception when ending prefix mapping to: " + prefix);
            sex.initCause(ex);
            throw sex;
        }
    }

    @Override
    public void startDocument() throws SAXException
    {
        // Install the override or default writer if we're not streaming
        // and no runtime is installed yet
        if (_streamElemDepth < 0 && _current == null)
        {
            IoWriteRuntime ioRuntime = _mapRuntime.getOverrideOrDefaultIoWriteRuntime();
            if (ioRuntime != null)
            {
                installNewRuntime(ioRuntime, -1, null);

                // Count the document level, so the runtime is finished
                // in endDocument
                _current._depth++;
            }
        }
    }

    @Override
    public void endDocument() throws SAXException
    {
        if (!_streaming)
        {
            // Releases the document level counted in startDocument, which finishes the default or
            // override runtime.
            checkFinishRuntime();
            super.endDocument();
        }
        else if (_finalQueryExecution)
        {
            // Streaming, but this is the final execution, so finish
            // off the last runtime directly since the depth has already
            // been accounted for in endElement.
            finishCurrentRuntime();
            super.endDocument();
        }
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException
    {
        // Checked at every element start, so cancellation stops output at the next element with
        // SAXCanceledException.
        if (_checkCancelProgressMonitor != null && _checkCancelProgressMonitor.isCanceled())
        {
            throw new SAXCanceledException();
        }

        // Only attempt to fix up the "build" set of stream tags if we are
        // not already identified as streaming
        if (_streaming && _streamElemDepth < 0)
        {
            StreamStackElem ee = new StreamStackElem(uri, localName, qName, _elemDepth);
            ee.pushIfNotFound(_streamParentElemStack);
            ee.pushIfNotFound(_buildingParentElemStack);
        }

        IoWriteRuntime ioRuntime = null;
        AttributesImpl newAtts;
        String attrName;
        String ioExprNum = null;
        String url = null;
        int ioExprInt = -1;

        // The first attribute tells whether this element carries the internal
        // __osdt__ attributes
        attrName = atts.getLocalName(0);
        if (attrName != null && attrName.startsWith("__osdt__"))
        {
            // The new one we build without the internal attributes
            newAtts = new AttributesImpl();

            int len = atts.getLength();
            for (int i = 0; i < len; i++)
            {
                attrName = atts.getLocalName(i);

                if (attrName.equals(MapElemNode.ATTR_EXPR_IO))
                {
                    ioExprNum = atts.getValue(i);
                    // Throws NumberFormatException for a value that is not an integer. A negative
                    // index selects no runtime.
                    ioExprInt = Integer.parseInt(ioExprNum);
                    if (ioExprInt >= 0)
                    {
                        ioRuntime = (IoWriteRuntime) _mapRuntime.getRememberedNode(
                                                                                   MapOrStructRuntimeInternal.RN_IO_WRITE,
                                                                                   ioExprInt);
                    }

                    // An override runtime takes precedence
                    if (_mapRuntime.getOverrideIoWriteRuntime() != null)
                    {
                        ioRuntime = null;
                    }
                }
                else if (attrName.equals(MapElemNode.ATTR_EXPR_URL))
                {
                    url = atts.getValue(i);
                }
                else if (attrName.equals(MapElemNode.ATTR_STREAM))
                {
                    // If we haven't cleared the building stack yet, then
                    // pop off the last one
                    if (_streamElemDepth == -1 && _streamParentElemStack.size() > 0)
                    {
                        _streamParentElemStack.pop();
                    }

                    // Mark the location where the stream data will be coming from
                    _streamElemDepth = _elemDepth;
                    _ignoreBeforeStreaming = false;

                    // Clear it just in case, it should be empty
                    _buildingParentElemStack.clear();
                }
                else
                {
                    // NOT the __osdt__ attribute
                    newAtts.addAttribute(atts.getURI(i), atts.getLocalName(i),
                                         atts.getQName(i), atts.getType(i), atts.getValue(i));
                }
            }

            atts = newAtts;
        }

        // If we are streaming and the root element has started again, we
        // ignore the non-stream elements
        if (_streaming && _elemDepth == 0)
        {
            if (_streamRootStarted)
            {
                _ignoreBeforeStreaming = true;
            }
            else
            {
                _streamRootStarted = true;
            }
        }

        // Ignored elements still count in _elemDepth. endElement decrements it before returning,
        // so the counts stay balanced.
        if (_ignoreBeforeStreaming)
        {
            _elemDepth++;
            return;
        }

        // Is it an element we want to ignore in the new parse?
        if (_wasStreaming && _streamParentElemStack != null)
        {
            // The elements that we want to ignore will be at the same depth as we are
            int ignoreDepth = _elemDepth;

            int len = _streamParentElemStack.size();
            for (int i = 0; i < len; i++)
            {
                StreamStackElem ee = _streamParentElemStack.get(i);
                if (ee._depth == ignoreDepth && ee._localName.equals(localName))
                {
                    // Depths and names match, check full names to see if we are at the same parents

                    String fullName = createFullName(_ignoreStack, qName);
                    if (fullName.equals(ee._fullName))
                    {
                        ee._seenInWasStreaming = true;
                        _ignoreStack.push(ee);
                        _elemDepth++;
                        return;
                    }
                }
            }
        }

        // No longer looking to ignore stuff
        _ignoreStack.clear();

        // Close off the stream parent elements that were not seen again
        if (_wasStreaming && _streamParentElemStack != null)
        {
            int lookDepth = _streamElemDepth - 1;

            for (int i = _streamParentElemStack.size() - 1; i >= 0; i--)
            {
                StreamStackElem ee = _streamParentElemStack.get(i);
                if (ee._depth == lookDepth)
                {
                    if (ee._seenInWasStreaming)
                    {
                        // Matched the corresponding streamed element, stop closing
                        break;
                    }
                    else
                    {
                        endElement(ee._uri, ee._localName, ee._qName);
                        _elemDepth++;

                        // Next lookDepth is a level up
                        lookDepth--;
                    }
                }
            }

            // We've completed processing the parent stack after the first start
            _streamParentElemStack = null;
        }

        // When we hit an ioRuntime, it takes priority
        if (ioRuntime != null)
        {
            installNewRuntime(ioRuntime, ioExprInt, url);
        }

        if (_current != null)
        {
            _current._depth++;
        }
        _elemDepth++;

        super.startElement(uri, localName, qName, atts);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException
    {
        // Before the stream marker, the building stack keeps only open ancestors: its top is
        // popped when the element at that depth ends.
        if (_buildingParentElemStack.size() > 0 && _streamElemDepth < 0)
        {
            StreamStackElem ee = _buildingParentElemStack.peek();
            if (ee._depth == _elemDepth - 1)
            {
                _buildingParentElemStack.pop();
            }
        }

        // A swallowed parent ends without being forwarded.
        if (_ignoreStack.size() > 0)
        {
            StreamStackElem ee = _ignoreStack.peek();
            if (ee._depth == _elemDepth - 1)
            {
                _ignoreStack.pop();
                _elemDepth--;
                return;
            }
        }

        _elemDepth--;

        if (!_streaming)
        {
            // Normal stuff write it out and finish the runtime if we're done
            // with it
            super.endElement(uri, localName, qName);
            checkFinishRuntime();
            return;
        }

        // We are now streaming

        if (_elemDepth == 0)
        {
            // The root element ends; only send it on the final execution
            if (_finalQueryExecution)
            {
                super.endElement(uri, localName, qName);
                checkFinishRuntime();
            }
            return;
        }

        if (_ignoreBeforeStreaming)
        {
            return;
        }

        // Only the stream element and its descendants are closed while streaming; their ancestors
        // stay open for the next run.
        if (_elemDepth >= _streamElemDepth)
        {
            super.endElement(uri, localName, qName);
            checkFinishRuntime();
        }

        // On the final execution, once the stream element ends, streaming stops. The remaining
        // ancestor ends then go through the normal path above.
        if (_finalQueryExecution && _elemDepth == _streamElemDepth)
        {
            // Stop looking for stream data
            _streaming = false;
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException
    {
        // Text directly inside a swallowed parent, or inside ignored pre-stream output, is
        // dropped. ignorableWhitespace follows the same rule.
        if (_ignoreStack.size() > 0)
        {
            StreamStackElem ee = _ignoreStack.peek();
            if (ee._depth == _elemDepth - 1)
            {
                return;
            }
        }
        if (_ignoreBeforeStreaming)
        {
            return;
        }
        super.characters(ch, start, length);
    }

    @Override
    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException
    {
        if (_ignoreStack.size() > 0)
        {
            StreamStackElem ee = _ignoreStack.peek();
            if (ee._depth == _elemDepth - 1)
            {
                return;
            }
        }
        if (_ignoreBeforeStreaming)
        {
            return;
        }
        super.ignorableWhitespace(ch, start, length);
    }
}
