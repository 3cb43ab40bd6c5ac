// Stand-in for a library of the maker that can't be had; written from this project's callers.
package org.talend.maplang.el.parser.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of an EL (DSEL) expression tree. toString() prints the text that
 * {@link org.talend.maplang.el.parser.ExprParser} reads back into an equal tree:
 * <ul>
 * <li>literals: null, true/false, 12, 12L, 1.5F, 1.5 or 2D (double), 1.5BD (decimal), b"..." (bytes),
 * and strings, whose image is the quoted token ("a\"b" or 'a');</li>
 * <li>paths and variables as their image: $var alone is a variable, any other name a path
 * (a.`b c`[0].@2, $input.a);</li>
 * <li>function calls and if/switch/case/default as name(arg, ...), blocks as {a; b};</li>
 * <li>operators || && = != &lt; &lt;= &gt; &gt;= + - * / % infix and ! prefix; an operator operand of an operator is
 * put in parentheses.</li>
 * </ul>
 */
public class ELNode {

    private final ELNodeType _type;

    private final String _image;

    private final List<ELNode> _children = new ArrayList<>();

    public ELNode(ELNodeType type) {
        this(type, null);
    }

    public ELNode(ELNodeType type, String image) {
        _type = type;
        _image = image;
    }

    public ELNodeType getType() {
        return _type;
    }

    public String getImage() {
        return _image;
    }

    public void addChild(ELNode child) {
        _children.add(child);
    }

    public ELNode getChild(int index) {
        return _children.get(index);
    }

    public List<ELNode> getChildren() {
        return _children;
    }

    public int getNbrOfChildren() {
        return _children.size();
    }

    public <T> T accept(ExprModelVisitor<T> visitor) {
        return _type.visit(visitor, this);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        print(sb, false);
        return sb.toString();
    }

    private void print(StringBuilder sb, boolean operand) {
        switch (_type) {
        case NULL_LITERAL:
            sb.append("null");
            return;
        case LONG_LITERAL:
            sb.append(_image).append('L');
            return;
        case FLOAT_LITERAL:
            sb.append(_image).append('F');
            return;
        case DOUBLE_LITERAL:
            sb.append(_image).append(_image.matches(".*[.eE].*") ? "" : "D");
            return;
        case DECIMAL_LITERAL:
            sb.append(_image).append("BD");
            return;
        case BYTES_LITERAL:
            sb.append("b\"").append(_image).append('"');
            return;
        case FUNCTION_CALL:
        case IF_THEN_ELSE:
        case SWITCH:
        case CASE:
        case DEFAULT:
            sb.append(_type.token() == null ? _image : _type.token());
            printChildren(sb, "(", ", ", ")", false);
            return;
        case EXPR_BLOCK:
            printChildren(sb, "{", "; ", "}", false);
            return;
        case NOT:
            sb.append('!');
            _children.get(0).print(sb, true);
            return;
        default:
            if (!_type.isBinary()) {
                sb.append(_image);
            } else if (operand) {
                printChildren(sb, "(", " " + _type.token() + " ", ")", true);
            } else {
                printChildren(sb, "", " " + _type.token() + " ", "", true);
            }
        }
    }

    private void printChildren(StringBuilder sb, String open, String sep, String close, boolean operands) {
        sb.append(open);
        for (int i = 0; i < _children.size(); i++) {
            sb.append(i == 0 ? "" : sep);
            _children.get(i).print(sb, operands);
        }
        sb.append(close);
    }
}
