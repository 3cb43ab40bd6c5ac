/*
 * Resolves this package's message ids, with their arguments, against the bundle named below.
 */
package com.valtano.transform.map.dselgen;

import java.util.ResourceBundle;

import org.talend.transform.common.message.MessagesCore;

public class Messages extends MessagesCore {

    /**
     * Loaded once, when the class is initialised.
     */
    private static final ResourceBundle MESSAGE_BUNDLE = ResourceBundle
            .getBundle("com.valtano.transform.map.dselgen.messages"); //$NON-NLS-1$

    private Messages() {
    }

    public static String getMessage(final String msgId, final Object... args) {
        return getString(msgId, MESSAGE_BUNDLE, args);
    }

}
