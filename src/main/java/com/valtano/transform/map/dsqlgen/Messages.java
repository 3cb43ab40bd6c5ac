/*
 * Looks up formatted messages by id in the dsqlgen messages bundle, which is loaded once at class
 * initialization. The class cannot be instantiated.
 */
package com.valtano.transform.map.dsqlgen;

import java.util.ResourceBundle;

import org.talend.transform.common.message.MessagesCore;

public class Messages extends MessagesCore {

    private static final ResourceBundle MESSAGE_BUNDLE = ResourceBundle
            .getBundle("com.valtano.transform.map.dsqlgen.messages"); //$NON-NLS-1$

    private Messages() {
    }

    public static String getMessage(final String msgId, final Object... args) {
        return getString(msgId, MESSAGE_BUNDLE, args);
    }

}
