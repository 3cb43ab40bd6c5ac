package com.valtano.transform.codegen.sql;

import com.valtano.base.BaseTypeNode;
import com.valtano.transform.codegen.CodeGenBaseNode;
import com.valtano.transform.codegen.CodeGenContext;
import com.valtano.transform.codegen.GenerateCallContext;
import com.valtano.transform.db.DatabaseNode;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The context for code generation.
 */
public class SqlCodeGenContext extends CodeGenContext {

    private final static Logger _log = LoggerFactory
            .getLogger(SqlCodeGenContext.class);

    /**
     * The database the lookup runs against. Its Hibernate dialect decides how names are quoted and
     * whether aliases use "as".
     */
    public DatabaseNode _database;

    /**
     * The enclosing context (if XQuery).
     */
    public CodeGenContext _enclosingContext;

    /**
     * When creating the SQL/XQuery clause, we only want the column name (not
     * the entire EXTRACTHVALUE, or XQuery).
     */
    public boolean _onlyColumnName;

    /**
     * True if we don't want to generate a cast on the returned value.  This prevents
     * double casting, and also the functions that return a sequence 
     */
    public boolean _omitCast;

    /**
     * A list of the external parameters (MapElemRef()s and Func()s) to be
     * passed with the XQuery expression.
     */
    private final List<String> _xqueryExprParms = new ArrayList<String>();

    /**
     * Holds the java.sql type for the entry at the same index in _xqueryExprParms. Both lists are
     * filled together and cleared together, so their sizes always match.
     */
    private final List<Integer> _xqueryExprParmTypes = new ArrayList<Integer>();

    public SqlCodeGenContext(BaseTypeNode type) {
        super(type);
    }

    @Override
    public void init(CodeGenBaseNode baseNode) {
    }

    /**
     * The separator is only called between adjacent children, so n children produce n-1 separators
     * and no trailing comma.
     */
    @Override
    public GenerateCallContext generateSubclassSeparator(
            CodeGenBaseNode prevChild, CodeGenBaseNode nextChild,
            GenerateCallContext gcc) {

        // We generate all of the parameters one right after the other
        getCurrentSb().append(", ");
        return gcc;
    }

    @Override
    public GenerateCallContext createGenCallContext() {
        return new SqlGenerateCallContext();
    }

    public List<String> getXqueryExprParms() {
        return _xqueryExprParms;
    }

    public List<Integer> getXqueryExprParmTypes() {
        return _xqueryExprParmTypes;
    }

}
