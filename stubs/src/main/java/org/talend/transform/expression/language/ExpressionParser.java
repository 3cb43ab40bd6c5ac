// Stand-in for a library of the maker that can't be had; written from this project's callers.
package org.talend.transform.expression.language;

import org.talend.maplang.el.parser.ExprParser;
import org.talend.maplang.el.parser.model.ELNode;

/**
 * Reads the EL text of {@link ELNode#toString()} into a ROOT node holding one expression: paths become
 * AVRO_LOC, functions TDM_FUNCTION (JAVA_FUNCTION when named java:class.method), integer literals
 * LONG_LITERAL and the other numbers DOUBLE_LITERAL; && and || become binary, if(c1, a, if(c2, b, d))
 * becomes one IF_THEN_ELSE of CONDITION, THEN, CONDITION, THEN, ELSE and the switch operand a CONDITION.
 */
public class ExpressionParser {

    public Node parse(String text) throws ExprLangException {
        try {
            return new Node(NodeType.ROOT, null).add(convert(new ExprParser().parse(text)));
        } catch (IllegalArgumentException e) {
            throw new ExprLangException(e.getMessage(), e);
        }
    }

    private static Node convert(ELNode el) {
        String image = el.getImage();
        switch (el.getType()) {
        case INTEGER_LITERAL:
        case LONG_LITERAL:
            return new Node(NodeType.LONG_LITERAL, image);
        case FLOAT_LITERAL:
        case DOUBLE_LITERAL:
        case DECIMAL_LITERAL:
            return new Node(NodeType.DOUBLE_LITERAL, image);
        case BYTES_LITERAL:
            throw new IllegalArgumentException("Unsupported bytes literal: " + el);
        case HPATH:
            return new Node(NodeType.AVRO_LOC, image);
        case FUNCTION_CALL:
            return children(new Node(image.toLowerCase().startsWith("java:") ? NodeType.JAVA_FUNCTION
                    : NodeType.TDM_FUNCTION, image), el, 0);
        case EXPR_BLOCK:
            return children(new Node(NodeType.BLOCK, null), el, 0);
        case AND:
        case OR:
            Node op = convert(el.getChild(0));
            for (int i = 1; i < el.getNbrOfChildren(); i++) {
                op = new Node(NodeType.valueOf(el.getType().name()), image).add(op).add(convert(el.getChild(i)));
            }
            return op;
        case IF_THEN_ELSE:
            Node ifNode = new Node(NodeType.IF_THEN_ELSE, image);
            for (ELNode branch = el; branch != null;) {
                ifNode.add(wrap(NodeType.CONDITION, branch.getChild(0))).add(wrap(NodeType.THEN, branch.getChild(1)));
                ELNode elseNode = branch.getNbrOfChildren() > 2 ? branch.getChild(2) : null;
                branch = null;
                if (elseNode != null && elseNode.getType() == el.getType()) {
                    branch = elseNode;
                } else if (elseNode != null) {
                    ifNode.add(wrap(NodeType.ELSE, elseNode));
                }
            }
            return ifNode;
        case SWITCH:
            return children(new Node(NodeType.SWITCH, image).add(wrap(NodeType.CONDITION, el.getChild(0))), el, 1);
        default:
            return children(new Node(NodeType.valueOf(el.getType().name()), image), el, 0);
        }
    }

    private static Node wrap(NodeType type, ELNode el) {
        return new Node(type, null).add(convert(el));
    }

    private static Node children(Node node, ELNode el, int from) {
        for (int i = from; i < el.getNbrOfChildren(); i++) {
            node.add(convert(el.getChild(i)));
        }
        return node;
    }
}
