// Stand-in for the maker's Avro schema utilities (org.talend.transform.avro.updater), which can't be had; written from this project's callers.
package org.talend.transform.avro.updater;

import java.util.Map;

import org.apache.avro.JsonProperties;
import org.apache.avro.SchemaBuilder;

/**
 * Decides how {@link AvroSchemaUpdater} copies the properties of a schema or field: text
 * properties go through {@link #copyProp}, which a subclass overrides to change their values.
 */
public class CustomPropsUpdaters {

    /** Copies every property of from to the builder. */
    public void copyProps(SchemaBuilder.PropBuilder<?> propBuilder, JsonProperties from) {
        for (Map.Entry<String, Object> e : from.getObjectProps().entrySet()) {
            if (e.getValue() instanceof String) {
                copyProp(propBuilder, e.getKey(), (String) e.getValue());
            } else {
                propBuilder.prop(e.getKey(), e.getValue());
            }
        }
    }

    protected void copyProp(SchemaBuilder.PropBuilder<?> propBuilder, String key, String value) {
        propBuilder.prop(key, value);
    }
}
