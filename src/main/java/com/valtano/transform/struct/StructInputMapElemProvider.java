/*
 * Adapts a StructNode's element tree to the map compiler's InputMapElemProvider: each method casts
 * its opaque element argument to ElemNode and forwards the query to it, so passing any other kind
 * of object throws ClassCastException.
 */
package com.valtano.transform.struct;

import org.talend.transform.map.api.builder.InputMapElemProvider;

/**
 * This is the adapter for the map compilation time framework. The StructNode
 * knows what to do.
 */
public class StructInputMapElemProvider implements InputMapElemProvider {
    private StructNode struct;

    public StructInputMapElemProvider(StructNode struct) {
        super();
        this.struct = struct;
    }

    /**
     * The struct's root element is where the framework's traversal of the tree starts.
     */
    public Object getRoot() {
        return struct.getRootElem();
    }

    public boolean hasChildren(Object elem) {
        ElemNode elemNode = (ElemNode) elem;

        // Enum elements report no children whatever their child count, so their children are not
        // offered as structure.
        if (elemNode.isEnum()) {
            return false;
        }

        if (elemNode.getChildCount() > 0) {
            return true;
        }

        return false;
    }

    /**
     * Unlike hasChildren, this does not check isEnum.
     */
    public Object[] getChildren(Object elem) {
        return ((ElemNode) elem).getChildren();
    }

    public String getLocalName(Object elem) {
        return ((ElemNode) elem).getLocalName();
    }

    public int getNamespaceIndex(Object elem) {
        return ((ElemNode) elem).getNamespaceIndex();
    }

    public String getDescription(Object elem) {
        return ((ElemNode) elem).getDescription();
    }

    public int getUsedCount(Object elem) {
        // Every element reports a use count of 1, whatever element is passed.
        return 1;
    }

    public int getGroupType(Object elem) {
        return ((ElemNode) elem).getGroupType();
    }

    public int getDataType(Object elem) {
        return ((ElemNode) elem).getDataType();
    }

    public int getOccurMinTimes(Object elem) {
        return ((ElemNode) elem).getOccurMinTimes();
    }

    public int getOccurMaxTimes(Object elem) {
        return ((ElemNode) elem).getOccurMaxTimes();
    }

    public int getMinSize(Object elem) {
        return ((ElemNode) elem).getMinSize();
    }

    public int getMaxSize(Object elem) {
        return ((ElemNode) elem).getMaxSize();
    }

}
