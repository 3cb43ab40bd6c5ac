/*
 * Holds the localized strings for the importing package. The static initializer has the Eclipse
 * NLS class fill each public static String field from the resource bundle named by BUNDLE_NAME,
 * using the field name as the key. ImporterTypesCreator reads labels, path messages and
 * descriptions from these fields when it builds importer definitions.
 */
package com.valtano.transform.importing;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS
  {
    /**
     * Base name of the properties bundle, relative to the classpath; it must stay in step with the
     * package and file name of the messages properties.
     */
    private static final String BUNDLE_NAME = "com.valtano.transform.importing.messages"; //$NON-NLS-1$

    /**
     * Field names double as bundle keys, so renaming a field without renaming its key in the
     * properties file breaks that lookup.
     */
    public static String        ImporterTypesCreator_DatabaseDefinitionsLabel;
    public static String        Importer_NoTAFile;
    public static String        Importer_NoReader;
    public static String        Importer_ImportErrorsWarnings;
    public static String        Importer_ExceptionInImport;
    public static String        Importer_ImportCreation;
    public static String        Importer_InheritanceProgress;
    public static String        Importer_KeepImportedQuestion;
    public static String        Importer_KeepImportedTitle;
    public static String        ImporterStructNodeImpl_ImportStructs;
    public static String        ImporterStructNodeImpl_StructureImporter;
    public static String        ImporterStructReader_ElementShownIsParentOfElemWithoutName;
    public static String        ImporterTypesCreator_0;
    public static String        ImporterTypesCreator_AvroSchema;
    public static String        ImporterTypesCreator_COBOLCopybook;
    public static String        ImporterTypesCreator_CSV;
    public static String        ImporterTypesCreator_Database;
    public static String        ImporterTypesCreator_DatabaseInformation;
    public static String        ImporterTypesCreator_DatabaseInformation_Message;
    public static String        ImporterTypesCreator_DirectoryForTables;
    public static String        ImporterTypesCreator_DirectoryForTablesDesc;
    public static String        ImporterTypesCreator_EDIEDIFACT;
    public static String        ImporterTypesCreator_EDIGXML10;
    public static String        ImporterTypesCreator_ExportedDatabase;
    public static String        ImporterTypesCreator_ExportedMap;
    public static String        ImporterTypesCreator_ExportedNamespaceContainer;
    public static String        ImporterTypesCreator_ExportedStruct;
    public static String        ImporterTypesCreator_ExportedUserFunc;
    public static String        ImporterTypesCreator_JsonSample;
    public static String        ImporterTypesCreator_JsonSchema;
    public static String        ImporterTypesCreator_NCPDP_GXML;
    public static String        ImporterTypesCreator_OpenAPISpecifications;
    public static String        ImporterTypesCreator_PositionalGXML10;
    public static String        ImporterTypesCreator_RestAPIDefinitions;
    public static String        ImporterTypesCreator_RestAPIDefinitionsLabel;
    public static String        ImporterTypesCreator_SapIDocs;
    public static String        ImporterTypesCreator_SapIDocsJson;
    public static String        ImporterTypesCreator_StudioDatabase;
    public static String        ImporterTypesCreator_StudioDatabaseInformation_Message;
    public static String        ImporterTypesCreator_WSDL;
    public static String        ImporterTypesCreator_XmlSample;
    public static String        ImporterTypesCreator_XSD;
    public static String        ImporterTypesCreator_ConfluentAvroSchema;
    public static String        UpdateByKeyImporterStructNodeImpl_0;
    public static String        UpdateImporterStructNodeImpl_0;

    /**
     * Runs once when the class is loaded, before any field can be read, so callers get filled
     * values on first access.
     */
    static
      {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
      }

    /**
     * Private so the class is never instantiated; it is used only through its static fields.
     */
    private Messages()
      {
      }
  }
