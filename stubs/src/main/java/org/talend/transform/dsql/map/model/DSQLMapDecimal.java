// Stand-in for a library of the maker that can't be had; written from this project's callers.
package org.talend.transform.dsql.map.model;

/** A decimal with its precision and scale. */
public class DSQLMapDecimal extends DSQLMapElemBase<DSQLMapDecimal> implements DSQLMapPrimitiveElem {

    private int _precision;

    private int _scale;

    DSQLMapDecimal() {
        super(DSQLMapElemType.DECIMAL);
    }

    public int getPrecision() {
        return _precision;
    }

    public DSQLMapDecimal setPrecision(int precision) {
        _precision = precision;
        return this;
    }

    public int getScale() {
        return _scale;
    }

    public DSQLMapDecimal setScale(int scale) {
        _scale = scale;
        return this;
    }
}
