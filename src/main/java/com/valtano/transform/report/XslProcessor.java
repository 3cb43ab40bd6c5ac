/*
 * Builds a transformer from the factory of a Saxon9AdaptorImpl and runs it over XML strings,
 * returning the output as a string. A single listener registered on the factory turns problems
 * into status items. Its code moves from 2300 to 2301 once compilation finishes, and each
 * processXsl call points it at the caller's status. The static helpers build a throwaway processor
 * per call and throw IOException unless the status is OK.
 */
package com.valtano.transform.report;

import com.valtano.base.AppRuntime;
import com.valtano.base.xquery.XQueryAbstractAdaptor;
import com.valtano.transform.runtime.ExecutionStatusImpl;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.StatusItemInternal;
import com.valtano.transform.runtime.xquery.Saxon9AdaptorImpl;
import com.valtano.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.ErrorListener;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.InputSource;

/**
 * Compiles an XSL stylesheet and applies it to XML, reporting errors to an
 * execution status.
 */
public class XslProcessor
{
    TransformerFactory _tFactory;

    Transformer        _transformer;

    /**
     * One listener serves the whole life of the processor; the constructor and processXsl change
     * its code and status in place.
     */
    LocalErrorListener _errorListener;

    private class LocalErrorListener implements ErrorListener
    {
        ExecutionStatusInternal _status;

        /**
         * This is 2300 while the stylesheet compiles and 2301 afterwards.
         */
        int _errorCode;

        LocalErrorListener(ExecutionStatusInternal status)
        {
            _status = status;
        }

        /**
         * Errors and fatal errors are recorded at severity 64, and the method returns without
         * throwing, leaving any abort to the transformer itself.
         */
        public void error(TransformerException exception)
                                                         throws TransformerException
        {
            addError(64, _errorCode, _status, exception);
        }

        public void fatalError(TransformerException exception)
                                                              throws TransformerException
        {
            addError(64, _errorCode, _status, exception);
        }

        public void warning(TransformerException exception)
                                                           throws TransformerException
        {
            // Warnings are recorded at severity 2.
            addError(2,
                     _errorCode,
                     _status,
                     exception);
        }

        protected void addError(int severity,
                                int code,
                                ExecutionStatusInternal status,
                                TransformerException ex)
        {
            // The cast needs addItem to return a StatusItemInternal; the locator lets the item
            // point at the stylesheet or input position.
            StatusItemInternal si = (StatusItemInternal)status.addItem(severity,
                                                                       code,
                                                                       ex);
            si.setSourceLocator(ex.getLocator());
        }
    }

    /**
     * Static helper; re-parses the XSL on every call, so it is only meant for
     * uses that aren't performance sensitive.
     */
    public static String processXsl(String xsl, File file, AppRuntime runtime)
                                                                              throws ParserConfigurationException,
                                                                              TransformerException,
                                                                              IOException
    {
        return processXsl(xsl, FileUtils.getStringFromFile(file), runtime);
    }

    /**
     * Static helper; re-parses the XSL on every call, so it is only meant for
     * uses that aren't performance sensitive.
     */
    public static String processXsl(String xsl,
                                    String data,
                                    AppRuntime runtime)
                                                       throws ParserConfigurationException,
                                                       TransformerException,
                                                       IOException
    {
        // Compile errors and transform errors land in the same status; a result is returned only
        // if the status is OK at the end, otherwise IOException carries the status text.
        ExecutionStatusInternal status = new ExecutionStatusImpl(runtime);

        XslProcessor xslP = new XslProcessor(xsl, status);
        String result = xslP.processXsl(data, status);
        if (status.isOK())
            return result;
        throw new IOException("Failed: " + status);
    }

    public XslProcessor(URL xslUrl, ExecutionStatusInternal status)
                                                                   throws TransformerConfigurationException,
                                                                   ParserConfigurationException
    {
        // The URL string becomes the source's system id, and relative imports and includes in the
        // stylesheet resolve against it.
        this(new StreamSource(xslUrl.toString()), status);
    }

    public XslProcessor(String xsl, ExecutionStatusInternal status)
                                                                   throws TransformerConfigurationException,
                                                                   ParserConfigurationException
    {
        // A string source has no system id.
        this(new StreamSource(new StringReader(xsl)), status);
    }

    public XslProcessor(StreamSource source, ExecutionStatusInternal status)
                                                                            throws ParserConfigurationException,
                                                                            TransformerConfigurationException
    {
        XQueryAbstractAdaptor adaptor = new Saxon9AdaptorImpl();
        // Errors while compiling the stylesheet get the creation code
        _errorListener = new LocalErrorListener(status);
        // The code is set before the factory exists, so compile problems carry 2300.
        _errorListener._errorCode = 2300;

        _tFactory = adaptor.getTransformerFactory();

        _tFactory.setErrorListener(_errorListener);

        // Sets the attribute named by the adaptor's version-warning key to false on the factory.
        _tFactory.setAttribute(adaptor.getVersionWarningFeatureKey(),
                               Boolean.FALSE);

        // Compile the stylesheet
        _transformer = _tFactory.newTransformer(source);

        // Later errors come from running the transform
        _errorListener._errorCode = 2301;
    }

    /**
     * Exposes the compiled transformer; ReportMapRuntimeImpl sets parameters on it and transforms
     * with its own source and result.
     */
    public Transformer getTransformer()
    {
        return _transformer;
    }

    public String processXsl(File file, ExecutionStatusInternal status)
                                                                       throws TransformerException,
                                                                       IOException
    {
        return processXsl(FileUtils.getStringFromFile(file), status);
    }

    public String processXsl(String xmlSource, ExecutionStatusInternal status)
                                                                              throws TransformerException
    {
        // The XML is parsed from the string, and all output is captured in memory.
        SAXSource saxSource = new SAXSource(new InputSource(new StringReader(xmlSource)));

        // Output string comes from string writer
        StringWriter sWriter = new StringWriter();
        StreamResult result = new StreamResult(sWriter);
        // Pointing the shared listener at this call's status must happen before transform; because
        // the field is shared, calls with different statuses must not overlap.
        _errorListener._status = status;
        // A TransformerException thrown here propagates, and the status may also hold items for
        // it.
        _transformer.transform(saxSource, result);

        return sWriter.toString();
    }
}
