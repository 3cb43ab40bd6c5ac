/*
 * Maps a comparison function node to an expression-language relational node over two prepared
 * operands. The integer comparison code picks one of six builders. Each builder hands a node type,
 * the operator text and both operands to the inherited from helper, with the left operand first.
 */
package com.valtano.transform.map.dselgen;

import com.valtano.transform.func.functions.CompareNode;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.el.parser.model.ELNodeType;

public class DSELCompareGenerator extends DSELGeneratorBase
{

    public ELNode from(CompareNode compareNode, ELNode leftOperand, ELNode rightOperand) 
    {
        int comparison = compareNode.getComparison();
        // The codes map as follows: 1 to "=", 2 to "!=", 3 to ">", 4 to ">=", 5 to "<" and 6 to
        // "<=". For example a code of 4 gives a GREATER_OR_EQUAL node over the left and right
        // operands.
        switch (comparison) {

        case 1:
            return equalFrom(leftOperand, rightOperand);

        case 2:
            return notEqualExpressionFrom(leftOperand, rightOperand);

        case 3:
            return greaterThanFrom(leftOperand, rightOperand);
            
        case 4:
            return greaterOrEqualFrom(leftOperand, rightOperand);
            
        case 5:
            return lessThanFrom(leftOperand, rightOperand);
            
        case 6:
            return lesserOrEqualFrom(leftOperand, rightOperand);
            
        default:
            // Any other code, including 0, fails with the numeric code attached.
            throw new DSELGeneratorException("unknownComparisonOperator",
                    compareNode.getComparison()); 
        }
    }
    
    /**
     * These builders are public and need no CompareNode, so a comparison can be made from operands
     * alone.
     */
    public ELNode equalFrom(ELNode leftOperand, ELNode rightOperand) 
    {
        return from(ELNodeType.EQUAL, "=", leftOperand, rightOperand); //$NON-NLS-1$
    }
    
    public ELNode lessThanFrom(ELNode leftOperand, ELNode rightOperand) 
    {
        return from(ELNodeType.LOWER_THAN, "<", leftOperand, rightOperand); //$NON-NLS-1$
    }
    
    public ELNode lesserOrEqualFrom(ELNode leftOperand, ELNode rightOperand) 
    {
        return from(ELNodeType.LOWER_OR_EQUAL, "<=", leftOperand, rightOperand); //$NON-NLS-1$
    }
    
    public ELNode greaterThanFrom(ELNode leftOperand, ELNode rightOperand) 
    {
        return from(ELNodeType.GREATER_THAN, ">", leftOperand, rightOperand); //$NON-NLS-1$
    }
    
    public ELNode greaterOrEqualFrom(ELNode leftOperand, ELNode rightOperand) 
    {
        return from(ELNodeType.GREATER_OR_EQUAL, ">=", leftOperand, rightOperand); //$NON-NLS-1$
    }

    public ELNode notEqualExpressionFrom(ELNode leftOperand, ELNode rightOperand) 
    {
        return from(ELNodeType.NOT_EQUAL, "!=", leftOperand, rightOperand); //$NON-NLS-1$
    }
}
