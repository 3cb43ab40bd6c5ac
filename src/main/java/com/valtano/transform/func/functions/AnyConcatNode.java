package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.FuncNodeImpl;

import org.eclipse.osgi.util.NLS;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Concatenates a variable number of arguments of any type.
 */
public class AnyConcatNode
    extends FuncNodeImpl
{
	private static final Logger _log = LoggerFactory.getLogger(AnyConcatNode.class);
    
	final static public String HELP_CONTEXT = "func_anyconcat"; //$NON-NLS-1$

    /** Constructor with no coerce type. */
    public AnyConcatNode()
    {
        this(null);
    }

    /** Constructor with coerce type. */
    public AnyConcatNode(BaseTypeNode paramType)
    {
        super(paramType);

        setName("AnyConcat"); //$NON-NLS-1$
        setHelpId(HELP_CONTEXT);

        // The arguments can be a variable number of any type
        setVarArgType(268435456);

        // The return type is 0 rather than a specific type.
        setReturnType(0);
    }

    public String exprTreeDisplayString(ExprNode exprNode)
    {
        // Any positive needsAttention value shows the drop/paste prompt instead of the name.
        if (exprNode.needsAttention() > 0)
        {
            return NLS.bind(Messages.AnyConcatNode_DropPasteMapElemsHere, getName());
        }

        return getName();
    }

}
