/*
 * Runs another configured map on each new file found in the polled input directory and writes that
 * map's output to a file with the same name in the output directory. Validation resolves the sub
 * map's runtime into _executeMapRuntime, and processDpStruct later runs it once per file,
 * synchronously or asynchronously as the polling context is. When each sub-map run ends,
 * mapExecutionTerminated is called on this object as its listener. It then moves the input file to
 * the success or error directory, and on failure writes the status text to the results directory
 * or logs it.
 */
package com.valtano.transform.external;

import com.valtano.transform.map.MapNode;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.MapExecutionListener;
import com.valtano.transform.runtime.MapRuntimeInternal;
import com.valtano.transform.runtime.RuntimeEngineInternal;
import com.valtano.transform.runtime.StatusItemImpl;
import com.valtano.util.FileUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.eclipse.osgi.util.NLS;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.transform.runtime.api.ExecutionStatus;
import org.talend.transform.runtime.api.MapExecutionContext;

/**
 * OSDT map that runs a (sub) map on each of the input files in a directory. The
 * results are put into an output file in the output directory with the same
 * name.
 */
public class DirectoryExecMapRuntimeImpl extends DirectoryPollingMapRuntimeImpl
        implements MapExecutionListener
{
    private static final Logger _log = LoggerFactory.getLogger(DirectoryExecMapRuntimeImpl.class);

    /**
     * The map that is going to be executed on a directory
     */
    protected MapRuntimeInternal _executeMapRuntime;

    /**
     * Same object as the inherited _dpMap, cast once in the constructor so the directory-execution
     * settings can be read without further casts.
     */
    protected DirectoryExecMapNodeImpl _deMap;

    public DirectoryExecMapRuntimeImpl(final RuntimeEngineInternal runtime, final MapNode map)
    {
        super(runtime, map);
        // The node passed in must be a DirectoryExecMapNodeImpl, or this cast throws
        // ClassCastException.
        _deMap = (DirectoryExecMapNodeImpl) _dpMap;
    }

    @Override
    protected void validateSubclass(final MapExecutionContextInternal ec)
    {
        super.validateSubclass(ec);
        // Every later check needs the sub map, so validation stops here when none is configured.
        if (_deMap.getExecuteMap() == null) {
            ec.getExecutionStatusInternal().addItem(64, 2010, null);
            return;
        }
        // A missing output directory is recorded, but validation goes on so the remaining problems
        // are reported in the same pass.
        if (_deMap.getOutputDir() == null) {
            ec.getExecutionStatusInternal().addItem(64, 2013, null);
        }
        // The three optional directories are checked only when they are set, and each one reports
        // its own code through checkDir.
        if (_deMap.getSuccessMovedInputDir() != null) {
            checkDir(ec, _deMap.getSuccessMovedInputDir(), 2015);
        }
        if (_deMap.getErrorMovedInputDir() != null) {
            checkDir(ec, _deMap.getErrorMovedInputDir(), 2016);
        }
        if (_deMap.getResultsDir() != null) {
            checkDir(ec, _deMap.getResultsDir(), 2014);
        }
        // The sub map's runtime is looked up by its full identifying path, and a null result is
        // reported just below.
        _executeMapRuntime = (MapRuntimeInternal) ec.getRuntime().getMapRuntime(
                _deMap.getExecuteMap().getFullIdentifyingPath());
        if (_executeMapRuntime == null) {
            final StatusItemImpl se = (StatusItemImpl) ec.getExecutionStatusInternal().addItem(64, 2011, null);
            se.setText(NLS.bind(Messages.DirectoryExecMapRuntimeImpl_Map, _deMap.getExecuteMap().getIdentifyingPath()));
            return;
        }
        // Make sure we're not asked to execute this map - which would cause an
        // infinite loop.
        if (_executeMapRuntime.getMapNode() == _deMap) {
            final StatusItemImpl se = (StatusItemImpl) ec.getExecutionStatusInternal().addItem(64, 2012, null);
            se.setText(NLS.bind(Messages.DirectoryExecMapRuntimeImpl_Map, _deMap.getExecuteMap().getIdentifyingPath()));
            return;
        }
        // The sub map is given this map's properties before it is validated.
        _executeMapRuntime.propagateProperties(this);
        _executeMapRuntime.validate();
    }

    /**
     * Records an item with the caller's code when the path is missing or names a plain file rather
     * than a directory.
     */
    protected void checkDir(final MapExecutionContextInternal ec, final String dir, final int errorCode)
    {
        final File f = new File(dir);
        // This reports a path that is not an existing directory.
        if (!f.isDirectory()) {
            ec.getExecutionStatusInternal().addItem(64, errorCode, null);
        }
    }

    @Override
    protected void processDpStruct(final MapExecutionContextInternal ec, final DirectoryPollingStruct dpStruct)
    {
        try {
            final File inFile = new File(dpStruct._fileName);
            ec.setInputFile(inFile);
            final InputStream is = new BufferedInputStream(new FileInputStream(inFile));
            // The output file keeps the input's name, so for input /in/a.xml and output directory
            // /out the result goes to /out/a.xml. FileOutputStream replaces any file already
            // there.
            final File outFile = new File(_deMap.getOutputDir() + File.separatorChar + inFile.getName());
            final OutputStream os;
            try {
                os = new BufferedOutputStream(new FileOutputStream(outFile));
            }
            catch (final FileNotFoundException ex) {
                // If the output file cannot be opened, the already-open input stream is closed
                // before the exception is rethrown to the outer catch, which logs it.
                try {
                    is.close();
                }
                catch (final IOException closeEx) {
                    // ignored, the open failure is logged below
                }
                throw ex;
            }
            // Setting the system ids gives the sub map the file locations alongside the streams.
            final StreamResult result = new StreamResult();
            result.setOutputStream(os);
            result.setSystemId(outFile);
            final StreamSource source = new StreamSource();
            source.setInputStream(is);
            source.setSystemId(inFile);
            // The sub map runs in a context obtained from the runtime, not in the polling context.
            // It carries this object as its listener and holds the input file, which
            // mapExecutionTerminated and doRename read back later.
            final MapExecutionContextInternal execMapEc = (MapExecutionContextInternal) getRuntime()
                    .getMapExecutionContext();
            execMapEc.setAsync(ec.isAsync());
            execMapEc.setResult(result);
            execMapEc.setSource(source);
            execMapEc.setExecutionListener(this);
            execMapEc.setInputFile(inFile);
            // An asynchronous run may return before the sub map finishes. For that reason, moving
            // the file and writing the results happen in the listener callback and not here.
            if (ec.isAsync()) {
                _executeMapRuntime.runAsync(execMapEc);
            }
            else {
                _executeMapRuntime.run(execMapEc);
            }
        }
        catch (final FileNotFoundException ex) {
            // We can't do much at this point, it should have been detected
            // before now.
            _log.error(NLS.bind(Messages.DirectoryExecMapRuntimeImpl_ExceptionWhenProcessingFile, dpStruct._fileName), ex);
        }
    }

    /**
     * Called with the sub map's context, not the polling one. The input file stored on that
     * context decides which file is moved and how the results file is named.
     */
    @Override
    public void mapExecutionTerminated(final MapExecutionContext ec)
    {
        final MapExecutionContextInternal ecint = (MapExecutionContextInternal) ec;
        final ExecutionStatus results = ec.getExecutionStatus();
        if (_log.isDebugEnabled()) {
            _log.debug(ecint.getInputFile() + " execution results: \n" + results);
        }
        if (results.isOK()) {
            if (_deMap.getSuccessMovedInputDir() != null) {
                doRename((MapExecutionContextInternal) ec, _deMap.getSuccessMovedInputDir());
            }
        }
        else {
            if (_deMap.getErrorMovedInputDir() != null) {
                doRename((MapExecutionContextInternal) ec, _deMap.getErrorMovedInputDir());
            }
            if (_deMap.getResultsDir() != null) {
                // For a failed input named a.xml and a results directory /res, the status text is
                // written to /res/a.xml.
                final File resultsFile = new File(_deMap.getResultsDir() + File.separator
                        + ecint.getInputFile().getName());
                final String resultStr = results.toString();
                try {
                    final OutputStream os = new BufferedOutputStream(new FileOutputStream(resultsFile));
                    try {
                        os.write(resultStr.getBytes());
                    }
                    finally {
                        // The stream is closed even if the write fails. Any exception from
                        // opening, writing or closing is only logged, so the callback never
                        // throws.
                        os.close();
                    }
                    if (_log.isDebugEnabled()) {
                        _log.debug("wrote results file: " + resultsFile);
                    }
                }
                catch (final Exception e) {
                    _log.error(
                            NLS.bind(Messages.DirectoryExecMapRuntimeImpl_ProblemWritingResults, resultsFile) + " "
                                    + NLS.bind(Messages.DirectoryExecMapRuntimeImpl_for, ecint.getMapRuntime()) + " "
                                    + NLS.bind(Messages.DirectoryExecMapRuntimeImpl_results, results), e);
                }
            }
            else {
                // Without a results directory, the failure details go only to the error log.
                _log.error(NLS.bind(Messages.DirectoryExecMapRuntimeImpl_MapFailure, ecint.getMapRuntime())
                        + " "
                        + NLS.bind(Messages.DirectoryExecMapRuntimeImpl_results, results));
            }
        }
    }

    /**
     * Moves the input file into outDir under its own name. A failed rename is only logged and
     * leaves the file in the polled directory.
     */
    protected void doRename(final MapExecutionContextInternal ecint, final String outDir)
    {
        final File movedFile = new File(outDir + File.separator + ecint.getInputFile().getName());
        if (_log.isDebugEnabled()) {
            _log.debug("renaming: " + ecint.getInputFile() + " to: " + movedFile);
        }
        if (!FileUtils.renameFileTo(ecint.getInputFile(), movedFile)) {
            _log.error(NLS.bind(Messages.DirectoryExecMapRuntimeImpl_ProblemRenamingFile, ecint.getInputFile())
                    + " " + NLS.bind(Messages.DirectoryExecMapRuntimeImpl_to, movedFile) + " "
                    + NLS.bind(Messages.DirectoryExecMapRuntimeImpl_forMap, ecint.getMapRuntime()));
        }
    }
}
