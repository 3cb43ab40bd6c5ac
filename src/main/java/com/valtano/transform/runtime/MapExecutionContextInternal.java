/*
 * Declares the internal side of a map execution context. On top of the public, XQuery and runtime
 * contexts it extends, it adds the state a single run carries: test-run settings and filters, a
 * source and result for each IoRuntime, recorders for input and output events, row and iteration
 * limits and counters, validation flags, a database context and a termination listener. Stream
 * results and source maps each come in push, peek and pop sets, so nested work must pop what it
 * pushed to leave the outer entry current. ioIsSetup and isIoSetup are paired: the first records
 * that an IoRuntime has been set up, and the second queries it.
 */
package com.valtano.transform.runtime;

import com.valtano.base.SAXEventRecorder;
import com.valtano.base.xquery.ExecutionContext;
import com.valtano.transform.RuntimeEditor;
import com.valtano.transform.map.MapElemNode;
import com.valtano.transform.rep.db.DatabaseExecContext;
import com.valtano.transform.runtime.func.IoRuntime;
import com.valtano.transform.runtime.rep.RepRuntime;
import com.valtano.transform.testsuite.TestCaseNode;
import com.valtano.transform.testsuite.TestSuiteFilter;

import java.io.File;
import java.util.Map;
import java.util.Properties;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.talend.transform.runtime.api.JavaMapReader;
import org.talend.transform.runtime.api.MapExecutionContext;
import org.talend.transform.runtime.api.MapRuntime;
import org.talend.transform.runtime.common.BinaryConverter;
import org.talend.transform.runtime.common.DateConverter;
import org.talend.transform.runtime.common.MapExecutionRuntimeContext;
import org.xml.sax.ContentHandler;

/**
 * Extends three context types at once, so an implementation must satisfy all of their contracts
 * together with the members declared here.
 */
public interface MapExecutionContextInternal extends MapExecutionContext, ExecutionContext, MapExecutionRuntimeContext {

	public void executionTerminated();
	public boolean isIoSetup(IoRuntime io);
	public void ioIsSetup(IoRuntime ioRuntime);
	public RuntimeTestContext getTestContext();

	public void setTestContext(RuntimeTestContext newTc);

	public boolean isAsync();

	public void setAsync(boolean newAsync);
	public boolean isSavesObjects();

	public void setSavesObjects(boolean newSavesObjects);
	public boolean isShowElem();

	public void setShowElem(boolean newShowElem);
	public RepRuntime getShowElemRepRuntime();

	public void setShowElemRepRuntime(RepRuntime newShowElemRepRuntime);
	public Map<String, Object> getOrCreateExecutionProperties();

	public void synchronizeExecutionProperties();

	public void setupSourceProperty();

	/**
	 * This method and the setter below have no public keyword, but as interface members they are
	 * public all the same.
	 */
	ExecutionStatusInternal getExecutionStatusInternal();

	void setExecutionStatus(ExecutionStatusInternal newExecutionStatus);
	public BinaryConverter getDataFormatConverterBinary();

	public DateConverter getDataFormatConverterDate();
	/**
	 * Looks up execution state for the IoRuntime passed in, so that state is kept separately for
	 * each IoRuntime.
	 */
	public IoRuntimeExecutionContext getIoRuntimeExecutionContext(IoRuntime ioRuntime);

	public void mapTermination();
	public void checkForUnusedSourcesOrResults();
	/**
	 * Source and result are looked up by IoRuntime, so separate IoRuntime objects can be bound to
	 * separate endpoints within one execution.
	 */
	public Source getSourceForIoRuntime(IoRuntime ioRuntime);
	public Result getResultForIoRuntime(IoRuntime ioRuntime);
	public Source getSourceToParse();

	public void setSourceToParse(Source newSourceToParse);
	/**
	 * Stream results form a stack: push makes a result current, peek reads the current result
	 * without removing it, and pop removes it.
	 */
	public StreamResult popCurrentStreamResult();
	public StreamResult peekCurrentStreamResult();
	public void pushCurrentStreamResult(StreamResult newStreamResult);
	public Result getAdaptorResult();

	public void setAdaptorResult(Result newAdaptorResult);
	public Source getAdaptorSource();

	public void setAdaptorSource(Source newAdaptorSource);
	public boolean isForTestDisplay();

	public void setForTestDisplay(boolean newForTestDisplay);
	public boolean isTestRun();

	public void setTestRun(boolean newTestRun);
	public SAXEventRecorder getInputRecorder();

	public void setInputRecorder(SAXEventRecorder newInputRecorder);
	public ContentHandler getLocatorReader();

	public void setLocatorReader(ContentHandler newLocatorReader);
	public MapOrStructRuntimeInternal getMapRuntime();

	public void setMapRuntime(MapOrStructRuntimeInternal newMapRuntime);
	public Properties getOutputProperties();

	public void setOutputProperties(Properties newOutputProperties);
	public SAXEventRecorder getOutputRecorder();

	public void setOutputRecorder(SAXEventRecorder newOutputRecorder);
	public boolean isOutputValidating();

	public void setOutputValidating(boolean newOutputValidating);
	public boolean isStructValidating();

	public void setStructValidating(boolean newStructValidating);
	/**
	 * Uses the raw Map type, so callers must cast the keys and values themselves.
	 */
	public Map getValidationElemMap();

	public RuntimeEngineInternal getRuntime();

	public void setRuntime(RuntimeEngineInternal newRuntime);
	public RuntimeEditor getRuntimeEditor();

	/**
	 * Source maps form a stack in the same way as stream results, and getSourceMapDepth reports
	 * how many are currently on it.
	 */
	public MapRuntime popSourceMap();

	public void pushSourceMap(MapRuntime sourceMap);
	public MapRuntime peekSourceMap();

	public int getSourceMapDepth();

	public void setUseStructRuntime(boolean newUseStructRuntime);
	public boolean isUseStructRuntime();

	public TestCaseNode getTestCase();

	public void setTestCase(TestCaseNode newTestCase);
	public boolean isTestCaseInput();

	public void setTestCaseInput(boolean newTestCaseInput);

	public void setRecordOutputStream(boolean newRecordOutputStream);
	public boolean isRecordOutputStream();

	public void setRecordedOutputStream(StreamSource newRecordedOutputStream);
	public StreamSource getRecordedOutputStream();
	
	public String getTestDocInputMapPath();

	public void setTestDocInputMapPath(String newTestDocInputMapPath);
	public String getTestDocOutputMapPath();

	public void setTestDocOutputMapPath(String newTestDocOutputMapPath);
	public int getTestInputDocType();

	public void setTestInputDocType(int newTestInputDocType);
	public TestSuiteFilter getTestInputFilter();

	public void setTestInputFilter(TestSuiteFilter newTestInputFilter);

	public void setEnclosingNestedLookupFilter(
			NestedLookupFilter nestedLookupFilter);
	
	public NestedLookupFilter getEnclosingNestedLookupFilter();
	public MapElemNode getTestIoReadRootMapElem();

    public void setTestIoReadRootMapElem(MapElemNode newTestIoReadRootMapElem);

	public TestSuiteFilter getTestOutputFilter();

	public void setTestOutputFilter(TestSuiteFilter newTestOutputFilter);
	public boolean isShowOutput();

	public void setShowOutput(boolean newShowOutput);
	/**
	 * The row and iteration limits are int, while the read and write counters below are long, so
	 * the counters can grow past the int range.
	 */
	public int getMaxRowCount();

	public void setMaxRowCount(int newMaxRowCount);
	public void setMaxIterCount(int newMaxIterCount);
	public int getMaxIterCount();
	public long getReadRowCount();

	public void setReadRowCount(long newReadRowCount);
	public long getWriteRowCount();

	public void setWriteRowCount(long newWriteRowCount);
	public DatabaseExecContext getDatabaseExecContext();

	public void setDatabaseExecContext(
			DatabaseExecContext newDatabaseExecContext);
	public void setTestClassLoader(ClassLoader newTestClassLoader);

	public ClassLoader getTestClassLoader();
	public File getInputFile();

	public void setInputFile(File newInputFile);

	public boolean isSkipAutoOutMap();
	public void setSkipAutoOutMap(boolean newskipAutoOutMap);
	public boolean isKeepEditor();
	public void setKeepEditor(boolean newKeepEditor);
	public void setKeepClasspath(boolean newKeepClasspath);
	public boolean isKeepClasspath();
	/**
	 * The listener is a MapExecutionListener, whose single callback receives this context when the
	 * map execution terminates.
	 */
	public void setExecutionListener(MapExecutionListener newExecutionListener);

	public MapExecutionListener getExecutionListener();

	public MapRuntime getExecutionStatusMapRuntime();
	public void setExecutionStatusProcessing(boolean newExecutionStatusProcessing);

	public boolean isExecutionStatusProcessing();

	public void setExitToAllowCallback(boolean newExitToAllowCallback);

	public boolean isExitToAllowCallback();

	public boolean isUseJavaMapReader();

	public void setJavaMapReader(JavaMapReader mapReader);
}
