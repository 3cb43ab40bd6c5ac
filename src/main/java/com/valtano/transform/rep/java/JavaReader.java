package com.valtano.transform.rep.java;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.XmlFriendlyReplacer;
import com.thoughtworks.xstream.io.xml.XppDriver;
import com.thoughtworks.xstream.mapper.CannotResolveClassException;
import com.valtano.transform.rep.Messages;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.SourceResultDescriber;
import com.valtano.transform.runtime.StatusItemInternal;
import com.valtano.transform.runtime.func.IoRuntime;
import com.valtano.transform.runtime.rep.JavaRepRuntimeImpl;
import com.valtano.transform.struct.StructNode;
import com.valtano.util.AbstractXmlReader;
import com.valtano.util.Util;
import com.valtano.util.XmlUtils;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.transform.io.ObjectSource;
import org.talend.transform.runtime.api.JavaObjectSource;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class JavaReader extends AbstractXmlReader
{
    private static final Logger _log = LoggerFactory.getLogger(JavaReader.class);

    // We use the root elem so we get all the namespaces
    // that were used when this was created
    protected RuntimeElemNode _rootElem;

    protected StructNode _structNode;

    protected JavaRepRuntimeImpl _repNode;

    protected IoRuntime _ioRuntime;

    protected ExecutionStatusInternal _results;

    protected XStream _xs;

    protected MapExecutionContextInternal _ec;

    public JavaReader(JavaRepRuntimeImpl repNode, IoRuntime ioRuntime, MapExecutionContextInternal ec,
        RuntimeElemNode rootElem) {
        _ioRuntime = ioRuntime;
        _results = ec.getExecutionStatusInternal();
        _repNode = repNode;
        _ec = ec;
        // This gets us the namespaces used
        _rootElem = rootElem;
        _structNode = rootElem.getStructNode();
        _xs = repNode.getXStream();
    }

    @Override
    public void parse(Source input) throws IOException, SAXException {

        Object javaObject = null;

        if (input instanceof StreamSource && !_ec.getRuntime().isRuntimeOnly()) {

            // At design time, the input source is a serialized Java
            // object - that we need to deserialize and then process
            // with XStream to generate the input

            XStream xsShow = new XStream(new XppDriver());
            xsShow.setMode(XStream.ID_REFERENCES);
            // Besides XStream's standard types, only the types of the package of the class the
            // root elem names may be read
            String rootClass = _rootElem.getName();
            xsShow.allowTypesByWildcard(new String[] { rootClass.substring(0, rootClass.lastIndexOf('.') + 1) + "*" });

            StreamSource streamSource = (StreamSource) input;

            Reader reader = streamSource.getReader();
            if (reader == null) {
                // Use the stream, or else open the system id, and convert into a reader
                String content = Util.getStringFromInputStream(XmlUtils.inputStreamFromInputSource(
                    XmlUtils.inputSourceFromStreamSource(streamSource, null)));
                reader = new StringReader(content);
            }

            try {
                javaObject = xsShow.fromXML(reader);
                // Save it for debugging purposes
                _ec.getExecutionProperties().put("tdm.java.input", javaObject);
            }
            catch (CannotResolveClassException ex) {
                _ec.getExecutionStatusInternal().addItem(64, 1300, ex);
                return;
            }
            catch (Throwable ex) {
                _ec.getExecutionStatusInternal().addItem(64, 1301, ex);
                return;
            }
        }
        else if (input instanceof JavaObjectSource) {

            javaObject = ((JavaObjectSource) input).getObject();

            // Save it for debugging purposes
            _ec.getExecutionProperties().put("tdm.java.input", javaObject);
        }
        else if (input instanceof ObjectSource) {

            javaObject = ((ObjectSource) input).getObject();

            // Save it for debugging purposes
            _ec.getExecutionProperties().put("tdm.java.input", javaObject);
        }
        else {
            // Unsupported source type
            StatusItemInternal si = _ec.getExecutionStatusInternal().addItem(64, 338);
            if (input != null) {
                si.addDescription("Source", input + " ("
                    + SourceResultDescriber.getDescription(input.getClass())+")");
            }
            si.addDescription(Messages.AbstractFileReader_0_A,
                JavaObjectSource.class.getName()+ " ("+SourceResultDescriber.getDescription(JavaObjectSource.class)+")");
            return;
        }

        // Turn that java object into XML and then write out our
        // sax stream

        JavaSaxWriter sw = new JavaSaxWriter(new XmlFriendlyReplacer("_", "_"), _ioRuntime, _ec.getRuntime());

        List list = new ArrayList();
        list.add(javaObject);

        sw.setProperty("http://com.valtano.transform.external.xstream/sax/property/configured-xstream", _xs);
        sw.setProperty("http://com.valtano.transform.external.xstream/sax/property/source-object-list", list);

        sw.setContentHandler(_contentHandler);

        sw.parse((InputSource) null);
    }

}
