/*
 * Generates expression code for a stream-based runtime. Instead of writing casts or choice
 * markers, it turns each reference to a map element into a chain of generate-call contexts, each
 * one wrapping a stream operator. The constructor connects a function generator and an iterator
 * generator to this instance, so function arguments are generated back through this class. The
 * cast hooks and the choice and empty hooks are empty overrides, so base-class calls to them add
 * nothing to the buffer.
 */
package com.valtano.transform.codegen.xqpull;

import com.valtano.base.BaseTypeNode;
import com.valtano.transform.codegen.CodeGenContext;
import com.valtano.transform.codegen.CodeGenContextElem;
import com.valtano.transform.codegen.CodeGenGenExpr;
import com.valtano.transform.codegen.CodeGenGenExprImpl;
import com.valtano.transform.codegen.GenerateCallContext;
import com.valtano.transform.expr.ExprMapElemRefNode;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.map.MapElemNode;
import com.valtano.transform.runtime.xqpull.Clone;
import com.valtano.transform.runtime.xqpull.Text;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Expression code generator for the XQuery pull runtime, which builds
 * streams instead of emitting casts.
 */
public class XqpCodeGenExpr extends CodeGenGenExprImpl implements CodeGenGenExpr
{
    private static final Logger _log = LoggerFactory.getLogger(XqpCodeGenExpr.class);

    protected static final String castVar = "$castVar";

    public XqpCodeGenExpr(BaseTypeNode topNode)
    {
        super(topNode);

        // The iterator generator is created first because the function generator's constructor
        // takes it.
        _iterFuncGen = new XqpCodeGenFuncIter(this);
        _funcGen = new XqpCodeGenFunc(this, _iterFuncGen);
    }

    /**
     * Writes nothing and returns the context it was given, so no cast text is placed before an
     * expression.
     */
    @Override
    public GenerateCallContext emitCastStart(ExprNode exprNode,
                                             int type,
                                             ExprNode userFuncExpr,
                                             CodeGenContext context,
                                             GenerateCallContext gcc)
    {
        // Don't do anything!
        return gcc;
    }

    /**
     * Like emitCastStart, this leaves the buffer untouched and passes gcc through unchanged.
     */
    @Override
    public GenerateCallContext emitCastEnd(ExprNode exprNode,
                                           int origType,
                                           ExprNode userFuncExpr,
                                           CodeGenContext context,
                                           GenerateCallContext gcc)
    {
        // Don't do anything!
        return gcc;

    }

    /**
     * This creates a new stream that is connected to the output stream via a
     * clone stream, and then a text block leaf stream that emits the actual
     * data to the final destination with the code.
     */
    @Override
    protected GenerateCallContext emitMapElemRef(// Destination
            // stream
            StringBuffer sb,
            ExprNode exprNode,
            int type,
            ExprNode userFuncExpr,
            // MapElemRef node we are emitting
            MapElemNode mapElemNode,

            MapElemNode contextLoopAncestor,

            CodeGenContextElem contextElem,
            CodeGenContext context,
            GenerateCallContext gccParam)
    {

        // Both casts assume the caller passes this runtime's own context types; any other type
        // raises ClassCastException.
        XqpGenerateCallContext gcc = (XqpGenerateCallContext)gccParam;
        XqpRuntimeContext rcc = (XqpRuntimeContext)context;

        // The enclosing element's context supplies the stream that the clone copies from. gcc
        // supplies the output stream the new stream depends on and the code being built.
        XqpGenerateCallContext enclosingGcc = (XqpGenerateCallContext)contextElem._gcc;
        short currentStream;

        // Create a stream whose output will depend upon the output stream
        currentStream = rcc.newStream();
        // The new stream is recorded against the caller's output stream in _dependencies and
        // flagged in _kickers before any operator is attached to it.
        rcc._dependencies.set(currentStream, gcc._outputStream);
        rcc._kickers.set(currentStream);
        // Each new XqpGenerateCallContext takes the previous one as its parent. The returned
        // context is therefore the last link in a chain: clone, then optional path children, then
        // text.
        gcc = new XqpGenerateCallContext(rcc, gcc, new Clone(
                enclosingGcc._outputStream, currentStream, gcc._code),
                currentStream);

        // Path steps are added only when the referenced element differs from the element the
        // context is at; for the same element, the clone feeds the text leaf directly.
        if (contextElem._inMapElem != mapElemNode) {
            String path = context._codeGen.getVisibleXpathToAncestor(mapElemNode,
                    contextElem._inMapElem, 2);
            gcc = (XqpGenerateCallContext)rcc.createChildrenFromXPath(gcc,
                    currentStream, path);
        }

        // The text leaf closes the chain on currentStream and is the context the caller receives.
        gcc = new XqpGenerateCallContext(rcc, gcc, new Text(currentStream,
                (short) 1, gcc._code), currentStream);
        
        return gcc;
    }

    /**
     * Emits a validation report call with an empty value.
     */
    public static void emitValidationReport(StringBuffer sb,
                                            int severity,
                                            String message,
                                            int number,
                                            String mapElem,
                                            int resultErrorType,
                                            int resultErrorSide)
    {
        // Both public emitters write the same call text and differ only in how it ends. This one
        // closes the call with an empty sequence as the value. emitValidationReportWithValue
        // leaves a trailing comma, so its caller must write the value and close the call.
        emitValidationReportInternal(sb, severity, message, number,
                mapElem, resultErrorType, resultErrorSide);

        // Empty value
        sb.append(",())");
    }

    /**
     * Emits a validation report call, leaving it open for the value to be
     * reported on.
     */
    public static void emitValidationReportWithValue(StringBuffer sb,
                                                     int severity,
                                                     String message,
                                                     int number,
                                                     String mapElem,
                                                     int resultErrorType,
                                                     int resultErrorSide)
    {
        emitValidationReportInternal(sb, severity, message, number,
                mapElem, resultErrorType, resultErrorSide);

        // The value to be reported on
        sb.append(",");
    }

    protected static void emitValidationReportInternal(StringBuffer sb,
                                                       int severity,
                                                       String message,
                                                       int number,
                                                       String mapElem,
                                                       int resultErrorType,
                                                       int resultErrorSide)
    {
        // Fill this in
    }

    /**
     * Emit the full XPath for the expression: the loop variable followed by
     * the calculated path.
     */
    @Override
    public void emitPath(// Destination stream
            StringBuffer sb,
            ExprMapElemRefNode exprMapElem,
            int type,
            ExprNode userFuncExpr,
            CodeGenContext context,
            CodeGenContextElem contextElem,
            MapElemNode mapElem,
            MapElemNode contextLoopAncestor,
            GenerateCallContext gcc)
    {
        // The path is written relative to the context element's loop variable, and calculatePath
        // appends the steps after it. If _loopVariable is null, StringBuffer writes the text null
        // in its place.
        sb.append(contextElem._loopVariable);
        sb.append(calculatePath(exprMapElem, type, userFuncExpr, context,
                contextElem, mapElem, contextLoopAncestor));
    }

    // Override for noop
    @Override
    protected void emitMapElemRefEmptyOutput(StringBuffer sb,
                                             MapElemNode mapElem,
                                             CodeGenContext context)
    {
    }

    // Override for noop
    @Override
    protected void emitNvChoice(StringBuffer sb,
                                MapElemNode mapElem,
                                MapElemNode contextLoopAncestor,
                                CodeGenContextElem contextElem,
                                CodeGenContext context)
    {
    }

    // Override for noop
    @Override
    protected void emitNvChoiceEnd(StringBuffer sb,
                                   MapElemNode mapElem,
                                   MapElemNode contextLoopAncestor,
                                   CodeGenContextElem contextElem,
                                   CodeGenContext context)
    {
    }

    // Override for noop
    @Override
    protected void emitNvChoiceAny(StringBuffer sb,
                                   MapElemNode contextLoopAncestor,
                                   CodeGenContextElem contextElem,
                                   CodeGenContext context)
    {
    }

    // Override for noop
    @Override
    protected void emitNvChoiceNormal(StringBuffer sb,
                                      MapElemNode contextLoopAncestor,
                                      CodeGenContextElem contextElem,
                                      CodeGenContext context)
    {
    }

    // Override for noop
    @Override
    protected void emitEmpty(StringBuffer sb, CodeGenContext context)
    {
    }

}
