// Stand-in for the maker's schema parser library (org.talend.transform.parser.model), which can't be had; written from this project's callers.
package org.talend.transform.parser.model;

import org.talend.transform.parser.model.visitor.Visitor;

/** A map from string keys to values of one type (JSON additionalProperties, Avro map). */
public class ModelMapType extends ModelType<ModelMapType> {

    private ModelType<?> _valueType;

    public ModelType<?> getValueType() {
        return _valueType;
    }

    public ModelMapType setValueType(ModelType<?> valueType) {
        _valueType = valueType;
        return this;
    }

    @Override
    public void accept(Visitor visitor) {
        visitor.visit(this);
    }
}
