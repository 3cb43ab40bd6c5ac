/*
 * Builds the Avro reader and writer setup from an Avro runtime: the io-layer Avro configuration
 * plus the class names of the Avro SAX reader and writer factories. Each of the three methods
 * first checks that the runtime is an AvroRepRuntimeImpl. For any other runtime, or for null
 * (instanceof is false for null), it returns null.
 */
package com.valtano.transform.rep.avro;

import com.valtano.transform.rep.config.RepConfigProvider;
import com.valtano.transform.runtime.rep.AvroRepRuntimeImpl;
import com.valtano.transform.runtime.rep.RepRuntime;

import org.talend.transform.io.avro.AvroSaxReaderFactory;
import org.talend.transform.io.avro.AvroSaxWriterFactory;
import org.talend.transform.io.config.AvroRepConfig;
import org.talend.transform.io.config.RepConfigBase;

public class AvroRepConfigProvider implements RepConfigProvider {

    public static final String AVRO_SAX_READER_FACTORY_CLASS_NAME = AvroSaxReaderFactory.class.getName();

    public static final String AVRO_SAX_WRITER_FACTORY_CLASS_NAME = AvroSaxWriterFactory.class.getName();

    @Override
    public RepConfigBase getRepConfig(RepRuntime repRuntime) {
        if (repRuntime instanceof AvroRepRuntimeImpl) {
            AvroRepRuntimeImpl avroRepRuntime = (AvroRepRuntimeImpl) repRuntime;
            // Copies the namespace, the raw-serialization flag (as "serialized without schema")
            // and the skip byte count straight from the runtime. No values are checked or
            // defaulted here.
            return AvroRepConfig.newBuilder()
                    .setAvroNamespace(avroRepRuntime.getAvroNamespace())
                    .setSerializedWithoutSchema(avroRepRuntime.isAvroSerializeRaw())
                    .setNumberOfBytesToSkip(avroRepRuntime.getSkip())
                    .build();
        }
        // A null result means this provider does not handle the given runtime.
        return null;
    }

    @Override
    public String getReaderFactoryClassName(RepRuntime repRuntime) {
        if (repRuntime instanceof AvroRepRuntimeImpl) {
            return AVRO_SAX_READER_FACTORY_CLASS_NAME;
        }
        return null;
    }

    @Override
    public String getWriterFactoryClassName(RepRuntime repRuntime) {
        if (repRuntime instanceof AvroRepRuntimeImpl) {
            return AVRO_SAX_WRITER_FACTORY_CLASS_NAME;
        }
        return null;
    }

}
