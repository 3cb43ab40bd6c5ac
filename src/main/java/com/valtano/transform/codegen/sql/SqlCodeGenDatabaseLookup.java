package com.valtano.transform.codegen.sql;

import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.codegen.CodeGenContext;
import com.valtano.transform.codegen.CodeGenFactory;
import com.valtano.transform.codegen.GenerateCallContext;
import com.valtano.transform.db.DatabaseMetadataDialect;
import com.valtano.transform.db.DatabaseNameFixer;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.functions.DatabaseColumnBaseNode;
import com.valtano.transform.func.functions.DatabaseColumnNode;
import com.valtano.transform.func.functions.DatabaseLookupAndUpdateNode;
import com.valtano.transform.func.functions.DatabaseLookupNode;
import com.valtano.transform.rep.db.RuntimeSupportDatabase;
import com.valtano.transform.runtime.StatusItemImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * Code generation for the DatabaseLookupNode for SQL
 */
public class SqlCodeGenDatabaseLookup {

    /**
     * Generate code for a DatabaseLookup or DatabaseLookupAndUpdate node.
     * 
     * @param sb
     * @param expr
     * @param arg
     * @param context
     * @param gcc
     * @return
     */

    public static GenerateCallContext emitNodeDatabaseLookup(StringBuffer sb, ExprNode expr, ExprNode arg, CodeGenContext context,
      GenerateCallContext gcc, SqlCodeGenGenExpr sqlExprGen, DatabaseLookupNode dbLookupNode) {

        // Set up a SQL code generation context for the lookup
        SqlCodeGenContext sqlContext = (SqlCodeGenContext) dbLookupNode.findType(NodeTypeNumbers.CODEGEN_CONTEXT).createBaseNode(CodeGenFactory.CODEGEN_SQL);
        sqlContext._database = dbLookupNode.getDatabaseNode(expr, arg);
        sqlContext._enclosingContext = context;
        sqlContext.setCodeGen(context.getCodeGen());

        // The dialect decides how table and column names are quoted below.
        String hqlDialect = sqlContext._database.getHibernateDialect();
        DatabaseMetadataDialect dbDialect = DatabaseMetadataDialect.get(hqlDialect);

        // The output column takes two forms:
        // 1) result from a child null and column node
        // 2) result from the existing dbColumnNode.

        // The columnToUse is formated with mixed case if necessary. 
        String outputColumn = null;
        String columnToUse = null;
        String table = null;

        ExprNode childOutput = (ExprNode) expr.getArgValue(dbLookupNode.getOutputColumnArg(), arg);
        DatabaseColumnNode dbColNode = dbLookupNode.findOutputColumn(expr, arg);
        // A child output with no resolved column is an error only when it has children; an empty
        // child falls back to the node's own column.
        if (childOutput != null && dbColNode == null) {
            // you can't have a child node for this thing without the column
            if (childOutput.getChildCount() > 0) {
                // Reports the error and returns without appending anything to sb.
                StatusItemImpl re = context.getResults().addItem(4, 3019);
                re.addNode(expr);
                return gcc;

            }
        }

        if (dbColNode != null) {
            outputColumn = dbColNode.getColumn();

            // Change the way the column name final result is generated to be "just the SQL name"
            // rather than the XQuery syntax
            StringBuffer colBuffer = new StringBuffer();
            // The column text goes to its own buffer as a bare, uncast name. Both flags are reset
            // afterwards so later generation in this context emits full expressions.
            sqlContext.setMainSb(colBuffer);
            sqlContext._onlyColumnName = true;
            sqlContext._omitCast = true;
            sqlExprGen.generateText(colBuffer, childOutput, 0, arg, sqlContext, gcc);
            columnToUse = colBuffer.toString();
            sqlContext._onlyColumnName = false;
            sqlContext._omitCast = false;
        }
        else {
            // The name comes from the node itself, so it is quoted here; the other branch uses the
            // generated text as is.
            outputColumn = dbLookupNode.getColumn();
            columnToUse = DatabaseColumnBaseNode.getJustColumn(outputColumn);
            columnToUse = quoteMixedCaseIfNeeded(columnToUse, dbDialect);
        }

        // The table is taken from outputColumn, which still holds the table part.
        table = DatabaseColumnBaseNode.getTable(outputColumn);
        
        // Set the sb to use
        sqlContext.setMainSb(sb);

        // Finally generate the database calls
        emitNodeDatabaseLookup(expr, arg, dbLookupNode, sb, outputColumn, columnToUse, table, sqlContext, sqlExprGen, gcc);
        return gcc;

    }

    /**
     * Emits databaseLookup('col','select',(parms),(types),'update',(parms),(types),cache,'node').
     * Every slot is always present, even when empty.
     */
    private static void emitNodeDatabaseLookup(ExprNode expr, ExprNode arg, DatabaseLookupNode dbLookupNode, StringBuffer sb,
      String outputColumn, String columnToUse, String table, SqlCodeGenContext sqlContext,
      SqlCodeGenGenExpr sqlExprGen, GenerateCallContext gcc) {

        RuntimeSupportDatabase.emitRuntimeSupportCall(sb, RuntimeSupportDatabase.DATABASE_LOOKUP);

        String hqlDialect = sqlContext._database.getHibernateDialect();
        DatabaseMetadataDialect dbDialect = DatabaseMetadataDialect.get(hqlDialect);

        // Generate the column name, table name, and where string to a parameter list
        sb.append("(");

        sb.append("'");
        sb.append(outputColumn);
        sb.append("'");
        sb.append(",");

        // Generating the where clause fills the context parameter lists, so it must run before
        // they are appended.
        String sqlWhere = sqlWhere(expr, arg, sqlContext, sqlExprGen, gcc);

        // Build the string representing the sql statement
        String sqlSelect = sqlSelect(columnToUse, table, sqlWhere, dbDialect);
        sb.append("'");
        // Single quotes are doubled so the SQL fits in a quoted literal: name = 'x' becomes name =
        // ''x''.
        sb.append(xqueryEscape(sqlSelect));
        sb.append("'");

        // Emit sql parm list. This must be output in all
        // cases since the function signature requires it
        // even if its blank
        appendSQLParameters(sb, sqlContext);
        appendSQLParameterTypes(sb, sqlContext);

        // The where parameters are set aside while the update collects its own. They are then
        // appended after them, matching "set col = ? where ...", where the set value comes first.
        if (dbLookupNode instanceof DatabaseLookupAndUpdateNode) {
            // Save the where clause sql param values
            // Copy the lists.
            List<String> whereXqueryExprParms = new ArrayList<String>(sqlContext.getXqueryExprParms());
            List<Integer> whereXqueryExprParmTypes = new ArrayList<Integer>(sqlContext.getXqueryExprParmTypes());

            // Clear for new parameter list processing
            sqlContext.getXqueryExprParms().clear();
            sqlContext.getXqueryExprParmTypes().clear();

            ExprNode childNode = (ExprNode) expr.getArgValue(1, arg);
            childNode = (ExprNode) childNode.getChildAt(0);

            // Generate the update sql statement into a temporary buffer
            sb.append(",");
            sb.append("'");
            String sqlUpdate = sqlUpdate(columnToUse, table, sqlWhere, expr, arg, sqlContext, sqlExprGen, gcc, dbDialect);
            sb.append(xqueryEscape(sqlUpdate));
            sb.append("'");

            // Reset the saved where clause sql parms
            sqlContext.getXqueryExprParms().addAll(whereXqueryExprParms);
            sqlContext.getXqueryExprParmTypes().addAll(whereXqueryExprParmTypes);

        } else {
            // The format for generating this calls is:
            // ,string,parm
            // so we need the comma even though there is no update statement
            sqlContext.getXqueryExprParms().clear();
            sqlContext.getXqueryExprParmTypes().clear();
            sb.append(",''");
        }

        appendSQLParameters(sb, sqlContext);
        appendSQLParameterTypes(sb, sqlContext);

        sb.append("," + dbLookupNode.getLookupCache());
        sb.append(",");
        sb.append("'");
        sb.append(expr.getEnclosingNode().toString());
        sb.append("'");
        sb.append(")");

        // Finished with expression. Clear parm list for later function
        // calls
        sqlContext.getXqueryExprParms().clear();
        sqlContext.getXqueryExprParmTypes().clear();
    }


    /**
     * Returns "" when argument 0 has no child; only its first child is used as the condition.
     */
    private static String sqlWhere(ExprNode expr, ExprNode arg, SqlCodeGenContext sqlContext, SqlCodeGenGenExpr sqlExprGen,
      GenerateCallContext gcc) {

        StringBuffer where = new StringBuffer();

        ExprNode conditionArg = (ExprNode) expr.getArgValue(0, arg);

        if (conditionArg.getChildCount() > 0) {

            ExprNode conditionExpr = (ExprNode) conditionArg.getChildAt(0);
            sqlContext.setCurrentSb(where);
            sqlExprGen.generateText(where, conditionExpr, 1, arg, sqlContext, gcc);
        }
        return where.toString();
    }



    /**
     * Builds "select col from tbl <alias> where cond"; the where part is left out when sqlWhere is
     * null or empty.
     */
    private static String sqlSelect(String columnToUse, String table, String sqlWhere, DatabaseMetadataDialect dbDialect) {
        StringBuffer sqlSelect = new StringBuffer();
        sqlSelect.append("select ");

        // Put out the select field entry.
        // Don't need to do anything different for mixed case here
        sqlSelect.append(columnToUse);
        sqlSelect.append(" from ");
        sqlSelect.append(quoteMixedCaseIfNeeded(table, dbDialect));
        appendAlias(sqlSelect, table, dbDialect);

        if (sqlWhere != null && !sqlWhere.isEmpty()) {
            sqlSelect.append(" where ");
            sqlSelect.append(sqlWhere);
        }

        return sqlSelect.toString();
    }
    
    /**
     * Builds "update tbl <alias> set col = value where cond". Unlike sqlSelect, a null sqlWhere is
     * not handled here.
     */
    private static String sqlUpdate(String columnToUse, String table, String sqlWhere, ExprNode expr, ExprNode arg, SqlCodeGenContext sqlContext, SqlCodeGenGenExpr sqlExprGen, GenerateCallContext gcc, DatabaseMetadataDialect dbDialect) {
        StringBuffer sqlUpdate = new StringBuffer();
        sqlUpdate.append("update ");
        sqlUpdate.append(quoteMixedCaseIfNeeded(table, dbDialect));
        appendAlias(sqlUpdate, table, dbDialect);
        sqlUpdate.append(" set "); 

        // Put out the select field entry.
        // Don't need to do anything different for mixed case here
        sqlUpdate.append(columnToUse);
        sqlUpdate.append(" = ");

        StringBuffer update = new StringBuffer();
        sqlContext.setCurrentSb(update);        
        // The set value is generated with the lookup's return type.
        int columnElemType = expr.getReturnType();
        
        ExprNode childNode = (ExprNode) expr.getArgValue(1, arg);
        childNode = (ExprNode) childNode.getChildAt(0);
        
        sqlExprGen.generateText(update, childNode, columnElemType, arg, sqlContext, gcc);
        sqlUpdate.append(update);

        // Figure whether to -
        // 1) The given sqlWhere (used for select) has data to use or
        // 2) it is empty and thus not needed!
        if (sqlWhere.length() > 0) {
            sqlUpdate.append(" where ");
            sqlUpdate.append(sqlWhere);
        }
        return sqlUpdate.toString();
    }

    /*
     * Append sql parm values in the sqlContext
     */
    private static void appendSQLParameters(StringBuffer sb, SqlCodeGenContext sqlContext) {
        // This code must emit something in all cases. It is up to the
        // context setup to insure that the parameter type value
        // list is empty or contains elements.
        sb.append(",(");
        // Emits ",(fn:string(a), fn:string(b))", or ",()" when there are no parameters.
        boolean first = true;
        for (String parm : sqlContext.getXqueryExprParms()) {
            if (first) {
                first = false;
            } else {
                sb.append(", ");
            }
            sb.append("fn:string(");
            sb.append(parm);
            sb.append(")");
        }
        sb.append(")");
    }
    
    /*
     * Append sql parm types in the sqlContext. These are associated with the order
     * of the values in the xqueryExprParmTypes list. If no types, this code emits
     * an empty parenthesized list.
     */
    private static void appendSQLParameterTypes(StringBuffer sb, SqlCodeGenContext sqlContext) {
        // This code must emit something in all cases. It is up to the
        // context setup to insure that the parameter type value
        // list is empty or contains elements.
        sb.append(",(");
        // Each type number is quoted in list order, e.g. ",('1', '2')"; an empty list gives ",()".
        boolean first = true;
        for (int parm : sqlContext.getXqueryExprParmTypes()) {
            if (first) {
                first = false;
            } else {
                sb.append(", ");
            }
            sb.append("'");
            sb.append(parm);
            sb.append("'");
        }
        sb.append(")");
    }

    /**
     * Only single quotes are escaped.
     */
    private static String xqueryEscape(String sqlSelect) {
        return sqlSelect.replace("'", "''");
    }

    /**
     * Quotes a name whose case the dialect cannot take unquoted. With quoteIfLowerOrMixed, Emp
     * becomes "Emp" and EMP is left alone; with quoteIfUpperOrMixed it is the reverse. Other
     * dialects get the name unchanged.
     */
    public static String quoteMixedCaseIfNeeded(String s, DatabaseMetadataDialect dbDialect) {
        if (dbDialect.quoteIfLowerOrMixed()) {
            return quote(s, (part) -> {
                if (part.compareTo(part.toUpperCase()) != 0)
                    return true;
                return false;
            });
        } else if (dbDialect.quoteIfUpperOrMixed()) {
            return quote(s, (part) -> {
                if (part.compareTo(part.toLowerCase()) != 0)
                    return true;
                return false;
            });
        }
        return s;
    }

    /**
     * Only the part after the last dot can be quoted: sch.Emp gives sch."Emp", and the prefix is
     * never changed.
     */
    private static String quote(String s, Function<String, Boolean> cond) {
        int dot = s.lastIndexOf(".");
        if (dot > -1) {
            String prefix = s.substring(0, dot);
            return prefix + "." + quote(s.substring(dot + 1), cond);
        }
        return cond.apply(s) ? "\"" + s + "\"" : s;
    }
    
    private static void appendAlias(StringBuffer sb, String table, DatabaseMetadataDialect dbDialect) {
        // Dialects that materialize aliases get an explicit "as" before the alias.
        sb.append(dbDialect.materializeAlias() ? " as " : " ");
        sb.append(DatabaseNameFixer.entityNameFromTableName(table));
    }
}
