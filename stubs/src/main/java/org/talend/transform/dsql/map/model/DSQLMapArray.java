// Stand-in for a library of the maker that can't be had; written from this project's callers.
package org.talend.transform.dsql.map.model;

import java.util.ArrayList;
import java.util.List;

/**
 * An array of items. An array may be unrolled or split into copies, each mapped on its own; the
 * list of them then starts with the array itself.
 */
public class DSQLMapArray extends DSQLMapElemBase<DSQLMapArray> {

    private DSQLMapElem _item;

    private final List<DSQLMapElem> _unrolledOrSplits = new ArrayList<>();

    DSQLMapArray() {
        super(DSQLMapElemType.ARRAY);
    }

    public DSQLMapElem getItem() {
        return _item;
    }

    public DSQLMapArray setItem(DSQLMapElem item) {
        _item = adopt(item);
        return this;
    }

    /** Adds an unrolled or split copy of this array. */
    public DSQLMapArray addUnrolledOrSplit(DSQLMapArray copy) {
        if (_unrolledOrSplits.isEmpty()) {
            _unrolledOrSplits.add(this);
        }
        copy._unrolledOrSplit = true;
        _unrolledOrSplits.add(copy);
        return this;
    }

    public boolean hasUnrolledSplits() {
        return !_unrolledOrSplits.isEmpty();
    }

    public boolean hasUnrolledOrSplitItems() {
        return hasUnrolledSplits();
    }

    /** This array and its copies; empty when it has none. */
    public List<DSQLMapElem> getUnrolledOrSplits() {
        return _unrolledOrSplits;
    }

    /** The item of this array and of each copy. */
    public Iterable<DSQLMapElem> getItemsWithUnrolledSplits() {
        List<DSQLMapElem> items = new ArrayList<>();
        items.add(_item);
        for (DSQLMapElem copy : _unrolledOrSplits) {
            if (copy != this) {
                items.add(((DSQLMapArray) copy).getItem());
            }
        }
        return items;
    }
}
