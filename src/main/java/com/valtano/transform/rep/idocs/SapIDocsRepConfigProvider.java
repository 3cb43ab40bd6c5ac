/*
 * Maps an IDocs runtime onto the IDocs configuration and supplies the class names of the matching
 * SAX reader and writer factories. All three methods test the runtime with instanceof and return
 * null for anything else, null included.
 */
package com.valtano.transform.rep.idocs;

import com.valtano.transform.rep.config.RepConfigProvider;
import com.valtano.transform.runtime.rep.RepRuntime;
import com.valtano.transform.runtime.rep.SapIDocsRepRuntimeImpl;

import org.talend.transform.io.config.RepConfigBase;
import org.talend.transform.io.config.SapIDocsRepConfig;
import org.talend.transform.io.idocs.SapIDocsSaxReaderFactory;
import org.talend.transform.io.idocs.SapIDocsSaxWriterFactory;

public class SapIDocsRepConfigProvider implements RepConfigProvider {

    public static final String SAPIDOCS_SAX_READER_FACTORY_CLASS_NAME = SapIDocsSaxReaderFactory.class.getName();
    public static final String SAPIDOCS_SAX_WRITER_FACTORY_CLASS_NAME = SapIDocsSaxWriterFactory.class.getName();

    @Override
    public RepConfigBase getRepConfig(RepRuntime repRuntime) {
        if (repRuntime instanceof SapIDocsRepRuntimeImpl) {

            SapIDocsRepRuntimeImpl ri = (SapIDocsRepRuntimeImpl) repRuntime;

            // Copies the three type identifiers cimtyp, idoctyp and mestyp, the encoding and the
            // two trailing-field trim flags straight from the runtime; nothing is validated here,
            // so an empty or missing identifier reaches the builder as the runtime reports it.
            return SapIDocsRepConfig.newBuilder()
                    .setCimtyp(ri.getCimtyp())
                    .setEncoding(ri.getEncoding())
                            .setIdoctyp(ri.getIdoctyp())
                            .setMestyp(ri.getMestyp())
                    .setTrimTrailingEmptyFields(ri.isTrimTrailingEmptyFields())
                    .setTrimTrailingZeroFields(ri.isTrimTrailingZeroFields()).build();
        }

        return null;
    }

    @Override
    public String getReaderFactoryClassName(RepRuntime repRuntime) {
        if (repRuntime instanceof SapIDocsRepRuntimeImpl) {
            return SAPIDOCS_SAX_READER_FACTORY_CLASS_NAME;
        }
        return null;
    }

    @Override
    public String getWriterFactoryClassName(RepRuntime repRuntime) {
        // Same guard as the reader lookup, so for any runtime the reader and writer names are
        // either both given or both null.
        if (repRuntime instanceof SapIDocsRepRuntimeImpl) {
            return SAPIDOCS_SAX_WRITER_FACTORY_CLASS_NAME;
        }
        return null;
    }

}
