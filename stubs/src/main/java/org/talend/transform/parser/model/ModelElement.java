// Stand-in for the maker's schema parser library (org.talend.transform.parser.model), which can't be had; written from this project's callers.
package org.talend.transform.parser.model;

import javax.xml.namespace.QName;

import org.talend.transform.parser.model.visitor.Visitor;

/**
 * An element: its name, occurrences and either its type or, for a reference to a global element,
 * the target element.
 */
public class ModelElement implements IsVisitable, HasDocumentation {

    /** maxOccurs of an unbounded element. */
    public static final long UNBOUNDED = Long.MAX_VALUE;

    private final QName _name;
    private ModelType<?> _type;
    private ModelElement _target;
    private ModelElementStructure _structure;
    private long _minOccurs = 1;
    private long _maxOccurs = 1;
    private boolean _formQualified;
    private boolean _nillable;
    private boolean _invisible;
    private boolean _arrayWrapper;
    private String _externalName;
    private String _doc;

    public ModelElement(QName name, ModelType<?> type) {
        _name = name;
        _type = type;
    }

    public QName getName() {
        return _name;
    }

    public ModelType<?> getType() {
        return _type;
    }

    public ModelElement setType(ModelType<?> type) {
        _type = type;
        return this;
    }

    /** The global element this one refers to, or null. */
    public ModelElement getTarget() {
        return _target;
    }

    public ModelElement setTarget(ModelElement target) {
        _target = target;
        return this;
    }

    /** The structure made from this (global) element, or null. */
    public ModelElementStructure getStructure() {
        return _structure;
    }

    void setStructure(ModelElementStructure structure) {
        _structure = structure;
    }

    public long getMinOccurs() {
        return _minOccurs;
    }

    public long getMaxOccurs() {
        return _maxOccurs;
    }

    public ModelElement setOccurs(long minOccurs, long maxOccurs) {
        _minOccurs = minOccurs;
        _maxOccurs = maxOccurs;
        return this;
    }

    public boolean isFormQualified() {
        return _formQualified;
    }

    public ModelElement setFormQualified(boolean formQualified) {
        _formQualified = formQualified;
        return this;
    }

    public boolean isNillable() {
        return _nillable;
    }

    public ModelElement setNillable(boolean nillable) {
        _nillable = nillable;
        return this;
    }

    public boolean isInvisible() {
        return _invisible;
    }

    public ModelElement setInvisible(boolean invisible) {
        _invisible = invisible;
        return this;
    }

    /** True for the element standing for an inner array of an array (its parent is a dimension). */
    public boolean isArrayWrapper() {
        return _arrayWrapper;
    }

    public ModelElement setArrayWrapper(boolean arrayWrapper) {
        _arrayWrapper = arrayWrapper;
        return this;
    }

    /** The name in the source format when it is not a valid XML name; else null. */
    public String getExternalName() {
        return _externalName;
    }

    public ModelElement setExternalName(String externalName) {
        _externalName = externalName;
        return this;
    }

    @Override
    public String getDoc() {
        return _doc;
    }

    public ModelElement setDoc(String doc) {
        _doc = doc;
        return this;
    }

    @Override
    public void accept(Visitor visitor) {
        visitor.visit(this);
    }
}
