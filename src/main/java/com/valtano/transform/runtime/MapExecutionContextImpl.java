package com.valtano.transform.runtime;

import com.valtano.base.AppRuntime;
import com.valtano.base.SAXEventRecorder;
import com.valtano.base.xquery.CompileContext;
import com.valtano.base.xquery.RuntimeAdaptorStorage;
import com.valtano.transform.ClasspathModel;
import com.valtano.transform.DataFormatConverterDate;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.RuntimeEditor;
import com.valtano.transform.expr.ExprParser;
import com.valtano.transform.map.MapElemNode;
import com.valtano.transform.rep.db.DatabaseExecContext;
import com.valtano.transform.runtime.func.IoReadRuntime;
import com.valtano.transform.runtime.func.IoRuntime;
import com.valtano.transform.runtime.func.IoWriteRuntime;
import com.valtano.transform.runtime.rep.RepRuntime;
import com.valtano.transform.testsuite.TestCaseNode;
import com.valtano.transform.testsuite.TestSuiteFilter;
import com.valtano.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Stack;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.transform.runtime.api.ExecutionStatus;
import org.talend.transform.runtime.api.JavaMapReader;
import org.talend.transform.runtime.api.MapRuntime;
import org.talend.transform.runtime.api.MessageAdaptor;
import org.talend.transform.runtime.common.BinaryConverter;
import org.talend.transform.runtime.common.DataFormatConverterBinary;
import org.talend.transform.runtime.common.DateConverter;
import org.talend.transform.runtime.common.SeverityLevel;
import org.talend.transform.runtime.common.StatusItem;
import org.talend.transform.runtime.common.ValidationElem;
import org.xml.sax.ContentHandler;

/**
 * Holds the context for a single execution of a map. Holds some information
 * that is used to avoid passing parameters down to various evaluation methods.
 * Also stores some information about the run for use by other layers.
 */
public class MapExecutionContextImpl implements MapExecutionContextInternal {

    private static final Logger _log = LoggerFactory.getLogger(MapExecutionContextImpl.class);

    // Used for testing documents
    public static boolean _testDisplayRealDocument;

    /**
     * The flag is static, so it and this reset affect every context in the JVM.
     */
    public static void resetTest() {
        _testDisplayRealDocument = false;
    }

    public boolean _async;
    public boolean _showElem;
    public RepRuntime _showElemRep;

    // Used for saving output values of xreftblputs
    protected Map<MapOrStructRuntimeInternal, Map> _outputValueMaps;

    // Used for iterate on behalf of a node that is lookupTbl
    protected Map<MapOrStructRuntimeInternal, Map> _outputValueIterContexts;

    public Map<String, Object> _executionProperties;

    protected Map<String, String> _variableMap;
    public Properties _outputProperties;
    public Stack<MapRuntime> _sourceMapStack;
    public MapOrStructRuntimeInternal _mapRuntime;
    public Source _source;
    public Result _result;
    public ExecutionStatusInternal _results;
    private Set<IoRuntime> _ioSetup;

    public DataFormatConverterBinary _dataFormatConverterBinary;
    public DataFormatConverterDate _dataFormatConverterDate;

    public Source _adaptorSource;
    public Result _adaptorResult;

    public boolean _outputValidating;

    public boolean _structValidating;

    public Map _validationElemMap;

    public RuntimeEngineInternal _runtime;
    public RuntimeEditor _runtimeEditor;

    // Use the newer struct based runtime
    protected boolean _useStructRuntime;

    // Run with testing turned on (saves input and output for XML documents)
    public RuntimeTestContext _testContext;

    public String _testDocInputMapPath;

    public String _testDocOutputMapPath;

    // Document type for testing input (see TestCase record)
    public int _testInputDocType;

    // For test case, used to get the root element names for ReadTree docs
    public MapElemNode _testIoReadRootMapElem;

    // This is hooked into receiving document locator information about
    // source documents
    public ContentHandler _locatorReader;

    // To suppress certain tags being put into the input document
    public TestSuiteFilter _testInputFilter;

    // To suppress certain tags being put into the output doc
    public TestSuiteFilter _testOutputFilter;

    // To receive SAX events from source/result under test
    public SAXEventRecorder _inputRecorder;

    public SAXEventRecorder _outputRecorder;

    // When we are recording and validating on input, record the output stream
    // here
    public boolean _recordOutputStream;

    public StreamSource _recordedOutputStream;

    public TestCaseNode _testCase;

    // This is the case when we are recording the test data for the
    // input under test while running the test (ie., during VALIDATE)
    public boolean _testCaseInput;

    // This is used for External Debug so the Profiler can display the
    // output because of conversion and lack of namespace awareness
    public Writer _writerToDisplay;

    // Input suppresses namespace declarations and ignores namespace prefixes,
    // output doesn't suppress but checks the prefixes
    public boolean _forTestDisplay;

    // Set if xml header needs to be emitted
    public boolean _emitXmlHeader;

    // Running a test
    public boolean _testRun;

    // When we are writing to a stream and are suppressing namespaces (eg.,
    // testing output) we are building up a buffer rather
    // then writing it out as we go
    protected Source _sourceToParse;
    protected Stack<StreamResult> _currentStreamResultStack;

    public List<MapElemSource> _mapElemSources;
    public List<MapElemResult> _mapElemResults;

    protected boolean _showOutput;

    // Maximum number of rows to "read" from the database
    protected int _maxRowCount;

    // Maximum number of inner rows to allow (restricted iterations)
    protected int _maxIterCount = -1;

    // Number of rows actually read or written
    protected long _readRowCount;

    protected long _writeRowCount;

    protected Map _ioRuntimeExecutionContextMap;

    protected NestedLookupFilter _enclosingNestedLookupFilter;

    protected File _inputFile;

    protected MapExecutionListener _executionListener;

    protected boolean _skipAutoOutMap;

    // Tells the ExecutionContext to maintain the classpath and reuse it for the
    // next execution
    private boolean _keepClasspath;

    // Tells the ExecutionContext to not shutdown the editor if we were using
    // one to (keepClasspath will also do this). This must be done by hand in
    // the execution context to prevent it from being shutdown.
    protected boolean _keepEditor;

    // For webservice - something to track this call
    protected Object _userObject;

    protected MessageAdaptor _messageAdaptor;

    // Used to produce a Map of the entire execution status
    protected MapRuntime _executionStatusMap;

    // Used to prevent reentrant processing of execution status
    protected boolean _executionStatusProcessing;

    // Execution context for databases
    protected DatabaseExecContext _databaseExecContext;

    // On web services, saved from the classloader setup
    protected ClassLoader _testClassLoader;

    // Either the statement build or the column desc will have this
    protected boolean _savesObjects;

    // Set to true when the callback wants us to return - used for
    // Map-Reduce interface
    protected boolean _exitToAllowCallback;

    // When the Java Map Reader is being used, this is true so that
    // the user must get the JavaMapReader in order to interface
    // back to the runtime.
    protected boolean _useJavaMapReader;

    protected JavaMapReader _javaMapReader;

    /**
     * _ioRuntime stays null until matchSource pairs this entry with an IoRuntime.
     * checkForUnusedSourcesOrResults reads that null to find unused sources.
     */
    static class MapElemSource {
        String _mapElemStr;
        Source _source;
        IoRuntime _ioRuntime;

        MapElemSource(String mapElemStr, Source source) {
            _mapElemStr = mapElemStr;
            _source = source;
        }

        @Override
        public String toString() {
            return _mapElemStr + " source: " + _source;
        }
    }

    /**
     * _ioRuntime stays null until matchResult pairs this entry with an IoRuntime.
     */
    static class MapElemResult {
        String _mapElemStr;
        Result _result;
        IoRuntime _ioRuntime;

        MapElemResult(String mapElemStr, Result result) {
            _mapElemStr = mapElemStr;
            _result = result;
        }

        @Override
        public String toString() {
            return _mapElemStr + " result: " + _result;
        }
    }

    // //////////////////////////////////
    // Lifecycle
    // //////////////////////////////////

    public MapExecutionContextImpl(AppRuntime runtime) {
        // init runs before the assignments below, so an overriding init must not use
        // _validationElemMap, _currentStreamResultStack or _ioSetup; they are still null then, as
        // are any fields a subclass gives initializers to.
        init(runtime);
        _emitXmlHeader = true;

        _useStructRuntime = true;

        _validationElemMap = new HashMap();
        _currentStreamResultStack = new Stack<StreamResult>();
        _ioSetup = new HashSet<IoRuntime>();
    }

    // Subclasses override to provide specific setup work
    protected void init(AppRuntime runtime) {
        _runtime = (RuntimeEngineInternal) runtime;
        _runtimeEditor = (RuntimeEditor) _runtime.getEditor();

        // Initialize the execution status if the caller hasn't set it
        // (web services for example)
        if (_results == null) {
            // When reached from the constructor, _results has no initializer and is still null, so
            // a status is always created there. The check only keeps an existing status when init
            // runs again or an override sets _results first. The new status is linked back to this
            // context.
            _results = (ExecutionStatusInternal)_runtime.createExecutionStatus();
            _results.setMapExecutionContext(this);
            _results.setCausingActivity(1);
        }
    }

    // ///////////////////////////////////////
    // Normal API accessor routines
    // ///////////////////////////////////////

    /**
     * This is for the command line where there are only properties and required
     * properties that might set the source and result
     */
    @Override
    public void synchronizeExecutionProperties() {
        Map ecProps = getOrCreateExecutionProperties();

        // The source may be specified with createSource("props:source.url")
        // but put into the execution properties
        // If it was not set from the API, get it from the properties if it was
        // set
        if (getSource() == null && ecProps.get("valtano.source.url") != null) {
            // The property fills in a source only when none was set through the API.
            Source source = new StreamSource();
            source.setSystemId((String)ecProps.get("valtano.source.url"));
            setSource(source);
        }

        // The same thing for the result
        if (getResult() == null && ecProps.get("valtano.result.url") != null) {
            Result result = new StreamResult();
            result.setSystemId((String)ecProps.get("valtano.result.url"));
            setResult(result);
        }

        // If the source or result are set from the API, put it in the
        // properties also so it can be used as appropriate
        if (getSource() != null && getSource().getSystemId() != null) {
            // This runs after the fill-in above, so a source set through the API wins. If the
            // source's system id is a.xml and the property holds b.xml, the property becomes
            // a.xml.
            ecProps.put("valtano.source.url", getSource().getSystemId());
        }

        if (getResult() != null && getResult().getSystemId() != null) {
            ecProps.put("valtano.result.url", getResult().getSystemId());
        }
    }

    /**
     * On testing for example, the source is sent as the input and the result as
     * the output. Get the file set up in properties just in case it is
     * referenced in one of those ways, there is no error if it is not.
     */
    @Override
    public void setupSourceProperty() {
        Map ecProps = getOrCreateExecutionProperties();
        // Nothing changes when the property is already present, whatever source is set.
        if (ecProps.get("valtano.source.url") == null) {
            if (getSource() != null && getSource().getSystemId() != null) {
                ecProps.put("valtano.source.url", getSource().getSystemId());
            }

            // This is checked after getSource(), so when both carry a system id, the one from
            // getSourceToParse() is the one stored.
            if (getSourceToParse() != null && getSourceToParse().getSystemId() != null) {
                ecProps.put("valtano.source.url", getSourceToParse().getSystemId());
            }
        }
    }

    /**
     * This is used for retrieving variables that can be interpolated into any
     * part of the map (execution-context set from properties/source)
     */
    public Map<String, String> getVariableMap() {
        return _variableMap;
    }

    public void setVariableMap(Map<String, String> map) {
        _variableMap = map;
    }

    /**
     * This is used for all runs
     */
    @Override
    public DataFormatConverterBinary getDataFormatConverterBinary() {
        // One converter per context, created on first use and shared afterwards.
        if (_dataFormatConverterBinary == null) {
            _dataFormatConverterBinary = new DataFormatConverterBinary();
        }
        return _dataFormatConverterBinary;
    }

    @Override
    public DataFormatConverterDate getDataFormatConverterDate() {
        // One converter per context, created on first use and shared afterwards.
        if (_dataFormatConverterDate == null) {
            _dataFormatConverterDate = new DataFormatConverterDate(this);
        }
        return _dataFormatConverterDate;
    }

    public void resetIterSaved(Object context) {
        if (_outputValueIterContexts == null) {
            return;
        }

        Map contextElemMap = (Map)_outputValueIterContexts.get(_mapRuntime);
        if (contextElemMap == null) {
            return;
        }

        Iterator elemValuesIt = contextElemMap.values().iterator();
        while (elemValuesIt.hasNext()) {
            Map contextMap = (Map)elemValuesIt.next();
            // Drops the context from every element's map, but only for the current _mapRuntime.
            // Values saved under other map runtimes are untouched.
            contextMap.remove(context);
        }
    }

    // /////////////////////////////////////////////////
    // Used to support iterate on lookupTbl, save the output values that were
    // generated each context of the iteration. It keeps the values by context
    // with an accumulated list in case the context values come back multiple
    // times
    // /////////////////////////////////////////////////

    public void saveOutputIterValues(String elem, List values, List contexts) {
        if (_outputValueIterContexts == null) {
            _outputValueIterContexts = new HashMap();
        }

        Map contextElemMap = (Map)_outputValueIterContexts.get(_mapRuntime);
        if (contextElemMap == null) {
            contextElemMap = new HashMap();
            _outputValueIterContexts.put(_mapRuntime, contextElemMap);
        }

        Map contextMap = (Map)contextElemMap.get(elem);
        if (contextMap == null) {
            contextMap = new HashMap();
            contextElemMap.put(elem, contextMap);
        }

        // Values accumulate per context across calls. With values [a] for context c1 and then
        // values [b] for c1, c1 holds [a, b]. Everything is keyed by the current _mapRuntime and
        // then by elem.
        Iterator it = contexts.iterator();
        while (it.hasNext()) {
            Object context = it.next();
            List foundValues = (List)contextMap.get(context);
            if (foundValues != null) {
                foundValues.addAll(values);
            }
            else {
                // A context seen for the first time stores its own copy of the given list. Later
                // appends for that context go into that copy.
                contextMap.put(context, new ArrayList(values));
            }
        }
    }

    public List getSavedOutputIterValues(String elem, Object context) {
        if (_outputValueIterContexts == null) {
            return null;
        }

        Map contextElemMap = (Map)_outputValueIterContexts.get(_mapRuntime);
        if (contextElemMap == null) {
            return null;
        }

        Map contextMap = (Map)contextElemMap.get(elem);
        if (contextMap == null) {
            return null;
        }

        return (List)contextMap.get(context);
    }

    // ////////////////////////////////////////////////
    // Used to support xreftbl putting... saves the computed value for the
    // purposes of a potential subsequent xreftbl get... caching of input key to
    // output value, keyed on an element instance
    // ////////////////////////////////////////////////
    public void saveOutputValue(String elem, Object value, Object context) {
        // Keyed by map runtime, then element, then context. Saving again for the same triple
        // replaces the earlier value.
        if (_outputValueMaps == null) {
            _outputValueMaps = new HashMap();
        }

        Map valueElemMap = (Map)_outputValueMaps.get(_mapRuntime);
        if (valueElemMap == null) {
            valueElemMap = new HashMap();
            _outputValueMaps.put(_mapRuntime, valueElemMap);
        }

        Map valueMap = (Map)valueElemMap.get(elem);
        if (valueMap == null) {
            valueMap = new HashMap();
            valueElemMap.put(elem, valueMap);
        }

        valueMap.put(context, value);
    }

    public Object getSavedOutputValue(String elem, Object context) {
        if (_outputValueMaps == null) {
            return null;
        }

        Map valueElemMap = (Map)_outputValueMaps.get(_mapRuntime);
        if (valueElemMap == null) {
            return null;
        }

        Map valueMap = (Map)valueElemMap.get(elem);
        if (valueMap == null) {
            return null;
        }

        return valueMap.get(context);
    }

    private void freeOutputValues() {
        if (_outputValueMaps == null) {
            return;
        }

        Map valueElemMap = (Map)_outputValueMaps.get(_mapRuntime);
        if (valueElemMap == null) {
            return;
        }

        // The key based on the element instance, so we can just remove the
        // entire map
        _outputValueMaps.remove(_mapRuntime);
    }

    // ///////////////////////////////////////////////
    // Clear values generated by a map execution
    // Call this at the end of each map execution in batch
    // (NOT BY SCHEDULER MANAGED MAPS THOUGH)
    // //////////////////////////////////////////////
    @Override
    public void executionTerminated() {
        // Clears the saved values for the current map runtime before the status is told the
        // execution ended. Other map runtimes' values are left as they are.
        freeOutputValues();
        _results.executionTerminated();
    }

    @Override
    public RuntimeTestContext getTestContext() {
        return _testContext;
    }

    @Override
    public void setTestContext(RuntimeTestContext testContext) {
        _testContext = testContext;
    }

    @Override
    public boolean isAsync() {
        return _async;
    }

    @Override
    public void setAsync(boolean async) {
        _async = async;
    }

    @Override
    public boolean isShowElem() {
        return _showElem;
    }

    @Override
    public void setShowElem(boolean showElem) {
        _showElem = showElem;
    }

    @Override
    public RepRuntime getShowElemRepRuntime() {
        return _showElemRep;
    }

    @Override
    public void setShowElemRepRuntime(RepRuntime showElemRep) {
        _showElemRep = showElemRep;
    }

    @Override
    public IoRuntimeExecutionContext getIoRuntimeExecutionContext(IoRuntime runtime) {
        if (_ioRuntimeExecutionContextMap == null) {
            _ioRuntimeExecutionContextMap = new HashMap();
        }

        // Each IoRuntime gets one context per execution, created on first request by the IoRuntime
        // itself and reused until mapTermination.
        IoRuntimeExecutionContext ioEc = (IoRuntimeExecutionContext)_ioRuntimeExecutionContextMap.get(runtime);
        if (ioEc == null) {
            ioEc = runtime.getExecutionContext(this);
            if (_log.isDebugEnabled()) {
                _log.debug("creating new ioRuntimeEc on: " + runtime);
            }
            _ioRuntimeExecutionContextMap.put(runtime, ioEc);
        }

        return ioEc;
    }

    @Override
    public void mapTermination() {
        if (_ioRuntimeExecutionContextMap == null) {
            return;
        }

        // cleanup is called on each context before it is removed through the iterator, which
        // avoids a ConcurrentModificationException. Afterwards, getIoRuntimeExecutionContext
        // builds a fresh context for any IoRuntime.
        Iterator it = _ioRuntimeExecutionContextMap.values().iterator();
        while (it.hasNext()) {
            IoRuntimeExecutionContext ec = (IoRuntimeExecutionContext)it.next();
            ec.cleanup(this);
            it.remove();
        }
    }

    protected void addMapElemIoSource(String mapElemStr, Source source) {
        if (_mapElemSources == null) {
            _mapElemSources = new ArrayList<MapElemSource>();
        }
        _mapElemSources.add(new MapElemSource(mapElemStr, source));
    }

    protected void addMapElemIoResult(String mapElemStr, Result result) {
        if (_mapElemResults == null) {
            _mapElemResults = new ArrayList<MapElemResult>();
        }
        _mapElemResults.add(new MapElemResult(mapElemStr, result));
    }

    public List getMapElemSources() {
        return _mapElemSources;
    }

    public List getMapElemResults() {
        return _mapElemResults;
    }

    /**
     * Used to verify that we don't have unused sources or results
     */
    @Override
    public void checkForUnusedSourcesOrResults() {
        // This relies on the _ioRuntime marks set by matchSource and matchResult, so it is only
        // meaningful after every IoRuntime has looked up its source or result.
        if (_mapElemSources != null) {
            Iterator it = _mapElemSources.iterator();
            while (it.hasNext()) {
                MapElemSource mapElemSource = (MapElemSource)it.next();
                if (mapElemSource._ioRuntime == null) {
                    StatusItemImpl re = getExecutionStatusInternal().addItem(64, 315);
                    re.addNode(102, 0, null, NodeTypeNumbers.MAP_ELEM, mapElemSource._mapElemStr);
                }
            }
        }

        // Results follow a different rule from sources. Each unmatched source is reported on its
        // own, but results are reported only when none of them matched. If even one result was
        // paired with an IoRuntime, the others are not reported. With results A, B and C and only
        // B matched, nothing is added.
        if (_mapElemResults != null) {
            boolean used = false;

            Iterator it = _mapElemResults.iterator();
            while (it.hasNext()) {
                MapElemResult mapElemResult = (MapElemResult)it.next();
                if (mapElemResult._ioRuntime != null) {
                    used = true;
                    break;
                }
            }

            if (!used) {
                it = _mapElemResults.iterator();
                while (it.hasNext()) {
                    MapElemResult mapElemResult = (MapElemResult)it.next();
                    StatusItemImpl re = getExecutionStatusInternal().addItem(64, 315);
                    re.addNode(102, 0, null, NodeTypeNumbers.MAP_ELEM, mapElemResult._mapElemStr);
                }
            }
        }
    }

    @Override
    public Source getSourceForIoRuntime(IoRuntime ioRuntime) {
        if (_mapElemSources == null) {
            return null;
        }

        Iterator it = _mapElemSources.iterator();
        while (it.hasNext()) {
            MapElemSource mapElemSource = (MapElemSource)it.next();

            // The first registered source that matches is returned. Later entries with the same
            // string are never marked, so checkForUnusedSourcesOrResults reports them as unused.
            if (matchSource(mapElemSource, ioRuntime)) {
                return mapElemSource._source;
            }
        }
        return null;
    }

    @Override
    public Result getResultForIoRuntime(IoRuntime ioRuntime) {
        if (_mapElemResults == null) {
            return null;
        }

        Iterator it = _mapElemResults.iterator();
        while (it.hasNext()) {
            MapElemResult mapElemResult = (MapElemResult)it.next();

            // As with sources, the first matching result wins and later duplicates stay unmarked.
            if (matchResult(mapElemResult, ioRuntime)) {
                return mapElemResult._result;
            }
        }
        return null;
    }

    /**
     * Pairs a registered source with an IoRuntime and marks it as used as a side effect. A later
     * match against another IoRuntime replaces the mark. When the IoRuntime has no map element
     * name, only an IoReadRuntime can take the source, and only if the stored string has at most
     * one '/'. For example, "x/y" is accepted and "x/y/z" is refused. Otherwise the stored string
     * must equal the element name exactly.
     */
    protected boolean matchSource(MapElemSource mapElemSource, IoRuntime ioRuntime) {

        // If the input map has ioread as the root element, use the source
        if (ioRuntime.getMapElemName() == null) {
            if (StringUtils.countMatches(mapElemSource._mapElemStr, "/") > 1 || !(ioRuntime instanceof IoReadRuntime)) {
                return false;
            }
        }
        else {
            if (!ioRuntime.getMapElemName().equals(mapElemSource._mapElemStr)) {
                return false;
            }
        }

        // Matched so far!
        mapElemSource._ioRuntime = ioRuntime;
        return true;
    }

    /**
     * Same rule as matchSource, but an IoRuntime without a map element name must be an
     * IoWriteRuntime.
     */
    protected boolean matchResult(MapElemResult mapElemResult, IoRuntime ioRuntime) {
        // If the output map has iowrite as the root element, use the result
        if (ioRuntime.getMapElemName() == null) {
            if (StringUtils.countMatches(mapElemResult._mapElemStr, "/") > 1
                    || !(ioRuntime instanceof IoWriteRuntime)) {
                return false;
            }
        }
        else {
            if (!ioRuntime.getMapElemName().equals(mapElemResult._mapElemStr)) {
                return false;
            }
        }

        // Matched so far!
        mapElemResult._ioRuntime = ioRuntime;
        return true;
    }

    @Override
    public Result getAdaptorResult() {
        return _adaptorResult;
    }

    @Override
    public void setAdaptorResult(Result adaptorResult) {
        _adaptorResult = adaptorResult;
    }

    @Override
    public Source getAdaptorSource() {
        return _adaptorSource;
    }

    @Override
    public void setAdaptorSource(Source adaptorSource) {
        _adaptorSource = adaptorSource;
    }

    @Override
    public boolean isForTestDisplay() {
        return _forTestDisplay;
    }

    /**
     * Set to true when we're processing a testcase DTD so it is saved in a
     * namespace-independant manner for easier searching
     */
    @Override
    public void setForTestDisplay(boolean suppressNamespaces) {
        _forTestDisplay = suppressNamespaces;
        // This is used for displaying the RealDocument class
        if (_testDisplayRealDocument) {
            _forTestDisplay = false;
        }
    }

    @Override
    public boolean isTestRun() {
        return _testRun;
    }

    @Override
    public void setTestRun(boolean testRun) {
        _testRun = testRun;
    }

    @Override
    public SAXEventRecorder getInputRecorder() {
        return _inputRecorder;
    }

    @Override
    public void setInputRecorder(SAXEventRecorder inputRecorder) {
        _inputRecorder = inputRecorder;
    }

    @Override
    public ContentHandler getLocatorReader() {
        return _locatorReader;
    }

    @Override
    public void setLocatorReader(ContentHandler locatorReader) {
        _locatorReader = locatorReader;
    }

    @Override
    public MapOrStructRuntimeInternal getMapRuntime() {
        return _mapRuntime;
    }

    @Override
    public void setMapRuntime(MapOrStructRuntimeInternal mapRuntime) {
        // The field is assigned before the check, so after the exception this context still refers
        // to the runtime passed in.
        _mapRuntime = mapRuntime;

        // Check to be sure the runtime is the same as the map
        if (_mapRuntime.getRuntime() != _runtime) {
            throw new IllegalArgumentException(Messages.MapExecutionContextImpl_RuntimeNotSameAsMap);
        }
    }

    @Override
    public Map<String, Object> getExecutionProperties() {
        return _executionProperties;
    }

    @Override
    public Map<String, Object> getOrCreateExecutionProperties() {
        // Created on first use. Later calls return the same live map, so entries put by callers
        // are seen by every later reader in this execution.
        if (_executionProperties == null) {
            // Nothing set, just supply an empty set of properties
            _executionProperties = new HashMap();
        }
        return _executionProperties;
    }

    @Override
    public void setExecutionProperties(Map<String, Object> executionProperties) {
        _executionProperties = executionProperties;
    }

    @Override
    public Properties getOutputProperties() {
        return _outputProperties;
    }

    @Override
    public void setOutputProperties(Properties outputProperties) {
        _outputProperties = outputProperties;
    }

    @Override
    public SAXEventRecorder getOutputRecorder() {
        return _outputRecorder;
    }

    @Override
    public void setOutputRecorder(SAXEventRecorder outputRecorder) {
        _outputRecorder = outputRecorder;
    }

    @Override
    public void setRecordOutputStream(boolean record) {
        _recordOutputStream = record;
    }

    @Override
    public boolean isRecordOutputStream() {
        return _recordOutputStream;
    }

    @Override
    public void setRecordedOutputStream(StreamSource src) {
        _recordedOutputStream = src;
    }

    @Override
    public StreamSource getRecordedOutputStream() {
        return _recordedOutputStream;
    }

    @Override
    public boolean isOutputValidating() {
        return _outputValidating;
    }

    @Override
    public void setOutputValidating(boolean outputValidating) {
        _outputValidating = outputValidating;
    }

    @Override
    public boolean isStructValidating() {
        return _structValidating;
    }

    @Override
    public void setStructValidating(boolean structValidating) {
        _structValidating = structValidating;
    }

    @Override
    public Result getResult() {
        return _result;
    }

    @Override
    public void setResult(Result result) {
        _result = result;
    }

    @Override
    public ExecutionStatus getExecutionStatus() {
        return _results;
    }

    @Override
    public ExecutionStatusInternal getExecutionStatusInternal() {
        return _results;
    }

    @Override
    public void setExecutionStatus(ExecutionStatusInternal results) {
        _results = results;
    }

    @Override
    public boolean isIoSetup(IoRuntime ioRuntime) {
        // _ioSetup is only added to here and is not cleared by mapTermination, so an IoRuntime
        // stays set up for the life of this context.
        return _ioSetup.contains(ioRuntime);
    }

    @Override
    public void ioIsSetup(IoRuntime ioRuntime) {
        _ioSetup.add(ioRuntime);
    }

    @Override
    public Map getValidationElemMap() {
        return _validationElemMap;
    }

    @Override
    public RuntimeEngineInternal getRuntime() {
        return _runtime;
    }

    @Override
    public void setRuntime(RuntimeEngineInternal runtime) {
        _runtime = runtime;
    }

    @Override
    public RuntimeEditor getRuntimeEditor() {
        return _runtimeEditor;
    }

    @Override
    public Source getSource() {
        return _source;
    }

    @Override
    public void setSource(Source source) {
        _source = source;
    }

    @Override
    public MapRuntime popSourceMap() {
        // There is no guard here. Without an earlier push the stack is null and this throws
        // NullPointerException, and on an empty stack it throws EmptyStackException. Use
        // peekSourceMap to test first.
        return (MapRuntime)_sourceMapStack.pop();
    }

    @Override
    public void pushSourceMap(MapRuntime sourceMap) {
        if (_sourceMapStack == null) {
            _sourceMapStack = new Stack<MapRuntime>();
        }
        _sourceMapStack.push(sourceMap);
    }

    @Override
    public MapRuntime peekSourceMap() {
        // Returns null both before the first push and once every push has been popped.
        if (_sourceMapStack == null) {
            return null;
        }
        if (_sourceMapStack.size() == 0) {
            return null;
        }
        return (MapRuntime)_sourceMapStack.peek();
    }

    @Override
    public int getSourceMapDepth() {
        // The stack is only created on the first push
        if (_sourceMapStack == null) {
            return 0;
        }
        return _sourceMapStack.size();
    }

    @Override
    public TestCaseNode getTestCase() {
        return _testCase;
    }

    @Override
    public void setTestCase(TestCaseNode testCase) {
        _testCase = testCase;
    }

    @Override
    public boolean isTestCaseInput() {
        return _testCaseInput;
    }

    @Override
    public void setTestCaseInput(boolean testCaseInput) {
        _testCaseInput = testCaseInput;
    }

    @Override
    public String getTestDocInputMapPath() {
        return _testDocInputMapPath;
    }

    @Override
    public void setTestDocInputMapPath(String testDocInputMapPath) {
        _testDocInputMapPath = testDocInputMapPath;
    }

    @Override
    public String getTestDocOutputMapPath() {
        return _testDocOutputMapPath;
    }

    @Override
    public void setTestDocOutputMapPath(String testDocOutputMapPath) {
        _testDocOutputMapPath = testDocOutputMapPath;
    }

    @Override
    public int getTestInputDocType() {
        return _testInputDocType;
    }

    @Override
    public void setTestInputDocType(int testInputDocType) {
        _testInputDocType = testInputDocType;
    }

    @Override
    public TestSuiteFilter getTestInputFilter() {
        return _testInputFilter;
    }

    @Override
    public void setTestInputFilter(TestSuiteFilter testInputFilter) {
        _testInputFilter = testInputFilter;
    }

    @Override
    public void setEnclosingNestedLookupFilter(NestedLookupFilter nlf) {
        _enclosingNestedLookupFilter = nlf;
    }

    @Override
    public NestedLookupFilter getEnclosingNestedLookupFilter() {
        return _enclosingNestedLookupFilter;
    }

    @Override
    public MapElemNode getTestIoReadRootMapElem() {
        return _testIoReadRootMapElem;
    }

    @Override
    public void setTestIoReadRootMapElem(MapElemNode testIoReadRootMapElem) {
        _testIoReadRootMapElem = testIoReadRootMapElem;
    }

    @Override
    public TestSuiteFilter getTestOutputFilter() {
        return _testOutputFilter;
    }

    @Override
    public void setTestOutputFilter(TestSuiteFilter testOutputFilter) {
        _testOutputFilter = testOutputFilter;
    }

    @Override
    public void addInputUrl(String mapElemPath, String url) {
        // The path is prefixed with ExprParser.INREF. matchSource compares the prefixed string
        // with the IoRuntime's map element name. Entries keep the order they were added, which
        // decides which duplicate matches first.
        addMapElemIoSource(ExprParser.INREF + mapElemPath, new StreamSource(url));
    }

    @Override
    public void addInputFile(String mapElemPath, File file) {
        // File.toURI resolves a relative file against the working directory at the time of this
        // call, so the stored system id is absolute.
        addMapElemIoSource(ExprParser.INREF + mapElemPath, new StreamSource(file.toURI().toString()));
    }

    public void addInputSource(String mapElemPath, Source source) {
        addMapElemIoSource(ExprParser.INREF + mapElemPath, source);
    }

    @Override
    public void addOutputUrl(String mapElemPath, String url) {
        // The path is prefixed with ExprParser.OUTREF for matchResult. Entries keep the order they
        // were added.
        addMapElemIoResult(ExprParser.OUTREF + mapElemPath, new StreamResult(url));
    }

    @Override
    public void addOutputFile(String mapElemPath, File file) {
        // File.toURI makes the stored system id absolute, resolved against the working directory
        // at the time of this call.
        addMapElemIoResult(ExprParser.OUTREF + mapElemPath, new StreamResult(file.toURI().toString()));
    }

    public void addOutputResult(String mapElemPath, Result result) {
        addMapElemIoResult(ExprParser.OUTREF + mapElemPath, result);
    }

    @Override
    public Source getSourceToParse() {
        return _sourceToParse;
    }

    @Override
    public void setSourceToParse(Source source) {
        _sourceToParse = source;
    }

    @Override
    public StreamResult popCurrentStreamResult() {
        // An empty stack throws EmptyStackException. The stack is created in the constructor, so
        // it is never null.
        return (StreamResult)_currentStreamResultStack.pop();
    }

    @Override
    public StreamResult peekCurrentStreamResult() {
        // Returns null rather than throwing when nothing has been pushed.
        if (_currentStreamResultStack.size() > 0) {
            return (StreamResult)_currentStreamResultStack.peek();
        }
        return null;
    }

    @Override
    public void pushCurrentStreamResult(StreamResult sr) {
        _currentStreamResultStack.push(sr);
    }

    @Override
    public void setUseStructRuntime(boolean testRun) {
        _useStructRuntime = testRun;
    }

    @Override
    public boolean isUseStructRuntime() {
        return _useStructRuntime;
    }

    @Override
    public boolean isShowOutput() {
        return _showOutput;
    }

    @Override
    public void setShowOutput(boolean showOutput) {
        _showOutput = showOutput;
    }

    @Override
    public int getMaxRowCount() {
        return _maxRowCount;
    }

    @Override
    public void setMaxRowCount(int maxRowCount) {
        _maxRowCount = maxRowCount;
    }

    @Override
    public int getMaxIterCount() {
        return _maxIterCount;
    }

    @Override
    public void setMaxIterCount(int maxIterCount) {
        _maxIterCount = maxIterCount;
    }

    @Override
    public long getReadRowCount() {
        return _readRowCount;
    }

    @Override
    public void setReadRowCount(long readRowCount) {
        _readRowCount = readRowCount;
    }

    @Override
    public long getWriteRowCount() {
        return _writeRowCount;
    }

    @Override
    public void setWriteRowCount(long writeRowCount) {
        _writeRowCount = writeRowCount;
    }

    @Override
    public DatabaseExecContext getDatabaseExecContext() {
        return _databaseExecContext;
    }

    @Override
    public void setDatabaseExecContext(DatabaseExecContext databaseExecContext) {
        _databaseExecContext = databaseExecContext;
    }

    public boolean isTransactional() {
        // This class always reports itself as transactional.
        return true;
    }

    @Override
    public void setTestClassLoader(ClassLoader testClassLoader) {
        // The old loader is closed only when it is being cleared to null. Replacing it with
        // another non-null loader leaves the old one open.
        if (_testClassLoader != null && testClassLoader == null) {
            ClasspathModel.closeClassLoader(_testClassLoader);
        }
        _testClassLoader = testClassLoader;
    }

    @Override
    public ClassLoader getTestClassLoader() {
        return _testClassLoader;
    }

    @Override
    public File getInputFile() {
        return _inputFile;
    }

    @Override
    public void setInputFile(File file) {
        _inputFile = file;
    }

    @Override
    public boolean isSkipAutoOutMap() {
        return _skipAutoOutMap;
    }

    @Override
    public void setSkipAutoOutMap(boolean skipAutoOutMap) {
        _skipAutoOutMap = skipAutoOutMap;
    }

    @Override
    public boolean isKeepEditor() {
        return _keepEditor;
    }

    @Override
    public void setKeepEditor(boolean keepEditor) {
        _keepEditor = keepEditor;
    }

    @Override
    public void setKeepClasspath(boolean keepClasspath) {
        _keepClasspath = keepClasspath;
    }

    @Override
    public boolean isKeepClasspath() {
        return _keepClasspath;
    }

    @Override
    public void setExecutionListener(MapExecutionListener l) {
        _executionListener = l;
    }

    @Override
    public MapExecutionListener getExecutionListener() {
        return _executionListener;
    }

    @Override
    public MessageAdaptor getMessageAdaptor() {
        return _messageAdaptor;
    }

    @Override
    public void setMessageAdaptor(MessageAdaptor adaptor) {
        _messageAdaptor = adaptor;
    }

    @Override
    public void compileExceptionOrError(CompileContext cc, Throwable t) {
        StatusItemImpl mainStatusItem = getExecutionStatusInternal().addItem(4, 201, t, null);
        // isAssignableFrom also covers subclasses of these two types. For class-loading failures,
        // a sub-item carrying the throwable's message is added under the main item.
        if (ClassNotFoundException.class.isAssignableFrom(t.getClass())
            || NoClassDefFoundError.class.isAssignableFrom(t.getClass())) {
            StatusItemImpl subStatusItem = (StatusItemImpl)getExecutionStatusInternal().createStatusItem(SeverityLevel.toSeverityLevel(4),
                                                                                                         237);
            subStatusItem.setText(t.getMessage());
            mainStatusItem.addItem(subStatusItem);
        }
    }

    @Override
    public boolean parseDocument(ContentHandler ch, RuntimeAdaptorStorage storage) {
        // Requires setMapRuntime to have been called; with no map runtime set, this throws
        // NullPointerException.
        return _mapRuntime.getRuntimeAdaptor().parseDocument(this, ch, storage);
    }

    @Override
    public boolean isSavesObjects() {
        return _savesObjects;
    }

    @Override
    public void setSavesObjects(boolean saves) {
        _savesObjects = saves;
    }

    @Override
    public boolean isExecutionStatusProcessing() {
        return _executionStatusProcessing;
    }

    @Override
    public void setExecutionStatusProcessing(boolean processing) {
        _executionStatusProcessing = processing;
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

    public void setExecutionStatusMap(String path) {
        if (path != null) {
            // The path is resolved to a map runtime when it is set. The getter above returns that
            // runtime's name, not the string given here.
            _executionStatusMap = _runtime.getMapRuntime(path);
        }
        else {
            _executionStatusMap = null;
        }
    }

    public void setUseJavaMapReader(boolean useJavaMapReader) {
        _useJavaMapReader = useJavaMapReader;
    }

    @Override
    public void setExitToAllowCallback(boolean exit) {
        _exitToAllowCallback = exit;
    }

    @Override
    public boolean isExitToAllowCallback() {
        return _exitToAllowCallback;
    }

    @Override
    public boolean isUseJavaMapReader() {
        return _useJavaMapReader;
    }

    public JavaMapReader getJavaMapReader() {
        return _javaMapReader;
    }

    @Override
    public void setJavaMapReader(JavaMapReader javaMapReader) {
        _javaMapReader = javaMapReader;
    }

    public boolean isCaching() {
        return getRuntime().isCaching();
    }

    public ValidationElem getValidationElem(List<?> list, int startIndex) {
        // A new element is built on every call; nothing is cached.
        return (new ValidationElemImpl(list, startIndex));
    }

    public ValidationElem getValidationElem(List<?> list, String mapElemPath) {
        return (new ValidationElemImpl(list, mapElemPath));
    }

    @SuppressWarnings("unchecked")
    @Override
    public StatusItem addMapNode(StatusItem re, String mapElem) {
        // Uses the current map runtime's name, so setMapRuntime must have been called first.
        re.addNode(102, NodeTypeNumbers.MAP, getMapRuntime().getName(), NodeTypeNumbers.MAP_ELEM, mapElem);
        return re;
    }

    public Object getCachedItem(String key) {
        return getRuntime().getCachedItem(key);
    }

    public void addCachedItem(String key, Object value) {
        getRuntime().addCachedItem(key, value);
    }

    public SeverityLevel getHighestSeverityLevel() {
        return getExecutionStatus().getHighestSeverityLevel();
    }

    public StatusItem addItem(SeverityLevel severityLevel, int errorCode, Throwable exception) {
        return getExecutionStatus().addItem(severityLevel, errorCode, exception);
    }

    public StatusItem addItem(SeverityLevel severityLevel, int errorCode) {
        return getExecutionStatus().addItem(severityLevel.getNumValue(), errorCode);
    }

    public StatusItem createStatusItem(SeverityLevel severityLevel, int errorCode) {
        return getExecutionStatus().createStatusItem(severityLevel, errorCode);
    }

    public List<StatusItem> getStatusItems() {
        return getExecutionStatus().getStatusItems();
    }

    public DateConverter getDateConverter() {
        // Unlike getDataFormatConverterDate, this builds a new converter on every call.
        return (new DataFormatConverterDate(this));
    }

    public BinaryConverter getBinaryConverter() {
        // Unlike getDataFormatConverterBinary, this builds a new converter on every call.
        return (new DataFormatConverterBinary());
    }

    public Set<String> getValueSet(int valueMapInd) {
        MapOrStructRuntimeInternal currentRuntime = getMapRuntime();
        // Reads remembered nodes from the current map runtime, and the result is cast to a Set.
        return (Set)currentRuntime.getRememberedNode(MapOrStructRuntimeInternal.RN_VALUES, valueMapInd);
    }

    @Override
    public List<?> getValueSets() {
        MapOrStructRuntimeInternal currentRuntime = getMapRuntime();
        return currentRuntime.getRememberedNodes(MapOrStructRuntimeInternal.RN_VALUES);
    }

    public List<Object> sequenceToList(Object values) {
        return getMapRuntime().getRuntimeAdaptor().sequenceToList(values);
    }

    public String valueToString(Object obj) {
        return getMapRuntime().getRuntimeAdaptor().valueToString(obj);
    }

    @Override
    public String toString() {
        // Shows the source's system id when there is one, otherwise a fixed message.
        if (_source != null && _source.getSystemId() != null) {
            return _source.getSystemId();
        }
        else {
            return Messages.MapExecutionContextImpl_SystemIdNotSpecified;
        }
    }

    public int getOverallSeverity() {
        return getExecutionStatus().getOverallSeverity();
    }

    public void exportToXml(Writer writer) throws IOException {
        getExecutionStatus().exportToXml(writer);
    }

    public boolean isOK() {
        return getExecutionStatus().isOK();
    }
}
