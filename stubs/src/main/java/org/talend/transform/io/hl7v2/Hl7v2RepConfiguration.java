// Stand-in for the maker's IO library (org.talend.transform.io.hl7v2), which can't be had; written from this project's callers.
package org.talend.transform.io.hl7v2;

import org.talend.transform.io.edi.model.EdiNode;

/**
 * HL7 v2 settings: whether segments out of order are put in their place (else left out), the
 * delimiters (a reader takes them from each message's MSH), the encoding, trimming of values
 * read, and the segment model of the structure (see {@link Hl7v2ElemBuilder}).
 */
public class Hl7v2RepConfiguration {

    public final boolean _reorderSegments;

    public final char _fieldDelim;

    public final char _componentDelim;

    public final char _subComponentDelim;

    public final char _repetitionDelim;

    public final char _escapeChar;

    public final String _encoding;

    public final boolean _trimInput;

    public EdiNode _rootElem;

    public Hl7v2RepConfiguration(boolean reorderSegments, String fieldDelim, String componentDelim,
            String subComponentDelim, String repetitionDelim, String escapeChar, String encoding, boolean trimInput) {
        _reorderSegments = reorderSegments;
        _fieldDelim = first(fieldDelim, '|');
        _componentDelim = first(componentDelim, '^');
        _subComponentDelim = first(subComponentDelim, '&');
        _repetitionDelim = first(repetitionDelim, '~');
        _escapeChar = first(escapeChar, '\\');
        _encoding = encoding == null ? "UTF-8" : encoding;
        _trimInput = trimInput;
    }

    private static char first(String s, char dflt) {
        return s == null || s.isEmpty() ? dflt : s.charAt(0);
    }

    public void setRootElem(EdiNode rootElem) {
        _rootElem = rootElem;
    }
}
