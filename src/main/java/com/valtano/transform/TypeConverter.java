/*
 * Converts a value from one engine type code to another by rendering it as text and parsing that
 * text into the target Java type. convert does the conversion. integerText rewrites the text first
 * whenever the target is an integer type. datatypeFactory creates one shared factory on first use,
 * for durations and dates. Byte arrays are written as upper-case hex when the format is
 * DF_STRING_HEX and as base64 otherwise, and text is decoded back to binary using the same format.
 */
package com.valtano.transform;

import com.valtano.transform.struct.ElemNode;

import java.math.BigDecimal;
import java.util.Base64;
import java.util.HexFormat;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.namespace.QName;

/**
 * Converts element values between the data types of the engine (Types: 1 boolean, 2 string,
 * 3 binary, 4 QName, 10-16 integers, 20 float, 21 double, 22 decimal, 23 duration, 30-32 date and
 * time). Values go through their text form; binary values use the data format (502 hex,
 * otherwise base64).
 */
public class TypeConverter
{
    /**
     * Created on first use by datatypeFactory and shared by every call afterwards; that method's
     * lock guards it.
     */
    private static DatatypeFactory _datatypeFactory;

    public static Object convert(int inputType, int inputFormat, Object input, int outputType)
    {
        // A null input, or one already of the target type, comes back as the same object without
        // conversion.
        if (input == null || inputType == outputType)
            return input;
        String text;
        // With the hex format, the bytes {0x0A, 0xFF} give "0AFF"; with base64 they give "Cv8=".
        if (input instanceof byte[])
            text = inputFormat == ElemNode.DF_STRING_HEX ? HexFormat.of().withUpperCase().formatHex((byte[])input) : Base64.getEncoder().encodeToString((byte[])input);
        else
            text = input.toString().trim();
        // Boolean text becomes 1 or 0 and float or double text is truncated, so the integer
        // parsers below accept it.
        if (outputType >= 10 && outputType <= 16)
            text = integerText(inputType, text);
        switch (outputType)
        {
            case 1:
                // Only "1" or "true" in any case give true; any other text, such as "yes", gives
                // false.
                return Boolean.valueOf(text.equals("1") || text.equalsIgnoreCase("true"));
            case 2:
                return text;
            case 3:
                // Decodes with the input's format, not the output's; text that is not valid hex or
                // base64 throws IllegalArgumentException.
                return inputFormat == ElemNode.DF_STRING_HEX ? HexFormat.of().parseHex(text) : Base64.getDecoder()
                    .decode(text);
            case 4:
                return QName.valueOf(text);
            case 10:
                // Text out of range for the type, such as "300" for a byte, throws
                // NumberFormatException.
                return Byte.valueOf(text);
            case 11:
            case 14:
                return Short.valueOf(text);
            case 12:
            case 15:
                return Integer.valueOf(text);
            case 13:
            case 16:
                return Long.valueOf(text);
            case 20:
                return Float.valueOf(text);
            case 21:
                return Double.valueOf(text);
            case 22:
                return new BigDecimal(text);
            case 23:
                return datatypeFactory().newDuration(text);
            case 30:
            case 31:
            case 32:
                return datatypeFactory().newXMLGregorianCalendar(text);
            default:
                // An unknown target type returns the original object, not its text.
                return input;
        }
    }

    private static String integerText(int inputType, String text)
    {
        if (inputType == 1)
            return text.equals("1") || text.equalsIgnoreCase("true") ? "1" : "0";
        // "3.9" gives "3" and "-3.9" gives "-3", because toBigInteger truncates toward zero; "NaN"
        // throws NumberFormatException.
        if (inputType == 20 || inputType == 21)
            return new BigDecimal(text).toBigInteger().toString();
        return text;
    }

    /**
     * Synchronized so that concurrent first calls create only one factory; if creation fails, the
     * field stays null and the next call tries again.
     */
    private static synchronized DatatypeFactory datatypeFactory()
    {
        if (_datatypeFactory == null)
        {
            try
            {
                _datatypeFactory = DatatypeFactory.newInstance();
            }
            catch (DatatypeConfigurationException e)
            {
                throw new IllegalStateException(e);
            }
        }
        return _datatypeFactory;
    }
}
