/*
 * Turns a boolean function node into one OR or AND node whose children are the operands in the
 * given order. Three operands therefore give one node with three children rather than a nested
 * chain.
 */
package com.valtano.transform.map.dselgen;

import com.valtano.transform.func.functions.BooleanNode;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.el.parser.model.ELNodeType;

public class DSELBooleanGenerator extends DSELGeneratorBase
{

    public ELNode from(BooleanNode funcNode, ELNode... operands) 
    {
        String condition = funcNode.getCondition();
        // Only the exact lower-case "or" and "and" are handled, and any other condition raises an
        // exception that names it.
        switch (condition) {
        case "or":
            return orFrom(operands);
        case "and":
            return andFrom(operands);
        }
        throw new DSELGeneratorException("unknownBooleanCondition", funcNode.getCondition()); //$NON-NLS-1$
    }
    
    private ELNode orFrom(ELNode... operands) 
    {
        ELNode orNode = from(ELNodeType.OR, "||"); //$NON-NLS-1$
        for (ELNode operand : operands) {
            orNode.addChild(operand);
        }
        return orNode;
    }
    
    private ELNode andFrom(ELNode... operands) 
    {
        ELNode orNode = from(ELNodeType.AND, "&&"); //$NON-NLS-1$
        for (ELNode operand : operands) {
            orNode.addChild(operand);
        }
        return orNode;
    }
    
}
