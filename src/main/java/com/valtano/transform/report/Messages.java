/*
 * Loads the localized strings of the messages bundle into this class's public static fields once,
 * when the class initializes.
 */
package com.valtano.transform.report;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS
{
    private static final String BUNDLE_NAME = "com.valtano.transform.report.messages"; //$NON-NLS-1$

    public static String ReportNodeImpl_RunningReport;

    static
    {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    private Messages()
    {
    }
}
