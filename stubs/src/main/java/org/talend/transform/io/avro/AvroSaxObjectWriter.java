// Stand-in for the maker's IO library (org.talend.transform.io.avro), which can't be had; written from this project's callers.
package org.talend.transform.io.avro;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.avro.Schema;
import org.talend.transform.io.ObjectResult;

/**
 * Adds the records (GenericData.Record) to the collection held by an object result; a result
 * without collection gets a list holding its former object, if any, and the records.
 */
public class AvroSaxObjectWriter extends AbstractAvroSaxWriter {

    private final ObjectResult _result;

    public AvroSaxObjectWriter(Schema schema, ObjectResult result) {
        super(schema);
        _result = result;
    }

    @Override
    protected void open() {
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void write(Object datum) {
        if (!(_result.getObject() instanceof Collection)) {
            List<Object> list = new ArrayList<>();
            if (_result.getObject() != null) {
                list.add(_result.getObject());
            }
            _result.setObject(list);
        }
        ((Collection<Object>) _result.getObject()).add(datum);
    }

    @Override
    protected void close() {
    }
}
