// Stand-in for a library of the maker that can't be had; written from this project's callers.
package org.talend.transform.dsql.map.model;

import java.util.List;

/** An enumeration with symbols of Java type S and optional descriptions, one per symbol. */
public abstract class DSQLMapEnumBase<T extends DSQLMapEnumBase<T, S>, S> extends DSQLMapElemBase<T>
        implements DSQLMapEnum {

    private final DSQLMapSymbolType _symbolType;

    private List<S> _symbols;

    private List<String> _descriptions;

    DSQLMapEnumBase(DSQLMapSymbolType symbolType) {
        super(DSQLMapElemType.ENUM);
        _symbolType = symbolType;
    }

    @Override
    public DSQLMapSymbolType getSymbolType() {
        return _symbolType;
    }

    public List<S> getSymbols() {
        return _symbols;
    }

    public void setSymbols(List<S> symbols) {
        _symbols = symbols;
    }

    public List<String> getDescriptions() {
        return _descriptions;
    }

    public void setDescriptions(List<String> descriptions) {
        _descriptions = descriptions;
    }
}
