/*
 * Builds the XML configuration from an XML runtime and names the XML SAX reader and writer factory
 * classes. Each method checks the runtime with instanceof and returns null for other runtimes or
 * null. Only two settings are carried over: the XML declaration flag and, when present, the
 * encoding.
 */
package com.valtano.transform.rep.xml;

import com.valtano.transform.rep.config.RepConfigProvider;
import com.valtano.transform.runtime.rep.RepRuntime;
import com.valtano.transform.runtime.rep.XmlRepRuntimeImpl;

import org.talend.transform.io.config.RepConfigBase;
import org.talend.transform.io.config.XmlRepConfig;
import org.talend.transform.io.xml.XmlSaxReaderFactory;
import org.talend.transform.io.xml.XmlSaxWriterFactory;

public class XmlRepConfigProvider implements RepConfigProvider {

    public static final String XML_SAX_READER_FACTORY_CLASS_NAME = XmlSaxReaderFactory.class.getName();
    public static final String XML_SAX_WRITER_FACTORY_CLASS_NAME = XmlSaxWriterFactory.class.getName();

    @Override
    public RepConfigBase getRepConfig(RepRuntime repRuntime) {
        if (repRuntime instanceof XmlRepRuntimeImpl) {
            XmlRepRuntimeImpl xmlRepRuntime = (XmlRepRuntimeImpl) repRuntime;
            XmlRepConfig.Builder builder = XmlRepConfig.newBuilder()
                    .setOmitXMLDeclaration(xmlRepRuntime.isOmitXMLDeclaration());
            // Encoding is set only when non-null, so a runtime with no encoding leaves the
            // builder's default in place instead of passing null to setEncoding.
            if(xmlRepRuntime.getEncoding() != null) {
               builder.setEncoding(xmlRepRuntime.getEncoding());   
            }
            return builder.build();
        }
        return null;
    }

    @Override
    public String getReaderFactoryClassName(RepRuntime repRuntime) {
        if (repRuntime instanceof XmlRepRuntimeImpl) {
            return XML_SAX_READER_FACTORY_CLASS_NAME;
        }
        return null;
    }

    @Override
    public String getWriterFactoryClassName(RepRuntime repRuntime) {
        if (repRuntime instanceof XmlRepRuntimeImpl) {
            return XML_SAX_WRITER_FACTORY_CLASS_NAME;
        }
        return null;
    }

}
