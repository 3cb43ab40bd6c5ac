/*
 * Translates parsed COBOL data items into structure nodes. It creates one structure for each
 * top-level structure item, with a root named after the item and a Record element built from the
 * item's children. Each item is wrapped in an XsdDataItem and walked recursively. Groups become
 * nested elements, runs of REDEFINES become invisible choice groups sized to their largest
 * alternative, and elementary items get data types and formats by COBOL usage. Level 88 literals
 * become value children. With references enabled, group content goes into separate structures
 * under a Reference folder, and the Record element and complex redefining groups inherit from
 * them. Unsupported constructs are reported as status items instead of being thrown. The
 * _requiresBinary flag is set while items are translated and read when representations are added,
 * so addRepNode must run after a structure's items exist.
 */
package com.valtano.transform.rep.cobol;

import com.legstar.cob2xsd.Cob2Xsd;
import com.legstar.cob2xsd.Cob2XsdConfig;
import com.legstar.cob2xsd.XsdDataItem;
import com.legstar.cob2xsd.antlr.RecognizerErrorHandler;
import com.legstar.cobol.model.CobolDataItem;
import com.legstar.cobol.model.CobolTypes;
import com.legstar.cobol.utils.ValueUtil;
import com.valtano.base.TreeAction;
import com.valtano.base.TreeActionComposite;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.expr.ExprParseException;
import com.valtano.transform.expr.ExprParser;
import com.valtano.transform.rep.StructWriter;
import com.valtano.transform.rep.delimited.DelimitedRepNode;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.RuntimeEngineInternal;
import com.valtano.transform.runtime.StatusItemInternal;
import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.StructNode;
import com.valtano.util.StringUtils;
import com.valtano.util.Util;

import java.nio.ByteOrder;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.runtime.IPath;

public class CobolStructReader
{

    /**
     * Name of the invisible choice element that wraps a redefined item together with the items
     * that redefine it.
     */
    public static final String REDEFINES_CHOICE = "Redefines_Choice";

    // Element that acts as the parent of the record elements
    public static final String RECORD = "Record";

    /**
     * Folder, below the parent directory, in which reference structures are created.
     */
    public static final String REFERENCE_FOLDER_NAME = "Reference";

    /**
     * Appended to an item's element name to name its reference structure; for example "Customer"
     * gives "Customer-REF".
     */
    public static final String REFERENCE_NAME_SUFFIX = "-REF";

    // Name used for a level 88 literal that consists of spaces only
    private static final String LEVEL_88_NAME_FOR_SPACES = "SPACES";

    /**
     * Used only to get the structure node type, whose main-node action creates each new structure.
     */
    private final RuntimeEngineInternal _runtime;

    /**
     * Supplies the project and the project-relative base path for every created structure.
     */
    private final IContainer _parentDir;

    /**
     * Collects the creation action of every structure made by this reader; each action is added
     * before it is executed.
     */
    private final TreeActionComposite _createdNodeAction;

    /**
     * Encoding given to both the COBOL and the delimited representation of each structure.
     */
    private final String _dataEncoding;

    /**
     * When true, the Record element gets a newline terminator and the delimited representation is
     * not set positional.
     */
    private final boolean _recordNl;

    private final Cob2XsdConfig _config;

    private final boolean _prettyCobolNames;

    private final boolean _enableReferences;

    /**
     * Reset at the start of each top-level translate, set by addPrimitiveItem for float, packed,
     * signed zoned and binary items, and read in addRepNode. It is not reset between nested
     * reference structures. A structure's delimited representation therefore reflects every binary
     * item translated since that translate call began.
     */
    private boolean _requiresBinary;

    private ExecutionStatusInternal _execStatus;

    public CobolStructReader(
        RuntimeEngineInternal runtime,
        IContainer parentDir,
        TreeActionComposite createdNodeAction,
        String dataEncoding,
        boolean recordNl,
        Cob2XsdConfig config,
        boolean prettyCobolNames,
        boolean enableReferences,
        ExecutionStatusInternal execStatus)
    {
        _runtime = runtime;
        _parentDir = parentDir;
        _createdNodeAction = createdNodeAction;
        _dataEncoding = dataEncoding;
        _recordNl = recordNl;
        _config = config;
        _prettyCobolNames = prettyCobolNames;
        _enableReferences = enableReferences;
        _execStatus = execStatus;
    }

    /**
     * Returns the new structures in creation order. A reference structure is added to the list
     * before the structure that inherits from it.
     */
    public List<StructNode> translate(List<CobolDataItem> cobolModel)
    {
        List<StructNode> structNodes = new LinkedList<StructNode>();

        // Computed once over the whole model and passed to every XsdDataItem, so names are handled
        // consistently across all structures.
        List<String> nonUniqueCobolNames = Cob2Xsd
            .getNonUniqueCobolNames(cobolModel);
        for (CobolDataItem cobolDataItem : cobolModel)
        {
            // Only structure items start a new structure; every other entry in the model is
            // skipped here.
            if (!cobolDataItem.isStructure())
            {
                continue;
            }
            translate(
                cobolDataItem,
                nonUniqueCobolNames,
                _parentDir,
                structNodes);
        }

        return structNodes;
    }

    /**
     * Builds one structure for the item and appends it, plus any reference structures it needs, to
     * structNodes. The result has a root element named after the item and a Record child. The
     * Record holds the item's children directly, or inherits them from a reference structure when
     * references are enabled.
     */
    public void translate(
        CobolDataItem cobolDataItem,
        List<String> nonUniqueCobolNames,
        IContainer parentDir,
        List<StructNode> structNodes)
    {
        // Clears the binary flag so that this structure's representations are not affected by
        // earlier structures.
        _requiresBinary = false;

        RecognizerErrorHandler errorHandler = new RecognizerErrorHandler();
        // The item is built with no parent, so it and its children are treated as a top-level
        // tree.
        XsdDataItem xsdDataItem = new XsdDataItem(
            cobolDataItem,
            _config,
            null,
            0,
            nonUniqueCobolNames,
            errorHandler);

        String structName = toTdmName(xsdDataItem);
        StructNode structNode = createStructNode(structName);
        StructWriter structWriter = new StructWriter(structNode);
        structWriter.startElement(structName);
        ElemNode recordNode = structWriter.startElement(RECORD);
        if (_enableReferences)
        {
            // The reference structure gets its own representations and is added to structNodes
            // before this structure.
            StructNode refStructNode = createRefStructure(
                xsdDataItem,
                structNodes);
            recordNode.setInheritsFrom(refStructNode);
            // The Record copies everything from the reference structure except its occurrence
            // settings and its name.
            recordNode.setInheritsFromCopyRule(ElemNode.INHERIT_COPY_ALL_EXCEPT_OCCURS_AND_NAME);
        }
        else
        {
            addGroupChildren(xsdDataItem, structWriter, structNodes, recordNode);
        }
        if (_recordNl)
        {
            // The Java literal is the two-character escape text backslash-n, not an actual newline
            // character.
            recordNode.setDelimTerminator("\\n");
        }
        // The Record is given a minimum of zero occurrences and a maximum of -1.
        recordNode.setOccurMinTimes(0);
        recordNode.setOccurMaxTimes(-1);
        structWriter.endElement(RECORD);
        structWriter.endElement(structName);
        structWriter.close();
        // The Record is marked as the row element of the structure.
        structNode.setRowElem(recordNode);
        // Must come after close so that _requiresBinary already reflects every item in this
        // structure.
        addRepNode(structNode);

        structNodes.add(structNode);
    }

    /**
     * Creates a separate structure in the Reference folder whose root holds the item's children.
     * Redefining complex groups inside it can create further reference structures, so the call is
     * recursive. It returns the new structure so that callers can point inheriting elements at it.
     */
    protected StructNode createRefStructure(
        XsdDataItem xsdDataItem,
        List<StructNode> structNodes)
    {
        String refStructName = toTdmRefName(xsdDataItem);
        StructNode refStructNode = createStructNode(
            REFERENCE_FOLDER_NAME,
            refStructName);
        StructWriter refStructWriter = new StructWriter(refStructNode);
        ElemNode elemNode = refStructWriter.startElement(refStructName);
        addGroupChildren(xsdDataItem, refStructWriter, structNodes, elemNode);
        refStructWriter.endElement(refStructName);
        refStructWriter.close();
        addRepNode(refStructNode);
        structNodes.add(refStructNode);
        return refStructNode;
    }

    /**
     * Writes a single element that inherits its content from refStructNode. The element still gets
     * its own occurrence, size, description and default value from the item.
     */
    protected void addInheritingGroupItem(
        XsdDataItem xsdDataItem,
        StructWriter parentWriter,
        StructNode refStructNode)
    {
        String structName = toTdmName(xsdDataItem);
        ElemNode inheritingNode = parentWriter.startElement(structName);
        inheritingNode.setInheritsFrom(refStructNode);
        inheritingNode.setInheritsFromCopyRule(ElemNode.INHERIT_COPY_ALL_EXCEPT_OCCURS_AND_NAME);
        addGenericAttributes(inheritingNode, structName, xsdDataItem);
        parentWriter.endElement(structName);
    }

    /**
     * Writes an element for a group item, applies the item's attributes to it, and then recurses
     * into its children between the element's start and end.
     */
    protected void addGroupItem(
        XsdDataItem xsdDataItem,
        StructWriter parentWriter,
        List<StructNode> structNodes)
    {
        String structName = toTdmName(xsdDataItem);
        ElemNode elemNode = parentWriter.startElement(structName);
        addGenericAttributes(elemNode, structName, xsdDataItem);
        addGroupChildren(xsdDataItem, parentWriter, structNodes, elemNode);
        parentWriter.endElement(structName);
    }

    /**
     * Writes the children of a group under parentElem. Redefining items are wrapped in choice
     * elements. Level 88 children are accepted only when every child of the group is a condition.
     */
    protected void addGroupChildren(
        XsdDataItem xsdDataItem,
        StructWriter structWriter,
        List<StructNode> structNodes,
        ElemNode parentElem)
    {

        // This becomes true only when there is at least one child and all children are conditions.
        // With no children it stays false.
        boolean hasConditionChildrenOnly = false;
        for (XsdDataItem child : xsdDataItem.getChildren())
        {
            if (child.getDataEntryType() != CobolDataItem.DataEntryType.CONDITION)
            {
                hasConditionChildrenOnly = false;
                break;
            }
            hasConditionChildrenOnly = true;
        }

        ElemNode redefinesChoice = null;
        // A redefined child opens a new choice and closes any choice already open. A plain child
        // closes the open choice. A child that redefines another stays in the current choice. For
        // example, A, then B REDEFINES A, then C gives Redefines_Choice{A, B} followed by C.
        for (XsdDataItem child : xsdDataItem.getChildren())
        {
            if (child.isRedefined())
            {
                if (redefinesChoice != null)
                {
                    endRedefinesChoice(structWriter, redefinesChoice);
                    redefinesChoice = null;
                }
                redefinesChoice = startRedefinesChoice(structWriter);
            }
            else if (child.getRedefines() == null)
            {
                if (redefinesChoice != null)
                {
                    endRedefinesChoice(structWriter, redefinesChoice);
                    redefinesChoice = null;
                }
            }

            // Inside a choice with references enabled, a complex child is written to its own
            // reference structure and replaced here by a bare inheriting element. No generic
            // attributes are applied to that element.
            if (redefinesChoice != null
                && _enableReferences
                && child.getXsdType() == XsdDataItem.XsdType.COMPLEX)
            {
                StructNode refStructNode = createRefStructure(
                    child,
                    structNodes);
                String structName = toTdmName(child);
                ElemNode elemNode = structWriter.startElement(structName);
                elemNode.setInheritsFrom(refStructNode);
                elemNode.setInheritsFromCopyRule(ElemNode.INHERIT_COPY_ALL_EXCEPT_OCCURS_AND_NAME);
                structWriter.endElement(structName);
            }
            else if (child.getDataEntryType() == CobolDataItem.DataEntryType.CONDITION)
            {
                if (hasConditionChildrenOnly)
                {
                    addDataItem(child, structWriter, structNodes);
                }
                else
                {
                    // Level 88 items mixed with other children of a group
                    // item are not supported
                    StatusItemInternal statusItem = _execStatus
                        .addItem(2, 744);
                    statusItem.setupElemError(parentElem, null);
                    statusItem.addDescription("Level 88", child.getCobolName());
                }
                continue;
            }
            else
            {
                addDataItem(child, structWriter, structNodes);
            }
        }

        // Closes a choice that is still open after the last child, so its size gets computed.
        if (redefinesChoice != null)
        {
            endRedefinesChoice(structWriter, redefinesChoice);
            redefinesChoice = null;
        }
    }

    /**
     * The choice group is required once and hidden, so that only its alternatives are visible.
     */
    protected ElemNode startRedefinesChoice(StructWriter structWriter)
    {
        ElemNode redefinesChoice = structWriter.startElement(REDEFINES_CHOICE);
        redefinesChoice.setGroupType(ElemNode.GROUP_CHOICE);
        redefinesChoice.setOccurMinTimes(1);
        redefinesChoice.setVisible(false);
        return redefinesChoice;
    }

    protected void endRedefinesChoice(
        StructWriter structWriter,
        ElemNode redefinesChoice)
    {
        structWriter.endElement(REDEFINES_CHOICE);
        // Sizes can only be computed once all alternatives have been written, which is why this
        // follows the end of the element.
        processRedefinesChoice(redefinesChoice);
    }

    /**
     * Writes one elementary item. Generic attributes and decimal positions come first; the COBOL
     * usage then picks a data type and format, and level 88 children are added last.
     */
    protected void addPrimitiveItem(
        XsdDataItem xsdDataItem,
        StructWriter structWriter)
    {
        StatusItemInternal statusItem;
        String tdmName = toTdmName(xsdDataItem);
        ElemNode elemNode = structWriter.startElement(tdmName);
        addGenericAttributes(elemNode, tdmName, xsdDataItem);
        // For example, a picture with two digits after the implied decimal point gives two decimal
        // positions.
        if (xsdDataItem.getFractionDigits() > 0)
        {
            elemNode.setDecimalPositions(xsdDataItem.getFractionDigits());
        }
        switch (xsdDataItem.getCobolType())
        {
        case SINGLE_FLOAT_ITEM:
        {
            elemNode.setDataType(20);
            _requiresBinary = true;
        }
            break;

        case DOUBLE_FLOAT_ITEM:
        {
            elemNode.setDataType(21);
            _requiresBinary = true;
        }
            break;

        case PACKED_DECIMAL_ITEM:
        {
            elemNode.setDataType(22);
            if (xsdDataItem.isSigned())
            {
                elemNode.setDataFormat(ElemNode.DF_DEC_PACKED_SIGNED);
            }
            else
            {
                elemNode.setDataFormat(ElemNode.DF_DEC_PACKED);
            }
            _requiresBinary = true;
        }
            break;

        // An unsigned zoned item gets the data type but no data format, and it leaves the binary
        // flag unchanged.
        case ZONED_DECIMAL_ITEM:
        {
            elemNode.setDataType(22);
            if (xsdDataItem.isSigned())
            {
                if (xsdDataItem.isSignLeading())
                {
                    if (xsdDataItem.isSignSeparate())
                    {
                        elemNode
                            .setDataFormat(ElemNode.DF_DEC_ZONED_LEADING_SEP);
                    }
                    else
                    {
                        elemNode.setDataFormat(ElemNode.DF_DEC_ZONED_LEADING);
                    }
                }
                else
                {
                    if (xsdDataItem.isSignSeparate())
                    {
                        elemNode
                            .setDataFormat(ElemNode.DF_DEC_ZONED_TRAILING_SEP);
                    }
                    else
                    {
                        elemNode.setDataFormat(ElemNode.DF_DEC_ZONED);
                    }
                }
                _requiresBinary = true;
            }
            break;
        }

        // Other numeric-edited items keep whatever data type the element already has.
        case NUMERIC_EDITED_ITEM:
        {
            // BLANK WHEN ZERO is the only Numeric Edited format handled here
            if (xsdDataItem.isBlankWhenZero())
            {
                elemNode.setDataType(22);
                elemNode.setDataFormat(ElemNode.DF_DEC_BWZ);
            }
            break;
        }

        case BINARY_ITEM:
        case NATIVE_BINARY_ITEM:
        {
            // Chooses the data type by digit count. For example, PIC S9(4) COMP has 4 digits,
            // which is below 5, so it gets 11; unsigned would give 15. From 5 to 9 digits gives 12
            // or 16. From 10 to 18 digits gives 13 whatever the sign.
            if (xsdDataItem.getTotalDigits() < 5)
            {
                elemNode.setDataType(xsdDataItem.isSigned() ? 11
                    : 15);
            }
            else if (xsdDataItem.getTotalDigits() < 10)
            {
                elemNode.setDataType(xsdDataItem.isSigned() ? 12
                    : 16);
            }
            else if (xsdDataItem.getTotalDigits() < 19)
            {
                elemNode.setDataType(13);
            }
            else
            {
                // Too many digits for binary
                statusItem = _execStatus.addItem(
                    2,
                    743);
                statusItem.setupElemError(elemNode, null);

            }
            _requiresBinary = true;
            break;
        }
        default:
            break;
        }
        // Level 88 children of an elementary item become value children of its element.
        for (XsdDataItem child : xsdDataItem.getChildren())
        {
            addConditionElementNode(structWriter, child, elemNode);
        }
        structWriter.endElement(tdmName);
    }

    /**
     * Turns one level 88 item into value child elements under parentElem, one for each literal.
     * Ranges are not handled and are reported as a status item.
     */
    protected void addConditionElementNode(
        StructWriter structWriter,
        XsdDataItem xsdDataItem,
        ElemNode parentElem)
    {
        StatusItemInternal statusItem;
        // The 88 level is a child of the element being conditioned
        if (xsdDataItem.getConditionRanges().size() > 0)
        {
            // Condition ranges are not supported
            statusItem = _execStatus.addItem(
                2,
                742);
            statusItem.setupElemError(structWriter.getCurrentNode(), null);
        }
        else
        {
            // Saved before any children are written so that it can be restored afterwards.
            int parentDataType = parentElem.getDataType();

            for (String value : xsdDataItem.getConditionLiterals())
            {
                // Resolve figurative constants using the parent's length
                value = ValueUtil.resolveFigurative(
                    value,
                    xsdDataItem.getParent().getLength(),
                    _config.quoteIsQuote());

                if (StringUtils.isBlank(value))
                {
                    // A literal made only of blanks could not serve as an element name, so the
                    // fixed name SPACES is used.
                    value = LEVEL_88_NAME_FOR_SPACES;
                }
                // The element is named after the literal value itself. The level 88 name goes into
                // the element's description.
                ElemNode condElem = structWriter.startElement(value);
                condElem.setDescription(toTdmName(xsdDataItem));
                condElem.setElemType(ElemNode.ELEM_VALUE);
                structWriter.endElement(value);
            }
            // Adding the level 88 children changes the parent, so restore
            // its group type and original data type
            parentElem.setGroupType(ElemNode.GROUP_NONE);
            parentElem.setDataType(parentDataType);
        }
    }

    /**
     * Dispatches an item to the group, condition or elementary path. A condition found here is
     * attached to the writer's current node.
     */
    protected void addDataItem(
        XsdDataItem xsdDataItem,
        StructWriter structWriter,
        List<StructNode> structNodes)
    {
        if (xsdDataItem.getXsdType() == XsdDataItem.XsdType.COMPLEX)
        {
            addGroupItem(xsdDataItem, structWriter, structNodes);
        }
        else if (xsdDataItem.getDataEntryType() == CobolDataItem.DataEntryType.CONDITION)
        {
            addConditionElementNode(
                structWriter,
                xsdDataItem,
                structWriter.getCurrentNode());
        }
        else
        {
            addPrimitiveItem(xsdDataItem, structWriter);
        }
    }

    /**
     * Sets both the minimum and maximum size of the choice to the largest total size of its
     * alternatives. For example, alternatives of 10, 25 and 15 give 25 for both.
     */
    protected void processRedefinesChoice(ElemNode redefinesChoice)
    {
        int len = redefinesChoice.getChildCount();
        // Figure out the max size for the redefines choice
        // Set both min and max, so that it's evident that there is only one
        // option
        for (int i = 0; i < len; i++)
        {
            ElemNode childElem = (ElemNode) redefinesChoice.getChildAt(i);
            int totalSize = childElem.computeTotalSize();
            // This compares against the choice's current maximum size, so the result depends on
            // the value the choice starts with.
            if (totalSize > redefinesChoice.getMaxSize())
            {
                redefinesChoice.setMaxSize(totalSize);
                redefinesChoice.setMinSize(totalSize);
            }
        }
    }

    // Sets occurrence, size, description and default value from the data item
    protected void addGenericAttributes(
        ElemNode elemNode,
        String name,
        XsdDataItem xsdDataItem)
    {

        // Each element starts with a maximum of one occurrence. Items that take part in REDEFINES
        // may be absent, so their minimum is 0; all others require one occurrence.
        elemNode.setOccurMaxTimes(1);
        if (xsdDataItem.isRedefined() || xsdDataItem.getRedefines() != null)
        {
            elemNode.setOccurMinTimes(0);
        }
        else
        {
            elemNode.setOccurMinTimes(1);
        }

        // Figure out if we have a Depending On
        if (xsdDataItem.getDependingOn() != null)
        {
            // See if the element is a child of the parent
            ElemNode dependingOn = (ElemNode) elemNode.getParentBaseNode()
                .findChildByName(xsdDataItem.getDependingOn());
            if (dependingOn == null)
            {
                // See if the element appears anyplace
                dependingOn = findElemByName(
                    xsdDataItem.getDependingOn(),
                    elemNode.getStructNode().getRootElem());
                if (dependingOn == null)
                {
                    StatusItemInternal statusItem = _execStatus.addItem(
                        2,
                        741);
                    statusItem.setupElemError(elemNode, null);
                    statusItem.addDescription(
                        "Depending On",
                        xsdDataItem.getDependingOn());
                }
            }
            if (dependingOn != null)
            {
                try
                {
                    // The expression refers to the found element through ExprParser.ELEMREF
                    // followed by its path to the root.
                    elemNode.setExprText(
                        ElemNode.UTIL_EXPR,
                        "SetElementProperty([property=\"3\"],,"
                            + ExprParser.ELEMREF
                            + dependingOn.getPathToRoot()
                            + ")");
                }
                catch (ExprParseException e)
                {
                    Util.impossible(e);
                }
            }
        }

        // Explicit OCCURS bounds replace the defaults set above whenever they are not 1.
        if (xsdDataItem.getMaxOccurs() != 1)
        {
            elemNode.setOccurMaxTimes(xsdDataItem.getMaxOccurs());
        }

        if (xsdDataItem.getMinOccurs() != 1)
        {
            elemNode.setOccurMinTimes(xsdDataItem.getMinOccurs());
        }

        // A group item has no physical attributes.
        if (xsdDataItem.getCobolType() == CobolTypes.GROUP_ITEM)
        {
            elemNode.setMinSize(-1);
            elemNode.setMaxSize(-1);
        }
        else
        {
            // Storage length covers all occurrences, so it is divided by the occurrence count to
            // get the size of one item. For example, a max storage length of 50 with maxOccurs 10
            // gives a max size of 5.
            int minItems = (xsdDataItem.getMinOccurs() > 1) ? xsdDataItem
                .getMinOccurs() : 1;
            int maxItems = (xsdDataItem.getMaxOccurs() > 1) ? xsdDataItem
                .getMaxOccurs() : 1;

            // Lengths of zero or less leave the element's size unchanged.
            if (xsdDataItem.getMinStorageLength() > 0)
                elemNode.setMinSize(xsdDataItem.getMinStorageLength()
                    / minItems);

            if (xsdDataItem.getMaxStorageLength() > 0)
                elemNode.setMaxSize(xsdDataItem.getMaxStorageLength()
                    / maxItems);
        }

        // The picture string becomes the element description.
        if (xsdDataItem.getPicture() != null)
        {
            elemNode.setDescription(xsdDataItem.getPicture());
        }

        String value = xsdDataItem.getValue();

        if (value != null && value.length() > 0)
        {
            // The resolved value is computed from the item's raw value and its length.
            value = ValueUtil.resolveFigurative(
                xsdDataItem.getValue(),
                xsdDataItem.getLength(),
                _config.quoteIsQuote());

            // The resolved values " " and "0" are not stored as default values.
            if (!value.equals(" ") && !value.equals("0")
                && !value.startsWith("0x"))
            {
                // Hex values are not used as defaults
                elemNode.setDefaultValue(value);
            }
        }
    }

    /**
     * Adds four representations: COBOL, delimited, XML and Avro. Only the COBOL and delimited ones
     * are configured, and COBOL is made the default.
     */
    protected void addRepNode(StructNode structNode)
    {
        // Cobol is the default rep node
        CobolRepNode cobolRepNode = (CobolRepNode) structNode.addRep(
            NodeTypeNumbers.REP_COBOL,
            null);
        cobolRepNode.setEncoding(_dataEncoding);
        cobolRepNode.setByteOrder(ByteOrder.BIG_ENDIAN);
        structNode.setDefaultRep(cobolRepNode);

        DelimitedRepNode delimitedRepNode = (DelimitedRepNode) structNode
            .addRep(NodeTypeNumbers.REP_DELIMITED, null);
        delimitedRepNode.setEncoding(_dataEncoding);
        // Binary data types need a binary physical encoding
        if (_requiresBinary)
        {
            delimitedRepNode.setPhysicalEncoding(DelimitedRepNode.PE_BINARY);
        }
        // Without a newline record terminator, the delimited representation is set to positional.
        if (!_recordNl)
        {
            delimitedRepNode.setPositional(true);
        }
        delimitedRepNode.setNumberEncoding(DelimitedRepNode.NE_BIGENDIAN);
        delimitedRepNode.setPadOccurs(true);

        structNode.addRep(NodeTypeNumbers.REP_XML, null);
        structNode.addRep(NodeTypeNumbers.REP_AVRO, null);

    }

    /**
     * Returns the XSD element name when pretty names are on. Otherwise it returns the
     * XML-compatible form of the raw COBOL name.
     */
    private String toTdmName(XsdDataItem xsdDataItem)
    {
        if (_prettyCobolNames)
        {
            return xsdDataItem.getXsdElementName();
        }
        return XsdDataItem.getXmlCompatibleCobolName(xsdDataItem.getCobolName());
    }

    private String toTdmRefName(XsdDataItem xsdDataItem)
    {
        return toTdmName(xsdDataItem) + REFERENCE_NAME_SUFFIX;
    }

    /**
     * The new structure is placed at the parent directory's project-relative path, then the folder
     * if one is given, then the node name. Its creation action is recorded in the composite and
     * executed at once, and the created node is returned.
     */
    protected StructNode createStructNode(
        String parentFolderName,
        String nodeName)
    {
        IPath location = _parentDir.getProjectRelativePath();
        if (StringUtils.isNotBlank(parentFolderName))
        {
            location = location.append(parentFolderName);
        }
        location = location.append(nodeName);
        TreeAction localAction = _runtime.getNodeTypeManager()
            .getType(NodeTypeNumbers.STRUCT)
            .createMainNodeAction(
                _parentDir.getProject(),
                location,
                null,
                nodeName,
                null);
        _createdNodeAction.add(localAction);
        localAction.doAction(false);
        return (StructNode) localAction.getNewNode();
    }

    /**
     * Creates the structure directly under the parent directory, with no folder.
     */
    protected StructNode createStructNode(String nodeName)
    {
        return createStructNode(null, nodeName);
    }

    /**
     * Exposes the composite that holds every structure-creation action this reader has executed.
     */
    public TreeActionComposite getCreatedNodeAction()
    {
        return _createdNodeAction;
    }

    // A simple depth first search
    protected ElemNode findElemByName(String name, ElemNode root)
    {
        int len = root.getChildCount();
        for (int i = 0; i < len; i++)
        {
            ElemNode child = (ElemNode) root.getChildAt(i);
            if (child.getName().equals(name))
            {
                return child;
            }
            // Each child's subtree is searched before moving to the next sibling, so a deeper
            // match under an earlier child wins over a later sibling.
            child = findElemByName(name, child);
            if (child != null)
            {
                return child;
            }
        }
        return null;
    }

}
