// Stand-in for the maker's schema parser library (org.talend.transform.parser.model), which can't be had; written from this project's callers.
package org.talend.transform.parser.model;

import java.util.ArrayList;
import java.util.List;

/** A complex type's content: child elements in schema order, grouped as sequence, choice or all. */
public abstract class ModelGroupType<T extends ModelGroupType<T>> extends ModelType<T> {

    private final List<ModelElement> _elements = new ArrayList<>();

    public List<ModelElement> getElements() {
        return _elements;
    }

    public T addElement(ModelElement element) {
        _elements.add(element);
        return self();
    }
}
