// Stand-in for the maker's schema parser library (org.talend.transform.parser.model), which can't be had; written from this project's callers.
package org.talend.transform.parser.model;

import javax.xml.namespace.QName;

import org.talend.transform.parser.model.visitor.Visitor;

public class ModelAttribute implements IsVisitable, HasDocumentation {

    private final QName _name;
    private final ModelType<?> _type;
    private String _defaultValue;
    private boolean _required;
    private boolean _formQualified;
    private String _doc;

    public ModelAttribute(QName name, ModelType<?> type) {
        _name = name;
        _type = type;
    }

    public QName getName() {
        return _name;
    }

    public ModelType<?> getType() {
        return _type;
    }

    public String getDefaultValue() {
        return _defaultValue;
    }

    public ModelAttribute setDefaultValue(String defaultValue) {
        _defaultValue = defaultValue;
        return this;
    }

    public boolean isRequired() {
        return _required;
    }

    public ModelAttribute setRequired(boolean required) {
        _required = required;
        return this;
    }

    public boolean isFormQualified() {
        return _formQualified;
    }

    public ModelAttribute setFormQualified(boolean formQualified) {
        _formQualified = formQualified;
        return this;
    }

    @Override
    public String getDoc() {
        return _doc;
    }

    public ModelAttribute setDoc(String doc) {
        _doc = doc;
        return this;
    }

    @Override
    public void accept(Visitor visitor) {
        visitor.visit(this);
    }
}
