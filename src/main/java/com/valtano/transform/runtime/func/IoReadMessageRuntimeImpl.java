/*
 * Reads a map's input as a message through the execution context's MessageAdaptor. createReader
 * gives each run a fresh property map, builds the reader through the superclass, and, when
 * IoReadMessagePropsRuntimeImpl.finishSetup has registered a props element via setEmitPropsElem,
 * wraps the reader's handler chain in an EmitPropsFilter that holds the same map. The superclass
 * calls the overridden createSource, which passes that map to MessageAdaptor.readMessage.
 */
package com.valtano.transform.runtime.func;

import com.valtano.transform.map.MapElemNode;
import com.valtano.transform.runtime.EmitPropsFilter;
import com.valtano.transform.runtime.IoRuntimeExecutionContext;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.MapOrStructRuntimeInternal;

import java.util.HashMap;
import java.util.Properties;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.transform.runtime.api.MessageAdaptor;
import org.xml.sax.ContentHandler;
import org.xml.sax.XMLReader;

public class IoReadMessageRuntimeImpl
	extends IoReadRuntimeImpl
	implements IoReadRuntime, Cloneable 
{
	private static final Logger _log = LoggerFactory
			.getLogger(IoReadMessageRuntimeImpl.class);

	// The element where the properties are put
	protected MapElemNode _emitPropsElem;
	protected Properties		_properties;

	/**
	 * Creates a new message read execution context
	 */
	@Override
    public IoRuntimeExecutionContext getExecutionContext(MapExecutionContextInternal ec) {
		return new IoReadMessageRuntimeExecutionContextImpl();
	}

	/**
	 * Resets the message properties and, if a props element is set,
	 * installs a filter that emits them.
	 */
	@Override
    public XMLReader createReader(MapExecutionContextInternal ec,
			MapOrStructRuntimeInternal mapRuntime,
			ContentHandler mapReader) {
		// The map must exist before super.createReader runs, because that call reaches
		// createSource, which passes rmec.getProperties() to readMessage; each call replaces any
		// earlier map.
		IoReadMessageRuntimeExecutionContextImpl rmec = 
			(IoReadMessageRuntimeExecutionContextImpl)ec.getIoRuntimeExecutionContext(this);
		rmec.setProperties(new HashMap());
		XMLReader reader = super.createReader(ec, mapRuntime, mapReader);
		if (reader != null && _emitPropsElem != null) {
			
			// Place the filter for headers on the reader
			EmitPropsFilter epf = new EmitPropsFilter(
				ec, rmec.getProperties(), _emitPropsElem);
			// The filter wraps whatever handler the superclass installed, so events pass through
			// EmitPropsFilter first, then any NestedLookupFilter, then mapReader.
			epf.setContentHandler(reader.getContentHandler());
			reader.setContentHandler(epf);

			if (_log.isDebugEnabled())
				_log.debug("createReader: EmitPropsFilter installed");

		}
		return reader;
	}

	@Override
    protected Source createSource(
		MapExecutionContextInternal ec, MapOrStructRuntimeInternal mapRuntime, IoRuntimeExecutionContext ioEc) 
	{
		Source source = super.createSource(ec, mapRuntime, ioEc);
		
		// In a test run, a source found by the superclass is used as is and the adaptor is not
		// consulted.
		if (source != null && ec.isTestRun()) {
			return source;
		}

		MessageAdaptor ma = ec.getMessageAdaptor();
		// Returning null makes the superclass report its own missing-source item as well and
		// return no reader.
		if (ma == null) {
			ec.getExecutionStatusInternal().addItem(4, 331);
			return null;
		}
		IoReadMessageRuntimeExecutionContextImpl rmec = 
			(IoReadMessageRuntimeExecutionContextImpl)ec.getIoRuntimeExecutionContext(this);
		return (StreamSource)ma.readMessage(ec, StreamSource.class, 1, getEndpoint(), rmec.getProperties());
	}
	
	void setEmitPropsElem(MapElemNode elem) {
		_emitPropsElem = elem;
	}
}
