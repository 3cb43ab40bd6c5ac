/*
 * Declares the operations on one node of a tree of nodes, which BaseNodeImpl implements over a
 * parent link and an ordered child list. Callers walk the tree through children, parents and the
 * root, and find nodes by name, type or slash-separated path. Paths are built upward from a node,
 * with indexes such as "[2]" telling same-named siblings apart. Edits go through modified, which
 * updates the state of the main node at the root, and through the delete, insert and paste
 * methods, which can be recorded as undoable tree actions.
 */
package com.valtano.base;

import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;

/**
 * A node of a tree: it has a type, a parent, ordered children, a name, a description and
 * properties. Paths are names joined by {@link #SEPARATOR} from the root, starting with the
 * separator; a name repeated among siblings gets "[n]" (1 based) from its second occurrence.
 */
public interface BaseNode extends ImportExportObject, Comparable
{
    char SEPARATOR = '/';

    /**
     * BaseNodeImpl starts n at 1 and adds one for each earlier live sibling with the same name, so
     * a node with two earlier siblings named "a" gets "[3]", and a first occurrence gets nothing.
     */
    void appendNodeIndex(StringBuffer path, char openBracket, char closeBracket);

    /** The children that are not deleted. */
    Iterator children();

    List<BaseNode> childrenList();

    Object cloneNode(int reason);

    BaseNode cloneTree(int reason);

    boolean derivedSetOrigNode(BaseNode origNode, boolean recurse, int options,
       CompareTreesContext context);

    void doPaste(IBaseTree tree, BaseNode sourceNode, int transferAction, int position,
       String newName);

    void doPaste(IBaseTree tree, BaseNode sourceNode, int transferAction, int position,
       String newName, TreeActionComposite outerCAction);

    BaseNode findChildByName(String name);

    /**
     * A name ending in "[n]" picks the n-th child with that name, and a leading name equal to this
     * node's own name is skipped.
     */
    BaseNode findChildByPath(String path);

    BaseNode findChildByPath(String path, boolean readOnly);

    BaseNode findChildByNameReadOnly(String name);

    BaseNode getFirstVisible();

    String getLocalName();

    void exportToCsv(java.io.Writer os, String pathPrefix, boolean recurse) throws java.io.IOException;

    String exportToPrintableXmlString(boolean exportChildren) throws java.io.IOException;

    List getVisibleXpathListToAncestor(BaseNode ancestor, java.util.Map nsNodeMap, int options);

    String getXpathName(java.util.Map nsNodeMap, int options, int qualifyingIndexOffset);

    String getVisiblePath();

    List getVisibleXpathListToAncestor(BaseNode ancestor, java.util.Map nsNodeMap, int options,
       Object qualifier);

    BaseNode findChildByType(int typeNumber);

    BaseNode findChildByType(BaseTypeNode type);

    BaseTypeNode findType(int typeNumber);

    void fireAdd(int index);

    BaseTypeNode getBaseTypeNode();

    /**
     * In BaseNodeImpl an index past the last live child gives null instead of an exception.
     */
    BaseNode getChildAt(int index);

    String getDescription();

    String getFullIdentifyingPath();

    String getIdentifyingPath();

    int getIndex(BaseNode child);

    BaseMainNode getMainNode();

    BaseNode getParentBaseNode();

    /**
     * A null ancestor gives the full path from the root.
     */
    String getPathToAncestor(BaseNode ancestor);

    String getPathToRoot();

    String getPathToRoot(char separator);

    /**
     * Counts only children that are not deleted; a root gives -1.
     */
    int getPositionInParent();

    BaseNode getReadOnlyChildAt(int index);

    int getReadOnlyChildCount();

    List getReadOnlyVisibleChildren();

    IFile getResource();

    BaseNode getRoot();

    AppRuntime getRuntime();

    IBaseTree getTree();

    int getTypeNumber();

    String getUserName();

    List getVisibleChildren();

    TreePath getTreePathToRoot();

    TreePath getVisibleTreePathToRoot();

    boolean isAncestorOf(BaseNode node);

    /** True when node has the same parent and comes before this node. */
    boolean isFollowingSibling(BaseNode node);

    BaseNode getSharedAncestor(BaseNode other);

    boolean isAskPropertiesOnAdd();

    boolean isDeleted();

    boolean isRoot();

    boolean isVisible();

    /**
     * In BaseNodeImpl this raises the main node's incarnation and, unless dirty marking is
     * suspended, marks it dirty.
     */
    void modified(int options);

    void modifiedAndConditionalSave();

    void move(int newPosition);

    void nodeDelete();

    void nodeDelete(TreeActionComposite outerCAction);

    void nodeDeleteAllChildren(TreeAction action);

    void nodeInsert(BaseNode parent, IBaseTree tree, int position);

    /**
     * The position counts live children, and -1 appends; the node's deleted flag is cleared.
     */
    void nodeInsert(BaseNode parent, IBaseTree tree, int position, int options);

    void removeFromParent();

    void setDeleted(boolean deleted);

    void setDescription(String description);

    void setName(String name);

    /**
     * BaseNodeImpl reads a bean property with this name first and falls back to the user property.
     */
    Object getProperty(String propName);

    void setProperty(String propName, String value);

    void treeCellModified();

    void uiDelete();

    void uiDelete(TreeActionComposite outerCAction);

    void uiExpand(IBaseTree tree, int options);
}
