/*
 * Builds the SAX XMLReader that parses the input of a map element. createReader gets the reader
 * from the representation runtime, attaches the map's ContentHandler and an optional
 * NestedLookupFilter, and for non-nested readers picks a Source via createSource. When a character
 * window is configured, extractPart narrows that source through a LimitedReader. setExpr and
 * setElemNode supply the element name and node that createReader needs; without the node it
 * returns null. Failures become status items carrying the map and element names, and null is
 * returned instead of a reader.
 */
package com.valtano.transform.runtime.func;

import com.valtano.base.Environment;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.expr.ExprHolderNode;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.runtime.IoRuntimeExecutionContext;
import com.valtano.transform.runtime.IoStreamRuntimeExecutionContext;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.MapOrStructRuntimeInternal;
import com.valtano.transform.runtime.NestedLookupFilter;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.StatusItemImpl;
import com.valtano.transform.runtime.rep.RepRuntime;
import com.valtano.util.Util;

import java.io.IOException;
import java.io.Reader;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import org.eclipse.osgi.util.NLS;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.transform.io.utils.ReaderUtils;
import org.talend.transform.runtime.api.JavaMapReader;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class IoReadRuntimeImpl extends IoRuntimeImpl implements
    IoReadRuntime, Cloneable
{
	private static final Logger _log = LoggerFactory
			.getLogger(IoReadRuntimeImpl.class);

    // Used for error reporting
    private String       _mapElemName;
    /**
     * createReader returns null while this is unset, so setElemNode must be called first.
     */
    protected RuntimeElemNode _elemNode;

    protected static final int BUF_SIZE = 16384;

    public IoReadRuntimeImpl()
    {
    }

    /**
     * Need to save the name of the map element where this occurs - for error
     * reporting
     */
    @Override
    public void setExpr(ExprNode exprNode)
    {
        // A null expression keeps the previous name; if none was ever set, toString shows
        // "<root>".
        if (exprNode != null) {
            ExprHolderNode exprHolder = exprNode.getEnclosingNode();
            _mapElemName = exprHolder.toString();
        }
    }

    @Override
    public String getMapElemName()
    {
        return _mapElemName;
    }

    @Override
    public void setElemNode(RuntimeElemNode elem)
    {
        _elemNode = elem;
    }

    @Override
    public RuntimeElemNode getElemNode()
    {
        return _elemNode;
    }

    @Override
    public String getDocumentSystemIdSubclass(MapExecutionContextInternal ec, String url)
    {
        // An overriding StreamSource's system id wins, even if null; otherwise a missing url falls
        // back to the resolved URL, and a given url is returned unchanged.
        Source ecSource = ec.getSourceForIoRuntime(this);
        if (ecSource instanceof StreamSource) {
            return ((StreamSource) ecSource).getSystemId();
        }
        if (url == null) {
            return getUrlResolved();
        }
        return url;
    }

    /**
     * Get the source for parsing If null, the returned source can't be parsed
     */
    protected Source createSource(
    		MapExecutionContextInternal ec, MapOrStructRuntimeInternal mapRuntime, IoRuntimeExecutionContext ioEc) 
    {
        // Precedence from highest: an input stream in the IO execution context, a source set on
        // the executor for this IO, the resolved URL, then ec.getSource(). With a URL and an
        // executor override both present, the override is returned.
        Source source = null;
        
        // Check for a streaming source first
        if (ioEc != null && ioEc instanceof IoStreamRuntimeExecutionContext
        		&& ((IoStreamRuntimeExecutionContext)ioEc).getInputStream() != null)
        {
        	IoStreamRuntimeExecutionContext sioEc = (IoStreamRuntimeExecutionContext)ioEc;
            source = new StreamSource(sioEc.getInputStream());
            source.setSystemId(getDocumentSystemId(ec));
            return source;
        }

        // Otherwise use the resolved URL, if any
        String url = getUrlResolved();
        if (url != null) {
            source = new StreamSource(url);
        }

        // A source set into the executor for this IO overrides the URL
        Source ecSource = ((Source) (ec.getSourceForIoRuntime(this)));
        if (ecSource != null) {
            if (_log.isDebugEnabled()) {
                _log.debug("Using overridden Source: " + this + " url: " + ecSource);
            }
            source = ecSource;
        }

        if (source == null) {
            // Fall back to the source of the execution context
            source = (Source)ec.getSource();
        }

        return source;
    }

    /**
     * Get a reader, using the appropriate rep, suitable for use by the sax parser to read
     * the input document.
     */
    @Override
    public XMLReader createReader(
    		MapExecutionContextInternal ec, MapOrStructRuntimeInternal mapRuntime, ContentHandler mapReader)
    {
    	// Without an element node the representation runtime cannot be asked for a reader.
    	if (_elemNode == null)
    		return null;

        XMLReader inputReader = null;

        _mapRuntime = mapRuntime;

        // The argument is ignored; the _repRuntime field is returned.
        RepRuntime repRuntime = getRepRuntime(mapRuntime);
        IoRuntimeExecutionContext ioEc = ec.getIoRuntimeExecutionContext(this);

        try {
        	// First we make sure everything is set up correctly
            inputReader = repRuntime.getReader(ec.getExecutionStatusInternal(), ec, this,  _elemNode);
            if (inputReader == null)
                return null;

            // mapReader is the innermost handler; each filter installed later wraps the current
            // handler, so it sees events first.
            inputReader.setContentHandler(mapReader);

            // Install a filter to handle nested IO expressions
            if (isHasNestedIoExprs()) {
                NestedLookupFilter nlf = new NestedLookupFilter(ec,  _elemNode, true);
                nlf.setContentHandler(inputReader.getContentHandler());
                inputReader.setContentHandler(nlf);

                if (_log.isDebugEnabled())
                    _log.debug("createReader: NestedLookupFilter installed");
            }

            // Nested readers are returned with their filters but no source, since their input
            // comes from a parent reader.
            if (isNested())
            	// Everything from here on out has to do with the source
            	// which nested readers don't need
                return inputReader;

        } catch (Exception ex) {
            // Any exception from getReader or filter setup becomes a status item naming the map,
            // the element and the resolved URL, and no reader is returned.
            StatusItemImpl re = (StatusItemImpl)ec.getExecutionStatusInternal().addItem(
            	4, 312, ex);
            re.addNode(102, NodeTypeNumbers.MAP, mapRuntime.getName(), 
            	NodeTypeNumbers.MAP_ELEM, _mapElemName );
            re.setText(NLS.bind(com.valtano.transform.runtime.Messages.IoReadRuntimeImpl_URL, getUrlResolved()));
            return null;
        }

        // A JavaMapReader produces data itself, so it is registered with the context and the
        // executor is told to exit for a callback; no source is set.
        if (ec.isUseJavaMapReader() && inputReader instanceof JavaMapReader) {
        	// In this case no data source is needed
            ec.setJavaMapReader((JavaMapReader)inputReader);
            ec.setExitToAllowCallback(true);       
            return inputReader;
        }

        // Test runs are refused unless the representation allows them or batch test mode is on.
        if (ec.isTestRun()
        		&& !repRuntime.isTestRunAllowed()
        		&& !Environment.isBatchTestMode()) {
      	   	StatusItemImpl re = (StatusItemImpl)ec.getExecutionStatusInternal().
      	   		addItem(4, 346);
      	   	re.addNode(102, NodeTypeNumbers.MAP, mapRuntime.getName(), 
                NodeTypeNumbers.MAP_ELEM, _mapElemName );
      	   	return null;
        }

        // Only reps that require a source get one
        if (repRuntime.isRequiresSource()) {
        	
            // Subclasses may override this; IoReadMessageRuntimeImpl reads from a message adaptor
            // here.
            Source source = createSource(ec, mapRuntime, ioEc);
            if (source == null) {
                StatusItemImpl re = (StatusItemImpl)ec.getExecutionStatusInternal().addItem(
                	4, 313);
                re.addNode(102, NodeTypeNumbers.MAP, mapRuntime.getName(), 
                    NodeTypeNumbers.MAP_ELEM, _mapElemName );
                return null;
            }

            try {
            	// Only stream sources can be limited to a part of the input
            	if (source instanceof StreamSource) {
            		// A test context limit of zero or more replaces the configured length. For
            		// example, with _length 0 and a limit of 500, 500 characters are used; with a
            		// limit of -1, _length stays.
            		long length = _length;
                	if (ec.getTestContext() != null && ec.getTestContext().getMaxInputCharacters() >= 0) {
                		length = ec.getTestContext().getMaxInputCharacters() ;
                	}
                		
                	// With both length and start offset at zero, the stream is parsed whole and
                	// untouched.
                	if (length > 0 || _startOffset > 0)
                		extractPart(ec, length, (StreamSource)source, repRuntime.getEncoding());
                }
            } catch (Exception ex) {
                StatusItemImpl re = (StatusItemImpl)ec.getExecutionStatusInternal().
                	addItem(4, 312, ex);
                re.addNode(102, NodeTypeNumbers.MAP, mapRuntime.getName(), 
                	NodeTypeNumbers.MAP_ELEM, _mapElemName );
                re.setText(NLS.bind(com.valtano.transform.runtime.Messages.IoReadRuntimeImpl_URL, getUrlResolved()));
                return null;
            }

            // setupSourceProperty depends on the source registered here, so this order must hold.
            ec.setSourceToParse(source);
        	// Now that we know what the source is, we update the source property
            ec.setupSourceProperty();
        }

        return inputReader;
    }

    /**
     * Request a portion of the data to be used, instead of the whole document
     */
    protected void extractPart(
    		MapExecutionContextInternal ec, long length, StreamSource streamSource, String encoding) 
    		throws IOException, SAXException 
    {
    	if (_log.isDebugEnabled())
    	    _log.debug("extractPart - start: " + _startOffset + " length: " + length);

    	// Binary representations get a byte-buffered reader; the others decode with the
    	// representation's encoding.
    	Reader r =
                (_repRuntime.isUseBinaryStream()) ? ReaderUtils.getByteBufferedReader(streamSource) :
                	ReaderUtils.getBufferedReader(streamSource, encoding);
    	
    	if (r == null) {
    		Util.impossible("Unable to create reader: " + this);
    	}
        
        // The offset is skipped on the underlying reader before wrapping, so the length counts
        // from the offset: start 100 and length 50 pass 50 characters starting after the first
        // 100.
        r.skip(_startOffset);
        
        // Zero, meaning no length per the IoRuntime contract, reaches here only when a start
        // offset is set, and is passed to LimitedReader as -1 instead of as a zero limit.
        long useLength = (length == 0 ? -1 : length);
        
        Reader rToUse = new LimitedReader(r, useLength, ec);
        
        // The source now carries this reader, which the parser uses in place of its stream or
        // system id.
        streamSource.setReader(rToUse);
        
    }

    public RepRuntime getRepRuntime(MapOrStructRuntimeInternal mapRuntime)
    {
    	return _repRuntime;
    }

    @Override
    public Object clone()
    {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            // Reached only if the superclass refuses cloning, which the Cloneable declaration is
            // meant to exclude; null is returned if Util.impossible returns.
            Util.impossible(e);
        }
        return null;
    }

    @Override
    public String toString()
    {
        String url = getUrlResolved();
        // "<map/struct source>" marks a reader with no resolved URL, whose input comes from the
        // context's source.
        return "IO Reader: Map Element: " + (_mapElemName != null ? _mapElemName : "<root>") +
                " " + super.toString() +
                " URL: " + (url != null ? url : "<map/struct source>");
    }

}
