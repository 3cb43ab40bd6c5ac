/*
 * Adds a signed amount of one chosen time unit to a date-time value. The unit is an int code held
 * in _what and chosen from WHATS, which pairs each display label with its code. The constructor
 * defaults the unit to years and declares two arguments, the amount first and then the date-time.
 * At execution both arguments are evaluated as strings and the amount is parsed as an int. The
 * work then goes to RuntimeSupport.addToDateTime, and the unit is also exposed as a bean property
 * and shown in the expression tree label.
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

public class AddToDateTimeNode
    extends FuncNodeImpl
{
    private static final Logger _log = LoggerFactory.getLogger(AddToDateTimeNode.class);
    
    public static final int ARG_AMOUNT = 0;

    public static final int ARG_DATETIME_VALUE = 1;

    public static final String WHAT = "what"; //$NON-NLS-1$

    public static final int ADD_YEARS = 1;

    public static final int ADD_MONTHS = 2;

    public static final int ADD_WEEKS = 3;

    public static final int ADD_DAYS = 4;

    public static final int ADD_HOURS = 5;

    public static final int ADD_MINUTES = 6;

    public static final int ADD_SECONDS = 7;

    public static final int ADD_MILLISECONDS = 8;

    /**
     * Entries alternate label then code, so each unit takes two slots; for example, ADD_DAYS sits
     * right after its label, and a new unit must be added as such a pair.
     */
    public static final Object[] WHATS = new Object[] {
        Messages.AddToDateTimeNode_0, ADD_YEARS,
        Messages.AddToDateTimeNode_1, ADD_MONTHS,
        Messages.AddToDateTimeNode_2, ADD_WEEKS,
        Messages.AddToDateTimeNode_3, ADD_DAYS,
        Messages.AddToDateTimeNode_4, ADD_HOURS,
        Messages.AddToDateTimeNode_5, ADD_MINUTES,
        Messages.AddToDateTimeNode_6, ADD_SECONDS,
        Messages.AddToDateTimeNode_7, ADD_MILLISECONDS
    };

    private int _what;

    final static public String HELP_CONTEXT = "func_addtodatetime";

    /**
     * Constructor with no coerce type
     */
    public AddToDateTimeNode()
    {
        this(null);
    }

    /**
     * Constructor with coerce type
     */
    public AddToDateTimeNode(BaseTypeNode paramType)
    {
        super(paramType);

        setName("AddToDateTime"); //$NON-NLS-1$
        setHelpId(HELP_CONTEXT);

        setReturnType(30);

        // The arguments
        FuncArgNode.createArg(this, "Amount", 12);
        FuncArgNode.createArg(this, "DateTime Value", 30);

        // Starting at ADD_YEARS keeps needsAttention at 0 for a new node; only an explicit
        // setWhat(0) raises the flag.
        setWhat(ADD_YEARS);
    }

    /**
     * No range check is made, so any int is stored, including codes that do not appear in WHATS.
     */
    public void setWhat(int what)
    {
        _what = what;
    }

    public int getWhat()
    {
        return _what;
    }

    public String getWhatAsString()
    {
        return PropertySupport.findStringFromIntValue(_what, WHATS);
    }

    public static String getWhatAsInteger(String what)
    {
        return PropertySupport.findIntFromStringValue(what, WHATS);
    }

    /**
     * Zero is the only value flagged; any other code, even one absent from WHATS, returns 0.
     */
    public int needsAttention()
    {
        if (_what == 0)
            return 3015;

        return 0;
    }

    public Object execute(int nodeType,
                          ExprNode enclosingNode,
                          ExprNode definingNode,
                          ExecuteContext ec)
    {
        // Get the amount to add
        ExprNode argNode = (ExprNode)enclosingNode.getArgValue(ARG_AMOUNT,
            definingNode);

        // The amount arrives as text and is parsed with Integer.parseInt below; "-2" parses to -2,
        // while a non-numeric or out-of-int-range string throws NumberFormatException.
        String amountStr = (String)argNode.execute(2, definingNode, ec);

        // Get the date to apply
        argNode = (ExprNode)enclosingNode.getArgValue(ARG_DATETIME_VALUE,
            definingNode);

        String value = (String)argNode.execute(2, definingNode, ec);

        // Arguments passed are, in order, the unit code, the parsed amount, the date text, and the
        // string form of the enclosing node's own enclosing node.
        return RuntimeSupport.addToDateTime(getWhat(), Integer.parseInt(amountStr),
            value, enclosingNode.getEnclosingNode().toString());
    }

    protected PropertyDescriptor[] setupPropDescriptors()
    {
        PropertyDescriptor[] pd = new PropertyDescriptor[] {
            PropertySupport.createPropertyDescriptor(this.getClass(),
                WHAT, new Object[] {
                    "displayName",
                    Messages.AddToDateTimeNode_8,
                })
            };

        return PropertySupport.combinePds(pd, super.setupPropDescriptors());
    }

    /**
     * A node that needs attention gets a message suffix in place of the unit; otherwise the label
     * reads like "AddToDateTime (" plus the unit label plus ")".
     */
    public String exprTreeDisplayString(ExprNode exprNode)
    {
        if (exprNode.needsAttention() > 0)
        {
            return getName() + Messages.AddToDateTimeNode_9;
        }

        return getName() + " (" + getWhatAsString() + ")"; //$NON-NLS-1$ //$NON-NLS-2$
    }

}
