/*
 * Builds a DSQL map model tree from an ElemNode structure by walking it depth-first. from() is the
 * recursive entry point. It emits a reference when a node is already being built or has already
 * been built, and otherwise dispatches by dimension flag and group type to the record, choice,
 * map, array or primitive builders. Every element built goes through setUp, which copies names,
 * flags, representations and the various rep props, including exported expressions. State on the
 * instance is shared across the whole walk: the stack of nodes in progress, already built elements
 * and pending references, the row and connection stacks, and the hpath builder that places each
 * expression operand. The static generate methods give each call a fresh instance.
 */
package com.valtano.transform.struct.dsqlgen;

import com.valtano.base.PathUtils;
import com.valtano.transform.DSQLExpressionGeneratorProvider;
import com.valtano.transform.DSQLExpressionGeneratorProviderManager;
import com.valtano.transform.exporting.ExporterAvroBase;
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
import com.valtano.transform.rep.config.RepConfigExtensionManager;
import com.valtano.transform.rep.config.UnsupportedRepException;
import com.valtano.transform.runtime.RuntimeElemHelper;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.StructFactory;
import com.valtano.transform.runtime.rep.RepRuntime;
import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.ElemNodeUtils;
import com.valtano.transform.struct.RepNode;
import com.valtano.transform.struct.StructNode;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.talend.transform.common.monitor.NullProgressMonitor;
import org.talend.transform.common.monitor.ProgressMonitor;
import org.talend.transform.dsql.map.model.DSQLMapArray;
import org.talend.transform.dsql.map.model.DSQLMapChoice;
import org.talend.transform.dsql.map.model.DSQLMapDecimal;
import org.talend.transform.dsql.map.model.DSQLMapElem;
import org.talend.transform.dsql.map.model.DSQLMapElemBase;
import org.talend.transform.dsql.map.model.DSQLMapElemFactory;
import org.talend.transform.dsql.map.model.DSQLMapElemRepresentation;
import org.talend.transform.dsql.map.model.DSQLMapElemType;
import org.talend.transform.dsql.map.model.DSQLMapEnumBase;
import org.talend.transform.dsql.map.model.DSQLMapEnumBoolean;
import org.talend.transform.dsql.map.model.DSQLMapEnumByte;
import org.talend.transform.dsql.map.model.DSQLMapEnumDecimal;
import org.talend.transform.dsql.map.model.DSQLMapEnumInt;
import org.talend.transform.dsql.map.model.DSQLMapEnumLong;
import org.talend.transform.dsql.map.model.DSQLMapEnumShort;
import org.talend.transform.dsql.map.model.DSQLMapEnumString;
import org.talend.transform.dsql.map.model.DSQLMapEnumUByte;
import org.talend.transform.dsql.map.model.DSQLMapEnumUInt;
import org.talend.transform.dsql.map.model.DSQLMapEnumUShort;
import org.talend.transform.dsql.map.model.DSQLMapMap;
import org.talend.transform.dsql.map.model.DSQLMapModelUtils;
import org.talend.transform.dsql.map.model.DSQLMapPrimitiveElem;
import org.talend.transform.dsql.map.model.DSQLMapRecord;
import org.talend.transform.dsql.map.model.DSQLMapRef;
import org.talend.transform.dsql.map.model.DSQLMapSymbolType;
import org.talend.transform.io.config.RepConfigBase;
import org.talend.transform.runtime.common.CommonDataFormats;
import org.talend.transform.schema.SchemaExpressionConstants;
import org.talend.transform.schema.SchemaExternalConstants;

public class DSQLMapModelGenerator {

    /**
     * Used by setDecimalProps as the precision whenever a node's min size is zero or negative.
     */
    protected static final int DEFAULT_DECIMAL_PRECISION = 18;
    /**
     * Nodes whose element is under construction, root first. An empty stack means no root is open.
     * refIfNeeded uses membership here to spot recursion, and the begin/end hpath calls peek the
     * top to find the parent.
     */
    protected Stack<ElemNode> _processing = new Stack<>();
    /**
     * Keys are the inherited originals, not the nodes themselves, so every node that shares one
     * type definition maps to the first record, choice or map built for it.
     */
    private Map<ElemNode, DSQLMapElem> _refableElems = new HashMap<>();
    /**
     * References created while their target was still on the processing stack, grouped by target.
     * They get their id only in resolvePendingRefs, once the root finishes.
     */
    private Map<ElemNode, List<DSQLMapRef>> _pendingReferences = new HashMap<>();
    /**
     * Stays null until the first root starts in beginProcessing, and is then kept for the rest of
     * this instance's life. setExprProps reads it, so it must be filled before any setUp call.
     */
    private Set<ElemNode> _exprOperands;
    private final DSQLMapElemFactory _factory;
    protected final ProgressMonitor _monitor;

    /**
     * One entry is pushed by setRowFromRepRuntime for each element whose node yields a
     * representation runtime. endRepresentation pops it when the finished element carries a
     * representation. isRowElem compares nodes against the top entry.
     */
    private final Stack<ElemNode> _currentRowElem = new Stack<>();
    /**
     * Identifying paths of row elements gathered from every representation runtime seen. Nothing
     * clears this set, so a path recorded for one node also marks any later node with the same
     * path.
     */
    private final Set<String> _rowPaths = new HashSet<>();

    /**
     * Nodes whose IO expression reads or writes a URL, innermost on top.
     * makeReferencesRelativeToConnection strips the top node's path prefix from expressions.
     */
    private final Stack<ElemNode> _currentConnectionElem = new Stack<>();

    // For resolving OPERANDS to HPATHs
    private HPathLocationBuilder _hpathBuilder;
    /**
     * May be null. In that case exportAsExpression returns empty strings and no operand paths are
     * ever looked up.
     */
    private final DSQLExpressionGeneratorProvider _dsqlExpressionGenerator;
    /**
     * Hpath of each operand node, filled by setAsExprOperand while the builder is positioned at
     * that node.
     */
    private Map<RuntimeElemNode, String> _operandHPath;

    /**
     * A new generator per call, so no references, row paths or operands leak between structures.
     */
    public static DSQLMapElem generate(ElemNode tdmNode) {
        return new DSQLMapModelGenerator().from(tdmNode);
    }

    public static DSQLMapElem generate(ElemNode tdmNode, ProgressMonitor monitor) {
        return new DSQLMapModelGenerator(monitor).from(tdmNode);
    }

    public static DSQLMapElem generate(ElemNode tdmNode, DSQLMapElemFactory factory) {
        return new DSQLMapModelGenerator(factory).from(tdmNode);
    }

    public static DSQLMapElem generate(ElemNode tdmNode, ProgressMonitor monitor,
            DSQLMapElemFactory factory) {
        return new DSQLMapModelGenerator(monitor, factory).from(tdmNode);
    }

    /**
     * Defaults to a null progress monitor and a new element factory. All constructors end in the
     * two-argument one.
     */
    public DSQLMapModelGenerator() {
        this(new NullProgressMonitor());
    }

    public DSQLMapModelGenerator(ProgressMonitor monitor) {
        this(monitor, new DSQLMapElemFactory());
    }

    public DSQLMapModelGenerator(DSQLMapElemFactory factory) {
        this(new NullProgressMonitor(), factory);
    }

    public DSQLMapModelGenerator(ProgressMonitor monitor, DSQLMapElemFactory factory) {
        _monitor = monitor;
        _factory = factory;
        _hpathBuilder = new HPathLocationBuilder();
        _operandHPath = new HashMap<>();
        _dsqlExpressionGenerator = DSQLExpressionGeneratorProviderManager.get();
        // The provider comes from the host (none when it has none). It reads _operandHPath when an
        // expression is exported, so only operands already set up resolve. Unknown operands yield null.
        if (_dsqlExpressionGenerator != null) {
            _dsqlExpressionGenerator.setOperandHPathProvider(new OperandHPathProvider() {
                @Override
                public String toHPath(RuntimeElemNode node) {
                    return _operandHPath.get(node);
                }
            });
        }
    }

    /**
     * The order matters. The connection stack is pushed before any children are built, so nested
     * expressions see it. The reference check comes before building, so recursive or shared types
     * become refs instead of copies. A null result means the walk was canceled or the node was
     * null, and it is returned without an array wrapper. A ref that is returned still passes
     * through arrayIfNeeded, so a repeated field pointing at a shared type becomes an array of
     * refs.
     */
    public DSQLMapElem from(ElemNode tdmNode) {
        DSQLMapElem dsqlElem = null;
        if (_monitor.isCanceled()) {
            return dsqlElem;
        }
        if (tdmNode == null) {
            return dsqlElem;
        }
        startElement(tdmNode);
        dsqlElem = refIfNeeded(tdmNode);
        if (dsqlElem == null) {
            dsqlElem = fromActual(tdmNode);
        }
        endElement(tdmNode);
        if (dsqlElem == null) {
            return dsqlElem;
        }

        return arrayIfNeeded(tdmNode, dsqlElem);
    }

    /**
     * beginProcessing may return without pushing the root if the walk is canceled while operands
     * are collected. The empty stack check turns that into a null result. The finally block pops
     * the processing stack and any row entry even when an unknown group or data type throws; in
     * that case dsqlElem is still null, so no row entry is popped.
     */
    private DSQLMapElem fromActual(ElemNode tdmNode) {
        beginProcessing(tdmNode);
        if (_processing.isEmpty()) {
            return null;
        }
        DSQLMapElem dsqlElem = null;
        try {
            if (tdmNode.isDimension()) {
                dsqlElem = dimension(tdmNode);
            } else {
                // Group codes 1 and 3 both build a record. Code 0 builds a primitive, 2 a choice
                // and 6 a map. Any other code throws IllegalArgumentException.
                switch (actualGroupType(tdmNode)) {
                case 0:
                    dsqlElem = primitive(tdmNode);
                    break;
                case 1:
                case 3:
                    dsqlElem = record(tdmNode);
                    break;
                case 2:
                    dsqlElem = choice(tdmNode);
                    break;
                case 6:
                    dsqlElem = map(tdmNode);
                    break;
                default:
                    throw new IllegalArgumentException();
                }
            }
        } finally {
            endRepresentation(dsqlElem);
            endProcessing(tdmNode);
        }
        return dsqlElem;
    }

    /**
     * Picks the group code that fromActual switches on. A node whose own group is none but which
     * inherits from a type and has children takes the group of the inherited type's root. A
     * non-primitive node that is not inherited and has no children is treated as code 0, so it is
     * built as a primitive. An inherited non-primitive keeps its own group even with no children
     * of its own, because addChildren then walks the original.
     */
    private int actualGroupType(ElemNode tdmNode) {
        if (tdmNode.getGroupType() == ElemNode.GROUP_NONE) {
            if (tdmNode.hasInheritsFrom() && tdmNode.getReadOnlyChildCount() > 0) {
                return tdmNode.getInheritsFrom().getRootElem().getGroupType();
            }
            return tdmNode.getGroupType();
        } else {
            // this node is non-primitive type
            if (ElemNodeUtils.isInherited(tdmNode)) {
                return tdmNode.getGroupType();
            }

            if (tdmNode.getReadOnlyChildCount() == 0) {
                return 0;
            }
            return tdmNode.getGroupType();
        }
    }

    /**
     * At the root this starts a monitor task of three units: one here, one in endProcessing and
     * one in resolvePendingRefs. Below the root it extends the hpath by field name under a record
     * parent and by alternative index under a choice parent. Other parents add no path step.
     * endProcessing mirrors these calls, so each begin needs exactly one end.
     */
    protected void beginProcessing(ElemNode tdmNode) {
        if (_processing.isEmpty()) {
            _monitor.beginTask(Messages.getMessage("monitorBuildingBegin", tdmNode.getStructNode()),
                    3);
            _monitor.setTaskName(Messages.getMessage("monitorBuildingOperands", tdmNode));
            // Operands are gathered only once per instance, from the first root processed.
            if (_exprOperands == null) {
                _exprOperands = collectOperands(tdmNode);
            }
            // Returning here skips the push. fromActual detects the empty stack and yields null.
            if (_monitor.isCanceled()) {
                return;
            }
            _monitor.worked(1);
            _hpathBuilder.startRoot(tdmNode.getName());
        } else {
            ElemNode parent = _processing.peek();
            if (parent.isRecord()) {
                _hpathBuilder.startField(tdmNode.getName());
            } else if (parent.isChoice()) {
                _hpathBuilder.startAlternative(parent.getIndex(tdmNode));
            }
        }
        _processing.push(tdmNode);
        _monitor.setTaskName(Messages.getMessage("monitorBuilding", tdmNode));
    }

    /**
     * Each operand's inherited element is added too. Nodes reached through an original in
     * addChildren then still match the contains check in setExprProps.
     */
    private Set<ElemNode> collectOperands(ElemNode tdmNode) {
        Set<ElemNode> exprOperands = new HashSet<>();
        ExprOperandsFinder exprOperandsFinder = new ExprOperandsFinder(tdmNode, _monitor);
        for (RuntimeElemNode elemNode : exprOperandsFinder.getExprOperands()) {
            ElemNode operand = (ElemNode) elemNode;
            exprOperands.add(operand);
            if (operand.getInheritedElem() != null) {
                exprOperands.add(operand.getInheritedElem());
            }
        }
        return exprOperands;
    }

    /**
     * Pops first, then peeks the new top, so the end call matches the start call chosen for the
     * same parent. When the root closes, pending refs are resolved before the monitor is marked
     * done.
     */
    protected void endProcessing(ElemNode tdmNode) {
        _processing.pop();
        if (_processing.isEmpty()) {
            _hpathBuilder.endRoot();
            _monitor.worked(1);
            resolvePendingRefs();
            _monitor.done();
        } else {
            ElemNode parent = _processing.peek();
            if (parent.isRecord()) {
                _hpathBuilder.endField();
            } else if (parent.isChoice()) {
                _hpathBuilder.endAlternative();
            }
        }
    }

    public DSQLMapElemFactory getFactory() {
        return _factory;
    }

    /**
     * There are three outcomes. If the node or its original is already on the processing stack,
     * the result is a ref with no id yet, queued for later. If the original was already built, the
     * result is a ref carrying that element's id. Otherwise the result is null and the caller
     * builds the node. For example, a record type A with a field of type A gets, for that field, a
     * pending ref that receives A's id once the root ends.
     */
    private DSQLMapRef refIfNeeded(ElemNode tdmNode) {
        ElemNode originalElem = ElemNodeUtils.getInherited(tdmNode);
        if (_processing.contains(tdmNode) || _processing.contains(originalElem)) {
            return pendingRef(tdmNode, originalElem);
        } else {
            if (_refableElems.containsKey(originalElem)) {
                return ref(tdmNode, _refableElems.get(originalElem));
            } else {
                return null;
            }
        }
    }

    /**
     * Only the first element built for an original is kept. Later builds of the same type do not
     * replace it.
     */
    protected void saveAsRefable(ElemNode tdmNode, DSQLMapElem dsqlElem) {
        ElemNode originalElem = ElemNodeUtils.getInherited(tdmNode);
        _refableElems.putIfAbsent(originalElem, dsqlElem);
    }

    /**
     * Looks the node up directly, without mapping it to its inherited original as saveAsRefable
     * does.
     */
    protected DSQLMapElem getRefableElem(ElemNode tdmNode) {
        return _refableElems.get(tdmNode);
    }

    private DSQLMapRef pendingRef(ElemNode tdmNode, ElemNode originalElem) {
        DSQLMapRef ref = ref(tdmNode);
        _pendingReferences.computeIfAbsent(originalElem, n -> new ArrayList<DSQLMapRef>()).add(ref);
        return ref;
    }

    /**
     * Every queued target is expected to have been saved as refable by now, since the lookup
     * result is used directly. A cancel stops the loop, and the remaining refs keep no id.
     */
    private void resolvePendingRefs() {
        _monitor.setTaskName(Messages.getMessage("monitorResolvingRefsBegin"));
        for (Map.Entry<ElemNode, List<DSQLMapRef>> e : _pendingReferences.entrySet()) {
            if (_monitor.isCanceled())
                break;
            String refId = _refableElems.get(e.getKey()).getId();
            _monitor.setTaskName(Messages.getMessage("monitorResolvingRefs", refId));
            e.getValue().forEach(r -> r.setRefId(refId));
        }
        _monitor.worked(1);
    }

    /**
     * The ref goes through the same setUp as any element, so its name, flags and rep props come
     * from the referring node, not from the target.
     */
    private DSQLMapRef ref(ElemNode tdmNode) {
        return setUp(tdmNode, _factory.mapRef());
    }

    private DSQLMapRef ref(ElemNode tdmNode, DSQLMapElem dsqlElem) {
        return ref(tdmNode).setRefId(dsqlElem.getId());
    }

    /**
     * Stops as soon as the monitor is canceled, so a canceled walk can leave lists and records
     * with only some of their children.
     */
    protected void forEachChild(ElemNode tdmNode, Consumer<ElemNode> c) {
        for (int i = 0; i < tdmNode.getReadOnlyChildCount() && !_monitor.isCanceled(); i++) {
            c.accept((ElemNode) tdmNode.getReadOnlyChildAt(i));
        }
    }

    /**
     * The record is saved as refable only after its fields are built. While the fields are being
     * built, a self-reference is found on the processing stack and becomes a pending ref.
     */
    private DSQLMapRecord record(ElemNode tdmNode) {
        DSQLMapRecord record = setUp(tdmNode, _factory.mapRecord());
        addChildren(tdmNode, record::addField);
        saveAsRefable(tdmNode, record);
        return record;
    }

    private DSQLMapChoice choice(ElemNode tdmNode) {
        DSQLMapChoice choice = setUp(tdmNode, _factory.mapChoice());
        addChildren(tdmNode, choice::addAlternative);
        saveAsRefable(tdmNode, choice);
        return choice;
    }

    /**
     * The entries, entry and key elements of the map take their props from the entry node and the
     * key node. The value goes through from(), so it can come back as a ref or an array wrapper.
     * The map is saved as refable only after the value is built.
     */
    private DSQLMapMap map(ElemNode tdmNode) {
        DSQLMapMap map = setUp(tdmNode, _factory.mapMap());
        ElemNode mapEntryNode = StructFactory.getMapEntry(tdmNode);
        setUp(mapEntryNode, map.getEntries());
        setUp(mapEntryNode, map.getEntry());
        ElemNode mapEntryKey = StructFactory.getMapEntryKey(mapEntryNode);
        setUp(mapEntryKey, map.getEntry().getKey());
        ElemNode valueNode = StructFactory.getMapValue(tdmNode);
        DSQLMapElem value = from(valueNode);
        map.setValue(value);
        saveAsRefable(tdmNode, map);
        return map;
    }

    /**
     * For an inherited node, the original's children are built with the original pushed on the
     * processing stack. A child that refers back to the original is then caught as recursion, and
     * hpath steps follow the original. Other nodes have their children built directly, each
     * through from().
     */
    private void addChildren(ElemNode tdmNode, Consumer<DSQLMapElem> c) {
        if (ElemNodeUtils.isInherited(tdmNode)) {
            ElemNode originalNode = ElemNodeUtils.getInherited(tdmNode);
            beginProcessing(originalNode);
            addChildren(originalNode, c);
            endProcessing(originalNode);
        } else {
            forEachChild(tdmNode, n -> c.accept(from(n)));
        }
    }

    /**
     * The first child is the item. It goes through from(), so it can itself be a ref or be wrapped
     * again. Dimensions are not saved as refable.
     */
    private DSQLMapElem dimension(ElemNode tdmNode) {
        DSQLMapArray dimension = setUp(tdmNode, _factory.mapArray());
        ElemNode itemNode = (ElemNode) tdmNode.getReadOnlyChildAt(0);
        DSQLMapElem item = from(itemNode);
        dimension.setItem(item);
        return dimension;
    }

    /**
     * Roots and dimensions are never wrapped. A max occurrence of -1 or greater than 1 wraps the
     * element in an array that also gets this node's props. For example, max 5 gives an array with
     * a max occurs prop of 5, max -1 gives an array with no max prop, and max 1 leaves the element
     * unchanged. This runs after fromActual has ended processing, so the hpath is already back at
     * the parent.
     */
    private DSQLMapElem arrayIfNeeded(ElemNode tdmNode, DSQLMapElem dsqlElem) {
        if (tdmNode.isRoot() || tdmNode.isDimension()) {
            return dsqlElem;
        }
        if (tdmNode.getOccurMaxTimes() == -1 || tdmNode.getOccurMaxTimes() > 1) {
            dsqlElem = setUp(tdmNode, _factory.mapArray()).setItem(dsqlElem);
            setArrayRepProps(tdmNode, (DSQLMapArray) dsqlElem);
        }
        return dsqlElem;
    }

    /**
     * A node with attributes becomes a wrapper record holding the attribute element and the
     * primitive, and its default value is then not applied. Otherwise the node's default value is
     * copied onto the primitive.
     */
    private DSQLMapElem primitive(ElemNode tdmNode) {
        DSQLMapElem primitive = isEnum(tdmNode) ? fromEnum(tdmNode) : fromPrimitive(tdmNode);

        if (hasAttributes(tdmNode)) {
            primitive = wrapPrimitiveWithXmlAttributes(tdmNode, primitive);
        } else if (tdmNode.getDefaultValue() != null) {
            ((DSQLMapElemBase<?>) primitive).setDefaultVal(tdmNode.getDefaultValue());
        }
        return primitive;
    }

    /**
     * Follows the inheritance chain until a node says it is an enum or there is no original left.
     */
    protected boolean isEnum(ElemNode tdmNode) {
        if (tdmNode.isEnum()) {
            return true;
        } else {
            if (ElemNodeUtils.isInherited(tdmNode)) {
                return isEnum(ElemNodeUtils.getInherited(tdmNode));
            }
            return false;
        }
    }

    protected boolean hasAttributes(ElemNode tdmNode) {
        if (RuntimeElemHelper.hasAttributes(tdmNode)) {
            return true;
        }
        if (ElemNodeUtils.isInherited(tdmNode)) {
            return hasAttributes(ElemNodeUtils.getInherited(tdmNode));
        }
        return false;
    }

    /**
     * Uses the node's own attribute header if there is one, else walks up the originals. The walk
     * stops when the original is missing or is the node itself, which prevents an endless loop.
     */
    protected ElemNode getAttributes(ElemNode tdmNode) {
        ElemNode attrNode = (ElemNode) RuntimeElemHelper.getAttributeHeader(tdmNode);
        if (attrNode == null) {
            ElemNode inheritedNode = ElemNodeUtils.getInherited(tdmNode);
            if (inheritedNode != null && inheritedNode != tdmNode) {
                return getAttributes(inheritedNode);
            }
        }
        return attrNode;
    }

    /**
     * Codes 0, 2 and 4 all produce a string element. Code 22 goes through fromDecimal so precision
     * and scale are set. Unlisted codes throw IllegalArgumentException.
     */
    private DSQLMapPrimitiveElem fromPrimitive(ElemNode tdmNode) {
        switch (tdmNode.getDataType()) {
        case 0:
            return setUp(tdmNode, _factory.mapString());
        case 1:
            return setUp(tdmNode, _factory.mapBoolean());
        case 2:
            return setUp(tdmNode, _factory.mapString());
        case 3:
            return setUp(tdmNode, _factory.mapBinary());
        case 4:
            return setUp(tdmNode, _factory.mapString());
        case 5:
            return setUp(tdmNode, _factory.mapChar());
        case 10:
            return setUp(tdmNode, _factory.mapByte());
        case 11:
            return setUp(tdmNode, _factory.mapShort());
        case 12:
            return setUp(tdmNode, _factory.mapInt());
        case 13:
            return setUp(tdmNode, _factory.mapLong());
        case 14:
            return setUp(tdmNode, _factory.mapUByte());
        case 15:
            return setUp(tdmNode, _factory.mapUShort());
        case 16:
            return setUp(tdmNode, _factory.mapUInt());
        case 20:
            return setUp(tdmNode, _factory.mapFloat());
        case 21:
            return setUp(tdmNode, _factory.mapDouble());
        case 22:
            return fromDecimal(tdmNode);
        case 23:
            return setUp(tdmNode, _factory.mapDuration());
        case 30:
            return setUp(tdmNode, _factory.mapDateTime());
        case 31:
            return setUp(tdmNode, _factory.mapDate());
        case 32:
            return setUp(tdmNode, _factory.mapTime());
        default:
            throw new IllegalArgumentException();
        }
    }

    private DSQLMapDecimal fromDecimal(ElemNode tdmNode) {
        DSQLMapDecimal decimal = setUp(tdmNode, _factory.mapDecimal());
        setDecimalProps(tdmNode, decimal);
        return decimal;
    }

    /**
     * Packed decimal formats derive precision from the byte size as size times two minus one. For
     * example, a min size of 5 gives precision 9 when packed and 5 otherwise. A min size of zero
     * or -1 falls back to 18. The scale always comes from the node's decimal positions.
     */
    protected void setDecimalProps(ElemNode tdmNode, DSQLMapDecimal decimal) {
        if (tdmNode.getMinSize() > 0) {
            if (tdmNode.getDataFormat() == ElemNode.DF_DEC_PACKED_SIGNED
                    || tdmNode.getDataFormat() == ElemNode.DF_DEC_PACKED) {
                decimal.setPrecision(tdmNode.getMinSize() * 2 - 1);
            } else {
                decimal.setPrecision(tdmNode.getMinSize());
            }
        } else {
            decimal.setPrecision(DEFAULT_DECIMAL_PRECISION);
        }
        decimal.setScale(tdmNode.getDecimalPositions());
    }

    /**
     * Accepts fewer data codes than fromPrimitive. For example, an enum with code 0, which
     * fromPrimitive would make a string, throws here because toSymbolType has no case for it.
     */
    private DSQLMapEnumBase<?, ?> fromEnum(ElemNode tdmNode) {
        DSQLMapSymbolType symbolType = toSymbolType(tdmNode);
        switch (symbolType) {
        case STRING:
            return fromEnumString(tdmNode);
        case BOOLEAN:
            return fromEnumBoolean(tdmNode);
        case BYTE:
            return fromEnumByte(tdmNode);
        case UBYTE:
            return fromEnumUByte(tdmNode);
        case SHORT:
            return fromEnumShort(tdmNode);
        case USHORT:
            return fromEnumUShort(tdmNode);
        case INT:
            return fromEnumInt(tdmNode);
        case UINT:
            return fromEnumUInt(tdmNode);
        case LONG:
            return fromEnumLong(tdmNode);
        case DECIMAL:
        case NUMBER:
            return fromEnumDecimal(tdmNode);
        default:
            throw new IllegalArgumentException();
        }
    }

    /**
     * Codes 20, 21 and 22 all map to DECIMAL, so those enums get BigDecimal symbols. Any other
     * code throws.
     */
    protected DSQLMapSymbolType toSymbolType(ElemNode tdmNode) {
        switch (tdmNode.getDataType()) {
        case 1:
            return DSQLMapSymbolType.BOOLEAN;
        case 2:
            return DSQLMapSymbolType.STRING;
        case 10:
            return DSQLMapSymbolType.BYTE;
        case 14:
            return DSQLMapSymbolType.UBYTE;
        case 11:
            return DSQLMapSymbolType.SHORT;
        case 15:
            return DSQLMapSymbolType.USHORT;
        case 12:
            return DSQLMapSymbolType.INT;
        case 16:
            return DSQLMapSymbolType.UINT;
        case 13:
            return DSQLMapSymbolType.LONG;
        case 20:
        case 21:
        case 22:
            return DSQLMapSymbolType.DECIMAL;
        default:
            throw new IllegalArgumentException();
        }
    }

    private DSQLMapEnumString fromEnumString(ElemNode tdmNode) {
        DSQLMapEnumString dsqlEnum = setUp(tdmNode, _factory.mapEnumString());
        setSymbols(tdmNode, dsqlEnum);
        return dsqlEnum;
    }

    /**
     * Each symbol is a child node whose name is the symbol value. Descriptions are set only if at
     * least one symbol has one, and then as a list with one entry per symbol.
     */
    protected void setSymbols(ElemNode tdmNode, DSQLMapEnumString dsqlEnum) {
        dsqlEnum.setSymbols(toStringSymbols(tdmNode));
        if (hasSymbolDescriptions(tdmNode)) {
            dsqlEnum.setDescriptions(getSymbolDescriptions(tdmNode));
        }
    }

    private DSQLMapEnumBoolean fromEnumBoolean(ElemNode tdmNode) {
        DSQLMapEnumBoolean dsqlEnum = setUp(tdmNode, _factory.mapEnumBoolean());
        setSymbols(tdmNode, dsqlEnum);
        return dsqlEnum;
    }

    private DSQLMapEnumDecimal fromEnumDecimal(ElemNode tdmNode) {
        DSQLMapEnumDecimal dsqlEnum = setUp(tdmNode, _factory.mapEnumDecimal());
        setSymbols(tdmNode, dsqlEnum);
        return dsqlEnum;
    }

    private DSQLMapEnumLong fromEnumLong(ElemNode tdmNode) {
        DSQLMapEnumLong dsqlEnum = setUp(tdmNode, _factory.mapEnumLong());
        setSymbols(tdmNode, dsqlEnum);
        return dsqlEnum;
    }

    private DSQLMapEnumUInt fromEnumUInt(ElemNode tdmNode) {
        DSQLMapEnumUInt dsqlEnum = setUp(tdmNode, _factory.mapEnumUInt());
        setSymbols(tdmNode, dsqlEnum);
        return dsqlEnum;
    }

    private DSQLMapEnumInt fromEnumInt(ElemNode tdmNode) {
        DSQLMapEnumInt dsqlEnum = setUp(tdmNode, _factory.mapEnumInt());
        setSymbols(tdmNode, dsqlEnum);
        return dsqlEnum;
    }

    private DSQLMapEnumUShort fromEnumUShort(ElemNode tdmNode) {
        DSQLMapEnumUShort dsqlEnum = setUp(tdmNode, _factory.mapEnumUShort());
        setSymbols(tdmNode, dsqlEnum);
        return dsqlEnum;
    }

    private DSQLMapEnumShort fromEnumShort(ElemNode tdmNode) {
        DSQLMapEnumShort dsqlEnum = setUp(tdmNode, _factory.mapEnumShort());
        setSymbols(tdmNode, dsqlEnum);
        return dsqlEnum;
    }

    private DSQLMapEnumUByte fromEnumUByte(ElemNode tdmNode) {
        DSQLMapEnumUByte dsqlEnum = setUp(tdmNode, _factory.mapEnumUByte());
        setSymbols(tdmNode, dsqlEnum);
        return dsqlEnum;
    }

    private DSQLMapEnumByte fromEnumByte(ElemNode tdmNode) {
        DSQLMapEnumByte dsqlEnum = setUp(tdmNode, _factory.mapEnumByte());
        setSymbols(tdmNode, dsqlEnum);
        return dsqlEnum;
    }

    /**
     * Byte and unsigned byte enums keep their symbols as strings, unlike the wider integer types.
     */
    protected void setSymbols(ElemNode tdmNode, DSQLMapEnumByte dsqlEnum) {
        dsqlEnum.setSymbols(toStringSymbols(tdmNode));
        if (hasSymbolDescriptions(tdmNode)) {
            dsqlEnum.setDescriptions(getSymbolDescriptions(tdmNode));
        }
    }

    protected void setSymbols(ElemNode tdmNode, DSQLMapEnumUByte dsqlEnum) {
        dsqlEnum.setSymbols(toStringSymbols(tdmNode));
        if (hasSymbolDescriptions(tdmNode)) {
            dsqlEnum.setDescriptions(getSymbolDescriptions(tdmNode));
        }
    }

    /**
     * The symbol names are parsed as BigDecimal. A name that is not numeric throws
     * NumberFormatException.
     */
    protected void setSymbols(ElemNode tdmNode, DSQLMapEnumShort dsqlEnum) {
        dsqlEnum.setSymbols(toNumberSymbols(tdmNode));
        if (hasSymbolDescriptions(tdmNode)) {
            dsqlEnum.setDescriptions(getSymbolDescriptions(tdmNode));
        }
    }

    protected void setSymbols(ElemNode tdmNode, DSQLMapEnumUShort dsqlEnum) {
        dsqlEnum.setSymbols(toNumberSymbols(tdmNode));
        if (hasSymbolDescriptions(tdmNode)) {
            dsqlEnum.setDescriptions(getSymbolDescriptions(tdmNode));
        }
    }

    protected void setSymbols(ElemNode tdmNode, DSQLMapEnumInt dsqlEnum) {
        dsqlEnum.setSymbols(toNumberSymbols(tdmNode));
        if (hasSymbolDescriptions(tdmNode)) {
            dsqlEnum.setDescriptions(getSymbolDescriptions(tdmNode));
        }
    }

    protected void setSymbols(ElemNode tdmNode, DSQLMapEnumUInt dsqlEnum) {
        dsqlEnum.setSymbols(toNumberSymbols(tdmNode));
        if (hasSymbolDescriptions(tdmNode)) {
            dsqlEnum.setDescriptions(getSymbolDescriptions(tdmNode));
        }
    }

    protected void setSymbols(ElemNode tdmNode, DSQLMapEnumLong dsqlEnum) {
        dsqlEnum.setSymbols(toNumberSymbols(tdmNode));
        if (hasSymbolDescriptions(tdmNode)) {
            dsqlEnum.setDescriptions(getSymbolDescriptions(tdmNode));
        }
    }

    protected void setSymbols(ElemNode tdmNode, DSQLMapEnumDecimal dsqlEnum) {
        dsqlEnum.setSymbols(toNumberSymbols(tdmNode));
        if (hasSymbolDescriptions(tdmNode)) {
            dsqlEnum.setDescriptions(getSymbolDescriptions(tdmNode));
        }
    }

    /**
     * Boolean.valueOf maps any name other than true, ignoring case, to false.
     */
    protected void setSymbols(ElemNode tdmNode, DSQLMapEnumBoolean dsqlEnum) {
        dsqlEnum.setSymbols(toBooleanSymbols(tdmNode));
        if (hasSymbolDescriptions(tdmNode)) {
            dsqlEnum.setDescriptions(getSymbolDescriptions(tdmNode));
        }
    }

    protected List<String> toStringSymbols(ElemNode tdmNode) {
        List<String> list = new ArrayList<>();
        forEachChild(tdmNode, n -> list.add(n.getName()));
        return list;
    }

    protected List<Number> toNumberSymbols(ElemNode tdmNode) {
        List<Number> list = new ArrayList<>();
        forEachChild(tdmNode, n -> list.add(new BigDecimal(n.getName())));
        return list;
    }

    protected List<Boolean> toBooleanSymbols(ElemNode tdmNode) {
        List<Boolean> list = new ArrayList<>();
        forEachChild(tdmNode, n -> list.add(Boolean.valueOf(n.getName())));
        return list;
    }

    /**
     * Unlike forEachChild, this scan ignores cancellation.
     */
    protected boolean hasSymbolDescriptions(ElemNode tdmNode) {
        for (int i = 0; i < tdmNode.getReadOnlyChildCount(); i++) {
            ElemNode symbolNode = (ElemNode) tdmNode.getReadOnlyChildAt(i);
            if (symbolNode.hasDescriptions()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Missing descriptions become empty strings, so the list stays index-aligned with the symbols.
     */
    protected List<String> getSymbolDescriptions(ElemNode tdmNode) {
        List<String> list = new ArrayList<>();
        forEachChild(tdmNode, n -> list.add(getDescription(n)));
        return list;
    }

    protected String getDescription(ElemNode tdmNode) {
        String description = tdmNode.getDescription();
        return description != null ? description : "";
    }

    /**
     * Returns the element itself, typed as its concrete class, so callers can chain setters such
     * as setItem.
     */
    private <T extends DSQLMapElemBase<T>> T setUp(ElemNode tdmNode, T dsqlElem) {
        setProps(tdmNode, dsqlElem);
        return dsqlElem;
    }

    /**
     * The name is set first because the original name is computed by comparing against it.
     * Representations come before rep props because setRepresentations pushes the row element and
     * collects row paths, which isRowElem reads in setCommonRepProps. Expression props come last.
     */
    protected void setProps(ElemNode tdmNode, DSQLMapElemBase<?> dsqlElem) {
        dsqlElem.setName(toDSQLName(tdmNode));
        dsqlElem.setOriginalName(toOriginalName(tdmNode, dsqlElem.getName()));
        dsqlElem.setExternalName(tdmNode.getExternalName());
        dsqlElem.setDescription(tdmNode.getDescription());
        dsqlElem.setMandatory(!tdmNode.isOptional(true));
        dsqlElem.setNullable(tdmNode.isNullable());
        dsqlElem.setInvisible(!tdmNode.isVisible());
        dsqlElem.setSequenceId(tdmNode.getSequenceId());
        dsqlElem.setDeleted(false);
        setRepresentations(tdmNode, dsqlElem);
        setRepProps(tdmNode, dsqlElem);
    }

    /**
     * A node name index greater than 1 appends an underscore suffix one lower. For example, ITEM
     * with index 3 becomes ITEM_2, while index 0 or 1 leaves ITEM unchanged. Escaping for
     * backticks and for reserved words follows.
     */
    public String toDSQLName(ElemNode tdmNode) {
        String dsqlName = tdmNode.getName();
        int i = tdmNode.getNodeNameIndex();
        if (i > 1) {
            dsqlName += "_" + (i - 1);
        }
        dsqlName = DSQLMapModelUtils.escapeFromBackticks(dsqlName);
        dsqlName = DSQLMapModelUtils.escapeReservedDsqlKeywordsAndLiterals(dsqlName);
        return dsqlName;
    }

    /**
     * Null when the DSQL name is identical to the node name, so an original name is stored only
     * when escaping or suffixing changed it.
     */
    public String toOriginalName(ElemNode tdmNode, String dsqlName) {
        return dsqlName.equals(tdmNode.getName()) ? null : tdmNode.getName();
    }

    /**
     * The runtime found here becomes the default only if it is supported, else the default is
     * null. The lookup itself pushes a row entry whenever a runtime is found.
     */
    protected void setRepresentations(ElemNode tdmNode, DSQLMapElemBase<?> dsqlElem) {
        RepRuntime repRuntime = getRepRuntimeAndSetRow(tdmNode);
        DSQLMapElemRepresentation defaultRep =
                isSupportedRep(repRuntime) ? toDSQLMapElemRepresentation(repRuntime) : null;
        setRepresentations(tdmNode, defaultRep, dsqlElem);
    }

    /**
     * Alternatives are computed only for a root that has a struct node. They are the supported
     * struct representations not equal to the default. An empty result leaves the alternatives
     * null rather than an empty list.
     */
    protected void setRepresentations(ElemNode tdmNode, DSQLMapElemRepresentation defaultRep,
            DSQLMapElemBase<?> dsqlElem) {
        dsqlElem.setRepresentation(defaultRep);
        dsqlElem.setAlternativeRepresentations(null);
        if (tdmNode.isRoot() && tdmNode.getStructNode() != null) {
            List<DSQLMapElemRepresentation> representations = getDSQLMapElemRepresentations(tdmNode);
            List<DSQLMapElemRepresentation> altRepresentations = representations.stream()
                    .filter(r -> !r.equals(defaultRep))
                    .collect(Collectors.toList());
            if (!altRepresentations.isEmpty()) {
                dsqlElem.setAlternativeRepresentations(altRepresentations);
            }
        }
    }

    protected List<DSQLMapElemRepresentation> getDSQLMapElemRepresentations(ElemNode tdmNode) {
        return getStructureRepresentations(tdmNode).stream()
                .map(this::toDSQLMapElemRepresentation)
                .collect(Collectors.toList());
    }

    protected List<RepRuntime> getStructureRepresentations(ElemNode tdmNode) {
        List<RepRuntime> repRuntimes = ElemNodeUtils.getStructRepRuntimes(tdmNode.getStructNode());
        return repRuntimes.stream()
                .filter(DSQLMapModelGenerator::isSupportedRep)
                .collect(Collectors.toList());
    }

    /**
     * A null runtime is unsupported. Otherwise the decision rests on its rep type number.
     */
    private static boolean isSupportedRep(RepRuntime rep) {
        if (rep != null && isSupportedRep(ElemNodeUtils.getRepTypeNumber(rep))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Every type number except 174 and 175 counts as supported.
     */
    private static boolean isSupportedRep(int repTypeNumber) {
        if (174 != repTypeNumber && 175 != repTypeNumber) {
            return true;
        } else {
            return false;
        }
    }

    protected static SchemaExternalConstants.Representation getRepresentation(RepRuntime repRuntime) {
        return ExporterAvroBase.getRepresentation(repRuntime);
    }

    /**
     * Pairs the representation kind with the rep config serialized as a JSON string.
     */
    protected DSQLMapElemRepresentation toDSQLMapElemRepresentation(RepRuntime repRuntime) {
        SchemaExternalConstants.Representation rep = getRepresentation(repRuntime);
        String repConfig = getRepConfigAsString(repRuntime);
        return new DSQLMapElemRepresentation(rep, repConfig);
    }

    /**
     * Clears old props first, so the element carries only what this node yields. Common props come
     * first, then each format-specific generator in turn, then expression props.
     */
    private void setRepProps(ElemNode tdmNode, DSQLMapElemBase<?> dsqlElem) {
        dsqlElem.clearRepProps();
        setCommonRepProps(tdmNode, dsqlElem);

        DSQLMapModelXmlPropsGenerator.setXmlProps(tdmNode, dsqlElem);

        DSQLMapModelCobolPropsGenerator.setCobolProps(tdmNode, dsqlElem);

        DSQLMapModelFlatPropsGenerator.setFlatProps(tdmNode, dsqlElem);

        DSQLMapModelEdiPropsGenerator.setEdiProps(tdmNode, dsqlElem);

        DSQLMapModelAvroPropsGenerator.setAvroProps(tdmNode, dsqlElem);

        // calculated from exprNode
        setExprProps(tdmNode, dsqlElem);
    }

    /**
     * Arrays get none of these, so length and format props stay on the item and the wrapper
     * carries only occurs props. Sizes of -1 are left out. When a primitive node with attributes
     * is being set up as a record, which is the attribute wrapper built in
     * wrapPrimitiveWithXmlAttributes, that record is flagged as the wrapper.
     */
    private void setCommonRepProps(ElemNode tdmNode, DSQLMapElemBase<?> dsqlElem) {
        if (dsqlElem.getElemType().equals(DSQLMapElemType.ARRAY))
            return;
        if (tdmNode.getMinSize() != -1) {
            dsqlElem.setRepProp("talend.min.len", tdmNode.getMinSize());
        }
        if (tdmNode.getMaxSize() != -1) {
            dsqlElem.setRepProp("talend.max.len", tdmNode.getMaxSize());
        }
        if (isRowElem(tdmNode)) {
            dsqlElem.setRepProp("talend.row.element", Boolean.TRUE.toString());
        }
        if (tdmNode.isPrimitive()) {
            setPrimitiveRepProps(tdmNode, dsqlElem);
            if (hasAttributes(tdmNode) && dsqlElem instanceof DSQLMapRecord) {
                ((DSQLMapRecord) dsqlElem).setXmlPrimitiveWrapper();
            }
        }
    }

    /**
     * Calendar and timestamp formats get fixed values. Other formats are looked up in the shared
     * format table, and a format with no entry gets no prop.
     */
    private void setPrimitiveRepProps(ElemNode tdmNode, DSQLMapElemBase<?> dsqlElem) {
        switch (tdmNode.getDataFormat()) {
        case ElemNode.DF_DATETIME_CALENDAR:
            dsqlElem.setRepProp("talend.data.format", "calendar");
            break;
        case ElemNode.DF_DATETIME_TIMESTAMP:
            dsqlElem.setRepProp("talend.data.format", "timestamp");
            break;
        default:
            String df = CommonDataFormats.DF_TO_AVRO_SCHEMA.get(tdmNode.getDataFormat());
            if (df != null) {
                dsqlElem.setRepProp("talend.data.format", df);
            }
            break;
        }
    }

    /**
     * Min occurs is recorded only when positive and max occurs only when above 1, so an unbounded
     * max of -1 adds none. The optional array flag clears the array's mandatory flag. The optional
     * item flag clears the item's mandatory flag and sets a null position on the item, but only
     * when that position is positive.
     */
    protected void setArrayRepProps(ElemNode tdmNode, DSQLMapArray dsqlElem) {
        if (tdmNode.getOccurMinTimes() > 0) {
            dsqlElem.setRepProp("talend.min.occurs", tdmNode.getOccurMinTimes());
        }
        if (tdmNode.getOccurMaxTimes() > 1) {
            dsqlElem.setRepProp("talend.max.occurs", tdmNode.getOccurMaxTimes());
        }

        if (tdmNode.getAvroProps().isAvroOptionalArray() && dsqlElem.isMandatory()) {
            dsqlElem.setMandatory(false);
        }

        if (tdmNode.getAvroProps().isAvroArrayOptionalItem()
                && dsqlElem.getItem().isMandatory()) {
            DSQLMapElemBase<?> item = (DSQLMapElemBase<?>) dsqlElem.getItem();
            item.setMandatory(false);
            // prop applies to item generator
            if (tdmNode.getAvroProps().getAvroArrayOptionalItemNullPosition().intValue() > 0) {
                DSQLMapModelAvroPropsGenerator.setNullPosition(item,
                        tdmNode.getAvroProps().getAvroArrayOptionalItemNullPosition());
            }
        }
    }

    /**
     * Requires the operand set, which only beginProcessing fills. Because an array wrapper is set
     * up with the same node as its item, these props are computed again on the wrapper, but
     * setAsExprOperand skips arrays.
     */
    private void setExprProps(ElemNode tdmNode, DSQLMapElemBase<?> dsqlElem) {
        setExprProp(tdmNode, dsqlElem, ElemNode.EMIT_EXPR,
                SchemaExpressionConstants.EXPRESSION_EMIT);
        setExprProp(tdmNode, dsqlElem, ElemNode.ISPRESENT_EXPR,
                SchemaExpressionConstants.EXPRESSION_IS_PRESENT);
        setExprProp(tdmNode, dsqlElem, ElemNode.VALUE_EXPR,
                SchemaExpressionConstants.EXPRESSION_VALUE);
        setUtilExprProp(tdmNode, dsqlElem);
        setIOExprProp(tdmNode, dsqlElem);
        if (_exprOperands.contains(tdmNode)) {
            setAsExprOperand(tdmNode, dsqlElem);
        }
    }

    /**
     * Without a provider the expression is an empty string, and it is still stored.
     */
    private void setExprProp(ElemNode tdmNode, DSQLMapElemBase<?> dsqlElem, int exprType,
            String constant) {
        ExprNode exprNode = ExprUtils.getExprNode(tdmNode, exprType);
        if (exprNode != null) {
            String expression = exportAsExpression(exprNode);
            dsqlElem.setRepProp(constant, expression);
        }
    }

    /**
     * Only a set-element-property function is handled. Its value argument is the child at the
     * index the function gives, and an out-of-range index sets nothing. The cases fall through:
     * property 1 sets offset, length and loop count; 2 sets length and loop count; 3 only the loop
     * count; any other value sets nothing. The loop count also needs the element to be an array,
     * or the node to be optional and not an array.
     */
    private void setUtilExprProp(ElemNode tdmNode, DSQLMapElemBase<?> dsqlElem) {
        ExprNode exprNode = tdmNode.getExpr(ElemNode.UTIL_EXPR);
        if (exprNode == null) {
            return;
        }
        FuncNode funcNode = exprNode.getFunc();
        if (funcNode instanceof SetElemPropNode) {
            SetElemPropNode setElemProp = (SetElemPropNode) funcNode;
            int childCount = exprNode.getReadOnlyChildCount();
            int valueIndex = setElemProp.getValueProperty();
            if (valueIndex < childCount) {
                ExprNode valueExprNode = (ExprNode) exprNode.getReadOnlyChildAt(valueIndex);
                String expression = exportAsExpression(valueExprNode);
                expression = makeReferencesRelativeToConnection(expression);
                switch (setElemProp.getProperty()) {
                case 1:
                    dsqlElem.setRepProp(SchemaExpressionConstants.EXPRESSION_SET_OFFSET, expression);
                    // notice missing break
                case 2:
                    dsqlElem.setRepProp(SchemaExpressionConstants.EXPRESSION_SET_LENGTH, expression);
                    // notice missing break
                case 3:
                    if (DSQLMapModelUtils.isArray(dsqlElem) || (!tdmNode.isArray() && tdmNode.isOptional())) {
                        dsqlElem.setRepProp(SchemaExpressionConstants.EXPRESSION_SET_LOOP_COUNT, expression);
                        DSQLMapModelCobolPropsGenerator.setCobolOdoProps(valueExprNode, dsqlElem, this::makeReferencesRelativeToConnection);
                    }
                    break;
                default:
                }
            }
        }
    }

    /**
     * Removes every occurrence of the enclosing connection's parent path from the expression. For
     * example, with that prefix /ROOT/CONNECTION, the expression /ROOT/CONNECTION/LEN becomes
     * /LEN. A path whose only slash is the first character leaves an empty prefix, and the
     * expression is then returned unchanged.
     */
    private String makeReferencesRelativeToConnection(String expression) {
        if (_currentConnectionElem.isEmpty()) {
            return expression;
        }
        ElemNode connectionElem = _currentConnectionElem.peek();
        String prefix = connectionElem.getPathToRoot(); // /ROOT/CONNECTION/AFTER_CONNECTION
        int p = prefix.lastIndexOf("/");
        if (p > -1) {
            prefix = prefix.substring(0, p); // /ROOT/CONNECTION
        }
        return (prefix != null && !prefix.isEmpty()) ? expression.replace(prefix, "") : expression;
    }

    /**
     * Pushes and pops are balanced because startElement and endElement test the same node the same
     * way.
     */
    private void startElement(ElemNode tdmNode) {
        if (isConnectionElem(tdmNode)) {
            _currentConnectionElem.push(tdmNode);
        }
    }

    private void endElement(ElemNode tdmNode) {
        if (isConnectionElem(tdmNode)) {
            _currentConnectionElem.pop();
        }
    }

    private boolean isConnectionElem(ElemNode tdmNode) {
        if (tdmNode.getExpr(ElemNode.IO_EXPR) != null) {
            FuncNode funcNode = tdmNode.getExpr(ElemNode.IO_EXPR).getFunc();
            if (funcNode instanceof IoReadUrlNode || funcNode instanceof IoWriteUrlNode) {
                return true;
            }
        }
        return false;
    }

    /**
     * A nested read stores the name of the node's effective rep type. A URL read stores the rep
     * name, the constant URL and the start offset and length argument expressions. A URL write
     * stores the rep name, the append flag and the URL argument expression. Its constant URL is
     * stored only when there is no URL argument expression.
     */
    private void setIOExprProp(ElemNode tdmNode, DSQLMapElemBase<?> dsqlElem) {
        ExprNode exprNode = tdmNode.getExpr(ElemNode.IO_EXPR);
        if (exprNode == null) {
            return;
        }
        FuncNode funcNode = exprNode.getFunc();
        if (funcNode instanceof IoReadNestedNode) {
            RepRuntime rep = tdmNode.getEffectiveRep();
            String expression = rep.getRepType().getName();
            dsqlElem.setRepProp(SchemaExpressionConstants.EXPRESSION_IO_READ_NESTED, expression);
        } else if (funcNode instanceof IoReadUrlNode) {
            IoReadUrlNode ioReadUrlNode = (IoReadUrlNode) funcNode;
            dsqlElem.setRepProp(SchemaExpressionConstants.EXPRESSION_IO_READ_URL_REP,
                    ioReadUrlNode.getRepName());
            dsqlElem.setRepProp(SchemaExpressionConstants.EXPRESSION_IO_READ_URL_VALUE_CST,
                    ioReadUrlNode.getUrl());
            dsqlElem.setRepProp(SchemaExpressionConstants.EXPRESSION_IO_READ_URL_START_OFFSET,
                    getArgExpression(exprNode, "Start Offset"));
            dsqlElem.setRepProp(SchemaExpressionConstants.EXPRESSION_IO_READ_URL_LENGTH,
                    getArgExpression(exprNode, "Length"));
        } else if (funcNode instanceof IoWriteUrlNode) {
            IoWriteUrlNode ioWriteUrlNode = (IoWriteUrlNode) funcNode;
            dsqlElem.setRepProp(SchemaExpressionConstants.EXPRESSION_IO_WRITE_URL_REP,
                    ioWriteUrlNode.getRepName());
            dsqlElem.setRepProp(SchemaExpressionConstants.EXPRESSION_IO_WRITE_URL_APPEND,
                    Boolean.toString(ioWriteUrlNode.isAppend()));
            String argExpression = getArgExpression(exprNode, "URL");
            dsqlElem.setRepProp(SchemaExpressionConstants.EXPRESSION_IO_WRITE_URL_VALUE_ARG,
                    argExpression);
            if (argExpression == null) {
                dsqlElem.setRepProp(SchemaExpressionConstants.EXPRESSION_IO_WRITE_URL_VALUE_CST,
                        ioWriteUrlNode.getUrl());
            }
        }
    }

    /**
     * An argument that is absent or exports as an empty string gives null. Without a provider
     * every argument exports as empty, so the result is always null.
     */
    private String getArgExpression(ExprNode exprNode, String argName) {
        ExprNode argNode = ExprUtils.getArgExprNode(exprNode, argName);
        if (argNode != null) {
            String argExpr = exportAsExpression(argNode);
            return argExpr.isEmpty() ? null : argExpr;
        }
        return null;
    }

    /** Empty without a provider. */
    protected String exportAsExpression(ExprNode exprNode) {
        return _dsqlExpressionGenerator == null ? "" : _dsqlExpressionGenerator.exportAsExpression(exprNode);
    }

    /**
     * Records the builder's current path for this node, so the provider's toHPath can resolve it
     * during later expression exports. It must run while the builder is positioned at the node,
     * inside its begin/end processing. Arrays are skipped because their wrapper is set up after
     * processing has ended and would store the parent's path.
     */
    public void setAsExprOperand(ElemNode tdmNode, DSQLMapElem dsqlElem) {
        if (dsqlElem.getElemType().equals(DSQLMapElemType.ARRAY))
            return;
        _operandHPath.put(tdmNode, _hpathBuilder.get());
        ((DSQLMapElemBase<?>) dsqlElem).setRepProp("talend.expr.operand", true);
    }

    /**
     * A root is never a row. Any other node is a row if it is the top row entry or if its
     * identifying path was collected from a representation runtime.
     */
    private boolean isRowElem(ElemNode tdmNode) {
        if (tdmNode.isRoot()) {
            return false;
        }
        ElemNode rowElem = _currentRowElem.isEmpty() ? null : _currentRowElem.peek();
        if (tdmNode.equals(rowElem)) {
            return true;
        }
        if (_rowPaths.contains(tdmNode.getIdentifyingPath())) {
            return true;
        }
        return false;
    }

    /**
     * A node with an IO expression takes the rep named by that expression in the struct the
     * function refers to, with that struct's root as the row root. Failing that, a root node takes
     * its main effective rep and is its own row root. Any runtime found here pushes a row entry.
     */
    private RepRuntime getRepRuntimeAndSetRow(ElemNode tdmNode) {
        RepRuntime repRuntime = null;
        ElemNode rootRepElem = null;
        ExprNode exprNode = tdmNode.getExpr(ElemNode.IO_EXPR);
        if (exprNode != null) {
            StructNode structNode = IoNode.getStructForExprHolder(tdmNode);
            if (structNode != null) {
                IoNode ioNode = (IoNode) exprNode.getFunc();
                RepNode repNode = structNode.getRepByName(ioNode.getRepName());
                if (repNode != null) {
                    repRuntime = repNode.getRepRuntime();
                    rootRepElem = structNode.getRootElem();
                }
            }
        }
        if (repRuntime == null && tdmNode.isRoot()) {
            repRuntime = tdmNode.getMainEffectiveRep();
            rootRepElem = tdmNode;
        }
        if (repRuntime != null) {
            setRowFromRepRuntime(repRuntime, rootRepElem, tdmNode);
        }
        return repRuntime;
    }

    /**
     * Rows that the runtime prepares and its own row element path are added to the shared path
     * set. The row element it computes is pushed, after being remapped under tdmNode when
     * isRowElemRelativeTo says so.
     */
    protected void setRowFromRepRuntime(RepRuntime repRuntime, ElemNode rootRepElem, ElemNode tdmNode) {
        if (repRuntime.isRequiresSetUpRow()) {
            repRuntime.setUpRows(rootRepElem);
            if (repRuntime.getSetUpRows() != null) {
                _rowPaths.addAll(repRuntime.getSetUpRows());
            }
        }
        if (repRuntime.getRowElemPath() != null) {
            _rowPaths.add(repRuntime.getRowElemPath());
        }
        ElemNode rowElem = (ElemNode) repRuntime.calcRecord(rootRepElem);
        if (isRowElemRelativeTo(tdmNode, rowElem)) {
            rowElem = findRowElemIn(tdmNode, rowElem);
        }
        _currentRowElem.add(rowElem);
    }

    /**
     * The row must be looked up again under the node only when the row is not a root and the node
     * inherits from a type but differs from it.
     */
    private boolean isRowElemRelativeTo(ElemNode tdmNode, ElemNode rowElem) {
        if (!rowElem.isRoot() && tdmNode.hasInheritsFrom() && tdmNode.isDifferentFromInherited()) {
            return true;
        }
        return false;
    }

    /**
     * Drops the first component of the row's path and looks the rest up under tdmNode. For
     * example, a path with three components is looked up by its last two. A path with one
     * component returns the row unchanged.
     */
    private ElemNode findRowElemIn(ElemNode tdmNode, ElemNode rowElem) {
        String rowPathFromRoot = rowElem.getIdentifyingPath();
        int i = PathUtils.getPathComponentCount(rowPathFromRoot);
        if (i > 1) {
            String rowRelativePath = PathUtils.getLastComponents(i - 1, rowPathFromRoot);
            return (ElemNode) tdmNode.findChildByPath(rowRelativePath);
        }
        return rowElem;
    }

    /**
     * Pops the row entry only for elements that carry a representation, the same elements whose
     * setUp pushed one.
     */
    private void endRepresentation(DSQLMapElem dsqlElem) {
        if (dsqlElem != null && dsqlElem.getRepresentation() != null) {
            _currentRowElem.pop();
        }
    }

    /**
     * Without an attribute header the primitive is returned as is. Otherwise a record set up from
     * the same node holds the attribute element, built through from(), together with the
     * primitive.
     */
    private DSQLMapElem wrapPrimitiveWithXmlAttributes(ElemNode tdmNode, DSQLMapElem dsqlElem) {
        ElemNode attrNode = getAttributes(tdmNode);
        if (attrNode == null) {
            return dsqlElem;
        }
        DSQLMapRecord wrapper = setUp(tdmNode, _factory.mapRecord());
        return wrapper.setXmlPrimitiveWrapperFields(from(attrNode), dsqlElem);
    }

    /**
     * An unsupported rep surfaces as an unchecked IllegalArgumentException.
     */
    private String getRepConfigAsString(RepRuntime repRuntime) {
        try {
            RepConfigBase repConfig = RepConfigExtensionManager.getInstance().getRepConfig(repRuntime);
            return repConfig.getJSONObject().toString();
        } catch (UnsupportedRepException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
