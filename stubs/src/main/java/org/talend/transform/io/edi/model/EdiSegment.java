// Stand-in for the maker's IO library (org.talend.transform.io.edi), which can't be had; written from this project's callers.
package org.talend.transform.io.edi.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One segment as read: its tag, where it starts, and its elements. Element n (1-based) is the
 * list of its repetitions; a repetition is a String, or a List of components, each a String or a
 * List of subcomponents.
 */
public class EdiSegment {

    public final String _tag;

    public final int _line;

    public final int _column;

    public final long _offset;

    public final List<List<Object>> _elements = new ArrayList<>();

    public EdiSegment(String tag, int line, int column, long offset) {
        _tag = tag;
        _line = line;
        _column = column;
        _offset = offset;
    }

    /** The first component of the first repetition of element n, trimmed; "" when absent. */
    public String value(int n) {
        if (n < 1 || n > _elements.size() || _elements.get(n - 1).isEmpty()) {
            return "";
        }
        Object v = _elements.get(n - 1).get(0);
        while (v instanceof List) {
            v = ((List<?>) v).isEmpty() ? "" : ((List<?>) v).get(0);
        }
        return v.toString().trim();
    }
}
