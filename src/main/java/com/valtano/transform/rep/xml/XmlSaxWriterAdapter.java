/*
 * Routes SAX events for XML output through a writer chain that is rebuilt whenever a byte or
 * character target is set. Each setter builds a new XmlSaxWriter on that target with the shared
 * XmlConfiguration, optionally wraps it in a pretty-printing layer and then a map-grouping layer,
 * and passes the result to the base class. Until a real target is set, the constructor's
 * NullOutputStream receives the output. Ending the document closes every target recorded in the
 * two stream fields.
 */
package com.valtano.transform.rep.xml;

import com.valtano.transform.rep.SaxWriterAdapterBase;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.func.IoRuntime;
import com.valtano.util.NullOutputStream;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

import org.talend.transform.io.SaxWriter;
import org.talend.transform.io.xml.XmlConfiguration;
import org.talend.transform.io.xml.XmlSaxCommonWriter;
import org.talend.transform.io.xml.XmlSaxGroupMapWriter;
import org.talend.transform.io.xml.XmlSaxPrettyWriter;
import org.talend.transform.io.xml.XmlSaxWriter;
import org.xml.sax.SAXException;

public class XmlSaxWriterAdapter extends SaxWriterAdapterBase<SaxWriter> {

    private final XmlConfiguration _config;
    private final boolean          _prettyPrint;
    private final int              _indentCount;
    private final boolean          _omitXmlDeclaration;
    private final boolean          _suppressNamespaces;
    private Writer                 _charStream;
    private OutputStream           _byteStream;

    public XmlSaxWriterAdapter(ExecutionStatusInternal results, MapExecutionContextInternal mapEc, IoRuntime ioRuntime,
            XmlConfiguration config, boolean prettyPrint, int indentCount, boolean omitXmlDeclaration,
            boolean suppressNamespaces) {
        // The base class starts with a null writer; setOutputByteStream below installs the first
        // real one.
        super(null, results, mapEc, ioRuntime);
        _config = config;
        _prettyPrint = prettyPrint;
        _indentCount = indentCount;
        _omitXmlDeclaration = omitXmlDeclaration;
        _suppressNamespaces = suppressNamespaces;
        // Events sent before any target is set are written to a discard stream, so a writer always
        // exists.
        setOutputByteStream(new NullOutputStream());
    }

    @Override
    public void setOutputByteStream(OutputStream outputStream) {
        _byteStream = outputStream;
        // Only _byteStream is replaced here, so any writer stored earlier in _charStream stays
        // recorded and is still closed by endDocument.
        setSaxWriter(createSaxWriter(outputStream));
    }

    @Override
    public OutputStream getOutputByteStream() {
        return _byteStream;
    }

    @Override
    public void setOutputCharStream(Writer writer) {
        _charStream = writer;
        // _byteStream keeps its old value, which is at least the constructor's NullOutputStream,
        // so endDocument closes that stream as well as this writer.
        setSaxWriter(createSaxWriter(writer));
    }

    @Override
    public Writer getOutputCharStream() {
        return _charStream;
    }

    private SaxWriter createSaxWriter(Writer w) {
        XmlSaxWriter saxWriter = new XmlSaxWriter(w, _config);
        return decorate(saxWriter);
    }

    private SaxWriter createSaxWriter(OutputStream os) {
        XmlSaxWriter saxWriter = new XmlSaxWriter(os, _config);
        return decorate(saxWriter);
    }

    private SaxWriter decorate(XmlSaxWriter saxWriter) {
        Object o = saxWriter;
        // The pretty layer wraps the base writer and the group-map layer wraps whatever came
        // before. An indent count alone never adds the pretty layer: one of the three flags must
        // be true.
        if (_prettyPrint || _omitXmlDeclaration || _suppressNamespaces) {
            o = new XmlSaxPrettyWriter((XmlSaxCommonWriter) o, _prettyPrint, _indentCount, _omitXmlDeclaration,
                    _suppressNamespaces);
        }
        if (_config.isOutputOmitMapEntryKeyValue()) {
            o = new XmlSaxGroupMapWriter((XmlSaxCommonWriter) o, _config.getGroupMapPaths());
        }

        return (SaxWriter) o;
    }

    @Override
    public void endDocument() throws SAXException {
        super.endDocument();
        try {
            // Both targets are closed when non-null, character stream first; an IOException from
            // the first skips closing the second.
            if (_charStream != null) {
                _charStream.close();
            }
            if (_byteStream != null) {
                _byteStream.close();
            }
        } catch (IOException e) {
            // Wrapping keeps the SAXException-only signature of endDocument.
            throw new SAXException(e);
        }
    }

}
