/*
 * Brings an existing DSQL map element tree in line with an ElemNode structure. Elements that pass
 * isCompatible are updated in place, and the inherited generator builds replacements for the rest.
 * update chooses between these two paths. updateCompatible sets the common properties, dispatches
 * on element type and recurses into items, group children, map entries and wrapped primitives,
 * bracketing each node with beginProcessing/endProcessing. For groups, children are matched again,
 * in structure order. An unmatched old child is dropped, or it is reinserted and flagged deleted
 * if it or its descendants carry a Fragment. The ids of dropped elements are removed from the
 * factory.
 */
package com.valtano.transform.struct.dsqlgen;

import com.valtano.transform.runtime.RuntimeElemHelper;
import com.valtano.transform.runtime.StructFactory;
import com.valtano.transform.runtime.rep.RepRuntime;
import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.ElemNodeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.talend.transform.common.monitor.ProgressMonitor;
import org.talend.transform.dsql.map.model.DSQLMapArray;
import org.talend.transform.dsql.map.model.DSQLMapChoice;
import org.talend.transform.dsql.map.model.DSQLMapDecimal;
import org.talend.transform.dsql.map.model.DSQLMapElem;
import org.talend.transform.dsql.map.model.DSQLMapElemBase;
import org.talend.transform.dsql.map.model.DSQLMapElemFactory;
import org.talend.transform.dsql.map.model.DSQLMapElemRepresentation;
import org.talend.transform.dsql.map.model.DSQLMapElemType;
import org.talend.transform.dsql.map.model.DSQLMapEnum;
import org.talend.transform.dsql.map.model.DSQLMapEnumBoolean;
import org.talend.transform.dsql.map.model.DSQLMapEnumByte;
import org.talend.transform.dsql.map.model.DSQLMapEnumDecimal;
import org.talend.transform.dsql.map.model.DSQLMapEnumInt;
import org.talend.transform.dsql.map.model.DSQLMapEnumLong;
import org.talend.transform.dsql.map.model.DSQLMapEnumShort;
import org.talend.transform.dsql.map.model.DSQLMapEnumString;
import org.talend.transform.dsql.map.model.DSQLMapEnumUByte;
import org.talend.transform.dsql.map.model.DSQLMapEnumUInt;
import org.talend.transform.dsql.map.model.DSQLMapEnumUShort;
import org.talend.transform.dsql.map.model.DSQLMapGroupElem;
import org.talend.transform.dsql.map.model.DSQLMapMap;
import org.talend.transform.dsql.map.model.DSQLMapMapEntry;
import org.talend.transform.dsql.map.model.DSQLMapModelUtils;
import org.talend.transform.dsql.map.model.DSQLMapRecord;
import org.talend.transform.dsql.map.model.DSQLMapRef;
import org.talend.transform.dsql.map.model.DSQLMapSymbolType;

/**
 * Updates a DSQL Map model from a tdm Structure. If the existing DSQL Map
 * element is compatible with the Structure node, it is updated in place;
 * otherwise a new element is generated using the DSQLMapModelGenerator base
 * class. Old elements that are no longer part of the Structure but still carry
 * Fragments are kept in the model and marked as deleted.
 */
public class DSQLMapModelUpdater extends DSQLMapModelGenerator {

    /**
     * Elements flagged deleted, keyed by their id; filled by setDeleted and exposed through
     * getMarkedAsDeleted. Nothing in this class resets it, so entries accumulate across update
     * calls on the same instance.
     */
    private final Map<String, DSQLMapElem> _markedAsDeleted = new HashMap<>();

    public DSQLMapModelUpdater(DSQLMapElemFactory factory) {
        super(factory);
    }

    public DSQLMapModelUpdater(ProgressMonitor monitor, DSQLMapElemFactory factory) {
        super(monitor, factory);
    }

    /**
     * When the root pair is compatible, the same base instance is returned after being updated in
     * place; otherwise a freshly generated element is returned and base is left untouched.
     */
    public DSQLMapElem update(ElemNode tdmNode, DSQLMapElem base) {
        if (isCompatible(tdmNode, base))
            return updateCompatible(tdmNode, base);
        return generate(tdmNode);
    }

    /**
     * Does not re-check compatibility; callers (update, addToChildren, and the recursive steps
     * below) decide that the pair belongs together before calling.
     */
    private DSQLMapElem updateCompatible(ElemNode tdmNode, DSQLMapElem base) {
        // If beginProcessing leaves _processing empty, base comes back unchanged, and because the
        // return sits before the try, endProcessing is not called for this node.
        beginProcessing(tdmNode);
        if (_processing.isEmpty())
            return base;
        try {
            // Common properties are set for every element kind before the type-specific step; the
            // override below also drops an expandedFromId the factory no longer knows.
            setProps(tdmNode, (DSQLMapElemBase<?>) base);
            switch (base.getElemType()) {
            case RECORD:
                DSQLMapRecord record = (DSQLMapRecord) base;
                // A wrapper record stands for a primitive node with XML attributes, so it is
                // updated through its attributes and value elements rather than as a group of
                // children.
                if (record.isXmlPrimitiveWrapper())
                    updatePrimitiveWithXmlAttributes(tdmNode, record);
                else
                    updateGroup(tdmNode, record);
                break;
            case ARRAY:
                updateArray(tdmNode, (DSQLMapArray) base);
                break;
            case CHOICE:
                updateGroup(tdmNode, (DSQLMapChoice) base);
                break;
            case MAP:
                updateMap(tdmNode, (DSQLMapMap) base);
                break;
            case MAP_ENTRY:
                updateMapEntry(tdmNode, (DSQLMapMapEntry) base);
                break;
            case ENUM:
                updateEnum(tdmNode, (DSQLMapEnum) base);
                break;
            case REF:
                updateRef(tdmNode, (DSQLMapRef) base);
                break;
            default:
                // Every remaining element type is treated as a primitive.
                updatePrimitive(tdmNode, base);
            }
            return base;
        } finally {
            // Runs even when a nested step throws, such as the unresolved-refable error in
            // updateRef, so each begin is paired with an end.
            endProcessing(tdmNode);
        }
    }

    private void updateArray(ElemNode tdmNode, DSQLMapArray base) {
        // For a dimension node the item element corresponds to the node's first child; for a plain
        // array node, the same node also describes the item and is passed down unchanged. Unrolled
        // or split copies of the array are then updated against the same node.
        setArrayRepProps(tdmNode, base);
        DSQLMapElem dsqlItemElem = base.getItem();
        if (tdmNode.isDimension()) {
            ElemNode itemNode = (ElemNode) tdmNode.getReadOnlyChildAt(0);
            updateCompatible(itemNode, dsqlItemElem);
        } else {
            updateCompatible(tdmNode, dsqlItemElem);
        }
        if (base.hasUnrolledSplits()) {
            for (DSQLMapElem usElem : base.getUnrolledOrSplits()) {
                // getUnrolledOrSplits can contain the array itself, which was already handled
                // above.
                if (usElem == base) {
                    continue;
                }
                updateCompatible(tdmNode, usElem);
            }
        }
    }

    private void updateGroup(ElemNode tdmNode, DSQLMapGroupElem group) {
        // The group is passed to saveAsRefable before its children are updated.
        saveAsRefable(tdmNode, group);
        updateChildren(tdmNode, group);
    }

    private void updateEnum(ElemNode tdmNode, DSQLMapEnum base) {
        // Each concrete enum class has its own typed setSymbols overload, so the runtime class
        // selects the call; an enum of any other class gets no symbol update.
        if (base instanceof DSQLMapEnumString)
            setSymbols(tdmNode, (DSQLMapEnumString) base);
        else if (base instanceof DSQLMapEnumByte)
            setSymbols(tdmNode, (DSQLMapEnumByte) base);
        else if (base instanceof DSQLMapEnumUByte)
            setSymbols(tdmNode, (DSQLMapEnumUByte) base);
        else if (base instanceof DSQLMapEnumShort)
            setSymbols(tdmNode, (DSQLMapEnumShort) base);
        else if (base instanceof DSQLMapEnumUShort)
            setSymbols(tdmNode, (DSQLMapEnumUShort) base);
        else if (base instanceof DSQLMapEnumInt)
            setSymbols(tdmNode, (DSQLMapEnumInt) base);
        else if (base instanceof DSQLMapEnumUInt)
            setSymbols(tdmNode, (DSQLMapEnumUInt) base);
        else if (base instanceof DSQLMapEnumLong)
            setSymbols(tdmNode, (DSQLMapEnumLong) base);
        else if (base instanceof DSQLMapEnumDecimal)
            setSymbols(tdmNode, (DSQLMapEnumDecimal) base);
        else if (base instanceof DSQLMapEnumBoolean)
            setSymbols(tdmNode, (DSQLMapEnumBoolean) base);
    }

    private void updateMap(ElemNode tdmNode, DSQLMapMap base) {
        saveAsRefable(tdmNode, base);
        // A map holds one entries element, which is matched against the structure's map entry
        // node.
        ElemNode entryNode = StructFactory.getMapEntry(tdmNode);
        updateCompatible(entryNode, base.getEntries());
    }

    private void updateMapEntry(ElemNode tdmNode, DSQLMapMapEntry base) {
        // Key and value are updated separately against their own structure nodes.
        ElemNode entryKeyNode = StructFactory.getMapEntryKey(tdmNode);
        updateCompatible(entryKeyNode, base.getKey());
        ElemNode entryValueNode = StructFactory.getMapEntryValue(tdmNode);
        updateCompatible(entryValueNode, base.getValue());
    }

    /**
     * Resolves the refable element of the inherited node and points the ref at
     * it; fails if no refable element is known.
     */
    private void updateRef(ElemNode tdmNode, DSQLMapRef base) {
        ElemNode originalElem = ElemNodeUtils.getInherited(tdmNode);
        DSQLMapElem refable = getRefableElem(originalElem);
        if (refable == null) {
            throw new IllegalArgumentException(
                    Messages.getMessage("unresolvedRefable", originalElem, base.getRefId()));
        }
        // The ref id is overwritten with the refable element's current id even when it already
        // matches.
        base.setRefId(refable.getId());
    }

    private void updatePrimitive(ElemNode tdmNode, DSQLMapElem base) {
        // Only DECIMAL carries type-specific properties here.
        switch (base.getElemType()) {
        case DECIMAL:
            setDecimalProps(tdmNode, (DSQLMapDecimal) base);
            break;
        default:
            // no primitive specific property exists
            break;
        }
    }

    private DSQLMapElem updatePrimitiveWithXmlAttributes(ElemNode tdmNode, DSQLMapRecord wrapper) {
        // added header element for attributes
        ElemNode attrNode = (ElemNode) RuntimeElemHelper.getAttributeHeader(tdmNode);
        // The attribute header node pairs with the wrapper's attributes element, and the primitive
        // node itself pairs with the wrapped value.
        updateCompatible(attrNode, wrapper.getXmlAttributes());
        updateCompatible(tdmNode, wrapper.getXmlPrimitiveValue());
        return wrapper;
    }

    /**
     * An inherited node takes its children from the node it inherits from, so recursion follows
     * the inheritance chain until it reaches a node with direct children.
     */
    private void updateChildren(ElemNode tdmNode, DSQLMapGroupElem group) {
        if (ElemNodeUtils.isInherited(tdmNode)) {
            updateInheritedChildren(tdmNode, group);
        } else {
            updateDirectChildren(tdmNode, group);
        }
    }

    private void updateInheritedChildren(ElemNode tdmNode, DSQLMapGroupElem group) {
        ElemNode inheritedNode = ElemNodeUtils.getInherited(tdmNode);
        // Each hop along the chain gets its own begin/end processing bracket around the recursive
        // call.
        beginProcessing(inheritedNode);
        updateChildren(inheritedNode, group);
        endProcessing(inheritedNode);
    }

    /**
     * Order: clear factory ids of old children with no compatible structure child, take each
     * structure child in order, reinsert unmatched old children, then replace the group's list.
     * Example: old [a:INT, b:STRING], structure [b:STRING, c:INT]; b is reused, c is generated,
     * and a, if it has a Fragment, is reinserted at index 0, giving [a(deleted), b, c].
     */
    private void updateDirectChildren(ElemNode tdmNode, DSQLMapGroupElem group) {
        handleDeletedDirectChildren(tdmNode, group);
        List<DSQLMapElem> newChildren = new ArrayList<>();

        List<DSQLMapElem> baseList = group.getChildren();
        // For a primitive with attributes, the first existing child is carried over first, ahead
        // of the structure children.
        if (isPrimitiveWithXmlAttributes(tdmNode))
            newChildren.add(baseList.get(0));
        // Matched elements are removed from this copy so two structure children with the same name
        // cannot claim one element, while baseList stays intact for handleOldChildren.
        List<DSQLMapElem> workList = new ArrayList<>(baseList);
        forEachChild(tdmNode, c -> addToChildren(c, newChildren, workList));
        handleOldChildren(baseList, newChildren);
        updateWithNewChildren(group, newChildren);
    }

    private void updateWithNewChildren(DSQLMapGroupElem group, List<DSQLMapElem> newChildren) {
        // Runs after handleOldChildren, which still reads the old child list.
        group.clearAllChildren();
        newChildren.stream().forEach(c -> group.addChild(c));
    }

    /**
     * Looks for an compatible DSQLMapElem in workList. If found elem is added to
     * newChildren (and removed from workList), otherwise new DSQLMapElem is
     * generated and added to newChildren
     */
    private void addToChildren(ElemNode tdmNode, List<DSQLMapElem> children, List<DSQLMapElem> workList) {
        // from generates a new element; updateCompatible returns the reused instance itself.
        int index = findCompatibleChild(tdmNode, workList);
        if (index == -1) {
            children.add(from(tdmNode));
        } else {
            children.add(updateCompatible(tdmNode, workList.get(index)));
            workList.remove(index);
        }
    }

    private int findCompatibleChild(ElemNode tdmNode, List<DSQLMapElem> list) {
        // The first compatible element wins, so the scan order decides between candidates with the
        // same name.
        for (int i = 0; i < list.size(); i++) {
            if (isCompatible(tdmNode, list.get(i)))
                return i;
        }
        return -1;
    }

    private void handleOldChildren(List<DSQLMapElem> oldChildren, List<DSQLMapElem> newChildren) {
        // The old index is used as the insertion point, so a kept child lands near its old
        // position; each reinsertion shifts the later positions in the new list.
        for (int i = 0; i < oldChildren.size(); i++) {
            DSQLMapElem oldChild = oldChildren.get(i);
            if (!newChildren.contains(oldChild)) {
                deleteChild(oldChild, newChildren, i);
            }
        }
    }

    /**
     * Three outcomes. A REF is dropped. A primitive whose same-named new sibling has a different
     * primitive type hands its Fragment over and is dropped. Any other child is kept only if it or
     * a descendant has a Fragment. The factory ids are cleared in every case, kept children
     * included. Example: old "price" DECIMAL with a Fragment and new "price" STRING; the STRING
     * receives the Fragment and the DECIMAL is discarded.
     */
    private void deleteChild(DSQLMapElem oldChild, List<DSQLMapElem> children, int index) {
        // MapRefs are never kept
        boolean keepOldChild = true;
        if (oldChild.getElemType() == DSQLMapElemType.REF) {
            keepOldChild = false;
        }
        if (oldChild.getElemType().isPrimitive()) {
            // a primitive whose type changed: pass its Fragment to the new child
            Optional<DSQLMapElem> newElem = children.stream()
                    .filter(c -> c.getName().equals(oldChild.getName()) && c.getElemType().isPrimitive()
                            && c.getElemType() != oldChild.getElemType())
                    .findFirst();

            if (newElem.isPresent()) {
                DSQLMapElem newMapElem = newElem.get();
                ((DSQLMapElemBase<?>) newMapElem).setDsqlFragment(oldChild.getDsqlFragment());
                keepOldChild = false;
            }
        }
        // A kept child is flagged deleted together with its whole subtree and inserted back into
        // the new child list.
        if (keepOldChild && hasFragment(oldChild)) {
            // adds an unconnected DSQLMapElem with a Fragment
            // back to the new MapModel
            markAsDeleted(oldChild, true);
            // An index past the end of the current list appends instead.
            if (index < children.size())
                children.add(index, oldChild);
            else
                children.add(oldChild);
        }
        // The ids of the old child are removed from the factory
        clearDeletedFactoryIds(oldChild);
    }

    /**
     * Depth-first search that returns true as soon as any element in the subtree carries a
     * Fragment. Groups check their children, including unrolled splits. An array checks every
     * unrolled or split item, or only its single item when it has none. A map checks its entries.
     */
    private boolean hasFragment(DSQLMapElem dsqlElem) {
        if (DSQLMapModelUtils.hasFragment(dsqlElem))
            return true;
        if (dsqlElem instanceof DSQLMapGroupElem) {
            for (DSQLMapElem child : ((DSQLMapGroupElem) dsqlElem).getChildrenWithUnrolledSplits()) {
                if (hasFragment(child))
                    return true;
            }
        }
        if (dsqlElem instanceof DSQLMapArray) {
            DSQLMapArray array = (DSQLMapArray) dsqlElem;
            if (array.hasUnrolledOrSplitItems()) {
                for (DSQLMapElem item : array.getItemsWithUnrolledSplits()) {
                    if (hasFragment(item))
                        return true;
                }
            } else {
                return hasFragment(array.getItem());
            }
        }
        if (dsqlElem instanceof DSQLMapMap) {
            for (DSQLMapElem child : ((DSQLMapMap) dsqlElem).getEntriesWithUnrolledSplits()) {
                if (hasFragment(child))
                    return true;
            }
        }
        return false;
    }

    /**
     * Rules in order: both sides non-null, same DSQL name, base not an unrolled or split copy,
     * root status matching (parentless base only with a root node), arrays compared through their
     * item, then kind and type. Example: node "id" typed INT against base "id" LONG passes the
     * name check, fails the type check, and so a new element is generated.
     */
    private boolean isCompatible(ElemNode tdmNode, DSQLMapElem base) {
        if (tdmNode == null || base == null) {
            return false;
        }
        if (!isSameName(tdmNode, base)) {
            return false;
        }
        // Unrolled and split copies are never matched directly; updateArray reaches them through
        // their array.
        if (base.isUnrolledOrSplit()) { // unrolled or split
            return false;
        }
        if (base.getParent() == null) { // root elem without parent
            if (!tdmNode.isRoot()) {
                return false;
            }
        } else {
            if (tdmNode.isRoot()) {
                // a root tdmNode never matches a non-root base element
                return false;
            }
            if (base.getElemType().equals(DSQLMapElemType.ARRAY)) {
                return isCompatibleArray(tdmNode, (DSQLMapArray) base);
            }
            // A non-array base element cannot match an array node.
            if (tdmNode.isArray()) {
                return false;
            }
        }
        return isCompatibleItem(tdmNode, base);
    }

    /*
     * Checks a base-model element that is not handled as an Array: an Enum, Map,
     * MapRef, Record, Choice or a primitive.
     */
    private boolean isCompatibleItem(ElemNode tdmNode, DSQLMapElem base) {
        if (base.getElemType().equals(DSQLMapElemType.ENUM)) {
            return isCompatibleEnum(tdmNode, (DSQLMapEnum) base);
        }
        if (tdmNode.isEnum()) {
            return false;
        }
        if (base.getElemType().equals(DSQLMapElemType.MAP)) {
            return isCompatibleMap(tdmNode, (DSQLMapMap) base);
        }
        if (tdmNode.isMap()) {
            return false;
        }
        // A ref is judged only by what it points to, not by the node's type.
        if (base.getElemType().equals(DSQLMapElemType.REF)) {
            return isCompatibleRef(tdmNode, (DSQLMapRef) base);
        }

        // A plain record falls through to the type comparison below; only the XML wrapper needs
        // the special check.
        if (base.getElemType().equals(DSQLMapElemType.RECORD)) {
            DSQLMapRecord record = (DSQLMapRecord) base;
            // for an xml-group with attributes
            if (record.isXmlPrimitiveWrapper())
                return isCompatibleXmlPrimitiveWrapper(tdmNode, record);
        } else if (isPrimitiveWithXmlAttributes(tdmNode)) {
            // a primitive with attributes needs a wrapper-record
            return false;
        }
        // typeOf throws for a data type code it does not map.
        return base.getElemType().equals(typeOf(tdmNode));
    }

    private boolean isSameName(ElemNode tdmNode, DSQLMapElem dsqlElem) {
        // case-sensitive comparison
        return toDSQLName(tdmNode).equals(dsqlElem.getName());
    }

    private boolean isCompatibleArray(ElemNode tdmNode, DSQLMapArray base) {
        // A dimension node must face an array of arrays; a plain array node is compared
        // item-to-node, since the node also describes the item.
        if (tdmNode.isDimension()) {
            return isCompatibleArrayOfArray(tdmNode, base);
        }
        if (tdmNode.isArray()) {
            return isCompatibleItem(tdmNode, base.getItem());
        }
        return false;
    }

    private boolean isCompatibleArrayOfArray(ElemNode tdmNode, DSQLMapArray base) {
        // Peels one dimension per level. Example: a two-dimensional node against array(array(INT))
        // compares the node's first child with the inner array, and that child, as a plain array,
        // is then compared with INT.
        if (!DSQLMapModelUtils.isArrayOfArray(base)) {
            return false;
        }
        DSQLMapArray dsqlArrayItem = (DSQLMapArray) base.getItem();
        ElemNode itemNode = (ElemNode) tdmNode.getReadOnlyChildAt(0);
        return isCompatibleArray(itemNode, dsqlArrayItem);
    }

    private boolean isCompatibleEnum(ElemNode tdmNode, DSQLMapEnum base) {
        if (tdmNode.isEnum()) {
            // The symbol type derived from the node must equal the base's own; a string enum and
            // an int enum are incompatible even with the same name.
            DSQLMapSymbolType symbolType = toSymbolType(tdmNode);
            return symbolType.equals(base.getSymbolType());
        }
        return false;
    }

    private boolean isCompatibleMap(ElemNode tdmNode, DSQLMapMap base) {
        if (tdmNode.isMap()) {
            // only the map values are compared
            ElemNode value = StructFactory.getMapValue(tdmNode);
            return isCompatible(value, base.getValue());
        }
        return false;
    }

    private boolean isCompatibleRef(ElemNode tdmNode, DSQLMapRef base) {
        // Compatible only when the node is inherited, the ref id is set, the factory still knows
        // that id, and the element it returns equals the refable element of the inherited node; an
        // id cleared from the factory makes the ref incompatible.
        if (ElemNodeUtils.isInherited(tdmNode)) {
            ElemNode originalElem = ElemNodeUtils.getInherited(tdmNode);
            if (base.getRefId() == null) {
                return false;
            }
            DSQLMapElem refed = getFactory().get(base.getRefId());
            if (refed != null) {
                DSQLMapElem refable = getRefableElem(originalElem);
                return refed.equals(refable);
            }
        }
        return false;
    }

    private boolean isCompatibleXmlPrimitiveWrapper(ElemNode tdmNode, DSQLMapRecord base) {
        // Both the wrapped value type and the attributes element must match for the wrapper to be
        // reused.
        if (isPrimitiveWithXmlAttributes(tdmNode)
                && base.getXmlPrimitiveValue().getElemType().equals(typeOf(tdmNode))) {
            ElemNode attrNode = getAttributes(tdmNode);
            return isCompatible(attrNode, base.getXmlAttributes());
        }
        return false;
    }

    protected boolean isPrimitiveWithXmlAttributes(ElemNode tdmNode) {
        if (tdmNode.isPrimitive() && hasAttributes(tdmNode))
            return true;
        return false;
    }

    /**
     * The group type is checked first: codes 1 and 3 give RECORD, 2 gives CHOICE, 6 gives MAP,
     * whatever the data type. Any other group type falls through to the data type mapping, where
     * an unlisted code throws IllegalArgumentException without a message.
     */
    private DSQLMapElemType typeOf(ElemNode tdmNode) {
        // group types
        switch (tdmNode.getGroupType()) {
        case 1:
        case 3:
            return DSQLMapElemType.RECORD;
        case 2:
            return DSQLMapElemType.CHOICE;
        case 6:
            return DSQLMapElemType.MAP;
        default:
            break;
        }
        // data types
        switch (tdmNode.getDataType()) {
        case 0:
        case 2:
        case 4:
            return DSQLMapElemType.STRING;
        case 1:
            return DSQLMapElemType.BOOLEAN;
        case 3:
            return DSQLMapElemType.BINARY;
        case 5:
            return DSQLMapElemType.CHAR;
        case 10:
            return DSQLMapElemType.BYTE;
        case 11:
            return DSQLMapElemType.SHORT;
        case 12:
            return DSQLMapElemType.INT;
        case 13:
            return DSQLMapElemType.LONG;
        case 14:
            return DSQLMapElemType.UBYTE;
        case 15:
            return DSQLMapElemType.USHORT;
        case 16:
            return DSQLMapElemType.UINT;
        case 20:
            return DSQLMapElemType.FLOAT;
        case 21:
            return DSQLMapElemType.DOUBLE;
        case 22:
            return DSQLMapElemType.DECIMAL;
        case 23:
            return DSQLMapElemType.DURATION;
        case 30:
            return DSQLMapElemType.DATE_TIME;
        case 31:
            return DSQLMapElemType.DATE;
        case 32:
            return DSQLMapElemType.TIME;
        default:
            throw new IllegalArgumentException();
        }
    }

    /**
     * Returns the live map, so callers see later additions.
     */
    public Map<String, DSQLMapElem> getMarkedAsDeleted() {
        return _markedAsDeleted;
    }

    private void markAsDeleted(DSQLMapElem base, boolean recursive) {
        setDeleted(base, true);
        // With recursive false, or when the element has no children, only the element itself is
        // flagged.
        if (!(recursive && DSQLMapModelUtils.hasChildren(base))) { // leaf
            return;
        }
        List<DSQLMapElem> children = DSQLMapModelUtils.getChildren(base);
        for (DSQLMapElem child : children) {
            markAsDeleted(child, recursive);
        }
        // If an unrolled Array is marked as DELETED, all it's unrolls are marked
        if (base.getElemType() == DSQLMapElemType.ARRAY) {
            DSQLMapArray array = (DSQLMapArray) base;
            if (array.hasUnrolledSplits()) {
                List<DSQLMapElem> unrolledOrSplits = array.getUnrolledOrSplits();
                for (DSQLMapElem usElem : unrolledOrSplits) {
                    if (usElem == base) {
                        continue;
                    }
                    markAsDeleted(usElem, recursive);
                }
            }
        }
    }

    private void setDeleted(DSQLMapElem base, boolean deleted) {
        // Keeps the element's flag and _markedAsDeleted in step; the cast requires a
        // DSQLMapElemBase.
        DSQLMapElemBase<?> dsqlElem = (DSQLMapElemBase<?>) base;
        dsqlElem.setDeleted(deleted);
        if (deleted) {
            _markedAsDeleted.put(dsqlElem.getId(), dsqlElem);
        } else {
            _markedAsDeleted.remove(dsqlElem.getId());
        }
    }

    /**
     * For a root node with an existing representation, scans the Structure
     * representations for the one whose rep matches the DSQLMap representation.
     * The match becomes the representation (with its properties filled in), all
     * others become the alternative representations. Without a match the
     * generator's handling is used.
     */
    @Override
    protected void setRepresentations(ElemNode tdmNode, DSQLMapElemBase<?> dsqlElem) {
        // handle alternate internal representations
        if (tdmNode.isRoot() && dsqlElem.getRepresentation() != null) {
            DSQLMapElemRepresentation mapRep = dsqlElem.getRepresentation();
            List<RepRuntime> structReps = getStructureRepresentations(tdmNode);
            List<DSQLMapElemRepresentation> altDsqlReps = new ArrayList<>();
            boolean mapRepExists = false;
            // If several structure representations match, the last one is set, and earlier matches
            // are not added to the alternatives either.
            for (RepRuntime structRep : structReps) {
                if (getRepresentation(structRep).equals(mapRep.getRep())) {
                    dsqlElem.setRepresentation(toDSQLMapElemRepresentation(structRep));
                    setRowFromRepRuntime(structRep, tdmNode, tdmNode);
                    mapRepExists = true;
                } else {
                    altDsqlReps.add(toDSQLMapElemRepresentation(structRep));
                }
            }
            if (mapRepExists) {
                // An empty alternative list is stored as null.
                dsqlElem.setAlternativeRepresentations(altDsqlReps.isEmpty() ? null : altDsqlReps);
                return;
            }
        }
        // Reached for non-root nodes, elements without a representation, or when nothing matched;
        // the alternatives collected in the no-match case are discarded.
        super.setRepresentations(tdmNode, dsqlElem);
    }

    @Override
    protected void setProps(ElemNode tdmNode, DSQLMapElemBase<?> dsqlElem) {
        super.setProps(tdmNode, dsqlElem);
        String expandedFromId = dsqlElem.getExpandedFromId();
        // The id can be gone from the factory after clearDeletedFactoryIds removed it, so the
        // stale link is dropped.
        if (expandedFromId != null && getFactory().get(expandedFromId) == null) {
            dsqlElem.setExpandedFromId(null);
        }
    }

    private void handleDeletedDirectChildren(ElemNode tdmNode, DSQLMapGroupElem group) {
        List<DSQLMapElem> baseList = group.getChildren();
        for (DSQLMapElem base : baseList) {
            boolean tdmNodeFound = false;
            // Once the monitor reports cancellation the scan stops, the element counts as not
            // found, and its ids are cleared.
            for (int i = 0; i < tdmNode.getReadOnlyChildCount() && !_monitor.isCanceled(); i++) {
                ElemNode elemNode = (ElemNode) tdmNode.getReadOnlyChildAt(i);
                if (isCompatible(elemNode, base)) {
                    tdmNodeFound = true;
                    break;
                }
            }
            if (!tdmNodeFound) {
                clearDeletedFactoryIds(base);
            }
        }
    }

    /*
     * Removes the ids of a deleted element and of the elements beneath it from
     * the factory.
     */
    private void clearDeletedFactoryIds(DSQLMapElem deletedDsqlElem) {
        // Records descend into their children unless they are XML wrappers, arrays into their item
        // only, choices into their alternatives and maps into their entries element; every other
        // type, MAP_ENTRY and REF included, clears only its own id.
        getFactory().remove(deletedDsqlElem.getId());
        switch (deletedDsqlElem.getElemType()) {
        case RECORD:
            DSQLMapRecord record = (DSQLMapRecord) deletedDsqlElem;
            if (!record.isXmlPrimitiveWrapper()) {
                record.getChildren().forEach(recChild -> clearDeletedFactoryIds(recChild));
            }
            break;
        case ARRAY:
            clearDeletedFactoryIds(((DSQLMapArray) deletedDsqlElem).getItem());
            break;
        case CHOICE:
            DSQLMapChoice oldChoice = (DSQLMapChoice) deletedDsqlElem;
            oldChoice.getAlternatives().forEach(alt -> clearDeletedFactoryIds(alt));
            break;
        case MAP:
            DSQLMapMap oldMap = (DSQLMapMap) deletedDsqlElem;
            clearDeletedFactoryIds(oldMap.getEntries());
            break;
        default:
            break;
        }
    }
}
