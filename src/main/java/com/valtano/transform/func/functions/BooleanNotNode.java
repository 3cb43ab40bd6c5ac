/*
 * Negates a single boolean argument: it evaluates argument 0 with code 1 and returns a new Boolean
 * holding the opposite value.
 */
package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.FuncArgNode;
import com.valtano.transform.func.FuncNodeImpl;
import com.valtano.transform.runtime.internal.ExecuteContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements 'Boolean Not' function
 */
public class BooleanNotNode
    extends FuncNodeImpl
{
    private static final Logger _log = LoggerFactory.getLogger(BooleanNotNode.class);
    
    final static public String HELP_CONTEXT = "func_not";

    /**
    * Constructor with no coerce type
    */
    public BooleanNotNode()
    {
        this(null);
    }

    /**
     * Constructor with coerce type
     */
    public BooleanNotNode(BaseTypeNode paramType)
    {
        super(paramType);

        setName("Not"); //$NON-NLS-1$
        setHelpId(HELP_CONTEXT);

        // This will only ever return a boolean
        setReturnType(1);
        
        // The arguments
        FuncArgNode.createArg(this, "Input Value", 1);
    }

    public Object execute(int nodeType,
                          ExprNode enclosingNode,
                          ExprNode definingNode,
                          ExecuteContext ec)
    {
        ExprNode argNode = (ExprNode)enclosingNode.getArgValue(0, definingNode);

        // A null argument value throws NullPointerException at booleanValue; unlike AbsNode, there
        // is no null passthrough.
        Boolean value = (Boolean)argNode.execute(1, definingNode, ec);

        return new Boolean(!value.booleanValue());
    }
}
