/*
 * Builds expression-language nodes for general functions: value presence checks, concatenation,
 * first present value, context variable lookup and value mapping. Value mapping works in two
 * layers. Each ValueMappingNode becomes a block of case nodes that pair inputs with one output. A
 * MapValuesNode flattens the case nodes of its mapping operands into one switch over a reference
 * value, ending with an empty-string default.
 */
package com.valtano.transform.map.dselgen;

import com.valtano.transform.func.functions.ConcatFirstPresentNode;
import com.valtano.transform.func.functions.ConcatNode;
import com.valtano.transform.func.functions.GetContextVariableNode;
import com.valtano.transform.func.functions.HasValueNode;
import com.valtano.transform.func.functions.MapValuesNode;
import com.valtano.transform.func.functions.ValueMappingNode;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.el.parser.model.ELNodeType;

public class DSELFunctionGenerator extends DSELGeneratorBase
{

    public ELNode from(HasValueNode funcNode, ELNode leftOperand) 
    {
        // The function node itself is not read.
        return hasValue(leftOperand);
    }
    
    public ELNode from(ConcatNode funcNode, ELNode... operands) 
    {
        String joinString = funcNode.getJoinString();
        // Without a join string the operands go straight to concat. With one, the join literal is
        // put first, so the join ", " with operands a and b gives concatWith(", ", a, b).
        if (joinString == null) {
            return from(elFunction("concat"), operands); //$NON-NLS-1$
        }
        ELNode[] elOperands = new ELNode[operands.length + 1];
        elOperands[0] = fromStringLiteral(funcNode.getJoinString());
        System.arraycopy(operands, 0, elOperands, 1, operands.length);
        return from(elFunction("concatWith"), elOperands); //$NON-NLS-1$
    }

    public ELNode from(ConcatFirstPresentNode func, ELNode[] operands) 
    {
        return from(elFunction("firstPresentValue"), operands); //$NON-NLS-1$
    }
    
    public static ELNode hasValue(ELNode operand) 
    {
        return from(elFunction("hasValue"), operand); //$NON-NLS-1$
    }

    public static ELNode from(MapValuesNode func, ELNode mapValueRefOperand, ELNode... valuesMappingOperands) 
    {
        // With no mappings the reference operand is returned as it is, not wrapped in a switch.
        if ((valuesMappingOperands == null) || (valuesMappingOperands.length == 0)) {
            return mapValueRefOperand;
        }
        
        ELNode elNode = new ELNode(ELNodeType.SWITCH, "switch"); //$NON-NLS-1$
        elNode.addChild(mapValueRefOperand);
        for (ELNode valuesMappingOperand : valuesMappingOperands) {
            // Only each mapping operand's children are copied, and the operand node itself is
            // dropped, so a block from the ValueMappingNode overload adds its case nodes directly.
            for (ELNode subOperand : valuesMappingOperand.getChildren()) {
                elNode.addChild(subOperand);
            }
        }
        
        // Added after all the cases, so an empty string literal is the result when no case
        // matches.
        ELNode defaultElseNode = from(ELNodeType.DEFAULT, "default", fromStringLiteral("")); //$NON-NLS-1$ //$NON-NLS-2$
        elNode.addChild(defaultElseNode);
        return elNode;
    }
    
    public static ELNode from(ValueMappingNode func, ELNode outputOperand, ELNode... inputOperands) 
    {
        ELNode[] finalInputOperands = inputOperands;
        // When no input nodes are given, the stored input value becomes a single string literal.
        // If that value is also null, generation fails with the missingValueMappingInput message.
        if (inputOperands.length == 0) {
            if (func.getInputValue() == null) {
                throw new DSELGeneratorException(Messages.getMessage("missingValueMappingInput")); //$NON-NLS-1$
            }
            finalInputOperands = new ELNode[ 1 ];
            finalInputOperands[0] = fromStringLiteral(func.getInputValue());
        }
        ELNode finalOutputOperand = outputOperand;
        // The output falls back the same way and fails with missingValueMappingOutput when no
        // value is stored.
        if (outputOperand == null) {
            if (func.getOutputValue() == null) {
                throw new DSELGeneratorException(Messages.getMessage("missingValueMappingOutput")); //$NON-NLS-1$
            }
            finalOutputOperand = fromStringLiteral(func.getOutputValue());
        }
        
        ELNode elNode = new ELNode(ELNodeType.EXPR_BLOCK);
        // Each input gets its own case, and the same output node object is added to every case.
        // Inputs "A" and "B" with output "X" give case(A, X) and case(B, X).
        for (ELNode inputOperand : finalInputOperands) {
            ELNode caseNode = new ELNode(ELNodeType.CASE, "case"); //$NON-NLS-1$
            caseNode.addChild(inputOperand);
            caseNode.addChild(finalOutputOperand);
            elNode.addChild(caseNode);
        }
        return elNode;
    }
    
    public static ELNode from(GetContextVariableNode func) 
    {
        return from(elFunction("getContextVariable"), fromStringLiteral(func.getContextVariableName())); //$NON-NLS-1$
    }
    
}
