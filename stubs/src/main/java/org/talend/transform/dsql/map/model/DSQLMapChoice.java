// Stand-in for a library of the maker that can't be had; written from this project's callers.
package org.talend.transform.dsql.map.model;

import java.util.List;

/** A choice between alternatives. */
public class DSQLMapChoice extends DSQLMapGroupElem<DSQLMapChoice> {

    DSQLMapChoice() {
        super(DSQLMapElemType.CHOICE);
    }

    public DSQLMapChoice addAlternative(DSQLMapElem alternative) {
        return addChild(alternative);
    }

    public List<DSQLMapElem> getAlternatives() {
        return getChildren();
    }
}
