// Stand-in for a library of the maker that can't be had; written from this project's callers.
package org.talend.transform.dsql.map.model;

/**
 * A record. An XML primitive wrapper is the record made for a primitive with attributes: its fields
 * are the attributes (first) and the value.
 */
public class DSQLMapRecord extends DSQLMapGroupElem<DSQLMapRecord> {

    private boolean _xmlPrimitiveWrapper;

    DSQLMapRecord() {
        super(DSQLMapElemType.RECORD);
    }

    public DSQLMapRecord addField(DSQLMapElem field) {
        return addChild(field);
    }

    public boolean isXmlPrimitiveWrapper() {
        return _xmlPrimitiveWrapper;
    }

    public DSQLMapRecord setXmlPrimitiveWrapper() {
        _xmlPrimitiveWrapper = true;
        return this;
    }

    public DSQLMapRecord setXmlPrimitiveWrapperFields(DSQLMapElem attributes, DSQLMapElem value) {
        clearAllChildren();
        return setXmlPrimitiveWrapper().addField(attributes).addField(value);
    }

    public DSQLMapElem getXmlAttributes() {
        return getChildren().get(0);
    }

    public DSQLMapElem getXmlPrimitiveValue() {
        return getChildren().get(1);
    }
}
