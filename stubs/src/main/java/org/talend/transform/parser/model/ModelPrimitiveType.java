// Stand-in for the maker's schema parser library (org.talend.transform.parser.model), which can't be had; written from this project's callers.
package org.talend.transform.parser.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A simple type. The facets are held here; a kind offers them by implementing {@link HasLength},
 * {@link HasTotalDigits}, {@link HasFractionDigits} or {@link HasEnumeration}.
 */
public abstract class ModelPrimitiveType<T extends ModelPrimitiveType<T>> extends ModelType<T> {

    private Integer _minLength;
    private Integer _maxLength;
    private Integer _totalDigits;
    private Integer _fractionDigits;
    private Map<String, String> _enumeration;

    public Integer getMinLength() {
        return _minLength;
    }

    public T setMinLength(Integer minLength) {
        _minLength = minLength;
        return self();
    }

    public Integer getMaxLength() {
        return _maxLength;
    }

    public T setMaxLength(Integer maxLength) {
        _maxLength = maxLength;
        return self();
    }

    public Integer getTotalDigits() {
        return _totalDigits;
    }

    public T setTotalDigits(Integer totalDigits) {
        _totalDigits = totalDigits;
        return self();
    }

    public Integer getFractionDigits() {
        return _fractionDigits;
    }

    public T setFractionDigits(Integer fractionDigits) {
        _fractionDigits = fractionDigits;
        return self();
    }

    public Map<String, String> getEnumeration() {
        return _enumeration;
    }

    public T addEnumeration(String value, String doc) {
        if (_enumeration == null) {
            _enumeration = new LinkedHashMap<>();
        }
        _enumeration.put(value, doc);
        return self();
    }
}
