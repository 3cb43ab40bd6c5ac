/*
 * Builds the flat-file reader and writer setup from a delimited runtime: the io-layer flat
 * configuration plus the class names of the flat SAX reader and writer factories. The
 * configuration maps a DelimitedRepRuntimeImpl, including positional layouts and delimited output
 * options. Every method returns null when the runtime is of any other type, or null.
 */
package com.valtano.transform.rep.delimited;

import com.valtano.transform.rep.config.RepConfigProvider;
import com.valtano.transform.runtime.rep.DelimitedRepRuntimeImpl;
import com.valtano.transform.runtime.rep.RepRuntime;

import org.talend.transform.io.config.FlatRepConfig;
import org.talend.transform.io.config.NewLineType;
import org.talend.transform.io.config.RepConfigBase;
import org.talend.transform.io.flat.FlatSaxReaderFactory;
import org.talend.transform.io.flat.FlatSaxWriterFactory;

public class FlatRepConfigProvider implements RepConfigProvider {

    public static final String FLAT_SAX_READER_FACTORY_CLASS_NAME = FlatSaxReaderFactory.class.getName();

    public static final String FLAT_SAX_WRITER_FACTORY_CLASS_NAME = FlatSaxWriterFactory.class.getName();

    @Override
    public RepConfigBase getRepConfig(RepRuntime repRuntime) {
        if (repRuntime instanceof DelimitedRepRuntimeImpl) {
            DelimitedRepRuntimeImpl flatRepRuntime = (DelimitedRepRuntimeImpl) repRuntime;
            // Unlike the CSV provider, every value is set unconditionally, so null strings such as
            // the new line or delimiter reach the configuration as they are. getByteOrder() must
            // be non-null for its toString() call. Path names are never used for the delimited
            // output header, because that flag is fixed to false whatever the runtime holds.
            FlatRepConfig builder = FlatRepConfig.newBuilder()
                    .setEncoding(flatRepRuntime.getEncoding())
                    .setBinaryEncodeDecimals(flatRepRuntime.isBinaryEncodeDecimals())
                    .setBinaryPhysicalEncoding(flatRepRuntime.isBinaryPhysicalEncoding())
                    .setByteOrder(flatRepRuntime.getByteOrder().toString())
                    .setIgnoreAmbiguousInitTerms(flatRepRuntime.isIgnoreAmbiguousInitTerms())
                    .setNewLineType(getNewLineType(flatRepRuntime))
                    .setNumRowsSkip(flatRepRuntime.getNumRowsSkip())
                    .setUserSpecifiedNewLine(flatRepRuntime.getNewLine())
                    .setPositional(flatRepRuntime.isPositional())
                    .setTruncatable(flatRepRuntime.isTruncatable())
                    .setOutputAsDelimited(flatRepRuntime.isOutputAsDelimited())
                    .setOutputDelimiter(flatRepRuntime.getDelimiter())
                    .setPadOutputAsDelimited(flatRepRuntime.isPadOutput())
                    .setOutputDelimitedHeader(flatRepRuntime.isOutputDelimitedHeader())
                    .setOutputDelimitedHeaderUsePathNames(false)
                    .setPadOccurs(flatRepRuntime.isPadOccurs());
            // Non-delimited runtimes fall through to a null result below.
            return builder.build();
        }
        return null;
    }

    /**
     * Same ordinal lookup as in the CSV provider: index 0 gives the first NewLineType, and an
     * index outside the enum's range throws ArrayIndexOutOfBoundsException.
     */
    protected NewLineType getNewLineType(DelimitedRepRuntimeImpl flatRepRuntime) {
        int newLineTypeIndex = flatRepRuntime.getNewLineType();
        return NewLineType.values()[newLineTypeIndex];
    }

    @Override
    public String getReaderFactoryClassName(RepRuntime repRuntime) {
        if (repRuntime instanceof DelimitedRepRuntimeImpl) {
            return FLAT_SAX_READER_FACTORY_CLASS_NAME;
        }
        return null;
    }

    @Override
    public String getWriterFactoryClassName(RepRuntime repRuntime) {
        if (repRuntime instanceof DelimitedRepRuntimeImpl) {
            return FLAT_SAX_WRITER_FACTORY_CLASS_NAME;
        }
        return null;
    }

}
