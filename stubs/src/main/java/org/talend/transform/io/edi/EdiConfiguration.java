// Stand-in for the maker's IO library (org.talend.transform.io.edi), which can't be had; written from this project's callers.
package org.talend.transform.io.edi;

import org.talend.transform.io.edi.model.EdiNode;
import org.talend.transform.runtime.common.RuntimeSupport;

/**
 * Settings of the EDI readers and writers common to X12 and EDIFACT: the delimiters (a reader
 * takes them from the interchange's ISA or UNA when it has one), trimming of values read, padding
 * of values written to their minimum length, and the segment model of the structure. Dates and
 * times are read and written in their element's format and handed on in their XML Schema form.
 */
@SuppressWarnings("unchecked")
public abstract class EdiConfiguration<T extends EdiConfiguration<T>> {

    public char _segmentTerminator;

    public char _elementSeparator;

    public char _componentSeparator;

    public char _repetitionSeparator;

    public boolean _trimInput;

    public boolean _padOutput;

    private EdiNode _loop;

    public EdiNode getLoop() {
        return _loop;
    }

    public void setLoop(EdiNode loop) {
        _loop = loop;
    }

    /**
     * A date or time value of the node converted from its format (input) or to it with the date
     * converter of the run; a value that does not convert is reported and kept as it is.
     */
    public String convertDate(boolean input, EdiNode node, String text) {
        if (node._dateType == 0) {
            return text;
        }
        int format = node._dateFormat != 0 ? node._dateFormat : getDefaultDateFormat(node._dateType);
        String value = RuntimeSupport.convertDataDate(input, node._dateType, format, node._minLen, node._maxLen,
                node._path, text);
        return value == null ? text : value;
    }

    /** The data format of dates or times of the data type whose element has none; 0 converts none. */
    protected int getDefaultDateFormat(int dateType) {
        return 0;
    }

    public T setTrimInput(boolean trimInput) {
        _trimInput = trimInput;
        return (T) this;
    }

    public T setPadOutput(boolean padOutput) {
        _padOutput = padOutput;
        return (T) this;
    }

    public T setSegmentTerminator(char segmentTerminator) {
        _segmentTerminator = segmentTerminator;
        return (T) this;
    }

    public T setElementSeparator(char elementSeparator) {
        _elementSeparator = elementSeparator;
        return (T) this;
    }

    public T setComponentSeparator(char componentSeparator) {
        _componentSeparator = componentSeparator;
        return (T) this;
    }

    public T setRepetitionSeparator(char repetitionSeparator) {
        _repetitionSeparator = repetitionSeparator;
        return (T) this;
    }
}
