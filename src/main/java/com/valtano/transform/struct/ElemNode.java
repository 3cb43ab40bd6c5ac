package com.valtano.transform.struct;

import com.valtano.base.AppEditor;
import com.valtano.base.BaseExecutionStatus;
import com.valtano.base.BaseMainNode;
import com.valtano.base.BaseNode;
import com.valtano.base.BaseNodeImpl;
import com.valtano.base.BaseTypeNode;
import com.valtano.base.CompareTreesContext;
import com.valtano.base.IBaseTree;
import com.valtano.base.IDeltaListener;
import com.valtano.base.ImportExportContext;
import com.valtano.base.InvalidNameException;
import com.valtano.base.PasteException;
import com.valtano.base.PathUtils;
import com.valtano.base.PropertyResultListener;
import com.valtano.base.ResourceHelper;
import com.valtano.base.SubReferenced;
import com.valtano.base.TreeAction;
import com.valtano.base.TreeActionCommon;
import com.valtano.base.TreeActionComposite;
import com.valtano.base.TreePath;
import com.valtano.transform.DesignException;
import com.valtano.transform.MergeDelegate;
import com.valtano.transform.MergeNode;
import com.valtano.transform.NamespaceHolderDelegate;
import com.valtano.transform.NamespaceHolderElem;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.RuntimeEditor;
import com.valtano.transform.TransformCompareTreesContext;
import com.valtano.transform.TransformTreeAction;
import com.valtano.transform.TransformTreeActions;
import com.valtano.transform.Types;
import com.valtano.transform.ValidateTypes;
import com.valtano.transform.expr.ExprHolderNode;
import com.valtano.transform.expr.ExprHolderNodeImpl;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.expr.ExprParseException;
import com.valtano.transform.expr.ExprText;
import com.valtano.transform.expr.ValidateExprTreesContext;
import com.valtano.transform.func.FuncNode;
import com.valtano.transform.func.FuncTypeNode;
import com.valtano.transform.func.functions.IoNode;
import com.valtano.transform.map.MapElemNode;
import com.valtano.transform.map.MapNode;
import com.valtano.transform.namespacecontainer.NamespaceContainerNode;
import com.valtano.transform.namespacecontainer.NamespaceNode;
import com.valtano.transform.runtime.AvroElemProps;
import com.valtano.transform.runtime.ExecutionStatusImpl;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.RuntimeElemHelper;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.RuntimeElemNodeImpl;
import com.valtano.transform.runtime.StatusItemImpl;
import com.valtano.transform.runtime.StatusItemInternal;
import com.valtano.transform.runtime.TransformCounters;
import com.valtano.transform.runtime.rep.RepRuntime;
import com.valtano.transform.runtime.rep.XmlRepRuntimeImpl;
import com.valtano.util.ImpossibleException;
import com.valtano.util.StringUtils;
import com.valtano.util.Util;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.osgi.util.NLS;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.transform.runtime.api.ExecutionStatus;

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
    /**
     * static list of all of the possible element properties
     */
    public final static List<String> ELEM_PROPS;
    /**
     * static list of just the text properties.
     */
    public final static String[] TEXT_ELEM_PROPS = new String[] { "description", "longDesc", "purpose", "userNotes",
            "semantics", "comments", "ediSyntaxRules", "exampleValue" };
    // Display values for occur and size - these can be non-numeric
    public static final String OCCUR_TEXT = "occurText";
    public static final String SIZE_TEXT = "sizeText";
    /**
     * The struct node that this node is contained in.
     */
    protected StructNode _structNode;
    // The copy of this node when it was saved into the struct
    // or after it inherits
    protected ElemNode _savedOrigCopy;
    /**
     * Saved copy of the element inherited at the inherits from point.
     */
    protected ElemNode _savedOrigCopyAtInheritsFrom;
    /**
     * Saved copy of this element as derived.
     */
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
    // Properties as strings (for table display)
    public static final String INHERIT_COPY_NNONE = Messages.ElemNode_UseOnlyChildren;
    public static final String INHERIT_COPY_NALL = Messages.ElemNode_UseEverything;
    public static final String INHERIT_COPY_NALL_EXCEPT_OCCURS_AND_NAME = Messages.ElemNode_UseAllExceptNameOccurs;
    public static final String INHERIT_COPY_NALL_EXCEPT_OCCURS_NAME_SEQUENCEID = Messages.ElemNode_UseAllExceptNameOccursSeqid;
    public static final String INHERIT_COPY_NALL_EXCEPT_OCCURS_AND_SEQUENCEID = Messages.ElemNode_UseAllExceptOccursSeqId;
    public static final String INHERIT_COPY_NALL_EXCEPT_OCCURS_NAME_DESC_SEQUENCEID = Messages.ElemNode_UseAllExceptNameDescOccursSeqid;
    public static final String INHERIT_COPY_NALL_EXCEPT_OCCURS_NAME_DESC = Messages.ElemNode_UseAllExceptNameDescOccurs;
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
    // Descriptions of the text items, indexed like _textArray
    public static final String[] TEXT_DESCRIPTIONS;
    // The text values, indexed by the TEXT_ constants
    protected String[] _textArray;
    // Anchor used by template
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
    // Cached icon type, -1 when it must be recomputed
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

    /**
     * Condition flags are single bits (0x40, 0x80, 0x200), so they can be combined with | and
     * tested with & without overlapping.
     */
    public static final int COND_VAL_MODIFIED = 0x40;

    // Set in cases wherek an ElemNode is searched for an attribute, so that
    // any LAST attribute change value return will indicate if the node or
    // any nested node was modified
    public static final int COND_VAL_NESTED = 0x80;

    // Indicates that a refreshed destination is modifying it's LastValidate
    // so that subsequents nodes up the tree don't also need to. They will
    // get the modified time, which will be > its last time, therefore it
    // looks like a change was done
    protected static final int COND_VAL_SET_LAST_VALIDATED_INC = 0x200;

    // For testing only
    public static List<ElemNode> _testValidationList;
    public static int _testValidationCount;

    /**
     * Each thread gets its own ThreadContext, so work in one thread never sees or changes another
     * thread's context.
     */
    private static final ThreadLocal<ThreadContext> _threadContext;

    public static final String NSCHECK_NO_REP_MSG;

    private static final boolean CONSIDER_NAMESPACE = true;
    protected static final boolean OVERWRITE = true;
    public static final boolean VALIDATE = true;
    public static final boolean RESET = true;
    /**
     * These values share bits (5 is 4 | 1, 7 is 4 | 2 | 1), so testing one against another with &
     * gives misleading results; compare them as whole values.
     */
    public static final int SET_INHERIT_VAL_NONE = 4;
    public static final int SET_INHERIT_VAL_NORMAL = 5;

    // ONLY sets things if they are explicitly set not inherited
    public static final int SET_INHERIT_VAL_EXPLICIT = 7;

    public static final boolean ONLY_ANCESTORS = true;

    // Only search the node on which the method is actually invoked, not ancestors
    // if it's a CompoundNamed
    protected static final boolean IN_THIS_ONLY = true;

    // Only consider children
    private static final int CHILD_OPTIONS = 33;

    public static int VAL_GROUP_PARENTS_ONLY;

    // -----------------------------------------------------------------
    // getDifference
    // -----------------------------------------------------------------

    private static final int DIFF_TYPE_OVERRIDDEN = 1;
    private static final int DIFF_TYPE_NOT_COPIED = 2;

    private static final int DIFF_NAME_SIZE = 20;
    private static final int DIFF_VALUE_SIZE = 20;

    // -----------------------------------------------------------------
    // validateParentInheritance
    // -----------------------------------------------------------------
    protected static final boolean ORIG_IS_AT_INHERITS_FROM = true;

    // -----------------------------------------------------------------
    // Comparisons for getDifference
    // -----------------------------------------------------------------

    protected static final int COMPARE_NONE = 0;
    /**
     * Each comparison is its own bit, so any set of them can be ORed into one mask; COMPARE_NONE
     * (0) selects nothing.
     */
    protected static final int COMPARE_NAME = 1;
    protected static final int COMPARE_DESCRIPTION = 8;
    protected static final int COMPARE_OCCURS = 2;
    protected static final int COMPARE_SEQUENCEID = 4;
    protected static final int COMPARE_REMAINDER = 16;

    /**
     * This bit sits far above the low bits 1 to 16 so it cannot collide with them; COMPARE_ALL is
     * 0x1 | 0x2 | 0x4 | 0x8 | 0x10 | 0x1000000 = 0x100001F.
     */
    protected static final int COMPARE_INHERITS_FROM = 0x1000000;

    /**
     * Any comparison
     */
    protected static final int COMPARE_ALL = COMPARE_NAME | COMPARE_OCCURS
            | COMPARE_SEQUENCEID | COMPARE_REMAINDER | COMPARE_DESCRIPTION
            | COMPARE_INHERITS_FROM;

    protected static final boolean DO_INITIALIZE = true;

    protected static final boolean NODE_ADDED_TO_ORIG_AND_DERIVED = true;

    // -----------------------------------------------------------------
    // Inheritance stuff
    // -----------------------------------------------------------------

    // Flags for doing attributes and/or children
    protected static final boolean ATTRIBUTES = true;

    // Parent has the inheritance instruction
    private static final boolean PARENT_INHERITS = true;

    private static final String RECURSIVEINHERITELEM = "recursiveInheritElem";
    private static final String RECURSIVEINHERITELEMSTRUCT =
            "recursiveInheritElemStruct";

    // -----------------------------------------------------------------
    // Instance fields
    // -----------------------------------------------------------------
    private int _version;

    public static final int CURRENT_VERSION = 21;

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
        TEXT_PROP_NAMES = new String[] { LONG_DESC, PURPOSE, SEMANTICS, COMMENTS, USER_NOTES, EXAMPLE_VALUE };
        // Parallel to TEXT_PROP_NAMES: index i gives the stored id and its display string, six
        // entries each. Both arrays must keep the same length and order.
        TEXT_DESCRIPTIONS = new String[] { TEXT_NLONG_DESC, TEXT_NPURPOSE, TEXT_NSEMANTICS, TEXT_NCOMMENTS, TEXT_NUSER,
                TEXT_NEXAMPLE };

        // Digits, '-' and '.' may follow the first character but not start a name, so "a1-b.c"
        // passes and "1abc" does not.
        VALID_NAME_START_CHARS = VALID_NAME_START.toCharArray();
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
        DF_TYPES_DEFAULT = new Object[] { DF_NDEFAULT, DF_DEFAULT };

        // Every DF_TYPES_* array starts with the DF_NDEFAULT, DF_DEFAULT pair. DF_NINT_SAP_IDOC uses 213,
        // inside the range of the decimal codes, so the hundreds digit does not identify the data
        // type.
        DF_TYPES_INT = new Object[] { DF_NDEFAULT, DF_DEFAULT, DF_NINT_CHARACTER, DF_INT_CHARACTER, DF_NINT_BINARY_LITTLE, DF_INT_BINARY_LITTLE,
                DF_NINT_BINARY_BIG, DF_INT_BINARY_BIG, DF_NINT_SAP_IDOC, DF_INT_SAP_IDOC };

        // A code must stay unique across all of the format arrays, because they are merged into
        // DF_TYPES and one code must find one name.
        DF_TYPES_STRING = new Object[] { DF_NDEFAULT, DF_DEFAULT, DF_NSTRING_BASE64, DF_STRING_BASE64, DF_NSTRING_HEX, DF_STRING_HEX,
                DF_NSTRING_NULL_TERM, DF_STRING_NULL_TERM };

        // The pairs are in display order, not numeric order: 202 comes before 201.
        DF_TYPES_DEC = new Object[] { DF_NDEFAULT, DF_DEFAULT, DF_NDEC_PACKED, DF_DEC_PACKED, DF_NDEC_PACKED_SIGNED, DF_DEC_PACKED_SIGNED, DF_NDEC_ZONED, DF_DEC_ZONED,
                DF_NDEC_ZONED_LEADING, DF_DEC_ZONED_LEADING, DF_NDEC_ZONED_LEADING_SEP, DF_DEC_ZONED_LEADING_SEP, DF_NDEC_ZONED_TRAILING_SEP, DF_DEC_ZONED_TRAILING_SEP,
                DF_NDEC_BWZ, DF_DEC_BWZ, DF_NDEC_ZONED_BWZ, DF_DEC_ZONED_BWZ, DF_NDEC_ZONED_LEADING_BWZ, DF_DEC_ZONED_LEADING_BWZ, DF_NDEC_ZONED_LEADING_SEP_BWZ,
                DF_DEC_ZONED_LEADING_SEP_BWZ, DF_NDEC_ZONED_TRAILING_SEP_BWZ, DF_DEC_ZONED_TRAILING_SEP_BWZ, DF_NDEC_NCPDP_DOLLAR, DF_DEC_NCPDP_DOLLAR, DF_NDEC_SAP_IDOC, DF_DEC_SAP_IDOC,
                DF_NDEC_AVRO_BYTES, DF_DEC_AVRO_BYTES, DF_NDEC_AVRO_FIXED, DF_DEC_AVRO_FIXED };

        // Float types offer only the default format.
        DF_TYPES_FLOAT = new Object[] { DF_NDEFAULT, DF_DEFAULT };

        DF_TYPES_DATE = new Object[] { DF_NDEFAULT, DF_DEFAULT, DF_NDATE_CCYYMMDD, DF_DATE_CCYYMMDD, DF_NDATE_YYMMDD, DF_DATE_YYMMDD, DF_NDATE_DDMMYY, DF_DATE_DDMMYY,
                DF_NDATE_MMDDYY, DF_DATE_MMDDYY, DF_NDATE_DDMMCCYY, DF_DATE_DDMMCCYY, DF_NDATE_CCYY_MM, DF_DATE_CCYY_MM, DF_NDATE_CCYY, DF_DATE_CCYY, DF_NDATE_CC,
                DF_DATE_CC, DF_NDATE_CCYYS, DF_DATE_CCYYS, DF_NDATE_CCYYQ, DF_DATE_CCYYQ, DF_NDATE_CCYYMM, DF_DATE_CCYYMM, DF_NDATE_CCYYMMM, DF_DATE_CCYYMMM,
                DF_NDATE_CCYYMMB, DF_DATE_CCYYMMB, DF_NDATE_CCYYMMA, DF_DATE_CCYYMMA, DF_NDATE_CCYYMMW, DF_DATE_CCYYMMW, DF_NDATE_CCYYWW, DF_DATE_CCYYWW, DF_NDATE_YY,
                DF_DATE_YY, DF_NDATE_YYS, DF_DATE_YYS, DF_NDATE_YYMM, DF_DATE_YYMM, DF_NDATE_YYMMA, DF_DATE_YYMMA, DF_NDATE_YYMMMDD, DF_DATE_YYMMMDD, DF_NDATE_YYWW,
                DF_DATE_YYWW, DF_NDATE_YYWWD, DF_DATE_YYWWD, DF_NDATE_YYDDD, DF_DATE_YYDDD, DF_NDATE_YDDD, DF_DATE_YDDD, DF_NDATE_MM, DF_DATE_MM, DF_NDATE_MMM, DF_DATE_MMM,
                DF_NDATE_MMYY, DF_DATE_MMYY, DF_NDATE_MMMCCYY, DF_DATE_MMMCCYY, DF_NDATE_MMDDCCYY, DF_DATE_MMDDCCYY, DF_NDATE_MMDD, DF_DATE_MMDD, DF_NDATE_WW, DF_DATE_WW,
                DF_NDATE_DD, DF_DATE_DD, DF_NDATE_DDD, DF_DATE_DDD };

        // Time codes are 401 to 404, while the calendar and timestamp date-time formats use 308
        // and 309, so the code range does not identify the data type either.
        DF_TYPES_TIME = new Object[] { DF_NDEFAULT, DF_DEFAULT, DF_NTIME_HHMM, DF_TIME_HHMM, DF_NTIME_HHMMSSDD, DF_TIME_HHMMSSDD, DF_NTIME_HHMMSS, DF_TIME_HHMMSS,
                DF_NTIME_MMMMSS, DF_TIME_MMMMSS };

        DF_TYPES_DATETIME = new Object[] { DF_NDEFAULT, DF_DEFAULT, DF_NDATETIME_CALENDAR, DF_DATETIME_CALENDAR, DF_NDATETIME_TIMESTAMP, DF_DATETIME_TIMESTAMP,
                DF_NDATETIME_CCYYMMDDHHMM, DF_DATETIME_CCYYMMDDHHMM, DF_NDATETIME_CCYYMMDDTHHMM, DF_DATETIME_CCYYMMDDTHHMM, DF_NDATETIME_CCYYMMDDHHMMSS, DF_DATETIME_CCYYMMDDHHMMSS,
                DF_NDATETIME_CCYYMMDDHHMMZHHMM, DF_DATETIME_CCYYMMDDHHMMZHHMM, DF_NDATETIME_YYMMDDHHMM, DF_DATETIME_YYMMDDHHMM, DF_NDATETIME_YYMMDDHHMMSS, DF_DATETIME_YYMMDDHHMMSS,
                DF_NDATETIME_DDMMYYHHMM, DF_DATETIME_DDMMYYHHMM, DF_NDATETIME_DDMMCCYYHHMM, DF_DATETIME_DDMMCCYYHHMM, DF_NDATETIME_MMDDHHMM, DF_DATETIME_MMDDHHMM,
                DF_NDATETIME_DDHHMM, DF_DATETIME_DDHHMM };

        // These codes appear only in this array. DF_TYPES leaves them out, so they are reached
        // only through the key 23 in DF_TYPES_TO_FORMATS.
        DF_TYPES_DURATION = new Object[] { DF_NDEFAULT, DF_DEFAULT, DF_NDURATION_ISO8601, DF_DURATION_ISO8601, DF_NDURATION_YEAR, DF_DURATION_YEAR,
                DF_NDURATION_6MONTH, DF_DURATION_6MONTH, DF_NDURATION_4MONTH, DF_DURATION_4MONTH, DF_NDURATION_3MONTH, DF_DURATION_3MONTH, DF_NDURATION_MONTH, DF_DURATION_MONTH,
                DF_NDURATION_HALF_MONTH, DF_DURATION_HALF_MONTH_, DF_NDURATION_10DAY, DF_DURATION_10DAY, DF_NDURATION_WEEK, DF_DURATION_WEEK, DF_NDURATION_DAY, DF_DURATION_DAY,
                DF_NDURATION_HOUR, DF_DURATION_HOUR, DF_NDURATION_MINUTE, DF_DURATION_MINUTE, DF_NDURATION_SECOND, DF_DURATION_SECOND };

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
        _exprNamesStatic = new String[] { EXPR_NAME_ITER, EXPR_NAME_VALIDATE, EXPR_NAME_EMIT, EXPR_NAME_ISPRESENT, EXPR_NAME_NULL, EXPR_NAME_IO, EXPR_NAME_VALUE, EXPR_NAME_UTIL };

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

    /**
     * Exact, case-sensitive match; a null property never matches.
     */
    public static boolean isTextElemProp(String prop) {
        for (String propCheck : TEXT_ELEM_PROPS) {
            if (propCheck.equals(prop)) {
                return true;
            }
        }

        return false;
    }

    /**
     * A data type with no entry in DF_TYPES_TO_FORMATS gets DF_TYPES_DEFAULT.
     */
    public static Object[] getDataFormatValues(Integer dataTypeValue) {
        Object[] values = (Object[]) DF_TYPES_TO_FORMATS.get(dataTypeValue);
        if (values == null) {
            values = DF_TYPES_DEFAULT;
        }

        return values;
    }

    public static void resetTest() {
        resetTestValidation();
    }

    public static void resetTestValidation() {
        _testValidationCount = 0;
        _testValidationList = null;
    }

    /**
     * Validations are recorded only after this is called; resetTestValidation drops the list
     * again.
     */
    public static void startTrackingTestValidation() {
        _testValidationList = new ArrayList<ElemNode>();
    }

    public static List<ElemNode> getTestValidationList() {
        return _testValidationList;
    }

    public static class ThreadContext {

        protected int _conditionalValidateIgnore;

        protected int _conditionalValidateAllow;

        protected int _modificationIgnore;

        // Use for structure validation
        protected ValidationContext _valContext;

        // Set this to disable the ExprNode parser validation
        private boolean _disableExprValidation;

        // If all the things that indicate that we need a thread context are finished
        // get rid of it.
        private boolean isThreadContextNeeded() {
            // Any open start/end pair or a live validation context keeps this thread's context.
            // The expression-validation flag is not counted, so it alone does not keep the context
            // alive.
            return _conditionalValidateAllow > 0 || _conditionalValidateIgnore > 0 || _modificationIgnore > 0
                    || _valContext != null;
        }

        /**
         * Removes the thread-local entry once every counter is back to zero and no validation
         * context is set, so idle threads do not keep a context.
         */
        public void maybeReleaseThreadContext() {
            if (!isThreadContextNeeded()) {
                _threadContext.remove();
            }
        }

        public void startCondValidateIgnore() {
            _conditionalValidateIgnore++;
            if (_log.isDebugEnabled()) {
                _log.debug("startCondValidateIgnore: " + _conditionalValidateIgnore);
            }
        }

        /**
         * Each end call must pair with an earlier start on the same thread. An extra end drives
         * the counter below zero and is reported as impossible.
         */
        public void endCondValidateIgnore() {
            _conditionalValidateIgnore--;
            if (_conditionalValidateIgnore < 0) {
                Util.impossible("Conditional validate ignore underflow: " + _conditionalValidateIgnore);
            }

            maybeReleaseThreadContext();

            if (_log.isDebugEnabled()) {
                _log.debug("endCondValidateIgnore: " + _conditionalValidateIgnore);
            }
        }

        public void startCondValidateAllow() {
            _conditionalValidateAllow++;
            if (_log.isDebugEnabled()) {
                _log.debug("startCondValidateAllow: " + _conditionalValidateAllow);
            }
        }

        public void endCondValidateAllow() {
            _conditionalValidateAllow--;
            if (_conditionalValidateAllow < 0) {
                Util.impossible("Conditional validate allow underflow: " + _conditionalValidateAllow);
            }

            maybeReleaseThreadContext();

            if (_log.isDebugEnabled()) {
                _log.debug("endCondValidateAllow: " + _conditionalValidateAllow);
            }
        }

        public void startModificationIgnore() {
            _modificationIgnore++;
            if (_log.isDebugEnabled()) {
                _log.debug("startModificationIgnore: " + _modificationIgnore);
            }
        }

        public void endModificationIgnore() {
            _modificationIgnore--;
            if (_modificationIgnore < 0) {
                Util.impossible("Modification ignore underflow: " + _modificationIgnore);
            }

            maybeReleaseThreadContext();

            if (_log.isDebugEnabled()) {
                _log.debug("endModificationIgnore: " + _modificationIgnore);
            }
        }

        public boolean isCondValidateIgnore() {
            if (_conditionalValidateIgnore > 0) {
                return true;
            }

            return false;
        }

        public boolean isCondValidateAllow() {
            if (_conditionalValidateAllow > 0) {
                return true;
            }

            return false;
        }

        public boolean isModificationIgnore() {
            if (_modificationIgnore > 0) {
                return true;
            }

            return false;
        }

        public ValidationContext getValContext() {
            return _valContext;
        }

        /**
         * Clearing the validation context is one of the points where the thread context may be
         * released.
         */
        public void setValContext(ValidationContext valContext) {
            _valContext = valContext;
            if (_valContext == null) {
                maybeReleaseThreadContext();
            }
        }

        public boolean isDisableExprValidation() {
            return _disableExprValidation;
        }

        public void setDisableExprValidation(boolean disableExprValidation) {
            _disableExprValidation = disableExprValidation;
        }

        public String toString() {
            StringBuffer sb = new StringBuffer();
            sb.append("cond validate ignore: " + _conditionalValidateIgnore + "\n");
            sb.append("cond validate allow: " + _conditionalValidateAllow + "\n");
            sb.append("modification ignore: " + _modificationIgnore + "\n");

            return sb.toString();
        }
    }

    public static void startCondValidateIgnore() {
        _threadContext.get().startCondValidateIgnore();
    }

    public static void endCondValidateIgnore() {
        _threadContext.get().endCondValidateIgnore();
    }

    public static void startCondValidateAllow() {
        _threadContext.get().startCondValidateAllow();
    }

    public static void endCondValidateAllow() {
        _threadContext.get().endCondValidateAllow();
    }

    public static void startModificationIgnore() {
        _threadContext.get().startModificationIgnore();
    }

    public static void endModificationIgnore() {
        _threadContext.get().endModificationIgnore();
    }

    public static boolean isCondValidateIgnore() {
        return _threadContext.get().isCondValidateIgnore();
    }

    public static boolean isCondValidateAllow() {
        return _threadContext.get().isCondValidateAllow();
    }

    public static boolean isModificationIgnore() {
        return _threadContext.get().isModificationIgnore();
    }

    public static boolean isAnything() {
        if (isCondValidateAllow() || isCondValidateIgnore() || isModificationIgnore()) {
            return true;
        }

        return false;
    }

    public static String printThreadContext() {
        return _threadContext.get().toString();
    }

    public static String[] getExprNamesStatic() {
        return _exprNamesStatic;
    }

    public static String[] getExprDisplayNamesStatic() {
        return _exprDisplayNamesStatic;
    }

    public static String[] getExprDisplayDescriptionsStatic() {
        return _exprDisplayDescriptionsStatic;
    }

    /**
     * Counts every element created, including ones built only for comparison or copying.
     */
    public ElemNode(BaseTypeNode type) {
        super(type);
        getTransformCounters()._elemCreation++;

    }

    public void initNodeState() {
        super.initNodeState();
        // A fresh node has icon type -1 and copy rule 0 until set otherwise.
        setIconType(ICON_NOT_CALCULATED);
        _inheritsFromCopyRule = INHERIT_COPY_NONE;
    }

    public RuntimeElemNode getRootElem() {
        return getStructNode().getRootElem();
    }

    public RepRuntime getRepRuntime() {
        // Expression 5 is expected to hold an IoNode function, whose rep name picks the rep.
        // Without that expression the rep comes from the element this one inherits from, and
        // otherwise there is none.
        ExprNode exprNode = getExpr(IO_EXPR);
        StructNode structNode = IoNode.getStructForExprHolder(this);

        if (exprNode != null) {
            // We find the rep runtime by digging it out of the IoNode expression.
            IoNode ioNode = (IoNode) exprNode.getFunc();

            RepNode repNode = structNode.getRepByName(ioNode.getRepName());
            if (repNode != null) {
                return repNode.getRepRuntime();
            }

            // If there is no rep with that name, assume its the default
            return structNode.getEffectiveRepRuntime();
        } else {
            if (hasInheritsFrom()) {
                return getInheritsFrom().getEffectiveRepRuntime();
            }
        }

        return null;
    }

    public RepRuntime getEffectiveRep() {

        // The IO rep at index 0 wins; the struct's main effective rep is the fallback.
        RepRuntime rep = getEffectiveIoRep(0);

        if (rep == null) {
            rep = getMainEffectiveRep();
        }

        return rep;

    }

    public RepRuntime getMainEffectiveRep() {
        return getStructNode().getEffectiveRepRuntime();
    }

    public RepRuntime getRuntimeMainRep() {
        return getMainEffectiveRep();
    }

    protected void checkForEmptyName(String newName) throws InvalidNameException {
        // A null name is always rejected. Element type 5 also accepts a name that is blank after
        // stripping; every other case goes to the superclass check.
        if (newName == null) {
            throw new InvalidNameException(Messages.ElemNode_NameEmpty, 4);
        }

        if (_elemType == ELEM_VALUE) {
            // Allows blanks
            if (StringUtils.strip(newName).equals("")) {
                return;
            }
        }

        super.checkForEmptyName(newName);
    }

    public void markUsed() {

    }

    public boolean allowShow() {
        // Only shown for normal elements
        if (getElemType() != ELEM_STANDARD) {
            return false;
        }

        if (containsOnlyAttributesOrValues()) {
            return false;
        }

        return true;
    }

    public void setNameAndNamespace(String localname, NamespaceNode nsNode) {
        setNameNoCheck(localname);
        if (nsNode != null) {
            // A null namespace node leaves the current namespace index as it is. The name itself
            // is stored without any character or rename check.
            setNamespaceIndex(getStructNode().addElemNamespace(nsNode, this));
        }
    }

    public void setNameAndNamespaceUri(String localName, String namespaceUri) {

        setNameNoCheck(localName);
        // An empty namespace URI skips the check
        if (namespaceUri == null || !namespaceUri.equals("")) {
            getStructNode().getNsHolderDelegate(this).checkName(this, localName, namespaceUri,
                    getStructNode().getXmlRepRuntime(null));
        }
    }

    public void setNamespaceUri(String namespaceUri, XmlRepRuntimeImpl xmlRepNode) {

        getStructNode().getNsHolderDelegate(this).checkNamespaceUri(this, namespaceUri, xmlRepNode);
    }

    public void checkNameChars(String name) {

        if (getElemType() == ELEM_VALUE) {
            return;
        }

        checkNameCharsStatic(name);
    }

    /**
     * The name must have at least one character, since the first one is read directly. The first
     * character must be a valid start character, and every character, the first included, must be
     * a valid name character. The two failures use different codes (2 and 1).
     */
    public static void checkNameCharsStatic(String name) {
        char first = name.charAt(0);

        boolean found = false;
        for (int i = 0; i < VALID_NAME_START_CHARS.length; i++) {
            if (VALID_NAME_START_CHARS[i] == first) {
                found = true;
                break;
            }
        }

        if (!found) {
            String error = NLS.bind(Messages.ElemNode_FirstCharacter_A, name);
            if (_log.isDebugEnabled()) {
                _log.debug(error);
            }
            throw new InvalidNameException(error, 2);
        }

        if (!StringUtils.containsOnly(name, VALID_NAME_CHARS)) {
            String error = NLS.bind(Messages.ElemNode_IllegalCharacter_A, name);
            if (_log.isDebugEnabled()) {
                _log.debug(error);
            }
            throw new InvalidNameException(error, 1);
        }

    }

    /**
     * Only the listed punctuation and the space are turned into underscores, so "my name" becomes
     * "my_name". The result is not checked again. Element type 5 skips the check, so its names
     * come back unchanged.
     */
    public String checkAndFixNameChars(String name) {
        try {
            checkNameChars(name);
            return name;
        } catch (InvalidNameException e) {
            return StringUtils.replaceChars(name, INVALID_NAME_CHARS,
                    REPLACE_NAME_CHARS);
        }
    }

    public static String checkAndFixNameCharsStatic(String name) {
        try {
            checkNameCharsStatic(name);
            return name;
        } catch (InvalidNameException e) {
            return StringUtils.replaceChars(name, INVALID_NAME_CHARS,
                    REPLACE_NAME_CHARS);
        }
    }

    /**
     * Namespace checks need an XML rep; without one, a DesignException names the struct.
     */
    protected XmlRepRuntimeImpl getAndCheckXmlRepRuntime() {
        XmlRepRuntimeImpl xmlRep = getStructNode().getXmlRepRuntime(this);
        if (xmlRep == null) {
            throw new DesignException(DesignException.QNAME_REQUIRES_XML_REP, NSCHECK_NO_REP_MSG + getStructNode() + ".");
        }
        return xmlRep;
    }

    protected String checkNameNamespace(String name) {
        return getStructNode().getNsHolderDelegate(this).checkName(this, name, getAndCheckXmlRepRuntime());
    }

    /**
     * Order matters. Characters are checked first, then the rename rule, then the namespace check,
     * which may return a changed name that is what gets stored. A null name skips the character
     * and namespace checks.
     */
    public void setName(String name) {

        // Check the name characters first
        if (name != null) {
            checkNameChars(name);
        }

        // The rename rule applies only when an existing name is replaced by a different one;
        // setting the first name is always allowed.
        if (_name != null && !StringUtils.equals(_name, name) && isNameChangeForbidden()) {
            String error = Messages.ElemNode_CantRenameElemInChild;
            _log.debug(error);
            throw new DesignException(DesignException.RENAME_ELEM_IN_CHILD_STRUCT, error);
        }

        if (needsNsCheck(name)) {
            name = checkNameNamespace(name);
        }

        setNameNoCheck(name);
    }

    public void setNameNoCheck(String name) {
        super.setName(name);
    }

    public boolean needsNsCheck(String name) {
        // Only prefixed names of element types other than 5 need the namespace check.
        if (name != null && getElemType() != ELEM_VALUE) {
            // A name with a namespace prefix needs the namespace checked
            if (name.indexOf(':') >= 0) {
                return true;
            }
        }

        return false;
    }

    protected void setMainNodeNeedsRootIoExpr(boolean needs) {
        _structNode.setNeedsRootIoExpr(this, needs);
    }

    public boolean isIdEqualToDerived(BaseNode derived, CompareTreesContext context) {

        RuntimeElemNode derivedNsHolderElem = (RuntimeElemNode) derived;

        if (context != null) {
            // If both flags are set, the namespace-free comparison (0x20000) takes precedence over
            // the one that checks namespaces (0x1000).
            if ((context._userData & ValidateTypes.VAL_STRUCT) != 0) {
                // Compare without considering namespaces
                if (isIdEqual(derivedNsHolderElem, (TransformCompareTreesContext) context, false)) {
                    return true;
                }

                // A cloned derived element may still match through its saved copy
                ElemNode derivedElem = (ElemNode) derived;
                // Copy rule 31 with a saved derived copy gives a second chance to match against
                // that copy.
                if (derivedElem.hasInheritsFrom()
                        && derivedElem.getInheritsFromCopyRule() == INHERIT_COPY_ALL
                        && derivedElem.getSavedDerivedCopy() != null) {
                    derivedNsHolderElem = derivedElem.getSavedDerivedCopy();
                    if (isIdEqual(derivedNsHolderElem, (TransformCompareTreesContext) context, false)) {
                        return true;
                    }
                }

                return false;
            } else if ((context._userData & ValidateTypes.VAL_MAP_STRUCT) != 0) {
                boolean retVal = isIdEqual(derivedNsHolderElem, (TransformCompareTreesContext) context, true);
                // Mark a matching element as used
                if (retVal) {
                    derivedNsHolderElem.markUsed();
                }

                return retVal;
            }
        }

        // Don't use namespace in general
        return isIdEqual(derivedNsHolderElem, null, false);
    }

    private boolean isIdEqual(NamespaceHolderElem other, TransformCompareTreesContext context,
            boolean considerNamespace) {

        String localName = getLocalName();
        // A local name that already carries a prefix is compared as a whole against the other
        // element's qualified name, and namespaces are not consulted.
        if (localName != null && localName.indexOf(':') >= 0) {
            // Just use the name
            if (!StringUtils.equals(localName, other.getName())) {
                return false;
            }

            return true;
        }

        if (!StringUtils.equals(localName, other.getLocalName())) {
            return false;
        }

        if (!considerNamespace) {
            return true;
        }

        // If neither element is visible, the namespaces are not compared.
        if (!isVisible() && !other.isVisible()) {
            // Don't do namespace checking if NONE of them are visible
            return true;
        }

        String namespaceUri = getNamespaceUri();
        String otherNamespaceUri = other.getNamespaceUri();
        if (!StringUtils.equals(namespaceUri, otherNamespaceUri)) {
            // Its ok to differ if there is no namespace here apart from the default
            if (getElemType() == ELEM_ATTRIBUTE && getNamespaceUri(true) == null) {
                return true;
            }

            // When auto-fix is allowed, the mismatch counts as a match. The other element takes
            // this element's URI and is marked modified, and a transient status item records both
            // URIs; its side comes from the low two bits of the context user data.
            if (context != null && context._autoFixNamespaceMismatch) {
                // We are allowed to fix namespace mismatches, do so
                StatusItemImpl se = context._results.addItem(2, 16);
                se.setTransient(true);
                se.setText(NLS.bind(Messages.ElemNode_SourceNodeNamespaceUri, namespaceUri) + " " +
                        NLS.bind(Messages.ElemNode_UriThatWasReplaced, otherNamespaceUri));
                se.addNode(other);
                se.addNode(105, this);
                se.setSide(context._userData & 3);

                // Replace the namespace of the OTHER one
                other.setNamespaceUri(namespaceUri, getStructNode().getXmlRepRuntime(null));
                other.modified(0);
                return true;
            }

            return false;
        }

        return true;
    }

    public String getLocalName() {
        return _name;
    }

    public String getName() {
        // Before the struct link is set, the plain stored name is returned; afterwards the struct
        // builds the qualified name.
        if (getStructNode() == null) {
            // the struct link is not set yet, just return the plain name
            return super.getName();
        }

        return getStructNode().getElemQName(super.getName(), this);
    }

    public String getName(Map<String, NamespaceNode> nsNodeMap) {
        return getName(nsNodeMap, null);
    }

    public String getName(Map<String, NamespaceNode> nsNodeMap, String namespaceUri) {
        // The namespaceUri argument is not used; the element's runtime namespace URI is.
        return NamespaceHolderDelegate.makeQName(this, nsNodeMap, getNamespaceUriForRuntime(), getLocalName());
    }

    public String getNamespaceUri() {
        return getNamespaceUri(false);
    }

    public String getNamespaceUri(boolean ignoreDefault) {
        if (getStructNode() == null) {
            return null;
        }

        // Without a namespace index, the default namespace is ignored for this element type
        if (_elemType == ELEM_ATTRIBUTE && getNamespaceIndex() == 0) {
            ignoreDefault = true;
        }

        return getStructNode().getElemNamespaceUri(this, ignoreDefault);
    }

    public NamespaceNode getNamespaceNode() {
        if (getStructNode() == null) {
            return null;
        }

        return getStructNode().getElemNamespace(this);
    }

    public String getXpathName(Map<String, NamespaceNode> nsNodeMap, String namespaceUri, int options,
            int qualifyingIndexOffset) {
        // The caller's namespace URI is replaced by this element's runtime URI.
        namespaceUri = getNamespaceUriForRuntime();

        return super.getXpathName(nsNodeMap, namespaceUri, options, qualifyingIndexOffset);
    }

    protected boolean getNodeNameIndexComparator(BaseNode other) {
        ElemNode otherElem = (ElemNode) other;
        // Only siblings of the same element type count toward the name index.
        if (getElemType() == otherElem.getElemType()) {
            return true;
        }

        return false;
    }

    /**
     * Returns the struct node held directly by this element.
     */
    public BaseMainNode getMainNode() {
        return _structNode;
    }

    public boolean isRetainThisDeletedNode() {

        // A deleted node is retained only while it inherits from something.
        if (isInheritsFromSomething()) {
            return true;
        }

        return false;
    }

    /**
     * Builds one segment per visible ancestor. For example, URI "urn:a" and local name "order"
     * give "/urn:a:order" followed by the bracketed node index. A blank URI is left out, and with
     * no visible path the result is "".
     */
    public static String getVisiblePathWithNamespaces(NamespaceHolderElem nsElem) {

        TreePath tp = nsElem.getVisibleTreePathToRoot();
        if (tp == null) {
            return "";
        }

        StringBuffer s = new StringBuffer();
        int m = tp.getPathCount();
        for (int c = 0; c < m; c++) {
            NamespaceHolderElem nsPathElem = (NamespaceHolderElem) tp.getPathComponent(c);
            s.append("/");
            String uri = nsPathElem.getNamespaceUriForRuntime();
            if (StringUtils.isNotBlank(uri)) {
                s.append(uri);
                s.append(":");
            }

            s.append(nsPathElem.getLocalName());
            nsPathElem.appendNodeIndex(s, '[', ']');
        }

        return s.toString();

    }

    public List getReadOnlyVisibleChildren() {
        // Children may be taken from another element. Pointing at itself would recurse without
        // end, so that case is treated as impossible.
        if (_useChildrenOf == this) {
            Util.impossible("_useChildrenOf == this: " + this);
        }

        if (_useChildrenOf != null) {
            return _useChildrenOf.getReadOnlyVisibleChildren();
        }

        return super.getReadOnlyVisibleChildren();
    }

    public List getReadOnlyChildren() {
        if (_useChildrenOf == this) {
            Util.impossible("_useChildrenOf == this: " + this);
        }

        if (_useChildrenOf != null) {
            return _useChildrenOf.getReadOnlyChildren();
        }

        return super.getReadOnlyChildren();
    }

    public List getVisibleChildren() {
        if (_useChildrenOf == this) {
            Util.impossible("_useChildrenOf == this: " + this);
        }

        if (_useChildrenOf != null) {
            return _useChildrenOf.getVisibleChildren();
        }

        return super.getVisibleChildren();
    }

	/**
	 * Indicates if the element contains values.
	 */
	@Override
	public boolean containsValues() {
		// Only group type 0 can contain values, and then only if at least one read-only child has
		// element type 5.
		if (getGroupType() != GROUP_NONE) {
			return false;
		}

		int childCount = getReadOnlyChildCount();
		if (childCount > 0) {
			for (int i = 0; i < childCount; i++) {
				ElemNode child = (ElemNode) getReadOnlyChildAt(i);
				if (child.getElemType() == ELEM_VALUE) {
					// Atleast one child contains
					return true;
				}
			}
			// No children that contain
			return false;
		}

		return false;

	}

	/**
	 * Adds the structs referenced by inheritance from this element and its
	 * children to the set.
	 */
	public void getReferencedStructs(Set set, boolean needSubReferences) {
		// We only process this node if it is an inherits from that comes from
		// this struct
		if (hasInheritsFrom() && isInheritsInThisStruct()) {
			StructNode inheritsFrom = getInheritsFrom();
			if (needSubReferences) {
				SubReferenced impSub = new SubReferenced(inheritsFrom.getResource(),
						this);
				// Returning here also skips this element's children. A subtree is walked only the
				// first time its struct is added.
				if (set.contains(impSub)) {
					// Found a dep to a struct we already know about, we are done
					return;
				}
				set.add(impSub);
			} else {
				if (set.contains(inheritsFrom)) {
					// Found a dep to a struct we already know about, we are done
					return;
				}
				set.add(inheritsFrom);
			}
		}
		// Go through all children
		int len = getChildCount();
		for (int i = 0; i < len; i++) {
			((ElemNode) getChildAt(i)).getReferencedStructs(set, needSubReferences);
		}
	}

	/**
	 * See if we need to move an inherited element reference.
	 */
	protected void maybeMoveInherited(IFile oldStructFile, StructNode newStruct) {
		// If we are coming from this struct, change pointer to the new_struct
		if ((_inheritsFromFile != null) && _inheritsFromFile.equals(oldStructFile)) {
			setInheritsFromWithStatus(newStruct);
			modified(0);
		}
	}

	/**
	 * Moves references to oldStructFile over to newStruct in this element, its
	 * saved derived copy and its children.
	 */
	public void moveReferencedStruct(IFile oldStructFile, StructNode newStruct) {
		maybeMoveInherited(oldStructFile, newStruct);
		// There is also a copy of this element, which is not part of the
		// struct tree
		if (_savedDerivedCopy != null) {
			_savedDerivedCopy.maybeMoveInherited(oldStructFile, newStruct);
		}

		// Go through all children
		int len = getChildCount();
		for (int i = 0; i < len; i++) {
			((ElemNode) getChildAt(i)).moveReferencedStruct(oldStructFile, newStruct);
		}
	}

	@Override
	public boolean isExprAllowedForUi(int exprIndex) {
		boolean retValue = isExprAllowed(exprIndex, 3);
		if (!retValue) {
			// Expression 0 is also offered when recursive expansion is allowed, even if
			// isExprAllowed refuses it.
			if (exprIndex == ITER_EXPR) {
				retValue = allowsRecursiveExpand();
			}
		}
		return retValue;
	}

	/**
	 * Get a "weighting" for the expression, used to indicate the priority in
	 * which expressions are presented to the user. Higher values are more
	 * important.
	 */
	@Override
	public int getExprWeight(int exprIndex) {
		// Expressions not allowed in the UI weigh 0, whatever their index.
		if (!isExprAllowedForUi(exprIndex)) {
			return 0;
		}

		// Index 6 is the default-value expression and ranks highest at 60, then index 0 at 50.
		// Indexes 4 and 7 tie at 10.
		switch (exprIndex) {
		case ITER_EXPR:
			return 50;
		case VALIDATE_EXPR:
			return 30;
		case EMIT_EXPR:
			return 20;
		case ISPRESENT_EXPR:
			return 19;
		case NULL_EXPR:
			return 10;
		case IO_EXPR:
			return 15;
		case VALUE_EXPR:
			// This is the most important
			return 60;
		case UTIL_EXPR:
			return 10;
		default:
			Util.impossible("Unknown expr index: " + exprIndex);
		}
		return 0;
	}

	@Override
	public StructNode getStructNode() {
		return (StructNode) getMainNode();
	}

	/**
	 * Sets the struct that contains this element.
	 */
	public void setStructNode(StructNode struct) {
		_structNode = struct;
	}

	/**
	 * Return the user visible name of the struct this belongs to.
	 */
	@Override
	public String getStructUserName() {
		if (_structNode == null) {
			return null;
		}
		return _structNode.getUserName();
	}

	/**
	 * Set the struct to which we belong recursively.
	 */
	public void setStructNodeWithChildren(StructNode struct) {
		setStructNode(struct);
		int len = getChildCount();
		for (int i = 0; i < len; i++) {
			((ElemNode) getChildAt(i)).setStructNodeWithChildren(struct);
		}
	}

	/**
	 * Indicates if this node contains a default value.
	 */
	@Override
	public boolean isDefaultValue() {
		if (getExpr(VALUE_EXPR) != null) {
			return true;
		}
		return false;
	}

	public void setDefaultValue(String value, int realDataType) {
		// A null value clears the default-value expression.
		if (value == null) {
			try {
				setExprText(VALUE_EXPR, null);
			} catch (ExprParseException ove) {
				Util.impossible(ove);
			}
			return;
		}

		String exprText = ExprText.constText(value, realDataType);
		try {
			if (getMainNode() != null) {
				setExprText(VALUE_EXPR, exprText);
			} else {
				// No main node yet, so set the text directly
				setExprTextInternal(VALUE_EXPR, exprText);
			}
		} catch (ExprParseException e) {
			Util.impossible(e);
		}
	}

	/**
	 * Set a constant default value, this will put a constant string expression
	 * into the default value expression. For changing the value data type use
	 * setDefaultValue(String,int).
	 * 
	 * @see setDefaultValue(String, int)
	 */
	public void setDefaultValue(String value) {
		// -1 is passed as realDataType when the caller gives no data type.
		this.setDefaultValue(value, -1);
	}

	/**
	 * Clones must not point back into the struct tree or at other saved copies, so those links are
	 * cut.
	 */
	private void setupSavedOrig() {
		// These not relevant in a savedCopy
		setStructNode(null);
		clearRecursiveInheritElem();
		setSavedOrigCopy(null);
		setSavedOrigCopyAtInheritsFrom(null);

		setUseChildrenOf(null);
	}

	/**
	 * Save the original copies, replacing any already saved.
	 */
	public void saveOrigCopy() {
		saveOrigCopy(true);
	}

	/**
	 * Recursively execute saveOrigCopy
	 */
	public void saveOrigCopyIncludingChildren() {
		saveOrigCopy(true);
		int len = getChildCount();
		for (int i = 0; i < len; i++) {
			ElemNode childElem = (ElemNode) getChildAt(i);
			childElem.saveOrigCopyIncludingChildren();
		}
	}

	/**
	 * Save the original copy per param
	 * @param overwrite
	 */
	protected void saveOrigCopy(boolean overwrite) {
		// With overwrite false, an existing saved copy is kept.
		if (_inheritedElem != null && (_savedOrigCopy == null || overwrite)) {
			_log.debug("saveOrigCopy");
			_savedOrigCopy = (ElemNode) _inheritedElem.cloneNode(1);
			_savedOrigCopy.setupSavedOrig();
		}

		// Also save the at inherits copy
		if (_inheritedElemAtInheritsFrom != null
				&& (_savedOrigCopyAtInheritsFrom == null || overwrite)) {
			_log.debug("saveOrigCopy AtInheritsElem");
			_savedOrigCopyAtInheritsFrom = (ElemNode) _inheritedElemAtInheritsFrom
					.cloneNode(1);
			_savedOrigCopyAtInheritsFrom.setupSavedOrig();
		}
	}

	/**
	 * Save a copy of this element as the derived copy.
	 */
	protected void saveDerivedCopy() {
		if (_log.isDebugEnabled()) {
			_log.debug("saveDerivedCopy: " + this);
		}
		// The clone's struct, use-children-of and recursive inherit links are cleared, so it stays
		// detached from the tree.
		_savedDerivedCopy = (ElemNode) this.cloneNode(1);
		_savedDerivedCopy.setStructNode(null);
		_savedDerivedCopy.setUseChildrenOf(null);
		_savedDerivedCopy.clearRecursiveInheritElem();
	}

	protected void clearoutSavedCopies() {
		setSavedDerivedCopy(null);
		setSavedOrigCopy(null);
		setSavedOrigCopyAtInheritsFrom(null);
	}

	/**
	 * Remove all inheritance from this element and its children.
	 */
	protected void clearoutInheritance() {
		setSavedOrigCopyAtInheritsFrom(null);
		setSavedOrigCopy(null);
		setSavedDerivedCopy(null);
		setInheritedElem(null);
		setInheritedElemAtInheritsFrom(null);
		clearRecursiveInheritElem();

		Iterator<ElemNode> iter = allChildren();
		while (iter.hasNext()) {
			ElemNode childElem = iter.next();
			childElem.clearoutInheritance();
			// Option 0 lacks 0x80, so only the bit 8 flag of each child is cleared. This element's
			// own flags and the difference counts are not touched.
			childElem.setDifferentFromInheritedFlag(false, 0);
		}
	}

	/**
	 * Element (if any) that this element recursively inherited from. This
	 * indicates that recursive expansion is allowed at this point.
	 */
	public ElemNode getRecursiveInheritElem() {
		return _recursiveInheritElem;
	}

	public void clearRecursiveInheritElem() {
		setRecursiveInheritElem(null, false /* newNode */, null);
	}

	/**
	 * New node indicates that this is a newly added node in this struct, the
	 * recursive inherit elem of the parent is being copied into it. Otherwise
	 * this means that we are changing the parent, have to use the *current*
	 * inherit rule of the parent when comparing.
	 */
	public void setRecursiveInheritElem(ElemNode recursiveInheritElem,
			boolean newNode, TransformCompareTreesContext context) {

		// Before we set it up, record any differences if we weren't
		// inheriting before, using the current inheritance rule
		int rule;
		if (recursiveInheritElem != null) {

			// A recursive inherit element from another struct is rejected before any state
			// changes.
			if (recursiveInheritElem.getStructNode() != getStructNode()) {
				Util.impossible("RecursiveInheritElem must be in the same struct");
			}

			// Differences are recorded only on the change from no recursive inherit element to
			// one. Replacing or clearing an existing one records nothing.
			if (_recursiveInheritElem == null) {

				// Set up for checkAndSetFromOrig
				saveOrigCopy(false /* overwrite */);

				if (newNode) {
					// The inherit rule of the new parent will be copied
					rule = recursiveInheritElem.getInheritsFromCopyRule();
				} else {
					// We are changing the inherit rule of the existing parent
					rule = getInheritsFromCopyRule();
				}
				if (rule != 0) {

					// Prefers the copy saved at the inherits-from point and falls back to the
					// plain saved original.
					checkAndSetFromOrig(
							recursiveInheritElem,
							(getSavedOrigCopyAtInheritsFrom() != null ? getSavedOrigCopyAtInheritsFrom()
									: getSavedOrigCopy()), rule, false /* nodeAddedToOrigAndDerived */,
							isNeedInheritInit(), context);
				}
			}
		}

		_recursiveInheritElem = recursiveInheritElem;

		// Checked again after assignment. Only a non-null element is required to be in this
		// struct.
		if (_recursiveInheritElem != null
				&& _recursiveInheritElem.getStructNode() != getStructNode()) {
			Util.impossible("RecursiveInheritElem not in this struct");
		}
	}

	protected void setInheritsInThisStruct(boolean inThisStruct) {
		if (inThisStruct) {
			_elemflags |= FLAG_INHERITS_IN_THIS_STRUCT;
		} else {
			_elemflags &= ~FLAG_INHERITS_IN_THIS_STRUCT;
		}

	}

	/**
	 * Return whether the inherits from reference is set directly on this
	 * element in this struct.
	 */
	protected boolean isInheritsInThisStruct() {
		// We check to see if the flag is set on this element
		if ((_elemflags & FLAG_INHERITS_IN_THIS_STRUCT) != 0) {
			return true;
		}

		return false;
	}

	/**
	 * Sets or clears the flag that this element may be different from the
	 * inherited element.
	 */
	protected void setMaybeDifferentFromInherited(boolean maybe) {
		if (maybe) {
			_elemflags |= FLAG_MAYBE_DIFFERENT_FROM_INHERITED;
		} else {
			_elemflags &= ~FLAG_MAYBE_DIFFERENT_FROM_INHERITED;
		}
	}

	protected boolean isMaybeDifferentFromInherited() {
		// We check to see if the flag is set on this element
		if ((_elemflags & FLAG_MAYBE_DIFFERENT_FROM_INHERITED) != 0) {
			return true;
		}
		return false;

	}

	@Override
	public String getInheritsFromUserName() {
		if (hasInheritsFrom()) {
			return getInheritsFrom().getUserName();
		}
		return null;
	}

	/**
	 * setup a nested reference, no various hookups have to be done because we
	 * can't validated it yet
	 */
	public void setupNestedInheritsFrom(StructNode inherit) {
		// Only the file is recorded. Unlike setInheritsFrom, no hookup, validation or dependency
		// notification happens.
		setInheritsFromFile(inherit.getResource());
	}

	/**
	 * Notice: errors will be shown in a dialog
	 */
	public void setInheritsFrom(StructNode inherit) {
		ExecutionStatusImpl status = setInheritsFromWithStatus(inherit);
		if (!status.isOK()) {
			RuntimeEditor editor = (RuntimeEditor) getEditor();
			if (editor != null) {
				editor.showResultsDialog(Messages.ElemNode_ErrorSettingInheritance,
						status);
			}
		}
	}

	/**
	 * Sets the inherits from struct and returns the status instead of showing
	 * it.
	 */
	public ExecutionStatusImpl setInheritsFromWithStatus(StructNode inherit) {
		// Validates with option 5.
		return setInheritsFrom(inherit, null, 5, false);
	}

	public ExecutionStatus setInheritsFrom(StructNode inherit, int validate) {
		return setInheritsFrom(inherit, null, validate, false);
	}

	public ExecutionStatusImpl setInheritsFrom(StructNode inherit,
			int validateOptions, boolean reset) {
		return setInheritsFrom(inherit, null /* elemsToHookUpStruct */,
				validateOptions, reset
		);
	}

	/**
	 * The inherit param will be null if we are merely removing the current
	 * specification
	 */
	public ExecutionStatusImpl setInheritsFrom(StructNode inherit,
			Map<ElemNode, StructNode> elemsToHookUpStruct, int validateOptions,
			boolean reset) {
		if (inherit == null) {
			setInheritsFromFile(null);
			setInheritsInThisStruct(false);
			// -1 and 0 mark that no inheritance has been loaded.
			_inheritsFromIncarnation = -1;
			_inheritsFromTimestamp = 0;
			clearoutInheritance();

			if ((getDependencyManager() != null)) {
				getDependencyManager().referencedFilesChanged(getStructNode());
			}
			return setupValidate(validateOptions);
		}

		StructNode currentInheritsFrom = getInheritsFrom();

		if (_log.isDebugEnabled()) {
			_log.debug("setInheritsFrom: " + this + " struct: " + inherit);
		}

		if (elemsToHookUpStruct != null) {
			// The validation context is created lazily, one per thread. Any hook-up map stored
			// earlier on this thread is replaced.
			ValidationContext valContext = _threadContext.get().getValContext();
			if (valContext == null) {
				valContext = new ValidationContext();
				_threadContext.get().setValContext(valContext);
			}
			valContext._importerElemsToHookUp = elemsToHookUpStruct;
		}

		StructNode savedInheritsFrom = currentInheritsFrom;

		// Don't leave this hanging around
		setSavedDerivedCopy(null);

		// The file and the in-this-struct flag must be set before setupInheritsFrom, which reads
		// _inheritsFromFile.
		this.setInheritsFromFile(inherit.getResource());
		setInheritsInThisStruct(true);

		Iterator it;

		// Remember whether there were children before, so that children added
		// by a failed setup can be removed again
		boolean hasKids = false;
		it = allChildren();
		if (it.hasNext()) {
			hasKids = true;
		}

		ExecutionStatusImpl status = setupInheritsFrom(savedInheritsFrom,
				validateOptions);
		// Severity 4 or higher counts as a failure and triggers the rollback. Lower severities
		// keep the new inheritance.
		if (status != null && status.getOverallSeverity() >= 4) {
			// Restore the old inheritance
			if (reset) {
				System.err.println(status);
				Util.impossible("Error resetting inheritance ");
			}

			// DO NOT use _inheritsFromFile as "inherit" because
			// it may have changed if we had a problem resolving the
			// external struct
			setInheritsFrom(savedInheritsFrom, 5, true);

			// Children that showed up only during the failed setup are removed. Children that
			// existed before are kept.
			if (!hasKids) {
				it = allChildren();
				while (it.hasNext()) {
					it.next();
					it.remove();
				}
			}
		} else {
			if ((getEditor() != null)) {
				getEditor().getDependencyManager()
						.referencedFilesChanged(getStructNode());
			}
		}

		return status;
	}

	/**
	 * Sets up the inheritance from the current inherits from file and
	 * validates it. If prevInheritsFrom is null, the element is marked as
	 * needing inherit initialization.
	 */
	protected ExecutionStatusImpl setupInheritsFrom(StructNode prevInheritsFrom,
			int options) {
		if (_inheritsFromFile == null) {
			return new ExecutionStatusImpl(getRuntime());
		}
		try {
			// The ignore is ended in finally, so a failure while setting the flag cannot leave it
			// active.
			startCondValidateIgnore();

			if (_log.isDebugEnabled()) {
				_log.debug("setupInheritsFrom: " + this + " struct: " + _inheritsFromFile);
			}

			// If we were not inheriting before, the inheritance has to be
			// initialized
			if (prevInheritsFrom == null) {
				setNeedInheritInit(true);
			}
		} finally {
			endCondValidateIgnore();
		}

		// If the inheritsFrom is something bogus, we won't have a root
		// elem
		StructNode inheritsFrom = getInheritsFrom();
		// If the inherited struct does not resolve or has no root, nothing is validated and an
		// empty status is returned.
		if (inheritsFrom != null && inheritsFrom.getRootElem() != null) {
			return setupValidate(options);
		}

		return new ExecutionStatusImpl(getRuntime());
	}

	/**
	 * Find all elements at and below this one which came from struct.
	 */
	private void findInheritedFrom(List foundElems, StructNode struct) {
		// Use ResourceHelper.equals because these can be moved around
		if (ResourceHelper.equals(_inheritsFromFile, struct.getResource())) {
			foundElems.add(this);
		}

		// Go through all children
		int len = getChildCount();
		for (int i = 0; i < len; i++) {
			ElemNode childElem = (ElemNode) getChildAt(i);
			childElem.findInheritedFrom(foundElems, struct);
		}
	}

	private ExecutionStatusImpl setupValidate(int options) {
		ExecutionStatusImpl results = new ExecutionStatusImpl(getRuntime());
		conditionalValidate(results, options);
		// With option 4 only this element is validated. Otherwise every element of the inherited
		// struct that itself inherits from that struct is also validated, with option 5.
		if (options == COND_VAL_ALLOW) {
			return results;
		}

		List foundElems = new ArrayList();
		if (hasInheritsFrom()) {
			// Now collect up all the elements in the inherited struct which
			// came from that struct
			// It is possible that there is no rootElem if the struct is
			// set up to inherit from something that isn't yet created
			ElemNode startElem = getInheritsFrom().getRootElem();
			if (startElem != null) {
				try {
					startCondValidateIgnore();
					startElem.findInheritedFrom(foundElems, getInheritsFrom());

				} finally {
					endCondValidateIgnore();
				}
				// Validate each of the found elements
				int len = foundElems.size();
				for (int i = 0; i < len; i++) {
					ElemNode foundElem = (ElemNode) foundElems.get(i);
					foundElem.conditionalValidate(results, 5);
				}
				return results;
			}
		}
		return results;
	}

	@Override
	public void setInheritsFromCopyRule(int rule) {
		// An unchanged rule returns early, so no reinitialization or revalidation happens.
		if (rule == _inheritsFromCopyRule) {
			return;
		}
		super.setInheritsFromCopyRule(rule);

		// Need to recompute which elements derive from what
		setNeedInheritInit(true);

		// The last validation no longer matches due to the rule change
		invalidateLastSIValidated();
		// Passing the current struct as the previous one means this call does not set the
		// need-init flag itself; it was already set above.
		setupInheritsFrom(getInheritsFrom(), 5);

	}

	/**
	 * This will return true only if we really have inherited from somewhere
	 */
	public boolean isInheritsFromSomething() {
		// True if either the inherited element or the element at the inherits-from point is set.
		if (getInheritedElem() == null && getInheritedElemAtInheritsFrom() == null) {
			return false;
		}
		return true;
	}

	public boolean isComingFromParent() {
		if (getInheritedElem() != null) {
			return true;
		}
		return false;
	}

	/**
	 * Indicate if a new name for this element is forbidden.
	 */
	public boolean isNameChangeForbidden() {
		if (!isInheritsFromSomething()) {
			return false;
		}

		// A name change is blocked only while something is actually inherited, and then either the
		// inheritance is not set on this element or copy rule bit 1 is set.
		if (hasInheritsFrom() && (getInheritsFromCopyRule() & INHERIT_COPY_NAME) == 0) {
			return false;
		}
		return true;
	}

	@Override
	public ExprHolderNode getInheritedExprHolder() {
		if (getInheritedElem() != null) {
			return getInheritedElem();
		}
		// The element at the inherits-from point counts only when the copy rule is nonzero.
		if (getInheritedElemAtInheritsFrom() != null
				&& getInheritsFromCopyRule() != INHERIT_COPY_NONE) {
			// Only if we are inheriting from that struct at all
			return getInheritedElemAtInheritsFrom();
		}
		return null;
	}

	/**
	 * Navigate to ultimate parent in the inheritance hiearchy.
	 */
	public ElemNode getUltimateInheritedElem() {
		// Follows the chain of inherited elements to the end. If the inherited struct has no root,
		// this element is the end.
		if (getInheritedElem() != null) {
			return getInheritedElem().getUltimateInheritedElem();
		}

		if (hasInheritsFrom() && getInheritsFrom().getRootElem() != null) {
			return getInheritsFrom().getRootElem().getUltimateInheritedElem();
		}

		// This element is right in this struct
		return this;
	}

	public boolean allowsRecursiveExpand() {
		if ((_useChildrenOf == null) && (_recursiveInheritElem == null)) {
			return false;
		}
		return true;
	}

	@Override
	public void setUseChildrenOf(RuntimeElemNode useChildrenOf) {
		// Pointing at itself throws DesignException. Pointing at an element in another struct is
		// treated as impossible.
		if (useChildrenOf == this) {
			throw new DesignException(NLS.bind(
					Messages.ElemNode_CannotSetToUseChildrenOfYourself, this));
		}

		if (useChildrenOf != null) {
			if (useChildrenOf.getStructNode() != getStructNode()) {
				Util
						.impossible("Can't set useChildrenOf to an elem in another struct");
			}
		}

		super.setUseChildrenOf(useChildrenOf);
	}

	/**
	 * Bit 2 of _elemflags. Bit 1 marks inheritance set in this struct, and 0x40 marks
	 * maybe-different.
	 */
	public boolean isNeedInheritInit() {
		if ((_elemflags & FLAG_NEED_INHERIT_INIT) != 0) {
			return true;
		}
		return false;
	}

	public void setNeedInheritInit(boolean needInherit) {
		if (_log.isDebugEnabled()) {
			_log.debug("setNeedInheritInit: " + this + " struct: " + getStructNode()
					+ ": " + needInherit);
		}

		if (needInherit) {
			_elemflags |= FLAG_NEED_INHERIT_INIT;
		} else {
			_elemflags &= ~FLAG_NEED_INHERIT_INIT;
		}
	}

	/**
	 * Indicates whether the element is different from the inherited element.
	 * This will return true if it has decendent nodes which were different
	 * also.
	 */
	@Override
	public boolean isDifferentFromInherited() {
		// True if this node's own flag is set or any descendant reported a difference through
		// updateDiffCount.
		if (isDifferentFromInheritedFlag() || _differentFromInheritedCount > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Not available - use setDifferentFromInherited(boolean, int) variant.
	 */
	@Override
	public void setDifferentFromInherited(boolean different) {
		// Always fails. Callers must use the variant with condValOptions.
		Util.impossible();
	}

	/**
	 * Sets whether this node is different from the inherited element and
	 * updates the ancestors.
	 * 
	 * @param different
	 *          is true if this NODE only is different (not descendent)
	 * @param condValOptions
	 */
	public void setDifferentFromInherited(boolean different, int condValOptions) {
		setDifferentFromInherited(different, condValOptions, false);
	}

	/**
	 * Updates the difference counts of the enclosing inheriting ancestors and,
	 * unless onlyAncestors is set, the difference flag of this node.
	 * 
	 * @param different this node is different
	 * @param condValOptions
	 * @param onlyAncestors only update the ancestors, leave this node alone
	 */
	public void setDifferentFromInherited(boolean different, int condValOptions,
			boolean onlyAncestors) {
		ElemNode parentInherits = getEnclosingInheritsAtParent(false);

		if (_log.isDebugEnabled()) {
			_log.debug("+++setDiff: " + this + " diff: "
					+ Boolean.toString(different).toUpperCase()
					+ ((condValOptions & COND_VAL_NESTED) != 0 ? " AT INHERITS "
							: "") + " parentInherits: " + parentInherits);
		}

		// Compares against the flag variant picked by condValOptions. That is bit 16 when option
		// 0x80 is present and bit 8 otherwise, so the two variants are counted independently.
		boolean differentFromInherited = isDifferentFromInheritedFlag(condValOptions);
		if (parentInherits != null) {
			// The count at the parent changes only if we are
			// GOING from has differences to doesn't have differences or
			// vice versa.
			if (different != differentFromInherited) {
				if (different) {
					parentInherits.updateDiffCount(1);
				} else {
					parentInherits.updateDiffCount(-1);
				}
			}
			// if onlyAncestors is true, this setting only applies to the ancestors
			if (!onlyAncestors) {
				setDifferentFromInheritedFlag(different, condValOptions);
			}
		} else {
			// There are no parents that we need to be concerned about,
			// so just check to see if we need to update this node
			// if onlyAncestors is true, this setting only applies to the ancestors
			if ((_inheritsFromFile != null) || !different) {
				if (!onlyAncestors) {
					setDifferentFromInheritedFlag(different, condValOptions);
				}
			}
		}
	}

	private boolean isDifferentFromInheritedFlag() {
		// 0x18 covers both difference bits, 8 and 16, so either variant makes the node different.
		if ((_elemflags & 0x18) != 0) {
			return true;
		} else {
			return false;
		}
	}

	private boolean isDifferentFromInheritedFlag(int condValOptions) {
		int flag = 0;
		if ((condValOptions & COND_VAL_NESTED) != 0) {
			flag = FLAG_DIFFERENT_FROM_INHERITED_AT_INHERITS_FROM;

		} else {
			flag = FLAG_DIFFERENT_FROM_INHERITED;
		}
		if ((_elemflags & flag) != 0) {
			return true;
		} else {
			return false;
		}
	}

	private void setDifferentFromInheritedFlag(boolean different, int condValOptions) {
		int flag = 0;
		if ((condValOptions & COND_VAL_NESTED) != 0) {
			flag = FLAG_DIFFERENT_FROM_INHERITED_AT_INHERITS_FROM;

		} else {
			flag = FLAG_DIFFERENT_FROM_INHERITED;
		}

		if (different) {
			_elemflags |= flag;
		} else {
			_elemflags &= ~flag;
		}
	}

	/**
	 * Update the number of differences that this node has below it.
	 * @param number the change in the count of differences
	 */
	protected void updateDiffCount(int number) {

		_differentFromInheritedCount += number;

		if (_log.isDebugEnabled()) {
			_log.debug("updateDiffCount: " + this + " delta: " + number + " count: "
					+ _differentFromInheritedCount);
		}

		// The count is clamped at zero, but the raw delta is still passed up unchanged, so every
		// enclosing inheriting ancestor gets the same +1 or -1.
		if (_differentFromInheritedCount < 0) {
			_differentFromInheritedCount = 0;
		}

		ElemNode parentInherits = getEnclosingInheritsAtParent(false);
		if (parentInherits != null) {
			parentInherits.updateDiffCount(number);
		}
	}

	public int getDifferentFromInheritedCount() {
		return _differentFromInheritedCount;
	}

	public void setDifferentFromInheritedCount(int count) {
		_differentFromInheritedCount = count;
	}

    protected ElemNode getEnclosingInheritsAtParent(boolean inThisOnly)
    {
        if (isRoot())
        {
            return null;
        }

        // Starting at the parent excludes this element's own inherits from.
        return ((ElemNode)getParentBaseNode()).getEnclosingInherits(inThisOnly);
    }

    protected ElemNode getEnclosingInherits(boolean inThisOnly)
    {
        // Walk up from this element to the nearest one that has an inherits from
        for (ElemNode lookElem = this; lookElem != null; lookElem = (ElemNode)lookElem.getParentBaseNode())
        {
            if (lookElem.hasInheritsFrom() && (!inThisOnly || lookElem.isInheritsInThisStruct()))
            {
                return lookElem;
            }
        }

        return null;
    }

    // This element (not its children) has no inherited element but is
    // inside an enclosing inherits from, so it is new in the child
    public boolean isNewInChild()
    {
        if (getInheritedElem() != null)
        {
            // Inherits from something
            return false;
        }

        // Any enclosing inherits counts here, not only one in this struct.
        if (getEnclosingInheritsAtParent(false) == null)
        {
            // Not in inheritance chain
            return false;
        }

        // Nothing inherited, and in the inheritance chain
        return true;
    }

    public boolean isModifiedInChild()
    {
        return isDifferentFromInheritedFlag();
    }

    public boolean isIgnoreInheritedAdditions()
    {
        if ((_elemflags & FLAG_IGNORE_INHERITED_ADDITIONS) != 0)
        {
            return true;
        }

        return false;
    }

    public void setIgnoreInheritedAdditions(boolean ignore)
    {
        if (ignore)
        {
            _elemflags |= FLAG_IGNORE_INHERITED_ADDITIONS;
        }
        else
        {
            _elemflags &= ~FLAG_IGNORE_INHERITED_ADDITIONS;
        }
    }

    public ElemNode getSavedOrigCopy()
    {
        return _savedOrigCopy;
    }

    public void setSavedOrigCopy(ElemNode copy)
    {
        _savedOrigCopy = copy;
    }

    public ElemNode getSavedOrigCopyAtInheritsFrom()
    {
        return _savedOrigCopyAtInheritsFrom;
    }

    public void setSavedOrigCopyAtInheritsFrom(ElemNode savedEnclosingOrigCopy)
    {
        _savedOrigCopyAtInheritsFrom = savedEnclosingOrigCopy;
    }

    public ElemNode getSavedDerivedCopy()
    {
        return _savedDerivedCopy;
    }

    public void setSavedDerivedCopy(ElemNode copy)
    {
        _savedDerivedCopy = copy;
    }

    public String getTextName(int i)
    {
        return TEXT_DESCRIPTIONS[i];
    }

    public String[] getText()
    {
        return _textArray;
    }

    public void setText(String[] textArray)
    {
        _textArray = textArray;
    }

    public String getText(int index)
    {
        // Without a text array every text item reads as null.
        if (_textArray == null)
        {
            return null;
        }
        return _textArray[index];
    }

    public void setText(int index, String value)
    {
        if (_textArray == null)
        {
            if (value == null)
            {
                return;
            }

            // Six slots cover text indices 0 to 5 used by the accessors below. A null value never
            // allocates the array.
            _textArray = new String[6];
        }

        _textArray[index] = value;
    }

    public String getLongDesc()
    {
        return getText(TEXT_LONG_DESC);
    }

    public void setLongDesc(String value)
    {
        setText(TEXT_LONG_DESC, value);
    }

    public String getPurpose()
    {
        return getText(TEXT_PURPOSE);
    }

    public void setPurpose(String value)
    {
        setText(TEXT_PURPOSE, value);
    }

    public String getSemantics()
    {
        return getText(TEXT_SEMANTICS);
    }

    public void setSemantics(String value)
    {
        setText(TEXT_SEMANTICS, value);
    }

    public String getComments()
    {
        return getText(TEXT_COMMENTS);
    }

    public void setComments(String value)
    {
        setText(TEXT_COMMENTS, value);
    }

    // User entered sample values
    public String getExampleValue()
    {
        return getText(TEXT_EXAMPLE);
    }

    public void setExampleValue(String value)
    {
        setText(TEXT_EXAMPLE, value);
    }

    public String getUserNotes()
    {
        return getText(TEXT_USER);
    }

    public void setUserNotes(String value)
    {
        setText(TEXT_USER, value);
    }

    public String getTemplateAnchor()
    {
        return _templateAnchor;
    }

    public void setTemplateAnchor(String argTemplateAnchor)
    {
        _templateAnchor = argTemplateAnchor;
    }

    @Override
    public void setGroupType(int argGroupType)
    {
        // Group type and data type exclude each other. An element with neither, and with elem type
        // 0, gets data type 2. For example, setGroupType(0) on a plain element with data type 0
        // leaves it with data type 2.
        super.setGroupType(argGroupType);

        // The rule is that you can only have groupType or dataType, not both.
        // Default the dataType if it hasn't yet been set
        if (_groupType != GROUP_NONE)
        {
            setDataType(0);
        }
        else
        {
            // If data type is none, then set a value
            if (getElemType() == ELEM_STANDARD &&
                getDataType() == 0)
            {
                setDataType(2);
            }
        }
    }

    /**
     * This sets the node as a special node that is used as the location for
     * attributes in a grouping.
     */
    public void setupAttributeHeader()
    {
        // isAttributes recognises the header only by all four of these values. Changing any of
        // them makes the header unrecognisable.
        this.setName(ELEM_ATTR_HEADER);
        setVisible(false);
        this.setDataType(0);
        this.setGroupType(GROUP_ALL);
    }

    /**
     * Returns true if the node is one that is used for attributes.
     */
    public static boolean isAttributes(RuntimeElemNode node)
    {
        if ((node.getName() != null && node.getName().equals(ELEM_ATTR_HEADER)) && !node.isVisible() &&
            node.getDataType() == 0 &&
            node.getGroupType() == GROUP_ALL)
        {
            return true;
        }
        return false;
    }

    /**
     * Returns true if the node is one that is used for values.
     */
    public static boolean isValue(RuntimeElemNode node)
    {
        if (node.getElemType() == ELEM_VALUE)
        {
            return true;
        }
        return false;
    }

    /**
     * Adds an attribute under the Attributes child of the struct, creating it if it
     * doesn't exist
     */
    public ElemNode addAttribute(String name, String defaultValue)
    {
        ElemNode attrHeader = (ElemNode)RuntimeElemHelper.getAttributeHeader(this);
        if (attrHeader == null)
        {
            // We need to add the Attribute node first
            attrHeader = (ElemNode)getBaseTypeNode().createBaseNode();
            attrHeader.setupAttributeHeader();
            attrHeader.setStructNode(getStructNode());
            // The header always goes first among the children, and attributes are appended after
            // the existing ones.
            insert(attrHeader, 0);
        }

        ElemNode attrNode = (ElemNode)getBaseTypeNode().createNode();
        attrNode.setName(name);
        attrNode.setElemType(ELEM_ATTRIBUTE);
        attrNode.setStructNode(getStructNode());

        if (defaultValue != null)
        {
            attrNode.setDefaultValue(defaultValue);
        }

        attrHeader.insert(attrNode, attrHeader.getChildCount());

        return attrNode;
    }

    @Override
    public void setElemType(int elemType)
    {
        super.setElemType(elemType);

        // _elemType is assigned here, before setDataType and setGroupType below run.
        _elemType = elemType;

        // Elem type 6 ends with data type 0 and group type 0. setGroupType(0) does not default the
        // data type again because the element type is not 0.
        if (_elemType == ELEM_ANY)
        {
            // This elem type has neither a data type nor a group type
            setDataType(0);
            setGroupType(GROUP_NONE);
        }
        else if (_elemType == ELEM_VALUE)
        {
            // Turn off the group type of the containing element
            ElemNode parent = (ElemNode)getParentBaseNode();
            if (parent != null)
            {
                parent.setGroupType(GROUP_NONE);
            }
        }
    }

    public void setElemGroupDataType(ElemNode otherElem)
    {
        setElemType(otherElem.getElemType());
        setGroupType(otherElem.getGroupType());
        setDataType(otherElem.getDataType());
    }

    @Override
    public boolean isRowElem()
    {
        // Identity comparison: only the exact row element instance matches.
        if (getStructNode().getRowElem() == this)
        {
            return true;
        }

        return false;
    }

    public ElemNode getInheritedElem()
    {
        return _inheritedElem;
    }

    public void setInheritedElem(ElemNode elem)
    {
        _inheritedElem = elem;
    }

    public ElemNode getInheritedElemAtInheritsFrom()
    {
        return _inheritedElemAtInheritsFrom;
    }

    public void setInheritedElemAtInheritsFrom(ElemNode elem)
    {
        _inheritedElemAtInheritsFrom = elem;
    }

    private void setIconType(int type)
    {
        _iconType = type;

        if (type != -1 && _log.isDebugEnabled())
        {
            _log.debug("setIconType: " + this + " type: " + _iconType);
        }
    }

    public int getIconType()
    {
        // -1 means the cached value must be recomputed.
        if (_iconType > ICON_NOT_CALCULATED)
        {
            return _iconType;
        }

        // No struct node, nothing to compute
        if (getStructNode() == null)
        {
            return logIconType(1);
        }

        // Start out assuming that the element has not been changed in
        // this child schema
        setIconType(ICON_NORMAL);

        // New in child takes precedence over modified in child. Result: 0 unchanged, 1 new, 2
        // modified.
        if (isNewInChild())
        {
            setIconType(ICON_NOT_IN_ORIG);
        }
        else if (isModifiedInChild())
        {
            setIconType(ICON_MODIFIED_FROM_ORIG);
        }

        return logIconType(5);
    }

    private int logIconType(int where)
    {
        if (_log.isDebugEnabled())
        {
            _log.debug("getIconType: " + this + " iconType: " + _iconType + " where: " + where);
        }
        return _iconType;
    }

    /**
     * Sets whether this element is excluded.
     */
    public void setExcluded(boolean excluded)
    {
        if (excluded)
        {
            _elemflags |= FLAG_EXCLUDED;
        }
        else
        {
            _elemflags &= ~FLAG_EXCLUDED;
        }
    }

    public boolean isExcluded()
    {
        if ((_elemflags & FLAG_EXCLUDED) != 0)
        {
            return true;
        }

        return false;
    }

    public void setOtherCompareJunk(String junk)
    {
        _otherCompareJunk = junk;
    }

    public String getOtherCompareJunk()
    {
        return _otherCompareJunk;
    }

    /**
     * Returns an iterator to look through the children
     */
    @Override
    public Iterator children()
    {
        // Validate before handing out children so that inherited children are expanded first. All
        // the child accessors below follow the same rule.
        conditionalValidate(null, 33);
        return super.children();
    }

    @Override
    public Object[] childrenArray()
    {
        conditionalValidate(null, 33);
        return super.childrenArray();
    }

    @Override
    public Object[] allChildrenArray()
    {
        conditionalValidate(null, 33);
        return super.allChildrenArray();
    }

    /**
     * Returns the iterator to retrieve all the children
     */
    @Override
    public Iterator allChildren()
    {
        conditionalValidate(null, 33);
        return super.allChildren();
    }

    @Override
    public int getChildCount()
    {
        conditionalValidate(null, 33);
        return super.getChildCount();
    }

    /**
     * Reads the count without triggering conditionalValidate.
     */
    protected int getChildCountSuper()
    {
        return super.getChildCount();
    }

    /**
     * Returns true (and sets the read-only flag) if the children can be read
     * directly from the inherited element instead of being expanded here.
     */
    private boolean canUseReadOnly()
    {
        // Clear the read-only bit before any test, so an early false return never leaves a stale
        // bit. getReadOnlyChildAt trusts a set bit and skips this check.
        _elemflags &= ~FLAG_CAN_USE_READ_ONLY;
        if (super.getChildCount() != 0)
        {
            // This element has its own children
            return false;
        }

        if (isDifferentFromInherited())
        {
            return false;
        }

        if (!hasInheritsFrom() || getInheritsFrom().getRootElem() == null ||
            _recursiveInheritElem != null)
        {
            // Nothing usable to read from
            return false;
        }

        _elemflags |= FLAG_CAN_USE_READ_ONLY;
        return true;
    }

    @Override
    public int getReadOnlyChildCount()
    {
        if (canUseReadOnly())
        {
            if (_inheritedElem != null)
            {
                return _inheritedElem.getReadOnlyChildCount();
            }

            // getInheritsFrom should never be null here
            return getInheritsFrom().getRootElem().getReadOnlyChildCount();
        }

        if (_inheritsFromFile != null)
        {
            // The miss is counted only for elements that have an inherits-from file.
            getTransformCounters()._elemReadOnlyMiss++;
        }

        // The allow window is closed in finally so that a throwing getChildCount cannot leave it
        // open. Every startCondValidateAllow must be matched by one endCondValidateAllow.
        try
        {
            startCondValidateAllow();
            // This may go over inheritance chain
            return getChildCount();
        }
        finally
        {
            endCondValidateAllow();
        }
    }

    /**
     * Returns the child at the index, reading it from the inherited element
     * when the read-only shortcut can be used.
     */
    @Override
    public BaseNode getReadOnlyChildAt(int index)
    {

        // A set 0x200 bit from an earlier canUseReadOnly call lets this skip the check. The bit is
        // only refreshed when canUseReadOnly runs again, so it reflects the state at that last
        // call.
        if ((_elemflags & FLAG_CAN_USE_READ_ONLY) == 0 && !canUseReadOnly())
        {
            if (_inheritsFromFile != null)
            {
                getTransformCounters()._elemReadOnlyMiss++;
            }

            ElemNode child = (ElemNode)getChildAt(index);

            // Expand the child if it inherits and cannot use the read-only shortcut
            if (child != null && child.hasInheritsFrom() &&
                (child.isNeedInheritInit() || !child.canUseReadOnly()))
            {
                child.conditionalValidate(null, 36);
            }

            return child;
        }

        if (_inheritedElem != null)
        {
            return _inheritedElem.getReadOnlyChildAt(index);
        }

        // getInheritsFrom should never be null here
        return getInheritsFrom().getRootElem().getReadOnlyChildAt(index);
    }

    @Override
    public int getAllChildCount()
    {
        conditionalValidate(null, 33);
        return super.getAllChildCount();
    }

    public void uiExpandSubclass(IBaseTree tree, int options)
    {
        if (getStructNode() == null)
        {
            return;
        }

        // Expansion is skipped when the struct shows only visible elements.
        if (!getStructNode().isShowOnlyVisibleElems())
        {
            ExecutionStatusInternal results = new ExecutionStatusImpl(getRuntime());
            conditionalValidate(results, 5);

            // Show any errors from the expansion if asked to
            if ((options & 1) != 0 &&
                results.getOverallSeverity() > 0)
            {
                results.setTitle(Messages.ElemNode_ErrorExpanding);
                ((RuntimeEditor)getEditor()).showResultsViewAsync(results);
            }
        }
    }

    protected void createdRecreatedCommon()
    {

        // With a struct already set, only the root has work to do, registering itself as the
        // struct's root element.
        if (_structNode != null)
        {
            // We already have one, so the root can now be set
            if (isRoot())
            {
                _structNode.setRootElem(this);
            }
            return;
        }

        ElemNode parentElem = (ElemNode)getParentBaseNode();
        if (parentElem != null)
        {
            _structNode = parentElem.getStructNode();
        }
        else
        {
            // A parentless element without a struct takes the editor's current main node as its
            // struct and becomes its root.
            if (getEditor() != null && getEditor().getCurrentMainNode() != null)
            {
                _structNode = (StructNode)getEditor().getCurrentMainNode();
                _structNode.setRootElem(this);
            }
        }
    }

    // This is called when we are pasted (as opposed to being created or
    // recreated)
    protected void createdPastedCommon()
    {
        // Unlike creation, a pasted element always takes its struct from its new parent or the
        // editor, replacing any struct it already had.
        ElemNode parentElem = (ElemNode)getParentBaseNode();
        if (parentElem != null)
        {
            _structNode = parentElem.getStructNode();
        }
        else
        {
            if (getEditor() != null && getEditor().getCurrentMainNode() != null)
            {
                _structNode = (StructNode)getEditor().getCurrentMainNode();
                _structNode.setRootElem(this);
            }
        }
    }

    @Override
    public void created(TreeActionCommon cAction)
    {
        super.created(cAction);

        createdRecreatedCommon();

        ElemNode parentElem = (ElemNode)getParentBaseNode();
        if (parentElem != null)
        {
            updateParentGroupAndDataType(parentElem, this);
        }
    }

    public void updateParentGroupAndDataType(int transferAction, BaseNode childNode)
    {
        // Transfers with bit 0x40 leave the parent's group type alone.
        if ((transferAction & 0x40) != 0)
        {
            return;
        }

        boolean doit = true;
        // When the given child is not an element, the first non-null child of this element is used
        // instead. With no children nothing changes.
        if (!(childNode instanceof ElemNode))
        {
            // Use the first child of this element instead
            if (getChildren().length > 0)
            {
                for (Object child : getChildren())
                {
                    childNode = (BaseNode)child;
                    if (childNode != null)
                    {
                        break;
                    }
                }
            }
            else
            {
                doit = false;
            }
        }

        if (doit)
        {
            updateParentGroupAndDataType(this, (ElemNode)childNode);
        }
    }

    public static void updateParentGroupAndDataType(ElemNode parentElem, ElemNode child)
    {
        // Don't count the attributes header
        if (parentElem.getGroupType() == GROUP_NONE &&
            (child.getName() == null ||
             !child.getLocalName().equals(ELEM_ATTR_HEADER)) &&
            ((child.getElemType() == ELEM_STANDARD &&
              child.getGroupType() == GROUP_NONE) || child.getGroupType() != GROUP_NONE))
        {
            parentElem.setGroupType(GROUP_SEQUENCE);
        }
    }

    @Override
    public void recreated()
    {
        super.recreated();
        createdRecreatedCommon();
    }

    public void pasted()
    {
        createdPastedCommon();
    }

    @Override
    public void beforeDelete(TreeActionCommon action)
    {
        // The root unregisters itself from its struct before deletion.
        if (isRoot())
        {
            getStructNode().setRootElem(null);
        }

        setDifferentFromInherited(true, 0, true);
        super.beforeDelete(action);
    }

    @Override
    public void beforeSave()
    {
        super.beforeSave();
    }

    @Override
    public void doProperties(IBaseTree tree, PropertyResultListener prl, TreeActionComposite cAction)
    {
        getEditor().showPropertySheetReadOnly(this);
    }

    /**
     * Allow copies/moves of this type of node in specific cases
     */
    public BaseNode getStartMoveCopyNode(BaseNode parent)
    {
        if (parent instanceof MapElemNode)
        {
            // Use the elem node the map elem has for this name
            MapElemNode mapElemNode = (MapElemNode)parent;
            // Dragging from a map element uses the element the map element holds under this name,
            // not this node.
            BaseNode replaceNode = mapElemNode.getElemNodeToUse(getName());
            if (replaceNode == null)
            {
                // This should REALLY never happen
                Util.impossible("Replace node not found for:  " + parent + " on: " + this);
            }

            return replaceNode;
        }

        return this;
    }

    /**
     * Change the move/copy based on the location type where we are dropping it
     */
    public int getPreferredTransferAction(IBaseTree tree, int transferAction, BaseNode targetNode)
    {

        // With transfer bit 1, any tree other than type 2 gets action 2.
        if ((transferAction & 1) != 0 &&
            (tree.getType() != RuntimeEditor.TREE_TYPE_ELEM))
        {
            return 2;
        }

        return transferAction;
    }

    @Override
    public BaseTypeNode getElemRefType()
    {
        return findType(NodeTypeNumbers.EXPR_ELEM_REF);
    }

    /*
     * Refuse paste into a map elem tree
     */
    @Override
    public void allowsPaste(IBaseTree tree, BaseNodeImpl pasteCandidate, int transferAction)
    throws PasteException
    {
        if (MapElemNode.isMapElemTree(tree))
        {
            throw new PasteException(Messages.ElemNode_8);
        }
        super.allowsPaste(tree, pasteCandidate, transferAction);
    }

    @Override
    protected void beforeProcessCopyFrom()
    {
        // Opens the same allow window that afterProcessCopyFrom closes. The two must stay paired.
        startCondValidateAllow();
    }

    @Override
    protected void afterProcessCopyFrom()
    {
        endCondValidateAllow();
    }

    /**
     * Paste subclass
     */
    @Override
    protected void doPasteSubclass(final IBaseTree tree, final BaseNodeImpl sourceNode,
                                   final int transferAction, final int position,
                                   final String newName, final TreeActionComposite outerCAction)
    throws PasteException
    {
        if (sourceNode instanceof FuncNode && tree.getType() == RuntimeEditor.TREE_TYPE_EXPR)
        {
            ((FuncTypeNode)findType(NodeTypeNumbers.FUNC)).doPasteFuncOnEnclosing(this,
                                                                 tree,
                                                                 (FuncNode)sourceNode,
                                                                 outerCAction,
                                                                 tree.getNumber());
            return;
        }

        if (sourceNode instanceof ExprNode)
        {
            // The expression stuff is handled differently
            super.doPasteSubclass(tree,
                                  sourceNode,
                                  transferAction,
                                  position,
                                  newName,
                                  outerCAction);
            return;
        }

        if (sourceNode instanceof ElemNode)
        {

            ElemNode sourceElem = (ElemNode)sourceNode;

            // A value element pasted with the 0x100 transfer bit becomes an element reference
            // under expression slot 6. This only happens while that slot is empty.
            if (sourceElem.getElemType() == ELEM_VALUE &&
                (transferAction & 0x100) != 0 &&
                getExpr(VALUE_EXPR) == null)
            {
                pasteAsElemRef(sourceElem,
                               tree,
                               6,
                               -1,
                               transferAction,
                               null,
                               outerCAction);
                return;
            }

            // Capture the parent and listener before the paste, because a move can delete the
            // source node. Afterwards its parent is no longer reachable.
            final BaseNode sourceParent = sourceNode.getParentBaseNode();
            final IDeltaListener listener = sourceNode.getListener();

            try
            {
                getRuntime().showWaitCursorWhile(
                                                 new Runnable()
                                                 {
                                                     @Override
                                                     public void run()
                                                     {
                                                         ElemNode.super
                                                         .doPasteSubclass(tree,
                                                                          sourceNode,
                                                                          transferAction,
                                                                          position,
                                                                          newName,
                                                                          outerCAction);
                                                     }
                                                 },
                                                 2);
            }
            finally
            {
                // These steps run in finally, so the refresh and listener cleanup also happen when
                // the paste throws PasteException.
                fireRefresh();

                // Remove a deleted source node from its listener
                if (sourceNode.isDeleted())
                {
                    listener.remove(sourceParent, sourceNode);
                }

                if (!getRuntime().isSuppressGuiUpdate() && getEditor() != null)
                {
                    // Refresh the editor only when it is showing this element's main node.
                    BaseMainNode editorMainNode =
                        ((RuntimeEditor)getEditor()).getCurrentMainNode();
                    if (editorMainNode == getMainNode())
                    {
                        ((RuntimeEditor)getEditor()).refreshCurrentMainNode();
                    }
                }
            }

            return;
        }

        throw new PasteException(NLS.bind(Messages.ElemNode_NodeColoncannotBePastedHere,
                                          sourceNode));
    }

    @Override
    public void doAction(TreeAction action)
    {
        int actionEnum = action.getAction();
        switch (actionEnum)
        {
        case TreeAction.DELETE:

            // Remember the parent's flag and have the parent ignore inherited
            // additions while a value with an inherited element is involved
            if (getElemType() == ELEM_VALUE &&
                getInheritedElem() != null)
            {
                TransformTreeAction tAction = (TransformTreeAction)action;
                ElemNode elemParent = (ElemNode)getParentBaseNode();
                if (elemParent != null)
                {
                    // Store the parent's current flag in the action before forcing it on.
                    // undoAction restores it from there.
                    tAction.setParentIgnoreInheritedAdditions(elemParent.isIgnoreInheritedAdditions());
                    elemParent.setIgnoreInheritedAdditions(true);
                }
            }
            super.doAction(action);
            break;

        // This action cannot be done forward; undo removes the inheritance instead.
        case TransformTreeActions.DROP_STRUCT:
            action.die();
            break;

        default:
            super.doAction(action);
        }
    }

    @Override
    public void undoAction(TreeAction action)
    {
        int actionEnum = action.getAction();
        switch (actionEnum)
        {
        case TreeAction.DELETE:
            // Restore the parent's previous flag
            if (getElemType() == ELEM_VALUE &&
                getInheritedElem() != null)
            {
                TransformTreeAction tAction = (TransformTreeAction)action;
                ElemNode elemParent = (ElemNode)getParentBaseNode();
                if (elemParent != null)
                {
                    elemParent.setIgnoreInheritedAdditions(tAction.isParentIgnoreInheritedAdditions());
                }
            }
            super.undoAction(action);
            break;
        case TransformTreeActions.DROP_STRUCT:
        {
            // Drop the inheritance and the children
            setInheritsFromWithStatus(null);
            setInheritedElemAtInheritsFrom(null);
            int len = getChildCount();
            for (int i = 0; i < len; i++)
            {
                ((ElemNode)getChildAt(i)).setInheritedElem(null);
            }

            nodeDeleteAllChildren(action);
            modified(0);

            break;
        }
        default:
            super.undoAction(action);
        }
    }

    public void emitBooleanValues()
    {
        ElemNode valueElem;
        valueElem = (ElemNode)getBaseTypeNode().createNode();
        valueElem.setStructNode(getStructNode());
        valueElem.setElemType(ELEM_VALUE);
        valueElem.setName("true");
        this.insert(valueElem, this.getChildCount());

        valueElem = (ElemNode)getBaseTypeNode().createNode();
        valueElem.setStructNode(getStructNode());
        valueElem.setElemType(ELEM_VALUE);
        valueElem.setName("false");
        this.insert(valueElem, this.getChildCount());
    }

    /**
     * Resets the cached icon type and validates again after a modification.
     */
    @Override
    protected void modifiedSubclass(int options)
    {
        super.modifiedSubclass(options);

        if (_testLogModified && (options & 4) == 0)
        {
            System.out.println("Elem.modifiedSubclass: " + Util.thisId(this));
        }

        // With option bit 8 the cached icon is kept and no validation or cell refresh happens.
        if ((options & 8) != 0)
        {
            return;
        }

        // Drop the cached icon so the next getIconType recomputes it.
        setIconType(ICON_NOT_CALCULATED);

        // Validate when bit 2 forces it, or when modifications are not ignored and bit 1 is clear.
        if ((options & 2) != 0 ||
            (!isModificationIgnore() && (options & 1) == 0))
        {
            conditionalValidateAfterModified(options);
        }

        treeCellModified();
    }

  public void doValidate(int options, BaseExecutionStatus resultsStatus)
  {
    if (_log.isDebugEnabled())
      _log.debug("doValidate: " + this + " externally requested validation");
    
    // Make sure whatever we need to inherit is there
    // DO_CHILDREN | ALLOW
    int condValOptions = 5;
    
    // The caller's 0x10 here maps to NO_GUI_REFRESH (8), not to conditionalValidate's NO_SAVE.
    if ((options & 0x10) != 0)
      condValOptions |= 8; // NO_GUI_REFRESH
      
    conditionalValidate((ExecutionStatusInternal)resultsStatus, condValOptions);
  }

  public void validateNoChildren(BaseExecutionStatus resultsStatus)
  {
    if (_log.isDebugEnabled())
      _log.debug("doValidateNoChildren: " + this + " externally requested validation");
    // ALLOW
    conditionalValidate((ExecutionStatusInternal)resultsStatus, 4);
  }

  /**
   * Validate with no GUI feedback.
   */
  public void validateForImport()
  {
    if (_log.isDebugEnabled())
      _log.debug("doValidateForImport: " + this + " externally requested validation (no save)");
    // DO_CHILDREN | EXPLICIT | ALLOW | NO_SAVE
    conditionalValidate(null, 23);
  }

  /**
   * Start a group of validation operations. Unless VAL_GROUP_PARENTS_ONLY is
   * set, implicit validations are skipped until the group ends.
   * 
   * @see #endValidateGroup()
   */
  public static void startValidateGroup(int options)
  {
    ValidationContext valContext = new ValidationContext();
    // Groups do not nest. This replaces any existing context, and ending any group clears it for
    // the thread.
    _threadContext.get().setValContext(valContext);
    
    if ((options & VAL_GROUP_PARENTS_ONLY) == 0)
    {
      valContext._inConditionalValidate = true;
    }
  }

  public static void endValidateGroup()
  {
    _threadContext.get().setValContext(null);
  }

  /**
   * Validate a collection of elements, and pay attention to the progress
   * monitor operation cancelled requests. Returns false if cancelled without
   * finishing the operation. Valid only for use during import operations.
   */
  public static boolean validateForImport(Collection<ElemNode> elemsToValidate,
      IProgressMonitor pm)
  {
    // The group suppresses implicit validations while the collection is processed. Each element
    // passes EXPLICIT, so it still runs.
    startValidateGroup(0);
    try
    {
      int size = elemsToValidate.size();
      Iterator it = elemsToValidate.iterator();
      for(int i = 0; it.hasNext(); i++)
      {
        // Check for a cancel operation here and break out of
        // the loop if necessary

        if (pm.isCanceled())
        {
          return false;
        }

        ElemNode elemNode = (ElemNode)it.next();

        // Display our progress
        pm.subTask(NLS.bind(Messages.ElemNode_ValidatingInheritance,
            new String[] {
                Integer.toString(i + 1),
                Integer.toString(size),
                elemNode.toString() }));

        elemNode.validateForImport();
      }
      return true;
    }
    finally
    {
      // Running in finally clears the context on cancel or exception too. Otherwise later implicit
      // validations on this thread would be skipped.
      endValidateGroup();
    }
  }

  /**
   * Invalidates the last validation of this node and its parents, up to the
   * closest one that inherits within this struct. This ensures that the next
   * time conditionalValidate is called, that we actually do validate.
   */
  public void invalidateLastSIValidated()
  {
    ElemNode parentElem = this;
    while (parentElem != null)
    {
      if (_log.isDebugEnabled())
        _log.debug("invalidateLastSIValidated: " + parentElem);

      // If it is -1 then all parents have been invalidated too
      if (parentElem._inheritsFromIncarnation == -1)
        break;

      // always mark that it /may/ be different
      if (parentElem != this || parentElem.isInheritsFromSomething())
      {
        parentElem.setMaybeDifferentFromInherited(true);
        _log.debug("invalidateLastSIValidated: setting MAYBEDIFF");
      }

      // Only nodes with an inheritsFrom file lose their cached incarnation. The walk stops after
      // the nearest one that inherits in this struct.
      if (parentElem._inheritsFromFile != null)
      {
        parentElem._inheritsFromIncarnation = -1;
        parentElem._inheritsFromTimestamp = 0;

        _log.debug("invalidateLastSIValidated: INVALIDATE");

        if (parentElem.isInheritsInThisStruct())
          break;
      }

      parentElem = (ElemNode)parentElem.getParentBaseNode();
    }
  }

  /**
   * Marks this node as validated, should be done only after a SI validation
   * has been successfully done
   * 
   */
  public void markAsSIValidated()
  {
    setInitiallyValidated(true);
    StructNode origStruct = getInheritsFrom();

    // Without an inherited struct only the flag is set, and the cached incarnation keeps its old
    // value.
    if (origStruct != null)
      setLastValidatedIncarnations(origStruct);
  }

  protected boolean isInitiallyValidated()
  {
    if ((_elemflags & FLAG_INITIALLY_VALIDATED) != 0)
      return true;
    else
      return false;
  }

  protected void setInitiallyValidated(boolean validated)
  {
    if (validated)
      _elemflags |= FLAG_INITIALLY_VALIDATED;
    else
      _elemflags &= ~FLAG_INITIALLY_VALIDATED;
  }

  private void setLastValidatedIncarnations(StructNode origStruct)
  {
    _inheritsFromIncarnation = origStruct.getIncarnation();
    _inheritsFromTimestamp = origStruct.getCreationTimestamp();

    if (_log.isDebugEnabled())
      _log.debug("setLastValidatedInc: " + _inheritsFromIncarnation);
  }

  private boolean isLastValidationStillGood(StructNode origStruct)
  {
    if (_log.isDebugEnabled())
      _log
          .debug("isLastValidatedStillGood: " + this + " ts(inc): "
              + _inheritsFromTimestamp + "(" + _inheritsFromIncarnation
              + ") " + "inherited: " + origStruct + " ts(inc): "
              + origStruct.getCreationTimestamp() + "("
              + origStruct.getIncarnation() + ")");

    if (!isInitiallyValidated())
    {
      _log.debug("FALSE - not initially validated");
      getTransformCounters()._elemValidationGoodFailure++;
      return false;
    }

    // The last validation is good only if the inherited struct has
    // the same timestamp and incarnation as when we validated
    if (_inheritsFromTimestamp == origStruct.getCreationTimestamp()
        && _inheritsFromIncarnation == origStruct.getIncarnation())
    {
      _log.debug("TRUE");
      getTransformCounters()._elemValidationGoodSuccess++;
      return true;
    }

    _log.debug("FALSE: timestamp/inc mismatch");
    getTransformCounters()._elemValidationGoodFailure++;
    return false;
  }

  /**
   * Called by a struct we inherit from.
   */
  public void referencedNodeModified(IFile file)
  {
    // -1 marks the node as not validated, so the next last-validation check sees a mismatch.
    _inheritsFromIncarnation = -1;
  }

  // Describes a struct that is being validated
  private static class ValidatingElem
  {
    ValidatingElem(StructNode structNode)
    {
      _validatingStructNode = structNode;
      _saved = structNode.isSaved();
      _currentlyValidating = true;
    }

    // The struct that is being validated
    StructNode _validatingStructNode;
    // Whether that struct was saved when validation started
    boolean _saved;
    TransformCompareTreesContext _context;
    boolean _currentlyValidating;

    public String toString()
    {
      return _validatingStructNode.toString() + " saved: " + _saved;
    }
  }

  protected String getOrigNamePathToAncestor(BaseNode ancNode)
  {
    TreePath treePath = getTreePathToAncestor(ancNode, null);

    // If no elems in between, the path is empty
    if (treePath == null || treePath.getPathCount() == 0)
      return "";

    StringBuffer path = new StringBuffer();
    int len = treePath.getPathCount();
    for (int i = 0; i < len; i++)
    {
      ElemNode node = (ElemNode)treePath.getPathComponent(i);
      String nodeName = node.getName();

      // If there is a saved derived copy, use its name
      if (node.getSavedDerivedCopy() != null)
        nodeName = node.getSavedDerivedCopy().getName();

      // Nodes without a name contribute neither a segment nor an index.
      if (nodeName != null)
      {
        path.append("/");
        path.append(nodeName);
        node.appendNodeIndex(path, '[', ']');
      }
    }

    return path.toString();
  }

  protected void doValidateExprTrees(ValidateExprTreesContext context)
  {
    getTransformCounters()._elemExprValidation++;
    
    super.doValidateExprTrees(context);

    // A root has no parent elem, so the parent group checks are skipped.
    if (!isRoot())
    {
      ElemNode parentElem = (ElemNode)getParentBaseNode();

      // Check that the node type fits the group type of the parent
      if (parentElem.getGroupType() == GROUP_NONE
          && getElemType() == ELEM_STANDARD
          && getGroupType() == GROUP_NONE)
      {
        StatusItemImpl error = context._results.addItem(4, 215);

        error.addNode(this);
      }

      if (parentElem.getGroupType() != GROUP_NONE
          && getElemType() == ELEM_VALUE)
      {
        StatusItemImpl error = context._results.addItem(4, 225);

        error.addNode(this);
      }
    }

    // A group must not have a data type
    if (getGroupType() != GROUP_NONE 
        && getDataType() != 0)
    {
      StatusItemImpl error = context._results.addItem(4, 224);
      error.addNode(this);
    }

    // Derived element nodes get at least the expression counts
    // of the root they inherit from
    if (hasInheritsFrom())
    {
      ElemNode inheritedRoot = getInheritsFrom().getRootElem();
      
      // The inherited struct may have no root
      if (inheritedRoot == null || inheritedRoot == null)
        return;
      
      int len = inheritedRoot.getExprCount();
      for (int i = 0; i < len; i++)
      {
        // Counts are only raised, never lowered. If the inherited root has 3 at i and this node
        // has 1, the delta of 2 raises it to 3.
        int delta = inheritedRoot.getExprCount(i) - getExprCount(i);
        if (delta > 0)
          incrementExprCount(i, delta);
      }
    }
  }

  protected void conditionalValidateAfterModified(int options)
  {
    // ALLOW | NO_GUI_REFRESH | MODIFIED
    int validateOptions = 76;

    // If we are inside an inherited structure, re-validate
    // from the enclosing inherits
    ElemNode enclosingInherits = getEnclosingInherits(false);
    if (enclosingInherits != null)
    {
      // Invalidate first so the cached incarnations of this node and its ancestors cannot make the
      // following validation, or later ones, be skipped.
      invalidateLastSIValidated();
      if (enclosingInherits != this)
        enclosingInherits.conditionalValidate(null, COND_VAL_DO_CHILDREN | validateOptions);
      else
        conditionalValidate(null, validateOptions);

      // Mark a new elem in the child as different from inherited
      if ((options & 2) != 0 && isNewInChild())
      {
        setDifferentFromInherited(true, COND_VAL_NESTED);
      }
    }
  }

  private String condValOptionsToString(int options)
  {
    String output = "";
    if ((options & COND_VAL_DO_CHILDREN) != 0)
      output += " DO_CHILDREN";
    if ((options & COND_VAL_EXPLICIT) != 0)
      output += " EXPLICIT";
    if ((options & COND_VAL_ALLOW) != 0)
      output += " ALLOW";
    if ((options & 8) != 0)
      output += " NO_GUI_REFRESH";
    if ((options & 0x10) != 0)
      output += " NO_SAVE";
    if ((options & COND_VAL_MODIFIED) != 0)
      output += " MODIFIED";
    if ((options & COND_VAL_NESTED) != 0)
      output += " NESTED";

    return output;
  }
  
  /**
   * Validates this node against the struct it inherits from, if needed.
   * 
   * @param results optional, if given, collects the status items describing
   *          the actions that were taken
   * @param options the conditional validation options
   */
  protected void conditionalValidate(
      ExecutionStatusInternal results, int options)
  {
    if (_inheritsFromFile == null)
      return;

    // Unless validation is allowed in general, only validate
    // when the ALLOW option is given
    if (!isCondValidateAllow()
        && (options & COND_VAL_ALLOW) == 0)
      return;

    if (isCondValidateIgnore())
    {
      if (_log.isDebugEnabled())
        _log.debug("conditionalValidate: skipping - " + this + ": ignored");
      return;
    }

    StructNode sn = getStructNode();
    if (sn == null || sn.isImporting())
    {
      if (_log.isDebugEnabled())
        _log
            .debug("conditionalValidate: skipping - " + this + ": struct not set");
      return;
    }

    StructNode origStruct = getInheritsFrom();
    if (origStruct == null)
      return;

    boolean showResults = false;

    if (origStruct.isInParsingState(8))
      origStruct.uiValidate(0, results);

    ValidationContext valContext = _threadContext.get().getValContext();

    // If we are in a validation group, we skip checking
    // if this is not an explicit validation
    if ((options & COND_VAL_EXPLICIT) == 0 && valContext != null)
    {
      if (valContext._inConditionalValidate)
      {
        _log.debug("conditionalValidation: skipping implicit validation");
        return;
      }
    }

    if (_log.isDebugEnabled())
    {
      _log.debug("conditionalValidate: " + this.toString().toUpperCase()
          + " inheritsFrom: "
          + _inheritsFromFile.getFullPath().toString().toUpperCase()
          + " options: " + condValOptionsToString(options));
      if (isInheritsInThisStruct())
        _log.debug("conditionalValidate: inherits in this struct");
    }

    // ----- PART ONE - SEE IF THIS ELEMENT REQUIRES VALIDATION
    // If this node needs inherit init or was modified, we always
    // validate, even if we have validated before
    boolean useLastValidationCheck =
        !isNeedInheritInit()
            && (options & COND_VAL_MODIFIED) == 0;

    ElemNode enclosingDirectlyInherited = this;
    if (!isRoot())
    {
      boolean foundNewElem = false;
      // Walk the ancestors looking for inheritance. An ancestor inheriting from the same resource
      // as this node means recursive inheritance, so validation is skipped. This does not apply
      // once an ancestor with no inherited elem has been seen, and that ancestor counts itself.
      // The walk stops at the first ancestor that inherits in this struct, which becomes the base
      // for nested validation.
      for (ElemNode lookElem = (ElemNode)getParentBaseNode(); lookElem != null; lookElem =
          (ElemNode)lookElem.getParentBaseNode())
      {
        if (lookElem.hasInheritsFrom())
        {
          // A parent with no inherited elem is new, which
          // excludes treating this as recursive inheritance
          if (lookElem.getInheritedElem() == null)
          {
            foundNewElem = true;
          }

          if (ResourceHelper.equals(
              lookElem.getInheritsFromFile(),
              origStruct.getResource())
              && !foundNewElem)
          {
            _log.debug("conditionalValidate: recursive inheritance - skipping");
            return;
          }

          if (lookElem.isInheritsInThisStruct())
          {
            enclosingDirectlyInherited = lookElem;
            break;
          }
        }
      }
    }

    StructNode pn =
        enclosingDirectlyInherited.getInheritsFrom();

    // If the inheritsFrom was deleted, leave it to the
    // underlying infrastructure
    if (pn.isDeleted())
      return;

    // When nested, validate only the portion of the inherited struct
    // that corresponds to this node
    ElemNode origRoot;
    String path = null;
    if (enclosingDirectlyInherited != this)
    {
      try
      {
        // Computing the path under condValidateIgnore keeps the name and copy lookups from
        // re-entering conditionalValidate, which returns early while ignoring.
        startCondValidateIgnore();
        path =
            getOrigNamePathToAncestor(enclosingDirectlyInherited);
        // The path is resolved from the inherited root, so it becomes the root name plus
        // "/name[index]" segments, e.g. "Root/a/b".
        path = pn.getRootElem().getName() + path;
      }
      finally
      {
        endCondValidateIgnore();
      }

      if (_log.isDebugEnabled())
      {
        _log
            .debug("conditionalValidate: validating a portion of nested struct at: "
                + path + " in inherited struct");
      }
      origRoot =
          (ElemNode)pn.getRootElem().findChildByPath(path, false);

      // If the portion is missing from the inherited struct, fall back to a full validation of
      // this node against its own inheritsFrom.
      if (origRoot == null)
      {
        // Not found in the inherited struct, treat it as a normal node
        // and do the entire validation
        pn = getInheritsFrom();
        origRoot = pn.getRootElem();
        enclosingDirectlyInherited = this;
      }
    }
    else
    {
      origRoot = pn.getRootElem();
    }

    if (_log.isDebugEnabled())
      _log.debug("conditionalValidate: _inheritsFromInc: "
          + _inheritsFromIncarnation + " origStruct Incarnation: "
          + pn.getIncarnation());

    boolean directValidationRequired = false;
    // Direct validation happens only when the node both sits under a nested inherits and inherits
    // in this struct itself. It then also runs against its own inheritsFrom root, with NESTED
    // added.
    if (enclosingDirectlyInherited != this && isInheritsInThisStruct())
    {
      directValidationRequired = true;
    }

    boolean normalValidationRequired = false;
    // A node that is its own enclosing inherits and does not inherit in this struct gets normal
    // validation only when _version is below 21. With direct validation also false, such a node
    // returns without validating.
    if (enclosingDirectlyInherited != this || isInheritsInThisStruct()
        || _version < 21)
      normalValidationRequired = true;

    // A still-good last validation can cancel only the normal validation, never the direct one.
    if (useLastValidationCheck)
    {
      _log.debug("conditionalValidate: checking (normal)");
      if (isLastValidationStillGood(pn))
      {

        _log
            .debug("conditionalValidate: skipping - alreadyValidated (normal)");
        normalValidationRequired = false;
      }
    }

    if (!directValidationRequired && !normalValidationRequired)
      return;

    // ----- PART TWO - CREATE VALIDATION CONTEXT
    boolean resetValContext = false;

    // Only the call that created the context removes it in the finally block, so an enclosing
    // group's context survives.
    if (valContext == null)
    {
      valContext = new ValidationContext();
      _threadContext.get().setValContext(valContext);
      resetValContext = true;
    }

    // Only the outermost call on this thread starts and ends deferred save mode and modification
    // ignore. Inside a validation group started without VAL_GROUP_PARENTS_ONLY, no call is outer.
    boolean outerValidation = !valContext._inConditionalValidate;

    valContext._inConditionalValidate = true;

    // If we were given a results object, use that for collecting messages
    // otherwise use or create one
    if (results == null)
    {
      results = valContext._es;

      if (results == null)
      {
        // See if the containing struct has an execution status,
        // if so, use it for our results
        results = getStructNode().getCurrentResults();
      }
    }

    if (results == null)
    {
      showResults =
          (options & 0x20) == 0;

      results = new ExecutionStatusImpl(getRuntime());
    }

    // The first status is kept in the context so nested validations add their items to it.
    if (valContext._es == null)
      valContext._es = results;

    // ----- PART THREE - VALIDATE
    try
    {
      if (outerValidation)
      {
        startModificationIgnore();
        getRuntime().startDeferredSaveMode(1);
      }

      if (directValidationRequired)
      {
        _log.debug("conditionalValidate: (direct validation on nested elem)");
        // This uses the full inherited root and passes no 0x200, so direct validation never
        // records incarnations.
        executeElemValidation(getInheritsFrom(),
            getInheritsFrom().getRootElem(),
            valContext,
            options | 0x80,
            results);
      }

      if (normalValidationRequired)
      {
        int callOptions = options;
        // Unless NO_SAVE is given, record the validated incarnation
        if ((options & 0x10) == 0)
        {
          // 0x200 makes executeElemValidation store the incarnation and timestamp. With NO_SAVE,
          // as in validateForImport, nothing is stored, and the next check validates again.
          callOptions |= 0x200;
        }

        _log.debug("conditionalValidate: (normal)");
        executeElemValidation(pn, origRoot, valContext, callOptions, results);
      }

    }
    finally
    {
      if (outerValidation)
      {
        try
        {
          startCondValidateIgnore();
          // Saving happens under condValidateIgnore so it cannot start another validation. A
          // failure here is treated as impossible.
          getRuntime().endDeferredSaveMode(new NullProgressMonitor());
        }
        catch (Exception ex)
        {
          Util.impossible(ex);
        }
        finally
        {
          endCondValidateIgnore();
          // Clearing the flag lets the next call on this thread act as an outer validation again.
          valContext._inConditionalValidate = false;
          // Only actually remove the top level
          if (resetValContext)
            _threadContext.get().setValContext(null);

          endModificationIgnore();
        }
      }

    }

    if (getEditor() != null
        && getEditor().getCurrentMainNode() == getStructNode())
    {
      // The refresh runs under condValidateIgnore so redrawing the tree does not trigger
      // validation.
      startCondValidateIgnore();
      getEditor().refreshCurrentMainNode();
      endCondValidateIgnore();
    }

    if (showResults && results.getOverallSeverity() > 0
        && getRuntime().hasGui())
    {
      startCondValidateIgnore();
      ((RuntimeEditor)getEditor()).showResultsView(results);
      endCondValidateIgnore();
    }

    return;
  }

  protected void executeElemValidation(
      final StructNode origStruct,
      final ElemNode origRoot,
      final ValidationContext valContext,
      final int options,
      final ExecutionStatusInternal results)
  {
    final TransformCompareTreesContext context =
        new TransformCompareTreesContext();

    origStruct.setupValidationContext(context);

    context._condValOptions = options;
    context._insertNewOptions = 4;

    getRuntime().showWaitCursorWhile(new Runnable() {
      public void run()
      {
        try
        {
          // Under NO_GUI_REFRESH (8), the refresh is queued until GUI updates are no longer
          // suppressed.
          if ((options & 8) != 0)
          {
            // Refresh the tree after GUI updates are no longer suppressed
            final AppEditor editor = getEditor();
            if (editor != null)
            {
              Runnable r = new Runnable()
              {
                public void run()
                {
                  fireRefresh();
                }
              };
              editor.addAfterSuppressGuiUpdateAction(r);
            }
          }

          getRuntime().lock();

          String traceString = null;
          
          if (_log.isDebugEnabled())
          {
            traceString = ElemNode.this 
              + " (" + getStructNode().getIdentifyingPath() 
              + ") inheritsFrom: " + origStruct.getIdentifyingPath() 
              + " parent origRoot: " + origRoot 
              + " isNeedInherit: " + isNeedInheritInit() 
              + " this inc: " + _inheritsFromIncarnation 
              + " parent inc: " + origStruct.getIncarnation();
        
            _log.debug("execElemValidate (DOING): " + traceString);
          }

          // Check if the origStruct is deleted in the context
          if (origStruct.isDeleted())
          {
            StatusItemImpl re =
                (StatusItemImpl)results.addItem(
                    4,
                    402,
                    null);
            re.addNode(ElemNode.this);
            re.setText(NLS.bind(Messages.ElemNode_DeletedStruct,
                origStruct));
            return;
          }

          if (_testValidationList != null)
            _testValidationList.add(ElemNode.this);

          getTransformCounters()._elemValidation++;

          context._userData = 131072;
          context._derivedUseAll = true;

          context._structNode = getStructNode();
          context._results = results;

          // This is so we can do the fixup from nested inheritance
          // after the entire tree has been copied
          context._exprFixupInfoList =
              new ArrayList<>();

          context.compareSubTree(origRoot, ElemNode.this);

          fixupExprsWithStructInherit(context,
              ElemNode.this);

          // don't set unless we've done children
          if ((context._condValOptions & COND_VAL_DO_CHILDREN) != 0)
          {
            setNeedInheritInit(false);

            if ((options & 0x200) != 0)
            {
              setLastValidatedIncarnations(origStruct);
            }

            setInitiallyValidated(true);
          }

          if (_log.isDebugEnabled())
            _log.debug("execElemValidate (DONE): " + traceString);
        }
        catch (ImpossibleException ex)
        {
          throw ex;
        }
        catch (Exception ex)
        {
          StatusItemImpl re =
              (StatusItemImpl)results.addItem(64,
                  413,
                  ex);
          re.addNode(ElemNode.this);
          return;
        }
        finally
        {
          getRuntime().unlock();
        }
      }
    }, 3);
  }

  // Fixup context that also carries the root of the child struct
  public static class FixupContext extends ExprHolderNodeImpl.FixupContext
  {
    public ElemNode _childStructRoot;
  }

  private static class ValidationContext
  {
    public ExecutionStatusInternal _es;

    // Elems that have already been validated
    public Set _validatedElems = new HashSet<>();

    /**
     * Maps an importer's elem to the struct whose resource becomes that elem's inheritsFromFile.
     * origMakeDerived uses it only when the elem has no inheritsFromFile yet.
     */
    public Map<ElemNode, StructNode> _importerElemsToHookUp;

    public boolean _inConditionalValidate;

    ValidationContext()
    {
    }
  }

  protected void fixupExprsWithStructInherit(TransformCompareTreesContext context,
    ElemNode childStructRoot)
  {
    try {
      List<ExprHolderNodeImpl.ExprFixupInfo> efList = context._exprFixupInfoList;
      if (efList.size() == 0) {
        return;
      }

      FixupContext fc = new FixupContext();
      fc._results = (ExecutionStatusImpl) context._results;

      ElemNode lookChildStructRoot = childStructRoot;
      ElemNode inheritedElem = childStructRoot.getInheritedElem();
      if (inheritedElem == null) {
        inheritedElem = childStructRoot.getInheritedElemAtInheritsFrom();
      }

      if (inheritedElem != null) {
        StructNode parentStruct = inheritedElem.getStructNode();
        if (parentStruct.isDeleted()) {
          return;
        }

        // Walk up to the elem that inherits from the parent struct
        while (!parentStruct.getResource().equals(lookChildStructRoot.getInheritsFromFile())) {
          lookChildStructRoot = (ElemNode)lookChildStructRoot.getParentBaseNode();
          if (lookChildStructRoot == null) {
            return;
          }
        }
      }

      fc._childStructRoot = lookChildStructRoot;
      for (ExprHolderNodeImpl.ExprFixupInfo ef : efList) {
        ExprNode exprNode = ef._exprHolder.getExpr(ef._exprIndex);
        if (exprNode != null) {
          exprNode.fixupExprTree(fc);
        }
      }
    }
    catch (Throwable ex) {
      // Any failure during fixup is passed to Util.impossible rather than to the caller.
      Util.impossible(ex);
    }
  }

  @Override
  public boolean checkDepth(CompareTreesContext context,
    int currentDepth,
    int maxDepth)
  {

    if ((context._userData & ValidateTypes.VAL_MAP_STRUCT) != 0) {
      ElemNode parent = (ElemNode)getParentBaseNode();

      // The root elem is always expanded.
      if (parent == null) {
        return true;
      }

      // Keep all attrs and headers expanded
      if (RuntimeElemHelper.isAttributeOrHeader(this)
        || RuntimeElemHelper.isAttributeOrHeader(parent)) {
        return true;
      }

      RepRuntime repRuntime = getEffectiveRep();

      // If there are mandatory children and we are expandMandatory, always go on
      if (parent.getOccurMinTimes() > 0
        && (repRuntime == null || repRuntime.isExpandMandatoryElems())) {
        return true;
      }
    }

    return super.checkDepth(context, currentDepth, maxDepth);
  }

  public BaseNode checkOrigBeforeOpen(CompareTreesContext context,
    BaseNode derivedNode)
  {

    if ((context._userData & ValidateTypes.VAL_MAP_STRUCT) != 0) {
      TransformCompareTreesContext tcontext = (TransformCompareTreesContext)context;
      MapElemNode mapElem = (MapElemNode)derivedNode;

      if (_log.isDebugEnabled()) {
        _log.debug("checkOrigBeforeOpen: " + this + " derived: " + mapElem);
      }

      int childCount;
      if (context._origUseReadOnly) {
        childCount = getReadOnlyChildCount();
      }
      else {
        childCount = getChildCount();
      }

      // A group of type 0 whose first child is of elem type 5
      // is not opened
      if (getGroupType() == GROUP_NONE
        && childCount > 0) {
        ElemNode firstChild;
        if (context._origUseReadOnly) {
          firstChild = (ElemNode)getReadOnlyChildAt(0);
        }
        else {
          firstChild = (ElemNode)getChildAt(0);
        }
        if (firstChild.getElemType() == ELEM_VALUE) {
          IBaseTree tree = mapElem.getTree();
          if (tree != null
            && (tcontext._uiValidateOptions & 0x20) == 0) {
            tree.refresh(mapElem);
          }
          mapElem.setStructElemExistsOnlyChildren(false, tcontext);
          return null;
        }
      }

      // The _useChildrenOf node is opened in place of this one only when the map elem already has
      // children. Otherwise nothing is opened.
      if (_useChildrenOf != null) {
        if (mapElem.getChildCount() > 0) {
          _log.debug("checkOrigBeforeOpen: using _useChildrenOf");
          return _useChildrenOf;
        }
        else {
          return null;
        }
      }

      // If the map element is in an expanded recursion,
      // use its recursive expand elem
      if (mapElem.isRecursiveExpanded()) {
        return mapElem.getRecursiveExpandElemInRecursiveExpanded();
      }

      // Whether to validate if orig is different from derived
      if (!canValidateMapElem(tcontext, mapElem)) {
        return null;
      }
    }
    else if ((context._userData & ValidateTypes.VAL_STRUCT) != 0) {
      ElemNode derivedElem = (ElemNode)derivedNode;

      // If we are recursively expanded, don't expand this elem
      if (derivedElem._recursiveInheritElem != null) {
        return null;
      }

    }

    return this;
  }

  /**
   * Marks the map elem as shown in search once its subtree is finished.
   */
  public void subTreeFinished(
    CompareTreesContext context,
    BaseNode derivedNode,
    int depth,
    boolean allAdded,
    boolean newNode)
  {

    TransformCompareTreesContext tcontext = (TransformCompareTreesContext)context;

    if ((context._userData & ValidateTypes.VAL_MAP_STRUCT) != 0) {
      int maxDepth = ((TransformCompareTreesContext)context)._maxDepth;
      // A maxDepth of -1 never stops here. At exactly maxDepth the subtree was cut off, so it is
      // not marked.
      if (maxDepth != -1 && depth == maxDepth) {
        return;
      }

      MapElemNode mapElem = (MapElemNode)derivedNode;
      if (_log.isDebugEnabled()) {
        _log.debug("subTreeFinished: " + mapElem + " marking SHOW_VALIDATED");
      }

      if (canValidateMapElem(tcontext, mapElem)
        && (tcontext._mapStructValOptions & MapNode.VALIDATE_EXPAND_RECURSIVE) == 0) {

        if (allAdded
          && (tcontext._uiValidateOptions & MapNode.VALIDATE_MISSING_STRUCT_ELEM_ADD) != 0) {
          mapElem.setShownInSearch(true);
        }
      }
    }
    else if ((context._userData & ValidateTypes.VAL_MERGE) != 0) {
      MergeDelegate.subTreeFinished(tcontext, this, derivedNode, depth);
    }
  }

  public BaseNode origMakeDerived(BaseNode derivedParent,
    CompareTreesContext context)
  {

    TransformCompareTreesContext tcontext = (TransformCompareTreesContext)context;

    if (_log.isDebugEnabled()) {
      _log.debug("origMakeDerived: " + this);
    }

    if ((context._userData & ValidateTypes.VAL_MAP_STRUCT) != 0) {
      MapElemNode newNode = (MapElemNode) findType(NodeTypeNumbers.MAP_ELEM).createNode();

      getTransformCounters()._mapElemCreation++;

      boolean structExists = false;
      if ((context._userData & 1) != 0) {
        structExists = true;
      }

      newNode.setupFromElemNode(tcontext._mapNode, this,
        tcontext._results, structExists, false);

      if (_log.isDebugEnabled()) {
        _log.debug("origMakeDerived: created new node: " + newNode);
      }

      // If we are just adding them, mark them as used
      if ((tcontext._mapStructValOptions & MapNode.VALIDATE_MATERIALIZE_ALL_STRUCT_ELEMS) != 0) {
        newNode.setUsed(true);
      }

      MapElemNode node = (MapElemNode)derivedParent;
      return newNode;
    }
    else if ((context._userData & ValidateTypes.VAL_STRUCT) != 0) {

      ElemNode elemDerivedParent = (ElemNode)derivedParent;

      // This is set on this orig elem before cloneNode, not on the clone.
      if (getInheritsFromFile() == null) {
        ValidationContext valContext = _threadContext.get().getValContext();
        if (valContext != null
          && valContext._importerElemsToHookUp != null) {
          StructNode structNode = valContext._importerElemsToHookUp.get(this);
          if (structNode != null) {
            setInheritsFromFile(structNode.getResource());
          }
        }
      }

      ElemNode newNode = (ElemNode)cloneNode(1);

      if (_useChildrenOf != null) {
        newNode._useChildrenOf = fixUseChildrenOf(elemDerivedParent);
      }

      newNode.setStructNode(tcontext._structNode);

      // The recursive elem cannot be fixed up until the recursive parent
      // is built
      newNode.clearRecursiveInheritElem();

      newNode.setInheritsInThisStruct(false);

      // Initially it is not different
      newNode.setDifferentFromInheritedFlag(false, tcontext._condValOptions);
      newNode._differentFromInheritedCount = 0;

      // Clear this maybe, will get set correctly soon
      newNode.setMaybeDifferentFromInherited(false);

      // A namespace copy failure is recorded in the results and does not stop the clone from being
      // returned.
      try {
        newNode.copyNamespaceUriFrom(this);
      }
      catch (DesignException ex) {
        StatusItemImpl re = (StatusItemImpl)tcontext._results.addItem(
          4,
          412,
          ex);
        re.addNode(this);
      }

      // The inherited elem must be set before saveOrigCopy, because the saved copy is what later
      // decides same versus different.
      newNode.setInheritedElem(this);
      // Save the original copy, this gets used to
      // decide what is the same or different
      newNode.saveOrigCopy();

      return newNode;
    }
    else if ((context._userData & ValidateTypes.VAL_MERGE) != 0) {
      return MergeDelegate.origMakeDerived(this, derivedParent, tcontext);
    }
    // Returns null when none of the three mode bits is set.
    return null;
  }

  protected void validateParentStruct(TransformCompareTreesContext tcontext,
    ElemNode origElem)
  {

    // This prevents validating the same node multiple times
    ValidationContext valContext = _threadContext.get().getValContext();

    // It's already been validated
    if (valContext._validatedElems.contains(origElem)) {
      if (_log.isDebugEnabled()) {
        _log.debug("validateParentStruct: skipping already validated: "
          + origElem);
      }
      return;
    }
    // The elem is marked before it is validated, so a validation that reaches the same elem again
    // returns early rather than repeating the work.
    valContext._validatedElems.add(origElem);

    _log.debug("validateParentStruct - start validating parent");

    // Parent validation always adds option 2 and always drops 0x80, whatever the caller passed.
    int parentOptions = COND_VAL_EXPLICIT
      | tcontext._condValOptions;

    parentOptions = parentOptions & ~0x80;

    origElem.conditionalValidate(tcontext._results, parentOptions);
    _log.debug("validateParentStruct - end validating parent");
  }

  /**
   * Finds the "use children of" position in a derived: from the difference
   * between the path of this element and that of the "use children of"
   * element, travel up that many parent nodes from the derived parent.
   */
  public ElemNode fixUseChildrenOf(ElemNode derivedParent)
  {
    String usePath = _useChildrenOf.getIdentifyingPath();
    String thisPath = getIdentifyingPath();

    int usePathCount = PathUtils.getPathComponentCount(usePath);
    int thisPathCount = PathUtils.getPathComponentCount(thisPath);

    // How far up the derived parent hierarchy to find the proper
    // parent node
    int delta = (thisPathCount - usePathCount);

    ElemNode lookNode = derivedParent;
    while (lookNode != null) {
      delta--;
      if (delta == 0) {
        return lookNode;
      }
      lookNode = (ElemNode)lookNode.getParentBaseNode();
    }

    Util.impossible("Use children of not found in child structure: "
      + this
      + " parent: "
      + derivedParent
      + " usePath: "
      + usePath
      + " thisPath: "
      + thisPath);
    return null;
  }

  /**
   * Whether to validate the element based on the properties of the parent map
   * elem
   */
  protected boolean canValidateMapElem(
    TransformCompareTreesContext tcontext,
    MapElemNode parentMapElem)
  {
    if ((tcontext._mapStructValOptions & MapNode.VALIDATE_MATERIALIZE_ALL_STRUCT_ELEMS) != 0) {
      return true;
    }
    else {
      // Validation is skipped only when 0x100 is set without 0x200, the parent map elem has no
      // children, and nothing under it is used. Every other case validates.
      if ((tcontext._mapStructValOptions & MapNode.VALIDATE_ONLY_SHOWN) != 0) {
        if (parentMapElem.getChildCount() > 0) {
          // The parent has a child, so validate all the
          // children
          return true;
        }
        else if (!parentMapElem.isUsedOrAnyDescendentUsed()) {
          // No child and nothing used, skip the validation
          return false;
        }
      }
      else {
        return true;
      }
    }
    return true;

  }

  protected ElemNode findRecursiveInheritElem(StructNode structNode,
    RuntimeElemNode derivedElem)
  {

    // First check that the element (not just the structure) is
    // inherited
    if (_inheritsFromFile == null) {
      return null;
    }

    // The elem inherits from the root of the file of the struct
    if (ResourceHelper.equals(_inheritsFromFile, structNode.getResource())) {
      return structNode.getRootElem();
    }

    // We can say that this element is recursive, if it inherits from
    // a element which is recursive (not just a structure which is
    // recursive)
    StructNode inheritsFrom = getInheritsFrom();
    if (inheritsFrom == null) {
      return null;
    }

    ElemNode inheritsRoot = inheritsFrom.getRootElem();
    // Otherwise recursion propagates from the root of the struct it inherits from.
    if (inheritsRoot != null && inheritsRoot.getRecursiveInheritElem() != null) {
      return inheritsRoot.getRecursiveInheritElem();
    }

    return null;
  }

  /**
   * Finds the recursive inherit elem for this derived element; if it is in
   * another struct, returns the parent of this element that refers to it.
   */
  public ElemNode figureOutRecursiveInheritElem(StructNode structNode,
    ElemNode origElem)
  {
    if (_log.isDebugEnabled()) {
      _log.debug("figureOutRecursiveInheritElem: " + structNode + " this: "
        + this);
    }

    // The orig elem's recursive inherit elem is preferred if it is already known. Otherwise this
    // elem is searched first and the orig elem second.
    ElemNode recursiveElem = origElem._recursiveInheritElem;
    if (recursiveElem == null) {
      recursiveElem = findRecursiveInheritElem(structNode, this);
    }

    // Otherwise look from the orig elem
    if (recursiveElem == null) {
      recursiveElem = origElem.findRecursiveInheritElem(structNode, this);
    }

    if (recursiveElem != null) {
      // Now, in the derived node, we need to find where this
      // recursive inherit is

      if (recursiveElem.getStructNode() != this.getStructNode()) {
        ElemNode lookElem = (ElemNode)getParentBaseNode();

        while (lookElem != null) {
          if (lookElem.getInheritedElem() == recursiveElem) {
            return lookElem;
          }

          if (lookElem.hasInheritsFrom() &&
            (lookElem.getInheritsFrom().getRootElem() == recursiveElem)) {
            return lookElem;
          }

          lookElem = (ElemNode)lookElem.getParentBaseNode();
        }

        if (lookElem == null) {
          Util.impossible("Can't find reference to recursive elem: " + recursiveElem
            + " in struct: "
            + recursiveElem.getStructNode()
            + " in this struct: "
            + getStructNode());
          return null;
        }
      }
      return recursiveElem;
    }

    return null;
  }

  /**
   * Clear out any children and mark this node as recursive.
   *
   * returns true if the recursive node was set.
   */
  private boolean checkAndSetupRecursiveInheritance(StructNode structNode,
    ElemNode origElem, boolean newNode, TransformCompareTreesContext tcontext)
  {

    if (_log.isDebugEnabled()) {
      _log.debug("checkAndSetupRecursive: " + structNode
        + " this: " + this);
    }

    ElemNode recursiveElem = figureOutRecursiveInheritElem(structNode, origElem);
    if (recursiveElem != null) {

      _log.debug("checkAndSetupRecursive - not processing because recursive inheritance: "
        + recursiveElem);
      setRecursiveInheritElem(recursiveElem, newNode, tcontext);

      // Remove any children it may have had
      removeAllChildren();
      return true;
    }
    return false;
  }

  @Override
  public boolean derivedSetOrigNode(BaseNode origNode,
    boolean newNode,
    int depth,
    CompareTreesContext context)
  {

    TransformCompareTreesContext tcontext = (TransformCompareTreesContext)context;

    ElemNode origElem = (ElemNode)origNode;

    // Merge is handled by the merge delegate
    if ((context._userData & ValidateTypes.VAL_MERGE) != 0) {
      return MergeDelegate.derivedSetOrigNode(origNode, this, newNode, depth, tcontext);
    }

    if (origNode == null) {
      return false;
    }

    // If this is a new part in the child, it is always different.
    boolean newInChild = isNewInChild();
    if (!newInChild) {
      // Turn off this flag, we will turn it on if we find it is actually
      // different
      setDifferentFromInherited(false, tcontext._condValOptions);
    }

    // Expr alignment runs with dirty marking suppressed, and the finally restores the previous
    // setting even when alignment throws. New nodes never have their children walked.
    if (newNode) {
      // Finds all the exprs attached to this elem, if any of
      // them refer to other exprs, makes sure they are linked up
      boolean prevIgnore = startIgnoreSetDirty();
      try {
        int len = getExprCount();
        for (int i = 0; i < len; i++) {
          // Only do if there is an expr
          if (getExprText(i) != null) {
            alignExprWithOther(i, origElem, tcontext._exprFixupInfoList);
          }
        }
      }
      finally {
        endIgnoreSetDirty(prevIgnore);
      }

      // Make sure our inherits from is not pointing to
      // something which is totally wrong.
      checkAndSetupRecursiveInheritance(getStructNode(), origElem, newNode,
        (TransformCompareTreesContext)context);
      // New nodes cannot have children
      return false;
    }

    if (_log.isDebugEnabled()) {
      _log.debug("derivedSetOrig - derived: " + this + " orig: "
        + origNode
        + " depth: "
        + depth
        + (isMaybeDifferentFromInherited() ? " MAYBEDIFF" : ""));
    }

    // If we are at depth 0, and not validating, don't do the children
    boolean doChildren = true;
    // At depth 0 children are walked only when validation option bit 1 is set.
    if (depth == 0
      && (tcontext._condValOptions & COND_VAL_DO_CHILDREN) == 0) {
      doChildren = false;
    }

    int copyRule = getInheritsFromCopyRule();
    // The compare type indicates what parts of the element to
    // check for differences with the original
    int compareType = 0;

    // Which part of the tree should be considered to be the "original".
    // It is not always "this"
    ElemNode savedOrig = null;
    boolean origIsAtInheritsFrom = false;
    boolean nodeAddedToOrigAndDerived = false;
    boolean doInitialize = false;

    StructNode parentStruct = getInheritsFrom();

    if (parentStruct != null && origElem == parentStruct.getRootElem()) {

      _log.debug("derivedSetOrig: AT POINT of inheritance");

      origIsAtInheritsFrom = true;

      compareType = figureCompareType(origElem, origIsAtInheritsFrom);

      // Get a copy at the point of inheritance
      // to show 'original'
      if (copyRule != INHERIT_COPY_NONE) {
        setInheritedElemAtInheritsFrom(origElem);

        // Need to reinit, even if the orig is unchanged
        if (isNeedInheritInit()) {
          saveOrigCopy();
        }
        setMaybeDifferentFromInherited(false);

        savedOrig = getSavedOrigCopyAtInheritsFrom();
      }

      // Check all children as well
      if (origElem.hasInheritsFrom()) {
        validateParentStruct(tcontext, origElem);
      }

      // This has to come before changing to the derived,
      // we may not change to the derived due to recursive inheritance
      if (checkAndSetupRecursiveInheritance(getStructNode(), origElem,
        newNode, tcontext)) {
        return false;
      }

      // With copyRule 0 the comparison runs against the saved derived copy with compareType 31,
      // and doInitialize still follows isNeedInheritInit. Any other rule except 31 first reapplies
      // the saved derived copy onto this elem, then compares against the inherited orig.
      if (copyRule != INHERIT_COPY_ALL && isNeedInheritInit() && _savedDerivedCopy != null) {
        if (copyRule == INHERIT_COPY_NONE) {
          _log.debug("derivedSetOrig: changing back to derived (NONE)");

          origElem = _savedDerivedCopy;
          savedOrig = _savedDerivedCopy;
          compareType = 31;
        }
        else {
          _log.debug("derivedSetOrig: changing back to derived (EXCEPT)");

          checkAndSetFromOrig(_savedDerivedCopy, _savedDerivedCopy,
            31, nodeAddedToOrigAndDerived,
            true, tcontext);
        }
      }

      // The derived copy is saved only while validating, and only once. Later compares reuse it.
      if (_savedDerivedCopy == null && (tcontext._condValOptions &
        COND_VAL_DO_CHILDREN) != 0) {
        // Need a copy of this which will be checked on subsequent
        // structure compares
        saveDerivedCopy();
      }

      doInitialize = isNeedInheritInit();
    }
    else {
      // Not AT the point of inheritance, treat it normally
      _log.debug("derivedSetOrig: processing normal inherited elem");
      setMaybeDifferentFromInherited(false);

      setInheritedElem(origElem);

      // Fix up the "use children of" for older versions
      if (_version < 20 && _useChildrenOf != null
        && _useChildrenOf.getStructNode() != getStructNode()) {
        _useChildrenOf = origElem.fixUseChildrenOf((ElemNode)getParentBaseNode());
        setElemType(_useChildrenOf.getElemType());
        setGroupType(_useChildrenOf.getGroupType());
        setDataType(_useChildrenOf.getDataType());
      }

      // If the original copy is null it needs to be set
      savedOrig = getSavedOrigCopy();

      // No saved original copy means the node was added to both the orig and the derived. It is
      // then not treated as new in the child, and a copy is saved now.
      if (savedOrig == null) {
        // Make sure that the saved copy is initialized
        _log.debug("derivedSetOrig: node added both to derived and orig");

        nodeAddedToOrigAndDerived = true;

        newInChild = false;

        saveOrigCopy();

        savedOrig = getSavedOrigCopy();
      }

      // A deleted derived elem is marked different and its children are never walked.
      if (isDeleted()) {
        // This item is deleted in the derived
        _log.debug("derivedSetOrig: previously deleted in derived");
        // It is different from the inherited
        setDifferentFromInherited(true, tcontext._condValOptions, true);
        return false;
      }

      if (_inheritsFromFile != null) {

        if (_log.isDebugEnabled()) {
          _log.debug("derivedSetOrig: inheritsFrom: " + _inheritsFromFile);
        }

        // The inheritance is declared in this struct but points at a file other than the orig's
        // struct, so the orig's children are not walked.
        if (isInheritsInThisStruct()
          && !ResourceHelper.equals(_inheritsFromFile,
              origElem.getStructNode().getResource())) {
          if (_log.isDebugEnabled()) {
            _log.debug("derivedSetOrig: bypassing children - depth " + depth);
          }
          doChildren = false;
        }
        else if (depth == 0) {
          validateParentStruct(tcontext, origElem);
        }
        // If there are children on either the current node or
        // the original
        else if (getChildCountSuper() > 0 || origElem.getChildCountSuper() > 0) {
          validateParentStruct(tcontext, origElem);
        }
      }

      // Check and see if this is a recursive inheritance
      // (if so, removes all children)
      if (checkAndSetupRecursiveInheritance(getStructNode(), origElem,
        newNode, tcontext)) {
        doChildren = false;
      }

      if (isInheritsInThisStruct()) {
        compareType = figureCompareType(origElem, origIsAtInheritsFrom);
      }
      else {
        // Elems that do not inherit in this struct use this fixed compare type instead of
        // figureCompareType.
        compareType = COMPARE_ALL;
      }

      doInitialize = false;
    }

    if (_log.isDebugEnabled()) {
      _log.debug("derivedSetOrig: doChildren: " + doChildren);
    }

    // With no saved original there is nothing to compare, and only the doChildren decision is
    // returned.
    if (savedOrig == null) {
      _log.debug("deriredSetOrig: no saved original - not comparing");
      return doChildren;
    }

    checkAndSetFromOrig(origElem, savedOrig, compareType,
      nodeAddedToOrigAndDerived, doInitialize, tcontext);

    return doChildren;
  }

  public BaseNode derivedBeforeCompare(CompareTreesContext context,
    BaseNode origParent)
  {

    if ((context._userData & ValidateTypes.VAL_MERGE) != 0) {
      return origParent;
    }

    // The icon type is reset before every compare except a merge.
    setIconType(ICON_NOT_CALCULATED);

    return origParent;
  }

    public boolean derivedMissingOrig(CompareTreesContext context)
    {
        _log.debug("derivedMissingOrig");

        // Merge mode
        if ((context._userData & ValidateTypes.VAL_MERGE) != 0)
            return MergeDelegate.derivedMissingOrig(this, context);
        
        // When a saved original copy exists, this element is deleted and true is returned.
        // Otherwise it stays and is marked as different from its inherited element.
        if (getSavedOrigCopy() != null)
        {
            // Unhook from the inherited element before deleting ourself
            setInheritedElem(null);

            // Restoring the previous flag in finally keeps an enclosing ignore-dirty section
            // intact, even if the delete throws.
            boolean prevIgnore = startIgnoreSetDirty();
            try
            {
                nodeDelete();
            }
            finally
            {
                endIgnoreSetDirty(prevIgnore);
            }
            return true;
        }

        TransformCompareTreesContext tcontext = (TransformCompareTreesContext)context;
        setDifferentFromInherited(true, tcontext._condValOptions);
        return false;
    }

    public boolean origMissingDerived(BaseNode derivedParent,
                                      CompareTreesContext context)
    {
        TransformCompareTreesContext tcontext = 
            (TransformCompareTreesContext)context;

            // Merge mode
            if ((context._userData & ValidateTypes.VAL_MERGE) != 0)
                return MergeDelegate.origMissingDerived(this, derivedParent, tcontext);

        // This mode decides whether an original element with no map counterpart should be added to
        // the map.
        if ((context._userData & ValidateTypes.VAL_MAP_STRUCT) != 0)
        {
            if (getElemType() == ELEM_VALUE)
                return false;

            // In this mode the derived parent must be a MapElemNode, or the cast throws.
            MapElemNode parentMapElem = (MapElemNode)derivedParent;
            ElemNode parentElem = (ElemNode)getParentBaseNode();
            
            // Count the siblings that have this name
            int count = 0;
            int len = parentElem.getChildCount();
            for (int i = 0; i < len; i++)
            {
                if (parentElem.getChildAt(i).getName() != null &&
                    parentElem.getChildAt(i).getName().equals(getName()))
                    count++;
            }

            // Unique only when this element is the sole child with its name. Children with null
            // names are skipped, so a null name leaves count at 0 and nothing is moved.
            if (count == 1)
            {
                // If the parent map elem has a child with the same name, move it
                // to our position and make us its original
                BaseNode childWithSameName = parentMapElem.findChildByName(getName());
                if (childWithSameName != null)
                {
                    childWithSameName.move(getPositionInParent());
                    // The moved map child adopts this element as its original, so the element is
                    // not added a second time.
                    childWithSameName.derivedSetOrigNode(this, false, 0,
                                                         tcontext);
                    return false;
                }
            }
            
            if (!canValidateMapElem(tcontext, parentMapElem))
            {
                return false;
            }

            // Ignore parents that allow recursive expansion but were not expanded
            if (((tcontext._mapStructValOptions & MapNode.VALIDATE_EXPAND_RECURSIVE) == 0)
                && ! parentMapElem.isRecursiveExpanded() &&
                parentMapElem.allowsRecursiveExpand())
            {
                return false;
            }

            // See if we are used or any of our decendents are used
            if (parentMapElem.isUsedOrAnyDescendentUsed())
                return true;
            
            if ((tcontext._mapStructValOptions & MapNode.VALIDATE_MISSING_STRUCT_ELEM_ADD) != 0)
                return true;

            return false;
        }
        
        // Missing from the inherited struct
        if ((context._userData & ValidateTypes.VAL_STRUCT)
            != 0)
        {
            ElemNode parentNode = (ElemNode)derivedParent;
            // A parent that does not inherit takes every addition.
            if (! parentNode.hasInheritsFrom())
            {
                if (_log.isDebugEnabled())
                    _log.debug("origMissingDerived: parent._inheritsFrom NULL: " +
                               " adding ");
                return true;
            }

            // An element that still needs inherit initialisation is added even when the parent
            // ignores inherited additions, because this check comes first.
            if (parentNode.isNeedInheritInit())
            {
                if (_log.isDebugEnabled())
                    _log.debug("origMissingDerived: adding (init inherit)");
                return true;
            }

            if (parentNode.isIgnoreInheritedAdditions())
            {
                if (_log.isDebugEnabled())
                    _log.debug("origMissingDerived: NOT adding - ignoreInherited" +
                               "Additions");
                return false;
            }

            // Condition-validation option 0x10 suppresses the addition even when the parent would
            // accept it.
            if ((tcontext._condValOptions & 0x10) != 0)
            {
                return false;
            }

            _log.debug("origMissingDerived: adding");
            return true;
        }

        return false;
    }
    
    /**
     * Integer differences are recorded as their decimal text.
     */
    private void diffInteger(ElemNode other, List<ElemDiff> diffs,
                             String name, long origValue, long otherValue, int diffType)
    {
        diffString(other, diffs, name, Long.toString(origValue), Long.toString(otherValue),
                   diffType);
    }

    private String lookupEnum(long value, Object[] enumValues)
    {
        String stringVal = "??? not found";
        // The array holds pairs of name then value, so an odd length would read past the end. A
        // value that is neither Long nor Integer counts as -1. When values repeat, the last
        // matching name wins.
        for (int i = 0; i < enumValues.length; i+=2)
        {
            long longVal = -1;
            if (enumValues[i + 1] instanceof Long)
                longVal = ((Long)enumValues[i + 1]).longValue();
            else if (enumValues[i + 1] instanceof Integer)
                longVal = ((Integer)enumValues[i + 1]).intValue();
            
            if (value == longVal)
                stringVal = (String)enumValues[i];
        }
        return stringVal;
    }
    
    /**
     * Enum codes are shown by name, using the supplied table of name and value pairs.
     */
    private void diffEnum(ElemNode other, List<ElemDiff> diffs,
                          String name, long origValue, long otherValue, Object[] enumValues,
                          int diffType)
    {
        diffString(other, diffs, name, lookupEnum(origValue, enumValues), lookupEnum(otherValue, enumValues),
                   diffType);
    }

    private void diffBoolean(ElemNode other, List<ElemDiff> diffs,
                             String name, boolean origValue, boolean otherValue,
                             int diffType)
    {
        diffString(other, diffs, name, Boolean.toString(origValue), Boolean.toString(otherValue),
                   diffType);
    }
    
    /**
     * Structs are compared through their toString form. A null struct is shown as "none".
     */
    private void diffStruct(ElemNode other, List<ElemDiff> diffs,
                             String name, StructNode origValue, StructNode otherValue,
                             int diffType)
    {
        String origStr = null;
        String otherStr = null;
        if (origValue != null)
            origStr = origValue.toString();
        if (otherValue != null)
            otherStr = otherValue.toString();
        
        diffString(other, diffs, name, origStr, otherStr, diffType);
    }

    /**
     * Replaces each newline with a single space, for example "a\nb" becomes "a b".
     */
    private String fixDiffString(String diffString)
    {
        // Replace newlines so that we keep the formatting of the output
        return StringUtils.replace(diffString, "\n", " ");
    }
    
    private void diffString(ElemNode other, List<ElemDiff> diffs,
                            String name, String origValue, String otherValue,
                            int diffType)
    {
        ElemDiff diff = new ElemDiff();
        String origStr = origValue;
        String otherStr = otherValue;
        // Null values are shown as the "none" message rather than the text "null".
        if (origValue == null)
            origStr = Messages.ElemNode_None;
        if (otherValue == null)
            otherStr = Messages.ElemNode_None;

        // The name and both values have their newlines flattened so that each difference stays on
        // one output line.
        diff._field = fixDiffString(name);
        diff._value1 = fixDiffString(origStr);
        diff._value2 = fixDiffString(otherStr);
            
        // Only 1 (overridden) and 2 (not copied) are valid. Any other value goes to
        // Util.impossible.
        switch (diffType)
        {
        case 1:
            diff._reason = Messages.ElemNode_Overridden;
            break;
            
        case 2:
            diff._reason = Messages.ElemNode_NotCopied;
            break;

        default:
            Util.impossible("Invalid diffType: " + diffType);
            break;
        }
        diffs.add(diff);
    }
    
    /**
     * This is a class to record differences between two elements.
     */
    public static class ElemDiffs
    {
        public String _elem2Label;
        public ElemNode _elem1;
        public ElemNode _elem2;
        public List<ElemDiff> _diffs;

        @Override
        public String toString()
        {
            StringBuffer sb = new StringBuffer();
            sb.append(_elem1 + " other: " + _elem2 + "\n");
            for (ElemDiff ed : _diffs)
            {
                sb.append(ed);
                sb.append("\n");
            }
            return sb.toString();
        }
    }

    /**
     * One differing field, with both values and the reason for the difference.
     */
    public static class ElemDiff
    {
        public String _field;
        public String _value1;
        public String _value2;
        public String _reason;

        @Override
        public String toString()
        {
            return _field + " val1: " + _value1 + " val2: " + _value2 +
                " reason: " + _reason;
        }
    }

    protected void createDiffList(ElemNode other, List<ElemDiffs> elemDiffs,
                                  int copyRule, int compareType)
    {
        List<ElemDiff> diffs = new ArrayList<ElemDiff>();
        getDifferencesFrom(other, copyRule, compareType, diffs);
        // An entry is added only when at least one difference was found, so elemDiffs may stay
        // empty.
        if (diffs.size() > 0)
        {
            ElemDiffs ed = new ElemDiffs();
            ed._elem2Label = Messages.ElemNode_InheritedElem;
            ed._diffs = diffs;
            ed._elem1 = this;
            ed._elem2 = other;
            elemDiffs.add(ed);
        }
    }

    /**
     * This compares this element to the inherited element, taking the copy
     * rule into account. If there is an element at the inheritsFrom location,
     * it is compared as well.
     */
    public List<ElemDiffs>
    getDifferencesFromInherited()
    {
        List<ElemDiffs> elemDiffs = new ArrayList();

        int copyRule = getInheritsFromCopyRule();
        if (getInheritsFromFile() != null)
        {
            if (getInheritedElem() != null)
            {
                // 0x1000000: also compare the inheritsFrom settings
                int compareType =
                    figureCompareType(getInheritedElem(), false) | COMPARE_INHERITS_FROM;
                createDiffList(getInheritedElem(), elemDiffs, copyRule, compareType);
            }
            // Skipped when copyRule is 0, because figureCompareType would then return an empty
            // mask and nothing would be compared.
            if (getInheritedElemAtInheritsFrom() != null && copyRule != INHERIT_COPY_NONE)
            {
                // Compare the aspects covered by the copy rule
                int compareType =
                    figureCompareType(getInheritedElemAtInheritsFrom(), true);
                createDiffList(getInheritedElemAtInheritsFrom(), elemDiffs, copyRule,
                               compareType);
            }
        } else
        {
            // Compare all aspects, with every copy rule bit set
            createDiffList(getInheritedElem(), elemDiffs, INHERIT_COPY_ALL,
                           COMPARE_ALL);
        }
        
        return elemDiffs;
    }

    protected String getDifferencesHeader(ElemNode other)
    {
        // Header
        StringBuffer sb = new StringBuffer();
        sb.append(Messages.ElemNode_InheritedElemNl);
        sb.append(other.toString());
        sb.append(" (");
        sb.append(other.getStructNode().getFullIdentifyingPath());
        sb.append(")\n\n");
        // The first two column headings are cut to exactly 20 characters. The last two are padded
        // but may run longer.
        sb.append(StringUtils.rightPad(Messages.ElemNode_FieldName, 20).substring(0, 20));
        sb.append(" ");
        sb.append(StringUtils.rightPad(Messages.ElemNode_ThisElem, 20).substring(0, 20));
        sb.append(" ");
        sb.append(StringUtils.rightPad(Messages.ElemNode_InheritedElem, 20));
        sb.append(" ");
        sb.append(StringUtils.rightPad(Messages.ElemNode_Reason, 20));
        sb.append("\n");
        return sb.toString();
    }
    
    /**
     * Returns the differences between this element and the other one in all
     * aspects. Will return null if there are no differences.
     */
    public ElemDiffs getDifferencesFrom(ElemNode other)
    {
        List<ElemDiffs> elemDiffs = new ArrayList();
        // A copy rule of 0 applies no inheritance reasons, and every aspect is compared. At most
        // one ElemDiffs can be produced.
        createDiffList(other, elemDiffs, INHERIT_COPY_NONE, COMPARE_ALL);
        if (elemDiffs.size() > 0)
        {
            // No label for the other element
            ElemDiffs ed = elemDiffs.get(0);
            // The label is cleared because this comparison is not against an inherited element.
            ed._elem2Label = null;
            return ed;
        } else
            return null;
    }

    /**
     * Adds the differences between this element and the other one, in the
     * aspects selected by compareType, to diffs. The copyRule decides the
     * reason given for each difference. Returns the list as a string.
     */
    protected String getDifferencesFrom(ElemNode other, int copyRule, int compareType,
                                        List<ElemDiff> diffs)
    {
        // 1: overridden, 2: not copied
        int diffTypeName = 1;
        int diffTypeDescription = 1;
        int diffTypeOccurs = 1;
        int diffTypeSequenceId = 1;
        int diffTypeNormal = 1;

        // Check for copyRule
        if (hasInheritsFrom())
        {
            // A difference is reported as "not copied" only when this element inherits and the
            // copy rule leaves that aspect's bit clear. Otherwise every difference is reported as
            // "overridden".
            if ((copyRule & INHERIT_COPY_NAME) == 0)
                diffTypeName = 2;
            if ((copyRule & INHERIT_COPY_DESCRIPTION) == 0)
                diffTypeDescription = 2;
            if ((copyRule & INHERIT_COPY_OCCURS) == 0)
                diffTypeOccurs = 2;
            if ((copyRule & INHERIT_COPY_SEQUENCEID) == 0)
                diffTypeSequenceId = 2;
            if ((copyRule & INHERIT_COPY_THE_REST) == 0)
                diffTypeNormal = 2;
        }

        if ((compareType & COMPARE_NAME) != 0)
        {
            if (! StringUtils.equals(getName(), other.getName()))
                diffString(other, diffs, Messages.ElemNode_Name, getName(), other.getName(),
                           diffTypeName);
        }
        
        if ((compareType & COMPARE_DESCRIPTION) != 0)
        {
            if (! StringUtils.equals(getDescription(), other.getDescription()))
                diffString(other, diffs, Messages.ElemNode_Description, getDescription(), other.getDescription(),
                           diffTypeDescription);
        }

        if ((compareType & COMPARE_SEQUENCEID) != 0)
        {
            if (! StringUtils.equals(getSequenceId(), other.getSequenceId()))
            {
                diffString(other, diffs, Messages.ElemNode_SequenceId, getSequenceId(), other.getSequenceId(),
                           diffTypeSequenceId);
            }
        }
        
        if ((compareType & COMPARE_OCCURS) != 0)
        {
            if (getOccurMinTimes() != other.getOccurMinTimes())
                diffInteger(other, diffs, Messages.ElemNode_OccurMinTimes,
                            getOccurMinTimes(), other.getOccurMinTimes(),
                            diffTypeOccurs);
            if (getOccurMaxTimes() != other.getOccurMaxTimes())
                diffInteger(other, diffs, Messages.ElemNode_OccurMaxTimes,
                            getOccurMaxTimes(), other.getOccurMaxTimes(),
                            diffTypeOccurs);
            // Visible and nullable are grouped under the occurs aspect and share its copy rule
            // bit.
            if (isVisible() != other.isVisible())
                diffBoolean(other, diffs, Messages.ElemNode_Visible,
                            isVisible(), other.isVisible(),
                            diffTypeOccurs);
            if (isNullable() != other.isNullable())
                diffBoolean(other, diffs, Messages.ElemNode_Nullable,
                            isNullable(), other.isNullable(),
                            diffTypeOccurs);
        }

        if  ((compareType & COMPARE_INHERITS_FROM) != 0)
        {
            if (! ResourceHelper.equals(getInheritsFromFile(), other.getInheritsFromFile()))
                diffStruct(other, diffs, Messages.ElemNode_InheritsFrom,
                            getInheritsFrom(), other.getInheritsFrom(),
                            diffTypeNormal);
            if (getInheritsFromCopyRule() != other.getInheritsFromCopyRule())
                diffEnum(other, diffs, Messages.ElemNode_InheritCopyRule,
                         getInheritsFromCopyRule(), other.getInheritsFromCopyRule(),
                         INHERIT_COPY_RULE_TYPES,
                         diffTypeNormal);
        }
        
        if ((compareType & COMPARE_REMAINDER) != 0)
        {
            if (getMinSize() != other.getMinSize())
                diffInteger(other, diffs, Messages.ElemNode_MinSize,
                            getMinSize(), other.getMinSize(),
                            diffTypeNormal);
            if (getMaxSize() != other.getMaxSize())
                diffInteger(other, diffs, Messages.ElemNode_MaxSize,
                            getMaxSize(), other.getMaxSize(),
                            diffTypeNormal);
            if (getDataType() != other.getDataType())
                diffEnum(other, diffs, Messages.ElemNode_DataType,
                         getDataType(), other.getDataType(),
                         Types.TYPES_ENUM,
                         diffTypeNormal);
            if (getDataFormat() != other.getDataFormat())
                diffEnum(other, diffs, Messages.ElemNode_DataFormat,
                         getDataFormat(), other.getDataFormat(),
                         DF_TYPES,
                         diffTypeNormal);
            
            if (getDecimalPositions() != other.getDecimalPositions())
                diffInteger(other, diffs, Messages.ElemNode_DecimalPosition,
                            getDecimalPositions(), other.getDecimalPositions(),
                            diffTypeNormal);
            
            if (getGroupType() != other.getGroupType())
                diffEnum(other, diffs, Messages.ElemNode_GroupType,
                         getGroupType(), other.getGroupType(),
                         GROUP_TYPES,
                         diffTypeNormal);
            
            if (getElemType() != other.getElemType())
                diffEnum(other, diffs, Messages.ElemNode_ElemType,
                         getElemType(), other.getElemType(),
                         ELEM_TYPES,
                         diffTypeNormal);
            
            if (isIgnoreInheritedAdditions() != other.isIgnoreInheritedAdditions())
                diffBoolean(other, diffs, Messages.ElemNode_IgnoreInheritedAdditions,
                            isIgnoreInheritedAdditions(), other.isIgnoreInheritedAdditions(),
                            diffTypeNormal);
            
            if (! StringUtils.equals(getEdiElemRef(), other.getEdiElemRef()))
                diffString(other, diffs, Messages.ElemNode_EdiElemRef,
                           getEdiElemRef(), other.getEdiElemRef(),
                           diffTypeNormal);
            
            if (! StringUtils.equals(getOtherCompareJunk(), other.getOtherCompareJunk()))
                diffString(other, diffs, Messages.ElemNode_OtherCompareValues,
                           getOtherCompareJunk(), other.getOtherCompareJunk(),
                           diffTypeNormal);

            // Text slots 0 through 5 inclusive are compared, six in all.
            for (int i = 0; i <= 5; i++)
            {
                if (! StringUtils.equals(getText(i), other.getText(i)))
                    diffString(other, diffs, getTextName(i),
                               getText(i), other.getText(i),
                               diffTypeNormal);
            }
            
            if (! StringUtils.equals(getTemplateAnchor(), other.getTemplateAnchor()))
                diffString(other, diffs, Messages.ElemNode_TemplateAnchor,
                           getTemplateAnchor(), other.getTemplateAnchor(),
                           diffTypeNormal);
            
            if (! StringUtils.equals(getXpathName(), other.getXpathName()))
                diffString(other, diffs, Messages.ElemNode_XPathName,
                           getXpathName(), other.getXpathName(),
                           diffTypeNormal);

            // Check so see if the expressions match
            int len = getExprCount();
            // The loop is bounded by this element's expression count. The other element is read at
            // the same indexes.
            for (int i = 0; i < len; i++)
            {
                if (! isExprSameAsOther(i, other, 0))
                    diffString(other, diffs, getExprDisplayNames()[i] + " " + Messages.ElemNode_Expression,
                               getExprText(i), other.getExprText(i),
                               diffTypeNormal);
            }

            if ((getStartOffset() != other.getStartOffset()))
                diffInteger(other, diffs, Messages.ElemNode_StartOffset,
                            getStartOffset(), other.getStartOffset(),
                            diffTypeNormal);

            if (getColumn() != other.getColumn())
                diffInteger(other, diffs, Messages.ElemNode_Column,
                            getColumn(), other.getColumn(),
                            diffTypeNormal);

            if (! StringUtils.equals(getDelimInitiator(), other.getDelimInitiator()))
                diffString(other, diffs, Messages.ElemNode_DelimInitiator,
                           getDelimInitiator(), other.getDelimInitiator(),
                           diffTypeNormal);

            if (isDelimIncludeInitiator() != other.isDelimIncludeInitiator())
                diffBoolean(other, diffs, Messages.ElemNode_DelimIncludeInit,
                            isDelimIncludeInitiator(), other.isDelimIncludeInitiator(),
                            diffTypeNormal);

            if (! StringUtils.equals(getDelimTerminator(), other.getDelimTerminator()))
                diffString(other, diffs, Messages.ElemNode_DelimTerminator,
                           getDelimTerminator(), other.getDelimTerminator(),
                           diffTypeNormal);

            if (isDelimIncludeTerminator() != other.isDelimIncludeTerminator())
                diffBoolean(other, diffs, Messages.ElemNode_DelimIncludeTerm,
                            isDelimIncludeTerminator(), other.isDelimIncludeTerminator(),
                            diffTypeNormal);

            if (! StringUtils.equals(getDelimRelease(), other.getDelimRelease()))
                diffString(other, diffs, Messages.ElemNode_DelimRelease,
                           getDelimRelease(), other.getDelimRelease(),
                           diffTypeNormal);

            if (getEdiElemType() != other.getEdiElemType())
                diffInteger(other, diffs, Messages.ElemNode_EdiElemType,
                            getEdiElemType(), other.getEdiElemType(),
                            diffTypeNormal);

            if (! StringUtils.equals(getExternalName(), other.getExternalName()))
                diffString(other, diffs, Messages.ElemNode_ExternalName,
                           getExternalName(), other.getExternalName(),
                           diffTypeNormal);
         }

        // This lists every entry in diffs, including any that were already there before the call.
        return diffs.toString();
    }

    /**
     * Based on the copy rule of this element, figures out which aspects to
     * compare. Returns a bit mask of flags indicating which items to compare.
     */
    protected int figureCompareType(ElemNode origElem, boolean origIsAtInheritsFrom)
    {
        int copyRule = getInheritsFromCopyRule();
        if (origIsAtInheritsFrom)
        {
            // Compare the aspects covered by the copy rule
            return copyRule;
        }
        else
        {
            // Compare the rest (16777247 is all compare flags)
            return (COMPARE_ALL - copyRule);
        }
    }

    /**
     * The names follow the same bit meanings used by getDifferencesFrom.
     */
    private String compareTypeToString(int options)
    {
        String output = "";
        if ((options & COMPARE_NAME) != 0)
            output = output + " NAME";
        if ((options & COMPARE_DESCRIPTION) != 0)
            output = output + " DESCRIPTION";
        if ((options & COMPARE_OCCURS) != 0)
            output = output + " OCCURS";
        if ((options & COMPARE_SEQUENCEID) != 0)
            output = output + " SEQUENCEID";
        if ((options & COMPARE_INHERITS_FROM) != 0)
            output = output + " INHERITS_FROM";
        if ((options & COMPARE_REMAINDER) != 0)
            output = output + " REMAINDER";
        return output;
    }
    
    /**
     * Finds the element in the ancestor struct at the same path as origElem.
     */
    @Override
    public BaseNode findAncestor(BaseNode origElem,
                                        TransformCompareTreesContext context)
    {
        TransformCompareTreesContext tcontext = context;
        ElemNode root = tcontext._ancestorStruct.getRootElem();
        if (root == null)
            return null;

        // The ancestor element is found by this element's own path from the root. The result is
        // null when the ancestor struct has no root element.
        return root.findChildByPath(origElem.getPathToRoot());
    }

    /**
     * Sets this element's properties from the saved original, comparing all
     * aspects.
     */
    @Override
    public void checkAndSetFromOrig(BaseNode origElem, BaseNode savedOrig, TransformCompareTreesContext context)
    {
        // All aspects are checked when setting from the saved original.
        checkAndSetFromOrig((ElemNode)origElem, (ElemNode)savedOrig, COMPARE_ALL, false, false, context);
    }

  /**
   * Three-way merge of one element. Here origElem is the current original, savedOrig is a snapshot
   * of the original as of the last merge, and this is the derived node. Every field follows the
   * same rule. If orig and derived agree, nothing happens. If orig still matches savedOrig, the
   * original has not changed, so the derived value was edited locally. That edit is kept and
   * flagged as different, unless the node was added to both sides and the derived field still
   * holds its empty value, in which case orig's value is taken. If orig no longer matches
   * savedOrig, the original has changed. It is copied into the derived node only when the derived
   * value still equals the old snapshot, or when doInitialize is set. savedOrig is then moved
   * forward to orig either way. compareType is a bit mask that selects which groups of fields take
   * part.
   */
  protected void
    checkAndSetFromOrig(ElemNode origElem, ElemNode savedOrig,
                        int compareType, boolean nodeAddedToOrigAndDerived,
                        boolean doInitialize, TransformCompareTreesContext context)
  {
    if (_log.isDebugEnabled())
    {
      _log.debug("checkAndSet: " + this + " orig: " + origElem + " compare: "
              + compareTypeToString(compareType)
              + (doInitialize ? " doInit" : "")
              + (nodeAddedToOrigAndDerived ? " nodeAddedToBoth" : ""));
    }

    // Only different > 0 matters. Each branch overwrites it, so after the method it holds the code
    // of the last field found to differ.
    int different = 0;
    // Only modified > 0 matters, for the modified(0) call and the test print. Like different, it
    // holds the code of the last field copied.
    int modified = 0;

    // Bit 1 selects the name and namespace. This group ignores savedOrig: when orig has a local
    // name, any difference is always overwritten from orig and never counts as different.
    if ((compareType & COMPARE_NAME) != 0)
    {
      _log.debug("checkAndSet - name");
      // A null local name on orig leaves the derived name untouched.
      if (origElem.getLocalName() != null
              && (!StringUtils.equals(origElem.getLocalName(), getLocalName()) || !StringUtils
                      .equals(origElem.getNamespaceUri(), getNamespaceUri())))
      {
        _log.debug("setting from orig");
        // state is 0 before the namespace recovery and 1 after it. It never goes negative, so the
        // loop exits only through one of the breaks.
        int state = 0;

        do
        {
          try
          {
            setNameAndNamespaceUri(origElem.getLocalName(),
                                   origElem.getNamespaceUri());
            modified = 5;
            break;
          }
          catch (DesignException de)
          {
            // On the first failure for reason 115, add the orig's namespace
            // container to this xml rep and retry
            if (state == 0 && de.getReason() == DesignException.QNAME_URI_NOT_FOUND)
            {
              // Finds the namespace container that declares orig's URI and makes it visible in
              // this node's rep. This lets the next setNameAndNamespaceUri call resolve the URI.
              NamespaceHolderDelegate origNsd = origElem.getStructNode()
                      .getNsHolderDelegate(this);
              XmlRepRuntimeImpl origXmlRep = origElem.getStructNode().getXmlRepRuntime(null);
              XmlRepRuntimeImpl thisXmlRep = getStructNode().getXmlRepRuntime(null);

              NamespaceNode origNs = origNsd.findNamespaceByUri(origElem
                              .getNamespaceUri(),
                      origXmlRep);
              NamespaceContainerNode nsc = origNs.getNamespaceContainer();
              thisXmlRep.addNamespaceContainer(nsc);
              // Reports the added container, the URI and orig's struct node as one status item, so
              // the user can see why a container appeared.
              StatusItemInternal si = (StatusItemInternal) context._results 
                .addItem(2, 25, null);
              si.addNode(nsc);
              si.addDescription(201, Messages.ElemNode_NamespaceURI, origElem.getNamespaceUri());
              si.addNode(origElem.getStructNode());
              state = 1;

              // continue around and try the setNameAndNamespace again
              modified = 10;
            }
            else
            {
              // The exception is recorded in the results and not rethrown. The name stays as it
              // was and the remaining field groups still run.
              context._results.addItem(4, 9, de);
              break;
            }
          }
        }
        while (state >= 0);
      }
    }

    // Bit 2 selects occurrence counts, visibility, nullability and element type.
    if ((compareType & COMPARE_OCCURS) != 0)
    {
      _log.debug("checkAndSet - occurMinTimes");
      if (origElem.getOccurMinTimes() != getOccurMinTimes())
      {
        _log.debug("orig != derived");
        // All later fields repeat this structure. This first branch covers an unchanged original
        // with a derived value that differs from it.
        if ((savedOrig.getOccurMinTimes() == origElem.getOccurMinTimes())
                && !doInitialize)
        {
          // The node was added to both trees and the derived count is still 0, so orig's value is
          // adopted and the difference is not flagged.
          if (nodeAddedToOrigAndDerived && getOccurMinTimes() == 0)
          {
            _log.debug("setting from orig2");
            // We are the same as the orig element - added
            setOccurMinTimes(origElem.getOccurMinTimes());
            modified = 25;
          }
          else
          {
            // We apparently modified something we shouldn't have...
            different = 30;
          }
        }
        else
        {
          _log.debug("savedOrig != orig");
          // There are changes - bring them over
          if (savedOrig.getOccurMinTimes() == getOccurMinTimes() || doInitialize)
          {
            _log.debug("setting from orig");
            setOccurMinTimes(origElem.getOccurMinTimes());
            modified = 15;
          }
          // The snapshot always moves to orig, even when the derived value is kept. Without this,
          // the next merge would see the same change in the original again.
          savedOrig.setOccurMinTimes(origElem.getOccurMinTimes());
        }
      }

      _log.debug("checkAndSet - occurMaxTimes");
      if (origElem.getOccurMaxTimes() != getOccurMaxTimes())
      {
        _log.debug("orig != derived");
        if ((savedOrig.getOccurMaxTimes() == origElem.getOccurMaxTimes())
                && !doInitialize)
        {
          // For the maximum count, the value accepted as untouched is 1, not 0.
          if (nodeAddedToOrigAndDerived && getOccurMaxTimes() == 1)
          {
            _log.debug("setting from orig2");
            // We are the same as the orig element - added
            setOccurMaxTimes(origElem.getOccurMaxTimes());
            modified = 45;
          }
          else
          {
            // We apparently modified something we shouldn't have...
            different = 50;
          }
        }
        else
        {
          _log.debug("savedOrig != orig");
          // There are changes - bring them over
          if (savedOrig.getOccurMaxTimes() == getOccurMaxTimes() || doInitialize)
          {
            _log.debug("setting from orig");
            setOccurMaxTimes(origElem.getOccurMaxTimes());
            modified = 35;
          }
          savedOrig.setOccurMaxTimes(origElem.getOccurMaxTimes());
        }
      }

      _log.debug("checkAndSet - isVisible");
      if (origElem.isVisible() != isVisible())
      {
        _log.debug("orig != derived");
        if ((savedOrig.isVisible() == origElem.isVisible()) && !doInitialize)
        {
          // For visibility, the accepted value is true. A hidden derived node that was added to
          // both sides counts as a local edit.
          if (nodeAddedToOrigAndDerived && isVisible())
          {
            _log.debug("setting from orig2");
            // We are the same as the orig element - added
            setVisible(origElem.isVisible());
            modified = 65;
          }
          else
          {
            // We apparently modified something we shouldn't have...
            different = 70;
          }
        }
        else
        {
          _log.debug("savedOrig != orig");
          // There are changes - bring them over
          if (savedOrig.isVisible() == isVisible() || doInitialize)
          {
            _log.debug("setting from orig");
            setVisible(origElem.isVisible());
            modified = 55;
          }
          savedOrig.setVisible(origElem.isVisible());
        }
      }

      _log.debug("checkAndSet - isNullable");
      if (origElem.isNullable() != isNullable())
      {
        _log.debug("orig != derived");
        if ((savedOrig.isNullable() == origElem.isNullable()) && !doInitialize)
        {
          // For nullability, the accepted value is false.
          if (nodeAddedToOrigAndDerived && !isNullable())
          {
            _log.debug("setting from orig2");
            // We are the same as the orig element - added
            setNullable(origElem.isNullable());
            modified = 85;
          }
          else
          {
            // We apparently modified something we shouldn't have...
            different = 90;
          }
        }
        else
        {
          _log.debug("savedOrig != orig");
          // There are changes - bring them over
          if (savedOrig.isNullable() == isNullable() || doInitialize)
          {
            _log.debug("setting from orig");
            setNullable(origElem.isNullable());
            modified = 75;
          }
          savedOrig.setNullable(origElem.isNullable());
        }
      }

      _log.debug("checkAndSet - elemType");
      if (origElem.getElemType() != getElemType())
      {
        _log.debug("orig != derived");
        if ((savedOrig.getElemType() == origElem.getElemType()) && !doInitialize)
        {
          // For element type, the accepted value is 0.
          if (nodeAddedToOrigAndDerived && getElemType() == ELEM_STANDARD)
          {
            _log.debug("setting from orig2");
            // We are the same as the orig element - added
            setElemType(origElem.getElemType());
            modified = 325;
          }
          else
          {
            // We apparently modified something we shouldn't have...
            different = 330;
          }
        }
        else
        {
          _log.debug("savedOrig != orig");
          // There are changes - bring them over
          if (savedOrig.getElemType() == getElemType() || doInitialize)
          {
            _log.debug("setting from orig");
            setElemType(origElem.getElemType());
            modified = 315;
          }
          savedOrig.setElemType(origElem.getElemType());
        }
      }
    }

    // Bit 4 selects the sequence id. Strings are compared with StringUtils.equals, so two nulls
    // count as equal.
    if ((compareType & COMPARE_SEQUENCEID) != 0)
    {
      _log.debug("checkAndSet - sequenceId");
      if (!StringUtils.equals(origElem.getSequenceId(), getSequenceId()))
      {
        _log.debug("orig != derived");
        if ((StringUtils.equals(savedOrig.getSequenceId(), origElem.getSequenceId()))
                && !doInitialize)
        {
          if (nodeAddedToOrigAndDerived && getSequenceId() == null)
          {
            _log.debug("setting from orig2");
            // We are the same as the orig element - added
            setSequenceId(origElem.getSequenceId());
            modified = 105;
          }
          else
          {
            // We apparently modified something we shouldn't have...
            different = 110;
          }
        }
        else
        {
          _log.debug("savedOrig != orig");
          // There are changes - bring them over
          if (StringUtils.equals(savedOrig.getSequenceId(), getSequenceId())
                  || doInitialize)
          {
            _log.debug("setting from orig");
            setSequenceId(origElem.getSequenceId());
            modified = 95;
          }
          // The snapshot is given StringUtils.copy of orig's value, as with the other text-like
          // fields that use copy below.
          savedOrig.setSequenceId(StringUtils.copy(origElem.getSequenceId()));
        }
      }
    }

    // Bit 0x1000000 selects the inherits-from file and copy rule. Files are compared with
    // ResourceHelper.equals, not by reference.
    if ((compareType & COMPARE_INHERITS_FROM) != 0)
    {
      _log.debug("checkAndSet - inheritsFrom");
      if (!ResourceHelper.equals(origElem.getInheritsFromFile(), getInheritsFromFile()))
      {
        _log.debug("orig != derived");
        if ((ResourceHelper.equals(savedOrig.getInheritsFromFile(), origElem
                .getInheritsFromFile()))
                && !doInitialize)
        {
          // Uses hasInheritsFrom() as the empty test, not a null check on the file.
          if (nodeAddedToOrigAndDerived && !hasInheritsFrom())
          {
            _log.debug("setting from orig2");
            // We are the same as the orig element - added
            setInheritsFromFile(origElem.getInheritsFromFile());
            modified = 125;
          }
          else
          {
            // We apparently modified something we shouldn't have...
            different = 130;
          }
        }
        else
        {
          _log.debug("savedOrig != orig");
          // There are changes - bring them over
          if (ResourceHelper.equals(savedOrig.getInheritsFromFile(),
                                    getInheritsFromFile())
                  || doInitialize)
          {
            _log.debug("setting from orig");
            setInheritsFromFile(origElem.getInheritsFromFile());
            modified = 115;
          }
          savedOrig.setInheritsFromFile(origElem.getInheritsFromFile());
        }
      }

      _log.debug("checkAndSet - inheritsFromCopyRule");
      // The comparison uses the applied copy rule, while the setters below copy orig's plain copy
      // rule. The empty test is on this node's plain rule being 0.
      if (origElem.getAppliedInheritsFromCopyRule() != getAppliedInheritsFromCopyRule())
      {
        _log.debug("orig != derived");
        if ((savedOrig.getAppliedInheritsFromCopyRule() == origElem
                .getAppliedInheritsFromCopyRule())
                && !doInitialize)
        {
          if (nodeAddedToOrigAndDerived && getInheritsFromCopyRule() == INHERIT_COPY_NONE)
          {
            _log.debug("setting from orig2");
            // We are the same as the orig element - added
            setInheritsFromCopyRule(origElem.getInheritsFromCopyRule());
            modified = 145;
          }
          else
          {
            // We apparently modified something we shouldn't have...
            different = 150;
          }
        }
        else
        {
          _log.debug("savedOrig != orig");
          // There are changes - bring them over
          if (savedOrig.getAppliedInheritsFromCopyRule() == getAppliedInheritsFromCopyRule()
                  || doInitialize)
          {
            _log.debug("setting from orig");
            setInheritsFromCopyRule(origElem.getInheritsFromCopyRule());
            modified = 135;
          }
          savedOrig.setInheritsFromCopyRule(origElem.getInheritsFromCopyRule());
        }
      }
    }

    // Bit 8 selects the description.
    if ((compareType & COMPARE_DESCRIPTION) != 0)
    {
      _log.debug("checkAndSet - description");
      if (!StringUtils.equals(origElem.getDescription(), getDescription()))
      {
        _log.debug("orig != derived");
        if ((StringUtils.equals(savedOrig.getDescription(), origElem.getDescription()))
                && !doInitialize)
        {
          if (nodeAddedToOrigAndDerived && getDescription() == null)
          {
            _log.debug("setting from orig2");
            // We are the same as the orig element - added
            setDescription(origElem.getDescription());
            modified = 165;
          }
          else
          {
            // We apparently modified something we shouldn't have...
            different = 170;
          }
        }
        else
        {
          _log.debug("savedOrig != orig");
          // There are changes - bring them over
          if (StringUtils.equals(savedOrig.getDescription(), getDescription())
                  || doInitialize)
          {
            _log.debug("setting from orig");
            setDescription(origElem.getDescription());
            modified = 155;
          }
          savedOrig.setDescription(StringUtils.copy(origElem.getDescription()));
        }
      }
    }

    // Bit 0x10 selects the remaining detail fields down to the external name, plus the
    // unconditional flat-subclass-root copy at the end.
    if ((compareType & COMPARE_REMAINDER) != 0)
    {
      _log.debug("checkAndSet - minSize");
      if (origElem.getMinSize() != getMinSize())
      {
        _log.debug("orig != derived");
        if ((savedOrig.getMinSize() == origElem.getMinSize()) && !doInitialize)
        {
          if (nodeAddedToOrigAndDerived && getMinSize() == 0)
          {
            _log.debug("setting from orig2");
            // We are the same as the orig element - added
            setMinSize(origElem.getMinSize());
            modified = 185;
          }
          else
          {
            // We apparently modified something we shouldn't have...
            different = 190;
          }
        }
        else
        {
          _log.debug("savedOrig != orig");
          // There are changes - bring them over
          if (savedOrig.getMinSize() == getMinSize() || doInitialize)
          {
            _log.debug("setting from orig");
            setMinSize(origElem.getMinSize());
            modified = 175;
          }
          savedOrig.setMinSize(origElem.getMinSize());
        }
      }

      _log.debug("checkAndSet - maxSize");
      if (origElem.getMaxSize() != getMaxSize())
      {
        _log.debug("orig != derived");
        if ((savedOrig.getMaxSize() == origElem.getMaxSize()) && !doInitialize)
        {
          // For maxSize, the accepted empty value is 0, as for minSize.
          if (nodeAddedToOrigAndDerived && getMaxSize() == 0)
          {
            _log.debug("setting from orig2");
            // We are the same as the orig element - added
            setMaxSize(origElem.getMaxSize());
            modified = 205;
          }
          else
          {
            // We apparently modified something we shouldn't have...
            different = 210;
          }
        }
        else
        {
          _log.debug("savedOrig != orig");
          // There are changes - bring them over
          if (savedOrig.getMaxSize() == getMaxSize() || doInitialize)
          {
            _log.debug("setting from orig");
            setMaxSize(origElem.getMaxSize());
            modified = 195;
          }
          savedOrig.setMaxSize(origElem.getMaxSize());
        }
      }

      _log.debug("checkAndSet - dataType");
      // Data type is compared as a plain int.
      if (origElem.getDataType() != getDataType())
      {
        _log.debug("orig != derived");
        if ((savedOrig.getDataType() == origElem.getDataType()) && !doInitialize)
        {
          // For data type, the accepted value is 2, not 0.
          if (nodeAddedToOrigAndDerived && getDataType() == 2)
          {
            _log.debug("setting from orig2");
            // We are the same as the orig element - added
            setDataType(origElem.getDataType());
            modified = 225;
          }
          else
          {
            // We apparently modified something we shouldn't have...
            different = 230;
          }
        }
        else
        {
          _log.debug("savedOrig != orig");
          // There are changes - bring them over
          if (savedOrig.getDataType() == getDataType() || doInitialize)
          {
            _log.debug("setting from orig");
            setDataType(origElem.getDataType());
            modified = 215;
          }
          savedOrig.setDataType(origElem.getDataType());
        }
      }

      _log.debug("checkAndSet - dataFormat");
      if (origElem.getDataFormat() != getDataFormat())
      {
        _log.debug("orig != derived");
        if ((savedOrig.getDataFormat() == origElem.getDataFormat()) && !doInitialize)
        {
          if (nodeAddedToOrigAndDerived && getDataFormat() == DF_DEFAULT)
          {
            _log.debug("setting from orig2");
            // We are the same as the orig element - added
            setDataFormat(origElem.getDataFormat());
            modified = 245;
          }
          else
          {
            // We apparently modified something we shouldn't have...
            different = 250;
          }
        }
        else
        {
          _log.debug("savedOrig != orig");
          // There are changes - bring them over
          if (savedOrig.getDataFormat() == getDataFormat() || doInitialize)
          {
            _log.debug("setting from orig");
            setDataFormat(origElem.getDataFormat());
            modified = 235;
          }
          savedOrig.setDataFormat(origElem.getDataFormat());
        }
      }

      _log.debug("checkAndSet - decimalPositions");
      if (origElem.getDecimalPositions() != getDecimalPositions())
      {
        _log.debug("orig != derived");
        if ((savedOrig.getDecimalPositions() == origElem.getDecimalPositions())
                && !doInitialize)
        {
          if (nodeAddedToOrigAndDerived && getDecimalPositions() == 0)
          {
            _log.debug("setting from orig2");
            // We are the same as the orig element - added
            setDecimalPositions(origElem.getDecimalPositions());
            modified = 265;
          }
          else
          {
            // We apparently modified something we shouldn't have...
            different = 270;
          }
        }
        else
        {
          _log.debug("savedOrig != orig");
          // There are changes - bring them over
          if (savedOrig.getDecimalPositions() == getDecimalPositions() || doInitialize)
          {
            _log.debug("setting from orig");
            setDecimalPositions(origElem.getDecimalPositions());
            modified = 255;
          }
          savedOrig.setDecimalPositions(origElem.getDecimalPositions());
        }
      }

      _log.debug("checkAndSet - repHandlerStruct");
      // The rep handler struct is compared by reference (!= / ==), not by content. An equal but
      // distinct object counts as a difference.
      if (origElem.getRepHandlerStruct() != getRepHandlerStruct())
      {
        _log.debug("orig != derived");
        if ((savedOrig.getRepHandlerStruct() == origElem.getRepHandlerStruct())
                && !doInitialize)
        {
          // Only a null derived handler counts as untouched.
          if (nodeAddedToOrigAndDerived && getRepHandlerStruct() == null)
          {
            _log.debug("setting from orig2");
            // We are the same as the orig element - added
            setRepHandlerStruct(origElem.getRepHandlerStruct());
            modified = 285;
          }
          else
          {
            // We apparently modified something we shouldn't have...
            different = 290;
          }
        }
        else
        {
          _log.debug("savedOrig != orig");
          // There are changes - bring them over
          if (savedOrig.getRepHandlerStruct() == getRepHandlerStruct() || doInitialize)
          {
            _log.debug("setting from orig");
            setRepHandlerStruct(origElem.getRepHandlerStruct());
            modified = 275;
          }
          savedOrig.setRepHandlerStruct(origElem.getRepHandlerStruct());
        }
      }

      _log.debug("checkAndSet - groupType");
      if (origElem.getGroupType() != getGroupType())
      {
        _log.debug("orig != derived");
        if ((savedOrig.getGroupType() == origElem.getGroupType()) && !doInitialize)
        {
          if (nodeAddedToOrigAndDerived && getGroupType() == GROUP_NONE)
          {
            _log.debug("setting from orig2");
            // We are the same as the orig element - added
            setGroupType(origElem.getGroupType());
            modified = 305;
          }
          else
          {
            // We apparently modified something we shouldn't have...
            different = 310;
          }
        }
        else
        {
          _log.debug("savedOrig != orig");
          // There are changes - bring them over
          if (savedOrig.getGroupType() == getGroupType() || doInitialize)
          {
            _log.debug("setting from orig");
            setGroupType(origElem.getGroupType());
            modified = 295;
          }
          savedOrig.setGroupType(origElem.getGroupType());
        }
      }

      _log.debug("checkAndSet - ediElemRef");
      if (!StringUtils.equals(origElem.getEdiElemRef(), getEdiElemRef()))
      {
        _log.debug("orig != derived");
        if ((StringUtils.equals(savedOrig.getEdiElemRef(), origElem.getEdiElemRef()))
                && !doInitialize)
        {
          if (nodeAddedToOrigAndDerived && getEdiElemRef() == null)
          {
            _log.debug("setting from orig2");
            // We are the same as the orig element - added
            setEdiElemRef(origElem.getEdiElemRef());
            modified = 345;
          }
          else
          {
            // We apparently modified something we shouldn't have...
            different = 350;
          }
        }
        else
        {
          _log.debug("savedOrig != orig");
          // There are changes - bring them over
          if (StringUtils.equals(savedOrig.getEdiElemRef(), getEdiElemRef())
                  || doInitialize)
          {
            _log.debug("setting from orig");
            setEdiElemRef(origElem.getEdiElemRef());
            modified = 335;
          }
          savedOrig.setEdiElemRef(StringUtils.copy(origElem.getEdiElemRef()));
        }
      }

      _log.debug("checkAndSet - ignoreInheritedAdditions");
      if (origElem.isIgnoreInheritedAdditions() != isIgnoreInheritedAdditions())
      {
        _log.debug("orig != derived");
        if ((savedOrig.isIgnoreInheritedAdditions() == origElem
                .isIgnoreInheritedAdditions())
                && !doInitialize)
        {
          if (nodeAddedToOrigAndDerived && !isIgnoreInheritedAdditions())
          {
            _log.debug("setting from orig2");
            // We are the same as the orig element - added
            setIgnoreInheritedAdditions(origElem.isIgnoreInheritedAdditions());
            modified = 365;
          }
          else
          {
            // We apparently modified something we shouldn't have...
            different = 370;
          }
        }
        else
        {
          _log.debug("savedOrig != orig");
          // There are changes - bring them over
          if (savedOrig.isIgnoreInheritedAdditions() == isIgnoreInheritedAdditions()
                  || doInitialize)
          {
            _log.debug("setting from orig");
            setIgnoreInheritedAdditions(origElem.isIgnoreInheritedAdditions());
            modified = 355;
          }
          savedOrig.setIgnoreInheritedAdditions(origElem.isIgnoreInheritedAdditions());
        }
      }

      // Compare all the text fields
      for (int i = 0; i <= 5; i++)
      {
        // Guarded so getTextName is not called when debug output is off.
        if (_log.isDebugEnabled())
          _log.debug("checkAndSet - " + getTextName(i));
        if (!StringUtils.equals(origElem.getText(i), getText(i)))
        {
          _log.debug("orig != derived");
          if ((StringUtils.equals(savedOrig.getText(i), origElem.getText(i)))
                  && !doInitialize)
          {
            if (nodeAddedToOrigAndDerived && getText(i) == null)
            {
              _log.debug("setting from orig2");
              // We are the same as the orig element - added
              setText(i, origElem.getText(i));
              modified = 385 + (10000 * i);
            }
            else
            {
              // We apparently modified something we shouldn't have...
              different = 390 + (10000 * i);
            }
          }
          else
          {
            _log.debug("savedOrig != orig");
            // There are changes - bring them over
            if (StringUtils.equals(savedOrig.getText(i), getText(i)) || doInitialize)
            {
              _log.debug("setting from orig");
              setText(i, origElem.getText(i));
              modified = 375 + (10000 * i);
            }
            savedOrig.setText(i, StringUtils.copy(origElem.getText(i)));
          }
        }
      }

      _log.debug("checkAndSet - templateAnchor");
      if (!StringUtils.equals(origElem.getTemplateAnchor(), getTemplateAnchor()))
      {
        _log.debug("orig != derived");
        if ((StringUtils.equals(savedOrig.getTemplateAnchor(),
                                origElem.getTemplateAnchor()))
                && !doInitialize)
        {
          if (nodeAddedToOrigAndDerived && getTemplateAnchor() == null)
          {
            _log.debug("setting from orig2");
            // We are the same as the orig element - added
            setTemplateAnchor(origElem.getTemplateAnchor());
            modified = 405;
          }
          else
          {
            // We apparently modified something we shouldn't have...
            different = 410;
          }
        }
        else
        {
          _log.debug("savedOrig != orig");
          // There are changes - bring them over
          if (StringUtils.equals(savedOrig.getTemplateAnchor(), getTemplateAnchor())
                  || doInitialize)
          {
            _log.debug("setting from orig");
            setTemplateAnchor(origElem.getTemplateAnchor());
            modified = 395;
          }
          savedOrig.setTemplateAnchor(StringUtils
                  .copy(origElem.getTemplateAnchor()));
        }
      }

      _log.debug("checkAndSet - xpathName");
      if (!StringUtils.equals(origElem.getXpathName(), getXpathName()))
      {
        _log.debug("orig != derived");
        if ((StringUtils.equals(savedOrig.getXpathName(), origElem.getXpathName()))
                && !doInitialize)
        {
          if (nodeAddedToOrigAndDerived && getXpathName() == null)
          {
            _log.debug("setting from orig2");
            // We are the same as the orig element - added
            setXpathName(origElem.getXpathName());
            modified = 425;
          }
          else
          {
            // We apparently modified something we shouldn't have...
            different = 430;
          }
        }
        else
        {
          _log.debug("savedOrig != orig");
          // There are changes - bring them over
          if (StringUtils.equals(savedOrig.getXpathName(), getXpathName())
                  || doInitialize)
          {
            _log.debug("setting from orig");
            setXpathName(origElem.getXpathName());
            modified = 415;
          }
          savedOrig.setXpathName(StringUtils.copy(origElem.getXpathName()));
        }
      }

      _log.debug("checkAndSet - exprs");
      // The count comes from this node. The derived node and orig are assumed to expose the same
      // expression slots.
      int len = getExprCount();
      for (int i = 0; i < len; i++)
      {
        if (_log.isDebugEnabled())
          _log.debug("checkAndSet - expr: " + getExprNames()[i]);
        // Expressions are compared with isExprSameAsOther, not equals. The third argument is 0
        // against orig and 1 against the snapshot, as the calls are written.
        if (!isExprSameAsOther(i, origElem, 0))
        {
          _log.debug("orig != derived");
          // Asked from orig's side, so the question is whether the original still matches the
          // snapshot.
          if (origElem.isExprSameAsOther(i, savedOrig, 1) && !doInitialize)
          {
            if (nodeAddedToOrigAndDerived && getExpr(i) == null)
            {
              _log.debug("setting from orig2");
              // We are the same as the orig element - added
              alignExprWithOther(i, origElem, context._exprFixupInfoList);
              modified = 445;
            }
            else
            {
              // We apparently modified something we shouldn't have...
              different = 450;
            }
          }
          else
          {
            _log.debug("savedOrig != orig");
            // There are changes - bring them over
            if (isExprSameAsOther(i, savedOrig, 1) || doInitialize)
            {
              _log.debug("setting from orig");
              alignExprWithOther(i, origElem, context._exprFixupInfoList);
              modified = 435;
            }
            // The snapshot is aligned with orig through the same fixup list, so its expressions
            // are tracked like the scalar fields.
            savedOrig.alignExprWithOther(i, origElem, context._exprFixupInfoList);
          }
        }
      }

      _log.debug("checkAndSet - startOffset");
      if (origElem.getStartOffset() != getStartOffset())
      {
        _log.debug("orig != derived");
        if ((savedOrig.getStartOffset() == origElem.getStartOffset()) && !doInitialize)
        {
          // For startOffset, the accepted empty value is 0.
          if (nodeAddedToOrigAndDerived && getStartOffset() == 0)
          {
            _log.debug("setting from orig2");
            // We are the same as the orig element - added
            setStartOffset(origElem.getStartOffset());
            modified = 465;
          }
          else
          {
            // We apparently modified something we shouldn't have...
            different = 470;
          }
        }
        else
        {
          _log.debug("savedOrig != orig");
          // There are changes - bring them over
          if (savedOrig.getStartOffset() == getStartOffset() || doInitialize)
          {
            _log.debug("setting from orig");
            setStartOffset(origElem.getStartOffset());
            modified = 455;
          }
          savedOrig.setStartOffset(origElem.getStartOffset());
        }
      }

      _log.debug("checkAndSet - column");
      if (origElem.getColumn() != getColumn())
      {
        _log.debug("orig != derived");
        if ((savedOrig.getColumn() == origElem.getColumn()) && !doInitialize)
        {
          // For column, the accepted empty value is 0.
          if (nodeAddedToOrigAndDerived && getColumn() == 0)
          {
            _log.debug("setting from orig2");
            // We are the same as the orig element - added
            setColumn(origElem.getColumn());
            modified = 485;
          }
          else
          {
            // We apparently modified something we shouldn't have...
            different = 490;
          }
        }
        else
        {
          _log.debug("savedOrig != orig");
          // There are changes - bring them over
          if (savedOrig.getColumn() == getColumn() || doInitialize)
          {
            _log.debug("setting from orig");
            setColumn(origElem.getColumn());
            modified = 475;
          }
          savedOrig.setColumn(origElem.getColumn());
        }
      }

      _log.debug("checkAndSet - delimInitator");
      if (!StringUtils.equals(origElem.getDelimInitiator(), getDelimInitiator()))
      {
        _log.debug("orig != derived");
        if ((StringUtils.equals(savedOrig.getDelimInitiator(),
                                origElem.getDelimInitiator()))
                && !doInitialize)
        {
          // Delimiters are strings, and null is the empty value accepted on an added node.
          if (nodeAddedToOrigAndDerived && getDelimInitiator() == null)
          {
            _log.debug("setting from orig2");
            // We are the same as the orig element - added
            setDelimInitiator(origElem.getDelimInitiator());
            modified = 505;
          }
          else
          {
            // We apparently modified something we shouldn't have...
            different = 510;
          }
        }
        else
        {
          _log.debug("savedOrig != orig");
          // There are changes - bring them over
          if (StringUtils.equals(savedOrig.getDelimInitiator(), getDelimInitiator())
                  || doInitialize)
          {
            _log.debug("setting from orig");
            setDelimInitiator(origElem.getDelimInitiator());
            modified = 495;
          }
          // Unlike the text fields above, the snapshot gets orig's delimiter value without
          // StringUtils.copy.
          savedOrig.setDelimInitiator(origElem.getDelimInitiator());
        }
      }

      _log.debug("checkAndSet - delimIncludeInitator");
      if (origElem.isDelimIncludeInitiator() != isDelimIncludeInitiator())
      {
        _log.debug("orig != derived");
        if ((savedOrig.isDelimIncludeInitiator() == origElem.isDelimIncludeInitiator())
                && !doInitialize)
        {
          // For the include-initiator flag, the accepted value is false.
          if (nodeAddedToOrigAndDerived && !isDelimIncludeInitiator())
          {
            _log.debug("setting from orig2");
            // We are the same as the orig element - added
            setDelimIncludeInitiator(origElem.isDelimIncludeInitiator());
            modified = 525;
          }
          else
          {
            // We apparently modified something we shouldn't have...
            different = 530;
          }
        }
        else
        {
          _log.debug("savedOrig != orig");
          // There are changes - bring them over
          if (savedOrig.isDelimIncludeInitiator() == isDelimIncludeInitiator()
                  || doInitialize)
          {
            _log.debug("setting from orig");
            setDelimIncludeInitiator(origElem.isDelimIncludeInitiator());
            modified = 515;
          }
          savedOrig.setDelimIncludeInitiator(origElem.isDelimIncludeInitiator());
        }
      }

      _log.debug("checkAndSet - delimTerminator");
      if (!StringUtils.equals(origElem.getDelimTerminator(), getDelimTerminator()))
      {
        _log.debug("orig != derived");
        if ((StringUtils.equals(savedOrig.getDelimTerminator(),
                                origElem.getDelimTerminator()))
                && !doInitialize)
        {
          if (nodeAddedToOrigAndDerived && getDelimTerminator() == null)
          {
            _log.debug("setting from orig2");
            // We are the same as the orig element - added
            setDelimTerminator(origElem.getDelimTerminator());
            modified = 545;
          }
          else
          {
            // We apparently modified something we shouldn't have...
            different = 550;
          }
        }
        else
        {
          _log.debug("savedOrig != orig");
          // There are changes - bring them over
          if (StringUtils.equals(savedOrig.getDelimTerminator(), getDelimTerminator())
                  || doInitialize)
          {
            _log.debug("setting from orig");
            setDelimTerminator(origElem.getDelimTerminator());
            modified = 535;
          }
          savedOrig.setDelimTerminator(origElem.getDelimTerminator());
        }
      }

      _log.debug("checkAndSet - delimIncludeInitator");
      if (origElem.isDelimIncludeTerminator() != isDelimIncludeTerminator())
      {
        _log.debug("orig != derived");
        if ((savedOrig.isDelimIncludeTerminator() == origElem.isDelimIncludeTerminator())
                && !doInitialize)
        {
          // For the include-terminator flag, the accepted value is false.
          if (nodeAddedToOrigAndDerived && !isDelimIncludeTerminator())
          {
            _log.debug("setting from orig2");
            // We are the same as the orig element - added
            setDelimIncludeTerminator(origElem.isDelimIncludeTerminator());
            modified = 565;
          }
          else
          {
            // We apparently modified something we shouldn't have...
            different = 570;
          }
        }
        else
        {
          _log.debug("savedOrig != orig");
          // There are changes - bring them over
          if (savedOrig.isDelimIncludeTerminator() == isDelimIncludeTerminator()
                  || doInitialize)
          {
            _log.debug("setting from orig");
            setDelimIncludeTerminator(origElem.isDelimIncludeTerminator());
            modified = 555;
          }
          savedOrig.setDelimIncludeTerminator(origElem.isDelimIncludeTerminator());
        }
      }

      _log.debug("checkAndSet - delimRelease");
      if (!StringUtils.equals(origElem.getDelimRelease(), getDelimRelease()))
      {
        _log.debug("orig != derived");
        if ((StringUtils.equals(savedOrig.getDelimRelease(), origElem.getDelimRelease()))
                && !doInitialize)
        {
          if (nodeAddedToOrigAndDerived && getDelimRelease() == null)
          {
            _log.debug("setting from orig2");
            // We are the same as the orig element - added
            setDelimRelease(origElem.getDelimRelease());
            modified = 585;
          }
          else
          {
            // We apparently modified something we shouldn't have...
            different = 590;
          }
        }
        else
        {
          _log.debug("savedOrig != orig");
          // There are changes - bring them over
          if (StringUtils.equals(savedOrig.getDelimRelease(), getDelimRelease())
                  || doInitialize)
          {
            _log.debug("setting from orig");
            setDelimRelease(origElem.getDelimRelease());
            modified = 575;
          }
          savedOrig.setDelimRelease(origElem.getDelimRelease());
        }
      }

      _log.debug("checkAndSet - ediSyntaxRules");
      if (!StringUtils.equals(origElem.getEdiSyntaxRules(), getEdiSyntaxRules()))
      {
        _log.debug("orig != derived");
        if ((StringUtils
                .equals(savedOrig.getEdiSyntaxRules(), origElem.getEdiSyntaxRules()))
                && !doInitialize)
        {
          if (nodeAddedToOrigAndDerived && getEdiSyntaxRules() == null)
          {
            _log.debug("setting from orig2");
            // We are the same as the orig element - added
            setEdiSyntaxRulesNoValidate(origElem.getEdiSyntaxRules());
            modified = 605;
          }
          else
          {
            // We apparently modified something we shouldn't have...
            different = 610;
          }
        }
        else
        {
          _log.debug("savedOrig != orig");
          // There are changes - bring them over
          if (StringUtils.equals(savedOrig.getEdiSyntaxRules(), getEdiSyntaxRules())
                  || doInitialize)
          {
            _log.debug("setting from orig");
            setEdiSyntaxRulesNoValidate(origElem.getEdiSyntaxRules());
            modified = 595;
          }

          // The snapshot also uses the NoValidate setter and a StringUtils.copy of orig's rules.
          savedOrig.setEdiSyntaxRulesNoValidate(StringUtils.copy(origElem
                  .getEdiSyntaxRules()));
        }
      }

      _log.debug("checkAndSet - ediElemType");
      if (origElem.getEdiElemType() != getEdiElemType())
      {
        _log.debug("orig != derived");
        if ((savedOrig.getEdiElemType() == origElem.getEdiElemType()) && !doInitialize)
        {
          // For EDI element type, the accepted empty value is 0.
          if (nodeAddedToOrigAndDerived && getEdiElemType() == EDI_ELEM_NONE)
          {
            _log.debug("setting from orig2");
            // We are the same as the orig element - added
            setEdiElemType(origElem.getEdiElemType());
            modified = 625;
          }
          else
          {
            // We apparently modified something we shouldn't have...
            different = 630;
          }
        }
        else
        {
          _log.debug("savedOrig != orig");
          // There are changes - bring them over
          if (savedOrig.getEdiElemType() == getEdiElemType() || doInitialize)
          {
            _log.debug("setting from orig");
            setEdiElemType(origElem.getEdiElemType());
            modified = 615;
          }
          savedOrig.setEdiElemType(origElem.getEdiElemType());
        }
      }

      _log.debug("checkAndSet - externalName");
      if (!StringUtils.equals(origElem.getExternalName(), getExternalName()))
      {
        _log.debug("orig != derived");
        if ((StringUtils.equals(savedOrig.getExternalName(), origElem.getExternalName()))
                && !doInitialize)
        {
          if (nodeAddedToOrigAndDerived && getExternalName() == null)
          {
            _log.debug("setting from orig2");
            // We are the same as the orig element - added
            setExternalName(origElem.getExternalName());
            // This reuses the same codes as the delimiter initiator branch, so these values alone
            // do not tell the two fields apart in the test print.
            modified = 505;
          }
          else
          {
            // We apparently modified something we shouldn't have...
            different = 510;
          }
        }
        else
        {
          _log.debug("savedOrig != orig");
          // There are changes - bring them over
          if (StringUtils.equals(savedOrig.getExternalName(), getExternalName())
                  || doInitialize)
          {
            _log.debug("setting from orig");
            setExternalName(origElem.getExternalName());
            modified = 495;
          }
          savedOrig.setExternalName(origElem.getExternalName());
        }
      }

      // Always copied from orig when bit 0x10 is set. It has no snapshot and never counts as
      // modified or different.
      setJavaFlatSubclassRoot(origElem.isJavaFlatSubclassRoot());

    }

    // Tell the substructure it has changed
    if (modified > 0)
    {
      // Test-only trace that prints the code of the last field copied, together with the ids of
      // both nodes.
      if (_testLogModified)
      {
        System.out.println("derivedSetOrig: " + modified
                + " der: " + Util.thisId(this)
                + " orig: " + Util.thisId(origElem));
      }
      // Called once per merge, however many fields changed, so the substructure is only notified
      // once.
      modified(0);
    }

    // Check for orig/derived discrepancies
    if (isDifferentFromInherited() && isNewInChild())
    {
      // Reads the flag as left by the previous merge. An element flagged before that is new in the
      // child stays flagged even when no field differs now.
      different = 650;
    }

    // Set the state
    setDifferentFromInherited(different > 0, context._condValOptions);
  }

    /** Return the text which indicates the current iteration */
    public String getIterText()
        {
        // Returns null when at most one occurrence is allowed. For example, min 1 and max -1 give
        // " (1:*)", and min 0 and max 5 give " (0:5)".
        if (_occurMaxTimes == 0 || _occurMaxTimes == 1)
            {
            return null;
            }
        StringBuffer sb = new StringBuffer();
        sb.append(" (");
        sb.append(Integer.toString(_occurMinTimes));
        sb.append(":");
        // -1 means unbounded
        if (_occurMaxTimes == -1)
            {
            sb.append("*");
            }
        else
            {
            sb.append(Integer.toString(_occurMaxTimes));
            }
        sb.append(")");

        return sb.toString();
        }

    public Iterator getDiagramChildren()
        {
        List children = new ArrayList();
        processDiagramChildren(children, false);
        return children.iterator();
        }

    public Iterator getDiagramAttributes()
        {
        List children = new ArrayList();
        processDiagramChildren(children, true);
        return children.iterator();
        }

    /**
     * Type 5 children are skipped entirely. An invisible child is flattened: its own children are
     * spliced in where it stands. With attributes true only type 1 is kept; with attributes false
     * everything except type 1 is kept.
     */
    protected void processDiagramChildren(List children, boolean attributes)
        {
        // Simply return the group children in place
        int len = getReadOnlyChildCount();
        for (int i = 0; i < len; i++)
            {
            ElemNode child = (ElemNode) getReadOnlyChildAt(i);
            if (child.getElemType() == ELEM_VALUE)
                continue;
            if (!child.isVisible())
                {
                child.processDiagramChildren(children, attributes);
                }
            else
                {
                if ((attributes && child.getElemType() == ELEM_ATTRIBUTE)
                        || (!attributes && child.getElemType() != ELEM_ATTRIBUTE))
                    children.add(child);
                }
            }
        }

    /**
     * Sets the namespace of this elem from the namespace uri of another elem.
     * 
     * @param otherElem
     *            Elem to copy the namespace uri from
     */
    public void copyNamespaceUriFrom(ElemNode otherElem)
        {
        String nsUri = otherElem.getNamespaceUri();

        // A null URI, or an xml rep with no namespace containers, returns silently with nothing
        // changed. A URI that cannot be found in the containers throws DesignException 114.
        if (nsUri == null)
            return;

        XmlRepRuntimeImpl xmlRep = getStructNode().getXmlRepRuntime(this);

        // If there are no namespace containers associated with this xml rep,
        // we're out of luck
        if (xmlRep == null || xmlRep.getNamespaceContainers() == null
                || xmlRep.getNamespaceContainers().size() == 0)
            return;

        NamespaceNode nsNode = getStructNode().getNsHolderDelegate(this)
                .findNamespaceByUri(nsUri, xmlRep);
        if (nsNode == null)
            {
            String error = NLS.bind(Messages.ElemNode_NamespaceUriNotFoundInNamespaceContainer,
                    new Object[] { nsUri,
                            getStructNode().getNsHolderDelegate(this).getNamespaceContainerNodes(xmlRep),
                            otherElem.getStructNode() });
            throw new DesignException(114, error);
            }

        setNamespaceIndex(getStructNode().addElemNamespace(nsNode, this));
        }

    /**
     * @see com.valtano.base.BaseNode#cloneNoChildren
     */
    @Override
    public Object cloneNoChildren(int reason)
        {
        ElemNode elemNode = (ElemNode) super.cloneNoChildren(reason);

        // The counter goes up for every clone, whatever the reason.
        getTransformCounters()._elemCreation++;

        // Reason 1 resets the icon type to -1 so it is recomputed, and clears the clone's saved
        // copies so they are re-established.
        if (reason == 1)
            {
            // We want this to be recomputed properly from the context
            setIconType(ICON_NOT_CALCULATED);

            // We want the saved copies to be re-established
            elemNode.clearoutSavedCopies();
            }

        return elemNode;
        }

    /**
     * Fixup the inheritance and project bindings after a clone.
     */
    @Override
    public void postCloneFixup(BaseNode structNode, int level)
        {
        // The struct node is bound before anything else, because reparsing an expression requires
        // a non-null _structNode.
        _structNode = (StructNode) structNode;

        // The toplevel processes all the children
        if (level == 0)
            {
            postCloneInheritanceFixup(false);
            conditionalValidateAfterModified(0);
            }

        // Do the runtime project binding
        fixupProjectNode();

        postCloneFixupExpr(this);

        super.postCloneFixup(structNode, level);
        }

    /**
     * The top level call is on a struct node, so it doesn't need correcting
     * 
     * @param parentInherits
     *            True if our parent inherits
     * 
     */
    private void postCloneInheritanceFixup(boolean parentInherits)
        {
        if (_log.isDebugEnabled())
            {
            _log.debug("postCloneInheritanceFix: " + this + " parentInherits: " + parentInherits);
            }

        // Invalidate the icon type, this will cause it to be recreated
        // from the context when it is neeeded
        setIconType(ICON_NOT_CALCULATED);

        // A node with inheritsFrom marks all of its descendants as inheriting. The node itself
        // counts as inheriting only when its copy rule is nonzero.
        boolean thisInherits = parentInherits;
        if (hasInheritsFrom())
            {
            parentInherits = true;

            if (getInheritsFromCopyRule() != INHERIT_COPY_NONE)
                {
                thisInherits = true;
                }
            }

        // A node that does not inherit drops every inherited and saved-original pointer. A saved
        // derived copy, if any, is left as it is.
        if (!thisInherits)
            {
            // Remove inheritence pointers if we don't hook up anything
            _log.debug("postCloneInheritanceFix: clearing inheritance pointers");
            setInheritedElem(null);
            setInheritedElemAtInheritsFrom(null);
            setSavedOrigCopy(null);
            setSavedOrigCopyAtInheritsFrom(null);
            }
        else
            {
            ElemNode clonedElem;
            // The saved copies are replaced by their own clones, so the clone and the source never
            // share them.
            if (_savedOrigCopy != null)
                {
                clonedElem = (ElemNode) _savedOrigCopy.cloneNode(1);
                setSavedOrigCopy(clonedElem);
                }

            if (_savedOrigCopyAtInheritsFrom != null)
                {
                clonedElem = (ElemNode) _savedOrigCopyAtInheritsFrom.cloneNode(1);
                setSavedOrigCopyAtInheritsFrom(clonedElem);
                }

            if (_savedDerivedCopy != null)
                {
                clonedElem = (ElemNode) _savedDerivedCopy.cloneNode(1);
                setSavedDerivedCopy(clonedElem);
                }
            }

        // This recurses over all children, not only visible ones, and passes along the flag as it
        // was updated above.
        int len = getAllChildCount();
        for (int i = 0; i < len; i++)
            {
            ElemNode child = (ElemNode) getAllChildAt(i);

            child.postCloneInheritanceFixup(parentInherits);
            }
        }

    /**
     * If the inherited struct doesn't belong to this project, find the
     * corresponding struct in this project and inherit from that.
     */
    protected void fixupProjectNode()
        {
        if (getInheritsFromFile() != null)
            {
            StructNode inheritsFrom = getInheritsFrom();

            // The inheritance is rebound only when the lookup returns a different struct node. The
            // saved derived copy is fixed up recursively.
            StructNode newInheritsFrom = (StructNode) fixReferenceForThisProject(inheritsFrom);
            if (inheritsFrom != newInheritsFrom)
                {
                setInheritsFromWithStatus(newInheritsFrom);
                }
            }

        // Fix up the saved derived copy as well
        if (_savedDerivedCopy != null)
            _savedDerivedCopy.fixupProjectNode();
        }

    /** A CSV line of the header StructNodeImpl writes (path, data type, occurs, description), then the kids' */
    @Override
    public void exportToCsv(Writer os, String pathPrefix, boolean recurse) throws IOException
        {
        os.write(Util.escapeForCsv((pathPrefix == null ? "" : pathPrefix) + getIdentifyingPath()) + ","
            + Util.escapeForCsv(Types.typeToString(getDataType())) + "," + Util.escapeForCsv(getOccurText()) + ","
            + Util.escapeForCsv(getDescription()) + "\n");
        if (recurse)
            doExportKidsToCsv(os, pathPrefix);
        }

    /**
     * Do exporting of kids for a struct group.
     * 
     * @param os
     *            Output stream
     * @param pathPrefix
     *            Initial part of corrected path for fixup
     */
    public void doExportKidsToCsv(Writer os, String pathPrefix) throws IOException
        {
        int len = getChildCount();
        if (len != 0)
            {
            for (int i = 0; i < len; i++)
                {
                getChildAt(i).exportToCsv(os, pathPrefix, true);
                }
            }
        else
            {
            // When there are no children, an inheriting group container exports the inherited
            // root's children under the same prefix.
            if (isGroupContainer() && hasInheritsFrom())
                {
                // If this is a group container and has children that
                // were inherited but not displayed, display them as an
                // aid for the user
                ElemNode rootElem = getInheritsFrom().getRootElem();
                if (rootElem != null)
                    rootElem.doExportKidsToCsv(os, pathPrefix);
                }
            }

        }

    /**
     * Returns a <code>String</code> representation of the XML structure from
     * this element, with indents.
     * 
     * @param exportChildren
     *            False to export only this node and not its children
     * @return XML document
     */
    @Override
    public String exportToPrintableXmlString(boolean exportChildren) throws IOException
        {
        // The allow and ignore scopes are paired in finally blocks, so the state is restored even
        // if export or path building throws.
        startCondValidateAllow();
        try
            {
            return super.exportToPrintableXmlString(exportChildren);
            }
        finally
            {
            endCondValidateAllow();
            }
        }

    public static IPath getPackageBase(IPath packagePath, IFile file)
        {
        // The first segment and the file name are dropped, and then that many trailing segments
        // are removed from packagePath. For example, "src/a/b/X.xml" leaves "a/b", so "p/q/a/b"
        // gives "p/q".
        IPath thisPath = file.getProjectRelativePath().removeFirstSegments(1).removeLastSegments(1);
        IPath packageBase = packagePath.removeLastSegments(thisPath.segmentCount());

        return packageBase;
        }

    private String getQualifiedNameIgnoreCase()
        {
        BaseNode parentNode = getParentBaseNode();
        if (parentNode == null)
            return getName();

        // Find out if we are a "dup" or we have a dup
        // If there is a sibling with the same name - count ourself if we are
        // one of them
        int childLen = parentNode.getChildCount();
        // Counts earlier siblings whose names match case-insensitively, plus this node itself.
        // Only earlier siblings count, so the first of several duplicates keeps its plain name.
        // For siblings "a", "A", "a", the third becomes "a[3]".
        int index = 0;
        for (int j = 0; j < childLen; j++)
            {
            BaseNode childNode = parentNode.getChildAt(j);
            if (this == childNode)
                {
                index++;
                break;
                }

            if (getName().equalsIgnoreCase(childNode.getName()))
                {
                index++;
                }
            }

        return index > 1 ? getName() + "[" + index + "]" : getName();
        }

    /** Return a value object from a property -- called in response to importProp */
    @Override
    protected Object propValueFromString(String propName, Class type, String value)
        {
        if (propName.equals(USE_CHILDREN_OF))
            {
            // The value is treated as an elem path and resolved through the struct node, so
            // _structNode must already be set.
            return getStructNode().findElem(value);
            }
        else
            {
            return super.propValueFromString(propName, type, value);
            }
        }

    /**
     * Return true if we can reparse the expr - which means getStructNode works
     * properly
     */
    @Override
    protected boolean isExprReparseAllowed()
        {
        if (_structNode != null)
            return true;

        return false;
        }

    @Override
    public boolean isRemoveExprAllowed()
        {
        // Not allowed for elements of type 5
        if (getElemType() != ELEM_VALUE)
            return true;

        return false;
        }

    /*---------------------------------------------------------------------------*/
    /* */
    /*------------------- IMPORT / EXPORT ---------------------------------------*/
    /* */
    /*---------------------------------------------------------------------------*/


    @Override
    public void doExport(ImportExportContext context) throws IOException
        {
        // This is the same current version that doImportProperties passes to importVersion. Raising it
        // without adding an import gate misreads older files.
        int version = CURRENT_VERSION;
        boolean print = context.isPrintable();

        context.exportVersion(NodeTypeNumbers.ELEM, version);
        // "conflict" is always written as false.
        context.exportPropBoolean(false, "conflict");
        context.exportPropBoolean(isIgnoreInheritedAdditions(), IGNORE_INHERITED_ADDITIONS);
        context.exportPropBoolean(isDifferentFromInheritedFlag(0), "differentFromInherited");
        context.exportPropBoolean(isDifferentFromInheritedFlag(COND_VAL_NESTED),
                "differentFromInheritedAtInheritsFrom");
        context.exportPropInt(_differentFromInheritedCount, "differentFromInheritedCount");
        context.exportPropInt(_inheritsFromIncarnation, "inheritsFromIncarnation");

        // Children are written when printing, when nothing is inherited from a file, or when the
        // elem differs from its source and has been initialized. Otherwise they are skipped and
        // later rebuilt from the inherited struct.
        if (print || _inheritsFromFile == null || (isDifferentFromInherited() && !isNeedInheritInit()))
            {
            setChildrenExported(true);
            }
        else
            {
            if (_log.isDebugEnabled())
                {
                _log.debug("doExport: " + this + " - skipping export of children");
                }

            // Skip exporting children since this came from an inheritsFrom
            // and have not been initialized
            setChildrenExported(false);
            }

        if (_recursiveInheritElem != null)
            {
            // The recursive inherit elem is saved as a path relative to this struct, so it must
            // belong to the same struct.
            if (_recursiveInheritElem.getStructNode() != getStructNode())
                Util.impossible("RecursiveInheritElem not in this struct");

            context.exportPropString(_recursiveInheritElem.getIdentifyingPath(), RECURSIVEINHERITELEM);
            }

        context.exportObject(_structNode, "structNode");

        context.exportObject(_savedOrigCopy, SAVED_ORIG_COPY);

        // Indexes 0 to 5 must line up with TEXT_PROP_NAMES and with the import loop. Null texts
        // are not written.
        for (int i = 0; i <= 5; i++)
            {
            if (getText(i) != null)
                context.exportString(getText(i), TEXT_PROP_NAMES[i]);
            }

        context.exportString(_templateAnchor, TEMPLATE_ANCHOR);
        context.exportObject(_savedDerivedCopy, "savedDerivedCopy");

        context.exportPropLong(_inheritsFromTimestamp, "inheritsFromTimestamp");
        context.exportPropBoolean(isNeedInheritInit(), "needInheritInit");

        context.exportPropBoolean(isInheritsInThisStruct(), INHERITS_IN_THIS_STRUCT);
        context.exportObject(_savedOrigCopyAtInheritsFrom, SAVED_ORIG_COPY_AT_INHERITS_FROM);

        super.doExport(context);
        }

    /**
     * @see com.valtano.base.BaseNode#doImportProperties(ImportExportContext)
     */
    @Override
    public void doImportProperties(ImportExportContext context) throws IOException
        {
        // Object references are only used in doImportObjects, since
        // doImportProperties is called for every object before
        // doImportObjects we don't get stuck with unbound objects
        _version = context.importVersion(NodeTypeNumbers.ELEM, CURRENT_VERSION);

        super.doImportProperties(context);

        if (_version >= 6)
            {
            setDifferentFromInheritedFlag(context.importPropBoolean("differentFromInherited"), 0);
            setDifferentFromInheritedFlag(context.importPropBoolean("differentFromInheritedAtInheritsFrom"),
                    COND_VAL_NESTED);
            _differentFromInheritedCount = context.importPropInt("differentFromInheritedCount");
            _inheritsFromIncarnation = context.importPropInt("inheritsFromIncarnation");
            setIgnoreInheritedAdditions(context.importPropBoolean(IGNORE_INHERITED_ADDITIONS));
            }

        if (_version >= 11)
            {
            _inheritsFromTimestamp = context.importPropLong("inheritsFromTimestamp");
            setNeedInheritInit(context.importPropBoolean("needInheritInit"));
            }
        else
            {
            // This prop doesn't exist anymore in version 11

            // If children weren't exported, they need to be
            // initialized from the inherited elements
            if (context.importPropBoolean("noChildrenExported"))
                {
                setNeedInheritInit(true);
                }
            }

        if (_version >= 12)
            {
            setInheritsInThisStruct(context.importPropBoolean(INHERITS_IN_THIS_STRUCT));
            }
        else
            {
            // In this old version, anything that inherits, inherits
            // from elems in it's own struct
            setInheritsInThisStruct(true);

            // If the inheritance is already displaying differences when we
            // import, we want an initialization to occur in order to clean it up
            if (isDifferentFromInheritedFlag())
                {
                setMaybeDifferentFromInherited(true);
                }

            setDifferentFromInheritedFlag(false, 0);
            _differentFromInheritedCount = 0;
            }

        if (_version >= 18)
            {
            // The struct node is not bound while properties import, so the path cannot be resolved
            // yet. It is parked in temp storage and resolved in doImportObjects.
            String path = context.importPropString(RECURSIVEINHERITELEM);
            if (path != null)
                {
                // The struct node import has been deferred, the links will
                // not work yet.
                Map tempStorage = context.createTempStorageMap(this);
                tempStorage.put(RECURSIVEINHERITELEM, path);
                }
            }

        if (_version < 13)
            {
            // Files older than version 13 could use group type 5, which now loads as 0.
            if (_groupType == 5)
                _groupType = GROUP_NONE;
            }

        if (_version < 14)
            {
            // Convert the old data type to the new type and format
            long oldType = context.importPropLong("dataType");
            // Files older than version 14 stored a single long. Two of its values expand into a
            // type and format pair; every other value goes through Types.getTypeFromOldType.
            if (oldType == 131072L)
                {
                setDataType(31);
                setDataFormat(DF_DATE_CCYYMMDD);
                }
            else if (oldType == 262144L)
                {
                setDataType(32);
                setDataFormat(DF_TIME_HHMM);
                }
            else
                {
                setDataType(Types.getTypeFromOldType(oldType));
                }
            }
        else
            {
            _dataType = context.importPropInt("dataType");
            }

        if (_version < 15)
            {
            // Files older than version 15 used rule 1 and rule 2; these map to 31 and 16. Any
            // other value passes through unchanged.
            switch (_inheritsFromCopyRule)
                {
            case 1:
                _inheritsFromCopyRule = INHERIT_COPY_ALL;
                break;
            case 2:
                _inheritsFromCopyRule = 16;
                break;
                }
            }

        if (_version < 16)
            {
            // Files older than version 16 gain bit 4 whenever bit 0x10 is set. Because this runs
            // after the version-15 remap, an old rule 2 becomes 16 and then 20, while an old rule
            // 1 becomes 31, which already has bit 4.
            if ((_inheritsFromCopyRule & 0x10) != 0)
                _inheritsFromCopyRule |= 4;
            }

        if (_version < 17)
            {
            // Files older than version 17 could hold both a group type and a data type. The group
            // type wins and the data type is cleared.
            if (_dataType != 0 && _groupType != GROUP_NONE)
                _dataType = 0;
            }
        }

    /**
     * @see com.valtano.base.BaseNode#doImportObjects(ImportExportContext)
     */
    @Override
    public void doImportObjects(ImportExportContext context) throws IOException
        {
        boolean runtimeOnly = context.getRuntime().isRuntimeOnly();

        if (_version >= 6)
            {
            _structNode = (StructNode) context.importObject("structNode");
            _savedOrigCopy = (ElemNode) context.importObject(SAVED_ORIG_COPY);

            for (int i = 0; i <= 5; i++)
                {
                String text = context.importString(TEXT_PROP_NAMES[i]);
                // The text is always read, even when runtime-only, but it is stored only outside
                // runtime-only mode.
                if (!runtimeOnly)
                    setText(i, text);
                }

            _templateAnchor = context.importString(TEMPLATE_ANCHOR);

            // Old runtime elem node versions import the elem objects here
            if (getRuntimeElemNodeVersion() == 0)
                {
                doImportElemObjects(context);
                }
            }

        if (_version >= 10)
            {
            _savedDerivedCopy = (ElemNode) context.importObject("savedDerivedCopy");
            }

        if (_version >= 12)
            {
            _savedOrigCopyAtInheritsFrom = (ElemNode) context.importObject(SAVED_ORIG_COPY_AT_INHERITS_FROM);
            }

        // Through version 17 the default value was stored as a string object. A null string leaves
        // the default untouched.
        if (_version <= 17)
            {
            // Older versions stored the default value as a string
            String defaultValue = context.importString("defaultValue");

            if (defaultValue != null)
                {
                setDefaultValue(defaultValue);
                }
            }

        if (_version >= 18)
            {
            Map tempStorage = context.getTempStorageMap(this);
            if (tempStorage != null)
                {
                String path = (String) tempStorage.get(RECURSIVEINHERITELEM);
                if ((path != null && _structNode != null))
                    {
                    _recursiveInheritElem = _structNode.findElem(path, false);
                    if (_recursiveInheritElem != null && _recursiveInheritElem.getStructNode() != getStructNode())
                        Util.impossible("RecursiveInheritElem not in this struct");
                    }

                // The temp map is destroyed whenever it exists, even if the path stayed
                // unresolved. A resolved elem outside this struct is treated as impossible.
                context.destroyTempStorageMap(this);
                }
            }

        super.doImportObjects(context);

        // This runs after super.doImportObjects, so files older than version 18 always end with
        // lastSIValidated invalidated.
        if (_version < 18)
            {
            // Any lastSIValidated from a previous implementation should be invalidated
            invalidateLastSIValidated();
            }
        }

    /**
     * Return a display string for an element which shows the ancestor struct
     * tree plus its own identifying path
     */
    public String listDisplayString()
        {
        // Without a struct node the path is prefixed with "<no struct>".
        if (getStructNode() == null)
            {
            return "<no struct> " + getIdentifyingPath();
            }
        return getStructNode().listDisplayString() + " " + getIdentifyingPath();
        }

    /** Return the treeDisplayString for the Tree (UI) */
    @Override
    public String treeDisplayString()
        {
        return treeDisplayString(null);
        }

    /** Return the treeDisplayString for the Tree (UI) with the given iteration text */
    public String treeDisplayString(String iterText)
        {
        // An unnamed elem shows as an empty string. A root gets iteration text only when the
        // caller passes it in. For example, "item", " (0:*)" and "x" give "item (0:*)  x", with
        // two spaces before the description.
        if (getName() == null)
            return "";

        if (!isRoot() && iterText == null)
            {
            iterText = getIterText();
            }

        String name = getQualifiedName(2, getName(), 0);

        String desc = getDescription();
        if (iterText == null)
            {
            if (desc != null)
                return name + "  " + desc;
            return name;
            }

        if (desc != null)
            {
            return name + iterText + "  " + desc;
            }

        return name + iterText;
        }

    @Override
    public String toString()
        {
        try
            {
            startCondValidateIgnore();
            return getIdentifyingPath();
            }
        finally
            {
            endCondValidateIgnore();
            }
        }

    /**
     * Return true if a copy utility is needed; this is always the case for
     * copy rule 24.
     */
    @Override
    public boolean isCopyUtilityNeeded()
        {
        if (getInheritsFromCopyRule() == INHERIT_COPY_ALL_EXCEPT_OCCURS_NAME_SEQUENCEID)
            {
            return true;
            }

        return super.isCopyUtilityNeeded();
        }

    /**
     * Get the object to hold counters and other info for transform
     * 
     * @return Current instance of TransformCounters
     */
    public TransformCounters getTransformCounters()
        {
        return (TransformCounters) getRuntime().getCounters();
        }

    public void setDisableExprValidation(boolean b)
        {
        // The flag lives in a static ThreadLocal, so setting it through any elem affects every
        // elem used on the same thread.
        _threadContext.get().setDisableExprValidation(b);
        }

    @Override
    public boolean isDisableExprValidation()
        {
        return _threadContext.get().isDisableExprValidation();
        }
}
