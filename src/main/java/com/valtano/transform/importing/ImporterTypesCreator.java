/*
 * Builds the catalog of importer definitions for a runtime engine. A single call to
 * createImporterTypes constructs one ImporterType per source format or exported-definition kind,
 * and configures each one through setters. Each definition receives the runtime in its
 * constructor. The string constants are the identifiers passed to those constructors, and the two
 * metadata paths name workspace nodes that two of the importers are pointed at. Several formats
 * are created only when the runtime reports a capability, so the set produced depends on the
 * engine. The method keeps no reference to what it builds; the local variable is simply reused
 * from one definition to the next.
 */
package com.valtano.transform.importing;

import com.valtano.base.BaseTypeNode;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.rep.avro.AvroSchemaImporter;
import com.valtano.transform.rep.avro.ConfluentAvroSchemaImporter;
import com.valtano.transform.rep.cobol.CobolImporter;
import com.valtano.transform.rep.csv.CsvImporter;
import com.valtano.transform.rep.db.DatabaseImporter;
import com.valtano.transform.rep.db.StudioDatabaseImporter;
import com.valtano.transform.rep.edi.EdiImporter;
import com.valtano.transform.rep.edi.EdifactImporter;
import com.valtano.transform.rep.idocs.SapIDocsImporter;
import com.valtano.transform.rep.idocs.SapIDocsJsonImporter;
import com.valtano.transform.rep.json.JsonSampleImporter;
import com.valtano.transform.rep.json.JsonSchemaImporter;
import com.valtano.transform.rep.json.JsonSwaggerImporter;
import com.valtano.transform.rep.json.RestAPIDefinitionsImporter;
import com.valtano.transform.rep.ncpdp.NcpdpImporter;
import com.valtano.transform.rep.xml.WsdlImporter;
import com.valtano.transform.rep.xml.XmlSampleImporter;
import com.valtano.transform.rep.xml.XsdImporter;
import com.valtano.transform.runtime.RuntimeEngineInternal;

public class ImporterTypesCreator
  {
    /**
     * Identifiers handed to ImporterType as its third constructor argument, one per importer
     * definition; the values are case-sensitive strings, and CONFLUENT_AVRO_SCHEMA's value starts
     * with an uppercase letter unlike the rest.
     */
    public final static String XSD = "xsd";
    public final static String CSV = "csv";
    public final static String XML_SAMPLE = "xmlSample";
    public final static String JSON_SAMPLE = "jsonSample";
    public final static String JSON_SWAGGER = "jsonSwagger";
    public final static String JSON_SCHEMA = "jsonSchema";
    public final static String REST_API_DEFINITIONS = "restAPIDefinitions";
    public final static String WSDL = "wsdl";
    public final static String EDI_EDIFACT = "ediEdifact";
    public final static String EDI_GXML = "ediGxml";
    public final static String POSITIONAL_GXML = "posGxml";
    public final static String NCPDP_GXML = "ncpdpGxml";
    public final static String DATABASE = "database";
    public final static String STUDIODATABASE = "studioDatabase";
    public final static String COBOL = "cobol";
    public final static String EXPORT_STRUCT = "expStruct";
    public final static String EXPORT_DATABASE = "expDatabase";
    public final static String EXPORT_NAMESPACE_CONTAINER = "expNamespaceContainer";
    public final static String EXPORT_MAP = "expMap";
    public final static String EXPORT_USER_FUNC = "expUserFunc";
    public final static String SAP_IDOCS = "sapIDocs";
    public final static String SAP_IDOCS_JSON = "sapIDocsJson";
    public final static String AVRO_SCHEMA = "avroSchema";
    public final static String FHIR_XSD = "fhirXsd";
    public final static String CONFLUENT_AVRO_SCHEMA = "ConfluentAvroSchema";

    // Workspace root nodes for storing definitions
    public final static String METADATA_DATA_SERVICES_REST = "metadata/dsrest";
    /**
     * Workspace node path given to setWorkspaceNode by the studio database importer, just as
     * METADATA_DATA_SERVICES_REST is given to it by the REST API definitions importer.
     */
    public final static String METADATA_DATABASE_CONNECTION_DEFINITION = "metadata/connections";
    
    /**
     * Engine supplied at construction and used three ways below: as the first argument of every
     * ImporterType, as the source of node types via getType, and as the target of each
     * hasCapability check.
     */
    RuntimeEngineInternal      _runtime;
    
    /**
     * Only stores the runtime; no importer definition exists until createImporterTypes is called.
     */
    public ImporterTypesCreator(RuntimeEngineInternal runtime)
      {
        _runtime = runtime;
      }

    /**
     * Constructs and configures the importer definitions in a fixed order: the exported-definition
     * kinds first, then CSV, database, EDI and NCPDP, then the XML, JSON, COBOL, SAP IDoc and Avro
     * formats. Nothing here checks for earlier definitions, so calling it twice constructs a
     * second full set.
     */
    public void createImporterTypes()
      {
        // Exported structures pass null as the representation type and -1 as the last argument,
        // use InternalImporter, and combine setCreateStruct(false) with
        // setSubclassCreatesNode(true). The other exported kinds (namespace containers, maps,
        // databases, user functions) repeat this block exactly, changing only the label,
        // identifier, repository type and selectable node type.
        ImporterType it = new ImporterType(_runtime, Messages.ImporterTypesCreator_ExportedStruct, EXPORT_STRUCT,
          null, -1);
        it.setImporterClass(InternalImporter.class);
        it.setImportRepositoryType("Structures"); //$NON-NLS-1$
        it.setSelectPathType(ImporterType.SEL_PATH_DIR_ONLY);
        it.setNodeSelectType(_runtime.getType(NodeTypeNumbers.STRUCT));
        it.setAskFile(true);
        it.setCreateStruct(false);
        it.setSubclassCreatesNode(true);
        it.setAskRepProperties(false);
        
        // Namespace containers, like structures, are created unconditionally; the three exported
        // kinds after this one are created only when their capability is present.
        it = new ImporterType(_runtime, Messages.ImporterTypesCreator_ExportedNamespaceContainer, EXPORT_NAMESPACE_CONTAINER,
          null, -1);
        it.setImporterClass(InternalImporter.class);
        it.setImportRepositoryType("Namespace Containers"); //$NON-NLS-1$
        it.setSelectPathType(ImporterType.SEL_PATH_DIR_ONLY);
        it.setNodeSelectType(_runtime.getType(NodeTypeNumbers.NAMESPACE_CONTAINER));
        it.setAskFile(true);
        it.setCreateStruct(false);
        it.setSubclassCreatesNode(true);
        it.setAskRepProperties(false);

        // Each remaining exported kind depends on its own capability argument pair. When
        // hasCapability returns false the block is skipped, and no definition of that kind is
        // created.
        if (_runtime.hasCapability(10, 16))
          {
          it =
          new ImporterType(_runtime, Messages.ImporterTypesCreator_ExportedMap, EXPORT_MAP, null,
            -1);
          it.setImporterClass(InternalImporter.class);
          it.setImportRepositoryType("Maps"); //$NON-NLS-1$
          it.setSelectPathType(ImporterType.SEL_PATH_DIR_ONLY);
          it.setNodeSelectType(_runtime.getType(NodeTypeNumbers.MAP));
          it.setAskFile(true);
          it.setCreateStruct(false);
          it.setSubclassCreatesNode(true);
          it.setAskRepProperties(false);
          }
        
        if (_runtime.hasCapability(18, 16))
          {
          it =
          new ImporterType(_runtime, Messages.ImporterTypesCreator_ExportedDatabase, EXPORT_DATABASE, null,
            -1);
          it.setImporterClass(InternalImporter.class);
          it.setImportRepositoryType("Databases"); //$NON-NLS-1$
          it.setSelectPathType(ImporterType.SEL_PATH_DIR_ONLY);
          it.setNodeSelectType(_runtime.getType(NodeTypeNumbers.DATABASE));
          it.setAskFile(true);
          it.setCreateStruct(false);
          it.setSubclassCreatesNode(true);
          it.setAskRepProperties(false);
          }

        if (_runtime.hasCapability(13, 16))
          {
          it = new ImporterType(_runtime, Messages.ImporterTypesCreator_ExportedUserFunc, EXPORT_USER_FUNC,
            null, -1);
          it.setImporterClass(InternalImporter.class);
          it.setImportRepositoryType("Functions"); //$NON-NLS-1$
          it.setSelectPathType(ImporterType.SEL_PATH_DIR_ONLY);
          it.setNodeSelectType(_runtime.getType(NodeTypeNumbers.FUNC_USER));
          it.setAskFile(true);
          it.setCreateStruct(false);
          it.setSubclassCreatesNode(true);
          it.setAskRepProperties(false);
          }
        
        // CSV is always created. Unlike the exported kinds, it requires a new path
        // (SEL_PATH_REQUIRE_NEW), sets createStruct to true, and asks for representation
        // properties.
        it = new ImporterType(_runtime, Messages.ImporterTypesCreator_CSV, CSV, _runtime
          .getType(NodeTypeNumbers.REP_CSV), 200);
        it.setImporterClass(CsvImporter.class);
        it.setSelectPathType(ImporterType.SEL_PATH_REQUIRE_NEW);
        it.setNodeSelectType(_runtime.getType(NodeTypeNumbers.STRUCT));
        it.setImportRepositoryType("Structures"); //$NON-NLS-1$
        it.setAskFile(true);
        it.setCreateStruct(true);
        it.setAskRepProperties(true);
        
        // Both database importers test the same capability pair, so they are created or skipped
        // together. This one asks for no file, shows a progress monitor, treats the selected node
        // as a directory, and sets its own title and message for choosing the directory that
        // receives the tables.
        if (_runtime.hasCapability(18, 2))
          {
          it = new ImporterType(_runtime, Messages.ImporterTypesCreator_Database, DATABASE, _runtime
            .getType(NodeTypeNumbers.REP_DATABASE), 25);
          it.setImporterClass(DatabaseImporter.class);
          it.setSelectPathType(ImporterType.SEL_PATH_REQUIRE_NEW);
          it.setSelectPathTitle(Messages.ImporterTypesCreator_DirectoryForTables);
          it.setSelectPathMessage(Messages.ImporterTypesCreator_DirectoryForTablesDesc);
          it.setNodeSelectType(_runtime.getType(NodeTypeNumbers.STRUCT));
          it.setImportRepositoryType("Structures"); //$NON-NLS-1$
          it.setAskFile(false);
          it.setCreateStruct(false);
          it.setAskRepProperties(false);
          it.setNeedsProgressMonitor(true);
          it.setSelectedNodeIsDir(true);
          it.setImporterPropsTitle(Messages.ImporterTypesCreator_DatabaseInformation);
          it.setDescription(Messages.ImporterTypesCreator_DatabaseInformation_Message);
          it.setDescriptionType(ImporterType.DESCRIPTION_TYPE_INFO);
          it.setAllowFileDir(true);
          }

        // The studio variant differs from the plain database importer in several ways: its
        // importer class, having no custom path title, and a workspace node at
        // METADATA_DATABASE_CONNECTION_DEFINITION with its own label.
        if (_runtime.hasCapability(18, 2))
          {
          it = new ImporterType(_runtime, Messages.ImporterTypesCreator_StudioDatabase, STUDIODATABASE,
            _runtime.getType(NodeTypeNumbers.REP_DATABASE), 25);
          it.setImporterClass(StudioDatabaseImporter.class);
          it.setSelectPathType(ImporterType.SEL_PATH_REQUIRE_NEW);
          it.setSelectPathMessage(Messages.ImporterTypesCreator_DirectoryForTablesDesc);
          it.setNodeSelectType(_runtime.getType(NodeTypeNumbers.STRUCT));
          it.setImportRepositoryType("Structures"); //$NON-NLS-1$
          it.setAskFile(false);
          it.setCreateStruct(false);
          it.setAskRepProperties(false);
          it.setNeedsProgressMonitor(true);
          it.setSelectedNodeIsDir(true);
          it.setAllowFileDir(true);
          it.setDescription(Messages.ImporterTypesCreator_StudioDatabaseInformation_Message);
          it.setDescriptionType(ImporterType.DESCRIPTION_TYPE_INFO);
          it.setWorkspaceNode(METADATA_DATABASE_CONNECTION_DEFINITION);
          it.setWorkspaceNodeLabel(Messages.ImporterTypesCreator_DatabaseDefinitionsLabel);
          it.setImporterPropsTitle(Messages.ImporterTypesCreator_DatabaseInformation);
          }
        
        // Both EDI importers test one capability pair. The GXML one follows the CSV pattern: a new
        // path, createStruct true, and a prompt for representation properties.
        if (_runtime.hasCapability(24, 2))
          {
          it =
          new ImporterType(_runtime, Messages.ImporterTypesCreator_EDIGXML10, EDI_GXML, _runtime
            .getType(NodeTypeNumbers.REP_EDI), 15);
          it.setImporterClass(EdiImporter.class);
          it.setImportRepositoryType("Structures"); //$NON-NLS-1$
          it.setSelectPathType(ImporterType.SEL_PATH_REQUIRE_NEW);
          it.setNodeSelectType(_runtime.getType(NodeTypeNumbers.STRUCT));
          it.setAskFile(true);
          it.setCreateStruct(true);
          it.setAskRepProperties(true);
          }
        
        if (_runtime.hasCapability(24, 2))
          {
          // EDIFACT instead selects a directory only, shows progress, treats the selected node as
          // a directory, disallows a file as the directory, and sets a minimum path length of 3.
          it = new ImporterType(_runtime, Messages.ImporterTypesCreator_EDIEDIFACT, EDI_EDIFACT, _runtime
            .getType(NodeTypeNumbers.REP_EDI), 16);
          it.setImporterClass(EdifactImporter.class);
          it.setImportRepositoryType("Structures"); //$NON-NLS-1$
          it.setSelectPathType(ImporterType.SEL_PATH_DIR_ONLY);
          it.setNodeSelectType(_runtime.getType(NodeTypeNumbers.STRUCT));
          it.setAskFile(true);
          it.setCreateStruct(false);
          it.setAskRepProperties(false);
          it.setNeedsProgressMonitor(true);
          it.setSelectedNodeIsDir(true);
          it.setAllowFileDir(false);
          it.setMinimumPathLength(3);
          }
        
        // NCPDP follows the CSV pattern but never calls setAskRepProperties, so that setting keeps
        // whatever value ImporterType starts with.
        if (_runtime.hasCapability(28, 2))
          {
          it = new ImporterType(_runtime, Messages.ImporterTypesCreator_NCPDP_GXML, NCPDP_GXML, _runtime
            .getType(NodeTypeNumbers.REP_NCPDP), 20);
          it.setImporterClass(NcpdpImporter.class);
          it.setSelectPathType(ImporterType.SEL_PATH_REQUIRE_NEW);
          it.setImportRepositoryType("Structures"); //$NON-NLS-1$
          it.setNodeSelectType(_runtime.getType(NodeTypeNumbers.STRUCT));
          it.setAskFile(true);
          it.setCreateStruct(true);
          }

        // Looked up once and shared by the XSD, WSDL and XML sample importers; the JSON importers
        // below each call getType themselves instead.
        BaseTypeNode xmlRepType = _runtime.getType(NodeTypeNumbers.REP_XML);

        // XSD sets up the directory pattern also used by WSDL, OpenAPI, REST, JSON schema and
        // Avro: SEL_PATH_DIR_ONLY, a progress monitor, and a minimum path length of 3. Most of
        // these also treat the selected node as a directory.
        it = new ImporterType(_runtime, Messages.ImporterTypesCreator_XSD, XSD, xmlRepType, 10);
        it.setImporterClass(XsdImporter.class);
        it.setSelectPathType(ImporterType.SEL_PATH_DIR_ONLY);
        it.setImportRepositoryType("Structures"); //$NON-NLS-1$
        it.setNodeSelectType(_runtime.getType(NodeTypeNumbers.STRUCT));
        it.setAskFile(true);
        it.setCreateStruct(false);
        it.setAskRepProperties(false);
        it.setNeedsProgressMonitor(true);
        it.setSelectedNodeIsDir(true);
        it.setAllowFileDir(true);
        it.setMinimumPathLength(3);

        // WSDL matches XSD except that it sets a description and never calls setAllowFileDir.
        it = new ImporterType(_runtime, Messages.ImporterTypesCreator_WSDL, WSDL, xmlRepType, 15);
        it.setDescription(Messages.ImporterTypesCreator_0);
        it.setImporterClass(WsdlImporter.class);
        it.setSelectPathType(ImporterType.SEL_PATH_DIR_ONLY);
        it.setImportRepositoryType("Structures"); //$NON-NLS-1$
        it.setNodeSelectType(_runtime.getType(NodeTypeNumbers.STRUCT));
        it.setAskFile(true);
        it.setCreateStruct(false);
        it.setAskRepProperties(false);
        it.setNeedsProgressMonitor(true);
        it.setSelectedNodeIsDir(true);
        it.setMinimumPathLength(3);
        
        // XML sample is the only XML importer that requires a new path and sets createStruct to
        // true.
        it = new ImporterType(_runtime, Messages.ImporterTypesCreator_XmlSample, XML_SAMPLE, xmlRepType, 100);
        it.setImporterClass(XmlSampleImporter.class);
        it.setSelectPathType(ImporterType.SEL_PATH_REQUIRE_NEW);
        it.setImportRepositoryType("Structures"); //$NON-NLS-1$
        it.setNodeSelectType(_runtime.getType(NodeTypeNumbers.STRUCT));
        it.setAskFile(true);
        it.setCreateStruct(true);
        it.setAskRepProperties(false);

        // Json importers
        
        it = new ImporterType(_runtime, Messages.ImporterTypesCreator_JsonSample, JSON_SAMPLE, _runtime
          .getType(NodeTypeNumbers.REP_JSON), 110);
        // JSON sample requires a new path like XML sample, but leaves createStruct false.
        it.setImporterClass(JsonSampleImporter.class);
        it.setSelectPathType(ImporterType.SEL_PATH_REQUIRE_NEW);
        it.setImportRepositoryType("Structures"); //$NON-NLS-1$
        it.setNodeSelectType(_runtime.getType(NodeTypeNumbers.STRUCT));
        it.setAskFile(true);
        it.setCreateStruct(false);
        it.setAskRepProperties(false);

        // All four JSON importers use the REP_JSON type with 110 as the last argument. OpenAPI
        // specifications use the XSD directory pattern and allow a file as the directory.
        it = new ImporterType(_runtime, Messages.ImporterTypesCreator_OpenAPISpecifications, JSON_SWAGGER, _runtime
            .getType(NodeTypeNumbers.REP_JSON), 110);
        it.setImporterClass(JsonSwaggerImporter.class);
        it.setSelectPathType(ImporterType.SEL_PATH_DIR_ONLY);
        it.setImportRepositoryType("Structures"); //$NON-NLS-1$
        it.setNodeSelectType(_runtime.getType(NodeTypeNumbers.STRUCT));
        it.setAskFile(true);
        it.setCreateStruct(false);
        it.setAskRepProperties(false);
        it.setNeedsProgressMonitor(true);
        it.setSelectedNodeIsDir(true);
        it.setAllowFileDir(true);
        it.setMinimumPathLength(3);

        // REST API definitions differ from the other JSON directory importers: there is no file
        // prompt, the selected node is not treated as a directory, and definitions go under the
        // METADATA_DATA_SERVICES_REST workspace node with their own label.
        it = new ImporterType(_runtime, Messages.ImporterTypesCreator_RestAPIDefinitions, REST_API_DEFINITIONS, _runtime
            .getType(NodeTypeNumbers.REP_JSON), 110);
        it.setImporterClass(RestAPIDefinitionsImporter.class);
        it.setSelectPathType(ImporterType.SEL_PATH_DIR_ONLY);
        it.setImportRepositoryType("Structures"); //$NON-NLS-1$
        it.setNodeSelectType(_runtime.getType(NodeTypeNumbers.STRUCT));
        it.setAskFile(false);
        it.setCreateStruct(false);
        it.setAskRepProperties(false);
        it.setNeedsProgressMonitor(true);
        it.setSelectedNodeIsDir(false);
        it.setAllowFileDir(true);
        it.setMinimumPathLength(3);
        it.setWorkspaceNode(METADATA_DATA_SERVICES_REST);
        it.setWorkspaceNodeLabel(Messages.ImporterTypesCreator_RestAPIDefinitionsLabel);
        
        // JSON schema matches the OpenAPI setup except that setAllowFileDir(false) disallows a
        // file as the directory.
        it = new ImporterType(_runtime, Messages.ImporterTypesCreator_JsonSchema, JSON_SCHEMA, _runtime
            .getType(NodeTypeNumbers.REP_JSON), 110);
        it.setImporterClass(JsonSchemaImporter.class);
        it.setSelectPathType(ImporterType.SEL_PATH_DIR_ONLY);
        it.setImportRepositoryType("Structures"); //$NON-NLS-1$
        it.setNodeSelectType(_runtime.getType(NodeTypeNumbers.STRUCT));
        it.setAskFile(true);
        it.setCreateStruct(false);
        it.setAskRepProperties(false);
        it.setNeedsProgressMonitor(true);
        it.setSelectedNodeIsDir(true);
        it.setAllowFileDir(false);
        it.setMinimumPathLength(3);
        
        
        // COBOL and the next three importers take the REP_DELIMITED type. COBOL explicitly turns
        // the progress monitor off, while those three turn it on.
        it = new ImporterType(_runtime, Messages.ImporterTypesCreator_COBOLCopybook, COBOL, _runtime
          .getType(NodeTypeNumbers.REP_DELIMITED), 300);
        it.setImporterClass(CobolImporter.class);
        it.setSelectPathType(ImporterType.SEL_PATH_DIR_ONLY);
        it.setImportRepositoryType("Structures"); //$NON-NLS-1$
        it.setNodeSelectType(_runtime.getType(NodeTypeNumbers.STRUCT));
        it.setAskFile(true);
        it.setCreateStruct(false);
        it.setAskRepProperties(false);
        it.setNeedsProgressMonitor(false);
        it.setSelectedNodeIsDir(true);

        // Both SAP IDoc importers use the exported-kind node settings (createStruct false,
        // setSubclassCreatesNode true). This one asks for no file, whereas the JSON variant below
        // does.
        it = new ImporterType(_runtime, Messages.ImporterTypesCreator_SapIDocs, SAP_IDOCS, _runtime
          .getType(NodeTypeNumbers.REP_DELIMITED), 310);
        it.setImporterClass(SapIDocsImporter.class);
        it.setImportRepositoryType("Structures"); //$NON-NLS-1$
        it.setSelectPathType(ImporterType.SEL_PATH_DIR_ONLY);
        it.setNodeSelectType(_runtime.getType(NodeTypeNumbers.STRUCT));
        it.setAskFile(false);
        it.setCreateStruct(false);
        it.setSubclassCreatesNode(true);
        it.setAskRepProperties(false);
        it.setNeedsProgressMonitor(true);
          
        it = new ImporterType(_runtime, Messages.ImporterTypesCreator_SapIDocsJson, SAP_IDOCS_JSON, _runtime
          .getType(NodeTypeNumbers.REP_DELIMITED), 311);
        it.setImporterClass(SapIDocsJsonImporter.class);
        it.setImportRepositoryType("Structures"); //$NON-NLS-1$
        it.setSelectPathType(ImporterType.SEL_PATH_DIR_ONLY);
        it.setNodeSelectType(_runtime.getType(NodeTypeNumbers.STRUCT));
        it.setAskFile(true);
        it.setCreateStruct(false);
        it.setSubclassCreatesNode(true);
        it.setAskRepProperties(false);
        it.setNeedsProgressMonitor(true);
          
        // Avro schema uses the directory pattern with a minimum path length of 3.
        it = new ImporterType(_runtime, Messages.ImporterTypesCreator_AvroSchema, AVRO_SCHEMA, _runtime
          .getType(NodeTypeNumbers.REP_DELIMITED), 312);
        it.setImporterClass(AvroSchemaImporter.class);
        it.setImportRepositoryType("Structures"); //$NON-NLS-1$
        it.setSelectPathType(ImporterType.SEL_PATH_DIR_ONLY);
        it.setNodeSelectType(_runtime.getType(NodeTypeNumbers.STRUCT));
        it.setAskFile(true);
        it.setCreateStruct(false);
        it.setAskRepProperties(false);
        it.setSelectedNodeIsDir(true);
        it.setAllowFileDir(true);
        it.setMinimumPathLength(3);
        it.setNeedsProgressMonitor(true);
          
        // The Confluent variant takes REP_AVRO instead of REP_DELIMITED, asks for no file, and
        // sets setSubclassCreatesNode(true) like the SAP IDoc importers.
        it = new ImporterType(_runtime, Messages.ImporterTypesCreator_ConfluentAvroSchema, CONFLUENT_AVRO_SCHEMA, _runtime
          .getType(NodeTypeNumbers.REP_AVRO), 313);
        it.setImporterClass(ConfluentAvroSchemaImporter.class);
        it.setImportRepositoryType("Structures"); //$NON-NLS-1$
        it.setSelectPathType(ImporterType.SEL_PATH_DIR_ONLY);
        it.setNodeSelectType(_runtime.getType(NodeTypeNumbers.STRUCT));
        it.setAskFile(false);
        it.setCreateStruct(false);
        it.setSubclassCreatesNode(true);
        it.setAskRepProperties(false);
        it.setNeedsProgressMonitor(true);
      }
  }
