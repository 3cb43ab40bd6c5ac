/*
 * Imports SAP IDoc type metadata into structure nodes for one import run. init must run first,
 * because it creates the error reporter and the meta client that the rest of the class uses;
 * setExecutionStatus later swaps in a reporter bound to the new status. doImportSubclass either
 * fetches the one IDoc type named by the connection URL and resource name, or takes a list the
 * meta client fetched beforehand. It passes the result through SapIDocsTranslator and marks every
 * returned node for a deferred GUI update. The inner TranslateMonitor forwards cancellation and
 * per-type progress to the Eclipse progress monitor.
 */
package com.valtano.transform.rep.idocs;

import com.valtano.transform.importing.Importer;
import com.valtano.transform.importing.ResourceImporter;
import com.valtano.transform.rep.Messages;
import com.valtano.transform.rep.StructImportErrorReporter;
import com.valtano.transform.rep.StructWriterErrorReportImpl;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.struct.StructNode;
import com.valtano.util.Util;

import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.osgi.util.NLS;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.sap.model.idoc.ISAPIDocTypeMetadata;

/**
 * A SAP IDoc importer.
 */
public class SapIDocsImporter extends Importer implements ResourceImporter {

    private static final Logger _log = LoggerFactory.getLogger(SapIDocsImporter.class);

    private String _connectionUrl;
    private String _resourceName;

    private StructImportErrorReporter _errorReporter;
    private SapIDocsMetaClient _metaClient;

    public SapIDocsImporter() {
        super();
    }

    @Override
    public void init() {
        super.init();
        // The reporter wraps the execution status known at this point, which may still be unset;
        // the meta client gets the same reporter, so connection, search and fetch errors land in
        // one place.
        _errorReporter = new StructWriterErrorReportImpl(getExecutionStatusInternal());
        _metaClient = new SapIDocsMetaClient(_errorReporter);
    }

    /** Errors go to the status the import runs with, also when it is set after init. */
    @Override
    public void setExecutionStatus(ExecutionStatusInternal results) {
        super.setExecutionStatus(results);
        // Before init there is no meta client, so only the superclass call runs; init then builds
        // the reporter from getExecutionStatusInternal.
        if (results != null && _metaClient != null) {
            _errorReporter = new StructWriterErrorReportImpl(results);
            _metaClient.setErrorReporter(_errorReporter);
        }
    }

    @Override
    public void doImportSubclass(IProgressMonitor pm) throws Exception {
        if (getExecutionStatusInternal() == null) {
            Util.impossible(getImporterName() + " requires an execution status to report results");
        }

        if (_log.isDebugEnabled()) {
            _log.debug(getImporterName() + " started");
        }

        TranslateMonitor monitor = new TranslateMonitor(pm);
        SapIDocsTranslator translator = new SapIDocsTranslator(getEditorApi().getRuntime(), getContainerResource(),
                _createdNodeDirAction, _errorReporter, monitor);
        Map<String, StructNode> structNodes = null;
        // Single IDoc type metadata.
        if (_metaClient.getFetchResults() == null && _connectionUrl != null && _resourceName != null) {
            ISAPIDocTypeMetadata idocMeta = fetchIDocTypeMetadata(_connectionUrl, _resourceName, _errorReporter);
            if (idocMeta != null) {
                // The total must be set before translate, since TranslateMonitor.done divides by
                // it.
                monitor._totalIDocsNum = 1;
                structNodes = translator.translate(idocMeta);
            }
        }
        // Multiple IDoc types metadata fetched beforehand.
        if (_metaClient.getFetchResults() != null) {
            monitor._totalIDocsNum = _metaClient.getFetchResults().size();
            structNodes = translator.translate(_metaClient.getFetchResults());
        }

        // Mark the nodes as modified and schedule their GUI update.
        if (structNodes != null) {
            for (StructNode structNode : structNodes.values()) {
                structNode.modified(0);
                addDeferredGuiUpdate(structNode);
            }
        }

        if (_log.isDebugEnabled()) {
            _log.debug(getImporterName() + " ended");
        }
    }

    public boolean isCanceled() {
        // Internally we don't support import cancelation.
        return false;
    }

    public void started(String idocTypeName) {
    }

    public void done() {
    }

    private class TranslateMonitor implements SapIDocsTranslateMonitor {

        private final IProgressMonitor _pm;
        private int _totalIDocsNum, _doneCount;

        public TranslateMonitor(IProgressMonitor pm) {
            _pm = pm;
        }

        @Override
        public boolean isCanceled() {
            return _pm.isCanceled();
        }

        @Override
        public void started(String idocTypeName) {
            _pm.subTask(NLS.bind(Messages.SapIDocImportProgressMessage, idocTypeName));
        }

        @Override
        public void done(String idocTypeName) {
            // Each step is the difference of two rounded shares, so over all types the steps add
            // up to exactly 100000000; with 3 types they are 33333333, 33333333 and 33333334.
            _doneCount++;
            // Reports the work added by this type, e.g. the 2nd of 4 types gives 100000000 * 2 /
            // 4 - 100000000 * 1 / 4 = 25000000.
            _pm.worked((int) (100000000L * _doneCount / _totalIDocsNum
                    - 100000000L * (_doneCount - 1) / _totalIDocsNum));
        }
    }

    /**
     * Returns null without connecting when applying the URL, or any earlier step, has reported an
     * error. A URL that does not match the expected form is reported by setConnectionProperties
     * and stops here.
     */
    private ISAPIDocTypeMetadata fetchIDocTypeMetadata(String connectionUrl, String resourceName,
            StructImportErrorReporter errorReporter) {
        _metaClient.setConnectionProperties(connectionUrl);
        if (errorReporter.errorReported()) {
            return null;
        }

        try {
            return _metaClient.fetch(resourceName);
        } finally {
            // fetch(String) connects on demand, so the connection is closed in finally whether the
            // fetch returned metadata, returned null or threw.
            _metaClient.disconnect();
        }
    }

    private String getImporterName() {
        return getClass().getSimpleName();
    }

    /**
     * Sets the directory for imported structures.
     */
    @Override
    public void setDirPath(String dirPath) {
        setupStructDirPath(dirPath);
    }

    @Override
    public String getConnectionUrl() {
        return _connectionUrl;
    }

    @Override
    public void setConnectionUrl(String connectionUrl) {
        _connectionUrl = connectionUrl;
    }

    @Override
    public String getResourceName() {
        return _resourceName;
    }

    @Override
    public void setResourceName(String resourceName) {
        _resourceName = resourceName;
    }

    /**
     * Returns the importer's meta client.
     *
     * @return the importer's client
     */
    public SapIDocsMetaClient getMetaClient() {
        return _metaClient;
    }

    /**
     * The three accessors below return the same meta client under different interfaces, so a value
     * set through one is seen through the others.
     */
    public SapIDocsMetaConnectionParms getConnectionParms() {
        return _metaClient;
    }

    public SapIDocsMetaQueryParms getQueryParms() {
        return _metaClient;
    }

    public SapIDocsMetaProvider getMetaProvider() {
        return _metaClient;
    }
}
