/*
 * Supplies a database importer with the database connections known to the studio. It loads and
 * caches the connection list and a matching list of names, and can match an input source to a
 * connection by name. When the names are first built, the first connection becomes the current
 * database node, which wizardSetupDone then passes to the wizard.
 */
package com.valtano.transform.rep.db;

import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.StudioDatabaseConnectionProviderManager;
import com.valtano.transform.db.DatabaseNode;
import com.valtano.transform.db.DatabaseTypeNode;
import com.valtano.transform.rep.Messages;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;

public class StudioDatabaseImporter extends DatabaseImporter
{
    private static final Logger _log = LoggerFactory.getLogger(StudioDatabaseImporter.class);

    /** List for Studio connection */
    private List<DatabaseNode> _studioDatabases = new ArrayList<>();

    /** List for name of Studio connection */
    private List<String> _studioDatabasesName = new ArrayList<>();

    @Override
    public void wizardSetupDone()
    {
        _wizard.setPropsNode(_databaseNode);
    }

    public List<DatabaseNode> getStudioDatabases()
    {
        return _studioDatabases;
    }

    public void setStudioDatabases(List<DatabaseNode> studioDatabases)
    {
        _studioDatabases = studioDatabases;
    }

    @Override
    public DatabaseNode getDatabaseNode()
    {
        return _databaseNode;
    }

    public void setDatabaseNode(DatabaseNode dbNode)
    {
        // A node without a base type is given the runtime's DATABASE type and set up by that type
        // before it is stored; dbNode must not be null.
        if (dbNode.getBaseTypeNode() == null)
        {
            DatabaseTypeNode nodeType =
                (DatabaseTypeNode) _editorApi.getRuntime().getType(NodeTypeNumbers.DATABASE);
            dbNode.setBaseTypeNode(nodeType);

            nodeType.setupDatabaseNode(dbNode);
        }

        _databaseNode = dbNode;
    }

    public DatabaseNode detectSelectedDatabase(InputSource inputSource)
    {
        DatabaseNode databaseNode = _databaseNode;
        String name = inputSource.getSystemId();
        if (name != null)
        {
            // Only the text after the last slash is kept, so a system id of "file:/data/Sales"
            // gives "Sales", and that matches a connection named "sales" because the comparison
            // ignores case.
            name = name.substring(name.lastIndexOf("/") + 1);
            final String databaseName = name;
            // Returns null when no connection matches; the current node is returned only when the
            // source has no system id.
            databaseNode = _studioDatabases.stream()
                .filter(database -> database.getName().equalsIgnoreCase(databaseName)).findAny()
                .orElse(null);
        }

        return databaseNode;
    }

    public List<DatabaseNode> getStudioDatabaseConnectionList()
    {
        try
        {
            _studioDatabases = StudioDatabaseConnectionProviderManager.getAllConnections();
        }
        catch (Exception e)
        {
            // On failure the error is logged and the previously cached list is returned unchanged.
            _log.error(Messages.StudioDatabaseImporter_NoDatabaseConnection, e.getMessage());
        }

        return _studioDatabases;
    }

    public List<String> getStudioDatabaseConnectionListName()
    {
        // Once the name list is filled, later calls return it as is. An empty connection list
        // leaves it empty, so the next call tries to load the connections again.
        if (_studioDatabasesName.isEmpty())
        {
            if (_studioDatabases.isEmpty())
            {
                getStudioDatabaseConnectionList();
            }

            if (_studioDatabases.size() > 0)
            {
                // Building the names also makes the first connection the current database node.
                DatabaseNode selectedNode = _studioDatabases.get(0);
                setDatabaseNode(selectedNode);
                _studioDatabasesName = _studioDatabases.stream().map(x -> x.getName())
                    .collect(Collectors.toList());
            }
        }

        return _studioDatabasesName;
    }
}
