// Stand-in for a library of the maker that can't be had; written from this project's callers.
package org.talend.transform.dsql.map.model;

/** A map: an array of entries, each a key and a value. */
public class DSQLMapMap extends DSQLMapElemBase<DSQLMapMap> {

    private final DSQLMapArray _entries;

    DSQLMapMap(DSQLMapArray entries) {
        super(DSQLMapElemType.MAP);
        _entries = adopt(entries);
    }

    public DSQLMapArray getEntries() {
        return _entries;
    }

    public DSQLMapMapEntry getEntry() {
        return (DSQLMapMapEntry) _entries.getItem();
    }

    public DSQLMapElem getValue() {
        return getEntry().getValue();
    }

    public DSQLMapMap setValue(DSQLMapElem value) {
        getEntry().setValue(value);
        return this;
    }

    public Iterable<DSQLMapElem> getEntriesWithUnrolledSplits() {
        return _entries.hasUnrolledSplits() ? _entries.getUnrolledOrSplits() : java.util.List.of(_entries);
    }
}
