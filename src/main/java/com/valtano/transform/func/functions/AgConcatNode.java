/*
 * Holds the settings of an aggregate concatenation function: a delimiter string and two flags,
 * firstPresent and lastPresent. The constructor selects aggregate iteration, a variable argument
 * type and a return type code, and it marks an argument as required. All three settings are
 * written by doExport and read back by doImportProperties under a versioned tag. Only the
 * delimiter is offered as an editable bean property.
 */
package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.ImportExportContext;
import com.valtano.base.PropertySupport;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.FuncNodeImpl;

import java.beans.PropertyDescriptor;
import java.io.IOException;

import org.eclipse.osgi.util.NLS;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgConcatNode
    extends FuncNodeImpl
{
    private static final Logger _log = LoggerFactory.getLogger(AgConcatNode.class);
    
    public static final String FIRST_PRESENT = "firstPresent"; //$NON-NLS-1$

    public static final String LAST_PRESENT = "lastPresent"; //$NON-NLS-1$

    public static final String DELIMITER = "delimiter"; //$NON-NLS-1$

    protected boolean _firstPresent;

    protected boolean _lastPresent;

    protected String _delimiter;

    private static final int CURRENT_VERSION = 1;

    public AgConcatNode()
    {
        this(null);
    }

    public AgConcatNode(BaseTypeNode coerceType)
    {
        super(coerceType);
        setIterType(ITER_AGGREGATE);
        setVarArgType(2);
        setReturnType(104);
        setRequiresArg(true);

        // The delimiter is empty rather than null until set or imported; an import replaces it
        // with whatever importPropString returns.
        _delimiter = ""; //$NON-NLS-1$

    }

    public void setFirstPresent(boolean s)
    {
        _firstPresent = s;
    }

    public boolean isFirstPresent()
    {
        return _firstPresent;
    }

    public boolean isLastPresent()
    {
        return _lastPresent;
    }

    public void setLastPresent(boolean s)
    {
        _lastPresent = s;
    }

    /**
     * Returns the delimiter
     * 
     * @return String
     */
    public String getDelimiter()
    {
        return _delimiter;
    }

    /**
     * @param delimiter
     */
    public void setDelimiter(String delimiter)
    {
        _delimiter = delimiter;
    }

    /** {@inheritDoc} */
    public void doExport(ImportExportContext context)
        throws IOException
    {
        // Export order is version, firstPresent, delimiter, lastPresent, and then the superclass;
        // doImportProperties mirrors this sequence, so keep the two in step when adding fields.
        context.exportVersion(NodeTypeNumbers.FUNC_AGCOPYNODE, CURRENT_VERSION);

        // CURRENT_VERSION is the constant 1, so this block always runs; the guard marks which
        // fields belong to version 1.
        if (CURRENT_VERSION >= 1)
        {
            context.exportPropBoolean(_firstPresent, FIRST_PRESENT);
            context.exportPropString(_delimiter, DELIMITER);
            context.exportPropBoolean(_lastPresent, LAST_PRESENT);
        }
        super.doExport(context);
    }

    /** {@inheritDoc} */
    public void doImportProperties(ImportExportContext context)
        throws IOException
    {
        int version = context.importVersion(NodeTypeNumbers.FUNC_AGCOPYNODE, CURRENT_VERSION);

        // Data written with a version below 1 skips these reads and keeps the current values,
        // which for a new node are both flags false and the delimiter empty.
        if (version >= 1)
        {
            _firstPresent = context.importPropBoolean(FIRST_PRESENT);
            _delimiter = context.importPropString(DELIMITER);
            _lastPresent = context.importPropBoolean(LAST_PRESENT);
        }

        super.doImportProperties(context);
    }

    /**
     * When the node needs attention, the label becomes a bound prompt message carrying the name;
     * otherwise it is just the name.
     */
    public String exprTreeDisplayString(ExprNode exprNode)
    {
        if (exprNode.needsAttention() > 0)
        {
            return NLS.bind(Messages.AgConcatNode_DropPasteMapElemsHere, getName());
        }

        return getName();
    }

    /**
     * Only the delimiter is published here; the two flags have setters but no descriptor in this
     * class.
     */
    protected PropertyDescriptor[] setupPropDescriptors() {

        PropertyDescriptor[] pd = new PropertyDescriptor[] {

            PropertySupport.createPropertyDescriptor(this.getClass(),
                DELIMITER, new Object[] {
                    "shortDescription",
                    "Character delimiter in between values",
                    "displayName",
                    "Delimiter" }),
        };

        return PropertySupport.combinePds(pd, super.setupPropDescriptors());
    }

}
