/*
 * Looks up message ids in this package's messages bundle, which is loaded once when the class
 * initializes, and fills in the arguments through MessagesCore.getString.
 */
package com.valtano.transform.struct.dsqlgen;

import java.util.ResourceBundle;

import org.talend.transform.common.message.MessagesCore;

public class Messages extends MessagesCore {
  private static final ResourceBundle MESSAGE_BUNDLE =
      ResourceBundle.getBundle("com.valtano.transform.struct.dsqlgen.messages"); //$NON-NLS-1$

  // Private constructor for a utility class
  private Messages() {}

  public static String getMessage(String msgId, Object... args) {
    return getString(msgId, MESSAGE_BUNDLE, args);
  }
}
