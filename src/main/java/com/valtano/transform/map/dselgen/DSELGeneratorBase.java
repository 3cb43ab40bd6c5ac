package com.valtano.transform.map.dselgen;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.el.parser.model.ELNodeType;

/**
 * Builders of EL nodes shared by the DSEL generators.
 */
public class DSELGeneratorBase
{

    /**
     * A call of the DSEL function name, without arguments yet.
     */
    public static ELNode elFunction(String name)
    {
        return new ELNode(ELNodeType.FUNCTION_CALL, name);
    }

    /**
     * node with the children added in order; returns node.
     */
    public static ELNode from(ELNode node, ELNode... children)
    {
        for (ELNode child : children) {
            node.addChild(child);
        }
        return node;
    }

    public static ELNode from(ELNodeType type, String image, ELNode... children)
    {
        return from(new ELNode(type, image), children);
    }

    /**
     * A string literal; its image is the quoted token, with '"' and '\' escaped by a backslash.
     */
    public static ELNode fromStringLiteral(String value)
    {
        String escaped = value.replace("\\", "\\\\").replace("\"", "\\\""); //$NON-NLS-1$ //$NON-NLS-2$
        return new ELNode(ELNodeType.STRING_LITERAL, "\"" + escaped + "\""); //$NON-NLS-1$ //$NON-NLS-2$
    }
}
