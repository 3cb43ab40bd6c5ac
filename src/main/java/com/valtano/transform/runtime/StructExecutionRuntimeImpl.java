/*
 * Executes a struct node through the shared map-or-struct runtime machinery. Validation locks the
 * runtime, validates the struct node, records whether the root element needs an input io
 * expression and builds the io runtimes, with the _validated flag stopping later repeats.
 * runStruct then puts a SAX source read by a MapInputReader and a SAX result around a
 * MapOutputContentHandler into the execution context, and has the adaptor store the input;
 * exceptions from that work are recorded as status items instead of being thrown. In show-element
 * mode, write-url io expressions are swapped for read-url ones.
 */
package com.valtano.transform.runtime;

import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.functions.IoReadUrlNode;
import com.valtano.transform.func.functions.IoWriteUrlNode;
import com.valtano.transform.namespacecontainer.NamespaceContainerNode;
import com.valtano.transform.runtime.func.IoRuntime;
import com.valtano.transform.runtime.rep.RepRuntime;
import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.StructNode;
import com.valtano.util.Util;

import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.transform.runtime.api.ExecutionStatus;
import org.talend.transform.runtime.api.MapExecutionContext;

/**
 * This represents runtime information for a struct.
 */
public class StructExecutionRuntimeImpl extends MapOrStructRuntimeImpl
		implements MapOrStructRuntimeInternal
{

	private static final Logger _log = LoggerFactory
			.getLogger(StructExecutionRuntimeImpl.class);

	protected StructNode _structNode;

	protected ElemNode _runElem;

	public StructExecutionRuntimeImpl(RuntimeEngineInternal runtime,
			StructNode structNode)
	{
		super(runtime);
		_structNode = structNode;
		// The struct node is also stored as the inherited document-reference holder.
		_docRefHolder = structNode;
	}

	public String getName()
	{
		return _structNode.getName();
	}

	@Override
	protected void createIoRuntimes(MapExecutionContextInternal ec,
			RepRuntime inputRep, RepRuntime outputRep)
	{
		super.createIoRuntimes(ec, inputRep, outputRep);
		// The inherited io runtimes are built first, then read runtimes starting from the struct's
		// root element with the given input rep.
		createIoReadRuntimes(ec, _structNode.getRootElem(), inputRep, null);

		RepRuntime repRuntime = _structNode.getXmlRepRuntime(null);	

		// Both the rep runtime and its container list may be null; each container found is
		// registered with the flag true.
		if (repRuntime != null && repRuntime.getNamespaceContainers() != null)
		{
			for (NamespaceContainerNode nsCont : repRuntime.getNamespaceContainers())
			{
			    addNamespaceContainer(nsCont, true);
			}
		}
	}

	
	@Override
	protected void validateInternal(MapExecutionContextInternal ec)
	{
		// Validation runs once; later calls return before taking the lock.
		if (_validated)
		{
			return;
		}
		
		try 
		{
			// The outer finally releases this lock even when structure validation or io runtime
			// creation throws.
			_runtime.lock();
		
			// Do basic structure validation
			_structNode.validate(ec.getExecutionStatusInternal());
	
			if (_structNode.getRootElem() != null)
			{
			    _needsRootIoExprInput = _structNode.isNeedsRootIoExpr(_structNode.getRootElem());
			}
			try
			{			
	            // Conditional validation is allowed only while io runtimes are created; the inner
	            // finally ends it on failure too, and _validated is set only if creation
	            // completes.
	            ElemNode.startCondValidateAllow();

			    createIoRuntimes(ec, null, null);
	            
	            _validated = true;
	        }
			finally
			{
	            ElemNode.endCondValidateAllow();	        
			}
		}
		finally
		{
			_runtime.unlock();
		}
	}

	public ExecutionStatus runStruct(final MapExecutionContext ecxx)
			throws Exception
	{
		final MapExecutionContextInternal ec = (MapExecutionContextInternal) ecxx;
		

		// The anonymous Runnable catches every Exception, so errors in building the source, result
		// or stored input never leave run.
		_runtime.runSansEditor(new Runnable() {
			public void run()
			{
				try
				{

					SAXSource saxSource = new SAXSource();
					MapInputReader reader = new MapInputReader(ec,
							StructExecutionRuntimeImpl.this, saxSource);
					// The reader is built with the source and then installed as that same source's
					// XMLReader, so the two refer to each other.
					saxSource.setXMLReader(reader);

					ec.setAdaptorSource(saxSource);

					SAXResult adaptorResult = new SAXResult(
							new MapOutputContentHandler(ec,
									StructExecutionRuntimeImpl.this));
					ec.setAdaptorResult(adaptorResult);

					StructExecutionRuntimeImpl.this._adaptor.storeInput(ec,
					        StructExecutionRuntimeImpl.this._queryCompileContext,
							null);
				} catch (Exception ex)
				{
                    // Stays null when there is no compile context, so the status item then carries
                    // only the exception.
                    String errorString = null;

				    // Get the generated code so it can be reported with the
                    // exception
                    
                    if (_queryCompileContext != null)
                    {
                        errorString = Util.lineNumberString(_queryCompileContext.toString());
                    }
                    
					ec.getExecutionStatusInternal().addItem(
							64,
							202, ex, errorString);
                }
			};
		}, ec);

		// Errors caught inside the Runnable reach the caller only through this returned status.
		return ec.getExecutionStatusInternal();
	}
	
    /**
     * Replaces the io:write-url() function with io:read-url() so that we can
     * read the url while the editor is running, and not actually
     * execute the write.
     */
    protected IoRuntime getIoRuntime(MapExecutionContextInternal ec, ExprNode ioExprNode,
            boolean childrenAreNested)
    {
        // Applies only in show-element mode and only to write-url functions; the new read-url
        // expression takes over the original's enclosing node.
        if (ec.isShowElem() && ioExprNode.getFunc() instanceof IoWriteUrlNode)
        {
            // Create a read-url node
            IoReadUrlNode func = (IoReadUrlNode)
                this._runtime.getType(NodeTypeNumbers.FUNC).createNode(IoReadUrlNode.class);
            
            // Create an expression node around the node just created.
            ExprNode expr = (ExprNode)
                func.findType(NodeTypeNumbers.EXPR).createNode();
            expr.setFromFunc(func);
            expr.setEnclosingNode(ioExprNode.getEnclosingNode());
            
            return super.getIoRuntime(ec, expr, childrenAreNested);
        }
        
        // Otherwise, go the normal route
        return super.getIoRuntime(ec, ioExprNode, childrenAreNested);
    }

}
