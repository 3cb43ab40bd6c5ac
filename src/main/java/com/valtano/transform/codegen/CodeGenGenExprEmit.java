package com.valtano.transform.codegen;

import com.valtano.transform.expr.ExprMapElemRefNode;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.functions.IterNode;
import com.valtano.transform.map.MapElemNode;

// This is an internal interface that does not need to be documented.

public interface CodeGenGenExprEmit extends CodeGenGenExpr {

    /**
     * Emits a text string that represents the name of the elem, abstracted
     * from the columns it actually represents.
     * 
     * @param sb
     * @param expr
     * @param userFuncExpr
     * @param context
     * @param gcc
     */
    public void emitElemNameText(StringBuffer sb, ExprNode expr, ExprNode userFuncExpr, CodeGenContext context,
      GenerateCallContext gcc);
    
    /**
     * Unlike the other emit methods, this takes no StringBuffer, so any output it makes must go
     * through context or gcc.
     */
    public void emitRecursiveCall(IterNode iterNode, ExprNode expr, ExprNode userFuncExpr, CodeGenContext context,
      GenerateCallContext gcc);
    
    public void emitPath(StringBuffer sb, ExprMapElemRefNode node, int type, ExprNode userFuncExpr, CodeGenContext context,
      CodeGenContextElem contextElem, MapElemNode mapElemNode, MapElemNode contextLoopAncestor, GenerateCallContext gcc);
    
    /**
     * Appends to sb and also returns a call context. Here type is the requested data type and
     * codeGenUseType holds the CG_ flags for the reference.
     */
    public GenerateCallContext getTextForMapElem(MapElemNode mapElem, StringBuffer sb, int type, ExprNode userFuncExpr, CodeGenContext context,
      GenerateCallContext gcc, int codeGenUseType);

    public GenerateCallContext getPathForMapElem(MapElemNode mapElem, StringBuffer sb, ExprNode expr, 
      CodeGenContext context, GenerateCallContext gcc);
    
}
