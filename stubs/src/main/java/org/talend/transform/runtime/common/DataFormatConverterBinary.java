// Stand-in for a library of the maker that can't be had; written from this project's callers.
package org.talend.transform.runtime.common;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * The binary converter of an execution context. Data formats: 100 and 103 big-endian and 102
 * little-endian two's complement integers, 200 and 202 packed decimal (sign nibble C/F positive,
 * D negative), 201 zoned decimal (EBCDIC digits, sign in the zone of the last byte), 501 base64
 * and 502 hex text; any other format is UTF-8 text. Decimal points are implied (left out).
 */
public class DataFormatConverterBinary implements BinaryConverter {

    @Override
    public String fromBinary(byte[] b, int dataType, int dataFormat) throws ConversionException {
        switch (dataFormat) {
        case 100:
        case 103:
            return b.length == 0 ? "0" : new BigInteger(b).toString();
        case 102:
            return b.length == 0 ? "0" : new BigInteger(reverse(b)).toString();
        case 200:
        case 202:
        case 201: {
            boolean packed = dataFormat != 201;
            StringBuilder sb = new StringBuilder();
            int sign = 0;
            for (int i = 0; i < b.length; i++) {
                int hi = (b[i] >> 4) & 0xF, lo = b[i] & 0xF;
                if (packed) {
                    digit(sb, hi);
                    if (i < b.length - 1) {
                        digit(sb, lo);
                    } else {
                        sign = lo;
                    }
                } else {
                    digit(sb, lo);
                    sign = hi;
                }
            }
            String digits = sb.toString().replaceFirst("^0+(?=.)", "");
            return (sign == 0xD && !digits.equals("0") ? "-" : "") + digits;
        }
        case 501:
            return Base64.getEncoder().encodeToString(b);
        case 502: {
            StringBuilder sb = new StringBuilder();
            for (byte x : b) {
                sb.append(Character.forDigit((x >> 4) & 0xF, 16)).append(Character.forDigit(x & 0xF, 16));
            }
            return sb.toString().toUpperCase();
        }
        default:
            return new String(b, StandardCharsets.UTF_8);
        }
    }

    @Override
    public byte[] toBinary(String value, int dataType, int dataFormat) throws ConversionException {
        try {
            switch (dataFormat) {
            case 100:
            case 103:
                return number(value).toByteArray();
            case 102:
                return reverse(number(value).toByteArray());
            case 200:
            case 202:
            case 201: {
                BigInteger n = number(value);
                String digits = n.abs().toString();
                if (dataFormat == 201) {
                    byte[] b = new byte[digits.length()];
                    for (int i = 0; i < b.length; i++) {
                        int zone = i < b.length - 1 ? 0xF : n.signum() < 0 ? 0xD : 0xC;
                        b[i] = (byte)(zone << 4 | (digits.charAt(i) - '0'));
                    }
                    return b;
                }
                if (digits.length() % 2 == 0) {
                    digits = "0" + digits;
                }
                byte[] b = new byte[(digits.length() + 1) / 2];
                for (int i = 0; i < b.length; i++) {
                    int hi = digits.charAt(2 * i) - '0';
                    int lo = 2 * i + 1 < digits.length() ? digits.charAt(2 * i + 1) - '0' : n.signum() < 0 ? 0xD : 0xC;
                    b[i] = (byte)(hi << 4 | lo);
                }
                return b;
            }
            case 501:
                return Base64.getDecoder().decode(value.trim());
            case 502: {
                String hex = value.trim();
                byte[] b = new byte[hex.length() / 2];
                for (int i = 0; i < b.length; i++) {
                    b[i] = (byte)Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
                }
                return b;
            }
            default:
                return value.getBytes(StandardCharsets.UTF_8);
            }
        } catch (IllegalArgumentException e) {
            throw new ConversionException("Value " + value + " does not fit data format " + dataFormat);
        }
    }

    /** The integer of a number's digits, the decimal point left out. */
    private static BigInteger number(String value) {
        return new BigInteger(value.trim().replaceFirst("^\\+", "").replace(".", ""));
    }

    private static void digit(StringBuilder sb, int d) throws ConversionException {
        if (d > 9) {
            throw new ConversionException("Invalid digit in packed or zoned number: " + Integer.toHexString(d));
        }
        sb.append((char)('0' + d));
    }

    private static byte[] reverse(byte[] b) {
        byte[] r = new byte[b.length];
        for (int i = 0; i < b.length; i++) {
            r[i] = b[b.length - 1 - i];
        }
        return r;
    }
}
