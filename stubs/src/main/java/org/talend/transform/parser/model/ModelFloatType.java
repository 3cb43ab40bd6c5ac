// Stand-in for the maker's schema parser library (org.talend.transform.parser.model), which can't be had; written from this project's callers.
package org.talend.transform.parser.model;

import org.talend.transform.parser.model.visitor.Visitor;

public class ModelFloatType extends ModelPrimitiveType<ModelFloatType> implements HasEnumeration<ModelFloatType> {

    private final boolean _doublePrecision;

    public ModelFloatType(boolean doublePrecision) {
        _doublePrecision = doublePrecision;
    }

    public boolean isDoublePrecision() {
        return _doublePrecision;
    }

    @Override
    public void accept(Visitor visitor) {
        visitor.visit(this);
    }
}
