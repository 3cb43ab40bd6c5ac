package com.valtano.transform.runtime;

import com.valtano.base.AppRuntime;
import com.valtano.base.AppRuntimeRunnable;
import com.valtano.base.BaseTypeNode;
import com.valtano.base.Environment;
import com.valtano.base.ImportExportContentHandler;
import com.valtano.base.ImportExportObject;
import com.valtano.base.SAXEventRecorder;
import com.valtano.transform.RuntimeEditor;
import com.valtano.transform.doc.DocRefNode;
import com.valtano.transform.map.MapElemNode;
import com.valtano.transform.map.MapNode;
import com.valtano.transform.namespacecontainer.NamespaceContainerNode;
import com.valtano.transform.rep.db.DatabaseExecContext;
import com.valtano.transform.runtime.rep.CsvRepRuntimeImpl;
import com.valtano.transform.runtime.rep.DelimitedRepRuntimeImpl;
import com.valtano.transform.runtime.rep.MapRepRuntimeImpl;
import com.valtano.transform.runtime.rep.RepRuntime;
import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.StructWithMapRuntime;
import com.valtano.transform.testsuite.TestSuiteFilter;
import com.valtano.util.AbstractXmlReader;
import com.valtano.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.eclipse.osgi.util.NLS;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.transform.runtime.api.ExecutionStatus;
import org.talend.transform.runtime.api.MapExecutionContext;
import org.talend.transform.runtime.api.MapRuntime;
import org.talend.transform.runtime.api.RuntimeEngine;
import org.talend.transform.runtime.common.MapExecutionRuntimeContextManager;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Superclass for MapRuntime implementations.
 */
public class MapRuntimeImpl extends MapOrStructRuntimeImpl implements MapRuntimeInternal {

    private static final Logger _log = LoggerFactory.getLogger(MapRuntimeImpl.class);

    protected MapNode _map;

    // When executing, this is the map element that we run
    protected MapElemNode _runMapElem;

    // Name of the map (the getFullIdentifyingPath)
    protected String _mapName;

    public boolean _useStructValidation;

    public boolean _useOutputValidation;

    // If true, we want to terminate execution of the engine
    protected boolean _shutdownRequested;

    protected int _shutdownOptions;

    protected MapRuntime _nextMapRuntime; // the next map, if there is one

    // Runtime of the output struct, if any
    protected StructWithMapRuntime _outputStructRuntime;

    // Accumulates the number of characters processed by this map
    // (in async mode only)
    protected long _charsProcessed;

    protected long _timeExecuted;
    protected long _timeExecutedStart;
    protected int _timeExecutedCount;

    protected int _startupTime;

    // Map to use to process execution status - overrides Runtime status if
    // both this and Runtime are set
    protected MapRuntime _executionStatusMap;

    // Path of the first input sample document
    protected String _sampleDocPath;

    public static ExecutionStatus _testExecutionStatusMapEs;

    public static void resetTest() {
        _testExecutionStatusMapEs = null;
    }

    // Just used to make this look a little nicer
    protected static final boolean FOREVER = true;

    public MapRuntimeImpl(RuntimeEngineInternal runtime, MapNode map) {
        super(runtime);

        _map = map;
        _docRefHolder = map;

        _mapName = _map.getFullIdentifyingPath();

        // Find the sampleDocPath if we can
        List<DocRefNode> docRefs = _map.getDocRefs(1);
        for (DocRefNode docRef : docRefs) {
            if (docRef.getDocFullPath() == null) {
                continue;
            }
            _sampleDocPath = docRef.getDocFullPath();
            if (_sampleDocPath != null) {
                break;
            }
        }
        // Both validation flags start from the map's settings and can be overridden before a run.
        _useStructValidation = map.isUseStructValidation();

        _useOutputValidation = map.isUseOutputValidation();

    }

    /**
     * Return the current thread specific Execution Context.
     */
    public static MapExecutionContextInternal getThreadExecutionContext() {
        return (MapExecutionContextInternal) MapExecutionRuntimeContextManager.get();
    }

    /**
     * Set the current thread specific MapExecutionContext.
     */
    public static void setThreadExecutionContext(MapExecutionContextInternal ec) {
        // Passing null removes the thread's context instead of storing null.
        if (ec == null) {
            MapExecutionRuntimeContextManager.remove();
            return;
        }

        MapExecutionRuntimeContextManager.set(ec);
    }

    @Override
    public String getName() {
        return _mapName;
    }

    @Override
    public MapNode getMapNode() {
        return _map;
    }

    public void setMapNode(final MapNode argMap) {
        _map = argMap;
    }

    @Override
    public RuntimeEngine getRuntime() {
        return _runtime;
    }

    public static MapRuntimeImpl getCurrentMapRuntime() {
        // This needs an execution context already set on the current thread.
        return (MapRuntimeImpl) getThreadExecutionContext().getMapRuntime();
    }

    @Override
    public void setRunMapElem(MapElemNode mapElem) {
        _runMapElem = mapElem;
    }

    @Override
    public MapElemNode getRunMapElem() {
        return _runMapElem;
    }

    @Override
    public void setUseStructValidation(boolean useStructValidation) {
        _useStructValidation = useStructValidation;
    }

    @Override
    public boolean isUseStructValidation() {
        return _useStructValidation;
    }

    @Override
    public void setUseOutputValidation(boolean useOutputValidation) {
        _useOutputValidation = useOutputValidation;
    }

    public boolean isUseOutputValidation() {
        return _useOutputValidation;
    }

    public boolean requiresJavaInput() {

        // Java input is required only when the input rep runtime is a MapRepRuntimeImpl.
        if (_map.getInputRepRuntime() instanceof MapRepRuntimeImpl) {
            return true;
        }
        return false;
    }

    public boolean requiresJavaOutput() {

        // Java output is required only when the output rep runtime is a MapRepRuntimeImpl.
        if (_map.getOutputRepRuntime() instanceof MapRepRuntimeImpl) {
            return true;
        }
        return false;
    }

    /**
     * Returns null when there is no output map element, when no child matches the path, or when a
     * single top-level rep is in effect. Throws if no map is set.
     */
    public Result getRequiredResult(String element) {
        if (_map == null) {
            throw new IllegalStateException(Messages.MapRuntimeImpl_MustCallBeforeExecute);
        }

        if (_map.getOutputMapElem() == null) {
            return null;
        }

        MapElemNode mapElem = (MapElemNode) _map.getOutputMapElem().findChildByPath(element);
        if (mapElem == null) {
            return null;
        }

        RepRuntime rep = mapElem.getEffectiveRep();
        if (rep == null) {
            // null here means there is a single, top level rep
            return null;
        }

        return rep.getPreferredResult(null);
    }

    @Override
    protected void createIoRuntimes(MapExecutionContextInternal ec, RepRuntime inputRep,
            RepRuntime outputRep) {

        // The superclass runtimes are created first, then read, then write. Namespace containers
        // of the input XML rep are registered with true, and those of the output XML rep with
        // false.
        super.createIoRuntimes(ec, inputRep, outputRep);

        // Set up the read runtimes
        createIoReadRuntimes(ec, _map.getInputMapElem(), inputRep, outputRep);

        // Set up the write runtimes
        createIoWriteRuntimes(ec, _map.getOutputMapElem(), outputRep);

        // Register the namespace containers of the input and output XML reps
        RepRuntime repRuntime = _map.getInputXmlRepRuntime();
        if (repRuntime != null && repRuntime.getNamespaceContainers() != null) {
            for (NamespaceContainerNode nsCont : repRuntime.getNamespaceContainers()) {
                addNamespaceContainer(nsCont, true);
            }
        }
        repRuntime = _map.getOutputXmlRepRuntime();
        if (repRuntime != null && repRuntime.getNamespaceContainers() != null) {
            for (NamespaceContainerNode nsCont : repRuntime.getNamespaceContainers()) {
                addNamespaceContainer(nsCont, false);
            }
        }
    }

    protected int getRuntimeValidateOptions() {
        return 0;
    }

    @Override
    protected void validateInternal(MapExecutionContextInternal ec) {

        long startTime = 0l;
        boolean validationStarted = false;

        // The caller's thread context is saved here and restored in finally, because this may run
        // on another thread.
        MapExecutionContextInternal oldEc = getThreadExecutionContext();
        try {

            // Lock the runtime engine during validation
            _runtime.lock();

            // We may have skipped validation
            if (_validated) {
                return;
            }
            ec.setMapRuntime(this);

            // In some cases this runs in another thread and we
            // have lost the context - so make sure it is set
            // correctly
            setThreadExecutionContext(ec);

            startTime = System.currentTimeMillis();

            int valOptions = getRuntimeValidateOptions();
            // Compatibility: older maps need the structure validation
            // against the map at runtime
            if (_map.isNeedsRuntimeValidation()) {
                valOptions = 0;
                if (_log.isDebugEnabled()) {
                    _log.debug("run: old version of map - validating structure against map"); //$NON-NLS-1$
                }
            } else {
                if (_log.isDebugEnabled()) {
                    _log.debug("run: current version of map - no struture validation against map"); //$NON-NLS-1$
                }
            }
            _map.validate(valOptions, ec.getExecutionStatusInternal());

            if (_map.getInputMapElem() != null) {
                _needsRootIoExprInput = _map.isNeedsRootIoExpr(_map.getInputMapElem());
            }
            if (_map.getOutputMapElem() != null) {
                _needsRootIoExprOutput = _map.isNeedsRootIoExpr(_map.getOutputMapElem());
            }

            // Get any other things for the subclass
            validateSubclass(ec);

            RepRuntime inputRep = _map.getRuntimeInputRepRuntime();
            RepRuntime outputRep = _map.getRuntimeOutputRepRuntime();

            // A following map is wired up only when this map has an output rep.
            if (outputRep != null) {
                // Set this up for auto map out if it needs to run
                MapNode nextMap = _map.getNextMap();
                if (nextMap != null) {
                    _nextMapRuntime = nextMap.getMapRuntime(_runtime);
                    if (_log.isDebugEnabled()) {
                        _log.debug("run: using autoMapOut" + _nextMapRuntime); //$NON-NLS-1$
                    }

                    // Push down flags we were set up with
                    propagateProperties((MapRuntimeInternal) _nextMapRuntime);
                }
            }

            if (_map.getOutputStruct() != null) {
                _outputStructRuntime = _map.getOutputStruct().getStructRuntime();
            }

            // Allow conditional validation while the IO runtimes are created
            ElemNode.startCondValidateAllow();
            validationStarted = true;

            createIoRuntimes(ec, inputRep, outputRep);

            // This is set only after the IO runtimes are created. If an exception occurs earlier,
            // the flag stays false and the next call validates again.
            _validated = true;
        } finally {
            setThreadExecutionContext(oldEc);

            if (validationStarted) {
                ElemNode.endCondValidateAllow();
            }

            // The time is recorded only while _startupTime is still zero, as the interval since
            // startTime.
            if (_startupTime == 0) {
                // Only initialize this once
                _startupTime = (int) (System.currentTimeMillis() - startTime);
                _log.info(NLS.bind(Messages.MapRuntimeImpl_startedTime, this, _startupTime));
            }
            _runtime.unlock();
        }
    }

    protected void validateSubclass(MapExecutionContextInternal ec) {
        // Implement in subclass
    }

    public ExecutionStatus validate() {
        return validate(_runtime.getMapExecutionContext());
    }

    @Override
    public void propagateProperties(MapRuntimeInternal other) {

        // Only these two are propagated
        other.setUseStructValidation(isUseStructValidation());
        other.setUseOutputValidation(isUseOutputValidation());
    }

    @Override
    public ExecutionStatus prepare() {
        return prepare(null);
    }

    /**
     * No work is done here. This only returns the status of the given context, or of the engine's
     * context when none is given.
     */
    public ExecutionStatus prepare(MapExecutionContext ec) {
        if (ec == null) {
          ec = _runtime.getMapExecutionContext();
        }

        return ec.getExecutionStatus();
    }

    /**
     * Sets the source and result on the runtime's execution context and runs
     * the map.
     */

    public ExecutionStatus run(Source source, Result result) {
        // This changes the source and result of the engine's shared execution context.
        MapExecutionContextInternal ec = (MapExecutionContextInternal) _runtime.getMapExecutionContext();
        ec.setSource(source);
        ec.setResult(result);
        return run(ec);
    }

    @Override
    ExecutionStatus runMap(MapExecutionContext ecxx) {
        final MapExecutionContextInternal ec = (MapExecutionContextInternal) ecxx;

        // Check for auto map out
        if (_nextMapRuntime != null && !ec.isSkipAutoOutMap()) {

            ec.pushSourceMap(this);

            return _nextMapRuntime.run(ec);
        }

        if (ec.getTestContext() != null) {
            ec.getTestContext().setupTestSuiteFilters(null, _map.getOutputMapElem(), ec);
        }

        if (_runtime.getModalProgressMonitor().isCanceled()) {
            return ec.getExecutionStatus();
        }

        if (_log.isDebugEnabled()) {
            _log.debug(NLS.bind(Messages.MapRuntimeImpl_executing, this, ec));
        }

        // Run without the runtime editor
        _runtime.runSansEditor(new Runnable() {
            @Override
            public void run() {

                // If requested, get the output result from the output struct
                if (ec.isUseStructRuntime() && _outputStructRuntime != null) {
                    ec.setResult(_outputStructRuntime.getOutputResult(ec));
                }
                try {
                    runSubclass(ec);
                } finally {

                    // When the context asks to exit for a callback, termination is left undone
                    // here.
                    if (ec.isExitToAllowCallback()) {
                        return;
                    }

                    terminated(ec);
                }
            }
        }, ec);
        return ecxx.getExecutionStatus();
    }

    /**
     * Validation runs synchronously on the calling thread, so a fatal validation status is known
     * before any thread is launched.
     */
    protected void runAsync(MapExecutionContext ecxx, boolean forever) {
        final MapExecutionContextInternal ec = (MapExecutionContextInternal) ecxx;
        ec.setAsync(true);
        ec.setMapRuntime(this);
        _runtime.runSansEditor(new Runnable() {
            @Override
            public void run() {
                validateInternal(ec);
            }
        }, ec);

        // If there were fatal errors during validation, don't launch the
        // asynchronous run
        if (ecxx.getExecutionStatus().getOverallSeverity() >= 64) {
            // Turn around and terminate - we didn't even get started
            terminated(ec);

            return;
        }

        synchronized (this) {
            RunAsync asyncThread = new RunAsync(ec);
            asyncThread._loopForever = forever;
            ((AppRuntime) getRuntime()).executeRunnable(asyncThread);
        }
    }

    /**
     * Run in a loop, never exiting unless a fatal error occurs. The caller must
     * call the shutdown() method to get us to finish, otherwise this runs
     * forever.
     */
    @Override
    public void runAsyncForever(MapExecutionContext ecxx) {
        runAsync(ecxx, FOREVER);
    }

    public void runAsync(MapExecutionContext ecxx) {
        runAsync(ecxx, !FOREVER);
    }

    class RunAsync extends AppRuntimeRunnable {
        MapExecutionContextInternal _mapExecutionContext;

        boolean _loopForever;

        long _startTime;

        long _bytesProcessed;

        public RunAsync(MapExecutionContextInternal ec) {
            super(ec.getRuntime(), MapRuntimeImpl.this);
            _mapExecutionContext = ec;
        }

        public void runSubclass() {

            if (_loopForever && _log.isDebugEnabled()) {
                _log.info(MapRuntimeImpl.this + " " + NLS.bind(Messages.MapRuntimeImpl_startingAsync, _mapExecutionContext)); //$NON-NLS-1$
            }
            // The loop stops after one pass unless looping forever. When looping forever, it also
            // stops once severity reaches 64 or the runnable's state becomes 3.
            do {
                if (!_loopForever && _log.isDebugEnabled()) {
                    _log.debug(NLS.bind(Messages.MapRuntimeImpl_executing, MapRuntimeImpl.this, _mapExecutionContext));
                }
                _startTime = System.currentTimeMillis();
                MapRuntimeImpl.this.startTimeExecuted();
                if (_mapExecutionContext.getInputFile() != null) {
                    // Bytes are taken from the input file's length, not counted while reading. The
                    // value carries over between iterations when there is no input file.
                    _bytesProcessed = _mapExecutionContext.getInputFile().length();
                }

                MapRuntimeImpl.this.runSubclass(_mapExecutionContext);
            } while (_loopForever
                            && _mapExecutionContext.getExecutionStatus().getOverallSeverity() < 64
                            && getState() != STATE_SHUTDOWN);
        }

        @Override
        public void terminated(Throwable ex) {
            // Measures only the last loop iteration, because _startTime is reset on every pass.
            int execTime = (int) (System.currentTimeMillis() - _startTime);

            long cumExecTime = MapRuntimeImpl.this.stopTimeExecuted();
            long cumBytes = MapRuntimeImpl.this.incrementCharsProcessed(_bytesProcessed);

            // Throughput in MB/s, where 1048576 bytes count as one MB. For example, 5242880 bytes
            // over 2500 ms gives 5 / 2.5 = 2.0. With no accumulated time, the float division
            // yields Infinity or NaN instead of throwing.
            float cumMBytes = cumBytes / 1048576.0f;
            float cumSeconds = cumExecTime / 1000.0f;
            float throughput = cumMBytes / cumSeconds;

            if (_log.isDebugEnabled()) {
                _log.debug(MapRuntimeImpl.this
                                + " " + NLS.bind(Messages.MapRuntimeImpl_terminated, _mapExecutionContext) + " " + NLS.bind(Messages.MapRuntimeImpl_time, execTime) + " " + NLS.bind(Messages.MapRuntimeImpl_bytes, _bytesProcessed) + " " + NLS.bind(Messages.MapRuntimeImpl_currentThroughput, throughput) + Messages.MapRuntimeImpl_MBs); //$NON-NLS-1$
            }

            if (_mapExecutionContext.getExecutionListener() != null) {
                _mapExecutionContext.getExecutionListener().mapExecutionTerminated(_mapExecutionContext);
            }

            // The listener is notified before the map's own termination work and before the
            // runnable's base termination.
            MapRuntimeImpl.this.terminated(_mapExecutionContext);
            super.terminated(ex);
        }

        @Override
        public String toString() {
            return _mapExecutionContext.toString();

        }
    }

    /**
     * Executes the map, putting the output in the result that was specified in
     * the ec, and the execution status in the ec. Runs within the context of
     * the ec, which contains the source(s), destination(s), and the validation
     * errors (if any).
     */
    protected void runSubclass(MapExecutionContextInternal ec) {

        if (_log.isDebugEnabled()) {
            _log.debug("runSubclass: " + this); //$NON-NLS-1$
        }

        // A source map on the stack means this map's input is produced by running that map first.
        MapRuntimeImpl sourceMap = (MapRuntimeImpl) ec.peekSourceMap();
        if (sourceMap != null) {
            if (_log.isDebugEnabled()) {
                _log.debug("run: using sourceMap" + ec.peekSourceMap()); //$NON-NLS-1$
            }

            try {

                Result saveResult = ec.getResult();
                TestSuiteFilter inputFilter;
                TestSuiteFilter saveOutputFilter = ec.getTestOutputFilter();
                SAXEventRecorder saveRecorder = ec.getOutputRecorder();
                RuntimeTestContext saveTestContext = ec.getTestContext();

                // The test context is swapped for a called-map context during the nested run and
                // restored afterwards. At depth 1, filters are first set up on the source map's
                // input element.
                if (ec.getTestContext() != null) {
                    if (ec.getSourceMapDepth() == 1) {
                        ec.getTestContext().setupTestSuiteFilters(sourceMap.getMapNode()
                                        .getInputMapElem(), null, ec);
                        inputFilter = ec.getTestInputFilter();
                    }

                    inputFilter = ec.getTestInputFilter();
                    RuntimeTestContext tc = ec.getTestContext().createCalledMapTestContext(ec);
                    ec.setTestContext(tc);
                    tc.executeSetupWriteToSingleStream(ec, this, null);
                } else {
                    inputFilter = null;
                }

                // Popping before running the source map lets it find its own source map, if any,
                // so chains longer than two maps work.
                ec.popSourceMap();

                // Output goes into a string
                StringWriter sw = new StringWriter();
                ec.setResult(new StreamResult(sw));
                ec.setTestOutputFilter(null);
                ec.setOutputRecorder(null);

                ec.setMapRuntime(sourceMap);

                sourceMap.runSubclass(ec);

                sw.close();

                ec.setResult(saveResult);
                ec.setTestInputFilter(inputFilter);
                ec.setTestOutputFilter(saveOutputFilter);
                ec.setOutputRecorder(saveRecorder);
                ec.setTestContext(saveTestContext);

                // Reset the input to be the output of the sourceMap
                ec.setSource(new StreamSource(new StringReader(sw.toString())));

            } catch (Exception ex) {
                // Report this error and return
                ec.getExecutionStatusInternal().addItem(64, 306, ex);
                return;
            }

        } else {
            if (ec.getTestContext() != null) {
                ec.getTestContext().setupTestSuiteFilters(_map.getInputMapElem(), null, ec);
            }
        }

        // Status item marking the processing of this map
        StatusItemImpl re = ec.getExecutionStatusInternal().addItem(1, 328);
        re.setText(NLS.bind(Messages.MapRuntimeImpl_Map_B, BaseTypeNode.removeExtensionStatic(getName())));

        // We do this here since this is really what moves the execution status
        // along
        ec.getExecutionStatusInternal().setMap(this);
    }

    /**
     * Builds a copy of the properties without any key that starts with "context." or contains
     * "password" in any letter case, and without any value that is not a String. A null map gives
     * an immutable empty map. For example, {"context.db":"a", "DbPassword":"b", "name":"c",
     * "count":3} becomes {"name":"c"}.
     */
    private Map<String, Object> filterContextPropertiesOut(final Map<String, Object> properties) {
        if (properties == null) {
            // empty immutable map
            return Collections.<String, Object> emptyMap();
        }
        final Map<String, Object> props = new HashMap<String, Object>();
        properties.forEach((key, value) -> {
            if (key.startsWith("context.") || key.toLowerCase().contains("password")) { //$NON-NLS-1$ //$NON-NLS-2$
                // Context and password properties are left out
            } else {
                if (value instanceof String) {
                    props.put(key, value);
                }
            }
        });
        return props;
    }

    /**
     * This does everything asynchronously/threaded unlike the other calls
     * above.
     */
    public InputStream getResultAsInputStream(final MapExecutionContext ec) {
        // The map's StreamResult has its output stream replaced by the pipe, so any other Result
        // type cannot be redirected.
        if (!(ec.getResult() instanceof StreamResult)) {
            throw new IllegalStateException("The Result of the map must be set to a StreamResult"); //$NON-NLS-1$
        }

        // The pipe buffers 256 * 1024 = 262144 bytes. Once the buffer is full, the map thread
        // blocks until the caller reads, so the caller must drain the stream. The caller sees end
        // of stream only after the map thread closes the output side in its finally block.
        PipedInputStream in = new PipedInputStream(256 * 1024);
        try {
            final PipedOutputStream out = new PipedOutputStream(in);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The editor is detached while the map runs on this thread and restored in
                    // finally, even if the run throws.
                    RuntimeEngineInternal runtime = (RuntimeEngineInternal) MapRuntimeImpl.this.getRuntime();
                    final RuntimeEditor editor = (RuntimeEditor) runtime.getEditor();
                    runtime.setEditor(null);
                    try {
                        StreamResult sr = (StreamResult) ec.getResult();
                        sr.setOutputStream(out);
                        if (_log.isDebugEnabled())
                            _log.debug("getResultAsInputStream: starting map: " + ec); //$NON-NLS-1$
                        MapRuntimeImpl.this.run(ec);
                        if (_log.isDebugEnabled())
                            _log.debug("getResultAsInputStream: map finished: " + ec); //$NON-NLS-1$
                    } finally {
                        runtime.setEditor(editor);
                        try {
                            out.close();
                        } catch (IOException e) {
                            _log.warn("Unable to close PipedOutputStream");
                        }
                    }
                }
            }).start();
        } catch (IOException e) {
            // This can't happen since we just created it and it is not connected
            // yet
            Util.impossible(e);
        }
        return in;
    }

    @Override
    protected void terminated(MapExecutionContextInternal ec) {

        if (_log.isDebugEnabled()) {
            _log.debug("map terminated: " + ec); //$NON-NLS-1$
        }

        // Release resources
        super.terminated(ec);

        DatabaseExecContext dec = ec.getDatabaseExecContext();
        if (dec != null) {
            dec.close(ec);
            ec.setDatabaseExecContext(null);
        }

        // The status map itself runs with a context marked as status processing. Its termination
        // returns here, which keeps the status map from triggering itself again.
        if (ec.isExecutionStatusProcessing()) {
            // We are executing on behalf of an executionstatus language
            // Don't execute the status map
            return;
        }

        // We check for unused sources or results at this point. It is still
        // possible for errors to be put out for some things (like XML parsing)
        // but we have already done our best.
        ec.checkForUnusedSourcesOrResults();

        // Now we have all the status items finished for this run
        ec.getExecutionStatusInternal().executionTerminated();

        // Execute the process of the Execution Status Language
        MapRuntime execStatusMap = null;

        // Get it from the context
        execStatusMap = ec.getExecutionStatusMapRuntime();

        // If not from the context then just from this map runtime
        if (execStatusMap == null) {
            execStatusMap = getExecutionStatusMapRuntime();
        }
        // If not from the map runtime the whole engine
        if (execStatusMap == null) {
            execStatusMap = _runtime.getExecutionStatusMapRuntime();
        }

        if (execStatusMap != null) {

            // Uses the Runtime execution context because we don't really care
            // about listeners, etc. for this
            // run
            final MapExecutionContextInternal esEc = (MapExecutionContextInternal) _runtime.getMapExecutionContext();
            esEc.setExecutionStatusProcessing(true);
            esEc.setExecutionProperties(ec.getExecutionProperties());
            esEc.setMessageAdaptor(ec.getMessageAdaptor());

            // Feed the execution status to the status map as SAX events
            XMLReader reader = new AbstractXmlReader() {
                // The given input is ignored. The original context's execution status is exported
                // as SAX events under the "ExecutionStatus" element.
                @Override
                public void parse(Source input) throws IOException, SAXException {
                    ImportExportContentHandler.exportToContentHandler(MapRuntimeImpl.this._runtime, _contentHandler,
                                    ExecutionStatusInternal.ROOT_ELEM_NAME, (ImportExportObject) ec //$NON-NLS-1$
                                                    .getExecutionStatus());
                    ExecutionStatusInternal executionStatus = (ExecutionStatusInternal) ec.getExecutionStatus();
                }

                @Override
                public void parse(InputSource input) throws IOException, SAXException {
                    // Both parse overloads produce the same events.
                    parse((Source) null);
                }
            };

            SAXSource ss = new SAXSource();
            ss.setXMLReader(reader);

            esEc.setSource(ss);

            ExecutionStatus processingStatus = execStatusMap.run(esEc);

            // The status is kept in a static field only in batch test mode. It is shared by all
            // instances until resetTest clears it.
            if (Environment.isBatchTestMode()) {
                // This is set for testing purposes
                _testExecutionStatusMapEs = processingStatus;
            }

            // Logged when the status map's own run reaches severity 4 or above.
            if (_log.isErrorEnabled() && processingStatus.getOverallSeverity() >= 4) {
                _log.error("Error executing map that processes execution status: " //$NON-NLS-1$
                                + execStatusMap);

                _log.error("Execution status of execution status map: " + processingStatus); //$NON-NLS-1$

                _log.error("Execution status of original map: " + ec); //$NON-NLS-1$
            }

        }

    }

    /** This means you really, REALLY want to shutdown the thing! */
    public void shutdown(int options) {
        ((AppRuntime) getRuntime()).shutdownSource(this, options);
    }

    public long getCharsProcessed() {
        return _charsProcessed;
    }

    /**
     * Synchronized so that concurrent async runs add up correctly. Returns the new total.
     */
    public long incrementCharsProcessed(long charsProcessed) {
        synchronized (this) {
            _charsProcessed = _charsProcessed + charsProcessed;
            return _charsProcessed;
        }
    }

    public void setCharsProcessed(long charsProcessed) {
        _charsProcessed = charsProcessed;
    }

    public long getTimeExecuted() {
        return _timeExecuted;
    }

    /**
     * Calls nest. Only the outermost start records the start time, and the count tracks how many
     * runs are in progress.
     */
    public void startTimeExecuted() {
        synchronized (this) {
            if (_timeExecutedCount == 0) {
                _timeExecutedStart = System.currentTimeMillis();
                System.out.println(this + "!!!! time started: " + _timeExecutedStart); //$NON-NLS-1$
            }
            _timeExecutedCount++;
        }
    }

    /**
     * Elapsed time is added to _timeExecuted only when the last nested run stops. Otherwise the
     * running total including the open interval is returned without being stored. Example: a start
     * at 1000, a second start at 1500, a stop at 2000 returns _timeExecuted + 1000, and a final
     * stop at 3000 adds 2000.
     */
    public long stopTimeExecuted() {
        synchronized (this) {
            if (--_timeExecutedCount == 0) {
                _timeExecuted += (System.currentTimeMillis() - _timeExecutedStart);
                _timeExecutedStart = 0;
                System.out.println(this + NLS.bind(Messages.MapRuntimeImpl_20, _timeExecuted));
                return _timeExecuted;
            } else {
                return _timeExecuted + (System.currentTimeMillis() - _timeExecutedStart);
            }
        }
    }

    public void setTimeExecuted(long timeExecuted) {
        _timeExecuted = timeExecuted;
    }

    public int getStartupTime() {
        return _startupTime;
    }

    public void setStartupTime(int startupTime) {
        _startupTime = startupTime;
    }

    @Override
    public MapRuntime getExecutionStatusMapRuntime() {
        return _executionStatusMap;
    }

    public String getExecutionStatusMap() {
        if (_executionStatusMap != null) {
            return _executionStatusMap.getName();
        }
        return null;
    }

    /**
     * The path is resolved through the engine, and null clears the status map.
     */
    public void setExecutionStatusMap(String path) {
        if (path != null) {
            _executionStatusMap = _runtime.getMapRuntime(path);
        } else {
            _executionStatusMap = null;
        }

    }

    public String getSampleDocumentPath() {
        return _sampleDocPath;
    }

    @Override
    public String toString() {
        return NLS.bind(Messages.MapRuntimeImpl_Map_A, _mapName);
    }

    @Override
    public String getRuntimeCodeString(final MapExecutionContext ec, boolean optimize) {
        return getRuntimeCodeString(ec, false, optimize);
    }
    public String getRuntimeCodeString(final MapExecutionContext ec, boolean compile, boolean optimize) {
        return Messages.MapRuntimeImpl_22;
    }

    /**
     * Delimited input stops skipping rows, and CSV input reads its header again. Other reps are
     * left unchanged.
     */
    public void ignoreSkipLinesInput() {
        RepRuntime rep = _map.getEffectiveInputRepRuntime();
        if (rep instanceof DelimitedRepRuntimeImpl) {
            DelimitedRepRuntimeImpl delimitedRepRuntime = (DelimitedRepRuntimeImpl) rep;
            delimitedRepRuntime.setNumRowsSkip(0);
        } else if (rep instanceof CsvRepRuntimeImpl) {
            CsvRepRuntimeImpl csvRepRuntimeImpl = (CsvRepRuntimeImpl) rep;
            csvRepRuntimeImpl.setSkipHeaderReading(false);
        }
    }
}
