package com.valtano.transform.exporting;

import com.valtano.transform.rep.avro.AvroStructUtils;
import com.valtano.transform.runtime.RuntimeElemNode;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.avro.Schema;
import org.apache.avro.SchemaBuilder;
import org.talend.transform.avro.AvroSchemaUtils;

/**
 * Store all the information relative to schema generation context using
 * ExporterAvro
 * 
 */
public class ExporterAvroContext {
    /**
     * Type names usage map: Map<fully qualified namespace name, Map<simple type
     * name, counter>>
     */
    private Map<String, Map<String, Integer>> _typeNames = new HashMap<String, Map<String, Integer>>();

    /** Map : storage path, named type */
    private final Map<String, ExporterAvroNamedType> _types = new HashMap<String, ExporterAvroNamedType>();

    /**
     * One builder rooted at the main namespace is shared by every type built in this context.
     */
    private final SchemaBuilder.TypeBuilder<Schema> _typeBuilder;

    private int _recordWrapperSuffix;

    public ExporterAvroContext(String mainNamespace) {
        _typeBuilder = SchemaBuilder.builder(mainNamespace);
        _recordWrapperSuffix = 0;
    }

    /**
     * Creates a new type name.
     * 
     * @param tdmNode
     *            to create type name from
     * @param storagePath
     *            of the given tdmNode
     * @return the created type name
     */
    public ExporterAvroNamedType createNamedType(RuntimeElemNode tdmNode, String storagePath) {
        // The name is made unique before the type is created, so each call updates the name
        // counters of the node's namespace.
        return createNamedType(uniqueTypeName(tdmNode), tdmNode.getAvroProps().getAvroNamespace(), storagePath);
    }

    /** Create a new type by name */
    public ExporterAvroNamedType createNamedType(String typeName, String namespaceName, String storagePath) {
        ExporterAvroNamedType namedType = new ExporterAvroNamedType(typeName, namespaceName);
        // With a null storage path the type is still returned but is not registered in the types
        // map; a second type with the same path replaces the first.
        if (storagePath != null) {
            _types.put(storagePath, namedType);
        }

        return namedType;
    }

    /**
     * Pre-increment, so the first suffix handed out is 1 and getRecordWrapperSuffix returns 0
     * until then.
     */
    public int nextRecordWrapperSuffix() {
        return ++_recordWrapperSuffix;
    }

    /** Creates a unique type name */
    public String uniqueTypeName(RuntimeElemNode tdmNode) {
        Schema.Type type = AvroStructUtils.toAvroType(tdmNode);
        // Only named Avro types (record, enum, fixed) get a counted name; other types return the
        // plain name and leave the counters untouched.
        switch (type) {
        case RECORD:
        case ENUM:
        case FIXED:
            final String namespace = tdmNode.getAvroProps().getAvroNamespace();
            Map<String, Integer> counters = _typeNames.get(namespace);
            if (counters == null) {
                // Counters are kept per namespace, so the same simple name in two namespaces is
                // counted separately.
                counters = new LinkedHashMap<String, Integer>();
                _typeNames.put(namespace, counters);
            }
            return AvroSchemaUtils.uniqueTypeName(counters, AvroStructUtils.getTypeName(tdmNode));
        default:
            return AvroStructUtils.getTypeName(tdmNode);
        }
    }

    /**
     * Returns the live map, not a copy.
     */
    public Map<String, Map<String, Integer>> getTypeNames() {
        return _typeNames;
    }

    public Map<String, ExporterAvroNamedType> getTypes() {
        return _types;
    }

    public SchemaBuilder.TypeBuilder<Schema> getTypeBuilder() {
        return _typeBuilder;
    }

    public int getRecordWrapperSuffix() {
        return _recordWrapperSuffix;
    }

}
