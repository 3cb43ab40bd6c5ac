package com.valtano.transform.codegen.xquery;

import com.valtano.base.BaseTypeNode;
import com.valtano.transform.codegen.CodeGenBaseNode;
import com.valtano.transform.codegen.CodeGenBaseNodeImpl;
import com.valtano.transform.codegen.CodeGenContext;
import com.valtano.transform.codegen.CodeGenContextElem;
import com.valtano.transform.codegen.CodeGenIterNode;
import com.valtano.transform.codegen.CodeGenMapElemNode;
import com.valtano.transform.codegen.CodeGenMapElemNodeImpl;
import com.valtano.transform.codegen.GenerateCallContext;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.functions.ConstNode;
import com.valtano.transform.func.functions.SetElemNode;
import com.valtano.transform.map.MapElemNode;
import com.valtano.transform.runtime.MapOrStructRuntimeInternal;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.StatusItemImpl;
import com.valtano.transform.struct.ElemNode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Code generation of an element in the map.
 */
public class XQueryCodeGenMapElemNodeImpl extends CodeGenMapElemNodeImpl implements CodeGenMapElemNode
{
    /**
     * Debug output here goes to the log only and never into the generated query text.
     */
    final private static Logger _log = LoggerFactory.getLogger(XQueryCodeGenMapElemNodeImpl.class);
    
    /** True if this leaf is the target of an optional mapping */
    protected boolean _optionalLeaf;
    
    public XQueryCodeGenMapElemNodeImpl(BaseTypeNode type)
    {
        super(type);
        _nodeType = "MapElem";
    }

    /**
     * Passed as the emitComma argument of maybeEmitRecursiveCall when a caller always wants a
     * leading comma.
     */
    static final boolean EMIT_COMMA = true;

    /**
     * Generate the start of an element.
     */
    protected static void genElemStart(StringBuffer sb, MapElemNode mapElemNode, CodeGenContext context,
        GenerateCallContext gcc)
    {

        // We share this code with the RecursiveExpandedNode

        // If there is a util expression defined for the map elem, then
        // it provides us with the util object so that we can pass it into
        // all of the child expressions.
        ExprNode utilExpr = mapElemNode.getExpr(ElemNode.UTIL_EXPR);

        // utilExpr may be null. It is handed on unchanged so the element constructor can pass the
        // util object to its child expressions.
        mapElemNode.genXqueryComputedConstStart(sb, utilExpr, mapElemNode, context, gcc);
    }

    /**
     * Generate the start of the element and the attributes that appear in it: the stream attribute when the element
     * is streamed, and the qualified element index and field position when the node index is remembered.
     */
    protected void genElemStart(StringBuffer sb, CodeGenContext context, GenerateCallContext gcc)
    {
        genElemStart(sb, _mapElemNode, context, gcc);

        // Generate any attributes.
        boolean didSomething = false;

        CodeGenContextElem ce = context.getCurrentContextElem();
        // If there is no current context element, the element start is already written but no
        // attributes or separating comma follow, and the problem is recorded in the results.
        if (ce == null)
        {
            // No current context element, report it in the results.
            StatusItemImpl re = context._codeGen.getResults().addItem(4, 204, 2, null);
            re.addNode(104, _mapElemNode);
            
            return;
        }

        // Streaming
        if (ce._outMapElem == _mapElemNode && ce._stream)
        {
            // Written only when the current context element outputs this very map element
            // (identity test) and is streamed.
            sb.append(" attribute __osdt__stream {'true'} ");
            didSomething = true;
        }

        // Qualified field index - the code uses this to create
        // a qualified field per the schema.
        int qualIndex = context._codeGen.getMapRuntime().getRememberedNodeIndex(MapOrStructRuntimeInternal.RN_QUALIFIED_ELEMS, _mapElemNode);
        // A negative index means the node index is not remembered, so neither qualified attribute
        // is written.
        if (qualIndex >= 0)
        {
            // Attribute constructors are items of the element's content sequence, so each one
            // after the first needs a comma.
            if (didSomething)
            {
                sb.append(", ");
            }
            sb.append(" attribute __osdtQualElemIndex {" + qualIndex + "} ");
            // addQualifiedFieldPos writes its own leading comma, so it must come directly after
            // the index attribute.
            addQualifiedFieldPos(sb);
            didSomething = true;
        }
        // Without this comma the first child expression would run into the last attribute. With no
        // children, a trailing comma would leave an empty sequence item.
        if (didSomething && getChildCount() > 0)
        {
            sb.append(", ");
        }
    }
    
    private void addQualifiedFieldPos(StringBuffer sb)
    {
        sb.append(", ");
        // Prefers the position of the underlying element node and falls back to the map element
        // itself when there is none.
        RuntimeElemNode node = _mapElemNode.getElemNode() == null ? _mapElemNode : _mapElemNode.getElemNode();
        sb.append(" attribute __talendQualFieldPos {" + node.getPositionInParent() + "} ");
    }

    /**
     * Returns true if this leaf is the target of an optional mapping.
     */
    @Override
    public boolean isOptionalLeaf()
    {
        return _optionalLeaf;
    }

    /**
     * Set optional leaf.
     * 
     * @param optionalLeaf - true if this leaf is the target of an optional mapping
     */
    @Override
    public void setOptionalLeaf(boolean optionalLeaf)
    {
        _optionalLeaf = optionalLeaf;
    }
    
    /**
     * Returns the true if the this mapElemNode has element children.
     * 
     * @return boolean
     */
    protected boolean hasElemChildren()
    {
        // Any child counts here, whatever its kind.
        if (getChildCount() > 0)
        {
            return true;
        }
        return false;
    }
    
    /**
     * Determines if we should emit an optionalLeaf condition.
     * 
     * @return - boolean
     */
    protected boolean emitOptionalLeaf()
    {
        // A childless optional leaf has nothing to collect into $opt, so it gets no let/return
        // wrapper.
        if (_optionalLeaf && hasElemChildren())
        {
            return true;
        }
        return false;
    }
    
    /**
     * Method emitMissingCheckLeaf.
     * 
     * @return boolean
     */
    boolean emitMissingCheckLeaf()
    {
        // Same condition that emits optional leaf, we can't emit a missing check if we don't emit an
        // optional leaf (because we wouln't have anything to check.
        return emitOptionalLeaf();
    }

    /**
     * Generation that is subclass specific. This is shared by subclasses. The RecursiveExpandNode reduces to this if
     * the recursive expand condition is met.
     */
    @Override
    protected GenerateCallContext generateSubclass(CodeGenContext context, GenerateCallContext gcc)
    {
        StringBuffer sb = context.getCurrentSb();

        // If there is a util expression defined for the map elem, then
        // it provides us with the util object so that we can pass it into
        // all of the child expressions.
        ExprNode utilExpr = _mapElemNode.getExpr(ElemNode.UTIL_EXPR);
        // The util expression is written as its own sequence item ahead of the element, followed
        // by a comma. A util expression whose function is a SetElemNode is not written here.
        if (utilExpr != null && !(utilExpr.getFunc() instanceof SetElemNode))
        {
            context.getCodeGenExpr().generateText(sb, utilExpr, 0, null, context, gcc);
            sb.append(", \n");

        }

        // A childless node outside the document still yields the empty string so the surrounding
        // sequence has an item. generateSubclassAfter returns early in the same case, so nothing
        // opened here needs closing.
        if (!appearsInDocument(_mapElemNode))
        {
            if (!hasElemChildren())
            {
                sb.append("''");
            }
            return gcc;
        }

        // The way the xquery language works is that we can't have heterogeneous
        // lists of things. ie: you can't mix elements and strings in a list.
        // so the trick is to just emit a string as an element so that
        // output can be considered homogeneous
        if (emitOptionalLeaf())
        {
            // This is closed in XQueryCodeGenMapElemNodeImpl.generateSubclassAfter
            if (_log.isDebugEnabled())
                _log.debug("optionalLeaf: " + _mapElemNode);
            // Opens "let $opt := (". The children's output becomes $opt, and generateSubclassAfter
            // closes it with ") return ...".
            sb.append("\n  (: optLeaf ");
            sb.append(_mapElemNode);
            sb.append(" :) let $opt := (");
        }
        else if (isOptionalLeaf())
        {
            // It's not emitting an optional leaf, but it needs to ignore any strings - they
            // shouldn't be emitted as children of the element.
            sb.append("''");
        }
        else
        {
            // Opened here and closed by genXqueryComputedConstEnd in generateSubclassAfter. Both
            // methods must pick the same branch for the output to balance.
            genElemStart(sb, context, gcc);
        }

        return gcc;
    }

    /**
     * Nothing is emitted before each child.
     */
    @Override
    protected GenerateCallContext generateSubclassBeforeChild(CodeGenContext context, CodeGenBaseNode nextChild,
        GenerateCallContext gcc)
    {
        return gcc;
    }

    /**
     * Emits a recursive call if necessary. Here are the two cases:
     * 
     * Rule 1: Go up the parents looking for a recursive iteration over the same map element whose recursive call has
     * not been emitted yet.
     * 
     * Rule 2: If we have a parent expansion that allows recursion then we are also recursively called. To find this we
     * go up the parents until we find an iteration from the same parent expansion.
     */
    static void maybeEmitRecursiveCall(CodeGenBaseNodeImpl cgNode, CodeGenContext context, GenerateCallContext gcc,
        boolean emitComma)
    {
        // Emits at most one recursive call: the first matching iteration wins and the method
        // returns.
        CodeGenBaseNode parent = (CodeGenBaseNode)cgNode.getParentBaseNode();
        StringBuffer sb = context.getCurrentSb();
        MapElemNode mapElemNode = cgNode.getMapElemNode();

        while (parent != null)
        {
            if (parent instanceof CodeGenIterNode)
            {
                CodeGenIterNode iterParent = (CodeGenIterNode)parent;

                // Identity comparison. The iteration must be over this exact map element.
                if (iterParent.getMapElemNode() == mapElemNode)
                {
                    // This iterator iterates the same thing we are in..
                    if (iterParent.getRecursiveType() == 0)
                    {
                        // We are still not recursive
                    }
                    else
                    {
                        // This is the parent iteration that visits the same item
                        // we are currently visiting, so
                        // we should emit our recursive call. This works because the
                        // FOR statement catches the nodes when
                        // the call gets to it in a series
                        // of recursive calls.
                        if (!iterParent.isRecursiveCallEmitted())
                        {
                            if (emitComma)
                            {
                                // Separates the call from the preceding item in the content
                                // sequence.
                                sb.append(",\n ");
                            }
                            iterParent.generateRecursiveCall(context, gcc);
                            // Flagging the iteration stops a later node under it from emitting a
                            // second call through rule 1.
                            iterParent.setRecursiveCallEmitted(true);
                            return;
                        }
                    }
                }
            }
            parent = (CodeGenBaseNode)parent.getParentBaseNode();
        }

        // Still not emitting any recursive call - maybe do rule 2 above.
        parent = (CodeGenBaseNode)cgNode.getParentBaseNode();

        // Rule 2 applies only to nodes that allow recursive expansion and are not themselves
        // recursively expanded.
        if (!mapElemNode.allowsRecursiveExpand() || mapElemNode.isRecursiveExpanded())
        {
            // Only nodes that allow recursive expansion and are not already
            // recursively expanded are handled here.
            return;
        }

        while (parent != null)
        {
            if (parent instanceof CodeGenIterNode)
            {
                CodeGenIterNode iterParent = (CodeGenIterNode)parent;

                // This iterator iterates the same thing we might be in
                if (iterParent.getRecursiveType() == 0)
                {
                    // We are still not recursive
                }
                else
                {
                    // Matches when both refer to the same recursive expand element. Unlike rule 1,
                    // the emitted flag is not consulted before emitting.
                    if (iterParent.getMapElemNode().isRecursiveExpanded()
                        && iterParent.getMapElemNode().getRecursiveExpandElemInRecursiveExpanded() == mapElemNode
                            .getRecursiveExpandElemInRecursiveExpanded())
                    {
                        // This expansion iterates over the same recursive
                        // element as this expansion, so we
                        // should emit a recursive call from it.
                        if (emitComma)
                        {
                            sb.append(",\n ");
                        }
                        iterParent.generateRecursiveCall(context, gcc);
                        iterParent.setRecursiveCallEmitted(true);
                        return;
                    }
                }
            }
            parent = (CodeGenBaseNode)parent.getParentBaseNode();
        }
    }

    /**
     * Generation that is subclass specific. This is shared by subclasses. The RecursiveExpandNode reduces to this if
     * the recursive expand condition is met.
     */
    @Override
    protected GenerateCallContext generateSubclassAfter(CodeGenContext context, GenerateCallContext gcc)
    {
        StringBuffer sb = context.getCurrentSb();

        if (!appearsInDocument(_mapElemNode))
        {
            return gcc;
        }

        // We usually put a comma after each expression, however if there is
        // no value expression AND no children, we don't put a comma. Empty
        // elements must not have a comma.
        boolean emitComma = true;

        ExprNode valueExpr = _mapElemNode.getExpr(ElemNode.VALUE_EXPR);
        // No value expression and no children means an empty element, which must not be followed
        // by a comma.
        if (valueExpr == null && getChildCount() == 0)
        {
            // If there are no children, there is no need to comma - this
            // is needed for empty group nodes.
            emitComma = false;
        }

        // Maybe emit a recursive call
        maybeEmitRecursiveCall(this, context, gcc, emitComma);

        // This closes the scope opened in generateSubclass
        if (emitOptionalLeaf())
        {
            // opt[last() cast as xs:string? = '_osdt987Null']
            //   then element prodName {()}
            //   else if (fn:string-length(fn:string-join($opt[last()],'')) > 0)$opt
            //   else element prodName {$context/quantity/node() cast as xs:integer?}
            
            sb.append("\n  )\n (: optLeaf cond ");
            sb.append(_mapElemNode);
            sb.append(" :) return ");

            // Resulting shape: "if (nullcheck) then (nil element) else if (missingcheck) then ()
            // else if (length > 0) then element {$opt} else (default)". Each check tests only the
            // last item of $opt.
            if (_mapElemNode.isNullable())
            {
                sb.append("if ($opt[last()] cast as xs:string? = '");
                sb.append("_osdt987Null");
                sb.append("') then (");
                genElemStart(sb, context, gcc);
                // Element type 1 gets empty-string content. Every other type is marked with
                // xsi:nil instead.
                if (_mapElemNode.getElemType() == ElemNode.ELEM_ATTRIBUTE)
                    sb.append("''");
                else
                {
                    // xsi:nil is good for all elements including real avro unions
                    sb.append("attribute ");
                    sb.append("xsi:nil");
                    sb.append(" { 'true' } ");
                }

                _mapElemNode.genXqueryComputedConstEnd(sb);
                sb.append(") else ");
            }

            // Always true here, because it repeats the emitOptionalLeaf test that got us into this
            // branch.
            if (emitMissingCheckLeaf())
            {
                // A missing value produces no element
                sb.append("if ($opt[last()] cast as xs:string? = '");
                sb.append("_789odtMissing");
                sb.append("') then () else ");
            }

            // When emitEmptyOptional is true the element is always built from $opt, with no length
            // check and no else branch.
            if (!emitEmptyOptional(_mapElemNode))
            {
                String stringCheck = "fn:string-length(fn:string-join($opt[last()],'')) > 0";

                // Check to see if the string has any contents
                // This might be wrong to do this - if there are real elements
                // added to xml it would incorrectly check the elements and could
                // cause problems
                sb.append("if (");
                sb.append(stringCheck);
                sb.append(") then ");
            }
            // The element is emitted with the whole $opt sequence as its content, not just its
            // last item.
            genElemStart(sb, context, gcc);
            sb.append("$opt");

            // Close the false condition just after the if
            // This will also handle xml list items (see StringCodeGen:genForGroup)
            _mapElemNode.genXqueryComputedConstEnd(sb);

            if (!emitEmptyOptional(_mapElemNode))
            {
                // Close the scope
                sb.append("\n  else (");

                // A node that was itself created as a default does not emit the default again.
                if (!_mapElemNode.isDefaultValue())
                {
                    // Only emit the default if it was not created
                    // as a default.
                    maybeEmitDefaultValue(sb, _mapElemNode, context, gcc);
                }
                sb.append(") ");
            }

            sb.append(" (: optLeaf cond end ");
            sb.append(_mapElemNode);
            sb.append(" :) ");
        }
        else if (!isOptionalLeaf())
        {
            // Closes the element started in generateSubclass. A non-emitting optional leaf wrote
            // only '' and opened nothing.
            _mapElemNode.genXqueryComputedConstEnd(sb);
        }

        return gcc;
    }

    /**
     * Emits the element with its default value, if the map element has a default value expression.
     */
    static void maybeEmitDefaultValue(StringBuffer sb, MapElemNode mapElemNode, CodeGenContext context,
        GenerateCallContext gcc)
    {
        ExprNode defaultValueExpr = mapElemNode.getDefaultValueExpr();
        // Without a default expression nothing is written, so the else branch becomes "()" and no
        // element is produced.
        if (defaultValueExpr != null)
        {
            genElemStart(sb, mapElemNode, context, gcc);
            ((XQueryCodeGenGenFunc)context.getCodeGenExpr().getGenFunc()).emitConstValue(sb,
                (ConstNode)defaultValueExpr.getFunc(), defaultValueExpr, context);
            mapElemNode.genXqueryComputedConstEnd(sb);
        }
    }

}
