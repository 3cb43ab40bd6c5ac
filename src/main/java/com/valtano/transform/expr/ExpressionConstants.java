package com.valtano.transform.expr;

/**
 * Constants and helpers for writing expression text.
 */
public class ExpressionConstants
{
    public static final char QUOTE = '"';

    /** The text as a string constant of the expression language: in quotes, quotes escaped */
    public static String doubleQuoted(String text)
    {
        return QUOTE + text.replace("\"", "\\\"") + QUOTE;
    }
}
