// Stand-in for a library of the maker that can't be had; written from this project's callers.
package org.talend.transform.dsql.map.model;

import java.util.ArrayList;
import java.util.List;

/** An element with named children: a record's fields or a choice's alternatives. */
public abstract class DSQLMapGroupElem<T extends DSQLMapGroupElem<T>> extends DSQLMapElemBase<T>
        implements DSQLMapChildren {

    private final List<DSQLMapElem> _children = new ArrayList<>();

    DSQLMapGroupElem(DSQLMapElemType elemType) {
        super(elemType);
    }

    @Override
    public List<DSQLMapElem> getChildren() {
        return _children;
    }

    @SuppressWarnings("unchecked")
    public T addChild(DSQLMapElem child) {
        _children.add(adopt(child));
        return (T) this;
    }

    public void clearAllChildren() {
        _children.clear();
    }
}
