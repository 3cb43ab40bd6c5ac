package com.valtano.transform.codegen.sql;

import com.valtano.transform.codegen.GenerateCallContext;

/**
 * Adds SQL-specific state to the call context; its public fields are set directly by generators.
 */
public class SqlGenerateCallContext extends GenerateCallContext{

    /**
     * This value is used to find the parameter list sql value positions
     * in the generated output buffer.
     */
    public int _sbPosition;
    
    /**
     * Indicates whether wrapper call is emitted.
     */
    public boolean _wrapperEmitted;
    
    /**
     * GP_NAME and GP_VALUE are the values _genParameters takes.
     */
    public final static int GP_NAME=1;           // generate parameter name for parameter markers
    public final static int GP_VALUE=2;          // generate parameter value 
    public int _genParameters; 
    
    
}
