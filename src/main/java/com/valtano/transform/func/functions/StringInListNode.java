/*
 * Implements the StringInList function. execute evaluates an input string and a list argument and
 * returns the result of RuntimeSupport.stringInList for the pair. When the list argument is absent
 * or evaluates to null or an empty string, the node's inputList property is used instead.
 * setupPropDescriptors exposes that property to editors.
 */
package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.PropertySupport;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.FuncArgNode;
import com.valtano.transform.func.FuncNodeImpl;
import com.valtano.transform.runtime.internal.ExecuteContext;

import java.beans.PropertyDescriptor;

import org.talend.transform.runtime.common.RuntimeSupport;

public class StringInListNode extends FuncNodeImpl {
	public static final String INPUTLIST = "inputList";
	public static final String INPUTLIST_ARG_NAME	= "List";
	/**
	 * Fallback list used when the List argument gives nothing usable; it is set through the
	 * inputList bean property.
	 */
	private String _inputList;

	
	public String getInputList()
	{
		return _inputList;
	}

	public void setInputList(final String list)
	{
		_inputList = list;
	}
	
	
	/**
	 * This is the only constructor, so a type argument, which may be null, must always be
	 * supplied.
	 */
	public StringInListNode(final BaseTypeNode type)
	{
		super(type);
		setReturnType(1);	
		setName("StringInList");
		setVarArgType(2);
		setHelpId("func_stringinlist");
		
		FuncArgNode.createArg(this, "Input Value", 2);
		FuncArgNode.createArg(this, INPUTLIST_ARG_NAME , 2, false, true);
		_variableArgs = false;
		_requiresArg = false;
	}
	
	
	@Override
	public Object execute(int type, ExprNode exprNode, ExprNode userFuncExpr,
			ExecuteContext context) {
		// Parse each of the values from the list and return true if strings
		// match, false otherwise

		ExprNode childNode = (ExprNode) exprNode
				.getArgValue(0, userFuncExpr);
		String inputString = (String) childNode.execute(2,
				userFuncExpr, context);

	
		childNode = (ExprNode) exprNode.getArgValue(1, userFuncExpr);
		// A missing second argument returns a null node here, so it is checked before execute is
		// called.
		String inputListString = childNode == null ? null
				: (String) childNode.execute(2, userFuncExpr, context);
		// If the argument and _inputList are both null or empty, the value that was evaluated
		// (null or "") goes through unchanged.
		if (inputListString == null || inputListString.isEmpty()) {
			if (_inputList != null && !_inputList.isEmpty())
				inputListString = _inputList;
		}
		
		
		return RuntimeSupport.stringInList(inputString, inputListString);

	}
	
	@Override
	protected PropertyDescriptor[] setupPropDescriptors() {
		PropertyDescriptor[] pd;
		// INPUTLIST matches the getInputList/setInputList accessors that this descriptor binds to.
		pd = new PropertyDescriptor[] {
				PropertySupport.createPropertyDescriptor(
						this.getClass(),
						INPUTLIST,
						new Object[] { "shortDescription",
								Messages.StringInList_InputListDesc,
								"displayName",
								Messages.StringInList_InputList }) };
		return PropertySupport.combinePds(pd, super.setupPropDescriptors());
	}

}
