package com.valtano.transform.struct;
import com.valtano.transform.MergeNode;
import com.valtano.transform.NamespaceHolderElem;
import com.valtano.transform.expr.ExprHolderNodeImpl;
import com.valtano.transform.runtime.AvroElemProps;
import com.valtano.transform.runtime.RuntimeElemNodeImpl;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Represents an element in a message structure.
 * 
 */
public class ElemNode extends RuntimeElemNodeImpl implements NamespaceHolderElem, MergeNode {
    /**
     * static list of all of the possible element properties
     */
    public final static List<String> ELEM_PROPS;
    static {
        // ArrayList rather than the list from Arrays.asList, because that list is fixed-size and
        // AvroElemProps.addPropNames is handed this list after the base names are in place.
        ELEM_PROPS = new ArrayList<String>();

        // The base names come first, so any names added by AvroElemProps follow them.
        ELEM_PROPS.addAll(Arrays.asList(new String[] { "name", "description", "occurMinTimes", "occurMaxTimes",
                "minSize", "maxSize", "startOffset", "column", "inheritsFrom", "inheritsFromCopyRule", "useChildrenOf",
                "repHandlerStruct", "ignoreInheritedAdditions", "visible", "groupType", "elemType", "dataType",
                "dataFormat", "longDesc", "purpose", "userNotes", "semantics", "sequenceId", "decimalPositions",
                "comments", "ediSyntaxRules", "ediElemType", "ediElemRef", "delimInitiator", "delimTerminator",
                "delimIncludeInitiator", "delimIncludeTerminator", "delimRelease", "exampleValue", "templateAnchor",
                "xpathName", "externalName" }));
        // This runs after the base names are added, so it sees the complete base list.
        AvroElemProps.addPropNames(ELEM_PROPS);
    }

    /**
     * static list of just the text properties.
     */
    public final static String[] TEXT_ELEM_PROPS = new String[] { "description", "longDesc", "purpose", "userNotes",
            "semantics", "comments", "ediSyntaxRules", "exampleValue" };

    // Properties as strings (for table display)
    public static final String INHERIT_COPY_NNONE = Messages.ElemNode_UseOnlyChildren;

    public static final String INHERIT_COPY_NALL = Messages.ElemNode_UseEverything;

    public static final String INHERIT_COPY_NALL_EXCEPT_OCCURS_AND_NAME = Messages.ElemNode_UseAllExceptNameOccurs;

    public static final String INHERIT_COPY_NALL_EXCEPT_OCCURS_NAME_SEQUENCEID = Messages.ElemNode_UseAllExceptNameOccursSeqid;

    public static final String INHERIT_COPY_NALL_EXCEPT_OCCURS_AND_SEQUENCEID = Messages.ElemNode_UseAllExceptOccursSeqId;

    public static final String INHERIT_COPY_NALL_EXCEPT_OCCURS_NAME_DESC_SEQUENCEID = Messages.ElemNode_UseAllExceptNameDescOccursSeqid;

    public static final String INHERIT_COPY_NALL_EXCEPT_OCCURS_NAME_DESC = Messages.ElemNode_UseAllExceptNameDescOccurs;

    /**
     * Display strings come from localized messages and differ by locale; the type arrays below tie
     * each one to a fixed numeric code.
     */
    public static final String DF_NDEFAULT = Messages.ElemNode_Default;

    public static final String DF_NINT_CHARACTER = Messages.ElemNode_Character;

    public static final String DF_NINT_BINARY_LITTLE = Messages.ElemNode_LittleEndian;

    public static final String DF_NINT_BINARY_BIG = Messages.ElemNode_BigEndian;

    public static final String DF_NSTRING_BASE64 = Messages.ElemNode_Base64;

    public static final String DF_NSTRING_HEX = Messages.ElemNode_Hex;

    public static final String DF_NSTRING_NULL_TERM = Messages.ElemNode_StringNullTerm;

    public static final String DF_NDEC_PACKED = Messages.ElemNode_PackedDecimal;

    public static final String DF_NDEC_PACKED_SIGNED = Messages.ElemNode_PackedDecimalSigned;

    public static final String DF_NDEC_ZONED = Messages.ElemNode_ZonedDecimal;

    public static final String DF_NDEC_ZONED_LEADING = Messages.ElemNode_ZonedDecimalLeading;

    public static final String DF_NDEC_ZONED_LEADING_SEP = Messages.ElemNode_ZonedDecimalLeadingSep;

    public static final String DF_NDEC_ZONED_TRAILING_SEP = Messages.ElemNode_ZonedDecimalTrailingSep;

    // 3
    public static final String DF_NDEC_BWZ = Messages.ElemNode_3;

    // 4
    public static final String DF_NDEC_ZONED_BWZ = Messages.ElemNode_4;

    // 5
    public static final String DF_NDEC_ZONED_LEADING_BWZ = Messages.ElemNode_5;

    // 6
    public static final String DF_NDEC_ZONED_LEADING_SEP_BWZ = Messages.ElemNode_6;

    // 7
    public static final String DF_NDEC_ZONED_TRAILING_SEP_BWZ = Messages.ElemNode_7;

    // 9
    public static final String DF_NDEC_NCPDP_DOLLAR = Messages.ElemNode_9;

    public static final String DF_NDEC_SAP_IDOC = Messages.ElemNode_SapDecimal;

    public static final String DF_NINT_SAP_IDOC = Messages.ElemNode_SapInteger;
    
    public static final String DF_NDEC_AVRO_BYTES = Messages.ElemNode_AvroDecimalBytes;

    public static final String DF_NDEC_AVRO_FIXED = Messages.ElemNode_AvroDecimalFixed;

    public static final String DF_NFLOAT_IBM = Messages.ElemNode_FloatIBM;
    
    public static final String DF_NDATE_CCYYMMDD = Messages.ElemNode_DateCCYYMMDD;

    public static final String DF_NDATE_YYMMDD = Messages.ElemNode_DateYYMMDD;

    public static final String DF_NDATE_DDMMYY = Messages.ElemNode_DateDDMMYY;

    public static final String DF_NDATE_MMDDYY = Messages.ElemNode_DateMMDDYY;

    public static final String DF_NDATE_DDMMCCYY = Messages.ElemNode_DateDDMMCCYY;

    public static final String DF_NDATE_CCYY_MM = Messages.ElemNode_DateCCYYDashMM;

    public static final String DF_NDATE_CCYY = Messages.ElemNode_DateCCYY;

    // 10
    public static final String DF_NDATE_CC = Messages.ElemNode_10;

    // 11
    public static final String DF_NDATE_CCYYS = Messages.ElemNode_11;

    // 12
    public static final String DF_NDATE_CCYYQ = Messages.ElemNode_12;

    // 13
    public static final String DF_NDATE_CCYYMM = Messages.ElemNode_13;

    // 62
    public static final String DF_NDATE_CCYYMMM = Messages.ElemNode_62;

    // 14
    public static final String DF_NDATE_CCYYMMB = Messages.ElemNode_14;

    // 15
    public static final String DF_NDATE_CCYYMMA = Messages.ElemNode_15;

    // 16
    public static final String DF_NDATE_CCYYMMW = Messages.ElemNode_16;

    // 17
    public static final String DF_NDATE_CCYYWW = Messages.ElemNode_17;

    // 18
    public static final String DF_NDATE_YY = Messages.ElemNode_18;

    // 19
    public static final String DF_NDATE_YYS = Messages.ElemNode_19;

    // 20
    public static final String DF_NDATE_YYMM = Messages.ElemNode_20;

    // 21
    public static final String DF_NDATE_YYMMA = Messages.ElemNode_21;

    // 22
    public static final String DF_NDATE_YYMMMDD = Messages.ElemNode_22;

    // 23
    public static final String DF_NDATE_YYWW = Messages.ElemNode_23;

    // 24
    public static final String DF_NDATE_YYWWD = Messages.ElemNode_24;

    // 25
    public static final String DF_NDATE_YYDDD = Messages.ElemNode_25;

    // 63
    public static final String DF_NDATE_YDDD = Messages.ElemNode_63;

    // 26
    public static final String DF_NDATE_MM = Messages.ElemNode_26;

    // 64
    public static final String DF_NDATE_MMM = Messages.ElemNode_64;

    // 27
    public static final String DF_NDATE_MMYY = Messages.ElemNode_27;

    // 28
    public static final String DF_NDATE_MMMCCYY = Messages.ElemNode_28;

    // 30
    public static final String DF_NDATE_MMDDCCYY = Messages.ElemNode_30;

    // 31
    public static final String DF_NDATE_MMDD = Messages.ElemNode_31;

    // 32
    public static final String DF_NDATE_WW = Messages.ElemNode_32;

    // 33
    public static final String DF_NDATE_DD = Messages.ElemNode_33;

    // 34
    public static final String DF_NDATE_DDD = Messages.ElemNode_34;

    public static final String DF_NTIME_HHMM = Messages.ElemNode_TimeHHMM;

    public static final String DF_NTIME_HHMMSSDD = Messages.ElemNode_TimeHHMMSSDD;

    // 35
    public static final String DF_NTIME_HHMMSS = Messages.ElemNode_35;

    // 36
    public static final String DF_NTIME_MMMMSS = Messages.ElemNode_36;

    public static final String DF_NDATETIME_CALENDAR = Messages.ElemNode_DateCalendar;

    public static final String DF_NDATETIME_TIMESTAMP = Messages.ElemNode_DateTimestamp;

    // 39
    public static final String DF_NDATETIME_CCYYMMDDHHMM = Messages.ElemNode_39;

    // 40
    public static final String DF_NDATETIME_CCYYMMDDTHHMM = Messages.ElemNode_40;

    // 41
    public static final String DF_NDATETIME_CCYYMMDDHHMMSS = Messages.ElemNode_41;

    // 42
    public static final String DF_NDATETIME_CCYYMMDDHHMMZHHMM = Messages.ElemNode_42;

    // 43
    public static final String DF_NDATETIME_YYMMDDHHMM = Messages.ElemNode_43;

    // 44
    public static final String DF_NDATETIME_YYMMDDHHMMSS = Messages.ElemNode_44;

    // 45
    public static final String DF_NDATETIME_DDMMYYHHMM = Messages.ElemNode_45;

    // 46
    public static final String DF_NDATETIME_DDMMCCYYHHMM = Messages.ElemNode_46;

    // 47
    public static final String DF_NDATETIME_MMDDHHMM = Messages.ElemNode_47;

    // 48
    public static final String DF_NDATETIME_DDHHMM = Messages.ElemNode_48;

    static {
        // Java runs static initializers in textual order. The constants above are read from
        // Messages at run time, not at compile time, so this block must stay below them or the
        // arrays built here would hold nulls.
        DF_NDURATION_ISO8601 = Messages.ElemNode_49;
        DF_NDURATION_YEAR = Messages.ElemNode_50;
        DF_NDURATION_6MONTH = Messages.ElemNode_51;
        DF_NDURATION_4MONTH = Messages.ElemNode_52;
        DF_NDURATION_3MONTH = Messages.ElemNode_53;
        DF_NDURATION_MONTH = Messages.ElemNode_54;
        DF_NDURATION_HALF_MONTH = Messages.ElemNode_55;
        DF_NDURATION_10DAY = Messages.ElemNode_56;
        DF_NDURATION_WEEK = Messages.ElemNode_57;
        DF_NDURATION_DAY = Messages.ElemNode_58;
        DF_NDURATION_HOUR = Messages.ElemNode_59;
        DF_NDURATION_MINUTE = Messages.ElemNode_60;
        DF_NDURATION_SECOND = Messages.ElemNode_61;

        // Group Types
        GROUP_NNONE = Messages.ElemNode_None;
        GROUP_NSEQUENCE = Messages.ElemNode_Sequence;
        GROUP_NCHOICE = Messages.ElemNode_Choice;
        GROUP_NALL = Messages.ElemNode_All;
        GROUP_NMAP = Messages.ElemNode_Map;

        // Element Types
        ELEM_NSTANDARD = Messages.ElemNode_Standard;
        ELEM_NATTRIBUTE = Messages.ElemNode_XmlAttribute;
        ELEM_NPROCESSING_INSTRUCTION = Messages.ElemNode_XmlProcInstr;
        ELEM_NTEXT = Messages.ElemNode_XmlText;
        ELEM_NVALUE = Messages.ElemNode_Value;
        ELEM_NANY = Messages.ElemNode_Any;
        ELEM_NANY_NAME = Messages.ElemNode_AnyName;

        // Properties
        TEXT_NLONG_DESC = Messages.ElemNode_LongDesc;
        TEXT_NPURPOSE = Messages.ElemNode_Purpose;
        TEXT_NSEMANTICS = Messages.ElemNode_Semantics;
        TEXT_NCOMMENTS = Messages.ElemNode_Comments;
        TEXT_NUSER = Messages.ElemNode_UserNotes;
        TEXT_NEXAMPLE = Messages.ElemNode_Example;

        // Text ids; they may be different from the display strings
        TEXT_PROP_NAMES = new String[] { "longDesc", "purpose", "semantics", "comments", "userNotes", "exampleValue" };
        // Parallel to TEXT_PROP_NAMES: index i gives the stored id and its display string, six
        // entries each. Both arrays must keep the same length and order.
        TEXT_DESCRIPTIONS = new String[] { TEXT_NLONG_DESC, TEXT_NPURPOSE, TEXT_NSEMANTICS, TEXT_NCOMMENTS, TEXT_NUSER,
                TEXT_NEXAMPLE };

        // Digits, '-' and '.' may follow the first character but not start a name, so "a1-b.c"
        // passes and "1abc" does not.
        VALID_NAME_START_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ:_".toCharArray();
        VALID_NAME_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ:_0123456789-.".toCharArray();

        // EDI Element Types
        EDI_ELEM_NNONE = Messages.ElemNode_None;
        EDI_ELEM_NTRANSACTION = Messages.ElemNode_Transaction;
        EDI_ELEM_NSEGMENT = Messages.ElemNode_Segment;
        EDI_ELEM_NCOMPOSITE = Messages.ElemNode_Composite;
        EDI_ELEM_NLOOP = Messages.ElemNode_Loop;
        EDI_ELEM_NELEM = Messages.ElemNode_Element;
        EDI_ELEM_NPART = Messages.ElemNode_CodeValuePart;
        EDI_ELEM_NLOOP_OPT_FIRST_SEG = Messages.ElemNode_LoopOptional;

        // The type arrays below hold pairs of display name and constant;
        // the first pair is the default
        INHERIT_COPY_RULE_TYPES = new Object[] { INHERIT_COPY_NNONE, 0, INHERIT_COPY_NALL, 31,
                INHERIT_COPY_NALL_EXCEPT_OCCURS_AND_NAME, 28, INHERIT_COPY_NALL_EXCEPT_OCCURS_NAME_SEQUENCEID, 24,
                INHERIT_COPY_NALL_EXCEPT_OCCURS_AND_SEQUENCEID, 25,
                INHERIT_COPY_NALL_EXCEPT_OCCURS_NAME_DESC_SEQUENCEID, 16, INHERIT_COPY_NALL_EXCEPT_OCCURS_NAME_DESC, 20 };

        // The NCPDP entries use literal display strings rather than localized messages. Codes jump
        // from 7 to 10, so a code is never an index into this array.
        EDI_ELEM_TYPES = new Object[] { EDI_ELEM_NNONE, 0, EDI_ELEM_NTRANSACTION, 1, EDI_ELEM_NSEGMENT, 2,
                EDI_ELEM_NCOMPOSITE, 3, EDI_ELEM_NLOOP, 4, EDI_ELEM_NELEM, 5, EDI_ELEM_NPART, 6,
                EDI_ELEM_NLOOP_OPT_FIRST_SEG, 7, "NCPDP Transmission", 10, "NCPDP Transaction", 11, "NCPDP Segment", 12,
                "NCPDP Qualified Group", 13, "NCPDP Count Group", 14, "NCPDP Counter Group", 15, "NCPDP Repeat Set", 16,
                "NCPDP Field", 17, "NCPDP Iteration Field", 18 };

        // Code 2 is not used here, so lookups must scan the pairs for the code rather than index
        // by it.
        ELEM_TYPES = new Object[] { ELEM_NSTANDARD, 0, ELEM_NATTRIBUTE, 1, ELEM_NPROCESSING_INSTRUCTION, 3, ELEM_NTEXT, 4,
                ELEM_NVALUE, 5, ELEM_NANY, 6, ELEM_NANY_NAME, 7 };

        // GROUP_NMAP is 6, not 4; the codes are not consecutive.
        GROUP_TYPES = new Object[] { GROUP_NNONE, 0, GROUP_NSEQUENCE, 1, GROUP_NCHOICE, 2, GROUP_NALL, 3, GROUP_NMAP, 6 };

        // Data formats for each data type
        DF_TYPES_DEFAULT = new Object[] { DF_NDEFAULT, 0 };

        // Every DF_TYPES_* array starts with the DF_NDEFAULT, 0 pair. DF_NINT_SAP_IDOC uses 213,
        // inside the range of the decimal codes, so the hundreds digit does not identify the data
        // type.
        DF_TYPES_INT = new Object[] { DF_NDEFAULT, 0, DF_NINT_CHARACTER, 101, DF_NINT_BINARY_LITTLE, 102,
                DF_NINT_BINARY_BIG, 103, DF_NINT_SAP_IDOC, 213 };

        // A code must stay unique across all of the format arrays, because they are merged into
        // DF_TYPES and one code must find one name.
        DF_TYPES_STRING = new Object[] { DF_NDEFAULT, 0, DF_NSTRING_BASE64, 501, DF_NSTRING_HEX, 502,
                DF_NSTRING_NULL_TERM, 503 };

        // The pairs are in display order, not numeric order: 202 comes before 201.
        DF_TYPES_DEC = new Object[] { DF_NDEFAULT, 0, DF_NDEC_PACKED, 200, DF_NDEC_PACKED_SIGNED, 202, DF_NDEC_ZONED, 201,
                DF_NDEC_ZONED_LEADING, 203, DF_NDEC_ZONED_LEADING_SEP, 204, DF_NDEC_ZONED_TRAILING_SEP, 205,
                DF_NDEC_BWZ, 206, DF_NDEC_ZONED_BWZ, 207, DF_NDEC_ZONED_LEADING_BWZ, 208, DF_NDEC_ZONED_LEADING_SEP_BWZ,
                209, DF_NDEC_ZONED_TRAILING_SEP_BWZ, 210, DF_NDEC_NCPDP_DOLLAR, 211, DF_NDEC_SAP_IDOC, 212,
                DF_NDEC_AVRO_BYTES, 214, DF_NDEC_AVRO_FIXED, 215 };

        // Float types offer only the default format.
        DF_TYPES_FLOAT = new Object[] { DF_NDEFAULT, 0 };

        DF_TYPES_DATE = new Object[] { DF_NDEFAULT, 0, DF_NDATE_CCYYMMDD, 301, DF_NDATE_YYMMDD, 302, DF_NDATE_DDMMYY, 303,
                DF_NDATE_MMDDYY, 304, DF_NDATE_DDMMCCYY, 305, DF_NDATE_CCYY_MM, 306, DF_NDATE_CCYY, 307, DF_NDATE_CC,
                320, DF_NDATE_CCYYS, 321, DF_NDATE_CCYYQ, 322, DF_NDATE_CCYYMM, 323, DF_NDATE_CCYYMMM, 324,
                DF_NDATE_CCYYMMB, 325, DF_NDATE_CCYYMMA, 326, DF_NDATE_CCYYMMW, 327, DF_NDATE_CCYYWW, 328, DF_NDATE_YY,
                330, DF_NDATE_YYS, 331, DF_NDATE_YYMM, 332, DF_NDATE_YYMMA, 333, DF_NDATE_YYMMMDD, 334, DF_NDATE_YYWW,
                335, DF_NDATE_YYWWD, 336, DF_NDATE_YYDDD, 337, DF_NDATE_YDDD, 338, DF_NDATE_MM, 340, DF_NDATE_MMM, 341,
                DF_NDATE_MMYY, 342, DF_NDATE_MMMCCYY, 343, DF_NDATE_MMDDCCYY, 345, DF_NDATE_MMDD, 346, DF_NDATE_WW, 350,
                DF_NDATE_DD, 360, DF_NDATE_DDD, 361 };

        // Time codes are 401 to 404, while the calendar and timestamp date-time formats use 308
        // and 309, so the code range does not identify the data type either.
        DF_TYPES_TIME = new Object[] { DF_NDEFAULT, 0, DF_NTIME_HHMM, 401, DF_NTIME_HHMMSSDD, 402, DF_NTIME_HHMMSS, 403,
                DF_NTIME_MMMMSS, 404 };

        DF_TYPES_DATETIME = new Object[] { DF_NDEFAULT, 0, DF_NDATETIME_CALENDAR, 308, DF_NDATETIME_TIMESTAMP, 309,
                DF_NDATETIME_CCYYMMDDHHMM, 602, DF_NDATETIME_CCYYMMDDTHHMM, 603, DF_NDATETIME_CCYYMMDDHHMMSS, 604,
                DF_NDATETIME_CCYYMMDDHHMMZHHMM, 605, DF_NDATETIME_YYMMDDHHMM, 606, DF_NDATETIME_YYMMDDHHMMSS, 607,
                DF_NDATETIME_DDMMYYHHMM, 608, DF_NDATETIME_DDMMCCYYHHMM, 609, DF_NDATETIME_MMDDHHMM, 610,
                DF_NDATETIME_DDHHMM, 611 };

        // These codes appear only in this array. DF_TYPES leaves them out, so they are reached
        // only through the key 23 in DF_TYPES_TO_FORMATS.
        DF_TYPES_DURATION = new Object[] { DF_NDEFAULT, 0, DF_NDURATION_ISO8601, 701, DF_NDURATION_YEAR, 702,
                DF_NDURATION_6MONTH, 703, DF_NDURATION_4MONTH, 704, DF_NDURATION_3MONTH, 705, DF_NDURATION_MONTH, 706,
                DF_NDURATION_HALF_MONTH, 707, DF_NDURATION_10DAY, 708, DF_NDURATION_WEEK, 709, DF_NDURATION_DAY, 710,
                DF_NDURATION_HOUR, 711, DF_NDURATION_MINUTE, 712, DF_NDURATION_SECOND, 713 };

        // All data formats
        List formats = new ArrayList();
        // The arrays are appended in this order, so a scan of DF_TYPES for code 0 finds the
        // DF_TYPES_DEFAULT pair first. The default pair appears eight times, once from each array,
        // in 80 pairs (160 elements) in all.
        for (int i = 0; i < DF_TYPES_DEFAULT.length; i++) {
            formats.add(DF_TYPES_DEFAULT[i]);
        }
        for (int i = 0; i < DF_TYPES_INT.length; i++) {
            formats.add(DF_TYPES_INT[i]);
        }
        for (int i = 0; i < DF_TYPES_STRING.length; i++) {
            formats.add(DF_TYPES_STRING[i]);
        }
        for (int i = 0; i < DF_TYPES_DEC.length; i++) {
            formats.add(DF_TYPES_DEC[i]);
        }
        for (int i = 0; i < DF_TYPES_FLOAT.length; i++) {
            formats.add(DF_TYPES_FLOAT[i]);
        }
        for (int i = 0; i < DF_TYPES_DATE.length; i++) {
            formats.add(DF_TYPES_DATE[i]);
        }
        for (int i = 0; i < DF_TYPES_TIME.length; i++) {
            formats.add(DF_TYPES_TIME[i]);
        }
        for (int i = 0; i < DF_TYPES_DATETIME.length; i++) {
            formats.add(DF_TYPES_DATETIME[i]);
        }
        // Duration formats are not included
        DF_TYPES = formats.toArray();

        // Data type to its list of data formats
        DF_TYPES_TO_FORMATS = new HashMap<>();
        // Keys are data type codes. Several codes share one array instance, so a change to
        // DF_TYPES_INT shows under every key from 10 to 16. A data type with no entry gets null
        // from get, not DF_TYPES_DEFAULT.
        DF_TYPES_TO_FORMATS.put(2, DF_TYPES_STRING);
        DF_TYPES_TO_FORMATS.put(10, DF_TYPES_INT);
        DF_TYPES_TO_FORMATS.put(11, DF_TYPES_INT);
        DF_TYPES_TO_FORMATS.put(12, DF_TYPES_INT);
        DF_TYPES_TO_FORMATS.put(13, DF_TYPES_INT);
        DF_TYPES_TO_FORMATS.put(14, DF_TYPES_INT);
        DF_TYPES_TO_FORMATS.put(15, DF_TYPES_INT);
        DF_TYPES_TO_FORMATS.put(16, DF_TYPES_INT);
        // Both 20 and 21 map to the float list, which holds only the default format.
        DF_TYPES_TO_FORMATS.put(20, DF_TYPES_FLOAT);
        DF_TYPES_TO_FORMATS.put(21, DF_TYPES_FLOAT);
        DF_TYPES_TO_FORMATS.put(31, DF_TYPES_DATE);
        DF_TYPES_TO_FORMATS.put(32, DF_TYPES_TIME);
        DF_TYPES_TO_FORMATS.put(30, DF_TYPES_DATETIME);
        DF_TYPES_TO_FORMATS.put(23, DF_TYPES_DURATION);
        DF_TYPES_TO_FORMATS.put(22, DF_TYPES_DEC);

        // The English names are used when storing them, the display names
        // come from the localized messages
        _exprNamesStatic = new String[] { "loop", "validate", "emit", "ispresent", "null", "io", "value", "util" };

        // Must match _exprNamesStatic in length and order: index i ties the stored English name to
        // its display name and description, eight entries each.
        _exprDisplayNamesStatic = new String[] { Messages.ElemNode_Loop, Messages.ElemNode_Validate, Messages.ElemNode_Emit,
                Messages.ElemNode_IsPresent, Messages.ElemNode_Null, Messages.ElemNode_IODatabase, Messages.ElemNode_Value,
                Messages.ElemNode_Util };

        // Same length and order as the two arrays above.
        _exprDisplayDescriptionsStatic = new String[] { Messages.ElemNode_LoopDesc, Messages.ElemNode_ValidationDesc,
                Messages.ElemNode_EmitDesc, Messages.ElemNode_IsPresentDesc, Messages.ElemNode_NullDesc, Messages.ElemNode_IODesc,
                Messages.ElemNode_ValueDesc, Messages.ElemNode_UtilDesc };

        // Registered only after all three arrays are filled, with the stored names under 0,
        // display names under 1 and descriptions under 2.
        ExprHolderNodeImpl.setExprText(ElemNode.class, 0, _exprNamesStatic);

        ExprHolderNodeImpl.setExprText(ElemNode.class, 1, _exprDisplayNamesStatic);

        ExprHolderNodeImpl.setExprText(ElemNode.class, 2, _exprDisplayDescriptionsStatic);

        // Each thread gets its own ThreadContext, created on the first get() in that thread, so
        // threads never share one.
        _threadContext = new ThreadLocal<ThreadContext>() {
            @Override
            protected ThreadContext initialValue() {
                return new ThreadContext();
            }
        };

        // Messages
        NSCHECK_NO_REP_MSG = Messages.ElemNode_NsCheckNoRep;

        // Validation options
        VAL_GROUP_PARENTS_ONLY = 1;
    }
}
