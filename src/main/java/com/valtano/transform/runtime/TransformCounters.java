/*
 * Collects runtime statistics as public long counters that callers increment directly, on top of
 * the base counter set. reset zeroes every counter declared here after the base class clears its
 * own. toString renders each counter on its own labelled line, then appends the base class's text.
 * A counter added here needs a line in both methods, or it will survive resets and never be
 * reported.
 */
package com.valtano.transform.runtime;

import com.valtano.base.BaseCounters;

public class TransformCounters extends BaseCounters
{

    public long _elemValidation;

    public long _elemValidationGoodFailure;

    public long _elemValidationGoodSuccess;

    public long _elemReadOnlyMiss;

    // Tree validations
    public long _elemExprValidation;

    public long _elemCreation;

    public long _mapElemCreation;

    public long _structCreation;

    public long _structModification;

    /** Memory allocated for streaming */
    public long _cumStreamingMemory;

    /** Number of characters read/written out in streaming */
    public long _cumStreamingCharacters;

    /** Number of streaming executions */
    public long _streamingExecutions;

    /** Number of IO runtimes installed */
    public long _ioRuntimesInstalled;
    
    /** Number of current editors */
    public long _currentEditors;
    
    /** Number of duplicate rows in db */
    public long _databaseDuplicateRow;

    /**
     * The base counters are cleared first. Then each of the fifteen counters declared here is set
     * back to zero, so right after a reset every line this class contributes to toString shows
     * zero.
     */
    @Override
    public void reset()
    {
        super.reset();

        _elemValidation = 0;
        _elemValidationGoodFailure = 0;
        _elemValidationGoodSuccess = 0;

        _elemReadOnlyMiss = 0;

        _elemExprValidation = 0;

        _elemCreation = 0;
        _mapElemCreation = 0;

        _structCreation = 0;
        _structModification = 0;

        _cumStreamingMemory = 0;
        _cumStreamingCharacters = 0;
        _streamingExecutions = 0;

        _ioRuntimesInstalled = 0;
        _currentEditors = 0;

        _databaseDuplicateRow = 0;
    }

    /**
     * Lines follow a fixed order that differs from declaration order. The two cumulative streaming
     * figures print as toMeg of the value followed by the raw count in parentheses. Every line,
     * including the last of this class, ends in a newline, so the base class's text starts on a
     * line of its own.
     */
    @Override
    public String toString()
    {
        StringBuffer sb = new StringBuffer();

        sb.append("Elem Validation: " + _elemValidation);
        sb.append("\n");

        sb.append("Elem Validation good failure: " + _elemValidationGoodFailure);
        sb.append("\n");

        sb.append("Elem Validation good success: " + _elemValidationGoodSuccess);
        sb.append("\n");

        sb.append("Elem Expr tree validation: " + _elemExprValidation);
        sb.append("\n");

        sb.append("Elem Read only miss: " + _elemReadOnlyMiss);
        sb.append("\n");

        sb.append("Elem creation: " + _elemCreation);
        sb.append("\n");

        sb.append("MapElem creation: " + _mapElemCreation);
        sb.append("\n");

        sb.append("Struct creation: " + _structCreation);
        sb.append("\n");
        sb.append("Struct modification: " + _structModification);
        sb.append("\n");

        sb.append("Current editors: " + _currentEditors);
        sb.append("\n");

        sb.append("IO runtimes installed: " + _ioRuntimesInstalled);
        sb.append("\n");

        sb.append("Database duplicate rows: " + _databaseDuplicateRow);
        sb.append("\n");

        sb.append("Streaming memory: " + toMeg(_cumStreamingMemory) + " (" + _cumStreamingMemory + ")");
        sb.append("\n");
        sb.append("Streaming characters: " + toMeg(_cumStreamingCharacters) + " (" + _cumStreamingCharacters + ")");
        sb.append("\n");
        sb.append("Streaming executions: " + _streamingExecutions);
        sb.append("\n");
        sb.append(super.toString());
        return sb.toString();
    }
}
