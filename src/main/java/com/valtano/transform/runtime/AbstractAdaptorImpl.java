/*
 * Base runtime adaptor that turns code generation nodes into a query string and feeds a source
 * document through a SAX reader into a content handler. generate writes the preamble node, then
 * the input and output nodes, into one buffer, then calls the generateSubclass hook and may strip
 * comments from the result. parseDocument reports problems as items in the execution status rather
 * than throwing. DefaultStorage records SAX events for later replay. Subclasses must supply
 * compile.
 */
package com.valtano.transform.runtime;

import com.valtano.base.SAXEventRecorder;
import com.valtano.base.xquery.CompileContext;
import com.valtano.base.xquery.RuntimeAdaptorStorage;
import com.valtano.transform.codegen.CodeGen;
import com.valtano.transform.codegen.CodeGenBaseNode;
import com.valtano.transform.codegen.CodeGenContext;
import com.valtano.util.AbstractXmlReader;
import com.valtano.util.LoggingContentHandler;
import com.valtano.util.Util;
import com.valtano.util.XmlUtils;

import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.transform.runtime.api.MapOrStructRuntime;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

public abstract class AbstractAdaptorImpl implements RuntimeAdaptor
{
    private static final Logger _log = LoggerFactory.getLogger(AbstractAdaptorImpl.class);

    protected MapOrStructRuntimeInternal _mapRuntime;

    /**
     * When set, parseDocument places this handler between the reader and the target handler,
     * pointing its own output at that target.
     */
    protected LoggingContentHandler _inputLogger;

    public AbstractAdaptorImpl(MapOrStructRuntime mapRuntime)
    {
        // A runtime that is not a MapOrStructRuntimeInternal fails here with a ClassCastException.
        _mapRuntime = (MapOrStructRuntimeInternal) mapRuntime;
    }

    @Override
    public String getRootExpr()
    {
        return "";
    }

    /**
     * Records every SAX event sent to its content handler and plays the same sequence back in
     * emit, so events must be captured before emit is called.
     */
    protected static class DefaultStorage implements RuntimeAdaptorStorage
    {
        protected SAXEventRecorder _recorder = new SAXEventRecorder();

        public DefaultStorage()
        {
        }

        @Override
        public ContentHandler getContentHandler()
        {
            return _recorder;
        }

        public void emit(ContentHandler ch) throws Exception
        {
            _recorder.replay(ch);
        }
    }

    /*
     * Override this for adaptors that need something other than the
     * SAXEventRecorder
     */
    @Override
    public RuntimeAdaptorStorage getStorage(CompileContext cc)
    {
        return new DefaultStorage();
    }

    @Override
    public abstract CompileContext compile(MapExecutionContextInternal ec,
                                           CodeGen codeGen,
                                           CodeGenBaseNode cgInput,
                                           CodeGenBaseNode cgOutput,
                                           boolean optimize);

    /**
     * Builds a fresh context from the node, routes its main output into sb and generates the node
     * there, so each call appends after whatever sb already holds.
     */
    protected void callCodeGenGenerate(CodeGen codeGen,
                                       CodeGenBaseNode cgBase,
                                       StringBuffer sb)
    {
        CodeGenContext context = cgBase.createContext(codeGen);
        context.setMainSb(sb);
        cgBase.generate(context, context.createGenCallContext());
    }

    @Override
    public String generate(MapExecutionContextInternal ec, 
                           CodeGen codeGen,
                           CodeGenBaseNode cgInput,
                           CodeGenBaseNode cgOutput,
                           boolean optimize)
    {
        StringBuffer querySb = new StringBuffer(10000);

        StringBuffer preambleSb = new StringBuffer(2000);

        // The preamble is generated into its own buffer and copied first, so it comes before the
        // input and output code in the query.
        callCodeGenGenerate(codeGen, codeGen.getPreamble(), preambleSb);
        querySb.append(preambleSb);

        if (cgInput != null) {
            CodeGenContext context = cgInput.createContext(codeGen);
            if (cgInput == codeGen.getOutValidateRoot()) {
                context.setOutputValidation(true);
            }
            callCodeGenGenerate(codeGen, cgInput, querySb);
        }

        if (cgOutput != null) {
            callCodeGenGenerate(codeGen, codeGen.getPreamble(), preambleSb);
            callCodeGenGenerate(codeGen, cgOutput, querySb);
        }

        // The hook runs after all node code is in the buffer, so anything a subclass writes lands
        // at the end.
        generateSubclass(querySb, ec, codeGen, cgInput, cgOutput);

        // An overall severity of 4 or more from code generation yields null instead of a query,
        // and the debug log and stripping are skipped.
        if (codeGen.getResults().getOverallSeverity() >= 4) {
            return null;
        }

        String queryString = querySb.toString();

        if (_log.isDebugEnabled()) {
            _log.debug("Query String: \n" + Util.lineNumberString(queryString));
        }

        if (optimize) {
            // Strip XQuery comments and collapse blank lines
            queryString = queryString.replaceAll("(\\(:.*?:\\))", "");
            // One pass over non-overlapping pairs, so three newlines in a row become two, not one.
            queryString = queryString.replaceAll("\n\n", "\n");
        }

        return queryString;
    }

    protected void generateSubclass(StringBuffer sb, 
                                    MapExecutionContextInternal ec,
                                    CodeGen codeGen,
                                    CodeGenBaseNode cgInput,
                                    CodeGenBaseNode cgOutput)
    {
        // default implementation does nothing
    }

    @Override
    public void executeQuery(MapExecutionContextInternal ec, CompileContext cc) throws Exception {
        // Delegates to the three-argument form with null as the last argument.
        executeQuery(ec, cc, null);
    }

    @Override
    public boolean parseDocument(MapExecutionContextInternal ec,
                                 ContentHandler ch,
                                 RuntimeAdaptorStorage storage)
    {
        try {
            XMLReader xmlReader = null;

            // Only a SAXSource carries the XMLReader used below; any other source records a status
            // item and returns false without parsing.
            if (!(ec.getAdaptorSource() instanceof SAXSource)) {
                ec.getExecutionStatusInternal().addItem(64, 302);
                return false;
            }

            SAXSource ss = (SAXSource) ec.getAdaptorSource();
            xmlReader = ss.getXMLReader();

            ContentHandler parseOutput = ch;
            if (_inputLogger != null) {
                _inputLogger.setContentHandler(ch);
                parseOutput = _inputLogger;
            }

            // A MapInputReader receives the storage before parsing starts; other readers never see
            // it.
            if (xmlReader instanceof MapInputReader) {
                ((MapInputReader) xmlReader).setStorage(storage);
            }

            xmlReader.setContentHandler(parseOutput);
            if (xmlReader instanceof AbstractXmlReader) {
                ((AbstractXmlReader) xmlReader).parse(ec.getSource());
            }
            else {
                // Readers other than AbstractXmlReader need an InputSource, so the source is cast
                // to StreamSource; any other source type throws ClassCastException, which the
                // catch below records as item 203.
                xmlReader.parse(XmlUtils.inputSourceFromStreamSource((StreamSource) ec.getSource(), null));
            }
            // Parsing can finish and still leave items in the status; success needs the overall
            // severity to stay below 64.
            if (ec.getExecutionStatus().getOverallSeverity() < 64) {
                return true;
            }
            return false;
        }
        catch (Exception ex) {
            // A prolog error is reported as an empty document
            if (ex instanceof SAXParseException) {
                // The case is matched on the message text, so it depends on the parser's wording
                // of the error.
                if (ex.toString().indexOf("not allowed in prolog") >= 0) {
                    ec.getExecutionStatusInternal().addItem(64, 213);
                    return false;
                }
            }

            // Every other failure, including parse errors that are not about the prolog, is
            // recorded with the exception attached.
            ec.getExecutionStatusInternal().addItem(64, 203, ex);
            return false;
        }
    }

    @Override
    public String valueToString(Object obj)
    {
        if (obj != null) {
            return obj.toString();
        }
        // By convention, we indicate null with the string 'null'
        return "null";
    }

    @Override
    public List sequenceToList(Object obj)
    {
        // Ignores obj and always returns a new, empty list.
        return new ArrayList<Object>();
    }
}
