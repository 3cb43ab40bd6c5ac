// Stand-in for a library of the maker that can't be had; written from this project's callers.
package org.talend.transform.runtime.common;

/**
 * Converts binary, packed and zoned numbers of fixed-layout representations.
 */
public interface BinaryConverter {

    /** The text of a value of dataType held in bytes in dataFormat. */
    String fromBinary(byte[] bytes, int dataType, int dataFormat) throws ConversionException;

    /** The bytes of a value of dataType in dataFormat. */
    byte[] toBinary(String value, int dataType, int dataFormat) throws ConversionException;
}
