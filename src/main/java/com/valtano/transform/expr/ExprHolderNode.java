package com.valtano.transform.expr;

import com.valtano.base.BaseNode;
import com.valtano.base.BaseTypeNode;
import com.valtano.base.IBaseTree;
import com.valtano.base.TreeActionCommon;
import com.valtano.base.TreeActionComposite;
import com.valtano.transform.DesignException;
import com.valtano.transform.runtime.RuntimeElemNode;

import java.util.List;

public interface ExprHolderNode
    extends BaseNode
{
    // ---------------------------------------------------------
    // Meanings for the transfer type in the allowsExprPaste method
    /**
     * Allow the holder to unroll the expression.
     */
    static public final int TRANSFER_UNROLL = 16;

    /**
     * Allow the holder to split the expression into multiple ones if it wants
     * to.
     */
    static public final int TRANSFER_SPLIT = 32;

    // Passed the the allowsExprPaste method when it should return true if unroll or split is ok
    static public final int TRANSFER_UNROLL_OR_SPLIT = TRANSFER_UNROLL | TRANSFER_SPLIT;

    /**
     * The holder does specific processing of exprs.
     */
    static public final int TRANSFER_PASTE_EXPRS = 64;

    /**
     * Used by the holder to indicate that it handled the paste.
     */
    static public final int TRANSFER_PASTE_HANDLED_BY_EXPRHOLDER = TRANSFER_PASTE_EXPRS | TRANSFER_UNROLL
        | TRANSFER_SPLIT;

    /**
     * Move the expr references as well. This is for moving/pasting things 'in
     * line', not for transforming.
     */
    static public final int TRANSFER_MOVE_EXPR_REFS = 128;

    /**
     * Used to indicate mapping to constant. The elemNode must have the value to
     * use set.
     */
    static public final int TRANSFER_VALUE_MAP = 256;

    /**
     * INTERNAL: Regenerate the root looping expression. This allows the
     * destination to have the same iteration abilities as the source.
     */
    static public final int TRANSFER_REGENERATE_ROOT_LOOP_EXPR = 512;

    // ---------------------------------------------------------
    // Values for the 'must' parameter in allowsExprPaste
    /**
     * This is passed to the checkExprsAllowed method and used when we just want
     * to know if an expression, specified or not, could be added to the node.
     */
    static public final int ALLOWED_TO_BE_SPECIFIED = 1;

    /**
     * This is passed to the checkExprsAllowed method when default expressions
     * for the node are to be generated. Something like the Java map function
     * would return false here because it is too much work to get it's default
     * expressions.
     */
    static public final int ALLOWED_FOR_DEFAULT_GENERATION = 2;

    /**
     * This is passed to the checkExprsAllowed method when the user specifies a
     * default mapping. Certain allowances are made because the Java function
     * will handle it if fields must be renamed, etc.
     */

    static public final int ALLOWED_FOR_USER_DEFAULT_SPECIFICATION = 3;
    /**
     * This indicates that all expressions must be specified by the user.
     */
    static public final int MUST_BE_SPECIFIED = 4;

    /**
     * Indicates that a name change must occur.
     */
    static public final boolean FORCE_RENAME = true;

    /**
     * The expression must actually be the same. In all other cases this
     * indicates that the expressions are compatible.
     */
    static public final int IS_SAME_USE_ONLY_TEXT = 1;

    /**
     * Interpret the references relative to the parent before comparing (proper
     * thing to do after a generate)
     */
    static public final int IS_SAME_USE_PARENT_MAP = 2;

    /**
     * Refactored source is compared.
     */
    static public final int IS_SAME_USE_REVERSE_MAP = 4;

    boolean isInput();

    /**
     * Determine if an expression is allowed at the given index.
     */
    boolean isExprAllowed(int exprIndex, int mustFlag);

    /**
     * Determine if an expression is allowed at the given index. If this returns
     * true, then the if a UI selector for the associated expression will be
     * populated.
     */
    boolean isExprAllowedForUi(int exprIndex);

    /**
     * Return true if removing expressions is allowed.
     */
    boolean isRemoveExprAllowed();

    /**
     * Compute the "weight" of the expression at the given index when computing
     * things like needsAttention. Fifty points is the maximum.
     */
    int getExprWeight(int exprIndex);

    /*
     * Return one of ARRAY, ATTRIBUTE_ONLY, etc if an element has special types.
     */
    int getExprDataType(int exprIndex);

    /*
     * Get the names of the expressions for a node. The name is used as a human
     * readable identifier.
     */
    String[] getExprNames();

    /*
     * Get the names of the expressions for a node suitable for display.
     */
    String[] getExprDisplayNames();

    String[] getExprDisplayDescriptions();

    int getExprIndex(String exprName);

    /**
     * Used by subclasses to get expressions.
     */
    ExprNode getExpr(int exprIndex);

    /**
     * Used by subclasses to set expressions.
     */
    void setExpr(int exprIndex, ExprNode expr);

    /**
     * Counts expression slots of the holder. This differs from getExprCount(int exprIndex), which
     * counts the sub expressions of one slot.
     */
    int getExprCount();

    /*
     * This should be used rarely, if ever... best to use the exprethods in
     * ExprUtils.
     */
    ExprNode[] getExprs();

    /*
     * This should be used rarely, if ever... best to use the expr methods in
     * ExprUtils.
     */
    void setExprs(ExprNode[] exprs);

    /**
     * Set the text of the expression at the given index and parse it into the
     * expression tree. This is used for user specified expressions and the text
     * should be valid in every regard.
     */
    void setExprText(int exprIndex, String text)
        throws ExprParseException;

    /**
     * Set the text of the expression at the given index and parse it into the
     * expression tree directly. This does NOT call exprModified so that call
     * sites intending to mark an expression as modified have to do it
     * explicitly.
     */
    void setExprTextDirect(int exprIndex, String text)
        throws ExprParseException;

    /**
     * Return how many 'sub' expressions there are for a given expression
     */
    int getExprCount(int exprIndex);

    /**
     * Set how many 'sub' expressions there are for the given expression
     */
    void setExprCount(int exprIndex, int newCount);

    /**
     * Increment the count of how many 'sub' expressions there are for the given expression by the
     * given amount
     */
    void incrementExprCount(int exprIndex, int increment);

    /**
     * Set the text of the expression at the given index. If parseIt is true:
     * parse the text and put it into the expression tree for the expression If
     * parseIt is false: store the text for later parsing, the text may not be
     * valid. This must be parsed using (String)getExpr before its used other
     * ways.
     * 
     * @param forceParse -
     *            indicates that parsing is forced (done) even if there hasn't
     *            been a change to the text. This is turned on for iterNode
     *            switch processing and forcing content column header validity
     *            checking.
     */
    void setExprText(int exprIndex, String text, boolean forceParse)
        throws ExprParseException;

    /**
     * Return invalid if set, or assemble the text for the expression from the
     * expression tree. This returns null if there is no text.
     */

    String getExprText(int exprIndex);

    /**
     * Mark the expr text invalid for an expression & all children. This happens
     * when nodes are refactored.
     */
    void invalidateExprText(int exprIndex, boolean forceIntoChildren);

    /**
     * Find an expr with a reference handle.
     */
    ExprNode findExprWithHandle(String exprHandle);

    /**
     * Get if the expression been modified from the inherited.
     */
    boolean isExprModifiedFromInherited(int exprIndex);

    /**
     * Indicate that the expression has been modified from the inherited.
     */
    void setExprModifiedFromInherited(int exprIndex, boolean modifiedFromInherited);

    /**
     * Returns if the expressions in this expression holder are the same at the
     * ones in the other one. The other must be the same class type
     * 
     * This compares one of three ways: Use the exact expression text (for
     * reference text comparisons only)
     * 
     * Use the parent 'map' to translate from (potentially) different parents
     * for comparison. Use the parent 'map' to reverse translate the expression
     * from the reverse parent.
     */
    boolean isExprSameAsOther(int exprIndex, ExprHolderNode other, int comparisonType);

    /**
     * Reutrns if the expression at the given index or any of its children has
     * an expression at the given index.
     */
    boolean hasExprWithChildren(int exprIndex);

    /**
     * This holder is an input element and other elems are collapsing to become this holder
     * at this point. They know that this holder is the later case and is becomming a constant, so they count on this
     * expr holder to to the conversion from it's expressions to the constant expr that those elements want to use.
     */
    void uiMapToConst(IBaseTree tree);

    /**
     * Special handling of expression paste. The pasted node was transferred via
     * normal expression processing. This allows exprHolders to do additional
     * specific processing needed for the particular holder.
     */
    void uiPasteExprs(IBaseTree tree);

    /**
     * Remove the expressions indicated as well as any expressions that were synthesized from those
     * expressions and would not otherwise be there.
     */
    void uiRemoveExprs(int gridObjectPosition);

    /**
     * Remove all of the expressions and any other expressions synthesized from that expression.
     */
    void uiRemoveExprsWithChildren();

    /**
     * Remove all exprs on the list and their dependent children.
     */
    void uiRemoveExprsWithChildren(List<ExprHolderNode> elems);

    /**
     * Remove all exprs on the list and their dependent children -- in one tree
     * action no the index.
     */
    void uiRemoveExprsWithChildren(List<ExprHolderNode> elems, int exprIndex);

    /**
     * Remove all exprs on the list and their dependent children.
     */
    void uiRemoveExprsWithChildren(TreeActionComposite treeAction);

    /**
     * Remove all exprs on the list and their dependent children -- in one tree
     * action no the index.
     */
    void uiRemoveExprsWithChildren(TreeActionComposite treeAction, int exprIndex);

    /**
     * Ensure that the trees under this expr are consistent with the links from
     * expression references. This is mostly necessary when moving these trees
     * out of files to use them in clipboards or searches. They must 'merge' them
     * back into the TDM so references to elements work for things like bound,
     * find and search.
     */
    void validateExprTrees(ValidateExprTreesContext validateExprTreesContext);

    /**
     * Called when a UI modal control has changed the expression (the expression
     * text cannot be edited directly). This must cause a call to
     * setExprTextDirect followed by a call to exprModified with the expr index
     * if the expression was actually changed.
     */
    void exprModified(int exprIndex);

    boolean checkIfAny(int exprIndex);

    /**
     * Return the data type that holds an expression.
     */
    public BaseTypeNode getElemRefType();

    public ExprRefCommonNode createElemRef(ExprHolderNode referenced, String handle);

    /**
     * Paste the current node as a elem ref to the start of the expr at the given
     * index.
     */
    ExprNode pasteAsElemRef(RuntimeElemNode pasteRefNode, IBaseTree tree, int exprIndex, int position,
            int transferAction, String invalidText, TreeActionComposite action)
        throws DesignException;

    void beforeSave();

    void deleteExprTree(TreeActionCommon tda, int exprIndex);

    ExprHolderNode getInheritedExprHolder();

    /**
     * Returns the version of the expressions... this is used to tell if the expressions have changed and should be
     * verified after a load of the holder (only pass false for ui)
     */
    public int getExprHolderVersion();
}
