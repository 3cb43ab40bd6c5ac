/*
 * Builds the COBOL reader and writer setup from a COBOL runtime: the io-layer COBOL configuration
 * plus the class names of the COBOL SAX reader and writer factories. Each method acts only when
 * the runtime is a CobolRepRuntimeImpl and otherwise returns null, including for a null runtime.
 */
package com.valtano.transform.rep.cobol;

import com.valtano.transform.rep.config.RepConfigProvider;
import com.valtano.transform.runtime.rep.CobolRepRuntimeImpl;
import com.valtano.transform.runtime.rep.RepRuntime;

import org.talend.transform.io.cobol.CobolSaxReaderFactory;
import org.talend.transform.io.cobol.CobolSaxWriterFactory;
import org.talend.transform.io.config.CobolRepConfig;
import org.talend.transform.io.config.RepConfigBase;

public class CobolRepConfigProvider implements RepConfigProvider {

    public static final String COBOL_SAX_READER_FACTORY_CLASS_NAME = CobolSaxReaderFactory.class.getName();

    public static final String COBOL_SAX_WRITER_FACTORY_CLASS_NAME = CobolSaxWriterFactory.class.getName();

    @Override
    public RepConfigBase getRepConfig(RepRuntime repRuntime) {
        if (repRuntime instanceof CobolRepRuntimeImpl) {
            CobolRepRuntimeImpl cobolRepRuntime = (CobolRepRuntimeImpl) repRuntime;
            // Every runtime setting is copied in one chain with no presence checks, so null
            // encodings or formats pass through unchanged. getByteOrder() must be non-null,
            // because its toString() result is stored and a null byte order throws
            // NullPointerException. The five decimal flags decide how padding and unexpected
            // characters in packed, zoned and display decimals are tolerated.
            return CobolRepConfig.newBuilder()
                    .setEncoding(cobolRepRuntime.getEncoding())
                    .setByteOrder(cobolRepRuntime.getByteOrder().toString())
                    .setLargeOccursErrorThreshold(cobolRepRuntime.getLargeOccursErrorThreshold())
                    .setPadDecimalsOnReadWithLeadingZeroes(cobolRepRuntime.isPadDecimalsOnReadWithLeadingZeroes())
                    .setAllowSpacesForPackedDecimals(cobolRepRuntime.isAllowSpacesForPackedDecimals())
                    .setAllowAnyCharForDisplayDecimals(cobolRepRuntime.isAllowAnyCharForDisplayDecimals())
                    .setAllowAnyCharForZonedDecimals(cobolRepRuntime.isAllowAnyCharForZonedDecimals())
                    .setAllowAnyCharForPackedDecimals(cobolRepRuntime.isAllowAnyCharForPackedDecimals())
                    .setInputVariableBlockedFormat(cobolRepRuntime.getInputVariableBlockedFormat())
                    .build();
        }
        // Non-COBOL runtimes get null, not an empty configuration.
        return null;
    }

    @Override
    public String getReaderFactoryClassName(RepRuntime repRuntime) {
        if (repRuntime instanceof CobolRepRuntimeImpl) {
            return COBOL_SAX_READER_FACTORY_CLASS_NAME;
        }
        return null;
    }

    @Override
    public String getWriterFactoryClassName(RepRuntime repRuntime) {
        if (repRuntime instanceof CobolRepRuntimeImpl) {
            return COBOL_SAX_WRITER_FACTORY_CLASS_NAME;
        }
        return null;
    }

}
