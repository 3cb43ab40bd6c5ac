/*
 * Supplies localized user-visible text for the expression package as a set of static string
 * fields. When the class is first used, its static initializer asks the Eclipse NLS utility to
 * load the properties bundle named below and to copy each key's value into the public static field
 * with the same name. Callers then read the fields directly, with no lookup calls. The fields are
 * filled before any outside code can read them, because reading a static field triggers class
 * initialization.
 */
package com.valtano.transform.expr;

import org.eclipse.osgi.util.NLS;

/**
 * Extending NLS follows the pattern that NLS.initializeMessages expects: one holder class per
 * bundle, whose public static String fields are filled by reflection.
 */
public class Messages extends NLS {
    /**
     * The dotted name resolves to messages.properties in this package, and NLS prefers
     * locale-specific variants such as messages_de.properties when they exist. The trailing marker
     * tells Eclipse's string externalization check to ignore this literal, since it is a bundle
     * name and not text to translate.
     */
    private static final String BUNDLE_NAME = "com.valtano.transform.expr.messages"; //$NON-NLS-1$

    /**
     * Each field name must exactly match a key in the properties file. A field with no matching
     * key is set by NLS to a placeholder "missing message" text, and a key with no field is
     * reported as unused. Renaming one side without the other therefore shows that placeholder to
     * users instead of failing at compile time. The fields cannot be final, because NLS assigns
     * them by reflection. Values that contain {0}-style slots are meant to be filled with
     * NLS.bind.
     */
    public static String ExprParser_location;
    public static String ExprParser_FailedToAddArg_A;
    public static String ExprParser_UnexpectedErrorSettingProp_A;
    public static String ExprParser_ErrorSettingProp_A;
    public static String ExprElemRefNode_0_A;
    public static String ExprElemRefNode_ElemRefCantHaveChildren;
    public static String ExprFuncArgNode_ArgExists;
    public static String ExprFuncArgNode_DropPasteHere;
    public static String ExprGen_CannotConvertToTDMPath;
    public static String ExprGen_InvalidAvroLoc;
    public static String ExprGen_CastAsNotHandled;
    public static String ExprGen_InvalidFunctionCall;
    public static String ExprHolderNodeImpl_0;
    public static String ExprHolderNodeImpl_1;
    public static String ExprHolderNodeImpl_DeleteExprTree;
    public static String ExprHolderNodeImpl_ErrorParsingExpr;
    public static String ExprHolderNodeImpl_ExprTypeNotAllowed;
    public static String ExprHolderNodeImpl_MapToConstant;
    public static String ExprHolderNodeImpl_NodeCantPasteAlreadyHasExpr;
    public static String ExprHolderNodeImpl_NodeCantPasteNotAnExprHolder;
    public static String ExprHolderNodeImpl_on;
    public static String ExprHolderNodeImpl_PasteExprs;
    public static String ExprHolderNodeImpl_ProcessingPasteExprs;
    public static String ExprHolderNodeImpl_RemoveExpressions;
    public static String ExprHolderNodeImpl_SpaceExpression;
    public static String ExprIterFuncArgNode_AnArgAlreadyExists;
    public static String ExprIterFuncArgNode_DropPasteHere;
    public static String ExprIterFuncArgNode_fixedLoop_errInView;
    public static String ExprIterFuncArgNode_fixedLoop_errMsg;
    public static String ExprIterFuncArgNode_fixedLoop_errDlgTitle;
    public static String ExprIterFuncArgNode_LoopExpr;
    public static String ExprMapElemRefNode_OnlyIterFuncHere;
    public static String ExprMapElemRefNode_referencedMapelem;
    public static String ExprNode_AutoAdded;
    public static String ExprNode_CannotBeAddedToUserFunc;
    public static String ExprNode_CantRefAnInvalidMapElem;
    public static String ExprNode_DropPasteElem;
    public static String ExprNode_DropPasteFunc;
    public static String ExprNode_DropPasteMapElem;
    public static String ExprNode_DropPasteParentMapElem;
    public static String ExprNode_FixedArgFunc;
    public static String ExprNode_Handle;
    public static String ExprNode_NodeTypeNotSupported;
    public static String ExprNode_NoMapElemsInUserFuncs;
    public static String ExprNode_on;
    public static String ExprParseException_Expression;
    public static String ExprParser_at;
    public static String ExprParser_ComparisonAllowedOnlyIfSingleProperty;
    public static String ExprParser_EmptyArgsNotAllowed;
    public static String ExprParser_ExpectedEqualsFound;
    public static String ExprParser_ExpectedFuncFound;
    public static String ExprParser_ExpectedIdGot;
    public static String ExprParser_ExpectedPathForMapElemRef;
    public static String ExprParser_FailedToCreateExpr;
    public static String ExprParser_FoundExtraOpenParen;
    public static String ExprParser_FoundMorePropsThanExpected;
    public static String ExprParser_FoundUnexpectedToken;
    public static String ExprParser_FoundUnexpectedTokenInExprArgs;
    public static String ExprParser_FuncNameMustBeFollowedBy;
    public static String ExprParser_FunctionNotFound;
    public static String ExprParser_InvalidCharacter;
    public static String ExprParser_InvalidToken;
    public static String ExprParser_LoopExprInNonArgExpr;
    public static String ExprParser_MapElemRefNotAllowed;
    public static String ExprParser_MapStructElemRefNotFound;
    public static String ExprParser_NumericParseError;
    public static String ExprParser_ProblemResolvingMapStructElemRef;
    public static String ExprParser_property;
    public static String ExprParser_StringConstNotAllowedHere;
    public static String ExprParser_TooManyArgs;
    public static String ExprRefCommonNode_Direct;
    public static String ExprRefCommonNode_EnclosingLoopingOutputElem;
    public static String ExprRefCommonNode_InvalidElemRef;
    public static String ExprRefCommonNode_Handle;
    public static String ExprRefCommonNode_RefedHandle;
    public static String ExprRefCommonNode_RefType;
    public static String DSELToExprTextConverter_UnexpectedNumberOfArguments;
    public static String DSELToExprTextConverter_UnsupportedDSELComparison;
    public static String DSELToExprTextConverter_UnsupportedDSELFunction;
    public static String DSELToExprTextConverter_UnsupportedDSELLogicalOperator;
    public static String DSELToExprTextConverter_UnsupportedDSELOperation;
    public static String DSELToExprTextConverter_UnsupportedLiteralType;
    public static String ExprFuncArgNode_DropPasteHereArg;
    public static String ExprGen_InvalidLiteralType;
    public static String ExprGen_InvalidLogicalType;
    public static String ExprGen_InvalidVariable;
    public static String ExprNode_DropPasteElemOn;
    public static String ExprNode_DropPasteFuncOn;
    public static String ExprNode_DropPasteMapElemOn;
    public static String TDMExpressionConverter_parsingError;

    static {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    /**
     * The private constructor blocks instantiation, because every member is static and is filled
     * during class initialization.
     */
    private Messages() {
    }
}
