/*
 * Defines one branch of a Choice, a fixed two-argument function with a Condition and a Value,
 * returning type code 46. The arguments are created in the order that ARG_CONDITION and ARG_VALUE
 * index. A boolean default flag marks this branch as the fallback.
 * ChoiceNode.getDefaultChoiceIndex reads that flag, the "default" property exposes it for editing,
 * and the tree display shows it.
 */
package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.PropertySupport;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.FuncArgNode;
import com.valtano.transform.func.FuncNodeImpl;

import java.beans.PropertyDescriptor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChoiceValueNode
    extends FuncNodeImpl
{
    private static final Logger _log = LoggerFactory.getLogger(ChoiceValueNode.class);

    public static final String DEFAULT = "default";

    public static final String CONDITION_DISPLAY = "Condition";

    public static final String VALUE_DISPLAY = "Value";

    // These constants are also used to add args - make sure they agree
    public static final int ARG_CONDITION = 0;

    public static final int ARG_VALUE = 1;

    /**
     * Exposed as the "default" bean property through isDefault and setDefault, whose names must
     * match the DEFAULT constant.
     */
    private boolean _default;

    public ChoiceValueNode()
    {
	this(null);
    }

    public ChoiceValueNode(BaseTypeNode parent)
    {
	super(parent);
	setName("ChoiceValue");
	setHelpId("func_choicevalue");
	setReturnType(46);
	
	FuncArgNode.createArg(this, CONDITION_DISPLAY, 2, false, true);
	FuncArgNode.createArg(this, VALUE_DISPLAY, 2, false, false);
	// Set only after both arguments exist, so the argument count stays fixed at the two created
	// above.
	_variableArgs = false;

    }
    
    public void setDefault(boolean value)
    {
	_default = value;
	
    }
    
    public boolean isDefault()
    {
	return _default;
	
    }
    
    protected PropertyDescriptor[] setupPropDescriptors()
    {

	PropertyDescriptor pd[] = { PropertySupport.createPropertyDescriptor(this.getClass(),
									     DEFAULT,
									     new Object[] {
										"displayName", Messages.ValueMappingNode_0
	    })		    
	};

	return PropertySupport.combinePds(pd, super.setupPropDescriptors());
    }	
    
    public String exprTreeDisplayString(ExprNode exprNode)
    {	
	String displayDefault = "";
	if (isDefault()) {
	   // The suffix is added only for the default branch. Other branches show exactly the
	   // inherited display string.
	   displayDefault = " " + Messages.ValueMappingNode_1;
	}
	return (super.exprTreeDisplayString(exprNode) + displayDefault);
    }

}
