package com.valtano.transform.rep.edi;

import com.valtano.base.BaseNode;
import com.valtano.transform.DesignException;
import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.StructNode;
import com.valtano.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Grafts an HL template into a target struct in place of a run of sibling Loop-HL nodes. Each
 * template loop receives the existing members of the source loop that has the same qualifier.
 */
public class ApplyHlTemplate
{
    private final static Logger  _log = LoggerFactory
                                              .getLogger(ApplyHlTemplate.class);

    public static final String REPLACEMENT_ELEM              = "Loop-HL";

    // The name of the template being applied
    protected String            _templateName;

    protected ApplyHlTemplate() {
    }

    /**
     * Fixup everything's struct pointer.
     */
    protected void fixupStructPointer(ElemNode elem, StructNode targetStruct,
            String templateName, String targetName)
    {
        if (_log.isDebugEnabled()) {
            _log.debug("fixupStructPointer: " + elem + " templateName: "
                    + templateName + " targetName: " + targetName);
        }

        // Every node in the grafted subtree, visited depth first, is pointed at the target struct
        // and marked recreated. templateName and targetName only feed the debug message.
        elem.setStructNode(targetStruct);
        elem.recreated();

        int len = elem.getChildCount();
        for (int i = 0; i < len; i++) {
            fixupStructPointer((ElemNode)elem.getChildAt(i), targetStruct,
                    templateName, targetName);
        }
    }

    /**
     * Applies the specified template into the struct at the specified anchor
     * point. This is intended to be run in the UI and therefore we need to do
     * various and sundry maintenance in there as well.
     * 
     * @throws DesignException
     */
    public static void applyHlTemplate(StructNode templateStruct,
            StructNode targetStruct, String targetAnchor)
            throws DesignException
    {
        ElemNode anchorElem;

        // The end call sits in finally, so the allow state is closed even when the path lookup
        // throws.
        try {
            ElemNode.startCondValidateAllow();
            anchorElem = (ElemNode)targetStruct.getRootElem()
                    .findChildByPath(targetAnchor);
        } finally {
            ElemNode.endCondValidateAllow();
        }

        applyHlTemplate(templateStruct, targetStruct, anchorElem);
    }

    /**
     * Clones from the template tree, into the target tree, all nodes at this
     * level and below
     */
    protected static ElemNode cloneTemplate(ElemNode templateRoot,
            ElemNode targetParent, int index)
    {
        // Clone this node; its children are cloned by the recursion below
        ElemNode cloned = (ElemNode)templateRoot
                .cloneNode(2);

        // With a null parent the clone is left detached and index is not read, so the -1 passed by
        // the top-level call is never used.
        if (targetParent != null) {
            cloned.nodeInsert(targetParent, null, index);
        }

        int len = templateRoot.getChildCount();
        for (int i = 0; i < len; i++) {
            ElemNode child = (ElemNode)templateRoot.getChildAt(i);

            // Each child goes in at its own position i under the fresh clone, so the clone keeps
            // the template's child order.
            cloneTemplate(child, cloned, i);
        }

        return cloned;
    }

    /**
     * Finds the qualifier for a HL loop in the template By extracting it from
     * the Loop name. Something like: Loop-HL_C => C
     */
    protected String getHlTemplateQualifier(BaseNode hlLoopNode) {
        String name = hlLoopNode.getName();
        // A plain "Loop-HL", as CreateEdiTemplates makes, has the initial of its level: the loop
        // in Shipment gives "S", in Pack "P". Longer names drop their first eight characters, so
        // "Loop-HL-P" gives "P"; names not starting with "Loop-HL" are no HL loop (null).
        if (name.equals(REPLACEMENT_ELEM)) {
            return hlLoopNode.getParentBaseNode().getName().substring(0, 1);
        }
        if (!name.startsWith(REPLACEMENT_ELEM)) {
            return null;
        }

        return name.substring("Loop-HL-".length());
    }

    /**
     * Gets the qualifier for a HL loop from the source. We first drill down to
     * the qualifier element. The loop if our format will have a Segment-HL
     * child and if that has an Element-735 child, that will be the qualifier.
     */
    protected String getHlSourceQualifier(BaseNode hlLoopNode) {
        // The path taken is the first child, then its third child, then that node's first child. A
        // missing step at any level returns null rather than failing.
        if (hlLoopNode.getChildCount() == 0) {
            // No members at all
            return null;
        }

        BaseNode childNode = hlLoopNode.getChildAt(0);

        if (childNode.getChildCount() < 3) {
            // Not enough members here
            return null;
        }

        // We assume this is the right element (it could be checked for name)
        childNode = childNode.getChildAt(2);

        if (childNode.getChildCount() < 1) {
            // No members at all
            return null;
        }

        // We assume this is the right element (it could be checked for name)
        childNode = childNode.getChildAt(0);

        // We assume this is an element, not variable-char or data

        // We don't verify that it starts with EL since there is no other kind
        // of member we ever have

        return childNode.getName();
    }

    /**
     * Starting with the highest source HL loop we have that can be a match for
     * the template, find a HL Loop with the proper qualifier
     * 
     * @return null if not found
     */
    protected BaseNode findQualifiedSourceHL(BaseNode sourceRoot,
            String qualifier)
    {
        // Siblings are scanned forward from sourceRoot. The first sibling not named "Loop-HL" ends
        // the search with null, so only an unbroken run of Loop-HL siblings is searched.
        BaseNode sourceParent = sourceRoot.getParentBaseNode();
        int index = sourceParent.getIndex(sourceRoot);

        while (true) {
            if (!sourceRoot.getName().equals(REPLACEMENT_ELEM)) {
                // No such match
                return null;
            }

            // A null source qualifier never equals the template qualifier, so loops without the
            // expected shape are passed over.
            if (qualifier.equals(getHlSourceQualifier(sourceRoot))) {
                return sourceRoot;
            }

            if (++index >= sourceParent.getChildCount()) {
                // No such match
                return null;
            }
            sourceRoot = sourceParent.getChildAt(index);
        }
    }

    /**
     * Inserts the existing members into the right place in the template. We
     * move the members down to the template so that the members appear in the
     * right part of the offset range tree.
     * 
     * @param targetRoot
     *            This could be several levels up from the original caller
     */
    protected void insertExistingMembers(BaseNode targetRoot,
            BaseNode sourceRoot)
    {
        // The qualifier must be read before the rename below, which removes it from the name.
        String hlQual = getHlTemplateQualifier(targetRoot);
        if (hlQual == null) {
            // A level of the template (Shipment, Order, ...): its loops and levels are grafted
            for (int i = 0; i < targetRoot.getChildCount(); i++) {
                insertExistingMembers(targetRoot.getChildAt(i), sourceRoot);
            }
            return;
        }

        targetRoot.setName(REPLACEMENT_ELEM);

        // Find the HL loop in the source that corresponds to this template
        BaseNode sourceNode = findQualifiedSourceHL(sourceRoot, hlQual);

        if (sourceNode == null) {
            // We found no qualified loop for this one.
            Util.impossible("No Loop-HL found for qualifier: " + hlQual);
        }

        // The loop's own members in the template (the HL that its expressions name) give way to
        // the source's; nested template loops stay
        for (int i = targetRoot.getChildCount() - 1; i >= 0; --i) {
            if (getHlTemplateQualifier(targetRoot.getChildAt(i)) == null) {
                targetRoot.getChildAt(i).removeFromParent();
            }
        }

        // Make clones of all nodes first because they may be deleted below
        // and we'll lose them
        List<BaseNode> nodesToInsert = new ArrayList<BaseNode>();

        // Source children are cloned last to first and each is inserted at index 0. They therefore
        // end up in source order, ahead of the template's own children.
        for (int i = sourceNode.getChildCount() - 1; i >= 0; --i) {
            BaseNode child = sourceNode.getChildAt(i);

            nodesToInsert.add(child.cloneTree(2));
        }

        for (BaseNode node : nodesToInsert) {
            // The deleted flag is read from the clone before insertion and set again after it, so
            // each inserted copy keeps the state it was cloned with.
            boolean deleted = node.isDeleted();

            node.nodeInsert(targetRoot, null, 0);

            // Preserve deleted state
            node.setDeleted(deleted);
        }

        // Recurse down children. This will be a recursion for every member
        // inserted with the exception of the last level which is what we want.
        // Recursion down the HL loop will always be one member.
        int len = targetRoot.getChildCount();
        // Only children still named with "Loop-HL-" are descended, and this node has already been
        // renamed. Every level searches from the same sourceRoot.
        for (int i = 0; i < len; i++) {
            BaseNode child = targetRoot.getChildAt(i);

            if (child.getName().startsWith("Loop-HL-")) {
                insertExistingMembers(child, sourceRoot);
            }
        }
    }

    public static void applyHlTemplate(StructNode templateStruct,
            StructNode targetStruct, ElemNode targetAnchor)
            throws DesignException
    {
        if (_log.isDebugEnabled()) {
            _log.debug("applyHlTemplate: template: " + templateStruct
                    + " target: " + targetStruct);
        }

        // The helpers below are instance methods, so the static entry point works through a
        // throwaway instance.
        ApplyHlTemplate at = new ApplyHlTemplate();
        String templateName = templateStruct.getRootElem()
                .getIdentifyingPath();

        // Make a copy so we don't destroy the caller's element
        ElemNode outElem = cloneTemplate(templateStruct.getRootElem(), null, -1);

        // Attach at the parent since we need to delete the node for the
        // anchor
        ElemNode targetParent = (ElemNode)targetAnchor.getParentBaseNode();
        int position = targetParent.getIndex(targetAnchor);

        // Attach the chunk to its proper place - we do this first so that all
        // of the paths are attached.
        outElem.nodeInsert(targetParent, null, position);
        // Members are copied while the anchor and its following Loop-HL siblings still exist,
        // since those siblings are the source of the copies.
        at.insertExistingMembers(outElem, targetAnchor);

        // Save the elements that need to be deleted;
        List<BaseNode> deleteList = new ArrayList<BaseNode>();

        // Verify that we're about to delete a Loop-HL
        // Delete the anchor node and all nodes that follow that are Loop-HL
        // nodes
        int len = targetParent.getChildCount();
        // The chunk now sits at position, which pushes the anchor to position + 1, so the first
        // step reaches the anchor. The run of Loop-HL siblings after it is collected, stopping at
        // the first other name.
        while (++position < len) {
            targetAnchor = (ElemNode)targetParent.getChildAt(position);
            if (!targetAnchor.getName().equals(REPLACEMENT_ELEM)) {
                break;
            }
            deleteList.add(targetAnchor);
        }

        // Deletion waits until the scan is done, so removing nodes does not shift the indexes
        // still being read.
        for (BaseNode delNode : deleteList) {
            // Make sure we use the UI call
            delNode.uiDelete();
        }

        // Fix the struct for all nodes
        at.fixupStructPointer(outElem, targetStruct, templateName, targetParent
                .getIdentifyingPath() + templateName);

        // This is recorded before the save so that the saved struct carries the applied template
        // path.
        targetStruct.setAppliedTemplatePath(templateStruct
                .getFullIdentifyingPath());

        // Make sure struct sees the change
        targetStruct.modified(0);

        // Ensure we save the struct
        targetStruct.uiSave();
    }
}
