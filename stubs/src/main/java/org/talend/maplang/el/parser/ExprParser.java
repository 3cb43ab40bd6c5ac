// Stand-in for a library of the maker that can't be had; written from this project's callers.
package org.talend.maplang.el.parser;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.el.parser.model.ELNodeType;

/**
 * Reads the EL text that {@link ELNode#toString()} prints. Operators bind, loosest first: ||, &&,
 * comparisons, + -, * / %, then prefix !; chains of || or && give one node with all operands.
 * Malformed text throws IllegalArgumentException.
 */
public class ExprParser {

    private static final String[][] OPERATORS = { { "||" }, { "&&" }, { "!=", "<=", ">=", "=", "<", ">" },
            { "+", "-" }, { "*", "/", "%" } };

    private String _text;

    private int _pos;

    public ELNode parse(String text) {
        _text = text;
        _pos = 0;
        ELNode node = binary(0);
        if (more()) {
            throw error();
        }
        return node;
    }

    private ELNode binary(int level) {
        if (level == OPERATORS.length) {
            return unary();
        }
        ELNode left = binary(level + 1);
        ELNode chain = null;
        for (String op = operator(OPERATORS[level]); op != null; op = operator(OPERATORS[level])) {
            ELNode right = binary(level + 1);
            if (chain != null && level < 2) {
                chain.addChild(right);
                continue;
            }
            chain = new ELNode(ELNodeType.ofToken(op), op);
            chain.addChild(left);
            chain.addChild(right);
            left = chain;
        }
        return left;
    }

    private String operator(String[] ops) {
        more();
        for (String op : ops) {
            // two-character operators come before their one-character prefixes in OPERATORS
            if (_text.startsWith(op, _pos)) {
                _pos += op.length();
                return op;
            }
        }
        return null;
    }

    private ELNode unary() {
        more();
        if (at('!')) {
            _pos++;
            ELNode not = new ELNode(ELNodeType.NOT, "!");
            not.addChild(unary());
            return not;
        }
        return primary();
    }

    private ELNode primary() {
        if (!more()) {
            throw error();
        }
        char c = _text.charAt(_pos);
        if (c == '(') {
            _pos++;
            ELNode node = binary(0);
            expect(')');
            return node;
        }
        if (c == '{') {
            return arguments(new ELNode(ELNodeType.EXPR_BLOCK), '{', ';', '}');
        }
        if (c == '"' || c == '\'') {
            int start = _pos;
            quoted(c);
            return new ELNode(ELNodeType.STRING_LITERAL, _text.substring(start, _pos));
        }
        if (Character.isDigit(c) || c == '-' && _pos + 1 < _text.length() && Character.isDigit(_text.charAt(_pos + 1))) {
            return number();
        }
        if (c == 'b' && _text.startsWith("\"", _pos + 1)) {
            int start = ++_pos;
            quoted('"');
            return new ELNode(ELNodeType.BYTES_LITERAL, _text.substring(start + 1, _pos - 1));
        }
        return name();
    }

    private ELNode number() {
        int start = _pos;
        if (at('-')) {
            _pos++;
        }
        digits();
        if (at('.')) {
            _pos++;
            digits();
        }
        if (at('e') || at('E')) {
            _pos++;
            if (at('+') || at('-')) {
                _pos++;
            }
            digits();
        }
        String image = _text.substring(start, _pos);
        ELNodeType type = image.matches(".*[.eE].*") ? ELNodeType.DOUBLE_LITERAL : ELNodeType.INTEGER_LITERAL;
        if (_text.startsWith("BD", _pos)) {
            _pos += 2;
            type = ELNodeType.DECIMAL_LITERAL;
        } else if (at('L') || at('F') || at('D')) {
            type = at('L') ? ELNodeType.LONG_LITERAL : at('F') ? ELNodeType.FLOAT_LITERAL : ELNodeType.DOUBLE_LITERAL;
            _pos++;
        }
        return new ELNode(type, image);
    }

    /** A function call, a keyword form, true/false/null, a variable ($name) or a path. */
    private ELNode name() {
        int start = _pos;
        if (at('$')) {
            _pos++;
        }
        segment();
        boolean simple = isIdentifier(_text.substring(start, _pos));
        while (at('[') || at('.') && _pos + 1 < _text.length() && isSegmentStart(_text.charAt(_pos + 1))) {
            if (at('.')) {
                _pos++;
                segment();
            } else {
                _pos++;
                digits();
                expect(']');
            }
            simple = false;
        }
        String name = _text.substring(start, _pos);
        if (simple && name.equalsIgnoreCase("java") && at(':')) {
            for (_pos++; _pos < _text.length() && (isHPathChar(_text.charAt(_pos)) || at('.')); _pos++) {
            }
            name = _text.substring(start, _pos);
        }
        more();
        if (simple && at('(')) {
            ELNodeType keyword = ELNodeType.ofToken(name);
            return arguments(new ELNode(keyword == null ? ELNodeType.FUNCTION_CALL : keyword, name), '(', ',', ')');
        }
        if (name.equals("true") || name.equals("false")) {
            return new ELNode(ELNodeType.BOOLEAN_LITERAL, name);
        }
        if (name.equals("null")) {
            return new ELNode(ELNodeType.NULL_LITERAL);
        }
        return new ELNode(name.startsWith("$") && name.indexOf('.') < 0 && name.indexOf('[') < 0 ? ELNodeType.VARIABLE
                : ELNodeType.HPATH, name);
    }

    private ELNode arguments(ELNode node, char open, char sep, char close) {
        expect(open);
        if (!(more() && at(close))) {
            do {
                node.addChild(binary(0));
            } while (skip(sep));
        }
        expect(close);
        return node;
    }

    private void segment() {
        int start = _pos;
        if (at('`')) {
            quoted('`');
        } else if (at('@')) {
            _pos++;
            digits();
        } else {
            while (_pos < _text.length() && isHPathChar(_text.charAt(_pos))) {
                _pos++;
            }
        }
        if (_pos == start || Character.isDigit(_text.charAt(start))) {
            throw error();
        }
    }

    /** Moves past a token quoted by q, in which a backslash escapes the next character. */
    private void quoted(char q) {
        for (_pos++; _pos < _text.length() && !at(q); _pos++) {
            if (at('\\')) {
                _pos++;
            }
        }
        expect(q);
    }

    private void digits() {
        int start = _pos;
        while (_pos < _text.length() && Character.isDigit(_text.charAt(_pos))) {
            _pos++;
        }
        if (_pos == start) {
            throw error();
        }
    }

    private static boolean isIdentifier(String s) {
        return s.chars().allMatch(c -> isHPathChar((char) c));
    }

    private static boolean isHPathChar(char c) {
        return DslEscapeUtils.isSupportedCharacterInHPath(c);
    }

    private static boolean isSegmentStart(char c) {
        return isHPathChar(c) && !Character.isDigit(c) || c == '`' || c == '@';
    }

    private void expect(char c) {
        if (!skip(c)) {
            throw error();
        }
    }

    private boolean skip(char c) {
        if (more() && at(c)) {
            _pos++;
            return true;
        }
        return false;
    }

    private boolean at(char c) {
        return _pos < _text.length() && _text.charAt(_pos) == c;
    }

    /** Skips white space; true if text remains. */
    private boolean more() {
        while (_pos < _text.length() && Character.isWhitespace(_text.charAt(_pos))) {
            _pos++;
        }
        return _pos < _text.length();
    }

    private IllegalArgumentException error() {
        return new IllegalArgumentException("Invalid expression at " + _pos + ": " + _text);
    }
}
