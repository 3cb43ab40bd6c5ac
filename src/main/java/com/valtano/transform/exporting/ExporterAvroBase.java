/*
 * Builds an Apache Avro schema from a tree of runtime element nodes, taken from a structure or
 * from either side of a map, and carries the source model's metadata along as custom properties.
 * Each export call makes a fresh context that holds the named-type registry and the type builder.
 * It then runs exportProlog to set the representation, store path and operand tables, and calls
 * createSchema, which dispatches by Avro type and recurses through record fields, unions, maps and
 * arrays. An hpath builder tracks the current location so expression operands can be tagged.
 * Operand references met too early get placeholders, which exportEpilog resolves. Nodes with their
 * own representation go to a second exporter that shares the context.
 */
package com.valtano.transform.exporting;

import com.valtano.base.BaseNode;
import com.valtano.transform.DSQLExpressionGeneratorProvider;
import com.valtano.transform.DSQLExpressionGeneratorProviderManager;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.expr.ExprOperandsFinder;
import com.valtano.transform.expr.ExprUtils;
import com.valtano.transform.expr.HPathLocationBuilder;
import com.valtano.transform.expr.OperandHPathProvider;
import com.valtano.transform.func.FuncNode;
import com.valtano.transform.func.functions.IoNode;
import com.valtano.transform.func.functions.IoReadNestedNode;
import com.valtano.transform.func.functions.IoReadUrlNode;
import com.valtano.transform.func.functions.IoWriteUrlNode;
import com.valtano.transform.func.functions.SetElemPropNode;
import com.valtano.transform.map.MapElemNode;
import com.valtano.transform.map.MapNode;
import com.valtano.transform.rep.avro.AvroStructUtils;
import com.valtano.transform.rep.edi.EdiRepNode;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.RuntimeElemNodeUtils;
import com.valtano.transform.runtime.StructFactory;
import com.valtano.transform.runtime.rep.AvroRepRuntimeImpl;
import com.valtano.transform.runtime.rep.EdiRepRuntimeImpl;
import com.valtano.transform.runtime.rep.RepRuntime;
import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.RepTypeNode;
import com.valtano.transform.struct.StructNode;
import com.valtano.util.StringUtils;
import com.valtano.util.XmlUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.avro.AvroRuntimeException;
import org.apache.avro.Schema;
import org.apache.avro.Schema.Type;
import org.apache.avro.SchemaBuilder;
import org.eclipse.osgi.util.NLS;
import org.talend.transform.avro.AvroSchemaUtils;
import org.talend.transform.avro.AvroUtils;
import org.talend.transform.common.monitor.NullProgressMonitor;
import org.talend.transform.common.monitor.ProgressMonitor;
import org.talend.transform.runtime.common.CommonDataFormats;
import org.talend.transform.schema.SchemaExpressionConstants;
import org.talend.transform.schema.SchemaExternalConstants.Representation;

/**
 * Abstract avro exporter.
 * 
 */
abstract public class ExporterAvroBase implements ExporterAvro {

    /**
     * String forms of the booleans, used as the values of flag properties such as the invisible,
     * nullable and omitted field markers.
     */
    protected static final String TRUE = Boolean.TRUE.toString();

    protected static final String FALSE = Boolean.FALSE.toString();

    /**
     * Readable arguments for the isTopLevel flags; only a top-level call opens an hpath root and
     * writes the default representation property.
     */
    protected static final boolean IS_TOP_LEVEL = true;

    protected static final boolean IS_NOT_TOP_LEVEL = false;

    /**
     * Decimal precision written when a node's minimum size is not positive; setPrimitiveProps also
     * leaves size properties off a data type 22 node whose min and max size both equal this value.
     */
    protected static final int DEFAULT_DECIMAL_PRECISION = 18;

    /**
     * When false, map exports go through repRuntime.calcRecord instead of the map's own root
     * element; see exportRootNode.
     */
    private boolean _exportRootElement;

    /**
     * Representation of the export under way, set by exportProlog; it drives the default-rep
     * property on top-level types and the result of isAvroTarget.
     */
    private Representation _defaultRep;

    /**
     * Runtime behind _defaultRep, consulted by isRow to decide whether a node is a row.
     */
    private RepRuntime _defaultRepRuntime;

    /**
     * Store path of the node passed to exportProlog; the top-level schema is created with it.
     */
    private String _storePath;

    /**
     * When false, docs are left off records, enums, fixed types, wrappers and fields.
     */
    private boolean _includeDocumentation;

    /**
     * Turns off all expression export, whatever the nodes themselves require.
     */
    private boolean _disableExpressions;

    /**
     * Namespace for top-level types. If it is unset when an export with an Avro representation
     * runtime starts, it is filled from that runtime and then kept for later exports by this
     * instance.
     */
    private String _avroNamespace;

    /**
     * Shared state for one export: the type registry, type names, type builder and wrapper
     * counter. Sub-exporters receive the same instance, so every method that reads it needs export
     * or setContext to have run first.
     */
    private ExporterAvroContext _context;

    /**
     * Optional; without it warnings are dropped and unresolved operand hpaths raise an exception.
     */
    private ExporterErrorHandler _errorHandler;

    /**
     * Created lazily; tracks the path of the field, alternative or root being built so that
     * operands can record where they sit.
     */
    private HPathLocationBuilder _hpathBuilder;

    /**
     * Maps each operand node to the hpath recorded when its schema was built; reset by each
     * exportProlog.
     */
    private Map<RuntimeElemNode, String> _operandHPath;

    /**
     * Created only when expressions are included, so isOperand is false for every node otherwise.
     */
    private ExprOperandsFinder _exprOperandsFinder;

    /**
     * Cached so the expression generator is always given the same provider.
     */
    private OperandHPathProvider _operandHPathProvider;

    /**
     * Collects the placeholders handed out for operands whose hpath was not yet known;
     * exportEpilog replaces them.
     */
    private OperandHPathPending _operandHPathPending;

    /**
     * Lazily fetched generator that renders expression trees as text and is wired to this
     * exporter's operand hpath provider.
     */
    private DSQLExpressionGeneratorProvider _dsqlExpressionGenerator;

    private boolean _forImport;

    /**
     * When true, validateIfNecessary validates every childless map group container, not only the
     * selected kinds.
     */
    private boolean _requiresFullMapValidation;

    private final ProgressMonitor _monitor = new NullProgressMonitor();

    protected ExporterAvroBase() {
    }

    /**
     * Exports a structure from its root element, using the structure's effective representation
     * runtime.
     */
    @Override
    public Schema exportStructure(StructNode structNode) throws ExporterAvroException {

        return export(structNode.getRootElem(), structNode.getEffectiveRepRuntime());
    }

    /**
     * Same export, returned as the schema's JSON text.
     */
    public String exportStructureToString(StructNode structNode) throws ExporterAvroException {

        return exportStructure(structNode).toString();
    }

    /**
     * Map input and output both go through exportRootNode, so the exportRootElement flag chooses
     * between the map's root and the computed record.
     */
    @Override
    public Schema exportMapInput(MapNode mapNode) throws ExporterAvroException {

        return exportRootNode(mapNode.getInputMapElem(), mapNode.getEffectiveInputRepRuntime());
    }

    @Override
    public Schema exportMapOutput(MapNode mapNode) throws ExporterAvroException {
        return exportRootNode(mapNode.getOutputMapElem(),
                mapNode.getEffectiveOutputRepRuntime());
    }

    /**
     * The order of steps matters here. The namespace must be settled before the context is built
     * with it, and the context must exist before any type builder or named type is used.
     * exportProlog must also set the store path and operand tables before createSchema walks the
     * tree. A blank namespace falls back to the node's own Avro namespace. Avro runtime errors are
     * rethrown as ExporterAvroException tied to the node.
     */
    @Override
    public Schema export(RuntimeElemNode tdmNode, RepRuntime repRuntime)
            throws ExporterAvroException {

        try {
            if (repRuntime instanceof AvroRepRuntimeImpl && _avroNamespace == null) {
                _avroNamespace = ((AvroRepRuntimeImpl) repRuntime).getAvroNamespace();
            }
            String mainNamespace = StringUtils.isBlank(_avroNamespace)
                    ? tdmNode.getAvroProps().getAvroNamespace()
                    : _avroNamespace;

            // A new context per call, so type names and wrapper suffixes start over with each
            // export.
            _context = new ExporterAvroContext(mainNamespace);
            exportProlog(tdmNode, getRepresentation(repRuntime), repRuntime);

            Schema mainSchema = createSchema(tdmNode, _storePath, null, IS_TOP_LEVEL);
            // The epilog may return a rewritten schema when placeholders need resolving, so its
            // result is what is returned.
            return exportEpilog(mainSchema);
        } catch (AvroRuntimeException e) {
            throw new ExporterAvroException(tdmNode, e);
        }
    }

    /**
     * With no runtime, or with exportRootElement set, the given root is exported directly;
     * otherwise the runtime's calcRecord picks the node to export.
     */
    private Schema exportRootNode(RuntimeElemNode tdmRootNode, RepRuntime repRuntime) {
        if (repRuntime == null) {
            return export(tdmRootNode, repRuntime);
        }

        if (isExportRootElement()) {
            return export(tdmRootNode, repRuntime);
        }

        return export(repRuntime.calcRecord(tdmRootNode), repRuntime);
    }

    // exports a sub-schema with a dedicated exporter sharing the current context
    private Schema exportSubSchema(RuntimeElemNode tdmNode, RepRuntime repRuntime,
            ExporterAvroContext context) {

        // Runs a separate exporter of the kind made for repRuntime. Because it shares the error
        // handler and context, its named types land in the same registry and its wrapper suffixes
        // continue the same counter. It runs its own prolog and epilog, so its store path, default
        // representation and operand placeholders are its own.
        ExporterAvroBase exporter = (ExporterAvroBase) ExporterAvroFactory.create(repRuntime);
        exporter.setErrorHandler(getErrorHandler());
        exporter.setContext(getContext());

        exporter.exportProlog(tdmNode, getRepresentation(repRuntime), repRuntime);
        Schema subSchema = exporter.createSchema(tdmNode, exporter.getStorePath(), null,
                IS_TOP_LEVEL);

        return exporter.exportEpilog(subSchema);
    }

    // initialize the generation
    protected void exportProlog(RuntimeElemNode tdmNode, Representation uniRep,
            RepRuntime repRuntime) {

        // Same namespace fallback as in export, repeated here because sub-exporters enter through
        // exportProlog without going through export.
        if (repRuntime instanceof AvroRepRuntimeImpl && _avroNamespace == null) {
            _avroNamespace = ((AvroRepRuntimeImpl) repRuntime).getAvroNamespace();
        }

        _defaultRep = uniRep;
        _defaultRepRuntime = repRuntime;
        // Store path of the starting node, later passed as the top-level store path.
        _storePath = AvroStructUtils.getStorePath(tdmNode);

        // setUpRows runs before any schema is built, since isRow later asks the same runtime about
        // rows.
        if (repRuntime != null) {
            repRuntime.setUpRows(tdmNode);
        }

        if (includeExpressions(tdmNode)) {
            _exprOperandsFinder = new ExprOperandsFinder(tdmNode, _monitor);
        }

        // Fresh operand tables per prolog; entries kept from an earlier export would point to
        // hpaths of another schema.
        _operandHPath = new HashMap<>();
        _operandHPathPending = new OperandHPathPending();
    }

    /**
     * Expressions are exported only when they are not disabled and requiresExpressions says the
     * node needs them; this gate is checked per node, not once per export.
     */
    private boolean includeExpressions(RuntimeElemNode tdmNode) {
        if (isDisableExpressions()) {
            return false;
        }
        return requiresExpressions(tdmNode);
    }

    // let the exporter perform termination actions and
    // return the resulting schema
    protected Schema exportEpilog(Schema schema) {
        // Placeholders exist only when an expression was exported before the operand it references
        // was reached. fixSchema resolves each one through the anonymous provider, which by then
        // sees every hpath recorded during the walk. A hpath that is still missing is reported as
        // fatal to the error handler, and null is returned for it; without a handler an
        // ExporterAvroException is thrown instead.
        if (_operandHPathPending.hasOperandHPathPending()) {
            return _operandHPathPending.fixSchema(schema, new OperandHPathProvider() {
                @Override
                public String toHPath(RuntimeElemNode node) {
                    String hpath = _operandHPath.get(node);

                    if (hpath == null) {
                        if (!fatal(node, NLS.bind(Messages.ExpressionExporterAvro_CannotComputeHPath,
                                node.getIdentifyingPath()))) {
                            throw new ExporterAvroException(
                                    NLS.bind(Messages.ExpressionExporterAvro_CannotComputeHPath,
                                            node.getIdentifyingPath()));
                        }
                    }
                    return hpath;
                }
            });
        }
        return schema;
    }

    /*
     * Add fields to a record schema. All children from an element will be inlined
     */
    protected SchemaBuilder.FieldAssembler<Schema> addRecordFields(RuntimeElemNode tdmNode,
            @SuppressWarnings("unused") String recordName, SchemaBuilder.FieldAssembler<Schema> fa,
            List<String> fieldNames) {

        // for all child create schema storing (or not) fields on the parent record
        for (int i = 0; i < tdmNode.getReadOnlyChildCount(); i++) {
            // Walks the children in order and adds one field per child to the record being
            // assembled. Value nodes and unrolled or split map copies produce no field, and an
            // attributes holder becomes a field named from Attributes. fieldNames is shared across
            // the whole record so that every field gets a distinct name.
            RuntimeElemNode tdmChildNode = (RuntimeElemNode) tdmNode.getReadOnlyChildAt(i);

            if (ElemNode.isValue(tdmChildNode)) {
                // skip value nodes
            } else if (tdmChildNode instanceof MapElemNode
                    && ((MapElemNode) tdmChildNode).isUnrolledOrSplit()) {
                // skip map unrolled node or split
            } else if (ElemNode.isAttributes(tdmChildNode)) {

                // xml attributes holder, need to be serialized as a record
                addFieldAttributeSchema(tdmChildNode, fa, fieldNames);
            } else {
                // The returned assembler is kept, because addFieldSchema returns the one produced
                // by setting the default.
                fa = addFieldSchema(tdmNode, tdmChildNode, fa, fieldNames);
            }

        }
        return fa;
    }

    /**
     * Add a field schema from an AVDL element to the enclosing AVRO record with proper array /
     * optional wrappings and name manipulations.
     */
    protected SchemaBuilder.FieldAssembler<Schema> addFieldSchema(@SuppressWarnings("unused") RuntimeElemNode tdmParentNode,
            RuntimeElemNode tdmChildNode, SchemaBuilder.FieldAssembler<Schema> fa, List<String> fieldNames) {

        // Steps run in a fixed order. The name is made unique first, and the hpath is entered
        // before the child schema is built so operands inside record paths under this field. The
        // wrappings for optional items, array and optional outer value are then applied from the
        // inside out. For an optional array of optional string items the result is a union of null
        // and an array whose items are a union of string and null, each null placed by its own
        // position. The hpath is left before the default is set.
        String fieldName = AvroSchemaUtils.uniqueFieldName(fieldNames, tdmChildNode.getName());
        getHPathBuilder().startField(tdmChildNode.getName());

        SchemaBuilder.FieldBuilder<Schema> fb = getFieldBuilder(fa, fieldName, tdmChildNode);
        Schema childSchema = getFieldSchema(tdmChildNode);

        // An element whose only child is an attributes holder gets its value and its attributes
        // bundled into a generated record.
        if (tdmChildNode.getReadOnlyChildCount() == 1) {
            RuntimeElemNode attributesNode = (RuntimeElemNode) tdmChildNode.getReadOnlyChildAt(0);
            if (ElemNode.isAttributes(attributesNode)) {
                childSchema = wrapAttributesAsRecord(tdmChildNode, attributesNode, fieldName,
                        childSchema);
            }
        }

        if (includeDocumentation()) {
            String fieldDoc = getFieldDoc(tdmChildNode);
            // Field doc is written only when it differs from the doc already on the child schema,
            // so the same text is not repeated.
            if (!StringUtils.equals(fieldDoc, childSchema.getDoc())) {
                fb = fb.doc(fieldDoc);
            }
        }

        // Item optionality uses its own null position from the Avro props, separate from the one
        // used for the field.
        if (tdmChildNode.isArray()) {
            if (tdmChildNode.getAvroProps().isAvroArrayOptionalItem()) {
                // wrap the array items as optional
                childSchema = wrapAsOptional(tdmChildNode, childSchema,
                        tdmChildNode.getAvroProps().getAvroArrayOptionalItemNullPosition());

            }

            childSchema = wrapAsArray(tdmChildNode, childSchema);
        }

        // The optional wrap comes after the array wrap, so optionality applies to the whole array
        // rather than to its items.
        if (tdmChildNode.isOptional(IS_TOP_LEVEL)) {
            childSchema = wrapAsOptional(tdmChildNode, childSchema);
        }

        getHPathBuilder().endField();

        // The default is checked and converted against the final wrapped schema, not the bare
        // child type.
        return setDefault(tdmChildNode, childSchema, fb.type(childSchema));
    }

    /**
     * Lazy, so that one builder serves the whole export; every startField, startRoot and
     * startAlternative call must be matched by its end call to keep the path correct.
     */
    protected HPathLocationBuilder getHPathBuilder() {
        if (_hpathBuilder == null) {
            _hpathBuilder = new HPathLocationBuilder();
        }
        return _hpathBuilder;
    }

    /**
     * Add an attributes node to the enclosing Avro Record with a proper name.
     */
    public SchemaBuilder.FieldAssembler<Schema> addFieldAttributeSchema(
            RuntimeElemNode attributesNode, SchemaBuilder.FieldAssembler<Schema> fa,
            List<String> fieldNames) {

        // Attribute holders always get a field named from Attributes, made unique by
        // uniqueFieldName against the record's names so far.
        Schema childSchema = getFieldSchema(attributesNode);
        String fieldName = AvroSchemaUtils.uniqueFieldName(fieldNames, "Attributes");

        SchemaBuilder.FieldBuilder<Schema> fb = getFieldBuilder(fa, fieldName, attributesNode);

        fa = setDefault(attributesNode, childSchema, fb.type(childSchema));
        return fa;
    }

    // produce record wrapping element with attributes
    private Schema wrapAttributesAsRecord(RuntimeElemNode elementNode,
            RuntimeElemNode attributesNode, String fieldName, Schema fieldSchema) {
        // Generated record named from a fixed prefix plus the context's next wrapper suffix, so
        // each call yields a new name. It holds two fields: the element's own schema under the
        // element's field name, with no default, and then its attributes. A fresh name list is
        // used because this record starts empty.
        String recordName = new StringBuilder("__XmlAttributesWrapper_") //$NON-NLS-1$
                .append(_context.nextRecordWrapperSuffix()).toString();

        SchemaBuilder.RecordBuilder<Schema> rb = getTypeBuilder().record(recordName)
                .doc(includeDocumentation() ? elementNode.getDescription() : null);

        SchemaBuilder.FieldAssembler<Schema> fa = rb.fields();
        SchemaBuilder.FieldBuilder<Schema> fb = getFieldBuilder(fa, fieldName, elementNode);
        fb.type(fieldSchema).noDefault();

        addFieldAttributeSchema(attributesNode, fa, new ArrayList<>());

        return fa.endRecord();
    }

    /**
     * Decorate field builder to produce nullable fields if necessary and maybe add a text default
     * value.
     * 
     * @param tdmNode
     *            test field
     * @param schema
     *            field schema type
     * @param db
     *            field builder without default set
     * @return Field assembler
     */
    protected SchemaBuilder.FieldAssembler<Schema> setDefault(RuntimeElemNode tdmNode, Schema schema,
            SchemaBuilder.GenericDefault<Schema> db) {
        // With no default text, a field that is both nullable and optional gets a null default and
        // any other field gets none. A text default is converted with toAvroValue only when
        // isSupportedDefaultValue accepts the schema; otherwise a warning goes to the error
        // handler, if any, and no default is set.
        String defaultStrValue = getDefaultValue(tdmNode);

        if (defaultStrValue == null) {
            if (tdmNode.isNullable() && tdmNode.isOptional(IS_TOP_LEVEL)) {
                return db.withDefault(null);
            }
            return db.noDefault();
        }

        if (AvroUtils.isSupportedDefaultValue(schema)) {
            Object defaultValue = AvroUtils.toAvroValue(schema, defaultStrValue);
            return db.withDefault(defaultValue);
        }

        warnError(tdmNode, Messages.getInvalidDefaultValueError(defaultStrValue,
                tdmNode.getIdentifyingPath()));
        return db.noDefault();
    }

    /**
     * ElemNode carries its own default. Any other node is treated as a MapElemNode and uses the
     * default of its linked element, or null when it has none.
     */
    private String getDefaultValue(RuntimeElemNode tdmNode) {
        if (tdmNode instanceof ElemNode) {
            return tdmNode.getDefaultValue();
        }
        ElemNode elemNode = ((MapElemNode) tdmNode).getElemNode();
        return elemNode == null ? null : elemNode.getDefaultValue();
    }

    /**
     * Primitive fields and nodes without inheritance use their own description. For an inherited
     * node the description is kept only if the inherited root has none or a different one; an
     * identical description yields null.
     */
    private String getFieldDoc(RuntimeElemNode tdmChildNode) {

        if (tdmChildNode.isPrimitive()) {
            // For primitive types, the documentation we deal with is the one from
            // first level element.
            return tdmChildNode.getDescription();
        }

        if (RuntimeElemNodeUtils.hasInheritsFrom(tdmChildNode)) {
            // not a primitive element, inherited from documentation
            // we only export from documentation if it differents from inherited

            ElemNode inheritedElem = tdmChildNode.getInheritsFrom().getRootElem();

            if (inheritedElem.getDescription() == null) {
                return tdmChildNode.getDescription(); // we have no inherited documentation
            }
            if (!inheritedElem.getDescription().equals(tdmChildNode.getDescription())) {
                return tdmChildNode.getDescription(); // we have different documentation from inherited
            }
            return null;
        }

        return tdmChildNode.getDescription();
    }

    /**
     * A dimension node becomes an array whose items come from wrapping its first child, so a chain
     * of dimensions gives nested arrays. For example, a dimension over a non-dimension array of
     * int gives an array of arrays of int. Occurrence and expression properties are set only on
     * the innermost array, the one built from the non-dimension node.
     */
    protected Schema wrapAsArray(RuntimeElemNode tdmNode, Schema schema) {
        // process dimensions in a special way
        if (tdmNode.isDimension()) {
            return getArrayBuilder().items(
                    wrapAsArray((RuntimeElemNode) tdmNode.getReadOnlyChildAt(0), schema));
        }

        SchemaBuilder.ArrayBuilder<Schema> ab = getArrayBuilder();
        return setArrayProps(ab, tdmNode).items(schema);
    }

    /**
     * Expression properties come first, and only when expressions are included for the node. A
     * minimum occurrence is written only when positive. A maximum is written unless it is -1, so a
     * maximum of 0 is still written.
     */
    public SchemaBuilder.ArrayBuilder<Schema> setArrayProps(SchemaBuilder.ArrayBuilder<Schema> ab,
            RuntimeElemNode tdmNode) {

        if (includeExpressions(tdmNode)) {
            // Called with Type.ARRAY, so an iteration-count expression is stored here on the array
            // and not again on its item type.
            storeSetElemPropExpressionIfNeeded(ab, tdmNode, Schema.Type.ARRAY);
            storeExpressionIfNeeded(ab, tdmNode, ElemNode.ISPRESENT_EXPR);
        }

        if (tdmNode.getOccurMinTimes() > 0) {
            setCustomProp(ab, "talend.min.occurs",
                    Integer.toString(tdmNode.getOccurMinTimes()));
        }
        if (tdmNode.getOccurMaxTimes() != -1) {
            setCustomProp(ab, "talend.max.occurs",
                    Integer.toString(tdmNode.getOccurMaxTimes()));
        }
        return ab;
    }

    /**
     * Decorate schema with a "null" type at any place specified by user
     */
    protected Schema wrapAsOptional(RuntimeElemNode tdmNode, Schema schema) {
        // The null position comes from the node's Avro props, as resolved by getNullPosition.
        return wrapAsOptional(tdmNode, schema, getNullPosition(tdmNode));
    }

    /**
     * A stored null position of 0 is resolved from the default: with no default, null goes first,
     * and with one, Integer.MAX_VALUE puts null after every branch. Avro checks a union field's
     * default against its first branch, so a non-null default needs the value type ahead of null.
     * Any other stored value is returned as it is.
     */
    private int getNullPosition(RuntimeElemNode tdmNode) {
        if (tdmNode.getAvroProps().getAvroNullPosition().equals(0)) {
            return getDefaultValue(tdmNode) == null ? 0 : Integer.MAX_VALUE;
        }
        return tdmNode.getAvroProps().getAvroNullPosition();
    }

    /**
     * Builds a union with null inserted at nullPosition. A null schema is returned unchanged, and
     * an existing union is flattened because Avro does not allow a union directly inside another
     * union. With int and position 0 the result is null, int. A union of int and string with
     * position 1 gives int, null, string. With position 5 the loop ends at pos 2, and 2 <= 5
     * appends null at the end.
     */
    private Schema wrapAsOptional(RuntimeElemNode tdmNode, Schema schema, int nullPosition) {
        if (schema.getType() == Type.NULL) {
            return schema;
        }

        SchemaBuilder.BaseTypeBuilder<SchemaBuilder.UnionAccumulator<Schema>> ub = getUnionBuilder();
        SchemaBuilder.UnionAccumulator<Schema> acc = null;
        int pos = 0;

        if (schema.getType() == Type.UNION) {
            for (Schema altSchema : schema.getTypes()) {
                acc = accumulate(ub, acc, altSchema, nullPosition, pos);
                pos++;
            }
        } else {
            acc = accumulate(ub, acc, schema, nullPosition, pos);
            pos++;
        }

        // Null was not placed inside the loop because nullPosition is at or past the branch count,
        // so it goes last.
        if (pos <= nullPosition) {
            acc = accumulateNull(ub, acc);
        }

        return acc.endUnion();
    }

    /**
     * Adds null before the branch at curPosition when that is the requested slot, then adds the
     * branch itself.
     */
    private SchemaBuilder.UnionAccumulator<Schema> accumulate(
            SchemaBuilder.BaseTypeBuilder<SchemaBuilder.UnionAccumulator<Schema>> ub,
            SchemaBuilder.UnionAccumulator<Schema> acc,
            Schema schema, int nullPosition, int curPosition) {
        SchemaBuilder.UnionAccumulator<Schema> accRes = acc;
        if (curPosition == nullPosition) {
            accRes = accumulateNull(ub, accRes);
        }
        return accumulate(ub, accRes, schema);
    }

    private SchemaBuilder.UnionAccumulator<Schema> accumulate(
            SchemaBuilder.BaseTypeBuilder<SchemaBuilder.UnionAccumulator<Schema>> ub,
            SchemaBuilder.UnionAccumulator<Schema> acc,
            Schema schema) {
        // The first branch must come from the union builder; later ones chain through and().
        return acc == null ? ub.type(schema)
                : acc.and().type(schema);
    }

    private SchemaBuilder.UnionAccumulator<Schema> accumulateNull(
            SchemaBuilder.BaseTypeBuilder<SchemaBuilder.UnionAccumulator<Schema>> ub,
            SchemaBuilder.UnionAccumulator<Schema> acc) {
        return acc == null ? ub.nullType()
                : acc.and().nullType();
    }

    /**
     * Instantiate FieldBuilder and initialize it
     */
    protected SchemaBuilder.FieldBuilder<Schema> getFieldBuilder(SchemaBuilder.FieldAssembler<Schema> fas, // $codepro.audit.disable
                                                                                                           // aRecordNameAssignment
            String fieldName, RuntimeElemNode tdmNode) {

        // Creates the named field and attaches the source metadata: original and external names,
        // invisible and nullable flags, and an omitted flag when the maximum occurrence is 0. The
        // sequence number and IO expression follow through setFieldProps. These are field-level
        // properties, separate from those set on the field's type.
        SchemaBuilder.FieldBuilder<Schema> fb = fas.name(fieldName);

        setFieldOriginalName(fb, tdmNode, fieldName);
        setExternalName(fb, tdmNode);
        if (!tdmNode.isVisible()) {
            AvroSchemaUtils.addProp(fb, "talend.field.invisible", TRUE);
        }

        if (tdmNode.isNullable()) {
            AvroSchemaUtils.addProp(fb, "talend.field.nullable", TRUE);
        }

        if (tdmNode.getOccurMaxTimes() == 0) {
            // mark field as 'omitted'
            AvroSchemaUtils.addProp(fb, "talend.field.omitted", TRUE);
        }

        setFieldProps(fb, tdmNode);

        return fb;
    }

    /**
     * IO expressions are stored here at field level whenever present, without the
     * includeExpressions gate that applies to the other expressions.
     */
    protected void setFieldProps(SchemaBuilder.FieldBuilder<Schema> fb, RuntimeElemNode tdmNode) { // $codepro.audit.disable
                                                                                                   // overloadedException
        if (tdmNode.getSequenceId() != null) {
            AvroSchemaUtils.addProp(fb, "talend.field.seqno", tdmNode.getSequenceId());
        }

        // we need to set IO rep and value expressions at field level
        ExprNode exprNode = ExprUtils.getExprNode(tdmNode, ElemNode.IO_EXPR);
        if (exprNode != null) {
            storeIOExpression(fb, tdmNode, exprNode);
        }
    }

    protected <B extends SchemaBuilder.PropBuilder<B>> void setExprPropIfDefined(final SchemaBuilder.PropBuilder<B> fb,
            String prop, String value) {
        if (value != null) {
            AvroSchemaUtils.addProp(fb, prop, value);
        }
    }

    /**
     * Returns true only when the named argument exists and renders as non-empty text;
     * storeIOExpression relies on this to fall back to a constant URL.
     */
    protected <B extends SchemaBuilder.PropBuilder<B>> boolean setArgExprPropIfDefined(final SchemaBuilder.PropBuilder<B> fb,
            String prop, ExprNode exprNode, String argName) {
        ExprNode argNode = ExprUtils.getArgExprNode(exprNode, argName);
        if (argNode != null) {
            String argExpr = exportAsExpression(argNode);
            if (!argExpr.isEmpty()) {
                AvroSchemaUtils.addProp(fb, prop, argExpr);
                return true;
            }
        }
        return false;
    }

    protected String exportAsExpression(ExprNode exprNode) {
        return getDSQLExpressionGenerator().exportAsExpression(exprNode);
    }

    /**
     * Lazily get the DSQL expression generator provider.
     * 
     * @return the DSQL Expression generator provider
     */
    public DSQLExpressionGeneratorProvider getDSQLExpressionGenerator() {
        // Created on first use and wired to the operand provider, so rendered expressions refer to
        // operands by hpath or, when that is not yet known, by placeholder.
        if (_dsqlExpressionGenerator == null) {
            _dsqlExpressionGenerator = DSQLExpressionGeneratorProviderManager.get();
            _dsqlExpressionGenerator.setOperandHPathProvider(getOperandHPathProvider());
        }
        return _dsqlExpressionGenerator;
    }

    /**
     * Generate a schema for an element that is not inlined (if at all).
     */
    protected Schema getFieldSchema(RuntimeElemNode tdmNode) {
        // Checks run in a fixed priority. A group node is validated first, and then inheritance is
        // inlined or referenced. A use-children-of node refers to the other node's type by name,
        // and recursive inheritance reuses a registered type or else builds anew. Last, a
        // dimension builds from its inner node while any other node builds from itself.
        Schema schema = null;

        validateIfNecessary(tdmNode);

        // Inherited nodes return here, so the later recursive-inheritance and dimension checks
        // never see them.
        if (RuntimeElemNodeUtils.hasInheritsFrom(tdmNode)) {
            RuntimeElemNode inheritedNode = tdmNode.getInheritsFrom().getRootElem();
            return getFieldInheritedSchemaInline(tdmNode, inheritedNode);
        }

        // Only a name reference is emitted; no schema for the other node is built here.
        if (RuntimeElemNodeUtils.hasUseChildrenOf(tdmNode)) {
            RuntimeElemNode inheritedNode = tdmNode.getUseChildrenOf();
            return getTypeBuilder().type(AvroStructUtils.getTypeName(inheritedNode));
        }

        if (RuntimeElemNodeUtils.hasRecursiveInheritance(tdmNode)) {
            schema = getFieldSchemaRecursiveInheritance(tdmNode);
            return schema == null ? getFieldSchemaCreate(tdmNode) : schema;
        }

        if (tdmNode.isDimension()) {
            // for dimensions we should process the inner node
            RuntimeElemNode innerNode = tdmNode.getDimensionInnerNode();
            schema = getFieldSchemaCreate(innerNode);
        } else {
            // for structure and primitive nodes
            schema = getFieldSchemaCreate(tdmNode);
        }

        return schema;
    }

    // create a new schema for the node
    private Schema getFieldSchemaCreate(RuntimeElemNode tdmNode) {
        // Nested schemas use the node's own store path and are never top level, so they get no
        // hpath root and no default-rep property.
        return createSchema(tdmNode, AvroStructUtils.getStorePath(tdmNode), null, IS_NOT_TOP_LEVEL);
    }

    /**
     * Only MapElemNode group containers with no children yet are checked. The check runs only if
     * full validation is requested, the node is a split or unroll base, its minimum occurrence is
     * 1, or it is a map or map entry. Any node that is not an ElemNode is treated as a MapElemNode
     * past the first checks.
     */
    protected void validateIfNecessary(RuntimeElemNode tdmNode) {
        if (tdmNode instanceof ElemNode) {
            // No children check for ElemNode
            return;
        }
        if (!tdmNode.isGroupContainer()) {
            return;
        }
        if (tdmNode.getReadOnlyChildCount() > 0) {
            return;
        }

        MapElemNode mapElemNode = (MapElemNode) tdmNode;
        if (requiresFullMapValidation()
                || isSplitOrUnrollBase(mapElemNode)
                || mapElemNode.getOccurMinTimes() == 1
                || mapElemNode.isMap()
                || mapElemNode.isMapEntry()) {
            validateMapElemAgainstStructure(mapElemNode);
        }
    }

    // check if is a split / unroll base
    private boolean isSplitOrUnrollBase(MapElemNode tdmNode) {
        // A base node is recognised by the sibling just before it in its parent base node being
        // unrolled or split. For example, a node able to iterate at position 3 is a base when
        // child 2 is unrolled; at position 0, or without a parent base, it never is.
        if (tdmNode.isUnrolledOrSplit()) {
            return false;
        }
        if (tdmNode.canIter()) {
            // the base node is followed by its unrolled / split sibling
            if (tdmNode.getPositionInParent() == 0
                    || tdmNode.getParentBaseNode() == null) {
                return false;
            }
            MapElemNode prevSibling = (MapElemNode) tdmNode.getParentBaseNode()
                    .getChildAt(tdmNode.getPositionInParent() - 1);
            return prevSibling.isUnrolledOrSplit();
        }
        return false;
    }

    /**
     * getChildCount is called only inside the allow bracket and its count is discarded. The
     * finally keeps the end call paired with the start even when the call throws.
     */
    private void validateMapElemAgainstStructure(MapElemNode tdmNode) {
        MapElemNode.startCondValidateAllow();
        try {
            tdmNode.getChildCount();
        } finally {
            MapElemNode.endCondValidateAllow();
        }
    }

    /**
     * Here we have to flatten the inherited structure by inlining it, unless a type was already
     * created for the inherited structure.
     */
    private Schema getFieldInheritedSchemaInline(RuntimeElemNode tdmNode,
            RuntimeElemNode inheritedNode) {

        // There are three outcomes. A node that differs from its inheritance is built on its own,
        // either through a sub-exporter for its own representation or with the inherited store
        // path as its overrides path. Otherwise, if a type is already registered under the
        // inherited store path, only its full name is referenced. Failing both, the inherited root
        // itself is built. So two unchanged users of one inheritance give one definition and a
        // name reference once the first is registered.
        String inheritedStorePath = AvroStructUtils.getStorePath(inheritedNode);

        if (isDifferentFromInherited(tdmNode)) {
            // a differing node is exported with its own rep, or with the inherited store path as
            // overrides path
            return hasOwnRep(tdmNode)
                    ? exportSubSchema(tdmNode, tdmNode.getEffectiveRep(), getContext())
                    : createSchema(tdmNode, AvroStructUtils.getStorePath(tdmNode), inheritedStorePath,
                            IS_NOT_TOP_LEVEL);
        }

        ExporterAvroNamedType inheritedType = getTypes().get(inheritedStorePath);

        if (inheritedType != null) {
            return getTypeBuilder().type(inheritedType.getFullTypeName());
        }

        return hasOwnRep(tdmNode) ? exportSubSchema(inheritedNode, tdmNode.getEffectiveRep(), getContext())
                : createSchema(inheritedNode, inheritedStorePath, null, IS_NOT_TOP_LEVEL);
    }

    /**
     * Returns null when there is no declared inheritance or no type is registered yet under the
     * inherited store path; getFieldSchema then builds the node itself.
     */
    protected Schema getFieldSchemaRecursiveInheritance(RuntimeElemNode tdmNode) {
        // we should not create a schema if we have no declared inheritance
        if (tdmNode.getInheritsFrom() == null) {
            return null;
        }

        RuntimeElemNode inheritedNode = tdmNode.getInheritsFrom().getRootElem();
        String inheritedStorePath = AvroStructUtils.getStorePath(inheritedNode);

        ExporterAvroNamedType inheritedType = getTypes().get(inheritedStorePath);
        if (inheritedType == null) {
            return null;
        }

        return getTypeBuilder().type(inheritedType.getFullTypeName());
    }

    /**
     * An ElemNode counts as different when it is flagged so, or when an element further up its
     * inheritance chain is, followed recursively. At the end of the chain, path-sensitive
     * expressions on the last element decide. Every other node type counts as different.
     */
    private boolean isDifferentFromInherited(RuntimeElemNode tdmNode) {
        // nodes other than ElemNode are always considered different
        if (tdmNode instanceof ElemNode) {
            ElemNode elemNode = (ElemNode) tdmNode;
            if (elemNode.isDifferentFromInherited()) {
                return true;
            }

            if (elemNode.getInheritedElem() != null) {
                // we use the inherited node as the inheritance could be recursive
                return isDifferentFromInherited(elemNode.getInheritedElem());
            }
            return RuntimeElemNodeUtils.hasPathSensitiveExpressions(tdmNode);
        }

        return true;
    }

    /**
     * Main schema builder: delegate work to "create[N]Schema" where N is the type: Record, Primitive
     * etc.
     */
    private Schema createSchema(RuntimeElemNode tdmNode, String storePath,
            String overridesPath, boolean isTopLevel) {

        // A dimension is built from its inner node and then wrapped in arrays by wrapAsArray,
        // keeping the same store path and level.
        if (tdmNode.isDimension()) {
            Schema schema = createSchema(tdmNode.getDimensionInnerNode(), storePath,
                    overridesPath, isTopLevel);
            return wrapAsArray(tdmNode, schema);
        }

        Type type = AvroStructUtils.toAvroType(tdmNode);
        return createSchema(type, tdmNode, storePath, overridesPath, isTopLevel);
    }

    /**
     * Delegate to proper schema create based on technical type
     * 
     * @param type
     *            avro technical type
     * @param tdmNode
     *            avdl node being transformed
     * @param storePath
     *            store path
     * @param overridesPath
     *            overrides path
     * @return new schema instance
     */
    protected Schema createSchema(Type type, RuntimeElemNode tdmNode,
            String storePath, String overridesPath, boolean isTopLevel) {
        // RECORD and FIXED get their named type created here before building, while ENUM creates
        // it in createEnumTypeBuilder. Any other type goes to createPrimitiveSchema, which throws
        // for a type it cannot build.
        switch (type) {
        case RECORD:
            return createRecordSchema(tdmNode, createNamedType(tdmNode, storePath), storePath,
                    overridesPath, isTopLevel);
        case ENUM:
            return createEnumSchema(tdmNode, storePath, overridesPath, isTopLevel);
        case MAP:
            return createMapSchema(tdmNode, storePath, overridesPath, isTopLevel);
        case UNION:
            return createChoiceSchema(tdmNode, storePath, overridesPath, isTopLevel);
        case FIXED:
            return createFixedSchema(tdmNode, createNamedType(tdmNode, storePath), storePath,
                    overridesPath, isTopLevel);
        default:
            // all other types are considered as primitive ones here
            return createPrimitiveSchema(tdmNode, type, storePath, overridesPath, isTopLevel);
        }
    }

    /**
     * Create a typed record and decorate with proper namespace and doc value
     */
    private Schema createRecordSchema(RuntimeElemNode tdmNode, ExporterAvroNamedType namedType,
            String storePath, String overridesPath, boolean isTopLevel) {

        // For a top-level record the hpath root is opened before the properties are set, because
        // setRecordProps may record the current hpath for an operand. The root is closed only
        // after all fields are added.
        String recordName = namedType.getTypeName();

        if (isTopLevel) {
            getHPathBuilder().startRoot(tdmNode.getName());
        }

        SchemaBuilder.RecordBuilder<Schema> rb = getTypeBuilder().record(recordName)
                .namespace(namedType.getTypeNamespace())
                .doc(includeDocumentation() ? tdmNode.getDescription() : null);

        setTypeOriginalName(rb, tdmNode, recordName);
        setExternalName(rb, tdmNode);
        setStructureProps(rb, tdmNode, storePath, overridesPath, isTopLevel);
        setRecordProps(rb, recordName, tdmNode, storePath, overridesPath, isTopLevel);

        SchemaBuilder.FieldAssembler<Schema> fa = rb.fields();
        fa = addRecordFields(tdmNode, recordName, fa, new ArrayList<>());

        if (isTopLevel) {
            getHPathBuilder().endRoot();
        }

        return fa.endRecord();
    }

    /**
     * Generate a union, wrapped in a record when required. A union without alternatives is
     * generated as a null schema.
     */
    private Schema createChoiceSchema(final RuntimeElemNode tdmNode, String storePath,
            String overridesPath, boolean isTopLevel) {

        // The union is built through a supplier so that, when it is wrapped, the wrapper's name is
        // registered and its properties set before the alternatives are built. An inherited choice
        // is wrapped using the inherited structure's root and store path, while the alternatives
        // still come from this node.
        Supplier<Schema> supplier = new Supplier<Schema>() {
            @Override
            public Schema get() { // $codepro.audit.disable methodChainLength
                return createUnionSchema(tdmNode, isTopLevel);
            }
        };

        if (mustWrapChoiceSchema(tdmNode)) {
            if (tdmNode.hasInheritsFrom()) {
                // inherited choices are wrapped using the inherited structure root
                StructNode si = tdmNode.getInheritsFrom();
                return wrapUnionAsRecord(si.getRootElem(), supplier, AvroStructUtils.getStorePath(si),
                        overridesPath, isTopLevel);
            } else {
                return wrapUnionAsRecord(tdmNode, supplier, storePath, overridesPath, isTopLevel);
            }
        }
        return supplier.get();
    }

    /**
     * Always true here, so every choice is wrapped in a record; subclasses can override it to emit
     * bare unions.
     */
    protected boolean mustWrapChoiceSchema(RuntimeElemNode tdmNode) {
        return true;
    }

    /**
     * Otherwise create a union
     */
    private Schema createUnionSchema(RuntimeElemNode tdmNode, boolean isTopLevel) {
        // Each alternative is built inside its own hpath step, indexed by its position.
        // altNodesBySchemaName collects the full names already added so that duplicates can be
        // wrapped. A choice with no children gives a plain null schema.
        if (isTopLevel) {
            getHPathBuilder().startRoot(tdmNode.getName());
        }

        SchemaBuilder.BaseTypeBuilder<SchemaBuilder.UnionAccumulator<Schema>> ub = getUnionBuilder();
        SchemaBuilder.UnionAccumulator<Schema> acc = null;
        List<Schema> altSchemas = new ArrayList<>();
        Map<String, RuntimeElemNode> altNodesBySchemaName = new HashMap<>();

        for (int i = 0; i < tdmNode.getReadOnlyChildCount(); i++) {
            RuntimeElemNode tdmAltNode = (RuntimeElemNode) tdmNode.getReadOnlyChildAt(i);
            getHPathBuilder().startAlternative(i);
            acc = addAltSchema(tdmAltNode, acc, altNodesBySchemaName);
            getHPathBuilder().endAlternative();
        }

        Schema resultSchema = null;
        if (acc == null) {
            resultSchema = Schema.create(Type.NULL);
        } else {
            resultSchema = acc.endUnion();
        }

        if (isTopLevel)
        {
            getHPathBuilder().endRoot();
        }

        return resultSchema;
    }

    /**
     * Builds the alternative's schema first, then appends it, and records its full name last. A
     * later alternative with the same full name is therefore seen as a duplicate.
     */
    protected SchemaBuilder.UnionAccumulator<Schema> addAltSchema(RuntimeElemNode tdmAltNode,
            SchemaBuilder.UnionAccumulator<Schema> acc, Map<String, RuntimeElemNode> altSchemas) { // $codepro.audit.disable
                                                                                                   // overloadedException
        Schema altSchema = getAlternativeSchema(tdmAltNode, altSchemas);

        // Prepare union
        if (acc == null) {
            SchemaBuilder.BaseTypeBuilder<SchemaBuilder.UnionAccumulator<Schema>> ub = getUnionBuilder();
            acc = ub.type(altSchema);
        } else {
            acc = acc.and().type(altSchema);
        }

        // To check if union is valid(no duplicate)
        altSchemas.put(altSchema.getFullName(), tdmAltNode);
        return acc;
    }

    /**
     * Create a record whose single field holds the union of alternatives.
     */
    private Schema wrapUnionAsRecord(final RuntimeElemNode tdmNode, Supplier<Schema> unionSchemaSupplier, String storePath,
            String overridesPath, boolean isTopLevel) {
        // The wrapper is named from a fixed prefix and the next suffix, and is registered as a
        // named type under the given store path. Its single field, named type, holds the union
        // with no default.
        String recordName = new StringBuilder("__TypeWrapper_")
                .append(_context.nextRecordWrapperSuffix()).toString(); // $codepro.audit.disable
                                                                        // methodChainLength

        createNamedType(recordName, storePath);

        SchemaBuilder.RecordBuilder<Schema> rb = getTypeBuilder().record(recordName)
                .doc(includeDocumentation() ? tdmNode.getDescription() : null);

        setTypeOriginalName(rb, tdmNode, recordName);
        setExternalName(rb, tdmNode);
        setStructureProps(rb, tdmNode, storePath, overridesPath, isTopLevel);
        setRecordProps(rb, recordName, tdmNode, storePath, overridesPath, isTopLevel);

        return rb.fields().name("type").type(unionSchemaSupplier.get()).noDefault().endRecord(); // $codepro.audit.disable
                                                                                                 // methodChainLength
    }

    /**
     * For each alternative check the schema as being a primitive or a sub structure.
     */
    protected Schema getAlternativeSchema(RuntimeElemNode tdmAltNode, Map<String, RuntimeElemNode> altSchemas) {
        // Array alternatives are wrapped as arrays first. The result is then put in a record when
        // it is a union or repeats a full name already in the union, since Avro forbids both. Two
        // string alternatives both have the full name string, so the second becomes a wrapper
        // record. Visibility, original name and description go on the final schema.
        validateIfNecessary(tdmAltNode);
        Schema altSchema = getFieldSchema(tdmAltNode);

        if (tdmAltNode.isArray()) {
            altSchema = wrapAsArray(tdmAltNode, altSchema);
        }

        if (mustWrapAlternativeSchema(tdmAltNode, altSchemas, altSchema)) {
            altSchema = wrapAlternativeAsRecord(tdmAltNode, altSchemas, altSchema);
        }

        altSchema = setSchemaVisibility(tdmAltNode, altSchema);
        altSchema = setSchemaOriginalName(tdmAltNode, altSchema);
        altSchema = setSchemaOriginalDescription(tdmAltNode, altSchema);

        return altSchema;
    }

    private boolean mustWrapAlternativeSchema(RuntimeElemNode tdmAltNode, Map<String, RuntimeElemNode> altSchemas, Schema altSchema) { // $codepro.audit.disable
                                                                                                                                        // overloadedException
        if (altSchema.getType() == Type.UNION) {
            return true;
        }

        RuntimeElemNode otherNode = altSchemas.get(altSchema.getFullName());
        if (otherNode != null) {
            return true;
        }
        return false;
    }

    /**
     * This creates a record used as alternative from schema that cannot be used directly
     */
    private Schema wrapAlternativeAsRecord(RuntimeElemNode tdmAltNode, @SuppressWarnings("unused") Map<String, RuntimeElemNode> altSchemas, // $codepro.audit.disable
                                                                                                                                             // overloadedException
            Schema altSchema) {
        // Unlike wrapUnionAsRecord, this wrapper gets no named-type registration and no store-path
        // or record properties; it only holds the alternative in a field named type.
        String recordName = new StringBuilder("__TypeWrapper_")
                .append(_context.nextRecordWrapperSuffix()).toString(); // $codepro.audit.disable
                                                                        // methodChainLength

        SchemaBuilder.RecordBuilder<Schema> rb = getTypeBuilder().record(recordName)
                .doc(includeDocumentation() ? tdmAltNode.getDescription() : null);

        return rb.fields().name("type").type(altSchema).noDefault().endRecord(); // $codepro.audit.disable
                                                                                 // methodChainLength
    }

    /**
     * Create an enum decorated with symbol documentation via '|' separated values
     */
    protected Schema createEnumSchema(RuntimeElemNode tdmNode, String storePath,
            String overridesPath, boolean isTopLevel) {

        // Symbols are read from the node and converted to Avro symbol names. When the converted
        // list, joined with bars, differs from the original one, the original names are stored in
        // a custom property. Conversion can also merge two symbols into one, because the set keeps
        // only the first of them, and the joined comparison catches that too. Per-symbol labels
        // and notes are stored as bar-joined lists.
        SchemaBuilder.EnumBuilder<Schema> bldr = createEnumTypeBuilder(tdmNode, storePath,
                overridesPath, isTopLevel);
        setStructureProps(bldr, tdmNode, storePath, overridesPath, isTopLevel);
        setEnumProps(bldr, tdmNode, storePath, overridesPath, isTopLevel);

        // set original symbols
        Set<String> symbols = getEnumSymbols(tdmNode);
        Set<String> avroSymbols = toAvroEnumSymbols(symbols);
        String concatSymbols = concatEnumProp(symbols);
        // concatSymbols is null for an empty or all-blank symbol set, and then nothing is stored.
        if (concatSymbols != null && !concatSymbols.equals(concatEnumProp(avroSymbols))) {
            // symbols have been changed in order to fit avro rules, therefore specify custom symbols prop
            AvroSchemaUtils.addProp(bldr, "talend.enum.symbols", concatSymbols);
        }

        addSymbolsCustomProp(bldr, tdmNode, "talend.enum.labels", n -> getLabel(n));
        addSymbolsCustomProp(bldr, tdmNode, "talend.enum.note.purposes", n -> getPurpose(n));
        addSymbolsCustomProp(bldr, tdmNode, "talend.enum.note.comments", n -> getComment(n));
        addSymbolsCustomProp(bldr, tdmNode, "talend.enum.note.semantics", n -> getSemantic(n));
        addSymbolsCustomProp(bldr, tdmNode, "talend.enum.note.users", n -> getUserNote(n));
        addSymbolsCustomProp(bldr, tdmNode, "talend.enum.note.examples", n -> getExample(n));

        // The builder ends with the converted symbols, in their original order.
        return bldr.symbols(avroSymbols.toArray(new String[avroSymbols.size()]));
    }

    /**
     * The enum's base Avro type drives its primitive properties, and the source data type drives
     * its data type label.
     */
    protected SchemaBuilder.EnumBuilder<Schema> createEnumTypeBuilder(RuntimeElemNode tdmNode,
            String storePath, String overridesPath, boolean isTopLevel) {

        Type type = AvroStructUtils.toAvroPrimitiveType(tdmNode);

        ExporterAvroNamedType namedType = createNamedType(tdmNode, storePath);
        String enumName = namedType.getTypeName();

        SchemaBuilder.EnumBuilder<Schema> eb = getTypeBuilder().enumeration(enumName)
                .namespace(namedType.getTypeNamespace())
                .doc(includeDocumentation() ? tdmNode.getDescription() : null);

        setPrimitiveProps(eb, tdmNode, type, isTopLevel);
        setOriginalDataTypeEnum(eb, tdmNode.getDataType());
        setTypeOriginalName(eb, tdmNode, enumName);
        setExternalName(eb, tdmNode);

        return eb;
    }

    /**
     * Variant for enums that also writes the store and overrides paths and, on top-level enums,
     * the default representation.
     */
    protected <B extends SchemaBuilder.PropBuilder<B>> void setEnumProps(final SchemaBuilder.PropBuilder<B> pb,
            RuntimeElemNode tdmNode, String storePath, String overridesPath, boolean isTopLevel) {

        setCustomProp(pb, "talend.store.path", storePath);
        setCustomProp(pb, "talend.overrides.path", overridesPath);
        setEnumProps(pb, tdmNode);

        if (isTopLevel && getDefaultRep() != null) {
            setCustomProp(pb, "talend.default.rep", getDefaultRep().toString());
        }
    }

    /**
     * Walks the children in order, skipping those without a name as getEnumSymbols does, and
     * stores the bar-joined values. A null value becomes an empty segment, and nothing is stored
     * when every value is empty.
     */
    @SuppressWarnings("unchecked")
    private void addSymbolsCustomProp(SchemaBuilder.PropBuilder eb, RuntimeElemNode enumNode, String propName,
            Function<RuntimeElemNode, String> f) { // $codepro.audit.disable
                                                   // overloadedException
        int count = enumNode.getReadOnlyChildCount();
        List<String> l = new ArrayList<>(count);

        for (int i = 0; i < count; i++) {
            BaseNode valueNode = enumNode.getReadOnlyChildAt(i);
            if (valueNode.getName() != null) {
                l.add(f.apply((RuntimeElemNode) valueNode));
            }
        }

        String s = concatEnumProp(l);
        if (s != null) {
            AvroSchemaUtils.addProp(eb, propName, s);
        }
    }

    /**
     * Joins the values with bars and returns null when nothing but bars remains. A, null, C gives
     * A||C. Two nulls give a single bar, which is empty once bars are removed, so the result is
     * null. An empty list also gives null.
     */
    private String concatEnumProp(Collection<String> l) {
        StringBuilder sb = null;
        for (String s : l) {
            if (sb == null) {
                sb = new StringBuilder();
            } else {
                sb.append("|"); //$NON-NLS-1$
            }
            sb.append(s == null ? "" : s); //$NON-NLS-1$
        }
        String s = sb == null ? "" : sb.toString(); //$NON-NLS-1$
        if (s.replace("|", "").isEmpty()) { //$NON-NLS-1$ //$NON-NLS-2$
            // list of "|" or null or "" return null
            return null;
        }
        return s;
    }

    /**
     * Order is kept and duplicate names are dropped. A MapElemNode with no children takes its code
     * values instead, each cast to String.
     */
    protected Set<String> getEnumSymbols(RuntimeElemNode tdmNode) {
        Set<String> symbols = new LinkedHashSet<>();
        int innerLen = tdmNode.getReadOnlyChildCount();
        for (int i = 0; i < innerLen; i++) {
            RuntimeElemNode valueNode = (RuntimeElemNode) tdmNode.getReadOnlyChildAt(i);
            if (valueNode.getName() != null) {
                symbols.add(valueNode.getName());
            }
        }

        if (tdmNode instanceof MapElemNode && innerLen == 0) {
            // map node without children: use its code values
            for (Object str : tdmNode.getCodeValues()) {
                symbols.add((String) str);
            }
            return symbols;
        }
        return symbols;
    }

    /**
     * A LinkedHashSet keeps the order, so two symbols converting to the same name leave a single
     * entry.
     */
    protected Set<String> toAvroEnumSymbols(Set<String> symbols) {
        final Set<String> avroSymbols = new LinkedHashSet<>();
        symbols.forEach(s -> avroSymbols.add(AvroUtils.toSymbolName(s)));
        return avroSymbols;
    }

    /**
     * A map is expected as an "entry" child holding a "value" child.
     */
    private Schema createMapSchema(RuntimeElemNode tdmNode, String storePath,
            String overridesPath, boolean isTopLevel) {
        // Expects an entry child holding a value child; if either is missing the export fails. The
        // value schema is wrapped as array and optional just like a field. The map itself carries
        // its original name, external name and structure properties.
        RuntimeElemNode valueNode = findMapValue(tdmNode);

        if (valueNode == null) {
            throw new ExporterAvroException(tdmNode,
                    Messages.getInvalidMapGroupElementError(tdmNode));
        }

        SchemaBuilder.MapBuilder<Schema> mb = getTypeBuilder().map();
        Schema valueSchema = getFieldSchema(valueNode);

        if (valueNode.isArray()) {
            valueSchema = wrapAsArray(valueNode, valueSchema);
        }
        if (valueNode.isOptional(IS_TOP_LEVEL)) {
            valueSchema = wrapAsOptional(valueNode, valueSchema);
        }
        setTypeOriginalName(mb, tdmNode, Schema.Type.MAP.name());
        setExternalName(mb, tdmNode);
        setStructureProps(mb, tdmNode, storePath, overridesPath, isTopLevel);
        return mb.values(valueSchema);
    }

    /**
     * Returns null when either the entry or its value child is absent; the entry is validated
     * before its value is looked up.
     */
    private RuntimeElemNode findMapValue(RuntimeElemNode tdmNode) {
        RuntimeElemNode entry = (RuntimeElemNode) tdmNode.findChildByName(StructFactory.MAP_ENTRY_NODE_NAME);
        if (entry != null) {
            validateIfNecessary(entry);
            return (RuntimeElemNode) entry.findChildByName(StructFactory.MAP_VALUE_NODE_NAME);
        }
        return null;
    }

    /**
     * Select right primitive builder and delegate to createPrimitiveSchema This is done because
     * there is no API allowing to set eg. BooleanBuilder to bldr.
     */
    protected Schema createPrimitiveSchema(RuntimeElemNode tdmNode, Type type, // $codepro.audit.disable
                                                                               // overloadedException
            String storePath, String overridesPath, boolean isTopLevel) {

        // Primitive schemas are built in two steps because each Avro primitive builder has its own
        // type. The builder is made and decorated first, then ended in createPrimitiveSchema.
        SchemaBuilder.PropBuilder bldr = createPrimitiveBuilder(tdmNode, type, isTopLevel);
        setStructureProps(bldr, tdmNode, storePath, overridesPath, isTopLevel);
        return createPrimitiveSchema(tdmNode, bldr);
    }

    /**
     * A node with a Java class in its Avro props always becomes a string with the java-class and
     * avro.java.string properties, whatever its Avro type. Logical types apply only to string,
     * bytes, int and long, while float, double and boolean get primitive properties alone. Any
     * other type throws.
     */
    @SuppressWarnings("unchecked")
    protected SchemaBuilder.PropBuilder createPrimitiveBuilder(RuntimeElemNode tdmNode,
            Type type, boolean isTopLevel) {

        if (StringUtils.isNotBlank(tdmNode.getAvroProps().getAvroJavaClass())) {
            SchemaBuilder.StringBldr<Schema> sb = getTypeBuilder().stringBuilder();
            setPrimitiveProps(sb, tdmNode, Type.STRING, isTopLevel);
            AvroSchemaUtils.addProp(sb, "java-class",
                    tdmNode.getAvroProps().getAvroJavaClass());
            AvroSchemaUtils.addProp(sb, "avro.java.string", String.class.getSimpleName());
            return sb;
        }
        switch (type) {
        case STRING:
            SchemaBuilder.StringBldr<Schema> stringBldr = getTypeBuilder().stringBuilder();
            setPrimitiveProps(stringBldr, tdmNode, type, isTopLevel);
            setLogicalTypes(stringBldr, tdmNode);
            return stringBldr;
        case BYTES:
            SchemaBuilder.BytesBuilder<Schema> bytesBldr = getTypeBuilder().bytesBuilder();
            setPrimitiveProps(bytesBldr, tdmNode, type, isTopLevel);
            setLogicalTypes(bytesBldr, tdmNode);
            return bytesBldr;
        case INT:
            SchemaBuilder.IntBuilder<Schema> intBldr = getTypeBuilder().intBuilder();
            setPrimitiveProps(intBldr, tdmNode, type, isTopLevel);
            setLogicalTypes(intBldr, tdmNode);
            return intBldr;
        case LONG:
            SchemaBuilder.LongBuilder<Schema> longBldr = getTypeBuilder().longBuilder();
            setPrimitiveProps(longBldr, tdmNode, type, isTopLevel);
            setLogicalTypes(longBldr, tdmNode);
            return longBldr;
        case FLOAT:
            SchemaBuilder.FloatBuilder<Schema> floatBldr = getTypeBuilder().floatBuilder();
            setPrimitiveProps(floatBldr, tdmNode, type, isTopLevel);
            return floatBldr;
        case DOUBLE:
            SchemaBuilder.DoubleBuilder<Schema> doubleBldr = getTypeBuilder().doubleBuilder();
            setPrimitiveProps(doubleBldr, tdmNode, type, isTopLevel);
            return doubleBldr;
        case BOOLEAN:
            SchemaBuilder.BooleanBuilder<Schema> booleanBldr = getTypeBuilder().booleanBuilder();
            setPrimitiveProps(booleanBldr, tdmNode, type, isTopLevel);
            return booleanBldr;
        default:
            throw new IllegalArgumentException(
                    new StringBuilder("Type ").append(type).append(" is not a primitive") //$NON-NLS-1$ //$NON-NLS-2$
                            .toString());
        }
    }

    /**
     * Ends whichever primitive builder was passed, and throws for an unknown one. Decimal schemas
     * then get precision and scale.
     */
    protected Schema createPrimitiveSchema(RuntimeElemNode tdmNode, SchemaBuilder.PropBuilder bldr) {
        Schema schema = null;
        if (bldr instanceof SchemaBuilder.StringBldr) {
            schema = ((SchemaBuilder.StringBldr<Schema>) bldr).endString();
        } else if (bldr instanceof SchemaBuilder.BytesBuilder) {
            schema = ((SchemaBuilder.BytesBuilder<Schema>) bldr).endBytes();
        } else if (bldr instanceof SchemaBuilder.IntBuilder) {
            schema = ((SchemaBuilder.IntBuilder<Schema>) bldr).endInt();
        } else if (bldr instanceof SchemaBuilder.LongBuilder) {
            schema = ((SchemaBuilder.LongBuilder<Schema>) bldr).endLong();
        } else if (bldr instanceof SchemaBuilder.FloatBuilder) {
            schema = ((SchemaBuilder.FloatBuilder<Schema>) bldr).endFloat();
        } else if (bldr instanceof SchemaBuilder.DoubleBuilder) {
            schema = ((SchemaBuilder.DoubleBuilder<Schema>) bldr).endDouble();
        } else if (bldr instanceof SchemaBuilder.BooleanBuilder) {
            schema = ((SchemaBuilder.BooleanBuilder<Schema>) bldr).endBoolean();
        }

        if (schema == null) {
            throw new IllegalArgumentException(
                    new StringBuilder("Type ").append(bldr).append(" is not a primitive") //$NON-NLS-1$ //$NON-NLS-2$
                            .toString());
        }

        if (AvroSchemaUtils.isDecimal(schema)) {
            return setDecimalProps(schema, tdmNode);
        }

        return schema;
    }

    /**
     * The description if present, else the converted symbol name.
     */
    protected static String getLabel(RuntimeElemNode valueNode) {
        return valueNode.getDescription() == null ? AvroUtils.toSymbolName(valueNode.getName())
                : valueNode.getDescription();
    }

    /**
     * The note getters read from ElemNode only; see getElemNodeProp.
     */
    protected static String getPurpose(RuntimeElemNode valueNode) {
        return getElemNodeProp(valueNode, new PropGetter() {
            @Override
            public String getPropValue(ElemNode node) {
                return node.getPurpose();
            }
        });
    }

    protected static String getComment(RuntimeElemNode valueNode) {
        return getElemNodeProp(valueNode, new PropGetter() {
            @Override
            public String getPropValue(ElemNode node) {
                return node.getComments();
            }
        });
    }

    protected static String getSemantic(RuntimeElemNode valueNode) {
        return getElemNodeProp(valueNode, new PropGetter() {
            @Override
            public String getPropValue(ElemNode node) {
                return node.getSemantics();
            }
        });
    }

    protected static String getUserNote(RuntimeElemNode valueNode) {
        return getElemNodeProp(valueNode, new PropGetter() {
            @Override
            public String getPropValue(ElemNode node) {
                return node.getUserNotes();
            }
        });
    }

    protected static String getExample(RuntimeElemNode valueNode) {
        return getElemNodeProp(valueNode, new PropGetter() {
            @Override
            public String getPropValue(ElemNode node) {
                return node.getExampleValue();
            }
        });
    }

    /**
     * Values from nodes that are not ElemNode give an empty string; other values are trimmed.
     */
    protected static String getElemNodeProp(RuntimeElemNode node, PropGetter getter) {
        if (node instanceof ElemNode) {
            return StringUtils.trimToEmpty(getter.getPropValue((ElemNode) node));
        }
        return ""; //$NON-NLS-1$
    }

    /**
     * Built like a record: named type, namespace, original and external names, structure and fixed
     * properties, and logical type. Duration nodes get size 12 and all others their max size. A
     * decimal fixed also gets precision and scale.
     */
    private Schema createFixedSchema(RuntimeElemNode tdmNode, ExporterAvroNamedType namedType, String storePath,
            String overridesPath, boolean isTopLevel) {

        String fixedName = namedType.getTypeName();
        SchemaBuilder.FixedBuilder<Schema> fb = getTypeBuilder().fixed(fixedName)
                .namespace(namedType.getTypeNamespace())
                .doc(includeDocumentation() ? tdmNode.getDescription() : null);

        setTypeOriginalName(fb, tdmNode, fixedName);
        setExternalName(fb, tdmNode);
        setStructureProps(fb, tdmNode, storePath, overridesPath, isTopLevel);
        setFixedProps(fb, tdmNode);
        setLogicalTypes(fb, tdmNode);

        Schema schema = fb.size(tdmNode.isDuration() ? 12 : tdmNode.getMaxSize());

        if (AvroSchemaUtils.isDecimal(schema)) {
            return setDecimalProps(schema, tdmNode);
        }
        return schema;
    }

    /**
     * Sets the logicalType property from the node's data type code. Codes 30, 31 and 32 give
     * timestamp-millis, date and time-millis. Code 23 gives duration only for ISO durations, and
     * 22 gives decimal only for the Avro fixed or bytes decimal formats. Other codes leave no
     * logical type.
     */
    protected <B extends SchemaBuilder.PropBuilder<B>> void setLogicalTypes(final SchemaBuilder.PropBuilder<B> pb,
            RuntimeElemNode tdmNode) {

        switch (tdmNode.getDataType()) {
        case 30: {
            AvroSchemaUtils.addProp(pb, "logicalType", "timestamp-millis");
            break;
        }
        case 31: {
            AvroSchemaUtils.addProp(pb, "logicalType", "date");
            break;
        }
        case 32: {
            AvroSchemaUtils.addProp(pb, "logicalType", "time-millis");
            break;
        }
        case 23:
            if (tdmNode.isIsoDuration()) {
                AvroSchemaUtils.addProp(pb, "logicalType", "duration");
            }
            break;
        case 22: {
            if (tdmNode.getDataFormat() == ElemNode.DF_DEC_AVRO_FIXED || tdmNode.getDataFormat() == ElemNode.DF_DEC_AVRO_BYTES) {
                AvroSchemaUtils.addProp(pb, "logicalType", "decimal");
            }
            break;
        }
        default:
            break;
        }
    }

    /**
     * Precision is the node's min size when positive, else 18, and scale is its decimal positions.
     * Schemas with a decimal logical type get the logical-type precision and scale, and others get
     * the custom ones. For example, min size 0 and 2 positions give precision 18 and scale 2.
     */
    protected Schema setDecimalProps(Schema schema, RuntimeElemNode tdmNode) {
        if (AvroSchemaUtils.isLogicalTypeDecimal(schema)) {
            AvroSchemaUtils.setLogicalTypeDecimalPrecision(schema,
                    tdmNode.getMinSize() > 0 ? tdmNode.getMinSize() : DEFAULT_DECIMAL_PRECISION);
            AvroSchemaUtils.setLogicalTypeDecimalScale(schema, tdmNode.getDecimalPositions());
            return schema;
        }

        AvroSchemaUtils.setCustomDecimalPrecision(schema,
                tdmNode.getMinSize() > 0 ? tdmNode.getMinSize() : DEFAULT_DECIMAL_PRECISION);
        AvroSchemaUtils.setCustomDecimalScale(schema, tdmNode.getDecimalPositions());
        return schema;
    }

    /**
     * Max 10 with min 2 writes both, and max 10 with min -1 writes only max. Max -1 with min 3
     * writes only min. Max -1 with min 0 or -1 writes nothing.
     */
    protected <B extends SchemaBuilder.PropBuilder<B>> void setSizeProps(final SchemaBuilder.PropBuilder<B> pb,
            int minSize, int maxSize) {
        if (maxSize != -1) {
            AvroSchemaUtils.addProp(pb, "talend.max.len", Integer.toString(maxSize));
            if (minSize != -1) {
                AvroSchemaUtils.addProp(pb, "talend.min.len", Integer.toString(minSize));
            }
        } else if (minSize > 0) {
            AvroSchemaUtils.addProp(pb, "talend.min.len", Integer.toString(minSize));
        }
    }

    /**
     * Writes a data type label for the listed codes only; other codes add nothing.
     */
    private <B extends SchemaBuilder.PropBuilder<B>> void setOriginalDataType(final SchemaBuilder.PropBuilder<B> pb, int dataType) {

        switch (dataType) {
        case 5: {
            AvroSchemaUtils.addProp(pb, "talend.data.type", "character");
            break;
        }
        case 10: {
            AvroSchemaUtils.addProp(pb, "talend.data.type", "byte");
            break;
        }
        case 14: {
            AvroSchemaUtils.addProp(pb, "talend.data.type", "ubyte");
            break;
        }
        case 11: {
            AvroSchemaUtils.addProp(pb, "talend.data.type", "short");
            break;
        }
        case 15: {
            AvroSchemaUtils.addProp(pb, "talend.data.type", "ushort");
            break;
        }
        case 16: {
            AvroSchemaUtils.addProp(pb, "talend.data.type", "uint");
            break;
        }
        case 22: {
            AvroSchemaUtils.addProp(pb, "talend.data.type", "decimal");
            break;
        }
        case 23: {
            AvroSchemaUtils.addProp(pb, "talend.data.type", "duration");
            break;
        }
        default:
            break;
        }
    }

    /**
     * Same labelling for enums, covering a separate set of codes.
     */
    private <B extends SchemaBuilder.PropBuilder<B>> void setOriginalDataTypeEnum(final SchemaBuilder.PropBuilder<B> pb,
            int dataType) {
        switch (dataType) {
        case 1: {
            AvroSchemaUtils.addProp(pb, "talend.data.type", "boolean");
            break;
        }
        case 12: {
            AvroSchemaUtils.addProp(pb, "talend.data.type", "int");
            break;
        }
        case 13: {
            AvroSchemaUtils.addProp(pb, "talend.data.type", "long");
            break;
        }
        case 20: {
            AvroSchemaUtils.addProp(pb, "talend.data.type", "float");
            break;
        }
        case 21: {
            AvroSchemaUtils.addProp(pb, "talend.data.type", "double");
            break;
        }
        default:
            break;
        }
    }

    /**
     * The two datetime formats are named directly. Other formats are looked up in
     * DF_TO_AVRO_SCHEMA and written only when found.
     */
    private <B extends SchemaBuilder.PropBuilder<B>> void setOriginalDataFormat(final SchemaBuilder.PropBuilder<B> pb, int dataFormat) {
        switch (dataFormat) {
        case ElemNode.DF_DATETIME_TIMESTAMP: {
            AvroSchemaUtils.addProp(pb, "talend.data.format", "timestamp");
            break;
        }
        case ElemNode.DF_DATETIME_CALENDAR: {
            AvroSchemaUtils.addProp(pb, "talend.data.format", "calendar");
            break;
        }
        default: {
            String df = CommonDataFormats.DF_TO_AVRO_SCHEMA.get(dataFormat);
            if (df != null) {
                AvroSchemaUtils.addProp(pb, "talend.data.format", df);
            }
            break;
        }
        }

    }

    /**
     * Adds the attributes marker on top of the note, row and expression properties; the name,
     * paths and level are not used here.
     */
    protected <B extends SchemaBuilder.PropBuilder<B>> void setRecordProps(final SchemaBuilder.PropBuilder<B> pb, // $codepro.audit.disable
                                                                                                                  // overloadedException
            String name, RuntimeElemNode tdmNode, String storePath, String overridesPath, boolean isTopLevel) {
        setRecordProps(pb, tdmNode); // $codepro.audit.disable variableDeclaredInLoop

        if (ElemNode.isAttributes(tdmNode)) {
            setCustomProp(pb, "talend.xml.attributes", Boolean.TRUE.toString());
        }
    }

    /**
     * Both paths go through setCustomProp, so a null or empty overrides path writes nothing. The
     * default representation is written only on a top-level type and only when it is known.
     */
    protected <B extends SchemaBuilder.PropBuilder<B>> void setStructureProps(final SchemaBuilder.PropBuilder<B> pb,
            RuntimeElemNode tdmNode, String storePath, String overridesPath, boolean isTopLevel) {

        setCustomProp(pb, "talend.store.path", storePath);
        setCustomProp(pb, "talend.overrides.path", overridesPath);

        // for default rep store attribute only on top of structure
        if (isTopLevel && _defaultRep != null) {
            setRepresentationCustomProps(pb, tdmNode);
        }
    }

    /**
     * Subclasses can add representation-specific properties; here only the default representation
     * name is written.
     */
    protected <B extends SchemaBuilder.PropBuilder<B>> void setRepresentationCustomProps(// $codepro.audit.disable
                                                                                          // overloadedException
            final SchemaBuilder.PropBuilder<B> pb, RuntimeElemNode tdmNode) {
        setCustomProp(pb, "talend.default.rep", _defaultRep.toString());
    }

    /**
     * Only ElemNode carries notes, and each note is written only when non-empty.
     */
    private <B extends SchemaBuilder.PropBuilder<B>> void setNotesCustomProps(final SchemaBuilder.PropBuilder<B> pb,
            RuntimeElemNode tdmNode) {
        if (tdmNode instanceof ElemNode) {
            ElemNode elemNode = (ElemNode) tdmNode;
            setCustomProp(pb, "talend.note.purpose", elemNode.getPurpose());
            setCustomProp(pb, "talend.note.comment", elemNode.getComments());
            setCustomProp(pb, "talend.note.semantic", elemNode.getSemantics());
            setCustomProp(pb, "talend.note.user", elemNode.getUserNotes());
            setCustomProp(pb, "talend.note.example", elemNode.getExampleValue());
        }
    }

    /**
     * For an Avro target, an explicit Avro name on the node wins over the original name; otherwise
     * the original name is used. Either is written only when it differs from the name the type
     * actually got. For example, an Avro name Order on a type named Order_1 writes Order.
     */
    protected <B extends SchemaBuilder.PropBuilder<B>> void setTypeOriginalName(final SchemaBuilder.PropBuilder<B> pb, // $codepro.audit.disable
                                                                                                                         // overloadedException
            RuntimeElemNode tdmNode, String proposedName) {
        String originalName = getOriginalName(tdmNode);

        if (isAvroTarget()) {
            if (tdmNode.getAvroProps().getAvroName() == null) {
                if (!StringUtils.equals(originalName, proposedName)) {
                    setOriginalName(pb, originalName, tdmNode);
                }
            } else if (!StringUtils.equals(tdmNode.getAvroProps().getAvroName(), proposedName)) {
                setOriginalName(pb, tdmNode.getAvroProps().getAvroName(), tdmNode);
            }
        } else {
            if (!StringUtils.equals(originalName, proposedName)) {
                setOriginalName(pb, originalName, tdmNode);
            }
        }
    }

    /**
     * Fields always compare against the node's original name, whatever the target.
     */
    protected <B extends SchemaBuilder.PropBuilder<B>> void setFieldOriginalName(final SchemaBuilder.PropBuilder<B> pb, // $codepro.audit.disable
                                                                                                                          // overloadedException
            RuntimeElemNode tdmNode, String proposedName) {
        String originalName = getOriginalName(tdmNode);

        if (!StringUtils.equals(originalName, proposedName)) {
            setOriginalName(pb, originalName, tdmNode);
        }
    }

    protected <B extends SchemaBuilder.PropBuilder<B>> void setExternalName(final SchemaBuilder.PropBuilder<B> pb, // $codepro.audit.disable
                                                                                                                     // overloadedException
            RuntimeElemNode tdmNode) {
        String externalName = getExternalName(tdmNode);
        if (externalName != null) {
            setExternalName(pb, externalName, tdmNode);
        }
    }

    /**
     * Sets properties on an already built schema, as used for union alternatives once their
     * builders are gone.
     */
    private Schema setSchemaOriginalName(RuntimeElemNode tdmNode, Schema schema) {
        String originalName = getOriginalName(tdmNode);
        if (!StringUtils.equals(originalName, schema.getName())) {
            AvroSchemaUtils.setOriginalName(schema, originalName);
        }
        return schema;
    }

    private Schema setSchemaOriginalDescription(RuntimeElemNode tdmNode, Schema schema) {
        String originalDescription = tdmNode.getDescription();
        if (!StringUtils.isEmpty(originalDescription)) {
            AvroSchemaUtils.setOriginalDescription(schema, originalDescription);
        }
        return schema;
    }

    /**
     * Marks the built schema itself as invisible, since an alternative has no field to carry the
     * flag.
     */
    private Schema setSchemaVisibility(RuntimeElemNode tdmNode, Schema proposedSchema) {
        if (!tdmNode.isVisible()) {
            AvroSchemaUtils.setObjectCustomProp(proposedSchema, "talend.field.invisible", TRUE);
        }
        return proposedSchema;
    }

    public <B extends SchemaBuilder.PropBuilder<B>> void setCustomProp(final SchemaBuilder.PropBuilder<B> pb, String propName, String value) {
        setCustomProp(pb, propName, value, false);
    }

    /**
     * Null values are always skipped, and empty strings are skipped unless allowEmpty is true.
     */
    public <B extends SchemaBuilder.PropBuilder<B>> void setCustomProp(final SchemaBuilder.PropBuilder<B> pb, String propName, String value, boolean allowEmpty) {
        if (value != null && (allowEmpty || !value.isEmpty())) {
            AvroSchemaUtils.addProp(pb, propName, value);
        }
    }

    /**
     * The original name is qNameToLocalName applied to the node's name.
     */
    public String getOriginalName(RuntimeElemNode tdmNode) {
        return XmlUtils.qNameToLocalName(tdmNode.getName());
    }

    public String getExternalName(RuntimeElemNode tdmNode) {
        return tdmNode.getExternalName();
    }

    /**
     * Get representation associated to the runtime rep type.
     * 
     * @param rep
     *            representation runtime
     * @return representation
     */
    public static Representation getRepresentation(RepRuntime rep) {
        // A null runtime gives null. EDI runtimes give EDIFACT for the EDIFACT type and X12 for
        // any other. Any type number not listed defaults to AVRO.
        if (rep == null) {
            return null;
        }

        RepTypeNode repTypeNode = rep.getRepType();

        switch (repTypeNode.getTypeNumber()) {
        case NodeTypeNumbers.REP_COBOL:
            return Representation.COBOL;
        case NodeTypeNumbers.REP_EDI: // X12 | EDIFACT
            int ediType = ((EdiRepRuntimeImpl) rep).getEdiType();
            switch (ediType) {
            case EdiRepNode.EDI_EDIFACT:
                return Representation.EDIFACT;
            default:
                return Representation.X12;
            }
        case NodeTypeNumbers.REP_JAVA:
            return Representation.JAVA;
        case NodeTypeNumbers.REP_XML:
            return Representation.XML;
        case NodeTypeNumbers.REP_DELIMITED:
            return Representation.FLAT;
        case NodeTypeNumbers.REP_AVRO:
            return Representation.AVRO;
        case NodeTypeNumbers.REP_DATABASE:
            return Representation.DATABASE;
        case NodeTypeNumbers.REP_IDOCS:
            return Representation.SAP_IDOC;
        case NodeTypeNumbers.REP_HL7V2:
            return Representation.HL7V2;
        case NodeTypeNumbers.REP_JSON:
            return Representation.JSON;
        case NodeTypeNumbers.REP_MAP:
            return Representation.MAP;
        case NodeTypeNumbers.REP_NCPDP:
            return Representation.NCPDP;
        case NodeTypeNumbers.REP_CSV:
            return Representation.CSV;
        default:
            return Representation.AVRO;
        }
    }

    /**
     * Return a new typed union builder
     */
    private SchemaBuilder.BaseTypeBuilder<SchemaBuilder.UnionAccumulator<Schema>> getUnionBuilder() {
        // Each call starts a new union from the shared type builder.
        return getTypeBuilder().unionOf();
    }

    /**
     * Return a new typed group builder
     */
    private SchemaBuilder.ArrayBuilder<Schema> getArrayBuilder() {
        return getTypeBuilder().array();
    }

    /**
     * The root is never a row. Any other node is a row when the default runtime says so or when it
     * is flagged as one itself.
     */
    public boolean isRow(RuntimeElemNode tdmNode) {
        // the root node is never a row
        if (tdmNode.isRoot()) {
            return false;
        }

        // row as defined by the default representation
        if (_defaultRepRuntime != null && _defaultRepRuntime.isRow(tdmNode)) {
            return true;
        }

        // row flagged on the element
        if (tdmNode.isRowElem()) {
            return true;
        }

        return false;
    }

    /**
     * Owning a representation means having an IO expression; such inherited nodes are exported by
     * a sub-exporter.
     */
    public boolean hasOwnRep(RuntimeElemNode tdmNode) {
        return ExprUtils.hasExpression(tdmNode, ElemNode.IO_EXPR);
    }

    /**
     * Shared by records and wrapper records: notes, a row marker when isRow holds, then
     * expressions for type RECORD.
     */
    public <B extends SchemaBuilder.PropBuilder<B>> void setRecordProps(final SchemaBuilder.PropBuilder<B> pb, // $codepro.audit.disable
                                                                                                                // overloadedException
            RuntimeElemNode tdmNode) {
        setNotesCustomProps(pb, tdmNode);

        if (isRow(tdmNode)) {
            setCustomProp(pb, "talend.row.element", Boolean.TRUE.toString());
        }

        setExpressionProps(pb, tdmNode, Schema.Type.RECORD);
    }

    public <B extends SchemaBuilder.PropBuilder<B>> void setEnumProps(final SchemaBuilder.PropBuilder<B> pb,
            RuntimeElemNode tdmNode) {
        setNotesCustomProps(pb, tdmNode);

        setExpressionProps(pb, tdmNode, Schema.Type.ENUM);
    }

    /**
     * Original and external names go on the type only for alternatives, roots and top-level types.
     * Size properties are skipped only for data type 22 when min and max size both equal 18. Min
     * and max 18 skip them; min 10 with max 18 writes both.
     */
    public <B extends SchemaBuilder.PropBuilder<B>> void setPrimitiveProps(final SchemaBuilder.PropBuilder<B> pb,
            RuntimeElemNode tdmNode, Type type, boolean isTopLevel) {
        if (tdmNode.isAlternative() || tdmNode.isRoot() || isTopLevel) {
            // store the original type name for alternatives, roots and top level types
            setTypeOriginalName(pb, tdmNode, type.getName());
            setExternalName(pb, tdmNode);
        }

        if (tdmNode.getDataType() != 22 || tdmNode.getMinSize() != tdmNode.getMaxSize()
                || tdmNode.getMinSize() != DEFAULT_DECIMAL_PRECISION) {
            // if tdmNode is not a decimal, or is a decimal with a defined precision

            setSizeProps(pb, tdmNode.getMinSize(), tdmNode.getMaxSize());
        }
        setOriginalDataType(pb, tdmNode.getDataType());
        setOriginalDataFormat(pb, tdmNode.getDataFormat());
        setNotesCustomProps(pb, tdmNode);

        setExpressionProps(pb, tdmNode, type);
    }

    public <B extends SchemaBuilder.PropBuilder<B>> void setFixedProps(final SchemaBuilder.PropBuilder<B> pb,
            RuntimeElemNode tdmNode) {
        setNotesCustomProps(pb, tdmNode);
        setExpressionProps(pb, tdmNode, Schema.Type.FIXED);
    }

    public <B extends SchemaBuilder.PropBuilder<B>> void setOriginalName(final SchemaBuilder.PropBuilder<B> pb,
            String originalName, @SuppressWarnings("unused") RuntimeElemNode tdmNode) {
        AvroSchemaUtils.addProp(pb, "talend.original.name", originalName);
    }

    public <B extends SchemaBuilder.PropBuilder<B>> void setExternalName(final SchemaBuilder.PropBuilder<B> pb,
            String externalName, @SuppressWarnings("unused") RuntimeElemNode tdmNode) {
        AvroSchemaUtils.addProp(pb, "talend.external.name", externalName);
    }

    /**
     * Delegates to the shared context, so names are tracked across the sub-exporters that use it.
     */
    protected ExporterAvroNamedType createNamedType(RuntimeElemNode tdmNode, String storagePath) {
        return _context.createNamedType(tdmNode, storagePath);
    }

    /**
     * Registers a generated name with no node, as used for wrapper records.
     */
    private ExporterAvroNamedType createNamedType(String typeName, String storagePath) {
        return _context.createNamedType(typeName, null, storagePath);
    }

    public boolean isExportRootElement() {
        return _exportRootElement;
    }

    @Override
    public void setExportRootElement(boolean exportRootElement) {
        this._exportRootElement = exportRootElement;
    }

    public String getAvroNamespace() {
        return _avroNamespace;
    }

    @Override
    public void setAvroNamespace(String avroNamespace) {
        this._avroNamespace = avroNamespace;
    }

    /**
     * Warnings are dropped when no error handler is set.
     */
    public void warnError(RuntimeElemNode node, String msg) {
        ExporterErrorHandler errorHandler = getErrorHandler();
        if (errorHandler != null) {
            errorHandler.warn(node, msg);
        }
    }

    /**
     * Returns true once the handler has been told. False means no handler exists and the caller
     * must raise the error itself, as exportEpilog does.
     */
    public boolean fatal(RuntimeElemNode node, String msg) {
        ExporterErrorHandler errorHandler = getErrorHandler();
        if (errorHandler != null) {
            errorHandler.fatal(node, msg);
            return true;
        }
        return false;
    }

    public boolean includeDocumentation() {
        return _includeDocumentation;
    }

    @Override
    public void setIncludeDocumentation(boolean includeDocumentation) {
        this._includeDocumentation = includeDocumentation;
    }

    @Override
    public boolean isDisableExpressions() {
        return _disableExpressions;
    }

    @Override
    public void setDisableExpressions(boolean disableExpressions) {
        this._disableExpressions = disableExpressions;
    }

    public String getCurrentHPath() {
        return getHPathBuilder().get();
    }

    public Representation getDefaultRep() {
        return _defaultRep;
    }

    public ExporterErrorHandler getErrorHandler() {
        return _errorHandler;
    }

    @Override
    public void setErrorHandler(ExporterErrorHandler errorHandler) {
        this._errorHandler = errorHandler;
    }

    public Map<String, Map<String, Integer>> getTypeNames() {
        return _context.getTypeNames();
    }

    public Map<String, ExporterAvroNamedType> getTypes() {
        return _context.getTypes();
    }

    public SchemaBuilder.TypeBuilder<Schema> getTypeBuilder() {
        return _context.getTypeBuilder();
    }

    public int getRecordWrapperSuffix() {
        return _context.getRecordWrapperSuffix();
    }

    public ExporterAvroContext getContext() {
        return _context;
    }

    public void setContext(ExporterAvroContext context) {
        _context = context;
    }

    /**
     * True only when the current default representation is AVRO; it decides whether Avro names
     * override original names.
     */
    public boolean isAvroTarget() {
        return Representation.AVRO.equals(_defaultRep);
    }

    protected String getStorePath() {
        return _storePath;
    }

    @Override
    public boolean isForImport() {
        return _forImport;
    }

    @Override
    public void setForImport(boolean forImport) {
        _forImport = forImport;
    }

    @Override
    public boolean requiresFullMapValidation() {
        return _requiresFullMapValidation;
    }

    @Override
    public void setRequiresFullMapValidation(boolean requiresFullMapValidation) {
        this._requiresFullMapValidation = requiresFullMapValidation;
    }

    /**
     * A node whose hpath is not recorded yet gets a placeholder from the pending table, which
     * exportEpilog resolves.
     */
    protected String getOperandHPath(RuntimeElemNode operand) {
        String hpath = _operandHPath.get(operand);
        if (hpath == null) {
            return _operandHPathPending.getHPathPlaceHolderForOperand(operand);
        }
        return hpath;
    }

    protected Map<RuntimeElemNode, String> getOperandHPath() {
        return _operandHPath;
    }

    /**
     * One provider, created on first use, that reads the live operand map, so it sees hpaths
     * recorded after it was handed to the generator.
     */
    protected OperandHPathProvider getOperandHPathProvider() {
        if (_operandHPathProvider == null) {
            _operandHPathProvider = new OperandHPathProvider() {
                @Override
                public String toHPath(RuntimeElemNode node) {
                    return getOperandHPath(node);
                }
            };
        }
        return _operandHPathProvider;
    }

    /**
     * Records the hpath that is current at this moment, so it must be called while the hpath
     * builder stands at this node. setExpressionProps reaches it during schema building, inside
     * the node's field or root step.
     */
    protected <B extends SchemaBuilder.PropBuilder<B>> void setAsExprOperandIfNeeded(final SchemaBuilder.PropBuilder<B> pb,
            RuntimeElemNode tdmNode) {
        if (isOperand(tdmNode)) {
            // Add special property to mark the element as expression operand
            setAsExpressionOperand(pb);
            _operandHPath.put(tdmNode, getCurrentHPath());
        }
    }

    /**
     * The finder is built only when expressions are included for the exported root; otherwise no
     * node is an operand.
     */
    protected boolean isOperand(RuntimeElemNode tdmNode) {
        if (_exprOperandsFinder != null
                && _exprOperandsFinder.isOperand(tdmNode)) {
            return true;
        }
        // Default case
        return false;
    }

    /**
     * Gated per node by includeExpressions; operand marking runs before the expressions are
     * stored.
     */
    protected <B extends SchemaBuilder.PropBuilder<B>> void setExpressionProps(final SchemaBuilder.PropBuilder<B> pb,
            RuntimeElemNode tdmNode, Type type) {

        if (includeExpressions(tdmNode)) {
            setAsExprOperandIfNeeded(pb, tdmNode);
            storeExpressionsIfNeeded(pb, tdmNode, type);
        }
    }

    /**
     * With excludeUtil, the last entry of EXPORTED_EXPRESSIONS is left out. A copy is made, so the
     * shared array is not changed.
     */
    protected int[] getExpressionsToBeExported(boolean excludeUtil) {
        if (excludeUtil) {
            return Arrays.copyOfRange(ExprUtils.EXPORTED_EXPRESSIONS, 0,
                    ExprUtils.EXPORTED_EXPRESSIONS.length - 1);
        }
        return ExprUtils.EXPORTED_EXPRESSIONS;
    }

    /**
     * When a set-element-property expression exists, the generic loop skips the last exported
     * expression kind. This holds even when needToStoreSetElemPropExpr chose not to store it on
     * this type.
     */
    protected <B extends SchemaBuilder.PropBuilder<B>> void storeExpressionsIfNeeded(final SchemaBuilder.PropBuilder<B> pb,
            RuntimeElemNode tdmNode, Schema.Type type) {
        boolean setElemPropUtil = storeSetElemPropExpressionIfNeeded(pb, tdmNode, type);
        int[] expressionTypes = getExpressionsToBeExported(setElemPropUtil);

        for (int exprType : expressionTypes) {
            storeExpressionIfNeeded(pb, tdmNode, exprType);
        }
    }

    /**
     * IO expressions use their dedicated encoding, and every other kind is rendered as text under
     * its property key.
     */
    protected <B extends SchemaBuilder.PropBuilder<B>> void storeExpressionIfNeeded(final SchemaBuilder.PropBuilder<B> pb,
            RuntimeElemNode tdmNode, int exprType) {
        ExprNode exprNode = ExprUtils.getExprNode(tdmNode, exprType);
        if (exprNode != null) {
            switch (exprType) {
            case ElemNode.IO_EXPR: {
                storeIOExpression(pb, tdmNode, exprNode);
                break;
            }
            default: {
                storeExpression(pb, tdmNode, exprType, exprNode);
                break;
            }
            }
        }
    }

    /**
     * An expression kind without a property key is rejected with an ExporterAvroException.
     */
    protected <B extends SchemaBuilder.PropBuilder<B>> void storeExpression(final SchemaBuilder.PropBuilder<B> pb,
            RuntimeElemNode tdmNode, int exprType, ExprNode exprNode) {
        String expression = exportAsExpression(exprNode);
        String key = getExpressionCustomPropKey(exprType);
        if (key != null) {
            AvroSchemaUtils.addProp(pb, key, expression);
        } else {
            throw new ExporterAvroException(NLS.bind(
                    Messages.ExpressionExporterAvro_UnsupportedExpressionType, exprType));
        }
    }

    /**
     * Set the expression operand property that indicates, if true, that the field is used as an
     * expression operand.
     * 
     * @param pb
     *            the property builder
     */
    protected <B extends SchemaBuilder.PropBuilder<B>> void setAsExpressionOperand(final SchemaBuilder.PropBuilder<B> pb) {
        setCustomProp(pb, "talend.expr.operand", Boolean.TRUE.toString());
    }

    /**
     * Store the setElemProperty function if needed.
     * 
     * @param pb
     *            the property builder
     * @param tdmNode
     *            the tdm node
     * @param type
     *            the avro type assigned to the tdmNode export
     * @return true if the node has a set element property expression, false otherwise
     */
    protected <B extends SchemaBuilder.PropBuilder<B>> boolean storeSetElemPropExpressionIfNeeded(final SchemaBuilder.PropBuilder<B> pb,
            RuntimeElemNode tdmNode, Schema.Type type) {
        // Returns whether the node has such an expression at all, not whether it was stored here.
        int setElemPty = getSetElemPropProperty(tdmNode);
        if (setElemPty >= 0 && needToStoreSetElemPropExpr(setElemPty, tdmNode, type)) {
            storeSetElemPropExpression(pb, tdmNode, setElemPty);
        }
        // if a property is present, return true
        if (setElemPty >= 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * An iteration count on an array node is stored only when called for the ARRAY schema, as
     * setArrayProps does, and returns false for the item type. Every other case stores.
     */
    protected boolean needToStoreSetElemPropExpr(int setElemPty,
            RuntimeElemNode tdmNode, Schema.Type type) {
        // case of  loop count expression for arrays
        switch (setElemPty) {
        case SetElemPropNode.PROP_ITER_COUNT:
            if (tdmNode.isArray()) {
                if (type == Type.ARRAY) {
                    // we store only on the array, the inner type is ignored
                    return true;
                } else {
                    // inner type
                    return false;
                }
            } else {
                return true;
            }
        default:
            return true;
        }
    }

    /**
     * Nested reads store the name of the node's effective representation type. URL reads store the
     * representation name, the constant URL and, when present, the start offset and length
     * arguments. URL writes store the representation name and append flag, plus the URL argument
     * as an expression if present, else the constant URL. Other functions store nothing.
     */
    protected <B extends SchemaBuilder.PropBuilder<B>> void storeIOExpression(final SchemaBuilder.PropBuilder<B> pb,
            RuntimeElemNode tdmNode, ExprNode exprNode) {
        FuncNode funcNode = exprNode.getFunc();

        if (funcNode instanceof IoReadNestedNode) {
            RepRuntime rep = tdmNode.getEffectiveRep();
            String expression = rep.getRepType().getName();
            AvroSchemaUtils.addProp(pb, SchemaExpressionConstants.EXPRESSION_IO_READ_NESTED, expression);
        } else if (funcNode instanceof IoReadUrlNode) {
            IoReadUrlNode ioReadUrlNode = (IoReadUrlNode) funcNode;
            setExprPropIfDefined(pb, SchemaExpressionConstants.EXPRESSION_IO_READ_URL_REP, ioReadUrlNode.getRepName());
            setExprPropIfDefined(pb, SchemaExpressionConstants.EXPRESSION_IO_READ_URL_VALUE_CST, ioReadUrlNode.getUrl());
            setArgExprPropIfDefined(pb, SchemaExpressionConstants.EXPRESSION_IO_READ_URL_START_OFFSET, exprNode, IoNode.START_OFFSET_ARG_NAME);
            setArgExprPropIfDefined(pb, SchemaExpressionConstants.EXPRESSION_IO_READ_URL_LENGTH, exprNode, IoNode.LENGTH_ARG_NAME);
        } else if (funcNode instanceof IoWriteUrlNode) {
            IoWriteUrlNode ioWriteUrlNode = (IoWriteUrlNode) funcNode;
            setExprPropIfDefined(pb, SchemaExpressionConstants.EXPRESSION_IO_WRITE_URL_REP, ioWriteUrlNode.getRepName());
            setExprPropIfDefined(pb, SchemaExpressionConstants.EXPRESSION_IO_WRITE_URL_APPEND, Boolean.toString(ioWriteUrlNode.isAppend()));
            if (!setArgExprPropIfDefined(pb, SchemaExpressionConstants.EXPRESSION_IO_WRITE_URL_VALUE_ARG, exprNode, IoWriteUrlNode.ARG_URL)) {
                setExprPropIfDefined(pb, SchemaExpressionConstants.EXPRESSION_IO_WRITE_URL_VALUE_CST, ioWriteUrlNode.getUrl());
            }
        }
    }

    /**
     * Returns null for a kind with no key; storeExpression turns that into an error.
     */
    protected String getExpressionCustomPropKey(int exprType) {
        switch (exprType) {
        case ElemNode.EMIT_EXPR:
            return SchemaExpressionConstants.EXPRESSION_EMIT;
        case ElemNode.ISPRESENT_EXPR:
            return SchemaExpressionConstants.EXPRESSION_IS_PRESENT;
        case ElemNode.VALUE_EXPR:
            return SchemaExpressionConstants.EXPRESSION_VALUE;
        case ElemNode.UTIL_EXPR:
            return SchemaExpressionConstants.EXPRESSION_UTIL;
        default:
            return null;
        }
    }

    /**
     * The index of the value operand comes from the function, and an index beyond the expression's
     * children stores nothing.
     */
    protected <B extends SchemaBuilder.PropBuilder<B>> void storeSetElemPropExpression(final SchemaBuilder.PropBuilder<B> pb,
            RuntimeElemNode tdmNode, int setElemPty) {
        ExprNode exprNode = ExprUtils.getExprNode(tdmNode, ElemNode.UTIL_EXPR);
        if (exprNode != null) {
            SetElemPropNode setElemProp = (SetElemPropNode) exprNode.getFunc();
            int childCount = exprNode.getReadOnlyChildCount();
            int valueIndex = setElemProp.getValueProperty();
            // mandatory operand
            if (valueIndex < childCount) {
                ExprNode valueExprNode = (ExprNode) exprNode
                        .getReadOnlyChildAt(valueIndex);
                String expression = exportAsExpression(valueExprNode);
                setCustomProp(pb, getSetElemPtyCustomPropKey(setElemPty),
                        expression);
            }
        }
    }

    /**
     * An unknown property is rejected with an ExporterAvroException.
     */
    protected String getSetElemPtyCustomPropKey(int setElemProProperty) {
        switch (setElemProProperty) {
        case SetElemPropNode.PROP_BYTE_OFFSET:
            return SchemaExpressionConstants.EXPRESSION_SET_OFFSET;
        case SetElemPropNode.PROP_BYTE_SIZE:
            return SchemaExpressionConstants.EXPRESSION_SET_LENGTH;
        case SetElemPropNode.PROP_ITER_COUNT:
            return SchemaExpressionConstants.EXPRESSION_SET_LOOP_COUNT;
        }
        throw new ExporterAvroException(
                NLS.bind(
                        Messages.ExpressionExporterAvro_UnknownSetElemProperty,
                        setElemProProperty));
    }

    /**
     * Detect if the node contains a set element property expression.
     * 
     * @param tdmNode
     *            the node
     * @return the property altered by the set elem expression, or -1 if not present
     */
    protected int getSetElemPropProperty(RuntimeElemNode tdmNode) {
        // Returns -1 when the utility expression is missing or is not a set-element-property
        // function.
        ExprNode exprNode = tdmNode.getExpr(ElemNode.UTIL_EXPR);
        if (exprNode != null) {
            FuncNode funcNode = exprNode.getFunc();
            if (funcNode instanceof SetElemPropNode) {
                SetElemPropNode setElemProp = (SetElemPropNode) funcNode;
                return setElemProp.getProperty();
            }
        }

        return -1;
    }

    // accessor for ElemNode note properties
    protected static interface PropGetter {
        /**
         * Lets the note getters share getElemNodeProp's ElemNode check and trimming.
         */
        String getPropValue(ElemNode node);
    }
}
