package com.valtano.transform.rep.edi;

import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.StatusItemInternal;
import com.valtano.util.Util;

/**
 * Checks of the EDI syntax settings shared by the EDI and HL7 v2 writers.
 */
public class EdiSyntaxParser
{

    /**
     * Returns the delimiter as one character, after newline unescaping ("\\n" gives '\n'). A
     * delimiter that is not set gives 0: an optional one silently, a required one (missingMessage
     * not null) with an error item carrying that message. A longer value adds an error item
     * naming the delimiter and gives its first character.
     */
    public static char checkDelim(ExecutionStatusInternal results, String delim, String delimName,
                                  String missingMessage)
    {
        String value = delim == null ? "" : Util.unescapeNewline(delim);
        if (value.isEmpty())
        {
            if (missingMessage != null)
            {
                results.addItem(4, 605).setText(missingMessage);
            }
            return 0;
        }
        if (value.length() > 1)
        {
            StatusItemInternal item = results.addItem(4, 605);
            item.setText(delimName + " delimiter, Value: " + delim);
        }
        return value.charAt(0);
    }
}
