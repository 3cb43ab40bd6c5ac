/*
 * Holds one IDoc segment line in a fixed 1256-character buffer and gives access to its fields by
 * name through the coordinate map the IDoc defines for that segment. A segment is bound to its map
 * either by reset with a name, which blanks the buffer, or by setFrom with a text line, which
 * copies the line and lets the subclass derive the name from the buffer. The typed setters convert
 * a value and write it at its position, getCharArray reads fields back, and write emits the used
 * part followed by a newline.
 */
package com.valtano.transform.rep.idocs;

import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.util.Util;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

public abstract class SapIDocsSegment {

    // End of the segment
    public static final char TERMINATOR = '\n';
    private static final int MAX_BUFFER_LEN = 1256;
    /**
     * The maximum size the segment can have. The associated value is greater or
     * equal to segment's fields coordinates.
     */
    private final char[] _buffer;
    /**
     * Number of used characters from the start of the buffer: the line length after setFrom, or
     * the furthest end written by a setter. write and isEmpty depend on it.
     */
    private int _highestPos;
    private String _elemName;
    private int _docnum;
    private final SapIDocsConverter _converter;

    private final SapIDocsIDoc _idoc;
    private final SapIDocsEnvironment _environment;
    /**
     * Null until the first reset or setFrom; getCoordinates refuses field access before then.
     */
    private Map<String, SapIDocsIDoc.Coordinates> _fieldsCoordinates;

    public SapIDocsSegment(SapIDocsIDoc idoc, SapIDocsEnvironment environment) {
        _buffer = new char[MAX_BUFFER_LEN];
        _converter = new SapIDocsConverter();
        _idoc = idoc;
        _environment = environment;
    }

    /**
     * Re-inits the buffer for the segment name
     * 
     * @param segmentName
     *            the name of the segment mapping to its coordinates
     */
    public void reset(String segmentName) {
        // Uses -1 as the docnum when none is given.
        reset(segmentName, -1);
    }

    /**
     * Re-inits the buffer for the segment name and associated docnum.
     * 
     * @param segElemName
     *            the name of the segment mapping to its coordinates
     * @param docnum
     *            the number of the associated document,
     */
    public void reset(final String segElemName, final int docnum) {
        _elemName = segElemName;
        _docnum = docnum;
        setCoordinates(segElemName);
        clearBuffer();
    }

    private void setCoordinates(final String segElemName) {
        // A name that starts with EDI_DC40 but has no entry of its own uses the plain EDI_DC40
        // map, so those names share one layout.
        _fieldsCoordinates = _idoc.getCoordinates().get(segElemName);
        if (_fieldsCoordinates == null
            && segElemName.startsWith("EDI_DC40")) {
            _fieldsCoordinates = _idoc.getCoordinates().get(
                    "EDI_DC40");
        }
        if (_fieldsCoordinates == null) {
            Util.impossible("Segment " + segElemName
                            + " does not exist in IDoc "
                            + _idoc.getIdoctyp());
        }
    }

    /** Initializes values to ' ' before each reset. */
    private void clearBuffer() {
        // Filling the buffer with spaces makes any field that was never written read back as
        // blanks.
        _highestPos = 0;
        for (int i = 0; i < _buffer.length; i++) {
            _buffer[i] = ' ';
        }
    }

    /**
     * Each typed setter writes the converted value even when conversion reports an error, and
     * returns the converter's last error code, where the reader treats 0 as no error.
     */
    public int setNUMC(final String value, int pos, int len) {
        set(_converter.toNUMC(value, len), pos, len);
        return _converter.getLastError();
    }

    public int setDEC(final String value, int pos, int len) {
        set(_converter.toDEC(value, len), pos, len);
        return _converter.getLastError();
    }

    public int setDATS(final String value, int pos, int len) {
        set(_converter.toDATS(value, len), pos, len);
        return _converter.getLastError();
    }

    public int setTIMS(final String value, int pos, int len) {
        set(_converter.toTIMS(value, len), pos, len);
        return _converter.getLastError();
    }

    public int setRAW(final String value, int pos, int len) {
        set(_converter.toRAW(value, len), pos, len);
        return _converter.getLastError();
    }

    public int setCHAR(final String value, int pos, int len) {
        set(_converter.toCHAR(value, len), pos, len);
        return _converter.getLastError();
    }

    /** Returns the unformatted trimmed string. */
    public String getCHAR(String fieldName) {
        return new String(getCharArray(fieldName)).trim();
    }

    public int getHighestPos() {
        return _highestPos;
    }

    public void write(Writer writer) throws IOException {
        writer.write(_buffer, 0, _highestPos);
        writer.write(TERMINATOR);
    }

    public char[] getBuffer() {
        return _buffer;
    }

    private void set(final String data, int pos, int len) {
        check(pos, len);
        // The converted string must have at least len characters, or the copy throws.
        System.arraycopy(data.toCharArray(), 0, _buffer, pos, len);
        setHighestPos(pos, len);
    }

    private void set(final byte[] data, final int pos, final int len) {
        check(pos, len);
        char[] chars = new char[len];
        for (int i = 0; i < len; i++) {
            // Each byte is cast to a char directly, with no charset decoding.
            chars[i] = (char) data[i];
        }
        System.arraycopy(chars, 0, _buffer, pos, len);
        setHighestPos(pos, len);
    }

    private void check(final int pos, final int len) {
        if (pos < 0) {
            Util.impossible("Position in segment " + _elemName
                            + " cannot be negative");
        }
        // pos + len may equal the buffer length. For example, pos 1250 with len 10 gives 1260 and
        // is rejected.
        if (pos + len > _buffer.length) {
            Util.impossible("Attempt to write past the end of a segment "
                            + _elemName);
        }
    }

    private void setHighestPos(int pos, int len) {
        // This only grows: writing positions 0 to 10 and then 5 to 8 leaves it at 10.
        if (pos + len > _highestPos) {
            _highestPos = pos + len;
        }
    }

    public void setHighestPos(int pos) {
        // Sets the used length directly, which may shrink it so that write emits fewer characters.
        _highestPos = pos;
    }

    public String getElemName() {
        return _elemName;
    }

    public int getPosition(String fieldName) {
        return getCoordinates(fieldName).getPos();
    }

    public int getLength(String fieldName) {
        return getCoordinates(fieldName).getLen();
    }

    public char[] getCharArray(final String fieldName) {
        SapIDocsIDoc.Coordinates coordinates = getCoordinates(fieldName);
        // The slice is copied, so callers can change it without touching the buffer, and fields
        // beyond the loaded text come back as spaces.
        char[] value = new char[coordinates.getLen()];
        System.arraycopy(_buffer, coordinates.getPos(), value, 0,
                coordinates.getLen());
        return value;
    }

    public void setValue(String fieldName, String value) {
        SapIDocsIDoc.Coordinates coordinates = getCoordinates(fieldName);
        setCHAR(value, coordinates.getPos(), coordinates.getLen());
    }

    public void setValue(String fieldName, int value) {
        SapIDocsIDoc.Coordinates coordinates = getCoordinates(fieldName);
        // The int is written in decimal through the NUMC conversion.
        setNUMC(Integer.toString(value), coordinates
                .getPos(), coordinates.getLen());
    }

    public boolean contains(String fieldName) {
        // Answers from the map of the segment bound by the last reset or setFrom.
        return _fieldsCoordinates.containsKey(fieldName);
    }

    public SapIDocsIDoc.Coordinates getCoordinates(final String fieldName) {
        if (_fieldsCoordinates == null) {
            Util.impossible("You must reset the segment before using it");
        }
        SapIDocsIDoc.Coordinates coordinates = _fieldsCoordinates.get(fieldName);
        if (coordinates == null) {
            Util
                    .impossible("Field " + fieldName
                        + " does not exist in segment " + _elemName);
        }
        return coordinates;
    }

    public void setFrom(final String line) {
        clearBuffer();
        // The used length becomes the line length, so a loaded line is written back at its own
        // width.
        _highestPos = line.length();
        System.arraycopy(line.toCharArray(), 0, _buffer, 0, _highestPos);
        // The subclass first reads the native name from the buffer. That name is then turned into
        // the struct name that keys the coordinate map.
        setNativeNameFromBuffer();
        _elemName = SapIDocsNamingUtils.toValidStructName(getNativeName());
        setCoordinates(_elemName);
    }

    public abstract void setNativeNameFromBuffer();

    public abstract boolean is(RuntimeElemNode segElem);

    public abstract String getNativeName(RuntimeElemNode segElem);

    public abstract String getNativeName();

    public SapIDocsEnvironment getEnvironment() {
        return _environment;
    }

    public SapIDocsIDoc getIDoc() {
        return _idoc;
    }

    public int getDocnum() {
        return _docnum;
    }

    public boolean isEmpty() {
        // True after reset until a setter writes, and for an empty line loaded with setFrom.
        if (_highestPos == 0) {
            return true;
        }
        return false;
    }
}
