/*
 * Exposes localized user-interface text for the struct package as static string fields that are
 * filled in from a properties bundle. Loading happens once, in the static initializer, which hands
 * the bundle base name and this class to the Eclipse NLS helper. That helper matches the public
 * static String fields by name to keys in the bundle and assigns the translated values. Callers
 * just read a field such as Messages.ElemNode_Name, and the first such read triggers class
 * initialization, so the text is in place before any caller sees it.
 */
package com.valtano.transform.struct;

import org.eclipse.osgi.util.NLS;

/**
 * Extending NLS is what makes the inherited initializeMessages call below available; the subclass
 * adds no behavior of its own, only the field declarations that serve as the list of keys to load.
 */
public class Messages extends NLS
{
    /**
     * Base name of the properties bundle, written as a dotted path; NLS resolves it to
     * messages.properties in this package directory plus any locale-specific variants, preferring
     * the closest match to the current locale. The value is a compile-time constant, so it is
     * already set when the static block reads it. It has to stay in step with where the properties
     * file actually sits in the source tree, or no field receives its text.
     */
    private static final String BUNDLE_NAME = "com.valtano.transform.struct.messages"; //$NON-NLS-1$

    /**
     * Each public static String field names one key in the bundle: the field identifier, with its
     * prefix and its exact spelling and case, is the key that NLS looks up. Renaming a field
     * therefore also requires renaming its key in every properties file, or the field loses its
     * text. The fields must stay public, static and non-final because NLS assigns them by
     * reflection while the class is initialized, and a final field could not be assigned that way.
     */
    public static String ElemNode_0;

    public static String ElemNode_1;

    public static String ElemNode_10;

    public static String ElemNode_11;

    public static String ElemNode_12;

    public static String ElemNode_13;

    public static String ElemNode_14;

    public static String ElemNode_15;

    public static String ElemNode_16;

    public static String ElemNode_17;

    public static String ElemNode_18;

    public static String ElemNode_19;

    public static String ElemNode_2;

    public static String ElemNode_20;

    public static String ElemNode_21;

    public static String ElemNode_22;

    public static String ElemNode_23;

    public static String ElemNode_24;

    public static String ElemNode_25;

    public static String ElemNode_26;

    public static String ElemNode_27;

    public static String ElemNode_28;

    public static String ElemNode_3;

    public static String ElemNode_30;

    public static String ElemNode_31;

    public static String ElemNode_32;

    public static String ElemNode_33;

    public static String ElemNode_34;

    public static String ElemNode_35;

    public static String ElemNode_36;

    public static String ElemNode_37;

    public static String ElemNode_39;

    public static String ElemNode_4;

    public static String ElemNode_40;

    public static String ElemNode_41;

    public static String ElemNode_42;

    public static String ElemNode_43;

    public static String ElemNode_44;

    public static String ElemNode_45;

    public static String ElemNode_46;

    public static String ElemNode_47;

    public static String ElemNode_48;

    public static String ElemNode_49;

    public static String ElemNode_5;

    public static String ElemNode_50;

    public static String ElemNode_51;

    public static String ElemNode_52;

    public static String ElemNode_53;

    public static String ElemNode_54;

    public static String ElemNode_55;

    public static String ElemNode_56;

    public static String ElemNode_57;

    public static String ElemNode_58;

    public static String ElemNode_59;

    public static String ElemNode_6;

    public static String ElemNode_60;

    public static String ElemNode_61;

    public static String ElemNode_62;

    public static String ElemNode_63;
    
    public static String ElemNode_64;

    public static String ElemNode_7;

    public static String ElemNode_8;

    public static String ElemNode_9;

    /**
     * Named keys follow the numbered ones here, but declaration order has no effect on loading,
     * since fields are matched to keys by name and not by position.
     */
    public static String ElemNode_All;

    public static String ElemNode_Map;
    
    public static String ElemNode_Any;

    public static String ElemNode_AnyName;

    public static String ElemNode_AvroDecimalBytes;

    public static String ElemNode_AvroDecimalFixed;

    public static String ElemNode_IgnoreInheritedAdditions;
    
    public static String ElemNode_IgnoreInheritedAdditionsElems;

    public static String ElemNode_Base64;

    public static String ElemNode_BigEndian;

    public static String ElemNode_cannotBePastedHere;

    public static String ElemNode_CantRenameElemInChild;

    public static String ElemNode_CannotSetToUseChildrenOfYourself;

    public static String ElemNode_CantSetInheritanceElemHasChildren;

    public static String ElemNode_Character;

    public static String ElemNode_Choice;

    public static String ElemNode_Emit;

    public static String ElemNode_EmitDesc;

    public static String ElemNode_CodeValuePart;

    public static String ElemNode_Column;

    public static String ElemNode_Comments;

    public static String ElemNode_Composite;

    public static String ElemNode_DashUnbounded;

    public static String ElemNode_DataFormat;

    public static String ElemNode_DataType;

    public static String ElemNode_DateCalendar;

    public static String ElemNode_DateCCYYDashMM;

    public static String ElemNode_DateCCYY;

    public static String ElemNode_DateCCYYMMDD;

    public static String ElemNode_DateDDMMCCYY;

    public static String ElemNode_DateDDMMYY;

    public static String ElemNode_DateMMDDYY;

    public static String ElemNode_DateTimestamp;

    public static String ElemNode_DateYYMMDD;

    public static String ElemNode_DecimalPosition;

    public static String ElemNode_DefaultValue;

    public static String ElemNode_DeletedStruct;

    public static String ElemNode_DelimIncludeInit;

    public static String ElemNode_DelimIncludeTerm;

    public static String ElemNode_DelimInitiator;

    public static String ElemNode_DelimInitTerm;

    public static String ElemNode_DelimRelease;

    public static String ElemNode_DelimTerminator;

    public static String ElemNode_Default;

    public static String ElemNode_Description;

    public static String ElemNode_DropPasteStruct;

    public static String ElemNode_EdiElemRef;

    public static String ElemNode_EdiElementRef;

    public static String ElemNode_ElemType;

    public static String ElemNode_EdiElemType;

    public static String ElemNode_EdiElementType;

    public static String ElemNode_EdiSyntaxRules;

    public static String ElemNode_Element;

    public static String ElemNode_ErrorExpanding;

    public static String ElemNode_ErrorSettingInheritance;

    public static String ElemNode_Example;

    public static String ElemNode_Expression;

    public static String ElemNode_FieldName;

    public static String ElemNode_FirstCharacter;

    public static String ElemNode_FloatIBM;

    public static String ElemNode_GroupType;

    public static String ElemNode_GroupTypeElemType;

    public static String ElemNode_Hex;

    public static String ElemNode_IllegalCharacter;

    public static String ElemNode_InheritCopyRule;

    public static String ElemNode_InheritedElem;

    public static String ElemNode_InheritedElemNl;

    public static String ElemNode_InheritsFrom;

    public static String ElemNode_IODatabase;

    public static String ElemNode_IODesc;

    public static String ElemNode_IsNullable;

    public static String ElemNode_IsPresent;

    public static String ElemNode_IsPresentDesc;

    public static String ElemNode_IsVisible;

    public static String ElemNode_LittleEndian;

    public static String ElemNode_LongDesc;

    public static String ElemNode_Loop;

    public static String ElemNode_LoopColon;

    public static String ElemNode_LoopDesc;

    public static String ElemNode_LoopOptional;

    public static String ElemNode_LoopUnbounded;

    public static String ElemNode_LoopZero;

    public static String ElemNode_Mandatory;

    public static String ElemNode_MaxSize;

    public static String ElemNode_MinMaxSize;

    public static String ElemNode_MinSize;

    public static String ElemNode_mustBeLetter;

    public static String ElemNode_Name;

    public static String ElemNode_NamespaceURI;

    public static String ElemNode_NamespaceUriNotFoundInNamespaceContainer;

    public static String ElemNode_NodeColon;

    public static String ElemNode_None;

    public static String ElemNode_NotCopied;

    public static String ElemNode_NsCheckNoRep;

    public static String ElemNode_Null;

    public static String ElemNode_Nullable;

    public static String ElemNode_NullDesc;

    public static String ElemNode_OccurMaxTimes;

    public static String ElemNode_OccurMinTimes;

    public static String ElemNode_OnDefaultValue;

    public static String ElemNode_OnTemplateAnchor;

    public static String ElemNode_Optional;

    public static String ElemNode_OtherCompareValues;

    public static String ElemNode_Overridden;

    public static String ElemNode_PackedDecimal;

    public static String ElemNode_PackedDecimalSigned;

    public static String ElemNode_Purpose;

    public static String ElemNode_Reason;

    public static String ElemNode_RepHandlerStruct;

    public static String ElemNode_RequiresNamespaceContainer;

    public static String ElemNode_SapDecimal;

    public static String ElemNode_SapInteger;

    public static String ElemNode_Semantics;

    public static String ElemNode_Segment;

    public static String ElemNode_Sequence;

    public static String ElemNode_SequenceId;

    public static String ElemNode_SourceNodeNamespaceUri;

    public static String ElemNode_SpaceExpr;

    public static String ElemNode_Standard;

    public static String ElemNode_StartOffset;

    /**
     * ElemNode_StatrtOffset and ElemNode_StartOffset are distinct keys, and each field receives
     * only the entry with its own exact spelling.
     */
    public static String ElemNode_StatrtOffset;

    public static String ElemNode_StringNullTerm;

    public static String ElemNode_StructValidationResults;

    public static String ElemNode_TemplateAnchor;

    public static String ElemNode_ThisElem;

    public static String ElemNode_TimeHHMM;

    public static String ElemNode_TimeHHMMSSDD;

    public static String ElemNode_to;

    public static String ElemNode_Transaction;

    public static String ElemNode_TypeFormatDecimal;

    public static String ElemNode_Unbounded;

    public static String ElemNode_UriThatWasReplaced;
    
    public static String ElemNode_UseAllExceptNameOccursSeqid;

    public static String ElemNode_UseAllExceptNameDescOccursSeqid;
    
    public static String ElemNode_UseAllExceptNameOccurs;

    public static String ElemNode_UseAllExceptOccursSeqId;

    public static String ElemNode_UseEverything;

    public static String ElemNode_UseOnlyChildren;

    public static String ElemNode_UserNotes;

    public static String ElemNode_Util;

    public static String ElemNode_UtilDesc;

    public static String ElemNode_Validate;

    public static String ElemNode_ValidatingInheritance;

    public static String ElemNode_ValidationDesc;

    public static String ElemNode_Value;

    public static String ElemNode_ValueDesc;

    public static String ElemNode_Visible;

    public static String ElemNode_XmlAttribute;

    public static String ElemNode_XmlComment;

    public static String ElemNode_XmlProcInstr;

    public static String ElemNode_XmlText;

    public static String ElemNode_XPathName;

    public static String ElemNode_ZonedDecimal;

    public static String ElemNode_ZonedDecimalLeading;

    public static String ElemNode_ZonedDecimalLeadingSep;

    public static String ElemNode_ZonedDecimalTrailingSep;

    /**
     * Keys with the RepTypeNode prefix come from the same bundle and are loaded by the same static
     * block; the prefix is only part of the key name, so one properties file serves several groups
     * of messages.
     */
    public static String RepTypeNode_ErrorsInShowing;

    public static String RepTypeNode_Rep;

    /**
     * Grouping by prefix is a naming convention only: NLS gives no meaning to the text before the
     * underscore, and a StructNodeImpl key can be read by any class that can see Messages.
     */
    public static String StructNodeImpl_CannotPasteToTree;

    public static String StructNodeImpl_ErrorMovingOrCopying;

    public static String StructNodeImpl_OnlyStructElems;

    public static String StructNodeImpl_StructElemCannotBePaste;

    public static String StructNodeImpl_Structure;

    public static String StructNodeImpl_StructValResults;

    public static String StructNodeImpl_to;

    public static String StructNodeImpl_Validating;

    public static String StructReader_AlreadyRoot;

    public static String StructReader_Property;

    public static String StructReader_value;

    public static String StructRecordSizeCalculator_NullStructNode;

    public static String StructRecordSizeCalculator_NullElement;

    public static String StructRecordSizeCalculator_UnboundedElement;
    /**
     * Fields declared here without blank lines between them load exactly like the others. Adding a
     * message means declaring one more field anywhere in the class body and adding a line with the
     * same key to the properties file.
     */
    public static String ElemNode_ExternalName;
    public static String ElemNode_FirstCharacter_A;
    public static String ElemNode_IllegalCharacter_A;
    public static String ElemNode_NameEmpty;
    public static String ElemNode_NodeColoncannotBePastedHere;
    public static String ElemNode_UseAllExceptNameDescOccurs;
    public static String RepTypeNode_Deleted;
    public static String StructNodeImpl_CSVHeader;
    public static String StructReader_PropertyValue;

    /**
     * Runs once, when the JVM first initializes this class, which happens on the first read of any
     * of its static fields. initializeMessages reads the bundle and writes each field that has a
     * matching key; a field with no matching key does not receive translated text. Because the
     * assignments happen inside class initialization, another thread that reads a field after
     * initialization completes sees the loaded value.
     */
    static
    {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    /**
     * The private constructor blocks instantiation; the class carries only static fields, so an
     * instance would hold nothing.
     */
    private Messages()
    {
    }
}
