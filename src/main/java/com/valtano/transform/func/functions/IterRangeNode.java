/*
 * Defines an index-range loop function that adds start index, end index and end condition
 * arguments to those inherited from IterSeqNode, and exposes their positions through getters.
 */
package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.transform.func.FuncArgNode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The range (for loop) function.
 */
public class IterRangeNode
    extends IterSeqNode
{
    private final static Logger _log = LoggerFactory.getLogger(IterRangeNode.class);

    public static final String ARG_START_INDEX = "Start Index";

    public static final String ARG_END_INDEX = "End Index";

    public static final String ARG_END_CONDITION = "End Condition";

    /**
     * Arg numbers.
     */
    protected int _argStartIndex;

    protected int _argEndIndex;

    protected int _argEndCondition;

    public IterRangeNode()
    {
        this(null);
    }

    public IterRangeNode(BaseTypeNode data)
    {
        super(data);

        // Replaces the name set by the parent constructor.
        setName("IndexRangeLoop");
        setHelpId("func_iterrange");
    }

    public int getArgStartIndex()
    {
        return _argStartIndex;
    }

    public int getArgEndIndex()
    {
        return _argEndIndex;
    }

    public int getArgEndCondition()
    {
        return _argEndCondition;
    }

    /**
     * Called from the IterNodeImpl constructor, so the three positions follow any input map
     * element and come before filter, sort keys and contexts. These fields have no initializers,
     * so the values set here during super construction are kept.
     */
    protected int addSubclassArgs(int argNum)
    {
        FuncArgNode.createArg(this,
                              ARG_START_INDEX,
                              12,
                              false,
                              true);
        _argStartIndex = argNum++;

        FuncArgNode.createArg(this,
                              ARG_END_INDEX,
                              12,
                              false,
                              true);
        _argEndIndex = argNum++;

        FuncArgNode.createArg(this,
                              ARG_END_CONDITION,
                              1,
                              false,
                              true);
        _argEndCondition = argNum++;

        return argNum;
    }
}
