/*
 * Folds a variable list of boolean arguments with and or or, chosen by the _condition string,
 * which is persisted with the node under a versioned tag. No arguments give false, and a single
 * argument's value is returned as is, whatever the condition. With two or more, every argument is
 * evaluated in order and combined into one cumulative value.
 */
package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.ImportExportContext;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.FuncNodeImpl;
import com.valtano.transform.runtime.internal.ExecuteContext;
import com.valtano.util.Util;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Create a node that implements the boolean operations: and, or. This is a
 * variable argument type node.
 */
public class BooleanNode
    extends FuncNodeImpl
{
    private static final Logger _log = LoggerFactory.getLogger(BooleanNode.class);
    
    public static final String CONDITION = "condition"; //$NON-NLS-1$

    public static final String CONDITION_AND = "and"; //$NON-NLS-1$

    public static final String CONDITION_OR = "or"; //$NON-NLS-1$

    protected String _condition;

    private static final int CURRENT_VERSION = 1;

    /**
     * Constructor with no coerce type
     */
    public BooleanNode()
    {
        this(null);
    }

    /**
     * Constructor with coerce type
     */
    public BooleanNode(BaseTypeNode paramType)
    {
        super(paramType);
        setReturnType(1);
        setVarArgType(1);
    }

    public String getCondition()
    {
        return _condition;
    }

    public void setCondition(String s)
    {
        _condition = s;
    }

    public Object execute(int nodeType,
                          ExprNode enclosingNode,
                          ExprNode definingNode,
                          ExecuteContext ec)
    {

        int childCount = enclosingNode.getArgCount(definingNode);

        // Corner cases: no arguments or a single argument
        if (childCount == 0)
            return Boolean.FALSE;

        if (childCount == 1)
        {
            ExprNode functionNodeChild = (ExprNode)enclosingNode.getArgValue(0,
                definingNode);
            // The single value is returned without a cast and without reading _condition, so an
            // unset condition only matters with two or more arguments.
            return functionNodeChild.execute(1, definingNode, ec);
        }

        boolean conditionAnd = false;
        if (_condition.equals(CONDITION_AND))
        {
            conditionAnd = true;
        }
        else if (_condition.equals(CONDITION_OR))
        {
            conditionAnd = false;
        }
        else
        {
            Util.impossible("Invalid condition: " + _condition); //$NON-NLS-1$
        }

        // The cumulative value
        boolean cumValue = conditionAnd;

        // There is no short-circuit, so every argument is evaluated even after the outcome is
        // fixed.
        for (int i = 0; i < childCount; i++)
        {
            ExprNode functionNodeChild = (ExprNode)enclosingNode.getArgValue(i,
                definingNode);

            // A null result here throws NullPointerException when it is unboxed below.
            Boolean value = (Boolean)functionNodeChild.execute(1,
                definingNode, ec);

            if (conditionAnd)
            {
                cumValue &= value.booleanValue();
            }
            else
            {
                cumValue |= value.booleanValue();
            }
        }

        return new Boolean(cumValue);
    }

    /** {@inheritDoc} */
    public void doExport(ImportExportContext context)
        throws IOException
    {
        context.exportVersion(NodeTypeNumbers.FUNC_BOOLEANNODE, CURRENT_VERSION);

        if (CURRENT_VERSION >= 1)
        {
            context.exportPropString(_condition, CONDITION);
        }

        super.doExport(context);
    }

    /** {@inheritDoc} */
    public void doImportProperties(ImportExportContext context)
        throws IOException
    {
        int version = context.importVersion(NodeTypeNumbers.FUNC_BOOLEANNODE, CURRENT_VERSION);

        if (version >= 1)
        {
            _condition = context.importPropString(CONDITION);
        }

        super.doImportProperties(context);

    }
}
