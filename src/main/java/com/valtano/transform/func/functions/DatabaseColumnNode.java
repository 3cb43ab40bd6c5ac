/*
 * Expression function that returns the value of a database column, with a fixed argument list. Its
 * expression tree label prompts for a column while the node needs attention, and otherwise names
 * the chosen column.
 */
package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.transform.codegen.RequiresSqlCodeGen;
import com.valtano.transform.expr.ExprNode;

import org.eclipse.osgi.util.NLS;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Return a value of a column.
 */

public class DatabaseColumnNode extends DatabaseColumnBaseNode implements
        RequiresSqlCodeGen {
    private static final Logger _log = LoggerFactory
            .getLogger(DatabaseColumnNode.class);

    public static final String HELP_CONTEXT = "func_databasecolumn"; //$NON-NLS-1$

    public DatabaseColumnNode(BaseTypeNode parent) {
        super(parent);
        setName("DatabaseColumn");
        setHelpId(HELP_CONTEXT);
        setReturnType(2);

        setVariableArgs(false);
    }

    @Override
    public String exprTreeDisplayString(final ExprNode exprNode) {
        // Any positive attention count takes priority over showing a column, even one that is
        // already set.
        if (exprNode.needsAttention() > 0) {
            return NLS.bind(Messages.DatabaseColumnNode_SpecifyColumn,
                    getName());
        }

        // Example: with column "price" the label reads "DatabaseColumn - price"; with no column it
        // is just the name.
        if (getColumn() != null) {
            return getName() + " - " + getColumn(); //$NON-NLS-1$
        } else {
            return getName();
        }
    }
}
