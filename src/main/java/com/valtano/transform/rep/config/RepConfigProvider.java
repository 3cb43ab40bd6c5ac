/*
 * Contract for turning a runtime representation into an io-layer configuration and the class names
 * of its SAX reader and writer factories.
 */
package com.valtano.transform.rep.config;

import com.valtano.transform.runtime.rep.RepRuntime;

import org.talend.transform.io.config.RepConfigBase;

public interface RepConfigProvider {

    RepConfigBase getRepConfig(RepRuntime repRuntime);

    String getReaderFactoryClassName(RepRuntime repRuntime);

    String getWriterFactoryClassName(RepRuntime repRuntime);

}
