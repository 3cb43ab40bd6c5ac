// Stand-in for a library of the maker that can't be had; written from this project's callers.
package org.talend.transform.runtime.common;

/**
 * Converts date, time and dateTime values between a representation's data format (dataFormat
 * numbers such as 301 CCYYMMDD) and their XML Schema form. The result goes to getOutputBuffer.
 */
public interface DateConverter {

    /**
     * Converts ch[start, start+len) from the data format (input true) or to it (input false).
     * Returns the length written to the output buffer, or -1 when nothing was converted.
     */
    int convert(boolean input, char[] ch, int start, int len, int minSize, int maxSize,
                int dataType, int dataFormat, String elemName, String encoding)
        throws ConversionException;

    /** As convert, for values that may already be in the target form. */
    int convertLenient(boolean input, char[] ch, int start, int len, int minSize, int maxSize,
                       int dataType, int dataFormat, String elemName, String encoding)
        throws ConversionException;

    char[] getOutputBuffer();
}
