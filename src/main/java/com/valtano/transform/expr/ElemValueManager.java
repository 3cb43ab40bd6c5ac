package com.valtano.transform.expr;

import java.util.HashMap;
import java.util.Map;

/**
 * Convienience class for managing the 'recordElemValue' and 'recordElemOffset'
 * functionality. Need to be able to clear the set of recorded values on
 * successive executions of the same element, which is why this is a separate
 * class.
 *
 */
public class ElemValueManager
{
    /**
     * Keys are elem paths. Recording the same path again replaces the earlier object. Nothing in
     * this class removes entries or resets the _recordingAny flags, so once set they stay true.
     */
    protected Map<String, Object> _recordingElemValues = new HashMap<String, Object>(); // key is elem id path, value is ExprNode
    protected Map<String, Object> _recordingElemOffsets = new HashMap<String, Object>();

    // Used to minimize execution overhead - do not have to do the
    // recording lookup if the recording list is empty
    public boolean _recordingAnyValue;

    public boolean _recordingAnyOffset;

    /**
     * Record the ExprNode's data value at the time of its execution during
     * node execution.
     * 
     * @param elemPath -
     *            path of the elem that refers to the expression node used by
     *            recordElemValue.
     * @param elemObject -
     *            the expression node being asked about
     */
    public void recordElemValue(String elemPath, Object elemObject)
    {
        _recordingElemValues.put(elemPath, elemObject);
        // Callers can test this flag and skip the map lookup while nothing has been recorded.
        _recordingAnyValue = true;
    }

    /**
     * Record the ExprNode's data offset within the input stream at the time of
     * its execution during node execution.
     * @param elemPath -
     *            path of the elem that refers to the expression node used by
     *            recordElemOffset.
     * @param elemObject -
     *            the expression node being asked about
     */
    public void recordElemOffset(String elemPath, Object elemObject)
    {
        _recordingElemOffsets.put(elemPath, elemObject);
        _recordingAnyOffset = true;
    }

    /**
     * Return the Expr Node about which recording is being done for the elemPath
     * indicated.
     * @param elemPath
     * @return the recorded object, or null if none
     */
    public Object isRecordingElemValue(String elemPath)
    {
        // Returns the recorded object or null, so a non-null result also serves as the yes answer.
        return _recordingElemValues.get(elemPath);
    }

    public Object isRecordingElemOffset(String elemPath)
    {
        return _recordingElemOffsets.get(elemPath);
    }

    public ElemValueManagerExecutionTime getExecutionTime()
    {
        // Creates a new ElemValueManagerExecutionTime on every call.
        return new ElemValueManagerExecutionTime(this);
    }
}
