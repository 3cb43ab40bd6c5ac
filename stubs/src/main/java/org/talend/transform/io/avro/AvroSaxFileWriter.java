// Stand-in for the maker's IO library (org.talend.transform.io.avro), which can't be had; written from this project's callers.
package org.talend.transform.io.avro;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.avro.Schema;
import org.apache.avro.file.DataFileWriter;
import org.apache.avro.generic.GenericDatumWriter;

/** Writes the records of each document as an Avro container file (with its schema). */
public class AvroSaxFileWriter extends AbstractAvroSaxWriter {

    private final OutputStream _out;

    private DataFileWriter<Object> _fileWriter;

    public AvroSaxFileWriter(Schema schema, OutputStream out) {
        super(schema);
        _out = out;
    }

    @Override
    protected void open() throws IOException {
        _fileWriter = new DataFileWriter<>(new GenericDatumWriter<>(getSchema())).create(getSchema(), _out);
    }

    @Override
    protected void write(Object datum) throws IOException {
        _fileWriter.append(datum);
    }

    @Override
    protected void close() throws IOException {
        if (_fileWriter != null) {
            _fileWriter.flush();
            _fileWriter = null;
        }
    }
}
