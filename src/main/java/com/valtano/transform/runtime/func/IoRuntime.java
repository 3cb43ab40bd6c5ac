package com.valtano.transform.runtime.func;

import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.runtime.IoRuntimeExecutionContext;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.MapOrStructRuntimeInternal;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.rep.RepRuntime;

import org.talend.transform.runtime.api.MapExecutionContext;

/**
 * One IO operation of a map: where its expression sits, which rep converts the data, which part of
 * the input is used, and its setup before running. Start offset and length are in characters. With
 * both zero the whole input is read, and a length of zero with a nonzero start reads from the
 * start to the end.
 */
public interface IoRuntime
{
    /**
     * Set the expression that forms part of this IO operation
     */
    public void setExpr(ExprNode exprNode);


    /**
     * Where is the expression located
     */
    public String getMapElemName();


    /**
     * Set the runtime element that holds the expression
     */
    public void setElemNode(RuntimeElemNode elem);

    /**
     * Where is the expression located
     */
    public RuntimeElemNode getElemNode();

    /**
     * Return the URL used as the system id for a document when transforming
     *
     * Check the context for a overrides
     */
    public String getDocumentSystemId(MapExecutionContext ec);

    /**
     * Same as the above but if there is an existing url already (from prior call
     * to getDocumentSystemId) then it will use that.
     * @param ec context
     * @param url existing system id, should be the result of calling getDocumentSystemId without this info
     * @return new/previous system id
     */
    public String getDocumentSystemId(MapExecutionContext ec, String url);

    /**
     * Set the test doc system id (for tooling use)
     */
	public void setTestDocumentSystemId(String systemId);

    /**
     * Convert a namespace to a prefix we'll use in names inserted into the output document
     * @param uri the namespace
     */
    public String getNamespacePrefix(String uri);

    /**
     * There are nested expressions that need to be looked up
     */
    public boolean isHasNestedIoExprs();

    /**
     * There are nested expressions that need to be looked up
     */
    public void setHasNestedIoExprs(boolean hasNestedIoExprs);

    /**
     * Set if docref is needed for this url function invocation
     */
    public boolean isDocRefNeeded();

    /**
     * Set if docref is needed for this url function invocation
     */
    public void setDocRefNeeded(boolean docRefNeeded);

    /**
     * The reader is created by a parent instance of the rep
     */
    public boolean isNested();

    /**
     * The reader is created by a parent instance of the rep
     */
    public void setNested(boolean nested);

    /**
     * If non-zero, represents the start of the portion of the input that will be used
     * Units are characters
     */
    public long getStartOffset();

    /**
     * If non-zero, represents the start of the portion of the input that will be used
     * Units are characters
     */
    public void setStartOffset(long startOffset);

    /**
     * If non-zero, represents the length of the portion of the input that will be used
     * Units are characters
     */
    public long getLength();

    /**
     * If non-zero, represents the length of the portion of the input that will be used
     * Units are characters
     */
    public void setLength(long length);

    /**
     * The endpoint used by the message adaptor
     */
    public void setEndpoint(String endpoint);

    /**
     * The message reader passes this to the message adaptor when it reads a message.
     */
    public String getEndpoint();

    /**
     * Get/Set the map runtime
     */
    public MapOrStructRuntimeInternal getMapRuntime();

    /**
     * The read runtime also assigns this itself in createReader, replacing any earlier value.
     */
    public void setMapRuntime(MapOrStructRuntimeInternal mapRuntime);


    /**
     * Get/Create the execution context that will be used at runtime
     */
    public IoRuntimeExecutionContext getExecutionContext(MapExecutionContextInternal ec);
    /**
     * The representation to use to convert to source/dest
     */
    public RepRuntime getRepRuntime();

    /**
     * The read runtime uses this value in getRepRuntime and extractPart, so it must be set before
     * a reader is created.
     */
    public void setRepRuntime(RepRuntime repRuntime);

    /**
     * Set the representation only if the rep name can be validated up front.
     */
    public boolean setAndValidateRepRuntime(MapExecutionContextInternal ec, RuntimeElemNode elemNode, RepRuntime repRuntime);

    /**
     * Finish setup of the IO, validate that it can proceed
     * @param ec the context
     * @param ioExpr io expression 
     * @param elemNode where the expression appears
     * @param ioRuntime prev runtime
     * @param repRuntime representation runtime
     * @return false => not ready yet to read input from reader
     */
    public boolean finishSetup(MapExecutionContextInternal ec, ExprNode ioExpr,
    		RuntimeElemNode elemNode, IoRuntime ioRuntime, RepRuntime repRuntime);

    /**
     * Place to stash a miscellaneous object
     */
    public Object getExtraStupidContextObject();

    /**
     * Place to stash a miscellaneous object
     */
    public void setExtraStupidContextObject(Object contextObject);
}
