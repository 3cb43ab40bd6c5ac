/*
 * Turns SAX element events from a mapping run into X12 or EDIFACT text on a Writer, using the EDI
 * representation node for delimiters, element positions and envelope segment names. startElement
 * pushes a StackElem for each segment or element level and writes the delimiter owed from the
 * previous sibling. It also writes one delimiter for each skipped position. endElement pops that
 * level and either writes the segment terminator or leaves the next delimiter pending in
 * _deferredChar. characters writes data and escapes delimiters with the release character, reads
 * control numbers from envelope segments, and holds date values until their qualifier is known.
 * calculateCounts and handleEnvelopeCounts track the interchange, group, transaction and segment
 * counters and write them into the envelope, along with X12 HL numbers, when auto-generation is
 * on.
 */
package com.valtano.transform.rep.edi;

import com.valtano.transform.Types;
import com.valtano.transform.rep.Messages;
import com.valtano.transform.runtime.ElemLookupFilter;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.MapOutputContentHandler;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.RuntimeSupport;
import com.valtano.transform.runtime.StatusItemImpl;
import com.valtano.transform.runtime.StatusItemInternal;
import com.valtano.transform.runtime.func.IoRuntime;
import com.valtano.transform.runtime.rep.EdiRepRuntimeImpl;
import com.valtano.transform.struct.ElemNode;
import com.valtano.util.Serializer;
import com.valtano.util.StringUtils;
import com.valtano.util.Util;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Arrays;
import java.util.Stack;

import javax.xml.transform.Result;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.osgi.util.NLS;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.transform.runtime.common.DateConverter;
import org.talend.transform.runtime.common.PropertiesInterpolator;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * getCurrentElem() from the lookup filter resolves each SAX name to its RuntimeElemNode, and
 * subclasses change how positions and delimiters are handled by overriding the protected hooks
 * (handleStartElementFor..., handleEndElement..., isNondelimitedField, handleStartSkippedElem,
 * handlePrevSiblingStatus).
 */
public class EdiWriter extends ElemLookupFilter
    implements Serializer
{
    private static final Logger _log = LoggerFactory.getLogger(EdiWriter.class);

    /**
     * Every write method dereferences this; it is set by the constructor when given a Writer, or
     * later by setOutputCharStream, setOutputByteStream or setResult.
     */
    private Writer _output;
    /**
     * When true, envelope control numbers, counts and X12 HL01/HL02 values are filled in for
     * elements that received no data; it is false only when a test context is showing elements.
     */
    protected boolean _autoGenerate;
    /**
     * Only assigned false in the constructor, so ignorable whitespace is always passed through
     * write.
     */
    private boolean _ignoreWhitespace;

    protected char _releaseChar;
    /**
     * Delimiter owed after the element that just ended; it is written only when the next sibling
     * starts, so a segment that ends instead never gets a trailing delimiter. 0 means nothing is
     * pending.
     */
    protected char _deferredChar;
    protected char _segmentDelim;
    protected char _elemDelim;
    protected char _subElemDelim;
    protected char _repetitionDelim;

    /**
     * Interchange, group and transaction control numbers; calculateCounts sets them when an
     * envelope start segment begins, and characters may overwrite them with numbers found in the
     * input.
     */
    protected long _interchangeControl;
    protected long _groupControl;
    protected long _transactionControl;

    /**
     * EDIFACT message reference taken at the transaction start so the transaction end segment can
     * repeat the same value.
     */
    protected String _ediMsgRef;

    /**
     * Position of the current child within its parent, as numbered by the representation node; 0
     * when the parent's type sets no position. It is compared with the node's configured envelope
     * positions.
     */
    protected int _currentSequence;

    /**
     * When set, a newline follows each segment terminator and the UNA advice string.
     */
    protected boolean _segmentNewline;

    /**
     * Source of delimiters, EDI type, segment classification, element positions and control-number
     * formatting.
     */
    protected EdiRepRuntimeImpl _repNode;
    protected IoRuntime _ioRuntime;
    protected ExecutionStatusInternal _results;

    protected DateConverter _dfConverter;
    protected EdiConverter _ediConverter;
    /**
     * One converter context is reused for every date conversion, so convertAndWriteDate overwrites
     * all of its fields on each call.
     */
    protected EdiConverter.Context _ediConverterContext;

    public EdiWriter(ExecutionStatusInternal results, EdiRepRuntimeImpl repNode,
        IoRuntime runtime, MapExecutionContextInternal ec, Writer w,
        RuntimeElemNode rootElem)
    {
        super(rootElem, ec, false);

        if (ec.getTestContext() != null)
        {
            _autoGenerate = !ec.getTestContext().isShowElem();
        }
        else
        {
            _autoGenerate = true;
        }
        _results = ec.getExecutionStatusInternal();

        _repNode = repNode;

        // Decides all the X12-only branches: HL numbering, date-time periods and element reference
        // 1250 qualifiers.
        _ediX12 = (_repNode.getEdiType() == EdiRepNode.EDI_X12);

        _ioRuntime = runtime;

        // Both stacks must exist before the first startElement, which peeks and pushes them.
        _ediWriterStack = new Stack<EdiWriter.StackElem>();
        _ediWriterHlStack = new Stack<HlStackElem>();

        // With no Writer here, _output stays null until a setter supplies one, and any write
        // before that fails.
        if (w != null)
        {
            setOutputCharStream(w);
        }

        _ignoreWhitespace = false;

        _dfConverter = ec.getDataFormatConverterDate();
        _ediConverter = new EdiConverter(false, _dfConverter, _results);
        _ediConverterContext = new EdiConverter.Context();

        // Each delimiter from the representation is passed through checkDelim with a label for
        // reporting. The release char is included, and write(char[],...) escapes only when the
        // result is nonzero.
        _segmentDelim = EdiSyntaxParser.checkDelim(results, _repNode
            .getSegmentDelim(), "Segment", null);
        _elemDelim = EdiSyntaxParser.checkDelim(results, _repNode.getElemDelim(),
            "Element", null);
        _subElemDelim = EdiSyntaxParser.checkDelim(results, _repNode
            .getSubElemDelim(), "Sub Element", null);
        _repetitionDelim = EdiSyntaxParser.checkDelim(results, _repNode
            .getRepetitionDelim(), "Repetition", null);

        _releaseChar = EdiSyntaxParser.checkDelim(results, _repNode
            .getReleaseChar(), "Release Char", null);
    }

    /**
     * Resolves ${user.home} through the interpolator, so the control file sits directly in the
     * user's home directory.
     */
    public static String getControlPath()
    {
        return PropertiesInterpolator
            .replace("${user.home}" + File.separator + CN_PATH_DEFAULT);
    }

    private static final String CN_PATH_DEFAULT = "odtEdiControl.txt";

    private static final char ISA_PADDING_CHAR = ' ';

    /**
     * Called by calculateCounts each time an interchange start segment begins, so every
     * interchange takes its control number from the sequence file at getControlPath().
     */
    public long getInterchangeControl()
    {
        return RuntimeSupport.getFileSequenceNumber(getControlPath());
    }

    public boolean isSegmentNewline()
    {
        return _segmentNewline;
    }

    public void setSegmentNewline(boolean segmentNewline)
    {
        _segmentNewline = segmentNewline;
    }

    /**
     * The repetition delimiter and the release char are not counted here; isReleaseCharacterNeeded
     * adds the release char for EDIFACT only.
     */
    protected boolean isDelim(char c)
    {
        if (c == _segmentDelim || c == _elemDelim
            || c == _subElemDelim)
        {
            return true;
        }
        return false;
    }

    /**
     * The Writer is closed once the base filter has finished the document; an IOException is
     * rethrown wrapped in a SAXException.
     */
    public void endDocument() throws SAXException
    {
        super.endDocument();
        try
        {
            if (_output != null)
            {
                _output.close();
            }
        }
        catch (IOException e)
        {
            throw new SAXException(e);
        }
    }

    public void startElement(String uri, String localName, String qName,
        Attributes atts) throws SAXException
    {
        // Inside a subtree the base filter ignores, nothing is written or pushed.
        if (_ignoreCount > 0)
        {
            return;
        }

        if (MapOutputContentHandler.isShowRoot(_stack, localName))
        {
            return;
        }

        super.startElement(uri, localName, qName, atts);

        RuntimeElemNode elemNode = getCurrentElem();
        // Without a resolved node no stack entry is pushed, so the element adds no output.
        if (elemNode == null)
        {
            Util.impossible("Elem node not found: " + localName);
            return;
        }

        // The part starts here, until the endElement for just this part,
        // we ignore all data
        if (elemNode.getEdiElemType() == ElemNode.EDI_ELEM_PART)
        {
            // endElement decrements this counter for the part and skips its pop, which is
            // consistent because no stack entry is pushed here.
            _ignorePartCount++;
            return;
        }

        // If the previous element was a non-delimited field without
        // any subelements, just ignore it.
        boolean isRepeating = false;
        // The default returns false; a subclass returning true drops any pending delimiter.
        if (isNondelimitedField())
        {
            _deferredChar = 0;
        }

        // At this point, non-empty properties will have a deferred
        // comma, which we output here
        if (_deferredChar != 0)
        {
            isRepeating = checkIfRepeating(localName, elemNode);
            write(_deferredChar);
            _deferredChar = 0;
        }
        // Recorded after checkIfRepeating so that the comparison there saw the previous sibling's
        // name, not this one's.
        _previousElem = localName;

        // All data within this subtree will be ignored
        if (_x12InDateTimePeriodSequence)
        {
            return;
        }

        int thisType = 0;
        EdiWriter.StackElem se = null;
        // Reset so that parent types whose handler does not set a position leave it at 0, and the
        // skip loop below does not run.
        _currentSequence = 0;
        if (_ediWriterStack.size() != 0)
        {
            se = _ediWriterStack.peek();

            char currentDelim = 0;
            String sequenceId = elemNode.getSequenceId();
            if (sequenceId == null)
            {
                // A node with no sequence id only adds a status item; no delimiter filling and no
                // push happen.
                StatusItemImpl re = _results.addItem(2, 608);
                re.addNode(elemNode);
                return;
            }

            // Need different handing based on our branch
            switch (se._type)
            {
            case EdiRepRuntimeImpl.TYPE_SEGMENT:
                thisType = handleStartElementForSegment(elemNode, localName);
                break;

            case EdiRepRuntimeImpl.TYPE_ELEM:
                thisType = handleStartElementForElem(elemNode);
                break;

            case EdiRepRuntimeImpl.TYPE_SUBELEM:
                thisType = handleStartElementForSubElem(elemNode);
                break;

            default:
                thisType = handleStartElementForOtherTypes(se._type, elemNode);
                if (thisType == 0)
                {
                    Util.impossible("Unexpected type: " + se._type);
                }
                break;
            }

            // Make sure we write the correct delims for any parent children
            // types that are being skipped over to get to being able to write
            // the final children type, for example, if moving from
            // Elem to Subelem, we have to write the correct elem delimiter
            // for the Elems that are being skipped over
            if (thisType != 0)
            {
                // The delimiter that separates children of this type; for example a child element
                // uses _elemDelim.
                currentDelim = getDelimiterForType(thisType);
            }

            if (_log.isDebugEnabled())
            {
                _log.debug("Actual seq: " + _currentSequence
                    + " Expected seq: " + se._childExpectedSequence);
            }

            // here we need to write all the delimiters for any elem or subelem
            // that are being skipped here
            while (_currentSequence > se._childExpectedSequence)
            {
                if (_log.isDebugEnabled())
                {
                    _log.debug("Writing delim for skipped elem/subelem: "
                        + Character.toString(currentDelim));
                }
                // If HL02 is skipped before HL03, write out the parent
                // HL number for it
                if (_currentHlStackElem != null
                    && localName.equals(EdiRepNode.EDI_HL03_QUALIFIER)
                    && se._childExpectedSequence == 2
                    && _currentHlStackElem._hlParent > 0)
                {
                    write(Integer.toString(_currentHlStackElem._hlParent));
                }
                handleStartSkippedElem(currentDelim, thisType,
                    se._childExpectedSequence);
                se._childExpectedSequence++;
            }
            // A repetition fills the same position again, so the expected sequence only moves on
            // for a new position.
            if (!isRepeating)
            {
                se._childExpectedSequence++;
            }
        }
        else
        {
            // At top level only segments are handled. UNA is written once first, then the segment
            // tag with its element delimiter pending, and calculateCounts updates the envelope
            // counters. Other top-level elements, such as loops, push nothing.
            if (_repNode.isSegment(localName, getCurrentElem()))
            {
                handleInterchangeStart();
                thisType = EdiRepRuntimeImpl.TYPE_SEGMENT;
                write(nodeNameToSegmentName(localName));
                _deferredChar = _elemDelim;
                calculateCounts(localName);
            }
        }

        if (thisType != 0)
        {
            // Push stack
            se = new EdiWriter.StackElem();
            se._type = thisType;
            //
            // ------>>>>> Always 1 <<<<<<<<------
            //
            // This is tricky, you think this should be the sequence id, but
            // think about what happens in the case of Edifact sub-elems.
            // The first sub-elem for each element IS the first sub-element
            // so we always check for 1 here, NOT the sequence, even though
            // obviously the sequence is higher the second time, if we check
            // it, we'll write one too many delimiters
            se._childExpectedSequence = 1;

            // Each pushed entry is popped in endElement when the same element ends, except where
            // the element is a loop.
            _ediWriterStack.push(se);

            if (_log.isDebugEnabled())
            {
                _log.debug("Push: " + se + " Name: " + localName);
            }
        }

        if (_autoGenerate)
        {
            if (_ediX12)
            {
                // Each HL loop takes the next sequence number and uses the enclosing HL loop's
                // number as its parent. For example, loop A gets 1 with parent 0, nested loop B
                // gets 2 with parent 1, and after B ends a sibling C inside A gets 3 with parent
                // 1.
                if (elemNode.getName().equals("Loop-HL"))
                {
                    HlStackElem hlSe = new HlStackElem();

                    if (_ediWriterHlStack.size() > 0)
                    {
                        HlStackElem lookHlSe = _ediWriterHlStack.peek();
                        hlSe._hlParent = lookHlSe._hlSequence;
                    }

                    hlSe._hlSequence = ++_currentHlSequence;
                    _currentHlStackElem = hlSe;
                    _ediWriterHlStack.push(hlSe);

                    if (_log.isDebugEnabled())
                    {
                        _log.debug("Push: " + se + " Name: " + localName);
                    }
                }
                else if (_maybeEndHl)
                {
                    // This means we're out of a HL sequence
                    _maybeEndHl = false;
                    _currentHlSequence = 0;
                }
            }
        }

        // Cleared for each element so endElement can tell whether characters produced output
        // before it fills in envelope or HL values.
        _dataWritten = false;
    }

    /**
     * Default writes exactly one delimiter for each skipped position; overrides also receive the
     * child type and the position being skipped.
     */
    protected void handleStartSkippedElem(char currentDelim, int thisType, int _expectedSequence)
        throws SAXException
    {
        write(currentDelim);
    }

    /**
     * Hook for mapping element names to segment tags; here the name is written unchanged.
     */
    protected String nodeNameToSegmentName(String nodeName)
    {
        return nodeName;
    }

    /**
     * Returns 0 for any type other than segment, element or sub-element.
     */
    protected char getDelimiterForType(int type)
    {
        switch (type)
        {
        case EdiRepRuntimeImpl.TYPE_SEGMENT:
            return _segmentDelim;

        case EdiRepRuntimeImpl.TYPE_ELEM:
            return _elemDelim;

        case EdiRepRuntimeImpl.TYPE_SUBELEM:
            return _subElemDelim;

        default:
            return 0;
        }
    }

    /**
     * The element's position comes from the representation's element numbering of its sequence id.
     * An X12 group sequence with element reference 1251 starts date-time period mode and clears
     * any values collected before.
     */
    protected int handleStartElementForSegment(RuntimeElemNode elemNode,
        String localName)
    {
        _currentSequence = _repNode.getElemSequence(elemNode.getSequenceId());
        if (_ediX12 && elemNode.getGroupType() == ElemNode.GROUP_SEQUENCE)
        {

            String elemRef = elemNode.getEdiElemRef();
            if (elemRef != null && elemRef.equals("1251")) // Date time period
                                                           // qual
            {
                _x12InDateTimePeriodSequence = true;
                _x12DateTimeDate = null;
                _x12DateTimeEndDate = null;
                _x12DateTimeString = null;
            }
        }
        return EdiRepRuntimeImpl.TYPE_ELEM;
    }

    /**
     * Same as the segment case one level down: the position uses sub-element numbering, and the
     * child type is sub-element.
     */
    protected int handleStartElementForElem(RuntimeElemNode elemNode)
    {
        _currentSequence = _repNode.getSubElemSequence(elemNode.getSequenceId());
        if (_ediX12 && elemNode.getGroupType() == ElemNode.GROUP_SEQUENCE)
        {
            String elemRef = elemNode.getEdiElemRef();
            if (elemRef != null && elemRef.equals("1251")) // Date time period
                                                           // qual
            {
                _x12InDateTimePeriodSequence = true;
                _x12DateTimeDate = null;
                _x12DateTimeEndDate = null;
                _x12DateTimeString = null;
            }
        }
        return EdiRepRuntimeImpl.TYPE_SUBELEM;
    }

    /**
     * Returning 0 means no stack entry is pushed and no skipped delimiters are filled for this
     * level.
     */
    protected int handleStartElementForSubElem(RuntimeElemNode elemNode)
    {
        return 0;
    }

    protected int handleStartElementForOtherTypes(int type, RuntimeElemNode elemNode)
    {
        return 0;
    }

    /**
     * Called only when a delimiter is pending. An array element repeats when its name equals the
     * previous sibling's name, or when its last child's name does, as when a composite was the
     * last thing written. For example, two consecutive array elements with the same name are
     * joined by the repetition delimiter instead of the element delimiter.
     */
    protected boolean checkIfRepeating(String localName, RuntimeElemNode elemNode)
    {
        // If we have the same property repeated, we need to use the repetition
        // character, not output the element delimiter
        // Non repeating elements are not deferred, if there is no child
        if (!elemNode.isArray())
        {
            return false;
        }

        // Only element and sub-element delimiters can turn into repetitions; a pending
        // segment-level value is left alone.
        if (_deferredChar != _elemDelim && _deferredChar != _subElemDelim)
        {
            return false;
        }

        if (StringUtils.equals(localName, _previousElem))
        {
            _deferredChar = _repetitionDelim;
            return true;
        }

        if (elemNode.getChildCount() > 0)
        {
            RuntimeElemNode childNode = (RuntimeElemNode)elemNode
                .getChildAt(elemNode.getChildCount() - 1);
            if (StringUtils.equals(childNode.getLocalName(),
                _previousElem))
            {
                _deferredChar = _repetitionDelim;
                return true;
            }
        }

        return false;
    }

    /**
     * Hook for subclasses; returning true makes startElement drop the pending delimiter.
     */
    protected boolean isNondelimitedField()
    {
        return false;
    }

    /**
     * Runs from endElement for elements directly inside an envelope segment, and only when
     * auto-generating and nothing was written for the element. The value written depends on which
     * envelope segment is open and whether _currentSequence matches one of its configured
     * positions.
     */
    protected void handleEnvelopeCounts()
        throws SAXException
    {

        if (!_autoGenerate || _dataWritten)
        {
            return;
        }

        switch (_inSpecialSegment)
        {
        case IN_INTERCHANGE_START:
            // The repetition delimiter is written as the element's value only when it is set to a
            // nonzero char.
            if (_currentSequence == _repNode.getRepetitionInterchangeElement())
            {
                if (_repetitionDelim > 0)
                {
                    write(_repetitionDelim);
                    _dataWritten = true;
                }
            }

            if (_currentSequence == _repNode.getInterchangeStartControlElement())
            {
                write(_repNode.formatInterchangeControl(_interchangeControl));
                _dataWritten = true;
            }

            if (_currentSequence == _repNode.getSubElemInterchangeElement())
            {
                write(_subElemDelim);
                _dataWritten = true;
            }
            break;

        case IN_INTERCHANGE_END:
            if (_currentSequence == _repNode.getInterchangeCountElement())
            {
                switch (_repNode.getEdiType())
                {
                // EDIFACT falls through to the group count unless no groups were written. For
                // example, an interchange holding three messages and no groups writes 3
                // transactions.
                case EdiRepNode.EDI_EDIFACT:
                    if (_groupCount <= 0)
                    {
                        write(Integer.toString(_transactionCount));
                        break;
                    }
                    // Else use the group count below
                default:
                    write(Integer.toString(_groupCount));
                    break;
                }
            }
            if (_currentSequence == _repNode.getInterchangeEndControlElement())
            {
                write(_repNode.formatInterchangeControl(_interchangeControl));
            }
            break;

        case IN_GROUP_START:
            if (_currentSequence == _repNode.getGroupStartControlElement())
            {
                write(Long.toString(_groupControl));
            }
            break;

        case IN_GROUP_END:
            // Group Edifact count is the same as transactions
            if (_currentSequence == _repNode.getGroupCountElement())
            {
                write(Integer.toString(_transactionCount));
            }
            if (_currentSequence == _repNode.getGroupEndControlElement())
            {
                write(Long.toString(_groupControl));
            }
            break;

        case IN_TRANSACTION_START:
            if (_currentSequence == _repNode.getSetStartControlElement())
            {
                switch (_repNode.getEdiType())
                {
                // The formatted reference is stored only once per transaction, before later
                // changes to _transactionControl, so the end segment can repeat it.
                case EdiRepNode.EDI_EDIFACT:
                    // This needs to happen here because it gets the early
                    // value and the var gets changed later
                    if (_ediMsgRef == null)
                    {
                        _ediMsgRef = _repNode.formatSetControl(_transactionControl);
                    }
                    break;

                default:
                    break;
                }
                write(_repNode.formatSetControl(_transactionControl));
            }
            break;

        case IN_TRANSACTION_END:
            // The count covers the start and end segments too: the start sets 1, each body segment
            // adds 1 and the end adds 1. So a start, two body segments and an end give 4.
            if (_currentSequence == _repNode.getSetCountElement())
            {
                // Segment count is the total count for the transaction
                write(Integer.toString(_segmentCount));
            }
            if (_currentSequence == _repNode.getSetEndControlElement())
            {
                switch (_repNode.getEdiType())
                {
                // For EDIFACT the end reference repeats the stored start value, or nothing if none
                // was stored.
                case EdiRepNode.EDI_EDIFACT:
                    // Edifact the msgReference is the same as the start
                    // control number
                    write(_ediMsgRef != null ? _ediMsgRef : "");
                    break;

                default:
                    write(_repNode.formatSetControl(_transactionControl));
                    break;
                }
            }
            break;
        }
    }

    /**
     * Unwinds what startElement did for this element: fills in envelope, padding and HL values,
     * writes collected date-time values, pops the stack and leaves the next delimiter pending.
     * super.endElement always runs last, except on the early returns for a shown root or an
     * unfinished date-time period group.
     */
    public void endElement(String uri, String localName, String qName)
        throws SAXException
    {
        if (MapOutputContentHandler.isShowRoot(_stack, localName))
        {
            return;
        }

        // Only output the data if it isn't ignored
        if (_ignorePartCount <= 0 || _ignorePartCount-- <= 0)
        {
            if (_ignoreCount == 0)
            {
                if (_inSpecialSegment > 0)
                {
                    RuntimeElemNode elemNode = getCurrentElem();

                    // Only do the stuff below for the elements of
                    // special segments
                    if (isSpecialSegmentElem(elemNode))
                    {
                        EdiWriter.StackElem se = _ediWriterStack.peek();

                        // The top entry is of element type exactly when the element that is ending
                        // is a direct child of the segment, which is where envelope values belong.
                        if (se._type == EdiRepRuntimeImpl.TYPE_ELEM)
                        {
                            handleEnvelopeCounts();
                        }

                        // Fixed-size interchange start elements with no data are padded to their
                        // exact length; for example, min and max size 10 produce 10 blanks.
                        if (!_dataWritten && _inSpecialSegment == IN_INTERCHANGE_START
                            && elemNode.getMinSize() == elemNode.getMaxSize()
                            && elemNode.getMinSize() > 0)
                        {
                            // Fixed size elements with no data are filled
                            // with blanks
                            char[] pad = new char[elemNode.getMinSize()];
                            Arrays.fill(pad, ISA_PADDING_CHAR);
                            write(new String(pad));
                        }
                    }
                }

                // Empty X12 HL01 and HL02 elements get the numbers assigned when the HL loop
                // started; HL02 is left empty for a top-level loop whose parent is 0.
                if (_ediX12 && !_dataWritten && _currentHlStackElem != null)
                {
                    RuntimeElemNode elemNode = getCurrentElem();
                    if (elemNode.getName().equals(EdiRepNode.EDI_HL01_SEQUENCE))
                    {
                        write(Integer.toString(_currentHlStackElem._hlSequence));
                    }
                    else if (elemNode.getName().equals(EdiRepNode.EDI_HL02_PARENT)
                        && _currentHlStackElem._hlParent > 0)
                    {
                        write(Integer.toString(_currentHlStackElem._hlParent));
                    }
                }

                // Ends of the period's children go straight to the base filter. When the group
                // sequence itself ends, a String value is written as it is; otherwise the start
                // date and an optional end date joined by '-' are converted with the stored
                // qualifier.
                if (_x12InDateTimePeriodSequence)
                {
                    RuntimeElemNode elemNode = getCurrentElem();
                    if (elemNode.getGroupType() != ElemNode.GROUP_SEQUENCE)
                    {
                        super.endElement(uri, localName, qName);
                        return;
                    }
                    _x12InDateTimePeriodSequence = false;
                    if (_x12DateTimeString != null)
                    {
                        // This is for string, which doesn't need any
                        // conversion
                        write(_x12DateTimeString);
                    }
                    else
                    {
                        if (_x12DateTimeDate != null)
                        {
                            char[] dateChar = _x12DateTimeDate.toCharArray();
                            convertAndWriteDate(dateChar, 0, dateChar.length, _x12DateTimeDateElem,
                                _x12DateTimeQual);
                        }
                        if (_x12DateTimeEndDate != null)
                        {
                            write('-');
                            char[] dateChar = _x12DateTimeEndDate.toCharArray();
                            convertAndWriteDate(dateChar, 0, dateChar.length,
                                _x12DateTimeEndDateElem,
                                _x12DateTimeQual);
                        }
                    }
                }

                if (_autoGenerate && _ediX12)
                {
                    if (_currentHlStackElem != null)
                    {
                        RuntimeElemNode elemNode = getCurrentElem();
                        if (elemNode.getName().equals("Loop-HL"))
                        {
                            // Leaving an HL loop
                            _currentHlStackElem = _ediWriterHlStack.pop();
                            if (_ediWriterHlStack.size() == 0)
                            {
                                _maybeEndHl = true;
                            }
                        }
                    }
                }

                // Loop elements are skipped here because the segment entry they contain stays open
                // for the rest of that segment's elements.
                if (_ediWriterStack.size() != 0 && !_repNode.isLoop(localName))
                {
                    EdiWriter.StackElem se = _ediWriterStack.pop();
                    if (_log.isDebugEnabled())
                    {
                        _log.debug("Pop: " + se + " Name: " + localName);
                    }

                    // This gets re-set to the correct value for the subelement
                    // only
                    _deferredChar = 0;

                    // Issue delimiter, save the delimiter to be emitted if this
                    // is repeating and we don't end the child types
                    switch (se._type)
                    {
                    case EdiRepRuntimeImpl.TYPE_SEGMENT:
                        handleEndElementforSegment();
                        break;

                    case EdiRepRuntimeImpl.TYPE_ELEM:
                        handleEndElementforElem();
                        break;

                    case EdiRepRuntimeImpl.TYPE_SUBELEM:
                        handleEndElementforSubElem();
                        break;

                    default:
                        boolean bOthersHandled = handleEndElementOtherTypes(se._type);
                        if (!bOthersHandled)
                        {
                            Util.impossible("Unexpected type: " + se._type);
                            break;
                        }
                    }
                }
            }
        }
        super.endElement(uri, localName, qName);
    }

    /**
     * Writes the terminator, leaves envelope-segment mode and clears _previousElem, so repetition
     * detection never joins elements across segments.
     */
    protected boolean handleEndElementforSegment()
        throws SAXException
    {
        write(_segmentDelim);
        _inSpecialSegment = 0;
        if (_segmentNewline)
        {
            write('\n');
        }
        // reset previous elem after complete this segment
        _previousElem = null;
        return true;
    }

    /**
     * The element delimiter waits until another element starts, so a segment's trailing empty
     * elements produce no delimiters.
     */
    protected boolean handleEndElementforElem()
    {
        _deferredChar = _elemDelim;
        return true;
    }

    /**
     * While an EDIFACT date waits for its qualifier no delimiter is deferred, because characters
     * writes the sub-element delimiter itself between the date and the qualifier.
     */
    protected boolean handleEndElementforSubElem()
    {
        if (!_waitingForEdifactQual)
        {
            _deferredChar = _subElemDelim;
        }
        return true;
    }

    /**
     * Returning false makes endElement report the unknown type as impossible.
     */
    protected boolean handleEndElementOtherTypes(int type)
    {
        return false;
    }

    /**
     * Classifies each top-level segment and updates the counters in order. Interchange start reads
     * a new control number and resets group values. Group start computes its control number as
     * interchange times 100 plus groups done, for example interchange 42 and one finished group
     * give 4201. Set start increments the transaction control number and starts the segment count
     * at 1, and set and group ends increment their counts. Every other segment only adds to the
     * segment count.
     */
    protected void calculateCounts(String segment)
    {
        _inSpecialSegment = 0;

        if (_repNode.isInterchangeStartSegment(segment))
        {
            _interchangeControl = getInterchangeControl();
            // Reset these counts
            _groupControl = 0;
            _groupCount = 0;
            _inSpecialSegment = IN_INTERCHANGE_START;
        }
        else if (_repNode.isGroupStartSegment(segment))
        {
            _groupControl = (_interchangeControl * 100) + _groupCount;
            // Reset these counts
            _transactionControl = 0;
            _transactionCount = 0;
            _inSpecialSegment = IN_GROUP_START;
        }
        else if (_repNode.isSetStartSegment(segment))
        {

            // This is the value that is used inside the transaction
            // subsequently
            _ediMsgRef = null;
            _transactionControl++;
            _segmentCount = 1;
            _inSpecialSegment = IN_TRANSACTION_START;
        }
        else if (_repNode.isSetEndSegment(segment))
        {
            _segmentCount++;
            _transactionCount++;
            _inSpecialSegment = IN_TRANSACTION_END;
        }
        else if (_repNode.isGroupEndSegment(segment))
        {
            _groupCount++;
            _inSpecialSegment = IN_GROUP_END;
        }
        else if (_repNode.isInterchangeEndSegment(segment))
        {
            _inSpecialSegment = IN_INTERCHANGE_END;
        }
        else
        {
            _segmentCount++;
        }
    }

    private void handleInterchangeStart()
        throws SAXException
    {

        // UNA is written at most once for each writer, ahead of the first segment; X12 writes
        // nothing here.
        if (_bInterchangeStartDone)
        {
            return;
        }

        _bInterchangeStartDone = true;
        switch (_repNode.getEdiType())
        {
        case EdiRepNode.EDI_EDIFACT:

            // Edifact uses this odd delimiter advice thing
            if (_repNode.isEdifactIncludeUna())
            {
                // Built from the representation's raw delimiter values, with a space in the
                // release position when there is none. The space after it fills the reserved
                // position before the segment terminator.
                String svcStringAdvice = "UNA"
                    + _repNode.getSubElemDelim() + _repNode.getElemDelim()
                    + _repNode.getDecimalChar()
                    + (_repNode.getReleaseChar() != null ? _repNode.getReleaseChar() : " ")
                    + " " + _repNode.getSegmentDelim();
                if (_segmentNewline)
                {
                    svcStringAdvice += '\n';
                }
                write(svcStringAdvice);
            }
            break;

        default:
            return;
        }
    }

    /**
     * Fills the shared converter context, and the converter places its output in the date
     * converter's buffer and returns its length. Nothing is written when that length is 0 or less.
     */
    protected void convertAndWriteDate(char[] ch, int start, int len,
        RuntimeElemNode elemNode,
        String qual)
        throws SAXException
    {

        _ediConverterContext._chars = ch;
        _ediConverterContext._start = start;
        _ediConverterContext._length = len;
        _ediConverterContext._elemNode = elemNode;
        _ediConverterContext._ediType = _repNode.getEdiType();
        _ediConverterContext._qualifier = qual;

        int outlen = _ediConverter.convert(_ediConverterContext);
        if (outlen > 0)
        {
            write(_dfConverter.getOutputBuffer(), 0, outlen);
        }
    }

    /**
     * True only for element-level nodes whose parent is a segment; sub-elements of a composite do
     * not count.
     */
    protected boolean isSpecialSegmentElem(RuntimeElemNode elemNode)
    {
        RuntimeElemNode parentElem = (RuntimeElemNode)elemNode
            .getParentBaseNode();
        if (parentElem.getEdiElemType() == ElemNode.EDI_ELEM_SEGMENT)
        {
            return true;
        }
        return false;
    }

    /**
     * Order matters. A pending EDIFACT qualifier is handled first, then X12 date-time period
     * capture, then envelope control numbers are read. After that, plain data is written with
     * escaping, while date-category data is converted.
     */
    public void characters(char[] ch, int start, int len)
        throws SAXException
    {
        try
        {
            // The text after a held EDIFACT date is its qualifier, so the date is converted with
            // it and written as date, sub-element delimiter, qualifier.
            if (_waitingForEdifactQual)
            {
                String qual = new String(ch, start, len);
                convertAndWriteDate(_edifactDateValue, 0, _edifactDateValueLen,
                    _edifactDateElem, qual);
                write(_subElemDelim);
                write(qual);
                _waitingForEdifactQual = false;
                _dataWritten = true;
                return;
            }

            RuntimeElemNode elemNode = getCurrentElem();

            int type = elemNode.getDataType();

            // This needs to go before the type checking since
            // the date type needs to be converted differently
            if (_x12InDateTimePeriodSequence)
            {
                if (elemNode.getName().equals("Date"))
                {
                    _x12DateTimeDate = new String(ch, start, len);
                    _x12DateTimeDateElem = elemNode;
                    return;
                }
                if (elemNode.getName().equals("EndDate"))
                {
                    _x12DateTimeEndDate = new String(ch, start, len);
                    _x12DateTimeEndDateElem = elemNode;
                    return;
                }

                if (elemNode.getName().equals("String"))
                {
                    _x12DateTimeString = new String(ch, start, len);
                    _x12DateTimeStringElem = elemNode;
                }

                // Just skip all the stuff
                return;
            }

            // Special handling for segment fields
            if (_inSpecialSegment > 0
                && isSpecialSegmentElem(elemNode))
            {
                switch (_inSpecialSegment)
                {
                case IN_INTERCHANGE_START:
                    // Find control
                    if (_currentSequence == _repNode.getInterchangeStartControlElement())
                    {
                        try
                        {
                            _interchangeControl = Long.parseLong(new String(
                                ch, start, len));
                        }
                        catch (NumberFormatException e)
                        {
                            // Just use the default
                        }
                    }
                    break;

                case IN_GROUP_START:
                    if (_currentSequence == _repNode.getGroupStartControlElement())
                    {
                        try
                        {
                            _groupControl = Long.parseLong(new String(ch, start,
                                len));
                        }
                        catch (NumberFormatException e)
                        {
                            // Just use the default
                        }
                    }
                    break;

                case IN_TRANSACTION_START:
                    if (_currentSequence == _repNode.getSetStartControlElement())
                    {
                        try
                        {
                            switch (_repNode.getEdiType())
                            {
                            case EdiRepNode.EDI_EDIFACT:
                                _ediMsgRef = new String(ch, start, len);
                                break;

                            default:
                                _transactionControl = Long.parseLong(new String(ch, start,
                                    len));
                                break;
                            }
                        }
                        catch (NumberFormatException e)
                        {
                            // Just use the default
                        }
                    }
                    break;
                }
            }

            // Data outside type category 103 is written with release escaping, and _dataWritten
            // then stops envelope autofill and padding for this element.
            if (!Types.isCategory(103, type))
            {
                // These are done at the end of the element at least
                // right now
                handlePrevSiblingStatus();
                write(ch, start, len);
                _dataWritten = true;
                if (_ediX12)
                {
                    String elemRef = elemNode.getEdiElemRef();
                    // The X12 element reference 1250 value is kept as the qualifier for later date
                    // conversions.
                    if (elemRef != null && elemRef.equals("1250")) // Date time
                                                                   // period
                    {
                        _x12DateTimeQual = new String(ch, start, len);
                    }
                }
                checkSubElimDelim(ch, start, len);
                return;
            }

            switch (_repNode.getEdiType())
            {
            case EdiRepNode.EDI_EDIFACT:
                // This required post processing so it can be written with the
                // proper component qualifier
                if (elemNode.getDataFormat() == ElemNode.DF_DEFAULT)
                {
                    // A date in the default format is copied into the fixed buffer and held until
                    // the next characters call delivers its qualifier.
                    _waitingForEdifactQual = true;
                    System.arraycopy(ch, start, _edifactDateValue, 0, len);
                    _edifactDateValueLen = len;
                    _edifactDateElem = elemNode;
                }
                else
                {
                    convertAndWriteDate(ch, start, len, elemNode, null);
                    _dataWritten = true;
                }
                break;

            case EdiRepNode.EDI_X12:
                // Inside a date-time period this branch is never reached because of the earlier
                // return, so only standalone X12 dates are converted here.
                if (!_x12InDateTimePeriodSequence)
                {
                    convertAndWriteDate(ch, start, len, elemNode,
                        _x12DateTimeQual);
                }
                _dataWritten = true;
                break;

            default:
                // Any other EDI type adds a status item and writes nothing.
                StatusItemInternal re = _results.addItem(4, 19);
                re.setText(NLS.bind(Messages.EdiWriter_EdiType, Integer.valueOf(_repNode
                    .getEdiType())));
                break;
            }
        }
        catch (NumberFormatException e)
        {
            StatusItemInternal re = _results.addItem(4, 611);
            re.addNode(getCurrentElem());
            re.addDescription("Value", new String(ch, start, len));
        }
    }

    /**
     * At the interchange sub-element position, the first char of the value becomes the sub-element
     * delimiter for all later output and escaping.
     */
    protected void checkSubElimDelim(char[] ch, int start, int len)
    {
        // This is used for the output of the subelem delim for the
        // interchange control segment
        if (_currentSequence == _repNode.getSubElemInterchangeElement())
        {
            _subElemDelim = ch[start];
        }
    }

    /**
     * Empty by default; subclasses can emit output before plain data is written.
     */
    protected void handlePrevSiblingStatus()
        throws SAXException
    {
    }

    /**
     * Whitespace goes through write(char[],...), so it is escaped like any other data.
     */
    public void ignorableWhitespace(char ch[], int start, int length)
        throws SAXException
    {
        if (!_ignoreWhitespace)
        {
            write(ch, start, length);
        }
    }

    /**
     * Writes without escaping; used for tags, delimiters and generated values.
     */
    protected void write(String s)
        throws SAXException
    {
        try
        {
            _output.write(s);
        }
        catch (IOException e)
        {
            throw new SAXException(e);
        }
    }

    protected void write(char ch)
        throws SAXException
    {
        try
        {
            _output.write(ch);
        }
        catch (IOException e)
        {
            throw new SAXException(e);
        }
    }

    /**
     * With a release char set, each char that isReleaseCharacterNeeded accepts is prefixed by it;
     * for example, a value containing the element delimiter gets the release char just before that
     * delimiter. Without one, the chars are written unchanged in a single call.
     */
    private void write(char[] ch, int start, int length)
        throws SAXException
    {
        if (_releaseChar != 0)
        {
            // check each character whether it should be released or not
            for (int i = start; i < start + length; i++)
            {
                if (isReleaseCharacterNeeded(ch[i]))
                {
                    writeSpecialCharacter(ch[i]);
                }
                else
                {
                    write(ch[i]);
                }
            }
        }
        else
        {
            try
            {
                _output.write(ch, start, length);
            }
            catch (IOException e)
            {
                throw new SAXException(e);
            }
        }
    }

    protected void writeSpecialCharacter(char c)
        throws SAXException
    {
        write(_releaseChar);
        write(c);
    }

    /**
     * X12 escapes only the segment, element and sub-element delimiters, while EDIFACT also escapes
     * the release char itself.
     */
    protected boolean isReleaseCharacterNeeded(char c)
    {
        // We should release delimiter
        if (isDelim(c))
        {
            return true;
        }
        // Some EDI types have different rules,
        // In EDI x12, we should not release ReleaseChar itself
        // In EDIFACT, we should release ReleaseChar itself
        switch (_repNode.getEdiType())
        {
        case EdiRepNode.EDI_EDIFACT:
            if (c == _releaseChar)
            {
                return true;
            }
            break;
        }
        return false;
    }

    /**
     * OutputStreamWriter without a charset argument encodes with the platform default charset.
     */
    public void setOutputByteStream(OutputStream outputStream)
    {
        _output = new OutputStreamWriter(outputStream);
    }

    /**
     * A null Writer falls back to a writer over System.out.
     */
    public void setOutputCharStream(Writer w)
    {
        if (w == null)
        {
            _output = new OutputStreamWriter(System.out);
        }
        else
        {
            _output = w;
        }
    }

    public ContentHandler asContentHandler()
        throws IOException
    {
        return this;
    }

    /**
     * Only a StreamResult that holds a Writer is accepted; any other Result type fails the cast.
     */
    public void setResult(Result result)
    {
        // Javax specific code, serialization of XML.

        StreamResult sr = (StreamResult)result;
        if (sr.getWriter() != null)
        {
            setOutputCharStream(sr.getWriter());
        }
        else
        {
            Util.impossible("Only a Writer is supported here");
        }
    }

    /**
     * Always null, since output only goes through a Writer.
     */
    public OutputStream getOutputByteStream()
    {
        // We're not output streams yet
        return null;
    }

    public Writer getOutputCharStream()
    {
        return _output;
    }

    /**
     * Set by handleInterchangeStart so the UNA advice is written once for each writer.
     */
    protected boolean _bInterchangeStartDone = false;
    protected int _groupCount;
    protected int _transactionCount;
    /**
     * Groups, transactions and segments counted so far within the enclosing interchange, group and
     * transaction, reset by calculateCounts.
     */
    protected int _segmentCount;

    /**
     * Values for _inSpecialSegment; 0 means the current segment is not an envelope segment.
     */
    protected static final int IN_INTERCHANGE_START = 1;
    protected static final int IN_INTERCHANGE_END = 2;
    protected static final int IN_GROUP_START = 3;
    protected static final int IN_GROUP_END = 4;
    protected static final int IN_TRANSACTION_START = 5;
    protected static final int IN_TRANSACTION_END = 6;

    protected boolean _ediX12;
    /**
     * Last HL number handed out; reset to 0 once the outermost HL loop is left.
     */
    protected int _currentHlSequence;
    protected HlStackElem _currentHlStackElem;
    /**
     * Set when the HL stack empties; the next non-HL element resets the numbering.
     */
    protected boolean _maybeEndHl;

    protected int _inSpecialSegment; // One of the above

    protected boolean _dataWritten;

    /**
     * One entry per open segment, element or sub-element level, pushed in startElement and popped
     * in endElement.
     */
    protected Stack<EdiWriter.StackElem> _ediWriterStack;
    protected Stack<HlStackElem> _ediWriterHlStack;

    /**
     * Position bookkeeping for one open level, used to fill delimiters for skipped children.
     */
    protected static class StackElem
    {
        // What type of construct we are current inside
        int _type;
        // What is the child sequence number that we expect next
        // (used to skip over unspecified or required children)
        int _childExpectedSequence;

        public String toString()
        {
            return _type + " expected seq: " + _childExpectedSequence;
        }

        public int getType()
        {
            return _type;
        }
    }

    /**
     * Sequence and parent numbers given to one X12 HL loop.
     */
    static class HlStackElem
    {
        int _hlSequence;
        int _hlParent;

        public String toString()
        {
            return "Seq: " + _hlSequence + " parent: " + _hlParent;
        }
    }

    /**
     * Name of the element that last started; compared by checkIfRepeating and cleared at each
     * segment end.
     */
    protected String _previousElem;
    /**
     * True between an EDIFACT default-format date and the characters call carrying its qualifier.
     */
    protected boolean _waitingForEdifactQual;

    // These are the saved items that go into the outut after reading
    // the sub-elem qualifier
    protected char[] _edifactDateValue = new char[100];
    /**
     * Number of chars held in _edifactDateValue.
     */
    protected int _edifactDateValueLen;
    protected RuntimeElemNode _edifactDateElem;

    /**
     * Taken from the X12 element reference 1250 data and passed to every later X12 date
     * conversion.
     */
    protected String _x12DateTimeQual;
    protected String _x12DateTimeDate;
    protected RuntimeElemNode _x12DateTimeDateElem;
    protected String _x12DateTimeEndDate;
    protected RuntimeElemNode _x12DateTimeEndDateElem;
    protected String _x12DateTimeString;
    protected RuntimeElemNode _x12DateTimeStringElem;

    /**
     * True from a group sequence with element reference 1251 until that group ends in endElement.
     */
    protected boolean _x12InDateTimePeriodSequence;

    /**
     * Number of open part elements; while it is positive, endElement skips output handling and
     * decrements it.
     */
    protected int _ignorePartCount;
}
