// Stand-in for the maker's schema parser library (org.talend.transform.parser.model), which can't be had; written from this project's callers.
package org.talend.transform.parser.model;

import org.talend.transform.parser.model.visitor.Visitor;

/** An integer of 1, 2, 4 or 8 bytes, signed or not; other sizes (0) mean unbounded. */
public class ModelIntegerType extends ModelPrimitiveType<ModelIntegerType>
        implements HasTotalDigits, HasEnumeration<ModelIntegerType> {

    private final int _byteSize;
    private final boolean _signed;

    public ModelIntegerType(int byteSize, boolean signed) {
        _byteSize = byteSize;
        _signed = signed;
    }

    public int getByteSize() {
        return _byteSize;
    }

    public boolean isSigned() {
        return _signed;
    }

    @Override
    public void accept(Visitor visitor) {
        visitor.visit(this);
    }
}
