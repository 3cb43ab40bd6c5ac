/*
 * Serves JSON runtimes by handing back the configuration the runtime already holds, rather than
 * assembling one, and by naming the JSON SAX reader and writer factory classes; every method
 * returns null when the runtime is not a JSON runtime.
 */
package com.valtano.transform.rep.json;

import com.valtano.transform.rep.config.RepConfigProvider;
import com.valtano.transform.runtime.rep.JsonRepRuntimeImpl;
import com.valtano.transform.runtime.rep.RepRuntime;

import org.talend.transform.io.config.JsonRepConfig;
import org.talend.transform.io.json.input.JsonSaxReaderFactory;
import org.talend.transform.io.json.output.JsonSaxWriterFactory;

public class JsonRepConfigProvider implements RepConfigProvider {

    public static final String JSON_SAX_READER_FACTORY_CLASS_NAME = JsonSaxReaderFactory.class.getName();
    public static final String JSON_SAX_WRITER_FACTORY_CLASS_NAME = JsonSaxWriterFactory.class.getName();

    /**
     * The return type is narrowed to JsonRepConfig through a covariant override, so callers typed
     * on this class need no cast.
     */
    @Override
    public JsonRepConfig getRepConfig(RepRuntime repRuntime) {
        return repRuntime instanceof JsonRepRuntimeImpl ? ((JsonRepRuntimeImpl) repRuntime).repConfig() : null;
    }

    @Override
    public String getReaderFactoryClassName(RepRuntime repRuntime) {
        if (repRuntime instanceof JsonRepRuntimeImpl) {
            return JSON_SAX_READER_FACTORY_CLASS_NAME;
        }
        return null;
    }

    @Override
    public String getWriterFactoryClassName(RepRuntime repRuntime) {
        if (repRuntime instanceof JsonRepRuntimeImpl) {
            return JSON_SAX_WRITER_FACTORY_CLASS_NAME;
        }
        return null;
    }

}
