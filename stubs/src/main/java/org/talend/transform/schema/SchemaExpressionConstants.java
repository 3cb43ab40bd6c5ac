// Stand-in for a library of the maker that can't be had; written from this project's callers.
package org.talend.transform.schema;

import java.util.ArrayList;
import java.util.List;

/**
 * Names of the Avro schema properties that carry a structure element's expressions.
 */
public class SchemaExpressionConstants {

    public static final String EXPRESSION_EMIT = "talend.expression.emit";
    public static final String EXPRESSION_IS_PRESENT = "talend.expression.is.present";
    public static final String EXPRESSION_VALUE = "talend.expression.value";
    public static final String EXPRESSION_UTIL = "talend.expression.util";
    public static final String EXPRESSION_SET_OFFSET = "talend.expression.set.offset";
    public static final String EXPRESSION_SET_LENGTH = "talend.expression.set.length";
    public static final String EXPRESSION_SET_LOOP_COUNT = "talend.expression.set.loop.count";
    public static final String EXPRESSION_IO_READ_NESTED = "talend.expression.io.read.nested";
    public static final String EXPRESSION_IO_READ_URL_REP = "talend.expression.io.read.url.rep";
    public static final String EXPRESSION_IO_READ_URL_VALUE_CST = "talend.expression.io.read.url.value.cst";
    public static final String EXPRESSION_IO_READ_URL_START_OFFSET = "talend.expression.io.read.url.start.offset";
    public static final String EXPRESSION_IO_READ_URL_LENGTH = "talend.expression.io.read.url.length";
    public static final String EXPRESSION_IO_WRITE_URL_REP = "talend.expression.io.write.url.rep";
    public static final String EXPRESSION_IO_WRITE_URL_VALUE_CST = "talend.expression.io.write.url.value.cst";
    public static final String EXPRESSION_IO_WRITE_URL_VALUE_ARG = "talend.expression.io.write.url.value.arg";
    public static final String EXPRESSION_IO_WRITE_URL_APPEND = "talend.expression.io.write.url.append";

    private static final String IO_READ_URL = "io.read.url";
    private static final String IO_WRITE_URL = "io.write.url";

    /**
     * An expression property: its schema property name, the function it belongs to (category,
     * null for a whole expression) and whether its value is an expression to convert.
     */
    public enum ExpressionProperty {
        EMIT(EXPRESSION_EMIT, null, true),
        IS_PRESENT(EXPRESSION_IS_PRESENT, null, true),
        VALUE(EXPRESSION_VALUE, null, true),
        UTIL(EXPRESSION_UTIL, null, true),
        OFFSET(EXPRESSION_SET_OFFSET, null, true),
        LENGTH(EXPRESSION_SET_LENGTH, null, true),
        LOOP_COUNT(EXPRESSION_SET_LOOP_COUNT, null, true),
        IO_READ_NESTED(EXPRESSION_IO_READ_NESTED, null, false),
        IO_READ_URL_REP(EXPRESSION_IO_READ_URL_REP, IO_READ_URL, false),
        IO_READ_URL_VALUE_CST(EXPRESSION_IO_READ_URL_VALUE_CST, IO_READ_URL, false),
        IO_READ_URL_START_OFFSET(EXPRESSION_IO_READ_URL_START_OFFSET, IO_READ_URL, true),
        IO_READ_URL_LENGTH(EXPRESSION_IO_READ_URL_LENGTH, IO_READ_URL, true),
        IO_WRITE_URL_REP(EXPRESSION_IO_WRITE_URL_REP, IO_WRITE_URL, false),
        IO_WRITE_URL_VALUE_CST(EXPRESSION_IO_WRITE_URL_VALUE_CST, IO_WRITE_URL, false),
        IO_WRITE_URL_VALUE_ARG(EXPRESSION_IO_WRITE_URL_VALUE_ARG, IO_WRITE_URL, true),
        IO_WRITE_URL_APPEND(EXPRESSION_IO_WRITE_URL_APPEND, IO_WRITE_URL, false);

        private final String _exprPropKey;
        private final String _category;
        private final boolean _convertible;

        ExpressionProperty(String exprPropKey, String category, boolean convertible) {
            _exprPropKey = exprPropKey;
            _category = category;
            _convertible = convertible;
        }

        public String getExprPropKey() {
            return _exprPropKey;
        }

        public String getCategory() {
            return _category;
        }

        public boolean hasCategory() {
            return _category != null;
        }

        public boolean isConvertible() {
            return _convertible;
        }

        /** The properties of a category, such as "io.read.url". */
        public static ExpressionProperty[] getProperties(String category) {
            List<ExpressionProperty> l = new ArrayList<>();
            for (ExpressionProperty p : values()) {
                if (category.equals(p._category)) {
                    l.add(p);
                }
            }
            return l.toArray(new ExpressionProperty[0]);
        }

        /** The properties that hold a whole expression of their own. */
        public static ExpressionProperty[] getSingleConvertibleProperties() {
            List<ExpressionProperty> l = new ArrayList<>();
            for (ExpressionProperty p : values()) {
                if (p._convertible && p._category == null) {
                    l.add(p);
                }
            }
            return l.toArray(new ExpressionProperty[0]);
        }
    }
}
