// Stand-in for the maker's schema parser library (org.talend.transform.parser.model), which can't be had; written from this project's callers.
package org.talend.transform.parser.model;

import org.talend.transform.parser.model.visitor.Visitor;

/** A structure made from a named type, rooted in an element of the type's name. */
public class ModelTypeStructure extends ModelStructure {

    private final ModelType<?> _type;

    public ModelTypeStructure(String name, ModelType<?> type) {
        super(name);
        _type = type;
        type.setStructure(this);
    }

    public ModelType<?> getType() {
        return _type;
    }

    @Override
    public void accept(Visitor visitor) {
        visitor.visit(this);
    }
}
