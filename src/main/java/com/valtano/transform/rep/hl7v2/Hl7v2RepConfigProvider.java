/*
 * Builds the HL7 v2 configuration from an HL7 v2 runtime and names the SAX reader and writer
 * factory classes for that format. Each method is guarded by instanceof and yields null for any
 * other runtime or a null argument, so this provider answers only for its own runtime type.
 */
package com.valtano.transform.rep.hl7v2;

import com.valtano.transform.rep.config.RepConfigProvider;
import com.valtano.transform.runtime.rep.Hl7v2RepRuntimeImpl;
import com.valtano.transform.runtime.rep.RepRuntime;

import org.talend.transform.io.config.Hl7V2RepConfig;
import org.talend.transform.io.config.RepConfigBase;
import org.talend.transform.io.hl7v2.Hl7v2SaxReaderFactory;
import org.talend.transform.io.hl7v2.Hl7v2SaxWriterFactory;

public class Hl7v2RepConfigProvider implements RepConfigProvider {

    public static final String HL7V2_SAX_READER_FACTORY_CLASS_NAME = Hl7v2SaxReaderFactory.class.getName();
    public static final String HL7V2_SAX_WRITER_FACTORY_CLASS_NAME = Hl7v2SaxWriterFactory.class.getName();

    @Override
    public RepConfigBase getRepConfig(RepRuntime repRuntime) {
        if (repRuntime instanceof Hl7v2RepRuntimeImpl) {
            Hl7v2RepRuntimeImpl hl7repRuntime = (Hl7v2RepRuntimeImpl) repRuntime;
            // The reorder flag, the four delimiters and the escape character are read from the
            // runtime one to one, and no default or check is applied here, so the builder receives
            // exactly what the runtime returns.
            return Hl7V2RepConfig.newBuilder().setReorderOutOfOrderSegments(hl7repRuntime.isReorderSegments())
                    .setFieldDelimiter(hl7repRuntime.getFieldDelim())
                    .setComponentDelimiter(hl7repRuntime.getComponentDelim())
                    .setSubcomponentDelimiter(hl7repRuntime.getSubComponentDelim())
                    .setRepetitionDelimiter(hl7repRuntime.getRepetitionDelim())
                    .setEscapeChar(hl7repRuntime.getEscapeChar()).build();
        }
        return null;
    }

    @Override
    public String getReaderFactoryClassName(RepRuntime repRuntime) {
        if (repRuntime instanceof Hl7v2RepRuntimeImpl) {
            return HL7V2_SAX_READER_FACTORY_CLASS_NAME;
        }
        return null;
    }

    @Override
    public String getWriterFactoryClassName(RepRuntime repRuntime) {
        if (repRuntime instanceof Hl7v2RepRuntimeImpl) {
            return HL7V2_SAX_WRITER_FACTORY_CLASS_NAME;
        }
        return null;
    }

}
