// Stand-in for a library of the maker that can't be had; written from this project's callers.
package org.talend.transform.common.message;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Base of message classes backed by a ResourceBundle.
 */
public class MessagesCore {

    /**
     * The message of key in bundle, with {0}, {1}... replaced by args; "!key!" when the bundle
     * lacks the key.
     */
    public static String getString(String key, ResourceBundle bundle, Object[] args) {
        String msg;
        try {
            msg = bundle.getString(key);
        } catch (MissingResourceException e) {
            return '!' + key + '!';
        }
        return args == null || args.length == 0 ? msg : MessageFormat.format(msg, args);
    }
}
