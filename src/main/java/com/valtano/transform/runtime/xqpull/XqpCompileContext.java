/*
 * Holds what compile records for executeQuery: the input and output roots and generator, or the
 * show flag with the element to show.
 */
package com.valtano.transform.runtime.xqpull;

import com.valtano.base.BaseNode;
import com.valtano.base.xquery.CompileContext;
import com.valtano.transform.codegen.CodeGen;
import com.valtano.transform.codegen.CodeGenBaseNode;

public class XqpCompileContext implements CompileContext {
    public CodeGenBaseNode _inputRoot;

    public CodeGenBaseNode _outputRoot;

    public CodeGen _codeGen;

    public XqpCompileContext(CodeGenBaseNode inputRoot, CodeGenBaseNode outputRoot) {
        this._inputRoot = inputRoot;
        this._outputRoot = outputRoot;
    }

    /**
     * Set only by compileShowElem.
     */
    public boolean _doShowElem;

    public BaseNode _showElem;

}
