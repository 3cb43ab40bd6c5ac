package com.valtano.transform.runtime;

import com.valtano.base.PathUtils;
import com.valtano.transform.runtime.func.IoReadRuntime;

import java.io.IOException;
import java.io.StringReader;
import java.util.Stack;

import javax.xml.transform.stream.StreamSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Diverts the text of elements remembered for a nested read into a buffer, then runs a separate
 * reader over that text when the element ends.
 */
public class NestedLookupFilter extends ElemLookupFilter
{
    private static final Logger _log = LoggerFactory
        .getLogger(NestedLookupFilter.class);

    protected MapExecutionContextInternal _mapEc;

    protected MapOrStructRuntimeInternal  _mapRuntime;

    protected int                    _ioRuntimeIndex;

    protected StringBuffer           _buffer;

    protected int                    _enclosingPathLength;

    public NestedLookupFilter(MapExecutionContextInternal ec,
        RuntimeElemNode rootNode, boolean checkCdata)
    {
        super(rootNode, ec, checkCdata);

        _mapEc = ec;
        _mapRuntime = ec.getMapRuntime();

        NestedLookupFilter enclosingFilter = _mapEc
            .getEnclosingNestedLookupFilter();
        if (enclosingFilter != null)
        {
            // This filter (the nested one) has to use the same stack
            _stack = (Stack)enclosingFilter._stack.clone();
            // Taken before the pop, so it still counts the enclosing element; startElement skips
            // paths at or above this depth.
            _enclosingPathLength = _stack.size();
            if (_stack.size() > 0)
            {
                // Remove the location of the enclosing nested
                // filter from the stack, since we start
                // nesting after that.
                _stack.pop();
            }
        }
        reset();
    }

    /**
     * Called after processing the nested reader
     */
    protected void reset()
    {
        // -1 means no nested read is pending for the current element.
        _ioRuntimeIndex = -1;
        _buffer = null;
    }

    public void startElement(String uri, String localName, String qName,
        Attributes atts) throws SAXException
    {
        super.startElement(uri, localName, qName, atts);
        String path = getCurrentVisiblePath();

        // If the current path is the same, or less than what this filter
        // is for, then don't check it.
        if (PathUtils.getPathComponentCount(path) <= _enclosingPathLength)
        {
            return;
        }

        // Only an index above zero starts collection; any other value leaves text going to the
        // superclass.
        _ioRuntimeIndex = _mapRuntime.getRememberedNodeIndex(MapOrStructRuntimeInternal.RN_IO_READ, path);
        if (_ioRuntimeIndex > 0)
        {
            // Nested here, set up to collect and pass to the nested
            // runtime (an empty element passes no text).
            _buffer = new StringBuffer();
        }
    }

    public void characters(char[] ch, int start, int length)
        throws SAXException
    {
        // While a nested read is pending, text is withheld from the superclass and kept for the
        // nested reader.
        if (_ioRuntimeIndex > 0)
        {
            if (_buffer == null)
            {
                _buffer = new StringBuffer();
            }

            if (_log.isDebugEnabled())
            {
                _log.debug("characters - saving for nested reader '"
                    + new String(ch, start, length) + "'");
            }

            _buffer.append(ch, start, length);
        }
        else
        {
            super.characters(ch, start, length);
        }
    }

    public void endElement(String uri, String localName, String qName)
        throws SAXException
    {
        if (_ioRuntimeIndex > 0)
        {
            // Set up to invoke a whole new reader flow
            IoReadRuntime ioRuntime = (IoReadRuntime)_mapRuntime
                .getRememberedNode(MapOrStructRuntimeInternal.RN_IO_READ, _ioRuntimeIndex);

            // Ignore the input below this element while the nested
            // reader runs
            MapInputReader mapInput = (MapInputReader)getContentHandler();
            // Saved here and restored in finally, so the outer reader's ignore depth survives even
            // when the nested parse throws.
            int saveIgnoreDepth = mapInput.getIgnoreDepth();
            mapInput.setIgnoreDepth(mapInput.getDepth() + 1);

            // The collected text is the input for the nested reader
            StreamSource streamSource = new StreamSource(new StringReader(
                _buffer.toString()));

            try
            {
                if (_log.isDebugEnabled())
                {
                    _log.debug("endElement - invoking nested reader "
                        + ioRuntime + " with '" + _buffer.toString() + "'");
                }

                // Lets the nested reader's filter copy this filter's stack and path length in its
                // constructor; cleared again in finally.
                _mapEc.setEnclosingNestedLookupFilter(this);

                _mapEc.setSourceToParse(streamSource);
                MapInputReader.createReaderAndParse(_mapEc, ioRuntime, mapInput);
            }
            catch (IOException e)
            {
                MapInputReader.handleReaderException(_mapEc, ioRuntime,
                    streamSource, e);
                throw new SAXException(e);
            }
            catch (SAXException e)
            {
                MapInputReader.handleReaderException(_mapEc, ioRuntime,
                    streamSource, e);
                // Simply rethrow
                throw e;
            }
            finally
            {
                // We no longer need this
                _mapEc.setEnclosingNestedLookupFilter(null);
                mapInput.setIgnoreDepth(saveIgnoreDepth);
            }
            // Reached only after a successful nested parse; on an exception the pending index and
            // buffer stay set.
            reset();
        }
        // Runs for every element, nested or not, so the superclass sees each end matching its
        // start.
        super.endElement(uri, localName, qName);
    }
}
