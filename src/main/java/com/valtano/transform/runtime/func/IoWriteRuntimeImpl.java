package com.valtano.transform.runtime.func;

import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.runtime.IoRuntimeExecutionContext;
import com.valtano.transform.runtime.IoStreamRuntimeExecutionContext;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.MapOrStructRuntimeInternal;
import com.valtano.transform.runtime.MapOutputContentHandler;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.StatusItemImpl;
import com.valtano.transform.runtime.rep.RepRuntime;
import com.valtano.util.SaxToDomHandler;
import com.valtano.util.Serializer;
import com.valtano.util.StringUtils;
import com.valtano.util.TeeOutputStream;
import com.valtano.util.TeeWriter;
import com.valtano.util.Util;
import com.valtano.util.XmlUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;

import javax.xml.transform.Result;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.eclipse.osgi.util.NLS;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.transform.io.ObjectResult;
import org.talend.transform.runtime.api.JavaObjectResult;
import org.w3c.dom.Document;
import org.xml.sax.ContentHandler;

/**
 * IO Writer implementation which is associated with an element.
 */
public class IoWriteRuntimeImpl extends IoRuntimeImpl implements IoWriteRuntime {
    private static final Logger _log = LoggerFactory.getLogger(IoWriteRuntimeImpl.class);

    private String _mapElemName;

    private boolean _useExecutionContextResult;

    protected RuntimeElemNode _elemNode;

    private boolean _append = false;

    @Override
    public void setExpr(ExprNode node) {
        if (node != null) {
            // The enclosing node's text becomes the element name used in status items; with a null
            // node it stays null and toString shows "<root>".
            _mapElemName = node.getEnclosingNode().toString();

            // If we are at the root, it can override the execution context
            // result parameter
            if (node.getEnclosingNode().isRoot()) {
                // This only ever turns the flag on; a non-root node leaves whatever value was set
                // before.
                setUseExecutionContextResult(true);
            }
        }
    }

    @Override
    public String getMapElemName() {
        return _mapElemName;
    }

    @Override
    public void setElemNode(RuntimeElemNode elem) {
        _elemNode = elem;
    }

    @Override
    public RuntimeElemNode getElemNode() {
        return _elemNode;
    }

    @Override
    public void setAppend(boolean value) {
        _append = value;
    }

    @Override
    public boolean isAppend() {
        return _append;
    }

    @Override
    public boolean isUseExecutionContextResult() {
        return _useExecutionContextResult;
    }

    @Override
    public void setUseExecutionContextResult(boolean useExecutionContextResult) {
        this._useExecutionContextResult = useExecutionContextResult;
    }

    @Override
    public String getDocumentSystemIdSubclass(MapExecutionContextInternal ec, String url) {
        // If there is an execution context result, and it's a stream, then use
        // that, it was set by the transformer.
        Result ecResult = ec.getResultForIoRuntime(this);
        // A stream result from the execution context wins even when its system ID is null, and the
        // url argument is then ignored.
        if (ecResult instanceof StreamResult) {
            return ((StreamResult) ecResult).getSystemId();
        }

        if (StringUtils.isEmpty(url)) {
            // By default, the systemId is the canonical location of the
            // file
            return this.getUrlResolved();
        }
        // Otherwise use the systemId specifed in the URL
        return url;
    }

    /**
     * Text output sets both the writer and the stream. The writer wraps the same stream, so bytes
     * must go through only one of them. A null encoding means the platform default charset.
     */
    protected void setupStreamResult(RepRuntime repRuntime, StreamResult sr, OutputStream os)
            throws UnsupportedEncodingException {

        // Output stream is only set up for binary output
        if (repRuntime.isUseBinaryStream()) {
            sr.setOutputStream(os);
        } else {
            OutputStreamWriter osw;
            if (repRuntime.getEncoding() != null) {
                osw = new OutputStreamWriter(os, repRuntime.getEncoding());
            } else {
                osw = new OutputStreamWriter(os);
            }
            sr.setWriter(osw);
            sr.setOutputStream(os);
        }

    }

    /**
     * Figure out the appropriate result/output stream this write points at. There are four possible
     * results. In rough order of priority:
     * <ol>
     * <li>Result specified by the IoRuntime object (this). This is set assuming that this is a
     * Write IO for an element. The map writer handles this differently.
     * <li>Result passed into the TransformerExecutionContext in the setResult() method. This
     * applies only to XML map results, and only when the IO write is associated with the root
     * element or there is no URL associated with the write.
     * <li>URL associated with the write element (URL or document field, that's supported in this
     * method). Very similar to 1, above.
     * <li>If none of the above are true, use the result specified by the representation runtime
     * object (binary result, e.g.).
     * </ol>
     */

    protected Result selectWriter(MapExecutionContextInternal ec, MapOrStructRuntimeInternal mapRuntime, String url) {
        // This could be a file
        Result result = null;
        String effectiveUrl = null;
        IoRuntimeExecutionContext ioEc = ec.getIoRuntimeExecutionContext(this);

        try {
            RepRuntime repRuntime = getRepRuntime(mapRuntime);

            Result ecIoResult = ec.getResultForIoRuntime(this);

            // The system ID is resolved before any result is picked, so a URL or context stream ID
            // takes precedence over the chosen result's own ID.
            effectiveUrl = getDocumentSystemId(ec, url);

            // If there's an execution context result associated with this
            // element,
            // this always takes precendence over anything else
            if (ecIoResult != null) {
                // Only a per-element result is recorded back into the IO context; results picked
                // in later steps are not.
                ioEc.setElemResult(ecIoResult);
                result = ecIoResult;
            }

            // If it's unspecified, and it's the root element, then the
            // result may have been specified by setResult()
            if (result == null && ec.getResult() != null && _useExecutionContextResult) {
                // This applies only when setExpr saw a root node or the flag was set directly.
                result = ec.getResult();
            }

            // If it's unspecified, and it's the root element, the result
            // may have been specified as a JavaResult or ObjectResult, use it
            if (result == null && ec.getResult() != null
                    && (ec.getResult() instanceof JavaObjectResult || (ec.getResult() instanceof ObjectResult))) {
                // Java and object results are taken even when the execution-context flag is off.
                result = ec.getResult();
            }

            if (result == null) {
                // It's unspecified, use the result specified for the
                // representation runtime
                result = repRuntime.getPreferredResult(ec);
            }

            // The system ID should always be set from the result
            if (effectiveUrl == null) {
                // This is reached only when neither the context stream nor the URL gave a system
                // ID.
                effectiveUrl = result.getSystemId();
            }

            // DOM, SAX and other non-stream results need no stream set up, so URL opening is
            // skipped.
            if (!(result instanceof StreamResult)) {
                // Non-stream result (DOM, SAX), result already selected
                return result;
            }

            StreamResult sr = ((StreamResult) result);

            // If result is already set thru the executiontime context
            // with an output stream (used for DTD declaration), use it
            if (ioEc != null && ioEc instanceof IoStreamRuntimeExecutionContext
                    && ((IoStreamRuntimeExecutionContext) ioEc).getOutputStream() != null) {
                // A stream already held by the IO context replaces the URL, which is then never
                // opened. finishContentHandler closes this stream.
                IoStreamRuntimeExecutionContext sioEc = (IoStreamRuntimeExecutionContext) ioEc;
                setupStreamResult(repRuntime, sr, sioEc.getOutputStream());
                return sr;
            }

            if (sr.getWriter() != null) {
                // This is improbable, we either have a url or a stream
                // result
            }

            // Only spaces are escaped. Any other character that URI rejects throws, and the catch
            // below reports it with the URL.
            if (effectiveUrl != null) {
                // Make sure spaces are escaped
                URI uri = new URI(effectiveUrl.replace(" ", "%20"));

                OutputStream os;
                // If the URI scheme is explicitly file:, it is a file.
                // Otherwise if it is a known URL scheme (known by java.net)
                // then it is a URL
                // otherwise it is a file.
                if (!"file".equalsIgnoreCase(uri.getScheme()) && isValidURL(uri)) {
                    // Any scheme other than file: that java.net has a handler for is written
                    // through a URLConnection; _append does not apply here.
                    URL netUrl = uri.toURL();
                    final URLConnection urlConn = netUrl.openConnection();
                    urlConn.setDoOutput(true);
                    os = new BufferedOutputStream(new FilterOutputStream(urlConn.getOutputStream()) {
                        public void close() throws IOException {
                            super.close();
                            // The request is sent (and a refusal thrown) when the response is read
                            urlConn.getInputStream().close();
                        }
                    });
                } else {

                    File file;
                    if ("file".equalsIgnoreCase(uri.getScheme())) {
                        file = new File(uri);
                    } else {
                        // A scheme-less or unrecognised location is used as a plain file path
                        // exactly as given, without the %20 escaping.
                        file = new File(effectiveUrl);
                    }
                    // TODO: Can we detect write permission problems?
                    os = new BufferedOutputStream(new FileOutputStream(file, _append));
                }
                // _append only affects the file branch above; for URL output it has no effect.
                try {
                    setupStreamResult(repRuntime, sr, os);
                } catch (UnsupportedEncodingException e) {
                    if ("file".equalsIgnoreCase(uri.getScheme()) || !isValidURL(uri)) {
                        try {
                            os.close();
                        } catch (IOException ce) {
                            e.addSuppressed(ce);
                        }
                    }
                    throw e;
                }
                return sr;

            } else {
                // The result is turned into either a stream or a writer
                // and propagated back to the process status result (if there
                // was one)
                if (!(repRuntime.isUseBinaryStream())) {
                    // Higher performance
                    sr.setWriter(XmlUtils.writerFromStreamResult(sr));
                    // With no URL, the result's own writer or stream is used as the target.
                    return result;
                } else {
                    // There is no binary stream available, use default binary
                    if (sr.getWriter() == null) {
                        sr.setOutputStream(XmlUtils.outputStreamFromStreamResult(sr));
                        return result;
                    }

                    // A binary representation cannot use a result that already carries only a
                    // writer, so this is reported and no result is returned.
                    StatusItemImpl re = ec.getExecutionStatusInternal().addItem(64, 334);
                    re.addNode(102, NodeTypeNumbers.MAP, mapRuntime.getName(), NodeTypeNumbers.MAP_ELEM, _mapElemName);
                    return null;
                }
            }

        } catch (Exception e) {
            // Every failure path returns null, and the caller then leaves the serializer without a
            // result.
            StatusItemImpl re = (StatusItemImpl) ec.getExecutionStatusInternal().addItem(64, 309, e);
            if (effectiveUrl != null) {
                re.setText(NLS.bind(com.valtano.transform.runtime.Messages.IoWriteRuntimeImpl_URL, effectiveUrl));
            }
            re.addNode(102, NodeTypeNumbers.MAP, mapRuntime.getName(), NodeTypeNumbers.MAP_ELEM, _mapElemName);
        }
        return null;
    }

    private boolean isValidURL(URI uri) {
        try {
            // A scheme-less URI is treated as a file path. toURL throws MalformedURLException when
            // java.net has no handler for the scheme.
            if (uri.getScheme() == null) {
                return false;
            }
            uri.toURL();
            return true;
        } catch (MalformedURLException e) {
            return false;
        }
    }

    public static void setupOutputStreamRecording(MapExecutionContextInternal ec, StreamResult sr) {

        final StreamSource ss = new StreamSource();

        // The writer takes priority, so with text output, where both writer and stream are set,
        // only the characters are recorded.
        if (sr.getWriter() != null) {
            final StringWriter sw = new StringWriter();
            TeeWriter fw = new TeeWriter(sr.getWriter(), sw) {
                @Override
                public void close() throws IOException {
                    super.close();
                    // The recorded source is filled in only on close, so ec holds an empty
                    // StreamSource until the output is closed.
                    ss.setReader(new StringReader(sw.toString()));
                }
            };
            sr.setWriter(fw);
        } else if (sr.getOutputStream() != null) {

            final ByteArrayOutputStream bos = new ByteArrayOutputStream();

            TeeOutputStream fos = new TeeOutputStream(sr.getOutputStream(), bos) {
                @Override
                public void close() throws IOException {
                    super.close();
                    ss.setInputStream(new ByteArrayInputStream(bos.toByteArray()));
                }
            };
            sr.setOutputStream(fos);
        }

        else {
            Util.impossible("Need to have a StreamResult with something in it");
        }

        // This is registered before any output is written; readers must wait for the close above.
        ec.setRecordedOutputStream(ss);

    }

    /**
     * Creates a DOM Transformer or SAX Handler for the map, based on what kind of result is
     * specified. If the result is DOM or SAX, just creates a handler. Otherwise creates a DOM
     * Transformer.
     * <p>
     * If there is no result specified, it uses the ultimate default DS of the top element in the
     * map/struct.
     * <p>
     * The DOM transformer or SAX handler has the appropriate output properties set into them, .i.e.
     * encoding, output indent, etc.
     */
    @Override
    public ContentHandler createContentHandler(MapExecutionContextInternal ec, MapOrStructRuntimeInternal mapRuntime,
            MapOutputContentHandler moCh, int ioExprInt, String url) {
        _mapRuntime = mapRuntime;

        ContentHandler ch = null;
        Result result = null;

        // If we didn't get a result passed to the transformer, use the
        // preferred result of the representation runtime
        // For translation tests, set it to null so nothing happens
        if ((ec.getResult() == null) && (ec.getTestContext() == null)) {
            RepRuntime rr = getRepRuntime(mapRuntime);
            // Storing the preferred result makes later calls on the same context see a result, so
            // this default applies only once. With a test context the result stays null.
            ec.setResult(rr.getPreferredResult(ec));
        }

        // Look for specific kinds of results.
        if (ec.getResult() instanceof DOMResult) {
            DOMResult dr = (DOMResult) ec.getResult();

            Document doc = (Document) dr.getNode();
            // An empty DOMResult gets a new document, so the caller can read the tree back from
            // the same result.
            if (doc == null) {
                doc = XmlUtils.getDocument();
                dr.setNode(doc);
            }

            ch = new SaxToDomHandler(doc);

        } else if (ec.getRuntime().getDom4jHelper().isDom4jResult(ec.getResult())) {
            ch = ec.getRuntime().getDom4jHelper().setupContentHandler(ec.getResult());
        } else if (ec.getResult() instanceof SAXResult) {
            // Pick up the content handler directly from the SAX result
            ch = ((SAXResult) ec.getResult()).getHandler();

        } else {
            // This branch assumes the rep runtime returns a Serializer, since the result is set on
            // it through that cast.
            ch = (ContentHandler) getRepRuntime(mapRuntime).getWriter(ec.getOutputProperties(), ec, this,
                    _elemNode);
            if (ch != null) {
                result = selectWriter(ec, mapRuntime, url);
                if (result != null) {
                    // In the special case of a stream result, we allow
                    // output recording. To do this we put an
                    // OutputStream or Writer that "tees" the output to
                    // another stream or writer so we have the whole results
                    // available for debugging even in streaming mode.

                    // Unfortunately a general mechanism is required here.
                    if (result instanceof StreamResult && ec.isRecordOutputStream()) {
                        // Recording must wrap the writer or stream before setResult hands it to
                        // the serializer, or the tee would be bypassed.
                        setupOutputStreamRecording(ec, (StreamResult) result);
                    }

                    ((Serializer) ch).setResult(result);
                }
            }
        }

        if (ch == null) {
            return null;
        }

        getRepRuntime(mapRuntime).initializeContentHandler(ec, ch, this);

        // For performance reasons, we pair the creation of the DOM
        // transformer with the selection of the writer
        if (result instanceof StreamResult) {
            // Only stream results are pushed. finishContentHandler pops only when the top entry is
            // a StreamResult, and the two must stay paired.
            pushStreamResult(ec, (StreamResult) result);
        }

        return ch;
    }

    protected void pushStreamResult(MapExecutionContextInternal ec, StreamResult sr) {
        ec.pushCurrentStreamResult(sr);
    }

    protected StreamResult popStreamResult(MapExecutionContextInternal ec) {
        return ec.popCurrentStreamResult();
    }

    /**
     * This is called to finish the output process, which can actually be time consuming if the
     * transformer is used because it's buffering all the output.
     */
    @Override
    public void finishContentHandler(MapExecutionContextInternal ec, MapOrStructRuntimeInternal mapRuntime,
            ContentHandler ch) {

        try {
            StreamResult sr = null;
            // The type check avoids popping a result that belongs to another writer when this one
            // pushed nothing.
            if (ec.peekCurrentStreamResult() instanceof StreamResult) {
                sr = popStreamResult(ec);
            }
            IoRuntimeExecutionContext ioEc = ec.getIoRuntimeExecutionContext(this);

            if (ioEc != null && ioEc instanceof IoStreamRuntimeExecutionContext
                    && ((IoStreamRuntimeExecutionContext) ioEc).getOutputStream() != null) {
                IoStreamRuntimeExecutionContext sioEc = (IoStreamRuntimeExecutionContext) ioEc;
                // A stream supplied by the IO context is closed here, separately from the popped
                // result.
                sioEc.getOutputStream().close();
            }

            if (sr != null) {
                // In the case where we are recording the output, the
                // Writer
                // or OutputStream will be closed, rather than the
                // original
                // closing both will
                XmlUtils.close(sr);
            }
        } catch (IOException e) {
            StatusItemImpl re = (StatusItemImpl) ec.getExecutionStatusInternal().addItem(64, 311, e);
            re.addNode(102, NodeTypeNumbers.MAP, mapRuntime.getName(), NodeTypeNumbers.MAP_ELEM, _mapElemName);
        }
    }

    public RepRuntime getRepRuntime(@SuppressWarnings("unused") MapOrStructRuntimeInternal mapRuntime) {
        // The argument is ignored; every map gets the same rep runtime.
        return _repRuntime;
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            Util.impossible(e);
            return null; // unreachable
        }
    }

    @Override
    public String toString() {
        String url = getUrlResolved();
        // A null URL means output goes to the result supplied for the map or struct.
        return "IO Writer: Map Element: " + (_mapElemName != null ? _mapElemName : "<root>") + ' '
                + super.toString() + " URL: " + (url != null ? url : "<map/struct result>");
    }
}
