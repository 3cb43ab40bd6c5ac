/*
 * Turns an EDI runtime into the EDI configuration used by the I/O layer and names the SAX reader
 * and writer factory classes for it. Each method first tests the runtime with instanceof and
 * returns null for any other runtime type, or for null, because instanceof is false on null.
 * getRepConfig copies the encoding, the delimiters, the release and decimal characters and the UNA
 * flag into a builder, and converts the runtime's integer type through toEdiType.
 */
package com.valtano.transform.rep.edi;

import com.valtano.transform.rep.config.RepConfigProvider;
import com.valtano.transform.runtime.rep.EdiRepRuntimeImpl;
import com.valtano.transform.runtime.rep.RepRuntime;

import org.talend.transform.io.config.EdiRepConfig;
import org.talend.transform.io.config.EdiType;
import org.talend.transform.io.config.RepConfigBase;
import org.talend.transform.io.edi.EdiSaxReaderFactory;
import org.talend.transform.io.edi.EdiSaxWriterFactory;

public class EdiRepConfigProvider implements RepConfigProvider {

    /**
     * Held as fully qualified names from getName and resolved once when the class loads, so
     * callers receive strings, not Class objects.
     */
    public static final String EDI_SAX_READER_FACTORY_CLASS_NAME = EdiSaxReaderFactory.class.getName();
    public static final String EDI_SAX_WRITER_FACTORY_CLASS_NAME = EdiSaxWriterFactory.class.getName();

    @Override
    public RepConfigBase getRepConfig(RepRuntime repRuntime) {
        if (repRuntime instanceof EdiRepRuntimeImpl) {
            EdiRepRuntimeImpl ediRepRuntime = (EdiRepRuntimeImpl) repRuntime;
            return EdiRepConfig.newBuilder()
                                    .setEncoding(ediRepRuntime.getEncoding())
                .setEdiType(toEdiType(ediRepRuntime.getEdiType()))
                .setEdifactIncludeUna(ediRepRuntime.isEdifactIncludeUna())
                .setSegmentDelimiter(ediRepRuntime.getSegmentDelim())
                .setElementDelimiter(ediRepRuntime.getElemDelim())
                .setSubElementDelimiter(ediRepRuntime.getSubElemDelim())
                .setRepetitionDelimiter(ediRepRuntime.getRepetitionDelim())
                .setReleaseChar(ediRepRuntime.getReleaseChar())
                .setDecimalChar(ediRepRuntime.getDecimalChar())
                .setEdifactIncludeUna(ediRepRuntime.isEdifactIncludeUna()).build();
        }

        return null;
    }

    // Runtime EDI type codes: 1 = EDIFACT, 2 = X12
    private EdiType toEdiType(int ediType) {
        // Any code that matches neither EdiRepNode constant, such as 0, reaches default and throws
        // rather than returning null.
        switch (ediType) {
            case EdiRepNode.EDI_X12:
                return EdiType.X12;
            case EdiRepNode.EDI_EDIFACT:
                return EdiType.EDIFACT;
            default:
                throw new IllegalArgumentException("Unsupported EDI type " + ediType);
        }
    }

    @Override
    public String getReaderFactoryClassName(RepRuntime repRuntime) {
        if (repRuntime instanceof EdiRepRuntimeImpl) {
            return EDI_SAX_READER_FACTORY_CLASS_NAME;
        }
        return null;
    }

    @Override
    public String getWriterFactoryClassName(RepRuntime repRuntime) {
        if (repRuntime instanceof EdiRepRuntimeImpl) {
            return EDI_SAX_WRITER_FACTORY_CLASS_NAME;
        }
        return null;
    }

}
