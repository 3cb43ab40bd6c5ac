/*
 * Supplies the hash map representation: a configuration that carries no settings and the class
 * names of the hash map SAX reader and writer factories, each given only for a map runtime and
 * null for any other runtime or null.
 */
package com.valtano.transform.rep.map;

import com.valtano.transform.rep.config.RepConfigProvider;
import com.valtano.transform.runtime.rep.MapRepRuntimeImpl;
import com.valtano.transform.runtime.rep.RepRuntime;

import org.talend.transform.io.config.MapRepConfig;
import org.talend.transform.io.config.RepConfigBase;
import org.talend.transform.io.hashmap.HashMapSaxReaderFactory;
import org.talend.transform.io.hashmap.HashMapSaxWriterFactory;

public class MapRepConfigProvider implements RepConfigProvider {

    public static final String MAP_SAX_READER_FACTORY_CLASS_NAME = HashMapSaxReaderFactory.class.getName();
    public static final String MAP_SAX_WRITER_FACTORY_CLASS_NAME = HashMapSaxWriterFactory.class.getName();

    @Override
    public RepConfigBase getRepConfig(RepRuntime repRuntime) {
        // The runtime is only type-checked, never read, so every map runtime gets a new
        // configuration built with no setters called, holding the builder's defaults.
        if (repRuntime instanceof MapRepRuntimeImpl) {
            return MapRepConfig.newBuilder().build();
        }

        return null;
    }

    @Override
    public String getReaderFactoryClassName(RepRuntime repRuntime) {
        if (repRuntime instanceof MapRepRuntimeImpl) {
            return MAP_SAX_READER_FACTORY_CLASS_NAME;
        }
        return null;
    }

    @Override
    public String getWriterFactoryClassName(RepRuntime repRuntime) {
        if (repRuntime instanceof MapRepRuntimeImpl) {
            return MAP_SAX_WRITER_FACTORY_CLASS_NAME;
        }
        return null;
    }

}
