package com.valtano.transform.codegen;

import com.valtano.base.BaseTypeNode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CodeGenChoiceNodeImpl extends CodeGenExprNodeImpl implements
        CodeGenExprNode, CodeGenChoiceNode {

    private static final Logger _log = LoggerFactory
            .getLogger(CodeGenChoiceNodeImpl.class);

    /**
     * If the choice is an automatically created load value falls though to one
     * element
     */
    protected boolean _autoEmit;

    /**
     * _autoEmit starts false, as Java initialises it, and only setAutoEmit changes it afterwards.
     */
    public CodeGenChoiceNodeImpl(BaseTypeNode type) {
        super(type);
    }

    public boolean isAutoEmit() {
        return _autoEmit;
    }

    public void setAutoEmit(boolean val) {
        _autoEmit = val;
    }

}
