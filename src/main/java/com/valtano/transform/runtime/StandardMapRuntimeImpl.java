package com.valtano.transform.runtime;

import com.valtano.base.AppEditor;
import com.valtano.base.AppEditorHelper;
import com.valtano.base.xquery.CompileContext;
import com.valtano.base.xquery.RuntimeAdaptorStorage;
import com.valtano.transform.ClasspathModel;
import com.valtano.transform.codegen.CodeGen;
import com.valtano.transform.codegen.CodeGenFactory;
import com.valtano.transform.func.functions.IoReadNode;
import com.valtano.transform.map.MapNode;
import com.valtano.transform.map.StandardMapNode;
import com.valtano.transform.map.dsqlgen.DSQLGenerator;
import com.valtano.transform.runtime.func.IoReadRuntime;
import com.valtano.transform.runtime.func.IoWriteRuntime;
import com.valtano.transform.struct.ElemNode;
import com.valtano.util.Util;

import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXSource;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.osgi.util.NLS;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.transform.runtime.api.ExecutionStatus;
import org.talend.transform.runtime.api.MapExecutionContext;
import org.talend.transform.runtime.api.MapRuntime;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * Runs a standard map by generating code through the adaptor, compiling it once, and then
 * executing it. When output validation is compiled, a second pass re-reads the recorded output.
 */
public class StandardMapRuntimeImpl extends MapRuntimeImpl implements MapRuntime
{
    private static final Logger _log = LoggerFactory.getLogger(StandardMapRuntimeImpl.class);

    protected CodeGen _codeGen;

    protected CompileContext _outValidateCompileContext;

    protected int _codeGenType;

    protected ExecutionStatus _compileStatus;

    public StandardMapRuntimeImpl(final RuntimeEngineInternal runtime, final MapNode map, final RuntimeAdaptor adaptor)
    {
        super(runtime, map);
        _codeGenType = runtime.getCodeGenFactory().getCodeGenType();

        _adaptor = adaptor;

        // A null adaptor falls back to one created by the runtime's code gen factory. If that also
        // gives null, construction is treated as impossible.
        if (_adaptor == null)
            _adaptor = runtime.getCodeGenFactory().createAdaptor(this);
        if (_adaptor == null)
            Util.impossible("null adaptor: " + this);
    }

    /*
     * Get the appropriate validation options.
     * @see com.valtano.transform.runtime.MapRuntimeImpl#getRuntimeValidateOptions()
     */
    @Override
    protected int getRuntimeValidateOptions()
    {
        return MapNode.VALIDATE_FOR_RUNTIME;
    }

    public void setCodeGen(final CodeGen root)
    {
        _codeGen = root;
    }

    @Override
    public void setUseStructValidation(final boolean useStructValidation)
    {
        // It's ok to set the same thing after compiled
        if (_compiled && useStructValidation != _useStructValidation)
            throw new IllegalStateException(Messages.StandardMapRuntimeImpl_CantChangeStructValidationAfterCompiled);

        super.setUseStructValidation(useStructValidation);
    }

    @Override
    public void setUseOutputValidation(final boolean useOutputValidation)
    {
        // Same rule as for struct validation: only a changed value is rejected once the map is
        // compiled.
        if (_compiled && useOutputValidation != _useOutputValidation)
            throw new IllegalStateException(Messages.StandardMapRuntimeImpl_CantChangeOutputValidationAfterCompiled);
        super.setUseOutputValidation(useOutputValidation);
    }

    /**
     * Create the code gen tree
     */
    private boolean createCodeGenTree(final MapExecutionContextInternal ec)
    {
        // _codeGen is always nulled when generateAndCompile finishes. This early return therefore
        // skips tree creation only while a query compile context exists or within a single
        // generate pass.
        if (_queryCompileContext != null || _codeGen != null)
        {
            // We must have just validated it
            // or just ran it and got forced to re-run from
            // a validate on output
            return true;
        }

        if (_log.isDebugEnabled())
            _log.debug("Generating query: " + this);

        try
        {
            ((StandardMapNode)_map).createCodeGenTree(this, ec.getExecutionStatusInternal(), _runMapElem,
                    _adaptor.getRootExpr());
            // Exceptions are recorded in the execution status rather than thrown, so the caller
            // sees false and reads the status.
            if (ec.getExecutionStatus().getOverallSeverity() < 4)
                return true;
        }
        catch(Exception ex)
        {
            ec.getExecutionStatusInternal().addItem(
                    64,
                    200,
                    ex);
        }

        return false;
    }

    /**
     * Returns null if already compiled, if errors of an earlier call are kept, if cancelled, or if
     * validation or tree creation fails.
     * After a failed compile it returns whatever code was produced. With compile false it only
     * generates code and never sets _compiled, so it can be called repeatedly.
     */
    private String generateAndCompile(final MapExecutionContextInternal ec, final boolean compile,
            final boolean optimize)
    {
        String generatedCode = null;
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        try
        {
            // The runtime lock is held for the whole generate/compile sequence and released in the
            // finally block.
            _runtime.lock();
            if (_compiled || _compileStatus != null)
            {
                // If prepare is called, it will already be compiled (or its errors are kept)
                return generatedCode;
            }

            validateInternal(ec);
            if (_runtime.getModalProgressMonitor().isCanceled())
                return null;
            if (ec.getExecutionStatus().getOverallSeverity() >= 4)
                // Validation failed
                return null;

            AppEditorHelper.reportProgress(NLS.bind(Messages.StandardMapRuntimeImpl_Generating,
                    CodeGenFactory.CODEGEN_NAMES[_codeGenType]));
            if (!createCodeGenTree(ec))
                return null;

            if (_runtime.getModalProgressMonitor().isCanceled())
                return null;

            // Struct validation is set on the context before compiling, so the adaptor sees the
            // map's setting.
            ec.setStructValidating(_map.isUseStructValidation());

            AppEditorHelper.reportProgress(NLS.bind(Messages.StandardMapRuntimeImpl_Compiling,
                    CodeGenFactory.CODEGEN_NAMES[_codeGenType]));

            // Go to the engine and get it compiled. Java functions are bound now, through the
            // thread's class loader: the one of the runtime's classpath (-classpath) if there is one
            Thread.currentThread().setContextClassLoader(ClasspathModel.getClassLoader(ec, _map.getProjectNode(), cl));

            if (compile)
            {
                _queryCompileContext = _adaptor.compile(ec, _codeGen, _codeGen.getInValidateRoot(), _codeGen
                        .getOutResultRoot(), optimize);
                if (_queryCompileContext != null)
                    generatedCode = _queryCompileContext.toString();
            }
            else
            {
                generatedCode = _adaptor.generate(ec, _codeGen, _codeGen.getInValidateRoot(),
                        _codeGen.getOutResultRoot(), optimize);
            }

            // Every early return below leaves _compiled false. After errors, later prepares and
            // runs report the kept _compileStatus instead of retrying.
            if (ec.getExecutionStatus().getOverallSeverity() >= 4)
                // Compile failed
                return generatedCode;

            if (_runtime.getModalProgressMonitor().isCanceled())
                return null;

            setNamespaceMap(_codeGen.getNamespaceMap());

            if (_codeGen != null && _codeGen.getOutValidateRoot() != null && _useOutputValidation)
            {
                // Compile output validation

                if (_map.getOutputMapElem() != null && _map.getOutputMapElem().getExprCount(ElemNode.IO_EXPR) > 1
                        && getOverrideIoWriteRuntime() == null)
                {
                    // Output validation may not be specified where there is a io:write with multiple expressions
                    // being produced, a second call must be made after the first document has been fully processed.
                    ec.getExecutionStatusInternal().addItem(
                            64,
                            341);
                    return generatedCode;
                }

                // Note, if overrideIoWriteRuntime is used, the intermediate result is only written to
                // the destination specified in the overriding runtime, there entire input file will not be saved
                // because we don't know how to correlated into the entire input file and the
                // place where the override wrote the data.

                if (compile)
                {
                    _outValidateCompileContext = _adaptor.compile(ec, _codeGen, _codeGen.getOutValidateRoot(), null,
                            optimize);
                    if (ec.getExecutionStatus().getOverallSeverity() >= 4)
                        // Compile failed
                        return generatedCode;
                }
            }

            // Only a full compile with no reported errors marks the map compiled. Generate-only
            // calls leave it false.
            if (compile)
                _compiled = true;
        }
        catch(CoreException ex)
        {
            ec.getExecutionStatusInternal().addItem(64, 200, ex);
        }
        finally
        {
            Thread.currentThread().setContextClassLoader(cl);
            // Remember if this map had compile errors - these have been
            // reported for the first time, they will be reported the same
            // way for subsequent runs
            if (_compileStatus == null && ec.getExecutionStatus().getOverallSeverity() >= 4)
                _compileStatus = ec.getExecutionStatus();
            // The code gen tree is released on every exit path, so it is rebuilt on the next
            // generate.
            if (_codeGen != null)
                _codeGen.finishedWithCodegen();
            _codeGen = null;
            _runtime.unlock();
        }

        return generatedCode;
    }

    @Override
    public ExecutionStatus prepare(MapExecutionContext ec)
    {
        if (ec == null)
            ec = _runtime.getMapExecutionContext();
        // The code is always compiled and optimized. Any errors are read from the returned status.
        generateAndCompile((MapExecutionContextInternal)ec, true, true);
        return ec.getExecutionStatus();
    }

    @Override
    protected void runSubclass(final MapExecutionContextInternal ec)
    {
        super.runSubclass(ec);
        generateAndCompile(ec, true, true);
        // A stored compile failure stops every run, even when this call compiled nothing new.
        if (_compileStatus != null && _compileStatus.getOverallSeverity() >= 4)
        {
            // Propagate the errors
            if (ec.getExecutionStatus() != _compileStatus)
            {
                int len = _compileStatus.getStatusItems().size();
                // Not the map header of the status they were first reported in (prepare's has none)
                for (int i = 0; i < len; i++)
                    if (_compileStatus.getItem(i).getCode() != 328)
                        ec.getExecutionStatusInternal().addItem(_compileStatus.getItem(i));
            }
            return;
        }

        if (_runtime.getModalProgressMonitor().isCanceled())
            return;

        // The previous thread context is restored in finally, so nested or reentrant runs see
        // their own context again.
        MapExecutionContextInternal oldEc = getThreadExecutionContext();
        setThreadExecutionContext(ec);
        try
        {
            if (_log.isDebugEnabled())
                _log.debug("Executing map: " + this.getName());

            AppEditorHelper.reportProgress(Messages.StandardMapRuntimeImpl_ExecutingMap);

            // THE PRIMARY QUERY OF THE MAPPING
            // (or a validation against the output file)
            _log.debug("Executing input validation/output results - start");

            SAXSource saxSource = new SAXSource();
            MapInputReader reader = new MapInputReader(ec, this, saxSource);
            saxSource.setXMLReader(reader);
            ec.setAdaptorSource(saxSource);

            MapOutputContentHandler mapOutputHandler = new MapOutputContentHandler(ec, this);
            reader.setMapOutputContentHandler(mapOutputHandler);

            SAXResult adaptorResult = new SAXResult(mapOutputHandler);
            ec.setOutputValidating(false);
            RuntimeAdaptorStorage resultStorage = null;

            // The first pass's output is recorded only when output validation exists, so it can be
            // fed back in as the validation source.
            if (_outValidateCompileContext != null)
                ec.setRecordOutputStream(true);

            ec.setAdaptorResult(adaptorResult);

            // Run the query - errors are entered inside this method
            runQuery(ec, _queryCompileContext, null, reader);
            // This checks threshold 64, not the threshold 4 used for compile failures.
            if (ec.getExecutionStatus().getOverallSeverity() >= 64)
                // Execution errors
                return;

            if (ec.isExitToAllowCallback())
                // If the user requested exit
                return;

            // Recording stops before the validation pass, so the validation run does not append to
            // the stream it is reading.
            ec.setRecordOutputStream(false);
            _log.debug("Executing input validation/output results - complete");

            // OUTPUT VALIDATION IS DONE IN A SEPARATE STEP

            if (_outValidateCompileContext != null && adaptorResult != null)
            {
                IoWriteRuntime ioWriteRuntime = (IoWriteRuntime)mapOutputHandler.getTopLevelIoRuntime();

                // If the output results are streaming, we cant do validation
                if (ioWriteRuntime != null && ioWriteRuntime.getRepRuntime().isSupportsDocuments())
                {
                    _log.debug("Executing output validation - start");

                    IoReadRuntime ioReadRuntime = IoReadNode
                            .createDefaultRuntime(this, ec, ioWriteRuntime.getElemNode());
                    ioReadRuntime.setAndValidateRepRuntime(ec, ioWriteRuntime.getElemNode(), ioWriteRuntime
                            .getRepRuntime());

                    // Documents are the original file names, everything is
                    // starting from the beginning
                    ioReadRuntime.setMapRuntime(this);
                    XMLReader validateReader = ioWriteRuntime.getRepRuntime().getReader(
                            ec.getExecutionStatusInternal(), ec, ioReadRuntime, ioWriteRuntime.getElemNode());

                    saxSource = new SAXSource();
                    saxSource.setXMLReader(validateReader);
                    ec.setAdaptorSource(saxSource);
                    // The recorded output of the first pass becomes the input of the validation
                    // query.
                    ec.setSource(ec.getRecordedOutputStream());

                    // The results of the validation run aren't interested
                    ec.setAdaptorResult(new SAXResult(new XMLFilterImpl()));

                    ec.setOutputValidating(true);

                    // Run the query - errors are entered inside this method
                    runQuery(ec, _outValidateCompileContext, resultStorage, null);
                    ec.setOutputValidating(false);
                    _log.debug("Executing output validation - complete");
                }
            }
        }
        catch(Exception ex)
        {
            ec.getExecutionStatusInternal().addItem(
                    64,
                    202,
                    ex);
            return;
        }
        finally
        {
            setThreadExecutionContext(oldEc);
        }
    }

    /**
     * Runs a query and adds the correct status items if it fails
     */
    private void runQuery(final MapExecutionContextInternal ec, final CompileContext compileContext,
            RuntimeAdaptorStorage storage, final MapInputReader reader)
    {
        // The reported flag is reset per query, so each failing query can attach its text once,
        // with line numbers.
        setQueryTextReported(false);
        try
        {
            storage = _adaptor.storeInput(ec, compileContext, storage);
            // There will be no storage when we are reading the input directly.
            if (reader == null && storage != null)
                getRuntimeAdaptor().executeQuery(ec, compileContext, storage);
        }
        catch(Exception ex)
        {
            String errorString = null;
            if (!isQueryTextReported() && compileContext != null)
            {
                errorString = Util.lineNumberString(compileContext.toString());
                setQueryTextReported(true);
            }
            ec.getExecutionStatusInternal().addItem(
                    64,
                    202,
                    ex,
                    errorString);
        }
    }

    @Override
    public String getRuntimeCodeString(final MapExecutionContext executionContext, final boolean compile,
            final boolean optimize)
    {
        String code = null;
        MapExecutionContextInternal ec = (MapExecutionContextInternal)executionContext;
        if (_log.isDebugEnabled())
            _log.debug("getXQuery: " + this);

        // We always get a new execution status
        ec.setExecutionStatus(new ExecutionStatusImpl(_runtime));

        // So that no editor related or view related activities take place
        AppEditor e = _runtime.getEditor();
        // The editor is detached during generation and restored in finally, even when generation
        // throws.
        _runtime.setEditor(null);

        try
        {
            code = generateAndCompile(ec, compile, optimize);
        }
        finally
        {
            _runtime.setEditor(e);
        }

        return code;
    }

    @Override
    public String getDSQLString(final MapExecutionContext executionContext)
    {
        String code = null;
        MapExecutionContextInternal ec = (MapExecutionContextInternal)executionContext;

        // We always get a new execution status
        ec.setExecutionStatus(new ExecutionStatusImpl(_runtime));

        // So that no editor related or view related activities take place
        AppEditor e = _runtime.getEditor();
        _runtime.setEditor(null);

        try
        {
            DSQLGenerator g = new DSQLGenerator();
            code = g.generate(_map, true);
        }
        finally
        {
            _runtime.setEditor(e);
        }

        return code;
    }
}
