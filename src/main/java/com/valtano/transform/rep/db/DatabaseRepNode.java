package com.valtano.transform.rep.db;

import com.valtano.base.BaseMainNode;
import com.valtano.base.BaseTypeNode;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.db.DatabaseNode;
import com.valtano.transform.runtime.rep.RepRuntime;
import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.RepNode;
import com.valtano.transform.struct.StructNode;

import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IFile;

/**
 * Represents rep:database.
 */

public class DatabaseRepNode extends RepNode
{
	public static final String REP_NAMESPACE_DATABASE = "urn:valtano:rep:db";   //$NON-NLS-1$

	public static final String DATABASE = "database"; //$NON-NLS-1$

	public static final String TABLE = "table"; //$NON-NLS-1$

	public static final String PRIMARYKEY = "primaryKey"; //$NON-NLS-1$
	public static final String GENERATIONSTRATEGY = "generationStrategy"; //$NON-NLS-1$
	public static final String GENERATIONSEQUENCE = "generationSequence"; //$NON-NLS-1$
	public static final String GENERATIONCOLUMN = "generationColumn"; //$NON-NLS-1$

	public static final String GEN_NONE = ""; //$NON-NLS-1$
	public static final String GEN_IDENTITY = "identity"; //$NON-NLS-1$
	public static final String GEN_INCREMENT = "increment"; //$NON-NLS-1$
	public static final String GEN_SEQUENCE = "sequence"; //$NON-NLS-1$
	public static final String GEN_NATIVE = "native"; //$NON-NLS-1$

	// Pairs of display name and strategy value
	public static final String[] VALID_GENERATION_STRATEGIES = {
		"None", //$NON-NLS-1$
		GEN_NONE,
		"Native", //$NON-NLS-1$
		GEN_NATIVE,
		"Identity", //$NON-NLS-1$
		GEN_IDENTITY,
		"Increment", //$NON-NLS-1$
		GEN_INCREMENT,
		"Sequence", //$NON-NLS-1$
		GEN_SEQUENCE
	};

	/**
	 * Maps a strategy value to its display name, e.g. "native" returns "Native". An unknown value
	 * returns descriptive text instead of throwing. A null strategy throws NullPointerException
	 * because equals is called on it.
	 */
	public static String genStrategyToString(String strategy)
	{
		// Starts at 1 and steps by 2 so only the value slots of each pair are compared. The
		// display name sits one slot before the value.
		for (int i = 1; i < VALID_GENERATION_STRATEGIES.length; i += 2)
		{
			if (strategy.equals(VALID_GENERATION_STRATEGIES[i]))
			{
				return VALID_GENERATION_STRATEGIES[i - 1];
			}
		}

		return "Unknown gen strategy: " + strategy; //$NON-NLS-1$
	}

	protected DatabaseRepRuntimeImpl _dbRuntime;


	public DatabaseRepNode(BaseTypeNode baseType)
	{
		super(baseType);

		// Both fields refer to the same runtime object, so _dbRuntime gives typed access without
		// casting _runtime.
		_runtime = _dbRuntime = new DatabaseRepRuntimeImpl(
			baseType.findType(NodeTypeNumbers.REP_RUNTIME_DATABASE));
		_runtime.setName(getName());
	}

	/**
	 * Get the primary database from the given struct if that struct is a single
	 * table struct.
	 */
	public static DatabaseNode getDatabaseFromSingleTableStruct(
		StructNode singleTableStruct)
	{
		// Throws ClassCastException if the rep found is of another type. If no rep is found, the
		// next line throws NullPointerException.
		DatabaseRepNode dbRepNode = (DatabaseRepNode)singleTableStruct
			.getRepByType(NodeTypeNumbers.REP_DATABASE);
		return dbRepNode.getDatabase();
	}

	@Override
	public void getReferencedNodes(Set<BaseMainNode> nodeSet)
	{
		super.getReferencedNodes(nodeSet);

		// The database may be unset. Only a non-null database is added to the set.
		if (getDatabase() != null)
		{
			nodeSet.add(getDatabase());
		}
	}

	/**
	 * Called when a node referenced by this node has moved. Duties: change the
	 * reference pointers to the original file.
	 */
	@Override
	public boolean referencedNodeMoved(IFile oldFile, IFile newFile)
	{
		super.referencedNodeMoved(oldFile, newFile);

		if (getDatabase() != null)
		{
			// The reference is re-resolved through the new file only when the database lives in
			// the file that moved.
			if (getDatabase().getResource().equals(oldFile))
			{
				setDatabase((DatabaseNode)getRuntime().findMainNode(newFile));
			}
		}

		// Always returns false, whether or not the database reference was replaced.
		return false;
	}

	/**
	 * False when there is no root element, when the root inherits, or when the root's first child
	 * is the struct's row element. True otherwise.
	 */
	public boolean isSingleTableRep()
	{
		ElemNode rootElem = getStructNode().getRootElem();
		if (rootElem == null)
			return false;

		if (rootElem.hasInheritsFrom())
			return false;

		// Assumes the root's first child, when present, is an ElemNode.
		ElemNode maybeRowElem = (ElemNode)rootElem.getChildAt(0);
		if ((maybeRowElem != null)
			&& (maybeRowElem == getStructNode().getRowElem()))
			return false;

		return true;
	}

	@Override
	public RepRuntime getRepRuntime()
	{
		// This is a one time optimization to avoid having to walk the
		// children each time we call into the class.
		DatabaseRepRuntimeImpl dbRepRuntime = (DatabaseRepRuntimeImpl)_runtime;
		// The flag is recomputed from the current struct on every call, then stored in the
		// runtime.
		dbRepRuntime.setSingleTableRep(isSingleTableRep());
		return _runtime;
	}

	////////////////////////////////////////////////////////////////////////
	// database
	////////////////////////////////////////////////////////////////////////

	/**
	 * Tells which the database is contained in.
	 * 
	 * @osdt.usage
	 */
	public DatabaseNode getDatabase()
	{
		return _dbRuntime.getDatabase();
	}

	public void setDatabase(DatabaseNode database)
	{
		_dbRuntime.setDatabase(database);
	}

	////////////////////////////////////////////////////////////////////////
	// primaryKey
	////////////////////////////////////////////////////////////////////////

	/**
	 * Identifies the primary key columns.
	 * 
	 * @osdt.usage
	 */
	public List getPrimaryKey()
	{
		return _dbRuntime.getPrimaryKey();
	}

	public void setPrimaryKey(List primaryKey)
	{
		_dbRuntime.setPrimaryKey(primaryKey);
	}

	////////////////////////////////////////////////////////////////////////
	// generationStrategy
	////////////////////////////////////////////////////////////////////////

	/**
	 * The strategy to generate a new primary key.
	 * 
	 * @osdt.usage
	 */
	public String getGenerationStrategy()
	{
		return _dbRuntime.getGenerationStrategy();
	}

	public boolean isHasGenerationStrategy()
	{
		return _dbRuntime.isHasGenerationStrategy();
	}

	public void setGenerationStrategy(String generationStrategy)
	{
		_dbRuntime.setGenerationStrategy(generationStrategy);
	}

	////////////////////////////////////////////////////////////////////////
	// generationSequence
	////////////////////////////////////////////////////////////////////////

	/**
	 * The name of the native database sequence to use to generate new primary
	 * keys.
	 * 
	 * @osdt.usage
	 */
	public String getGenerationSequence()
	{
		return _dbRuntime.getGenerationSequence();
	}

	public void setGenerationSequence(String generationSequence)
	{
		_dbRuntime.setGenerationSequence(generationSequence);
	}

	////////////////////////////////////////////////////////////////////////
	// generationColumn
	////////////////////////////////////////////////////////////////////////

	/**
	 * Defines the column which is used to maintain the next value for key
	 * generation. This is used when increments or sequences are used and there is
	 * not facility to generate the key in the database.
	 * 
	 * @osdt.usage
	 */
	public String getGenerationColumn()
	{
		return _dbRuntime.getGenerationColumn();
	}

	public void setGenerationColumn(String generationColumn)
	{
		_dbRuntime.setGenerationColumn(generationColumn);
	}

	////////////////////////////////////////////////////////////////////////
	// table
	////////////////////////////////////////////////////////////////////////

	/**
	 * Provides the name of the table for a single table rep.
	 * 
	 * @osdt.usage
	 */
	public String getTable()
	{
		return _dbRuntime.getTable();
	}

	public void setTable(String table)
	{
		_dbRuntime.setTable(table);
	}

}
