package com.valtano.transform.runtime.func;

import com.valtano.transform.runtime.HasUrl;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.MapOrStructRuntimeInternal;

import org.xml.sax.ContentHandler;
import org.xml.sax.XMLReader;

/**
 * Read side of an IO expression. It adds creation of the SAX reader that feeds the input document
 * into the map.
 */
public interface IoReadRuntime extends IoRuntime, HasUrl
{

	/**
	 * Get a reader, using the appropriate rep, suitable for use by the sax parser to read
	 * the input document.
	 */
	public XMLReader createReader(
		MapExecutionContextInternal ec,
		MapOrStructRuntimeInternal mapRuntime,
		ContentHandler mapReader);

}
