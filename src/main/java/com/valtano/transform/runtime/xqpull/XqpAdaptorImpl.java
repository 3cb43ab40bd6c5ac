/*
 * Adapts the pull pipeline to the map runtime. compile only records the roots and code generator,
 * or an element to show, in an XqpCompileContext. executeQuery builds the iterator pipeline from
 * that context, parses the input document on a second thread into a SAXEventRecorder, and replays
 * the pipeline's output events into the SAX handler of the execution context's result. storeInput
 * runs the whole query at once, so nothing is kept between storing and executing.
 */
package com.valtano.transform.runtime.xqpull;

import com.valtano.base.BaseNode;
import com.valtano.base.Event;
import com.valtano.base.SAXEventRecorder;
import com.valtano.base.xquery.CompileContext;
import com.valtano.base.xquery.RuntimeAdaptorStorage;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.codegen.CodeGen;
import com.valtano.transform.codegen.CodeGenBaseNode;
import com.valtano.transform.codegen.xqpull.XqpGenerateCallContext;
import com.valtano.transform.codegen.xqpull.XqpRuntimeContext;
import com.valtano.transform.runtime.AbstractAdaptorImpl;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.struct.StructNode;
import com.valtano.util.LoggingContentHandler;
import com.valtano.util.Util;

import javax.xml.transform.sax.SAXResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.transform.runtime.api.MapOrStructRuntime;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.XMLFilterImpl;

public class XqpAdaptorImpl extends AbstractAdaptorImpl
{
    private static final Logger _log = LoggerFactory.getLogger(XqpAdaptorImpl.class);

    public XqpAdaptorImpl(MapOrStructRuntime runtime) {
        super(runtime);
    }

    /**
     * Stores the roots and generator in the context; no pipeline is built until executeQuery.
     */
    public CompileContext compile(MapExecutionContextInternal ec, CodeGen codeGen,
                                  CodeGenBaseNode cgInput, CodeGenBaseNode cgOutput,
                                  boolean optimize) {
        XqpCompileContext cc = (XqpCompileContext) createCompileContext(ec, codeGen, cgInput, cgOutput);

        cc._inputRoot = cgInput;
        cc._outputRoot = cgOutput;
        cc._codeGen = codeGen;


        return cc;
    }

    /**
     * Show-element contexts carry no roots or generator, so executeQuery later builds a bare
     * runtime context and show objects instead.
     */
    public CompileContext compileShowElem(MapExecutionContextInternal ec,
                                          BaseNode showElem,
                                          StructNode structNode) {
        XqpCompileContext cc = (XqpCompileContext) createCompileContext(ec, null, null, null);
        cc._doShowElem = true;
        cc._showElem = showElem;
        return cc;
    }

    /**
     * Only the two roots are used; ec and codeGen are ignored, and compile sets _codeGen
     * afterwards.
     */
    protected CompileContext createCompileContext(MapExecutionContextInternal ec,
                                                  CodeGen codeGen,
                                                  CodeGenBaseNode cgInput, CodeGenBaseNode cgOutput) {
        return new XqpCompileContext(cgInput, cgOutput);
    }

    /**
     * Stores nothing; the query runs here and parses the input itself.
     */
    public RuntimeAdaptorStorage storeInput(MapExecutionContextInternal ec,
                                            CompileContext cc,
                                            RuntimeAdaptorStorage storage) throws Exception {
        executeQuery(ec, cc, storage);
        return storage;
    }

    public void executeQuery(final MapExecutionContextInternal ec,
                             CompileContext cc,
                             RuntimeAdaptorStorage storage)
            throws Exception {

        // The result must be a SAXResult or null; with null, output goes to an XMLFilterImpl that
        // has no handler, so it is dropped.
        SAXResult saxResult = (SAXResult) ec.getAdaptorResult();
        _inputLogger = new LoggingContentHandler("Input");
        LoggingContentHandler lcAfter = new LoggingContentHandler("Output");
        if (saxResult != null) {
            lcAfter.setContentHandler(saxResult.getHandler());
        } else {
            lcAfter.setContentHandler(new XMLFilterImpl());
        }

        XqpCompileContext xcc = (XqpCompileContext) cc;

        CodeGenBaseNode outputRoot = xcc._outputRoot;


        XqpRuntimeContext rcc;
        // An output root takes precedence over the show-element flag.
        if (xcc._outputRoot != null) {
            rcc = (XqpRuntimeContext)
                (xcc._outputRoot).createContext(xcc._codeGen);
        } else if (xcc._doShowElem) {
            rcc = (XqpRuntimeContext) 
                ec.getRuntime().getType(NodeTypeNumbers.CODEGEN_CONTEXT)
                .createNode();
        } else {
            Util.impossible("Unable to create XqpRuntimeContext");
            rcc = null;
        }
        rcc.print_steps = false;
        // Dump or trace mode turns on step printing and the pipeline header below.
        if (rcc._dump || rcc._trace) {
            rcc.print_steps = true;
        }

        // parseDocument below records the input into this reader, shared through rcc.
        rcc._reader = new SAXEventRecorder();
        // Build order: top-level objects, then show objects or preamble plus output tree, then end
        // objects; each step takes and returns the call context.
        XqpGenerateCallContext xgcc = (XqpGenerateCallContext) rcc.createTopLevelObjects();
        if (xcc._doShowElem) {
            xgcc = (XqpGenerateCallContext) 
                rcc.createShowObjects(xgcc, xcc._showElem, null);
        } else {
            callCodeGenGenerate(xcc._codeGen, xcc._codeGen.getPreamble(), null);
            xgcc = (XqpGenerateCallContext) outputRoot.generate(rcc, xgcc);
        }
        xgcc = (XqpGenerateCallContext) rcc.createEndObjects(xgcc);

        if (rcc.print_steps) {
            _log.debug("\nPipeline:             Propagated streams:      Propagated kickers:");
        }
        com.valtano.transform.runtime.xqpull.Iterator code = xgcc.getCode();
        // Checked after generation, so errors reported while generating also stop the run.
        if (ec.getExecutionStatus().getOverallSeverity() >= 4) {
            // Don't run if severe errors were already reported
            return;
        }
        // Setup and the stream count are in place before the parse thread starts and the pipeline
        // is opened.
        code.setup(rcc);
        code.setMaxStreamNumber(rcc._stream_count);

        final XqpRuntimeContext rccFinal = rcc;
        // The input document is parsed on a separate thread while the
        // pipeline output is replayed on this one

        Runnable parseThread = new Runnable() {
            public void run() {
                parseDocument(ec, rccFinal._reader, null);
            }
        };

        // Started before the replay, so input is parsed while output is pulled.
        Thread t = new Thread(parseThread);
        t.start();


        // Events are pulled from getRealCode, while setup, stream count and the final dump use
        // getCode.
        final com.valtano.transform.runtime.xqpull.Iterator it = xgcc.getRealCode();


        // Pull events until the document depth returns to zero, then close
        // the iterator
        final boolean debug = false;
        if (!debug) {

            SAXEventRecorder replay = new SAXEventRecorder() {

                // Net count of COMMIT minus ROLLBACK events seen so far.
                int c = 0;

                protected void setupReplay() {
                    it.open();
                }

                protected Event nextEventForReplay() throws SAXException {
                    try {
                        Event e = it.next();
                        if (e._event == Event.COMMIT) c++;
                        else if (e._event == Event.ROLLBACK) c--;

                        // Example: COMMIT sets c to 1 and is returned, CHARS is returned, and the
                        // matching ROLLBACK drops c to 0, so it is not returned; the iterator is
                        // closed and null is returned. A first event other than COMMIT also ends
                        // the replay at once.
                        if (c != 0) return e;

                        it.close();
                        return null;
                    } catch (Error error) {
                        // Throw the real underlying exception directly
                        Throwable ex = error.getCause();
                        if (ex instanceof SAXException) {
                            throw (SAXException) ex;
                        } else {
                            // Errors with any other cause, or none, propagate unchanged.
                            throw error;
                        }
                    }
                }
            };

            // The pipeline gives the document's content; the result is a document
            lcAfter.startDocument();
            // The replay opens the iterator through setupReplay before the first pull.
            replay.replay(lcAfter);
            lcAfter.endDocument();

        } else {

            it.open();
            int c = 0;

            while (true) {
                Event e = it.next();
                if (e._event == Event.COMMIT) c++;
                else if (e._event == Event.ROLLBACK) c--;
                if (c==0)
                    break;
            }
            it.close();

        }

        // Runs after the replay has closed the iterator.
        code.dump();
    }



}
