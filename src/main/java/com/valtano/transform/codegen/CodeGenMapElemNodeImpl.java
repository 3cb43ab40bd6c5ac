package com.valtano.transform.codegen;

import com.valtano.base.BaseTypeNode;
import com.valtano.transform.map.MapElemNode;
import com.valtano.transform.runtime.rep.RepRuntime;
import com.valtano.transform.struct.ElemNode;

/**
 * Abstract base with rep-driven checks shared by map elem generators; it supplies the iter-output
 * accessors without declaring CodeGenMapElemNode.
 */
public abstract class CodeGenMapElemNodeImpl extends CodeGenBaseNodeImpl {

    /**
     * True if this map elem requires its own "rep" output section, per the
     * RepRuntime interface. 
     */
    protected boolean _requiresIterOutput;
    
    
    public CodeGenMapElemNodeImpl(BaseTypeNode type)
    {
        super(type);
    }

    /**
     * If child nodes of this mapElem need a dummy element to be emitted into the
     * document, return true.
     * 
     * @return
     */
    protected boolean needsDummyElem()
    {
        // Look at all child nodes to see if we need a dummy elem
        int len = getChildCount();
        // Only CodeGenIoNode children are consulted; the first that asks decides, and no children
        // means false.
        for (int i = 0; i < len; i++) {
            Object n = getChildAt(i);
            if (n instanceof CodeGenIoNode) {
                if (((CodeGenIoNode) n).needsDummyElem(_context))
                    return true;
            }
        }
        return false;
    }

    /**
     * Returns true if the mapElem will appear in the document as an element or
     * attribute instance.
     */
    protected boolean appearsInDocument(MapElemNode mapElem)
    {
        RepRuntime repRuntime = mapElem.getEffectiveRep();
        // A rep that outputs more than visible elements counts every mapElem as present,
        // overriding mapElem.appearsInDocument(). This uses the effective rep, not the main rep.
        if (repRuntime != null && !repRuntime.isOutputOnlyVisibleElements())
            return true;
        return mapElem.appearsInDocument();
    }   


    /**
     * True only when the main rep asks for empty optional elems and expression 6 is set; no main
     * rep gives false.
     */
    protected boolean emitEmptyOptional(MapElemNode mapElem)
    {
        RepRuntime repRuntime = mapElem.getRuntimeMainRep();
        if (repRuntime != null && repRuntime.isEmitEmptyOptionalElems()) {
            if (mapElem.getExpr(ElemNode.VALUE_EXPR) != null)
                return true;
        }
        return false;
    }

    protected boolean isOutputOmitMapEntryKeyValue(MapElemNode mapElem)
    {
        RepRuntime repRuntime = mapElem.getRuntimeMainRep();
        // Without a main rep, the key/value is not omitted.
        return repRuntime == null ? false : repRuntime.isOutputOmitMapEntryKeyValue();
    }


    public void setRequiresIterOutput(boolean b)
    {
        _requiresIterOutput = b;
    }
    
    public boolean isRequiresIterOutput()
    {
        return _requiresIterOutput;
    }
}
