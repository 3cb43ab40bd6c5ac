// Stand-in for the maker's schema parser library (org.talend.transform.parser.model), which can't be had; written from this project's callers.
package org.talend.transform.parser.model;

/** A structure made from a global element or type: its name, and the row path of its rep. */
public abstract class ModelStructure implements IsVisitable {

    private final Long _uid = Uids.next();
    private String _name;
    private String _rowPath;

    protected ModelStructure(String name) {
        _name = name;
    }

    public Long getUID() {
        return _uid;
    }

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        _name = name;
    }

    /** Path of the repeating row element for reps that read rows; null for a whole document. */
    public String getRowPath() {
        return _rowPath;
    }

    public void setRowPath(String rowPath) {
        _rowPath = rowPath;
    }
}
