/*
 * Holds the localized user-facing strings for the representation code, one public static String
 * field per message key. A static initializer has Eclipse NLS load the properties bundle named by
 * BUNDLE_NAME when the class is first loaded. NLS then fills each field whose name matches a key,
 * so callers just read a field such as Messages.AvroReader_ReadError with no lookup call. Any
 * field read before that load finishes would still be null, but JVM class initialization runs the
 * load before any outside code can reach a field.
 */
package com.valtano.transform.rep;

import org.eclipse.osgi.util.NLS;

/**
 * Extending NLS is what lets NLS.initializeMessages treat this class as the target of the bundle
 * load. The class has no instance state and no methods of its own.
 */
public class Messages
	extends NLS
{
	/**
	 * Base name of the properties bundle, so the default file is
	 * com/valtano/transform/rep/messages.properties and locale variants sit beside it with a
	 * suffix (for example messages_de.properties). Moving this class or the file means changing
	 * this string too.
	 */
	private static final String BUNDLE_NAME =
		"com.valtano.transform.rep.messages";

	/**
	 * Each field name is also its exact key in messages.properties, with the same case and
	 * underscores. Renaming a field without renaming the key leaves the key unused, and the field
	 * then gets the NLS missing-message text instead of real wording. The fields are written by
	 * reflection during the load, so they must stay public, static and non-final.
	 */
	public static String AbstractFileReader_0_A;
	public static String AvroReader_ReadError;
	public static String AvroSchemaTranslator_ParsingFiles;
	public static String AvroSchemaTranslator_TranslatingSchemas;
	public static String AvroSchemaTranslator_ExpressionKeyNotHandled;
	public static String AvroSchemaTranslator_primitiveAdded;
	public static String CharScanner_EndOfFileLookingForCol;
	/**
	 * Keys ending in a bare number are still matched by their full name. Adding a field also needs
	 * a matching line in the default properties file, or the field falls back to the
	 * missing-message text.
	 */
	public static String ChoiceConverter_0;
	public static String CobolReader_ReadError;
	public static String CobolRecordSelectPage_0;
	public static String CobolRecordSelectPage_1;
	public static String CobolRecordSelectPage_2;
	public static String CobolSaxReaderAdapter_Element;
	public static String ConfluentAvroSchemaImporter_BeginTask;
	public static String ConfluentAvroSchemaImporter_SubTask;
	public static String ConfluentAvroSchemaImporter_FetchingCancelled;
	public static String ConfluentAvroSchemaImporter_CreateFolderTask;
	public static String ConfluentAvroSchemaImporter_ParseSchemaTask;
	public static String ConfluentAvroSchemaImporter_TranslateSchemaTask;
	public static String ConfluentAvroSchemaImporter_FinishSubTask;
	public static String ConfluentAvroSchemaImporter_CreateFolderFailed;
	public static String ConfluentAvroSchemaImporter_ParseSchemaFailed;
	public static String ConfluentAvroSchemaImporter_TranslateSchemaFailed;
	public static String ConfluentAvroSchemaImporter_SaveStructureFailed;
	public static String CsvStructReader_NeedOptionalQuotesBuiltIn;
	public static String CsvStructReader_PleaseReloadAndReimport;
	public static String CsvReader_ReadError;
	public static String CsvRepNode_NewLinePlatformTypeLabel;
	public static String CsvRepNode_NewLineMacintoshTypeLabel;
	public static String CsvRepNode_NewLineSpecifiedTypeLabel;
	public static String CsvRepNode_NewLineUnixTypeLabel;
	public static String CsvRepNode_NewLineWindowsTypeLabel;
	public static String CsvSaxWriterAdapter_ShowSampleNotOnRoot_IllegalState;
	public static String DatabaseImporter_SpecifyDbName;
	public static String DatabaseReader_LimitedByMaxRows;
	public static String DatabaseReader_NlTable;
	public static String DatabaseReader_QueryLabel;
	public static String DatabaseReader_rows;

	/**
	 * Blank lines and the order of fields have no effect on loading, because NLS matches by name
	 * and not by position. New keys can go anywhere in the list.
	 */
	public static String DatabaseReader_Table;
	public static String DatabaseReader_Total;
	public static String DatabaseRepRuntimeImpl_0;
	public static String DatabaseRepRuntimeImpl_Table;
	public static String DatabaseWriter_1;
	public static String DatabaseWriter_2;
	public static String DatabaseWriter_3;
	public static String DatabaseWriter_4;
	public static String DatabaseWriter_5;
	public static String DatabaseWriter_Row;

	public static String DatabaseWriter_Table;
	public static String DatabaseConfiguration_IllegalArgumentException;

	public static String DelimitedRepNode_Base64Character;
	public static String DelimitedRepNode_BigEndian;
	public static String DelimitedRepNode_Binary;
	public static String DelimitedRepNode_Character;
	public static String DelimitedRepNode_HexCharacter;
	public static String DelimitedRepNode_LittleEndian;
	public static String DelimitedRepNode_NlCurrentPlatform;

	public static String DelimitedRepNode_NlMacintosh;
	public static String DelimitedRepNode_NlSpecified;
	public static String DelimitedRepNode_NlUnix;
	public static String DelimitedRepNode_NlWindows;
	/**
	 * Messages whose text has placeholders such as {0} are plain strings here. Callers fill those
	 * placeholders themselves, for example with NLS.bind, when they use the field.
	 */
	public static String EdiConverter_0;
	public static String EdiConverter_DateQualifier;
	public static String EdiConverter_DurationDateTimePeriod;

	public static String EdiDataReader_ControlEnd;
	public static String EdiDataReader_ControlStart;
	public static String EdiDataReader_ElemFound;
	public static String EdiDataReader_SegmentElementFound;
	public static String EdiDataReader_SegmentFound;
	public static String EdiRepNode_EdifecsXData;
	public static String EdiRepNode_ElemIsIdNumber;
	public static String EdiRepNode_ElemIsSegSeq;

	public static String EdiRepNode_Unspeficied;
	public static String EdiSyntaxParser_ElementDelimNotSpecified;
	public static String EdiWriter_EdiType;
	public static String EdiSaxReaderAdapter_Element;
	public static String EdiSaxReaderAdapter_ReadError;

	public static String FlatReader_ReadError;
	public static String Gxml100StructReader_expected;
	public static String Gxml100StructReader_ExpectedRootElement;
	public static String Gxml100StructReader_IncorrectVersion;
	public static String GxmlBaseStructReader_144;
	public static String GxmlBaseStructReader_CannotParse;
	public static String GxmlBaseStructReader_CannotParse2;
	public static String GxmlBaseStructReader_numberDecPlaces;
	public static String GxmlEdiStructReader_attributeOf;
	public static String GxmlEdiStructReader_DidNotFind;
	public static String GxmlEdiStructReader_DidNotFind2;
	public static String GxmlEdiStructReader_DontUnderstand;
	public static String GxmlEdiStructReader_element;

	public static String GxmlEdiStructReader_NoNodeFound;
	public static String GxmlEdiStructReader_noFound;
	public static String GxmlEdiStructReader_notFound;
	public static String GxmlEdiStructReader_Only;
	public static String GxmlEdiStructReader_OnlyVersion100;
	public static String GxmlEdiStructReader_supportedGot;
	public static String GxmlEdiStructReader_supportedGot2;
	public static String GxmlEdiStructReader_UnexpectedRootElem;
	public static String GxmlPosStructReader_RootElemIsNot;
	public static String GxmlPosStructReader_supportedGot;
	public static String GxmlPosStructReader_supportedGot2;
	public static String JavaRepNode_className;
	public static String JavaRepNode_classNotFound;
	public static String JavaRepNode_EmptyDefaultValue;
	public static String JavaRepNode_ExpectedConstant;
	public static String JavaRepNode_NoParentElement;
	public static String JavaRepNode_whenProcessing;
	public static String JavaRepRuntimeImpl_Class;
	public static String JavaRepRuntimeImpl_Field;
	public static String JsonSampleImporter_NoReader;
	public static String JsonSampleImporter_NothingParsed;
	public static String JsonSampleImporter_TooManyParsed;
	public static String XmlSampleImporter_NothingParsed;
	public static String XmlSampleImporter_TooManyParsed;
	public static String EdifactImporter_NothingParsed;

	public static String MismatchedCharException_expecting;
	public static String MismatchedCharException_expectingAnythingBut;
	public static String MismatchedCharException_MismatchedChar;
	/**
	 * Locale variants only need to supply the keys they translate. Keys a variant leaves out take
	 * their text from the default messages.properties.
	 */
	public static String SapIDocsClientConnectError_message;
	public static String SapIDocsClientFetchError_message;
	public static String SapIDocsClientSearchError_message;
	public static String SapIDocImportProgressMessage;
	public static String SapIDocEDIDC40TableName;

	public static String SapIDocEDIDC40Client;
	public static String SapIDocEDIDC40IDOCNumber;
	public static String SapIDocEDIDC40SAPRelease;
	public static String SapIDocEDIDC40IDOCStatus;
	public static String SapIDocEDIDC40Direction;

	public static String SapIDocEDIDC40OutputMode;
	public static String SapIDocEDIDC40Express;
	public static String SapIDocEDIDC40TestFlag;

	public static String SapIDocEDIDC40EDBASBasicType;
	public static String SapIDocEDIDC40EDCIMExtension;
	public static String SapIDocEDIDC40EDMSGMessageType;
	public static String SapIDocEDIDC40MessageCode;
	public static String SapIDocEDIDC40MessageFunction;
	public static String SapIDocEDIDC40EDIStandard;
	public static String SapIDocEDIDC40EDIStdVersion;
	public static String SapIDocEDIDC40EDIMessageType;

	public static String SapIDocEDIDC40SenderPort;
	public static String SapIDocEDIDC40SenderPartnerType;
	public static String SapIDocEDIDC40SenderFunction;
	public static String SapIDocEDIDC40SenderPartnerNo;
	public static String SapIDocEDIDC40SADRSenderAddress;
	public static String SapIDocEDIDC40ReceiverPort;
	public static String SapIDocEDIDC40ReceiverPartnType;
	public static String SapIDocEDIDC40RecipientPartnFunct;

	public static String SapIDocEDIDC40ReceivPartnerNo;
	public static String SapIDocEDIDC40SADRRecipientAddr;
	public static String SapIDocEDIDC40CreatedOn;
	public static String SapIDocEDIDC40CreatedAt;
	public static String SapIDocEDIDC40Transmission;
	public static String SapIDocEDIDC40MessageGroup;
	public static String SapIDocEDIDC40EDIMessage;

	public static String SapIDocEDIDC40ArchiveKey;
	public static String SapIDocEDIDC40Serialization;
	public static String SapIDocEDIDC40ControlRecord;
	public static String SapIDocSegmentHeaderSegmentName;
	public static String SapIDocSegmentHeaderClient;
	public static String SapIDocSegmentHeaderIDOCNumber;
	public static String SapIDocSegmentHeaderRecordNumber;
	public static String SapIDocSegmentHeaderParentRecordNumber;

	public static String SapIDocSegmentHeaderHierarchyLevel;
	public static String SapIDocWrongJsonFormat_message;
	public static String SapLibraryNotFound_instructions;
	public static String SapIDocsReader_ReadError;
	public static String SaxWriterAdapter_WriteError;
	/**
	 * A key may be in the properties file with no field here. NLS skips that key and reports it
	 * rather than failing, and the other fields still load normally.
	 */
	public static String StopElem_0;
	public static String StopElem_Any;
	public static String StopElem_EndOfFile;
	public static String StopElem_MaxCount;
	public static String StopElem_MinCount;
	public static String StopElem_MaxSize;
	public static String StopElem_MinSize;
	public static String StopElem_ParentDelegate;
	public static String StopList_init;
	public static String StopList_term;
	public static String StudioDatabaseImporter_NoDatabaseConnection;
	public static String SyntaxRules_54;
	public static String SyntaxRules_Conditional;
	public static String SyntaxRules_Exclusion;
	public static String SyntaxRules_InvalidRuleType;
	public static String SyntaxRules_InvalidSeqNumberList;
	public static String SyntaxRules_ListConditional;
	public static String SyntaxRules_Paired;
	public static String SyntaxRules_Required;
	public static String SyntaxRules_RequiredElemNotPresent;
	public static String SyntaxRules_SeqNumberNotFound;
	public static String XmlRepNode_DefaultNamespace;
	public static String XmlRepNode_NoNamespace;
	public static String XsdImportProcessor_ConvertingDtdToXsd;
	public static String XsdImportProcessor_ErrorReading;
	public static String AbstractDelimitedWriter_0;
	public static String AvroWriter_FieldNotFound;
	public static String AvroWriter_MissingAlternativeSchema;
	public static String AvroWriter_MissingDefault;
	public static String AvroWriter_RecordMismatch;
	public static String DatabaseConfiguration_NamingException;
	public static String DatabaseTM_NotSupportedException;
	public static String DatabaseTM_SystemException;
	public static String Hl7v2Reader_excessComponent;
	public static String Hl7v2Reader_excessField;
	public static String Hl7v2Reader_excessSubComponent;
	public static String Hl7v2Reader_outOfOrderSegment;
	public static String Hl7v2Reader_unknownSegment;
	public static String JsonTokenStreamReader_InvalidAlternativeInStructure;
	public static String JsonTokenStreamReader_InvalidSchemaForJsonObject;
	public static String JsonTokenStreamReader_JsonObjectSyntaxError;
	public static String JsonTokenStreamReader_UnknownFieldInStructure;

	/**
	 * This block runs exactly once, when the JVM initializes the class, which makes it the single
	 * place the bundle is read. BUNDLE_NAME is a compile-time constant, so it already holds its
	 * value here even though this block follows the field declarations.
	 */
	static
	{
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * The private constructor blocks instantiation, because every message is reached through the
	 * static fields filled by the initializer.
	 */
	private Messages()
	{
	}
}
