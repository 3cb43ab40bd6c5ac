// Stand-in for the maker's IO library (org.talend.transform.io.edi), which can't be had; written from this project's callers.
package org.talend.transform.io.edi.edifact;

import java.util.HashSet;
import java.util.Set;

import org.talend.transform.io.edi.EdiConfiguration;

/**
 * EDIFACT settings: besides the delimiters, the decimal mark and release character, whether the
 * writer starts with a UNA service string advice, and the service segments it leaves out.
 */
public class EdifactConfiguration extends EdiConfiguration<EdifactConfiguration> {

    public char _decimalPoint = '.';

    public char _releaseChar = '?';

    public boolean _emitUna;

    /** Tags of the service segments not written. */
    public final Set<String> _excluded = new HashSet<>();

    public EdifactConfiguration setDecimalPoint(char decimalPoint) {
        _decimalPoint = decimalPoint;
        return this;
    }

    public EdifactConfiguration setReleaseChar(char releaseChar) {
        _releaseChar = releaseChar;
        return this;
    }

    public EdifactConfiguration setEmitUnaSegment(boolean emitUna) {
        _emitUna = emitUna;
        return this;
    }

    public EdifactConfiguration setExcludeUnbSegment(boolean exclude) {
        return exclude("UNB", exclude);
    }

    public EdifactConfiguration setExcludeUnzSegment(boolean exclude) {
        return exclude("UNZ", exclude);
    }

    public EdifactConfiguration setExcludeUngSegment(boolean exclude) {
        return exclude("UNG", exclude);
    }

    public EdifactConfiguration setExcludeUneSegment(boolean exclude) {
        return exclude("UNE", exclude);
    }

    public EdifactConfiguration setExcludeUnhSegment(boolean exclude) {
        return exclude("UNH", exclude);
    }

    public EdifactConfiguration setExcludeUntSegment(boolean exclude) {
        return exclude("UNT", exclude);
    }

    private EdifactConfiguration exclude(String tag, boolean exclude) {
        if (exclude) {
            _excluded.add(tag);
        } else {
            _excluded.remove(tag);
        }
        return this;
    }
}
