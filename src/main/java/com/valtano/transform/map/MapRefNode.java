/*
 * A tree node that links a child map to a parent map it inherits from. It holds the parent map,
 * one input and one output map element, a reverse-mapping flag and the parent map's incarnation
 * number. The node sits two levels below the child map, so the child map is its parent node's
 * parent. Edits and deletion mark the child map dirty so it is checked again, and deletion also
 * revalidates the child map against the parent. Import runs in two passes that share _version, so
 * doImportProperties must run before doImportObjects.
 */
package com.valtano.transform.map;

import com.valtano.base.BaseMainNode;
import com.valtano.base.BaseNode;
import com.valtano.base.BaseNodeImpl;
import com.valtano.base.BaseTypeNode;
import com.valtano.base.IBaseTree;
import com.valtano.base.ImportExportContext;
import com.valtano.base.PasteException;
import com.valtano.base.PropertyResultListener;
import com.valtano.base.TreeActionCommon;
import com.valtano.base.TreeActionComposite;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.expr.ParentToChildInheritance;
import com.valtano.transform.runtime.ExecutionStatusImpl;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.util.Util;

import java.io.IOException;
import java.util.Map;

import org.eclipse.osgi.util.NLS;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements ParentToChildInheritance by looking each parent node up in the map given to
 * setParentChildMap.
 */
public class MapRefNode extends BaseNodeImpl implements
        ParentToChildInheritance
{
    private static final Logger _log = LoggerFactory
            .getLogger(MapRefNode.class);

    /**
     * These property keys tag the fields in exported records, so doExport and the two import
     * methods must use the same names.
     */
    public static final String  PARENTMAP             = "parentMap";
    public static final String  INPUTMAPELEM          = "inputMapElem";
    public static final String  OUTPUTMAPELEM         = "outputMapElem";
    public static final String  REVERSEMAPPING        = "reverseMapping";
    public static final String  PARENTMAPINCARNATION  = "parentMapIncarnation";

    /**
     * Set directly on import, or through setParentMap, which also records the parent map's current
     * incarnation.
     */
    protected StandardMapNode   _parentMap;

    protected MapElemNode       _inputMapElem;

    protected MapElemNode       _outputMapElem;

    protected boolean           _reverseMapping;

    /**
     * Snapshot of the parent map's incarnation, taken in setParentMap, read on import or set
     * through setReferenceIncarnation; it stays 0 for version 1 records.
     */
    protected int               _parentMapIncarnation;

    /**
     * Raw map from a parent node to its inherited child node; it is null until setParentChildMap
     * is called.
     */
    private Map                 _parentChildMap;

    // Alway export out current version
    private static final int    CURRENT_VERSION = 2;

    /**
     * Record version read in doImportProperties and reused by doImportObjects, which reads no
     * version of its own.
     */
    private int                 _version;

    public MapRefNode()
    {
        // Delegates with a null type node.
        this(null);
    }

    public MapRefNode(BaseTypeNode type)
    {
        super(type);
    }

    public void setParentChildMap(Map parentChildMap)
    {
        _parentChildMap = parentChildMap;
    }

    public Map getParentChildMap()
    {
        return _parentChildMap;
    }

    /**
     * Returns null when the parent has no entry, and throws NullPointerException if
     * setParentChildMap was never called.
     */
    public BaseNode getInheritedChild(BaseNode parent)
    {
        return (BaseNode)_parentChildMap.get(parent);
    }

    public BaseMainNode getMainNode()
    {
        // The main node is the grandparent, the same node getChildMap returns; a detached
        // reference yields null.
        if (getParentBaseNode() != null)
            return (BaseMainNode)getParentBaseNode().getParentBaseNode();
        else
            return null;
    }

    public void beforeDelete(TreeActionCommon action)
    {
        super.beforeDelete(action);

        // Null when this reference is not attached under a map, and then nothing beyond the base
        // deletion happens.
        StandardMapNode childMap = getChildMap();
        if (childMap != null)
        {
            // Since this map is no longer related to the parent map, we
            // may need to be checked for revalidation on compile
            childMap.setDirty(true);

            // Results are gathered into a fresh status object so that only this revalidation is
            // judged; any nonzero overall severity is reported through Util.impossible.
            ExecutionStatusInternal results = new ExecutionStatusImpl(getRuntime());
            childMap.validateParent(
                            16384,
                            this,
                            getParentMap(),
                            getInputMapElem(),
                            getOutputMapElem(),
                            results);

            if (results.getOverallSeverity() != 0)
                Util.impossible("Problem with map inheritance deletion: "
                        + results);

            // There is no editor when the node is used without a UI, so the refresh is skipped
            // then.
            if (getEditor() != null)
            {
                // The structure must be refreshed
                getEditor().refreshMainNode(childMap);
            }
        }
    }

    protected void modifiedSubclass(int options)
    {
        super.modifiedSubclass(options);
        // Make sure the map that references is dirty as it is marked
        // for validation/generation that way.

        if (getChildMap() != null) getChildMap().setDirty(true);

        // Both checks are needed because either the dependency manager or the child map may be
        // absent.
        if (getDependencyManager() != null && getChildMap() != null)
        {
            // Tell the dependency manager that a referenced file changed
            getDependencyManager().referencedFilesChanged(getChildMap());
        }
    }

    public StandardMapNode getChildMap()
    {
        BaseNode parentNode = getParentBaseNode();
        // The cast assumes the grandparent is a StandardMapNode; any other type throws
        // ClassCastException.
        if (parentNode != null) return (StandardMapNode)parentNode
                .getParentBaseNode();
        return null;
    }

    /**
     * Returns true when parentMap is childMap itself, or when a recursive check from the parent map
     * of a reference in parentMap's ref header returns true. This reference and references whose
     * child map is childMap are not followed. childMap must be non-null.
     */
    public boolean checkForInheritLoop(
            StandardMapNode parentMap,
            StandardMapNode childMap)
    {
        // Example: child C and parent P, where P inherits from Q and Q inherits from C. The call
        // with P and C finds P's reference to Q and recurses with Q and C. Q's reference has
        // parent C, so the call with C and C returns true.
        if (_log.isDebugEnabled()) _log.debug("checkForInheritLoop: "
                + parentMap);
        // The parent map is the child map itself
        if (parentMap == childMap)
            return true;

        MapRefHeaderNode mapRefHeader = parentMap.getRefHeader();

        int len = mapRefHeader.getChildCount();
        for (int i = 0; i < len; i++)
        {
            // The cast assumes every child of a ref header is a MapRefNode.
            MapRefNode mapRef = (MapRefNode)mapRefHeader.getChildAt(i);

            // Skip ourselves
            if (mapRef == this) continue;

            // Skip references whose child is the map being checked
            if (mapRef.getChildMap() == childMap) continue;

            // Search is depth first, and it returns on the first loop found.
            if (mapRef.getParentMap() != null
                    && checkForInheritLoop(mapRef.getParentMap(), childMap))
                return true;
        }

        return false;
    }

    public boolean isAncestorOf(MapRefNode otherMapRef, int side)
    {
        // Side 1 compares the input elements, and any other value compares the output elements.
        // Both references need non-null elements.
        if (side == 1)
            return getInputMapElem().isAncestorOf(otherMapRef.getInputMapElem());
        else
            return getOutputMapElem().isAncestorOf(otherMapRef.getOutputMapElem());
    }

    // Property access methods

    public StandardMapNode getParentMap()
    {
        return _parentMap;
    }

    public void setParentMap(StandardMapNode argMap) throws PasteException
    {
        this._parentMap = argMap;
        // A null argument clears the map but leaves the previous incarnation in place.
        if (_parentMap != null) _parentMapIncarnation = _parentMap
                .getIncarnation();
    }

    public MapElemNode getInputMapElem()
    {
        return _inputMapElem;
    }

    public void setInputMapElem(MapElemNode argInputMapElem)
    {
        this._inputMapElem = argInputMapElem;
    }

    public MapElemNode getOutputMapElem()
    {
        return _outputMapElem;
    }

    public void setOutputMapElem(MapElemNode argOutputMapElem)
    {
        this._outputMapElem = argOutputMapElem;
    }

    public boolean isReverseMapping()
    {
        return _reverseMapping;
    }

    public void setReverseMapping(boolean reverseMapping)
    {
        this._reverseMapping = reverseMapping;
    }

    // End property access methods

    public Object getReferencedObject()
    {
        // The parent map is what this reference points at, and getReferenceIncarnation gives its
        // recorded incarnation.
        return getParentMap();
    }

    public void setReferenceIncarnation(int inc)
    {
        _parentMapIncarnation = inc;
    }

    public int getReferenceIncarnation()
    {
        return _parentMapIncarnation;
    }

    public void doProperties(
            IBaseTree tree,
            PropertyResultListener prl,
            TreeActionComposite cAction)
    {
        // Make sure the child map is validated before showing properties
        getChildMap().uiValidate(0);

        // The child map is validated first so the properties show current results, which assumes
        // this reference is attached under a map.
        super.doProperties(tree, prl, cAction);
    }

    public void postCloneFixup(BaseNode mapNode, int level)
    {
        // After cloning, the elements still point into the source map, so each one is found again
        // under the clone's input or output root by its identifying path.
        StandardMapNode childMap = (StandardMapNode)mapNode;
        // The input and output map elem have to point to the right place
        // in the child map
        if (_log.isDebugEnabled()) _log.debug("postCloneFixup: " + this
                + " childMap: " + childMap + " input: "
                + _inputMapElem.getIdentifyingPath());

        _inputMapElem = (MapElemNode)childMap.getInputMapElem()
                .findChildByPath(_inputMapElem.getIdentifyingPath());
        // A path missing from the clone is reported through Util.impossible and leaves the field
        // null.
        if (_inputMapElem == null)
            Util.impossible("Input map elem not found in child map");

        _outputMapElem = (MapElemNode)childMap.getOutputMapElem()
                .findChildByPath(_outputMapElem.getIdentifyingPath());
        if (_outputMapElem == null)
            Util.impossible("Output map elem not found in child map");
    }

    public void doExport(ImportExportContext context) throws IOException
    {
        // Export always writes the current version, so both versioned blocks below run.
        int version = MapRefNode.CURRENT_VERSION;

        context.exportVersion(NodeTypeNumbers.MAP_REF, version);

        // Fields are grouped by the version that added them, matching the checks in the import
        // methods.
        if (version >= 1)
        {
            // 1
            context.exportPropByRef(_parentMap, PARENTMAP);
            // These are objects, so they are swizzled
            context.exportObject(_inputMapElem, INPUTMAPELEM);
            // Elements are exported as objects, not by reference, and they are read back in the
            // object pass of import.
            context.exportObject(_outputMapElem, OUTPUTMAPELEM);
        }

        if (version >= 2)
        {
            // 2
            context.exportPropInt(_parentMapIncarnation, PARENTMAPINCARNATION);
            context.exportPropBoolean(_reverseMapping, REVERSEMAPPING);
        }

        // The base node's data follows this node's own fields.
        super.doExport(context);
    }

    public void doImportProperties(ImportExportContext context)
            throws IOException
    {
        // The version read here decides which fields follow and is kept for doImportObjects.
        _version = context.importVersion(
                NodeTypeNumbers.MAP_REF,
                MapRefNode.CURRENT_VERSION);

        if (_version >= 1)
        {
            // 1
            _parentMap = (StandardMapNode)context
                    .importPropByRef(
                            PARENTMAP,
                            NodeTypeNumbers.MAP);
        }

        // A version 1 record skips this block, so the incarnation stays 0 and reverse mapping
        // stays false.
        if (_version >= 2)
        {
            // 2
            _parentMapIncarnation = context.importPropInt(PARENTMAPINCARNATION);
            _reverseMapping = context.importPropBoolean(REVERSEMAPPING);
        }

        // The base properties are imported after this node's own fields, mirroring the order in
        // doExport.
        super.doImportProperties(context);
    }

    public void doImportObjects(ImportExportContext context) throws IOException
    {
        // If doImportProperties has not run, _version is 0 and no elements are read.
        if (_version >= 1)
        {
            // 1
            _inputMapElem = (MapElemNode)context.importObject(INPUTMAPELEM);
            _outputMapElem = (MapElemNode)context.importObject(OUTPUTMAPELEM);
        }

        super.doImportObjects(context);
    }

    /**
     * Get the string used for display in a tree.
     */
    public String treeDisplayString()
    {
        String string = super.treeDisplayString();

        // NLS.bind puts the base display string in place of the {0} argument of the localized
        // reverse pattern.
        if (isReverseMapping())
            return NLS.bind(Messages.MapRefNode_ReverseParen, string);
        else
            return string;
    }

    public String toString()
    {
        // The elements print through their own toString and show as "null" when unset.
        return super.toString() + " input: " + _inputMapElem + " output: "
                + _outputMapElem;
    }
}
