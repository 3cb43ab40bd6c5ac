// Stand-in for the maker's IO library (org.talend.transform.io.edi), which can't be had; written from this project's callers.
package org.talend.transform.io.edi.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One node of the segment model of an EDI or HL7 v2 structure: a group (the root, a loop or a
 * transaction), a segment, a composite (HL7: a field or component with parts) or an element.
 * Occurrences are min and max (-1 unbounded); an invisible node stands for no element of its own.
 */
public class EdiNode {

    public enum Kind {
        GROUP, SEGMENT, COMPOSITE, ELEMENT
    }

    public final String _name;

    public final String _path;

    public final Kind _kind;

    /** Index among the parent's children. */
    public final int _index;

    public final List<EdiNode> _children = new ArrayList<>();

    public boolean _visible = true;

    public int _min = 1;

    public int _max = 1;

    /** The sequence id of the element in its segment or composite, or null. */
    public String _seq;

    public int _minLen = -1;

    public boolean _numeric;

    public EdiNode(String name, String path, Kind kind, int index) {
        _name = name;
        _path = path;
        _kind = kind;
        _index = index;
    }

    /** The segment tag: the name without a "_n" suffix that makes it unique (OBX_2 is OBX). */
    public String getTag() {
        return _name.replaceFirst("_\\d+$", "");
    }

    /**
     * Whether a segment with this tag starts this node: the segment itself, or for a group one of
     * its children up to the first required one.
     */
    public boolean canStart(String tag) {
        if (_kind == Kind.SEGMENT) {
            return getTag().equals(tag);
        }
        if (_kind != Kind.GROUP) {
            return false;
        }
        for (EdiNode child : _children) {
            if (child.canStart(tag)) {
                return true;
            }
            if (child._min > 0) {
                return false;
            }
        }
        return false;
    }

    /** The child of this name, also looked for inside invisible groups. */
    public EdiNode find(String name) {
        for (EdiNode child : _children) {
            if (child._name.equals(name)) {
                return child;
            }
            if (child._kind == Kind.GROUP && !child._visible) {
                EdiNode found = child.find(name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The 1-based position of the element in its segment or composite: its sequence id, else its
     * index. EDIFACT ids end in a 0 that is dropped ("010" is 1).
     */
    public int position(boolean edifact) {
        if (_seq != null && _seq.matches("\\d+")) {
            String seq = edifact && _seq.length() > 1 && _seq.endsWith("0") ? _seq.substring(0, _seq.length() - 1) : _seq;
            return Integer.parseInt(seq);
        }
        return _index + 1;
    }
}
