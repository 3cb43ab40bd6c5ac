package com.valtano.transform.struct;

import com.valtano.transform.MergeNode;
import com.valtano.transform.NamespaceHolderElem;
import com.valtano.transform.runtime.RuntimeElemNodeImpl;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Element node of a struct. It holds the constants for inherit copy rules, data formats, group,
 * element and EDI types, text and expression indexes, and the bit flags kept for each element.
 */
public class ElemNode extends RuntimeElemNodeImpl implements NamespaceHolderElem, MergeNode {
    private static final Logger _log = LoggerFactory.getLogger(ElemNode.class);
    // Property constant names
    public static final String SPACE = " ";
    public static final String INHERITS_IN_THIS_STRUCT = "inheritsInThisStruct";
    public static final String USE_CHILDREN_OF = "useChildrenOf";
    public static final String IGNORE_INHERITED_ADDITIONS = "ignoreInheritedAdditions";
    public static final String LONG_DESC = "longDesc";
    public static final String PURPOSE = "purpose";
    public static final String USER_NOTES = "userNotes";
    public static final String SEMANTICS = "semantics";
    public static final String COMMENTS = "comments";
    public static final String EXAMPLE_VALUE = "exampleValue";
    public static final String TEMPLATE_ANCHOR = "templateAnchor";
    // A copy of this node as it was originally saved into the struct
    public static final String SAVED_ORIG_COPY = "savedOrigCopy";
    public static final String SAVED_ORIG_COPY_AT_INHERITS_FROM = "savedOrigCopyAtInheritsFrom";
    public static final List<String> ELEM_PROPS = new ArrayList<>();
    public static final String[] TEXT_ELEM_PROPS;
    // Display values for occur and size - these can be non-numeric
    public static final String OCCUR_TEXT = "occurText";
    public static final String SIZE_TEXT = "sizeText";
    protected StructNode _structNode;
    // The copy of this node when it was saved into the struct
    // or after it inherits
    protected ElemNode _savedOrigCopy;
    protected ElemNode _savedOrigCopyAtInheritsFrom;
    protected ElemNode _savedDerivedCopy;
    // The rules for applying to this element if it inherits another one.
    public static final int INHERIT_COPY_NOT_APPLICABLE = 65536;
    public static final int INHERIT_COPY_NONE = 0;
    public static final int INHERIT_COPY_NAME = 1;
    public static final int INHERIT_COPY_OCCURS = 2;
    public static final int INHERIT_COPY_SEQUENCEID = 4;
    public static final int INHERIT_COPY_DESCRIPTION = 8;
    public static final int INHERIT_COPY_THE_REST = 0x10;
    /**
     * All five copy bits: 1 | 2 | 4 | 8 | 0x10 = 31 (0x1F).
     */
    public static final int INHERIT_COPY_ALL = INHERIT_COPY_NAME | INHERIT_COPY_OCCURS
            | INHERIT_COPY_DESCRIPTION | INHERIT_COPY_THE_REST | INHERIT_COPY_SEQUENCEID;
    /**
     * 8 | 0x10 | 4 = 28, which clears NAME (1) and OCCURS (2).
     */
    public static final int INHERIT_COPY_ALL_EXCEPT_OCCURS_AND_NAME = INHERIT_COPY_DESCRIPTION
            | INHERIT_COPY_THE_REST | INHERIT_COPY_SEQUENCEID;
    /**
     * 8 | 0x10 = 24, which clears NAME, OCCURS and SEQUENCEID.
     */
    public static final int INHERIT_COPY_ALL_EXCEPT_OCCURS_NAME_SEQUENCEID = INHERIT_COPY_DESCRIPTION
            | INHERIT_COPY_THE_REST;
    /**
     * 1 | 8 | 0x10 = 25, which clears OCCURS (2) and SEQUENCEID (4).
     */
    public static final int INHERIT_COPY_ALL_EXCEPT_OCCURS_AND_SEQUENCEID = INHERIT_COPY_NAME
            | INHERIT_COPY_DESCRIPTION | INHERIT_COPY_THE_REST;
    /**
     * Only the 0x10 bit, which is 16.
     */
    public static final int INHERIT_COPY_ALL_EXCEPT_OCCURS_NAME_DESC_SEQUENCEID = INHERIT_COPY_THE_REST;
    /**
     * 0x10 | 4 = 20, which keeps SEQUENCEID but clears NAME, OCCURS and DESCRIPTION.
     */
    public static final int INHERIT_COPY_ALL_EXCEPT_OCCURS_NAME_DESC = INHERIT_COPY_THE_REST
            | INHERIT_COPY_SEQUENCEID;
    /**
     * These are blank finals. Java requires each one to be assigned exactly once during class
     * initialization, and the same holds for every uninitialized static final in this class.
     */
    public static final String INHERIT_COPY_NNONE;
    public static final String INHERIT_COPY_NALL;
    public static final String INHERIT_COPY_NALL_EXCEPT_OCCURS_AND_NAME;
    public static final String INHERIT_COPY_NALL_EXCEPT_OCCURS_NAME_SEQUENCEID;
    public static final String INHERIT_COPY_NALL_EXCEPT_OCCURS_AND_SEQUENCEID;
    public static final String INHERIT_COPY_NALL_EXCEPT_OCCURS_NAME_DESC_SEQUENCEID;
    public static final String INHERIT_COPY_NALL_EXCEPT_OCCURS_NAME_DESC;
    // Various flags
    protected static final int FLAG_INHERITS_IN_THIS_STRUCT = 0x01;
    protected static final int FLAG_NEED_INHERIT_INIT = 0x02;
    protected static final int FLAG_IGNORE_INHERITED_ADDITIONS = 0x04;
    protected static final int FLAG_DIFFERENT_FROM_INHERITED = 0x08;
    protected static final int FLAG_DIFFERENT_FROM_INHERITED_AT_INHERITS_FROM = 0x10;
    protected static final int FLAG_ELEM_LAST_PERM = 0x20;
    /**
     * Holds the FLAG_ bits of both groups; ten of the 32 bits in the int are in use.
     */
    private int _elemflags;
    // Applies to derived elements only - the last element looked at when
    // searching for inheriteds
    protected ElemNode _recursiveInheritElem;
    // Copy of the incarnation of struct file that this inherits from
    protected int _inheritsFromIncarnation;
    // Copy of the timestamp of the struct file that this inherits from
    protected long _inheritsFromTimestamp;
    // Number of things in the subtree that are different from inherited elements
    protected int _differentFromInheritedCount;
    // Data format constants.
    public static final int DF_DEFAULT = 0;
    /**
     * The values are grouped by hundreds: 100s integer, 200s decimal, 300s date, 400s time, 500s
     * string, 600s datetime and 700s duration. A new format should take a free number in its own
     * block.
     */
    public static final int DF_INT_BINARY = 100;
    public static final int DF_INT_CHARACTER = 101;
    public static final int DF_INT_BINARY_LITTLE = 102;
    public static final int DF_INT_BINARY_BIG = 103;
    public static final int DF_STRING_BASE64 = 501;
    public static final int DF_STRING_HEX = 502;
    public static final int DF_STRING_NULL_TERM = 503;
    public static final int DF_DEC_PACKED = 200;
    public static final int DF_DEC_ZONED = 201;
    public static final int DF_DEC_PACKED_SIGNED = 202;
    public static final int DF_DEC_ZONED_LEADING = 203;
    public static final int DF_DEC_ZONED_LEADING_SEP = 204;
    public static final int DF_DEC_ZONED_TRAILING_SEP = 205;
    public static final int DF_DEC_BWZ = 206;
    public static final int DF_DEC_ZONED_BWZ = 207;
    public static final int DF_DEC_ZONED_LEADING_BWZ = 208;
    public static final int DF_DEC_ZONED_LEADING_SEP_BWZ = 209;
    public static final int DF_DEC_ZONED_TRAILING_SEP_BWZ = 210;
    public static final int DF_DEC_NCPDP_DOLLAR = 211;
    public static final int DF_DEC_SAP_IDOC = 212;
    public static final int DF_INT_SAP_IDOC = 213;
    public static final int DF_DEC_AVRO_BYTES = 214;
    public static final int DF_DEC_AVRO_FIXED = 215;
    public static final int DF_DATE_CCYYMMDD = 301;
    public static final int DF_DATE_YYMMDD = 302;
    public static final int DF_DATE_DDMMYY = 303;
    public static final int DF_DATE_MMDDYY = 304;
    public static final int DF_DATE_DDMMCCYY = 305;
    public static final int DF_DATE_CCYY_MM = 306;
    public static final int DF_DATE_CCYY = 307;
    /**
     * Though named DATETIME, these two are numbered in the 300 date block, not the 600 block.
     */
    public static final int DF_DATETIME_CALENDAR = 308;
    public static final int DF_DATETIME_TIMESTAMP = 309;
    public static final int DF_DATE_CC = 320;
    public static final int DF_DATE_CCYYS = 321;
    public static final int DF_DATE_CCYYQ = 322;
    public static final int DF_DATE_CCYYMM = 323;
    public static final int DF_DATE_CCYYMMM = 324;
    public static final int DF_DATE_CCYYMMB = 325;
    public static final int DF_DATE_CCYYMMA = 326;
    public static final int DF_DATE_CCYYMMW = 327;
    public static final int DF_DATE_CCYYWW = 328;
    public static final int DF_DATE_YY = 330;
    public static final int DF_DATE_YYS = 331;
    public static final int DF_DATE_YYMM = 332;
    public static final int DF_DATE_YYMMA = 333;
    public static final int DF_DATE_YYMMMDD = 334;
    public static final int DF_DATE_YYWW = 335;
    public static final int DF_DATE_YYWWD = 336;
    public static final int DF_DATE_YYDDD = 337;
    public static final int DF_DATE_YDDD = 338;
    public static final int DF_DATE_MM = 340;
    public static final int DF_DATE_MMM = 341;
    public static final int DF_DATE_MMYY = 342;
    public static final int DF_DATE_MMMCCYY = 343;
    public static final int DF_DATE_MMDDCCYY = 345;
    public static final int DF_DATE_MMDD = 346;
    public static final int DF_DATE_WW = 350;
    public static final int DF_DATE_DD = 360;
    public static final int DF_DATE_DDD = 361;
    /**
     * DF_TIME_FIRST and DF_TIME_HHMM share the value 401. DF_TIME_LAST (499) is a bound, not a
     * format, so 401 through 499 inclusive marks the time block.
     */
    public static final int DF_TIME_FIRST = 401;
    public static final int DF_TIME_HHMM = 401;
    public static final int DF_TIME_HHMMSSDD = 402;
    public static final int DF_TIME_HHMMSS = 403;
    public static final int DF_TIME_MMMMSS = 404;
    public static final int DF_TIME_LAST = 499;
    /**
     * 600 is only a lower bound and no format uses it; the first datetime format is 602.
     */
    public static final int DF_DATETIME_FIRST_SORT_OF = 600;
    public static final int DF_DATETIME_CCYYMMDDHHMM = 602;
    public static final int DF_DATETIME_CCYYMMDDTHHMM = 603;
    public static final int DF_DATETIME_CCYYMMDDHHMMSS = 604;
    public static final int DF_DATETIME_CCYYMMDDHHMMZHHMM = 605;
    public static final int DF_DATETIME_YYMMDDHHMM = 606;
    public static final int DF_DATETIME_YYMMDDHHMMSS = 607;
    public static final int DF_DATETIME_DDMMYYHHMM = 608;
    public static final int DF_DATETIME_DDMMCCYYHHMM = 609;
    public static final int DF_DATETIME_MMDDHHMM = 610;
    public static final int DF_DATETIME_DDHHMM = 611;
    public static final int DF_DURATION_ISO8601 = 701;
    public static final int DF_DURATION_YEAR = 702;
    public static final int DF_DURATION_6MONTH = 703;
    public static final int DF_DURATION_4MONTH = 704;
    public static final int DF_DURATION_3MONTH = 705;
    public static final int DF_DURATION_MONTH = 706;
    public static final int DF_DURATION_HALF_MONTH_ = 707;
    public static final int DF_DURATION_10DAY = 708;
    public static final int DF_DURATION_WEEK = 709;
    public static final int DF_DURATION_DAY = 710;
    public static final int DF_DURATION_HOUR = 711;
    public static final int DF_DURATION_MINUTE = 712;
    public static final int DF_DURATION_SECOND = 713;
    // Data format names
    public static final String DF_NDEFAULT;
    public static final String DF_NINT_CHARACTER;
    public static final String DF_NINT_BINARY_LITTLE;
    public static final String DF_NINT_BINARY_BIG;
    public static final String DF_NSTRING_BASE64;
    public static final String DF_NSTRING_HEX;
    public static final String DF_NSTRING_NULL_TERM;
    public static final String DF_NDEC_PACKED;
    public static final String DF_NDEC_PACKED_SIGNED;
    public static final String DF_NDEC_ZONED;
    public static final String DF_NDEC_ZONED_LEADING;
    public static final String DF_NDEC_ZONED_LEADING_SEP;
    public static final String DF_NDEC_ZONED_TRAILING_SEP;
    public static final String DF_NDEC_BWZ;
    public static final String DF_NDEC_ZONED_BWZ;
    public static final String DF_NDEC_ZONED_LEADING_BWZ;
    public static final String DF_NDEC_ZONED_LEADING_SEP_BWZ;
    public static final String DF_NDEC_ZONED_TRAILING_SEP_BWZ;
    public static final String DF_NDEC_NCPDP_DOLLAR;
    public static final String DF_NDEC_SAP_IDOC;
    public static final String DF_NINT_SAP_IDOC;
    public static final String DF_NDEC_AVRO_BYTES;
    public static final String DF_NDEC_AVRO_FIXED;
    public static final String DF_NFLOAT_IBM;
    public static final String DF_NDATE_CCYYMMDD;
    public static final String DF_NDATE_YYMMDD;
    public static final String DF_NDATE_DDMMYY;
    public static final String DF_NDATE_MMDDYY;
    public static final String DF_NDATE_DDMMCCYY;
    public static final String DF_NDATE_CCYY_MM;
    public static final String DF_NDATE_CCYY;
    public static final String DF_NDATE_CC;
    public static final String DF_NDATE_CCYYS;
    public static final String DF_NDATE_CCYYQ;
    public static final String DF_NDATE_CCYYMM;
    public static final String DF_NDATE_CCYYMMM;
    public static final String DF_NDATE_CCYYMMB;
    public static final String DF_NDATE_CCYYMMA;
    public static final String DF_NDATE_CCYYMMW;
    public static final String DF_NDATE_CCYYWW;
    public static final String DF_NDATE_YY;
    public static final String DF_NDATE_YYS;
    public static final String DF_NDATE_YYMM;
    public static final String DF_NDATE_YYMMA;
    public static final String DF_NDATE_YYMMMDD;
    public static final String DF_NDATE_YYWW;
    public static final String DF_NDATE_YYWWD;
    public static final String DF_NDATE_YYDDD;
    public static final String DF_NDATE_YDDD;
    public static final String DF_NDATE_MM;
    public static final String DF_NDATE_MMM;
    public static final String DF_NDATE_MMYY;
    public static final String DF_NDATE_MMMCCYY;
    public static final String DF_NDATE_MMDDCCYY;
    public static final String DF_NDATE_MMDD;
    public static final String DF_NDATE_WW;
    public static final String DF_NDATE_DD;
    public static final String DF_NDATE_DDD;
    public static final String DF_NTIME_HHMM;
    public static final String DF_NTIME_HHMMSSDD;
    public static final String DF_NTIME_HHMMSS;
    public static final String DF_NTIME_MMMMSS;
    public static final String DF_NDATETIME_CALENDAR;
    public static final String DF_NDATETIME_TIMESTAMP;
    public static final String DF_NDATETIME_CCYYMMDDHHMM;
    public static final String DF_NDATETIME_CCYYMMDDTHHMM;
    public static final String DF_NDATETIME_CCYYMMDDHHMMSS;
    public static final String DF_NDATETIME_CCYYMMDDHHMMZHHMM;
    public static final String DF_NDATETIME_YYMMDDHHMM;
    public static final String DF_NDATETIME_YYMMDDHHMMSS;
    public static final String DF_NDATETIME_DDMMYYHHMM;
    public static final String DF_NDATETIME_DDMMCCYYHHMM;
    public static final String DF_NDATETIME_MMDDHHMM;
    public static final String DF_NDATETIME_DDHHMM;
    public static final String DF_NDURATION_ISO8601;
    public static final String DF_NDURATION_YEAR;
    public static final String DF_NDURATION_6MONTH;
    public static final String DF_NDURATION_4MONTH;
    public static final String DF_NDURATION_3MONTH;
    public static final String DF_NDURATION_MONTH;
    public static final String DF_NDURATION_HALF_MONTH;
    public static final String DF_NDURATION_10DAY;
    public static final String DF_NDURATION_WEEK;
    public static final String DF_NDURATION_DAY;
    public static final String DF_NDURATION_HOUR;
    public static final String DF_NDURATION_MINUTE;
    public static final String DF_NDURATION_SECOND;
    // Group type constants.
    public static final int GROUP_NONE = 0;
    public static final int GROUP_SEQUENCE = 1;
    public static final int GROUP_CHOICE = 2;
    public static final int GROUP_ALL = 3;
    /**
     * Group values 4 and 5 are unassigned, and GROUP_MAP uses 6.
     */
    public static final int GROUP_MAP = 6; // Not a group actually, but this is how
    // it is treated
    // Group type names
    public static final String GROUP_NNONE;
    public static final String GROUP_NSEQUENCE;
    public static final String GROUP_NCHOICE;
    public static final String GROUP_NALL;
    public static final String GROUP_NMAP;
    // Attribute header element node names
    public static final String GROUP_AVALUES = "GroupValues";
    public static final String ELEM_ATTR_HEADER = "Attributes";
    // Element types
    public static final int ELEM_STANDARD = 0;
    public static final int ELEM_ATTRIBUTE = 1;
    /**
     * Value 2 is unassigned among the element types.
     */
    public static final int ELEM_PROCESSING_INSTRUCTION = 3;
    public static final int ELEM_TEXT = 4;
    public static final int ELEM_VALUE = 5; // Targeted for the content of a text node
    public static final int ELEM_ANY = 6;
    public static final int ELEM_ANY_NAME = 7;
    // Element type names
    public static final String ELEM_NSTANDARD;
    public static final String ELEM_NATTRIBUTE;
    public static final String ELEM_NPROCESSING_INSTRUCTION;
    public static final String ELEM_NTEXT;
    public static final String ELEM_NVALUE;
    public static final String ELEM_NANY;
    public static final String ELEM_NANY_NAME;
    // Node text constants
    public static final int TEXT_LONG_DESC = 0;
    public static final int TEXT_PURPOSE = 1;
    public static final int TEXT_SEMANTICS = 2;
    public static final int TEXT_COMMENTS = 3;
    public static final int TEXT_USER = 4;
    public static final int TEXT_EXAMPLE = 5;
    /**
     * TEXT_FIRST and TEXT_LAST are inclusive bounds, 0 to 5, so an array indexed by text constant
     * needs TEXT_LAST + 1 = 6 slots. A new text kind must extend TEXT_LAST and add an entry at its
     * index in TEXT_PROP_NAMES.
     */
    public static final int TEXT_FIRST = TEXT_LONG_DESC;
    public static final int TEXT_LAST = TEXT_EXAMPLE;
    // Node Text Names
    public static final String TEXT_NLONG_DESC;
    public static final String TEXT_NPURPOSE;
    public static final String TEXT_NSEMANTICS;
    public static final String TEXT_NCOMMENTS;
    public static final String TEXT_NUSER;
    public static final String TEXT_NEXAMPLE;
    // Map of the text constant to the property name
    public static final String[] TEXT_PROP_NAMES;
    public static final String[] TEXT_DESCRIPTIONS;
    // The text values, indexed by the TEXT_ constants
    protected String[] _textArray;
    protected String _templateAnchor;
    // Indexes for expressions
    public static final int ITER_EXPR = 0;
    public static final int VALIDATE_EXPR = 1;
    public static final int EMIT_EXPR = 2;
    public static final int ISPRESENT_EXPR = 3;
    public static final int NULL_EXPR = 4;
    public static final int IO_EXPR = 5;
    public static final int VALUE_EXPR = 6;
    public static final int UTIL_EXPR = 7;
    /**
     * This is an inclusive upper bound, so a table indexed by expression needs LAST_EXPR + 1 = 8
     * entries.
     */
    public static final int LAST_EXPR = UTIL_EXPR;
    /**
     * Holds letters, ':' and '_'. Digits, '-' and '.' are absent, so this set does not accept them
     * as a first character.
     */
    public static final String VALID_NAME_START = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ:_";
    public static final char[] VALID_NAME_START_CHARS;
    public static final char[] VALID_NAME_CHARS;
    /**
     * This string is 29 characters long and ends with a space. The backslash and the double quote
     * are escaped in the literal.
     */
    public static final String INVALID_NAME_CHARS = "!@#$%^&*()|\\'\";?/][{}~`+=><, ";
    /**
     * Contains only underscores, so any character taken from this string is '_'.
     */
    public static final String REPLACE_NAME_CHARS = "_______________________________";
    // Edi specific element types
    public static final int EDI_ELEM_NONE = 0;
    public static final int EDI_ELEM_TRANSACTION = 1;
    public static final int EDI_ELEM_SEGMENT = 2;
    public static final int EDI_ELEM_COMPOSITE = 3;
    public static final int EDI_ELEM_LOOP = 4;
    public static final int EDI_ELEM_ELEM = 5;
    public static final int EDI_ELEM_PART = 6;
    public static final int EDI_ELEM_LOOP_OPT_FIRST_SEG = 7;
    /**
     * Inclusive upper bound of the EDI element types, which run from 0 to 7.
     */
    public static final int EDI_ELEM_LAST = EDI_ELEM_LOOP_OPT_FIRST_SEG;
    // Edi element type names
    public static final String EDI_ELEM_NNONE;
    public static final String EDI_ELEM_NTRANSACTION;
    public static final String EDI_ELEM_NSEGMENT;
    public static final String EDI_ELEM_NCOMPOSITE;
    public static final String EDI_ELEM_NLOOP;
    public static final String EDI_ELEM_NELEM;
    public static final String EDI_ELEM_NPART;
    public static final String EDI_ELEM_NLOOP_OPT_FIRST_SEG;
    public static final Object[] INHERIT_COPY_RULE_TYPES;
    public static final Object[] EDI_ELEM_TYPES;
    public static final Object[] ELEM_TYPES;
    // Group types (to indicate sequenced, unordered choice, etc)
    public static final Object[] GROUP_TYPES;
    // Data Format Types
    public static final Object[] DF_TYPES_DEFAULT;
    public static final Object[] DF_TYPES_INT;
    public static final Object[] DF_TYPES_STRING;
    public static final Object[] DF_TYPES_DEC;
    public static final Object[] DF_TYPES_FLOAT;
    public static final Object[] DF_TYPES_DATE;
    public static final Object[] DF_TYPES_TIME;
    public static final Object[] DF_TYPES_DATETIME;
    public static final Object[] DF_TYPES_DURATION;
    public static final Object[] DF_TYPES;
    // Mapping from data type to data formats
    public static Map DF_TYPES_TO_FORMATS;
    protected static final int FLAG_MAYBE_DIFFERENT_FROM_INHERITED = 0x40;
    protected static final int FLAG_INITIALLY_VALIDATED = 0x80;
    protected static final int FLAG_EXCLUDED = 0x100;
    protected static final int FLAG_CAN_USE_READ_ONLY = 0x200;
    // Access to the inherited elements without traversing up the tree
    protected ElemNode _inheritedElem;
    // Local copy of _inheritedElem for inherits from
    protected ElemNode _inheritedElemAtInheritsFrom;
    // The type of icon to display next to the element name
    public static final int ICON_NOT_CALCULATED = -1;
    public static final int ICON_NORMAL = 0;
    public static final int ICON_NOT_IN_ORIG = 1;
    public static final int ICON_MODIFIED_FROM_ORIG = 2;
    protected int _iconType;
    protected String _otherCompareJunk;
    // Expression type names
    public static final String EXPR_NAME_ITER = "loop";
    public static final String EXPR_NAME_VALIDATE = "validate";
    public static final String EXPR_NAME_EMIT = "emit";
    public static final String EXPR_NAME_ISPRESENT = "ispresent";
    public static final String EXPR_NAME_NULL = "null";
    public static final String EXPR_NAME_IO = "io";
    public static final String EXPR_NAME_VALUE = "value";
    public static final String EXPR_NAME_UTIL = "util";
    // Expression names, in the same order as the expression indexes
    protected static final String[] _exprNamesStatic;
    // Expression names for display
    protected static final String[] _exprDisplayNamesStatic;
    // Expression descriptions that correspond to the expression indexes
    protected static final String[] _exprDisplayDescriptionsStatic;
    public static final int DEFAULT_OCCUR_MAX_TIMES = 1;
    /**
     * -1 lies outside any real size, so a size of 0 stays distinct from one that was never set.
     */
    public static final int DEFAULT_MIN_SIZE = -1;
    public static final int DEFAULT_MAX_SIZE = -1;
    public static final boolean DEFAULT_VISIBLE = true;
    public static final int DEFAULT_GROUP_TYPE = GROUP_NONE;
    public static final int DEFAULT_DATA_TYPE = 2;
    /**
     * The default rule is 0, so nothing is copied from the inherited element unless a rule is set.
     */
    protected static final int DEFAULT_INHERITS_COPY_RULE = INHERIT_COPY_NONE;
    // Conditional validation flags
    protected static final int COND_VAL_DO_CHILDREN = 0x01;
    protected static final int COND_VAL_EXPLICIT = 0x02;
    public static final int COND_VAL_ALLOW = 0x04;
    public static final int COND_VAL_UPDATE_GUI = 0x08;
    public static final int COND_VAL_FOR_IMPORT = 0x10;
    // Indicates that the validation results should not be shown
    public static final int COND_VAL_NO_SHOW_RESULTS = 0x20;
}
