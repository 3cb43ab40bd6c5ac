/*
 * Converts constant function nodes into literal expression nodes, choosing the literal kind from
 * an integer data type code. A constant flagged as null, or one with no value, yields a null
 * literal. A value whose data type code has no literal kind raises an exception.
 */
package com.valtano.transform.map.dselgen;

import com.valtano.transform.func.functions.ConstIfBlankNode;
import com.valtano.transform.func.functions.ConstNode;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.el.parser.model.ELNodeType;

public class DSELConstantGenerator extends DSELGeneratorBase
{

    public ELNode from(ConstNode func) 
    {
        if (func.isNull()) {
            return new ELNode(ELNodeType.NULL_LITERAL);
        }
        if (func.getValue() != null) {
            // literal returns null for codes it does not list, and the next check turns that into
            // an error.
            ELNode elNode = literal(func.getValue(), func.getDataType());
            if (elNode != null) {
                return elNode;
            }
            throw new DSELGeneratorException("unknownConstant", //$NON-NLS-1$
                    func);
        } else {
            return new ELNode(ELNodeType.NULL_LITERAL);
        }
    }

    public ELNode from(ConstIfBlankNode func, ELNode operand) 
    {
        // The operand is the first argument and this constant's literal, built by the overload
        // above, is the second.
        return from(elFunction("constantIfBlank"), //$NON-NLS-1$
                operand,
                from(func));
    }
    
    public static ELNode literal(String value, int dataType) 
    {
        // Codes 10 to 16 give integer literals, except 13, which gives a long literal. The value
        // text is kept unchanged, so "42" with code 13 becomes LONG_LITERAL "42", and string codes
        // go through fromStringLiteral.
        switch (dataType) {
        case 10:
        case 11:
        case 12:
        case 14:
        case 15:
        case 16:
            return new ELNode(ELNodeType.INTEGER_LITERAL, value);
        case 13:
            return new ELNode(ELNodeType.LONG_LITERAL, value);
        case 2:
        case 5:
        case 23:
        case 30:
        case 31:
        case 32:
            return fromStringLiteral(value);
        case 22:
            return new ELNode(ELNodeType.DECIMAL_LITERAL, value);
        case 20:
            return new ELNode(ELNodeType.FLOAT_LITERAL, value);
        case 21:
            return new ELNode(ELNodeType.DOUBLE_LITERAL, value);
        case 1:
            return new ELNode(ELNodeType.BOOLEAN_LITERAL, value); 
        case 3:
            return new ELNode(ELNodeType.BYTES_LITERAL, value); 
        default: 
            return null;
        }
    }
}
