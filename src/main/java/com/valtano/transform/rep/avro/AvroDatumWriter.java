/*
 * Writes Avro data through the generic Avro writer, but replaces null values that the plain writer
 * could not encode. A null primitive such as a string, bytes, a number or a boolean is written as
 * that type's empty or zero value. A null array is written as an empty array. All other values go
 * to the generic logic unchanged.
 */
package com.valtano.transform.rep.avro;

import java.io.IOException;
import java.util.ConcurrentModificationException;
import java.util.Iterator;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.io.Encoder;

public class AvroDatumWriter<D> extends GenericDatumWriter<D> {

    public AvroDatumWriter(Schema root) {
        super(root);
    }

    @Override
    protected void write(Schema schema, Object datum, Encoder out) throws IOException {
        // Avro does not allow null for primitive types, so a default
        // value is written instead.
        if (datum == null) {
            switch (schema.getType()) {
                case STRING:
                    super.writeString("", out);
                    break;
                case BYTES:
                    out.writeBytes(new byte[0]);
                    break;
                case INT:
                    out.writeInt(0);
                    break;
                case LONG:
                    out.writeLong(0l);
                    break;
                case FLOAT:
                    out.writeFloat(0);
                    break;
                case DOUBLE:
                    out.writeDouble(0);
                    break;
                case BOOLEAN:
                    out.writeBoolean(false);
                    break;
                // Other schema types, such as records, unions and null, get the null passed on
                // unchanged to the generic writer.
                default:
                    super.write(schema, datum, out);
            }
        } else {
            super.write(schema, datum, out);
        }
    }

    // Overridden so that a null array is written as an empty array.
    @Override
    protected void writeArray(Schema schema, Object datum, Encoder out) throws IOException {
        Schema element = schema.getElementType();
        // The size is fixed before any item is written, because the encoder needs the count up
        // front; a null array counts as zero.
        long size = datum == null ? 0 : getArraySize(datum);
        long actualSize = 0;
        out.writeArrayStart();
        out.setItemCount(size);

        if (datum != null) {
            for (Iterator<? extends Object> it = getArrayElements(datum); it.hasNext();) {
                out.startItem();
                // This calls the overriding write, so null elements inside the array also get the
                // default values.
                write(element, it.next(), out);
                actualSize++;
            }
        }
        out.writeArrayEnd();
        // A mismatch means the collection's reported size and its iteration disagreed, for example
        // if it changed during writing.
        if (actualSize != size)
            throw new ConcurrentModificationException("Size of array written was " + size
                + ", but number of elements written was " + actualSize + ". ");
    }

}
