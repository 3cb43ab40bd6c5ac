package com.valtano.transform.codegen;

import com.valtano.base.BaseNode;
import com.valtano.base.BaseNodeImpl;
import com.valtano.base.TreePath;
import com.valtano.transform.DesignException;
import com.valtano.transform.NamespaceHolderElem;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.expr.ExprHolderNodeImpl;
import com.valtano.transform.expr.ExprMapElemRefNode;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.functions.IterRefNode;
import com.valtano.transform.map.MapElemNode;
import com.valtano.transform.map.MapNode;
import com.valtano.transform.map.StandardMapNode;
import com.valtano.transform.namespacecontainer.NamespaceContainerNode;
import com.valtano.transform.namespacecontainer.NamespaceNode;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.MapOrStructRuntimeInternal;
import com.valtano.transform.runtime.MapRuntimeImpl;
import com.valtano.transform.runtime.MapRuntimeInternal;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.rep.RepRuntime;
import com.valtano.transform.struct.ElemNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.transform.runtime.api.MapRuntime;

/**
 * Walks the elements of a map and builds the code generation trees that the adaptors generate
 * from: the preamble, the validation of the input, the result of the output and the validation of
 * the output. The nodes come from the code generation types (300 - 314), so the runtime's
 * CodeGenFactory decides the language. It also holds what the nodes share while generating.
 */
public class CodeGen
{
    private static final Logger _log = LoggerFactory.getLogger(CodeGen.class);

    /**
     * An iteration whose values are saved for a loop reference (IterRefNode) elsewhere in the map.
     */
    public static class CodeGenIterRefPair
    {
        /** The loop reference expression that uses the saved values */
        public ExprNode _referencingIter;

        public CodeGenIterRefPair(ExprNode referencingIter)
        {
            _referencingIter = referencingIter;
        }
    }

    public MapRuntimeInternal _mapRuntime;

    public ExecutionStatusInternal _results;

    /** The code generation map element node of each output map element */
    public Map<MapElemNode, CodeGenMapElemNode> _mapElemToCg = new HashMap<>();

    protected StandardMapNode _map;

    protected String _rootExpr;

    protected Map<String, NamespaceNode> _namespaceMap;

    protected CodeGenGenExprEmit _codeGenExpr;

    protected CodeGenBaseNode _preamble;

    protected CodeGenBaseNode _inValidateRoot;

    protected CodeGenBaseNode _outResultRoot;

    protected CodeGenBaseNode _outValidateRoot;

    /** Referenced (enclosing) map element of an iteration to its CodeGenIterRefPair */
    protected Map<MapElemNode, CodeGenIterRefPair> _iterReferenced = new HashMap<>();

    /** Map elements whose iteration ends the scope of saved iteration values */
    protected List<MapElemNode> _iterReferencedEnclosing = new ArrayList<>();

    /** Output map elements whose values are saved because expressions refer to them */
    protected List<MapElemNode> _referencedAsOutput = new ArrayList<>();

    /** The default loops given to the input elements for validating, see initializeInputDefaults */
    protected Set _inputDefaults = new HashSet();

    /** Expression nodes and their expressions, set once the whole tree exists */
    protected List<Object[]> _pendingExprs = new ArrayList<>();

    /**
     * Builds all the trees of the map for the runtime. baseOutputElem, if not null, is the output
     * element to generate from instead of the map's output element; rootExpr is the adaptor's root
     * expression (see RuntimeAdaptor.getRootExpr).
     */
    public CodeGen(StandardMapNode map, MapRuntime mapRuntime, ExecutionStatusInternal results,
        MapElemNode baseOutputElem, String rootExpr) throws DesignException
    {
        _map = map;
        _mapRuntime = (MapRuntimeInternal)mapRuntime;
        _results = results;
        _rootExpr = rootExpr;
        _namespaceMap = _mapRuntime.getNamespaceMap();

        _preamble = create(NodeTypeNumbers.CODEGEN_PREAMBLE, null);

        MapElemNode inputRoot = map.getInputMapElem();
        if (inputRoot != null)
        {
            qualify(map.getInputRepRuntime(), inputRoot);
            _inValidateRoot = createValidateTree(inputRoot, _mapRuntime.isUseStructValidation());
        }

        MapElemNode outputRoot = baseOutputElem != null ? baseOutputElem : map.getOutputMapElem();
        if (outputRoot != null)
        {
            // An output without a loop up to its root iterates in the root's default loop
            outputRoot.findEnclosingExpr(0);
            qualify(map.getOutputRepRuntime(), outputRoot);
            _outResultRoot = create(NodeTypeNumbers.CODEGEN_BASE, outputRoot);
            addOutput(outputRoot, _outResultRoot, false, false);
        }

        if (_mapRuntime instanceof MapRuntimeImpl && ((MapRuntimeImpl)_mapRuntime).isUseOutputValidation())
        {
            MapNode valMap = map.makeOutputValidationMap();
            if (valMap != null && valMap.getInputMapElem() != null)
                _outValidateRoot = createValidateTree(valMap.getInputMapElem(), true);
        }

        // Now that all map elements have their nodes, the expressions can mark them
        for (Object[] pending : _pendingExprs)
            ((CodeGenExprNode)pending[0]).setExprNode((ExprNode)pending[1], this);
        _pendingExprs = null;
        if (_log.isDebugEnabled())
            _log.debug("Code gen trees of " + map + " output from: " + outputRoot);
    }

    // ------------------------------------------------------------ building

    protected CodeGenBaseNode create(int type, MapElemNode mapElem)
    {
        CodeGenBaseNode node = (CodeGenBaseNode)_map.findType(type).createNode();
        if (mapElem != null)
            node.setMapElemNode(mapElem);
        return node;
    }

    protected CodeGenBaseNode add(CodeGenBaseNode parent, int type, MapElemNode mapElem)
    {
        CodeGenBaseNode node = create(type, mapElem);
        ((BaseNodeImpl)parent).add(node);
        return node;
    }

    protected CodeGenBaseNode addExpr(CodeGenBaseNode parent, int type, MapElemNode mapElem, ExprNode expr)
    {
        CodeGenBaseNode node = add(parent, type, mapElem);
        _pendingExprs.add(new Object[] { node, expr });
        return node;
    }

    /** True if the map element or one of its descendants has an expression that produces output */
    protected static boolean isMapped(MapElemNode mapElem)
    {
        for (int i = 0, len = mapElem.getExprCount(); i < len; i++)
        {
            if (i != ElemNode.VALIDATE_EXPR && mapElem.getExpr(i) != null)
                return true;
        }
        for (int i = 0, len = mapElem.getChildCount(); i < len; i++)
        {
            if (isMapped((MapElemNode)mapElem.getChildAt(i)))
                return true;
        }
        return false;
    }

    /**
     * Adds the nodes of an output map element: its iteration, emit and null conditions enclose
     * the map element node, which holds the io and value nodes and then the children. The
     * alternatives of a choice become its last children, one choice case each.
     */
    protected void addOutput(MapElemNode mapElem, CodeGenBaseNode parent, boolean choiceCase,
        boolean autoEmit)
    {
        CodeGenBaseNode node = parent;
        ExprNode emitExpr = mapElem.getExpr(ElemNode.EMIT_EXPR);
        if (choiceCase)
        {
            node = addExpr(node, NodeTypeNumbers.CODEGEN_CHOICE, mapElem, emitExpr);
            ((CodeGenChoiceNode)node).setAutoEmit(autoEmit && emitExpr == null);
        }

        ExprNode iterExpr = mapElem.getExpr(ElemNode.ITER_EXPR);
        if (iterExpr != null)
        {
            node = addExpr(node, NodeTypeNumbers.CODEGEN_ITER, mapElem, iterExpr);
            noteIterRef(iterExpr);
        }
        if (!choiceCase && emitExpr != null)
            node = addExpr(node, NodeTypeNumbers.CODEGEN_OPTIONAL, mapElem, emitExpr);
        if (mapElem.getExpr(ElemNode.NULL_EXPR) != null)
            node = addExpr(node, NodeTypeNumbers.CODEGEN_NULL, mapElem, mapElem.getExpr(ElemNode.NULL_EXPR));

        CodeGenMapElemNode cgMapElem = (CodeGenMapElemNode)add(node, NodeTypeNumbers.CODEGEN_MAPELEM, mapElem);
        _mapElemToCg.put(mapElem, cgMapElem);
        for (ExprNode expr : mapElem.getExprs())
        {
            if (expr != null)
                noteOutputRefs(expr);
        }

        if (mapElem.getExpr(ElemNode.IO_EXPR) != null)
            addExpr(cgMapElem, NodeTypeNumbers.CODEGEN_IO, mapElem, mapElem.getExpr(ElemNode.IO_EXPR));
        if (mapElem.getExpr(ElemNode.VALUE_EXPR) != null)
            addExpr(cgMapElem, NodeTypeNumbers.CODEGEN_VALUE, mapElem, mapElem.getExpr(ElemNode.VALUE_EXPR));

        List<MapElemNode> mapped = new ArrayList<>();
        for (int i = 0, len = mapElem.getChildCount(); i < len; i++)
        {
            MapElemNode child = (MapElemNode)mapElem.getChildAt(i);
            if (isMapped(child))
                mapped.add(child);
        }
        boolean choice = mapElem.isChoice();
        for (MapElemNode child : mapped)
            addOutput(child, cgMapElem, choice, mapped.size() == 1);

        // A leaf that need not occur is only emitted when it gets a value
        cgMapElem.setOptionalLeaf(mapped.isEmpty() && mapElem.isOptional() && mapElem.getExpr(ElemNode.VALUE_EXPR) != null);
    }

    /**
     * Records a loop reference: the referenced iteration saves its values, and they are dropped
     * when the iteration enclosing both ends.
     */
    protected void noteIterRef(ExprNode iterExpr)
    {
        if (!(iterExpr.getFunc() instanceof IterRefNode))
            return;
        ExprNode refExpr = ((IterRefNode)iterExpr.getFunc()).getReferencedIterExpr(iterExpr, _results);
        if (refExpr == null)
            return;
        MapElemNode refElem = (MapElemNode)refExpr.getEnclosingNode();
        BaseNode referencing = iterExpr.getEnclosingNode();
        _iterReferenced.put(refElem, new CodeGenIterRefPair(iterExpr));

        BaseNode shared = refElem;
        while (shared != null && shared != referencing && !shared.isAncestorOf(referencing))
            shared = shared.getParentBaseNode();
        while (shared instanceof MapElemNode && ((MapElemNode)shared).getExpr(ElemNode.ITER_EXPR) == null)
            shared = shared.getParentBaseNode();
        if (shared instanceof MapElemNode && !_iterReferencedEnclosing.contains(shared))
            _iterReferencedEnclosing.add((MapElemNode)shared);
    }

    /** Records the output map elements referred to whose values have side effects */
    protected void noteOutputRefs(ExprNode expr)
    {
        if (expr instanceof ExprMapElemRefNode)
        {
            Object ref = ((ExprMapElemRefNode)expr).getReferencedNode();
            if (ref instanceof MapElemNode)
            {
                MapElemNode mapElem = (MapElemNode)ref;
                ExprNode valueExpr = mapElem.getExpr(ElemNode.VALUE_EXPR);
                if (!mapElem.isInput() && valueExpr != null && valueExpr.isHasSideEffects()
                    && !_referencedAsOutput.contains(mapElem))
                    _referencedAsOutput.add(mapElem);
            }
        }
        for (int i = 0, len = expr.getChildCount(); i < len; i++)
            noteOutputRefs((ExprNode)expr.getChildAt(i));
    }

    /**
     * The validation tree below a base node for the given (input) root, or null if it validates
     * nothing.
     */
    protected CodeGenBaseNode createValidateTree(MapElemNode root, boolean structValidation)
    {
        initializeInputDefaults(root);
        CodeGenBaseNode top = create(NodeTypeNumbers.CODEGEN_BASE, root);
        return addValidate(root, top, structValidation) ? top : null;
    }

    /**
     * Adds the validation of an input map element: the count of its occurrences with the min and
     * max checks in the parent's scope, then within its iteration (or, if it is optional, under an
     * if-occurs test) the data type, value and validate expression checks and its children.
     * Returns true if anything was added.
     */
    protected boolean addValidate(MapElemNode mapElem, CodeGenBaseNode parent, boolean structValidation)
    {
        boolean any = false;
        boolean inDoc = mapElem.appearsInDocument();
        boolean root = mapElem.isRoot();
        if (structValidation && inDoc && !root)
        {
            int min = mapElem.getOccurMinTimes();
            int max = mapElem.getOccurMaxTimes();
            boolean checkMax = max > 0 && max < Integer.MAX_VALUE && mapElem.canIter();
            if (min > 0 || checkMax)
            {
                CodeGenBaseNode count = add(parent, NodeTypeNumbers.CODEGEN_COUNT, mapElem);
                if (min > 0)
                    addValidateNode(count, mapElem, CodeGenValidateNode.MIN_OCCURS, min);
                if (checkMax)
                    addValidateNode(count, mapElem, CodeGenValidateNode.MAX_OCCURS, max);
                any = true;
            }
        }

        ExprNode iterExpr = mapElem.getExpr(ElemNode.ITER_EXPR);
        CodeGenBaseNode node = parent;
        if (iterExpr != null)
            node = create(NodeTypeNumbers.CODEGEN_ITER, mapElem);
        else if (!root && inDoc && mapElem.isOptional())
            node = create(NodeTypeNumbers.CODEGEN_IFOCCURS, mapElem);

        boolean anyInside = false;
        if (structValidation && inDoc && mapElem.getChildCount() == 0)
        {
            addValidateNode(node, mapElem, CodeGenValidateNode.DATATYPE, 0);
            if (mapElem.containsValues())
                addValidateNode(node, mapElem, CodeGenValidateNode.VALUES, 0);
            anyInside = true;
        }
        if (mapElem.getExpr(ElemNode.VALIDATE_EXPR) != null)
        {
            CodeGenBaseNode val = addValidateNode(node, mapElem, CodeGenValidateNode.EXPR, 0);
            _pendingExprs.add(new Object[] { val, mapElem.getExpr(ElemNode.VALIDATE_EXPR) });
            anyInside = true;
        }
        for (int i = 0, len = mapElem.getChildCount(); i < len; i++)
            anyInside |= addValidate((MapElemNode)mapElem.getChildAt(i), node, structValidation);

        if (anyInside && node != parent)
        {
            ((BaseNodeImpl)parent).add(node);
            if (iterExpr != null)
                _pendingExprs.add(new Object[] { node, iterExpr });
        }
        return any || anyInside;
    }

    /** Input elements iterate in their default loops, which give the validation its contexts */
    protected void initializeInputDefaults(MapElemNode mapElem)
    {
        mapElem.initializeInputDefaults(_inputDefaults);
        for (int i = 0, len = mapElem.getChildCount(); i < len; i++)
            initializeInputDefaults((MapElemNode)mapElem.getChildAt(i));
    }

    protected CodeGenBaseNode addValidateNode(CodeGenBaseNode parent, MapElemNode mapElem, int validateType,
        int occurTimes)
    {
        CodeGenValidateNode node = (CodeGenValidateNode)add(parent, NodeTypeNumbers.CODEGEN_VALIDATE, mapElem);
        node.setValidateType(validateType);
        node.setOccurTimes(occurTimes);
        return node;
    }

    /** Remembers the qualified elements of a side whose representation qualifies elements */
    protected void qualify(RepRuntime rep, MapElemNode root)
    {
        if (rep != null && rep.isSupportsElemQualification())
            handleElemQualification(_mapRuntime, _namespaceMap, root, true, true);
    }

    // ------------------------------------------------------------ static helpers

    /**
     * Remembers the elements that share their name with a sibling, so that the generated code can
     * tell them apart: under RN_QUALIFIED_ELEMS keyed by the element (its index is emitted as
     * __osdtQualElemIndex and read back by the ElemLookupFilter) and under RN_QUALIFIED_ELEM_NAMES
     * keyed by its qualified name.
     */
    public static void handleElemQualification(MapOrStructRuntimeInternal mapRuntime,
        Map<String, NamespaceNode> nsNodeMap, RuntimeElemNode elem, boolean includeElem, boolean recurse)
    {
        if (includeElem && ((ExprHolderNodeImpl)elem).hasMultipleWithSameName()
            && mapRuntime.getRememberedNodeIndex(MapOrStructRuntimeInternal.RN_QUALIFIED_ELEMS, elem) < 0)
        {
            mapRuntime.addRememberedNode(MapOrStructRuntimeInternal.RN_QUALIFIED_ELEMS, elem, elem);
            mapRuntime.addRememberedNode(MapOrStructRuntimeInternal.RN_QUALIFIED_ELEM_NAMES, elem,
                elem.getName(nsNodeMap));
        }
        if (!recurse)
            return;
        for (int i = 0, len = elem.getChildCount(); i < len; i++)
            handleElemQualification(mapRuntime, nsNodeMap, (RuntimeElemNode)elem.getChildAt(i), true, true);
    }

    /**
     * The qualifier handed to BaseNode.getVisibleXpathListToAncestor: the remembered qualified
     * elements of the runtime, or null if there are none.
     */
    public static List getHandleQualifier(MapOrStructRuntimeInternal mapRuntime)
    {
        return mapRuntime.getRememberedNodes(MapOrStructRuntimeInternal.RN_QUALIFIED_ELEMS);
    }

    /**
     * Remembers the code values of the value set once per map runtime and returns their index,
     * which the generated validation passes to the runtime.
     */
    public static int rememberMapElemValues(MapRuntimeInternal mapRuntime, int valueSetInd, MapElemNode mapElem)
    {
        Integer key = Integer.valueOf(valueSetInd);
        int index = mapRuntime.getRememberedNodeIndex(MapOrStructRuntimeInternal.RN_VALUES, key);
        if (index < 0)
            index = mapRuntime.addRememberedNode(MapOrStructRuntimeInternal.RN_VALUES, mapElem.getCodeValues(), key);
        return index;
    }

    // ------------------------------------------------------------ accessors

    /**
     * The XPath from the ancestor (not included) down to the node, through the visible nodes.
     */
    public String getVisibleXpathToAncestor(BaseNode node, BaseNode ancestor, int options)
    {
        List paths = node.getVisibleXpathListToAncestor(ancestor, _namespaceMap, options,
            getHandleQualifier(_mapRuntime));
        if (paths == null || paths.isEmpty())
            return "";
        if (paths.size() == 1)
            return (String)paths.get(0);
        // Alternative paths: a union in one step
        StringBuilder sb = new StringBuilder("/(");
        for (int i = 0; i < paths.size(); i++)
        {
            String path = (String)paths.get(i);
            sb.append(i > 0 ? " | " : "").append(path.startsWith("/") ? path.substring(1) : path);
        }
        return sb.append(')').toString();
    }

    /**
     * The XPath along the tree path down to the node; the path starts just below the context, which
     * is the parent of its first node.
     */
    public String getVisibleXpathToAncestor(MapElemNode node, TreePath treePath, int options)
    {
        if (treePath == null || treePath.getPathCount() == 0)
            return "";
        return getVisibleXpathToAncestor(node, treePath.getPathComponent(0).getParentBaseNode(), options);
    }

    /** The name of the element, qualified with the prefixes of the namespace map */
    public String getElemName(NamespaceHolderElem elem)
    {
        return elem.getName(_namespaceMap);
    }

    /** The default namespace of the input representation's namespace containers */
    public String getDefaultInputNamespace()
    {
        RepRuntime rep = _map.getInputRepRuntime();
        if (rep == null || rep.getNamespaceContainers() == null)
            return null;
        for (NamespaceContainerNode nsCont : rep.getNamespaceContainers())
        {
            if (nsCont.getDefaultNamespaceUri() != null)
                return nsCont.getDefaultNamespaceUri();
        }
        return null;
    }

    public CodeGenGenExprEmit getCodeGenExpr()
    {
        if (_codeGenExpr == null)
            _codeGenExpr = (CodeGenGenExprEmit)_map.findType(NodeTypeNumbers.CODEGEN_GEN_EXPR).createNode();
        return _codeGenExpr;
    }

    /**
     * Drops the expression generator and the input elements' default loops once the code is
     * generated. The trees and what they refer to stay: an engine that generates when it runs
     * (xqpull) keeps this CodeGen in its compile context.
     */
    public void finishedWithCodegen()
    {
        _codeGenExpr = null;
        MapElemNode.restoreInputDefaults(_inputDefaults);
        _inputDefaults.clear();
    }

    public StandardMapNode getMap()
    {
        return _map;
    }

    public MapRuntimeInternal getMapRuntime()
    {
        return _mapRuntime;
    }

    public ExecutionStatusInternal getResults()
    {
        return _results;
    }

    public String getRootExpr()
    {
        return _rootExpr;
    }

    public Map<String, NamespaceNode> getNamespaceMap()
    {
        return _namespaceMap;
    }

    public void setNamespaceMap(Map<String, NamespaceNode> namespaceMap)
    {
        _namespaceMap = namespaceMap;
    }

    public CodeGenBaseNode getPreamble()
    {
        return _preamble;
    }

    public CodeGenBaseNode getInValidateRoot()
    {
        return _inValidateRoot;
    }

    public CodeGenBaseNode getOutResultRoot()
    {
        return _outResultRoot;
    }

    public CodeGenBaseNode getOutValidateRoot()
    {
        return _outValidateRoot;
    }

    public Map<MapElemNode, CodeGenIterRefPair> getIterReferenced()
    {
        return _iterReferenced;
    }

    public List<MapElemNode> getIterReferencedEnclosing()
    {
        return _iterReferencedEnclosing;
    }

    public List<MapElemNode> getReferencedAsOutput()
    {
        return _referencedAsOutput;
    }
}
