/*
 * A database representation node that keeps no settings of its own. The constructor creates a
 * DeletedDatabaseRepRuntimeImpl from the REP_RUNTIME_DATABASE type, and every table, database, key
 * and generation accessor forwards to it. The string constants give the namespace and property
 * names used by this representation.
 */
package com.valtano.transform.struct;

import com.valtano.base.BaseTypeNode;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.db.DatabaseNode;
import com.valtano.transform.runtime.rep.DeletedDatabaseRepRuntimeImpl;

import java.util.List;

/**
 * @see DeletedRepNode
 */
public class DeletedDatabaseRepNode extends DeletedRepNode
{

    /**
     * XML namespace for elements of the database representation.
     */
    public static final String REP_NAMESPACE_DATABASE  = "urn:valtano:rep:db";    
    
    public static final String GEN_NONE             = "";    
    public static final String DATABASE             = "database";
    public static final String TABLE                = "table";
    public static final String PRIMARYKEY           = "primaryKey";
    public static final String GENERATIONSTRATEGY   = "generationStrategy";
    public static final String GENERATIONSEQUENCE   = "generationSequence";
    public static final String GENERATIONCOLUMN     = "generationColumn";

    /**
     * The same object as the inherited _runtime, held with its concrete type so that
     * database-specific calls need no cast.
     */
    private final DeletedDatabaseRepRuntimeImpl _dbRuntime;
    
    public DeletedDatabaseRepNode(BaseTypeNode type)
    {
        super(type);
        // One expression sets both fields. The name is copied after that, so the runtime carries
        // this node's name.
        _runtime = _dbRuntime = new DeletedDatabaseRepRuntimeImpl(type.findType(NodeTypeNumbers.REP_RUNTIME_DATABASE));
        _runtime.setName(getName());
    }
    
    public void setTable(String table)
    {
        _dbRuntime.setTable(table);
    }

    public String getTable()
    {
        return _dbRuntime.getTable();
    }

    public void setDatabase(DatabaseNode database)
    {
        _dbRuntime.setDatabase(database);
    }

    public DatabaseNode getDatabase()
    {
        return _dbRuntime.getDatabase();
    }

    public void setGenerationStrategy(String generationStrategy)
    {
        _dbRuntime.setGenerationStrategy(generationStrategy);
    }

    public boolean isHasGenerationStrategy()
    {
        return _dbRuntime.isHasGenerationStrategy();
    }
    
    public void setPrimaryKey(List pkList)
    {
        _dbRuntime.setPrimaryKey(pkList);
    }

    public List getPrimaryKey()
    {
        return _dbRuntime.getPrimaryKey();
    }    
    
    /**
     * Only a setter exists for the sequence here; reading it back goes through the runtime.
     */
    public void setGenerationSequence(String genSequence) 
    {
        _dbRuntime.setGenerationSequence(genSequence);
    }


}
