/*
 * Variant of the validate-report function, named ValidateGroup, that puts a Condition argument
 * ahead of the inherited arguments and reports that data arguments start after it.
 */
package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.transform.func.FuncArgNode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ValidateGroupNode extends ValidateReportNode
{
    private static final Logger _log = LoggerFactory.getLogger(ValidateGroupNode.class);

    public ValidateGroupNode()
    {
        this(null);
    }

    public ValidateGroupNode(BaseTypeNode type)
    {
        super(type);
        setName("ValidateGroup");
        setHelpId("func_validategroup");
        setReturnType(1);
    }

    @Override
    public int needsAttention()
    {
        // Always returns 0, whatever the node's state.
        return 0;
    }

    @Override
    public void addArgs()
    {
        // first arg is the boolean condition we are validating against
        FuncArgNode.createArg(this, "Condition", 1, false, true);

        // Condition is created before the superclass adds its arguments, so it sits at index 0 and
        // the inherited arguments move up by one.
        super.addArgs();
    }

    @Override
    public int getDataArgNumber()
    {
        // The data args are the remaining args
        return 1;
    }
}
