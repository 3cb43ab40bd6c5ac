/*
 * Describes one declared argument of a function node: its type code, whether it is variadic or
 * optional, which map element kinds it accepts, whether default calculation tests it, an optional
 * paste checker and a link to the matching expression argument. createArg builds the node from the
 * function's FUNC_ARG type, fills it and appends it under the function. doExport and
 * doImportProperties persist only argType, variableArgs, optional and allowedElems, in that order,
 * behind a version number. They then hand off to the base node.
 */
package com.valtano.transform.func;

import com.valtano.base.BaseMainNode;
import com.valtano.base.BaseNodeImpl;
import com.valtano.base.BaseTypeNode;
import com.valtano.base.IBaseTree;
import com.valtano.base.ImportExportContext;
import com.valtano.base.PasteException;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.expr.ExprAllowsPaste;
import com.valtano.transform.expr.ExprFuncArgNode;
import com.valtano.transform.expr.ExprNode;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FuncArgNode extends BaseNodeImpl {
    private static final Logger _log = LoggerFactory.getLogger(FuncArgNode.class);

    /**
     * Type code of the argument; FuncArgNodeBeanInfo offers Types.TYPES_ENUM as its choices.
     */
    protected int _argType;

    protected boolean _variableArgs;

    /**
     * Starts as ExprNode.ELEM_LEAF. It is exposed through getAllowedMapElems but exported under
     * the key "allowedElems".
     */
    protected int _allowedElems = ExprNode.ELEM_LEAF;

    protected boolean _optional = false;

    /** Whether this argument is tested for a 'missing' node. Always true by default.
     */
    protected boolean _considerInDefaultCalculation = true;

    /** A checker to determine whether EXPR elements in this argument position are allowed to be
     * pasted from external to here.
     */
    protected ExprAllowsPaste _allowPasteChecker;

    /**
     * Not written by doExport or read by doImportProperties, so it must be re-established after an
     * import.
     */
    protected ExprFuncArgNode _exprFuncArg;

    /**
     * VARIABLE and OPTIONAL name the boolean flags of createArg. The short overload passes their
     * negations, giving a fixed, required argument.
     */
    public static final boolean VARIABLE = true;

    public static final boolean OPTIONAL = true;

    // Version 1: allowed elements

    private final static int CURRENT_VERSION = 1;

    public FuncArgNode() {
        this(null);
    }

    public FuncArgNode(BaseTypeNode type) {
        super(type);
    }

    /**
     * Relies on the parent being a BaseMainNode, as is the FuncNode that createArg inserts the
     * argument into.
     */
    @Override
    public BaseMainNode getMainNode() {
        return (BaseMainNode) getParentBaseNode();
    }

    public static FuncArgNode createArg(FuncNode func, String argName, int argType) {
        return createArg(func, argName, argType, !VARIABLE, !OPTIONAL);
    }

    /**
     * Properties are set before nodeInsert, so the argument is complete when it joins the
     * function. The function's own variable-args flag is cleared on every call, even when variable
     * is true, so variadic status is carried by the argument instead.
     */
    public static FuncArgNode createArg(FuncNode func, String argName, int argType, boolean variable, boolean optional) {
        BaseTypeNode type = func.findType(NodeTypeNumbers.FUNC_ARG);
        FuncArgNode arg = (FuncArgNode) type.createNode();

        arg.setName(argName);
        arg.setArgType(argType);
        arg.setVariableArgs(variable);
        arg.setOptional(optional);

        // It can't be both
        func.setVariableArgs(false);

        // Add this to the end
        arg.nodeInsert(func, null, -1);

        return arg;
    }

    /**
     * @return Returns the argType.
     */
    public int getArgType() {
        return _argType;
    }

    /**
     * @param argArgType The argType to set.
     */
    public void setArgType(int argArgType) {
        _argType = argArgType;
    }

    /**
     * @return Returns the exprFuncArg.
     */
    public ExprFuncArgNode getExprFuncArg() {
        return _exprFuncArg;
    }

    /**
     * @param argExprFuncArg The exprFuncArg to set.
     */
    public void setExprFuncArg(ExprFuncArgNode argExprFuncArg) {
        _exprFuncArg = argExprFuncArg;
    }

    /**
     * Returns the variableArgs.
     *
     * @return variableArgs
     */
    public boolean isVariableArgs() {
        return _variableArgs;
    }

    /**
     * Set the variableArgs.
     *
     * @param argVariableArgs the variableArgs to set.
     */
    public void setVariableArgs(boolean argVariableArgs) {
        this._variableArgs = argVariableArgs;
    }

    public int getAllowedMapElems() {
        return _allowedElems;
    }

    public void setAllowedMapElems(int allowedElems) {
        _allowedElems = allowedElems;
    }

    public boolean isOptional() {
        return _optional;
    }

    public void setOptional(boolean argOptional) {
        this._optional = argOptional;
    }

    /**
     * @return the considerInDefaultCalculation
     */
    public boolean isConsiderInDefaultCalculation() {
        return _considerInDefaultCalculation;
    }

    /**
     * @param considerInDefaultCalculation the considerInDefaultCalculation to set
     */
    public void setConsiderInDefaultCalculation(boolean considerInDefaultCalculation) {
        _considerInDefaultCalculation = considerInDefaultCalculation;
    }

    /**
     * @return the allowPasteChecker
     */
    public ExprAllowsPaste getAllowPasteChecker() {
        return _allowPasteChecker;
    }

    /**
     * @param allowPasteChecker the allowPasteChecker to set
     */
    public void setAllowPasteChecker(ExprAllowsPaste allowPasteChecker) {
        _allowPasteChecker = allowPasteChecker;
    }

    /**
     * With no checker set, nothing is thrown and the paste goes ahead. Because the method returns
     * nothing, a refusal can only come as a PasteException from the checker.
     */
    public void allowsPaste(IBaseTree tree, ExprNode exprNode, BaseNodeImpl pasteCandidate, int transferAction)
            throws PasteException {
        if (_allowPasteChecker != null) {
            _allowPasteChecker.allowsExprPaste(tree, exprNode, pasteCandidate, transferAction);
        }
    }

    /**
     *
     * @see com.valtano.base.BaseNodeImpl#doExport(com.valtano.base.ImportExportContext)
     */
    @Override
    public void doExport(ImportExportContext context) throws IOException {
        // The version is always CURRENT_VERSION (1), so the branch below always runs on export.
        // The order of the four properties must match the import order.
        int version = CURRENT_VERSION;
        context.exportVersion(NodeTypeNumbers.FUNC_ARG, version);

        if (version >= 1) {
            context.exportPropInt(_argType, "argType");
            context.exportPropBoolean(_variableArgs, "variableArgs");
            context.exportPropBoolean(_optional, "optional");
            context.exportPropInt(_allowedElems, "allowedElems");
        }
        super.doExport(context);
    }

    /**
     * @throws IOException
     *
     * @see com.valtano.base.BaseNodeImpl#doImportProperties(com.valtano.base.ImportExportContext)
     */
    @Override
    public void doImportProperties(ImportExportContext context) throws IOException {
        // If the stored data carries a version below 1, the four fields keep their current values
        // rather than being read.
        int version = context.importVersion(NodeTypeNumbers.FUNC_ARG, CURRENT_VERSION);

        if (version >= 1) {
            _argType = context.importPropInt("argType");
            _variableArgs = context.importPropBoolean("variableArgs");
            _optional = context.importPropBoolean("optional");
            _allowedElems = context.importPropInt("allowedElems");
        }
        super.doImportProperties(context);
    }
}
