// Stand-in for the maker's schema parser library (org.talend.transform.parser.model), which can't be had; written from this project's callers.
package org.talend.transform.parser.model;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * A type of an element, attribute or map value. Named types may have a structure of their own;
 * elements of a type with a structure refer to it instead of expanding it.
 *
 * @param <T> the concrete kind, returned by the fluent setters
 */
public abstract class ModelType<T extends ModelType<T>> implements IsVisitable, HasDocumentation {

    /** The part an EDI type plays in an interchange. */
    public enum EdiType {
        TRANSACTION, SEGMENT, COMPOSITE, LOOP, ELEMENT
    }

    private final Long _uid = Uids.next();
    private QName _name;
    private String _doc;
    private ModelTypeStructure _structure;
    private final Map<QName, ModelAttribute> _attributes = new LinkedHashMap<>();
    private EdiType _ediType;
    private String _ediSequence;
    private String _ediRef;

    @SuppressWarnings("unchecked")
    protected T self() {
        return (T) this;
    }

    public Long getUID() {
        return _uid;
    }

    /** The type's name; null for an anonymous type. */
    public QName getName() {
        return _name;
    }

    public T setName(QName name) {
        _name = name;
        return self();
    }

    @Override
    public String getDoc() {
        return _doc;
    }

    public T setDoc(String doc) {
        _doc = doc;
        return self();
    }

    /** The structure made from this type, or null when its content is expanded where used. */
    public ModelTypeStructure getStructure() {
        return _structure;
    }

    void setStructure(ModelTypeStructure structure) {
        _structure = structure;
    }

    /** Attributes by name, in schema order. */
    public Map<QName, ModelAttribute> getAttributes() {
        return _attributes;
    }

    public T addAttribute(ModelAttribute attribute) {
        _attributes.put(attribute.getName(), attribute);
        return self();
    }

    public EdiType getEdiType() {
        return _ediType;
    }

    public T setEdiType(EdiType ediType) {
        _ediType = ediType;
        return self();
    }

    public String getEdiSequence() {
        return _ediSequence;
    }

    public T setEdiSequence(String ediSequence) {
        _ediSequence = ediSequence;
        return self();
    }

    public String getEdiRef() {
        return _ediRef;
    }

    public T setEdiRef(String ediRef) {
        _ediRef = ediRef;
        return self();
    }
}
