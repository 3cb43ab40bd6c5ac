package com.valtano.transform.expr;

import com.valtano.transform.runtime.RuntimeElemNode;

/**
 * Gives the HPath (the location in the Avro schema) of an element used as an operand of an
 * expression.
 */
public abstract class OperandHPathProvider
{
    /** The HPath of the node, or null if it is not known */
    public abstract String toHPath(RuntimeElemNode node);
}
