// Stand-in for a library of the maker that can't be had; written from this project's callers.
package org.talend.transform.dsql.map.model;

/** A reference to a record, choice or map elsewhere in the model, by its id. */
public class DSQLMapRef extends DSQLMapElemBase<DSQLMapRef> {

    private String _refId;

    DSQLMapRef() {
        super(DSQLMapElemType.REF);
    }

    public String getRefId() {
        return _refId;
    }

    public DSQLMapRef setRefId(String refId) {
        _refId = refId;
        return this;
    }
}
