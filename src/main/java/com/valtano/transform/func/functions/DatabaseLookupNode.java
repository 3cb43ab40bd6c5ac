package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.PropertySupport;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.FuncArgNode;

import java.beans.PropertyDescriptor;

import org.eclipse.osgi.util.NLS;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatabaseLookupNode extends DatabaseColumnBaseNode
{
    private static final Logger _log = LoggerFactory.getLogger(DatabaseLookupNode.class);

    public static final String  LOOKUPCACHE = "lookupCache";

    /**
     * Defaults to 0 unless setLookupCache is called.
     */
    private int                 _lookupCache;

    public static final String  OUTPUT_COLUMN = "Output Column";

    public static final String  HELP_CONTEXT = "func_databaselookup";

    /**
     * Does lookup of the database.
     */
    public DatabaseLookupNode(BaseTypeNode nodeInfo)
    {
        super(nodeInfo);
        setName("DatabaseLookup");
        setHelpId(HELP_CONTEXT);
        setReturnType(2);
        // The condition of the lookup (the where clause)
        FuncArgNode.createArg(this, "Condition", 1, false, true);

        // DatabaseLookupAndUpdateNode adds the output arg after its own Update arg
        if (!(this instanceof DatabaseLookupAndUpdateNode))
        {
            createOutputArg();
        }
    }

    protected void createOutputArg()
    {
        // In this class the output column arg is index 1, created right after Condition at index
        // 0.
        FuncArgNode.createArg(this, OUTPUT_COLUMN, 2, false, true);
    }

    public int getOutputColumnArg()
    {
        return 1;
    }

    public void setLookupCache(int lookupCache)
    {
        _lookupCache = lookupCache;
    }

    public int getLookupCache()
    {
        return _lookupCache;
    }

    /**
     * This returns the column that should be used at runtime. If a column node is
     * wired to the output column arg, its column is used, otherwise _column.
     */
    @Override
    public String getEffectiveColumn(ExprNode exprNode, ExprNode userFuncNode)
    {
        DatabaseColumnNode dbCol = findOutputColumn(exprNode, userFuncNode);
        if (dbCol == null)
        {
            return getColumn();
        }
        return dbCol.getColumn();
    }

    /**
     * Finds the column node wired to the output column arg, if any.
     * 
     * @param exprNode
     * @return
     */
    public DatabaseColumnNode findOutputColumn(ExprNode exprNode, ExprNode userFuncExpr)
    {
        // A null value or one with no children means nothing is wired, so the configured column is
        // used. Only the first child is searched.
        ExprNode childOutput = (ExprNode) exprNode.getArgValue(getOutputColumnArg(),
            userFuncExpr);
        if (childOutput == null || childOutput.getChildCount() == 0)
        {
            return null;
        }
        childOutput = (ExprNode) childOutput.getChildAt(0);
        return lookForColumnNode(childOutput, userFuncExpr);
    }

    /**
     * Searches the expression tree for a DatabaseColumnNode.
     * 
     * @param exprNode
     * @return
     */
    protected DatabaseColumnNode lookForColumnNode(ExprNode exprNode, ExprNode userFuncExpr)
    {
        // Depth-first and pre-order: a node is checked before its children, and the first
        // DatabaseColumnNode found wins.
        if (exprNode.getFunc() instanceof DatabaseColumnNode)
        {
            // Found the node we want
            return (DatabaseColumnNode) exprNode.getFunc();
        }
        // The exprnode was not one of these, continue looking in the parts
        int len = exprNode.getChildCount();
        for (int i = 0; i < len; i++)
        {
            ExprNode childExpr = (ExprNode) exprNode.getChildAt(i);
            DatabaseColumnNode funcNode = lookForColumnNode(childExpr, userFuncExpr);
            // Ok, we found one
            if (funcNode != null)
            {
                return funcNode;
            }
        }
        return null;
    }

    /**
     * Overrides the base check so a null _column is not flagged, because the column can come from
     * the output arg.
     */
    @Override
    public int needsAttention()
    {
        // There is no COLUMN like there is in the other types
        return 0;
    }

    /**
     * This makes the display show a little more information.
     * 
     * @see com.valtano.transform.func.FuncNode#exprTreeDisplayString(com.valtano.transform.expr.ExprNode)
     */
    @Override
    public String exprTreeDisplayString(ExprNode exprNode)
    {
        // Checks the expression's own needsAttention, since this node's always returns 0.
        if (exprNode.needsAttention() > 0)
        {
            return NLS.bind(Messages.DatabaseLookupNode_SpecifyColumn, getName());
        }

        // Shows the configured column, not the one wired to the output arg.
        if (getColumn() != null)
        {
            return NLS.bind(Messages.DatabaseLookupNode_Returning, getName(), getColumn());
        }
        return getName();

    }

    @Override
    protected PropertyDescriptor[] setupPropDescriptors()
    {
        // Adds "lookupCache"; the inherited "column" property comes after it.
        PropertyDescriptor[] pd = new PropertyDescriptor[] { PropertySupport.createPropertyDescriptor(this.getClass(),
            LOOKUPCACHE, new Object[] { "displayName", Messages.DatabaseLookupNode_LookupCache }), };
        return PropertySupport.combinePds(pd, super.setupPropDescriptors());
    }

}
