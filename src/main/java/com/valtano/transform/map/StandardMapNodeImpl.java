package com.valtano.transform.map;

import com.valtano.base.AppEditorHelper;
import com.valtano.base.BaseNode;
import com.valtano.base.BaseTypeNode;
import com.valtano.base.PasteException;
import com.valtano.base.TreeAction;
import com.valtano.base.TreeActionComposite;
import com.valtano.transform.DesignException;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.TransformCompareTreesContext;
import com.valtano.transform.TransformTreeActions;
import com.valtano.transform.codegen.CodeGen;
import com.valtano.transform.expr.ExprHolderNodeImpl;
import com.valtano.transform.expr.ParentToChildInheritance;
import com.valtano.transform.runtime.ExecutionStatusImpl;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.RuntimeAdaptor;
import com.valtano.transform.runtime.RuntimeEngineInternal;
import com.valtano.transform.runtime.StandardMapRuntimeImpl;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.transform.runtime.api.ExecutionStatus;
import org.talend.transform.runtime.api.MapRuntime;

/**
 * The map (type 190): an input and an output structure with map elements, which may inherit from
 * parent maps. Each parent map is held by a MapRefNode under the "Inherits From" header (201),
 * anchored at one map element per side: the parent's whole input (output) tree applies at the
 * input (output) anchor. Inheriting is done by tree comparisons (TransformCompareTreesContext) of
 * the parent's map elements with the child's: 0x2000 links each child element to its parent
 * element (creating the missing ones), 0x4000 (with 0x8000 for reverse mapping) copies the
 * expressions and fixes up their references to point into the child map.
 */
public class StandardMapNodeImpl extends MapNodeImpl implements StandardMapNode
{
    private static final Logger _log = LoggerFactory.getLogger(StandardMapNodeImpl.class);

    /** validateParent option: the reference is going away, its inheritance is removed */
    public static final int VALIDATE_PARENT_REMOVE = 16384;

    /** The next code generation sequence number given to a map element */
    protected int _currentCodegenSequence;

    /**
     * State of an expression fixup after expressions are copied from a parent map: references into
     * the parent map are replaced by the inheriting elements of the child map.
     */
    public static class FixupContext extends ExprHolderNodeImpl.FixupContext
    {
        public MapNode _parentMap;

        public MapNode _childMap;

        public ParentToChildInheritance _parentToChildLookup;
    }

    public StandardMapNodeImpl()
    {
        this(null);
    }

    public StandardMapNodeImpl(BaseTypeNode type)
    {
        super(type);
    }

    @Override
    protected MapRuntime createMapRuntime(RuntimeEngineInternal runtime, RuntimeAdaptor adaptor)
    {
        return new StandardMapRuntimeImpl(runtime, this, adaptor);
    }

    @Override
    public MapRefHeaderNode getRefHeader()
    {
        return (MapRefHeaderNode)getHeader(NodeTypeNumbers.MAP_REF_HEADER);
    }

    @Override
    public MapRefNode addParentMap(StandardMapNode parentMap, MapElemNode inputElem, MapElemNode outputElem,
        TreeActionComposite cAction) throws PasteException
    {
        if (inheritsFrom(parentMap, this))
            throw new PasteException(Messages.StandardMapNodeImpl_NoInheritLoop, true);
        MapRefNode ref = (MapRefNode)findType(NodeTypeNumbers.MAP_REF).createNode();
        ref.setParentMap(parentMap);
        ref.setInputMapElem(inputElem);
        ref.setOutputMapElem(outputElem);
        insertRef(ref, cAction);
        return ref;
    }

    @Override
    public MapRefNode addReverseParentMap(StandardMapNode parentMap, TreeActionComposite cAction)
    {
        MapRefNode ref = (MapRefNode)findType(NodeTypeNumbers.MAP_REF).createNode();
        // Reverse: the parent's output maps to our input and the other way around
        ref.setParentMap(parentMap);
        ref.setInputMapElem(getInputMapElem());
        ref.setOutputMapElem(getOutputMapElem());
        ref.setReverseMapping(true);
        insertRef(ref, cAction);
        return ref;
    }

    /** Inserts the reference by a tree action (1028) on the header, which validates the map */
    protected void insertRef(MapRefNode ref, TreeActionComposite cAction)
    {
        TreeAction action = getRuntime().createTreeAction(Messages.StandardMapNodeImpl_InheritFromParentMap, TransformTreeActions.DROP_MAP);
        if (cAction != null)
            cAction.add(action);
        action.setSourceNode(ref);
        action.setTargetNode(getRefHeader());
        action.doAction(false);
    }

    /** True if map is ancestor or inherits from it, directly or through its parent maps */
    protected static boolean inheritsFrom(StandardMapNode map, StandardMapNode ancestor)
    {
        if (map == ancestor)
            return true;
        MapRefHeaderNode header = map.getRefHeader();
        for (int i = 0, len = header == null ? 0 : header.getChildCount(); i < len; i++)
        {
            StandardMapNode parent = ((MapRefNode)header.getChildAt(i)).getParentMap();
            if (parent != null && inheritsFrom(parent, ancestor))
                return true;
        }
        return false;
    }

    @Override
    public MapRefNode findReferencingMap(String mapPath)
    {
        MapRefHeaderNode header = getRefHeader();
        for (int i = 0, len = header == null ? 0 : header.getChildCount(); i < len; i++)
        {
            MapRefNode ref = (MapRefNode)header.getChildAt(i);
            if (ref.getParentMap() != null && mapPath.equals(ref.getParentMap().getFullIdentifyingPath()))
                return ref;
        }
        return null;
    }

    /** The reference anchored at the element or at its nearest anchored ancestor, or null */
    @Override
    public MapRefNode findMapRef(MapElemNode elem)
    {
        MapRefHeaderNode header = getRefHeader();
        if (header == null || header.getChildCount() == 0)
            return null;
        for (BaseNode look = elem; look instanceof MapElemNode; look = look.getParentBaseNode())
        {
            for (int i = 0, len = header.getChildCount(); i < len; i++)
            {
                MapRefNode ref = (MapRefNode)header.getChildAt(i);
                if (ref.getInputMapElem() == look || ref.getOutputMapElem() == look)
                    return ref;
            }
        }
        return null;
    }

    /**
     * Brings the parent maps in: each reference whose parent changed since it was last
     * inherited, or all of them when the map needs init from its parents, is validated again.
     */
    @Override
    protected void validateReferences(int valOptions, ExecutionStatus results)
    {
        MapRefHeaderNode header = getRefHeader();
        if (header == null || header.getChildCount() == 0)
            return;
        AppEditorHelper.reportProgress(Messages.StandardMapNodeImpl_ValidatingReferencesToParentMaps);
        for (int i = 0, len = header.getChildCount(); i < len; i++)
        {
            MapRefNode ref = (MapRefNode)header.getChildAt(i);
            StandardMapNode parent = ref.getParentMap();
            if (parent == null)
                continue;
            AppEditorHelper.reportProgress(Messages.StandardMapNodeImpl_ValidatingInheritedMap);
            parent.uiValidate(32);
            if (isNeedInitFromParent() || ref.getReferenceIncarnation() != parent.getIncarnation())
            {
                validateParent(0, ref, parent, ref.getInputMapElem(), ref.getOutputMapElem(),
                    (ExecutionStatusInternal)results);
                ref.setReferenceIncarnation(parent.getIncarnation());
            }
        }
    }

    /**
     * Inherits from the parent map through childRef, side by side: links every element under an
     * anchor to its element in the parent (making the missing ones) and copies the expressions.
     * With VALIDATE_PARENT_REMOVE the inheritance under the anchors is removed instead.
     */
    @Override
    public void validateParent(int options, MapRefNode childRef, MapNode parentMap, MapElemNode argInputMapElem,
        MapElemNode argOutputMapElem, ExecutionStatusInternal status)
    {
        MapElemNode[] anchors = { argInputMapElem, argOutputMapElem };
        MapElemNode[] parentRoots = { parentMap.getInputMapElem(), parentMap.getOutputMapElem() };
        if (childRef.isReverseMapping())
            parentRoots = new MapElemNode[] { parentRoots[1], parentRoots[0] };
        int reverse = childRef.isReverseMapping() ? 0x8000 : 0;

        FixupContext fc = new FixupContext();
        fc._results = (ExecutionStatusImpl)status;
        fc._childMap = this;
        fc._parentMap = parentMap;
        fc._parentToChildLookup = childRef;
        childRef.setParentChildMap(new HashMap<Object, Object>());

        for (int side = 1; side <= 2; side++)
        {
            MapElemNode anchor = anchors[side - 1];
            MapElemNode parentRoot = parentRoots[side - 1];
            if (anchor == null || parentRoot == null)
                continue;
            if ((options & VALIDATE_PARENT_REMOVE) != 0)
            {
                anchor.clearParentMap();
                continue;
            }
            TransformCompareTreesContext context = newContext(0x2000 | reverse | side, status);
            context._mapRefNode = childRef;
            context.compareSubTree(parentRoot, anchor);

            context = newContext(0x4000 | reverse | side, status);
            context._mapRefNode = childRef;
            context._mapInheritFixupContext = fc;
            context.compareSubTree(parentRoot, anchor);
        }
    }

    private TransformCompareTreesContext newContext(int userData, ExecutionStatusInternal status)
    {
        TransformCompareTreesContext context = new TransformCompareTreesContext();
        context._userData = userData;
        context._results = status;
        context._mapNode = this;
        context._origUseReadOnly = true;
        return context;
    }

    /** The references to the parent map inherit from it again on the next validation */
    @Override
    public void invalidateParentMap(MapNode parentMap)
    {
        MapRefHeaderNode header = getRefHeader();
        for (int i = 0, len = header == null ? 0 : header.getChildCount(); i < len; i++)
        {
            MapRefNode ref = (MapRefNode)header.getChildAt(i);
            if (ref.getParentMap() == parentMap)
                ref.setReferenceIncarnation(-1);
        }
    }

    /**
     * Moves the mapping under the anchors up into the parent map: the elements are made in the
     * parent (0x100000), their expressions copied and fixed up to refer to the parent's elements
     * (0x200000); then this map inherits from the parent at the anchors.
     */
    @Override
    public void extractToParent(MapNode parentMap, MapElemNode argInputMapElem, MapElemNode argOutputMapElem)
    {
        ExecutionStatusImpl results = new ExecutionStatusImpl(getRuntime());
        Map<Object, Object> extracted = new HashMap<Object, Object>();
        FixupContext fc = new FixupContext();
        fc._results = results;
        fc._childMap = parentMap;
        fc._parentMap = this;
        fc._parentToChildLookup = node -> (BaseNode)extracted.get(node);

        MapElemNode[] anchors = { argInputMapElem, argOutputMapElem };
        MapElemNode[] parentRoots = { parentMap.getInputMapElem(), parentMap.getOutputMapElem() };
        for (int pass : new int[] { 0x100000, 0x200000 })
        {
            for (int side = 1; side <= 2; side++)
            {
                if (anchors[side - 1] == null || parentRoots[side - 1] == null)
                    continue;
                TransformCompareTreesContext context = newContext(pass | side, results);
                context._mapNode = parentMap;
                context._extractMapMap = extracted;
                context._fixupContext = fc;
                context.compareSubTree(anchors[side - 1], parentRoots[side - 1]);
            }
        }
        parentMap.modified(0);
        addParentMap((StandardMapNode)parentMap, argInputMapElem, argOutputMapElem, null);
        if (results.getOverallSeverity() > 2)
            _log.warn("extractToParent " + this + ": " + results);
    }

    @Override
    public int getCurrentCodegenSequence()
    {
        return _currentCodegenSequence;
    }

    @Override
    public void setCurrentCodegenSequence(int csq)
    {
        _currentCodegenSequence = csq;
    }

    /**
     * A map whose input is this map's output structure and representation; validating output
     * against its structure runs through its input elements.
     */
    @Override
    public MapNode makeOutputValidationMap()
    {
        if (getOutputStruct() == null)
            return null;
        MapNodeImpl map = (MapNodeImpl)findType(NodeTypeNumbers.MAP).createNode();
        map.setName(getName());
        map.addStructToMap(getOutputStruct(), true);
        if (getOutputRep() != null)
            map.setInputRep(getOutputRep());
        return map;
    }

    /** Builds the code generation trees of the map and gives them to the runtime */
    @Override
    public void createCodeGenTree(MapRuntime runtime, ExecutionStatusInternal status, MapElemNode baseOutputElem,
        String subsFileName) throws DesignException
    {
        CodeGen codeGen = new CodeGen(this, runtime, status, baseOutputElem, subsFileName);
        ((StandardMapRuntimeImpl)runtime).setCodeGen(codeGen);
    }
}
