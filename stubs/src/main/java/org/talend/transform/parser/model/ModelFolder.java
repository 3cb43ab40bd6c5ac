// Stand-in for the maker's schema parser library (org.talend.transform.parser.model), which can't be had; written from this project's callers.
package org.talend.transform.parser.model;

import java.util.LinkedHashMap;
import java.util.Map;

import org.talend.transform.parser.model.visitor.Visitor;

/** A folder of structures and sub folders, both keyed by name in the order added. */
public class ModelFolder implements IsVisitable {

    private final Long _uid = Uids.next();
    private final String _name;
    private final Map<String, ModelStructure> _structures = new LinkedHashMap<>();
    private final Map<String, ModelFolder> _subFolders = new LinkedHashMap<>();

    public ModelFolder(String name) {
        _name = name;
    }

    public Long getUID() {
        return _uid;
    }

    public String getName() {
        return _name;
    }

    public Map<String, ModelStructure> getStructures() {
        return _structures;
    }

    public Map<String, ModelFolder> getSubFolders() {
        return _subFolders;
    }

    /**
     * Adds the structure under its name; a name already used in this folder gets the first free
     * number appended (Order, Order1, ...), which becomes the structure's name.
     */
    public <S extends ModelStructure> S addStructure(S structure) {
        String name = structure.getName();
        for (int i = 1; _structures.containsKey(name); i++) {
            name = structure.getName() + i;
        }
        structure.setName(name);
        _structures.put(name, structure);
        return structure;
    }

    /** The sub folder of this name, made when missing. */
    public ModelFolder getOrAddSubFolder(String name) {
        return _subFolders.computeIfAbsent(name, ModelFolder::new);
    }

    @Override
    public void accept(Visitor visitor) {
        visitor.visit(this);
    }
}
