/*
 * Turns the function node at the head of an expression tree into SQL text appended to a caller's
 * StringBuffer. generateText picks a branch by the node's function type: concat, compare,
 * non-string constant, binary operator, boolean join, negation, database column or database
 * function call. Child operands are rendered by calling back into the shared SqlCodeGenExpr
 * generator, which may recurse into this class again. Any node matched by none of these branches
 * becomes a SQL parameter through emitSqlParameter. The buffer, context and GenerateCallContext
 * are threaded through unchanged, and every branch returns the same gcc it received.
 */
package com.valtano.transform.codegen.sql;

import com.valtano.base.BaseNodeImpl;
import com.valtano.transform.codegen.CodeGenContext;
import com.valtano.transform.codegen.CodeGenGenExpr;
import com.valtano.transform.codegen.CodeGenGenExprEmit;
import com.valtano.transform.codegen.CodeGenGenFuncIter;
import com.valtano.transform.codegen.GenerateCallContext;
import com.valtano.transform.db.DatabaseMetadataDialect;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.expr.ExprParser;
import com.valtano.transform.func.FuncNode;
import com.valtano.transform.func.functions.BinaryOpNode;
import com.valtano.transform.func.functions.BooleanNode;
import com.valtano.transform.func.functions.BooleanNotNode;
import com.valtano.transform.func.functions.CompareNode;
import com.valtano.transform.func.functions.ConcatNode;
import com.valtano.transform.func.functions.ConstNode;
import com.valtano.transform.func.functions.DatabaseColumnBaseNode;
import com.valtano.transform.func.functions.DatabaseColumnNode;
import com.valtano.transform.func.functions.DatabaseFunctionNode;
import com.valtano.transform.runtime.StatusItemImpl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SqlCodeGenGenFunc
    extends BaseNodeImpl
    implements CodeGenGenExpr
{
	
    private static final Logger _log = LoggerFactory.getLogger(SqlCodeGenGenFunc.class);

    
	/**
	 * Renders every child operand and emits parameters; the constructor's cast means it must be a
	 * SqlCodeGenExpr.
	 */
	protected SqlCodeGenGenExpr _exprGen;
    /**
     * Stored only so getGenFuncIter can hand it back.
     */
    protected CodeGenGenFuncIter _iterFuncGen;

    public SqlCodeGenGenFunc(CodeGenGenExprEmit exprGen, CodeGenGenFuncIter funcIter)
    {
        // Throws ClassCastException at construction if a different CodeGenGenExprEmit
        // implementation is supplied.
        _exprGen = (SqlCodeGenGenExpr) exprGen;
        _iterFuncGen = funcIter;
    }

    @Override
	public CodeGenGenExpr getGenFunc()
    {
        return this;
    }

    @Override
	public CodeGenGenExpr getGenFuncIter()
    {
        // Returns the iterator generator given to the constructor.
        return _iterFuncGen;
    }

    @Override
	public GenerateCallContext generateText(StringBuffer sb,
        ExprNode exprNode,
        int type,
        ExprNode userFuncExpr,
        CodeGenContext context,
        GenerateCallContext gcc)
    {
        // The context must be a SqlCodeGenContext, or this cast throws before anything is
        // appended.
        SqlCodeGenContext sqlContext = (SqlCodeGenContext) context;

        String hqlDialect = sqlContext._database.getHibernateDialect();
        // The dialect is looked up from the database's Hibernate dialect name and is used only
        // when quoting a column name.
        DatabaseMetadataDialect dbDialect = DatabaseMetadataDialect.get(hqlDialect);

        FuncNode funcNode = exprNode.getFunc();

        if (funcNode instanceof  ConcatNode) {
			// Two children a and b give "concat(a,b)", and no children give "concat()".
			int childCount = exprNode.getArgCount(userFuncExpr);
			sb.append("concat(");
			for (int i = 0; i < childCount; i++) {
				ExprNode childNode = (ExprNode) exprNode.getArgValue(i,
						userFuncExpr);
				if (i > 0) {
					sb.append(",");
				}
				_exprGen.generateText(sb, childNode,
						2, userFuncExpr,
						context, gcc);
			}
			sb.append(")");
			return gcc;
        }
        else if (funcNode instanceof CompareNode) {
            return generateCompareNodeText(sb, (CompareNode)funcNode, exprNode, type, userFuncExpr, context, gcc);
        }
        else if (funcNode instanceof ConstNode && ((ConstNode) funcNode).getDataType() != 2) {
            ConstNode node = (ConstNode) funcNode;
            emitConstValue(sb, node, exprNode, sqlContext);
            return gcc;
        }
        else if (funcNode instanceof BinaryOpNode){
			// Only arguments 0 and 1 are read, no parentheses are added and the operator goes in
			// exactly as getOperation returns it, so any spacing must come from that string.
			ExprNode childNode = (ExprNode) exprNode.getArgValue(0,userFuncExpr);
			_exprGen.generateText(sb, childNode, 101, userFuncExpr, context, gcc);
			
			sb.append(((BinaryOpNode)funcNode).getOperation());

			childNode = (ExprNode) exprNode.getArgValue(1,userFuncExpr);
			_exprGen.generateText(sb, childNode, 101, userFuncExpr,
					context, gcc);
            return gcc;
        	
        }
        else if (funcNode instanceof BooleanNode) {
			// Three children a, b, c with condition "and" give "(a and b and c)", and a single
			// child gives "(a)".
			sb.append("(");
			int childCount = exprNode.getArgCount(userFuncExpr);
			for (int i = 0; i < childCount; i++) {
				ExprNode childNode = (ExprNode) exprNode.getArgValue(i,
						userFuncExpr);
				if (i > 0) {
					sb.append(" ");
					sb.append(((BooleanNode) funcNode).getCondition());
					sb.append(" ");
				}
				_exprGen.generateText(sb, childNode,
						1, userFuncExpr, context, gcc);

			}
			sb.append(")");
			return gcc;
        }
        else if (funcNode instanceof BooleanNotNode) {
			// Only the first argument is rendered inside "not(...)".
			sb.append("not(");
				ExprNode childNode = (ExprNode) exprNode
						.getArgValue(0, userFuncExpr);
				_exprGen.generateText(sb, childNode,
						1, userFuncExpr, context, gcc);

			sb.append(")");
			return gcc;
        }
        else if (funcNode instanceof DatabaseColumnNode) {   
            // We don't emit the quotes if they are not required
            DatabaseColumnNode dbColumnNode = (DatabaseColumnNode) funcNode;
                        
            // After the status item is recorded the column is still emitted, so the generated text
            // is complete even when the result holds an error.
            if (! dbColumnNode.getDatabaseNode(exprNode, userFuncExpr).getResource().equals(sqlContext._database.getResource())) {
                // Complain, we can't do a join between databases
                StatusItemImpl re = context.getResults().addItem(4, 3009);
                re.addNode(exprNode);  
            }

            String column = null;
            // With _onlyColumnName set, only the bare column part is written; otherwise the
            // entity-qualified name is used. Either form is then quoted only if the dialect needs
            // it.
            if (sqlContext._onlyColumnName) {
                column = DatabaseColumnBaseNode.getJustColumn(dbColumnNode.getColumn());
            }
            else {
                column = dbColumnNode.getEntityDotColumn(exprNode, userFuncExpr);
            }
            sb.append(SqlCodeGenDatabaseLookup.quoteMixedCaseIfNeeded(column, dbDialect));
            return gcc;
        }
        else if(funcNode instanceof DatabaseFunctionNode){
        	DatabaseFunctionNode dbFunctionNode = (DatabaseFunctionNode)funcNode;
        	// The function name is written as stored, followed by its comma-separated arguments in
        	// parentheses.
        	sb.append(dbFunctionNode.getFunction());
        	sb.append("(");
			int childCount = exprNode.getArgCount(userFuncExpr);
			for (int i = 0; i < childCount; i++) {
				ExprNode childNode = (ExprNode) exprNode.getArgValue(i,
						userFuncExpr);
				if (i > 0) {
					sb.append(",");
				}
				_exprGen.generateText(sb, childNode,
						2, userFuncExpr,
						context, gcc);
			}
			sb.append(")");
        	return gcc; 	
        }
        else {
            // Reached both for unknown node types and for string constants that matched no earlier
            // branch.
            return _exprGen.emitSqlParameter(sb, exprNode, type, userFuncExpr, sqlContext, gcc);
        }
    }

    private GenerateCallContext generateCompareNodeText(StringBuffer sb,
        CompareNode funcNode,
        ExprNode exprNode,
        int type,
        ExprNode userFuncExpr,
        CodeGenContext context,
        GenerateCallContext gcc)
    {
        // Each argument is a wrapper whose first child is the real operand, which is why
        // getChildAt(0) is taken after the count check.
        ExprNode leftchildNode = (ExprNode) exprNode.getArgValue(0, userFuncExpr);
        // Both sides are checked before anything is appended, so an empty left or right side
        // leaves the buffer untouched, with no operand and no operator.
        if (leftchildNode.getArgCount(userFuncExpr) == 0) {
            // We have an empty item, so skip this whole thing
            return gcc;
        }
        leftchildNode = (ExprNode) leftchildNode.getChildAt(0);

        ExprNode rightChildNode = (ExprNode) exprNode.getArgValue(1, userFuncExpr);
        if (rightChildNode.getArgCount(userFuncExpr) == 0) {
            // We have an empty item, so skip this whole thing
            return gcc;
        }
        rightChildNode = (ExprNode) rightChildNode.getChildAt(0);

        // Both sides are emitted with the same type
        int compareType = compareType(leftchildNode, rightChildNode);

        // The left operand, the operator and then the right operand are appended in that order, so
        // the buffer reads left to right.
        _exprGen.generateText(sb, leftchildNode, compareType, userFuncExpr, context, gcc);

        // Do the comparison
        switch (funcNode.getComparison()) {
            case ExprParser.EQUAL:
                sb.append(" = ");
                break;

            case ExprParser.NOT_EQUAL:
                sb.append(" != ");
                break;

            case ExprParser.GREATER:
                sb.append(" > ");
                break;

            case ExprParser.GREATER_EQUAL:
                sb.append(" >= ");
                break;

            case ExprParser.LESSER:
                sb.append(" < ");
                break;

            case ExprParser.LESSER_EQUAL:
                sb.append(" <= ");
                break;
        }

        _exprGen.generateText(sb, rightChildNode, compareType, userFuncExpr, context, gcc);

        return gcc;
    }

    /**
     * With a constant on the left and a database function on the right, the right side's return
     * type wins. With columns on both sides, the left column's type is used.
     */
    private int compareType(ExprNode leftchildNode, ExprNode rightChildNode)
    {
        // Database columns take precedence, then database functions
        if (leftchildNode.getFunc() instanceof DatabaseColumnNode) {
            return leftchildNode.getReturnType();
        }
        else if (rightChildNode.getFunc() instanceof DatabaseColumnNode) {
            return rightChildNode.getReturnType();
        }
        else if (leftchildNode.getFunc() instanceof DatabaseFunctionNode) {
            return leftchildNode.getReturnType();
        }
        else if (rightChildNode.getFunc() instanceof DatabaseFunctionNode) {
        	return rightChildNode.getReturnType();

        }
        else {
            // With no column or database function on either side, the left operand's type is used.
            return leftchildNode.getReturnType();
        }
    }

    /**
     * The node, expression and context arguments are unused here. A subclass can override this
     * method to format constants in a dialect-specific way.
     */
    protected void emitConstValue(StringBuffer sb, ConstNode node, ExprNode exprNode, CodeGenContext context)
    {

        // A string constant (data type 2) is a SQL parameter. Every other type is appended exactly
        // as stored.
        sb.append(node.getValue());
    }    

    /**
     * Nothing is appended after a function's text; the call context is returned as received.
     */
    @Override
	public GenerateCallContext generateTextFinish(StringBuffer sb,
        ExprNode expr,
        int type,
        ExprNode userFuncExpr,
        CodeGenContext context,
        GenerateCallContext gcc)
    {
        return gcc;
    }

}
