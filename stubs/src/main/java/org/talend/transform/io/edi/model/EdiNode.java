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

    /**
     * Of a date or time element: its data type (30 dateTime, 31 date, 32 time), else 0, its data
     * format (0 the default of the standard) and its maximum length (-1 none).
     */
    public int _dateType;

    public int _dateFormat;

    public int _maxLen = -1;

    /**
     * The HL03 code of a level an HL template adds (an invisible group opening with a Loop-HL): the
     * initial of its name, as the template's loop tests it (Pack holds the HL loops of "P"), or null.
     */
    public String _hlCode;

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
     * Whether the segment starts this node: the segment itself, or for a group one of its children
     * up to the first required one; an HL starts an HL template level only with the level's code.
     */
    public boolean canStart(EdiSegment seg) {
        if (_kind == Kind.SEGMENT) {
            return getTag().equals(seg._tag);
        }
        if (_kind != Kind.GROUP || _hlCode != null && seg._tag.equals("HL") && !_hlCode.equals(seg.value(3))) {
            return false;
        }
        for (EdiNode child : _children) {
            if (child.canStart(seg)) {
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
     * The child of this name holding an element named kid, also looked for inside invisible groups:
     * of the namesake loops of HL template levels, the one of the level the element belongs to.
     */
    public EdiNode find(String name, String kid) {
        for (EdiNode child : _children) {
            if (child._name.equals(name) && child.find(kid) != null) {
                return child;
            }
            EdiNode found = child._kind == Kind.GROUP && !child._visible ? child.find(name, kid) : null;
            if (found != null) {
                return found;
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
