package com.valtano.transform.rep.hl7v2;

import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.rep.edi.EdiRepNode;
import com.valtano.transform.rep.edi.EdiSyntaxParser;
import com.valtano.transform.rep.edi.EdiWriter;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.func.IoRuntime;
import com.valtano.transform.runtime.rep.EdiRepRuntimeImpl;
import com.valtano.transform.runtime.rep.Hl7v2RepRuntimeImpl;
import com.valtano.util.StringUtils;

import org.xml.sax.SAXException;

/**
 * Handles HL7v2 specific formatting
 */
public class Hl7v2Writer extends EdiWriter
{
    /**
     * Node names MSH_1 and MSH_2 are the two MSH fields whose content comes from the configured
     * delimiters rather than from the input.
     */
    private static final String HL7_MSH_SEGMENT = "MSH";
    private static final String HL7_MSH1_FIELD = "MSH_1";
    private static final String HL7_MSH2_FIELD = "MSH_2";

    /**
     * Value of _inSpecialSegment while inside MSH; set only by calculateCounts.
     */
    protected static final int IN_HL7_MSH_SEGMENT = 7;

    protected char _subComponentDelim;
    protected boolean _isNonDelimitedField = false;

    private int _prevComponentId = 1;
    private int _prevSubComponentId = 1;
    protected boolean _isInComponents = false;
    protected boolean _isInSubcomponents = false;
    protected String _previousFieldName;
    private int _subComponentDepth;
    private int _subComponentSequenceId;

    /**
     * The EDI base writer is driven through DelegateEdiRepRuntimeImpl, so the HL7v2 delimiters
     * appear under their EDI names. The sub-component delimiter has no EDI counterpart in the base
     * constructor and is validated separately here.
     */
    public Hl7v2Writer(Hl7v2RepRuntimeImpl repRuntime, IoRuntime runtime,
            MapExecutionContextInternal ec, RuntimeElemNode rootElem)
    {
        super(ec.getExecutionStatusInternal(), new DelegateEdiRepRuntimeImpl(
                repRuntime, rootElem), runtime, ec, null, rootElem);

        // Validate the sub-component delimiter
        _subComponentDelim = EdiSyntaxParser.checkDelim(
                ec.getExecutionStatusInternal(),
                repRuntime.getSubComponentDelim(), "Sub-component", null);
    }

    /**
     * Presents the HL7v2 runtime settings as an EDI runtime
     */
    private static class DelegateEdiRepRuntimeImpl extends EdiRepRuntimeImpl
    {
        RuntimeElemNode _rootElem;

        /**
         * Field delimiter maps to the element delimiter, component to sub-element, and escape
         * character to release character.
         */
        public DelegateEdiRepRuntimeImpl(Hl7v2RepRuntimeImpl repRuntime,
                RuntimeElemNode rootElem)
        {
            super(repRuntime.findType(NodeTypeNumbers.REP_RUNTIME_EDI));
            setEncoding(repRuntime.getEncoding());
            setEdiType(EdiRepNode.EDI_HL7V2);
            setElemDelim(repRuntime.getFieldDelim());
            setSubElemDelim(repRuntime.getComponentDelim());
            setSubComponentDelim(repRuntime.getSubComponentDelim());
            setRepetitionDelim(repRuntime.getRepetitionDelim());
            setReleaseChar(repRuntime.getEscapeChar());
            setTrimInput(true);

            _rootElem = rootElem;
        }

        /**
         * The root is never a segment. A name of the form Segment_n is checked
         * as the plain segment name.
         */
        @Override
        public boolean isSegment(String name, RuntimeElemNode currentElemNode)
        {
            // Checked before any name lookup, so a root named like a segment still reports false.
            if (currentElemNode.isRoot())
                return false;  

            if (super.isSegment(name))
                return true;

            // indexOf > 0 leaves names with a leading underscore alone. For example "PID_2" is
            // checked as "PID".
            if ((name.indexOf("_") > 0))
                // Segment_n
                return super.isSegment(Segment.nodeNameToSegmentName(name));

            return false;
        }
    }

    @Override
    protected String nodeNameToSegmentName(String nodeName)
    {
        return Segment.nodeNameToSegmentName(nodeName);
    }

    /**
     * Hand processing of unique actions of anomalous segments like MSH
     */
    @Override
    protected boolean isSpecialSegmentElem(RuntimeElemNode elemNode)
    {
        // Don't check _inSpecialSegment, fields within MSH start off with
        // MSH segment
        EdiWriter.StackElem se = _ediWriterStack.peek();
        if (se.getType() != EdiRepRuntimeImpl.TYPE_ELEM)
            return false;
        
        // Only these two MSH fields get special handling; all other MSH fields go through normal
        // processing.
        if (elemNode.getName().equals(HL7_MSH1_FIELD) ||
            elemNode.getName().equals(HL7_MSH2_FIELD))
        {
            return true;
        }

        return false;
    }

    /**
     * Handles characters.
     */
    @Override
    public void characters(char[] ch, int start, int len) throws SAXException
    {
        RuntimeElemNode elemNode = getCurrentElem();
        // For MSH_1 and MSH_2 the element text in ch is ignored and writeMshFields writes the
        // delimiters instead. _dataWritten stops handleEnvelopeCounts from writing them a second
        // time.
        if ((_inSpecialSegment > 0) && isSpecialSegmentElem(elemNode))
        {
            switch (_inSpecialSegment)
            {
            case IN_HL7_MSH_SEGMENT:
                _dataWritten = writeMshFields();
                return;
            default:
                break;
            }
            // Fall through and do the regular processing if we did not find the
            // content
        }

        // Default processing
        super.characters(ch, start, len);
    }

    @Override
    protected void handlePrevSiblingStatus() throws SAXException
    {

        // We are looking at the siblings as we go through based on the
        // previous sibling we wrote.
        // EDI does not tell us about the previous sibling when we are in the
        // child, so we store the info about the sibling to use to process
        // the child.

        int currSequenceId = getSequenceId(getCurrentElem());

        // Default
        char delimiter;
        int prevSequenceId = 1;

        // Checked before _isInComponents because both flags are true inside a sub-component.
        if (_isInSubcomponents)
        {
            // Walks up _subComponentDepth parents to reach the component holding this
            // sub-component. It then writes component delimiters for any skipped components before
            // writing sub-component delimiters.
            delimiter = _subComponentDelim;
            // Get us up to the toplevel component.
            RuntimeElemNode elemNode = getCurrentElem();
            for (int i = 0; i < _subComponentDepth; i++)
            {
                elemNode = (RuntimeElemNode)elemNode.getParentBaseNode();
            }
            // Now we have the component that the subcomponent appears at the
            // top level
            int componentSeqId = getSequenceId(elemNode);
            // We switch to the component delimiter as we stream out the proper
            // number of delimiters to get us to the
            // proper component
            while (_prevComponentId < componentSeqId)
            {
                write(_subElemDelim);
                _prevComponentId++;
            }

            // prevSequenceId is the subcomponent in the new component we might
            // be going into
            prevSequenceId = _prevSubComponentId;
            _prevComponentId = componentSeqId;
            _prevSubComponentId = currSequenceId;
        }
        else if (_isInComponents)
        {
            // Example: previous component 1 and current component 4 writes three component
            // delimiters.
            delimiter = _subElemDelim;
            prevSequenceId = _prevComponentId;
            _prevComponentId = currSequenceId;
            _prevSubComponentId = 1;
        }
        else
        {
            // Don't change the defaults, simply set the prev ones to the
            // defaults. This is because if we have
            // fields/components etc that are not written to the file but still
            // present in the XML definition, we have to
            // keep moving along (and they appear to be present at the appropriate
            // place in the XML definition but not in
            // the file)
            _prevComponentId = 1;
            // Field-level elements write no delimiter here, and every new field starts counting
            // components and sub-components from 1.
            _prevSubComponentId = 1;
            prevSequenceId = 1;
            return;
        }

        while (prevSequenceId < currSequenceId)
        {
            write(delimiter);
            prevSequenceId++;
        }

        prevSequenceId = currSequenceId;
    }

    @Override
    protected boolean isNondelimitedField()
    {
        // True only inside MSH until MSH_2 has been written, because writeMshFields clears the
        // flag.
        if ((_inSpecialSegment == IN_HL7_MSH_SEGMENT) && (_isNonDelimitedField))
            return true;

        return false;
    }

    /**
     * Called at the start of every field, so component state never carries over from one field to
     * the next.
     */
    private void resetSubtypeProperties()
    {
        _isInComponents = false;
        _isInSubcomponents = false;
        _prevComponentId = 1;
        _prevSubComponentId = 1;
        _subComponentDepth = 1;
        _subComponentSequenceId = 0;
    }

    @Override
    protected void calculateCounts(String segment)
    {
        // Only MSH switches to special handling; other segment names leave the state unchanged.
        if (segment.equals(HL7_MSH_SEGMENT))
        {
            // MSH (Segment header) is special in that its fields do not
            // have the normal field delimiters, so we have to make
            // sure they don't get written out.
            _isNonDelimitedField = true;
            _inSpecialSegment = IN_HL7_MSH_SEGMENT;
        }
    }
    
    /**
     * Also treats the sub-component delimiter as a delimiter.
     */
    @Override
    protected boolean isDelim(char c)
    {     
        if (c == _subComponentDelim)
            return true;

        return super.isDelim(c);
    }   

    /**
     * If the name of this field is the same as the previous, make it a repeating field.
     */
    @Override
    protected boolean checkIfRepeating(String localName, RuntimeElemNode elemNode)
    {
        // A field with the same name as the one just started replaces the pending field delimiter
        // with the repetition delimiter. Two OBX_5 fields therefore come out as one field with two
        // repetitions.
        if (StringUtils.equals(localName, _previousFieldName)
                && (_deferredChar == _elemDelim))
        {
            _deferredChar = _repetitionDelim;
            return true;
        }

        return false;
    }

    // Starts a new field: reset the component state and remember the field
    // name for repetition checks
    @Override
    protected int handleStartElementForSegment(RuntimeElemNode elemNode, String localName)
    {
        // Resets the component state before remembering the name that checkIfRepeating compares
        // against.
        _currentSequence = _repNode.getElemSequence(elemNode.getSequenceId());
        resetSubtypeProperties();
        _previousFieldName = localName;
        return EdiRepRuntimeImpl.TYPE_ELEM;
    }

    @Override
    protected int handleStartElementForElem(RuntimeElemNode elemNode)
    {
        _currentSequence =  _repNode.getSubElemSequence(elemNode.getSequenceId());
        // This is the first component for this field, so reset
        _isInComponents = true;
        // Entering a new component leaves sub-component mode and restarts nesting detection.
        _isInSubcomponents = false;
        _subComponentSequenceId =0; 
        return EdiRepRuntimeImpl.TYPE_SUBELEM;
    }

    private int getSequenceId(RuntimeElemNode elemNode)
    {
        String sequenceId = elemNode.getSequenceId();
        if (sequenceId == null)
        {
            return 0;
        }
        // A non-numeric id throws NumberFormatException.
        return Integer.valueOf(sequenceId);
    }

    @Override
    protected int handleStartElementForSubElem(RuntimeElemNode elemNode)
    {
        _currentSequence = getSequenceId(elemNode);
        _isInSubcomponents = true;

        _subComponentSequenceId = _currentSequence;
        // Depth 1 means the sub-component is a direct child of the component.
        _subComponentDepth = 1;
        return EdiRepRuntimeImpl.TYPE_SUBCOMPONENT;
    }

    // Handles nested sub-components
    @Override
    protected int handleStartElementForOtherTypes(int type, RuntimeElemNode elemNode)
    {
        switch (type)
        {
        case EdiRepRuntimeImpl.TYPE_SUBCOMPONENT:
            _currentSequence = getSequenceId(elemNode);
            _isInSubcomponents = true;
            // A sequence that does not increase means we went one level
            // deeper below the component
            if (_subComponentSequenceId >= _currentSequence)
            {
                _subComponentDepth++;
            }
            _subComponentSequenceId = _currentSequence;
            return EdiRepRuntimeImpl.TYPE_SUBCOMPONENT;
        default:
            return 0;
        }
    }

    /**
     * Clears the deferred delimiter at the end of a component.
     */
    @Override
    protected boolean handleEndElementforSubElem()
    {
        _deferredChar = '\0';
        return true;
    }

    @Override
    protected boolean handleEndElementOtherTypes(int type)
    {
        switch (type)
        {
        case EdiRepRuntimeImpl.TYPE_SUBCOMPONENT:
            if (_repNode.getEdiType() == EdiRepNode.EDI_HL7V2)
                return true;

            break;
        default:
            break;
        }

        return false;
    }

    @Override
    protected void handleEnvelopeCounts() throws SAXException
    {
        // Skips if characters() already wrote the MSH field.
        if (_dataWritten)
            return;

        switch (_inSpecialSegment)
        {
        case IN_HL7_MSH_SEGMENT:
            _dataWritten = writeMshFields();
            break;
        default:
            break;
        }
    }

    // Handles writing the top level fields in the specially processed MSH
    // segment
    private boolean writeMshFields() throws SAXException
    {
        RuntimeElemNode elemNode = getCurrentElem();
        // MSH-1 is the field delimiter itself.
        if (elemNode.getName().equals(HL7_MSH1_FIELD))
        {
            write(_repNode.getElemDelim());
            return true;
        }

        if (elemNode.getName().equals(HL7_MSH2_FIELD))
        {
            // The order must be component, repetition, escape, sub-component; with the usual
            // delimiters this writes "^~\&".
            String encodingCharacters = 
                // Sub element delim is component delimiter here (nomenclature and HL7encoding)
                String.valueOf(_repNode.getSubElemDelim())
                + _repNode.getRepetitionDelim()
                + _repNode.getReleaseChar()
                + _repNode.getSubComponentDelim();

            write(encodingCharacters);

            // We have written the encoding chars and the delims, so
            // now reset this
            _isNonDelimitedField = false;
            return true;
        }

        // Any other name returns false, so _dataWritten stays false.
        return false;
    }

    /**
     * Get the delimiter for subcomponents as well
     */
    @Override
    protected char getDelimiterForType(int type)
    {
        switch (type)
        {
        // 6 is the type handleStartElementForSubElem returns.
        case EdiRepRuntimeImpl.TYPE_SUBCOMPONENT:
            return _subComponentDelim;
        default:
            return super.getDelimiterForType(type);
        }
    }

    @Override
    protected boolean isReleaseCharacterNeeded(char c)
    {
        // Adds the repetition delimiter and escape character to the characters the base class
        // already escapes.
        if ((c == _repetitionDelim) || (c == _releaseChar))
            return true;

        return super.isReleaseCharacterNeeded(c);
    }

    /**
     * Writes HL7 escape sequences, for example a field delimiter in data becomes \F\ with \ as the
     * escape character. If two delimiters are equal, the first matching branch decides the letter.
     */
    @Override
    protected void writeSpecialCharacter(char c) throws SAXException
    {        
        // dont release segment delim
        if (c == _segmentDelim)
            return;
        
        write(_releaseChar);
        if (c == _elemDelim)
        {
            write('F');
        }
        else if (c == _subElemDelim)
        {
            write('S');
        }
        else if (c == _subComponentDelim)
        {
            write('T');            
        }
        else if (c == _releaseChar)
        {
            write('E');
        }
        else if (c == _repetitionDelim)
        {
            write('R');
        }
        
        write(_releaseChar);
    }

    @Override
    protected void checkSubElimDelim(char[] ch, int start, int len)
    {
    }

    @Override
    protected void handleStartSkippedElem(char currentDelim, int thisType,
            int _expectedSequence) throws SAXException
    {
        // Only these types write one delimiter per skipped element; other types write nothing
        // here.
        switch (thisType)
        {
        case EdiRepRuntimeImpl.TYPE_SEGMENT:
        case EdiRepRuntimeImpl.TYPE_ELEM:
            write(currentDelim);
            break;
        default:
            break;
        }
    }
}
