// Stand-in for the maker's IO library (org.talend.transform.io.avro), which can't be had; written from this project's callers.
package org.talend.transform.io.avro;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.avro.AvroRuntimeException;
import org.apache.avro.Schema;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.io.BinaryEncoder;
import org.apache.avro.io.EncoderFactory;

/**
 * Finds the byte positions of the values a reader emits in a copy of its input: each value is
 * encoded in Avro binary and searched for after the end of the previous one, so the values must
 * be asked for in the order they are stored (uncompressed data). Positions count from the start
 * offset; the end is the position of the value's last byte. After a value is not found, the
 * locator is in error and keeps its last positions.
 */
public class AvroSaxLocator {

    private final InputStream _in;

    private final long _startOffset;

    private byte[] _bytes;

    private int _next;

    private long _start;

    private long _end;

    private String _errorMessage;

    public AvroSaxLocator(InputStream in, long startOffset) {
        _in = in;
        _startOffset = startOffset;
        _start = startOffset;
        _end = startOffset;
    }

    /** Sets the positions to those of the next occurrence of the datum; false when none. */
    public boolean findAndSetPos(Schema schema, Object datum) {
        try {
            if (_bytes == null) {
                _bytes = _in.readAllBytes();
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            BinaryEncoder encoder = EncoderFactory.get().directBinaryEncoder(out, null);
            new GenericDatumWriter<Object>(schema).write(datum, encoder);
            byte[] value = out.toByteArray();
            int i = indexOf(value, _next);
            if (i < 0) {
                _errorMessage = "Value '" + datum + "' not found in the input after offset " + (_startOffset + _next);
                return false;
            }
            _start = _startOffset + i;
            _end = _start + Math.max(value.length, 1) - 1;
            _next = i + value.length;
            return true;
        } catch (IOException | AvroRuntimeException | ClassCastException e) {
            _errorMessage = "Value '" + datum + "' cannot be located: " + e.getMessage();
            return false;
        }
    }

    private int indexOf(byte[] value, int from) {
        for (int i = from; i <= _bytes.length - value.length; i++) {
            int j = 0;
            while (j < value.length && _bytes[i + j] == value[j]) {
                j++;
            }
            if (j == value.length) {
                return i;
            }
        }
        return -1;
    }

    public long getStart() {
        return _start;
    }

    public long getEnd() {
        return _end;
    }

    public boolean isError() {
        return _errorMessage != null;
    }

    public String getErrorMessage() {
        return _errorMessage;
    }
}
