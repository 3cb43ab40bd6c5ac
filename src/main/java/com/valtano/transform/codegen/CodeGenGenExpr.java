package com.valtano.transform.codegen;

import com.valtano.transform.expr.ExprNode;

/**
 * Generates the code for expressions (compiled structures) that occur in the
 * transformation tree. This is the main function generation mechanism which
 * handles the conditional code generation given a particilar set of conditions
 * in play. This is also where the converting of the conditions into the lambda
 * or function based expressions is done. 
 */
public interface CodeGenGenExpr {
    /**
     * Appends code for expr to sb. The returned call context is passed as parentGcc to nested
     * calls.
     */
    public abstract GenerateCallContext generateText(StringBuffer sb, ExprNode expr, int type,
            ExprNode userFuncExpr, CodeGenContext cgContext,
            GenerateCallContext parentGcc);

    /**
     * Counterpart of generateText that emits the closing part for the same arguments.
     */
    public abstract GenerateCallContext generateTextFinish(StringBuffer sb, ExprNode expr, int type,
            ExprNode userFuncExpr, CodeGenContext cgContext,
            GenerateCallContext parentGcc);

    /**
     * Generators for plain functions and for iterating functions respectively.
     */
    public abstract CodeGenGenExpr getGenFunc();

    public abstract CodeGenGenExpr getGenFuncIter();

}
