/*
 * Rebuilds four status struct definitions in the current project. It first deletes any struct
 * already at the four fixed paths. It then creates DescriptionItem, StatusItem, Section and
 * ExecutionStatus, in that order, each from a fixed element-markup string, and saves each one.
 * Later structs point their elements at the earlier struct nodes, and StatusItem and Section each
 * reuse their own root's children so they can nest. Any exception raised during the deletes or
 * creates is handed to Util.impossible.
 */
package com.valtano.transform.runtime;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.PathUtils;
import com.valtano.transform.ExecutableInRuntime;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.struct.StructNode;
import com.valtano.util.Util;

import org.eclipse.core.runtime.Path;

/**
 * Creates the ExecutionStatus, StatusItem, Section and DescriptionItem structs,
 * replacing any existing ones.
 */
public class CreateExecutionStatusStructs implements ExecutableInRuntime {

    public final static String EXECUTION_STATUS = "ExecutionStatus";
    /**
     * Full paths put each struct under a "Status" folder joined with PathUtils.SEPARATOR_CHAR;
     * findStruct and createMainNode use these full paths, while setName gets the short name.
     */
    public final static String FEXECUTION_STATUS = "Status" + PathUtils.SEPARATOR_CHAR + EXECUTION_STATUS;

    public final static String STATUS_ITEM = "StatusItem";
    public final static String FSTATUS_ITEM = "Status" + PathUtils.SEPARATOR_CHAR + STATUS_ITEM;

    public final static String SECTION = "Section";
    public final static String FSECTION = "Status" + PathUtils.SEPARATOR_CHAR + SECTION;

    public final static String DESCRIPTION_ITEM = "DescriptionItem";
    public final static String FDESCRIPTION_ITEM = "Status" + PathUtils.SEPARATOR_CHAR + DESCRIPTION_ITEM;

    /**
     * The outer tag is the root element and each empty tag a child element, matching the findElem
     * paths used in execute, such as "/StatusItem/DescriptionItems"; renaming a tag here means
     * changing those lookups too.
     */
    protected static final String ELEMS_DESCRIPTION_ITEM = //
            "<DescriptionItem><Name/><Map/><Structure/><Main/><Element/><Reason/><ReasonName/><Description/><Priority/></DescriptionItem>";

    /**
     * DescriptionItems and ContainedItems are plain placeholders here; execute gives them their
     * content by reference after parsing.
     */
    protected static final String ELEMS_STATUS_ITEM = //
            "<StatusItem><SequenceNumber/><Severity/><SeverityName/><Code/><StructureValidationCode/><CodeMessage/><Side/><SideName/><ValidateCode/><LineNumber/><ColumnNumber/><ByteOffset/><SystemId/><PublicId/><DescriptionItems/><ContainedItems/></StatusItem>";

    /**
     * Sections and StatusItems are filled in by execute: Sections recursively from this struct's
     * own root, StatusItems from the StatusItem struct.
     */
    protected static final String ELEMS_SECTION = //
            "<Section><Identifier/><Position/><LineNumber/><ColumnNumber/><StatusItems/><AdditionalIdentifiers/><SenderQualifier/><Sender/><ReceiverQualifier/><Receiver/><ControlNumber/><ChildSectionCount/><RejectStructureValidationCount/><RejectOtherValidationCount/><RejectValidationGroupFilterCount/><OverallSeverity/><Sections/></Section>";

    protected static final String ELEMS_EXECUTION_STATUS = //
            "<ExecutionStatus><OverallSeverity/><OverallSeverityName/><StatusItems/><Section/></ExecutionStatus>";

    @Override
    public void execute(RuntimeEngineInternal runtime) {

        // Struct node type
        BaseTypeNode nodeType = runtime.getType(NodeTypeNumbers.STRUCT);
        // All four deletions run before any creation, so a new struct never meets an old one at
        // the same path, and every reference set below points at a freshly created node.
        try {
            StructNode snExecutionStatus = runtime.findStruct(FEXECUTION_STATUS);
            if (snExecutionStatus != null) {
                snExecutionStatus.uiDelete();
            }
            StructNode snStatusItem = runtime.findStruct(FSTATUS_ITEM);
            if (snStatusItem != null) {
                snStatusItem.uiDelete();
            }
            StructNode snSection = runtime.findStruct(FSECTION);
            if (snSection != null) {
                snSection.uiDelete();
            }
            StructNode snDescriptionItem = runtime.findStruct(FDESCRIPTION_ITEM);
            if (snDescriptionItem != null) {
                snDescriptionItem.uiDelete();
            }

            // The order of creation is important due to inheritsFrom references
            snDescriptionItem = (StructNode) nodeType.createMainNode(runtime.getCurrentProject(),
                new Path(FDESCRIPTION_ITEM),
                false);
            // DescriptionItem refers to no other struct, so it is built and saved first, before
            // StatusItem points at it.
            snDescriptionItem.setName(DESCRIPTION_ITEM);
            snDescriptionItem.setElemsFromString(ELEMS_DESCRIPTION_ITEM);
            snDescriptionItem.modified(0);
            snDescriptionItem.uiSave();

            snStatusItem = (StructNode) nodeType.createMainNode(runtime.getCurrentProject(), new Path(FSTATUS_ITEM),
                false);
            snStatusItem.setName(STATUS_ITEM);
            snStatusItem.setElemsFromString(ELEMS_STATUS_ITEM);
            // Only StructureValidationCode gets data type 1; every other element keeps the type
            // that setElemsFromString gave it.
            snStatusItem.findElem("/StatusItem/StructureValidationCode").setDataType(1);

            // ContainedItems refers back to the StatusItem root itself
            snStatusItem.findElem("/StatusItem/ContainedItems").setUseChildrenOf(snStatusItem.getRootElem());
            // DescriptionItems takes its structure from the DescriptionItem struct saved above,
            // which is why that struct must be created first.
            snStatusItem.findElem("/StatusItem/DescriptionItems").setInheritsFrom(snDescriptionItem);
            // A maximum of -1 lets ContainedItems and DescriptionItems repeat without limit.
            snStatusItem.findElem("/StatusItem/ContainedItems").setOccurMaxTimes(-1);
            snStatusItem.findElem("/StatusItem/DescriptionItems").setOccurMaxTimes(-1);
            snStatusItem.modified(0);
            snStatusItem.uiSave();

            snSection = (StructNode) nodeType.createMainNode(runtime.getCurrentProject(), new Path(FSECTION), false);
            snSection.setName(SECTION);
            snSection.setElemsFromString(ELEMS_SECTION);
            // Sections reuses the Section root's own children, so Sections can nest to any depth,
            // in the same way as ContainedItems in StatusItem.
            snSection.findElem("/Section/Sections").setUseChildrenOf(snSection.getRootElem());
            // Section's StatusItems inherit from the StatusItem struct created just above, so
            // StatusItem must exist before Section.
            snSection.findElem("/Section/StatusItems").setInheritsFrom(snStatusItem);
            // Needs to be unbounded
            snSection.findElem("/Section/AdditionalIdentifiers").setOccurMaxTimes(-1);
            snSection.findElem("/Section/Sections").setOccurMaxTimes(-1);
            snSection.findElem("/Section/StatusItems").setOccurMaxTimes(-1);
            snSection.modified(0);
            snSection.uiSave();

            snExecutionStatus = (StructNode) nodeType.createMainNode(runtime.getCurrentProject(),
                new Path(FEXECUTION_STATUS),
                false);
            snExecutionStatus.setName(EXECUTION_STATUS);
            snExecutionStatus.setElemsFromString(ELEMS_EXECUTION_STATUS);

            snExecutionStatus.findElem("/ExecutionStatus/StatusItems").setInheritsFrom(snStatusItem);
            // Needs to be unbounded
            snExecutionStatus.findElem("/ExecutionStatus/StatusItems").setOccurMaxTimes(-1);
            // Section is the only ExecutionStatus child not given -1, so its occurrence limit
            // stays as parsed from the markup.
            snExecutionStatus.findElem("/ExecutionStatus/Section").setInheritsFrom(snSection);
            snExecutionStatus.modified(0);
            snExecutionStatus.uiSave();
        }
        catch (Exception e) {
            // Structs that were deleted or saved before a failure are not restored here.
            Util.impossible(e);
        }
    }
}
