// Stand-in for the maker's schema parser library (org.talend.transform.parser.model), which can't be had; written from this project's callers.
package org.talend.transform.parser.model;

import org.talend.transform.parser.model.visitor.Visitor;

/** A structure whose root is a global element; the element refers back to it. */
public class ModelElementStructure extends ModelStructure {

    private final ModelElement _element;

    public ModelElementStructure(String name, ModelElement element) {
        super(name);
        _element = element;
        element.setStructure(this);
    }

    public ModelElement getElement() {
        return _element;
    }

    @Override
    public void accept(Visitor visitor) {
        visitor.visit(this);
    }
}
