package com.valtano.transform.ioconfig;

/**
 * Mutable holder shared across calls. The output map pass fills it at the first streaming loop
 * that references an input field; the input pass then reads the input path.
 */
public class StreamingConfig {
	
	//  Is a streaming unit specified
	private boolean _activated = false;
	
	// Mapping element path from the input set of elements
	private String _inputStreamElementPath = null;
	
	// Mapping element path from the output set of elements
	private String _outputStreamElementPath = null;

	public boolean isActivated() {
		return _activated;
	}

	public void setActivated(boolean activated) {
		this._activated = activated;
	}

	public String getInputStreamElementPath() {
		return _inputStreamElementPath;
	}

	public void setInputStreamElementPath(String streamElementPath) {
		this._inputStreamElementPath = streamElementPath;
	}

	public String getOutputStreamElementPath() {
		return _outputStreamElementPath;
	}

	public void setOutputStreamElementPath(String streamElementPath) {
		this._outputStreamElementPath = streamElementPath;
	}
}
