package com.valtano.transform.runtime;

import com.valtano.base.BaseNode;
import com.valtano.base.BaseTypeNode;
import com.valtano.base.ImportExportContext;
import com.valtano.base.NodeAndIndex;
import com.valtano.base.PropertySupport;
import com.valtano.base.ResourceHelper;
import com.valtano.transform.DesignException;
import com.valtano.transform.NamespaceHolderDelegate;
import com.valtano.transform.NamespaceHolderElem;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.Types;
import com.valtano.transform.codegen.CodeGenContext;
import com.valtano.transform.codegen.GenerateCallContext;
import com.valtano.transform.expr.ExprHolderNode;
import com.valtano.transform.expr.ExprHolderNodeImpl;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.expr.ExprParser;
import com.valtano.transform.func.FuncNode;
import com.valtano.transform.func.functions.ConstNode;
import com.valtano.transform.func.functions.IoNode;
import com.valtano.transform.func.functions.IterNode;
import com.valtano.transform.func.functions.SetElemNode;
import com.valtano.transform.map.MapElemNode;
import com.valtano.transform.namespacecontainer.NamespaceNode;
import com.valtano.transform.rep.edi.SyntaxRules;
import com.valtano.transform.runtime.rep.RepRuntime;
import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.RepNode;
import com.valtano.transform.struct.StructNode;
import com.valtano.util.StringUtils;
import com.valtano.util.Util;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.XMLConstants;

import org.eclipse.core.resources.IFile;
import org.eclipse.osgi.util.NLS;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract public class RuntimeElemNodeImpl extends ExprHolderNodeImpl implements RuntimeElemNode
{
    private static final Logger _log = LoggerFactory.getLogger(RuntimeElemNodeImpl.class);

    public final static String OCCUR_MIN_TIMES = "occurMinTimes";
    public final static String OCCUR_MAX_TIMES = "occurMaxTimes";
    public final static String MIN_SIZE = "minSize";
    public final static String MAX_SIZE = "maxSize";
    public final static String START_OFFSET = "startOffset";
    public final static String COLUMN = "column";
    public final static String REP_HANDLER_STRUCT = "repHandlerStruct";
    public final static String VISIBLE = "visible";
    public final static String GROUP_TYPE = "groupType";
    public final static String ELEM_TYPE = "elemType";
    public final static String NULLABLE = "nullable";
    public final static String DATA_TYPE = "dataType";
    public final static String DATA_FORMAT = "dataFormat";
    public final static String SEQUENCE_ID = "sequenceId";
    public final static String DECIMAL_POSITIONS = "decimalPositions";
    public final static String EDI_SYNTAX_RULES = "ediSyntaxRules";
    public final static String EDI_ELEM_TYPE = "ediElemType";
    public final static String EDI_ELEM_REF = "ediElemRef";
    public final static String DELIM_INITIATOR = "delimInitiator";
    public final static String DELIM_TERMINATOR = "delimTerminator";
    public final static String DELIM_INCLUDE_INITIATOR = "delimIncludeInitiator";
    public final static String DELIM_INCLUDE_TERMINATOR = "delimIncludeTerminator";
    public final static String DELIM_RELEASE = "delimRelease";
    public final static String XPATH_NAME = "xpathName";
    public final static String NAMESPACE_INDEX = "namespaceIndex";
    public final static String INHERITS_FROM = "inheritsFrom";
    public final static String INHERITS_FROM_COPY_RULE = "inheritsFromCopyRule";
    public final static String EXTERNAL_NAME = "externalName";

    /**
     * All boolean properties share _runtimeElemFlags, so each flag needs its own bit.
     */
    protected static final int FLAG_VISIBLE = 0x1;
    protected static final int FLAG_NULLABLE = 0x2;
    protected static final int FLAG_DELIM_INCLUDE_INITIATOR = 0x4;
    protected static final int FLAG_DELIM_INCLUDE_TERMINATOR = 0x8;
    protected static final int FLAG_JAVA_FLAT_SUBCLASS_ROOT = 0x10;

    private int _runtimeElemFlags;
    // The element used as a template for this element
    protected RuntimeElemNode _useChildrenOf;
    protected IFile _inheritsFromFile;
    protected int _inheritsFromCopyRule;
    protected String _sequenceId;
    protected int _occurMinTimes;
    protected int _occurMaxTimes;
    protected int _minSize;
    protected int _maxSize;
    protected int _dataType;
    protected int _dataFormat;
    protected int _decimalPositions;
    protected StructNode _repHandlerStruct;
    protected int _groupType;
    protected int _elemType;
    protected String _ediSyntaxRules;
    protected String _xpathName;
    protected int _ediElemType;
    protected String _ediElemRef;
    protected int _startOffset;
    protected int _column;
    protected String _delimInitiator;
    protected String _delimTerminator;
    protected String _delimRelease;
    protected AvroElemProps _avroProps = new AvroElemProps();
    protected String _externalName;

    // This is set for elems with a namespace
    protected int _namespaceIndex;

    public static final boolean LOOK_ONLY_HERE = true;
    /**
     * QUAL_MASK covers both qualifiers (0x1000 | 0x2000 = 0x3000), which sit above the plain
     * expression index bits.
     */
    public static final int QUAL_OPTIONAL = 0x1000;
    public static final int QUAL_CHOICE = 0x2000;
    public static final int QUAL_MASK = 0x3000;

    /**
     * doExport writes this value, and imports below 2 get the copy rule upgrade in
     * doImportProperties.
     */
    private static final int CURRENT_VERSION = 2;

    public RuntimeElemNodeImpl(BaseTypeNode type)
    {
        super(type);
    }

    @Override
    public void initNodeState()
    {
        super.initNodeState();
        // Defaults: sizes of -1 mean unbounded, and max occurs is 1 with min occurs left at 0. A
        // new element is therefore optional and not iterable unless it is the root.
        setDataType(2);
        setGroupType(ElemNode.GROUP_NONE);
        setVisible(true);
        setMinSize(-1);
        setMaxSize(-1);
        setOccurMaxTimes(1);
    }

    /**
     * Copy effective elem props (the props used during execution) from in elem to this element.
     * Props are marked dirty where appropriate.
     */
    public void copyFromElemNode(RuntimeElemNode elemNode,
        ExecutionStatusInternal results)
    {
        // The modified variable only keeps the code of the last property found different. The code
        // appears in the debug trace, and any non-zero value marks the node through modified(0). A
        // new property check needs its own non-zero code, or a change to that property alone would
        // not mark the node.
        int modified = 0;

        // This should be either a MapElemNode or a RuntimeElemNode
        if (elemNode instanceof ElemNode)
        {
            // If this fails, we have a coding error
            ((ElemNode) elemNode).validateNoChildren(results);
        }

        if (_occurMinTimes != elemNode.getOccurMinTimes())
        {
            modified = 5;
            _occurMinTimes = elemNode.getOccurMinTimes();
        }
        if (_occurMaxTimes != elemNode.getOccurMaxTimes())
        {
            modified = 10;
            _occurMaxTimes = elemNode.getOccurMaxTimes();
        }
        if (_minSize != elemNode.getMinSize())
        {
            modified = 15;
            _minSize = elemNode.getMinSize();
        }
        if (_maxSize != elemNode.getMaxSize())
        {
            modified = 20;
            _maxSize = elemNode.getMaxSize();
        }
        if (_startOffset != elemNode.getStartOffset())
        {
            modified = 25;
            _startOffset = elemNode.getStartOffset();
        }
        if (_column != elemNode.getColumn())
        {
            modified = 30;
            _column = elemNode.getColumn();
        }
        if (_groupType != elemNode.getGroupType())
        {
            modified = 35;
            _groupType = elemNode.getGroupType();

        }
        if (_dataType != elemNode.getDataType())
        {
            modified = 40;
            _dataType = elemNode.getDataType();

        }
        if (_dataFormat != elemNode.getDataFormat())
        {
            modified = 45;
            _dataFormat = elemNode.getDataFormat();
        }
        if (_elemType != elemNode.getElemType())
        {
            modified = 50;
            _elemType = elemNode.getElemType();
        }
        if (_ediElemType != elemNode.getEdiElemType())
        {
            modified = 55;
            _ediElemType = elemNode.getEdiElemType();
        }
        if (!StringUtils.equals(_ediElemRef, elemNode.getEdiElemRef()))
        {
            modified = 60;
            _ediElemRef = elemNode.getEdiElemRef();
        }
        if (_decimalPositions != elemNode.getDecimalPositions())
        {
            modified = 65;
            _decimalPositions = elemNode.getDecimalPositions();
        }
        if (_repHandlerStruct != elemNode.getRepHandlerStruct())
        {
            modified = 70;
            _repHandlerStruct = elemNode.getRepHandlerStruct();
        }
        if (!ResourceHelper.equals(_inheritsFromFile, elemNode.getInheritsFromFile()))
        {
            modified = 75;
            setInheritsFromFile(elemNode.getInheritsFromFile());
        }
        if (_inheritsFromCopyRule != elemNode.getInheritsFromCopyRule())
        {
            modified = 80;
            setInheritsFromCopyRule(elemNode.getInheritsFromCopyRule());
        }
        if (isVisible() != elemNode.isVisible())
        {
            modified = 85;
            setVisible(elemNode.isVisible());
        }
        if (isNullable() != elemNode.isNullable())
        {
            modified = 90;
            setNullable(elemNode.isNullable());
        }
        if (isDifferentFromInherited() != elemNode.isDifferentFromInherited())
        {
            modified = 95;
            setDifferentFromInherited(elemNode.isDifferentFromInherited());
        }
        if (!StringUtils.equals(_sequenceId, elemNode.getSequenceId()))
        {
            modified = 100;
            _sequenceId = elemNode.getSequenceId();
        }
        if (!StringUtils.equals(_delimInitiator, elemNode.getDelimInitiator()))
        {
            modified = 105;
            _delimInitiator = elemNode.getDelimInitiator();
        }
        if (!StringUtils.equals(_delimTerminator, elemNode.getDelimTerminator()))
        {
            modified = 110;
            _delimTerminator = elemNode.getDelimTerminator();
        }
        if (!StringUtils.equals(_delimRelease, elemNode.getDelimRelease()))
        {
            modified = 115;
            _delimRelease = elemNode.getDelimRelease();
        }
        if (!StringUtils.equals(_ediSyntaxRules, elemNode.getEdiSyntaxRules()))
        {
            modified = 120;
            _ediSyntaxRules = elemNode.getEdiSyntaxRules();
        }
        if (!StringUtils.equals(_xpathName, elemNode.getXpathName()))
        {
            modified = 125;
            _xpathName = elemNode.getXpathName();
        }
        if (isDelimIncludeInitiator() != elemNode.isDelimIncludeInitiator())
        {
            modified = 130;
            setDelimIncludeInitiator(elemNode.isDelimIncludeInitiator());
        }
        if (isDelimIncludeTerminator() != elemNode.isDelimIncludeTerminator())
        {
            modified = 135;
            setDelimIncludeTerminator(elemNode.isDelimIncludeTerminator());
        }
        if (isJavaFlatSubclassRoot() != elemNode.isJavaFlatSubclassRoot())
        {
            modified = 137;
            setJavaFlatSubclassRoot(elemNode.isJavaFlatSubclassRoot());
        }
        if (!_avroProps.equals(elemNode.getAvroProps()))
        {
            modified = 210;
            _avroProps = elemNode.getAvroProps();
        }
        if (!StringUtils.equals(_externalName, elemNode.getExternalName()))
        {
            modified = 215;
            _externalName = elemNode.getExternalName();
        }

        if (elemNode instanceof ElemNode)
        {
            ElemNode useChildrenOf = (ElemNode) elemNode.getUseChildrenOf();
            // Both sides of the comparison use the ultimate inherited element, so a parent that
            // inherits from the same element counts as a match. The walk ends at the matching
            // parent, at a map elem without an elem node, or at null once it passes the root.
            if (useChildrenOf != null)
            {
                // Need to make sure that the inherited element isn't in our parent path
                useChildrenOf = useChildrenOf.getUltimateInheritedElem();

                // Find the corresponding map element for useChildrenOf in our parent path
                MapElemNode lookMapElem = (MapElemNode) getParentBaseNode();
                // This is null if we are the root elem of a struct tree
                // Need to check to see if the useChildrenOf is in our parent path
                while (lookMapElem != null)
                {
                    ElemNode lookElemNode = lookMapElem.getElemNode();
                    // This is null if a const or out-call map elem
                    if (lookElemNode == null)
                    {
                        break;
                    }
                    // The element is the same
                    lookElemNode = lookElemNode.getUltimateInheritedElem();
                    if (lookElemNode == useChildrenOf)
                    {
                        break;
                    }

                    lookMapElem = (MapElemNode) lookMapElem.getParentBaseNode();
                }
                // The useChildrenOf is not in one of our parents. This is an odd case, but we can use the
                // map node. For example, if the map elem for a top level struct declared it uses children of
                // itself.  Any elem declared UCO in that top level element would
                // not have that item as one of its parents (any more).
                if (lookMapElem == null)
                {
                    // This branch casts this node itself to MapElemNode, so it assumes the copy
                    // target is a map elem. The search starts at the input or output root of the
                    // map, on the same side as this elem, and finds the element by its identifying
                    // path.
                    MapElemNode thisMapElem = (MapElemNode) this;
                    MapElemNode rootMapElem;
                    if (thisMapElem.isInput())
                    {
                        rootMapElem = thisMapElem.getMapNode().getInputMapElem();
                    }
                    else
                    {
                        rootMapElem = thisMapElem.getMapNode().getOutputMapElem();
                    }
                    lookMapElem =
                        (MapElemNode) rootMapElem.findChildByPath(useChildrenOf
                            .getIdentifyingPath());
                    if (lookMapElem == null)
                    {
                        Util.impossible("Can't find useChildrenOf in the map: "
                            + elemNode);
                    }
                }

                // This is a reference comparison, so a different map elem object counts as a
                // change even if it stands for the same element.
                if (_useChildrenOf != lookMapElem)
                {
                    _useChildrenOf = lookMapElem;
                    modified = 140;
                }
            }
            else
            {
                if (_useChildrenOf != null)
                {
                    modified = 150;
                    _useChildrenOf = null;
                }
            }
        }
        else
        {
            // A source that is not an ElemNode gives its reference as it is, with no mapping into
            // this tree.
            if (elemNode.getUseChildrenOf() != _useChildrenOf)
            {
                modified = 160;
            }
            _useChildrenOf = elemNode.getUseChildrenOf();
        }

        if (modified > 0)
        {
            if (_log.isDebugEnabled())
            {
                _log.debug(this + " modified: " + modified);
            }
            modified(0);
        }
    }

    protected RepRuntime getEffectiveIoRep(int depth)
    {
        return getEffectiveIoRep(depth, false);
    }

    /**
     * Find the rep associated with this element.
     *
     * @param lookOnlyHere - if set, only look in the current expression, not the parent elements up the tree.
     *
     */
    public RepRuntime getEffectiveIoRep(int depth, boolean lookOnlyHere)
    {
        return getEffectiveIoRep(depth, 0, lookOnlyHere);
    }

    protected RepRuntime getEffectiveIoRep(int requestedDepth, int actualDepth, boolean lookOnlyHere)
    {
        // The depth counts parent steps taken so far. Only a node at or above the requested depth
        // looks at its own i/o expression. For example, requestedDepth 1 skips this node's
        // expression and starts with the parent's.
        if (actualDepth >= requestedDepth)
        {
            // If we are nested, and the requested depth is greater than
            // ourselves, look for an i/o expression higher in the
            // hierarchy
            ExprNode exprNode = getExpr(ElemNode.IO_EXPR);
            // The expression text can be stored but not yet parsed. Parsing here runs with dirty
            // tracking suspended so that a lookup does not mark the node as modified. The finally
            // block restores the earlier suppression state even if parsing throws.
            if (exprNode == null && getExprText(ElemNode.IO_EXPR) != null)
            {
                boolean prevIgnore = startIgnoreSetDirty();
                try
                {
                    // This does resolution
                    parseExpr(ElemNode.IO_EXPR, null, 0);
                }
                finally
                {
                    endIgnoreSetDirty(prevIgnore);
                }
                exprNode = getExpr(ElemNode.IO_EXPR);
            }
            if (exprNode != null)
            {
                // Expression 5 is the i/o expression, and this cast assumes its function is an
                // IoNode. getNamespaceUriForRuntime makes the same assumption.
                IoNode ioNode = (IoNode) exprNode.getFunc();
                RepNode repNode = null;
                RepRuntime repRuntime = null;
                StructNode structNode = IoNode.getStructForExprHolder(this);
                // Lookup order: first the rep the IoNode names in the struct, then the struct's
                // effective rep when the IoNode uses the inherited struct, then the map elem's own
                // effective rep.
                if (structNode != null)
                {
                    repNode = structNode.getRepByName(ioNode.getRepName());
                    if (repNode != null)
                    {
                        // Found the specific rep in the struct
                        return (repNode.getRepRuntime());
                    }
                    else if (ioNode.usesInheritedStructForRep())
                    {
                        repRuntime = structNode.getEffectiveRepRuntime();
                        if (repRuntime != null)
                        {
                            // Found the default rep in the struct (either local or hierarchy
                            // However we don't look further - the behavior for rep could change if an inherited
                            // struct is used.
                            return (repRuntime);
                        }
                    }
                }
                // Ask ourselves to find the rep
                if (this instanceof MapElemNode)
                {
                    repRuntime = ((MapElemNode) this).getEffectiveRep();
                }

                if (repRuntime != null)
                {
                    return (repRuntime);
                }

                if (structNode != null)
                {
                    repNode = structNode.getDefaultRep();
                    if (repNode != null)
                    {
                        repRuntime = repNode.getRepRuntime();
                    }
                }

                if (repRuntime != null)
                {
                    return (repRuntime);
                }
            }

            // With lookOnlyHere set, a node at or past the requested depth that returns nothing
            // ends the search here. Below the requested depth the walk still moves up whatever
            // lookOnlyHere says.
            if (lookOnlyHere)
            {
                return null;
            }
        }

        // We now take the rep from the parent unless we ourselves declare one
        // in our expression(s)
        if (getParentBaseNode() != null)
        {
            // This cast requires every parent in the tree to be a RuntimeElemNodeImpl.
            return (((RuntimeElemNodeImpl) getParentBaseNode()).getEffectiveIoRep(requestedDepth,
                actualDepth + 1, lookOnlyHere));
        }

        // No rep found, even all way up the tree
        return null;
    }

    @Override
    public BaseNode getEffectiveRepHeader()
    {
        StructNode structNode = IoNode.getStructForExprHolder(this);
        return structNode.getHeader(NodeTypeNumbers.REP_HEADER);
    }

    @Override
    abstract public RuntimeElemNode getRootElem();

    @Override
    abstract public boolean containsValues();

    @Override
    public Set getCodeValues()
    {
        // Reaching this base version is reported as impossible, so subclasses that have code
        // values must override it.
        Util.impossible("needs to be subclassed");
        return null;
    }

    /**
     * Calculate the (approximate) size of this element including the sum of all children.
     */
    @Override
    public int computeTotalSize()
    {
        // A positive max size on this element overrides its children. The default of -1, or 0,
        // means the size is built from the children.
        if (getMaxSize() > 0)
        {
            return getMaxSize();
        }

        int size = 0;
        int len = getChildCount();
        for (int i = 0; i < len; i++)
        {
            ElemNode childElem = (ElemNode) getChildAt(i);
            // Some guesswork here - we add in the initiator and terminator
            // no matter if they are included or not, they covering the separator
            // chars.
            size += childElem.getStartOffset();
            if (childElem.getDelimInitiator() != null)
            {
                size += childElem.getDelimInitiator().length();
            }
            if (childElem.getDelimTerminator() != null)
            {
                size += childElem.getDelimTerminator().length();
            }
            // Example: a child with start offset 2, initiator "[", terminator "]" and max size 10
            // adds 2 + 1 + 1 + 10 = 14. A child with group type 0 and no max size adds only its
            // offset and delimiters.
            if (childElem.getMaxSize() > 0)
            {
                size += childElem.getMaxSize();
            }
            else if (childElem.getGroupType() != ElemNode.GROUP_NONE)
            {
                size += childElem.computeTotalSize();
            }
        }
        return size;
    }

    @Override
    public BaseNode getFirstChildAndRecord(List children,
        int startingIndex,
        String namespaceUri,
        String localname,
        NodeAndIndex nodeIndex)
    {
        BaseNode node = getFirstChild(children, startingIndex, namespaceUri, localname);
        // If we are calculating the indexes, we need to put out a
        // numeric index if applicable
        if (mustCalcNodeIndex(children, node, nodeIndex))
        {
            calcNodeIndex(nodeIndex, children, (RuntimeElemNode) node, children.indexOf(node));
        }
        return node;
    }

    private boolean mustCalcNodeIndex(List children, BaseNode node, NodeAndIndex nodeIndex)
    {
        // With no node or no index holder there is nothing to record.
        if (node == null || nodeIndex == null)
        {
            return false;
        }

        BaseNode parentNode = node.getParentBaseNode();
        if (parentNode == null)
        {
            // A node with no parent always gets an index.
            return true;
        }

        RuntimeElemNode parentElem = (RuntimeElemNode) parentNode;

        // If it's a choice, and invisible and iterable (so the elem
        // will be skipped) do
        // not get the index in that case
        if (parentElem.isChoice()
            && parentElem.isArray()
            && !parentElem.isVisible())
        {
            // the node that is passed in is from a set,
            // we have to check if node is a child of parentElem,
            // if so it's for one of the possible members, and
            // we don't do indexing on that
            if (children.contains(parentElem))
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        return true;
    }

    protected void calcNodeIndex(NodeAndIndex nodeIndex,
        List childrenList,
        RuntimeElemNode node,
        int proposedIndex)
    {
        // If there is no node there is no index required.
        if (node == null)
        {
            // -1 marks that no index applies.
            nodeIndex.setIndex(-1);
            return;
        }

        // If there are more children after this one (in the list), and
        // it's the same element type, we need to put an index out.
        if (proposedIndex + 1 < childrenList.size())
        {
            BaseNode nextNode = (BaseNode) childrenList.get(proposedIndex + 1);
            if (nextNode.getName().equals(node.getName()))
            {
                proposedIndex++;
            }
        }

        // Example: for children [A, A, B] with A found at 0, the next child is also A, so 1 is
        // recorded. With A found at 1, the next child is B, so 1 is kept.
        nodeIndex.setIndex(proposedIndex);
    }

    /**
     * Find the first child that has the localname and namespaceUri (if specified)
     * but begin looking at the specified index.
     *
     * Namespace or localname can be specified, using null for the other.
     */
    @Override
    public RuntimeElemNode getFirstChild(List children, int startingIndex,
        String namespaceUri, String localname)
    {
        // If this starts with the special rep namespace, we
        // just use the localname and ignore the namespace
        if (namespaceUri != null && namespaceUri.startsWith(RepNode.REP_NAMESPACE_PREFIX))
        {
            // Dropping the namespace also switches the comparison below from the local name to the
            // full name.
            namespaceUri = null;
        }

        int len = children.size();
        for (int i = startingIndex; i < len; i++)
        {
            RuntimeElemNode childElem = (RuntimeElemNode) children.get(i);
            String childNamespace = childElem.getNamespaceUri();
            if (childNamespace == null)
            {
                // A child with no namespace is compared as the empty string, so it matches a
                // caller that asks for namespace "".
                childNamespace = "";
            }

            String childName =
                (namespaceUri == null) ? childElem.getName() : childElem.getLocalName();
            if (childName.equals(localname)
                && (namespaceUri == null || childNamespace.equals(namespaceUri)))
            {
                return childElem;
            }

            // If we encounter a "text" column, we will always return it.
            // this will either match or it won't
            if (childElem.getElemType() == ElemNode.ELEM_ANY)
            {
                // The method returns at the first such child, so once a type 6 child is reached no
                // later child can match by name.
                return childElem;
            }
        }

        // Null means nothing from startingIndex on matched, which includes a startingIndex at or
        // past the end of the list.
        return null;
    }

    /**
     * Get the name for use as an xpath, for finding this element. If multiple choice,
     * this may need to include one or more index suffixes.
     *
     * The name will look like "GroupName[2]" if that is the situation.
     */
    public String getXpathName(Map nsNodeMap,
        int options,
        int qualfyingIndexOffset)
    {
        return getXpathName(nsNodeMap, null, options, qualfyingIndexOffset);
    }

    /**
     * Same as above, but with the namespaceUri to use for the name.
     */
    public String getXpathName(Map<String, NamespaceNode> nsNodeMap,
        String namespaceUri,
        int options,
        int qualifyingIndexOffset)
    {
        // An explicit xpath name is used unless option bit 0x4 is set, which forces the name to be
        // built.
        if (getXpathName() != null && ((options & 0x4) == 0))
        {
            return getXpathName();
        }

        // Type 4 becomes a positional text() step and type 7 gives no step at all (null). Below,
        // type 1 gets the @ attribute prefix.
        if (getElemType() == ElemNode.ELEM_TEXT)
        {
            return "text()[" + getNodeNameIndexUsingComparator() + "]";
        }

        if (getElemType() == ElemNode.ELEM_ANY_NAME)
        {
            return null;
        }

        StringBuffer output = new StringBuffer();
        if (getElemType() == ElemNode.ELEM_ATTRIBUTE)
        {
            output.append("@");
        }

        // Used for the emitting the constraint
        boolean emitAbstractTypeCheck = false;
        String typeValue = null;
        // Option 0x20 adds an xsi:type constraint, but only when this element has an xsi:type
        // attribute in the XML Schema instance namespace.
        if ((options & 0x20) != 0)
        {
            RuntimeElemNode typeAttr =
                RuntimeElemHelper.getAttribute(this, "xsi:type");
            if (typeAttr != null
                && typeAttr.getNamespaceUri().equals(XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI))
            {
                emitAbstractTypeCheck = true;
                typeValue = typeAttr.getDefaultValue();
            }
        }

        String name;
        // Iterable elements, option 0x1 and the type check all use the bare local name. In every
        // other case qualifyingIndexOffset is used to qualify the name, and that can add an index
        // suffix.
        if (canIter()
            || ((options & 0x1) != 0)
            || emitAbstractTypeCheck)
        {
            name = getLocalName();
        }
        else
        {
            name =
                getQualifiedName(getLocalName(),
                    qualifyingIndexOffset);
        }
        output.append(NamespaceHolderDelegate.makeQName(this, nsNodeMap, namespaceUri, name));

        // When the type check is on but the xsi:type attribute has no default value, the name is
        // emitted with no constraint.
        if (emitAbstractTypeCheck && typeValue != null)
        {
            // Emit a constraint to make sure we don't get mixed
            // abstract elements inside this one.
            // This will look like:
            // [not(@xsi:type) or resolve-QName(@xsi:type, @xsi:type/..) = resolve-QName("Cat", .)]
            output.append("[not(@xsi:type) or fn:resolve-QName(@xsi:type, @xsi:type/..) = ");
            if (getNamespaceUri() == null)
            {
                // No namespace, used an empty fn:QName
                output.append("fn:QName('', '");
                // Example for type "Cat": [not(@xsi:type) or fn:resolve-QName(@xsi:type,
                // @xsi:type/..) = fn:QName('', 'Cat') ]
                output.append(typeValue);
                output.append("') ");
            }
            else
            {
                // The nk (namespace aware) variable is passed in as null
                // because this we really need to emit the namespace for this
                // type attribute, even though this recursive option call is on
                output.append(RuntimeElemHelper.emitQName(typeValue, null, nsNodeMap, null));
            }
            output.append("]");
        }

        return output.toString();
    }

    @Override
    public RuntimeElemNode getAttribute(String attrName)
    {
        return RuntimeElemHelper.getAttribute(this, attrName);
    }

    @Override
    public List<RuntimeElemNode> getAttributes()
    {
        return RuntimeElemHelper.getAttributes(this);
    }

    @Override
    public void getAttributes(List<RuntimeElemNode> list)
    {
        RuntimeElemHelper.getAttributes(this, list);
    }

    @Override
    public String getNamespaceUriForRuntime()
    {
        String namespaceUri = getNamespaceUri();
        if (namespaceUri != null)
        {
            return namespaceUri;
        }

        // If there is no namespace declared for this element
        // we use the main rep namespace
        // For rep input the i/o has popped up to the top level
        // above the rep, so we need to look one deeper by
        // asking for depth 1 (which is the child of the top).
        // This will get the namespace off of the corresponding child
        // set element (with the appropriate name).

        // However, if we ourselves declare the rep, then we
        // use it.
        RepRuntime rep = null;
        int startDepth = 0;
        ExprNode exprNode = getExpr(ElemNode.IO_EXPR);
        if (exprNode != null)
        {
            IoNode ioNode = (IoNode) exprNode.getFunc();
            // When copy rule bit 0x1 is set, the lookup stays at this node's own depth even for a
            // nested i/o expression.
            if (ioNode.isNested() && (getInheritsFromCopyRule() & ElemNode.INHERIT_COPY_NAME) == 0)
            {
                startDepth = 1;
            }
        }
        rep = getEffectiveIoRep(startDepth);

        if (rep == null)
        {
            rep = getRuntimeMainRep();
        }

        if (rep != null)
        {
            namespaceUri = rep.getNamespaceUri();
            if (namespaceUri != null)
            {
                return namespaceUri;
            }
        }
        // This method never returns null. An empty string means neither the element nor any rep
        // supplied a namespace.
        return "";
    }

    @Override
    public void setNamespaceIndex(int index)
    {
        _namespaceIndex = index;
    }

    @Override
    public int getNamespaceIndex()
    {
        return _namespaceIndex;
    }

    @Override
    public String getDefaultValue()
    {
        ExprNode valueExpr = getDefaultValueExpr();
        if (valueExpr == null)
        {
            return null;
        }
        FuncNode fn = valueExpr.getFunc();
        // This cast holds because getDefaultValueExpr only returns expressions whose function is a
        // ConstNode.
        return ((ConstNode) fn).getValue();
    }

    @Override
    public ExprNode getDefaultValueExpr()
    {
        ExprNode valueExpr = getExpr(ElemNode.VALUE_EXPR);
        if (valueExpr == null)
        {
            return null;
        }
        FuncNode fn = valueExpr.getFunc();
        // A computed default that is not constant counts as no default.
        if (fn instanceof ConstNode)
        {
            return valueExpr;
        }
        return null;

    }

    @Override
    public RuntimeElemNode getUseChildrenOf()
    {
        return _useChildrenOf;
    }

    public void setUseChildrenOf(RuntimeElemNode useChildrenOf)
    {
        _useChildrenOf = useChildrenOf;
    }

    @Override
    public int getStartOffset()
    {
        return _startOffset;
    }

    public void setStartOffset(int argStartOffset)
    {
        _startOffset = argStartOffset;
    }

    @Override
    public int getColumn()
    {
        return _column;
    }

    public void setColumn(int argColumn)
    {
        _column = argColumn;
    }

    @Override
    public String getDelimInitiator()
    {
        return _delimInitiator;
    }

    public void setDelimInitiator(String delimInitiator)
    {
        // Empty strings are stored as null, so callers such as computeTotalSize need only a null
        // check.
        if (delimInitiator != null && delimInitiator.length() == 0)
        {
            delimInitiator = null;
        }
        _delimInitiator = delimInitiator;
    }

    @Override
    public String getDelimTerminator()
    {
        return _delimTerminator;
    }

    public void setDelimTerminator(String delimTerminator)
    {
        // As with the initiator, an empty string is stored as null.
        if (delimTerminator != null && delimTerminator.length() == 0)
        {
            delimTerminator = null;
        }
        _delimTerminator = delimTerminator;
    }

    @Override
    public boolean isDelimIncludeInitiator()
    {
        if ((_runtimeElemFlags & FLAG_DELIM_INCLUDE_INITIATOR) != 0)
        {
            return true;
        }

        return false;
    }

    public void setDelimIncludeInitiator(boolean includeInit)
    {
        if (includeInit)
        {
            _runtimeElemFlags |= FLAG_DELIM_INCLUDE_INITIATOR;
        }
        else
        {
            _runtimeElemFlags &= ~FLAG_DELIM_INCLUDE_INITIATOR;
        }
    }

    @Override
    public boolean isDelimIncludeTerminator()
    {
        if ((_runtimeElemFlags & FLAG_DELIM_INCLUDE_TERMINATOR) != 0)
        {
            return true;
        }

        return false;
    }

    public void setDelimIncludeTerminator(boolean includeTerm)
    {
        if (includeTerm)
        {
            _runtimeElemFlags |= FLAG_DELIM_INCLUDE_TERMINATOR;
        }
        else
        {
            _runtimeElemFlags &= ~FLAG_DELIM_INCLUDE_TERMINATOR;
        }
    }

    public void setJavaFlatSubclassRoot(boolean f)
    {
        if (f)
        {
            _runtimeElemFlags |= FLAG_JAVA_FLAT_SUBCLASS_ROOT;
        }
        else
        {
            _runtimeElemFlags &= ~FLAG_JAVA_FLAT_SUBCLASS_ROOT;
        }
    }

    @Override
    public boolean isJavaFlatSubclassRoot()
    {
        if ((_runtimeElemFlags & FLAG_JAVA_FLAT_SUBCLASS_ROOT) != 0)
        {
            return true;
        }

        return false;
    }

    @Override
    public String getDelimRelease()
    {
        return _delimRelease;
    }

    public void setDelimRelease(String delimRelease)
    {
        // An empty string is stored as null
        if (delimRelease != null && delimRelease.length() == 0)
        {
            delimRelease = null;
        }
        _delimRelease = delimRelease;
    }

    @Override
    public int getMinSize()
    {
        return _minSize;
    }

    public void setMinSize(int argMinSize)
    {
        _minSize = argMinSize;
    }

    @Override
    public int getMaxSize()
    {
        return _maxSize;
    }

    public void setMaxSize(int argMaxSize)
    {
        _maxSize = argMaxSize;
    }

    @Override
    public int getDataType()
    {
        return _dataType;
    }

    public void setDataType(int argDataType)
    {
        _dataType = argDataType;
    }

    @Override
    public int getDataFormat()
    {
        return _dataFormat;
    }

    public String getDataFormatAsString()
    {
        return getDataFormatAsString(_dataFormat);
    }

    public static String getDataFormatAsString(int dataFormat)
    {
        return PropertySupport
            .findStringFromIntValue(dataFormat, ElemNode.DF_TYPES);
    }

    public void setDataFormat(int dataFormat)
    {
        _dataFormat = dataFormat;
    }

    @Override
    public int getDecimalPositions()
    {
        return _decimalPositions;
    }

    public void setDecimalPositions(int argDecimalPositions)
    {
        _decimalPositions = argDecimalPositions;
    }

    @Override
    public void setRepHandlerStruct(StructNode repHandlerStruct)
    {
        _repHandlerStruct = repHandlerStruct;
    }

    @Override
    public StructNode getRepHandlerStruct()
    {
        return _repHandlerStruct;
    }

    @Override
    public String getXpathName()
    {
        return _xpathName;
    }

    public void setXpathName(String argXpathName)
    {
        _xpathName = argXpathName;
    }

    @Override
    public String getEdiSyntaxRules()
    {
        return _ediSyntaxRules;
    }

    public void setEdiSyntaxRules(String rule) throws DesignException
    {
        if (rule != null)
        {
            // Blank lines separate rules; turn them into ';' separators
            rule = StringUtils.replace(rule, "\n\n", ";");
            // Validation runs before the rule is stored, so a rule that throws DesignException
            // leaves the earlier rules in place. For example, "a\n\nb" is validated as "a;b". A
            // null rule skips validation and clears the rules.
            SyntaxRules.getValidateExpr(this, rule, false);
        }
        setEdiSyntaxRulesNoValidate(rule);
    }

    public void setEdiSyntaxRulesNoValidate(String rule)
    {
        _ediSyntaxRules = rule;
    }

    @Override
    public IFile getInheritsFromFile()
    {
        return _inheritsFromFile;
    }

    protected void setInheritsFromFile(IFile file)
    {
        _inheritsFromFile = file;
    }

    @Override
    public StructNode getInheritsFrom()
    {
        if (_inheritsFromFile == null)
        {
            return null;
        }
        // The struct is resolved from the stored file on every call, and the cast assumes the main
        // node for that file is a StructNode.
        return (StructNode) (getRuntime().findMainNode(_inheritsFromFile));
    }

    @Override
    public boolean hasInheritsFrom()
    {
        if (_inheritsFromFile == null)
        {
            return false;
        }

        // see if we have been damaged
        if (getInheritsFrom() == null)
        {
            // A file that no longer resolves to a main node counts as no inheritance.
            return false;
        }

        return true;
    }

    @Override
    public int getInheritsFromCopyRule()
    {
        return _inheritsFromCopyRule;
    }

    public void setInheritsFromCopyRule(int inheritsFromCopyRule)
    {
        _inheritsFromCopyRule = inheritsFromCopyRule;
    }

    public String getInheritsFromCopyRuleAsString()
    {
        return PropertySupport.findStringFromIntValue(_inheritsFromCopyRule,
            ElemNode.INHERIT_COPY_RULE_TYPES);
    }

    public int getAppliedInheritsFromCopyRule()
    {
        if (!hasInheritsFrom())
        {
            // 0x10000 is returned in place of the stored rule when there is nothing to inherit
            // from.
            return ElemNode.INHERIT_COPY_NOT_APPLICABLE;
        }
        return _inheritsFromCopyRule;
    }

    @Override
    abstract public boolean isDifferentFromInherited();

    abstract public void setDifferentFromInherited(boolean differentFromInherited);

    @Override
    public String getSequenceId()
    {
        return _sequenceId;
    }

    public void setSequenceId(String seqId)
    {
        _sequenceId = seqId;
    }

    /**
     * This finds a child with the specified sequence id. This does not search children of
     * children, just the ones that are immediate children.
     */
    @Override
    public RuntimeElemNode getElemBySeq(String seqId) throws DesignException
    {
        int len = getChildCount();
        for (int i = 0; i < len; i++)
        {
            RuntimeElemNode childElem = (RuntimeElemNode) getChildAt(i);
            // A null seqId never matches, and with duplicate ids the first child wins.
            if (childElem.getSequenceId() != null
                && childElem.getSequenceId().equals(seqId))
            {
                return childElem;
            }
        }
        return null;
    }

    @Override
    public int getOccurMinTimes()
    {
        return _occurMinTimes;
    }

    public void setOccurMinTimes(int argOccurMinTimes)
    {
        _occurMinTimes = argOccurMinTimes;
    }

    @Override
    public int getOccurMaxTimes()
    {
        return _occurMaxTimes;
    }

    public void setOccurMaxTimes(int argOccurMaxTimes)
    {
        _occurMaxTimes = argOccurMaxTimes;
    }

    @Override
    public boolean appearsInDocument()
    {
        // Type 6 elements are treated like invisible ones.
        if (!isVisible() || getElemType() == ElemNode.ELEM_ANY)
        {
            return false;
        }
        return true;
    }

    @Override
    public boolean isVisible()
    {
        if ((_runtimeElemFlags & FLAG_VISIBLE) != 0)
        {
            return true;
        }

        return false;
    }

    public void setVisible(boolean argVisible)
    {
        if (argVisible)
        {
            _runtimeElemFlags |= FLAG_VISIBLE;
        }
        else
        {
            _runtimeElemFlags &= ~FLAG_VISIBLE;
        }
    }

    @Override
    public int getGroupType()
    {
        return _groupType;
    }

    public String getGroupTypeAsString()
    {
        return (PropertySupport.findStringFromIntValue(_groupType,
            ElemNode.GROUP_TYPES));
    }

    public void setGroupType(int argGroupType)
    {
        _groupType = argGroupType;
    }

    @Override
    public int getElemType()
    {
        return _elemType;
    }

    @Override
    public boolean isNullable()
    {
        if ((_runtimeElemFlags & FLAG_NULLABLE) != 0)
        {
            return true;
        }

        return false;
    }

    public void setNullable(boolean nullable)
    {
        if (nullable)
        {
            _runtimeElemFlags |= FLAG_NULLABLE;
        }
        else
        {
            _runtimeElemFlags &= ~FLAG_NULLABLE;
        }
    }

    public String getElemTypeAsString()
    {
        return (PropertySupport.findStringFromIntValue(_elemType,
            ElemNode.ELEM_TYPES));
    }

    public void setElemType(int elemType)
    {
        this._elemType = elemType;
    }

    @Override
    public int getEdiElemType()
    {
        return _ediElemType;
    }

    public String getEdiElemTypeAsString()
    {
        return (PropertySupport.findStringFromIntValue(_ediElemType,
            ElemNode.EDI_ELEM_TYPES));
    }

    public void setEdiElemType(int elemType)
    {
        this._ediElemType = elemType;
    }

    @Override
    public String getEdiElemRef()
    {
        return _ediElemRef;
    }

    public void setEdiElemRef(String elemRef)
    {
        _ediElemRef = elemRef;
    }

    @Override
    public AvroElemProps getAvroProps()
    {
        return _avroProps;
    }

    public void setAvroProps(AvroElemProps avroProps)
    {
        _avroProps = avroProps;
    }

    @Override
    public String getExternalName()
    {
        return _externalName;
    }

    public void setExternalName(String externalName)
    {
        _externalName = externalName;
    }

    public String getOccurText()
    {
        // -1 means unbounded. Examples: 0..1 gives the optional text, 1..1 mandatory, -1..-1
        // unbounded loop, -1..5 binds 5, 2..-1 binds 2, and 2..5 binds both.
        if (_occurMinTimes == 0 && _occurMaxTimes == 1)
        {
            return Messages.RuntimeElemNode_Optional;
        }
        else if (_occurMinTimes == 1 && _occurMaxTimes == 1)
        {
            return Messages.RuntimeElemNode_Mandatory;
        }
        else if (_occurMinTimes == -1 && _occurMaxTimes == -1)
        {
            return Messages.RuntimeElemNode_LoopUnbounded;
        }
        else if (_occurMinTimes == -1)
        {
            return NLS.bind(Messages.RuntimeElemNode_LoopZero_A, Integer.valueOf(_occurMaxTimes));
        }
        else if (_occurMaxTimes == -1)
        {
            return NLS.bind(Messages.RuntimeElemNode_LoopColon_A, Integer.valueOf(_occurMinTimes));
        }
        return NLS.bind(Messages.RuntimeElemNode_LoopColon_B, Integer.valueOf(_occurMinTimes),
            Integer.valueOf(_occurMaxTimes));
    }

    public String getSizeText()
    {
        // Examples: -1/-1 is unbounded (the initNodeState default), -1/10 gives "0-10", 5/-1 gives
        // ">5", 4/4 gives "4", and 3/8 gives "3-8".
        if (_minSize == -1 && _maxSize == -1)
        {
            return Messages.RuntimeElemNode_Unbounded;
        }
        else if (_minSize == -1)
        {
            return "0-" + _maxSize;
        }
        else if (_maxSize == -1)
        {
            return ">" + _minSize;
        }
        else if (_minSize == _maxSize)
        {
            return Integer.toString(_minSize);
        }
        else
        {
            return _minSize + "-" + _maxSize;
        }
    }

    public String getGroupElemDataTypeString()
    {
        // An EDI elem type takes precedence over the plain elem type. The data type is prefixed
        // for EDI leaves and for groups that are not EDI.
        if (_ediElemType != ElemNode.EDI_ELEM_NONE)
        {
            if (_groupType != ElemNode.GROUP_NONE)
            {
                return getEdiElemTypeAsString();
            }
            else
            {
                return Types.typeToString(_dataType) + " " + getEdiElemTypeAsString();
            }
        }
        else
        {
            if (_groupType != ElemNode.GROUP_NONE)
            {
                return Types.typeToString(_dataType) + " " + getGroupTypeAsString();
            }
            else
            {
                return getElemTypeAsString();
            }
        }
    }

    @Override
    public boolean isGroupContainer()
    {
        if (_groupType != ElemNode.GROUP_NONE)
        {
            return true;
        }
        return false;
    }

    /**
     * Does this entire tree contain only attributes and/or leaf values?
     */
    @Override
    public boolean containsOnlyAttributesOrValues()
    {
        // If we are a visible element with children, return false
        // unless we are an attribute or a leaf value
        if (isVisible()
            && getElemType() != ElemNode.ELEM_ATTRIBUTE
            && getElemType() != ElemNode.ELEM_VALUE)
        {
            return false;
        }

        // An invisible element is looked through: its own type does not matter, only its children.
        int len = getChildCount();
        for (int i = 0; i < len; i++)
        {
            RuntimeElemNode childElem = (RuntimeElemNode) getChildAt(i);
            if (!childElem.containsOnlyAttributesOrValues())
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Does this require a separate method to process it. Same as canIter().
     */
    @Override
    public boolean mustIter()
    {
        return canIter();
    }

    /**
     * Does this require a separate method to process it. Note that this should return the
     * same value as canIterNotRoot() except for the root.
     */
    @Override
    public boolean canIter()
    {
        // The root is always iterable, even with a single occurrence.
        if (!canIterNotRoot() && !isRoot())
        {
            return false;
        }
        return true;
    }

    @Override
    public boolean canIterNotRoot()
    {
        // No iter for a single occurrence that does not use the children of another elem
        if (_occurMaxTimes != -1
            && _occurMaxTimes <= 1
            && _useChildrenOf == null)
        {
            return false;
        }
        // An element is iterable when max occurs is -1 (unbounded) or above 1, or when its
        // children come from another element. For example, max 1 with no useChildrenOf is not
        // iterable, and max 3 is.
        return true;
    }

    @Override
    public boolean isOptional()
    {
        if (_occurMinTimes == 0
            && _occurMaxTimes == 1
            && !canIter())
        {
            // canIter is true for the root, so the root is never optional even with 0..1.
            return true;
        }
        return false;
    }

    @Override
    public boolean canChoose()
    {
        // Only children of a group of type 2 can choose, and only if they hold more than
        // attributes and leaf values.
        if (getParentBaseNode() != null
            && ((RuntimeElemNode) getParentBaseNode())
                .getGroupType() == ElemNode.GROUP_CHOICE)
        {
            // An element can choose if it isn't just text/attribute with no
            // children
            if (containsOnlyAttributesOrValues())
            {
                return false;
            }
            else
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Get the data type for the specific expression.
     */
    @Override
    public int getExprDataType(int index)
    {
        // These indexes must stay in step with isExprAllowed. Index 5 is the i/o expression that
        // is parsed as an IoNode, and index 6 is the default value.
        switch (index) {
        case ElemNode.ITER_EXPR:
            return IterNode.ITER_RETURN_TYPE;

        case ElemNode.VALIDATE_EXPR:
            return 2;

        case ElemNode.EMIT_EXPR:
            return 1;

        case ElemNode.ISPRESENT_EXPR:
            return 1;

        case ElemNode.NULL_EXPR:
            return 1;

        case ElemNode.IO_EXPR:
            return 42;

        case ElemNode.VALUE_EXPR:
            return 2;

        case ElemNode.UTIL_EXPR:
            return 0;

        default:
            Util.impossible("Unknown expr index: " + index);
            return 0;
        }
    }
    
    /**
     * Check if an expression type index is allowed for this node.
     */
    @Override
    public boolean isExprAllowed(int index, int purpose)
    {
        // Cases that return decide by themselves. Cases that break fall through to the purpose
        // checks after the switch: index 2 when canChoose is false, and 4098.
        switch (index) {
        case ElemNode.ITER_EXPR:
            if (canIter())
            {
                return true;
            }
            return false;

        case ElemNode.VALIDATE_EXPR:
            // Purpose 4 refuses expressions 1, 4 and 5, and also anything that reaches the purpose
            // checks below.
            if (purpose == 4)
            {
                return false;
            }
            return true;

        case ElemNode.EMIT_EXPR:
            if (canChoose())
            {
                return true;
            }
            break;

        case ElemNode.ISPRESENT_EXPR:
            // Subclasses must override if not allowed
            return true;

        case ElemNode.NULL_EXPR:
            if (purpose == 4)
            {
                return false;
            }
            if (isNullable() && isVisible()
                && getGroupType() != ElemNode.GROUP_NONE)
            {
                return true;
            }
            return false;

        case ElemNode.IO_EXPR:
            if (purpose == 4) return false;
            // Not allowed for a non-root elem that has no inherits from, unless runtime only
            if (!isRoot()
                && !hasInheritsFrom()
                && !getRuntime().isRuntimeOnly())
            {
                return false;
            }
            return true;

        case ElemNode.VALUE_EXPR:
            if (isGroupContainer())
            {
                return false;
            }
            return true;

        case ElemNode.UTIL_EXPR:
            return true;

        // 4098 is QUAL_OPTIONAL | 2 and 8194 is QUAL_CHOICE | 2, which are qualified forms of
        // expression index 2.
        case QUAL_OPTIONAL | ElemNode.EMIT_EXPR:
            break;

        case QUAL_CHOICE | ElemNode.EMIT_EXPR:
            if (canChoose())
            {
                return true;
            }
            return false;
        
        default:
            Util.impossible("Unknown expr index: " + index);
            return false;
        }

        // After the switch, purpose 4 refuses and purpose 3 allows. Purpose 2 allows only a group
        // container that is not iterable. Any other purpose allows only an optional element.
        if (purpose == 4) return false;
        if (purpose == 3) return true;
        if (purpose == 2)
        {
            if (isGroupContainer() && !canIter())
            {
                // Group expr selects which of the elements to choose,
                // so only allow for group types when there are several
                // choices for a particular element.
                return true;
            }
            return false;
        }
        if (isOptional())
        {
            return true;
        }
        return false;
    }
    
    public String elemrefString()
    {
        return ExprParser.ELEMREF + getIdentifyingPath();
    }

    @Override
    public String inrefString()
    {
        return ExprParser.INREF + getIdentifyingPath();
    }

    /**
     * Get the type of computed constructor for this element node.
     */
    public String getXqueryConstructorType()
    {
        // Types 0, 6 and 7 all build an element. Any other type is reported as impossible and
        // gives null.
        switch (getElemType()) {
        case ElemNode.ELEM_ATTRIBUTE:
            return "attribute";

        case ElemNode.ELEM_STANDARD:
        case ElemNode.ELEM_ANY:
        case ElemNode.ELEM_ANY_NAME:
            return "element";

        case ElemNode.ELEM_TEXT:
            return "text";

        default:
            Util.impossible("Invalid elem type: " + getElemType());
            return null;
        }
    }

    @Override
    public void genXqueryComputedConstStart(StringBuffer sb,
        ExprNode utilExpr,
        ExprHolderNode exprHolder,
        CodeGenContext context,
        GenerateCallContext gcc)
    {
        String constType = getXqueryConstructorType();

        sb.append("\n(: ");
        sb.append(constType);
        sb.append(" ");
        sb.append(toString());
        sb.append(" :) ");

        sb.append(constType);
        // Have to put an opening brace after
        if (constType.equals("attribute") || constType.equals("element"))
        {
            // Text constructors take no name, so only attribute and element constructors get one.
            sb.append(" ");
            // We may have to use the set function to get the name
            boolean skipName = false;
            if (utilExpr != null)
            {
                // For a SetElemNode the name is computed at run time. An empty result falls back
                // to a fixed placeholder name, so the constructor always has a name.
                if (utilExpr.getFunc() instanceof SetElemNode)
                {
                    sb.append(" { let (: setElem :) $setElem := ");
                    context.getCodeGenExpr().emitElemNameText(sb, utilExpr,
                        null, context, gcc);
                    // Now take the text from the output and convert it to a
                    // QName
                    // which is xs:string
                    sb.append("  return if ($setElem) then ($setElem cast as xs:string) else (\"_SetEnclosingElement-ElemNameEmpty_\") } ");
                    skipName = true;
                }
            }

            if (!skipName)
            {
                sb.append(context._codeGen.getElemName((NamespaceHolderElem) exprHolder));
            }
        }
        // genXqueryComputedConstEnd closes this opening brace, so every start call must be paired
        // with an end call.
        sb.append(" { ");
    }

    @Override
    public void genXqueryComputedConstEnd(StringBuffer sb)
    {
        sb.append("\n(: ");
        sb.append(getXqueryConstructorType());
        sb.append(" end ");
        sb.append(" ");
        sb.append(toString());
        sb.append(" :) }");
    }

    @Override
    public void doExport(ImportExportContext context) throws IOException
    {
        // Persistent instances always get the current version
        int version = CURRENT_VERSION;
        boolean print = context.isPrintable();

        // The version tag 283 and its value must match what doImportProperties reads, because
        // import decides how to handle old formats from that value.
        context.exportVersion(NodeTypeNumbers.RUNTIME_ELEM, version);
        context.exportPropInt(_occurMinTimes, OCCUR_MIN_TIMES);
        context.exportPropInt(_occurMaxTimes, OCCUR_MAX_TIMES);
        context.exportPropInt(_minSize, MIN_SIZE);
        context.exportPropInt(_maxSize, MAX_SIZE);
        context.exportPropInt(_startOffset, START_OFFSET);
        context.exportPropInt(_column, COLUMN);

        // Printable output writes these enum-like ints as display strings. Only the non-printable
        // branch writes the int values that doImportProperties reads back.
        if (print)
        {
            context.exportPropString(Types.typeToString(_dataType), DATA_TYPE);
            context.exportPropString(getDataFormatAsString(), DATA_FORMAT);
            context.exportPropString(getGroupTypeAsString(), GROUP_TYPE);
            context.exportPropString(getElemTypeAsString(), ELEM_TYPE);
            context.exportPropString(getEdiElemTypeAsString(), EDI_ELEM_TYPE);
            context.exportPropString(getOccurText(), ElemNode.OCCUR_TEXT);
            context.exportPropString(getSizeText(), ElemNode.SIZE_TEXT);
            context.exportPropString(getGroupElemDataTypeString(), "groupElemDataTypeText");
            context.exportPropString(getInheritsFromCopyRuleAsString(),
                INHERITS_FROM_COPY_RULE);
        }
        else
        {
            context.exportPropInt(_inheritsFromCopyRule, INHERITS_FROM_COPY_RULE);
            context.exportPropInt(_groupType, GROUP_TYPE);
            context.exportPropInt(_dataType, DATA_TYPE);
            context.exportPropInt(_dataFormat, DATA_FORMAT);
            context.exportPropInt(_elemType, ELEM_TYPE);
            context.exportPropInt(_ediElemType, EDI_ELEM_TYPE);
        }
        context.exportPropString(_ediElemRef, EDI_ELEM_REF);
        context.exportPropInt(_decimalPositions, DECIMAL_POSITIONS);
        context.exportPropByRef(_repHandlerStruct, REP_HANDLER_STRUCT);

        context.exportPropBoolean(isVisible(), VISIBLE);
        context.exportPropBoolean(isNullable(), NULLABLE);
        context.exportPropString(_sequenceId, SEQUENCE_ID);
        context.exportPropString(_delimRelease, DELIM_RELEASE);
        context.exportPropByRef(getInheritsFrom(),
            INHERITS_FROM);
        context.exportPropInt(_namespaceIndex, NAMESPACE_INDEX);
        _avroProps.doExport(context);
        context.exportPropString(_externalName, EXTERNAL_NAME);

        context.exportString(_ediSyntaxRules, EDI_SYNTAX_RULES);
        context.exportString(_xpathName, XPATH_NAME);
        // This can happen if we are in the process of switching the
        // elem ref and the expressions aren't cleared out.
        if (getStructNode() != null
            && _useChildrenOf != null
            && (this instanceof ElemNode)
            && _useChildrenOf.getStructNode() != getStructNode())
        {
            // Export can replace _useChildrenOf here, so exporting changes the node.
            _useChildrenOf = ((ElemNode) this).fixUseChildrenOf((ElemNode) this);
        }
        // These strings and this object are read back by doImportElemObjects, not by
        // doImportProperties.
        context.exportObject(_useChildrenOf, ElemNode.USE_CHILDREN_OF);
        context.exportString(_delimInitiator, DELIM_INITIATOR);
        context.exportString(_delimTerminator, DELIM_TERMINATOR);
        // Puts out the boolean values
        context.exportPropBoolean(isDelimIncludeInitiator(), DELIM_INCLUDE_INITIATOR);
        context.exportPropBoolean(isDelimIncludeTerminator(), DELIM_INCLUDE_TERMINATOR);
        context.exportPropBoolean(isJavaFlatSubclassRoot(), "javaFlatSubclassRoot");

        // Call superclass
        super.doExport(context);
    }

    /**
     * This is the version read by the last doImportProperties call. It stays 0 until an import has
     * run.
     */
    protected int getRuntimeElemNodeVersion()
    {
        return _version;
    }

    private int _version;

    @Override
    public void doImportProperties(ImportExportContext context) throws IOException
    {
        // Note that this method must remain constant because all subclasses must
        // have the same properties (to avoid having to import all of them then
        // re-import depending on what actual instance this is).

        _version =
            context.importVersion(NodeTypeNumbers.RUNTIME_ELEM, CURRENT_VERSION);
        _occurMinTimes = context.importPropInt(OCCUR_MIN_TIMES);
        _occurMaxTimes = context.importPropInt(OCCUR_MAX_TIMES);
        _minSize = context.importPropInt(MIN_SIZE);
        _maxSize = context.importPropInt(MAX_SIZE);
        _startOffset = context.importPropInt(START_OFFSET);
        _column = context.importPropInt(COLUMN);
        _dataFormat = context.importPropInt(DATA_FORMAT);
        setVisible(context.importPropBoolean(VISIBLE));
        setNullable(context.importPropBoolean(NULLABLE));
        _groupType = context.importPropInt(GROUP_TYPE);
        _dataType = context.importPropInt(DATA_TYPE);
        _elemType = context.importPropInt(ELEM_TYPE);
        _ediElemType = context.importPropInt(EDI_ELEM_TYPE);
        _ediElemRef = context.importPropString(EDI_ELEM_REF);
        // We have this conditional check in case we are doing a full import on a generated
        // rep
        // after the
        // original struct has gone away

        if (_version == 0 || ((this instanceof ElemNode) || !getRuntime().isRuntimeOnly()))
        {
            // The reference is read only for version 0, for ElemNodes, or when not runtime-only. A
            // runtime-only node of a later version that is not an ElemNode keeps no inherits-from
            // file.
            StructNode inheritsFrom = (StructNode) context.importPropByRef(INHERITS_FROM,
                NodeTypeNumbers.STRUCT);
            // Extract the Resource from this
            if (inheritsFrom != null)
            {
                setInheritsFromFile(inheritsFrom.getResource());
            }
        }
        _inheritsFromCopyRule = context.importPropInt(INHERITS_FROM_COPY_RULE);
        // Older versions implied the 0x8 copy rule bit by the 0x10 one;
        // it must now be set explicitly
        if (_version < 2)
        {
            // Example: a stored rule of 0x10 becomes 0x18. Rules without 0x10 are unchanged.
            if ((_inheritsFromCopyRule & ElemNode.INHERIT_COPY_THE_REST) != 0)
            {
                _inheritsFromCopyRule |= ElemNode.INHERIT_COPY_DESCRIPTION;
            }
        }
        _decimalPositions = context.importPropInt(DECIMAL_POSITIONS);
        _repHandlerStruct = (StructNode) context.importPropByRef(REP_HANDLER_STRUCT,
            NodeTypeNumbers.STRUCT);
        _sequenceId = context.importPropString(SEQUENCE_ID);
        _delimRelease = context.importPropString(DELIM_RELEASE);

        setDelimIncludeInitiator(context.importPropBoolean(DELIM_INCLUDE_INITIATOR));
        setDelimIncludeTerminator(context.importPropBoolean(DELIM_INCLUDE_TERMINATOR));
        setJavaFlatSubclassRoot(context.importPropBoolean("javaFlatSubclassRoot"));

        _avroProps.doImportProperties(context);
        _externalName = context.importPropString(EXTERNAL_NAME);
        _namespaceIndex = context.importPropInt(NAMESPACE_INDEX);

        // Superclass properties are read after this class's own properties.
        super.doImportProperties(context);
    }

    @Override
    public void doImportObjects(ImportExportContext context) throws IOException
    {
        // The objects for the very first version were with the properties (single block of declarations)
        if (_version == 0)
        {
            // Version 0 has no separate element object block, so only the superclass objects are
            // read.
            super.doImportObjects(context);
            return;
        }

        doImportElemObjects(context);
        super.doImportObjects(context);
    }

    public void doImportElemObjects(ImportExportContext context) throws IOException
    {

        _ediSyntaxRules = context.importString(EDI_SYNTAX_RULES);
        _xpathName = context.importString(XPATH_NAME);
        _useChildrenOf = (RuntimeElemNode) context.importObject(ElemNode.USE_CHILDREN_OF);
        _delimInitiator = context.importString(DELIM_INITIATOR);
        _delimTerminator = context.importString(DELIM_TERMINATOR);
    }
}
