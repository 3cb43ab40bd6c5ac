/*
 * Loads localized message texts for the runtime package through Eclipse NLS. The static
 * initializer fills each public static String field with the bundle entry whose key equals the
 * field's name. Callers read the fields directly, or pass them to NLS.bind with arguments.
 */
package com.valtano.transform.runtime;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS
{
    /**
     * Dotted base name of the properties bundle, which NLS resolves to
     * com/valtano/transform/runtime/messages.properties plus locale-suffixed variants; moving or
     * renaming that file requires changing this string.
     */
    private static final String BUNDLE_NAME = "com.valtano.transform.runtime.messages"; //$NON-NLS-1$

    /**
     * Field names double as bundle keys, so renaming any field here also requires renaming the
     * matching key in the properties file; otherwise its text is no longer found.
     */
    public static String MapRuntimeImpl_Map_A;

    public static String MapRuntimeImpl_Map_B;

    public static String ElemLookupFilter_ElemName;

    public static String ExecutionStatusImpl_ExecutionResulls;

    public static String IoReadRuntimeImpl_Limit;

    public static String IoReadRuntimeImpl_URL;

    public static String IoWriteRuntimeImpl_URL;

    public static String MapExecutionContextImpl_RuntimeNotSameAsMap;

    public static String MapExecutionContextImpl_SystemIdNotSpecified;

    public static String MapOrStructRuntimeImpl_Rows;

    /**
     * Read by MapOutputContentHandler's WriteInfo.toString through NLS.bind, with the handler's
     * element depth as its single argument, so the text places that number with {0}.
     */
    public static String MapOutputContentHandler_1;

    public static String MapRuntimeImpl_20;

    public static String MapRuntimeImpl_22;

    public static String MapRuntimeImpl_23;

    public static String MapRuntimeImpl_bytes;

    public static String MapRuntimeImpl_currentThroughput;

    public static String MapRuntimeImpl_executing;

    public static String MapRuntimeImpl_MBs;

    public static String MapRuntimeImpl_MustCallBeforeExecute;

    public static String MapRuntimeImpl_startedTime;

    public static String MapRuntimeImpl_startingAsync;

    public static String MapRuntimeImpl_terminated;

    public static String MapRuntimeImpl_time;

    public static String RuntimeElemHelper_NamespacePrefix;

    public static String RuntimeElemNode_Loop;

    public static String RuntimeElemNode_LoopColon_A;

    public static String RuntimeElemNode_LoopColon_B;

    public static String RuntimeElemNode_LoopUnbounded;

    public static String RuntimeElemNode_LoopZero_A;

    public static String RuntimeElemNode_Mandatory;

    public static String RuntimeElemNode_Optional;

    public static String RuntimeElemNode_Unbounded;

    public static String RuntimeEngineImpl_1;

    public static String RuntimeEngineImpl_2;

    public static String RuntimeEngineImpl_3;

    public static String RuntimeEngineImpl_at;

    public static String RuntimeEngineImpl_BuiltinClosed;

    public static String RuntimeEngineImpl_CantAccessProject;

    public static String RuntimeEngineImpl_DevInstallationNotSpecified;

    public static String RuntimeEngineImpl_DevInstallationProblem;

    public static String RuntimeEngineImpl_DevWorkspaceNotSpecified;

    public static String RuntimeEngineImpl_DevWorkspaceProblem;

    public static String RuntimeEngineImpl_ErrorsInReading;

    public static String RuntimeEngineImpl_evalLicense;

    public static String RuntimeEngineImpl_LicenseCheckFailed_A;

    public static String RuntimeEngineImpl_LicenseRequiredAndNotFound;

    public static String RuntimeEngineImpl_LoadingPlugin;

    public static String RuntimeEngineImpl_LoadedProject;

    public static String RuntimeEngineImpl_Map;

    public static String RuntimeEngineImpl_notFound;

    public static String RuntimeEngineImpl_objectNotMap;

    public static String RuntimeEngineImpl_objectNotStructure;

    public static String RuntimeEngineImpl_project_A;

    public static String RuntimeEngineImpl_ProjectNotExist;

    public static String RuntimeEngineImpl_startingRuntime;

    public static String RuntimeEngineImpl_Structure;

    public static String RuntimeEngineImpl_ThereIsSampleData;

    public static String RuntimeEngineImpl_UnsupportedSampleData;

    public static String RuntimeEngineImpl_UnknownRepresentation;

    public static String RuntimeEngineImpl_version;

    public static String RuntimeFactoryInternal_MustBeRunningEclipse;

    public static String RuntimeSupport_Error;

    public static String RuntimeSupport_FailedToReleaseLock;

    public static String RuntimeSupport_File;

    public static String RuntimeSupport_FileCreationFailed;

    public static String RuntimeSupport_MapPath;

    public static String RuntimeSupport_Pattern;

    public static String SectionImpl_0;

    public static String SectionImpl_1;

    public static String SectionImpl_2;

    public static String SourceDescriber_0;

    public static String SourceDescriber_1;

    public static String SourceDescriber_2;

    public static String SourceDescriber_3;

    public static String StandardMapRuntimeImpl_CantChangeStructValidationAfterCompiled;
    
    public static String StandardMapRuntimeImpl_CantChangeOutputValidationAfterCompiled;

    public static String StandardMapRuntimeImpl_Compiling;

    public static String StandardMapRuntimeImpl_code;

    public static String StandardMapRuntimeImpl_ExecutingMap;

    public static String StandardMapRuntimeImpl_Generating;

    public static String StatusItemImpl_RuntimeRepConfigError;

    public static String ValidationElem_Reason;
    
    /**
     * Runs once when the class initializes, before any field can be read, so callers see loaded
     * texts. The fields are not final because NLS assigns them reflectively at this point.
     */
    static
    {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    /**
     * Private so the class serves only as a holder of static texts and is never instantiated.
     */
    private Messages()
    {
    }

}
