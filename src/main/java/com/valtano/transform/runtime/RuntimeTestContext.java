/*
 * Defines the hooks a map run uses when it is a test run, plus accessors for test suite filters
 * and test settings; in executeMap a called map gets its own context from
 * createCalledMapTestContext, then executeSetupWriteToSingleStream returns the StreamResult that
 * is later passed to displayCalledMapResults after the map runs.
 */
package com.valtano.transform.runtime;

import com.valtano.transform.map.MapElemNode;
import com.valtano.transform.testsuite.TestSuiteFilter;

import javax.xml.transform.stream.StreamResult;

public interface RuntimeTestContext {

	public RuntimeTestContext createCalledMapTestContext(MapExecutionContextInternal ec);

	/**
	 * The returned StreamResult must be kept by the caller and passed to the display method once
	 * the run finishes.
	 */
	public StreamResult executeSetupWriteToSingleStream(MapExecutionContextInternal ec,
			MapOrStructRuntimeInternal mapRuntime, StreamResult sr);

	public boolean isNeedTestSuiteFilters();

	public void setNeedTestSuiteFilters(boolean needTestSuiteFilters);

	public TestSuiteFilter getTestInputFilter();

	public void setTestInputFilter(TestSuiteFilter testInputFilter);

	public TestSuiteFilter getTestOutputFilter();

	public void setTestOutputFilter(TestSuiteFilter testOutputFilter);

	public void setupTestSuiteFilters(MapElemNode inputElem, MapElemNode outputElem, MapExecutionContextInternal ec);

	public void displayResults(MapExecutionContextInternal ec, StreamResult sr);

	public void displayCalledMapResults(MapExecutionContextInternal ec, StreamResult sr);

	public int getInputDocType();

	public int getOutputDocType();

	public int getMaxInputCharacters();

	public boolean isAutomatic();

	public boolean isShowElem();
}
