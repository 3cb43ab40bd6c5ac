/*
 * Applies integer arithmetic to two operands, choosing the operator by the _operation string. That
 * string must match one of the OP_ constants exactly, including its spaces. addArgs creates the
 * two argument children and can rename them. execute evaluates both arguments as Numbers, widens
 * them to long and applies the operator, returning a boxed Long. The operation is exported and
 * re-imported under a versioned tag, and the children are marked for export.
 */
package com.valtano.transform.func.functions;

import com.valtano.base.BaseNode;
import com.valtano.base.BaseTypeNode;
import com.valtano.base.ImportExportContext;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.FuncArgNode;
import com.valtano.transform.func.FuncNodeImpl;
import com.valtano.transform.runtime.internal.ExecuteContext;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BinaryOpNode
    extends FuncNodeImpl
{
    private static final Logger _log = LoggerFactory.getLogger(BinaryOpNode.class);
    
    /**
     * The surrounding spaces are part of the value matched in execute, so a bare "+" falls through
     * to the null result.
     */
    public static final String OP_ADD = " + ";
    public static final String OP_SUBTRACT = " - ";
    public static final String OP_MULTIPLY = " * ";
    public static final String OP_DIVIDE = " div ";
    public static final String OP_MODULUS = " mod ";

    public static final String OPERATION = "operation";

    protected String _operation;

    private static final int CURRENT_VERSION = 1;

    /**
     * Constructor with no coerce type
     */
    public BinaryOpNode()
    {
        this(null);
    }

    public BinaryOpNode(BaseTypeNode paramType)
    {
        super(paramType);

        setReturnType(101);

        setChildrenExported(true);
    }

    /**
     * A null name keeps whatever name createArg gave that child; for example, addArgs(null,
     * "Divisor") renames only child 1.
     */
    public void addArgs(String name1, String name2)
    {
        FuncArgNode.createArg(this, "First Value", 101);

        FuncArgNode.createArg(this, "Second Value", 101);

        // Override the argument names if given
        if (name1 != null)
        {
            BaseNode child = getChildAt(0);
            child.setName(name1);
        }

        if (name2 != null)
        {
            BaseNode child = getChildAt(1);
            child.setName(name2);
        }

    }

    public String getOperation()
    {
        return _operation;
    }

    public void setOperation(String argOperation)
    {
        _operation = argOperation;
    }

    public Object execute(int nodeType,
                          ExprNode enclosingNode,
                          ExprNode definingNode,
                          ExecuteContext ec)
    {
        ExprNode functionNodeChild = (ExprNode)enclosingNode.getArgValue(0,
            definingNode);

        // Each argument is requested with code 22 and cast to Number; longValue then truncates any
        // fraction, so a Double of 7.9 becomes 7.
        Number value1 = (Number)functionNodeChild.execute(22, definingNode, ec);

        functionNodeChild = (ExprNode)enclosingNode.getArgValue(1,
            definingNode);

        Number value2 = (Number)functionNodeChild.execute(22, definingNode, ec);

        // _operation must be set before execution, because a null value throws
        // NullPointerException at this equals call.
        if (_operation.equals(OP_ADD))
        {
            return value1.longValue() + value2.longValue();
        }
        else if (_operation.equals(OP_SUBTRACT))
        {
            return value1.longValue() - value2.longValue();
        }
        else if (_operation.equals(OP_MULTIPLY))
        {
            // Long arithmetic wraps silently on overflow and throws nothing.
            return value1.longValue() * value2.longValue();
        }
        else if (_operation.equals(OP_DIVIDE))
        {
            // Division truncates toward zero, so -7 div 2 gives -3; a zero divisor throws
            // ArithmeticException.
            return value1.longValue() / value2.longValue();
        }
        else if (_operation.equals(OP_MODULUS))
        {
            // The remainder takes the dividend's sign, so -7 mod 2 gives -1; a zero divisor throws
            // ArithmeticException.
            return value1.longValue() % value2.longValue();
        }
        // An operation string that matches no constant yields null rather than an error.
        return null;
    }

    /** {@inheritDoc} */
    public void doExport(ImportExportContext context)
        throws IOException
    {
        context.exportVersion(NodeTypeNumbers.FUNC_BINARYCOPYNODE, CURRENT_VERSION);

        if (CURRENT_VERSION >= 1)
        {
            context.exportPropString(_operation, OPERATION);
        }

        super.doExport(context);
    }

    /** {@inheritDoc} */
    public void doImportProperties(ImportExportContext context)
        throws IOException
    {
        int version = context.importVersion(NodeTypeNumbers.FUNC_BINARYCOPYNODE, CURRENT_VERSION);

        if (version >= 1)
        {
            _operation = context.importPropString(OPERATION);
        }

        super.doImportProperties(context);

    }
}
