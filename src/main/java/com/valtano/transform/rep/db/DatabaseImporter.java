/*
 * Drives the wizard that imports a database definition into a project. init creates a database
 * node of the default type, and the wizard later receives it as its property node. approveNextPage
 * checks at node selection that a name is set and the connection validates. fetchTableList and
 * doImportSubclass place the node in the project's database folder and then read metadata, in the
 * latter either all of it or only the tables, and save the node. Exceptions in those two steps
 * become status items instead of being thrown, and cancelling deletes the node.
 */
package com.valtano.transform.rep.db;

import com.valtano.base.BaseTypeNode;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.db.DatabaseNode;
import com.valtano.transform.db.DatabaseTypeNode;
import com.valtano.transform.db.PhysicalNamingStrategyImpl;
import com.valtano.transform.importing.Importer;
import com.valtano.transform.rep.Messages;
import com.valtano.transform.runtime.ExecutionStatusImpl;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatabaseImporter
    extends Importer
{
    // How we log messages in this class
    private static final Logger _log = LoggerFactory.getLogger(DatabaseImporter.class);


    protected DatabaseNode _databaseNode;

    /**
     * Chooses in doImportSubclass between importing all metadata into the container and importing
     * only the tables.
     */
    protected boolean _importAll;

    /**
     * Reset to true on each approveNextPage call, so any step other than node selection is
     * approved.
     */
    private boolean _validationWorked;

    @Override
    public void init()
    {
        DatabaseTypeNode nodeType =
            (DatabaseTypeNode)_editorApi.getRuntime().getType(NodeTypeNumbers.DATABASE);
        // The node is created only here, so the other methods depend on init having run; only
        // cancelled checks it for null.
        _databaseNode = (DatabaseNode)nodeType.createNode();

        _databaseNode.setDatabaseType(nodeType.getDefaultDatabaseType());
        _databaseNode.setPhysicalNamingStrategy(new PhysicalNamingStrategyImpl());

        nodeType.setupDatabaseNode(_databaseNode);

        super.init();
    }

    @Override
    public void wizardSetupDone()
    {
        _wizard.setPropsNode(_databaseNode);
    }

    @Override
    public boolean approveNextPage()
    {
        _validationWorked = true;
        if (_state == STATE_NODE_SELECT)
        {
            // Must specify a database name
            if (_databaseNode.getName() == null)
            {
                _editorApi.getRuntime().showError(
                    Messages.DatabaseImporter_SpecifyDbName);
                return false;
            }
            _validationWorked = _databaseNode.validateConnection();
        }
        return _validationWorked;
    }

    @Override
    public void undo()
    {
        // Stepping back from the source step drops the metadata already imported, so the next pass
        // starts with none.
        if (_state == STATE_SOURCE)
            _databaseNode.resetImportedMetadata();
        super.undo();
    }

    @Override
    public void cancelled()
    {
        if (_databaseNode != null)
            _databaseNode.uiDelete();
        super.cancelled();
    }

    @Override
    public void allCommitted()
    {
        super.allCommitted();
    }

    @Override
    public String getSuggestedNodeName()
    {
        return _databaseNode.getName();
    }

    public DatabaseNode getDatabaseNode()
    {
        return _databaseNode;
    }

    public void setImportAll(boolean importAll)
    {
        _importAll = importAll;
    }

    /**
     * If the database node is not yet in a project, sets its resource to a file in the
     * database folder of the project, creating the folder if needed.
     */
    protected void maybeNameMe(IProject project)
        throws Exception
    {
        if (_databaseNode.getProjectNode() == null)
        {
            IFolder dbfolder = _editorApi.getDatabaseRoot(project);
            // Creates the folder with the force and local flags when it is not accessible, before
            // a file handle is taken in it.
            if (!dbfolder.isAccessible())
                dbfolder.create(true, true, null);
            IFile dbfile =
                dbfolder.getFile(BaseTypeNode.addExtension(_databaseNode.getName()));
            _databaseNode.getReposDelegate().setResource(dbfile);
        }
    }

    public void fetchTableList(IProject project)
    {
        try
        {
            maybeNameMe(project);
            // Passes a null monitor, so no progress is reported; a failure becomes status item
            // 4/1003 instead of propagating.
            _databaseNode.importMetaData(null, (ExecutionStatusImpl)_executionStatus);
        } catch (Exception ex)
        {
            // Report the exception in a status item
            ((ExecutionStatusImpl)_executionStatus).addItem(4,
                1003,
                ex);
        }
    }

    @Override
    public void doImportSubclass(IProgressMonitor pm)
        throws Exception
    {
        try
        {
            maybeNameMe(_containerResource.getProject());
            _databaseNode.setupStructDir(_containerResource, _createdNodeDirAction);
            _databaseNode.setupDatabaseDir(_containerResource, _createdNodeDirAction);

            if (_importAll)
                _databaseNode.importAllMetaData(pm,
                    _containerResource,
                    _createdNodeDirAction,
                    (ExecutionStatusImpl)_executionStatus);
            else
                _databaseNode.importTables();
            // Marked modified and then saved, so the imported metadata is written to the resource
            // that maybeNameMe set.
            _databaseNode.modified(0);
            _databaseNode.doSave(0);
        } catch (Exception ex)
        {
            // Report the exception in a status item
            ((ExecutionStatusImpl)_executionStatus).addItem(4,
                1003,
                ex);
        }
    }

}
