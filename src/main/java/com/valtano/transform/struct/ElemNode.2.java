package com.valtano.transform.struct;

import com.valtano.transform.MergeNode;
import com.valtano.transform.NamespaceHolderElem;
import com.valtano.transform.runtime.RuntimeElemNodeImpl;
import java.util.List;

public class ElemNode extends RuntimeElemNodeImpl implements
        NamespaceHolderElem, MergeNode {

    /**
     * Condition flags are single bits (0x40, 0x80, 0x200), so they can be combined with | and
     * tested with & without overlapping.
     */
    public static final int COND_VAL_MODIFIED = 0x40;

    // Set in cases wherek an ElemNode is searched for an attribute, so that
    // any LAST attribute change value return will indicate if the node or
    // any nested node was modified
    public static final int COND_VAL_NESTED = 0x80;

    // Indicates that a refreshed destination is modifying it's LastValidate
    // so that subsequents nodes up the tree don't also need to. They will
    // get the modified time, which will be > its last time, therefore it
    // looks like a change was done
    protected static final int COND_VAL_SET_LAST_VALIDATED_INC = 0x200;

    // For testing only
    public static List<ElemNode> _testValidationList;
    public static int _testValidationCount;

    /**
     * Each thread gets its own ThreadContext, so work in one thread never sees or changes another
     * thread's context.
     */
    private static final ThreadLocal<ThreadContext> _threadContext;

    public static final String NSCHECK_NO_REP_MSG;

    private static final boolean CONSIDER_NAMESPACE = true;
    protected static final boolean OVERWRITE = true;
    public static final boolean VALIDATE = true;
    public static final boolean RESET = true;
    /**
     * These values share bits (5 is 4 | 1, 7 is 4 | 2 | 1), so testing one against another with &
     * gives misleading results; compare them as whole values.
     */
    public static final int SET_INHERIT_VAL_NONE = 4;
    public static final int SET_INHERIT_VAL_NORMAL = 5;

    // ONLY sets things if they are explicitly set not inherited
    public static final int SET_INHERIT_VAL_EXPLICIT = 7;

    public static final boolean ONLY_ANCESTORS = true;

    // Only search the node on which the method is actually invoked, not ancestors
    // if it's a CompoundNamed
    protected static final boolean IN_THIS_ONLY = true;

    // Only consider children
    private static final int CHILD_OPTIONS = 33;

    public static int VAL_GROUP_PARENTS_ONLY;

    // -----------------------------------------------------------------
    // getDifference
    // -----------------------------------------------------------------

    private static final int DIFF_TYPE_OVERRIDDEN = 1;
    private static final int DIFF_TYPE_NOT_COPIED = 2;

    private static final int DIFF_NAME_SIZE = 20;
    private static final int DIFF_VALUE_SIZE = 20;

    // -----------------------------------------------------------------
    // validateParentInheritance
    // -----------------------------------------------------------------
    protected static final boolean ORIG_IS_AT_INHERITS_FROM = true;

    // -----------------------------------------------------------------
    // Comparisons for getDifference
    // -----------------------------------------------------------------

    protected static final int COMPARE_NONE = 0;
    /**
     * Each comparison is its own bit, so any set of them can be ORed into one mask; COMPARE_NONE
     * (0) selects nothing.
     */
    protected static final int COMPARE_NAME = 1;
    protected static final int COMPARE_DESCRIPTION = 8;
    protected static final int COMPARE_OCCURS = 2;
    protected static final int COMPARE_SEQUENCEID = 4;
    protected static final int COMPARE_REMAINDER = 16;

    /**
     * This bit sits far above the low bits 1 to 16 so it cannot collide with them; COMPARE_ALL is
     * 0x1 | 0x2 | 0x4 | 0x8 | 0x10 | 0x1000000 = 0x100001F.
     */
    protected static final int COMPARE_INHERITS_FROM = 0x1000000;

    /**
     * Any comparison
     */
    protected static final int COMPARE_ALL = COMPARE_NAME | COMPARE_OCCURS
            | COMPARE_SEQUENCEID | COMPARE_REMAINDER | COMPARE_DESCRIPTION
            | COMPARE_INHERITS_FROM;

    protected static final boolean DO_INITIALIZE = true;

    protected static final boolean NODE_ADDED_TO_ORIG_AND_DERIVED = true;

    // -----------------------------------------------------------------
    // Inheritance stuff
    // -----------------------------------------------------------------

    // Flags for doing attributes and/or children
    protected static final boolean ATTRIBUTES = true;

    // Parent has the inheritance instruction
    private static final boolean PARENT_INHERITS = true;

    private static final String RECURSIVEINHERITELEM = "recursiveInheritElem";
    private static final String RECURSIVEINHERITELEMSTRUCT =
            "recursiveInheritElemStruct";

    // -----------------------------------------------------------------
    // Instance fields
    // -----------------------------------------------------------------
    private int _version;

    public static final int CURRENT_VERSION = 21;
}
