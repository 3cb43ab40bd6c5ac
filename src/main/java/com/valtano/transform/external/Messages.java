/*
 * Provides localized message strings for this package through Eclipse NLS. When the class loads,
 * its static block binds each public static String field to the key with the same name in the
 * messages bundle. The names must therefore match the keys exactly.
 */
package com.valtano.transform.external;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS
{
    /**
     * Resolves to messages.properties in this package, with locale variants found by the standard
     * suffix rules.
     */
    private static final String BUNDLE_NAME = "com.valtano.transform.external.messages"; //$NON-NLS-1$

    static
    {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    /**
     * The private constructor prevents instances, because callers only read the static fields.
     */
    private Messages()
    {
    }

    /**
     * Field names must stay identical to the property keys, since binding matches them by name;
     * renaming one means renaming its key too.
     */
    public static String        DirectoryExecMapRuntimeImpl_ExceptionWhenProcessingFile;
    public static String        DirectoryExecMapRuntimeImpl_for;
    public static String        DirectoryExecMapRuntimeImpl_forMap;
    public static String        DirectoryExecMapRuntimeImpl_Map;
    public static String        DirectoryExecMapRuntimeImpl_MapFailure;
    public static String        DirectoryExecMapRuntimeImpl_ProblemRenamingFile;
    public static String        DirectoryExecMapRuntimeImpl_ProblemWritingResults;
    public static String        DirectoryExecMapRuntimeImpl_results;
    public static String        DirectoryExecMapRuntimeImpl_to;

    public static String        DirectoryPollingMapNodeImpl_PollingIntervalMayNotBeLess;

    public static String        DirectoryPollingMapRuntimeImpl_ErrorWhenReleasingLockFileFor;
    public static String        DirectoryPollingMapRuntimeImpl_ExceptionGettingPathFor;
    public static String        DirectoryPollingMapRuntimeImpl_GettingLockFor;
    public static String        DirectoryPollingMapRuntimeImpl_skippingFile;

}
