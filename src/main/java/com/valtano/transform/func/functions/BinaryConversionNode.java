/*
 * Converts one input value to or from binary. The direction flag _fromBinary decides where the
 * user-set data type goes. Converting from binary, it becomes the node's return type; converting
 * to binary, it is kept in _dataType and set as the type of the single argument. setFromBinary
 * overwrites both the argument and return type codes, so calling it after setDataType discards the
 * type just set. Data format and encoding are plain properties, and export and import persist only
 * the direction flag.
 */
package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.ImportExportContext;
import com.valtano.base.PropertySupport;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.func.FuncArgNode;
import com.valtano.transform.func.FuncNodeImpl;

import java.beans.PropertyDescriptor;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts a value to or from its binary form.
 */
public class BinaryConversionNode
    extends FuncNodeImpl
{
    private static final Logger _log = LoggerFactory.getLogger(BinaryConversionNode.class);
    
    public static final String DATATYPE = "dataType"; //$NON-NLS-1$

    public static final String DATAFORMAT = "dataFormat"; //$NON-NLS-1$

    public static final String ENCODING = "encoding"; //$NON-NLS-1$

    public static final String FROMBINARY = "fromBinary"; //$NON-NLS-1$

    boolean _fromBinary;

    protected int _dataType;

    protected int _dataFormat;

    protected String _encoding;

    private static final int CURRENT_VERSION = 1;

    /**
     * Constructor with no coerce type
     */
    public BinaryConversionNode()
    {
        this(null);
    }

    /**
     * Constructor with coerce type
     */
    public BinaryConversionNode(BaseTypeNode paramType)
    {
        super(paramType);

        // Start with only one argument
        FuncArgNode.createArg(this, "Input", 3, false, false);

        _variableArgs = false;
        // _dataType stays 0 and _encoding stays null until they are set.
        _dataFormat = 0;
    }

    public boolean isFromBinary()
    {
        return _fromBinary;
    }

    public void setFromBinary(boolean fromBinary)
    {
        _fromBinary = fromBinary;
        FuncArgNode funcArg;

        // Unlike setDataType, this method does no child-count check before reading child 0.
        funcArg = (FuncArgNode)getChildAt(0);

        // Changing the argument type changes the return type and vice-versa
        if (fromBinary)
        {
            // From binary means argument code 3 and return code 2; the else branch swaps them, so
            // false gives argument 2 and return 3.
            funcArg.setArgType(3);
            setReturnType(2);
        }
        else
        {
            funcArg.setArgType(2);
            setReturnType(3);
        }
    }

    /**
     * The type set by setDataType: the return type when converting from binary, otherwise the
     * type of the data converted to binary.
     */
    public int getDataType()
    {
        // The value is read from the return type, so it follows any later setReturnType call, not
        // only setDataType.
        if (_fromBinary)
            return getReturnType();
        return _dataType;
    }

    public void setDataType(int s)
    {
        // When converting from binary, _dataType is left untouched, so switching direction later
        // makes getDataType return the older stored value.
        if (_fromBinary)
            setReturnType(s);
        else
        {
            // Converting to binary: the data type is the argument's type
            _dataType = s;
            // This guard lets the call succeed even when no argument child exists yet.
            if (getChildCount() > 0)
            {
                FuncArgNode funcArg = (FuncArgNode)getChildAt(0);
                funcArg.setArgType(s);
            }
        }
    }

    public int getDataFormat()
    {
        return _dataFormat;
    }

    public void setDataFormat(int s)
    {
        _dataFormat = s;
    }

    public String getEncoding()
    {
        return _encoding;
    }

    public void setEncoding(String s)
    {
        _encoding = s;
    }

    protected PropertyDescriptor[] setupPropDescriptors()
    {

        PropertyDescriptor[] pd = new PropertyDescriptor[] {

        PropertySupport.createPropertyDescriptor(this.getClass(), DATATYPE,
            new Object[] {
                "displayName", 
                "Data Type" }), 
                
        PropertySupport.createPropertyDescriptor(this.getClass(), DATAFORMAT,
            new Object[] {
                "displayName", 
                "Data Format" }),
                
        PropertySupport.createPropertyDescriptor(this.getClass(), ENCODING,
            new Object[] {
                "displayName",
                "Encoding" }),

        };

        return PropertySupport.combinePds(pd, super.setupPropDescriptors());
    }

    /** {@inheritDoc} */
    public void doExport(ImportExportContext context)
        throws IOException
    {
        context.exportVersion(NodeTypeNumbers.FUNC_BINARYCONVERTNODE, CURRENT_VERSION);

        if (CURRENT_VERSION >= 1)
        {
            // Only the direction is written here; data type, format and encoding are not exported
            // by this class.
            context.exportPropBoolean(_fromBinary, FROMBINARY);
        }

        super.doExport(context);
    }

    /** {@inheritDoc} */
    public void doImportProperties(ImportExportContext context)
        throws IOException
    {
        int version = context.importVersion(NodeTypeNumbers.FUNC_BINARYCONVERTNODE, CURRENT_VERSION);

        if (version >= 1)
        {
            // The field is set directly, not through setFromBinary, so the argument and return
            // type codes are not recomputed at this point.
            _fromBinary = context.importPropBoolean(FROMBINARY);

        }

        super.doImportProperties(context);
    }
}
