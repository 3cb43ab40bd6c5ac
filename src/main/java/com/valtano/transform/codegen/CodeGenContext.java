package com.valtano.transform.codegen;

import com.valtano.base.BaseNodeImpl;
import com.valtano.base.BaseTypeNode;
import com.valtano.transform.codegen.sql.SqlCodeGenContext;
import com.valtano.transform.expr.ExprHolderNode;
import com.valtano.transform.expr.ExprMapElemRefNode;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.expr.ExprRefCommonNode;
import com.valtano.transform.func.functions.IterNode;
import com.valtano.transform.func.functions.IterSeqNode;
import com.valtano.transform.map.MapElemNode;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.StatusItemImpl;
import com.valtano.transform.struct.ElemNode;
import com.valtano.util.StringUtils;

import java.util.Stack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Container class for the various code generation parameters that are needed.
 * 
 */
public abstract class CodeGenContext extends BaseNodeImpl
{
    private static final Logger _log = LoggerFactory.getLogger(CodeGenContext.class);

    /**
     * Stack of the context elements in effect
     */
    protected Stack<CodeGenContextElem> _elemStack = new Stack<>();

    /**
     * Indicates if this is for the input side
     */
    protected boolean           _input;

    protected boolean           _outputValidation;

    protected CodeGenContextElem _currentElem;

    /**
     * The prefix to put on the variables that are created
     */
    protected String            _loopVariablePrefix;

    /**
     * What we started with at the root
     */
    protected String            _rootLoopVariable;

    /**
     * The variable of the top of the (within enclosing elements) value we are
     * currently considering
     */
    protected String            _topVariable;

    /**
     * Where the main code is generated
     */
    protected StringBuffer      _mainSb;

    /**
     * Common for input and output
     */
    public CodeGen _codeGen;

    protected String            _defaultInputNamespace;

    /**
     * Context elements that override the current one when pushing a new
     * context.
     */
    protected Stack             _overrideContextStack = new Stack();
    
    public SqlCodeGenContext _sqlContext;

    private String              _distinctChildElemPath;

    /**
     * Options for the push() call
     */
    public final static int     ITER_BYPASS_ITER_CHECK = 1;
    public final static int     ITER_NESTED            = 1 << 1;

    public CodeGenContext(BaseTypeNode baseType)
    {
        super(baseType);
    }

    public void init(CodeGenBaseNode codeGenNode)
    {
    }

    public CodeGenGenExprEmit getCodeGenExpr()
    {
        return _codeGen.getCodeGenExpr();
    }

    /**
     * Establishes and pushes a context.
     */
    public void push(ExprNode iterExpr, MapElemNode outMapElem,
        String loopVariable, MapElemNode inMapElem, int options)
    {
        // When an override element is present, it stands in for the current one in the
        // missing-iterator check, stream inheritance and direct/level variable propagation. The
        // enclosing link and the loop variable name still come from _currentElem.
        CodeGenContextElem ce;
        IterNode iterFunc = (IterNode)iterExpr.getFunc();

        CodeGenContextElem currentElem = getOverrideContextElem();
        if (currentElem == null)
        {
            currentElem = _currentElem;
        }

        boolean isStreaming = false;
        boolean isGrouping = false;

        if (iterFunc instanceof IterSeqNode)
        {
            IterSeqNode iterSeqFunc = (IterSeqNode)iterFunc;
            isStreaming = iterSeqFunc.isStream();

            isGrouping = iterSeqFunc.getDistinctChildElem() != null;
        }

        // The check is skipped when requested, at the outermost level, for input-side output
        // elements and for grouping iterations.
        if ((options & ITER_BYPASS_ITER_CHECK) == 0 && currentElem != null &&
            !outMapElem.isInput() && !isGrouping)
        {
            checkForMissingIters(inMapElem, currentElem, outMapElem);
        }

        ce = new CodeGenContextElem();
        ce._enclosingContextElem = _currentElem;
 
        // Determine if we should stream by looking at the stream attribute or
        // looking at the enclosing context for the case of a nested iteration
        ce._stream = isStreaming;
        
        // A nested iteration inherits streaming from the effective current element, so one must
        // exist when ITER_NESTED is set.
        if ((options & ITER_NESTED) != 0)
        {
            ce._nested = true;
            ce._stream = currentElem._stream;
        }

        // The colon should never be in the variable for java
        loopVariable = loopVariable.replace(':', '_');

        // Names nest by appending. With prefix "in", "ns:order" becomes "in_ns_order" at the root,
        // and a child "item" below it becomes "in_ns_order_item". The first push onto an empty
        // stack also records the root variable.
        if (_elemStack.size() == 0)
        {
            loopVariable = _loopVariablePrefix + '_' + loopVariable;
            _rootLoopVariable = loopVariable;
        }
        else
        {
            // The loop variable contains the nesting of the iteration
            loopVariable = _currentElem._loopVariable + '_' + loopVariable;
        }

        // Once an enclosing level has a direct or level variable, every level pushed inside it
        // gets one too, e.g. "in_ns_order_item_dir".
        if (iterFunc.isRequiresDirectLoopVariable() ||
            (currentElem != null && currentElem._directLoopVariable != null))
        {
            ce._directLoopVariable = loopVariable + "_dir";
        }

        if (iterFunc.isRequiresLevelVariable() ||
            (currentElem != null && currentElem._levelVariable != null))
        {
            ce._levelVariable = loopVariable + "_level";
        }

        ce._flatCall = iterFunc.isFlatCall();

        ce._loopVariable = loopVariable;
        ce._iterExpr = iterExpr;
        ce._outMapElem = outMapElem;
        ce._inMapElem = inMapElem;
        ce._useAsInputScope = iterFunc.isUseAsInputScope();

        // The stack manager is given the new element before it becomes current.
        _elemStack.push(ce);
        if (_sm != null)
        {
            _sm.push(this, ce);
        }

        if (_log.isDebugEnabled())
        {
            _log.debug("push: " + ce + " stack: " + this.toString());
        }

        _currentElem = ce;
    }

    public void pop()
    {
        // Each pop must match a push, since popping an empty Stack throws EmptyStackException. The
        // manager sees the element before removal, and finish runs once the stack becomes empty.
        if (_sm != null)
        {
            _sm.pop(this, _currentElem);
        }

        _elemStack.pop();
        _currentElem = _currentElem._enclosingContextElem;
        if (_sm != null && _elemStack.isEmpty())
        {
            _sm.finish(this);
        }

        if (_log.isDebugEnabled())
        {
            _log.debug("pop: " + _currentElem + " stack: " + this.toString());
        }
    }

    /**
     * True once any push has happened, and it stays true after the stack empties again.
     */
    public boolean isAnythingGenerated()
    {
        // The root loop variable is set once anything was generated
        if (_rootLoopVariable != null)
        {
            return true;
        }
        return false;
    }

    public boolean isInput()
    {
        return _input;
    }

    public void setInput(boolean v)
    {
        this._input = v;
    }

    public boolean isOutputValidation()
    {
        return _outputValidation;
    }

    public void setOutputValidation(boolean v)
    {
        this._outputValidation = v;
    }

    public String getRootLoopVariable()
    {
        return _rootLoopVariable;
    }

    public String getTopVariable()
    {
        return _topVariable;
    }

    public void setTopVariable(String topVar)
    {
        this._topVariable = topVar;
    }

    public void setVariablePrefix(String prefix)
    {
        _loopVariablePrefix = prefix;
    }

    public String getVariablePrefix()
    {
        return _loopVariablePrefix;
    }

    public CodeGen getCodeGen()
    {
        return _codeGen;
    }

    public void setCodeGen(CodeGen codeGen)
    {
        this._codeGen = codeGen;
    }

    public ExecutionStatusInternal getResults()
    {
        return _codeGen.getResults();
    }

    public String getCurrentLoopVariable()
    {
        return _currentElem._loopVariable;
    }

    public String getCurrentLoopVariableIndex()
    {
        return _currentElem.getLoopVariableIndex();
    }

    public String getDistinctGroupLoopVariable()
    {
        return _currentElem._groupLoopVariable;
    }

    /**
     * Gets the context element enclosing the current one (our parent).
     */
    public CodeGenContextElem getParentContextElem()
    {
        return _currentElem._enclosingContextElem;
    }

    /**
     * Gets the context element just below the top of the stack, or null if
     * there is none.
     */
    public CodeGenContextElem getParentContextElemFromStack()
    {
        return _elemStack.size() < 2
            ? null
            : _elemStack.get(_elemStack.size() - 2);
    }

    public CodeGenContextElem getCurrentContextElem()
    {
        return _currentElem;
    }

    public StringBuffer getCurrentSb()
    {
        // Without a current context the main StringBuffer is used
        return (_currentElem == null ? _mainSb : _currentElem._sb);
    }

    public void setCurrentSb(StringBuffer sb)
    {
        if (_currentElem == null)
        {
            _mainSb = sb;
        }
        else
        {
            _currentElem._sb = sb;
        }
    }

    /**
     * Sets the StringBuffer where the main code is generated.
     */
    public void setMainSb(StringBuffer sb)
    {
        this._mainSb = sb;
    }

    public StringBuffer getMainSb()
    {
        return _mainSb;
    }

    public void setStackManager(CodeGenContextStackManager sm)
    {
        _sm = sm;
    }

    public CodeGenContextStackManager getStackManager()
    {
        return _sm;
    }

    protected CodeGenContextStackManager _sm;

    /**
     * Index 0 is the first element pushed. This throws if the stack is empty.
     */
    public CodeGenContextElem getRootContext()
    {
        return (CodeGenContextElem)_elemStack.elementAt(0);
    }

    public String getDefaultInputNamespace()
    {
        return _codeGen.getDefaultInputNamespace();
    }

    /**
     * Get the context for the given iterator expression, looking from the
     * current context up through the enclosing ones.
     */
    public CodeGenContextElem getContextElemForExpr(ExprNode expr)
    {
        // Matches the expression by identity, innermost level first.
        for (CodeGenContextElem ce = _currentElem; ce != null; ce = ce._enclosingContextElem)
        {
            if (ce._iterExpr == expr)
                return ce;
        }
        return null;
    }

    /**
     * Get the context elem corresponding to the specified output map elem.
     */
    public CodeGenContextElem getContextElemForOutput(MapElemNode mapElem)
    {
        // Searches from the top, so the innermost level wins when one output element is iterated
        // more than once.
        int len = _elemStack.size();
        for (int i = len - 1; i >= 0; i--)
        {
            CodeGenContextElem ce = _elemStack.get(i);
            if (ce._outMapElem == mapElem)
            {
                return ce;
            }
        }
        return null;
    }

    /**
     * Finds the context element at or above the enclosing node for the target
     * node
     */
    public CodeGenContextElem getEnclosingContextElemForOutput(MapElemNode mapElem)
    {
        int len = _elemStack.size();
        for (int i = len - 1; i >= 0; i--)
        {
            CodeGenContextElem ce = _elemStack.get(i);
            // Every element on the stack must have a non-null output element for this call.
            if (ce._outMapElem.isAncestorOf(mapElem))
            {
                return ce;
            }
        }
        return null;
    }

    /**
     * Get the context elem corresponding to a map elem reference, according
     * to the reference type.
     */
    public CodeGenContextElem getContextElemForOutput(
        ExprMapElemRefNode mapElemRef)
    {
        int len = _elemStack.size();
        for (int i = len - 1; i >= 0; i--)
        {
            CodeGenContextElem ce = _elemStack.get(i);
            MapElemNode refMapElem = mapElemRef.getMapElem();
            // The reference type selects the comparison: the output element with an optional
            // handle, the input element, or an input element that is an ancestor of the referenced
            // element's parent.
            switch (mapElemRef.getRefType())
            {
                case ExprRefCommonNode.REF_DIRECT:
                    if (ce._outMapElem == refMapElem)
                    {
                        // Without a handle any match is fine, otherwise
                        // the handle of the iterator has to match
                        if (mapElemRef.getRefHandle() == null)
                        {
                            return ce;
                        }

                        if (StringUtils.equals(ce._iterExpr.getHandle(),
                            mapElemRef.getRefHandle()))
                        {
                            return ce;
                        }
                    }
                    break;

                case ExprRefCommonNode.REF_ENCITER:
                    if (ce._inMapElem == refMapElem)
                    {
                        return ce;
                    }
                    break;

                case ExprRefCommonNode.REF_PARENT_ENCITER:
                    if (ce._inMapElem != null &&
                        ce._inMapElem.isAncestorOf(refMapElem.getParentBaseNode()))
                    {
                        return ce;
                    }
                    break;
            }
        }
        return null;
    }

    public CodeGenContextElem getContextElemForInput(MapElemNode mapElem)
    {
        for (CodeGenContextElem ce = _currentElem; ce != null; ce = ce._enclosingContextElem)
        {
            // Only levels marked as input scope qualify, and the innermost matching ancestor wins.
            if (ce._inMapElem != null && ce._useAsInputScope &&
               ce._inMapElem.isAncestorOf(mapElem))
            {
                return ce;
            }
        }
        return null;
    }

    public CodeGenContextElem getParentContextElem(ExprNode exprNode,
        ExprNode userFuncExpr, IterNode iterNode)
    {
        MapElemNode inputMapElem = iterNode.getMapElem(exprNode, userFuncExpr);
        if (inputMapElem == null)
        {
            return null;
        }

        CodeGenContextElem currentContextElem = getCurrentContextElem();
        if (currentContextElem == null)
        {
            return null;
        }

        CodeGenContextElem parentContextElem;
        ExprMapElemRefNode contextMapElemRef = iterNode.getEnclosingContextIter(
            exprNode, userFuncExpr, this);

        // An explicit enclosing context reference takes precedence over the scope search. If it
        // matches nothing, a status item is recorded and null is returned.
        if (contextMapElemRef != null)
        {
            parentContextElem = getContextElemForOutput(contextMapElemRef);

            if (parentContextElem == null)
            {
                StatusItemImpl re = _codeGen.getResults().addItem(
                    4,
                    223,
                    2, null);
                re.addNode(101,
                    contextMapElemRef.getEnclosingNode());
                re.addNode(104,
                    contextMapElemRef);
            }

            // If the parent enclosing does not have an input, go up until it
            // does
            while (parentContextElem != null &&
                   parentContextElem._inMapElem == null)
            {
                parentContextElem = parentContextElem._enclosingContextElem;
            }

            return parentContextElem;
        }

        // Otherwise find it from the scope
        for (parentContextElem = currentContextElem._enclosingContextElem; parentContextElem != null;
             parentContextElem = parentContextElem._enclosingContextElem)
        {
            // If the parent scope does not have an input, continue
            if (parentContextElem._inMapElem == null)
            {
                continue;
            }

            // Skip the same input iterator unless it is a grouping one
            if (parentContextElem._inMapElem == inputMapElem &&
                parentContextElem._groupLoopVariable == null)

            {
                continue;
            }

            // Found it
            break;
        }
        return parentContextElem;
    }

    /**
     * Checks to see if there are any iterators missing.
     */
    protected void checkForMissingIters(MapElemNode inMapElem,
        CodeGenContextElem currentElem, ExprHolderNode enclosingMapElem)
    {
        // The check is relative to the current level, so there is nothing to check without one.
        if (currentElem == null)
        {
            return;
        }

        // Need to at least go up to the parent of the current context
        MapElemNode lookInParent = inMapElem != null
            ? (MapElemNode)inMapElem.getParentBaseNode()
            : null;
        // Walks up from the input's parent and stops at the current level's input or the tree
        // root. Each ancestor that needs an iterator must have one among the enclosing levels;
        // otherwise one status item is added per missing ancestor.
        while (lookInParent != null)
        {
            // Out side the bounds
            if (lookInParent == currentElem._inMapElem)
            {
                break;
            }

            if (needsIter(lookInParent))
            {
                boolean found = false;
                // Look from the bottom to the top
                CodeGenContextElem lookContext;
                // The search stops after a level whose input is a root, so iterators outside that
                // root are never considered.
                for (lookContext = currentElem; lookContext != null; lookContext = lookContext._enclosingContextElem)
                {
                    // Found an iterator over this parent
                    if (lookContext._inMapElem == lookInParent)
                    {
                        found = true;
                        break;
                    }
                    // Stop at the root
                    if (lookContext._inMapElem != null &&
                        lookContext._inMapElem.isRoot())
                    {
                        break;
                    }
                }
                if (!found)
                {
                    StatusItemImpl re = _codeGen.getResults().addItem(
                        4,
                        222, 1,
                        null);
                    re.addNode(102,
                        enclosingMapElem);
                    re.addNode(104,
                        lookInParent);
                }
            }
            lookInParent = (MapElemNode)lookInParent.getParentBaseNode();
        }
    }

    /**
     * Works its way up the context levels
     */
    public String getEnclosingLoopVariable(IterNode iterNode,
        MapElemNode inputMapElem, CodeGenContextElem parentContextElem)
    {
        String loopVariable = getEnclosingLoopVariableRecursive(iterNode,
            inputMapElem, parentContextElem);
        // Falls back to the top variable when no enclosing level covers the input.
        return loopVariable != null ? loopVariable : getTopVariable();
    }

    private String getEnclosingLoopVariableRecursive(IterNode iterNode,
        MapElemNode inputMapElem, CodeGenContextElem parentContextElem)
    {
        if (parentContextElem == null ||
            parentContextElem._inMapElem == null)
        {
            return null;
        }

        if (parentContextElem._inMapElem.isAncestorOf(inputMapElem))
        {
            // If the ancestor does not contain the input there is no
            // enclosing loop variable
            if (parentContextElem._ancestor != null &&
                !parentContextElem._ancestor.isAncestorOf(inputMapElem))
            {
                return null;
            }

            // An iterator requiring a direct loop variable gets the current element's direct
            // variable, not the matching level's loop variable.
            if (iterNode.isRequiresDirectLoopVariable())
            {
                return getCurrentContextElem()._directLoopVariable;
            }
            return parentContextElem._loopVariable;
        }

        // The recursion goes through the public method, so every step up already includes the
        // top-variable fallback.
        return getEnclosingLoopVariable(iterNode, inputMapElem,
            parentContextElem._enclosingContextElem);
    }


    public CodeGenContextElem getOverrideContextElem()
    {
        // Overrides nest and only the most recently pushed one applies. This stack is independent
        // of the element stack.
        return (_overrideContextStack.isEmpty()
            ? null
            : (CodeGenContextElem)_overrideContextStack.peek());
    }

    public void pushOverrideContextElem(CodeGenContextElem contextElem)
    {
        _overrideContextStack.push(contextElem);
    }

    public void popOverrideContextElem()
    {
        _overrideContextStack.pop();
    }

    boolean needsIter(MapElemNode mapElem)
    {
        // An element without a parent needs an iterator whenever mustIter is true.
        if (mapElem.mustIter())
        {
            if (mapElem.getParentBaseNode() != null)
            {
                MapElemNode mapElemParent = (MapElemNode)mapElem.getParentBaseNode();
                // A non-visible parent or one of group type 2 does not
                // need its own iterator
                if (!mapElemParent.isVisible() ||
                    (mapElemParent.getGroupType() == ElemNode.GROUP_CHOICE))
                {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Creates the appropriate context subclass needed for code generation.
     */
    public abstract GenerateCallContext createGenCallContext();

    /**
     * By default, do nothing.
     */
    public GenerateCallContext generateSubclassSeparator(
        CodeGenBaseNode prevChildNode, CodeGenBaseNode nextChildNode,
        GenerateCallContext gcc)
    {
        return gcc;
    }

    public GenerateCallContext emitTraceStart(ExprNode exprNode,
        int traceFuncCode, ExprNode userFuncExpr, CodeGenContext codeGenContext,
        GenerateCallContext callContext)
    {
        return callContext;
    }

    public GenerateCallContext emitTraceEnd(ExprNode exprNode,
        int traceFuncCode, ExprNode userFuncExpr, CodeGenContext codeGenContext,
        GenerateCallContext gcc)
    {
        return gcc;
    }


    public String toString()
    {
        return "CG context: " + _elemStack.toString();
    }

    public String getDistinctChildElemPath()
    {
        return _distinctChildElemPath;
    }

    public void setDistinctChildElemPath(String distinctChildElemPath)
    {
        this._distinctChildElemPath = distinctChildElemPath;
    }
}
