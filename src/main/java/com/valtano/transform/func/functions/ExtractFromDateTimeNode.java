/*
 * Defines an expression function that takes one component, such as the date part, the year or the
 * week of year, out of a date-time value. The chosen component is held as an int code in _what.
 * That code is set through the bean property "what" and matched to display labels through the
 * WHATS pairs table. At run time the single Value argument is evaluated as a string and passed to
 * RuntimeSupport.extractFromDateTime together with the code. getReturnType lets the declared
 * result type follow the chosen component.
 */
package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.PropertySupport;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.FuncArgNode;
import com.valtano.transform.func.FuncNodeImpl;
import com.valtano.transform.runtime.RuntimeSupport;
import com.valtano.transform.runtime.internal.ExecuteContext;

import java.beans.PropertyDescriptor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExtractFromDateTimeNode extends FuncNodeImpl
{

    @SuppressWarnings("unused")
    private static final Logger _log = LoggerFactory.getLogger(ExtractFromDateTimeNode.class);

    public static final String WHAT = "what";

    public static final int EXTRACT_DATE = 1;

    public static final int EXTRACT_TIME = 2;

    public static final int EXTRACT_YEAR = 3;

    public static final int EXTRACT_MONTH = 4;

    public static final int EXTRACT_DAY_OF_MONTH = 5;

    public static final int EXTRACT_HOUR = 6;

    public static final int EXTRACT_MINUTE = 7;

    public static final int EXTRACT_SECOND = 8;

    public static final int EXTRACT_MILLISECOND = 9;

    public static final int EXTRACT_TIMEZONE = 10;

    public static final int EXTRACT_DAY_OF_YEAR = 11;

    public static final int EXTRACT_DAY_OF_WEEK = 12;

    public static final int EXTRACT_WEEK_OF_YEAR = 13;

    /**
     * Flat table of alternating label and code entries that PropertySupport searches in both
     * directions. Each label must sit just before its code, so adding a component means appending
     * both entries together.
     */
    public static final Object[] WHATS = new Object[]
    {
            Messages.ExtractFromDateTimeNode_0, EXTRACT_DATE,
            Messages.ExtractFromDateTimeNode_2, EXTRACT_TIME,
            Messages.ExtractFromDateTimeNode_3, EXTRACT_YEAR,
            Messages.ExtractFromDateTimeNode_4, EXTRACT_MONTH,
            Messages.ExtractFromDateTimeNode_11, EXTRACT_DAY_OF_MONTH,
            Messages.ExtractFromDateTimeNode_6, EXTRACT_HOUR,
            Messages.ExtractFromDateTimeNode_7, EXTRACT_MINUTE,
            Messages.ExtractFromDateTimeNode_8, EXTRACT_SECOND,
            Messages.ExtractFromDateTimeNode_9, EXTRACT_MILLISECOND,
            Messages.ExtractFromDateTimeNode_10, EXTRACT_TIMEZONE,
            Messages.ExtractFromDateTimeNode_12,
            EXTRACT_DAY_OF_YEAR, Messages.ExtractFromDateTimeNode_13,
            EXTRACT_DAY_OF_WEEK, Messages.ExtractFromDateTimeNode_14,
            EXTRACT_WEEK_OF_YEAR,
    };

    /**
     * Code of the component to extract. The constructor starts it at EXTRACT_DATE, and a value of
     * zero makes needsAttention report a problem.
     */
    private int _what;

    public final static String HELP_CONTEXT = "func_extractfromdatetime";

    public ExtractFromDateTimeNode()
    {
        this(null);
    }

    public ExtractFromDateTimeNode(BaseTypeNode parent)
    {
        super(parent);
        setName("ExtractFromDateTime");
        setHelpId(HELP_CONTEXT);
        // Declares the one input argument, which execute reads at index 0.
        FuncArgNode.createArg(this, "Value", 30);
        setWhat(EXTRACT_DATE);
    }

    public void setWhat(int what)
    {
        _what = what;
    }

    public int getWhat()
    {
        return _what;
    }

    /**
     * Finds the label paired with _what in WHATS; for example, EXTRACT_YEAR (3) yields
     * Messages.ExtractFromDateTimeNode_3.
     */
    public String getWhatAsString()
    {
        return PropertySupport.findStringFromIntValue(_what, WHATS);
    }

    public static String getWhatAsInteger(String what)
    {
        return PropertySupport.findIntFromStringValue(what, WHATS);
    }

    /**
     * Only the date, time and timezone codes get their own result type. Every other code,
     * including one not in WHATS, falls through to the shared default.
     */
    public int getReturnType()
    {
        switch (_what) {
            case EXTRACT_DATE:
                return 31;
            case EXTRACT_TIME:
                return 32;
            case EXTRACT_TIMEZONE:
                return 2;
        }
        return 12;
    }

    /**
     * Zero means no component was chosen and returns a nonzero attention code. Any other value
     * passes, even one that is not in WHATS.
     */
    public int needsAttention()
    {
        if (_what == 0)
            return 3015;
        return 0;
    }

    @Override
    public Object execute(int instruction, ExprNode parentExpr,
            ExprNode mainFuncExpr, ExecuteContext context)
    {

        ExprNode arg1 = (ExprNode) parentExpr.getArgValue(0, mainFuncExpr);

        // The argument is evaluated with instruction 2 and cast to String, so it must yield a
        // String or null.
        String arg1Str = (String) arg1.execute(2,
            mainFuncExpr, context);

        // The string form of the enclosing node is passed along with the component code and the
        // evaluated value.
        return RuntimeSupport.extractFromDateTime(getWhat(), arg1Str,
            parentExpr.getEnclosingNode().toString());
    }

    protected PropertyDescriptor[] setupPropDescriptors()
    {
        // Exposes _what as the "what" bean property, then appends the descriptors of the parent
        // class.
        PropertyDescriptor pds[] = new PropertyDescriptor[] {
                PropertySupport.createPropertyDescriptor(this.getClass(), WHAT,
                    new Object[]
                    {
                            "displayName",
                            Messages.ExtractFromDateTime_0
                    }) };
        return PropertySupport.combinePds(pds,
            super.setupPropDescriptors());
    }

    public String exprTreeDisplayString(ExprNode parentExpr)
    {
        // When the expression reports a problem, a fixed message replaces the component label;
        // otherwise the label of the chosen component is shown in parentheses after the name.
        if (parentExpr.needsAttention() > 0)
            return getName() + Messages.ExtractFromDateTimeNode_1;
        return getName() + " (" + getWhatAsString() + ")";
    }

}
