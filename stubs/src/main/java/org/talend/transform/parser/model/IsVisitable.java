// Stand-in for the maker's schema parser library (org.talend.transform.parser.model), which can't be had; written from this project's callers.
package org.talend.transform.parser.model;

import org.talend.transform.parser.model.visitor.Visitor;

/** A model object that a {@link Visitor} walks: calls the visitor's method for its own kind. */
public interface IsVisitable {

    void accept(Visitor visitor);
}
