package com.valtano.base.xquery;

import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerFactory;

/**
 * Base of the adaptors to an XQuery engine: compiles a query, stores the parsed input, runs the
 * query into the execution context's result and converts the engine's values.
 */
public abstract class XQueryAbstractAdaptor
{
    /** Classes whose static methods the generated queries call */
    protected final List<Class> _runtimeSupportClasses = new ArrayList<>();

    protected boolean _optimize = true;

    protected boolean _eagerEvaluation;

    public void addRuntimeSupportClass(Class cls)
    {
        if (!_runtimeSupportClasses.contains(cls))
            _runtimeSupportClasses.add(cls);
    }

    public List<Class> getRuntimeSupportClasses()
    {
        return _runtimeSupportClasses;
    }

    public abstract CompileContext createCompileContext(ExecutionContext ec);

    /** Compiles the query into the compile context; problems go to the execution context */
    public abstract void compile(CompileContext cc, ExecutionContext ec, String queryString,
                                 ErrorListener errorListener);

    public abstract RuntimeAdaptorStorage getStorage(CompileContext cc);

    /** Parses the input into a new storage, or returns the given one; null if parsing failed */
    public abstract RuntimeAdaptorStorage storeInput(ExecutionContext ec, CompileContext cc,
                                                     RuntimeAdaptorStorage storage)
        throws Exception;

    public abstract void executeQuery(ExecutionContext ec, CompileContext cc,
                                      RuntimeAdaptorStorage storage, ErrorListener errorListener)
        throws Exception;

    public abstract TransformerFactory getTransformerFactory();

    /** The transformer factory attribute that turns the XSLT version warning on or off */
    public abstract String getVersionWarningFeatureKey();

    /** The items of a value of the engine */
    public abstract List sequenceToList(Object obj);

    /** The string value of a value of the engine; "" for null */
    public String valueToString(Object obj)
    {
        return obj == null ? "" : obj.toString(); //$NON-NLS-1$
    }

    public boolean isSupportsLineNumber()
    {
        return true;
    }

    public boolean isSupportsColumnNumber()
    {
        return false;
    }

    public boolean isOptimize()
    {
        return _optimize;
    }

    public void setOptimize(boolean optimize)
    {
        _optimize = optimize;
    }

    public boolean isEagerEvaluation()
    {
        return _eagerEvaluation;
    }

    public void setEagerEvaluation(boolean eagerEvaluation)
    {
        _eagerEvaluation = eagerEvaluation;
    }
}
