/*
 * Holds localized code-generation message strings; Eclipse NLS fills each public static String
 * field at class load from the bundle named below, matching field names to keys.
 */
package com.valtano.transform.codegen;

import org.eclipse.osgi.util.NLS;

/**
 * Localized messages for code generation.
 */
public class Messages extends NLS
{
    /**
     * Base name of the message properties bundle read by NLS.initializeMessages.
     */
    private static final String BUNDLE_NAME = "com.valtano.transform.codegen.messages"; //$NON-NLS-1$

    /**
     * Private so the class is used only through its static fields.
     */
    private Messages()
    {
    }

    static {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    /**
     * Renaming a field needs the matching key renamed in the bundle, or NLS cannot fill it.
     */
    public static String CodeGenGenFuncIterImpl_7;
    public static String CodeGenGenFuncIterImpl_Handle;

    public static String XQueryCodeGenGenExpr_Converting_A;
    public static String XQueryCodeGenGenExpr_Reason;
    public static String XQueryCodeGenGenFunc_ExpectedBoolean;
    public static String XQueryCodeGenGenFunc_ConvertingDate;
    public static String XQueryCodeGenValidateNodeImpl_ExpectedOccur;
    public static String XQueryCodeGenValidateNodeImpl_max;
    public static String XQueryCodeGenValidateNodeImpl_min;
    public static String XQueryCodeGenValidateNodeImpl_ExpectedOccurMaxMin;
    public static String XQueryCodeGenValidateNodeImpl_Reason;
    public static String XQueryCodeGenGenFunc_FormatNumberPatternEmpty;
    public static String XQueryCodeGenGenFunc_SubstringAfterValueEmpty;
    public static String XQueryCodeGenGenFunc_SubstringBeforeValueEmpty;

}
