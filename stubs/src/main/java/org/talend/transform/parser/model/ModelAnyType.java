// Stand-in for the maker's schema parser library (org.talend.transform.parser.model), which can't be had; written from this project's callers.
package org.talend.transform.parser.model;

import org.talend.transform.parser.model.visitor.Visitor;

/** Any content (xs:any, a JSON value of no given type). */
public class ModelAnyType extends ModelType<ModelAnyType> {

    @Override
    public void accept(Visitor visitor) {
        visitor.visit(this);
    }
}
