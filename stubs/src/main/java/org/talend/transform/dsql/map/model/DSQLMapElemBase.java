// Stand-in for a library of the maker that can't be had; written from this project's callers.
package org.talend.transform.dsql.map.model;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The settable properties of an element; setters return the element itself. */
@SuppressWarnings("unchecked")
public abstract class DSQLMapElemBase<T extends DSQLMapElemBase<T>> implements DSQLMapElem {

    private final DSQLMapElemType _elemType;

    String _id;

    private DSQLMapElem _parent;

    private String _name;

    private String _originalName;

    private boolean _mandatory;

    boolean _unrolledOrSplit;

    private String _dsqlFragment;

    private DSQLMapElemRepresentation _representation;

    private final Map<String, Object> _repProps = new LinkedHashMap<>();

    private List<DSQLMapElemRepresentation> _alternativeRepresentations;

    private String _externalName;

    private String _description;

    private String _defaultVal;

    private String _sequenceId;

    private String _expandedFromId;

    private boolean _nullable;

    private boolean _invisible;

    private boolean _deleted;

    DSQLMapElemBase(DSQLMapElemType elemType) {
        _elemType = elemType;
    }

    @Override
    public DSQLMapElemType getElemType() {
        return _elemType;
    }

    @Override
    public String getId() {
        return _id;
    }

    @Override
    public DSQLMapElem getParent() {
        return _parent;
    }

    @Override
    public String getName() {
        return _name;
    }

    @Override
    public String getOriginalName() {
        return _originalName;
    }

    @Override
    public boolean isMandatory() {
        return _mandatory;
    }

    @Override
    public boolean isUnrolledOrSplit() {
        return _unrolledOrSplit;
    }

    @Override
    public String getDsqlFragment() {
        return _dsqlFragment;
    }

    @Override
    public DSQLMapElemRepresentation getRepresentation() {
        return _representation;
    }

    /** Makes this the parent of child; returns child. */
    <E extends DSQLMapElem> E adopt(E child) {
        if (child != null) {
            ((DSQLMapElemBase<?>) child)._parent = this;
        }
        return child;
    }

    @Override
    public String toString() {
        return _elemType + " " + _name;
    }

    public T setName(String name) {
        _name = name;
        return (T) this;
    }

    public T setOriginalName(String originalName) {
        _originalName = originalName;
        return (T) this;
    }

    public T setExternalName(String externalName) {
        _externalName = externalName;
        return (T) this;
    }

    public T setDescription(String description) {
        _description = description;
        return (T) this;
    }

    public T setMandatory(boolean mandatory) {
        _mandatory = mandatory;
        return (T) this;
    }

    public T setNullable(boolean nullable) {
        _nullable = nullable;
        return (T) this;
    }

    public T setInvisible(boolean invisible) {
        _invisible = invisible;
        return (T) this;
    }

    public T setDeleted(boolean deleted) {
        _deleted = deleted;
        return (T) this;
    }

    public boolean isDeleted() {
        return _deleted;
    }

    public T setDefaultVal(String defaultVal) {
        _defaultVal = defaultVal;
        return (T) this;
    }

    public T setSequenceId(String sequenceId) {
        _sequenceId = sequenceId;
        return (T) this;
    }

    public T setDsqlFragment(String dsqlFragment) {
        _dsqlFragment = dsqlFragment;
        return (T) this;
    }

    public String getExpandedFromId() {
        return _expandedFromId;
    }

    public T setExpandedFromId(String expandedFromId) {
        _expandedFromId = expandedFromId;
        return (T) this;
    }

    public T setRepresentation(DSQLMapElemRepresentation representation) {
        _representation = representation;
        return (T) this;
    }

    public T setAlternativeRepresentations(List<DSQLMapElemRepresentation> representations) {
        _alternativeRepresentations = representations;
        return (T) this;
    }

    /** Sets a representation property; a null value removes it. */
    public T setRepProp(String key, Object value) {
        if (value == null) {
            _repProps.remove(key);
        } else {
            _repProps.put(key, value);
        }
        return (T) this;
    }

    public Map<String, Object> getRepProps() {
        return _repProps;
    }

    public void clearRepProps() {
        _repProps.clear();
    }
}
