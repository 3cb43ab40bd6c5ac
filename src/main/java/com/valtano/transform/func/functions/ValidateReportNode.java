/*
 * Defines the "ValidateReport" function node, which takes one "Data" argument and carries a
 * severity, a message and a number as editable bean properties. needsAttention reports a code
 * until a message or a nonzero number is set. exprTreeDisplayString turns that state into either a
 * prompt or the name followed by the message and number.
 */
package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.PropertySupport;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.FuncArgNode;
import com.valtano.transform.func.FuncNodeImpl;

import java.beans.PropertyDescriptor;

import org.eclipse.osgi.util.NLS;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ValidateReportNode extends FuncNodeImpl
{

    private static final Logger _log = LoggerFactory.getLogger(ValidateReportNode.class);

    /**
     * Property names for setupPropDescriptors; each one matches a getter/setter pair here, such as
     * getSeverity/setSeverity.
     */
    public static final String MESSAGE = "message";
    public static final String SEVERITY = "severity";
    public static final String NUMBER = "number";

    public static final int INFO = 1;
    public static final int WARN = 2;
    public static final int ERROR = 4;

    protected int _severity;

    /**
     * Alternating label and value pairs used as the severity choices, so
     * Messages.ValidateReportNode_Warning pairs with WARN, value 2.
     */
    public static Object[] SEVERITY_ENUM = {
        Messages.ValidateReportNode_Information,
        INFO,
        Messages.ValidateReportNode_Warning,
        WARN,
        Messages.ValidateReportNode_Error,
        ERROR
    };

    protected String _message;
    protected int _number;

    public ValidateReportNode()
    {
        this(null);
    }

    public ValidateReportNode(BaseTypeNode parent)
    {
        super (parent);

        setName("ValidateReport"); //$NON-NLS-1$
        setHelpId("func_validatereport"); //$NON-NLS-1$

        setReturnType(268435560);
        setRequiresArg(false);

        // New nodes start at ERROR severity.
        setSeverity(ERROR);

        addArgs();
    }

    public void addArgs()
    {
        // The data we are checking
        FuncArgNode.createArg(this, "Data", 105, true, true); //$NON-NLS-1$
    }

    /**
     * Index of the Data argument, the single argument addArgs creates.
     */
    public int getDataArgNumber()
    {
        return 0;
    }

    public int getSeverity()
    {
        return _severity;
    }

    public void setSeverity(int argSeverity)
    {
        _severity = argSeverity;
    }

    public String getMessage()
    {
        return _message;
    }

    public void setMessage(String argMessage)
    {
        _message = argMessage;
    }

    public int getNumber()
    {
        return _number;
    }

    public void setNumber(int argNumber)
    {
        _number = argNumber;
    }

    /**
     * An empty-string message counts as filled in, while a number of 0 counts as unset: message
     * null with number 0 gives 3005, and number 12 alone gives 0.
     */
    @Override
    public int needsAttention()
    {
        // Either message or error number must be filled in
        if (_message == null && _number == 0)
        {
            return 3005;
        }
        else
        {
            return 0;
        }
    }

    @Override
    public PropertyDescriptor[] setupPropDescriptors()
    {
        PropertyDescriptor[] pd = new PropertyDescriptor[]
            {
                PropertySupport.createPropertyDescriptor(this.getClass(), SEVERITY, new Object[] {
                    "displayName", Messages.ValidateReportNode_Severity, //$NON-NLS-1$
                    "enumerationValues", SEVERITY_ENUM}),  //$NON-NLS-1$
                PropertySupport.createPropertyDescriptor(this.getClass(), MESSAGE, new Object[] {
                    "displayName", Messages.ValidateReportNode_Message}), //$NON-NLS-1$
                PropertySupport.createPropertyDescriptor(this.getClass(), NUMBER, new Object[] {
                    "displayName", Messages.ValidateReportNode_ErrorNumber}) //$NON-NLS-1$
            };

        return PropertySupport.combinePds(pd, super.setupPropDescriptors());
    }

    @Override
    public String exprTreeDisplayString(ExprNode exprNode)
    {
        // Asks the expression node rather than this node whether attention is needed, and if so
        // shows only a prompt bound with the function name.
        if (exprNode.needsAttention() > 0)
        {
            return NLS.bind(Messages.ValidateReportNode_SpecifyErrorMessageOrNumber,
                getName());
        }

        String messageStr = "";
        if (_message != null)
        {
            // The message carries a space on each side, so when both values are set the number
            // follows two spaces later, e.g. "ValidateReport 'bad'  (7)" if getName() returns
            // "ValidateReport".
            messageStr = " '" + _message + "' ";
        }

        String numberStr = "";
        if (_number != 0)
        {
            // A number of 0 is left out, so number 7 with no message yields "ValidateReport (7)".
            numberStr = " (" + _number + ")"; //$NON-NLS-1$ //$NON-NLS-2$
        }

        return getName() + messageStr + numberStr;
    }
}
