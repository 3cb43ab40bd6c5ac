/*
 * Holds a constant stored as a string together with a data type code and a null flag. setDataType
 * keeps the function's return type equal to the data type. At run time the engine converts the
 * stored string to whatever type is requested. For display, the value, a null marker or a prompt
 * is built, followed by any description.
 */
package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.PropertySupport;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.FuncNodeImpl;
import com.valtano.transform.runtime.internal.ExecuteContext;
import com.valtano.util.Util;

import java.beans.PropertyDescriptor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConstNode
    extends FuncNodeImpl
{
    private static final Logger _log = LoggerFactory.getLogger(ConstNode.class);

    public static final String HELP_CONTEXT = "func_const";

    public static final String VALUE = "value";

    public static final String NULL = "null";

    public static final String DATATYPE = "dataType";

    /**
     * The raw text of the constant. It may be null, although getValue reports null as an empty
     * string.
     */
    protected String _value;

    protected boolean _null;

    /**
     * Must change only through setDataType, so that the return type follows it.
     */
    protected int _dataType;

    public ConstNode()
    {
	this(null);
    }

    public ConstNode(BaseTypeNode parent)
    {
	super(parent);
	setName("Constant");
	setHelpId(HELP_CONTEXT);
	_variableArgs = false;
	setDataType(2);

    }

    public String getValue()
    {
	if (_value == null) {
	    return ""; // Never returns null
	}
	return _value;
    }

    public void setValue(String argValue)
    {
	_value = argValue;
    }

    public boolean isNull()
    {
	return _null;
    }

    public void setNull(boolean n)
    {
	_null = n;
    }

    public int getDataType()
    {
	return _dataType;
    }

    public void setDataType(int argDataType)
    {
	_dataType = argDataType;
	setReturnType(_dataType);
    }

    public int needsAttention()
    {
	if ((getValue() == null) && !isNull()) {
	    return 3001;
	}

	return 0;
    }

    public Object execute(int returnType, ExprNode thisNode, ExprNode execContext, ExecuteContext runtimeContext)
    {
	// This uses the raw _value, not getValue, so an unset value reaches the engine as null. The
	// stored text is converted from code 2 to the type the caller asks for.
	return runtimeContext.getExecutionEngine().convert(2,
							   0,
							   _value,
							   returnType);
    }

    protected PropertyDescriptor[] setupPropDescriptors()
    {

	PropertyDescriptor pd[] = {
	    PropertySupport.createPropertyDescriptor(this.getClass(),
						     VALUE,
						     new Object[] {
							 "shortDescription",
							 Messages.ConstNode_ValueOfConstant,
							 "displayName",
							 Messages.ConstNode_Value
	    }),
	    PropertySupport.createPropertyDescriptor(this.getClass(),
						     DATATYPE,
						     new Object[] { "shortDescription",
								    Messages.ConstNode_DataTypeDesc,
								    "displayName",
								    Messages.ConstNode_DataType
	    }),
	    PropertySupport.createPropertyDescriptor(this.getClass(),
						     "description",
						     new Object[] { "displayName",
								    Messages.ConstNode_Description
	    }),
	    PropertySupport.createPropertyDescriptor(this.getClass(),
						     NULL,
						     new Object[] { "shortDescription",
								    Messages.ConstNode_NullDesc,
								    "displayName",
								    Messages.ConstNode_Null
	    })
	};

	return PropertySupport.combinePds(pd, super.setupPropDescriptors());
    }

    public String exprTreeDisplayString(ExprNode exprNode)
    {
	StringBuffer buf = new StringBuffer();
	buf.append(getName());

	if (exprNode.needsAttention() > 0) {
	    buf.append(" ");
	    buf.append(Messages.ConstNode_SpecifyConstValue);
	} else {
	    if (isNull()) {
		buf.append(" ("); //$NON-NLS-1$
		buf.append(Messages.ConstNode_Null);
		buf.append(")"); //$NON-NLS-1$
	    } else {
		buf.append(" '");

		String value = getValue();
		// Unescaping applies only for data type 2. For example, name "Constant", value abc and
		// description "x" display as "Constant 'abc' - x".
		if (getDataType() == 2) {
		    value = Util.unescape(value);
		}

		buf.append(value);
		buf.append("'");
	    }
	}

	if (getDescription() != null) {
	    buf.append(" - ");
	    buf.append(getDescription());
	}

	return buf.toString();
    }

}
