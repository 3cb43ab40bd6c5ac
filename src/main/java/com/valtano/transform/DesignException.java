/*
 * Signals errors in map design. Every constructor marks the exception to be shown to the user, and
 * the int constructors also take one of the reason codes below, optionally together with the node
 * concerned.
 */
package com.valtano.transform;

import com.valtano.base.BaseNode;
import com.valtano.base.PasteException;

/**
 * Exceptions which occur as a result of map design. These are marked to be shown to
 * the user.
 */
public class DesignException extends PasteException
{
    /**
     * Reason codes run from 101 through 117 without gaps, one for each design problem.
     */
    public static final int INCOMPATIBLE_ITERATION = 101;
    public static final int OUTPUT_LOOP = 102;
    public static final int INVALID_MAP_ELEM_FOUND = 103;
    public static final int IMPORT_EXCEPTION = 104;
    public static final int ROOT_DOES_NOT_ITERATE = 105;
    public static final int TYPE_INCOMPATIBLE = 106;
    public static final int FAILED_TO_ADD_DEFAULT_ITER = 107;
    public static final int INVALID_TEMPLATE = 108;
    public static final int INVALID_EDI_SYNTAX_RULES = 109;
    public static final int EDI_SYNTAX_RULES_MISSING_ELEM = 110;
    public static final int RENAME_ELEM_IN_CHILD_STRUCT = 111;

    /**
     * Codes 112 to 115 cover problems with qualified names.
     */
    public static final int QNAME_REQUIRES_XML_REP = 112;
    public static final int QNAME_REQUIRES_NAMESPACE_CONTAINER = 113;
    public static final int QNAME_PREFIX_NOT_FOUND = 114;
    public static final int QNAME_URI_NOT_FOUND = 115;

    /**
     * Codes 116 and 117 cover a project that was not given and a project that could not be found.
     */
    public static final int NO_PROJECT_SPECIFIED = 116;
    public static final int PROJECT_NOT_FOUND = 117;

    /**
     * Carries no reason code; like the other constructors, it sets the show-user flag after
     * calling the superclass constructor.
     */
    public DesignException(String message)
    {
        super(message);
        setShowUser(true);
    }

    public DesignException(int reason, String message)
    {
        super(reason, message);
        setShowUser(true);
    }

    public DesignException(int reason, BaseNode node, String message)
    {
        super(reason, node, message);
        setShowUser(true);
    }
}
