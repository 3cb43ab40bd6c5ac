/*
 * Supplies the localized display strings that the function nodes use as labels, descriptions and
 * message patterns. Loading happens once, in the static initializer, where Eclipse NLS reads the
 * properties bundle named by BUNDLE_NAME and assigns each key's text to the public static String
 * field with the same name. Callers read the fields directly, either as plain property-sheet
 * labels or as patterns passed to NLS.bind, as PropNode does with the MapPropMessage fields. The
 * class is never instantiated, and all of its state is these static fields, filled during class
 * initialization.
 */
package com.valtano.transform.func.functions;

import org.eclipse.osgi.util.NLS;

/**
 * Shared messages
 * 
 * 
 */
public class Messages
    extends NLS
{
  /**
   * Base name of the bundle, resolved like a class name, so NLS looks for
   * com/valtano/transform/func/functions/messages.properties on the class path and tries
   * locale-specific variants of that file first. If this class or the properties file moves, this
   * string must be changed to match.
   */
  private static final String BUNDLE_NAME = "com.valtano.transform.func.functions.messages"; //$NON-NLS-1$

  /**
   * Label pattern for PropNode when both the property name and the value are set; NLS.bind fills
   * {0} with the node name, {1} with the property name and {2} with the value.
   */
  public static String        MapPropMessage_A;

  /**
   * PropNode label pattern for when only the property name is set: {0} is the node name and {1} is
   * the property name.
   */
  public static String        MapPropMessage_B;

  /**
   * PropNode label pattern for when only the value is set: {0} is the node name and {1} is the
   * value, so here the value is at index 1 rather than 2 as in MapPropMessage_A.
   */
  public static String        MapPropMessage_C;

  /**
   * Numbered keys are matched by exact name, like every field here. Renaming or renumbering a
   * field therefore means renaming the same key in the bundle; otherwise NLS leaves a
   * missing-message text in the field and logs a warning.
   */
  public static String        AddToDateTimeNode_0;

  public static String        AddToDateTimeNode_1;

  public static String        AddToDateTimeNode_2;

  public static String        AddToDateTimeNode_3;

  public static String        AddToDateTimeNode_4;

  public static String        AddToDateTimeNode_5;

  public static String        AddToDateTimeNode_6;

  public static String        AddToDateTimeNode_7;

  public static String        AddToDateTimeNode_8;

  public static String        AddToDateTimeNode_9;

  /**
   * Declaration order has no effect on loading, because NLS pairs fields with keys by name. The
   * fields must stay public, static and non-final so that NLS can assign them reflectively.
   */
  public static String        AgConcatNodeForm_fieldDelim;
  
  public static String        AgConcatNode_DropPasteMapElemsHere;
  
  public static String        AgNumericNode_DropPasteMapElemsHere;

  public static String        AnyConcatNode_DropPasteMapElemsHere;

  /**
   * RightAlignNode uses this both as the display name of its maxLength property and inside its
   * tree label, where it is followed by ": " and the length, e.g. ": 20".
   */
  public static String        RightAlignNode_MaxLength;

  /**
   * Short description of RightAlignNode's maxLength property in the property sheet.
   */
  public static String        RightAlignNode_MaxLengthDesc;

  public static String        ConcatNode_1;

  public static String        ConcatNode_2;

  public static String        ConcatNode_DropPasteMapElemsHere;

  public static String        ConstNode_DataType;

  public static String        ConstNode_DataTypeDesc;

  public static String        ConstNode_Description;

  public static String        ConstNode_Null;

  public static String        ConstNode_NullDesc;

  public static String        ConstNode_SpecifyConstValue;

  public static String        ConstNode_Value;

  public static String        ConstNode_ValueOfConstant;

  public static String        ContainsNode_Contained;

  public static String        ContainsNode_ContainedDesc;

  public static String        StringInList_InputList;

  public static String        StringInList_InputListDesc;

  public static String        DatabaseColumnNode_SpecifyColumn;

  public static String        DatabaseFunctionNode_Function;

  public static String        DatabaseInsertNode_Table;

  public static String        DatabaseJoinNode_Inner;

  public static String        DatabaseJoinNode_JoinType;

  public static String        DatabaseJoinNode_LeftOuter;

  public static String        DatabaseJoinNode_RightOuter;

  public static String        DatabaseJoinNode_WhereString;

  public static String        DatabaseLookupNode_Column;

  public static String        DatabaseLookupNode_LookupCache;

  public static String        DatabaseLookupNode_SpecifyColumn;

  public static String        DatabaseLookupNode_Returning;

  public static String        DatabaseSelectNode_QueryString;

  public static String        DatabaseSelectNode_SpecifyQueryWhereString;

  public static String        DatabaseSelectNode_WhereString;

  public static String        ExecuteMapNode_Map;

  /**
   * ExtractFromDateTime_0 and ExtractFromDateTimeNode_0 are separate keys, and each needs its own
   * bundle entry.
   */
  public static String        ExtractFromDateTime_0;

  public static String        ExtractFromDateTimeNode_0;

  public static String        ExtractFromDateTimeNode_1;

  public static String        ExtractFromDateTimeNode_10;

  public static String        ExtractFromDateTimeNode_11;

  public static String        ExtractFromDateTimeNode_12;

  public static String        ExtractFromDateTimeNode_13;

  public static String        ExtractFromDateTimeNode_14;

  public static String        ExtractFromDateTimeNode_2;

  public static String        ExtractFromDateTimeNode_3;

  public static String        ExtractFromDateTimeNode_4;

  /**
   * The ExtractFromDateTimeNode numbering has no _5. NLS does not need contiguous numbers; it only
   * needs a key for each declared field.
   */
  public static String        ExtractFromDateTimeNode_6;

  public static String        ExtractFromDateTimeNode_7;

  public static String        ExtractFromDateTimeNode_8;

  public static String        ExtractFromDateTimeNode_9;

  public static String        FormatDateTimeNode_0;

  public static String        FormatDateTimeNode_1;

  public static String        FormatDateTimeNode_2;

  public static String        GetContextVariableNode_Context;

  public static String        GetContextVariableNode_ContextToGet;

  public static String        GetElemPropNode_ByteOffset;

  public static String        GetElemPropNode_Level;

  public static String        GetElemPropNode_Name;

  public static String        GetElemPropNode_Prop;

  public static String        GetElemPropNode_PropToGet;

  public static String        GetPropNode_Prop;

  public static String        GetPropNode_PropToGet;

  public static String        GetSequenceFromLocalFileNode_0;

  public static String        GetSequenceFromLocalFileNode_1;

  public static String        GetSequenceFromLocalFileNode_2;

  public static String        GetVariableNode_0;

  public static String        GetVariableNode_1;

  public static String        IoNode_Length;

  public static String        IoNode_Offset;

  public static String        IoNode_Representation;

  public static String        IoReadUrlNode_URL;

  public static String        IoWriteMessageNode_WriteContextProperties;

  public static String        IoWriteUrlNode_URL;

  public static String        IoWriteUrlNode_Append;

  public static String        IoMessageNode_Endpoint;

  public static String        IoMessageNode_Properties;

  public static String        IterContextEnclosingNode_AddOutputMapElem;

  public static String        IterContextNestedNode_AddLoopFunc;

  public static String        IterFilterSingleIndexNode_0;

  public static String        IterFilterSingleIndexNode_Index;

  public static String        IterFilterSingleIndexNode_IndexOfElem;

  public static String        IterFixedNode_Count;

  public static String        IterFixedNode_DefaultTimes;

  public static String        IterFixedNode_NumberOfTimes;

  public static String        IterIndexNode_IndexInput;

  public static String        IterIndexNode_IndexOuptut;

  public static String        IterIndexNode_IndexType;

  public static String        IterIndexNode_IndexParent;

  public static String        IterNodeImpl_OnlyLoopingContextFuncAllowed;

  public static String        IterSeqNode_DistinctOption;

  public static String        IterSeqNode_DistinctOptionDirectChild;

  public static String        IterSeqNode_DistinctOptionElemPath;

  public static String        IterSeqNode_DistinctChildElem;

  public static String        IterSeqNode_DistinctSortOption;

  public static String        IterSeqNode_EmitLoopIfEmpty;

  public static String        IterSeqNode_Stream;

  public static String        JavaNode_ClassName;

  public static String        JavaNode_Java;

  public static String        JavaNode_MethodName;

  public static String        JavaNode_NameOfClass;

  public static String        JavaNode_NameOfMethod;

  public static String        JavaNode_SpecifyClassAndMethod;

  public static String        MatchesNode_ActiveFlags;

  public static String        MatchesNode_CaseSensitive;

  public static String        MatchesNode_CaseSensitiveDesc;

  public static String        MatchesNode_IgnoreWhiteSpace;

  public static String        MatchesNode_IgnoreWhiteSpaceDesc;

  public static String        MatchesNode_NoFlags;

  public static String        MatchesNode_Regex;

  public static String        MatchesNode_RegexDesc;

  public static String        MatchesNode_FirstOccurrence;

  public static String        MatchesNode_FirstOccurrenceDesc;

  /**
   * Despite the MapPropNode prefix, this field and MapPropNode_Value are the display names of
   * PropNode's propName and value properties.
   */
  public static String        MapPropNode_PropertyName;

  public static String        MapPropNode_Value;

  public static String        MapValuesNode_AddValueMappingFunc;

  /**
   * ParseDateTimeNode_0 is the short description of ParseDateTimeNode's pattern property, and
   * ParseDateTimeNode_1 is its display name.
   */
  public static String        ParseDateTimeNode_0;

  public static String        ParseDateTimeNode_1;

  /**
   * ParseDateTimeNode appends this directly to its name when the expression needs attention, with
   * no separator of its own, so any spacing must be in the bundle text.
   */
  public static String        ParseDateTimeNode_2;

  public static String        ReplaceNode_Pattern;

  public static String        ReplaceNode_PatternDesc;

  public static String        ReplaceNode_ReplacementString;

  public static String        ReplaceNode_ReplacementStringDesc;

  public static String        ReplaceNode_FirstOccurrence;

  public static String        ReplaceNode_FirstOccurrenceDesc;

  public static String        ReplaceNode_OnlyFirstOccurrence;

  public static String        ReplaceNode_AllOccurrences;

  public static String        RoundNode_Scale;

  public static String        RoundNode_RoundingMode;

  public static String        RoundNode_RoundingMode_0;

  public static String        RoundNode_RoundingMode_1;

  public static String        RoundNode_RoundingMode_2;

  public static String        RoundNode_RoundingMode_3;

  public static String        RoundNode_RoundingMode_4;

  public static String        RoundNode_RoundingMode_5;

  public static String        RoundNode_RoundingMode_6;

  public static String        RoundNode_RoundingMode_7;

  public static String        SetElemPropNode_ByteOffset;

  public static String        SetElemPropNode_ByteSize;

  public static String        SetElemPropNode_IterCount;

  public static String        SetElemPropNode_Property;

  public static String        SetElemPropNode_PropertyToSet;

  public static String        TranslateNode_CharactersToBeReplaced;

  public static String        TranslateNode_CharactersToBeReplacedDesc;

  public static String        TranslateNode_ReplacementCharacters;

  public static String        TranslateNode_ReplacementCharactersDesc;

  public static String        TranslateNode_ReplacingBy;

  public static String        ValidateReportNode_Error;

  public static String        ValidateReportNode_ErrorNumber;

  public static String        ValidateReportNode_Information;

  public static String        ValidateReportNode_Message;

  public static String        ValidateReportNode_Severity;

  public static String        ValidateReportNode_SpecifyErrorMessageOrNumber;

  public static String        ValidateReportNode_Warning;

  public static String        ValueMappingNode_0;

  public static String        ValueMappingNode_1;

  public static String        ValueMappingNode_InputValue;

  public static String        ValueMappingNode_OutputValue;

  public static String        ValueMappingNode_outputValueinputValue;

  public static String        ValueMappingNode_outputValueinputValueNotSpecified;

  public static String        ValueMappingNode_outputValueNotSpecifiedinputValue;

  public static String        ValueMappingNode_ValueExists;

  public static String        VariableNode_0;

  public static String        WriteURLDialog_urlNotValid;

  public static String        XPathNode_12;

  public static String        XPathNode_FuncNameArgs;

  public static String        XPathNode_Length;

  public static String        XPathNode_NameAndArgsXPath;

  public static String        XPathNode_SpecifyXPathFunc;

  public static String        XPathNode_Start;

  public static String        XPathNode_AfterValue;

  public static String        XPathNode_BeforeValue;

  public static String        XPathNode_Pattern;

  /**
   * Runs when the class is first initialized, which any read of one of these fields from another
   * class triggers, so callers never see the fields before they are filled.
   */
  static
  {
    // initialize resource bundle
    NLS.initializeMessages(BUNDLE_NAME, Messages.class);
  }

  /**
   * The class only holds static fields, so the private constructor leaves nothing to instantiate.
   */
  private Messages()
  {
  }
}
