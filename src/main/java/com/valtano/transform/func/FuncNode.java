/*
 * Declares the contract of a function definition node in the transform model. It covers return and
 * variable-argument types, iteration over arrays or maps, lookup caching choices, pasting of
 * expression nodes, evaluation against left and right expression nodes, and generation of XQuery
 * text and of expression text with an Avro location provider. FuncArgNode children describe the
 * individual arguments, and FuncNodeBeanInfo exposes several of these getters and setters to
 * property editors.
 */
package com.valtano.transform.func;

import com.valtano.base.BaseMainNode;
import com.valtano.base.BaseNode;
import com.valtano.base.UserPropertyDescriptor;
import com.valtano.transform.codegen.CodeGenContext;
import com.valtano.transform.expr.AvroLocationProvider;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.runtime.internal.ExecuteContext;

import java.beans.PropertyDescriptor;

public interface FuncNode extends BaseMainNode {
    /** The function operates only on single element types */
    public static final int ITER_NONE = 0;

    /**
     * Like none, but the function can operate on an entire array or map (rather than each
     * element, that is what the aggergate functions like SUM do)
     */
    public static final int ITER_AGGREGATE = 1;

    /**
     * Codes for the lookup cache choice, with values 0, 1 and 2.
     */
    public static final int LOOKUP_CACHE_DEFAULT = 0;

    public static final int LOOKUP_CACHE_ALWAYS = 1;

    public static final int LOOKUP_CACHE_NEVER = 2;

    /**
     * Alternates each display message with its cache code, so even indexes hold labels and odd
     * indexes hold codes. For example, index 5 holds LOOKUP_CACHE_NEVER (2), labelled by index 4.
     */
    public static final Object[] LOOKUP_CACHE_VALUES = { Messages.FuncNode_LookupCache_Default,
            LOOKUP_CACHE_DEFAULT,
            Messages.FuncNode_LookupCache_Always,
            LOOKUP_CACHE_ALWAYS,
            Messages.FuncNode_LookupCache_Never,
            LOOKUP_CACHE_NEVER };

    public int getDependencyIncarnation();

    public int getIterType();

    public void setIterType(int iterType);

    public boolean isVariableArgs();

    /**
     * FuncArgNode.createArg calls this with false each time it appends an argument.
     */
    public void setVariableArgs(boolean variableArgs);

    public boolean isRequiresArg();

    public void setRequiresArg(boolean requiresArg);

    public int getReturnType();

    public int getReturnType(ExprNode left, ExprNode right);

    public void setReturnType(int returnType);

    public int getVarArgType();

    public void setVarArgType(int varArgType);

    public UserPropertyDescriptor[] getExprUserProps();

    public void setExprUserProps(UserPropertyDescriptor[] exprUserProps);

    /**
     * Function-level counterpart of the allowed map elements on FuncArgNode. FuncNodeBeanInfo
     * presents it with Types.TYPES_ENUM choices.
     */
    public int getAllowedMapElems();

    public void setAllowedMapElems(int allowedElems);

    public void setHelpId(String helpId);

    public boolean isIgnoreWhenLookingForInputs();

    public boolean isSuppressMissingInputs();

    public boolean isHasSideEffects();

    public BaseNode convertPasteSource(BaseNode source);

    public void afterPasteProcess(ExprNode exprNode, BaseNode source);

    public boolean matchSide(boolean side);

    /**
     * Returns the concrete implementation class rather than this interface.
     */
    public FuncNodeImpl getOrigFuncNode();

    public int needsAttention();

    public boolean showHandleProperty();

    public Object execute(int side, ExprNode left, ExprNode right, ExecuteContext context);

    /**
     * Boolean form of execute, taking the same operands and context but no side argument.
     */
    public boolean executeBoolean(ExprNode left, ExprNode right, ExecuteContext context);

    public PropertyDescriptor[] getExprPropertyDescriptors();

    public String getExportName();

    public boolean providesXQueryCodeGen();

    public void getXQueryText(StringBuffer buf,
            int side,
            ExprNode left,
            ExprNode right,
            CodeGenContext codeContext);

    public String exprTreeDisplayString(ExprNode exprNode);

    public String exprTreeDisplayExprValueString(ExprNode exprNode);

    public int handleExprArgVersionChange(int argIndex, int version, BaseNode implNode);

    /**
     * @param sb to fill
     * @param side the side
     * @param exprNode the expression node to process
     * @param argTexts the text of the args
     * @param locationProvider the location provider
     */
    void populateExpression(StringBuffer sb,
            int side,
            ExprNode exprNode,
            StringBuffer[] argTexts,
            AvroLocationProvider locationProvider);

    // used in checkIterCompat
    public boolean isNeedCheckIterCompat();

    // used in checkIterCompat
    public void setNeedCheckIterCompat(boolean needCheckIterCompat);

}
