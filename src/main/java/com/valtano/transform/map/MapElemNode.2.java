package com.valtano.transform.map;

import com.valtano.base.BaseMainNode;
import com.valtano.base.BaseNode;
import com.valtano.base.HasChildrenToShow;
import com.valtano.transform.Compatibility;
import com.valtano.transform.DesignException;
import com.valtano.transform.IsInput;
import com.valtano.transform.NamespaceHolderDelegate;
import com.valtano.transform.NamespaceHolderElem;
import com.valtano.transform.expr.ExprHolderNode;
import com.valtano.transform.expr.ExprMapElemRefNode;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.functions.IterNode;
import com.valtano.transform.namespacecontainer.NamespaceNode;
import com.valtano.transform.rep.xml.XmlRepNode;
import com.valtano.transform.runtime.RuntimeElemNodeImpl;
import com.valtano.transform.runtime.rep.RepRuntime;
import com.valtano.transform.runtime.rep.XmlRepRuntimeImpl;
import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.StructNode;
import com.valtano.util.Util;
import com.valtano.util.XmlUtils;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MapElemNode extends RuntimeElemNodeImpl implements
        NamespaceHolderElem, Compatibility, IsInput, HasChildrenToShow
{
    private static final Logger _log = LoggerFactory.getLogger(MapElemNode.class);

    /**
     * Bit flags: 1 input, 2 unrolled, 4 split, 0x10 default value, 0x20 row elem, 0x100 struct
     * elem exists, 0x400 children to show.
     */
    private int                 _mapElemFlags;

    protected MapNode           _mapNode;

    protected String            _inheritsFromUserName;

    /**
     * Uses of this elem plus all its descendants, maintained by setUsed.
     */
    protected int               _usedCount;

    /**
     * Whether this elem itself is used by a value expr (type 6).
     */
    protected boolean           _usedValueExpr;

    /**
     * Value-expr uses by descendants only, maintained by updateUsedCountValueExpr.
     */
    protected int               _usedCountValueExpr;

    // This elem maps to N outputs. This is batshit crazy, no?
    // We keep the count of all the distinct references to the output elem so that
    // if we have Add(A,A) that needs to stay around even if the first instance of A
    // goes away.
    protected List[]            _outputElems;

    protected ElemNode          _elemNode;

    protected MapElemNode       _parentMapElem;

    /**
     * Shared by all instances. It is true only inside getElemNodeToUse's findElem call and is
     * reset in a finally block, so appendNodeIndex changes its behaviour only during that lookup.
     */
    protected static boolean    _gettingElemNodeToUse;

    protected XmlRepRuntimeImpl getAndCheckXmlRepRuntime()
    {
        RepRuntime repRuntime = null;
        // The struct's own rep runtime takes precedence over the map's. Input and output sides are
        // resolved separately.
        if (isInput())
        {
            if (_mapNode.getInputStruct() != null)
            {
                repRuntime = _mapNode.getInputStruct().getXmlRepRuntime(null);
            }
            else
            {
                repRuntime = _mapNode.getInputXmlRepRuntime();
            }
        }
        else
        {
            if (_mapNode.getOutputStruct() != null)
            {
                repRuntime = _mapNode.getOutputStruct().getXmlRepRuntime(null);
            }
            else
            {
                repRuntime = _mapNode.getOutputXmlRepRuntime();
            }
        }

        if (repRuntime instanceof XmlRepRuntimeImpl)
        {
            return (XmlRepRuntimeImpl)repRuntime;
        }

        // Never returns null. A struct or map without an XML rep runtime raises DesignException
        // 112.
        throw new DesignException(112, ElemNode.NSCHECK_NO_REP_MSG + getStructNode());
    }


    public void setName(String namespaceUri, String localname)
    {
        // namespaces are processed
        getMapNode().getNsHolderDelegate(this).checkName(this, localname,
                                                         namespaceUri,
                                                         namespaceUri != null ? getAndCheckXmlRepRuntime()
                                                                             : null);
        super.setName(localname);
    }

    /*
     * No null parameters - those are not allowed at this level
     */
    @Override
    public void setNamespaceUri(String namespaceUri, XmlRepRuntimeImpl xmlRepNode)
    {
        getMapNode().getNsHolderDelegate(this).checkNamespaceUri(this, namespaceUri,
                                                                 xmlRepNode);
    }

    /*
     * Standard API interface, called from the GUI.
     */
    protected void setNamespaceUri(String namespaceUri)
    {
        // A null namespace resets the index to 0 rather than being checked.
        if (namespaceUri == null)
        {
            setNamespaceIndex(0);
            return;
        }

        XmlRepRuntimeImpl xmlRep = getAndCheckXmlRepRuntime();

        if (xmlRep == null)
        {
            setNamespaceIndex(0);
            return;
        }

        setNamespaceUri(namespaceUri, xmlRep);
    }

    @Override
    public String getName()
    {
        // Without a map there is no namespace to qualify with, so the raw stored name is returned.
        if (_mapNode == null)
        {
            return super.getName();
        }

        // -1 means the namespace index has not been resolved yet. It is filled in lazily on first
        // use.
        if (_namespaceIndex == -1)
        {
            fixupVersion2NamespaceIndex();
        }

        return getMapNode().getElemQName(super.getName(), this);
    }

    @Override
    public String getName(Map<String, NamespaceNode> nsNodeMap)
    {
        String namespaceUri = getNamespaceUriForRuntime();
        return NamespaceHolderDelegate.makeQName(this, nsNodeMap, namespaceUri, getLocalName());
    }

    @Override
    public String getLocalName()
    {
        // Strips any prefix from the stored name.
        return XmlUtils.qNameToLocalName(super.getName());
    }

    /*
     * Version 2 of oxt does not have namespace definitions for map elems, fix them here.
     */

    private void fixupVersion2NamespaceIndex()
    {
        StructNode structNode = null;
        if (isInput())
        {
            structNode = getMapNode().getInputStruct();
        }
        else
        {
            structNode = getMapNode().getOutputStruct();
        }

        if (structNode == null)
        {
            _namespaceIndex = 0;
            return;
        }

        XmlRepNode xmlRep = (XmlRepNode)structNode.getRepByType(172);
        if (xmlRep == null)
        {
            _namespaceIndex = 0;
            return;
        }

        NamespaceHolderDelegate nsHolder = getMapNode().getNsHolderDelegate(this);
        // Returns with the index still -1, so the fixup is tried again on the next access.
        if (nsHolder == null)
        {
            return;
        }

        // Get the version 2 name into the _name field
        String qName = nsHolder.checkName(this, _name, (XmlRepRuntimeImpl)xmlRep.getRepRuntime());

        if (_namespaceIndex == -1)
        {
            ElemNode elemNode;
            // A root elem matches the struct's root. Otherwise the parent's path and then this
            // name are looked up, and any miss falls back to index 0.
            if (getParentBaseNode() == null)
            {
                elemNode = structNode.getRootElem();
            }
            else
            {
                String parentPath = getParentBaseNode().getIdentifyingPath();
                elemNode = structNode.findElem(parentPath);
                if (elemNode == null)
                {
                    _namespaceIndex = 0;
                    return;
                }
                elemNode = (ElemNode)elemNode.findChildByName(_name);
                if (elemNode == null)
                {
                    // Don't have a matching struct elem
                    _namespaceIndex = 0;
                    return;
                }
            }

            // elemNode should now be set
            NamespaceNode nsNode = elemNode.getNamespaceNode();
            if (nsNode == null)
            {
                // No namespace for this elem doing no namespaces in xml
                _namespaceIndex = 0;
            }
            else
            {
                _namespaceIndex = nsHolder.addElemNamespace(nsNode);
            }
        }

        // Set the local name (the namespace index was set above)
        _name = XmlUtils.qNameToLocalName(qName);
    }

    @Override
    public String getNamespaceUri()
    {
        return getNamespaceUri(false);
    }

    @Override
    public String getNamespaceUri(boolean ignoreDefault)
    {
        if (_namespaceIndex == -1)
        {
            fixupVersion2NamespaceIndex();
        }

        // Elem type 1 with the default namespace index ignores the default namespace
        if (_elemType == 1 && getNamespaceIndex() == 0)
        {
            ignoreDefault = true;
        }

        return getMapNode().getElemNamespaceUri(this, ignoreDefault);
    }

    @Override
    public String getXpathName(Map nsNodeMap, int options, int qualifyingIndexOffset)
    {
        String namespaceUri = getNamespaceUriForRuntime();

        return getXpathName(nsNodeMap, namespaceUri, options, qualifyingIndexOffset);
    }

    @Override
    protected void setMainNodeNeedsRootIoExpr(boolean needs)
    {
        _mapNode.setNeedsRootIoExpr(this, needs);
    }

    /*
     * Add mapped elems on this tree to the appropriate lists.
     */
    void getMappedElems(List mappedInputElems, List mappedOutputElems)
    {
        // This elem is added to the inputs at most once. Each output ref is added separately, so
        // the output list can hold the same elem more than once.
        boolean found = false;
        for (int i = 0, len = getExprCount(); i < len; i++)
        {
            List<MapElemRef> elems = getOutputElems(i);
            if (elems != null && elems.size() > 0)
            {
                for (MapElemRef outRef : elems)
                {
                    found = true;
                    mappedOutputElems.add(outRef._outputElem);
                }
            }
        }
        if (found)
        {
            mappedInputElems.add(this);
        }

        for (int i = 0, len = getReadOnlyChildCount(); i < len; i++)
        {
            MapElemNode mapElem = (MapElemNode)getReadOnlyChildAt(i);
            mapElem.getMappedElems(mappedInputElems, mappedOutputElems);
        }
    }

    /*
     * Get the elems of the output struct that have an expr that doesn't have any input elems
     */
    void getNoInputMapElems(List mappedOutputElems)
    {
        // Expr type 6 is the value expr. Only elems whose value expr references no input elems are
        // collected.
        ExprNode expr = getExpr(6);
        if (expr != null)
        {
            LinkedHashSet inElems = new LinkedHashSet();
            expr.getInputMapElems(inElems);
            if (inElems.size() == 0)
            {
                mappedOutputElems.add(this);
            }
        }

        for (int i = 0, len = getReadOnlyChildCount(); i < len; i++)
        {
            MapElemNode mapElem = (MapElemNode)getReadOnlyChildAt(i);
            mapElem.getNoInputMapElems(mappedOutputElems);
        }
    }

    @Override
    public String getStructUserName()
    {
        if (isInput())
        {
            return getMapNode().getInputStructUserName();
        }
        else
        {
            return getMapNode().getOutputStructUserName();
        }
    }

    @Override
    public String getInheritsFromUserName()
    {
        return _inheritsFromUserName;
    }

    public void setInheritsFromUserName(String name)
    {
        _inheritsFromUserName = name;
    }

    public void exportToCsvWithExpr(Writer os, boolean writeInputDesc,
        boolean writeOutputDesc) throws IOException
    {
        for (int i = 0, len = getExprCount(); i < len; i++)
        {
            List<MapElemRef> elems = getOutputElems(i);
            if (elems != null && elems.size() > 0)
            {
                for (MapElemRef outRef : elems)
                {
                    exportExprLineToCsv(os, i, outRef._outputElem, writeInputDesc,
                                        writeOutputDesc);
                }
            }
        }
        for (int i = 0, len = getReadOnlyChildCount(); i < len; i++)
        {
            MapElemNode mapElem = (MapElemNode)getReadOnlyChildAt(i);
            mapElem.exportToCsvWithExpr(os, writeInputDesc, writeOutputDesc);
        }
    }

    /**
     * Writes one CSV row: input path, optional input description, expr display name, output path,
     * optional output description, expr text. Paths drop their first character.
     */
    protected void exportExprLineToCsv(Writer os, int exprIndex, MapElemNode outputElem,
        boolean writeInputDesc, boolean writeOutputDesc) throws IOException
    {

        os.write(getIdentifyingPath().substring(1));

        os.write(",");
        if (writeInputDesc)
        {
            if (getDescription() != null)
            {
                os.write(Util.escapeForCsv(getDescription()));
            }
            os.write(",");
        }

        os.write(getExprDisplayNames()[exprIndex]);

        os.write(",");

        os.write(outputElem.getIdentifyingPath().substring(1));

        os.write(",");
        if (writeOutputDesc)
        {
            if (outputElem.getDescription() != null)
            {
                os.write(Util.escapeForCsv(outputElem.getDescription()));
            }
            os.write(",");
        }

        ExprNode expr = outputElem.getExpr(exprIndex);

        String exprText = null;

        ExprMapElemRefNode elemRefExpr = null;

        // If we have a concat with one arg, just show the elem
        if (expr.getFunc() != null && expr.getFunc().getName().equals("Concat")
            && expr.getArgCount(null) == 1)
        {
            expr = (ExprMapElemRefNode)expr.getArgValue(0, null);
        }

        if (expr instanceof ExprMapElemRefNode)
        {
            elemRefExpr = (ExprMapElemRefNode)expr;
        }

        // A reference back to this same input elem is written as the default mapping message
        // rather than as expr text.
        if (elemRefExpr != null && elemRefExpr.getReferencedNode() == this)
        {
            exprText = Messages.MapElemNode_DefaultMapping;
        }

        if (exprText == null)
        {
            StringBuffer sb = new StringBuffer();

            // The text comes from the output elem's own expr, not the unwrapped one.
            outputElem.getExpr(exprIndex).exportAsText(sb, 0);

            exprText = Util.escapeForCsv(sb.toString());
        }

        os.write(exprText);

        os.write("\n");
    }

    void exportOutputOnlyLineToCsv(Writer os, int exprIndex, boolean writeInputDesc,
        boolean writeOutputDesc) throws IOException
    {
        // Output-only rows have no input elem. A blank input description column keeps the columns
        // aligned with exportExprLineToCsv.
        os.write(Messages.MapElemNode_none);

        os.write(",");
        if (writeInputDesc)
        {
            os.write(",");
        }

        os.write(getExprDisplayNames()[exprIndex]);

        os.write(",");

        os.write(getIdentifyingPath().substring(1));

        os.write(",");
        if (writeOutputDesc)
        {
            if (getDescription() != null)
            {
                os.write(Util.escapeForCsv(getDescription()));
            }
            os.write(",");
        }

        StringBuffer sb = new StringBuffer();

        ExprNode expr = getExpr(exprIndex);

        if (expr != null)
        {
            expr.exportAsText(sb, 0);
        }

        os.write(Util.escapeForCsv(sb.toString()));

        os.write("\n");
    }

    @Override
    public boolean isCompatAncestorOf(Compatibility other, int itemType)
    {
        // Both us and other are mapElems on the same side of the map
        // This is used to be sure that an iter node is not nested under
        // another iter node of the same input elem.
        if (other instanceof MapElemNode)
        {
            return isAncestorOf((MapElemNode)other);
        }

        // Otherwise other is expected to be an iter expr
        if (itemType == 0)
        {
            ExprNode otherExpr = (ExprNode)other;
            if (!(otherExpr.getFunc() instanceof IterNode))
            {
                Util.impossible("May only be used on iter expr");
            }

            IterNode iterNode = (IterNode)otherExpr.getFunc();

            return iterNode.isCompatDescendentOf(this, otherExpr);
        }

        return false;
    }

    @Override
    public String toCompatString()
    {
        return toString();
    }

    @Override
    public BaseMainNode getMainNode()
    {
        return _mapNode;
    }

    @Override
    public StructNode getStructNode()
    {
        if (isInput())
        {
            return getMapNode().getInputStruct();
        }
        return getMapNode().getOutputStruct();
    }

    public MapNode getMapNode()
    {
        return (MapNode)getMainNode();
    }

    public void setMapNode(MapNode argMapNode)
    {
        _mapNode = argMapNode;
    }

    public ElemNode getElemNodeToUse(String childName)
    {
        ElemNode elemNode = getElemNode();

        // Caller has to handle this
        if (elemNode == null)
        {
            return elemNode;
        }

        StructNode structToUse;
        if (isInput())
        {
            structToUse = _mapNode.getInputStruct();
        }
        else
        {
            structToUse = _mapNode.getOutputStruct();
        }

        // No struct to look in, use the elem we have
        if (structToUse == null)
        {
            return elemNode;
        }

        try
        {
            // Must be paired with endCondValidateAllow in the finally below, including when
            // findElem throws.
            ElemNode.startCondValidateAllow();

            // The elem may belong to another struct than the map's current one. It is then looked
            // up again by this map elem's path in the current struct, and appendNodeIndex sees the
            // flag set while that path is built.
            if (elemNode.getStructNode() != structToUse)
            {
                try
                {
                    _gettingElemNodeToUse = true;
                    // The elem is not in the correct struct - change it
                    String elemPath = getIdentifyingPath();
                    elemNode = structToUse.findElem(elemPath);
                }
                finally
                {
                    _gettingElemNodeToUse = false;
                }

            }

            // A null childName returns the elem itself rather than a child.
            if (childName == null)
            {
                return elemNode;
            }

            return (ElemNode)elemNode.findChildByName(childName);
        }
        finally
        {
            ElemNode.endCondValidateAllow();
        }
    }

    /**
     * While looking up the elem node to use, append the index of this elem only if an earlier sibling with the same
     * name that is neither split nor unrolled exists.
     */
    @Override
    public void appendNodeIndex(StringBuffer path, char openBracket, char closeBracket)
    {
        // For performance reasons, only do this check if the flag has been set which
        // means that we are getting the elem node use for purposes of finding
        // the xml path
        if (_gettingElemNodeToUse)
        {
            ElemNode elemNode = getElemNode();

            // If this mapElem is a split (dup) or unrolled (concat) then don't bother
            // to do the index on it
            if (isUnrolledOrSplit())
            {
                return;
            }
            // Only elems that can occur more than once need an index
            if (elemNode.getOccurMaxTimes() == -1 || elemNode.getOccurMaxTimes() > 1)
            {
                int nodeNameIndex = getNodeNameIndex();
                if (nodeNameIndex > 1)
                {
                    BaseNode parentNode = getParentBaseNode();
                    if (parentNode == null)
                    {
                        return;
                    }

                    int childLen = parentNode.getReadOnlyChildCount();
                    // Counts earlier siblings with the same name that are neither split nor
                    // unrolled. For example, with siblings A, A(split), A, the third A counts 1
                    // and gets an index, while the first A counts 0 and gets none.
                    int index = 0;
                    for (int j = 0; j < childLen; j++)
                    {
                        MapElemNode childNode = (MapElemNode)parentNode.getReadOnlyChildAt(j);
                        if (this == childNode)
                        {
                            // Found ourselves
                            // If there is not an earlier node with the same name, don't
                            // append the index
                            if (index == 0)
                            {
                                return;
                            }
                            super.appendNodeIndex(path, openBracket, closeBracket);
                            return;
                        }

                        // We only increase the count on non-split or non-unrolled mapNodes
                        if (getName().equals(childNode.getName()) && !childNode.isUnrolledOrSplit())
                        {
                            index++;
                        }
                    }
                }
            }
        }

        super.appendNodeIndex(path, openBracket, closeBracket);
    }

    public ElemNode getElemNode()
    {
        return _elemNode;
    }

    public void setElemNode(ElemNode elem)
    {
        _elemNode = elem;
    }

    @Override
    public boolean mustIter()
    {
        // Unrolled elems cannot iterate, they are concated together
        if (!isUnrolled())
        {
            return super.canIter();
        }
        return false;
    }

    @Override
    public boolean canIter()
    {
        // Unrolled elems cannot iterate, they are concated together
        if (!isUnrolled())
        {
            boolean retValue = super.canIter();

            // An elem that cannot iterate normally may still do so when it allows a recursive
            // expand.
            if (!retValue)
            {
                // If this elem is recursive, allow the expand
                return allowsRecursiveExpand();
            }
            else
            {
                return retValue;
            }
        }
        return false;
    }

    @Override
    public boolean isOptional()
    {
        if (!isUnrolled())
        {
            return super.isOptional();
        }
        else
        {
            // An unrolled elem is a single occurrence, so it is optional only when its minimum is
            // 0.
            if (super.getOccurMinTimes() == 0)
            {
                return true;
            }
            return false;
        }
    }

    @Override
    public int getOccurMaxTimes()
    {
        if (!isUnrolled())
        {
            return super.getOccurMaxTimes();
        }
        else
        {
            // An unrolled elem always occurs at most once.
            return 1;
        }
    }

    public MapElemNode getParentMapElem()
    {
        return _parentMapElem;
    }

    public void setParentMapElem(MapElemNode argParentMapElem)
    {
        _parentMapElem = argParentMapElem;
    }

    @Override
    public ExprHolderNode getInheritedExprHolder()
    {
        return getParentMapElem();
    }

    public int getUsedCountValueExpr()
    {
        return _usedCountValueExpr;
    }

    private void setUsedCountValueExpr(int usedCount)
    {
        _usedCountValueExpr = usedCount;
    }

    /**
     * May return null for an expr type that never had a reference.
     */
    public List getOutputElems(int index)
    {
        return _outputElems[index];
    }

    /*
     * Add each of the outputs associate with this exprIndex to the list
     */
    public void getOutputElemPairs(List<MapElemRef> list, int index)
    {
        if (_outputElems[index] == null)
        {
            return;
        }

        for (int i = 0, len = _outputElems[index].size(); i < len; i++)
        {
            list.add((MapElemRef)_outputElems[index].get(i));
        }

    }

    /**
     * Add the output pairs of this elem, and of its children when this elem or any descendant uses a value
     * expression.
     */
    public void getOutputElemPairsForChildren(List<MapElemRef> list, int index)
    {
        getOutputElemPairs(list, index);

        // If our elem or any of our children use an value expression, go look
        // otherwise bail, don't bother to look in the children
        if (_usedCountValueExpr > 0)
        {
            for (int i = 0, len = getReadOnlyChildCount(); i < len; i++)
            {
                MapElemNode child = (MapElemNode)getReadOnlyChildAt(i);
                child.getOutputElemPairsForChildren(list, index);
            }
        }
    }

    public List[] getOutputElems()
    {
        return _outputElems;
    }

    public void setOutputElems(ArrayList outputElems, int index)
    {
        _outputElems[index] = outputElems;
    }

    @Override
    public boolean isDefaultValue()
    {
        if ((_mapElemFlags & 0x10) != 0)
        {
            return true;
        }
        return false;
    }

    public void setDefaultValue(boolean def)
    {
        if (def)
        {
            _mapElemFlags |= 0x10;
        }
        else
        {
            _mapElemFlags &= ~0x10;
        }
    }

    @Override
    public boolean isRowElem()
    {
        if ((_mapElemFlags & 0x20) != 0)
        {
            return true;
        }
        return false;
    }

    /**
     * This is a hint that this node is the elem contained by a row.
     */
    public void setRowElem(boolean re)
    {
        if (re)
        {
            _mapElemFlags |= 0x20;
        }
        else
        {
            _mapElemFlags &= ~0x20;
        }
    }

    /*
     * Return true if this elem has an values mapping, or any descendant elements do.
     */
    public boolean hasValueMapping()
    {
        if (!isStructElemExists())
        {
            return false;
        }

        // Requires the struct elem to exist. A default value never counts as a value mapping.
        if (isUsedOrAnyDescendentUsedValueExpr() && !isDefaultValue())
        {
            return true;
        }
        return false;
    }

    public boolean isUsedOrAnyDescendentUsedValueExpr()
    {
        // True for this elem's own value-expr use or any descendant's.
        if (_usedCountValueExpr > 0 || _usedValueExpr)
        {
            return true;
        }
        return false;
    }

    public boolean isUsedOrAnyDescendentUsed()
    {
        // Includes descendants' uses, because setUsed propagates to every ancestor.
        boolean val = _usedCount > 0;

        return val;
    }

    public boolean isAnyDescendentUsed()
    {
        for (int i = 0, len = getReadOnlyChildCount(); i < len; i++)
        {
            MapElemNode child = (MapElemNode)getReadOnlyChildAt(i);
            // Checking direct children is enough, because setUsed propagates each use up through
            // every ancestor.
            if (child._usedCount > 0)
            {
                return true;
            }
        }
        return false;
    }

    public void setUsed(boolean argUsed)
    {
        // Each call walks up to the root, so a parent's _usedCount is its own uses plus every
        // descendant's. For example, one use on a grandchild gives the grandchild, child and this
        // elem a count of 1 each. Every true must be matched by a false, or the count goes
        // negative.
        _usedCount += argUsed ? 1 : -1;

        if (_usedCount < 0)
        {
            Util.impossible();
        }
        if (!isRoot())
        {
            // We know this is a map elem
            ((MapElemNode)getParentBaseNode()).setUsed(argUsed);
        }
    }

    /**
     * The plain used count is always updated first, even when the value-expr step below returns
     * early.
     */
    public void setUsed(boolean argUsed, int index)
    {
        setUsed(argUsed);

        // Treat a change in the used value to an expr specially
        if (index == 6)
        {
            // _usedValueExpr is a flag, not a count, so repeated calls with the same value must
            // not change the parents' counts.
            if (argUsed == _usedValueExpr)
            {
                return;
            }

            // Output elems holding a default value do not count toward their ancestors' value-expr
            // usage.
            if (isDefaultValue() && !isInput())
            {
                return;
            }
            int delta = argUsed ? 1 : -1;

            // Only ancestors are bumped. This elem's own use is held in _usedValueExpr, so
            // _usedCountValueExpr counts descendants only.
            if (!isRoot())
            {
                ((MapElemNode)getParentBaseNode()).updateUsedCountValueExpr(delta);
            }
            _usedValueExpr = argUsed;

            // Need to force the look to change the color of the elem
            treeCellModified();
        }
    }

    /**
     * Propagates to the root like setUsed, so every ancestor's count stays the sum over its
     * subtree. A negative total means calls were unbalanced.
     */
    public void updateUsedCountValueExpr(int number)
    {
        _usedCountValueExpr += number;

        if (_usedCountValueExpr < 0)
        {
            Util.impossible();
        }
        if (!isRoot())
        {
            // We know this is a map elem
            ((MapElemNode)getParentBaseNode()).updateUsedCountValueExpr(number);
        }

        // Need to force the look to change the color of the elem
        treeCellModified();
    }

    public boolean hasChildrenToShow()
    {
        if ((_mapElemFlags & 0x400) != 0)
        {
            return true;
        }
        return false;
    }

    public void setChildrenToShow(boolean show)
    {
        if (show)
        {
            _mapElemFlags |= 0x400;
        }
        else
        {
            _mapElemFlags &= ~0x400;
        }
    }

    /**
     * Add or remove a counted reference from this elem to the given output elem.
     */
    public void updateOutputRef(MapElemNode outputElem, boolean add, int exprType)
    {
        if (_log.isDebugEnabled())
        {
            _log.debug("updateOutput: " + this + " output: " + outputElem + " add?: " + add);
        }
        if (outputElem == null)
        {
            throw new NullPointerException();
        }

        // Lists are created lazily per expr type, so any slot of _outputElems may still be null.
        // Readers such as getOutputElemPairs must allow for that.
        if (_outputElems[exprType] == null)
        {
            _outputElems[exprType] = new ArrayList();
        }

        for (int i = 0, len = _outputElems[exprType].size(); i < len; i++)
        {
            MapElemRef ref = (MapElemRef)_outputElems[exprType].get(i);
            if (ref._outputElem == outputElem)
            {
                // We already have a match
                if (add)
                {
                    ref._count++;
                }
                else
                {
                    ref._count--;
                }

                if (_log.isDebugEnabled())
                {
                    _log.debug("new ref count: " + ref._count);
                }
                if (ref._count == 0)
                {
                    _log.debug("removed");
                    _outputElems[exprType].remove(i);

                    // len was read before the remove, so 1 here means the list is now empty. Only
                    // then is the elem marked unused for this expr type; a ref whose count merely
                    // drops keeps it used.
                    if (len == 1)
                    {
                        // We're down to nothing
                        setUsed(false, exprType);
                    }
                }
                return;
            }
        }

        // This is a new reference, but we are trying to remove it
        if (!add)
        {
            String error = "In " + this + " trying to remove reference to " + outputElem + " but its not there";
            Util.impossible(error);
        }

        MapElemRef ref = new MapElemRef();
        ref._inputElem = this;
        ref._outputElem = outputElem;
        ref._count = 1;
        _outputElems[exprType].add(ref);

        _log.debug("added new");

        // Marks the elem used only when the first distinct output elem appears. Adding the same
        // output again only raises that ref's count.
        if (_outputElems[exprType].size() == 1)
        {
            // This is the first one
            setUsed(true, exprType);
        }
    }

    public boolean isStructElemExists()
    {
        if ((_mapElemFlags & 0x100) != 0)
        {
            return true;
        }
        return false;
    }

    /**
     * Sets whether the struct elem exists for this mapped elem. When it does not exist the associated elem node is
     * cleared.
     */
    public void setStructElemExists(boolean structElemExists)
    {
        // The repaint below happens only when the elem node reference changes. Setting the flag to
        // true never changes it.
        ElemNode oldElemNode = _elemNode;

        if (structElemExists)
        {
            _mapElemFlags |= 0x100;
        }
        else
        {
            _mapElemFlags &= ~0x100;
        }

        // Update the associated elem node
        if (!structElemExists)
        {
            // Clearing the flag also drops the elem node, so getElemNode returns null afterwards.
            setElemNode(null);
        }

        if (oldElemNode != _elemNode)
        {
            // Need to force the look to change the color of the elem
            treeCellModified();
        }
    }

    public void setInput(boolean input)
    {
        if (input)
        {
            _mapElemFlags |= 1;
        }
        else
        {
            _mapElemFlags &= ~1;
        }
    }

    @Override
    public boolean isInput()
    {
        if ((_mapElemFlags & 1) != 0)
        {
            return true;
        }
        return false;
    }

    public boolean isSplit()
    {
        if ((_mapElemFlags & 4) != 0)
        {
            return true;
        }
        return false;
    }

    public void setSplit(boolean unrolled)
    {
        if (unrolled)
        {
            _mapElemFlags |= 4;
        }
        else
        {
            _mapElemFlags &= ~4;
        }
    }

    public boolean isUnrolled()
    {
        if ((_mapElemFlags & 2) != 0)
        {
            return true;
        }
        return false;
    }

    public void setUnrolled(boolean unrolled)
    {
        if (unrolled)
        {
            _mapElemFlags |= 2;
        }
        else
        {
            _mapElemFlags &= ~2;
        }
    }

    public boolean isUnrolledOrSplit()
    {
        // Mask 6 covers both the unrolled (2) and split (4) bits.
        if ((_mapElemFlags & 6) != 0)
        {
            return true;
        }
        return false;
    }

}
