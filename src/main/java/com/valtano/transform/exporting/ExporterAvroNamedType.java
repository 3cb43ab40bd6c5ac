/*
 * Pairs an Avro type name with an optional namespace and joins them into the dotted full name.
 */
package com.valtano.transform.exporting;

/**
 * Represents an avro type that requires a name and namespace. The instances are immutable.
 */
class ExporterAvroNamedType {

    private final String _avroTypeName;
    private final String _avroTypeNamespace;

    public ExporterAvroNamedType(String avroTypeName, String avroTypeNamespace) {
        this._avroTypeName = avroTypeName;
        this._avroTypeNamespace = avroTypeNamespace;
    }

    public String getFullTypeName() {
    	// Only a null namespace yields the bare name. Otherwise, namespace a.b and name Rec give
    	// a.b.Rec.
    	return this._avroTypeNamespace == null ? 
    			this._avroTypeName : this._avroTypeNamespace + '.' + this._avroTypeName;
    }
    
    public String getTypeName() {
        return this._avroTypeName;
    }

    public String getTypeNamespace() {
        return this._avroTypeNamespace;
    }
}
