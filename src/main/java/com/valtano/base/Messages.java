/*
 * Holds the base package's localized strings. The static initializer has NLS fill each public
 * static String field from the bundle whose key matches the field's name. A new message therefore
 * needs both a field here and a key of the same name in messages.properties.
 */
package com.valtano.base;

import org.eclipse.osgi.util.NLS;

/**
 * Messages of the base package, filled by NLS from com/valtano/base/messages.properties.
 */
public class Messages extends NLS
{
    /**
     * Base name of the bundle, looked up as com/valtano/base/messages.properties along with its
     * locale variants.
     */
    private static final String BUNDLE_NAME = "com.valtano.base.messages"; //$NON-NLS-1$

    public static String AppRuntimeImpl_RuntimeClosed;

    public static String AppRuntimeImpl_NoGui;

    public static String AppRuntimeImpl_MessedUpFile;

    public static String AppRuntimeImpl_ProjectNotFound;

    public static String AppRuntimeImpl_BundleNotFound;

    public static String AppRuntimeImpl_NoProjectInBundle;

    public static String AppRuntimeImpl_BundleNotAllowed;

    public static String AppRuntimeImpl_ErrorReading;

    public static String AppRuntimeImpl_Saving;

    public static String BaseNodeImpl_CutNotAllowed;

    public static String BaseNodeImpl_PasteIntoItself;

    public static String BaseNodeImpl_NameUsed;

    public static String ImportExportContext_RefNotFound;

    public static String ProjectProperties_CantRead;

    static
    {
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    /**
     * Private because only the static fields are used.
     */
    private Messages()
    {
    }
}
