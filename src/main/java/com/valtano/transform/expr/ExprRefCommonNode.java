package com.valtano.transform.expr;

import com.valtano.base.BaseNode;
import com.valtano.base.BaseTypeNode;
import com.valtano.base.InvalidNameException;
import com.valtano.base.PropertySupport;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.func.functions.IterNode;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.internal.ExecuteContext;
import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.StructNode;
import com.valtano.util.Util;

import java.beans.PropertyDescriptor;

import org.eclipse.osgi.util.NLS;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the basic reference to another element in a 'project'. All references are synchronized with setRefHandle so
 * that identically named elements are distinguished.
 * 
 * Valid types of elements that can be referenced: TypeElem OutputElem LoopingElem References may be enclosed in
 * names(more than one level) of namespaces and folders.
 * 
 */
public abstract class ExprRefCommonNode
    extends ExprNode
{
    private static final Logger _log = LoggerFactory.getLogger(ExprRefCommonNode.class);

    /**
     * Builds a placeholder ref that keeps the unreadable text. Its needsAttention then reports 109
     * and the tree shows the text, so a bad saved reference is shown instead of dropped. The node
     * type depends on whether the expression's main node is a StructNode.
     */
    public static ExprRefCommonNode createInvalidRef(ExprNode expr, String invalidText)
    {
        int type;

        if (expr.getMainNode() instanceof StructNode) {
            type = NodeTypeNumbers.EXPR_ELEM_REF;
        } else {
            type = NodeTypeNumbers.EXPR_MAP_ELEM_REF;
        }

        ExprRefCommonNode node = (ExprRefCommonNode) expr.findType(type).createNode();
        node._invalidText = invalidText;
        return node;
    }

    public ExprRefCommonNode()
    {
        this(null);
    }

    public ExprRefCommonNode(BaseTypeNode aType)
    {
        super(aType);
    }

    /*
     * This must be set after the element name (which is set from the node
     * reference) or the handle will be erased.
     * 
     */
    public String getRefHandle()
    {
        return _refHandle;
    }

    public void setRefHandle(String refHandle)
        throws InvalidNameException
    {
        // If we're operating during a layout, a resolve must be done in order
        // to ensure that the imported expression reference is valid.
        if (isParsedAfterImport()) {
            // This expr must already have a reference set for the found
            // set - rather than just setting the link for the ref.
            ExprHolderNode refResolveEnclosing = getReferencedNodeResolveEnclosing();
            // A null enclosing holder skips the lookup and is treated as not found. On failure,
            // InvalidNameException is thrown and the previous handle is kept. Outside import, any
            // handle including null is stored unchecked.
            ExprNode expr = (refResolveEnclosing != null ? refResolveEnclosing.findExprWithHandle(refHandle) : null);

            // If we couldn't find it, it is not a valid reference
            if (expr == null) {
                // The enclose reference may not be resolved if we're in cyclic
                // scenario
                String error = NLS.bind(Messages.ExprRefCommonNode_Handle, refHandle, getReferencedNode());
                _log.debug(error);
                throw new InvalidNameException(error, 3);
            }
        }

        _refHandle = refHandle;
    }

    public ExprHolderNode getReferencedNode()
    {
        return _referencedNode;
    }

    /**
     * A null node leaves the current name in place.
     */
    public void setReferencedNode(ExprHolderNode referencedNode)
    {
        _referencedNode = referencedNode;
        // Keeps the name the same all the time
        if (_referencedNode != null) {
            setName(_referencedNode.getName());
        }
    }

    /*
     * Get the referenced node, resolving it appropriately if it encloses this
     * node.
     */
    public ExprHolderNode getReferencedNodeResolveEnclosing()
    {
        // REF_DIRECT returns the stored node without looking at ancestors. The other types walk up
        // from the enclosing node to the first ancestor whose iterator expression is compatible
        // with the compare node. For REF_PARENT_ENCITER, the compare node is the referenced node's
        // parent.
        if (_refType == REF_DIRECT) {
            return _referencedNode;
        }

        // This must be a reference to the output element enclosing this
        // node or the parent of the original looping element of this
        // node.

        ExprHolderNode compareNode = null;
        if (_refType == REF_ENCITER) {
            compareNode = _referencedNode;
        } else if (_refType == REF_PARENT_ENCITER) {
            compareNode = (ExprHolderNode) _referencedNode.getParentBaseNode();
        } else {
            Util.impossible("Invalid _refType: " + _refType);
        }

        // Are we anywhere in it.
        ExprHolderNode lookMapElem;
        // If no ancestor matches, the loop ends with lookMapElem null, so null is returned.
        for (lookMapElem = getEnclosingNode(); lookMapElem != null; lookMapElem = (ExprHolderNode) lookMapElem
                .getParentBaseNode()) {

            // If this is a looping element, then it will have an iterator
            // expression.
            ExprNode iterExpr = lookMapElem.getExpr(ElemNode.ITER_EXPR);
            if (iterExpr != null) {
                // Any ancestor with an expression at index 0 must have an IterNode as its
                // function, or this cast throws ClassCastException.
                IterNode iterNode = (IterNode) iterExpr.getFunc();
                if (iterNode.isCompatExprHolder(iterExpr, compareNode)) {
                    return lookMapElem;
                }
            }
        }

        // If we've gotten here there is an internal error.
        return lookMapElem;
    }

    @Override
    public int getReturnType()
    {
        if (getReferencedNode() == null) {
            return 0;
        }

        // Without a referenced node the return type is 0. Otherwise it is the referenced node's
        // data type with 0x10000000 set, for example data type 5 gives 0x10000005. The referenced
        // holder must be a RuntimeElemNode.
        return ((RuntimeElemNode) getReferencedNode()).getDataType() | IterNode.ITER_RETURN_TYPE;
    }

    public void setRefType(int refType)
    {
        _refType = refType;
    }

    public int getRefType()
    {
        return _refType;
    }

    @Override
    public int needsAttention()
    {
        if (_invalidText != null) {
            return 109;
        }
        return 0;
    }

    public String getInvalidText()
    {
        return _invalidText;
    }

    @Override
    public Object execute(int exprIndex, ExprNode executeExpr, ExecuteContext context)
    {
        // The data is looked up by the referenced node's identifying path at run time, not by the
        // node object.
        if (getReferencedNode() == null) {
            return null;
        }
        return context.getExecutionEngine().getElemData(exprIndex, getReferencedNode().getIdentifyingPath());
    }

    /*
     * The type of reference (related to REF_DIRECT, REF_ENCITER). This makes the
     * ref foldable
     */
    protected int _refType;

    protected String _refHandle;

    protected ExprHolderNode _referencedNode;

    /*
     * This is set if a bad element reference is read from the saved project. By
     * doing this; the results is that we can highlight the error, rather than
     * silently ignore it or kill parsing.
     */
    protected String _invalidText;

    abstract protected void exportElemText(StringBuffer sb, int options);

    /**
     * These names must match the getRefType/setRefType and getRefHandle/setRefHandle accessors,
     * since the bean property descriptors are built from them.
     */
    public static final String REF_TYPE = "refType"; //$NON-NLS-1$

    public static final String REF_HANDLE = "refHandle"; //$NON-NLS-1$
    /*
     * The types of elements that can be referenced. Do not change the ordinal
     * values.
     */

    /**
     * The reference is directly to the actual element.
     */
    public static final int REF_DIRECT = 0;
    /**
     * The reference is to the looping output element which encloses the last
     * output element of the referenced element.
     */
    public static final int REF_ENCITER = 1;

    /**
     * The reference is to the looping element which encloses the source element
     * of the last 'mapped' element.
     */
    public static final int REF_PARENT_ENCITER = 2;

    /**
     * Label, value pairs for the refType property editor. The values are the REF_ ordinals, which
     * is why those ordinals must not change.
     */
    static final protected Object[] REF_TYPES = { Messages.ExprRefCommonNode_Direct
    , REF_DIRECT, Messages.ExprRefCommonNode_EnclosingLoopingOutputElem, REF_ENCITER
    };

    @Override
    protected void exportAsTextSubclass(StringBuffer sb, int options)
    {
        exportElemText(sb, options);

        sb.append("("); //$NON-NLS-1$
        if (exportAsTextProperties(sb, options)) {
            sb.append(","); //$NON-NLS-1$
        }
    }

    @Override
    protected void exportAsTextTrailer(StringBuffer sb, int options)
    {
        // If the "(" written by exportAsTextSubclass is among the last two characters, for example
        // "x(", the last character is dropped so the ref exports as "x". Otherwise the argument
        // list is closed with ")".
        if (sb.indexOf("(", sb.length() - 2) != -1) { //$NON-NLS-1$
            // There are no args - drop the last character and do not add ")"
            sb.setLength(sb.length() - 1);
        } else {
            sb.append(")"); //$NON-NLS-1$
        }
    }

    private static PropertyDescriptor[] _pds;

    @Override
    public PropertyDescriptor[] getPropertyDescriptors()
    {
        // Descriptors are built once under the class lock, then shared by every instance and
        // subclass of ExprRefCommonNode.
        synchronized (ExprRefCommonNode.class) {
            if (_pds != null) {
                return _pds;
            }

            PropertyDescriptor[] pd = { PropertySupport.createPropertyDescriptor(getClass(), REF_TYPE,
                    new Object[] { "displayName", Messages.ExprRefCommonNode_RefType, "enumerationValues", REF_TYPES }), //$NON-NLS-1$
                    PropertySupport.createPropertyDescriptor(getClass(), REF_HANDLE,
                            new Object[] { "displayName", Messages.ExprRefCommonNode_RefedHandle }) }; //$NON-NLS-1$

            _pds = PropertySupport.combinePds(pd, super.getPropertyDescriptors());
            return _pds;
        }
    }

    @Override
    public String treeDisplayString()
    {
        String retString;
        if (getReferencedNode() != null) {
            retString = getReferencedNode().getIdentifyingPath();
        } else if (_invalidText != null) {
            retString = NLS.bind(Messages.ExprRefCommonNode_InvalidElemRef, _invalidText);
        } else {
            retString = getName();
        }
        // The handle is appended to whichever text was chosen, so invalid refs also show their
        // handle.
        if (getRefHandle() != null) {
            retString = NLS.bind(Messages.ExprElemRefNode_0_A, retString, getRefHandle());
        }
        return retString;
    }

    public String borderDisplayString()
    {
        if (getReferencedNode() != null) {
            return ".../" + getReferencedNode().getName(); //$NON-NLS-1$
        } else {
            return _invalidText;
        }
    }

    @Override
    public String toString()
    {
        if (getReferencedNode() != null) {
            return getReferencedNode().toString();
        } else if (_invalidText != null) {
            return NLS.bind(Messages.ExprRefCommonNode_InvalidElemRef, _invalidText);
        } else {
            return getName();
        }
    }

    @Override
    public void postCloneFixupExpr(BaseNode pastedNode)
    {
        if (_referencedNode != null) {
            // The referenced node may be different if this was multiply
            // selected

            // Now are we referring to one of the root elements in the
            // clone?
            String path = _referencedNode.getIdentifyingPath();

            // Get past the first /
            int pos = path.indexOf('/', 1);
            String childPath;
            if (pos <= 0) {
                childPath = path;
            } else {
                childPath = path.substring(pos);
            }

            // Try to find the pasted node
            ExprHolderNode pastedRefNode = (ExprHolderNode) pastedNode.findChildByPath(childPath);
            // Only refs that point inside the pasted tree are redirected. Refs to nodes outside it
            // keep their target.
            if (pastedRefNode != null) {
                // It points to a node that was pasted, update it
                // to reference the new one instead.
                setReferencedNode(pastedRefNode);
            }
        }

        super.postCloneFixupExpr(pastedNode);
    }
}
