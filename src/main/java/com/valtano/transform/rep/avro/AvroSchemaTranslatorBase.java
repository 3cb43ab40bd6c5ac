package com.valtano.transform.rep.avro;

import com.valtano.base.TreeAction;
import com.valtano.base.TreeActionComposite;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.expr.ExprParser;
import com.valtano.transform.expr.HPathLocationBuilder;
import com.valtano.transform.rep.ElemWriter;
import com.valtano.transform.rep.ElemWriterImpl;
import com.valtano.transform.rep.StructWriter;
import com.valtano.transform.runtime.RuntimeEngineInternal;
import com.valtano.transform.runtime.StructFactory;
import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.StructNode;
import com.valtano.util.StringUtils;
import com.valtano.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.avro.JsonProperties;
import org.apache.avro.Schema;
import org.apache.avro.Schema.Field;
import org.apache.avro.Schema.Type;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.maplang.el.parser.DslEscapeUtils;
import org.talend.transform.avro.AvroSchemaUtils;
import org.talend.transform.avro.AvroUtils;
import org.talend.transform.runtime.common.CommonDataFormats;
import org.talend.transform.runtime.common.CommonTypes;
import org.talend.transform.schema.SchemaExternalConstants;
import org.talend.transform.schema.SchemaExternalConstants.Representation;

/**
 * Turns Avro schemas into structure nodes and their elements. Records and enums that are reused,
 * or that have a store path, become separate structures; all other types are built inline.
 * Override paths reconcile against structures that were built earlier.
 */
public abstract class AvroSchemaTranslatorBase implements AvroSchemaTranslator {

    private static final Logger _log = LoggerFactory.getLogger(AvroSchemaTranslatorBase.class);

    private final RuntimeEngineInternal _runtime;

    private final IContainer _parentDir;

    private final Schema[] _schemas;

    // Map of hierarchicalPaths to TDM paths
    private Map<String, String> _hpathToTdmPaths;

    // Map of escaped hPaths to the original hPaths containing backticks
    private Map<String, String> _unicodeToBacktickHPath;

    private final HPathLocationBuilder _hpathBuilder = new HPathLocationBuilder();

    private final Listener _listener;

    private final TreeActionComposite _createdNodeAction;

    // List of structures created key is the namespace and typename
    private final Map<String, StructNode> _structuresCreatedByFullName;

    // List of structures created key is the storePath
    private final Map<String, StructNode> _structuresCreatedByStorePath;

    /**
     * When false, inheritance links are not set and are collected in _elemsByStructStorePath
     * instead.
     */
    private boolean _hookupInheritance;

    private final Map<String, List<ElemNode>> _elemsByStructStorePath;

    // Set of types that are used in more than one place
    // These will be separate structure files instead of being inline
    private final Set<String> _reusedRecordFullNames;

    private final Set<String> _reusedEnumFullNames;

    private SchemaExternalConstants.Representation _defaultRep;

    private boolean _noStructureForRootChoice;

    public AvroSchemaTranslatorBase(RuntimeEngineInternal runtime, IContainer parentDir,
            TreeActionComposite createdNodeAction, Listener listener, Schema... schemas) {
        _runtime = runtime;
        _parentDir = parentDir;
        _createdNodeAction = createdNodeAction;
        _listener = listener;
        _reusedRecordFullNames = new HashSet<>();
        _reusedEnumFullNames = new HashSet<>();
        _structuresCreatedByFullName = new HashMap<>();
        _structuresCreatedByStorePath = new HashMap<>();
        _elemsByStructStorePath = new HashMap<>();
        _hpathToTdmPaths = new HashMap<>();
        _unicodeToBacktickHPath = new HashMap<>();
        _schemas = schemas;
        // Reuse is worked out once over all schemas before any translation. isInlineRecord and
        // isInlineEnum need the full set before the first structure is built.
        findReusedypes(schemas);
    }

    @Override
    public void translate(IProgressMonitor pm) throws IOException {
        // A false return from either listener call stops the loop, and the remaining schemas are
        // skipped. aboutToTranslate stops before a schema, translated stops after one.
        for (Schema schema : _schemas) {
            if (!_listener.aboutToTranslate(schema)) {
                break;
            }
            this.translate(schema, pm);
            if (!_listener.translated(schema)) {
                break;
            }
        }
    }

    protected void error(int statusItem, String msg, Throwable e) {
        _listener.error(statusItem, msg, e);
    }

    @Override
    public void translate(StructNode structNode, IProgressMonitor pm) throws IOException {
        // Only the first schema fills the given structure. An empty schema list does nothing.
        if (_schemas.length==0) return;
        this.translate(_schemas[0], structNode, pm);
    }

    private void translate(Schema avroSchema, StructNode structNode, IProgressMonitor pm) {
        if (_log.isDebugEnabled()) {
            _log.debug("\n<--  translate[" + avroSchema.getFullName() + "]");
        }

        // An array is translated through its element type. A union becomes one choice structure,
        // or, with isNoStructureForRootChoice, one root per alternative. A null schema adds
        // nothing. Fixed and other primitive roots are reported as error 761.
        Type schemaType = avroSchema.getType();
        switch (schemaType) {
        case RECORD:
        case ENUM:
        case MAP:
            populateStructure(avroSchema, structNode, pm);
            break;
        case ARRAY:
            translate(avroSchema.getElementType(), structNode, pm);
            break;
        case UNION:
            if (isNoStructureForRootChoice()) {
                for (Schema schema : avroSchema.getTypes()) {
                    translate(schema, structNode, pm);
                }
            } else {
                populateStructure(avroSchema, structNode, pm);
            }
            break;
        case NULL:
            // Nothing to do with this
            break;
        case FIXED:
        default:
            _listener.error(761, avroSchema.toString(false));
            break;
        }
    }

    /**
     * Both path maps are cleared per root. Hierarchical paths therefore resolve only within the
     * root currently being translated.
     */
    protected void startRoot(Schema schema) {
        _hpathToTdmPaths.clear();
        _unicodeToBacktickHPath.clear();

        String schemaName = schema.getName();
        if (AvroSchemaUtils.isTypeWrapper(schema)) {
            schemaName = AvroSchemaUtils.unwrapSchema(schema).getName();
        }
        _hpathBuilder.startRoot(AvroSchemaUtils.getOriginalName(schema));
    }

    protected void endRoot(StructNode structure) {
        _hpathBuilder.endRoot();
    }

    private void translate(Schema avroSchema, IProgressMonitor pm) throws IOException {
        if (_log.isDebugEnabled()) {
            _log.debug("\n<--  translate[" + avroSchema.getFullName() + "]");
        }

        Type schemaType = avroSchema.getType();
        switch (schemaType) {
        case RECORD:
        case ENUM:
        case MAP:
            toStructure(avroSchema, pm);
            break;
        case ARRAY:
            translate(avroSchema.getElementType(), pm);
            break;
        case UNION:
            if (isNoStructureForRootChoice()) {
                for (Schema schema : avroSchema.getTypes()) {
                    translate(schema, pm);
                }
            } else {
                toStructure(avroSchema, pm);
            }
            break;
        case NULL:
            // Nothing to do with this
            break;
        case FIXED:
        default:
            _listener.error(761, avroSchema.toString(false));
            break;
        }
    }

    /**
     * The root is started before the structure is built and ended after, so hierarchical paths are
     * collected inside this root.
     */
    private StructNode toStructure(Schema avroSchema, IProgressMonitor pm) {
        _defaultRep = getDefaultRep(avroSchema, Representation.AVRO);

        startRoot(avroSchema);
        StructNode structNode = createStructure(avroSchema, pm);
        endRoot(structNode);

        setRepresentation(avroSchema, structNode, _defaultRep);
        return structNode;
    }

    private void populateStructure(Schema recordSchema, StructNode structNode, IProgressMonitor pm) {
        _defaultRep = getDefaultRep(recordSchema, Representation.AVRO);
        startRoot(recordSchema);
        populateStructure(structNode, getOriginalName(recordSchema), recordSchema, pm);
        endRoot(structNode);

        setRepresentation(recordSchema, structNode, _defaultRep);
    }

    protected StructNode createStructure(Schema schema, IProgressMonitor pm) {
        String typeFullName = schema.getFullName();
        if (AvroSchemaUtils.isTypeWrapper(schema)) {
            typeFullName = AvroSchemaUtils.unwrapSchema(schema).getFullName();
        }

        // See if the structure has already been created
        StructNode structNode = _structuresCreatedByFullName.get(typeFullName);
        if (structNode != null) {
            if (_log.isDebugEnabled()) {
                _log.debug("<--  reuseStructure[" + schema.getFullName() + ":" + structNode.getIdentifyingPath() + "]");
            }
            return structNode;
        }

        if (_log.isDebugEnabled()) {
            _log.debug("<--  createStructure[" + schema.getFullName() + "]");
        }

        String folderName = getStructureFolderName(schema);

        String proposedStructName = AvroSchemaUtils.getStructureName(schema);

        // A proposed name that fails Util.isValidFileName is stored as "S" followed by that name.
        String structName = Util.isValidFileName(proposedStructName) ? proposedStructName
                : "S" + proposedStructName;
        IPath relativeStorePath = new Path(folderName).append(structName);

        TreeAction localAction = _runtime.getNodeTypeManager()
                .getType(NodeTypeNumbers.STRUCT)
                .createMainNodeAction(_parentDir.getProject(),
                        _parentDir.getProjectRelativePath().append(relativeStorePath), null, structName, null);
        // The node-creating action is added to the composite of created nodes and then run. Its
        // new node is the structure returned.
        _createdNodeAction.add(localAction);
        localAction.doAction(false);

        structNode = (StructNode)localAction.getNewNode();
        // The structure is registered by full name and by store path before it is populated. A
        // record that refers to itself, directly or through other records, then finds this
        // structure in the cache instead of creating it again without end.
        _structuresCreatedByFullName.put(typeFullName, structNode);
        _structuresCreatedByStorePath.put(getAvscStorePath(structNode), structNode);

        populateStructure(structNode, getOriginalName(schema), schema, pm);

        Representation rep = getDefaultRep(schema, Representation.AVRO);
        if (rep != null) {
            AvroSchemaRepFactory.addDefaultRep(structNode, rep);
        }

        return structNode;
    }

    /**
     * This is the structure's path relative to the parent folder, without the file extension. For
     * example, /p/schemas/a/b/Person.ext under /p/schemas gives "a/b/Person".
     */
    private String getAvscStorePath(StructNode structNode) {
        IPath structPath = structNode.getResource().getFullPath();
        IPath folderPath = _parentDir.getFullPath();
        IPath relativePath = structPath.makeRelativeTo(folderPath);
        return relativePath.removeFileExtension().toPortableString();
    }

    /**
     * Root populate: a type wrapper is unwrapped first. An array at the root adds no element. The
     * root element is always given minimum occurrence 0 with null position 0. The writer is closed
     * after the root is complete.
     */
    protected void populateStructure(StructNode structNode, String rootName, Schema schema, IProgressMonitor pm) {
        if (_log.isDebugEnabled()) {
            _log.debug("<--  populateStructure[" + structNode.getName() + ": " + rootName + "]");
        }
        ElemWriter structWriter = new StructWriter(structNode);
        ChildParms parms = new ChildParms(schema, structWriter);

        if (AvroSchemaUtils.isTypeWrapper(schema)) {
            ChildParms unwrappedParms = getUnwrappedChildParms(parms);
            parms = unwrappedParms;
        }

        ElemNode rootNode = null;
        switch (parms.schema.getType()) {
        case RECORD:
            rootNode = addChildRecordInline(rootName, parms, pm);
            break;
        case ENUM:
            rootNode = addChildEnumInline(rootName, parms);
            break;
        case MAP:
            rootNode = addChildMapInline(rootName, parms, pm);
            break;
        case UNION:
            rootNode = addChildChoiceInline(parms, pm);
            break;
        case ARRAY:
        default:
            break;
        }

        if (rootNode != null) {
            setOptional(rootNode, 0, false);
            registerTdmPathIfNeeded(parms, rootNode);
        }

        structWriter.close();
    }

    /**
     * With hookup on, the element inherits from the structure at once. Otherwise the element is
     * collected under the structure's store path, and getElemsByStructStorePath hands those
     * elements out for later linking.
     */
    protected void setInheritProps(ElemNode elemNode, StructNode structNode, String storePath) {
        if (isHookupInheritance()) {
            elemNode.setInheritsFromCopyRule(ElemNode.INHERIT_COPY_NONE);
            elemNode.setInheritsFrom(structNode);

            elemNode.modified(0);
        } else {
            List<ElemNode> l = _elemsByStructStorePath.get(storePath);
            if (l == null) {
                l = new ArrayList<>();
                _elemsByStructStorePath.put(storePath, l);
            }
            l.add(elemNode);
        }
    }

    /**
     * The checks run in order. An override path always keeps the record inline, even if it has a
     * store path or is reused. A store path or reuse otherwise makes it a separate structure.
     */
    protected boolean isInlineRecord(Schema recordSchema) {
        if (getOverridesPath(recordSchema)!=null) {
            return true;
        }

        // If this has a store path, then it becomes a separate structure
        if (AvroSchemaUtils.getStorePath(recordSchema) != null) {
            return false;
        }

        // Is it used in more than one place
        if (_reusedRecordFullNames.contains(recordSchema.getFullName())) {
            return false;
        }

        return true;
    }

    protected boolean isInlineEnum(Schema enumSchema) {
        if (getOverridesPath(enumSchema)!=null) {
            return true;
        }

        // If this has a store path, then it becomes a separate structure
        if (AvroSchemaUtils.getStorePath(enumSchema) != null) {
            return false;
        }

        // Is it used in more than one place
        if (_reusedEnumFullNames.contains(enumSchema.getFullName())) {
            return false;
        }

        return true;
    }

    protected boolean isOverriding(Schema schema) {
        if (schema.getType() != Type.RECORD && schema.getType() != Type.ENUM) {
            return false;
        }

        if (getOverridesPath(schema)!=null) {
            return true;
        }

        return false;
    }

    protected ElemNode addChild(ChildParms parms, IProgressMonitor pm) {
        if (_log.isDebugEnabled()) {
            _log.debug("<--  addChild[" + parms.toString() + "]");
        }

        if (AvroSchemaUtils.isTypeWrapper(parms.schema)) {
            ChildParms unwrappedParms = getUnwrappedChildParms(parms);
            return addChild(unwrappedParms, pm);
        }

        ElemNode childNode = null;

        boolean fieldStarted = false;
        boolean alternativeStarted = false;

        // The field segment of the hierarchical path is pushed only when this schema is the
        // field's own schema (an identity check). When a field's union or array is unwrapped into
        // an inner schema, the field is therefore not pushed a second time. Each segment pushed
        // here is popped below, so the builder stays balanced.
        if (parms.field != null && parms.field.schema() == parms.schema) {
            _hpathBuilder.startField(AvroSchemaUtils.getOriginalName(parms.field));
            fieldStarted = true;
        } else if (parms.alternativeIndex >= 0) {
            _hpathBuilder.startAlternative(parms.alternativeIndex);
            alternativeStarted = true;
        }

        String overridePath = getOverridesPath(parms.schema);
        // We only do overrides if the structure is available, otherwise
        // we use the usual methods
        if (isOverriding(parms.schema) && hasStructureCreatedByStorePath(overridePath)) {
            childNode = addChildOverriding(overridePath, parms, pm);
        } else {
            childNode = addChildNew(parms, pm);
        }

        if (childNode != null && parms.field != null) {
            setFieldProps(childNode, parms.field);
        }

        if (fieldStarted) {
            _hpathBuilder.endField();
        } else if (alternativeStarted) {
            _hpathBuilder.endAlternative();
        }
        return childNode;
    }

    private ElemNode addChildOverriding(String overridePath, ChildParms parms, IProgressMonitor pm) {
        if (_log.isDebugEnabled()) {
            _log.debug("<--  addChildOverriding[" + parms.toString() + "<--" + overridePath + "]");
        }
        ElemNode childNode = null;

        Schema childSchema = parms.schema;
        switch (childSchema.getType()) {
        case RECORD:
            childNode = addChildRecordOverriding(overridePath, parms, pm);
            break;
        case ENUM:
            childNode = addChildEnumOverriding(overridePath, parms);
            break;
            // There is no ability to over-ride a primitive
        default:
            _listener.error(764, parms.toString() + "<--" + overridePath);
            break;
        }

        return childNode;
    }

    private ElemNode addChildNew(ChildParms parms, IProgressMonitor pm) {
        if (pm.isCanceled()) {
            return null;
        }

        if (_log.isDebugEnabled()) {
            _log.debug("<--  addChildNew[" + parms.toString() + "]");
        }
        ElemNode childNode = null;
        switch (parms.schema.getType()) {
        case RECORD:
            if (AvroSchemaUtils.isXmlAttributesWrapper(parms.schema)) {
                childNode = addChildXmlAttributesWrapper(parms, pm);
            } else {
                childNode = addChildRecord(parms, pm);
            }
            break;
        case ENUM:
            childNode = addChildEnum(parms, pm);
            break;
        case ARRAY:
            childNode = addChildArray(parms, pm);
            break;
        case MAP:
            childNode = addChildMap(parms, pm);
            break;
        case UNION:
            childNode = addChildUnion(parms, pm);
            break;
        default:
            childNode = addChildPrimitive(parms);
            break;
        }

        if (childNode != null) {
            registerTdmPathIfNeeded(parms, childNode);
        }

        return childNode;
    }

    /**
     * Records and enums report whether they differ from what they inherit and mark the node.
     * Arrays, unions and primitives return early without marking it.
     */
    private void reconcileChild(ElemNode childNode, ChildParms parms, IProgressMonitor pm) {
        if (_log.isDebugEnabled()) {
            _log.debug("<--  reconcileChild[" + parms.toString() + " with: " + childNode.getIdentifyingPath() + "]");
        }
        boolean isDifferentFromInherited = false;
        Schema childSchema = parms.schema;
        Field field = parms.field;

        switch (childSchema.getType()) {
        case RECORD:
            isDifferentFromInherited |= reconcileRecord(childNode, parms, pm);
            isDifferentFromInherited |= setFieldProps(childNode, field);
            isDifferentFromInherited |= setOptionalOrMandatory(childNode, childSchema);
            break;
        case ENUM:
            isDifferentFromInherited |= reconcileEnum(childNode, parms);
            isDifferentFromInherited |= setFieldProps(childNode, field);
            break;
        case ARRAY:
            reconcileArray(childNode, parms, pm);
            return;
        case UNION:
            reconcileUnion(childNode, parms, pm);
            setOptionalOrMandatory(childNode, childSchema);
            return;
        default:
            reconcilePrimitive(childSchema, childNode, parms.parentNamespace);
            setFieldProps(childNode, field);
            return;
        }

        if (isDifferentFromInherited) {
            childNode.setDifferentFromInherited(true, 0);
            if (_log.isDebugEnabled()) {
                _log.debug("<--  isDifferentFromInherited[" + childSchema.getFullName() + ": " + field.name() + "]");
            }
        } else {
            if (_log.isDebugEnabled()) {
                _log.debug("<--  isSAmeAsInherited[" + childSchema.getFullName() + ": " + field.name() + "]");
            }
        }
    }

    /**
     * Translate a record that is a field within another record.
     */
    protected ElemNode addChildRecord(ChildParms parms, IProgressMonitor pm) {
        if (_log.isDebugEnabled()) {
            _log.debug("<--  addChildRecord[" + parms.toString() + "]");
        }
        if (isInlineRecord(parms.schema)) {
            return addChildRecordInline(parms, pm);
        }

        return addChildRecordAsStructure(parms, pm);
    }

    protected ElemNode addChildRecordInline(ChildParms parms, IProgressMonitor pm) {
        if (_log.isDebugEnabled()) {
            _log.debug("<--  addChildRecordInline[" + parms.toString() + "]");
        }
        ElemNode recordNode = startElement(parms);
        setUpRecord(recordNode, parms, pm);
        endElement(parms);
        return recordNode;
    }

    protected ElemNode addChildRecordInline(String recordName, ChildParms parms, IProgressMonitor pm) {
        if (_log.isDebugEnabled()) {
            _log.debug("<--  addChildRecordInline[" + parms.toString() + "]");
        }
        ElemNode recordNode = startElement(recordName, parms);
        setUpRecord(recordNode, parms, pm);
        endElement(recordName, parms);
        return recordNode;
    }

    protected void setUpRecord(ElemNode recordNode, ChildParms parms, IProgressMonitor pm) {
        setAsRecord(recordNode);
        Schema recordSchema = parms.schema;
        for (Field field : recordSchema.getFields()) {
            if (pm.isCanceled()) {
                break;
            }
            ChildParms childParms = new ChildParms(parms);
            childParms.schema = field.schema();
            childParms.field = field;
            childParms.index = -1;
            childParms.alternativeIndex = -1;
            addChild(childParms, pm);
        }
        setRecordProps(recordNode, recordSchema, parms.parentNamespace);
    }

    /**
     * The separate structure is built before the element is started in this writer. The element
     * then only refers to it through inheritance.
     */
    protected ElemNode addChildRecordAsStructure(ChildParms parms, IProgressMonitor pm) {
        if (_log.isDebugEnabled()) {
            _log.debug("<--  addChildRecordAsStructure[" + parms.toString() + "]");
        }
        Schema recordSchema = parms.schema;
        StructNode structNode = createStructure(recordSchema, pm);
        ElemNode recordNode = startElement(parms);
        setAsRecord(recordNode);
        setInheritProps(recordNode, structNode, getAvscStorePath(structNode));
        setMandatory(recordNode);
        endElement(parms);

        return recordNode;
    }

    /**
     * When the overridden structure is not registered, error 763 is reported and the element is
     * left empty. It is still started and ended so the writer stays balanced.
     */
    protected ElemNode addChildRecordOverriding(String overridePath, ChildParms parms, IProgressMonitor pm) {
        if (_log.isDebugEnabled()) {
            _log.debug("<--  addChildRecordOverriding[" + parms.toString() + "]");
        }
        ElemNode recordNode = startElement(parms);
        Schema recordSchema = parms.schema;

        // If this overridePath isn't registered, the Avro schema has a problem
        // Normally we expect that the structure will have been created prior to
        // any overrides referencing it
        StructNode structNode = _structuresCreatedByStorePath.get(overridePath);
        if (structNode == null) {
            _listener.error(763, recordSchema.getFullName() + ": " + parms.toString() + "<--" + overridePath);
        } else {
            setInheritProps(recordNode, structNode, overridePath);
            boolean isDifferentFromInherited = reconcileRecord(recordNode, parms, pm);

            if (isDifferentFromInherited) {
                recordNode.setDifferentFromInherited(true, 0);
            }
        }
        endElement(parms);

        return recordNode;
    }

    /**
     * Matches the record's fields to the existing children in schema order and adds, deletes or
     * reconciles nodes so the children follow the schema. Returns true when any child was added or
     * deleted, so the caller can mark the node as different from what it inherits.
     */
    protected boolean reconcileRecord(ElemNode recordNode, ChildParms parms, IProgressMonitor pm) {
        if (_log.isDebugEnabled()) {
            _log.debug("<--  reconcileRecord[" + parms.toString() + " with: " + recordNode.getIdentifyingPath() + "]");
        }
        boolean hasChanged = false;
        setAsRecord(recordNode);
        ChildParms childParms = new ChildParms(parms);
        childParms.structWriter = new ElemWriterImpl(recordNode);

        int i = 0;
        Schema recordSchema = parms.schema;
        while (i < recordSchema.getFields().size() && !pm.isCanceled()) {
            Field field = recordSchema.getFields().get(i);
            childParms.field = field;
            childParms.schema = field.schema();
            childParms.index = i;

            // The search for field i starts at child i because children 0 to i-1 already hold the
            // earlier fields. A child is found by field name, not by position.
            int j = i;
            boolean found = false;
            while (j < recordNode.getChildCount() && !pm.isCanceled()) {
                ElemNode childNode = (ElemNode)recordNode.getChildAt(j);
                if (AvroSchemaUtils.isFieldName(childNode.getName(), field)) {
                    reconcileChild(childNode, childParms, pm);
                    found = true;
                    break;
                } else {
                    j++;
                }
            }

            if (found) {
                while (i < j) {
                    ElemNode childNode = (ElemNode)recordNode.getChildAt(j - 1);
                    childNode.nodeDelete();
                    hasChanged = true;
                    j--;
                }
            } else {
                // A field with no matching child is added with childParms.index = i. startElement
                // then inserts it at position i instead of appending, so it lands where the field
                // sits in the schema.
                addChild(childParms, pm);
                hasChanged = true;
            }
            i++;
        }

        // Any child still left after the last field has no field in the schema, so it is deleted.
        while (i < recordNode.getChildCount()) {
            ElemNode childNode = (ElemNode)recordNode.getChildAt(i);
            childNode.nodeDelete();
            hasChanged = true;
        }

        setRecordProps(recordNode, recordSchema, parms.parentNamespace);

        return hasChanged;

    }

    protected void setRecordProps(ElemNode elemNode, Schema recordSchema, String parentNamespace) {
        setDescription(elemNode, recordSchema.getDoc());
        setAvroProps(elemNode, recordSchema, parentNamespace);
        setNotes(elemNode, recordSchema);
        setMandatory(elemNode);
        setSizes(elemNode, recordSchema);
        setIsRow(elemNode, recordSchema);
        setExternalName(elemNode, recordSchema);

        setXmlAttributesProps(elemNode, recordSchema);

    }

    private void setAsRecord(ElemNode elemNode) {
        elemNode.setGroupType(ElemNode.GROUP_SEQUENCE);
        elemNode.setDataType(0);
    }

    protected ElemNode addChildEnum(ChildParms parms, IProgressMonitor pm) {
        if (_log.isDebugEnabled()) {
            _log.debug("<--  addChildEnum[" + parms.toString() + "]");
        }

        ElemNode enumNode = null;
        if (isInlineEnum(parms.schema)) {
            enumNode = addChildEnumInline(parms);
        } else {
            enumNode = addChildEnumAsStructure(parms, pm);
        }
        return enumNode;
    }

    protected ElemNode addChildEnumInline(ChildParms parms) {
        if (_log.isDebugEnabled()) {
            _log.debug("<--  addChildEnumInline[" + parms.toString() + "]");
        }
        ElemNode enumNode = startElement(parms);
        setUpEnum(enumNode, parms);
        endElement(parms);
        return enumNode;
    }

    protected ElemNode addChildEnumInline(String enumName, ChildParms parms) {
        if (_log.isDebugEnabled()) {
            _log.debug("<--  addChildEnumInline[" + parms.toString() + "]");
        }
        ElemNode enumNode = startElement(enumName, parms);
        setUpEnum(enumNode, parms);
        endElement(enumName, parms);
        return enumNode;
    }

    protected void setUpEnum(ElemNode enumNode, ChildParms parms) {
        Schema enumSchema = parms.schema;
        setEnumSymbols(enumNode, enumSchema, parms);
        setEnumProps(enumNode, enumSchema, parms.parentNamespace);
    }

    protected ElemNode addChildEnumAsStructure(ChildParms parms, IProgressMonitor pm) {
        if (_log.isDebugEnabled()) {
            _log.debug("<--  addChildEnumAsStructure[" + parms.toString() + "]");
        }
        Schema enumSchema = parms.schema;
        StructNode structNode = createStructure(enumSchema, pm);
        ElemNode elemNode = startElement(parms);
        setInheritProps(elemNode, structNode, getAvscStorePath(structNode));
        setAvroProps(elemNode, enumSchema, parms.parentNamespace);
        setMandatory(elemNode);
        endElement(parms);
        return elemNode;
    }

    protected ElemNode addChildEnumOverriding(String overridePath, ChildParms parms) {
        if (_log.isDebugEnabled()) {
            _log.debug("<--  addChildEnumOverriding[" + parms.toString() + "]");
        }
        ElemNode enumNode = startElement(parms);

        Schema enumSchema = parms.schema;

        // If this overridePath isn't registered, the Avro schema has a problem
        // Normally we expect that the structure will have been created prior to
        // any overrides referencing it
        StructNode structNode = _structuresCreatedByStorePath.get(overridePath);
        if (structNode == null) {
            _listener.error(763, enumSchema.getFullName() + ": " + parms.toString() + "<--" + overridePath);
        } else {
            setInheritProps(enumNode, structNode, overridePath);
            boolean isDifferentFromInherited = reconcileEnum(enumNode, parms);

            if (isDifferentFromInherited) {
                enumNode.setDifferentFromInherited(true, 0);
            }
        }
        endElement(parms);

        return enumNode;
    }

    /**
     * Children already deleted are skipped. Children whose local name is not a symbol of the
     * schema are deleted. The remaining symbols are then set by position.
     */
    private boolean reconcileEnum(ElemNode enumNode, ChildParms parms) {
        if (_log.isDebugEnabled()) {
            _log.debug("<--  reconcileEnum[" + parms.toString() + " with: " + enumNode.getIdentifyingPath() + "]");
        }
        boolean hasChanged = false;
        ChildParms childParms = new ChildParms(parms);
        childParms.structWriter = new ElemWriterImpl(enumNode);

        Schema enumSchema = childParms.schema;
        setEnumProps(enumNode, enumSchema, childParms.parentNamespace);

        Iterator it = enumNode.allChildren();
        while (it.hasNext()) {
            ElemNode childNode = (ElemNode)it.next();
            if (childNode.isDeleted()) {
                continue;
            }

            if (!hasSymbol(enumSchema, childNode)) {
                childNode.nodeDelete();
                hasChanged = true;
            }
        }

        setEnumSymbols(enumNode, enumSchema, childParms);

        return hasChanged;
    }

    /**
     * Symbols are applied by position. An existing child at index i keeps its name and only has
     * its texts updated; symbols past the existing children are appended. The label, purpose,
     * comment, semantic, user-note and example arrays are indexed in parallel with the symbols
     * when present. A missing label array means each label is the symbol itself.
     */
    protected void setEnumSymbols(ElemNode enumNode, Schema enumSchema, ChildParms parms) {
        String[] symbols = AvroSchemaUtils.getEnumSymbols(enumSchema);
        String[] labels = AvroSchemaUtils.getEnumLabels(enumSchema);
        String[] purposes = AvroSchemaUtils.getEnumPurposes(enumSchema);
        String[] comments = AvroSchemaUtils.getEnumComments(enumSchema);
        String[] semantics = AvroSchemaUtils.getEnumSemantics(enumSchema);
        String[] userNotes = AvroSchemaUtils.getEnumUserNotes(enumSchema);
        String[] examples = AvroSchemaUtils.getEnumExamples(enumSchema);

        for (int i = 0; i < symbols.length; i++) {
            String symbol = symbols[i];
            String label = labels != null ? labels[i] : symbol;
            String purpose = purposes != null ? purposes[i] : null;
            String comment = comments != null ? comments[i] : null;
            String semantic = semantics != null ? semantics[i] : null;
            String userNote = userNotes != null ? userNotes[i] : null;
            String example = examples != null ? examples[i] : null;
            if (i < enumNode.getChildCount()) {
                ElemNode symbolNode = (ElemNode)enumNode.getChildAt(i);
                setEnumSymbol(symbolNode, label, purpose, comment, semantic, userNote, example);
            } else {
                addEnumSymbol(symbol, label, purpose, comment, semantic, userNote, example, parms);
            }
        }
    }

    protected void addEnumSymbol(String symbol, String label, String purpose, String comment, String semantic,
            String userNote, String example, ChildParms parms) {
        // The symbol element is started under a placeholder name and renamed once its properties
        // are set. The end call then uses the final symbol name so it matches the renamed node.
        ElemNode symbolNode = startElement("temp", parms);
        setEnumSymbol(symbolNode, label, purpose, comment, semantic, userNote, example);
        symbolNode.setName(symbol);
        endElement(symbol, parms);
    }

    protected void setEnumSymbol(ElemNode symbolNode, String label, String purpose, String comment, String semantic,
            String userNote, String example) {
        symbolNode.setElemType(ElemNode.ELEM_VALUE);
        setDescription(symbolNode, label);
        setPurpose(symbolNode, purpose);
        setComment(symbolNode, comment);
        setSemantic(symbolNode, semantic);
        setUserNote(symbolNode, userNote);
        setExample(symbolNode, example);
        setMandatory(symbolNode);
    }

    protected boolean hasSymbol(Schema enumSchema, ElemNode elemNode) {
        for (String symbol : AvroSchemaUtils.getEnumSymbols(enumSchema)) {
            if (StringUtils.equals(elemNode.getLocalName(), symbol)) {
                return true;
            }
        }
        return false;
    }

    protected void setEnumProps(ElemNode enumNode, Schema enumSchema, String parentNamespace) {
        setPrimitiveProps(enumNode, enumSchema, parentNamespace);
        setDescription(enumNode, enumSchema.getDoc());
        setAvroProps(enumNode, enumSchema, parentNamespace);
        setExternalName(enumNode, enumSchema);
    }

    /**
     * An array has no node of its own. The item's node carries the occurrence range, and the
     * minimum defaults to 0 and the maximum to -1 unless talend.min.occurs or talend.max.occurs
     * are given.
     */
    protected ElemNode addChildArray(ChildParms parms, IProgressMonitor pm) {
        ChildParms itemParms = new ChildParms(parms);
        Schema arraySchema = parms.schema;
        itemParms.schema = arraySchema.getElementType();

        ElemNode arrayNode = null;
        if (itemParms.schema.getType() == Type.ARRAY) {
            // Need an in-between record to hold the inner array
            arrayNode = addChildDimension(itemParms, pm);
        } else {
            arrayNode = addChild(itemParms, pm);
        }

        if (arrayNode != null) {
            setArrayDimensions(arrayNode, arraySchema);
        }

        return arrayNode;
    }

    protected ElemNode addChildDimension(ChildParms parms, IProgressMonitor pm) {
        ElemNode dimensionNode = startElement(parms);
        setAsRecord(dimensionNode);
        dimensionNode.getAvroProps().setAvroArrayDimension(true);

        addChild(parms, pm);
        endElement(parms);
        return dimensionNode;
    }

    protected void setArrayDimensions(ElemNode arrayNode, Schema arraySchema) {
        arrayNode.setOccurMinTimes(getMinOccurs(arraySchema, 0));
        arrayNode.setOccurMaxTimes(getMaxOccurs(arraySchema, -1));
    }

    /**
     * The node being reconciled is the item's node, so it is reconciled directly against the
     * element type.
     */
    protected void reconcileArray(ElemNode arrayNode, ChildParms parms, IProgressMonitor pm) {
        ChildParms itemParms = new ChildParms(parms);
        Schema arraySchema = parms.schema;
        itemParms.schema = arraySchema.getElementType();

        // Array will have one and only one child
        reconcileChild(arrayNode, itemParms, pm);

        setArrayDimensions(arrayNode, arraySchema);
    }

    protected ElemNode addChildUnion(ChildParms parms, IProgressMonitor pm) {
        Schema unionSchema = parms.schema;
        List<Schema> nonNullSchemas = nonNullAlternatives(unionSchema);

        ElemNode unionNode = null;
        // A union with exactly one non-null alternative does not become a choice. It becomes that
        // alternative's own node, so ["null","string"] yields an optional string element.
        if (nonNullSchemas.size() == 1) {
            ChildParms innerParms = new ChildParms(parms);
            innerParms.schema = nonNullSchemas.get(0);
            unionNode = addChild(innerParms, pm);
        } else {
            if (getStorePath(parms) == null) {
                unionNode = addChildChoiceInline(nonNullSchemas, parms, pm);
            } else {
                unionNode = addChildChoiceAsStructure(nonNullSchemas, parms, pm);
            }
        }

        if (unionNode == null) {
            return null;
        }

        // This is specified on the union not on the alternative within
        // the union
        int nullPosition = getNullPosition(unionSchema);
        if (nullPosition > -1) {
            setOptional(unionNode, nullPosition, isArray(unionSchema));
        } else {
            setMandatory(unionNode);
        }

        // A maximum occurrence of 0 left by the child is raised to 1.
        if (unionNode.getOccurMaxTimes() == 0) {
            unionNode.setOccurMaxTimes(1);
        }

        // The alternative within the union is actually the item of the array
        if (parms.field != null && AvroSchemaUtils.isArray(parms.field.schema())) {
            if (nullPosition > -1) {
                setArrayOptionalItem(unionNode, nullPosition);
            }
        }

        return unionNode;
    }

    protected ElemNode addChildChoiceAsStructure(List<Schema> nonNullSchemas, ChildParms parms, IProgressMonitor pm) {
        if (_log.isDebugEnabled()) {
            _log.debug("<--  addChildChoiceAsStructure[" + parms.toString() + "]");
        }

        Schema schema = parms.schema;
        // structure is created from the wrapper schema
        StructNode structNode = createStructure(parms.wrapperSchema, pm);
        ElemNode unionNode = startElement(parms);
        setAsChoice(unionNode);
        setInheritProps(unionNode, structNode, getAvscStorePath(structNode));
        setMandatory(unionNode);
        endElement(parms);
        return unionNode;
    }

    protected ElemNode addChildChoiceInline(ChildParms parms, IProgressMonitor pm) {
        return addChildChoiceInline(nonNullAlternatives(parms.schema), parms, pm);
    }

    protected ElemNode addChildChoiceInline(List<Schema> nonNullSchemas, ChildParms parms, IProgressMonitor pm) {
        if (_log.isDebugEnabled()) {
            _log.debug("<--  addChildChoiceInline[" + parms.toString() + "]");
        }
        Schema unionSchema = parms.schema;
        ElemNode unionNode = startElement(parms);
        setDescription(unionNode, unionSchema.getDoc());

        setUpChoice(unionNode, nonNullSchemas, parms, pm);
        endElement(parms);
        return unionNode;
    }

    protected void setUpChoice(ElemNode unionNode, List<Schema> nonNullSchemas, ChildParms parms, IProgressMonitor pm) {
        setAsChoice(unionNode);

        // altIndex counts only the non-null alternatives. For ["null","A","B"], A gets 0 and B
        // gets 1. The field is cleared so that addChild pushes an alternative segment onto the
        // hierarchical path instead of the field again.
        int altIndex = 0;
        for (Schema alternativeSchema : nonNullSchemas) {
            if (pm.isCanceled()) {
                break;
            }
            ChildParms innerParms = new ChildParms(parms);
            innerParms.schema = alternativeSchema;
            innerParms.field = null;
            innerParms.alternativeIndex = altIndex;
            ElemNode altNode = addChild(innerParms, pm);
            if (altNode!=null) {
                // Each alternative gets a minimum occurrence of 0, so no single alternative is
                // required.
                altNode.setOccurMinTimes(0);
                setVisible(altNode,innerParms.schema);
                setOriginalDescription(altNode,innerParms.schema);
            }
            altIndex++;
        }

        setChoiceProps(unionNode, parms);
    }

    protected void setChoiceProps(ElemNode unionNode, ChildParms parms) {
        // Nothing to do here
    }

    protected void reconcileUnion(ElemNode unionNode, ChildParms parms, IProgressMonitor pm) {
        List<Schema> nonNullSchemas = nonNullAlternatives(parms.schema);
        if (nonNullSchemas.size() == 1) {
            ChildParms innerParms = new ChildParms(parms);
            innerParms.schema = nonNullSchemas.get(0);
            reconcileChild(unionNode, innerParms, pm);
            setOptional(unionNode, getNullPosition(parms.schema), isArray(innerParms.schema));
        } else {
            reconcileChoiceUnion(unionNode, parms, pm);
        }
    }

    /**
     * Children whose local name matches no alternative's original name are removed first. The
     * alternatives are then matched to the remaining children by position, and any extra
     * alternatives are appended.
     */
    protected void reconcileChoiceUnion(ElemNode unionNode, ChildParms parms, IProgressMonitor pm) {
        Schema unionSchema = parms.schema;
        Iterator it = unionNode.allChildren();
        while (it.hasNext()) {
            ElemNode childNode = (ElemNode)it.next();
            if (childNode.isDeleted()) {
                continue;
            }
            if (!hasAlternative(unionSchema, childNode)) {
                childNode.nodeDelete();
            }
        }

        List<Schema> altSchemas = nonNullAlternatives(unionSchema);
        int i = 0;
        while (i < altSchemas.size() && !pm.isCanceled()) {
            Schema altSchema = altSchemas.get(i);
            ChildParms innerParms = new ChildParms(parms);
            innerParms.schema = altSchema;
            if (i < unionNode.getChildCount()) {
                ElemNode childNode = (ElemNode)unionNode.getChildAt(i);
                reconcileChild(childNode, innerParms, pm);
            } else {
                addChild(innerParms, pm);
            }
            i++;
        }
    }

    protected boolean hasAlternative(Schema unionSchema, ElemNode elemNode) {
        for (Schema altSchema : unionSchema.getTypes()) {
            if (StringUtils.equals(elemNode.getLocalName(), getOriginalName(altSchema))) {
                return true;
            }
        }
        return false;
    }

    private void setAsChoice(ElemNode elemNode) {
        elemNode.setGroupType(ElemNode.GROUP_CHOICE);
        elemNode.setDataType(0);
    }

    protected ElemNode addChildMapInline(String mapName, ChildParms parms, IProgressMonitor pm) {
        if (_log.isDebugEnabled()) {
            _log.debug("<--  addChildMapInline[" + parms.toString() + "]");
        }
        ElemNode mapNode = startElement(mapName, parms);
        setUpMap(mapNode, parms, pm);
        endElement(mapName, parms);
        return mapNode;
    }

    protected ElemNode addChildMap(ChildParms parms, IProgressMonitor pm) {
        if (_log.isDebugEnabled()) {
            _log.debug("<--  addChilMap[" + parms.toString() + "]");
        }
        ElemNode mapNode = startElement(parms);
        setUpMap(mapNode, parms, pm);
        endElement(parms);
        return mapNode;
    }

    /**
     * StructFactory creates the value node and calls back to fill it in. The value type is set up
     * inside the callback, against the writer's current node.
     */
    protected void setUpMap(ElemNode mapNode, ChildParms parms, IProgressMonitor pm) {
        StructFactory.setAsMapGroup(parms.structWriter, mapNode, new StructFactory.ValueTypeProvider() {

            @Override
            public void setUpValueType(ElemWriter structWriter) {
                ChildParms valueParms = new ChildParms(parms);
                valueParms.schema = parms.schema.getValueType();
                setValueType(structWriter.getCurrentNode(), valueParms, pm);
            }

        });
        setMapProps(mapNode, parms.schema, parms.parentNamespace);
    }

    protected void setMapProps(ElemNode mapNode, Schema mapSchema, String parentNamespace) {
        setDescription(mapNode, mapSchema.getDoc());
        setNotes(mapNode, mapSchema);
        setMandatory(mapNode);
    }

    /**
     * Sets up the node holding the map value type.
     */
    protected void setValueType(ElemNode valueNode, ChildParms parms, IProgressMonitor pm) {
        if (AvroSchemaUtils.isTypeWrapper(parms.schema)) {
            ChildParms unwrappedParms = getUnwrappedChildParms(parms);
            setValueType(valueNode, unwrappedParms, pm);
            return;
        }

        Schema valueSchema = parms.schema;
        switch (valueSchema.getType()) {
        case RECORD:
            setUpRecord(valueNode, parms, pm);
            break;
        case ENUM:
            setUpEnum(valueNode, parms);
            break;
        // For a map whose values are arrays, the item type is set up on the same value node, which
        // then also takes the array's occurrence range.
        case ARRAY:
            ChildParms itemParms = new ChildParms(parms);
            itemParms.schema = valueSchema.getElementType();
            setValueType(valueNode, itemParms, pm);
            setArrayDimensions(valueNode, valueSchema);
            break;
        case MAP:
            setUpMap(valueNode, parms, pm);
            break;
        case UNION:
            List<Schema> altSchemas = nonNullAlternatives(valueSchema);

            if (altSchemas.size() == 1) {
                ChildParms innerParms = new ChildParms(parms);
                innerParms.schema = altSchemas.get(0);
                setValueType(valueNode, innerParms, pm);
                setOptional(valueNode, getNullPosition(valueSchema), isArray(innerParms.schema));
            } else {
                setUpChoice(valueNode, altSchemas, parms, pm);
            }
            break;
        default:
            setPrimitiveProps(valueNode, valueSchema, parms.parentNamespace);
            break;
        }
    }

    protected boolean isOptional(Schema schema) {
        return AvroSchemaUtils.isOptional(schema);
    }

    protected boolean isArray(Schema schema) {
        return AvroSchemaUtils.isArrayOrOptionalArray(schema);
    }

    /**
     * Returns the index of the null alternative, or -1 when there is none or the schema is not a
     * union.
     */
    protected int getNullPosition(Schema schema) {
        if (schema.getType().equals(Schema.Type.UNION)) {
            int index = 0;
            for (Schema altSchema : schema.getTypes()) {
                if (altSchema.getType() == Schema.Type.NULL) {
                    return index;
                }
                index++;
            }
            return -1;
        }
        return -1;
    }

    /**
     * The non-null alternatives are kept in their union order.
     */
    protected List<Schema> nonNullAlternatives(Schema schema) {
        List<Schema> nonNullSchemas = new LinkedList<>();
        for (Schema altSchema : schema.getTypes()) {
            if (altSchema.getType() != Schema.Type.NULL) {
                nonNullSchemas.add(altSchema);
            }
        }
        return nonNullSchemas;
    }

    /**
     * Primitive elements. These have a single type that is not repeating, but may be optional.
     */
    protected ElemNode addChildPrimitive(ChildParms parms) {
        ElemNode elemNode = startElement(parms);
        if (elemNode == null) {
            return elemNode;
        }
        setPrimitiveProps(elemNode, parms);
        endElement(parms);

        _listener.primitiveVisited(parms.field != null ? parms.field.name() : parms.schema.getFullName());
        return elemNode;
    }

    /**
     * Only schemas or fields marked as expression operand locations are recorded. The map goes
     * from the current hierarchical path to the element's identifying path, for use by
     * hpathToTdmPath.
     */
    protected void registerTdmPathIfNeeded(ChildParms parms, ElemNode elemNode) {
        if (AvroSchemaUtils.isExpressionOperandLocation(parms.schema)
                || (parms.field != null && AvroSchemaUtils.isExpressionOperandLocation(parms.field))) {
            String hpath = getCurrentHPath();
            String tdmPath = elemNode.getIdentifyingPath();
            _hpathToTdmPaths.put(hpath, tdmPath);
            // Keep the escaped form so the original hpath can be found from it
            if (hpath.contains("`")) {
                _unicodeToBacktickHPath.put(DslEscapeUtils.escape(hpath), hpath);
            }
        }
    }

    protected void reconcilePrimitive(Schema primitiveSchema, ElemNode elemNode, String parentNamespace) {
        setPrimitiveProps(elemNode, primitiveSchema, parentNamespace);
    }

    protected void setPrimitiveProps(ElemNode elemNode, ChildParms parms) {
        setPrimitiveProps(elemNode, parms.schema, parms.parentNamespace);
    }

    /**
     * The sizes set by data type below are only defaults. setSizes runs last, so talend.min.len
     * and talend.max.len in the schema override them. setJavaTypeProps can also replace the data
     * type chosen here.
     */
    protected void setPrimitiveProps(ElemNode elemNode, Schema primitiveSchema, String parentNamespace) {
        elemNode.setGroupType(ElemNode.GROUP_NONE);
        setMandatory(elemNode);

        int dataType = CommonTypes.toDataType(primitiveSchema);
        elemNode.setDataType(dataType);

        switch (dataType) {
        case 3:
            switch (primitiveSchema.getType()) {
            // A fixed value gets its fixed size as both minimum and maximum, e.g. a fixed of size
            // 16 gives sizes 16..16.
            case FIXED :
                elemNode.setMinSize(primitiveSchema.getFixedSize());
                elemNode.setMaxSize(primitiveSchema.getFixedSize());
                break;
            case BYTES:
                elemNode.setMinSize(0);
                elemNode.setMaxSize(-1);
            default :
                break;
            }
            break;

        case 22:
            elemNode.setDecimalPositions(AvroSchemaUtils.getDecimalScale(primitiveSchema));
            // The decimal precision becomes the minimum size, and the scale becomes the decimal
            // positions. For bytes(precision 10, scale 2) this gives 2 positions and sizes 10..10.
            // A fixed decimal takes its byte count as the maximum instead.
            int precision = AvroSchemaUtils.getDecimalPrecision(primitiveSchema);
            elemNode.setMinSize(precision);
            switch (primitiveSchema.getType()) {
            case FIXED:
                elemNode.setMaxSize(primitiveSchema.getFixedSize());
                elemNode.setDataFormat(ElemNode.DF_DEC_AVRO_FIXED);
                break;
            case BYTES:
                elemNode.setMaxSize(precision);
                elemNode.setDataFormat(ElemNode.DF_DEC_AVRO_BYTES);
                break;
            default:
                elemNode.setMaxSize(precision);
                break;
            }
            break;
        case 23 :
            elemNode.setDataFormat(ElemNode.DF_DURATION_ISO8601);
            break;
        default:
            break;
        }

        // Only fixed types carry an Avro name and namespace among the primitives.
        if (primitiveSchema.getType() == Schema.Type.FIXED) {
            setAvroProps(elemNode, primitiveSchema, parentNamespace);
        }
        setOriginalDataFormat(elemNode, AvroSchemaUtils.getOriginalDataFormat(primitiveSchema));
        setJavaTypeProps(elemNode, primitiveSchema);

        setSizes(elemNode, primitiveSchema);
        setNotes(elemNode, primitiveSchema);
    }

    /*
     * A record whose first field is the primitive value and whose second field holds the XML attributes.
     */
    protected ElemNode addChildXmlAttributesWrapper(ChildParms parms, IProgressMonitor pm) {
        // Field 0 of the wrapper holds the primitive value and field 1 the XML attributes.
        Field primField = parms.schema.getFields().get(0);
        ChildParms primParms = new ChildParms(primField.schema(), primField, parms.structWriter, parms.parentNamespace,
                parms.index, parms.alternativeIndex);
        ElemNode primNode = startElement(parms);
        if (primNode == null) {
            return primNode;
        }
        setPrimitiveProps(primNode, primParms.schema, parms.parentNamespace);

        Field attrsField = parms.schema.getFields().get(1);
        ChildParms attrsParms = new ChildParms(attrsField.schema(), attrsField,
                parms.structWriter, parms.parentNamespace, parms.index, parms.alternativeIndex);

        addXmlAttributes(attrsParms, pm);
        endElement(parms);

        _listener.primitiveVisited(parms.field != null ? parms.field.name() : parms.schema.getFullName());
        return primNode;
    }

    private void addXmlAttributes(ChildParms attrsParms, IProgressMonitor pm) {
        ElemNode attrHeader = startElement("Attributes", attrsParms);
        setUpRecord(attrHeader, attrsParms, pm);
        endElement("Attributes", attrsParms);
        // The attribute header is moved to the first child position.
        attrHeader.move(0);
    }

    /**
     * Every child of an XML-attribute record is given element type 1 after the attribute header is
     * set up.
     */
    private void setXmlAttributesProps(ElemNode elemNode, Schema recordSchema) {
        if (AvroSchemaUtils.isXmlAttribute(recordSchema)) {
            elemNode.setupAttributeHeader();
            for (int i = 0; i < elemNode.getChildCount(); i++) {
                ElemNode attrNode = (ElemNode)elemNode.getChildAt(i);
                attrNode.setElemType(ElemNode.ELEM_ATTRIBUTE);
            }
        }
    }

    /**
     * The |= operator does not short-circuit, so every setter runs even after an earlier one has
     * reported a change.
     */
    protected boolean setFieldProps(ElemNode elemNode, Field field) {
        boolean changed = false;
        changed |= setDescription(elemNode, field.doc());
        changed |= setNotes(elemNode, field);
        changed |= setSequenceId(elemNode, field);
        changed |= setVisible(elemNode, field);
        changed |= setNullable(elemNode, field);
        changed |= setExternalName(elemNode, field);
        changed |= setDefaultValue(elemNode, field);

        return changed;
    }

    /**
     * The node changes only when its current minimum occurrence disagrees with the schema. An
     * optional schema needs a minimum of 0, a required one a minimum above 0.
     */
    protected boolean setOptionalOrMandatory(ElemNode node, Schema schema) {
        boolean changed = false;
        if (isOptional(schema)) {
            if (node.getOccurMinTimes() > 0) {
                setOptional(node, getNullPosition(schema), isArray(schema));
                changed = true;
            }
        } else if (node.getOccurMinTimes() == 0) {
            setMandatory(node, isArray(schema));
            changed = true;
        }

        return changed;
    }

    protected void setSizes(ElemNode node, Schema schema) {
        node.setMinSize(getMinLength(schema, node.getMinSize()));
        node.setMaxSize(getMaxLength(schema, node.getMaxSize()));
    }

    protected void setIsRow(ElemNode node, Schema schema) {
        if (AvroSchemaUtils.isRow(schema)) {
            node.getStructNode().setRowElem(node);
        }
    }

    protected boolean setDescription(ElemNode elemNode, String doc) {
        if (doc != null && !StringUtils.equals(elemNode.getDescription(), doc)) {
            elemNode.setDescription(doc);
            return true;
        }
        return false;
    }

    protected boolean setSequenceId(ElemNode elemNode, JsonProperties properties) {
        String str = getSeqNo(properties);
        if (str != null && !StringUtils.equals(str, elemNode.getSequenceId())) {
            elemNode.setSequenceId(str);
            return true;
        }
        return false;
    }

    /**
     * The node disagrees with the property exactly when invisible equals visible. Only then is
     * visibility set, and true returned.
     */
    protected boolean setVisible(ElemNode elemNode, JsonProperties properties) {
        if (getInvisible(properties) != elemNode.isVisible()) {
            return false;
        }
        elemNode.setVisible(!getInvisible(properties));
        return true;
    }

    protected boolean setOriginalDescription(ElemNode elemNode, Schema schema) {
        String description = AvroSchemaUtils.getOriginalDescription(schema);
        if (StringUtils.equals(description, elemNode.getDescription())) {
            return false;
        }
        elemNode.setDescription(description);
        return true;
    }

    protected boolean setExternalName(ElemNode elemNode, JsonProperties properties) {
        String externalName = properties.getProp("talend.external.name");
        if (externalName != null && !StringUtils.equals(elemNode.getExternalName(), externalName)) {
            elemNode.setExternalName(externalName);
            return true;
        }
        return false;
    }

    /**
     * Null defaults and defaults whose text already equals the node's default report no change.
     */
    protected boolean setDefaultValue(ElemNode elemNode, Field field) {
        Object defaultValue = AvroSchemaUtils.defaultVal(field);
        if (defaultValue == null || AvroSchemaUtils.isNull(defaultValue)) {
            return false;
        }

        String strValue = defaultValue.toString();
        if (strValue.equals(elemNode.getDefaultValue())) {
            return false;
        }

        elemNode.setDefaultValue(strValue);

        return true;
    }

    /**
     * An explicit nullable property wins. Without it, the field is nullable when its default value
     * is null.
     */
    protected boolean setNullable(ElemNode elemNode, Field field) {
        boolean nullable = AvroSchemaUtils.hasNullableProperty(field)
                ? AvroSchemaUtils.getNullable(field)
                : AvroSchemaUtils.isNull(AvroSchemaUtils.defaultVal(field));

        if (elemNode.isNullable() == nullable) {
            return false;
        }

        elemNode.setNullable(nullable);
        return true;
    }

    protected void setPurpose(ElemNode elemNode, String doc) {
        if (StringUtils.isNotEmpty(doc)) {
            elemNode.setPurpose(doc);
        }
    }

    protected void setComment(ElemNode elemNode, String doc) {
        if (StringUtils.isNotEmpty(doc)) {
            elemNode.setComments(doc);
        }
    }

    protected void setSemantic(ElemNode elemNode, String doc) {
        if (StringUtils.isNotEmpty(doc)) {
            elemNode.setSemantics(doc);
        }
    }

    protected void setUserNote(ElemNode elemNode, String doc) {
        if (StringUtils.isNotEmpty(doc)) {
            elemNode.setUserNotes(doc);
        }
    }

    protected void setExample(ElemNode elemNode, String doc) {
        if (StringUtils.isNotEmpty(doc)) {
            elemNode.setExampleValue(doc);
        }
    }

    /**
     * The six text slots are read first so that setText writes back the unchanged ones. Slot 1
     * holds purpose, 2 semantics, 3 comments, 4 user notes and 5 the example value. A schema with
     * none of these properties leaves the node untouched.
     */
    protected boolean setNotes(ElemNode node, JsonProperties schema) {
        if (!hasNotes(schema)) {
            return false;
        }

        // Get the original values to see if something
        // has changed
        boolean changed = false;
        String[] textArray = new String[6];
        for (int i = 0; i < 6; i++) {
            textArray[i] = node.getText(i);
        }

        String str = getPurpose(schema);
        if (str != null && !str.equals(textArray[ElemNode.TEXT_PURPOSE])) {
            textArray[ElemNode.TEXT_PURPOSE] = str;
            changed = true;
        }

        str = getComments(schema);
        if (str != null && !str.equals(textArray[ElemNode.TEXT_COMMENTS])) {
            textArray[ElemNode.TEXT_COMMENTS] = str;
            changed = true;
        }

        str = getSemantics(schema);
        if (str != null && !str.equals(textArray[ElemNode.TEXT_SEMANTICS])) {
            textArray[ElemNode.TEXT_SEMANTICS] = str;
            changed = true;
        }

        str = getUserNotes(schema);
        if (str != null && !str.equals(textArray[ElemNode.TEXT_USER])) {
            textArray[ElemNode.TEXT_USER] = str;
            changed = true;
        }

        str = getExampleValue(schema);
        if (str != null && !str.equals(textArray[ElemNode.TEXT_EXAMPLE])) {
            textArray[ElemNode.TEXT_EXAMPLE] = str;
            changed = true;
        }

        if (changed) {
            node.setText(textArray);
        }
        return changed;

    }

    public boolean hasNotes(JsonProperties properties) {
        if (getPurpose(properties) != null) {
            return true;
        }
        if (getComments(properties) != null) {
            return true;
        }
        if (getSemantics(properties) != null) {
            return true;
        }
        if (getUserNotes(properties) != null) {
            return true;
        }
        if (getExampleValue(properties) != null) {
            return true;
        }
        return false;
    }

    protected void setInheritance(ElemNode node, Schema schema) {
        String overridesPath = getOverridesPath(schema);
        if (overridesPath == null) {
            return;
        }

        StructNode originStruct = _structuresCreatedByStorePath.get(overridesPath);
        setInheritProps(node, originStruct, overridesPath);
    }

    /**
     * A node reconciled from optional to mandatory still holds its old null position, so the
     * position is cleared. The optional-array flag is cleared only when the schema is an array.
     */
    protected void setMandatory(ElemNode elemNode, boolean isArray) {
        elemNode.setOccurMinTimes(1);

        // These are leftover when reconciling
        elemNode.getAvroProps().setAvroNullPosition(null);
        if (isArray) {
            elemNode.getAvroProps().setAvroOptionalArray(false);
        }
    }

    protected void setMandatory(ElemNode elemNode) {
        setMandatory(elemNode, false);
    }

    /**
     * This records where null sits in the union so the original order can be restored. The
     * optional-array flag is only ever set, never cleared, here.
     */
    protected void setOptional(ElemNode elemNode, int nullPosition, boolean isArray) {
        elemNode.setOccurMinTimes(0);
        elemNode.getAvroProps().setAvroNullPosition(nullPosition);
        if (isArray) {
            elemNode.getAvroProps().setAvroOptionalArray(true);
        }
    }

    private void setArrayOptionalItem(ElemNode elemNode, int nullPosition) {
        elemNode.getAvroProps().setAvroArrayOptionalItem(true);
        elemNode.getAvroProps().setAvroArrayOptionalItemNullPosition(nullPosition);
    }

    protected void setDefaultRep(Schema avroSchema) {
        _defaultRep = getDefaultRep(avroSchema, Representation.AVRO);
    }

    public Representation getDefaultRep(Schema avroSchema, Representation defaultRep) {
        return AvroSchemaRepFactory.getDefaultRep(avroSchema, defaultRep);
    }

    public void setRepresentation(Schema avroSchema, StructNode structNode, Representation rep) {
        AvroSchemaRepFactory.addDefaultRep(structNode, rep);
        AvroSchemaRepFactory.addStandardReps(structNode);
    }

    /**
     * Set the avro namespace and name properties for avro data types (record, enum, and fixed).
     */
    protected void setAvroProps(ElemNode node, Schema schema, String parentNamespace) {
        // The Avro name is stored only when converting the element name back with
        // AvroUtils.toAvroName does not give the schema name. The root always records its
        // namespace. Other nodes record it only when it differs from the parent's: with parent
        // "a.b", schema namespace "a.b" sets nothing and "a.c" sets "a.c".
        String schemaName = schema.getName();
        String schemaNamespace = AvroSchemaUtils.getNamespace(schema);

        // Do we need to set the name?
        String avroName = (AvroUtils.toAvroName(node.getName()).equals(schemaName) ? null : schemaName);
        node.getAvroProps().setAvroName(avroName);

        if (node.isRoot()) {
            node.getAvroProps().setAvroNamespace(schemaNamespace);
        } else {
            // Is the namespace different from the parent
            String namespace = StringUtils.equals(parentNamespace, schemaNamespace) ? null : schemaNamespace;

            if (namespace != null) {
                node.getAvroProps().setAvroNamespace(namespace);
            }
        }
    }

    private void setOriginalDataFormat(ElemNode elemNode, String originalDataFormat) {
        Integer dataFormat = CommonDataFormats.toOriginalDataFormat(originalDataFormat);
        if (dataFormat != null) {
            elemNode.setDataFormat(CommonDataFormats.toOriginalDataFormat(originalDataFormat));
        }
    }

    @Override
    public Map<String, StructNode> getStructuresCreatedByFullName() {
        return _structuresCreatedByFullName;
    }

    @Override
    public Map<String, StructNode> getStructuresCreatedByStorePath() {
        return _structuresCreatedByStorePath;
    }

    public boolean hasStructureCreatedByStorePath(String storePath) {
        if (_structuresCreatedByStorePath.get(storePath) != null) {
            return true;
        }
        return false;
    }

    @Override
    public Map<String, List<ElemNode>> getElemsByStructStorePath() {
        return _elemsByStructStorePath;
    }

    protected void setJavaTypeProps(ElemNode node, Schema schema) {
        String javaClass = getJavaClass(schema);
        if (StringUtils.isBlank(javaClass)) {
            return;
        }

        node.getAvroProps().setAvroJavaClass(javaClass);

        Integer dataType = null;
        if ("java.lang.Character".equals(javaClass)) {
            dataType = 2;
        } else if ("java.util.Date".equals(javaClass)) {
            dataType = 30;
        } else if ("java.math.BigDecimal".equals(javaClass)) {
            dataType = 2;
        } else if ("java.lang.Short".equals(javaClass)) {
            dataType = 11;
        } else if ("java.lang.Byte".equals(javaClass)) {
            dataType = 10;
        }

        if (dataType != null) {
            node.setDataType(dataType);
        }

    }

    private void findReusedypes(Schema... schemas) {
        Set<String> recordFullNames = new HashSet<>();
        Set<String> enumFullNames = new HashSet<>();

        for (Schema schema : schemas) {
            findReusedTypes(schema, recordFullNames, enumFullNames);
        }
    }

    /**
     * The first sighting of a record's full name records it and walks its fields. A later sighting
     * marks the name as reused and does not walk the fields again, which also ends the walk on
     * recursive records. Enums have no children to walk. Map value types are not walked here, so
     * uses inside map values are not counted.
     */
    private void findReusedTypes(Schema avroSchema, Set<String> recordFullNames, Set<String> enumFullNames) {
        String typeFullName = avroSchema.getFullName();
        switch (avroSchema.getType()) {
        case RECORD:
            if (recordFullNames.contains(typeFullName)) {
                _reusedRecordFullNames.add(typeFullName);
            } else {
                recordFullNames.add(typeFullName);
                for (Field field : avroSchema.getFields()) {
                    findReusedTypes(field.schema(), recordFullNames, enumFullNames);
                }
            }
            break;
        case ENUM:
            if (enumFullNames.contains(typeFullName)) {
                _reusedEnumFullNames.add(typeFullName);
            } else {
                enumFullNames.add(typeFullName);
            }
            break;
        case ARRAY:
            Schema itemType = avroSchema.getElementType();
            findReusedTypes(itemType, recordFullNames, enumFullNames);
            break;
        case UNION:
            for (Schema altType : avroSchema.getTypes()) {
                findReusedTypes(altType, recordFullNames, enumFullNames);
            }
            break;
        default:
            break;
        }
    }

    /**
     * A store path takes precedence: "x/y/Name" gives "x/y" and "Name" gives "". Without one, the
     * namespace's dots become folders ("a.b" gives "a/b"). With no namespace the result is "".
     */
    public String getStructureFolderName(Schema avroSchema) {
        String storePath = AvroSchemaUtils.getStorePath(avroSchema);
        if (storePath == null) {
            if (StringUtils.isNotEmpty(AvroSchemaUtils.getNamespace(avroSchema))) {
                return avroSchema.getNamespace().replace('.', '/');
            } else {
                return "";
            }
        }

        int p = storePath.lastIndexOf("/");
        return p > -1 ? storePath.substring(0, p) : "";
    }

    public String getPurpose(JsonProperties schema) {
        return schema.getProp("talend.note.purpose");
    }

    public String getComments(JsonProperties schema) {
        return schema.getProp("talend.note.comment");
    }

    public String getSemantics(JsonProperties schema) {
        return schema.getProp("talend.note.semantic");
    }

    public String getUserNotes(JsonProperties schema) {
        return schema.getProp("talend.note.user");
    }

    public String getExampleValue(JsonProperties schema) {
        return schema.getProp("talend.note.example");
    }

    /**
     * A property that is present but not an integer makes Integer.parseInt throw
     * NumberFormatException. The same applies to the other length and occurrence getters below.
     */
    public int getMaxLength(JsonProperties schema, int defaultValue) {
        String maxLengthStr = schema.getProp("talend.max.len");
        return maxLengthStr == null ? defaultValue : Integer.parseInt(maxLengthStr);
    }

    public int getMinLength(JsonProperties schema, int defaultValue) {
        String minLengthStr = schema.getProp("talend.min.len");
        return minLengthStr == null ? defaultValue : Integer.parseInt(minLengthStr);
    }

    public int getMaxOccurs(JsonProperties schema, int defaultValue) {
        String maxOccursStr = schema.getProp("talend.max.occurs");
        return maxOccursStr == null ? defaultValue : Integer.parseInt(maxOccursStr);
    }

    public int getMinOccurs(JsonProperties schema, int defaultValue) {
        String maxOccursStr = schema.getProp("talend.min.occurs");
        return maxOccursStr == null ? defaultValue : Integer.parseInt(maxOccursStr);
    }

    public String getJavaClass(JsonProperties schema) {
        return schema.getProp("java-class");
    }

    public String getSeqNo(JsonProperties field) {
        return field.getProp("talend.field.seqno");
    }

    /**
     * A missing property counts as visible, and Boolean.parseBoolean treats anything but "true"
     * (in any case) as false.
     */
    public boolean getInvisible(JsonProperties field) {
        String str = field.getProp("talend.field.invisible");
        return str == null ? false : Boolean.parseBoolean(str);
    }

    protected String getOriginalName(Field field) {
        return AvroSchemaUtils.getOriginalName(field);
    }

    protected String getOriginalName(Schema schema) {
        return AvroSchemaUtils.getOriginalName(schema);
    }

    /**
     * Used when start and end element is being used - if the field is present, we want the name of that. If it isn't,
     * then we want the schema name.
     */
    protected String getOriginalName(ChildParms parms) {
        if (parms.field == null) {
            if (parms.wrapperSchema != null && AvroSchemaUtils.getOriginalNameProp(parms.wrapperSchema) != null) {
                return AvroSchemaUtils.getOriginalNameProp(parms.wrapperSchema);
            } else {
                return getOriginalName(parms.schema);
            }
        }
        return getOriginalName(parms.field);
    }

    /**
     * A store path on the type wrapper takes precedence over one on the wrapped schema.
     */
    protected String getStorePath(ChildParms parms) {
        if (parms.wrapperSchema != null && AvroSchemaUtils.getStorePath(parms.wrapperSchema) != null) {
            return AvroSchemaUtils.getStorePath(parms.wrapperSchema);
        }
        return AvroSchemaUtils.getStorePath(parms.schema);
    }

    protected ChildParms getUnwrappedChildParms(ChildParms parms) {
        ChildParms unwrappedParms = new ChildParms(parms);
        unwrappedParms.schema = AvroSchemaUtils.unwrapSchema(parms.schema);
        unwrappedParms.wrapperSchema = parms.schema;
        return unwrappedParms;
    }

    public String getOverridesPath(JsonProperties schema) {
        return schema.getProp("talend.overrides.path");
    }

    public boolean isHookupInheritance() {
        return _hookupInheritance;
    }

    @Override
    public void setHookupInheritance(boolean hookupInheritance) {
        _hookupInheritance = hookupInheritance;
    }

    public boolean isNoStructureForRootChoice() {
        return _noStructureForRootChoice;
    }

    public void setNoStructureForRootChoice(boolean noStructureForRootChoice) {
        _noStructureForRootChoice = noStructureForRootChoice;
    }

    private ElemNode startElement(ChildParms parms) {
        return startElement(getOriginalName(parms), parms);
    }

    /**
     * An index of -1 appends the element. Any other index inserts it at that position.
     */
    protected ElemNode startElement(String nodeName, ChildParms parms) {
        return (parms.index == -1) ? parms.structWriter.startElement(nodeName) : parms.structWriter.startElement(nodeName, parms.index);
    }

    protected ElemNode endElement(ChildParms parms) {
        return endElement(getOriginalName(parms), parms);
    }

    protected ElemNode endElement(String nodeName, ChildParms parms) {
        return parms.structWriter.endElement(nodeName);
    }

    /**
     * The path is looked up as given first, then through the escaped-to-original map.
     */
    protected String hpathToTdmPath(String hpath) {
        String tdmPath = _hpathToTdmPaths.get(hpath);
        if (tdmPath == null) {
            tdmPath = _hpathToTdmPaths.get(_unicodeToBacktickHPath.get(hpath));
        }
        return String.valueOf(ExprParser.ELEMREF) + tdmPath;
    }

    protected String getCurrentHPath() {
        return _hpathBuilder.get();
    }

    public RuntimeEngineInternal getRuntime() {
        return _runtime;
    }

    /**
     * Carries what is needed to add one child: the schema to translate, any type wrapper it came
     * from, the owning field, the writer, the parent namespace for namespace comparison, the
     * insert position (-1 to append) and the union alternative index (-1 when not an alternative).
     */
    protected class ChildParms {
        public Schema schema;

        public Schema wrapperSchema;

        public Field field;

        public ElemWriter structWriter;

        public String parentNamespace;

        public int index;

        public int alternativeIndex;

        public ChildParms(Schema childSchema, Field field, ElemWriter structWriter, String parentNamespace) {
            this(childSchema, field, structWriter, parentNamespace, -1, -1);
        }

        public ChildParms(Schema childSchema, ElemWriter structWriter) {
            this(childSchema, null, structWriter, AvroSchemaUtils.getNamespace(childSchema), -1, -1);
        }

        public ChildParms(Schema childSchema, Field field, ElemWriter structWriter, String parentNamespace, int index,
                int altIndex) {
            schema = childSchema;
            this.field = field;
            this.structWriter = structWriter;
            this.parentNamespace = parentNamespace;
            this.index = index;
            this.alternativeIndex = altIndex;
        }

        public ChildParms(ChildParms parms) {
            this(parms.schema, parms.field, parms.structWriter, parms.parentNamespace, parms.index,
                    parms.alternativeIndex);
        }

        @Override
        public String toString() {
            return schema.getFullName() + (field == null ? "" : ": " + field.name());
        }
    }

}
