/*
 * Loads the localized message strings used by the document reference code from the messages bundle
 * into the public static fields, matched by field name.
 */
package com.valtano.transform.doc;

import org.eclipse.osgi.util.NLS;

public class Messages
    extends NLS
{

    private static final String BUNDLE_NAME = "com.valtano.transform.doc.messages"; //$NON-NLS-1$

    public static String DocRefNodeImpl_ErrorAccessing;

    public static String DocRefNodeImpl_ErrorAttemptingToCreateFolders;

    public static String DocRefNodeImpl_ErrorAttemptingToSave;

    public static String DocRefNodeImpl_Input;

    public static String DocRefNodeImpl_ProblemSavingFile;

    public static String DocRefNodeImpl_Output;

    static {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    /**
     * Private constructor; the class is used only through its static fields.
     */
    private Messages() {
    }
}
