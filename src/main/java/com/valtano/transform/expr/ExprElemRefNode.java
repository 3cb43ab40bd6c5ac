/*
 * Expression node that refers to a struct element. It holds either a resolved referenced node or,
 * when resolution failed, the unresolved path in _invalidText. Text export writes the ELEMREF
 * marker plus the element's identifying path, or the invalid text as it stands. Validation first
 * retries resolving the invalid text against the enclosing struct, and reports a status item only
 * if that still fails. Fixup rebinds the reference when a child map or child struct is built from
 * a parent. When no match exists, it records a status item and keeps the lost path for a later
 * validate retry.
 */
package com.valtano.transform.expr;

import com.valtano.base.BaseNodeImpl;
import com.valtano.base.BaseTypeNode;
import com.valtano.base.IBaseTree;
import com.valtano.base.PasteException;
import com.valtano.base.PathUtils;
import com.valtano.transform.map.MapElemNode;
import com.valtano.transform.map.MapNode;
import com.valtano.transform.map.StandardMapNodeImpl;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.StatusItemImpl;
import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.StructNode;
import com.valtano.util.Util;

import org.eclipse.osgi.util.NLS;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExprElemRefNode extends ExprRefCommonNode
{
    private static final Logger _log = LoggerFactory.getLogger(ExprElemRefNode.class);

    public ExprElemRefNode(BaseTypeNode typeNode)
    {
        super(typeNode);
    }

    /**
     * An elemref cannot have children.
     * @throws PasteException
     */
    @Override
    public void allowsPaste(IBaseTree tree, BaseNodeImpl pasteCandidate,
                            int transferAction) throws PasteException
    {
        // Every paste candidate is rejected, whatever its type or transfer action.
        throw new PasteException(Messages.ExprElemRefNode_ElemRefCantHaveChildren);
    }

    /**
     * @see com.valtano.transform.expr.ExprRefCommonNode#exportElemText(java.lang.StringBuffer,
     *      int)
     */
    @Override
    protected void exportElemText(StringBuffer sb, int options)
    {
        // A resolved reference takes precedence over the invalid text. If neither is set, nothing
        // is appended.
        if (getReferencedNode() != null)
        {
            sb.append(ExprParser.ELEMREF);
            sb.append(getReferencedNode().getIdentifyingPath());
        }
        else if (_invalidText != null)
        {
            sb.append(_invalidText);
        }
    }

    @Override
    public boolean validate(ExecutionStatusInternal results, int userData)
    {
        // The preserved text is looked up as an element path on the enclosing node's main node,
        // which is cast to StructNode. On success the reference is restored, and the check below
        // no longer fires.
        if (_invalidText != null)
        {
            // Try it again...
            StructNode structNode = (StructNode)getEnclosingNode().getMainNode();
            ElemNode elemNode = structNode.findElem(_invalidText);
            if (elemNode != null)
            {
                _invalidText = null;
                setReferencedNode(elemNode);
            }
        }

        if (_invalidText != null)
        {
            // The side comes from the low two bits of userData. For example, userData 6 gives 6 &
            // 3 = 2.
            StatusItemImpl re = results.addItem(2, 109);
            re.setSide(userData & 3);
            re.setText(NLS.bind(Messages.ExprMapElemRefNode_referencedMapelem,
                                _invalidText));

            re.addNode(getEnclosingNode());

            // Clear the reference
            setReferencedNode(null);
        }

        // The superclass validation runs whether or not the reference resolved, and its result is
        // returned.
        return super.validate(results, userData);
    }

    /**
     * This is used when building a new map. When the parentmap is created, the
     * children maps are not created at the same time. The elem references to
     * children map elems must be updated so they reference the map elems in the
     * child map, not the map elems in the parent map.
     */
    @Override
    public void fixupExprTree(ExprHolderNodeImpl.FixupContext context)
    {
        if (context instanceof StandardMapNodeImpl.FixupContext)
        {
            StandardMapNodeImpl.FixupContext myContext = (StandardMapNodeImpl.FixupContext)context;

            if (_log.isDebugEnabled())
                _log.debug("fixupElemRefs: " + this + " looking for: "
                           + getReferencedNode());

            // An already invalid reference returns here, so super.fixupExprTree is not called in
            // this case.
            if (_invalidText != null)
            {
                _log.debug("fixupElemRefs: invalid elem ref, doing nothing");
                return;
            }

            MapNode parentMap = (MapNode)myContext._parentMap;

            // Get the map elem for this elemref
            ElemNode parentElem = (ElemNode)getReferencedNode().getParentBaseNode();
            // The parent element is needed to find the matching map elem, and a root element has
            // no parent.
            if (parentElem == null)
            {
                Util.impossible("Reference to root elem: " + getReferencedNode()
                        + " enc: " + getEnclosingNode());
            }

            // The parent's path is searched on the input map elem first and on the output map elem
            // only if the input side has no match.
            String parentPath = parentElem.getIdentifyingPath();
            MapElemNode parentMapElem = null;

            // See if it's in the input side
            parentMapElem = (MapElemNode)parentMap.getInputMapElem().findChildByPath(parentPath);
            if (parentMapElem == null)
            {
                parentMapElem = (MapElemNode)parentMap.getOutputMapElem().findChildByPath(parentPath);
            }

            if (parentMapElem == null)
            {
                Util.impossible("Can't find childMapElem in map: "
                        + getReferencedNode() + " enc: " + getEnclosingNode()
                        + " path: " + parentPath);
            }

            // Get the child version of this elem ref node
            MapElemNode childParentMapElem = (MapElemNode)myContext._parentToChildLookup.getInheritedChild(parentMapElem);
            ElemNode childParentElem;

            // No reverse map is given for the elem node to use
            childParentElem = childParentMapElem.getElemNodeToUse(null);
            // The child element is matched by simple name under the child map's version of the
            // parent. If that parent is null, childElem stays null and the failure branch runs.
            ElemNode childElem = null;
            if (childParentElem != null)
            {
                childElem = (ElemNode)childParentElem.findChildByName(getReferencedNode().getName());
            }

            // On failure, a status item is added and the old reference's text is kept in
            // _invalidText. A later validate can then retry resolving it.
            if (childElem == null)
            {
                // Can't fix it up, it won't validate properly

                StatusItemImpl re = myContext._results.addItem(4, 102);
                re.setSide(myContext._userData & 3);
                re.addNode(101, getEnclosingNode());
                re.addNode(104, getReferencedNode());
                // Preserve the path we're looking for
                _invalidText = getReferencedNode().toString();
                setReferencedNode(null);
            }
            else
            {
                if (_log.isDebugEnabled())
                    _log.debug("fixupElemRefs: " + this + " fixing from: "
                               + getReferencedNode() + " to: " + childElem);
                setReferencedNode(childElem);
            }
        }
        else if (context instanceof ElemNode.FixupContext)
        {
            // An unresolved reference has nothing to remap. Returning here also skips
            // super.fixupExprTree.
            if (_referencedNode == null)
                return;

            ElemNode.FixupContext myContext = (ElemNode.FixupContext)context;

            // Path rewriting keeps all components but the first, then prefixes the child struct
            // root's path. For components A, B, C, the kept B and C are appended to the child
            // root's identifying path.
            String path = _referencedNode.getIdentifyingPath();

            // Remove ourselves, leave the rest of it
            path = PathUtils.getLastComponents(PathUtils.getPathComponentCount(path) - 1,
                                               path);

            path = myContext._childStructRoot.getIdentifyingPath() + path;

            // The rewritten path is resolved in the struct that owns the child root.
            RuntimeElemNode node = myContext._childStructRoot.getStructNode().findElem(path);

            // When no node is found at the rewritten path, a status item is recorded. The
            // rewritten path is preserved in place of the reference.
            if (node == null)
            {
                StatusItemImpl re = myContext._results.addItem(4, 414);
                re.addNode(101, getEnclosingNode());
                re.addNode(104, getReferencedNode());

                // Preserve the path we're looking for
                _invalidText = path;
                setReferencedNode(null);
            }
            else
            {
                setReferencedNode(node);
            }
        }

        // The superclass fixup runs after either branch, except for the early returns above.
        super.fixupExprTree(context);
    }
}
