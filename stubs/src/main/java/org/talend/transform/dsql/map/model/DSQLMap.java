// Stand-in for a library of the maker that can't be had; written from this project's callers.
package org.talend.transform.dsql.map.model;

/** A DSQL map: its input and output structures, as workspace-relative paths. */
public class DSQLMap {

    private final String _inputStructurePath;

    private final String _outputStructurePath;

    public DSQLMap(String inputStructurePath, String outputStructurePath) {
        _inputStructurePath = inputStructurePath;
        _outputStructurePath = outputStructurePath;
    }

    public String getInputStructurePath() {
        return _inputStructurePath;
    }

    public String getOutputStructurePath() {
        return _outputStructurePath;
    }
}
