package com.valtano.transform.expr.gen;

import com.valtano.transform.expr.ExpressionConstants;

/**
 * String helpers for the generated expression text.
 */
public class ExpressionUtil
{
    /** The text as a quoted string constant */
    public static String doubleQuote(String text)
    {
        return ExpressionConstants.doubleQuoted(text);
    }

    /** The text without its surrounding double quotes, if it has them */
    public static String removeQuotes(String text)
    {
        if (text != null && text.length() >= 2 && text.charAt(0) == ExpressionConstants.QUOTE
            && text.charAt(text.length() - 1) == ExpressionConstants.QUOTE)
            return text.substring(1, text.length() - 1);
        return text;
    }
}
