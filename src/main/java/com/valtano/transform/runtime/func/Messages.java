/*
 * Holds this package's localized strings: the static block has NLS fill each public static String
 * field from the messages bundle, matching keys to field names.
 */
package com.valtano.transform.runtime.func;

import org.eclipse.osgi.util.NLS;

public class Messages
  extends NLS
{
  private static final String BUNDLE_NAME = "com.valtano.transform.runtime.func.messages"; //$NON-NLS-1$

  public static String        IoRuntimeImpl_0;

  public static String        IoRuntimeImpl_1;
  static {
    // initialize resource bundle
    NLS.initializeMessages(BUNDLE_NAME, Messages.class);
  }

  private Messages()
  {
  }
}
