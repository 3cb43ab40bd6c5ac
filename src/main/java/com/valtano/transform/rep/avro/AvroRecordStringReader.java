package com.valtano.transform.rep.avro;

import java.io.IOException;

import org.apache.avro.file.DataFileReader;
import org.apache.avro.file.SeekableByteArrayInput;
import org.apache.avro.file.SeekableInput;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericDatumReader;

/**
 * Convert Avro records contained in a SeekableInput to textual representation using
 * GenericRecord.toString().
 */

public class AvroRecordStringReader {
    private final DataFileReader<GenericData.Record> _reader;

    /**
     * The data must be a complete Avro container file with its embedded schema.
     */
    public AvroRecordStringReader(byte[] input) throws IOException {
        this(new SeekableByteArrayInput(input));
    }

    public AvroRecordStringReader(SeekableInput sin) throws IOException {
        // No schema is given, so the schema embedded in the file is used.
        _reader = new DataFileReader<>(sin, new GenericDatumReader<GenericData.Record>());
    }

    public boolean hasNext() {
        return _reader.hasNext();
    }

    public String next() {
        return _reader.next().toString();
    }

    /**
     * This drains the reader, one record per line. A second call returns an empty string, and
     * next() and hasNext() see no further records.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        while (hasNext()) {
            sb.append(next());
            sb.append('\n');
        }
        return sb.toString();
    }
}
