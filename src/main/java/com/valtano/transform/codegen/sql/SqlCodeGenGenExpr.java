package com.valtano.transform.codegen.sql;

import com.valtano.base.BaseTypeNode;
import com.valtano.transform.Types;
import com.valtano.transform.codegen.CodeGenContext;
import com.valtano.transform.codegen.CodeGenContextElem;
import com.valtano.transform.codegen.CodeGenGenExpr;
import com.valtano.transform.codegen.CodeGenGenExprImpl;
import com.valtano.transform.codegen.GenerateCallContext;
import com.valtano.transform.codegen.UseIterCodeGen;
import com.valtano.transform.expr.ExprFuncArgNode;
import com.valtano.transform.expr.ExprMapElemRefNode;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.FuncNode;
import com.valtano.transform.map.MapElemNode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generates the SQL text of a database lookup's expressions. Parts that SQL cannot evaluate are
 * generated as XQuery, either as a "?" placeholder with a recorded parameter or directly in the
 * enclosing context.
 */
public class SqlCodeGenGenExpr extends CodeGenGenExprImpl implements
        CodeGenGenExpr {

    @SuppressWarnings("unused")
    private final static Logger _log = LoggerFactory
            .getLogger(SqlCodeGenGenExpr.class);

    /**
     * This generator is used for every part that has to be XQuery. It must be assigned before any
     * such expression is generated.
     */
    public CodeGenGenExprImpl _xqExprGen;

    public SqlCodeGenGenExpr(BaseTypeNode type) {
        super(type);
        // No iteration function generator is used for SQL
        _iterFuncGen = null;
        // The function generator receives the null iteration generator, so iteration functions are
        // not handled on the SQL side.
        _funcGen = new SqlCodeGenGenFunc(this, _iterFuncGen);
    }

    @Override
    protected
            GenerateCallContext
            generateExprText(
                    StringBuffer sb,
                    ExprNode expr,
                    int type,
                    ExprNode userFuncExpr,
                    CodeGenContext context,
                    GenerateCallContext gcc) {

        boolean useXQuery = false;

        // A function argument produces nothing when it needs attention. Otherwise its value is
        // generated with the argument's return type.
        if (expr instanceof ExprFuncArgNode) {
            // Do nothing, we handle this when generating the element ref.
            if (expr.needsAttention() > 0) {
                return gcc;
            }
            return generateText(sb,
                    (ExprNode)expr.getArgValue(0, null),
                    expr.getReturnType(),
                    userFuncExpr,
                    context,
                    gcc);
        }

        // We are getting a value out of the database
        if (expr instanceof ExprMapElemRefNode) {
            // Map element references and iterator functions cannot be evaluated by the database,
            // so they are routed to XQuery.
            useXQuery = true;
        }

        FuncNode funcNode = expr.getFunc();
        if (funcNode instanceof UseIterCodeGen) {
            useXQuery = true;
        }

        // We have a function that is not an iterator in the middle of an XQuery
        // It is going to be executed with XQuery, we need to have used XQuery
        // earlier
        // in the tree
        if (useXQuery) {
            // Inside a SQL context the value becomes a "?" placeholder. Any other context is
            // generated as XQuery in place.
            if (context instanceof SqlCodeGenContext) {
                gcc = emitSqlParameter(
                        sb,
                        expr,
                        type,
                        userFuncExpr,
                        (SqlCodeGenContext)context,
                        gcc);
            } else {
                gcc = switchToXQueryGen(
                        sb,
                        expr,
                        type,
                        userFuncExpr,
                        context,
                        gcc);
            }
            return gcc;

        }

        // Everything else is generated as SQL through the function generator.
        return _funcGen.generateText(sb, expr, type, userFuncExpr, context, gcc);
    }

    /**
     * The XQuery text goes into a separate buffer and only "?" is written to sb. The XQuery is
     * generated with the expression's own return type, but the recorded SQL type comes from the
     * requested type.
     */
    protected
            GenerateCallContext
            emitSqlParameter(
                    StringBuffer sb,
                    ExprNode expr,
                    int type,
                    ExprNode userFuncExpr,
                    SqlCodeGenContext context,
                    GenerateCallContext gcc) {

        
        // We have a non-iterator function in the middle of an SqlExpr
        // generate a parameter to be passed in the where clause to
        // the SQL/XQuery statement to do the evaluation.
        // The result of the xquery expression will be hard coded into
        // the SQL statement

        StringBuffer xqueryExpr = new StringBuffer();

        // Replace the generator with the xquery generator
        gcc = switchToXQueryGen(
                xqueryExpr,
                expr,
                expr.getReturnType(),
                userFuncExpr,
                context,
                gcc);

        // The parameter and its type are added at the same moment the placeholder is written. That
        // keeps list position matching placeholder order in the text, and keeps the two lists the
        // same length.
        context.getXqueryExprParms().add(xqueryExpr.toString());
        context.getXqueryExprParmTypes().add(
                Types.typeToJavaSqlType(type));

        sb.append("?");
        return gcc;
    }

    GenerateCallContext switchToXQueryGen(StringBuffer sb,
            ExprNode expr,
            int type,
            ExprNode userFuncExpr,
            CodeGenContext context,
            GenerateCallContext gcc) {

        if (context instanceof SqlCodeGenContext) {
            // Generation moves to the enclosing non-SQL context. The back link lets both contexts
            // share the iteration variables.
            CodeGenContext xqContext = ((SqlCodeGenContext)context)._enclosingContext;

            // We need to share the usage of the iteration variables
            // across contexts
            xqContext._sqlContext = (SqlCodeGenContext)context;

            // This is the non-sql context for all this business
            // to follow...
            context = xqContext;
        }

        // Generate a new StringBuffer and replace it in a temporary way
        // as the current one
        StringBuffer savedSb = context.getCurrentSb();
        // The enclosing context's current buffer is swapped out for the duration, so its own
        // output is left untouched.
        context.setCurrentSb(sb);
        gcc = _xqExprGen.generateText(
                sb,
                expr,
                type,
                userFuncExpr,
                context,
                gcc);
        // Restore the context to what it was
        context.setCurrentSb(savedSb);
        return gcc;
    }

    /**
     * Casts are left out of the SQL text; the value is converted where it is fetched from the
     * database.
     */
    @Override
    public
            GenerateCallContext
            emitCastEnd(ExprNode expr,
                    int type,
                    ExprNode userFuncExpr,
                    CodeGenContext context,
                    GenerateCallContext gcc) {
        // Don't do anything here - the cast will have been done where
        // we fetched the data from the db
        return gcc;
    }

    @Override
    public
            GenerateCallContext
            emitCastStart(ExprNode expr,
                    int type,
                    ExprNode userFuncExpr,
                    CodeGenContext context,
                    GenerateCallContext gcc) {
        // Don't do anything here - the cast will have been done where
        // we fetched the data from the db
        return gcc;
    }

    /**
     * Empty values contribute no SQL text.
     */
    @Override
    protected void emitEmpty(StringBuffer sb, CodeGenContext context) {
        return;
    }

    @Override
    protected
            GenerateCallContext
            emitMapElemRef(
                    StringBuffer sb,
                    ExprNode expr,
                    int type,
                    ExprNode userFuncExpr,
                    MapElemNode mapElem,
                    MapElemNode contextLoopAncestor,
                    CodeGenContextElem contextElem,
                    CodeGenContext context,
                    GenerateCallContext gcc) {

        // This either should never happen, because we use this text inline
        // or if we get here that means the mapElem isn't supported in SQL/XQuery
        // which cannot happen because mapElems are verified to be supported
        // in the XQuery expression when we optimize Db Lookup

        return gcc;
    }

    @Override
    protected
            void
            emitMapElemRefEmptyOutput(StringBuffer sb,
                    MapElemNode mapElem,
                    CodeGenContext context) {
        // Should never get called here because it is handled in the XQuery expression
        return;

    }

    @Override
    protected
            void
            emitNvChoice(StringBuffer sb,
                    MapElemNode mapElem,
                    MapElemNode contextLoopAncestor,
                    CodeGenContextElem contextElem,
                    CodeGenContext context) {
        // Nothing to do here - have seen no way to get here

    }

    @Override
    protected
            void
            emitNvChoiceAny(StringBuffer sb,
                    MapElemNode contextLoopAncestor,
                    CodeGenContextElem contextElem,
                    CodeGenContext context) {
        // Nothing to do here - have seen no way to get here

    }

    @Override
    protected
            void
            emitNvChoiceEnd(StringBuffer sb,
                    MapElemNode mapElem,
                    MapElemNode contextLoopAncestor,
                    CodeGenContextElem contextElem,
                    CodeGenContext context) {
        // Nothing to do here - have seen no way to get here

    }

    @Override
    protected void emitNvChoiceNormal(StringBuffer sb,
            MapElemNode contextLoopAncestor,
            CodeGenContextElem contextElem,
            CodeGenContext context) {

        // Nothing to do here - have seen no way to get here
    }

    @Override
    public
            void
            emitPath(StringBuffer sb,
                    ExprMapElemRefNode exprMapElemRef,
                    int type,
                    ExprNode userFuncExpr,
                    CodeGenContext context,
                    CodeGenContextElem contextElem,
                    MapElemNode pathMapElem,
                    MapElemNode contextLoopAncestor,
                    GenerateCallContext gcc) {
        // This either should never happen, because we use this text inline
        // or if we get here that means the mapElem isn't supported in SQL/XQuery
        // which cannot happen because mapElems are verified to be supported
        // in the XQuery expression when we optimize Db Lookup
    }

}
