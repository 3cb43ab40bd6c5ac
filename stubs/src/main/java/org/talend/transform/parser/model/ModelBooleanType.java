// Stand-in for the maker's schema parser library (org.talend.transform.parser.model), which can't be had; written from this project's callers.
package org.talend.transform.parser.model;

import org.talend.transform.parser.model.visitor.Visitor;

public class ModelBooleanType extends ModelPrimitiveType<ModelBooleanType> {

    @Override
    public void accept(Visitor visitor) {
        visitor.visit(this);
    }
}
