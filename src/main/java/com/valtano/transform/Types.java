/*
 * Type-code tables and helpers for the transform designer, built on CommonTypes. The display
 * tables are flat arrays of alternating name and Integer code; typeToString scans them to name a
 * code, and stringToType scans them to find a code by name. xQueryType looks codes up in the
 * inherited XSD_TYPES table, and emitCast and emitCastCheck use it to append XQuery cast text.
 * checkCompatible wraps the inherited isCompatible test in a DesignException with a localized
 * message.
 */
package com.valtano.transform;

import com.valtano.base.BaseNode;
import com.valtano.transform.struct.ElemNode;

import org.eclipse.osgi.util.NLS;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.transform.common.utils.StringUtils;
import org.talend.transform.runtime.common.CommonTypes;

public class Types extends CommonTypes
{

    private static final Logger _log = LoggerFactory.getLogger(Types.class);

    /** Pairs of type display name and type code */
    public static Object[] TYPES_ENUM = new Object[] { Messages.Types_String,
            2, Messages.Types_Byte, 10,
            Messages.Types_Character, 5, Messages.Types_Short,
            11, Messages.Types_Integer, 12,
            Messages.Types_Long, 13,
            Messages.Types_UnsignedByte, 14,
            Messages.Types_UnsignedShort, 15,
            Messages.Types_UnsighedInt, 16,
            Messages.Types_Decimal, 22, Messages.Types_Float,
            20, Messages.Types_Double, 21,
            Messages.Types_DateTime, 30, Messages.Types_Date,
            31, Messages.Types_Time, 32,
            Messages.Types_Boolean, 1, Messages.Types_Duration,
            23, Messages.Types_Binary, 3,
            Messages.Types_QName, 4, Messages.Types_None,
            0, };

    /**
     * This field must stay after TYPES_ENUM, because static fields initialize in text order and
     * appendType would otherwise read a null array. The result is TYPES_ENUM with the XPath pair,
     * code 50, added at the end.
     */
    public static Object[] CONST_TYPES_ENUM = appendType(TYPES_ENUM,
            Messages.Types_XPath, 50);

    /**
     * typeToString scans this table after TYPES_ENUM, so a code present in both would take the
     * name given here.
     */
    public static Object[] OTHER_TYPES_ENUM = new Object[] {
            Messages.Types_Stream, 41, Messages.Types_IO,
            42, Messages.Types_Property, 43,
            Messages.Types_Ignore, 44,
            Messages.Types_ValueMapping, 45,
            Messages.Types_ChoiceValue, 46,
            Messages.Types_XPath, 50, };

    public static final long OLD_DATE_YYYYMMDD = 131072L;
    public static final long OLD_TIME_HHMM = 262144L;

    public static int xsdTypeToDataFormat(String xsdType)
    {
        // Steps by two over name/code pairs; for example, "gYear" gives ElemNode.DF_DATE_CCYY and
        // any unlisted name gives ElemNode.DF_DEFAULT. A null argument throws NullPointerException
        // at equals.
        for (int ii = 0; ii < XSD_FORMATS.length; ii += 2)
        {
            if (xsdType.equals(XSD_FORMATS[ii]))
            {
                return ((Integer)XSD_FORMATS[ii + 1]).intValue();
            }
        }

        // Default format
        return ElemNode.DF_DEFAULT;
    }

    // Pairs of XSD type name and data format code
    protected static Object[] XSD_FORMATS = new Object[] { "hexBinary", ElemNode.DF_STRING_HEX,
            "base64Binary", ElemNode.DF_STRING_BASE64, "gYear", ElemNode.DF_DATE_CCYY, "gYearMonth", ElemNode.DF_DATE_CCYY_MM };

    /**
     * Returns a string representation of XmlType.
     *
     * @param xmlType the xml type.
     * @return String equivalent.
     */
    public static String typeToString(int xmlType)
    {
        String rc = null;

        boolean seq = false;

        // Flag bit marking a sequence of the type
        if ((xmlType & 0x10000000) != 0)
        {
            // The flag is cleared so the base code is matched; for example, 12 with the flag set
            // is looked up as 12 and later gets /Sequence appended.
            xmlType &= (~0x10000000);
            seq = true;
        }

        // Codes below 100 are looked up in the two display tables, and larger ones in the
        // inherited TYPE_CATEGORIES_ENUM.
        if (xmlType < 100)
        {
            for (int ii = 0; ii < TYPES_ENUM.length; ii += 2)
            {
                int v =
                        ((Integer)TYPES_ENUM[ii + 1])
                                .intValue();
                if (xmlType == v)
                {
                    rc =
                            (String)TYPES_ENUM[ii];
                    break;
                }
            }
            for (int ii = 0; ii < OTHER_TYPES_ENUM.length; ii += 2)
            {
                int v =
                        ((Integer)OTHER_TYPES_ENUM[ii + 1])
                                .intValue();
                if (xmlType == v)
                {
                    rc =
                            (String)OTHER_TYPES_ENUM[ii];
                    break;
                }
            }
        }
        else
        {
            for (int ii = 0; ii < TYPE_CATEGORIES_ENUM.length; ii += 2)
            {
                int v =
                        ((Integer)TYPE_CATEGORIES_ENUM[ii + 1])
                                .intValue();
                if (xmlType == v)
                {
                    rc =
                            (String)TYPE_CATEGORIES_ENUM[ii];
                    break;
                }
            }
        }

        // An unmatched code logs and returns warning text instead of throwing, without the
        // sequence or debug suffixes.
        if (rc == null)
        {
            String unkStr = "Unknown type: " + Integer.toString(xmlType);
            _log.warn(unkStr);
            return unkStr;
        }

        if (seq)
        {
            rc += "/Sequence";
        }
        // With debug logging enabled, the base code is appended; for example, flagged 12 ends in
        // "/Sequence(12)".
        if (_log.isDebugEnabled())
        {
            rc += "(" + Integer.toString(xmlType) + ")";
        }

        return rc;
    }

    /**
     * Looks up the type code whose display name contains the given value.
     *
     * @param lookValue type string.
     * @return String form of the type code, or null if none matches.
     */
    public static String stringToType(String lookValue)
    {

        // Only TYPES_ENUM is searched, by substring after removeQuotes, and the code comes back as
        // a string, such as "2" when the first pair matches.
        String valueSearch = StringUtils.removeQuotes(lookValue);

        for (int ii = 0; ii < TYPES_ENUM.length; ii += 2)
        {
            String key = (String)TYPES_ENUM[ii];
            Object value = TYPES_ENUM[ii + 1];
            if (key.contains(valueSearch))
            {
                return value.toString();
            }
        }
        return null;
    }

    /**
     * xQueryType
     *
     * Returns a string representation of the XQuery type for the given
     * XmlType.
     *
     * @param xmlType the xml type
     * @return String equivalent
     */
    public static String xQueryType(int xmlType)
    {
        String rc = null;

        // The sequence flag is dropped, so a sequence maps to its item type's XQuery name.
        xmlType &= (~0x10000000);

        for (int ii = 0; ii < XSD_TYPES.length; ii += 2)
        {
            if (xmlType == ((Integer)XSD_TYPES[ii + 1]).intValue())
            {
                rc = (String)XSD_TYPES[ii];
                break;
            }
        }
        if (rc == null)
        {
            String error =
                    "No Xquery type available for " + typeToString(xmlType);
            // Raised for any code without an XSD_TYPES entry; emitCast and emitCastCheck let it
            // propagate.
            throw new DesignException(DesignException.TYPE_INCOMPATIBLE, error);
        }

        return rc;
    }

    public static void emitCastCheck(StringBuffer sb, String castVar,
            int inputType, int outputType)
    {

        // Appends text such as "$v castable as xs:T?", where T is xQueryType(outputType); in
        // XQuery, the trailing ? also accepts the empty sequence.
        sb.append(castVar + " castable as xs:");
        sb.append(Types.xQueryType(outputType));
        sb.append("?");

    }

    public static void emitCast(StringBuffer sb, String castVar,
            int inputType, int outputType)
    {

        // Same text with cast as; the debug log names both types.
        sb.append(castVar + " cast as xs:");
        sb.append(Types.xQueryType(outputType));
        sb.append("?");

        if (_log.isDebugEnabled())
        {
            _log.debug("emitted cast from: " + typeToString(inputType) +
                    " to: " + typeToString(outputType));
        }

    }

    /**
     * Compares two types.
     *
     * @param fromTypeNode the type node.
     * @param fromType the from type.
     * @param toType the to type.
     * @throws DesignException
     */
    public static void checkCompatible(BaseNode fromTypeNode, int fromType,
            int toType) throws DesignException
    {
        if (!isCompatible(fromType, toType))
        {
            // Binds the node text, the from-type name and the to-type name into
            // Messages.Types_NotCompatible.
            String msg =
                    NLS.bind(Messages.Types_NotCompatible, new Object[] {
                            fromTypeNode.toString(), typeToString(fromType),
                            typeToString(toType), });
            throw new DesignException(DesignException.TYPE_INCOMPATIBLE, msg);
        }
    }

    private static Object[] appendType(Object[] types, String typeMsg,
            Integer typeCode)
    {

        // Builds a new array two entries longer and leaves the input array unchanged.
        Object[] result = new Object[types.length + 2];
        System.arraycopy(types, 0, result, 0, types.length);

        result[types.length] = typeMsg;
        result[types.length + 1] = typeCode;
        return result;
    }
}
