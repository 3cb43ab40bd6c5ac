/*
 * Accepts a JavaObjectResult, ObjectResult or StreamResult and hands its content to
 * setOutputCharStream. Any other Result type, or one whose content is neither a Writer nor an
 * OutputStream, is reported through Util.impossible.
 */
package com.valtano.transform.rep.xml;

import com.valtano.util.Util;
import com.valtano.util.XMLWriter;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

import javax.xml.transform.Result;
import javax.xml.transform.stream.StreamResult;

import org.talend.transform.io.ObjectResult;
import org.talend.transform.runtime.api.JavaObjectResult;

/**
 * XML writer whose result may provide a Writer or an OutputStream; an OutputStream is wrapped
 * in a Writer using the configured encoding.
 */
public class XmlRepWriter extends XMLWriter {
    @Override
    public void setResult(Result result) {
        if (result instanceof JavaObjectResult) {
            final JavaObjectResult javaObjectResult = (JavaObjectResult) result;
            if (javaObjectResult.getObject() instanceof Writer) {
                setOutputCharStream((Writer) javaObjectResult.getObject());
            } else if (javaObjectResult.getObject() instanceof OutputStream) {
                setOutputCharStream(getWriter((OutputStream) javaObjectResult.getObject()));
            } else {
                Util.impossible("JavaObjectResult object must be a Writer");
            }
        } else if (result instanceof ObjectResult) {
            final ObjectResult objectResult = (ObjectResult) result;
            if (objectResult.getObject() instanceof Writer) {
                setOutputCharStream((Writer) objectResult.getObject());
            } else if (objectResult.getObject() instanceof OutputStream) {
                setOutputCharStream(getWriter((OutputStream) objectResult.getObject()));
            } else {
                Util.impossible("ObjectResult object must be a Writer");
            }
        } else if (result instanceof StreamResult) {
            final StreamResult streamResult = (StreamResult) result;
            // When a StreamResult has both a Writer and an OutputStream, the Writer is used and
            // the stream is ignored.
            if (streamResult.getWriter() != null) {
                setOutputCharStream(streamResult.getWriter());
            } else if (streamResult.getOutputStream() != null) {
                setOutputCharStream(getWriter(streamResult.getOutputStream()));
            } else {
                Util.impossible("Only a Writer is supported here");
            }
        } else {
            Util.impossible("Result of type " + result.getClass() + " is not supported");
        }
    }

    /**
     * With no encoding configured, the OutputStreamWriter uses the platform default charset. An
     * encoding name the JVM does not support is reported through Util.impossible, and if that
     * returns, null goes back to setResult.
     */
    private Writer getWriter(OutputStream out) {
        try {
            if (getEncoding() == null) {
                return new OutputStreamWriter(out);
            }
            return new OutputStreamWriter(out, getEncoding());
        } catch (UnsupportedEncodingException e) {
            Util.impossible(e);
            return null;
        }
    }
}
