/*
 * Lets schema export write a placeholder where an operand's HPath belongs before that path is
 * known, then replaces the placeholders once an OperandHPathProvider can resolve them. Each
 * registered operand gets its list index, and the placeholder is the prefix followed by that index
 * in square brackets. The same instance must therefore both register operands and fix them. The
 * fix-up runs either over every custom property value of an Avro schema or over one expression
 * string.
 */
package com.valtano.transform.exporting;

import com.valtano.transform.expr.OperandHPathProvider;
import com.valtano.transform.runtime.RuntimeElemNode;

import java.util.ArrayList;
import java.util.List;

import org.apache.avro.Schema;
import org.apache.avro.SchemaBuilder;
import org.eclipse.osgi.util.NLS;
import org.talend.transform.avro.updater.AvroSchemaUpdater;
import org.talend.transform.avro.updater.CustomPropsUpdaters;

public class OperandHPathPending {

    /**
     * Marker prefix searched for in property values and expressions; any text containing it is
     * treated as holding placeholders.
     */
    public static final String HPATH_PLACE_HOLDER = "__HPathPlaceHolder_";

    // Keep track of operands that are pending so that we can
    // fix up the HPaths in the avro schema properties
    private List<RuntimeElemNode> operands;

    /**
     * Example: the third operand registered gets the prefix followed by "[2]".
     */
    public String getHPathPlaceHolderForOperand(RuntimeElemNode operand) {
        int index = registerPendingOperand(operand);
        return HPATH_PLACE_HOLDER + "[" + index + "]";
    }

    /**
     * Operands are appended and never deduplicated, so registering the same node twice gives two
     * indices. The list is created on first registration.
     */
    public int registerPendingOperand(RuntimeElemNode operand) {
        if (operands == null) {
            operands = new ArrayList<RuntimeElemNode>();
        }
        operands.add(operand);
        return operands.size() - 1;
    }

    public boolean hasOperandHPathPending() {
        return !(operands == null || operands.isEmpty());
    }

    /**
     * Returns null when nothing was registered or the index is outside the list; the caller turns
     * that null into an ExporterAvroException.
     */
    private RuntimeElemNode getOperand(int placeHolderIndex) {
        return operands != null && placeHolderIndex >= 0 && placeHolderIndex < operands.size()
                ? operands.get(placeHolderIndex) : null;
    }

    /**
     * Rebuilds the schema through AvroSchemaUpdater with a props updater that rewrites only
     * property values containing the marker and copies all other values unchanged.
     */
    public Schema fixSchema(Schema schema, final OperandHPathProvider hpathProvider) {
        AvroSchemaUpdater avroSchemaUpdater = new AvroSchemaUpdater();
        CustomPropsUpdaters propsUpdater = new CustomPropsUpdaters() {

            @Override
            protected void copyProp(SchemaBuilder.PropBuilder<?> propBuilder, String key, String value) {
                String propValue = value;
                if (value.contains(HPATH_PLACE_HOLDER)) {
                    propValue = fixOperandHPathPlaceHolder(value, hpathProvider);
                }
                super.copyProp(propBuilder, key, propValue);
            }

        };
        return avroSchemaUpdater.update(schema, propsUpdater);
    }

    public String fixExpression(String expression, final OperandHPathProvider hpathProvider) {
        return fixOperandHPathPlaceHolder(expression, hpathProvider);
    }

    private String fixOperandHPathPlaceHolder(String expression, final OperandHPathProvider hpathProvider) {
        StringBuilder buf = new StringBuilder();

        int nextPlaceHolderIndex;
        String expr = expression;

        // Each pass copies the text before the next marker, resolves one placeholder and keeps the
        // remainder for the next search. Example: "a __HPathPlaceHolder_[0] + 1", with operand 0
        // resolving to "/x", gives "a /x + 1".
        while ((nextPlaceHolderIndex = expr.indexOf(HPATH_PLACE_HOLDER)) >= 0) {

            buf.append(expr.substring(0, nextPlaceHolderIndex));
            expr = expr.substring(nextPlaceHolderIndex);

            // Both brackets are searched in the remainder, which now starts at the marker, so they
            // are the first brackets after it.
            int placeHolderIndexStart = expr.indexOf("[");
            int placeHolderIndexEnd = expr.indexOf("]");
            String placeHolderIndexStr = expr.substring(placeHolderIndexStart + 1, placeHolderIndexEnd);
            int placeHolderIndex = -1;
            try {
                placeHolderIndex = Integer.parseInt(placeHolderIndexStr);
            } catch (NumberFormatException e) {
                throw new ExporterAvroException(
                        NLS.bind(Messages.OperandHPathPending_InvalidHPathPlaceHolder, expression));
            }
            RuntimeElemNode operand = getOperand(placeHolderIndex);
            if (operand == null) {
                throw new ExporterAvroException(
                        NLS.bind(Messages.OperandHPathPending_InvalidHPathPlaceHolder, expression));
            }

            // A null HPath removes the placeholder without putting anything in its place.
            String hpath = hpathProvider.toHPath(operand);
            if (hpath != null) {
                buf.append(hpath);
            }

            // When the closing bracket is the last character, nothing is left, so expr is set to
            // null to skip the final append.
            if (expr.length() <= placeHolderIndexEnd + 1) {
                expr = null;
                break;
            } else {
                expr = expr.substring(placeHolderIndexEnd + 1);
            }

        }

        if (expr != null) {
            buf.append(expr);
        }

        return buf.toString();
    }

}
