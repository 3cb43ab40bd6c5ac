/*
 * Wraps EditorApi so that importers can create folders, structure nodes and element nodes. Folder
 * and structure creation each go through a TreeAction that is added to the shared composite passed
 * in, so that composite collects every created folder and structure. Element nodes are made from
 * the runtime's element type, bound to a StructNode and counted, and then placed into the tree
 * with the insert methods. Attribute headers are created on demand and always placed as the first
 * child.
 */
package com.valtano.transform.importing;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.TreeAction;
import com.valtano.base.TreeActionComposite;
import com.valtano.transform.EditorApi;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.runtime.RuntimeElemHelper;
import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.StructNode;
import com.valtano.util.Util;

import javax.xml.namespace.QName;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.runtime.Path;

/**
 * API for importers to use to create the necessary nodes and keep track of changes.
 */
public class ImporterApi
{
    private final EditorApi _api;

    private final TreeActionComposite _createdNodeAction;

    /**
     * Counts elements made by newElemNode(StructNode), including attribute headers; it starts at
     * zero for each instance and nothing here resets it.
     */
    public long _newNodeCounter;

    public ImporterApi(EditorApi api, TreeActionComposite createdNodeAction) {
        _api = api;
        _createdNodeAction = createdNodeAction;

        _newNodeCounter = 0;
    }

    public IContainer createFolder(IContainer parent, String folderName) {
        return _api.createFolder(parent, new Path(folderName), _createdNodeAction);
    }

    public StructNode createStructNode(IContainer container, String proposedStructName) {

        String structName;
        // A name that Util.isValidFileName rejects gets an "S" prefix, so a rejected "Order"
        // becomes "SOrder"; the prefixed name is not checked again.
        if (Util.isValidFileName(proposedStructName)) {
            structName = proposedStructName;
        } else {
            structName = "S" + proposedStructName;
        }

        // 150 is the structure node type
        TreeAction localAction = _api.getRuntime().getNodeTypeManager().getType(NodeTypeNumbers.STRUCT)
                .createMainNodeAction(container.getProject(), container
                .getProjectRelativePath().append(structName), null, structName, null);

        // Put it in the action that collects the created nodes
        _createdNodeAction.add(localAction);

        // false- don't show in tree
        localAction.doAction(false);

        // We count on the added node being set on the action
        return (StructNode)localAction.getNewNode();
    }

    public ElemNode newElementNode(QName name, boolean qualifiedName, StructNode structNode) {
        return newElemNode(name, ElemNode.ELEM_STANDARD, qualifiedName, structNode);
    }

    public ElemNode newAttributeNode(QName name, boolean qualifiedName, StructNode structNode) {
        return newElemNode(name, ElemNode.ELEM_ATTRIBUTE, qualifiedName, structNode);
    }

    public BaseTypeNode newNode(int type) {
        return _api.getRuntime().getType(type);
    }

    public ElemNode newElemNode(QName name, int elemType, boolean qualifiedName,
            StructNode structNode) {
        // All element creation goes through the single-argument overload, so each element here
        // also increments the counter.
        ElemNode newNode = newElemNode(structNode);

        newNode.setElemType(elemType);
        // With qualifiedName false the namespace URI is the empty string, so only the QName's
        // local part is kept.
        newNode.setNameAndNamespaceUri(name.getLocalPart(), qualifiedName ? name.getNamespaceURI()
                : "");

        return newNode;
    }

    public ElemNode newElemNode(StructNode structNode) {

        // 167 is the element structure component type
        ElemNode newNode = (ElemNode)_api.getRuntime().getType(NodeTypeNumbers.ELEM).createNode();
        newNode.setStructNode(structNode);
        _newNodeCounter++;

        return newNode;
    }

    public void insertElem(ElemNode parentElem, ElemNode childElem) {
        // Using the current child count as the position appends the child after all existing
        // children.
        insertElem(parentElem, childElem, parentElem.getChildCount());
    }

    public void insertAsFirstElem(ElemNode parentElem, ElemNode childElem) {
        insertElem(parentElem, childElem, 0);
    }

    // At 0, the 0th position (first)
    public void insertElem(ElemNode parentElem, ElemNode childElem, int loc) {
        parentElem.insert(childElem, loc);
        // created(null) runs only after the child is in its parent, for every insert overload.
        childElem.created(null);
    }

    public ElemNode getOrCreateAttributeHeaderNode(ElemNode elemNode) {
        // An existing header is reused, so repeated calls for one element return the same node
        // rather than adding another.
        ElemNode attrHeaderNode = (ElemNode)RuntimeElemHelper.getAttributeHeader(elemNode);
        if (attrHeaderNode == null) {
            attrHeaderNode = newAttributeHeaderNode(elemNode);
        }
        return attrHeaderNode;
    }

    public ElemNode newAttributeHeaderNode(ElemNode parentNode) {
        ElemNode newNode = newElemNode(parentNode.getStructNode());
        newNode.setStructNode(parentNode.getStructNode());
        newNode.setupAttributeHeader();
        // Position 0 keeps the attribute header ahead of any element children.
        insertAsFirstElem(parentNode, newNode);

        return newNode;
    }

}
