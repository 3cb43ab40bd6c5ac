// Stand-in for the maker's IO library (org.talend.transform.io.edi), which can't be had; written from this project's callers.
package org.talend.transform.io.edi;

import org.talend.transform.io.edi.model.EdiNode;

/**
 * Settings of the EDI readers and writers common to X12 and EDIFACT: the delimiters (a reader
 * takes them from the interchange's ISA or UNA when it has one), trimming of values read, padding
 * of values written to their minimum length, and the segment model of the structure.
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
