/*
 * Declares the code generation type ids and their display names, plus calls to read the active
 * type and to build a runtime adaptor.
 */
package com.valtano.transform.codegen;

import com.valtano.base.NodeTypeFactory;
import com.valtano.transform.runtime.MapOrStructRuntimeInternal;
import com.valtano.transform.runtime.RuntimeAdaptor;

/**
 * Creates and allocates objects for the Transformation tree code generation.
 */
public interface CodeGenFactory extends NodeTypeFactory {

    /**
     * Ids start at 1.
     */
    public static final int CODEGEN_XQUERY = 1;
    public static final int CODEGEN_XSLT = 2;
    public static final int CODEGEN_XQPULL = 3;
    public static final int CODEGEN_INTERNAL = 4;
    public static final int CODEGEN_SQL = 5;

    /**
     * Indexed by the type id above, so slot 0 is unused; for example CODEGEN_SQL (5) reads "SQL".
     */
    public static final String CODEGEN_NAMES[] = { "",
            "X/Query",
            "XSLT",
            "Streaming (XQPull)",
            "Streaming (Internal)",
            "SQL" };

    /**
     * Return the type of code generation active.
     */
    public int getCodeGenType();

    public RuntimeAdaptor createAdaptor(MapOrStructRuntimeInternal runtime);

}
