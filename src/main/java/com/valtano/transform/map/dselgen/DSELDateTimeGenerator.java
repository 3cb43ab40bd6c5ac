package com.valtano.transform.map.dselgen;

import com.valtano.transform.func.functions.AddToDateTimeNode;
import com.valtano.transform.func.functions.ExtractFromDateTimeNode;
import com.valtano.transform.func.functions.FormatDateTimeNode;
import com.valtano.transform.func.functions.GetCurrentDateTimeNode;
import com.valtano.transform.func.functions.ParseDateTimeNode;
import com.valtano.transform.func.functions.XPathNode;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.el.parser.model.ELNodeType;

public class DSELDateTimeGenerator extends DSELGeneratorBase
{

    public ELNode from(AddToDateTimeNode func, ELNode leftOperand, ELNode rightOperand) 
    {
        // Argument order is the unit string, then the two operands.
        ELNode whatNode = fromStringLiteral(toDSQLAddWhat(func.getWhat()));
        return from(ELNodeType.FUNCTION_CALL, "addToDateTime", whatNode, leftOperand, rightOperand); //$NON-NLS-1$
    }
    
    /**
     * Codes 1 to 8 only; anything else throws IllegalArgumentException with no message.
     */
    private String toDSQLAddWhat(int what) 
    {
        switch (what) {
        case 1:
            return "Years"; //$NON-NLS-1$
        case 2:
            return "Months"; //$NON-NLS-1$
        case 3:
            return "Weeks"; //$NON-NLS-1$
        case 4:
            return "Days"; //$NON-NLS-1$
        case 5:
            return "Hours"; //$NON-NLS-1$
        case 6:
            return "Minutes"; //$NON-NLS-1$
        case 7:
            return "Seconds"; //$NON-NLS-1$
        case 8:
            return "Milliseconds"; //$NON-NLS-1$
        default:
            throw new IllegalArgumentException();
        }
    }
    
    public ELNode from(ExtractFromDateTimeNode func, ELNode leftOperand) 
    {
        ELNode whatNode = fromStringLiteral(toDSQLExtractWhat(func.getWhat()));
        // Unlike addToDateTime, the operand comes first and the part name second.
        return from(ELNodeType.FUNCTION_CALL, "extractFromDateTime", leftOperand, whatNode); //$NON-NLS-1$
    }
    
    /**
     * This table differs from toDSQLAddWhat: for example 3 gives "Year" here but "Weeks" there, so
     * the two cannot share codes.
     */
    private String toDSQLExtractWhat(int what) 
    {
        switch (what) {
        case 3:
            return "Year"; //$NON-NLS-1$
        case 4:
            return "Month"; //$NON-NLS-1$
        case 5:
            return "Day"; //$NON-NLS-1$
        case 6:
            return "Hour"; //$NON-NLS-1$
        case 7:
            return "Minute"; //$NON-NLS-1$
        case 8:
            return "Second"; //$NON-NLS-1$
        case 9:
            return "Millisecond"; //$NON-NLS-1$
        case 1:
            return "Date"; //$NON-NLS-1$
        case 2:
            return "Time"; //$NON-NLS-1$
        case 12:
            return "Day of Week"; //$NON-NLS-1$
        case 11:
            return "Day of Year"; //$NON-NLS-1$
        case 13:
            return "Week of Year"; //$NON-NLS-1$
        case 10:
            return "TimeZone"; //$NON-NLS-1$
        default:
            throw new IllegalArgumentException();
        }
    }
    
    public ELNode from(GetCurrentDateTimeNode func) 
    {
        return from(ELNodeType.FUNCTION_CALL, "getCurrentDateTime"); //$NON-NLS-1$
    }
    
    public ELNode from(ParseDateTimeNode func, ELNode leftOperand) 
    {
        // Parse and format both pass the pattern through toJavaTimePattern before it becomes a
        // string literal.
        String javaTimePattern = toJavaTimePattern(func.getPattern());
        ELNode patternNode = fromStringLiteral(javaTimePattern);
        return from(ELNodeType.FUNCTION_CALL, "parseDateTime", leftOperand, patternNode); //$NON-NLS-1$
    }
    
    public ELNode from(FormatDateTimeNode func, ELNode leftOperand) 
    {
        String javaTimePattern = toJavaTimePattern(func.getPattern());
        ELNode patternNode = fromStringLiteral(javaTimePattern);
        return from(ELNodeType.FUNCTION_CALL, "formatDateTime", leftOperand, patternNode); //$NON-NLS-1$
    }

    public static ELNode fromMakeDateTime(XPathNode func, ELNode leftOperand, ELNode rightOperand) 
    {
        return from(ELNodeType.FUNCTION_CALL, "makeDateTime", leftOperand, rightOperand); //$NON-NLS-1$
    }
    
    // Lower-cases the 'Y' and 'Z' pattern letters
    private String toJavaTimePattern(String s) {
        s = s.replace('Y', 'y');
        s = s.replace('Z', 'z');
        return s;
    }
}
