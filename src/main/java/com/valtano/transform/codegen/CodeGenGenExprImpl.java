package com.valtano.transform.codegen;

import com.valtano.base.BaseNode;
import com.valtano.base.BaseNodeImpl;
import com.valtano.base.BaseTypeNode;
import com.valtano.base.TreePath;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.Types;
import com.valtano.transform.expr.ExprFuncArgNode;
import com.valtano.transform.expr.ExprHolderNode;
import com.valtano.transform.expr.ExprMapElemRefNode;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.FuncNode;
import com.valtano.transform.func.functions.GetPropNode;
import com.valtano.transform.func.functions.IterNode;
import com.valtano.transform.func.functions.IterRefNode;
import com.valtano.transform.func.functions.JavaNode;
import com.valtano.transform.map.MapElemNode;
import com.valtano.transform.runtime.RuntimeSupport;
import com.valtano.transform.runtime.StatusItemImpl;
import com.valtano.transform.runtime.StatusItemInternal;
import com.valtano.transform.runtime.rep.RepRuntime;
import com.valtano.transform.struct.ElemNode;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A generator for a specific format. The methods of this object are expected to
 * generate complete statements ready for output.
 */

public abstract class CodeGenGenExprImpl extends BaseNodeImpl
        implements CodeGenGenExpr, CodeGenGenExprEmit
{
    /**
     * Every debug message is guarded by isDebugEnabled, so the strings are built only when debug
     * is on.
     */
    private static final Logger _log = LoggerFactory.getLogger(CodeGenGenExprImpl.class);

    // This is to aid in writing the code gen expression class
    protected CodeGenGenExprEmit _exprGen;

    protected CodeGenGenExpr _funcGen;

    /**
     * emitRecursiveCall casts this to CodeGenGenFuncIterImpl, so it must be that implementation.
     */
    protected CodeGenGenFuncIter _iterFuncGen;

    // Option flags for when processing arguments.
    // Bypass the check for calling functions that need missing iteration
    // Used to suppress duplicates when printing diagnostics, and also in
    // places where the output value is used for other than just output.
    // Must be a bit that does not interfere with CG_NORMAL or CG_FOR_VAL
    public static final int CG_BYPASS_MISSING_ITER_CHECK = 0x100;

    // Bypass the warnings like for transmorgifying value
    public static final int CG_BYPASS_WARNINGS = 0x200;

    // Use if there is not flag needed
    public static final int CG_NORMAL = 0;

    // Normally the output value is used, but sometimes we want the In value.
    // For example in a target that is not an output of the current iterator.
    public static final int CG_FOR_VAL = 2;

    // Normally casting is used, for example if doing an emptiness check with
    // the out target, we don't want to cast it, since it is irrelevant.
    public static final int CG_NO_CAST = 4;

    // This is used when the expression is going to be used as a count function.
    public static final int CG_FOR_COUNT = 0x105;

    public CodeGenGenExprImpl(BaseTypeNode type)
    {
        super(type);
    }

    /**
     * _iterFuncGen must be set before generateText meets a UseIterCodeGen function or
     * emitRecursiveCall is used.
     */
    public void setupPartners(CodeGenGenExprEmit exprEmit, CodeGenGenFuncIter funcIter)
    {
        _exprGen = exprEmit;
        _iterFuncGen = funcIter;
    }

    @Override
    public CodeGenGenExpr getGenFunc()
    {
        return _funcGen;
    }

    @Override
    public CodeGenGenExpr getGenFuncIter()
    {
        return _iterFuncGen;
    }

    @Override
    public GenerateCallContext generateText(StringBuffer sb, ExprNode expr, int type,
            ExprNode userFuncExpr, CodeGenContext context, GenerateCallContext gcc)
    {

        if (_log.isDebugEnabled())
        {
            _log.debug("generateText: " + expr + " req type: " + Types.typeToString(type)
                    + " ret type: " + Types.typeToString(expr.getReturnType())
                    + " userFuncExpr: " + userFuncExpr + " func: " + expr.getFunc()
                    + " context: " + context);
        }

        // The unmodified request is kept here because type is reassigned during the cast analysis.
        int origType = type;

        MapElemNode mapElem = null;
        boolean allowCast = true;
        if (expr instanceof ExprMapElemRefNode)
        {
            ExprMapElemRefNode exprMapElemRef = (ExprMapElemRefNode) expr;
            mapElem = exprMapElemRef.getMapElem();

            if ((exprMapElemRef.getCodeGenUseType() & CG_NO_CAST) != 0)
            {
                allowCast = false;
            }
        }

        // If the return type doesn't match the target type, we need some extra
        // code.
        // Sometimes NONE is passed as the type (for example when a boolean
        // expression is used as a predicate within a filter)
        // In that case check for optional and sequence and emit the correct
        // thing
        // Unless casting is forbidden
        boolean castCheckEmitted = false;
        // The whole cast analysis is skipped when the return type is exactly 0x10000000, or when
        // the reference carries CG_NO_CAST. In that case castCheckEmitted stays false and no cast
        // end is emitted either.
        if (expr.getReturnType() != IterNode.ITER_RETURN_TYPE && allowCast)
        {
            // This is really hairy - the fields of the bit structure are
            // overlayed on top of each other
            int returnTypeNoSeq = (expr.getReturnType() & 0xefffffff);

            // Get rid of seq from request type.
            int origTypeNoSeq = (origType & 0xefffffff);
            type = origTypeNoSeq;

            // The optional check will handle any category mismatch as well, so
            // we use
            // the request category
            if (Types.isCategory(origTypeNoSeq, returnTypeNoSeq))
            {
                // When the categories match, the return type without bit 0x10000000 replaces the
                // request type, so the cast is made against what the expression actually yields.
                type = expr.getReturnType() & 0xefffffff;
                if (_log.isDebugEnabled())
                {
                    _log.debug("generateText: " + expr + " changed req type to: "
                            + Types.typeToString(type));
                }

            }

            // A request that is zero once that bit is cleared takes the full return type, bit
            // included. The mismatch clause below then never casts, because (type & 0x10000000) is
            // nonzero.
            if (origTypeNoSeq == 0)
            {
                // Use the returned type (e.g. seq + one, seq + zero or one)
                type = expr.getReturnType();
            }

            // Get prop may be castable if it must return an optional value
            // that isn't optional
            boolean isGetPropCastable = expr.getFunc() instanceof GetPropNode;
            if (isGetPropCastable)
            {
                // It is possible that GetProp is not castable, if it is in a
                // Java
                // function position
                BaseNode parent = expr.getParentBaseNode();
                if (parent instanceof ExprNode)
                {
                    ExprNode parentExpr = (ExprNode) parent;
                    // A GetProp in argument position 0 of a Java function is passed through
                    // without the cast.
                    if (parentExpr.getFunc() instanceof JavaNode
                            && expr.getPositionInParent() == 0)
                    {
                        isGetPropCastable = false;
                    }
                }
            }

            // If we have trimmed input, then we must do a cast, *unless* we
            // are working with a string type. Strings must remain strings
            // in order to show that they can be trimmed *if we do the cast*.
            boolean forceCastBecauseTrimmed = false;
            if (mapElem != null)
            {
                RepRuntime repNode = mapElem.getRuntimeMainRep();
                if (repNode != null)
                {
                    String xsdType = Types.typeToXsdType(mapElem.getDataType());
                    // A trim cast is forced only when the element has a main runtime rep with
                    // trimming on and a known XSD type other than "string". A null XSD type never
                    // forces it.
                    forceCastBecauseTrimmed = repNode.isTrimInput() && (xsdType != null)
                            && !"string".equals(xsdType);
                }
            }

            // Because && binds tighter than ||, a cast is emitted when any one of these holds: the
            // caller forced it, the simple request type differs from the return type while the
            // request lacks bit 0x10000000, the GetProp case applies, or the input is trimmed.
            // allowCast is always true inside this block.
            if (gcc._forceCast
                    || (allowCast
                            && ((type & IterNode.ITER_RETURN_TYPE) == 0 && (Types.simpleType(type) != returnTypeNoSeq))
                            // Get prop can be optional, but not required by
                            // any request -- this makes sure we extract
                            // the first element when we pass it on.
                            || isGetPropCastable)
                    // Only if we have trimmed values
                    || forceCastBecauseTrimmed)
            {
                if (_log.isDebugEnabled())
                {
                    _log.debug("generateText: " + expr
                            + " emitting cast check for req type: "
                            + Types.typeToString(type) + " ret type: "
                            + Types.typeToString(expr.getReturnType()));
                }

                // The force flag is consumed here, so nested generateText calls that share gcc do
                // not wrap their subexpressions in a second cast.
                gcc._forceCast = false;
                castCheckEmitted = true;
                emitCastStart(expr, type, userFuncExpr, context, gcc);
            }
        }

        // The IterFunction node is generally implicit in the map so we don't
        // emit it
        boolean doTrace = false;
        // Tracing happens only at debug level, only for non-iterator functions, and only when the
        // caller has not suppressed it.
        if (_log.isDebugEnabled() && expr.getFunc() != null
                && !(expr.getFunc() instanceof IterNode) && !gcc._suppressTrace)
        {
            doTrace = true;
        }

        // This stuff means all the same expressions will be output if
        // they are used mulitple time - we need some logic to determine if
        // that will result in one or less use and therefore the expression
        // will not be re-evaluated
        // First determine if the result of this expression is only used once.
        // Generate code for this type - generate variable name, set variable,
        // determine if there has already been generated code. It also need to
        // create the variable and have the "use" point to it.

        if (doTrace)
        {
            context.emitTraceStart(expr, type, userFuncExpr, context, gcc);
        }

        // Cast start and trace start are emitted before the body, and trace end and cast end after
        // it, in reverse order. Keep this nesting or the generated text will not be well formed.
        // Always use the returned gcc, because generation may replace it.
        gcc = generateExprText(sb, expr, type, userFuncExpr, context, gcc);

        if (doTrace)
        {
            context.emitTraceEnd(expr, type, userFuncExpr, context, gcc);
        }

        if (castCheckEmitted)
        {
            emitCastEnd(expr, type, userFuncExpr, context, gcc);
        }

        return gcc;
    }

    /**
     * The item is reported against the usage, with the map element and the enclosing holder
     * attached, so each use site is reported separately.
     */
    protected void exprMapElemRefError(ExprMapElemRefNode exprMapElemRef,
            MapElemNode mapElem, int severity, int code, CodeGenContext context)
    {
        // Report the error against the usage of the map element (not the map
        // elem itself, since that is used in more than one place)
        // The only reason it is an error (instead of warning) is that it
        // includes the node context for the usage.
        StatusItemInternal re = context._codeGen.getResults()
                .addItem(severity, code, 2, null);
        re.addNode(exprMapElemRef); // "expr"
        re.addNode(104, mapElem);
        re.addNode(101, exprMapElemRef.getEnclosingNode()); // location
    }

    // This is the main body of the code gen expression work
    protected GenerateCallContext generateExprText(StringBuffer sb, ExprNode expr,
            int type, ExprNode userFuncExpr, CodeGenContext context,
            GenerateCallContext gcc)
    {
        // If an expression contains a reference to an exception, just emit
        // handling for it.
        // This needs to happen in the same place version, so here
        if (expr instanceof ExprFuncArgNode)
        {
            // Stuff for exception() is not bothered with here
            if (expr.needsAttention() > 0)
            {
                // An argument node that needs attention emits nothing and returns gcc unchanged.
                return gcc;
            }

            ExprNode argExpr = (ExprNode) expr.getArgValue(0, null);
            if (argExpr == null)
            {
                // Something else will catch this error
                return gcc;
            }

            // The argument is generated with the wrapper's return type as the request type.
            return generateText(sb, argExpr, expr.getReturnType(), userFuncExpr,
                    context, gcc);
        }

        if (expr instanceof ExprMapElemRefNode)
        {
            ExprMapElemRefNode exprMapElemRef = (ExprMapElemRefNode) expr;
            MapElemNode mapElem = (MapElemNode) exprMapElemRef.getReferencedNode();
            if (_log.isDebugEnabled())
            {
                _log.debug("exprMapElemRef: " + mapElem);
            }

            // Map elements that don't have any corresponding map have no ref
            // Anyone referencing will just have an empty field
            // This also helps with conformance checks were map elements
            // have been deleted, but still referenced, the expressions
            // themselves are deleted later when enforce conformance is called
            if (mapElem == null)
            {
                // A reference with no map element is emitted as the empty value followed by "()".
                // No error is reported.
                emitEmpty(sb, context);
                sb.append("()");
                return gcc;
            }

            if (!mapElem.isInput())
            {
                if (context.isInput())
                {
                    // If it's not an input map element, you can't access
                    // it from the input side - note this is now supported, but
                    // can only get at the data that has been set in the output.
                    exprMapElemRefError(exprMapElemRef, mapElem, 4, 233, context);
                    // An output element referenced from the input side reports error 233 and emits
                    // nothing.
                    return gcc;
                }

                // There can be trancient output elements - these have output
                // forms and expressions attached to them, but no corresponding
                // output.
                ExprNode outputValueExpr = mapElem.getExpr(ElemNode.VALUE_EXPR);

                if (outputValueExpr != null)
                {
                    boolean useCurrentContext = false;

                    // This finds the iterator in scope
                    ExprNode lookExpr = (ExprNode) expr.getParentBaseNode();
                    // The walk goes up through the parent expressions. The first function with
                    // iter type 1 means the value is read from the current context element, not
                    // the output context.
                    for (; lookExpr != null; lookExpr = (ExprNode) lookExpr
                            .getParentBaseNode())
                    {
                        if (lookExpr.getFunc() != null)
                        {
                            if (lookExpr.getFunc().getIterType() == FuncNode.ITER_AGGREGATE)
                            {
                                // use the current context element, since we
                                // are in another iteration
                                useCurrentContext = true;
                                break;
                            }
                        }
                    }

                    MapElemNode lookContextElem = null;
                    // Determine the context of the expression
                    ExprNode iterExpr = ((MapElemNode) exprMapElemRef.getEnclosingNode())
                            .findEnclosingExpr(0);

                    if (iterExpr.getFunc() instanceof IterRefNode)
                    {
                        // If its an IterRef, then the location will tell
                        // us the context
                        lookContextElem = (MapElemNode) iterExpr.getEnclosingNode();
                    }

                    if (lookContextElem == null)
                    {
                        // Deal with it when we get to it....
                        // This is the case where the map element is not
                        // enclosed with any iterator, so we deal with it
                        // based on the context that created it?
                        // Maybe use objectToString? but we don't
                        // have the context?
                        iterExpr = mapElem.findEnclosingExpr(0);
                        lookContextElem = (MapElemNode) iterExpr.getEnclosingNode();
                    }

                    CodeGenContextElem ce;

                    // If it has side effects, we can't use it directly
                    if (useCurrentContext)
                    {
                        ce = (context._currentElem);
                    }
                    else
                    {
                        ce = context.getContextElemForOutput(lookContextElem);
                    }

                    // An expression without side effects is regenerated inline, with a context
                    // override if one is needed. One with side effects is read back from the saved
                    // output value by element name and loop variable.
                    if (!outputValueExpr.isHasSideEffects())
                    {
                        boolean pushedOverride = false;
                        if (iterExpr.getFunc() instanceof IterRefNode)
                        {
                            context.pushOverrideContextElem(ce);
                            pushedOverride = true;
                            // We don't need anything else done, if it's
                            // an iterator ref, we are going to generate
                            // the code from scratch below, so we can just
                            // jam the override in there.
                        }
                        else
                        {
                            // Note that there is an edge condition if
                            // you reference a map element that is equivalent
                            // to its containing element. Meh.
                            // The output value will be in context for an parent
                            // (or ancestor) of the outputValueExpr
                            iterExpr = mapElem.findEnclosingExpr(0);
                            // ce is replaced by the output context of the element's own enclosing
                            // expression, which may lie several levels up.
                            if (iterExpr != null)
                            {
                                // we have a value -- it may be way up the tree
                                // look for the lowest in the context of this
                                // that matches ce, if it doesn't happen to be
                                // the same one.
                                ce = context
                                        .getContextElemForOutput((MapElemNode) iterExpr
                                                .getEnclosingNode());
                                // Only do if the contexts are different, if
                                // we want
                                // the same context, we get the output
                                CodeGenContextElem currentCe = context
                                        .getCurrentContextElem();
                                if (currentCe != ce)
                                {
                                    // This walks outward through the enclosing conditionals of the
                                    // current context. The override is pushed only if ce appears
                                    // in that chain. Otherwise generation stays in the current
                                    // context.
                                    while (currentCe != ce)
                                    {
                                        // We try and find ce by going backwards
                                        // through the context
                                        currentCe = currentCe.getEnclosingConditional();

                                        if (currentCe == null)
                                        {
                                            break;
                                        }
                                    }
                                    // If we found a match, ce will not be the
                                    // same
                                    // as the current context, but it will
                                    // be in currentCe
                                    if (currentCe != null)
                                    {
                                        context.pushOverrideContextElem(ce);
                                        pushedOverride = true;
                                    }
                                }
                            }
                        }

                        gcc = generateText(sb, outputValueExpr, type, userFuncExpr,
                                context, gcc);
                        if (pushedOverride)
                        {
                            // This pop must pair with every push above, or the override leaks into
                            // later references.
                            context.popOverrideContextElem();
                        }
                        return gcc;
                    }

                    // Emit the output value expression, but refer to the
                    // saved output value
                    RuntimeSupport.emitRuntimeSupportCall(sb, "getSavedOutputValue");
                    // The emitted text has the form getSavedOutputValue\n
                    // ('elementName',loopVariable), quoting the element's toString().
                    sb.append("\n  ('");
                    sb.append(mapElem.toString());
                    sb.append("',");
                    sb.append(ce._loopVariable);
                    sb.append(")");

                    return gcc;
                }

                // A trancient output element that has no value
                if ((exprMapElemRef.getCodeGenUseType() & CG_BYPASS_WARNINGS) == 0)
                {
                    exprMapElemRefError(exprMapElemRef, mapElem, 2, 220, context);
                }
                emitMapElemRefEmptyOutput(sb, mapElem, context);
                return gcc;
            }

            // Trying getContextElemForInput first, so we get the outermost loop
            // first (for example, if we are referencing two different
            // repetitions of the same input tree.
            // The override is used when we are dealing with recursive iteration
            CodeGenContextElem contextElem = context.getOverrideContextElem();
            // An override pushed for recursive iteration or output contexts takes precedence over
            // the input lookup.
            if (contextElem == null)
            {
                contextElem = context.getContextElemForInput(mapElem);
            }

            if (contextElem == null)
            {
                exprMapElemRefError(exprMapElemRef, mapElem, 64, 236, context);
                return gcc;
            }

            MapElemNode contextLoopAncestor = null;
            // Find the ancestor of the map element being referenced that
            // is at the same level as the contextElem
            while (contextLoopAncestor == null)
            {
                contextLoopAncestor = contextElem._inMapElem;
                if (contextLoopAncestor != null)
                {
                    break;
                }

                contextElem = contextElem._enclosingContextElem;
            }

            boolean emittedIf = false;
            MapElemNode choiceComparisonElem = null;
            MapElemNode inElemNode = contextLoopAncestor;

            // Determine if the in element has a choice between the node
            // referenced and anything else.
            if (inElemNode.getGroupType() == ElemNode.GROUP_CHOICE
                    && !inElemNode.appearsInDocument())
            {
                // a choice
                MapElemNode lookMapElem = null;

                // Find the ancestor at the level of the context loop
                List visChildren = contextLoopAncestor.getVisibleChildren();
                int len = visChildren.size();
                int i;
                // The first search looks at visible children and accepts an ancestor in either
                // direction. The second search, below, uses all children and accepts only
                // ancestors of mapElem.
                for (i = 0; i < len; i++)
                {
                    lookMapElem = (MapElemNode) visChildren.get(i);
                    // The ancestor may be a further up the path, depending
                    // on where the IterRefNode is placed, so they can be
                    // in either direction
                    if (lookMapElem.isAncestorOf(mapElem)
                            || mapElem.isAncestorOf(lookMapElem))
                    {
                        break;
                    }
                }

                if (i == len || lookMapElem == null)
                {
                    // There is no wrapping element for anything that is
                    // under this choice
                    if (_log.isDebugEnabled())
                    {
                        _log.debug("Ancestor of: " + mapElem
                                + " not found as child of iter context " + contextElem);
                    }
                    // An ancestor is not found under the proper iterator.
                    // Turns out this may not be so bad -- return now
                    gcc._failed = true;

                    // Only this first failure adds a result item. The second failure below just
                    // sets _failed.
                    StatusItemImpl re = context._codeGen.getResults()
                            .addItem(64, 234, mapElem.getResultErrorSide(), null);
                    re.addNode(mapElem);

                    return gcc;
                }

                // The actual guts of the comparison is done by the code
                // that takes contextElem and contextLoopAncestor, we just
                // need to hand it something, so hand it the child of the
                // field name
                choiceComparisonElem = lookMapElem;
                lookMapElem = null;
                // Now find the ancestor in the context loop
                len = contextLoopAncestor.getChildCount();
                for (i = 0; i < len; i++)
                {
                    lookMapElem = (MapElemNode) contextLoopAncestor.getChildAt(i);
                    if (lookMapElem.isAncestorOf(mapElem))
                    {
                        break;
                    }
                }

                if (i == len || lookMapElem == null)
                {
                    if (_log.isDebugEnabled())
                    {
                        _log.debug("Ancestor of: " + mapElem
                                + " not found as child of iter context " + contextElem);
                    }
                    // An ancestor is not found under the proper iterator.
                    // Turns out this may not be so bad -- return now
                    gcc._failed = true;
                    return gcc;
                }

                // The narrowed ancestor, not the choice element, is what emitMapElemRef receives.
                // The choice element only drives emitNvChoice.
                contextLoopAncestor = lookMapElem;

                // emitNvChoice and emitNvChoiceEnd bracket the reference and must stay paired
                // through emittedIf.
                emitNvChoice(sb, mapElem, choiceComparisonElem, contextElem, context);

                emittedIf = true;
            }

            gcc = emitMapElemRef(sb, expr, type, userFuncExpr, mapElem,
                    contextLoopAncestor, contextElem, context, gcc);

            if (emittedIf)
            {
                emitNvChoiceEnd(sb, mapElem, choiceComparisonElem, contextElem, context);
            }

            return gcc;
        }

        FuncNode funcNode = expr.getFunc();
        // Functions marked UseIterCodeGen go to the iterator generator. All others go to _funcGen.
        if (funcNode instanceof UseIterCodeGen)
        {
            gcc = _iterFuncGen.generateText(sb, expr, type, userFuncExpr, context, gcc);
            return gcc;
        }

        return _funcGen.generateText(sb, expr, type, userFuncExpr, context, gcc);
    }

    public abstract GenerateCallContext emitCastStart(ExprNode expr, int type,
            ExprNode userFuncExpr, CodeGenContext context, GenerateCallContext gcc);

    protected abstract void emitEmpty(StringBuffer sb, CodeGenContext context);

    public abstract GenerateCallContext emitCastEnd(ExprNode expr, int type,
            ExprNode userFuncExpr, CodeGenContext context, GenerateCallContext gcc);

    protected abstract GenerateCallContext emitMapElemRef(StringBuffer sb, ExprNode expr,
            int type, ExprNode userFuncExpr, MapElemNode mapElem,
            MapElemNode contextLoopAncestor, CodeGenContextElem contextElem,
            CodeGenContext context, GenerateCallContext gcc);

    protected abstract void emitMapElemRefEmptyOutput(StringBuffer sb,
            MapElemNode mapElem, CodeGenContext context);

    protected abstract void emitNvChoice(StringBuffer sb, MapElemNode mapElem,
            MapElemNode choiceComparisonElem, CodeGenContextElem contextElem,
            CodeGenContext context);

    protected abstract void emitNvChoiceEnd(StringBuffer sb, MapElemNode mapElem,
            MapElemNode choiceComparisonElem, CodeGenContextElem contextElem,
            CodeGenContext context);

    protected abstract void emitNvChoiceAny(StringBuffer sb, MapElemNode mapElem,
            CodeGenContextElem contextElem, CodeGenContext context);

    protected abstract void emitNvChoiceNormal(StringBuffer sb, MapElemNode mapElem,
            CodeGenContextElem contextElem, CodeGenContext context);

    @Override
    public GenerateCallContext getTextForMapElem(MapElemNode mapElemNode, StringBuffer sb,
            int type, ExprNode userFuncExpr, CodeGenContext context,
            GenerateCallContext gcc, int codeGenUseType)
    {
        // Sure would be nice if there were a simpler way to create
        // expressions!
        // Create an expression to reference the map element
        // There is no enclosing type, so this will just work. TODO - this
        // needs to be in the context (for instance in a IterRef).
        ExprMapElemRefNode exprMapElemRef = (ExprMapElemRefNode) context.getRuntime()
                .getType(NodeTypeNumbers.EXPR_MAP_ELEM_REF).createNode();
        exprMapElemRef.setCodeGenUseType(codeGenUseType);
        exprMapElemRef.setReferencedNode(mapElemNode);
        exprMapElemRef.setEnclosingNode(mapElemNode);

        // Generation goes through the context's expression generator, not through this instance.
        return context.getCodeGenExpr().generateText(sb, exprMapElemRef, type,
                userFuncExpr, context, gcc);
    }

    @Override
    public GenerateCallContext getPathForMapElem(MapElemNode mapElemNode, StringBuffer sb,
            ExprNode userFuncExpr, CodeGenContext context, GenerateCallContext gcc)
    {
        // This node is built directly rather than through the runtime type. It only gets a
        // referenced node and is not generated itself.
        ExprMapElemRefNode exprMapElemRef = new ExprMapElemRefNode();
        exprMapElemRef.setReferencedNode(mapElemNode);
        // This business is a bit odd, but basically works, the expression in
        // exprMapElemRef is never generated (its only used as a marker by the
        // registration code), the exprBuffer is generated instead.

        // Find the first ancestor that has an iterator
        // Set the bit that surpresses output Value bit, since regardless of
        // what the output value is, we are after the path of the In value
        CodeGenContextElem contextElem = context.getContextElemForInput(mapElemNode);
        // This dereferences contextElem directly, so the element is expected to have an input
        // context.
        MapElemNode contextLoopAncestor = contextElem._inMapElem;

        // ITER_RETURN_TYPE is the bit that calculatePath tests to skip the
        // missing-iterator check.
        context.getCodeGenExpr().emitPath(sb, exprMapElemRef, IterNode.ITER_RETURN_TYPE,
                userFuncExpr, context, contextElem, mapElemNode, contextLoopAncestor,
                gcc);

        return gcc;
    }

    public String calculatePath(ExprMapElemRefNode exprMapElemRef, int type,
            ExprNode userFuncExpr, CodeGenContext context, CodeGenContextElem contextElem,
            MapElemNode pathMapElem, MapElemNode contextLoopAncestor)
    {
        if (_log.isDebugEnabled())
        {
            _log.debug("exprMapElemRef: contextElem: " + contextElem + " contextAnc: "
                    + contextLoopAncestor);
        }

        StringBuffer sb = new StringBuffer();

        if (pathMapElem != contextLoopAncestor)
        {
            int xpathOptions = 0;

            TreePath treePath = pathMapElem.getTreePathToAncestor(contextLoopAncestor);

            // The missing-iterator check is skipped for aggregate ancestors, for uses with
            // CG_BYPASS_MISSING_ITER_CHECK, and for requests with bit 0x10000000.
            if (!exprMapElemRef.isAncestorAggregate()
                    && (exprMapElemRef.getCodeGenUseType()
                            & CG_BYPASS_MISSING_ITER_CHECK) == 0
                    && (type & IterNode.ITER_RETURN_TYPE) == 0)
            {
                int len = treePath.getPathCount();
                for (int i = 0; i < len; i++)
                {
                    MapElemNode mapElem = (MapElemNode) treePath.getPathComponent(i);

                    // A component that needs an iterator is covered only by an enclosing context
                    // element that is marked as an input scope and whose _inMapElem lies under
                    // that component. Each uncovered component adds its own result item, and
                    // generation continues.
                    if (context.needsIter(mapElem))
                    {
                        // Look for a context in effect that covers this
                        // map elem.
                        CodeGenContextElem ce = context._currentElem;
                        boolean found = false;
                        for (; ce != null; ce = ce._enclosingContextElem)
                        {
                            // If a context is used for scoping it is ok, that
                            // is determined by where the iterator expression
                            // is placed. However, in some cases, an in-place
                            // conditional will be added, and so we need to
                            // modify it as well.
                            // We use the use as input scope checked and not the
                            // initial create time checked, since there are
                            // locations where context elements can be moved
                            // around and put to still other uses.
                            if (ce._inMapElem != null && ce._useAsInputScope)
                            {
                                if (mapElem.isAncestorOf(ce._inMapElem))
                                {
                                    found = true;
                                    break;
                                }
                            }
                        }
                        if (!found)
                        {
                            StatusItemImpl re = context._codeGen
                                    .getResults()
                                    .addItem(4, 222, 1, null);
                            ExprHolderNode encHolder = exprMapElemRef.getEnclosingNode();
                            re.setText("Expression: "
                                    + encHolder.getExprDisplayNames()[exprMapElemRef
                                            .getEnclosingNodeTree()]);
                            re.addNode(104, mapElem);
                            re.addNode(101, encHolder);
                        }
                    }
                }
            }

            // This test is true only when all of the bits 0x100, 0x4 and 0x1 in CG_FOR_COUNT
            // (0x105) are set in the use type.
            boolean forCount = (exprMapElemRef.getCodeGenUseType()
                    & CG_FOR_COUNT) == CG_FOR_COUNT;
            if (forCount)
            {
                if (!exprMapElemRef.getMapElem().hasMultipleWithSameName())
                {
                    // This avoids having to emit some other context nodes,
                    // replace this context with the name of the element that
                    // is being referred to.
                    xpathOptions = 2;
                }
            }

            // Account for elements that do not appear in the document -- these
            // are not visible from within the document.
            // However we still have to work out whether we are a child of an
            // aggregate context, which must still be considered, since the
            // expression will get commuted and remain in the aggregate context.
            // Essentially there are two different contexts here, the
            // context of the expression and the context of the element we are
            // getting. The expression must match folks that have the same
            // context as itself, but we must get deeper and get all the way
            // to the loop level.
            if (!contextLoopAncestor.isVisible())
            {
                if (forCount)
                {
                    // If option 2 was also chosen, the combined options value is 6.
                    xpathOptions |= 4;
                }

                BaseNode[] objPath = treePath.getPath();

                int i;
                for (i = 0; i < objPath.length; i++)
                {
                    if (objPath[i].isVisible())
                    {
                        break;
                    }
                }

                // This path has no visible element in it
                if (i == (objPath.length - 1))
                {
                    treePath = null;
                }
                else
                {
                    treePath = new TreePath(objPath, objPath.length, i + 1);
                }

                // If the *top* or context of the node is visible, it will get
                // emitted in its most general form, which is the aggregate
                // or repetition. We'll filter for it specifically to get
                // just the one we want.
                // Note this is somewhat different from when we are pointing
                // to the ancestor of something further down the line, since
                // in that case, we have to go all the way to the top. But
                // since we're pointed at the actual field, we just get it
                // (in the right context that handles the repetition.
                // This notion of using top() means that the pathMapElem
                // is actually a top, not the top of the context loop.
                if (forCount && objPath[0].isVisible())
                {
                    // Filter for the name of the thing being counted
                    sb.append("[fn:name() = '" + objPath[0].getLocalName() + "']");
                }
            }

            if (treePath != null)
            {
                String path = context._codeGen.getVisibleXpathToAncestor(pathMapElem,
                        treePath, xpathOptions);

                if (_log.isDebugEnabled())
                {
                    _log.debug("exprMapElemRef:  emitting: " + path);
                }

                sb.append(path);
            }
        }

        // The result is an empty string when the element is itself the context loop ancestor.
        return sb.toString();
    }

    @Override
    public GenerateCallContext generateTextFinish(StringBuffer sb, ExprNode exprNode,
            int type, ExprNode userFuncExpr, CodeGenContext context,
            GenerateCallContext gcc)
    {
        FuncNode funcNode = (FuncNode) exprNode.getFunc();
        // Only iterator functions have finishing text. For any other function, gcc is returned
        // unchanged.
        if (funcNode instanceof UseIterCodeGen)
        {
            gcc = _iterFuncGen.generateTextFinish(sb, exprNode, type, userFuncExpr,
                    context, gcc);
        }
        return gcc;
    }

    /**
     * When a recursive function that calls an iterator is used, we don't want to
     * fold that to a string literal when we generate it, since that will occur
     * for every recursive pass, which is slow at runtime, so if we're calling
     * getName() on the iterator value, we don't want to fold that whole thing to
     * a string literal, we'd rather retain the getName() and leave the fold for
     * where it is actually used below in the recursion. We handle that by
     * emitting the part of the name that is inside of getName() without folding,
     * we'll emit the getName() and do rest when we process that. This will
     * result in a slightly more complex evaluation process at runtime, but will
     * avoid the text generation.
     */
    @Override
    public void emitElemNameText(StringBuffer sb, ExprNode exprNode,
            ExprNode userFuncExpr, CodeGenContext context, GenerateCallContext gcc)
    {
        ExprNode childNode = (ExprNode) exprNode.getArgValue(0, userFuncExpr);
        // Only the first argument is generated, with request type 2. The getName() wrapper itself
        // is emitted elsewhere.
        generateText(sb, childNode, 2, userFuncExpr, context, gcc);
    }

    // * When a recursion is used with IterRef to recurse through nested
    // * values, the normal iteration rules don't apply and other evaluation
    // * tricks are in the play. So the genExpr needs to ask a function to
    // * generate the recursive call, since this is a bit complex. (see the
    // * function use case for recursion).
    // * This is not pretty, as we're passing pretty much everything we have down
    // * into the function. Hopefully the interface will stabilize and become
    // * more clear over time.

    @Override
    public void emitRecursiveCall(IterNode iterNode, ExprNode exprNode,
            ExprNode userFuncExpr, CodeGenContext context, GenerateCallContext gcc)
    {
        ((CodeGenGenFuncIterImpl) _iterFuncGen).emitRecursiveCall(iterNode, exprNode,
                userFuncExpr, context, gcc);
    }
}
