/*
 * Provides the shared base for function nodes in the expression editor. It holds a function's
 * signature settings: iteration type, return type, variable-argument type and flags, allowed map
 * elements and per-argument user property descriptors. Each function is treated as its own main
 * node. Export writes a version and these settings before calling the superclass. Import reads
 * them in two phases: doImportProperties records the version that doImportObjects then checks, so
 * properties must be imported before objects. Paste hooks default to permissive behaviour, execute
 * and getXQueryText must be overridden, and protected helpers build an expression's text from
 * per-child string buffers.
 */
package com.valtano.transform.func;

import com.valtano.base.BaseMainNode;
import com.valtano.base.BaseNode;
import com.valtano.base.BaseNodeImpl;
import com.valtano.base.BaseTypeNode;
import com.valtano.base.IBaseTree;
import com.valtano.base.ImportExportContext;
import com.valtano.base.PasteException;
import com.valtano.base.UserPropertyDescriptor;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.RuntimeEditor;
import com.valtano.transform.codegen.CodeGenContext;
import com.valtano.transform.expr.AvroLocationProvider;
import com.valtano.transform.expr.ExprHolderNode;
import com.valtano.transform.expr.ExprHolderNodeImpl;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.expr.ExprRefCommonNode;
import com.valtano.transform.func.functions.IfThenNode;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.internal.ExecuteContext;
import com.valtano.util.Util;

import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subclasses must supply execute and may override setupPropDescriptors and the populateExpression
 * overloads; everything else has a working default here.
 */
public abstract class FuncNodeImpl extends ExprHolderNodeImpl implements
        FuncNode, BaseMainNode
{

    @SuppressWarnings("unused")
    private static final Logger _log = LoggerFactory
            .getLogger(FuncNodeImpl.class);

    // The iteration type of the result
    protected int _iterType;

    // The return type of the function
    protected int _returnType;

    // The expected type of the variable args, in the case _variableArgs is true
    protected int _varArgType;

    // Does the function support variable args
    protected boolean _variableArgs;

    // Whether the first argument must be provided
    protected boolean _requiresArg;

    // Which map elements are allowed on this function
    protected int _allowedElems;

    // Contains the user descriptors for the expr children
    protected UserPropertyDescriptor _exprUserProps[];

    // Contains the property descriptors used by the GUI, based on the class
    // of this object NOT the instance
    protected static Map _propDescriptors = new HashMap(100);

    // The help id used when the type is selected in property table
    protected String _helpId;

    // The dependency incarnation number
    protected int _dependencyIncarnation;

    // The next available argument id
    protected int _nextId;

    // The original funcNode from which this node was copied
    // Not saved over an export/import
    protected FuncNodeImpl _origFuncNode = this;

    // Set to false if this function does not need to do iter compat checking.
    protected boolean _needCheckIterCompat;

    /**
     * Delegates with a null type so the same defaults are set as for a typed node.
     */
    public FuncNodeImpl()
    {
        this(null);
    }

    public FuncNodeImpl(BaseTypeNode type)
    {
        super(type);
        _iterType = ITER_NONE;
        // Default in most cases
        _variableArgs = true;
        _requiresArg = true;
        _allowedElems = ExprNode.ELEM_ANY;
        // Return type and variable-argument type start at the same fixed type code until a
        // subclass setter or an import replaces them.
        _returnType = 104;
        _varArgType = 104;
        setChildrenExported(false);

        // Iteration compatibility checking stays on unless a subclass calls
        // setNeedCheckIterCompat(false).
        _needCheckIterCompat = true;
    }

    public String getRepositoryType()
    {
        // A null repository type is returned for every base function.
        return null;
    }

    @Override
    public int getDependencyIncarnation()
    {
        return _dependencyIncarnation;
    }

    public void incrementDependencyIncarnation()
    {
        // Only ever increases, so a caller that kept an earlier value from
        // getDependencyIncarnation sees a different number after any call here.
        ++_dependencyIncarnation;
    }

    public void setNextId(int nextId)
    {
        // Stored as given; nothing in this class increments or checks the value.
        _nextId = nextId;
    }

    public int getNextId()
    {
        return _nextId;
    }

    /**
     * Every function is a main node
     */
    @Override
    public BaseMainNode getMainNode()
    {
        return this;
    }

    /**
     * @see com.valtano.base.BaseMainNode#getMainNodeRoot()
     */
    public BaseNode getMainNodeRoot()
    {
        // The function is always its own root, and setMainNodeRoot ignores its argument, so the
        // root cannot be changed through that setter.
        return this;
    }

    /**
     * @see com.valtano.base.BaseMainNode#setMainNodeRoot(com.valtano.base.BaseNode)
     */
    public void setMainNodeRoot(BaseNode root)
    {
        // Do nothing
    }

    /**
     * @see com.valtano.base.BaseMainNode#hasValidationWarnings()
     */
    public boolean hasValidationWarnings()
    {
        // Functions never report validation warnings here.
        return false;
    }

    /*
     * Every function is a main node, so it must implement this function
     */
    @Override
    public String getUserName()
    {
        // Strips the extension from getName using the BaseTypeNode helper, the same way toString
        // does.
        return BaseTypeNode.removeExtensionStatic(getName());
    }

    /**
     * User functions use their own project, builtin functions the builtin
     * project
     */
    @Override
    public IProject getProjectNode()
    {
        // The instanceof test picks the source of the project, so a subclass implementing
        // UserFuncNode gets the superclass lookup instead of the builtin project.
        if (this instanceof UserFuncNode)
        {
            return super.getProjectNode();
        }
        // Builtin functions are in the builtin project
        return getRuntime().getBuiltinProject();
    }

    @Override
    public int getExprDataType(int exprTreeIndex)
    {
        // Reached only for a non-user function; the 0 is returned only if Util.impossible returns
        // normally.
        Util.impossible("Should only be called when this is a user func");
        return 0;
    }

    @Override
    public int getIterType()
    {
        return _iterType;
    }

    @Override
    public void setIterType(int argIterType)
    {
        _iterType = argIterType;
    }

    @Override
    public boolean isVariableArgs()
    {
        return _variableArgs;
    }

    @Override
    public void setVariableArgs(boolean argVariableArgs)
    {
        _variableArgs = argVariableArgs;
    }

    @Override
    public boolean isRequiresArg()
    {
        return _requiresArg;
    }

    @Override
    public void setRequiresArg(boolean requiresArg)
    {
        _requiresArg = requiresArg;
    }

    @Override
    public int getReturnType()
    {
        return _returnType;
    }

    @Override
    public int getReturnType(final ExprNode exprNode, final ExprNode exprArgNode)
    {
        // Both expression arguments are ignored and the fixed return type is used, so a function
        // whose result depends on its arguments must override this form.
        return getReturnType();
    }

    @Override
    public void setReturnType(int argReturnType)
    {
        _returnType = argReturnType;
    }

    @Override
    public int getVarArgType()
    {
        return _varArgType;
    }

    @Override
    public void setVarArgType(int argVarArgType)
    {
        _varArgType = argVarArgType;
    }

    @Override
    public UserPropertyDescriptor[] getExprUserProps()
    {
        // The stored array is returned itself, not a copy, so changes by the caller affect this
        // node.
        return _exprUserProps;
    }

    @Override
    public void setExprUserProps(UserPropertyDescriptor[] argExprUserProps)
    {
        // Keeps the caller's array reference; doExport writes it and doImportObjects replaces it.
        _exprUserProps = argExprUserProps;
    }

    @Override
    public int getAllowedMapElems()
    {
        return _allowedElems;
    }

    @Override
    public void setAllowedMapElems(int allowedElems)
    {
        _allowedElems = allowedElems;
    }

    @Override
    public boolean isIgnoreWhenLookingForInputs()
    {
        // All three flags default to false and are meant to be overridden by functions that
        // differ.
        return false;
    }

    @Override
    public boolean isSuppressMissingInputs()
    {
        return false;
    }

    @Override
    public boolean isHasSideEffects()
    {
        return false;
    }

    @Override
    public String getHelpId()
    {
        return _helpId;
    }

    @Override
    public void setHelpId(String helpId)
    {
        _helpId = helpId;
    }

    @Override
    public FuncNodeImpl getOrigFuncNode()
    {
        // The field starts as this, so the node is its own original unless the field is
        // reassigned.
        return _origFuncNode;
    }

    /**
     * Edit the original to be what we expect in the case of paste. Default is
     * nothing
     */
    @Override
    public BaseNode convertPasteSource(BaseNode origFuncArg)
    {
        // The paste source is returned unchanged by default.
        return origFuncArg;
    }

    /**
     * After processing a paste from an expression, this gets called to give
     * the node a chance to update the new expression
     * 
     * @see com.valtano.transform.func.FuncNode#afterPasteProcess(com.valtano.transform.expr.ExprNode,
     *      com.valtano.base.BaseNode)
     */
    @Override
    public void afterPasteProcess(ExprNode newPasteExpr,
            BaseNode origPasteSource)
    {
        // Nothing to do
    }

    /**
     * @see com.valtano.transform.func.FuncNode#needsAttention()
     */
    @Override
    public int needsAttention()
    {
        // Zero is returned, so by default nothing needs attention.
        return 0;
    }

    /**
     * @see com.valtano.transform.func.FuncNode#showHandleProperty()
     */
    @Override
    public boolean showHandleProperty()
    {
        // By default the handle property is shown, every side matches and no XQuery code
        // generation is offered.
        return true;
    }

    /*
     * @see com.valtano.transform.func.FuncNode#matchSide(boolean)
     */
    @Override
    public boolean matchSide(boolean isInputSide)
    {
        return true;
    }

    /**
     * @see com.valtano.transform.func.FuncNode#providesXQueryCodeGen()
     */
    @Override
    public boolean providesXQueryCodeGen()
    {
        return false;
    }

    /**
     * Default preferred transfer action for functions.
     * 
     * @see com.valtano.base.BaseNode#getPreferredTransferAction(com.valtano.base.IBaseTree,
     *      int, com.valtano.base.BaseNode)
     */
    public int getPreferredTransferAction(final IBaseTree targetTree,
            final int gestureAction, final BaseNode dropTarget)
    {
        // Returns the fixed action code 2, the same code FuncTypeNode passes to setTransferAction
        // when dropping a function.
        return 2;
    }

    /**
     * Allow any expression to be pasted into a function.
     * 
     * @see com.valtano.base.BaseNode#allowsExprPaste(com.valtano.base.IBaseTree,
     *      com.valtano.transform.expr.ExprNode,
     *      com.valtano.base.BaseNodeImpl, int)
     */
    public void allowsExprPaste(IBaseTree targetTree, ExprNode exprNode,
            BaseNodeImpl pasteSource, final int transferAction)
            throws PasteException
    {
        // Do nothing, anything is allowed into a function
    }

    /**
     * The type of the node after a paste onto targetNode.
     * 
     * @see com.valtano.base.BaseNode#getNodeTypeAfterPaste(com.valtano.base.IBaseTree,
     *      com.valtano.base.BaseNode)
     */
    @Override
    public BaseTypeNode getNodeTypeAfterPaste(IBaseTree targetTree,
            BaseNode targetNode)
    {
        // Trees of type 6 get the fixed type 230
        if (targetTree.getType() == RuntimeEditor.TREE_TYPE_EXPR)
        {
            return getRuntime().getType(NodeTypeNumbers.EXPR);
        }
        // Any tree type other than the expression tree uses the superclass rule.
        return super.getNodeTypeAfterPaste(targetTree, targetNode);
    }

    /**
     * Copying an expression within a tree of type 6 is checked as a paste
     * from this function; everything else falls back to the default check.
     * 
     * @param targetTree
     * @param pasteSource
     * @throws PasteException
     */
    @Override
    public void allowsPaste(IBaseTree targetTree, BaseNodeImpl pasteSource,
            final int transferAction) throws PasteException
    {
        // All three conditions must hold to delegate. For example, a transfer action of 6 gives 6
        // & 4 = 4 and, for an expression source in an expression tree, is checked against this
        // function; an action of 2 gives 0 and falls to the superclass check.
        if ((transferAction & 4) != 0
                && targetTree.getType() == RuntimeEditor.TREE_TYPE_EXPR
                && pasteSource instanceof ExprNode)
        {
            // The source's parent and the source itself are passed separately; a refusal arrives
            // as a PasteException thrown to the caller.
            ExprNode.allowsPasteFromFunc(targetTree,
                    1, false, this,
                    pasteSource.getParentBaseNode(), pasteSource,
                    transferAction);
        }
        else
        {
            // Fall back to previous definition
            super.allowsPaste(targetTree, pasteSource, transferAction);
        }
    }

    @Override
    public void getXQueryText(StringBuffer buffer, int exprIndex,
            ExprNode firstChild, ExprNode validationIgnore,
            CodeGenContext context)
    {
        // Any subclass used for XQuery generation must override this, since the base only signals
        // an impossible state.
        Util.impossible("Must be subclassed if used");
    }

    @Override
    public Object execute(int resultType, ExprNode firstChild,
            ExprNode exprNode, ExecuteContext context)
    {
        // The null is returned only if Util.impossible returns normally; real functions override
        // execute.
        Util.impossible("Must be subclassed");
        return null;
    }

    @Override
    public boolean executeBoolean(ExprNode firstChild, ExprNode expr,
            ExecuteContext context)
    {
        // Asks execute for result type code 1 and casts the result, so a subclass must return a
        // Boolean or null for that code.
        Boolean boolValue = (Boolean) execute(1,
                firstChild, expr, context);
        if (boolValue == null)
        {
            // A null result, such as a missing input, is treated as false rather than unboxed.
            return false;
        }
        return boolValue;
    }

    /**
     * Does nothing by default, subclasses can do their own adjustments to the
     * variable argument nodes.
     * 
     * @see com.valtano.transform.expr.ExprHolderNodeImpl#handleExprArgVersionChange(int,
     *      int, com.valtano.base.BaseNode)
     */
    @Override
    public int handleExprArgVersionChange(int exprHolderVersion, int childInd,
            BaseNode exprArgNode)
    {
        // Nothing to do
        return childInd;
    }

    /**
     * Subclasses supply the property descriptors; none by default.
     * 
     * @return
     */
    protected PropertyDescriptor[] setupPropDescriptors()
    {
        // A null result means the class has no GUI descriptors.
        return null;
    }

    /**
     * Get property descriptors that are used by the GUI
     * 
     * @see
     * com.valtano.transform.func.FuncNode#getExprPropertyDescriptors()
     */
    @Override
    public PropertyDescriptor[] getExprPropertyDescriptors()
    {
        // Locks on the class object because the cache is one static HashMap shared by every
        // instance of every subclass, keyed by the runtime class.
        synchronized (FuncNodeImpl.class)
        {
            PropertyDescriptor[] pd = (PropertyDescriptor[]) _propDescriptors
                    .get(getClass());
            if (pd != null)
            {
                return pd;
            }

            // Built on the first request for a class. A null result is stored too, but since get
            // then returns null again, such a class rebuilds on every call.
            pd = setupPropDescriptors();

            _propDescriptors.put(getClass(), pd);
            return pd;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.valtano.base.BaseNodeImpl#doExport(com.valtano.base.ImportExportContext
     * )
     */
    @Override
    public void doExport(ImportExportContext context) throws IOException
    {
        // Always writes CURRENT_VERSION, so with that constant at 1 the property block below is
        // always written.
        int ver = CURRENT_VERSION;
        context.exportVersion(NodeTypeNumbers.FUNC, ver);

        if (ver >= 1)
        {
            // The property names here must match the names read back in doImportProperties and
            // doImportObjects, or import will not find them.
            context.exportPropInt(_iterType, "iterType"); //$NON-NLS-1$
            context.exportPropInt(_returnType, "returnType"); //$NON-NLS-1$
            context.exportPropInt(_varArgType, "varArgType"); //$NON-NLS-1$
            context.exportPropBoolean(_variableArgs, "variableArgs"); //$NON-NLS-1$
            context.exportPropBoolean(_requiresArg, "requiresArg"); //$NON-NLS-1$
            context.exportPropInt(_allowedElems, "allowedElems"); //$NON-NLS-1$
            context.exportPropString(_helpId, "helpId");
            // The descriptor array is written with the properties but read back later, in
            // doImportObjects.
            context.exportArray(_exprUserProps, "exprUserProps"); //$NON-NLS-1$
        }
        // The superclass export runs after the function's own properties, mirroring the order of
        // the import methods.
        super.doExport(context);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.valtano.base.BaseNodeImpl#doImportProperties(com.valtano.base.ImportExportContext
     * )
     */
    @Override
    public void doImportProperties(ImportExportContext context)
            throws IOException
    {
        // The version is kept in _version so that the later doImportObjects call can decide
        // whether to read the descriptor array.
        _version = context.importVersion(NodeTypeNumbers.FUNC, CURRENT_VERSION);

        if (_version >= 1)
        {
            // Each value is looked up by the same name used in doExport.
            _iterType = context.importPropInt("iterType");
            _returnType = context.importPropInt("returnType");
            _varArgType = context.importPropInt("varArgType");
            _variableArgs = context.importPropBoolean("variableArgs");
            _requiresArg = context.importPropBoolean("requiresArg");
            _allowedElems = context.importPropInt("allowedElems");
            _helpId = context.importPropString("helpId");
        }
        super.doImportProperties(context);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.valtano.base.BaseNodeImpl#doImportObjects(com.valtano.base.ImportExportContext
     * )
     */
    @Override
    public void doImportObjects(ImportExportContext context) throws IOException
    {
        // Depends on _version set by doImportProperties; if this runs first, _version is still 0
        // and the descriptors are not read.
        if (_version >= 1)
        {
            // Replaces any existing descriptor array with the imported one, passing an empty array
            // of the element type along with the name.
            _exprUserProps = (UserPropertyDescriptor[]) context.importArray(
                    "exprUserProps", new UserPropertyDescriptor[]
                    { });
        }
        super.doImportObjects(context);
    }

    /**
     * The name to use when exporting. This is so a particular function
     * (typically a builtin function) can be referenced by a name regardless of
     * where it is in the hierarchy.
     * 
     * @see com.valtano.base.BaseNodeImpl#getExportName()
     */
    @Override
    public String getExportName()
    {
        // Unlike getUserName and toString, the export name keeps the extension.
        return getName();
    }

    /**
     * Displayed without the extension
     * 
     * @see com.valtano.base.BaseNode#exprTreeDisplayString(com.valtano.transform.expr.ExprNode)
     */
    @Override
    public String exprTreeDisplayString(ExprNode exprUsage)
    {
        // Shows the same text as toString, which has the extension removed.
        return toString();
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.valtano.base.BaseNode#exprTreeDisplayExprValueString(com.valtano
     * .transform.expr.ExprNode)
     */
    @Override
    public String exprTreeDisplayExprValueString(ExprNode exprUsage)
    {
        // No value string is shown for a function.
        return null;
    }

    /**
     * @see com.valtano.base.BaseNodeImpl#toString()
     */
    @Override
    public String toString()
    {
        String name = super.toString();
        // A null superclass name is returned as null rather than passed to the extension stripper.
        if (name != null)
        {
            name = BaseTypeNode.removeExtensionStatic(name);
        }
        return name;
    }

    @Override
    public void populateExpression(StringBuffer mainStringBuffer,
            int exprIndex, final ExprNode expr,
            final StringBuffer[] childStringBuffers,
            AvroLocationProvider avroProvider)
    {
        // The Avro provider is dropped here, so subclasses that need Avro locations override this
        // five-argument form instead.
        populateExpression(mainStringBuffer, exprIndex, expr,
            childStringBuffers);
    }

    /**
     * The default appends nothing, leaving mainStringBuffer unchanged.
     */
    public void populateExpression(StringBuffer mainStringBuffer,
            int exprIndex, final ExprNode expr,
            final StringBuffer[] childStringBuffers)
    {
        // nothing to be done by default
        return;
    }

    /**
     * Extract avro location from expression node.
     * 
     * @param exprNode
     *            expression node
     * @param avroProvider
     *            avro location at RuntimeElemNode
     * @return avro location
     */
    protected String getAvroLocation(final ExprNode exprNode,
            final AvroLocationProvider avroProvider)
    {
        if (exprNode instanceof ExprRefCommonNode)
        {
            ExprHolderNode sourceRef = ((ExprRefCommonNode) exprNode)
                    .getReferencedNode();
            // References to any other kind of node, and expressions that are not references, yield
            // null.
            if (sourceRef instanceof RuntimeElemNode)
            {
                return avroProvider.getAvroLocation((RuntimeElemNode) sourceRef);
            }
        }

        return null;
    }

    protected boolean needParenthesis(final ExprNode expr)
    {
        // A root expression never gets parentheses. A child gets them when its parent has no
        // function or has a function other than IfThenNode, so the branches of an if-then are
        // written bare.
        if (!expr.isRoot())
        {
            // Assumes that every non-root expression has an ExprNode parent, since the cast would
            // fail otherwise.
            final ExprNode parent = (ExprNode) expr.getParentBaseNode();
            final FuncNode pFuncNode = parent.getFunc();
            if (pFuncNode == null)
            {
                return true;
            }
            return !(pFuncNode instanceof IfThenNode);
        }
        return false;
    }

    protected void appendLeftParenthesis(StringBuffer mainStringBuffer,
            final ExprNode expr)
    {
        // The left and right helpers use the same test, so the parentheses balance as long as the
        // expression's parent does not change between the two calls.
        if (needParenthesis(expr))
        {
            mainStringBuffer.append("(");
        }
    }

    protected void appendRightParenthesis(StringBuffer mainStringBuffer,
            final ExprNode expr)
    {
        if (needParenthesis(expr))
        {
            mainStringBuffer.append(")");
        }
    }

    protected void populateExpressionWithChildren(
            StringBuffer mainStringBuffer,
            final StringBuffer[] childStringBuffers,
            final String argSep, final boolean usePar)
    {
        // Null children are skipped and get no separator, but empty buffers are kept. For example,
        // with ", " and parentheses, children "a", null, "b" give "(a, b)", while "", "b" give "(,
        // b)".
        if (usePar)
        {
            mainStringBuffer.append("(");
        }
        if (childStringBuffers != null)
        {
            // The separator is written only before the second and later non-null children, so
            // there is never a leading or trailing separator.
            boolean needArgSep = false;
            final int nChilds = childStringBuffers.length;
            for (int i = 0; i < nChilds; i++)
            {
                final StringBuffer childSB =childStringBuffers[i];
                if (childSB == null) 
                {
                    continue;
                }
                if (needArgSep)
                {
                    mainStringBuffer.append(argSep);
                }
                mainStringBuffer.append(childSB);
                needArgSep = true;
            }
        }
        if (usePar)
        {
            mainStringBuffer.append(")");
        }
    }

    protected void populateExpressionWithoutArgument(StringBuffer mainStringBuffer, final boolean usePar)
    {
        // With usePar false nothing is appended; with it true the result is "()".
        if (usePar)
        {
           mainStringBuffer.append("(");
           mainStringBuffer.append(")");
        }
    }
    
    protected void populateExpressionWithFunctionNameAndChildren(
            final String exprName, StringBuffer mainStringBuffer,
            final StringBuffer[] childStringBuffers)
    {
        // For example, name "concat" with children "x" and "y" gives "concat(x, y)".
        mainStringBuffer.append(exprName);
        populateExpressionWithChildren(mainStringBuffer, childStringBuffers);
    }

    protected void populateExpressionWithChildren(
            StringBuffer mainStringBuffer,
            final StringBuffer[] childStringBuffers)
    {
        // Uses a comma-and-space separator and always adds parentheses.
        populateExpressionWithChildren(mainStringBuffer, childStringBuffers,
            ", ", true);
    }

    protected void appendIfDefined(StringBuffer mainStringBuffer,
            final StringBuffer[] childStringBuffers, int index) 
    {
        
        // Appends only when the index is within the array and the buffer there is non-null and
        // non-empty; otherwise the main buffer is left unchanged.
        if (isChildDefined(childStringBuffers, index, true)) 
        {
            mainStringBuffer.append(childStringBuffers[index]);
        }
    }
    
    protected boolean isChildDefined(final StringBuffer[] childStringBuffers, int index, boolean checkEmpty)
    {
        
        if (childStringBuffers != null && childStringBuffers.length > index) 
        {
            // With checkEmpty false an empty buffer counts as defined; with it true only a
            // non-empty buffer does.
            return childStringBuffers[index] != null && (! checkEmpty || !childStringBuffers[index].toString().isEmpty());
        }
        
        return false;
    }
    
    protected StringBuffer getChildStringBuffer(final StringBuffer[] childStringBuffers, int index)
    {
        // An index past the end yields null instead of an exception, like a null entry.
        if (childStringBuffers != null && childStringBuffers.length > index) 
        {
            return childStringBuffers[index];
        }
        
        return null;
    }
    
    protected String unescape(final String property, final boolean shouldUnescape) {
    	
        // Unescaping is delegated to Util.unescape only when requested; otherwise the text is
        // returned unchanged.
        return shouldUnescape?Util.unescape(property):property;
    }
    
    protected String quote(String property, final String quoteStr, final boolean shouldUnescape)
    {
        if (property == null)
        {
            // A null property becomes an empty string, so the result is two quote strings, for
            // example "''".
            property = "";
        }
        // Always wraps the text, even if it is already quoted. For example, abc with a single
        // quote gives 'abc'.
        return quoteStr + unescape(property,shouldUnescape) + quoteStr;
    }
    
    protected String quote(String property, final boolean shouldUnescape) 
    {
    	if (property == null) 
    	{
    		property = "";
    	}
    	
    	// Text that is already single- or double-quoted is returned as it is, without unescaping.
    	if (isQuoted(property)) 
    	{
    		return property;
    	}     	
    	// Unquoted text is wrapped in single quotes, with unescaping as requested.
    	return singleQuote(property,shouldUnescape);
    }

    protected boolean isQuoted(final String property)
    {
        return isSingleQuoted(property) || isDoubleQuoted(property);
    }

    protected boolean isSingleQuoted(final String property)
    {
        // A string made of a single quote character both starts and ends with that character, so
        // it also counts as quoted.
        if (property.startsWith("'") && property.endsWith("'"))
        {
            return true;
        }
        return false;
    }

    protected boolean isDoubleQuoted(final String property)
    {
        if (property.startsWith("\"") && property.endsWith("\""))
        {
            return true;
        }
        return false;
    }

    protected String singleQuote(String property) {
        // This overload never unescapes.
        return singleQuote(property, false);
    }

    protected String singleQuote(String property, final boolean shouldUnescape)
    {
        return quote(property, "'", shouldUnescape); //$NON-NLS-1$
    }

    protected String doubleQuote(String property,
            final boolean shouldUnescape) {
        return quote(property, "\"",shouldUnescape); //$NON-NLS-1$
    }

    protected StringBuffer asStringBuffer(final String value) {
        // Null stays null, so isChildDefined treats a child built from it as undefined.
        return value == null ? null : new StringBuffer(value);
    }

    protected StringBuffer asStringBuffer(final boolean value) {
        // Produces "true" or "false".
        return new StringBuffer(Boolean.toString(value));
    }

    protected StringBuffer[] asArray(StringBuffer... buffers) {
        // Returns the array built by the varargs call itself.
        return buffers;
    }

    protected boolean isDefined(final String value) {
        // An empty string counts as undefined, the same rule isChildDefined applies with
        // checkEmpty true.
        return value != null && !value.isEmpty();
    }
    
    protected String getProperty(String property, final StringBuffer[] childStringBuffers, int childIndex) {
        
         String ptyStr = property;
         
         // A non-empty child buffer takes precedence over the property value; a missing or empty
         // child leaves the property in place.
         if (isChildDefined(childStringBuffers,childIndex, true)) 
         {
             ptyStr = childStringBuffers[childIndex].toString();

         }
         // The chosen text is unescaped and single-quoted unless it is already quoted. For
         // example, a child of "\"x\"" is returned unchanged.
         return quote(ptyStr, true);
    }
    
    protected String getIntPropertyAsString(int property, final StringBuffer[] childStringBuffers, int childIndex) {

    	// No quoting is applied to numbers. For example, property 5 with no child gives "5", and a
    	// child buffer holding 7 gives "7".
    	String ptyStr = Integer.toString(property);
    	if (isChildDefined(childStringBuffers,childIndex, true)) 
    	{
    		ptyStr = childStringBuffers[childIndex].toString();
    	}
    	return ptyStr;
    }

    /**
     * @see com.valtano.transform.func.FuncNode#isNeedCheckIterCompat()
     */
    @Override
    public boolean isNeedCheckIterCompat()
    {
        // Reflects the constructor default of true unless a setter call changed it.
        return _needCheckIterCompat;
    }

    /**
     * @see com.valtano.transform.func.FuncNode#setNeedCheckIterCompat(boolean)
     */
    @Override
    public void setNeedCheckIterCompat(boolean needCheckIterCompat)
    {
        _needCheckIterCompat = needCheckIterCompat;
    }

    // Export format version
    private static final int CURRENT_VERSION = 1;
    /**
     * Stays 0 until doImportProperties sets it from the imported data.
     */
    private int _version;
}
