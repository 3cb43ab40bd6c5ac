/*
 * Runs one structure's conversion from a source representation to a result representation. The
 * constructor fetches the structure by path and, from it, a converter plus one rep runtime each
 * for the source and result names. prepare (optionally after applying Avro schemas) builds the
 * source rep for reading and the result rep for writing against the structure's root element. Only
 * then does it initialize the converter with both reps, which run relies on. validate checks the
 * structure while holding the engine lock.
 */
package com.valtano.transform.runtime;

import com.valtano.transform.runtime.func.IoReadRuntimeImpl;
import com.valtano.transform.runtime.func.IoRuntime;
import com.valtano.transform.runtime.func.IoWriteRuntimeImpl;
import com.valtano.transform.runtime.rep.CsvRepRuntimeImpl;
import com.valtano.transform.runtime.rep.DelimitedRepRuntimeImpl;
import com.valtano.transform.runtime.rep.RepRuntime;
import com.valtano.transform.runtime.rep.RepRuntimeFactory;
import com.valtano.transform.struct.RepNode;
import com.valtano.transform.struct.StructNode;

import javax.xml.transform.Result;
import javax.xml.transform.Source;

import org.apache.avro.Schema;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.talend.transform.runtime.api.ExecutionStatus;
import org.talend.transform.runtime.api.MapExecutionContext;
import org.talend.transform.runtime.api.StructRuntime;

public class StructRuntimeImpl implements StructRuntime
{
    private final RuntimeEngineImpl              _re;

    private final StructRepConverter             _repConverter;

    private final RepRuntime                     _sourceRepRuntime;

    private final RepRuntime                     _resultRepRuntime;

    private final String                         _path;

    private final StructNode                     _structNode;

    /**
     * The structure node is fetched first because the converter and both rep runtimes are derived
     * from it; the engine field is stored last, since the setup calls take re directly.
     */
    public StructRuntimeImpl(String path, String sourceRepName,
        String resultRepName, RuntimeEngineImpl re)
    {
        _path = path;

        _structNode = re.getStructure(path);
        _repConverter = new StructRepConverter(_structNode, re);

        _sourceRepRuntime = getFromRepRuntime(_structNode, sourceRepName, re);
        _resultRepRuntime = getFromRepRuntime(_structNode, resultRepName, re);

        _re = re;

    }

    /**
     * A name declared on the structure yields a clone of that rep node's runtime, so later build
     * and schema calls go to the clone rather than the instance held by the node. An undeclared
     * name falls back to the factory, which creates a runtime from the name alone.
     */
    private RepRuntime getFromRepRuntime(StructNode structNode,
        String sourceRepName, RuntimeEngineImpl re)
    {
        // Check to see if it's one we know about
        RepNode repNode = structNode.getRepByName(sourceRepName);
        if (repNode == null)
        {
            // Not one we know about
            return RepRuntimeFactory.createRepRuntime(sourceRepName, re);
        }
        return (RepRuntime) repNode.getRepRuntime().cloneNode(2);
    }

    @Override
    public ExecutionStatus run(MapExecutionContext ec)
    {
        return run(ec.getSource(), ec.getResult());
    }

    @Override
    public ExecutionStatus run(Source source, Result result)
    {
        return _repConverter.convert(source, result);
    }

    @Override
    public ExecutionStatus prepare(String inputAvroSchema, String outputAvroSchema)
    {
        if (inputAvroSchema != null)
        {
            _sourceRepRuntime.setReadSchema(new Schema.Parser().parse(inputAvroSchema));
        }

        if (outputAvroSchema != null)
        {
            _resultRepRuntime.setWriteSchema(new Schema.Parser().parse(outputAvroSchema));
        }

        return prepare();
    }
    
    @Override
    public ExecutionStatus prepare()
    {
        MapExecutionContextInternal execContext = (MapExecutionContextInternal) _re.getMapExecutionContext();

        buildRep(_path, _sourceRepRuntime, execContext, new IoReadRuntimeImpl());
        buildRep(_path, _resultRepRuntime, execContext, new IoWriteRuntimeImpl());

        // Eclipse severities rank OK, INFO and WARNING below ERROR, so the converter is
        // initialized only when the status holds at most warnings. On ERROR or CANCEL it stays
        // uninitialized, and the caller must inspect the returned status.
        if (execContext.getExecutionStatus().getOverallSeverity() < IStatus.ERROR)
        {
            _repConverter.init(_sourceRepRuntime, _resultRepRuntime);
        }

        return execContext.getExecutionStatus();
    }

    private void buildRep(String path, RepRuntime rep,
        MapExecutionContextInternal execContext, IoRuntime ioRuntime)
    {
        // The root element comes from the structure looked up again by path on the engine, not
        // from the cached _structNode.
        rep.build(execContext, _re.getStructure(path).getRootElem(), ioRuntime);
    }

    public String getName()
    {
        return _structNode.getName();
    }
    
    public String getRelativeName()
    {
        // For example, the name "proj/maps/orders" drops its first segment and becomes
        // "maps/orders".
        return new Path(getName()).removeFirstSegments(1).toPortableString();
    }
    
    @Override
    public ExecutionStatus validate(MapExecutionContext ec)
    {
        ExecutionStatusInternal execStatus = ((MapExecutionContextInternal) _re.getMapExecutionContext()).getExecutionStatusInternal();
        try
        {
            // The lock is released in the finally block, so an exception thrown while validating
            // the structure still unlocks the engine.
            _re.lock();
            _structNode.validate(execStatus);
            return execStatus;
        }
        finally
        {
            _re.unlock();
        }
    }
    
    @Override
    public void ignoreSkipLines()
    {
        // Only the source rep is adjusted: a delimited source has its row-skip count set to zero,
        // and a CSV source has header skipping turned off. Any other rep type is left unchanged.
        if (_sourceRepRuntime instanceof DelimitedRepRuntimeImpl)
        {
            DelimitedRepRuntimeImpl delimitedRepRuntime = (DelimitedRepRuntimeImpl) _sourceRepRuntime;
            delimitedRepRuntime.setNumRowsSkip(0);
        }
        else if (_sourceRepRuntime instanceof CsvRepRuntimeImpl)
        {
            CsvRepRuntimeImpl csvRepRuntimeImpl = (CsvRepRuntimeImpl) _sourceRepRuntime;
            csvRepRuntimeImpl.setSkipHeaderReading(false);
        }
    }
}
