/*
 * Translates arithmetic function nodes into expression-language nodes whose operand subtrees are
 * already built. Absolute value and count become function calls named abs and size, and binary
 * operations become operator nodes. Every method passes a node type, the function or operator text
 * and the operands to the inherited from helper.
 */
package com.valtano.transform.map.dselgen;

import com.valtano.transform.func.functions.AbsNode;
import com.valtano.transform.func.functions.BinaryOpNode;
import com.valtano.transform.func.functions.CountNode;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.el.parser.model.ELNodeType;

public class DSELArithmeticGenerator extends DSELGeneratorBase
{

    public DSELArithmeticGenerator() {
        super();
    }
    
    public ELNode from(AbsNode absNode, ELNode operand) 
    {
        return from(ELNodeType.FUNCTION_CALL, "abs", operand); //$NON-NLS-1$
    }

    public ELNode from(CountNode countNode, ELNode operand) 
    {
        return from(ELNodeType.FUNCTION_CALL, "size", operand); //$NON-NLS-1$
    }

    public ELNode from(BinaryOpNode binaryOpNode, ELNode leftOperand, ELNode rightOperand) 
    {
        String operation = binaryOpNode.getOperation();
        // Operation strings are matched exactly, including their surrounding spaces. For example "
        // div " becomes a DIVIDE node with "/", while "div" without spaces reaches the exception.
        switch (operation) {
        case " + ":
            return add(leftOperand, rightOperand);
            
        case " - ":
            return subtract(leftOperand, rightOperand);
            
        case " * ":
            return multiply(leftOperand, rightOperand);
            
        case " div ":
            return divide(leftOperand, rightOperand);
            
        case " mod ":
            return modulus(leftOperand, rightOperand);
            
        }
        // Reached for any operation that no case returns from, and it carries the unmatched text.
        throw new DSELGeneratorException("unknownBinaryOperator", operation); //$NON-NLS-1$
    }
    
    /**
     * Public, unlike the other operator builders, so an addition can be built from two operands
     * without a BinaryOpNode.
     */
    public ELNode add(ELNode leftOperand, ELNode rightOperand) 
    {
        return from(ELNodeType.PLUS, "+", leftOperand, rightOperand); //$NON-NLS-1$
    }
    
    private ELNode subtract(ELNode leftOperand, ELNode rightOperand) 
    {
        return from(ELNodeType.MINUS, "-", leftOperand, rightOperand); //$NON-NLS-1$
    }
    
    private ELNode multiply(ELNode leftOperand, ELNode rightOperand) 
    {
        return from(ELNodeType.MULTIPLY, "*", leftOperand, rightOperand); //$NON-NLS-1$
    }
    
    private ELNode divide(ELNode leftOperand, ELNode rightOperand)
    {
        return from(ELNodeType.DIVIDE, "/", leftOperand, rightOperand); //$NON-NLS-1$
    }

    private ELNode modulus(ELNode leftOperand, ELNode rightOperand)
    {
        return from(ELNodeType.MODULO, "%", leftOperand, rightOperand); //$NON-NLS-1$
    }
}
