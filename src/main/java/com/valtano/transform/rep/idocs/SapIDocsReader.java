/*
 * Turns a text stream of IDoc lines into SAX events by walking the segment and loop elements under
 * the root in step with the input. A line starting with EDI_DC40 is a control segment. The data
 * lines after it are matched in tree order, and each segment element takes consecutive lines while
 * they are of its type and its maximum occurrence allows. The current line is held, already
 * parsed, in either the control or the data segment buffer, so each parse method emits the held
 * line and then loads the next. Loops are opened lazily through a start queue, and the offset and
 * line counters feed the locator.
 */
package com.valtano.transform.rep.idocs;

import com.valtano.base.LoggerSupport;
import com.valtano.transform.rep.AbstractFileReader;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.RuntimeEngineInternal;
import com.valtano.transform.runtime.StatusItemImpl;
import com.valtano.transform.runtime.func.IoRuntime;
import com.valtano.transform.runtime.rep.SapIDocsRepRuntimeImpl;
import com.valtano.util.ByteLocator;
import com.valtano.util.Util;
import com.valtano.util.XmlUtils;
import com.valtano.utillog.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;

import javax.xml.transform.SourceLocator;

import org.xml.sax.SAXException;

/**
 * Reads an IDoc queue populating the Transform tree according to the segment
 * structure of the specific idoctyp.
 */
public class SapIDocsReader extends AbstractFileReader implements
        ByteLocator, SourceLocator {

    private static final Log _log = LoggerSupport.makeLogger();
    private final RuntimeElemNode _rootElem;
    private final String _namespacePrefix;
    private final RuntimeEngineInternal _runtime;
    private final MapExecutionContextInternal _ec;
    /**
     * Counts the characters consumed: the emitted width of each field plus one per segment line.
     * getOffset reports it.
     */
    private long _offset;
    private boolean _eof;
    /**
     * Set when a control segment line is read after data lines, which makes the current root pass
     * return so the next IDoc starts from the root again. It is cleared once that control segment
     * has been emitted.
     */
    private boolean _eod; // End of the data segment stream
    /**
     * The control and data buffers share one IDoc definition and environment, and each holds the
     * most recently read line of its kind.
     */
    private final SapIDocsControlSegment _controlSegment;

    private final SapIDocsDataSegment _dataSegment;

    private final SapIDocsIDoc _idoc;

    // Used to track level changes in the idoc segment structure
    private final Queue<RuntimeElemNode> _startQueue;
    /**
     * The start queue holds loop elements that have been entered but not yet opened, outermost
     * first. parseSegment opens them only when a segment inside them really matches and moves them
     * into this set, so parseLoop knows which loops need a closing event.
     */
    private final Set<RuntimeElemNode> _endQueue;

    private final SapIDocsConverter _converter;

    public SapIDocsReader(SapIDocsRepRuntimeImpl repRuntime,
            IoRuntime ioRuntime, MapExecutionContextInternal ec,
            RuntimeElemNode rootElem) {
        super(ec.getExecutionStatusInternal());

        _ec = ec;
        _rootElem = rootElem;
        _runtime = repRuntime == null ? null : (RuntimeEngineInternal) repRuntime
                .getRuntime();

        _ioRuntime = ioRuntime;

        // The prefix bound to the IDoc namespace is resolved once per reader and used in every
        // qualified element name.
        _namespacePrefix = _ioRuntime.getNamespacePrefix(SapIDocsRepNode.REP_NAMESPACE_IDOCS);

        SapIDocsEnvironment env = new SapIDocsEnvironment(ec);
        _idoc = new SapIDocsIDoc(rootElem, repRuntime);
        _controlSegment = new SapIDocsControlSegment(_idoc, env);
        _dataSegment = new SapIDocsDataSegment(_idoc, env);
        _startQueue = new LinkedList<RuntimeElemNode>();
        _endQueue = new HashSet<RuntimeElemNode>();
        _converter = new SapIDocsConverter();
    }

    @Override
    public void parseSubclass() throws IOException, SAXException {

        if (_log.isDebugEnabled()) {
            _log.debug("Parsing " + _rootElem.getName() + " started");
        }
        long startTime = System.currentTimeMillis();

        // The position and end flag are reset so that each parse starts counting from the top.
        _offset = 0L;
        _eof = false;
        // The prefix mapping encloses all element events of the document.
        _contentHandler.startPrefixMapping(_namespacePrefix,
                SapIDocsRepNode.REP_NAMESPACE_IDOCS);

        parseRoot(_rootElem);

        _contentHandler.endPrefixMapping(_namespacePrefix);

        long endTime = System.currentTimeMillis();
        if (_log.isDebugEnabled()) {
            _log.debug("Parsing " + _rootElem.getName() + " end. Duration "
                + (endTime - startTime) + "ms");
        }
    }

    private void parseRoot(RuntimeElemNode rootElem) throws IOException,
            SAXException {

        // Make sure that the root has a child and the first line is a control
        // segment
        String line = readLine(_reader);
        // An empty input, or one whose first line is blank, produces no elements, only the prefix
        // mapping.
        if (_eof) {
            return;
        }
        if (rootElem.getChildCount() == 0) {
            Util.impossible("Root element " + rootElem
                            + " must have at least one segment child");
        }
        if (!isControlSegment(line)) {
            Util
                    .impossible("First line [" + line
                        + "] is not a valid control segment");
        }

        // Reset the first read segment to get the coordinates
        _controlSegment.setFrom(line);

        // Each pass walks the root tree once and covers one IDoc, stopping at end of input or at
        // the next control segment. A pass that stops with neither flag set means the held data
        // line fitted no element, because parseDataSegment consumes only lines its segment
        // accepts.
        while (!_eof) {

            parseLoop(rootElem);
            if (!_eof && !_eod) {
                Util.impossible("Data segment at line " + _currentLine
                    + " matches no segment element of " + rootElem);
            }
        }
    }

    private String readLine(BufferedReader reader) throws IOException {
        String line = reader.readLine();
        // A whitespace-only line counts as end of input, so nothing after it is read.
        if (line == null || line.trim().length() == 0) {
            _eof = true;
            return null;
        }
        return line;
    }

    private boolean isControlSegment(String line) {
        return line.startsWith("EDI_DC40");
    }

    private void parseLoop(RuntimeElemNode loopElem) throws IOException,
            SAXException {

        // An unbounded maximum (-1) becomes Integer.MAX_VALUE. The loop then repeats until a pass
        // matches nothing, or the input or the current IDoc ends.
        int occurs = getOccurs(loopElem);
        for (int i = 0; i < occurs; i++) {

            // Prepare the loop element to be started. If a segment of the next
            // loop gets started, then the loop element is removed from the
            // stack
            _startQueue.add(loopElem);
            // If the children emit no segment, the loop is never opened and no empty element is
            // produced.
            parseChildren(loopElem);

            // Test if the loop element has been ended
            if (!_endQueue.contains(loopElem)) {
                // Nothing matched in this iteration, so the pending entry is withdrawn to keep a
                // later segment from opening this loop, and repetition stops.
                _startQueue.remove(loopElem);
                break;
            }

            // End the loop element only at this point to ensure correct
            // indentation
            end(loopElem);
            _endQueue.remove(loopElem);

            if (_eof || _eod) {
                break;
            }
        }
    }

    private void parseChildren(RuntimeElemNode groupElem) throws IOException,
            SAXException {

        // Children are tried in tree order. A segment that does not match the held line is passed
        // over, because the loop in parseDataSegment runs zero times for it.
        for (int i = 0; i < groupElem.getChildCount(); i++) {
            RuntimeElemNode childElem = (RuntimeElemNode) groupElem
                    .getChildAt(i);

            if (SapIDocsIDoc.isSegment(childElem)) {
                if (_controlSegment.is(childElem)) {
                    parseControlSegment(childElem);
                } else {
                    parseDataSegment(childElem);
                }
            } else if (SapIDocsIDoc.isLoop(childElem)) {
                parseLoop(childElem);
            } else {
                Util
                        .impossible("Element " + childElem
                            + " is neither a Segment nor a Loop");
            }
            // After end of input or a new control segment, nothing more in this tree pass can
            // match.
            if (_eof || _eod) {
                break;
            }
        }
    }

    private void parseControlSegment(RuntimeElemNode segElem)
            throws IOException, SAXException {

        parseSegment(_controlSegment, segElem);
        String line = readLine(_reader);
        if (line == null) {
            _eof = true;
        }
        // A control segment starts a new IDoc's data, so the end-of-data flag is cleared. The line
        // after it is loaded as a data segment without checking what kind of line it is.
        _eod = false;
        if (line != null) {
            _dataSegment.setFrom(line);
        }
    }

    private void parseDataSegment(RuntimeElemNode segElem) throws IOException,
            SAXException {

        // Parse as many data segments as allowed and that are convertible into
        // a specific data segment type
        int occurs = getOccurs(segElem);
        // Consumes lines while the held line is of this segment type, up to the maximum
        // occurrence. For example, with a maximum of 2 and three matching lines, the third line
        // stays held for the next element.
        for (int i = 0; i < occurs && _dataSegment.is(segElem); i++) {
            parseSegment(_dataSegment, segElem);
            String line = readLine(_reader);
            if (line == null) {
                _eof = true;
                break;
            }
            // A control line ends this IDoc's data. It is loaded into the control buffer, and the
            // end-of-data flag makes every enclosing loop and the root pass return.
            if (isControlSegment(line)) {
                _eod = true;
                _controlSegment.setFrom(line);
                break;
            }
            _dataSegment.setFrom(line);
        }
    }

    private void parseSegment(SapIDocsSegment segContainer,
            RuntimeElemNode segElem) throws IOException, SAXException {

        // Start remaining elements
        while (!_startQueue.isEmpty()) {
            // Pending loops are opened in FIFO order, which is outermost first as parseLoop queued
            // them, and are recorded so that parseLoop closes them.
            RuntimeElemNode ancestor = _startQueue.remove();
            start(ancestor);
            _endQueue.add(ancestor);
        }

        // Start the segment element
        start(segElem);

        // Go through the primitive elements of the segment
        int pos = 0;
        // Fields are emitted while the running sum of their maximum sizes stays below the line
        // length, so trailing fields missing from a short line get no element. For example, a
        // 30-character line with four fields of size 10 emits three fields.
        for (int i = 0; pos < segContainer.getHighestPos()
                && i < segElem.getChildCount(); i++) {
            if (segElem.getChildAt(i) == null) {
                Util.impossible("Element " + segElem
                        + " does not have a child at position " + i);
            }
            RuntimeElemNode primitiveElem = (RuntimeElemNode) segElem
                    .getChildAt(i);
            parsePrimitive(segContainer, primitiveElem, segContainer
                    .getHighestPos());
            pos += primitiveElem.getMaxSize();
        }

        // End the segment element
        end(segElem);
        // The newline counts as one offset character, and the column restarts for the next line.
        _currentCol = 0;
        _currentLine++;
        _offset++;
    }

    private void parsePrimitive(SapIDocsSegment segment,
            RuntimeElemNode primitiveElem, int segLength) throws SAXException {

        start(primitiveElem);
        characters(segment, primitiveElem);
        SapIDocsIDoc.Coordinates coordinates = segment.getCoordinates(primitiveElem
                .getName());
        // Some segment elements are longer than the corresponding segment,
        // therefore the estimated length might be smaller than the actual one.
        int len = Math.min(
                segLength - coordinates.getPos(),
                coordinates.getLen());

        // Example: a line of length 60 and a field at position 55 with length 10 give len 5,
        // column 61 and an offset increase of 5.
        _currentCol = coordinates.getPos() + len + 1;
        _offset += len;
        end(primitiveElem);
    }

    private void start(RuntimeElemNode pElem) throws SAXException {
        // Events use the IDoc namespace URI, the element's local name and a qualified name built
        // from the bound prefix, with no attributes.
        _contentHandler.startElement(SapIDocsRepNode.REP_NAMESPACE_IDOCS, pElem
                .getLocalName(), _runtime.getPrefixedName(_namespacePrefix,
                pElem.getLocalName()), XmlUtils.EMPTY_ATTR);
        if (_log.isDebugEnabled()) {
            _log.debug("Started " + pElem.getName() + ". At offset=" + _offset
                + ". MinSize=" + pElem.getMinSize() + ". MaxSize="
                    + pElem.getMaxSize() + ". OccurMinTimes="
                    + pElem.getOccurMinTimes() + ". OccurMaxTimes="
                    + pElem.getOccurMaxTimes());
        }
    }

    private void end(RuntimeElemNode pElem) throws SAXException {
        _contentHandler.endElement(SapIDocsRepNode.REP_NAMESPACE_IDOCS, pElem
                .getLocalName(), _runtime.getPrefixedName(_namespacePrefix,
                pElem.getLocalName()));
        if (_log.isDebugEnabled()) {
            _log.debug("Ended " + pElem.getName());
        }
    }

    private void characters(SapIDocsSegment segment, RuntimeElemNode elemNode)
            throws SAXException {
        // Reads the field's fixed-width slice from the segment buffer, so a field past the end of
        // a short line is converted from spaces.
        String value = toStringValue(elemNode,
                segment.getCharArray(elemNode.getName()));
        _contentHandler.characters(value.toCharArray(), 0, value.length());
        if (_log.isDebugEnabled()) {
            _log.debug("        " + elemNode.getName() + " value=" + value);
        }
    }

    private String toStringValue(RuntimeElemNode elemNode, char[] rawValue) {
        int type = elemNode.getDataType();
        String strValue = new String(rawValue);
        // The element's data type code selects the conversion, and codes not listed fall back to
        // CHAR. Type 3 is converted from the raw char array rather than the string.
        if (type >= 10
            && type <= 17) {
            strValue = _converter.fromNUMC(strValue);
        } else if (type == 22) {
            strValue = _converter.fromDEC(strValue);
        } else if (type == 31) {
            strValue = _converter.fromDATS(strValue);
        } else if (type == 32) {
            strValue = _converter.fromTIMS(strValue);
        } else if (type == 3) {
            strValue = _converter.fromRAW(rawValue);
        } else {
            strValue = _converter.fromCHAR(strValue);
        }
        // The converter's last error becomes a status item: 2 gives 1606, 3 gives 1607, and any
        // other nonzero code gives 1605. The converted value is returned and emitted even when an
        // error is reported.
        switch (_converter.getLastError()) {
            case 0:
                break;
            case 2:
                reportError(elemNode, 1606);
                break;
            case 3:
                reportError(elemNode, 1607);
                break;
            default:
                reportError(elemNode, 1605);
        }

        return strValue;
    }

    private int getOccurs(RuntimeElemNode pElem) {
        return pElem.getOccurMaxTimes() == -1 ? Integer.MAX_VALUE
                : pElem.getOccurMaxTimes();
    }

    public boolean isByteLocator() {
        return false;
    }

    @Override
    public int getOffset() {
        // The offset is kept as a long and clamped to Integer.MAX_VALUE rather than wrapping.
        return (_offset > Integer.MAX_VALUE) ? Integer.MAX_VALUE
                : (int) _offset;
    }

    @Override
    protected boolean processBuffer(int c) throws SAXException, IOException {
        return false;
    }

    public boolean isLocatorAccurateAtStartElem() {
        return true;
    }

    public boolean isInitialLocatorAccurate() {
        return true;
    }

    // ------------------------------------------------------------
    // Error handling
    // ------------------------------------------------------------
    private void reportError(RuntimeElemNode pElem, int errorNum) {
        reportError(pElem, errorNum, null);
    }

    private void reportError(RuntimeElemNode pElem, int errorNum, Throwable e) {
        // Each error adds a status item with code 4 and the given number, tied to the element and
        // its name. The exception is attached only when one is passed.
        StatusItemImpl re = _ec.getExecutionStatusInternal()
                .addItem(4, errorNum);
        re.setupElemError(pElem, pElem.getName());
        if (e != null) {
            re.setException(e);
        }
    }
}
