/*
 * Holds the localized text of the transform package as public static String fields that the
 * Eclipse NLS utility fills in when the class is initialized. The static block passes the bundle
 * base name and this class to NLS. NLS reads the matching properties files and assigns each entry
 * to the field whose name equals its key. Callers read the fields directly, so their first access
 * to any field triggers class initialization and finds the values already set. No instances exist;
 * the class is only a container of static values shared across the program.
 */
package com.valtano.transform;

import org.eclipse.osgi.util.NLS;

/**
 * Extending NLS gives access to its static loading helpers; this subclass adds no behavior beyond
 * declaring the keys as fields.
 */
public class Messages extends NLS
{
    /**
     * Loaded as a class-path resource: messages.properties in the com/valtano/transform package.
     * NLS picks locale-specific variants such as messages_fr.properties by the usual suffix rules.
     * The trailing marker keeps Eclipse's string externalization check from flagging this literal.
     */
    private static final String BUNDLE_NAME = "com.valtano.transform.messages"; //$NON-NLS-1$

    /**
     * Every public static String field below is a message key. NLS matches a properties key to a
     * field name character for character, case included, so renaming a field without renaming the
     * key in every locale file leaves that field without its text. The fields stay non-final
     * because NLS assigns them by reflection after the class is loaded.
     */
    public static String CommandLineEditor_0;

    public static String CommandLineEditor_1;

    /**
     * The numbered keys follow character order rather than numeric order: comparing _10 with _2,
     * the first characters '1' and '2' decide, so _10, _11 and _12 sit between _1 and _2.
     * Declaration order has no effect on loading.
     */
    public static String CommandLineEditor_10;

    public static String CommandLineEditor_11;

    public static String CommandLineEditor_12;

    public static String CommandLineEditor_2;

    public static String CommandLineEditor_3;

    public static String CommandLineEditor_4;

    public static String CommandLineEditor_5;

    public static String CommandLineEditor_6;

    public static String CommandLineEditor_7;

    public static String CommandLineEditor_8;

    public static String CommandLineEditor_9;

    public static String CommandLineEditor_actionToExecute;

    public static String CommandLineEditor_allowExecution;

    public static String CommandLineEditor_classNameToExecute;

    public static String CommandLineEditor_ConnectionUrl;

    public static String CommandLineEditor_CLEProduct;

    public static String CommandLineEditor_CopySpecifiedButToNodeNot;

    public static String CommandLineEditor_copyTargetNode;

    public static String CommandLineEditor_DeleteSpecifiedNotNot;

    public static String CommandLineEditor_DeletingChildNode;

    public static String CommandLineEditor_DocumentBindingNotFound;

    public static String CommandLineEditor_DocumentNotFoundForPath;

    public static String CommandLineEditor_ElemNotFound;

    public static String CommandLineEditor_ErrorDeletingDocument;

    public static String CommandLineEditor_ExprSpecifiedButNotCantHaveThem;

    public static String CommandLineEditor_ExprTypeNotSupported;

    public static String CommandLineEditor_inFileDirectoryPath;

    public static String CommandLineEditor_FileNotSpecifiedOrNotFOund;

    public static String CommandLineEditor_ImportHadErrors;

    public static String CommandLineEditor_MapElemNotFound;

    public static String CommandLineEditor_MapNameNotFound;

    public static String CommandLineEditor_MapNameNotSpecified;

    public static String CommandLineEditor_mapPathName;

    public static String CommandLineEditor_MustSpecifyConnectionUrl;

    public static String CommandLineEditor_MustSpecifyImporter;

    public static String CommandLineEditor_MustSpecifyImportPath;

    public static String CommandLineEditor_MustSpecifyImportPathOrNSC;

    public static String CommandLineEditor_MustSpecifyResourceName;

    public static String CommandLineEditor_MustSpecifyStructPath;

    public static String CommandLineEditor_namespaceContainerForImport;

    public static String CommandLineEditor_namespaceContainerPathName;

    public static String CommandLineEditor_NamespaceContainerNotFound;

    public static String CommandLineEditor_noBuiltin;

    public static String CommandLineEditor_nodePathName;

    public static String CommandLineEditor_NodeUnspecifiedOrNotFound;

    public static String CommandLineEditor_NoObjectSpecified;

    public static String CommandLineEditor_outFileDirectoryPath;

    public static String CommandLineEditor_pathForImportedStruct;

    public static String CommandLineEditor_projectName;

    public static String CommandLineEditor_ProjectUnspecifiedOrNotFound;

    public static String CommandLineEditor_PropmodButNoNode;

    public static String CommandLineEditor_RepButNoStruct;

    public static String CommandLineEditor_repName;

    public static String CommandLineEditor_ReportNodeUnspecifiedOrNotFound;

    public static String CommandLineEditor_reportPathName;

    public static String CommandLineEditor_ResourceName;

    public static String CommandLineEditor_setAnExpression;

    public static String CommandLineEditor_setAProperty;

    public static String CommandLineEditor_SpecifyAction_A;

    public static String CommandLineEditor_structPathName;

    public static String CommandLineEditor_StructNotFound;

    public static String CommandLineEditor_TemplateAnchorPath;

    public static String CommandLineEditor_TemplateStructPathName;

    public static String CommandLineEditor_typeOfImport;

    public static String CommandLineEditor_UnknownCommand;

    public static String CommandLineEditor_xmlNamespaceForImport;

    /**
     * A key that appears in a properties file but has no field of the same name here is not stored
     * anywhere by this class. Adding a new message therefore needs both a field and a properties
     * entry.
     */
    public static String CommandLineRuntime_BytesProcessed;

    public static String CommandLineRuntime_BytesSecond;

    public static String CommandLineRuntime_CLRProduct;

    public static String CommandLineRuntime_ExecutionTime;

    public static String CommandLineRuntime_inputElemAndUrlFilename;

    public static String CommandLineRuntime_inputIsDirectory;

    public static String CommandLineRuntime_inputUrlOrFilename;

    public static String CommandLineRuntime_ISpecifiedFileThatIsDir;

    public static String CommandLineRuntime_LoopingTimes;

    public static String CommandLineRuntime_mapPathName;

    public static String CommandLineRuntime_maxThreads;

    public static String CommandLineRuntime_MapPrepare;

    public static String CommandLineRuntime_MissingMap;

    public static String CommandLineRuntime_NonNumericForThreads;

    public static String CommandLineRuntime_numberOfTimesExecute;

    public static String CommandLineRuntime_ouputToStandardOutput;

    public static String CommandLineRuntime_outputElemAndUrlFilename;

    public static String CommandLineRuntime_outputPretty;

    public static String CommandLineRuntime_outputToInputBasedFilename;

    public static String CommandLineRuntime_outputUrlOrFilename;

    public static String CommandLineRuntime_ProcessingCommand;

    public static String CommandLineRuntime_Results;

    public static String CommandLineRuntime_runAsServer;

    public static String CommandLineRuntime_ShowTiming;

    public static String CommandLineRuntime_suppressInformationalResults;

    /**
     * The DataFormatConverterDate prefix has six keys in total: these two, plus the four declared
     * after Types_XPath.
     */
    public static String DataFormatConverterDate_DateTimeValueIncorrect;

    public static String DataFormatConverterDate_Duration;

    public static String EditorApi_Created;

    public static String EditorApi_CreateDirectory;

    public static String EditorApi_ErrorCreatingFolder;

    public static String EditorApi_ErrorCreatingProject;

    public static String NamespaceHolderDelegate_NamespaceContainerUriPrefix;

    public static String NamespaceHolderDelegate_NamespaceUrlNotFound;

    public static String NamespaceHolderDelegate_NameWithPrefixNeedsNSC;

    public static String NamespaceHolderDelegate_PrefixNotFoundInNSC;

    /**
     * Keys with similar names, such as NodeTypes_UserFunc and NodeTypes_UserFunction, are separate
     * fields, and each needs its own entry in the properties file; NLS never lets one stand in for
     * the other.
     */
    public static String NodeTypes_Database;

    public static String NodeTypes_DocumentBindings;

    public static String NodeTypes_DocumentReference;

    public static String NodeTypes_Elem;

    public static String NodeTypes_Expr;

    public static String NodeTypes_ExprElemRef;

    public static String NodeTypes_ExprFuncArg;

    public static String NodeTypes_ExprFuncArgForIter;

    public static String NodeTypes_ExprHolder;

    public static String NodeTypes_ExprMapElemRef;

    public static String NodeTypes_FlatFiles;

    public static String NodeTypes_Func;

    public static String NodeTypes_FuncArg;

    public static String NodeTypes_InheritsFrom;

    public static String NodeTypes_InputValues;

    public static String NodeTypes_Map;

    public static String NodeTypes_MapElem;

    public static String NodeTypes_MapRef;

    public static String NodeTypes_NamespaceContainer;

    public static String NodeTypes_Namespace;

    public static String NodeTypes_NamespaceRoot;

    public static String NodeTypes_OutputValues;

    public static String NodeTypes_ParentMaps;

    public static String NodeTypes_Report;

    public static String NodeTypes_Representations;

    public static String NodeTypes_Struct;

    public static String NodeTypes_StructNamespaceEntry;

    public static String NodeTypes_TestCase;

    public static String NodeTypes_TestCaseValue;

    public static String NodeTypes_TestDocuments;

    public static String NodeTypes_TradingPartner;

    public static String NodeTypes_UserFunc;

    public static String NodeTypes_UserFunction;

    public static String NodeTypes_ValueMap;

    public static String TransformCapSet_DataTransformer;

    public static String TransformCapSet_MapInputToOutput;

    public static String TransformCapSet_SpaceRuntime;

    public static String TransformCapSet_SpaceRuntimeAPI;

    public static String TransformCapSet_XsltReport;

    public static String TransformCapSet_MapTypeStandard;

    public static String TransformCapSet_MapTypeXsltReport;

    /**
     * This prefix mixes a numbered key with descriptive ones. NLS treats both kinds alike, because
     * only the exact field name is compared with the key.
     */
    public static String TransformCommandLine_0;

    public static String TransformCommandLine_ClassMustImplement;

    public static String TransformCommandLine_ClassNotFound;

    public static String TransformCommandLine_ClasspathForJava;

    public static String TransformCommandLine_ErrorRefreshing;

    public static String TransformCommandLine_ExceptionCreating;

    public static String TransformCommandLine_FileNotFound;

    public static String TransformCommandLine_LicenseCheckFailed;

    public static String TransformCommandLine_MapExectionProp;

    public static String TransformCommandLine_MustSpecifyCurrentRefresh;

    public static String TransformCommandLine_ProjectArchiveNotFound;

    public static String TransformCommandLine_ProjectNotFound;

    public static String TransformCommandLine_ProjectOpenError;

    public static String TransformCommandLine_projectArchiveZipFile;

    public static String TransformCommandLine_RefreshCurrentProject;

    public static String TransformCommandLine_setCurrentProject;

    public static String TransformCommandLine_specifyWorkspaceLocation;

    public static String TransformCommandLine_SpecifyClassName;

    public static String TransformCommandLine_SpecifyFileName;

    public static String TransformCommandLine_SpecifyStructName;

    public static String TransformCommandLine_StructNotFound;

    public static String TransformMainNodeImpl_ParsingExprTrees;

    /**
     * If a locale file lacks one of these keys, NLS falls back along the locale suffix chain to
     * the base messages.properties. Only when no file supplies the key does the field receive
     * NLS's missing-message placeholder text instead of the real message.
     */
    public static String Types_Binary;

    public static String Types_Boolean;

    public static String Types_Byte;

    public static String Types_Character;

    public static String Types_ChoiceValue;

    public static String Types_Date;

    public static String Types_DateTime;

    public static String Types_Decimal;

    public static String Types_Double;

    public static String Types_Duration;

    public static String Types_Float;

    public static String Types_Ignore;

    public static String Types_Integer;

    public static String Types_IO;

    public static String Types_Long;

    public static String Types_None;

    public static String Types_NotCompatible;

    public static String Types_Property;

    public static String Types_QName;

    public static String Types_Short;

    public static String Types_Stream;

    public static String Types_String;

    public static String Types_Time;

    public static String Types_UnsighedInt;

    public static String Types_UnsignedByte;

    public static String Types_UnsignedShort;

    public static String Types_ValueMapping;

    public static String Types_XPath;
    /**
     * These four keys are declared after the sorted run but load in the same way. NLS finds fields
     * by name, so their position below Types_XPath changes nothing.
     */
    public static String DataFormatConverterDate_0;
    public static String DataFormatConverterDate_1;
    public static String DataFormatConverterDate_DataFormat;
    public static String DataFormatConverterDate_DataType;

    /**
     * Runs once, when the JVM initializes Messages, which happens on the first read of any of its
     * static fields. Loading the bundle here ensures that every field has been assigned before any
     * caller can observe it. Moving this call elsewhere would leave the fields unset until that
     * other code ran.
     */
    static
    {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    /**
     * The constructor is private because the class is used only through its static fields; code
     * outside the class cannot create an instance.
     */
    private Messages()
    {
    }

}
