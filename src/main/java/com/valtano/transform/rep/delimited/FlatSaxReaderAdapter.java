/*
 * Wraps the flat-file SAX reader so that it acts as its own document locator and records parse
 * failures as status items in the execution results instead of letting them propagate. Before
 * delegating to the superclass parse, parse registers this object as the content handler's
 * locator, so handler callbacks read positions through the getters below. A FlatSaxReaderException
 * yields an item with its error number, element path, line, column, byte offset and system id. Any
 * other exception yields an item with fixed codes that carries the exception itself. Location
 * getters keep values in int range and report 1 instead of -1.
 */
package com.valtano.transform.rep.delimited;

import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.rep.Messages;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.StatusItemInternal;
import com.valtano.transform.runtime.func.IoRuntime;
import com.valtano.transform.struct.StructNode;
import com.valtano.util.ByteLocator;
import com.valtano.util.LocatorReader;

import java.io.IOException;

import javax.xml.transform.Source;
import javax.xml.transform.SourceLocator;

import org.apache.avro.Schema;
import org.eclipse.osgi.util.NLS;
import org.talend.transform.io.flat.FlatConfiguration;
import org.talend.transform.io.flat.FlatSaxReader;
import org.talend.transform.io.flat.FlatSaxReaderException;
import org.xml.sax.SAXException;

public class FlatSaxReaderAdapter extends FlatSaxReader implements ByteLocator,
        SourceLocator, LocatorReader {

    /**
     * Resolved once from the IO runtime at construction and stamped on every status item that
     * parse adds.
     */
    private final String _systemId;

    // The root elem for the struct that is being used
    private final RuntimeElemNode _rootElem;

    // Where we put our results
    private final ExecutionStatusInternal _results;

    public FlatSaxReaderAdapter(RuntimeElemNode rootElem, Schema rootSchema,
            ExecutionStatusInternal results, MapExecutionContextInternal mapEc,
            IoRuntime ioRuntime, FlatConfiguration config) {
        super(rootSchema, config);
        _rootElem = rootElem;
        _systemId = ioRuntime.getDocumentSystemId(mapEc);
        _results = results;
    }

    @Override
    public void parse(Source input) throws IOException, SAXException {
        // We can use this for all the locator functionality
        getContentHandler().setDocumentLocator(this);
        // The content handler must already be set, because its locator is assigned before any
        // parsing begins.
        try {
            super.parse(input);
        } catch (FlatSaxReaderException e) {
            // The item's code comes from the reader exception, so different flat-reader failures
            // stay distinguishable in the results.
            StatusItemInternal re = _results.addItem(4, e.getErrorNum());
            re.setText(NLS.bind(Messages.FlatReader_ReadError, e.getMessage()));

            addErrorElementLocation(re, e);

            re.setLineNumber(e.getLineNumber());
            re.setColumnNumber(e.getColumnNumber());
            // The long offset is clamped to 0..Integer.MAX_VALUE before narrowing, so
            // 3,000,000,000 becomes 2147483647 and -5 becomes 0, rather than wrapping to a
            // negative int.
            re.setByteOffset((int) Math.max(0L, Math.min(Integer.MAX_VALUE, e.getOffset())));
            re.setSystemId(_systemId);

        } catch (Exception e) {
            // Unlike the branch above, no line, column, offset or element path is recorded, only
            // the exception and its message.
            StatusItemInternal re = _results.addItem(64, 1550);
            re.setException(e);
            re.setSystemId(_systemId);
            re.setText(NLS.bind(Messages.FlatReader_ReadError, e.getMessage()));
        }
    }

    /**
     * Uses the reader's path on its own when the root element has no struct node, and otherwise
     * adds a node that pairs the struct path with the reader's element path.
     */
    private void addErrorElementLocation(StatusItemInternal re,
            FlatSaxReaderException e) {

        StructNode structNode = _rootElem.getStructNode();
        // No struct is being used for the input
        if (structNode == null) {
            re.addDescription(Messages.CobolSaxReaderAdapter_Element,
                    e.getIdentifyingPath());
        } else {
            // Report the struct path along with the path from the reader
            re.addNode(102, NodeTypeNumbers.STRUCT,
                    structNode.getIdentifyingPath(),
                    NodeTypeNumbers.ELEM,
                    e.getIdentifyingPath());
        }
    }


    @Override
    public int getOffset() {
        long offset = getLongOffset();
        // Uses the same clamping as parse, so values beyond int range are capped rather than
        // wrapped.
        return offset > Integer.MAX_VALUE ? Integer.MAX_VALUE
                : offset < 0 ? 0 : (int) offset;
    }

    @Override
    public int getLineNumber() {
        // A superclass value of -1 is reported as 1, so callers always see a line of at least 1
        // unless the superclass returns another negative value.
        return super.getLineNumber() == -1 ? 1 : super.getLineNumber();
    }

    @Override
    public int getColumnNumber() {
        return super.getColumnNumber() == -1 ? 1 : super.getColumnNumber();
    }

    /**
     * Always returning 0 makes every instance compare as equal.
     */
    @Override
    public int compareTo(Object other) {
        // Not used
        return 0;
    }

    /**
     * Offsets count as byte positions only when the underlying reader is binary.
     */
    public boolean isByteLocator() {
        return isBinary();
    }

    /**
     * These fixed answers state that positions are unreliable at start-element events but reliable
     * before parsing begins.
     */
    @Override
    public boolean isLocatorAccurateAtStartElem() {
        return false;
    }

    @Override
    public boolean isInitialLocatorAccurate() {
        return true;
    }
}
