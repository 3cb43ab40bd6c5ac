// Stand-in for the maker's IO library (org.talend.transform.io.avro), which can't be had; written from this project's callers.
package org.talend.transform.io.avro;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.io.BinaryEncoder;
import org.apache.avro.io.DatumWriter;
import org.apache.avro.io.EncoderFactory;

/** Writes the records as raw Avro binary datums, one after the other, without schema or header. */
public class AvroSaxRawWriter extends AbstractAvroSaxWriter {

    private final OutputStream _out;

    private final DatumWriter<Object> _datumWriter;

    private BinaryEncoder _encoder;

    public AvroSaxRawWriter(Schema schema, OutputStream out) {
        super(schema);
        _out = out;
        _datumWriter = new GenericDatumWriter<>(schema);
    }

    @Override
    protected void open() {
        _encoder = EncoderFactory.get().binaryEncoder(_out, _encoder);
    }

    @Override
    protected void write(Object datum) throws IOException {
        _datumWriter.write(datum, _encoder);
    }

    @Override
    protected void close() throws IOException {
        _encoder.flush();
    }
}
