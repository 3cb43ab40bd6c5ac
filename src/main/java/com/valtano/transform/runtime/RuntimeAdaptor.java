package com.valtano.transform.runtime;

import com.valtano.base.BaseNode;
import com.valtano.base.xquery.CompileContext;
import com.valtano.base.xquery.RuntimeAdaptorStorage;
import com.valtano.transform.codegen.CodeGen;
import com.valtano.transform.codegen.CodeGenBaseNode;
import com.valtano.transform.struct.StructNode;

import java.util.List;

import org.xml.sax.ContentHandler;

/**
 * The RuntimeAdapter API which is used to isolate the query processing engine from
 * the runtime. There will be various implementations of this depending on the
 * query processing engine.
 */

public interface RuntimeAdaptor
{

    /**
     * The form of the root expression is defined by each implementation.
     */
    public String getRootExpr();

    /**
     * Generates the query text for the query processor source
     */
    String generate(MapExecutionContextInternal ec, CodeGen codeGen, CodeGenBaseNode inputCGNode,
        CodeGenBaseNode outputCGNode, boolean sourceParsed);

    /**
     * Compiles the query
     */
    CompileContext compile(MapExecutionContextInternal ec, CodeGen codeGen,
        CodeGenBaseNode inputCGNode, CodeGenBaseNode outputCGNode, boolean sourceParsed);

    /**
     * Unlike compile, this works from a single node and its struct node rather than input and
     * output code generation nodes.
     */
    CompileContext compileShowElem(MapExecutionContextInternal ec, BaseNode node,
        StructNode structNode);

    /**
     * Parse the source document if required the conditions are if we are using a
     * conversion filter
     * 
     * @return boolean true if the document has already been parsed
     */
    boolean parseDocument(MapExecutionContextInternal ec, ContentHandler contentHandler,
        RuntimeAdaptorStorage ras);

    /**
     * Gets the runtime specific storage for storing either precompiled queries or
     * parsed documents
     */
    RuntimeAdaptorStorage getStorage(CompileContext compileContext);

    /**
     * Store (parse/import) the input collection
     * 
     * @throws Exception if it gets an error
     */
    RuntimeAdaptorStorage storeInput(MapExecutionContextInternal ec,
        CompileContext compileContext, RuntimeAdaptorStorage ras) throws Exception;

    /**
     * Execute the compiled query
     * 
     * @throws Exception if there is an error
     */
    void executeQuery(MapExecutionContextInternal mapEc, CompileContext compileContext)
        throws Exception;

    /**
     * Execute the compiled query
     * 
     * @throws Exception if there is an error
     */
    void executeQuery(MapExecutionContextInternal mapEc, CompileContext compileContext,
        RuntimeAdaptorStorage ras) throws Exception;

    /**
     * Dump an object out to a string in a engine specific manner
     */
    String valueToString(Object value);

    /**
     * Convert a sequence object to a list
     */
    List sequenceToList(Object sequence);
}
