/*
 * Marks an aggregate function over numeric inputs whose operation is named by the string
 * _functionType. That string is saved and restored with the node under a versioned tag. The
 * constructor fixes aggregate iteration, a variable argument type code and a return type code, and
 * it requires an argument. Missing inputs are always reported as suppressed.
 */
package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.ImportExportContext;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.FuncNodeImpl;

import java.io.IOException;

import org.eclipse.osgi.util.NLS;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgNumericNode
    extends FuncNodeImpl
{
    private static final Logger _log = LoggerFactory.getLogger(AgNumericNode.class);
    
    public static final String FUNCTION_TYPE = "functionType"; //$NON-NLS-1$

    /**
     * The function type is null until set or imported; no check against a fixed list is made here.
     */
    protected String _functionType;

    private static final int CURRENT_VERSION = 1;

    public AgNumericNode()
    {
        this(null);
    }

    public AgNumericNode(BaseTypeNode coerceType)
    {
        super(coerceType);
        setIterType(ITER_AGGREGATE);
        setVarArgType(268435560);
        setReturnType(12);
        setRequiresArg(true);
    }

    public String getFunctionType()
    {
        return _functionType;
    }

    public void setFunctionType(String s)
    {
        _functionType = s;
    }

    /**
     * The result is true for every instance, whatever the function type.
     */
    public boolean isSuppressMissingInputs()
    {
        return true;
    }

    /** {@inheritDoc} */
    public void doExport(ImportExportContext context)
        throws IOException
    {
        context.exportVersion(NodeTypeNumbers.FUNC_AGNUMERICNODE, CURRENT_VERSION);

        if (CURRENT_VERSION >= 1)
        {
            context.exportPropString(_functionType, FUNCTION_TYPE);
        }

        super.doExport(context);
    }

    /** {@inheritDoc} */
    public void doImportProperties(ImportExportContext context)
        throws IOException
    {
        // Data written with a version below 1 leaves _functionType unchanged, which is null on a
        // fresh node.
        int version = context.importVersion(NodeTypeNumbers.FUNC_AGNUMERICNODE, CURRENT_VERSION);

        if (version >= 1)
        {
            _functionType = context.importPropString(FUNCTION_TYPE);
        }

        super.doImportProperties(context);
    }

    /**
     * When the node needs attention, the label is the bound prompt message with the name;
     * otherwise it is the name alone.
     */
    public String exprTreeDisplayString(ExprNode exprNode)
    {
        if (exprNode.needsAttention() > 0)
        {
            return NLS.bind(Messages.AgNumericNode_DropPasteMapElemsHere, getName());
        }

        return getName();
    }

}
