/*
 * Builds expression-language function calls for date and time function nodes: adding to a
 * date-time, extracting from it, parsing, formatting, making one and reading the current one.
 * Integer unit codes on the function nodes become unit names, which are passed as string literal
 * arguments. Patterns are rewritten before they are passed as string literals. Each call is put
 * together by the inherited from helper from a function name and its arguments in a fixed order.
 */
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
        // The argument order is the unit literal first, then the left and right operands.
        ELNode whatNode = fromStringLiteral(toDSQLAddWhat(func.getWhat()));
        return from(ELNodeType.FUNCTION_CALL, "addToDateTime", whatNode, leftOperand, rightOperand); //$NON-NLS-1$
    }
    
    /**
     * The returned names are the exact strings the generated call receives, so ADD_DAYS gives
     * "Days". An unknown code throws an IllegalArgumentException with no message, not a
     * DSELGeneratorException.
     */
    private String toDSQLAddWhat(int what) 
    {
        switch (what) {
        case AddToDateTimeNode.ADD_YEARS:
            return "Years"; //$NON-NLS-1$
        case AddToDateTimeNode.ADD_MONTHS:
            return "Months"; //$NON-NLS-1$
        case AddToDateTimeNode.ADD_WEEKS:
            return "Weeks"; //$NON-NLS-1$
        case AddToDateTimeNode.ADD_DAYS:
            return "Days"; //$NON-NLS-1$
        case AddToDateTimeNode.ADD_HOURS:
            return "Hours"; //$NON-NLS-1$
        case AddToDateTimeNode.ADD_MINUTES:
            return "Minutes"; //$NON-NLS-1$
        case AddToDateTimeNode.ADD_SECONDS:
            return "Seconds"; //$NON-NLS-1$
        case AddToDateTimeNode.ADD_MILLISECONDS:
            return "Milliseconds"; //$NON-NLS-1$
        default:
            throw new IllegalArgumentException();
        }
    }
    
    public ELNode from(ExtractFromDateTimeNode func, ELNode leftOperand) 
    {
        ELNode whatNode = fromStringLiteral(toDSQLExtractWhat(func.getWhat()));
        // Unlike addToDateTime, the operand comes first here and the unit literal second.
        return from(ELNodeType.FUNCTION_CALL, "extractFromDateTime", leftOperand, whatNode); //$NON-NLS-1$
    }
    
    private String toDSQLExtractWhat(int what) 
    {
        switch (what) {
        case ExtractFromDateTimeNode.EXTRACT_YEAR:
            return "Year"; //$NON-NLS-1$
        case ExtractFromDateTimeNode.EXTRACT_MONTH:
            return "Month"; //$NON-NLS-1$
        case ExtractFromDateTimeNode.EXTRACT_DAY_OF_MONTH:
            return "Day"; //$NON-NLS-1$
        case ExtractFromDateTimeNode.EXTRACT_HOUR:
            return "Hour"; //$NON-NLS-1$
        case ExtractFromDateTimeNode.EXTRACT_MINUTE:
            return "Minute"; //$NON-NLS-1$
        case ExtractFromDateTimeNode.EXTRACT_SECOND:
            return "Second"; //$NON-NLS-1$
        case ExtractFromDateTimeNode.EXTRACT_MILLISECOND:
            return "Millisecond"; //$NON-NLS-1$
        case ExtractFromDateTimeNode.EXTRACT_DATE:
            return "Date"; //$NON-NLS-1$
        case ExtractFromDateTimeNode.EXTRACT_TIME:
            return "Time"; //$NON-NLS-1$
        case ExtractFromDateTimeNode.EXTRACT_DAY_OF_WEEK:
            // Some names contain spaces, such as "Day of Week", and they are passed through
            // unchanged.
            return "Day of Week"; //$NON-NLS-1$
        case ExtractFromDateTimeNode.EXTRACT_DAY_OF_YEAR:
            return "Day of Year"; //$NON-NLS-1$
        case ExtractFromDateTimeNode.EXTRACT_WEEK_OF_YEAR:
            return "Week of Year"; //$NON-NLS-1$
        case ExtractFromDateTimeNode.EXTRACT_TIMEZONE:
            return "TimeZone"; //$NON-NLS-1$
        default:
            throw new IllegalArgumentException();
        }
    }
    
    public ELNode from(GetCurrentDateTimeNode func) 
    {
        // The function node is not read, and the call has no arguments.
        return from(ELNodeType.FUNCTION_CALL, "getCurrentDateTime"); //$NON-NLS-1$
    }
    
    public ELNode from(ParseDateTimeNode func, ELNode leftOperand) 
    {
        // The generated call receives the rewritten pattern, not the one stored on the node.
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

    /**
     * Static, and only the two operands reach the call.
     */
    public static ELNode fromMakeDateTime(XPathNode func, ELNode leftOperand, ELNode rightOperand) 
    {
        return from(ELNodeType.FUNCTION_CALL, "makeDateTime", leftOperand, rightOperand); //$NON-NLS-1$
    }
    
    // Lower-cases the 'Y' and 'Z' pattern letters
    private String toJavaTimePattern(String s) {
        // Every 'Y' and 'Z' in the pattern is replaced, including any inside quoted text. For
        // example "YYYY-MM-dd HH:mm Z" becomes "yyyy-MM-dd HH:mm z", and a null pattern throws
        // NullPointerException here.
        s = s.replace('Y', 'y');
        s = s.replace('Z', 'z');
        return s;
    }
}
