/*
 * Walks a parsed model tree by double dispatch and rebuilds it as folder containers, struct nodes
 * and element nodes through the importer API. Three stacks hold the current folder, struct and
 * element, and most visit methods write into the element on top of _elemNodes. The walk must begin
 * at a ModelFolder, because structures read the folder stack and only the first folder seeds it.
 * _visited stops folders, structures and structured groups from being built twice, while _recurse
 * stops cycles through groups and maps on the current path. Elements typed by a separate structure
 * are listed per structure UID rather than expanded.
 */
package com.valtano.transform.importing;

import com.valtano.transform.runtime.StructFactory;
import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.StructNode;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import javax.xml.namespace.QName;

import org.eclipse.core.resources.IContainer;
import org.talend.transform.parser.model.HasDocumentation;
import org.talend.transform.parser.model.IsVisitable;
import org.talend.transform.parser.model.ModelAllType;
import org.talend.transform.parser.model.ModelAnyType;
import org.talend.transform.parser.model.ModelAttribute;
import org.talend.transform.parser.model.ModelBinaryType;
import org.talend.transform.parser.model.ModelBooleanType;
import org.talend.transform.parser.model.ModelChoiceType;
import org.talend.transform.parser.model.ModelDateType;
import org.talend.transform.parser.model.ModelDecimalType;
import org.talend.transform.parser.model.ModelElement;
import org.talend.transform.parser.model.ModelElementStructure;
import org.talend.transform.parser.model.ModelFloatType;
import org.talend.transform.parser.model.ModelFolder;
import org.talend.transform.parser.model.ModelGroupType;
import org.talend.transform.parser.model.ModelIntegerType;
import org.talend.transform.parser.model.ModelMapType;
import org.talend.transform.parser.model.ModelPrimitiveType;
import org.talend.transform.parser.model.ModelSequenceType;
import org.talend.transform.parser.model.ModelStringType;
import org.talend.transform.parser.model.ModelStructure;
import org.talend.transform.parser.model.ModelType;
import org.talend.transform.parser.model.ModelTypeStructure;
import org.talend.transform.parser.model.visitor.Visitor;

public class ModelImporterVisitor implements Visitor {

    /**
     * Appended to descriptions that are cut at SHORT_DESCRIPTION_MAX_LEN characters;
     * addDescription keeps the full text as the long description.
     */
    private static final String DESCRIPTION_ELLIPSIS = "...";
    private static final int SHORT_DESCRIPTION_MAX_LEN = 128;
    /**
     * Name given to the child node that visitAny adds for an any-type.
     */
    private static final QName ANY_NAME = new QName("Any");

    private final ModelImporterApi _importApi;
    private final ModelRepProcessor _repProcessor;

    private final IContainer _rootDirNode;
    private final Stack<IContainer> _folderNodes = new Stack<>();
    private final Stack<StructNode> _structNodes = new Stack<>();
    private final Stack<ElemNode> _elemNodes = new Stack<>();
    /**
     * UIDs of folders, structures and structured groups already built anywhere in the walk; it is
     * never cleared.
     */
    private final Set<Long> _visited = new HashSet<>();
    /**
     * UIDs of groups and maps currently open on the descent path. Each is pushed on entry and
     * popped on every exit, so siblings can still visit them.
     */
    private final Stack<Long> _recurse = new Stack<>();

    /**
     * Struct nodes by model structure UID, kept in creation order.
     */
    private final Map<Long, StructNode> _structsByUid = new LinkedHashMap<>();
    /**
     * For each referenced structure UID, the elements that point to it, in encounter order. It is
     * filled by hookToStruct instead of copying the structure's content.
     */
    private final Map<Long, List<ElemNode>> _elemsByStructUid = new LinkedHashMap<>();

    public ModelImporterVisitor(final ModelImporterApi importApi, final IContainer rootDirNode,
            final ModelRepProcessor repProcessor) {
        _rootDirNode = rootDirNode;
        _repProcessor = repProcessor;
        _importApi = importApi;
    }

    @Override
    public Visitor visit(final ModelFolder dmFolder) {
        visitFolder(dmFolder);
        return this;
    }

    @Override
    public Visitor visit(final ModelElementStructure dmStructure) {
        visitStructure(dmStructure);
        return this;
    }

    @Override
    public Visitor visit(final ModelTypeStructure dmStructure) {
        visitStructure(dmStructure);
        return this;
    }

    @Override
    public Visitor visit(final ModelSequenceType dmGroupType) {
        visitGroup(dmGroupType, ElemNode.GROUP_SEQUENCE);
        return this;
    }

    @Override
    public Visitor visit(final ModelChoiceType dmGroupType) {
        visitGroup(dmGroupType, ElemNode.GROUP_CHOICE);
        return this;
    }

    @Override
    public Visitor visit(final ModelAllType dmGroupType) {
        visitGroup(dmGroupType, ElemNode.GROUP_ALL);
        return this;
    }

    @Override
    public Visitor visit(final ModelElement dmElement) {
        visitElement(dmElement);
        return this;
    }

    @Override
    public Visitor visit(final ModelAttribute attr) {
        // Attributes attach to whatever element is on top of the stack, so an attribute visited
        // with an empty stack throws EmptyStackException.
        addAttribute(_elemNodes.peek(), attr);
        return this;
    }

    @Override
    public Visitor visit(final ModelIntegerType type) {
        visitPrimitive(type);
        return this;
    }

    @Override
    public Visitor visit(final ModelStringType type) {
        visitPrimitive(type);
        return this;
    }

    @Override
    public Visitor visit(final ModelBooleanType type) {
        visitPrimitive(type);
        return this;
    }

    @Override
    public Visitor visit(final ModelDateType type) {
        visitPrimitive(type);
        return this;
    }

    @Override
    public Visitor visit(final ModelDecimalType type) {
        visitPrimitive(type);
        return this;
    }

    @Override
    public Visitor visit(final ModelFloatType type) {
        visitPrimitive(type);
        return this;
    }

    @Override
    public Visitor visit(final ModelBinaryType type) {
        visitPrimitive(type);
        return this;
    }

    @Override
    public Visitor visit(final ModelAnyType type) {
        visitAny(type);
        return this;
    }

    @Override
    public Visitor visit(final ModelMapType type) {
        visitMap(type);
        return this;
    }

    /**
     * The first folder seen maps onto the supplied root container rather than creating one; each
     * later folder gets a child container under the folder on top of the stack. Structures are
     * built before subfolders, and the pop restores the parent for the next sibling.
     */
    private void visitFolder(final ModelFolder dmFolder) {
        if (_visited.contains(dmFolder.getUID())) {
            return;
        }
        _visited.add(dmFolder.getUID());
        if (_folderNodes.isEmpty()) {
            // this is the root folder node
            _folderNodes.push(_rootDirNode);
        } else {
            IContainer parent = _folderNodes.peek();
            IContainer folderContainer = _importApi.createFolder(parent, dmFolder.getName());
            _folderNodes.push(folderContainer);
        }
        dmFolder.getStructures().values().forEach(s -> s.accept(this));
        dmFolder.getSubFolders().values().forEach(f -> f.accept(this));
        _folderNodes.pop();
    }

    /**
     * Names the root element after the structure's element.
     */
    private void visitStructure(final ModelElementStructure dmStructure) {
        visitStructure(dmStructure, dmStructure.getElement().getName(), dmStructure.getElement());
    }

    /**
     * Names the root element after the structure's type.
     */
    private void visitStructure(final ModelTypeStructure dmStructure) {
        visitStructure(dmStructure, dmStructure.getType().getName(), dmStructure.getType());
    }

    /**
     * Each structure is built once. A struct node is created under the current folder, registered
     * by UID, and given a root element that is pushed so that dispatching dmObject fills that
     * root. Both stacks are popped afterwards, so the next structure's nodes land in the right
     * place.
     */
    private <T extends ModelStructure> void visitStructure(final T dmStructure, final QName rootElemName,
            final IsVisitable dmObject) {
        if (_visited.contains(dmStructure.getUID())) {
            return;
        }
        _visited.add(dmStructure.getUID());

        StructNode structNode = createStructNode(_folderNodes.peek(), dmStructure.getName(), rootElemName,
                dmStructure.getRowPath());
        _structNodes.push(structNode);
        _structsByUid.put(dmStructure.getUID(), structNode);
        ElemNode rootElem = _importApi.newElementNode(rootElemName, true, structNode);
        structNode.setRootElem(rootElem);

        _elemNodes.push(rootElem);
        dmObject.accept(this);
        _elemNodes.pop();

        _structNodes.pop();
    }

    /**
     * The _recurse check skips a group already open higher on the path, which stops endless
     * descent through self-referencing definitions. A group tied to a structure is built only once
     * overall, and _recurse is popped before that early return to keep the stack balanced. The
     * group's settings go onto the current element, and each child element becomes its own node
     * via addElement. Attributes are dispatched while the group element is still on top, so they
     * attach to it.
     */
    private <T extends ModelGroupType<?>> void visitGroup(final T groupType, final int tdmType) {
        // If we are already visiting this group, just return
        if (_recurse.contains(groupType.getUID())) {
            return;
        }
        _recurse.push(groupType.getUID());
        // groups with a structure are only visited once
        if (groupType.getStructure() != null) {
            if (_visited.contains(groupType.getUID())) {
                _recurse.pop();
                return;
            }
            _visited.add(groupType.getUID());
        }

        ElemNode elemNode = _elemNodes.peek();
        elemNode.setGroupType(tdmType);
        elemNode.setDataType(0);

        // Set the description
        addDescription(elemNode, groupType);

        setEdiProps(elemNode, groupType);

        groupType.getElements().forEach(e -> addElement(elemNode, e));
        groupType.getAttributes().forEach((k, v) -> v.accept(this));
        _recurse.pop();
    }

    /**
     * Picks the type to expand from four cases. With no target, the element's own type is used. A
     * target without a structure has its type used inline. A target whose type has a structure
     * goes through setElementType, which links to that type's structure. Otherwise the element
     * links to the target's own structure.
     */
    private void visitElement(final ModelElement dmElement) {
        ElemNode elemNode = _elemNodes.peek();
        // Handle references and shortcuts
        if (dmElement.getTarget() == null) {
            setElementType(elemNode, dmElement.getType());
        } else if (dmElement.getTarget().getStructure() == null) { // if there's
            // no
            // structure
            // element
            setElementType(elemNode, dmElement.getTarget().getType());
        } else if (dmElement.getTarget().getType().getStructure() != null) { // if
            // the
            // element
            // type
            // has
            // a
            // structure
            setElementType(elemNode, dmElement.getTarget().getType());
        } else {
            hookToStruct(elemNode, dmElement.getTarget().getStructure());
        }

        // A maxOccurs above Integer.MAX_VALUE becomes -1, the same value setAsMapGroup uses for an
        // open-ended entry; for example, 5 stays 5 while Long.MAX_VALUE gives -1.
        elemNode.setOccurMaxTimes(dmElement.getMaxOccurs() > Integer.MAX_VALUE ? -1 : (int) dmElement.getMaxOccurs());
        elemNode.setOccurMinTimes((int) dmElement.getMinOccurs());
        elemNode.setVisible(!dmElement.isInvisible());
        // the element can be nil
        if (dmElement.isNillable()) {
            elemNode.setNullable(true);
        }
        elemNode.setExternalName(dmElement.getExternalName());

        // Set if the elemNode is an avro array
        if (dmElement.isArrayWrapper()) {
            // The flag goes on the element below the current one; at the bottom of the stack there
            // is no parent, so nothing is set.
            ElemNode parentNode = getParentNode();
            if (parentNode != null) {
                parentNode.getAvroProps().setAvroArrayDimension(true);
            }
        }

        addDescription(elemNode, dmElement);
    }

    /**
     * Types without a structure are dispatched inline and write into the top of _elemNodes, so
     * elemNode must already be on top. Structured types are only recorded as a reference, together
     * with their EDI sequence id.
     */
    private void setElementType(final ElemNode elemNode, final ModelType dmType) {
        if (dmType.getStructure() == null) {
            dmType.accept(this);
        } else {
            hookToStruct(elemNode, dmType.getStructure());
            elemNode.setSequenceId(dmType.getEdiSequence());
        }
    }

    /**
     * Creates the list for a structure UID on first use. The same element may be added more than
     * once, and no struct node is created here.
     */
    private void hookToStruct(final ElemNode elemNode, final ModelStructure structNode) {
        List<ElemNode> l = _elemsByStructUid.get(structNode.getUID());
        if (l == null) {
            l = new ArrayList<>();
            _elemsByStructUid.put(structNode.getUID(), l);
        }
        l.add(elemNode);
    }

    /**
     * The child is pushed so that the element's visit writes into it, and it is inserted into the
     * parent only after it has been filled.
     */
    private void addElement(final ElemNode parentNode, final ModelElement dmElement) {
        ElemNode childNode = _importApi.newElementNode(dmElement.getName(), dmElement.isFormQualified(),
                _structNodes.peek());
        _elemNodes.push(childNode);
        dmElement.accept(this);
        _importApi.insertElem(parentNode, childNode);
        _elemNodes.pop();
    }

    /**
     * Adds an any-type child named Any under the current element and makes that element a
     * sequence. The type's attributes attach to the current element, not to the new child.
     */
    private void visitAny(final ModelAnyType type) {
        ElemNode elemNode = _elemNodes.peek();
        ElemNode childnode = _importApi.newElementNode(ANY_NAME, false, _structNodes.peek());
        childnode.setElemType(ElemNode.ELEM_ANY);
        _importApi.insertElem(elemNode, childnode);
        // Make the parent a sequence group
        elemNode.setGroupType(ElemNode.GROUP_SEQUENCE);
        type.getAttributes().forEach((k, v) -> v.accept(this));
    }

    /**
     * Guards against recursive maps the same way visitGroup does. Map types are never added to
     * _visited, so the same map reached by separate paths is built each time.
     */
    private void visitMap(final ModelMapType mapType) {
        if (_recurse.contains(mapType.getUID())) {
            return;
        }
        _recurse.push(mapType.getUID());
        ElemNode mapElemNode = _elemNodes.peek();

        setAsMapGroup(mapElemNode, mapType);

        mapType.getAttributes().forEach((k, v) -> v.accept(this));
        _recurse.pop();
    }

    /**
     * Builds a map group holding an entry sequence that occurs zero or more times (max -1), with a
     * key of data type 2 and a value. The value node is pushed while its type is resolved so
     * inline types write into it, and a structured value type is recorded through hookToStruct.
     */
    private void setAsMapGroup(final ElemNode mapGroupNode, final ModelMapType mapType) {
        mapGroupNode.setGroupType(ElemNode.GROUP_MAP);
        mapGroupNode.setDataType(0);
        addDescription(mapGroupNode, mapType);

        // Map uses pseudo named entry, key and value elements
        ElemNode entryNode = _importApi.newElementNode(getMapEntryName(), false, _structNodes.peek());
        entryNode.setGroupType(ElemNode.GROUP_SEQUENCE);
        entryNode.setDataType(0);
        entryNode.setOccurMinTimes(0);
        entryNode.setOccurMaxTimes(-1);
        _importApi.insertElem(mapGroupNode, entryNode);

        ElemNode keyNode = _importApi.newElementNode(getMapKeyName(), false, _structNodes.peek());
        keyNode.setDataType(2);
        _importApi.insertElem(entryNode, keyNode);

        ElemNode valueNode = _importApi.newElementNode(getMapValueName(), false, _structNodes.peek());
        _elemNodes.push(valueNode);
        setElementType(valueNode, mapType.getValueType());
        _elemNodes.pop();
        _importApi.insertElem(entryNode, valueNode);
    }

    /**
     * Map pseudo-node names carry only a local part, taken from StructFactory constants.
     */
    private QName getMapEntryName() {
        return new QName(StructFactory.MAP_ENTRY_NODE_NAME);
    }

    private QName getMapKeyName() {
        return new QName(StructFactory.MAP_KEY_NODE_NAME);
    }

    private QName getMapValueName() {
        return new QName(StructFactory.MAP_VALUE_NODE_NAME);
    }

    /**
     * Applies data type and facets first, then EDI properties, then dispatches the type's
     * attributes onto the same element.
     */
    private <T extends ModelPrimitiveType<?>> void visitPrimitive(final T primitiveType) {
        ElemNode elemNode = _elemNodes.peek();
        _importApi.setPrimitiveType(elemNode, primitiveType);
        setEdiProps(elemNode, primitiveType);
        primitiveType.getAttributes().forEach((k, v) -> v.accept(this));
    }

    /**
     * The rep processor builds a rep node for every new struct from its root name and row path;
     * the returned node is not kept here.
     */
    private StructNode createStructNode(final IContainer parentDirNode, final String nodeName, final QName rootName,
            final String rowPath) {
        StructNode structNode = _importApi.createStructNode(parentDirNode, nodeName);
        _repProcessor.createRepNode(structNode, rootName, rowPath);
        return structNode;
    }

    /**
     * All of an element's attributes share one header node, which is fetched or created on each
     * call. The rep processor gets the first chance to set up the attribute, and only when it
     * returns false does the regular setup run.
     */
    private ElemNode addAttribute(final ElemNode elemNode, final ModelAttribute dmAttr) {
        ElemNode attrHeader = _importApi.getOrCreateAttributeHeaderNode(elemNode);
        ElemNode attrNode = _importApi.newAttributeNode(dmAttr.getName(), dmAttr.isFormQualified(),
                elemNode.getStructNode());
        if (!_repProcessor.setupAttribute(elemNode, attrNode, dmAttr)) {
            setupRegularAttribute(attrNode, dmAttr);
        }
        _importApi.insertElem(attrHeader, attrNode);
        return attrNode;
    }

    /**
     * Non-primitive attribute types get no data type here. Occurrence is 1..1 when the attribute
     * is required and 0..1 otherwise.
     */
    private void setupRegularAttribute(final ElemNode attrNode, final ModelAttribute dmAttr) {
        if (dmAttr.getType() instanceof ModelPrimitiveType) {
            _importApi.setPrimitiveType(attrNode, (ModelPrimitiveType) dmAttr.getType());
        }
        if (dmAttr.getDefaultValue() != null) {
            attrNode.setDefaultValue(dmAttr.getDefaultValue());
        }
        attrNode.setOccurMinTimes(dmAttr.isRequired() ? 1 : 0);
        attrNode.setOccurMaxTimes(1);
        addDescription(attrNode, dmAttr);
    }

    /**
     * For example, a 200-character doc gives a description of its first 128 characters plus the
     * ellipsis, 131 characters in all, and keeps the full 200 as the long description. A doc of
     * 128 characters or fewer sets only the description, and a null doc changes nothing.
     */
    private void addDescription(final ElemNode elemNode, final HasDocumentation dmDoc) {
        if (dmDoc.getDoc() == null) {
            return;
        }
        if (dmDoc.getDoc().length() > SHORT_DESCRIPTION_MAX_LEN) {
            elemNode.setDescription(dmDoc.getDoc().substring(0, SHORT_DESCRIPTION_MAX_LEN) + DESCRIPTION_ELLIPSIS);
            elemNode.setLongDesc(dmDoc.getDoc());
        } else {
            elemNode.setDescription(dmDoc.getDoc());
        }
    }

    /**
     * Returns the live map itself, so later changes by the visitor show through.
     */
    public Map<Long, StructNode> getStructsByUid() {
        return _structsByUid;
    }

    public Map<Long, List<ElemNode>> getElemsByStructUid() {
        return _elemsByStructUid;
    }

    /**
     * Get the parent {@link ElemNode} of the currently visited {@code ModelType}.
     *
     * @return the parent node or {@code null}
     */
    private ElemNode getParentNode() {
        // For a stack of [root, child] this returns root; with one entry or none it returns null.
        return _elemNodes.size() < 2 ? null : _elemNodes.get(_elemNodes.size() - 2);
    }

    /**
     * Each EDI property is copied only when present, so null values keep what the node already
     * had. The sequence id set here may replace one set by setElementType. Any EDI type other than
     * the four named cases maps to EDI_ELEM_ELEM.
     */
    private void setEdiProps(final ElemNode elemNode, final ModelType<?> dmType) {
        if (dmType.getEdiType() != null) {
            Integer ediType;
            switch (dmType.getEdiType()) {
                case TRANSACTION:
                    ediType = ElemNode.EDI_ELEM_TRANSACTION;
                    break;
                case SEGMENT:
                    ediType = ElemNode.EDI_ELEM_SEGMENT;
                    break;
                case COMPOSITE:
                    ediType = ElemNode.EDI_ELEM_COMPOSITE;
                    break;
                case LOOP:
                    ediType = ElemNode.EDI_ELEM_LOOP;
                    break;
                case ELEMENT:
                default:
                    ediType = ElemNode.EDI_ELEM_ELEM;
                    break;
            }
            elemNode.setEdiElemType(ediType);
        }
        if (dmType.getEdiSequence() != null) {
            elemNode.setSequenceId(dmType.getEdiSequence());
        }
        if (dmType.getEdiRef() != null) {
            elemNode.setEdiElemRef(dmType.getEdiRef());
        }
    }
}
