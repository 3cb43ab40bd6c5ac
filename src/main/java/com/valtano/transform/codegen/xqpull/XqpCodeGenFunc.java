/*
 * Generates code for function calls inside expressions for the stream-based runtime. generateText
 * tests the expression's function node against a fixed sequence of function node types. For
 * concatenation it runs each argument back through the expression generator, passing the returned
 * call context from one argument to the next. A function that matches none of the listed types
 * reaches Util.impossible. getGenFunc returns this instance and getGenFuncIter returns the
 * iterator generator, so callers reach both generators through this one object.
 */
package com.valtano.transform.codegen.xqpull;

import com.valtano.transform.codegen.CodeGenContext;
import com.valtano.transform.codegen.CodeGenGenExpr;
import com.valtano.transform.codegen.CodeGenGenFuncIter;
import com.valtano.transform.codegen.GenerateCallContext;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.FuncNode;
import com.valtano.transform.func.UserFuncNode;
import com.valtano.transform.func.functions.AgConcatNode;
import com.valtano.transform.func.functions.AgNumericNode;
import com.valtano.transform.func.functions.AnyConcatNode;
import com.valtano.transform.func.functions.BinaryOpNode;
import com.valtano.transform.func.functions.BooleanNode;
import com.valtano.transform.func.functions.BooleanNotNode;
import com.valtano.transform.func.functions.CompareNode;
import com.valtano.transform.func.functions.ConcatFirstPresentNode;
import com.valtano.transform.func.functions.ConcatNode;
import com.valtano.transform.func.functions.ConstNode;
import com.valtano.transform.func.functions.GetElemPropNode;
import com.valtano.transform.func.functions.IfThenElseNode;
import com.valtano.transform.func.functions.JavaNode;
import com.valtano.transform.func.functions.NVPairLookupNode;
import com.valtano.transform.func.functions.SetElemNode;
import com.valtano.transform.func.functions.ValidateReportNode;
import com.valtano.transform.func.functions.XPathNode;
import com.valtano.util.Util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Function code generator for the XQuery pull runtime. Only concatenation is
 * supported so far.
 */
public class XqpCodeGenFunc implements CodeGenGenExpr
{
    private static final Logger _log = LoggerFactory.getLogger(XqpCodeGenFunc.class);

    protected XqpCodeGenExpr _exprGen;

    protected XqpCodeGenFuncIter _iterFuncGen;

    public XqpCodeGenFunc(XqpCodeGenExpr exprGen, CodeGenGenFuncIter funcIter)
    {
        _exprGen = exprGen;
        // The iterator generator is stored as XqpCodeGenFuncIter, so passing any other
        // CodeGenGenFuncIter implementation throws ClassCastException here.
        _iterFuncGen = (XqpCodeGenFuncIter)funcIter;
    }

    @Override
    public CodeGenGenExpr getGenFunc()
    {
        // Returns this instance, so asking the function generator for its function generator
        // yields the same object.
        return this;
    }

    @Override
    public CodeGenGenExpr getGenFuncIter()
    {
        return _iterFuncGen;
    }

    /**
     * Emits the code for the function of the expression.
     */
    @Override
    public GenerateCallContext generateText(StringBuffer sb,
                                            ExprNode exprNode,
                                            int type,
                                            ExprNode userFuncExpr,
                                            CodeGenContext context,
                                            GenerateCallContext gcc)
    {
        FuncNode funcNode = exprNode.getFunc();

        // Concatenation of all arguments
        if (funcNode instanceof ConcatNode) {
            // The argument count and each argument lookup both take userFuncExpr along with the
            // expression. With zero arguments the loop does not run, nothing is written, and gcc
            // is returned unchanged.
            int argCount = exprNode.getArgCount(userFuncExpr);
            for (int i = 0; i < argCount; i++) {
                ExprNode childExpr = (ExprNode)exprNode.getArgValue(i, userFuncExpr);

                // Each argument is generated with type 2 passed as is. The context returned for
                // one argument is the input for the next: with arguments a, b and c, the chain
                // built for b extends what a left in gcc, c extends b, and the context after c is
                // returned.
                gcc = _exprGen.generateText(sb, childExpr, 2,
                        userFuncExpr, context, gcc);
            }
            return gcc;
        }
        // The checks are separate instanceof tests run in this order, so a node that matches more
        // than one type through subclassing takes the first matching branch.
        if (funcNode instanceof ConcatFirstPresentNode) {
            Util.implementmeDie();
            return gcc;
        }
        if (funcNode instanceof AgConcatNode) {
            Util.implementmeDie();
            return gcc;
        }
        if (funcNode instanceof AgNumericNode) {
            Util.implementmeDie();
            return gcc;
        }

        if (funcNode instanceof AnyConcatNode) {
            Util.implementmeDie();
            return gcc;
        }

        if (funcNode instanceof BinaryOpNode) {
            Util.implementmeDie();
            return gcc;
        }

        if (funcNode instanceof BooleanNode) {
            Util.implementmeDie();
            return gcc;
        }

        if (funcNode instanceof BooleanNotNode) {
            Util.implementmeDie();
            return gcc;
        }

        if (funcNode instanceof CompareNode) {
            Util.implementmeDie();
            return gcc;
        }

        if (funcNode instanceof ValidateReportNode) {
            Util.implementmeDie();
            return gcc;
        }

        if (funcNode instanceof ConstNode) {
            Util.implementmeDie();
            return gcc;
        }

        if (funcNode instanceof JavaNode) {
            Util.implementmeDie();
            return gcc;
        }

        if (funcNode instanceof SetElemNode) {
            Util.implementmeDie();
            return gcc;
        }

        if (funcNode instanceof XPathNode) {
            Util.implementmeDie();
            return gcc;
        }

        if (funcNode instanceof IfThenElseNode) {
            Util.implementmeDie();
            return gcc;
        }

        if (funcNode instanceof NVPairLookupNode) {
            Util.implementmeDie();
            return gcc;
        }

        if (funcNode instanceof UserFuncNode) {
            Util.implementmeDie();
            return gcc;
        }

        if (funcNode instanceof GetElemPropNode) {
            Util.implementmeDie();
            return gcc;
        }

        // Reached only by function nodes that matched none of the types above.
        if (funcNode.providesXQueryCodeGen()) {
            Util.implementmeDie();
            funcNode.getXQueryText(sb, type, exprNode, userFuncExpr, context);
            return gcc;
        }
        // Should not get here
        Util.impossible("XQuery code gen on undefined func: " + exprNode);

        return null;
    }

    // Nothing to finish for this generator
    @Override
    public GenerateCallContext generateTextFinish(StringBuffer sb,
                                                  ExprNode exprNode,
                                                  int type,
                                                  ExprNode userFuncExpr,
                                                  CodeGenContext context,
                                                  GenerateCallContext gcc)
    {
        // Writes nothing and returns gcc unchanged, so calling it after generateText leaves both
        // the buffer and the context as they were.
        return gcc;
    }
}
