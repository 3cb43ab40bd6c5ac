/*
 * Holds a configured database column reference and resolves it to the runtime objects a database
 * function needs. The reference is databasePath.table.column or
 * databasePath.namespace.table.column. It is split on dots: the first part names the database
 * node, which is found through the runtime by full path; the middle part or parts name the table
 * struct; the last part names the column element. The instance helpers go through
 * getEffectiveColumn, so a subclass that overrides it redirects the database, table, struct and
 * runtime lookups together. setupDatabaseEntity chains these lookups in order: database node,
 * table struct, that struct's database rep runtime, then that runtime's setup.
 */
package com.valtano.transform.func.functions;

import com.valtano.base.AppRuntime;
import com.valtano.base.BaseTypeNode;
import com.valtano.base.PropertySupport;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.db.DatabaseNameFixer;
import com.valtano.transform.db.DatabaseNode;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.FuncNodeImpl;
import com.valtano.transform.rep.db.DatabaseRepRuntime;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.MapRuntimeInternal;
import com.valtano.transform.struct.DeletedDatabaseRepNode;
import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.StructNode;

import java.beans.PropertyDescriptor;
import java.util.StringTokenizer;

import org.eclipse.core.runtime.Path;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//
// This also serves as a "mixin" level for the properties used for the IoDatabaseNode functions.
//
public class DatabaseColumnBaseNode extends FuncNodeImpl
{
    private static final Logger _log = LoggerFactory.getLogger(DatabaseColumnBaseNode.class);

    /**
     * Property name bound to getColumn and setColumn through the descriptor built in
     * setupPropDescriptors.
     */
    public static final String  COLUMN = "column";

    /**
     * Configured column path, null until set; needsAttention returns a nonzero code while it is
     * null.
     */
    protected String            _column;

    public DatabaseColumnBaseNode(BaseTypeNode nodeInfo)
    {
        super(nodeInfo);
    }

    @Override
    public boolean isAskPropertiesOnAdd()
    {
        return true;
    }

    /**
     * Returns the currently configured column for the node. Used for
     * configuration purposes only. At runtime, getEffectiveColumn should be used
     */
    public String getColumn()
    {
        return _column;
    }

    public void setColumn(String column)
    {
        _column = column;
    }

    /**
     * This returns the column that should be used at runtime. In some cases, it
     * differs from _column.
     */
    public String getEffectiveColumn(ExprNode exprNode, ExprNode userFuncNode)
    {
        // The base class has no expression-dependent source, so both arguments are ignored and the
        // configured column is returned.
        return getColumn();
    }

    /**
     * @see com.valtano.transform.func.FuncNode#getReturnType(com.valtano.transform.expr.ExprNode,
     *      com.valtano.transform.expr.ExprNode)
     */
    @Override
    public int getReturnType(ExprNode expr, ExprNode userFuncExpr)
    {
        // The type comes from the column element resolved from the configured column; when the
        // column is unset or cannot be resolved, 0 is returned.
        ElemNode elemNode = getElemNodeForColumn(_column);
        if (elemNode != null)
        {
            return elemNode.getDataType();
        }
        return 0;
    }

    public static String createColumnString(DatabaseNode dbNode, String tableName, String columnName)
    {
        // Builds the dotted form that getElemNodeForColumn and getTable parse: the resource's
        // portable full path after removeExtensionStatic, then the table, then the column. For
        // example, a database path that reduces to /proj/orders, with table CUSTOMER and column
        // NAME, gives /proj/orders.CUSTOMER.NAME.
        return BaseTypeNode.removeExtensionStatic(dbNode.getResource().getFullPath().toPortableString()) + "."
            + tableName + "." + columnName;
    }

    public static String createColumnString(ElemNode columnElemNode)
    {
        StructNode structNode = columnElemNode.getStructNode();
        // The table's struct must carry a REP_DATABASE representation that is a
        // DeletedDatabaseRepNode, or the cast fails; its database supplies the path prefix.
        DeletedDatabaseRepNode dbRepNode = (DeletedDatabaseRepNode) structNode.getRepByType(NodeTypeNumbers.REP_DATABASE);
        return createColumnString(dbRepNode.getDatabase(), structNode.getName(), columnElemNode.getName());
    }

    /**
     * Take apart the column and look up the elemNode for it.
     * 
     * @param columnPath
     * @return
     */
    public ElemNode getElemNodeForColumn(String columnPath)
    {
        if (columnPath == null)
        {
            return null;
        }

        String fullTable;
        String column = null;
        // The path needs at least three dot-separated parts, or nextToken throws
        // NoSuchElementException. The first part, the database path, is skipped here and resolved
        // separately below; because every dot splits, that path itself cannot contain a dot.
        StringTokenizer st = new StringTokenizer(columnPath, ".");
        st.nextToken();
        String tablePart = st.nextToken();
        String secondPart = st.nextToken();
        // A fourth part means the table is qualified: /proj/orders.dbo.CUSTOMER.NAME gives table
        // dbo.CUSTOMER and column NAME, while /proj/orders.CUSTOMER.NAME gives table CUSTOMER and
        // column NAME.
        if (st.hasMoreElements())
        {
            // To be careful (for namespaces)
            column = st.nextToken();
            fullTable = tablePart + '.' + secondPart;
        }
        else
        {
            column = secondPart;
            fullTable = tablePart;
        }

        // Any lookup that finds nothing (database, table struct or column child) leaves the result
        // null instead of throwing.
        DatabaseNode dbNode = getDatabaseNode(getRuntime(), columnPath);
        ElemNode elemNode = null;
        if (dbNode != null)
        {
            StructNode structNode = dbNode.findSingleTableStruct(fullTable);
            if (structNode != null)
            {
                // The column is matched by name among the children of the table struct's root
                // element.
                elemNode = (ElemNode) structNode.getRootElem().findChildByName(column);
            }
        }
        return elemNode;
    }

    public void setupDatabaseEntity(ExecutionStatusInternal es, MapRuntimeInternal mapRuntime,
        ExprNode exprNode, ExprNode userFuncExpr)
    {
        // Database, table and rep runtime all derive from the effective column, so setup targets
        // whichever column the subclass resolves for this expression.
        DatabaseNode dbNode = getDatabaseNode(exprNode, userFuncExpr);
        StructNode sn = getStructNode(dbNode, exprNode, userFuncExpr);
        // Passing in sn avoids having to find it again
        DatabaseRepRuntime dbRepRuntime = getDatabaseRepRuntime(sn, exprNode, userFuncExpr);
        dbRepRuntime.setup(es, mapRuntime, sn, this, exprNode, userFuncExpr);
    }

    /**
     * @param runtime
     * @param column
     * @return
     */
    public static DatabaseNode getDatabaseNode(AppRuntime runtime, String column)
    {
        if (column == null)
        {
            return null;
        }

        // Only the first dot-separated part is used, as an Eclipse Path for findMainNodeFullPath;
        // the cast requires the node found there to be a DatabaseNode.
        StringTokenizer st = new StringTokenizer(column, ".");
        String dbPath = st.nextToken();
        return (DatabaseNode) runtime.findMainNodeFullPath(new Path(dbPath));
    }

    public DatabaseNode getDatabaseNode(ExprNode exprNode, ExprNode userFuncExpr)
    {
        return getDatabaseNode(getRuntime(), getEffectiveColumn(exprNode, userFuncExpr));
    }

    public DatabaseRepRuntime getDatabaseRepRuntime(StructNode sn, ExprNode exprNode,
        ExprNode userFuncExpr)
    {

        // Only sn is consulted; its REP_DATABASE representation supplies the runtime.
        DeletedDatabaseRepNode dbRepNode = (DeletedDatabaseRepNode) sn.getRepByType(NodeTypeNumbers.REP_DATABASE);

        return (DatabaseRepRuntime) dbRepNode.getRepRuntime();
    }

    public DatabaseRepRuntime getDatabaseRepRuntime(ExprNode exprNode, ExprNode userFuncExpr)
    {
        // Performs the same database and struct resolution as setupDatabaseEntity, but returns the
        // runtime without calling setup.
        DatabaseNode dbNode = getDatabaseNode(exprNode, userFuncExpr);
        StructNode sn = getStructNode(dbNode, exprNode, userFuncExpr);

        return getDatabaseRepRuntime(sn, exprNode, userFuncExpr);
    }

    public StructNode getStructNode(DatabaseNode dbNode, ExprNode exprNode, ExprNode userFuncExpr)
    {

        // The table name is the middle of the effective column, e.g. CUSTOMER or dbo.CUSTOMER,
        // passed to findSingleTableStruct.
        return dbNode.findSingleTableStruct(getTable(exprNode, userFuncExpr));
    }

    /**
     * @param column
     * @return
     */
    public static String getTable(String column)
    {
        if (column == null)
        {
            return null;
        }

        StringTokenizer st = new StringTokenizer(column, ".");
        // Get rid of the DB name
        st.nextToken();
        // Might be namespace.tablename
        String tablePart = st.nextToken();
        String secondPart = st.nextToken();
        // Same four-part rule as getElemNodeForColumn, so the two parsers must stay in step.
        if (st.hasMoreElements())
        {
            // To be careful (for namespaces)
            return tablePart + '.' + secondPart;
        }
        return tablePart;
    }

    public String getTable(ExprNode exprNode, ExprNode userFuncExpr)
    {
        return getTable(getEffectiveColumn(exprNode, userFuncExpr));
    }

    public static String getTableDotColumn(String column)
    {
        if (column == null)
        {
            return null;
        }

        // Drops the database path up to the first dot: /proj/orders.CUSTOMER.NAME gives
        // CUSTOMER.NAME. With no dot, indexOf gives -1 and the whole string is returned.
        int index = column.indexOf('.');
        return column.substring(index + 1);
    }

    /**
     * Returns table.column (no DB name included)
     * 
     * @param exprNode
     * @param userFuncExpr
     * 
     */
    public String getTableDotColumn(ExprNode exprNode, ExprNode userFuncExpr)
    {
        return getTableDotColumn(getEffectiveColumn(exprNode, userFuncExpr));
    }

    /**
     * @param column
     * @return
     */
    public static String getJustColumn(String column)
    {
        // Keeps only the text after the last dot, so /proj/orders.dbo.CUSTOMER.NAME gives NAME.
        int index = column.lastIndexOf('.');
        return column.substring(index + 1);

    }

    /**
     * @param exprNode
     * @param userFuncExpr
     * @return
     */
    public String getEntityDotColumn(ExprNode exprNode, ExprNode userFuncExpr)
    {
        String column = getEffectiveColumn(exprNode, userFuncExpr);
        // The substring starts at the last dot itself, so the separator is kept: table CUSTOMER
        // with column NAME gives the entity name for CUSTOMER followed by .NAME.
        int index = column.lastIndexOf('.');
        return DatabaseNameFixer.entityNameFromTableName(getTable(exprNode, userFuncExpr))
            + column.substring(index);
    }

    /**
     * @see com.valtano.transform.func.FuncNode#needsAttention()
     */
    @Override
    public int needsAttention()
    {
        // Only the configured column is checked, not the effective one; DatabaseLookupNode
        // overrides this to return 0.
        if (getColumn() == null)
        {
            return 3008;
        }
        return 0;
    }

    @Override
    protected PropertyDescriptor[] setupPropDescriptors()
    {
        // A column descriptor labelled DatabaseLookupNode_Column is combined with the superclass
        // descriptors.
        PropertyDescriptor[] pd = new PropertyDescriptor[] { PropertySupport.createPropertyDescriptor(this.getClass(),
            COLUMN, new Object[] { "displayName", Messages.DatabaseLookupNode_Column }), };
        return PropertySupport.combinePds(pd, super.setupPropDescriptors());
    }

}
