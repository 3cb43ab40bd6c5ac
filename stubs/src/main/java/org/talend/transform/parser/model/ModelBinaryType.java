// Stand-in for the maker's schema parser library (org.talend.transform.parser.model), which can't be had; written from this project's callers.
package org.talend.transform.parser.model;

import org.talend.transform.parser.model.visitor.Visitor;

/** Binary data and the text form it is written in. */
public class ModelBinaryType extends ModelPrimitiveType<ModelBinaryType> implements HasLength {

    public enum SerializationFormat {
        BASE64, HEX
    }

    private final SerializationFormat _serializationFormat;

    public ModelBinaryType(SerializationFormat serializationFormat) {
        _serializationFormat = serializationFormat;
    }

    public SerializationFormat getSerializationFormat() {
        return _serializationFormat;
    }

    @Override
    public void accept(Visitor visitor) {
        visitor.visit(this);
    }
}
