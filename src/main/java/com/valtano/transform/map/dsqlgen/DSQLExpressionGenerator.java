/*
 * Translates a tree of ExprNode expressions into an ELNode tree by walking it depth first. The
 * public elNodeFrom(ExprNode) handles references, loop indexes, aggregates, conditionals,
 * map-values, value-mapping and choice nodes itself, and hands every other function to a private
 * overload that dispatches on the function type with its operands already converted. Operands are
 * converted through the getOperand overloads, which call back into elNodeFrom, so nested
 * expressions are built bottom up. A reference to an input element becomes a path node, while any
 * other reference needs a name from the variable generator, which is given this generator.
 * Aggregate functions enter through elNodeFromAgFunc, where child 0 is the aggregated input and
 * the function's own operands start at child 1, and the toBy/limit helpers build loop bounds from
 * fixed-loop counts.
 */
package com.valtano.transform.map.dsqlgen;

import com.valtano.base.BaseNode;
import com.valtano.transform.expr.ExprFuncArgNode;
import com.valtano.transform.expr.ExprMapElemRefNode;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.expr.ExprUtils;
import com.valtano.transform.func.FuncNode;
import com.valtano.transform.func.FuncNodeImpl;
import com.valtano.transform.func.functions.AbsNode;
import com.valtano.transform.func.functions.AddToDateTimeNode;
import com.valtano.transform.func.functions.AgConcatNode;
import com.valtano.transform.func.functions.AgNumericNode;
import com.valtano.transform.func.functions.BinaryOpNode;
import com.valtano.transform.func.functions.BooleanNode;
import com.valtano.transform.func.functions.BooleanNotNode;
import com.valtano.transform.func.functions.ChoiceNode;
import com.valtano.transform.func.functions.ChoiceValueNode;
import com.valtano.transform.func.functions.CompareNode;
import com.valtano.transform.func.functions.ConcatFirstPresentNode;
import com.valtano.transform.func.functions.ConcatLastPresentNode;
import com.valtano.transform.func.functions.ConcatNode;
import com.valtano.transform.func.functions.ConstIfBlankNode;
import com.valtano.transform.func.functions.ConstNode;
import com.valtano.transform.func.functions.ContainsNode;
import com.valtano.transform.func.functions.CountNode;
import com.valtano.transform.func.functions.ExtractFromDateTimeNode;
import com.valtano.transform.func.functions.FalseNode;
import com.valtano.transform.func.functions.FormatDateTimeNode;
import com.valtano.transform.func.functions.GetContextVariableNode;
import com.valtano.transform.func.functions.GetCurrentDateTimeNode;
import com.valtano.transform.func.functions.GetPropNode;
import com.valtano.transform.func.functions.GetVariableNode;
import com.valtano.transform.func.functions.HasValueNode;
import com.valtano.transform.func.functions.IfThenElseNode;
import com.valtano.transform.func.functions.IfThenNode;
import com.valtano.transform.func.functions.IndexOfNode;
import com.valtano.transform.func.functions.IterFilterSingleIndexNode;
import com.valtano.transform.func.functions.IterFixedNode;
import com.valtano.transform.func.functions.IterIndexNode;
import com.valtano.transform.func.functions.JavaNode;
import com.valtano.transform.func.functions.LowerCaseNode;
import com.valtano.transform.func.functions.MapValuesNode;
import com.valtano.transform.func.functions.MatchesNode;
import com.valtano.transform.func.functions.ParseDateTimeNode;
import com.valtano.transform.func.functions.ReplaceNode;
import com.valtano.transform.func.functions.RightAlignNode;
import com.valtano.transform.func.functions.RoundNode;
import com.valtano.transform.func.functions.SetVariableNode;
import com.valtano.transform.func.functions.TranslateNode;
import com.valtano.transform.func.functions.TrimNode;
import com.valtano.transform.func.functions.TrueNode;
import com.valtano.transform.func.functions.UpperCaseNode;
import com.valtano.transform.func.functions.ValueMappingNode;
import com.valtano.transform.func.functions.XPathNode;
import com.valtano.transform.map.MapElemNode;
import com.valtano.transform.map.dselgen.DSELGenerator;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.el.parser.model.ELNodeType;

/**
 * This class generates expressions that can be translated into DSQL.
 * 
 */
public class DSQLExpressionGenerator extends DSQLGeneratorBase {
    
    /**
     * Created by the constructor for each instance; every ELNode this class returns is built
     * through it or its static helpers.
     */
    private final DSELGenerator _dselGenerator;
    /**
     * Used only when an aggregate function appears inside an ordinary expression; its result is
     * handed to _dselGenerator.from instead of going through elNodeFromAgFunc.
     */
    private final DSQLAgResolver _agResolver;
    /**
     * May be null; getOperand(ExprMapElemRefNode) checks it before use, and without it every
     * reference to a non-input element throws.
     */
    private final DSQLVariableGenerator _variableGenerator; 


    /**
     * The DSEL generator is built here, while the aggregate resolver and variable generator are
     * shared objects supplied by the caller.
     */
    public DSQLExpressionGenerator(DSQLGeneratorContext genContext, DSQLAgResolver agResolver, DSQLVariableGenerator setVariableGenerator) {
        super(genContext);
        _dselGenerator = new DSELGenerator();
        _agResolver = agResolver;
        _variableGenerator = setVariableGenerator;
    }
    
    /**
     * Reference nodes are tested before any getFunc check, so their function is never consulted.
     * Every other special case needs the raw ExprNode children (unconverted, offset or
     * variable-length), which is why each is handled before the generic fallback converts all
     * children.
     */
    public ELNode elNodeFrom(ExprNode exprNode) {
        if( exprNode instanceof ExprMapElemRefNode ) {
            return getOperand((ExprMapElemRefNode)exprNode);
        }
        
        if( exprNode.getFunc() instanceof IterFilterSingleIndexNode ) {
            return singleIndexExpression(exprNode, (IterFilterSingleIndexNode)exprNode.getFunc());
        }
        
        if( exprNode.getFunc() instanceof IterIndexNode ) {
            return loopIndexExpression(exprNode, (IterIndexNode)exprNode.getFunc());
        }

        // Aggregates found inside an ordinary expression are resolved through _agResolver, not
        // through agConcat below.
        if( exprNode.getFunc() instanceof AgConcatNode ) {
            return _dselGenerator.from(_agResolver.agConcatToString(exprNode, (AgConcatNode)exprNode.getFunc()));
        }

        if( exprNode.getFunc() instanceof AgNumericNode ) {
            return _dselGenerator.from(_agResolver.AgNumericToString(exprNode, (AgNumericNode)exprNode.getFunc()));
        }
        
        // The condition and both branches are converted eagerly from children 0, 1 and 2; the
        // enclosing node is passed along as well.
        if (exprNode.getFunc() instanceof IfThenElseNode) {
            return _dselGenerator.from((IfThenElseNode)exprNode.getFunc(),
                                       getOperand(exprNode,0),
                                       getOperand(exprNode,1),
                                       getOperand(exprNode,2),
                                       exprNode.getEnclosingNode() );
        }

        if( exprNode.getFunc() instanceof IfThenNode ) {
            return _dselGenerator.from((IfThenNode)exprNode.getFunc(),
                                       getOperand(exprNode,0),
                                       getOperand(exprNode,1));
        }

        if( exprNode.getFunc() instanceof MapValuesNode ) {
            return mapValuesExpression(exprNode);
        }
        
        if( exprNode.getFunc() instanceof ValueMappingNode ) {
            return valuesMappingExpression(exprNode);
        }

        // Choice values start at child 0 here, whereas agChoiceNodeExpression starts at 1 because
        // child 0 there is the aggregated input.
        if( exprNode.getFunc() instanceof ChoiceNode ) {
            return choiceNodeExpression(exprNode, 0);
        }

        // Fallback: every child becomes an operand in order, so operands[i] is the converted child
        // i.
        return elNodeFrom(exprNode, exprNode.getFunc(), getAllOperands(exprNode));
    }
    
    /**
     * Operands read as operands[0] or operands[1] are required: fewer children raise
     * ArrayIndexOutOfBoundsException, while optional ones go through getOperandOrNull and may
     * arrive as null. An entry can also be null when an empty argument slot was converted by
     * getOperand(ExprFuncArgNode). Only the first matching instanceof test applies.
     */
    private ELNode elNodeFrom(ExprNode exprNode, FuncNode funcNode, ELNode [] operands) {
        if (funcNode instanceof HasValueNode) {
            return _dselGenerator.from((HasValueNode) funcNode, operands[0]);
        }
        
        if( funcNode instanceof BooleanNode ) {
            return _dselGenerator.from((BooleanNode)funcNode,operands);
        }

        if (funcNode instanceof CompareNode) {
            return _dselGenerator.from((CompareNode) funcNode, operands[0], operands[1]);
        }
        
        if (funcNode instanceof ConstIfBlankNode) {
            return _dselGenerator.from((ConstIfBlankNode) funcNode, operands[0]);
        }
        
        if (funcNode instanceof ConstNode) {
            return _dselGenerator.from((ConstNode) funcNode);
        }

        if (funcNode instanceof GetContextVariableNode) {
            return _dselGenerator.from((GetContextVariableNode) funcNode);
        }

        if (funcNode instanceof GetVariableNode) {
            return _dselGenerator.from((GetVariableNode) funcNode);
        }
        
        // The assignment produces no node of its own; the converted value expression is returned
        // in its place.
        if (funcNode instanceof SetVariableNode) {
          return operands[0];
        }
        
        if (funcNode instanceof ConcatNode) {
            return _dselGenerator.from((ConcatNode) funcNode, operands);
        }
        
        if (funcNode instanceof ConcatFirstPresentNode) {
          return _dselGenerator.from((ConcatFirstPresentNode) funcNode, operands);
        }
        
        if (funcNode instanceof ConcatLastPresentNode) {
          return _dselGenerator.from((ConcatLastPresentNode) funcNode, operands);
        }

        if (funcNode instanceof JavaNode) {
            return _dselGenerator.from((JavaNode) funcNode, operands);
        }
        
        if (funcNode instanceof AbsNode) {
            return _dselGenerator.from((AbsNode) funcNode, operands[0]);
        }

        if (funcNode instanceof CountNode) {
            return _dselGenerator.from((CountNode) funcNode, operands[0]);
        }

        if (funcNode instanceof BinaryOpNode) {
            return _dselGenerator.from((BinaryOpNode) funcNode, operands[0], operands[1]);
        }
        
        // The first operand is passed separately and the rest as a new array; with a single
        // operand, copyOfRange(operands, 1, 1) gives an empty array.
        if (funcNode instanceof XPathNode) {
            return _dselGenerator.from((XPathNode) funcNode, operands[0], Arrays.copyOfRange(operands, 1, operands.length));
        }
        
        if (funcNode instanceof GetPropNode) {
            return _dselGenerator.from((GetPropNode) funcNode);
        }
        
        if (funcNode instanceof BooleanNotNode) {
            return _dselGenerator.from((BooleanNotNode) funcNode, operands[0]);
        }
        
        if (funcNode instanceof FalseNode) {
            return _dselGenerator.from((FalseNode) funcNode);
        }
        
        if (funcNode instanceof TrueNode) {
            return _dselGenerator.from((TrueNode) funcNode);
        }

        // The second argument is optional; a missing one is passed as null.
        if (funcNode instanceof ContainsNode) {
            return _dselGenerator.from((ContainsNode) funcNode, operands[0], getOperandOrNull(operands, 1));
        }
        
        if (funcNode instanceof IndexOfNode) {
            return _dselGenerator.from((IndexOfNode) funcNode, operands[0], getOperandOrNull(operands, 1));
        }

        if (funcNode instanceof LowerCaseNode) {
            return _dselGenerator.from((LowerCaseNode) funcNode, operands[0]);
        }
        
        if (funcNode instanceof MatchesNode) {
            // The pattern operand may be absent, in which case null is passed.
            ELNode regExprOperand = getOperandOrNull(operands, 1);
            return _dselGenerator.from((MatchesNode) funcNode, operands[0], regExprOperand);
        }
        
        if (funcNode instanceof ReplaceNode) {
            ELNode regExprOperand = getOperandOrNull(operands, 1);
            // Both the pattern and the replacement operand are optional and become null when
            // missing.
            return _dselGenerator.from((ReplaceNode) funcNode, operands[0], regExprOperand, getOperandOrNull(operands,2));
        }

        if (funcNode instanceof RightAlignNode) {
            return _dselGenerator.from((RightAlignNode) funcNode, operands[0], getOperandOrNull(operands, 1));
        }
        
        if (funcNode instanceof RoundNode) {
            // Only the value is required; the two following operands are each null when not
            // supplied.
            return _dselGenerator.from((RoundNode) funcNode, operands[0], getOperandOrNull(operands, 1),
                                                                           getOperandOrNull(operands, 2));
        }
        
        if (funcNode instanceof TranslateNode) {
            return _dselGenerator.from((TranslateNode) funcNode, operands[0], 
                                                                 getOperandOrNull(operands, 1),
                                                                 getOperandOrNull(operands, 2));
        }
        
        if (funcNode instanceof TrimNode) {
            return _dselGenerator.from((TrimNode) funcNode, operands[0]);
        }
        
        if (funcNode instanceof UpperCaseNode) {
            return _dselGenerator.from((UpperCaseNode) funcNode, operands[0]);
        }
        
        if (funcNode instanceof AddToDateTimeNode) {
            return _dselGenerator.from((AddToDateTimeNode) funcNode, operands[0], operands[1]);
        }
        
        if (funcNode instanceof ExtractFromDateTimeNode) {
            return _dselGenerator.from((ExtractFromDateTimeNode) funcNode, operands[0]);
        }
        
        if (funcNode instanceof GetCurrentDateTimeNode) {
            return _dselGenerator.from((GetCurrentDateTimeNode) funcNode);
        }
        
        if (funcNode instanceof ParseDateTimeNode) {
            return _dselGenerator.from((ParseDateTimeNode) funcNode, operands[0]);
        }

        if (funcNode instanceof FormatDateTimeNode) {
            return _dselGenerator.from((FormatDateTimeNode) funcNode, operands[0]);
        }

        if (funcNode instanceof ChoiceValueNode) {
            // Reached when a choice value is converted on its own, as choiceNodeExpression does;
            // operand 0 and operand 1 must both exist.
            return _dselGenerator.from((ChoiceValueNode) funcNode, operands[0], operands[1]);
        }

        // Any function type not listed above ends here, including ones the public entry point
        // would have handled specially.
        throw new DSQLGeneratorException("unrecognizedExpressionNode", exprNode, exprNode.getName());
    }


    /**
     * Gives null instead of throwing for any index outside the array. Example: with two operands,
     * index 1 returns operands[1] and index 2 returns null.
     */
    private ELNode getOperandOrNull(ELNode[] operands, int index) {
      return (!(index < 0) && !(index >= operands.length)) ? operands[index] : null;
    }

    /**
     * Only AgConcat and AgNumeric functions are accepted here; any other function throws.
     */
    public ELNode elNodeFromAgFunc(ExprNode exprNode) {
        if( exprNode.getFunc() instanceof AgConcatNode ) {
            return agConcat(exprNode, (AgConcatNode)exprNode.getFunc());
        }
        if( exprNode.getFunc() instanceof AgNumericNode) {
            return AgNumericNode(exprNode, (AgNumericNode)exprNode.getFunc());
        }

        throw new DSQLGeneratorException("unrecognizedExpressionNode",exprNode,exprNode.getName());
    }
    
    /**
     * Child 0 is the aggregated input. A direct reference is converted as child 0 of the aggregate
     * itself; any other expression is converted with the offset rules of getAgWithExprOperand.
     */
    private ELNode getAgOperand(ExprNode exprNode) {
        ExprNode childExpr = (ExprNode) exprNode.getChildAt(0);
        if(childExpr instanceof ExprMapElemRefNode) {
            return getLeftOperand(exprNode);
        }
        return getAgWithExprOperand(childExpr);
    }
    
    /**
     * Inside an aggregate's input expression child 0 is the aggregated value, so the conditional
     * operands are children 1 to 3 instead of 0 to 2, and the fallback skips child 0.
     */
    private ELNode getAgWithExprOperand(ExprNode exprNode) {
        FuncNode func = exprNode.getFunc();
        if (func instanceof IfThenElseNode) {
            return _dselGenerator.from((IfThenElseNode)exprNode.getFunc(),
                                       getOperand(exprNode,1),
                                       getOperand(exprNode,2),
                                       getOperand(exprNode,3),
                                       exprNode.getEnclosingNode() );
        }

        if (func instanceof IfThenNode) {
            return _dselGenerator.from((IfThenNode)exprNode.getFunc(),
                                       getOperand(exprNode,1),
                                       getOperand(exprNode,2));
        }

        if( func instanceof ChoiceNode) {
            return agChoiceNodeExpression(exprNode);
        }

        return elNodeFrom(exprNode, exprNode.getFunc(), getAllOperands(exprNode,1));
    }
    
    private ELNode getLeftOperand(ExprNode exprNode) {
        return getOperand(exprNode,0);
    }

    private ELNode [] getAllOperands(ExprNode exprNode) {
        return getAllOperands(exprNode, 0);
    }

    /**
     * startIndex must not exceed the child count, or the array size is negative and
     * NegativeArraySizeException is thrown. Example: three children with startIndex 1 give a
     * two-element array holding children 1 and 2.
     */
    private ELNode [] getAllOperands(ExprNode exprNode, int startIndex) {
        ELNode [] res = new ELNode[exprNode.getChildCount()-startIndex];
        
        for(int i=startIndex; i<exprNode.getChildCount(); i++) {
            res[i-startIndex] = getOperand(exprNode, i);
        }
        
        return res;
    }

    /**
     * Argument slots and nested expressions are both accepted; a child of any other kind, or a
     * missing one, raises DSQLGeneratorException with the index and the child's name, or "null".
     */
    private ELNode getOperand(ExprNode exprNode, int index) {
        BaseNode child = exprNode.getChildAt(index);
        
        if( child instanceof ExprFuncArgNode ) {
            return getOperand((ExprFuncArgNode)child);
        }
        
        if( child instanceof ExprNode) {
            return elNodeFrom((ExprNode)child); 
        }
        
        throw new DSQLGeneratorException("unrecognizedOperand",exprNode,index,child == null ? "null" : child.getName());
    }
    
    /**
     * An empty argument slot yields null, which callers keep as a null operand rather than
     * dropping it.
     */
    private ELNode getOperand(ExprFuncArgNode argNode) {
        ExprNode argExpr = (ExprNode) argNode.getChildAt(0);

        if (argExpr == null) {
            return null;
        }

        if( argExpr instanceof ExprMapElemRefNode ) {
            return getOperand((ExprMapElemRefNode)argExpr);
        }
        
        return elNodeFrom(argExpr);
    }
    
    /**
     * Converts every child of a variable-length argument in order. Null results are left out, so
     * the returned array can be shorter than the child count.
     */
    private ELNode [] getVariableOperands(ExprFuncArgNode funcArgNode) {
      List<ELNode> argsElNodes = new LinkedList<ELNode>();
      for(Object child : funcArgNode.getChildren()) {
        ExprNode argExpr = (ExprNode)child;
        ELNode argElNode = elNodeFrom(argExpr);
        if (argElNode != null) {
          argsElNodes.add(argElNode);
        }
      }
      return argsElNodes.toArray(new ELNode[argsElNodes.size()]);
    }

    /**
     * Input elements resolve to a path node from the inherited helpers. Other elements need a
     * variable name, and if the generator is missing or returns null the reference cannot be
     * expressed and an exception is thrown.
     */
    private ELNode getOperand(ExprMapElemRefNode refNode) {
        MapElemNode referencedMapElem = refNode.getMapElem();

        if (referencedMapElem.isInput()) {
            String inPath = inputPathFrom(referencedMapElem);
            return elNodeFrom(inPath);
        }
        
        if(_variableGenerator != null) {
          String varName = _variableGenerator.variableNode(referencedMapElem, this);
          if(varName != null) {
            return new ELNode(ELNodeType.VARIABLE,varName);
          }
        }

        throw new DSQLGeneratorException("cannotGenerateOutputMapRef",referencedMapElem.getName(),refNode);
    }
    
    /**
     * Builds an equality between the current loop position (index variable plus one) and the
     * requested index. With no children the function's fixed index is used, otherwise an index
     * expression may override it.
     */
    private ELNode singleIndexExpression(ExprNode exprNode, IterFilterSingleIndexNode func) {
        String loopIndexVarName = loopIndexVarName();
        ELNode leftOperand = loopIndexOperand(loopIndexVarName);
        ELNode rightOperand;

        if(exprNode.getChildCount() == 0) {
            rightOperand = singleIndexValue(func);
        } else {
            rightOperand = singleIndexValue(exprNode, func);
        }

        return _dselGenerator.equalFrom(leftOperand, rightOperand);
    }
    
    private ELNode singleIndexValue(IterFilterSingleIndexNode func) {
        return DSELGenerator.fromIntLiteral(func.getIndex());
    }
    
    /**
     * Falls back to the function's literal index when ExprUtils finds no index expression.
     */
    private ELNode singleIndexValue(ExprNode exprNode, IterFilterSingleIndexNode func) {
        ExprNode indexExpr = ExprUtils.getIndexExpr(exprNode);

        if(indexExpr == null) {
            return singleIndexValue(func);
        } 

        return elNodeFrom(indexExpr);
    }
    
    /**
     * The loop variable name is derived from both the looping element and the output element, so
     * the same position is found from either side of the mapping.
     */
    private ELNode loopIndexExpression(ExprNode exprNode, IterIndexNode func) {
        MapElemNode elemNode = ExprUtils.getLoopIndexLoopingMapElem(exprNode);
        MapElemNode outMapElem = ExprUtils.getLoopIndexOutputMapElem(exprNode);

        return loopIndexOperand(loopIndexVarName(exprNode, elemNode, outMapElem));
    }
    
    /**
     * Yields the variable plus one; when the variable holds 0 the expression evaluates to 1,
     * matching the literal index compared against it in singleIndexExpression.
     */
    private ELNode loopIndexOperand(String loopIndexVarName) {
        ELNode leftOperand = elNodeFrom(loopIndexVarName);
        return _dselGenerator.fromAdd(leftOperand, DSELGenerator.fromIntLiteral(1));
    }
    
    /**
     * An empty or null delimiter gives a one-argument call; otherwise the delimiter literal comes
     * first and the input second. toDSQLFunc makes the same delimiter test, so the chosen function
     * name always matches the argument count.
     */
    private ELNode agConcat(ExprNode exprNode, AgConcatNode func) {
        String dsqlFunc = toDSQLFunc(func);

        String delimiter = func.getDelimiter();
        if(delimiter == null || delimiter.isEmpty()) {
            return _dselGenerator.elNodeFrom(dsqlFunc, getAgOperand(exprNode));
        }

        return _dselGenerator.elNodeFrom(dsqlFunc, DSELGenerator.fromStringLiteral(delimiter), getAgOperand(exprNode));
    }
    
    /**
     * Named like the type it converts; the function name maps to an aggregate name and the single
     * argument is the aggregated input.
     */
    private ELNode AgNumericNode(ExprNode exprNode, AgNumericNode func) {
        return _dselGenerator.elNodeFrom(toDSQLFunc(func), getAgOperand(exprNode));
    }
    
    /**
     * Maps the aggregate function's name to its target function name, for example "AgSum" gives
     * "sum". AgConcat's result depends on the delimiter: empty or null gives "concat", otherwise
     * "concatWith". Unlisted names throw with the function's parent node.
     */
    private String toDSQLFunc(FuncNodeImpl func) {
        switch (func.getName()) {
        case "AgMaximum":
            return "max";
        case "AgMinimum":
            return "min";
        case "AgSum":
            return "sum";
        case "AgAverage":
            return "avg";
        case "AgCount":
            return "count";
        case "AgConcat":
            String delimiter = ((AgConcatNode)func).getDelimiter();
            if(delimiter == null || delimiter.isEmpty()) {
                return "concat";
            }
            return "concatWith";
        case "AgConcatFirstPresentValue":
            return "first";
        case "AgConcatLastPresentValue":
            return "last";
        default:
            throw new DSQLGeneratorException("unsupportedFunction",func.getName(),func.getParentBaseNode());
        }
    }
    
    /**
     * Delegates to the DSEL naming rule so variable names agree with those built by the DSEL
     * generator.
     */
    public String toDSQLVarName(String varName) {
        return DSELGenerator.toDSELVarName(varName);
    }

    /**
     * The loop count comes from a count expression when ExprUtils finds one, else from the
     * function's fixed count, and becomes the upper bound of a range starting at 1.
     */
    public ELNode toByNode(ExprNode loopExpr, IterFixedNode func) {
        ELNode toElNode = null;

        ExprNode countExpr = ExprUtils.getFixedLoopCountExpr(loopExpr);
        if (countExpr == null) {
            toElNode = DSELGenerator.fromIntLiteral(func.getCount());
        } else {
            toElNode = elNodeFrom(countExpr);
        }

        return toByOneNode(toElNode);
    }

    /**
     * Produces toBy(1, to); the lower bound is always the literal 1.
     */
    public ELNode toByOneNode(ELNode toElNode) {
        return _dselGenerator.elNodeFrom("toBy",DSELGenerator.fromIntLiteral(1), toElNode);
    }

    /**
     * A range from 1 to 1, covering a single iteration.
     */
    public ELNode toOneByOneNode() {
        return toByOneNode(DSELGenerator.fromIntLiteral(1));
    }

    /**
     * Resolves the count exactly as toByNode does, but returns it as a bare value instead of a
     * range.
     */
    public ELNode toLimitElNode(ExprNode loopExpr, IterFixedNode func) {
        ELNode limitElNode = null;

        ExprNode countExpr = ExprUtils.getFixedLoopCountExpr(loopExpr);
        if (countExpr == null) {
            limitElNode = DSELGenerator.fromIntLiteral(func.getCount());
        } else {
            limitElNode = elNodeFrom(countExpr);
        }

        return limitElNode;
    }
    
    /**
     * The referenced map element is located through ExprUtils, while child 1 must be the argument
     * slot holding the values; any other node there fails the cast.
     */
    private ELNode mapValuesExpression(ExprNode exprNode) {
        ELNode mapRefOperand = getOperand(ExprUtils.getMapValuesMapElemRefNode(exprNode));

        ExprFuncArgNode valuesArgNode = (ExprFuncArgNode) exprNode.getChildAt(1);

        return _dselGenerator.from((MapValuesNode)exprNode.getFunc(), mapRefOperand, getVariableOperands(valuesArgNode) );
    }
    
    /**
     * Child 0 is the input value and child 1 the argument slot whose children become the
     * variable-length operand list.
     */
    private ELNode valuesMappingExpression(ExprNode exprNode){
      ExprFuncArgNode inputArgNode = (ExprFuncArgNode) exprNode.getChildAt(1);
      
      return _dselGenerator.from((ValueMappingNode)exprNode.getFunc(), getOperand(exprNode, 0), getVariableOperands(inputArgNode));
    }
    
    /**
     * The default is found first and passed separately, so default entries are skipped in the
     * loop. The loop is bounded by getArgCount(null), while the default search uses getChildCount.
     * Each child must be an ExprNode carrying a ChoiceValueNode or the casts fail; each one is
     * converted through elNodeFrom, which reaches the ChoiceValueNode branch.
     */
    private ELNode choiceNodeExpression(ExprNode exprNode, int choiceValueStartIndex) {
      ELNode defaultOperand = getDefaultChoiceValueOperand(exprNode, choiceValueStartIndex);
      List<ELNode> choiceValueNodes = new LinkedList<ELNode>();
      for(int i = choiceValueStartIndex; i < exprNode.getArgCount(null); i++) {
        ExprNode child = (ExprNode)exprNode.getChildAt(i);
        ChoiceValueNode choiceValueNode = (ChoiceValueNode) child.getFunc();
        if(!choiceValueNode.isDefault()) { // exclude default choice value
          ELNode argElNode = elNodeFrom(child);
          if (argElNode != null) {
            choiceValueNodes.add(argElNode);
          }
        }
      }
      return _dselGenerator.from((ChoiceNode)exprNode.getFunc(), defaultOperand, choiceValueNodes.toArray(new ELNode[choiceValueNodes.size()]));
    }
    
    /**
     * Returns operand 1 of the first choice value marked as default, or null when none is marked.
     * Children without a ChoiceValueNode are skipped, not cast.
     */
    private ELNode getDefaultChoiceValueOperand(ExprNode exprNode, int choiceValueStartIndex) {
      for(int i = choiceValueStartIndex; i < exprNode.getChildCount(); i++) {
        ExprNode child = (ExprNode)exprNode.getChildAt(i);
        if(child.getFunc() instanceof ChoiceValueNode) {
          ChoiceValueNode choiceValueNode = (ChoiceValueNode) child.getFunc();
          if(choiceValueNode.isDefault()) {
            return getOperand(child, 1);
          }
        }
      }
      return null;
    }
    
    /**
     * Aggregate variant: children start at 1 after the input. Unlike choiceNodeExpression this
     * loop does not skip the default entry, so the default is passed both as the default operand
     * and inside the value list, and children are not checked for the ChoiceValueNode type.
     */
    private ELNode agChoiceNodeExpression(ExprNode exprNode) {
      ELNode defaultOperand = getDefaultChoiceValueOperand(exprNode, 1);
      List<ELNode> choiceValueElNodes = new LinkedList<ELNode>();
      // exclude input
      for(int i = 1; i < exprNode.getChildCount(); i++) {
        ExprNode child = (ExprNode)exprNode.getChildAt(i);
        ELNode argElNode = elNodeFrom(child);
        if (argElNode != null) {
          choiceValueElNodes.add(argElNode);
        }
      }
      return _dselGenerator.from((ChoiceNode)exprNode.getFunc(), defaultOperand, choiceValueElNodes.toArray(new ELNode[choiceValueElNodes.size()]));
    }
    
}
