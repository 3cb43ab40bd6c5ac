/*
 * Evaluates XPath-style string and presence functions in a single function node, choosing the
 * behavior from the node's name rather than from a stored code. execute maps the name to an
 * internal function code through getFunction. It then evaluates the argument expressions through
 * ExprNode and applies the matching operation. The start, length, pattern, afterValue and
 * beforeValue fields act as fixed parameters for that operation. getReturnType,
 * getExprFunctionName and isNeedCheckIterCompat rely on the same name-to-code mapping.
 * Property-sheet descriptors come in a builtin and a local variant, built once and shared by all
 * instances, while export and import write the builtin flag and function name before delegating to
 * the superclass.
 */
package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.ImportExportContext;
import com.valtano.base.PropertySupport;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.FuncNodeImpl;
import com.valtano.transform.runtime.internal.ExecuteContext;
import com.valtano.util.StringUtils;
import com.valtano.util.Util;

import java.beans.PropertyDescriptor;
import java.io.IOException;

import org.eclipse.osgi.util.NLS;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Additional code for XPath built in functions.
 */
public class XPathNode extends FuncNodeImpl {

    private static final Logger _log = LoggerFactory.getLogger(XPathNode.class);

    /**
     * Attribute key set to TRUE on the start, length, pattern, afterValue and beforeValue
     * descriptors, which marks them apart from the function-name entry.
     */
    static final public String XPATH_PARAMETER = "XPathParameter";

    /**
     * Property names for the descriptors built in setupPropDescriptors; each one matches an
     * accessor pair below, for example START with getStart and setStart.
     */
    static final public String LENGTH = "length";
    static final public String START = "start";
    static final public String PATTERN = "pattern";
    static final public String AFTERVALUE = "afterValue";
    static final public String BEFOREVALUE = "beforeValue";

    /**
     * Key under which _builtin is exported and imported.
     */
    static final public String BUILTIN = "builtin";

    /**
     * When true and the function name matches the original function's name, the builtin
     * descriptors are used; when false, the tree display shows the function name instead of the
     * superclass string.
     */
    protected boolean _builtin;

    static final public String FUNCTION_NAME = "functionName";

    /**
     * Compared case-insensitively against the original function's name in
     * getExprPropertyDescriptors, and persisted by doExport and doImportProperties.
     */
    protected String _functionName;
    /**
     * Optional override; while it is null, getFormClass defers to the superclass.
     */
    protected Class _formClass;

    /**
     * One-based start position used only by SUBSTRING, which subtracts one before calling
     * StringUtils.mid.
     */
    protected int _start;
    /**
     * Character count shared by LEFT, RIGHT and SUBSTRING; like the other int fields it is 0 until
     * set.
     */
    protected int _length;
    /**
     * Format pattern for FORMAT_NUMBER; _afterValue and _beforeValue are the delimiters for
     * SUBSTRING_AFTER and SUBSTRING_BEFORE.
     */
    protected String _pattern;
    protected String _afterValue;
    protected String _beforeValue;

    // Which function do we execute?
    static final private int HAS_VALUE = 1;
    /**
     * All codes are positive and distinct, because getFunction returns 0 for an unrecognized name
     * and 0 must match none of them.
     */
    static final private int IS_PRESENT = 2;
    static final private int NORMALIZE_SPACE = 3;
    static final private int LEFT = 4;
    static final private int RIGHT = 5;
    static final private int SUBSTRING = 6;
    static final private int IS_NULL = 7;
    static final private int STRING_LENGTH = 8;
    static final private int FORMAT_NUMBER = 9;
    static final private int SUBSTRING_AFTER = 10;
    static final private int SUBSTRING_BEFORE = 11;

    /**
     * Class-wide caches, filled lazily under the class lock the first time any instance asks for
     * descriptors, and reused by every instance afterwards.
     */
    private static PropertyDescriptor[] _propDescriptorsBuiltIn;
    private static PropertyDescriptor[] _propDescriptorsLocal;

    /**
     * Written with the node type number on export; an import reads the builtin flag and the
     * function name only when the stored version is 1 or more.
     */
    private static final int CURRENT_VERSION = 1;

    public XPathNode() {
        this(null);
    }

    public XPathNode(final BaseTypeNode type) {
        super(type);

        setHelpId("func_xpathfunc");

        // getReturnType replaces this value for every recognized function name.
        setReturnType(104);

        setVarArgType(104);
    }

    public void setBuiltin(final boolean builtin) {
        _builtin = builtin;
    }

    public String getFunctionName() {
        return _functionName;
    }

    public void setFunctionName(final String argFunctionName) {
        _functionName = argFunctionName;
    }

    public int getLength() {
        return _length;
    }

    public void setLength(final int length) {
        _length = length;
    }

    public String getAfterValue() {
        return _afterValue;
    }

    public void setAfterValue(final String afterValue) {
        _afterValue = afterValue;
    }

    public String getBeforeValue() {
        return _beforeValue;
    }

    public void setBeforeValue(final String beforeValue) {
        _beforeValue = beforeValue;
    }

    public int getStart() {
        return _start;
    }

    public void setStart(final int start) {
        _start = start;
    }

    public String getPattern() {
        return _pattern;
    }

    public void setPattern(final String pattern) {
        _pattern = pattern;
    }

    @Override
    public Class getFormClass() {
        if (_formClass == null) {
            return super.getFormClass();
        }
        return _formClass;
    }

    public void setFormClass(final Class formClass) {
        _formClass = formClass;
    }

    @Override
    public int needsAttention() {
        // Only _functionName is checked here, whereas getFunction and execute dispatch on
        // getName().
        if (_functionName == null) {
            return 3004;
        }
        return 0;
    }

    /**
     * Matching is exact and case-sensitive, so "Left" gives LEFT while "left" gives 0; getName()
     * must be non-null, because name.equals would otherwise throw.
     */
    protected int getFunction() {

        int funcNum = 0;
        final String name = getName();

        if (name.equals("IsPresent")) {
            funcNum = XPathNode.IS_PRESENT;
        } else if (name.equals("HasValue")) {
            funcNum = XPathNode.HAS_VALUE;
        } else if (name.equals("NormalizeSpace")) {
            funcNum = XPathNode.NORMALIZE_SPACE;
        } else if (name.equals("Left")) {
            funcNum = XPathNode.LEFT;
        } else if (name.equals("Right")) {
            funcNum = XPathNode.RIGHT;
        } else if (name.equals("Substring")) {
            funcNum = XPathNode.SUBSTRING;
        } else if (name.equals("SubstringAfter")) {
            funcNum = XPathNode.SUBSTRING_AFTER;
        } else if (name.equals("SubstringBefore")) {
            funcNum = XPathNode.SUBSTRING_BEFORE;
        } else if (name.equals("IsNull")) {
            funcNum = XPathNode.IS_NULL;
        } else if (name.equals("StringLength")) {
            funcNum = XPathNode.STRING_LENGTH;
        } else if (name.equals("FormatNumber")) {
            funcNum = XPathNode.FORMAT_NUMBER;
        }

        return funcNum;
    }

    @Override
    public Object execute(final int type, final ExprNode exprNode, final ExprNode userFuncExpr,
            final ExecuteContext context) {

        // The code is re-derived on every call, so renaming the node changes its behavior at once.
        final int funcNum = getFunction();

        switch (funcNum) {
        // Covers code 0, meaning an unrecognized name: the failure is reported through
        // Util.impossible and the result is false.
        default:
            Util.impossible("Function not implemented: " + getName());
            return false;

        // One string parameter
        case IS_PRESENT:
        case HAS_VALUE:
        case LEFT:
        case RIGHT:
        case SUBSTRING:
        case STRING_LENGTH:
        case FORMAT_NUMBER:
        case SUBSTRING_AFTER:
        case SUBSTRING_BEFORE:
        case IS_NULL:
            // Each of these functions takes exactly one argument; any other count is reported and
            // yields false.
            final int childCount = exprNode.getArgCount(userFuncExpr);
            if (childCount != 1) {
                Util.impossible("Wrong number of args for: " + this);
                return false;
            }

            ExprNode childNode;
            childNode = (ExprNode) exprNode.getArgValue(0, userFuncExpr);

            // Get past the FuncArgNode to the real argument
            childNode = (ExprNode) childNode.getArgValue(0, userFuncExpr);

            // The argument is evaluated with type code 2 and cast to String, so a non-String
            // result throws ClassCastException here.
            final String value = (String)childNode.execute(2, userFuncExpr, context);

            // These return false for a null value
            if ((funcNum == HAS_VALUE) || (funcNum == IS_PRESENT)) {
                // Only these two functions reject null up front, so HAS_VALUE never strips a null;
                // IS_NULL and STRING_LENGTH handle null themselves, and the others pass it to
                // StringUtils.
                if (value == null) {
                    return false;
                }
            }

            switch (funcNum) {
            case IS_PRESENT:
                // Any non-null value counts as present, including the empty string.
                return true;

            case IS_NULL:
                return value == null;

            case HAS_VALUE:
                // True only when something is left after StringUtils.strip.
                final String normalValue = StringUtils.strip(value);
                if (normalValue.length() > 0) {
                    return true;
                }
                return false;

            case LEFT:
                return StringUtils.left(value, getLength());

            case RIGHT:
                return StringUtils.right(value, getLength());

            case SUBSTRING:
                // Converts the one-based start to the zero-based offset that mid takes; for
                // example, start 1 becomes offset 0.
                return StringUtils.mid(value, getStart() - 1, getLength());

            case STRING_LENGTH:
                // Counts UTF-16 chars through String.length, treats null as 0 and returns a boxed
                // Integer.
                return (value == null) ? 0 : value.length();

            case FORMAT_NUMBER:
                return StringUtils.formatNumber(value, getPattern());

            case SUBSTRING_AFTER:
                return StringUtils.substringAfter(value, getAfterValue());
            case SUBSTRING_BEFORE:
                return StringUtils.substringBefore(value, getBeforeValue());
            }
            // Reached only if a code is listed in the outer cases but has no branch in this inner
            // switch.
            return false;

        // Zero or more string or number parameters
        case NORMALIZE_SPACE:
            // Takes zero or more - combines (concats) all args
            final int nargs = exprNode.getArgCount(userFuncExpr);
            // With no arguments the result is the empty string rather than null.
            if (nargs == 0) {
                return "";
            }

            ExprNode arg;
            final StringBuffer sb = new StringBuffer();
            for (int a = 0; a < nargs; a++) {
                // Unlike the single-argument path, each argument node is evaluated directly, with
                // no second getArgValue step.
                arg = (ExprNode) exprNode.getArgValue(a, userFuncExpr);
                final String in = (String)arg.execute(2, userFuncExpr, context);

                // XPath algorithm
                final int len = (in == null) ? 0 : in.length();

                // Starting in the whitespace state drops leading whitespace. Runs of space, CR, LF
                // and tab then collapse to one space, and every other character, including other
                // Unicode spaces, is copied unchanged.
                boolean inWhitespace = true;
                for (int i = 0; i < len; i++) {
                    final char c = in.charAt(i);

                    switch (c) {
                    case ' ':
                    case '\r':
                    case '\n':
                    case '\t':
                        if (!inWhitespace) {
                            sb.append(' ');
                            inWhitespace = true;
                        }
                        break;

                    default:
                        sb.append(c);
                        inWhitespace = false;
                        break;
                    }
                }
                // Remove trailing space
                final int nlen = sb.length();
                // Trimming after each argument means arguments join with no separator; for
                // example, "a " gives "a", then " b" drops its leading space, and the result is
                // "ab".
                if ((nlen > 0) && (sb.charAt(nlen - 1) == ' ')) {
                    sb.setLength(nlen - 1);
                }
            }

            return sb.toString();
        }
    }

    /**
     * Same descriptors as getExprPropertyDescriptors, so both routes share the cached arrays.
     */
    public PropertyDescriptor[] getPropertyDescriptors() {
        return getExprPropertyDescriptors();
    }

    @Override
    public PropertyDescriptor[] getExprPropertyDescriptors() {

        // _origFuncNode must be an XPathNode; it is dereferenced only when _builtin is true,
        // because the && short-circuits, and in that case it and its function name must be
        // non-null.
        final XPathNode originalFunction = (XPathNode)_origFuncNode;

        // Both variants are built together on the first call through setupPropDescriptors, which
        // uses the calling instance's getClass(), and the results are kept for every later caller.
        synchronized (XPathNode.class) {
            if (_propDescriptorsBuiltIn == null) {
                _propDescriptorsBuiltIn = setupPropDescriptors(true);
            }
            if (_propDescriptorsLocal == null) {
                _propDescriptorsLocal = setupPropDescriptors(false);
            }
        }
        // Builtin descriptors are chosen only when the node is builtin and its name matches the
        // original ignoring case, for example "Left" against "LEFT"; every other case gets the
        // local set.
        if (_builtin && originalFunction.getFunctionName().equalsIgnoreCase(_functionName)) {
            return _propDescriptorsBuiltIn;
        }
        return _propDescriptorsLocal;

    }

    /**
     * Builds the function-name entry first, then the five parameter entries, and appends the
     * superclass descriptors through combinePds.
     */
    private PropertyDescriptor[] setupPropDescriptors(final boolean builtin) {
        // Property sheet entries
        final PropertyDescriptor[] pd = new PropertyDescriptor[] {PropertySupport.createPropertyDescriptor(getClass(),
                XPathNode.FUNCTION_NAME,
                new Object[] {
                        "shortDescription",
                        Messages.XPathNode_NameAndArgsXPath,
                        "displayName",
                        Messages.XPathNode_FuncNameArgs }),

                PropertySupport.createPropertyDescriptor(getClass(), XPathNode.START,
                        new Object[] {
                                "shortDescription",
                                Messages.XPathNode_Start, XPATH_PARAMETER, Boolean.TRUE,
                                "displayName",
                                Messages.XPathNode_Start }),

                PropertySupport.createPropertyDescriptor(getClass(), XPathNode.LENGTH,
                        new Object[] {
                                "shortDescription",
                                Messages.XPathNode_Length, XPATH_PARAMETER, Boolean.TRUE,
                                "displayName",
                                Messages.XPathNode_Length }),

                PropertySupport.createPropertyDescriptor(getClass(), XPathNode.PATTERN,
                        new Object[] {
                                "shortDescription",
                                Messages.XPathNode_Pattern, XPATH_PARAMETER, Boolean.TRUE,
                                "displayName",
                                Messages.XPathNode_Pattern }),

                PropertySupport.createPropertyDescriptor(getClass(), XPathNode.AFTERVALUE,
                        new Object[] {
                                "shortDescription",
                                Messages.XPathNode_AfterValue, XPATH_PARAMETER, Boolean.TRUE,
                                "displayName",
                                Messages.XPathNode_AfterValue }),

                PropertySupport.createPropertyDescriptor(getClass(), XPathNode.BEFOREVALUE,
                        new Object[] {
                                "shortDescription",
                                Messages.XPathNode_BeforeValue, XPATH_PARAMETER, Boolean.TRUE,
                                "displayName",
                                Messages.XPathNode_BeforeValue }),

        };

        // Index 0 is the function-name entry, so only that entry becomes transient for builtins.
        if (builtin) {
            // For builtins the function name is transient
            pd[0].setValue("transient", Boolean.TRUE);
        }

        return PropertySupport.combinePds(pd, super.setupPropDescriptors());
    }

    @Override
    public String exprTreeDisplayString(final ExprNode exprNode) {
        // Order of precedence: an expression that needs attention shows the "specify" message, a
        // non-builtin shows its function name, and only a builtin falls through to the superclass
        // text.
        if (exprNode.needsAttention() > 0) {
            return NLS.bind(Messages.XPathNode_SpecifyXPathFunc, getName());
        }
        if (!_builtin) {
            return NLS.bind(Messages.XPathNode_12, getFunctionName());
        }

        return super.exprTreeDisplayString(exprNode);
    }

    @Override
    public void doExport(final ImportExportContext context) throws IOException {
        // The version header goes first, then builtin, then function name, then the superclass;
        // doImportProperties reads in exactly this order, so the two methods must change together.
        context.exportVersion(NodeTypeNumbers.FUNC_XPATHNODE, CURRENT_VERSION);

        if (CURRENT_VERSION >= 1) {
            context.exportPropBoolean(_builtin, BUILTIN);
            context.exportPropString(_functionName, FUNCTION_NAME);
        }

        super.doExport(context);
    }

    @Override
    public void doImportProperties(final ImportExportContext context) throws IOException {
        // The stored version is returned, and the properties below are read only for version 1 or
        // later.
        final int version = context.importVersion(NodeTypeNumbers.FUNC_XPATHNODE, CURRENT_VERSION);

        if (version >= 1) {
            _builtin = context.importPropBoolean(BUILTIN);
            _functionName = context.importPropString(FUNCTION_NAME);
        }

        super.doImportProperties(context);
    }

    /**
     * Most codes map to fixed camel-case names, while LEFT, RIGHT and SUBSTRING lower-case the
     * node name, so "Substring" gives "substring". Code 0 and any other unlisted value throw
     * IllegalArgumentException.
     */
    protected String getExprFunctionName(final int function) {
        switch (function) {
        case HAS_VALUE:
            return "hasValue";
        case IS_PRESENT:
            return "isPresent";
        case IS_NULL:
            return "isNull";
        case LEFT:
        case RIGHT:
        case SUBSTRING:
            return getName().toLowerCase();
        case NORMALIZE_SPACE:
            return "normalizeSpace";
        case STRING_LENGTH:
            return "stringLength";
        case FORMAT_NUMBER:
            return "formatNumber";
        case SUBSTRING_AFTER:
            return "substringAfter";
        case SUBSTRING_BEFORE:
            return "substringBefore";
        default:
            throw new IllegalArgumentException("Unknown XPathNode function");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getReturnType() {
        // Each recognized function returns a fixed type code per group: the three predicates, the
        // string producers and STRING_LENGTH. An unrecognized name defers to the superclass.
        switch (getFunction()) {
        case IS_PRESENT:
        case HAS_VALUE:
        case IS_NULL:
            return 1;

        case NORMALIZE_SPACE:
        case LEFT:
        case RIGHT:
        case SUBSTRING:
        case FORMAT_NUMBER:
        case SUBSTRING_AFTER:
        case SUBSTRING_BEFORE:
            return 2;

        case STRING_LENGTH:
            return 12;

        default:
            return super.getReturnType();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isNeedCheckIterCompat() {
        // Only the three predicates skip the check; every other code, including 0 for an
        // unrecognized name, requires it.
        final int funcNum = getFunction();
        switch (funcNum) {
        case IS_PRESENT:
        case HAS_VALUE:
        case IS_NULL:
            return false;

        default:
            return true;
        }
    }
}
