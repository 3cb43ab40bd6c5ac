/*
 * Builds and configures the node types of the transform runtime. Each type number is first turned
 * into a type object that the runtime holds. Each type is then fetched back by number and given
 * its node class or interface, icon, capability category, permitted editing actions, subordinate,
 * auto-add and drag types, and repository key. Everything runs in the constructor in two passes:
 * all creation first, then all configuration, so any type can name any other as a subordinate or
 * drag target. EDI and NCPDP representation types exist only when the runtime reports the matching
 * capabilities. Main types get a default editor id, which extension-contributed providers can
 * override when they are consulted in order through a private wrapper class.
 */
package com.valtano.transform;

import com.valtano.base.BaseNode;
import com.valtano.base.BaseTypeNode;
import com.valtano.base.NodeTypeManager;
import com.valtano.base.ParentIsMainNodeImpl;
import com.valtano.base.editor.EditorIdProvider;
import com.valtano.base.editor.EditorIdProviderExtensionManager;
import com.valtano.transform.codegen.CodeGenBaseNode;
import com.valtano.transform.codegen.CodeGenChoiceNode;
import com.valtano.transform.codegen.CodeGenContext;
import com.valtano.transform.codegen.CodeGenContextStackManager;
import com.valtano.transform.codegen.CodeGenCountNode;
import com.valtano.transform.codegen.CodeGenFactory;
import com.valtano.transform.codegen.CodeGenGenExpr;
import com.valtano.transform.codegen.CodeGenIfOccursNode;
import com.valtano.transform.codegen.CodeGenIoNode;
import com.valtano.transform.codegen.CodeGenIterNode;
import com.valtano.transform.codegen.CodeGenMapElemNode;
import com.valtano.transform.codegen.CodeGenNullNode;
import com.valtano.transform.codegen.CodeGenOptionalNode;
import com.valtano.transform.codegen.CodeGenPreambleNode;
import com.valtano.transform.codegen.CodeGenValidateNode;
import com.valtano.transform.codegen.CodeGenValueNode;
import com.valtano.transform.db.DatabaseNodeImpl;
import com.valtano.transform.db.DatabaseTypeNode;
import com.valtano.transform.doc.DocRefNodeImpl;
import com.valtano.transform.expr.ExprElemRefNode;
import com.valtano.transform.expr.ExprFuncArgNode;
import com.valtano.transform.expr.ExprHolderNode;
import com.valtano.transform.expr.ExprIterFuncArgNode;
import com.valtano.transform.expr.ExprMapElemRefNode;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.FuncArgNode;
import com.valtano.transform.func.FuncNodeImpl;
import com.valtano.transform.func.FuncTypeNode;
import com.valtano.transform.func.UserFuncNodeImpl;
import com.valtano.transform.map.MapElemNode;
import com.valtano.transform.map.MapRefHeaderNode;
import com.valtano.transform.map.MapRefNode;
import com.valtano.transform.map.StandardMapNodeImpl;
import com.valtano.transform.map.ValueMapElemNode;
import com.valtano.transform.namespacecontainer.NamespaceContainerNodeImpl;
import com.valtano.transform.namespacecontainer.NamespaceNode;
import com.valtano.transform.namespacecontainer.NamespaceTypeNode;
import com.valtano.transform.rep.avro.AvroRepNode;
import com.valtano.transform.rep.cobol.CobolRepNode;
import com.valtano.transform.rep.csv.CsvRepNode;
import com.valtano.transform.rep.delimited.DelimitedRepNode;
import com.valtano.transform.rep.edi.EdiRepNode;
import com.valtano.transform.rep.hl7v2.Hl7v2RepNode;
import com.valtano.transform.rep.idocs.SapIDocsRepNode;
import com.valtano.transform.rep.json.JsonRepNode;
import com.valtano.transform.rep.map.MapRepNode;
import com.valtano.transform.rep.ncpdp.NcpdpRepNode;
import com.valtano.transform.rep.xml.XmlRepNode;
import com.valtano.transform.report.ReportNodeImpl;
import com.valtano.transform.runtime.RuntimeEngineInternal;
import com.valtano.transform.runtime.rep.AvroRepRuntimeImpl;
import com.valtano.transform.runtime.rep.CobolRepRuntimeImpl;
import com.valtano.transform.runtime.rep.CsvRepRuntimeImpl;
import com.valtano.transform.runtime.rep.DeletedDatabaseRepRuntimeImpl;
import com.valtano.transform.runtime.rep.DeletedJavaRepRuntimeImpl;
import com.valtano.transform.runtime.rep.DelimitedRepRuntimeImpl;
import com.valtano.transform.runtime.rep.EdiRepRuntimeImpl;
import com.valtano.transform.runtime.rep.Hl7v2RepRuntimeImpl;
import com.valtano.transform.runtime.rep.JsonRepRuntimeImpl;
import com.valtano.transform.runtime.rep.MapRepRuntimeImpl;
import com.valtano.transform.runtime.rep.NcpdpRepRuntimeImpl;
import com.valtano.transform.runtime.rep.SapIDocsRepRuntimeImpl;
import com.valtano.transform.runtime.rep.XmlRepRuntimeImpl;
import com.valtano.transform.struct.DeletedDatabaseRepNode;
import com.valtano.transform.struct.DeletedJavaRepNode;
import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.ElemTypeNode;
import com.valtano.transform.struct.RepTypeNode;
import com.valtano.transform.struct.StructNode;
import com.valtano.transform.struct.StructNodeImpl;
import com.valtano.transform.testsuite.TestCaseNodeImpl;
import com.valtano.transform.testsuite.TestCaseValueNodeImpl;
import com.valtano.util.Util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Unqualified type numbers and names such as STRUCT, REP_EDI, REP_NAME_XML and REP_RUNTIME_SUFFIX
 * come from NodeTypeNumbers, which this class implements. The nls suppression covers the many
 * literal strings here that are not taken from Messages.
 */
@SuppressWarnings("nls")
public class NodeTypes implements NodeTypeNumbers {

  private static final Logger _log = LoggerFactory.getLogger(NodeTypes.class);

  /**
   * Holds the same text as EDITORID_PREFIX but is a separate constant, so changing one does not
   * change the other.
   */
  private static final String PACKAGE_NAME = "com.valtano.transform";

  /**
   * Shared prefix for all editor and wizard ids. For example, STRUCT_EDITORID becomes
   * "com.valtano.transform.structEditor" and ID_NEW_MAP becomes
   * "com.valtano.transform.newMap". Changing the prefix changes every id below.
   */
  public static final String EDITORID_PREFIX = "com.valtano.transform";

  /**
   * The editor ids in this group are given to configureEditorIdProvider as the default for their
   * type. An extension provider registered for that type number can still choose a different
   * editor per node.
   */
  public static final String STRUCT_EDITORID = EDITORID_PREFIX +
                                               ".structEditor";

  public static final String MAP_EDITORID = EDITORID_PREFIX + ".mapEditor";

  public static final String MAP_SET_EDITORID = EDITORID_PREFIX +
                                                ".mapSetEditor";

  public static final String NAMESPACE_CONTAINER_EDITORID = EDITORID_PREFIX +
                                                            ".namespaceContainerEditor";

  public static final String USERFUNC_EDITORID = EDITORID_PREFIX +
                                                 ".userFuncEditor";

  // Constants for new wizard commands
  public static final String ID_NEW_STRUCT = EDITORID_PREFIX + ".newStruct";
  /**
   * Each ID_NEW_ value is handed to setNewWizardCommandId on its main type, for example ID_NEW_MAP
   * on MAP and ID_NEW_DATABASE on DATABASE.
   */
  public static final String ID_NEW_MAP = EDITORID_PREFIX + ".newMap";
  public static final String ID_NEW_MAP_SET = EDITORID_PREFIX + ".newMapSet";
  public static final String ID_NEW_USERFUNC = EDITORID_PREFIX + ".newUserFunc";
  public static final String ID_NEW_NAMESPACECONTAINER = EDITORID_PREFIX + ".newNamespaceContainer";
  public static final String ID_NEW_DATABASE = EDITORID_PREFIX + ".newDatabase";

  /**
   * Both passes sit inside one try block. An exception at any step skips every step after it and
   * is passed to Util.impossible, so a single bad lookup can leave later types unconfigured.
   */
  public NodeTypes(RuntimeEngineInternal runtime) {

    try {

      // Comes before any type is built, so the old-number mapping is in place even if a later step
      // fails.
      runtime.getNodeTypeManager().addOldTypes(OLD_TO_NEW_TYPES);

      // tmpType only ever holds the latest created node. The types are reached later through
      // runtime.getType, and tmpType is read only for the setShortName calls on DATABASE and FUNC.
      @SuppressWarnings("unused")
      BaseTypeNode tmpType;

      // Make the abstract ones first so that any subordinates can be set
      // up properly.

      tmpType = new BaseTypeNode(runtime, EXPR_HOLDER, Messages.NodeTypes_ExprHolder);
      tmpType = new BaseTypeNode(runtime, VALUE_MAP, Messages.NodeTypes_ValueMap);
      // Types named with a plain literal here, such as this one and the code generation types, are
      // not localized through Messages.
      tmpType = new BaseTypeNode(runtime, RUNTIME_ELEM, "Runtime Element");
      // Represents a struct
      tmpType = new BaseTypeNode(runtime, STRUCT, Messages.NodeTypes_Struct, "struct");

      // STRUCT_NAMESPACE_ENTRY is later given only a node class and a capability category, with no
      // icon or allowed actions.
      tmpType = new BaseTypeNode(runtime, STRUCT_NAMESPACE_ENTRY, 
                                 Messages.NodeTypes_StructNamespaceEntry);
      tmpType = new BaseTypeNode(runtime, DOCREF_HEADER, Messages.NodeTypes_TestDocuments);
      tmpType = new BaseTypeNode(runtime, DOCREF, Messages.NodeTypes_DocumentReference);
      tmpType = new BaseTypeNode(runtime, REP_HEADER, Messages.NodeTypes_Representations);

      // REP is never fetched in the configuration pass. Only the concrete REP_ types get node
      // classes and settings.
      tmpType = new RepTypeNode(runtime, REP, "Generic Rep - never instantiated");

      // The same capability check guards the EDI rep type here, its runtime type 691, both EDI
      // configuration blocks and its Representations entry below. Keep all five checks identical,
      // because configuration fetches each type by number and expects it to have been created.
      if (runtime.hasCapability(24, 1024)) {
        tmpType = new RepTypeNode(runtime, REP_EDI, REP_NAME_EDI);
      }

      // REP_JAVA and REP_DATABASE are created and configured like the other rep types, but they
      // are never added to the creatable types of REP_HEADER below.
      tmpType = new RepTypeNode(runtime, REP_XML, REP_NAME_XML);
      tmpType = new RepTypeNode(runtime, REP_JSON, REP_NAME_JSON);
      tmpType = new RepTypeNode(runtime, REP_DELIMITED, REP_NAME_FLAT);
      tmpType = new RepTypeNode(runtime, REP_CSV, REP_NAME_CSV);
      tmpType = new RepTypeNode(runtime, REP_DATABASE, REP_NAME_DATABASE);
      tmpType = new RepTypeNode(runtime, REP_JAVA, REP_NAME_JAVA);
      tmpType = new RepTypeNode(runtime, REP_MAP, REP_NAME_MAP);
      tmpType = new RepTypeNode(runtime, REP_AVRO, REP_NAME_AVRO);
      tmpType = new RepTypeNode(runtime, REP_COBOL, REP_NAME_COBOL);
      tmpType = new RepTypeNode(runtime, REP_IDOCS, REP_NAME_IDOCS);
      tmpType = new RepTypeNode(runtime, REP_HL7V2, REP_NAME_HL7V2);

      // The same rule holds for NCPDP. The rep type 176, its runtime type 696 and both
      // configuration blocks and its Representations entry are all guarded by this one capability
      // check.
      if (runtime.hasCapability(28, 1024)) {
        tmpType = new RepTypeNode(runtime, REP_NCPDP, REP_NAME_NCPDP);
      }

      // Runtime representations
      tmpType = new BaseTypeNode(runtime, REP_RUNTIME, "Generic Rep Runtime");

      if (runtime.hasCapability(24, 1024)) {
        tmpType = new BaseTypeNode(runtime, REP_RUNTIME_EDI, REP_NAME_EDI + REP_RUNTIME_SUFFIX);
      }

      // Each runtime type's display name is its rep name with REP_RUNTIME_SUFFIX appended. The
      // generic REP_RUNTIME created above is, like REP, never configured later.
      tmpType = new BaseTypeNode(runtime, REP_RUNTIME_XML, REP_NAME_XML + REP_RUNTIME_SUFFIX);
      tmpType = new BaseTypeNode(runtime, REP_RUNTIME_JSON, REP_NAME_JSON + REP_RUNTIME_SUFFIX);
      tmpType = new BaseTypeNode(runtime, REP_RUNTIME_DELIMITED, REP_NAME_FLAT + REP_RUNTIME_SUFFIX);
      tmpType = new BaseTypeNode(runtime, REP_RUNTIME_CSV, REP_NAME_CSV + REP_RUNTIME_SUFFIX);
      tmpType = new BaseTypeNode(runtime, REP_RUNTIME_DATABASE, REP_NAME_DATABASE + REP_RUNTIME_SUFFIX);
      tmpType = new BaseTypeNode(runtime, REP_RUNTIME_JAVA, REP_NAME_JAVA + REP_RUNTIME_SUFFIX);
      tmpType = new BaseTypeNode(runtime, REP_RUNTIME_MAP, REP_NAME_MAP + REP_RUNTIME_SUFFIX);
      tmpType = new BaseTypeNode(runtime, REP_RUNTIME_AVRO, REP_NAME_AVRO + REP_RUNTIME_SUFFIX);
      tmpType = new BaseTypeNode(runtime, REP_RUNTIME_COBOL, REP_NAME_COBOL + REP_RUNTIME_SUFFIX);
      tmpType = new BaseTypeNode(runtime, REP_RUNTIME_IDOCS, REP_NAME_IDOCS + REP_RUNTIME_SUFFIX);
      tmpType = new BaseTypeNode(runtime, REP_RUNTIME_HL7V2, REP_NAME_HL7V2 + REP_RUNTIME_SUFFIX);
      
      if (runtime.hasCapability(28, 1024)) {
        tmpType = new BaseTypeNode(runtime, REP_RUNTIME_NCPDP, REP_NAME_NCPDP + REP_RUNTIME_SUFFIX);
      }

      // ElemTypeNode, DatabaseTypeNode, FuncTypeNode, NamespaceTypeNode and RepTypeNode are
      // specialized type nodes. getType later hands all of them back as BaseTypeNode, so only
      // BaseTypeNode setters are used on them.
      tmpType = new ElemTypeNode(runtime, ELEM, Messages.NodeTypes_Elem, "elem");
      tmpType = new DatabaseTypeNode(runtime, DATABASE, Messages.NodeTypes_Database);
      // DatabaseTypeNode is built with three arguments, so its short name is set afterwards
      // through tmpType. STRUCT, ELEM, REPORT, MAP and others pass a comparable lowercase string
      // as a fourth constructor argument.
      tmpType.setShortName("database");

      tmpType = new BaseTypeNode(runtime, REPORT, Messages.NodeTypes_Report, "report");
      tmpType = new BaseTypeNode(runtime, MAP, Messages.NodeTypes_Map, "map");
      tmpType = new BaseTypeNode(runtime, MAP_ELEM, Messages.NodeTypes_MapElem);
      tmpType = new BaseTypeNode(runtime, MAP_REF, Messages.NodeTypes_MapRef);
      tmpType = new BaseTypeNode(runtime, MAP_REF_HEADER, Messages.NodeTypes_ParentMaps);
      tmpType = new FuncTypeNode(runtime, FUNC, Messages.NodeTypes_Func);
      // Like the database call above, this must stay right after its constructor, because tmpType
      // is reassigned on the next line.
      tmpType.setShortName("func");
      tmpType = new BaseTypeNode(runtime, FUNC_USER, Messages.NodeTypes_UserFunction, "funcUser");
      tmpType = new BaseTypeNode(runtime, FUNC_ARG, Messages.NodeTypes_FuncArg);

      tmpType = new BaseTypeNode(runtime, NAMESPACE_CONTAINER, 
                                 Messages.NodeTypes_NamespaceContainer, "namespaceContainer");
      tmpType = new BaseTypeNode(runtime, NAMESPACE_ROOT, Messages.NodeTypes_NamespaceRoot);

      tmpType = new NamespaceTypeNode(runtime, NAMESPACE, Messages.NodeTypes_Namespace);
      tmpType = new BaseTypeNode(runtime, EXPR, Messages.NodeTypes_Expr);
      tmpType = new BaseTypeNode(runtime, EXPR_MAP_ELEM_REF, Messages.NodeTypes_ExprMapElemRef);
      tmpType = new BaseTypeNode(runtime, EXPR_ELEM_REF, Messages.NodeTypes_ExprElemRef);
      tmpType = new BaseTypeNode(runtime, EXPR_FUNC_ARG, Messages.NodeTypes_ExprFuncArg);
      tmpType = new BaseTypeNode(runtime, EXPR_ITER_FUNC_ARG, 
                                 Messages.NodeTypes_ExprFuncArgForIter);

      // The test case root is made invisible in the configuration pass, and its children are kept
      // unique and ordered.
      tmpType = new BaseTypeNode(runtime, TEST_CASE_ROOT, "Test Case Root");
      tmpType = new BaseTypeNode(runtime, TEST_CASE, Messages.NodeTypes_TestCase);
      tmpType = new BaseTypeNode(runtime, TEST_CASE_VALUE, Messages.NodeTypes_TestCaseValue);
      tmpType = new BaseTypeNode(runtime, TEST_CASE_INPUT_VALUE_HEADER, Messages.NodeTypes_InputValues);
      tmpType = new BaseTypeNode(runtime, TEST_CASE_OUTPUT_VALUE_HEADER, Messages.NodeTypes_OutputValues);

      tmpType = new BaseTypeNode(runtime, PARTNER, Messages.NodeTypes_TradingPartner);

      // This is a node type that is only used internally to 
      // repesent delimited files.
      tmpType = new BaseTypeNode(runtime, DELIM_ELEM, "Delimited Element (internal)");

      // Code Generation nodes
      tmpType = new BaseTypeNode(runtime, CODEGEN_BASE, "Code Generation Base");
      // None of the code generation types gets a node class. Each is later given the shared
      // CodeGenFactory and an interface instead.
      tmpType = new BaseTypeNode(runtime, CODEGEN_MAPELEM, "Code Generation MapElem");
      tmpType = new BaseTypeNode(runtime, CODEGEN_COUNT, "Code Generation Count");
      tmpType = new BaseTypeNode(runtime, CODEGEN_VALIDATE, "Code Generation Validate");
      tmpType = new BaseTypeNode(runtime, CODEGEN_IFOCCURS, "Code Generation IfOccurs");
      tmpType = new BaseTypeNode(runtime, CODEGEN_CHOICE, "Code Generation Choice");
      tmpType = new BaseTypeNode(runtime, CODEGEN_OPTIONAL, "Code Generation Optional");
      tmpType = new BaseTypeNode(runtime, CODEGEN_NULL, "Code Generation Null");
      tmpType = new BaseTypeNode(runtime, CODEGEN_ITER, "Code Generation Iter");
      tmpType = new BaseTypeNode(runtime, CODEGEN_IO, "Code Generation IO");
      tmpType = new BaseTypeNode(runtime, CODEGEN_VALUE, "Code Generation Value");
      tmpType = new BaseTypeNode(runtime, CODEGEN_PREAMBLE, "Code Generation Preamble");
      tmpType = new BaseTypeNode(runtime, CODEGEN_CONTEXT_STACK_MANAGER, "Code Context Stack Manager");
      tmpType = new BaseTypeNode(runtime, CODEGEN_GEN_EXPR, "Generate expr");
      tmpType = new BaseTypeNode(runtime, CODEGEN_CONTEXT, "Code Generation Context");

      // These three types are configured below with only a string key in the node type manager and
      // an icon number.
      tmpType = new BaseTypeNode(runtime, FOLDER_RUNTIME_OPEN, "Open folder");
      tmpType = new BaseTypeNode(runtime, FOLDER_RUNTIME_CLOSE, "Close folder");
      tmpType = new BaseTypeNode(runtime, EDITOR_RUNTIME_STRUCT, "Editor Struct");

      // The same manager receives the old-type mapping above and every repository and icon key
      // below.
      NodeTypeManager ntm = runtime.getNodeTypeManager();

      // EXPR_HOLDER is given only an interface, with no node class, factory or icon.
      BaseTypeNode type = runtime.getType(EXPR_HOLDER);
      type.setNodeInterface(ExprHolderNode.class);

      // Root folder open
      type = runtime.getType(FOLDER_RUNTIME_OPEN);
      // The literal key ties this type to its registration in the manager, so renaming the key
      // here changes that registration.
      ntm.setNodeTypeForRepType("FOLDER_OPEN", type);
      type.setIconNumber(Icons.FOLDER_OPEN);

      type = runtime.getType(FOLDER_RUNTIME_CLOSE);
      ntm.setNodeTypeForRepType("FOLDER_CLOSE", type);
      type.setIconNumber(Icons.FOLDER_CLOSE);

      type = runtime.getType(EDITOR_RUNTIME_STRUCT);
      ntm.setNodeTypeForRepType("EDITOR_STRUCT_ICON", type);
      type.setIconNumber(Icons.EDITOR_STRUCT);

      // VALUE MAP ELEM NODE
      type = runtime.getType(VALUE_MAP);
      // A value map may hold other value maps, because VALUE_MAP lists itself as an allowed
      // subordinate, so these nodes can nest to any depth. No capability category is set for this
      // type.
      type.setNodeClass(ValueMapElemNode.class);
      type.setIconNumber(Icons.STRUCT_ELEM_VALUE);
      type.setAllowDelete(true);
      type.setAllowCopy(true);
      type.setAllowCut(true);
      type.setAllowPaste(true);
      type.addAllowedSubordinateType(runtime.getType(VALUE_MAP));

      // STRUCT NODE

      type = runtime.getType(STRUCT);
      // STRUCT is a main node that is stored in the repository. The same "Structures" string goes
      // to both setRepositoryType and the manager key, and every repository type below follows
      // that pattern, so the two strings must be changed together.
      type.setNodeClass(StructNodeImpl.class);
      type.setNodeInterface(StructNode.class);
      type.setCapCategory(8);
      type.setExportClassName(true);
      type.setOpenOnExpand(true);
      type.setAllowOpen(true);
      type.setAllowValidate(true);
      type.setAllowExportCsv(true);
      type.setAllowExportXml(true);
      type.setAllowDelete(true);
      type.setAllowCopy(true);
      type.setAllowCut(true);
      type.setAllowPaste(true);
      type.setAllowProperties(true);
      type.setAllowReports(true);
      type.setIconNumber(Icons.STRUCT);
      type.setNewIconNumber(Icons.STRUCT_NEW);
      type.setMainNode(true);
      // Sets STRUCT_EDITORID as the default and, if providers are registered for the STRUCT
      // number, installs them as the per-node override.
      configureEditorIdProvider(type,STRUCT,STRUCT_EDITORID);
      type.setNewWizardCommandId(ID_NEW_STRUCT);
      type.setSearchObject(true);
      type.setRepositoryType("Structures");
      ntm.setNodeTypeForRepType("Structures", type);
      type.setStoredInRepository(true);

      // REP_HEADER and DOCREF_HEADER are configured only later in this pass. Naming them here
      // works because the creation pass already built them.
      type.addAutoAddType(runtime.getType(REP_HEADER));
      type.addAutoAddType(runtime.getType(DOCREF_HEADER));

      // ELEM appears both as an allowed subordinate and as a drag type. The two lists are kept
      // separately, so adding a type to one does not add it to the other.
      type.addAllowedSubordinateType(runtime.getType(ELEM));
      type.addDragType(runtime.getType(ELEM));

      // STRUCT NAMESPACE ENTRY NODE

      type = runtime.getType(STRUCT_NAMESPACE_ENTRY);
      // NamespaceEntryNode is not imported, so it resolves to the class of that name in this same
      // package.
      type.setNodeClass(NamespaceEntryNode.class);
      type.setCapCategory(8);

      // TEST DOCUMENTS

      type = runtime.getType(DOCREF_HEADER);
      // ParentIsMainNodeImpl is shared by the Document Bindings folder, the Representations folder
      // and both test case value folders.
      type.setNodeClass(ParentIsMainNodeImpl.class);
      type.setCapCategory(8);
      type.setIconNumber(Icons.DOC_FOLDER);
      type.setIsFolder(true);
      // The fixed English initial name is kept separate from the localized display name taken from
      // Messages.
      type.setInitialNodeName("Document Bindings");
      type.setNodeNameForDisplay(Messages.NodeTypes_DocumentBindings);
      type.setHasMainNode(true);
      type.addAllowedSubordinateType(runtime.getType(DOCREF));

      type = runtime.getType(DOCREF);
      type.setNodeClass(DocRefNodeImpl.class);
      type.setIconNumber(Icons.DOC_REF);
      type.setHasMainNode(true);
      type.setAllowDelete(false); // Don't allow delete initially
      type.setAllowProperties(true);

      // REPRESENTATIONS

      type = runtime.getType(REP_HEADER);
      // The Representations folder accepts pastes but cannot itself be copied or cut.
      type.setNodeClass(ParentIsMainNodeImpl.class);
      type.setCapCategory(23);
      type.setIconNumber(Icons.REP_FOLDER);
      type.setIsFolder(true);
      type.setInitialNodeName("Representations");
      type.setNodeNameForDisplay(Messages.NodeTypes_Representations);
      type.setHasMainNode(true);
      type.setAllowCopy(false);
      type.setAllowCut(false);
      type.setAllowPaste(true);

      // Each addCreateSubordinateType call adds one rep type that can be created under this
      // folder. EDI and NCPDP are added only under the same capability checks that created them,
      // and REP_JAVA and REP_DATABASE are never added.
      type.addCreateSubordinateType(runtime.getType(REP_XML));
      type.addCreateSubordinateType(runtime.getType(REP_JSON));
      type.addCreateSubordinateType(runtime.getType(REP_MAP));
      type.addCreateSubordinateType(runtime.getType(REP_AVRO));
      type.addCreateSubordinateType(runtime.getType(REP_COBOL));
      if (runtime.hasCapability(24, 1024)) {
        type.addCreateSubordinateType(runtime.getType(REP_EDI));
      }
      type.addCreateSubordinateType(runtime.getType(REP_CSV));
      type.addCreateSubordinateType(runtime.getType(REP_DELIMITED));
      if (runtime.hasCapability(28, 1024)) {
        type.addCreateSubordinateType(runtime.getType(REP_NCPDP));
      }
      type.addCreateSubordinateType(runtime.getType(REP_IDOCS));
      type.addCreateSubordinateType(runtime.getType(REP_HL7V2));

      // setCapCategory here uses 24, the same value passed as the first argument of the guarding
      // hasCapability call. The NCPDP block does the same with 28.
      if (runtime.hasCapability(24, 1024)) {
        type = runtime.getType(REP_EDI);
        type.setDescription("EDI (X12 or EDIFACT)");
        type.setIconNumber(Icons.REP);
        type.setCapCategory(24);
        type.setNodeClass(EdiRepNode.class);
        type.setHasMainNode(true);
        type.setAllowDelete(true);
        type.setAllowCut(true);
        type.setAllowProperties(true);
        type.setTypeNameInProperties(false);
      }

      if (runtime.hasCapability(28, 1024)) {
        type = runtime.getType(REP_NCPDP);
        type.setDescription("NCPDP");
        type.setIconNumber(Icons.REP);
        type.setNodeClass(NcpdpRepNode.class);
        type.setCapCategory(28);
        type.setHasMainNode(true);
        type.setAllowDelete(true);
        type.setAllowCut(true);
        type.setAllowProperties(true);
        type.setTypeNameInProperties(false);
      }

      // Every concrete rep type gets the same nine settings: description, the shared Icons.REP,
      // node class, capability category, main node, delete, cut, properties, and a hidden type
      // name. The types differ only in description, node class and category, so a new rep type
      // should copy one of these blocks.
      type = runtime.getType(REP_XML);
      type.setDescription("XML");
      type.setIconNumber(Icons.REP);
      type.setNodeClass(XmlRepNode.class);
      type.setCapCategory(26);
      type.setHasMainNode(true);
      type.setAllowDelete(true);
      type.setAllowCut(true);
      type.setAllowProperties(true);
      type.setTypeNameInProperties(false);

      type = runtime.getType(REP_JSON);
      type.setDescription("JSON");
      type.setIconNumber(Icons.REP);
      type.setNodeClass(JsonRepNode.class);
      type.setCapCategory(26);
      type.setHasMainNode(true);
      type.setAllowDelete(true);
      type.setAllowCut(true);
      type.setAllowProperties(true);
      type.setTypeNameInProperties(false);

      type = runtime.getType(REP_MAP);
      type.setDescription("Java Map");
      type.setIconNumber(Icons.REP);
      type.setNodeClass(MapRepNode.class);
      type.setCapCategory(27);
      type.setHasMainNode(true);
      type.setAllowDelete(true);
      type.setAllowCut(true);
      type.setAllowProperties(true);
      type.setTypeNameInProperties(false);

      type = runtime.getType(REP_AVRO);
      type.setDescription("AVRO");
      type.setIconNumber(Icons.REP);
      type.setNodeClass(AvroRepNode.class);
      type.setCapCategory(26);
      type.setHasMainNode(true);
      type.setAllowDelete(true);
      type.setAllowCut(true);
      type.setAllowProperties(true);
      type.setTypeNameInProperties(false);

      type = runtime.getType(REP_COBOL);
      type.setDescription("COBOL");
      type.setIconNumber(Icons.REP);
      type.setNodeClass(CobolRepNode.class);
      type.setCapCategory(25);
      type.setHasMainNode(true);
      type.setAllowDelete(true);
      type.setAllowCut(true);
      type.setAllowProperties(true);
      type.setTypeNameInProperties(false);

      // The Java Object rep type uses DeletedJavaRepNode and is not creatable from the
      // Representations folder. Existing nodes of this type still resolve to a node class.
      type = runtime.getType(REP_JAVA);
      type.setDescription("Java Object");
      type.setIconNumber(Icons.REP);
      type.setNodeClass(DeletedJavaRepNode.class);
      type.setCapCategory(27);
      type.setHasMainNode(true);
      type.setAllowDelete(true);
      type.setAllowCut(true);
      type.setAllowProperties(true);
      type.setTypeNameInProperties(false);

      type = runtime.getType(REP_DELIMITED);
      type.setDescription(Messages.NodeTypes_FlatFiles);
      type.setIconNumber(Icons.REP);
      type.setNodeClass(DelimitedRepNode.class);
      type.setCapCategory(25);
      type.setHasMainNode(true);
      type.setAllowDelete(true);
      type.setAllowCut(true);
      type.setAllowProperties(true);
      type.setTypeNameInProperties(false);

      type = runtime.getType(REP_CSV);
      type.setDescription("CSV");
      type.setIconNumber(Icons.REP);
      type.setNodeClass(CsvRepNode.class);
      type.setCapCategory(25);
      type.setHasMainNode(true);
      type.setAllowDelete(true);
      type.setAllowCut(true);
      type.setAllowProperties(true);
      type.setTypeNameInProperties(false);

      type = runtime.getType(REP_IDOCS);
      type.setDescription("SAP IDocs");
      type.setIconNumber(Icons.REP);
      type.setNodeClass(SapIDocsRepNode.class);
      type.setCapCategory(25);
      type.setHasMainNode(true);
      type.setAllowDelete(true);
      type.setAllowCut(true);
      type.setAllowProperties(true);
      type.setTypeNameInProperties(false);

      type = runtime.getType(REP_HL7V2);
      type.setDescription("HL7 v2");
      type.setIconNumber(Icons.REP);
      type.setNodeClass(Hl7v2RepNode.class);
      type.setCapCategory(25);
      type.setHasMainNode(true);
      type.setAllowDelete(true);
      type.setAllowCut(true);
      type.setAllowProperties(true);
      type.setTypeNameInProperties(false);

      // The description reuses Messages.NodeTypes_Database, the same text given to the DATABASE
      // type as its display name, and the node class is DeletedDatabaseRepNode.
      type = runtime.getType(REP_DATABASE);
      type.setDescription(Messages.NodeTypes_Database);
      type.setIconNumber(Icons.REP);
      type.setCapCategory(18);
      type.setHasMainNode(true);
      type.setNodeClass(DeletedDatabaseRepNode.class);
      type.setAllowDelete(true);
      type.setAllowCut(true);
      type.setAllowProperties(true);
      type.setTypeNameInProperties(false);

      // REP RUNTIME
      type = runtime.getType(REP_RUNTIME_XML);
      // Each runtime type gets the same capability category as its rep type: XML, JSON and AVRO
      // 26, Java and Map 27, COBOL, IDocs, HL7 v2, flat and CSV 25, database 18, EDI 24 and NCPDP
      // 28. Keep each pair in step when changing either one.
      type.setNodeClass(XmlRepRuntimeImpl.class);
      type.setCapCategory(26);
      type = runtime.getType(REP_RUNTIME_JSON);
      type.setNodeClass(JsonRepRuntimeImpl.class);
      type.setCapCategory(26);
      // The Java and database runtime types use the Deleted runtime classes, matching the Deleted
      // rep node classes of their rep types.
      type = runtime.getType(REP_RUNTIME_JAVA);
      type.setNodeClass(DeletedJavaRepRuntimeImpl.class);
      type.setCapCategory(27);
      type = runtime.getType(REP_RUNTIME_MAP);
      type.setNodeClass(MapRepRuntimeImpl.class);
      type.setCapCategory(27);
      type = runtime.getType(REP_RUNTIME_AVRO);
      type.setNodeClass(AvroRepRuntimeImpl.class);
      type.setCapCategory(26);
      type = runtime.getType(REP_RUNTIME_COBOL);
      type.setNodeClass(CobolRepRuntimeImpl.class);
      type.setCapCategory(25);
      type = runtime.getType(REP_RUNTIME_IDOCS);
      type.setNodeClass(SapIDocsRepRuntimeImpl.class);
      type.setCapCategory(25);
      type = runtime.getType(REP_RUNTIME_HL7V2);
      type.setNodeClass(Hl7v2RepRuntimeImpl.class);
      type.setCapCategory(25);
      type = runtime.getType(REP_RUNTIME_DELIMITED);
      type.setNodeClass(DelimitedRepRuntimeImpl.class);
      type.setCapCategory(25);
      type = runtime.getType(REP_RUNTIME_CSV);
      type.setNodeClass(CsvRepRuntimeImpl.class);
      type.setCapCategory(25);
      type = runtime.getType(REP_RUNTIME_DATABASE);
      type.setNodeClass(DeletedDatabaseRepRuntimeImpl.class);
      type.setCapCategory(18);

      // Same guard as at creation. Without it, getType would ask for a runtime type that was never
      // built.
      if (runtime.hasCapability(24, 1024)) {
        type = runtime.getType(REP_RUNTIME_EDI);
        type.setNodeClass(EdiRepRuntimeImpl.class);
        type.setCapCategory(24);
      }

      if (runtime.hasCapability(28, 1024)) {
        type = runtime.getType(REP_RUNTIME_NCPDP);
        type.setNodeClass(NcpdpRepRuntimeImpl.class);
        type.setCapCategory(28);
      }

      // DATABASE

      type = runtime.getType(DATABASE);
      // A database asks for properties when it is added and saves when a property changes. It
      // cannot be opened and exports only XML. No configureEditorIdProvider call is made, so it
      // gets no editor id.
      type.setNodeClass(DatabaseNodeImpl.class);
      type.setCapCategory(18);
      type.setExportClassName(false);
      type.setOpenOnExpand(false);
      type.setAskPropertiesOnAdd(true);
      type.setSaveOnPropModification(true);
      type.setAllowOpen(false);
      type.setAllowExportCsv(false);
      type.setAllowExportXml(true);
      type.setAllowDelete(true);
      type.setAllowCopy(true);
      type.setAllowCut(true);
      type.setAllowPaste(true);
      type.setAllowProperties(true);
      type.setAllowReports(false);
      type.setIconNumber(Icons.DATABASE);
      type.setNewIconNumber(Icons.DATABASE_NEW);
      type.setMainNode(true);
      type.setNewWizardCommandId(ID_NEW_DATABASE);
      type.setSearchObject(true);
      type.setRepositoryType("Databases");
      ntm.setNodeTypeForRepType("Databases", type);
      type.setStoredInRepository(true);

      // REPORT

      // A report is the XSL file itself, found in the project's Reports folder.
      type = runtime.getType(REPORT);
      // REPORT receives only a node class and a repository key. No capability category, icon or
      // editing actions are set for it.
      type.setNodeClass(ReportNodeImpl.class);
      type.setRepositoryType("Reports");
      ntm.setNodeTypeForRepType("Reports", type);

      // MAP

      type = runtime.getType(MAP);
      // MAP is the only type in this class that enables the CSV diff export.
      type.setNodeClass(StandardMapNodeImpl.class);
      type.setCapCategory(10);
      type.setExportClassName(true);
      type.setOpenOnExpand(true);
      type.setAllowOpen(true);
      type.setAllowValidate(true);
      type.setAllowExportXml(true);
      type.setAllowExportCsv(true);
      type.setAllowExportCsvDiff(true);
      type.setAllowCopy(true);
      type.setAllowCut(true);
      type.setAllowPaste(true);
      type.setAllowDelete(true);
      type.setAllowProperties(true);
      type.setAllowReports(true);
      type.setIconNumber(Icons.MAP);
      type.setNewIconNumber(Icons.MAP_NEW);
      type.setMainNode(true);
      configureEditorIdProvider(type,MAP,MAP_EDITORID);
      type.setNewWizardCommandId(ID_NEW_MAP);
      type.setSearchObject(true);
      type.setRepositoryType("Maps");
      ntm.setNodeTypeForRepType("Maps", type);
      type.setStoredInRepository(true);

      // Each new map gets the Document Bindings folder and the Inherits From folder as auto-add
      // types. A struct gets Document Bindings and Representations instead.
      type.addAutoAddType(runtime.getType(DOCREF_HEADER));
      type.addAutoAddType(runtime.getType(MAP_REF_HEADER));

      // A struct can be dragged onto a map, but STRUCT is not listed as an allowed subordinate of
      // MAP.
      type.addDragType(runtime.getType(STRUCT));

      // MAP ELEM

      type = runtime.getType(MAP_ELEM);
      // Map elements can hold nested map elements, expressions and map element references. FUNC
      // and FUNC_USER appear only as drag types, not as allowed subordinates.
      type.setNodeClass(MapElemNode.class);
      type.setCapCategory(11);
      type.setHasMainNode(true);
      type.setAllowCopy(true);
      type.setAllowPaste(true);
      type.setAllowProperties(true);
      type.setIconNumber(Icons.STRUCT_ELEM);

      type.addAllowedSubordinateType(runtime.getType(MAP_ELEM));
      type.addAllowedSubordinateType(runtime.getType(EXPR));
      type.addAllowedSubordinateType(runtime.getType(EXPR_MAP_ELEM_REF));

      type.addDragType(runtime.getType(MAP_ELEM));
      type.addDragType(runtime.getType(EXPR));
      type.addDragType(runtime.getType(FUNC));
      type.addDragType(runtime.getType(FUNC_USER));

      // MAPREF
      type = runtime.getType(MAP_REF_HEADER);
      // The Inherits From folder holds MAP_REF entries, and maps dragged onto it are accepted
      // through the MAP drag type added below.
      type.setIsFolder(true);
      type.setNodeClass(MapRefHeaderNode.class);
      type.setCapCategory(10);
      type.setAllowPaste(true);
      type.setInitialNodeName("Inherits From");
      type.setNodeNameForDisplay(Messages.NodeTypes_InheritsFrom);
      type.setIconNumber(Icons.INHERITS_FOLDER);
      type.addAllowedSubordinateType(runtime.getType(MAP_REF));

      // Want users to be able to drag maps under the inheritance folder
      type.addDragType(runtime.getType(MAP));

      type = runtime.getType(MAP_REF);
      type.setNodeClass(MapRefNode.class);
      type.setCapCategory(10);
      type.setAllowDelete(true);
      type.setAllowProperties(true);
      type.setIconNumber(Icons.MAP_REF);

      // FUNC
      type = runtime.getType(FUNC);
      // No insert icon
      type.setNodeClass(FuncNodeImpl.class);
      // FUNC allows copy but not paste, and it is loaded when selected. It is not a main node and
      // gets no editor id.
      type.setCapCategory(12);
      type.setAllowCopy(true);
      type.setAllowPaste(false);
      type.setIconNumber(Icons.FUNC);
      type.setExportClassName(true);
      type.setRepositoryType("Functions");
      type.setLoadNodeOnSelection(true);
      // FUNC_USER below registers under this same "Functions" key, after FUNC. Reordering the two
      // blocks changes which registration comes last.
      ntm.setNodeTypeForRepType("Functions", type);
      type.setStoredInRepository(true);

      // USERFUNC
      type = runtime.getType(FUNC_USER);
      // A user function is the only type here given an icon name, and it is a main node with its
      // own editor id and new wizard.
      type.setNodeClass(UserFuncNodeImpl.class);
      type.setCapCategory(13);
      type.setOpenOnExpand(false);
      type.setAllowExportXml(true);
      type.setAllowOpen(true);
      type.setAllowCopy(true);
      type.setAllowCut(true);
      type.setAllowCopy(true);
      type.setAllowPaste(true);
      type.setAllowDelete(true);
      type.setAllowProperties(true);
      type.setIconNumber(Icons.FUNC_USER);
      type.setNewIconNumber(Icons.FUNC_USER_NEW);
      type.setIconName(Messages.NodeTypes_UserFunc);
      type.setMainNode(true);
      configureEditorIdProvider(type,FUNC_USER,USERFUNC_EDITORID);
      type.setNewWizardCommandId(ID_NEW_USERFUNC);
      type.setSearchObject(true);
      type.setRepositoryType("Functions");
      ntm.setNodeTypeForRepType("Functions", type);
      type.setStoredInRepository(true);

      // User functions contain expressions, and functions of both kinds can be dragged into them.
      type.addAllowedSubordinateType(runtime.getType(EXPR));

      type.addDragType(runtime.getType(EXPR));
      type.addDragType(runtime.getType(FUNC));
      type.addDragType(runtime.getType(FUNC_USER));

      // FUNCARG
      type = runtime.getType(FUNC_ARG);
      // FUNC_ARG is separate from EXPR_FUNC_ARG below: this one sits under functions, while that
      // one sits in expression trees.
      type.setNodeClass(FuncArgNode.class);
      type.setCapCategory(12);
      type.setAllowCopy(true);
      type.setAllowCut(true);
      type.setAllowPaste(false);
      type.setIconNumber(Icons.FUNC_ARG);

      // NAMESPACE CONTAINER
      type = runtime.getType(NAMESPACE_CONTAINER);
      // The namespace container is a main node with its own editor, but no paste permission or
      // auto-add types are set on it.
      type.setNodeClass(NamespaceContainerNodeImpl.class);
      type.setCapCategory(14);
      type.setOpenOnExpand(true);
      type.setAllowOpen(true);
      type.setAllowExportXml(true);
      type.setAllowDelete(true);
      type.setAllowCopy(true);
      type.setAllowCut(true);
      type.setAllowProperties(true);
      type.setIconNumber(Icons.NAMESPACE_CONTAINER);
      type.setNewIconNumber(Icons.NAMESPACE_CONTAINER_NEW);
      type.setMainNode(true);
      configureEditorIdProvider(type,NAMESPACE_CONTAINER,NAMESPACE_CONTAINER_EDITORID);
      type.setNewWizardCommandId(ID_NEW_NAMESPACECONTAINER);
      type.setSearchObject(true);
      type.setRepositoryType("Namespace Containers");
      ntm.setNodeTypeForRepType("Namespace Containers", type);
      type.setStoredInRepository(true);

      // NAMESPACE ROOT
      type = runtime.getType(NAMESPACE_ROOT);
      // Make the root node disappear
      // so that a concept like the root does not exist
      type.setInvisible(true);
      // NAMESPACE_ROOT and NAMESPACE share NamespaceNode. The root is hidden, cannot be deleted,
      // copied or cut, and lets only NAMESPACE be created beneath it.
      type.setNodeClass(NamespaceNode.class);
      type.setCapCategory(14);
      type.setAllowExportXml(false);
      type.setAllowDelete(false);
      type.setAllowCopy(false);
      type.setAllowCut(false);
      type.setAllowPaste(true);
      type.addCreateSubordinateType(runtime.getType(NAMESPACE));

      // NAMESPACE
      type = runtime.getType(NAMESPACE);
      // NAMESPACE and ELEM are the only types here with setAutoSetMainNode enabled.
      type.setNodeClass(NamespaceNode.class);
      type.setCapCategory(14);
      type.setHasMainNode(true);
      type.setAutoSetMainNode(true);
      type.setAllowExportXml(false);
      type.setAllowDelete(true);
      type.setAllowCopy(true);
      type.setAllowCut(true);
      type.setAllowProperties(true);
      type.setIconNumber(Icons.NAMESPACE);

      // TEST CASE FOLDER
      type = runtime.getType(TEST_CASE_ROOT);
      // This is the only type in this class whose children must be unique. It shares
      // TestCaseNodeImpl with TEST_CASE and is told apart from it only by its type settings.
      type.setInvisible(true);
      type.setNodeClass(TestCaseNodeImpl.class);
      type.setCapCategory(17);
      type.setAllowExportXml(false);
      type.setAllowDelete(false);
      type.setAllowCopy(false);
      type.setAllowCut(false);
      type.setAllowPaste(true);
      type.setChildrenMustBeUnique(true);
      type.setChildrenOrdered(true);
      type.addCreateSubordinateType(runtime.getType(TEST_CASE));

      // TEST CASE
      type = runtime.getType(TEST_CASE);
      // Each test case gets an Input Values folder and an Output Values folder as auto-add types.
      type.setNodeClass(TestCaseNodeImpl.class);
      type.setCapCategory(17);
      type.setHasMainNode(true);
      type.setAllowCopy(true);
      type.setAllowCut(true);
      type.setAllowPaste(true);
      type.setAllowDelete(true);
      type.setAllowProperties(true);
      type.addAutoAddType(runtime.getType(TEST_CASE_INPUT_VALUE_HEADER));
      type.addAutoAddType(runtime.getType(TEST_CASE_OUTPUT_VALUE_HEADER));
      type.setIconNumber(Icons.TEST_CASE);

      // TEST CASE INPUT FOLDER
      type = runtime.getType(TEST_CASE_INPUT_VALUE_HEADER);
      // Both value folders let TEST_CASE_VALUE be created beneath them, so the same value type is
      // used for inputs and outputs.
      type.setNodeClass(ParentIsMainNodeImpl.class);
      type.setCapCategory(17);
      type.setIconNumber(Icons.TEST_CASE_INPUT_VALUE);
      type.setInitialNodeName("Input Values");
      type.setNodeNameForDisplay(Messages.NodeTypes_InputValues);
      type.setAllowPaste(true);
      type.addCreateSubordinateType(runtime.getType(TEST_CASE_VALUE));

      // TEST CASE OUTPUT FOLDER
      type = runtime.getType(TEST_CASE_OUTPUT_VALUE_HEADER);
      type.setNodeClass(ParentIsMainNodeImpl.class);
      type.setCapCategory(17);
      type.setIconNumber(Icons.TEST_CASE_OUTPUT_VALUE);
      type.setInitialNodeName("Output Values");
      type.setNodeNameForDisplay(Messages.NodeTypes_OutputValues);
      type.setAllowPaste(true);
      type.addCreateSubordinateType(runtime.getType(TEST_CASE_VALUE));

      // TEST CASE FOLDER VALUE
      type = runtime.getType(TEST_CASE_VALUE);
      // Test case values ask for properties on add. No capability category or icon is set for
      // them.
      type.setNodeClass(TestCaseValueNodeImpl.class);
      type.setAllowDelete(true);
      type.setAllowCopy(true);
      type.setAllowCut(true);
      type.setAllowPaste(true);
      type.setAllowProperties(true);
      type.setAskPropertiesOnAdd(true);

      // STRUCT ELEM
      type = runtime.getType(ELEM);
      // ELEM is the only type here that keeps deleted nodes and allows object compression.
      type.setNodeClass(ElemNode.class);
      type.setCapCategory(9);
      type.setHasMainNode(true);
      type.setAutoSetMainNode(true);
      type.setAllowCopy(true);
      type.setAllowCut(true);
      type.setAllowPaste(true);
      type.setAllowReports(true);
      type.setAllowDelete(true);
      type.setAllowProperties(true);
      type.setRetainDeletedNodes(true);
      type.setAllowObjectCompression(true);
      // Elements can be created under elements, so struct trees nest to any depth below the STRUCT
      // node, which accepts ELEM as a subordinate.
      type.addCreateSubordinateType(runtime.getType(ELEM));

      type.addAllowedSubordinateType(runtime.getType(EXPR));
      type.addAllowedSubordinateType(runtime.getType(EXPR_ELEM_REF));

      // Dragging elements for creating a struct
      type.addDragType(runtime.getType(STRUCT));
      type.addDragType(runtime.getType(EXPR));
      type.addDragType(runtime.getType(FUNC));
      type.addDragType(runtime.getType(FUNC_USER));
      type.setIconNumber(Icons.STRUCT_ELEM);

      // EXPR
      type = runtime.getType(EXPR);
      type.setNodeClass(ExprNode.class);
      type.setCapCategory(22);
      type.setHasMainNode(true);
      type.setAllowCopy(true);
      type.setAllowCut(true);
      type.setAllowPaste(true);
      type.setAllowDelete(true);
      type.setAllowProperties(true);
      type.setIconNumber(Icons.EXPR);

      // A general expression can contain all five expression types, including itself. The
      // reference types below accept only EXPR and EXPR_ITER_FUNC_ARG.
      type.addAllowedSubordinateType(runtime.getType(EXPR));
      type.addAllowedSubordinateType(runtime.getType(EXPR_MAP_ELEM_REF));
      type.addAllowedSubordinateType(runtime.getType(EXPR_ELEM_REF));
      type.addAllowedSubordinateType(runtime.getType(EXPR_FUNC_ARG));
      type.addAllowedSubordinateType(runtime.getType(EXPR_ITER_FUNC_ARG));

      // Allow drag
      type.addDragType(runtime.getType(MAP_ELEM));
      type.addDragType(runtime.getType(ELEM));
      type.addDragType(runtime.getType(FUNC));
      type.addDragType(runtime.getType(FUNC_USER));

      // MAP ELEM REF
      type = runtime.getType(EXPR_MAP_ELEM_REF);
      // Map element references and element references share the same settings and the same
      // subordinate and drag lists.
      type.setNodeClass(ExprMapElemRefNode.class);
      type.setCapCategory(22);
      type.setHasMainNode(true);
      type.setAllowCopy(true);
      type.setAllowCut(true);
      type.setAllowPaste(true);
      type.setAllowDelete(true);
      type.setAllowProperties(true);

      type.addAllowedSubordinateType(runtime.getType(EXPR));
      type.addAllowedSubordinateType(runtime.getType(EXPR_ITER_FUNC_ARG));

      type.addDragType(runtime.getType(FUNC));
      type.addDragType(runtime.getType(FUNC_USER));

      // ELEM REF
      type = runtime.getType(EXPR_ELEM_REF);
      type.setNodeClass(ExprElemRefNode.class);
      type.setCapCategory(22);
      type.setHasMainNode(true);
      type.setAllowCopy(true);
      type.setAllowCut(true);
      type.setAllowPaste(true);
      type.setAllowDelete(true);
      type.setAllowProperties(true);

      type.addAllowedSubordinateType(runtime.getType(EXPR));
      type.addAllowedSubordinateType(runtime.getType(EXPR_ITER_FUNC_ARG));

      type.addDragType(runtime.getType(FUNC));
      type.addDragType(runtime.getType(FUNC_USER));

      // FUNC ARG
      type = runtime.getType(EXPR_FUNC_ARG);
      // An expression function argument sets no copy, cut or delete permission, only paste. It can
      // hold every expression type except another function argument.
      type.setNodeClass(ExprFuncArgNode.class);
      type.setCapCategory(22);
      type.setHasMainNode(true);
      type.setAllowPaste(true); // allow drag to paste into a function
      type.setIconNumber(Icons.EXPR_FUNC_ARG);

      type.addAllowedSubordinateType(runtime.getType(EXPR));
      type.addAllowedSubordinateType(runtime.getType(EXPR_MAP_ELEM_REF));
      type.addAllowedSubordinateType(runtime.getType(EXPR_ITER_FUNC_ARG));
      type.addAllowedSubordinateType(runtime.getType(EXPR_ELEM_REF));

      // Allow drag
      type.addDragType(runtime.getType(MAP_ELEM));
      type.addDragType(runtime.getType(ELEM));
      type.addDragType(runtime.getType(FUNC));
      type.addDragType(runtime.getType(FUNC_USER));

      // ITER FUNC ARG
      type = runtime.getType(EXPR_ITER_FUNC_ARG);
      // An iterator function argument can hold expressions and both kinds of reference, but not
      // other function arguments.
      type.setNodeClass(ExprIterFuncArgNode.class);
      type.setCapCategory(22);
      type.setHasMainNode(true);
      type.setAllowCut(true);
      type.setAllowCopy(true);
      type.setAllowPaste(true);
      type.setIconNumber(Icons.EXPR_FUNC_ARG);

      type.addAllowedSubordinateType(runtime.getType(EXPR));
      type.addAllowedSubordinateType(runtime.getType(EXPR_MAP_ELEM_REF));
      type.addAllowedSubordinateType(runtime.getType(EXPR_ELEM_REF));

      // Allow drag
      type.addDragType(runtime.getType(MAP_ELEM));
      type.addDragType(runtime.getType(ELEM));
      type.addDragType(runtime.getType(FUNC));
      type.addDragType(runtime.getType(FUNC_USER));

      // Code generation node factories
      CodeGenFactory cgFactory = runtime.getCodeGenFactory();

      // Code generation node types
      type = runtime.getType(CODEGEN_BASE);
      // All code generation types share the one factory instance taken from the runtime, and each
      // is tied to a different interface.
      type.setFactory(cgFactory);
      type.setNodeInterface(CodeGenBaseNode.class);

      type = runtime.getType(CODEGEN_MAPELEM);
      type.setFactory(cgFactory);
      type.setNodeInterface(CodeGenMapElemNode.class);

      type = runtime.getType(CODEGEN_COUNT);
      type.setFactory(cgFactory);
      type.setNodeInterface(CodeGenCountNode.class);

      type = runtime.getType(CODEGEN_VALUE);
      type.setFactory(cgFactory);
      type.setNodeInterface(CodeGenValueNode.class);

      type = runtime.getType(CODEGEN_IO);
      type.setFactory(cgFactory);
      type.setNodeInterface(CodeGenIoNode.class);

      type = runtime.getType(CODEGEN_ITER);
      type.setFactory(cgFactory);
      type.setNodeInterface(CodeGenIterNode.class);

      type = runtime.getType(CODEGEN_OPTIONAL);
      type.setFactory(cgFactory);
      type.setNodeInterface(CodeGenOptionalNode.class);

      type = runtime.getType(CODEGEN_NULL);
      type.setFactory(cgFactory);
      type.setNodeInterface(CodeGenNullNode.class);

      type = runtime.getType(CODEGEN_VALIDATE);
      type.setFactory(cgFactory);
      type.setNodeInterface(CodeGenValidateNode.class);

      type = runtime.getType(CODEGEN_IFOCCURS);
      type.setFactory(cgFactory);
      type.setNodeInterface(CodeGenIfOccursNode.class);

      type = runtime.getType(CODEGEN_CHOICE);
      type.setFactory(cgFactory);
      type.setNodeInterface(CodeGenChoiceNode.class);

      type = runtime.getType(CODEGEN_PREAMBLE);
      type.setFactory(cgFactory);
      type.setNodeInterface(CodeGenPreambleNode.class);

      type = runtime.getType(CODEGEN_CONTEXT_STACK_MANAGER);
      type.setFactory(cgFactory);
      type.setNodeInterface(CodeGenContextStackManager.class);

      type = runtime.getType(CODEGEN_GEN_EXPR);
      type.setFactory(cgFactory);
      type.setNodeInterface(CodeGenGenExpr.class);

      type = runtime.getType(CODEGEN_CONTEXT);
      type.setFactory(cgFactory);
      type.setNodeInterface(CodeGenContext.class);

    }

    catch (Exception ex) {
      // Reached by any exception from either pass. Steps after the failing one have not run.
      Util.impossible("Error in initialization", ex);
    }
  }

  /**
   * Always sets the default id first, so a type keeps its default even when no extension providers
   * are registered for nodeType.
   */
  private void configureEditorIdProvider(BaseTypeNode type, int nodeType, String defaultEditorId) {
	  type.setEditorId(defaultEditorId);
	  // Providers are looked up by the numeric node type, not by the type object.
	  List<EditorIdProvider> editorIdProviders = EditorIdProviderExtensionManager.getInstance()
  		.getEditorIdProviders(nodeType);
	  
	  // A null or empty list leaves only the default editor id in place.
	  if (editorIdProviders == null || editorIdProviders.isEmpty()) {
		  return;
	  }
	  // Several providers are wrapped in one provider so the type holds a single object that asks
	  // each of them in order.
	  EditorIdProvider provider = new InternalEditorIdProvider(editorIdProviders);
	  type.setEditorIdProvider(provider);
  }
  
  // Asks each registered provider in turn; the first non-null editor id wins
  private static class InternalEditorIdProvider implements EditorIdProvider {
	/**
	 * Copied from the list passed in, so later changes to that list do not affect which providers
	 * are consulted.
	 */
	private List<EditorIdProvider> providers;
	  
	public InternalEditorIdProvider(List<EditorIdProvider> providers) {
		this.providers = new ArrayList<>(providers);
	}
	  
	@Override
	public String getEditorId(BaseNode node) {
		// Providers are asked in list order. If every one returns null, the result is null. A
		// provider that throws ends the search, because no exception is caught here.
		Iterator<EditorIdProvider> iterator = providers.iterator();
		while (iterator.hasNext()) {
			EditorIdProvider provider = iterator.next();
			String editorId = provider.getEditorId(node);
			if (editorId != null) {
				return editorId;
			}
		}
		return null;
	}
	  
	/**
	 * The file-based lookup returns null for every file. Only the node-based lookup consults the
	 * providers.
	 */
	public String getEditorId(IFile file) {
		return null;
	}
  }
}
