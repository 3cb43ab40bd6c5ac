/*
 * Holds the localized strings for the function package as public static fields. NLS fills these
 * fields when the class loads, using the resource bundle named by BUNDLE_NAME, with each field's
 * name serving as its message key. Callers such as FuncTypeNode pass them to NLS.bind to insert
 * values into placeholders.
 */
package com.valtano.transform.func;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS
{

    /**
     * The bundle base name; a properties file under this name must supply a key for each field
     * below.
     */
    private static final String BUNDLE_NAME = "com.valtano.transform.func.messages"; //$NON-NLS-1$

    public static String FuncArgNodeBeanInfo_ArgType;

    public static String FuncArgNodeBeanInfo_FuncArg;

    public static String FuncArgNodeBeanInfo_IsOptional;

    public static String FuncArgNodeBeanInfo_IsVarArgs;

    public static String FuncArgNodeBeanInfo_PointerToExprArg;

    public static String FuncNode_LookupCache_Default;

    public static String FuncNode_LookupCache_Always;

    public static String FuncNode_LookupCache_Never;

    public static String FuncNodeBeanInfo_AllowedMapElems;

    public static String FuncNodeBeanInfo_Function;

    public static String FuncNodeBeanInfo_IterType;

    public static String FuncNodeBeanInfo_ReturnType;

    public static String FuncNodeBeanInfo_VariableArgs;

    public static String FuncNodeBeanInfo_VariableArgType;

    public static String FuncTypeNode_DropPasteFuncOn;

    public static String FuncTypeNode_on;

    public static String FuncTypeNode_PasteDrop;

    public static String UserFuncNodeBeanInfo_UserFunc;

    public static String UserFuncNodeImpl_CanOnlyPasteOntoExprTree;

    public static String UserFuncNodeImpl_CantAddFuncToUserFunc;

    public static String UserFuncNodeImpl_NotOKToAdd;

    public static String UserFuncNodeImpl_OnlyFuncsCanBePastedToUserFunc;

    public static String UserFuncNodeImpl_Value;

    public static String UserFuncNodeImpl_ValueDesc;

    /**
     * Runs once, when the class is first used, so every field is filled before any caller reads
     * it.
     */
    static
    {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    /**
     * The private constructor prevents instances, since only the static fields are used.
     */
    private Messages()
    {
    }
}
