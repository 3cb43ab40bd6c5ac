/*
 * Derives Avro type names and namespaces from a tree of structure nodes. The constructor walks the
 * tree once and collects the names that occur more than once, keeping record names and enum names
 * apart. Later lookups return the plain prefix for a unique name, and a namespace derived from the
 * node for a colliding one.
 */
package com.valtano.transform.rep.avro;

import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.struct.ElemNode;

import java.util.HashSet;
import java.util.Set;

public class AvroNameResolver {
    /**
     * These sets are filled only by the constructor's walk and are read-only afterwards.
     */
    private final Set<String> _collidingRecordNames = new HashSet<>();
    private final Set<String> _collidingEnumNames = new HashSet<>();
    private final String _nsPrefix;

    public AvroNameResolver(RuntimeElemNode rootNode, final String nsPrefix) {
        _nsPrefix = nsPrefix;
        // The control sets only hold names already seen during this walk; they are not kept.
        detectConflicts(rootNode, new HashSet<>(), new HashSet<>());
    }

    private void detectConflicts(RuntimeElemNode tdmNode, Set<String> recordControl,
            Set<String> enumControl) {
        // Enums are checked first and their children are not visited.
        if (AvroUtils.isEnum(tdmNode)) {
            checkName(tdmNode, enumControl, _collidingEnumNames);
        } else if (tdmNode.getGroupType() == ElemNode.GROUP_SEQUENCE ||
            tdmNode.getGroupType() == ElemNode.GROUP_ALL) {
            checkName(tdmNode, recordControl, _collidingRecordNames);
            for (int i = 0; i < tdmNode.getChildCount(); i++) {
                detectConflicts((RuntimeElemNode)tdmNode.getChildAt(i), recordControl, enumControl);
            }
        } else if (tdmNode.getChildCount() > 0) {
            for (int i = 0; i < tdmNode.getChildCount(); i++) {
                detectConflicts((RuntimeElemNode)tdmNode.getChildAt(i), recordControl, enumControl);
            }
        }
    }

    private void checkName(RuntimeElemNode tdmNode, Set<String> control, Set<String> colliding) {
        String name = AvroUtils.toRecordName(tdmNode);
        // The first node with a name goes into the control set and any later one marks the name as
        // colliding. Since lookup is by name, if two nodes both yield "Address", both of them get
        // qualified namespaces.
        if (control.contains(name)) {
            colliding.add(name);
        } else {
            control.add(name);
        }
    }

    public String getRecordNamespace(RuntimeElemNode tdmNode) {
        return getNamespace(tdmNode, AvroUtils.toRecordName(tdmNode), _collidingRecordNames);
    }

    public String getEnumNamespace(RuntimeElemNode tdmNode) {
        // The enum name comes from the same conversion as record names, but it is checked only
        // against enum collisions. A record and an enum with the same name therefore stay
        // unqualified.
        return getNamespace(tdmNode, AvroUtils.toRecordName(tdmNode), _collidingEnumNames);
    }

    public String getAvroRecordTypeName(RuntimeElemNode tdmNode) {
        return AvroUtils.toNamespacedRecordName(tdmNode, getRecordNamespace(tdmNode));
    }

    public String getAvroEnumTypeName(RuntimeElemNode tdmNode) {
        return AvroUtils.toNamespacedRecordName(tdmNode, getEnumNamespace(tdmNode));
    }

    private String getNamespace(RuntimeElemNode tdmNode, String name, Set<String> colliding) {
        if (colliding.contains(name)) {
            return AvroUtils.getNamespace(tdmNode, _nsPrefix);
        }
        return _nsPrefix;
    }

    public String getNamespacePrefix() {
        return _nsPrefix;
    }
}
