// Stand-in for a library of the maker that can't be had; written from this project's callers.
package org.talend.transform.dsql.map.model;

import java.util.ArrayList;
import java.util.List;

/** The children of a group; declared apart from the generic group so they keep their type on a raw group. */
interface DSQLMapChildren {

    List<DSQLMapElem> getChildren();

    /** The children, each array child followed by its unrolled or split copies. */
    default Iterable<DSQLMapElem> getChildrenWithUnrolledSplits() {
        List<DSQLMapElem> list = new ArrayList<>();
        for (DSQLMapElem child : getChildren()) {
            if (child instanceof DSQLMapArray && ((DSQLMapArray) child).hasUnrolledSplits()) {
                list.addAll(((DSQLMapArray) child).getUnrolledOrSplits());
            } else {
                list.add(child);
            }
        }
        return list;
    }
}
