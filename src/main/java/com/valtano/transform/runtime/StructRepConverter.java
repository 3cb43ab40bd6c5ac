/*
 * Converts a struct's data from one representation to another by connecting the source rep's
 * XMLReader to the target rep's Serializer as its SAX ContentHandler, then parsing the source into
 * the result. init must run before convert: it sets both reps, registers the struct runtime with
 * the engine's execution context and validates the struct. convert records failures in the
 * execution status and returns that status instead of throwing.
 */
package com.valtano.transform.runtime;

import com.valtano.transform.runtime.func.IoReadRuntime;
import com.valtano.transform.runtime.func.IoReadRuntimeImpl;
import com.valtano.transform.runtime.func.IoWriteRuntime;
import com.valtano.transform.runtime.func.IoWriteRuntimeImpl;
import com.valtano.transform.runtime.rep.RepRuntime;
import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.StructNode;
import com.valtano.transform.struct.StructNodeImpl;
import com.valtano.util.AbstractXmlReader;
import com.valtano.util.Serializer;

import java.io.IOException;

import javax.xml.transform.Result;
import javax.xml.transform.Source;

import org.talend.transform.io.ObjectSource;
import org.talend.transform.io.SaxReader;
import org.talend.transform.io.utils.SourceUtils;
import org.talend.transform.runtime.api.ExecutionStatus;
import org.talend.transform.runtime.api.JavaObjectSource;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Converts data of a struct from one representation to another.
 */

public class StructRepConverter
{
    private final RuntimeEngineInternal _engine;
    /**
     * Shared by validation and by both I/O runtimes, so reading and writing use the same struct
     * context.
     */
    private final StructExecutionRuntimeImpl _structRuntime;
    private final ElemNode _rootElem;

    /**
     * Set only by init; convert reads both fields and dereferences the source rep.
     */
    private RepRuntime _fromRep;
    private RepRuntime _toRep;

    public StructRepConverter(
        StructNode structNode,
        RuntimeEngineInternal runtimeEngine)
    {
        _rootElem = structNode.getRootElem();
        _engine = runtimeEngine;
        _structRuntime = new StructExecutionRuntimeImpl(runtimeEngine, structNode);
    }

    public void init(
        RepRuntime fromRep,
        RepRuntime toRep)
    {
        _fromRep = fromRep;
        _toRep = toRep;

        // Do validation
        MapExecutionContextInternal ec = (MapExecutionContextInternal)_engine.getMapExecutionContext();
        ec.setMapRuntime(_structRuntime);
        StructNodeImpl structNode = (StructNodeImpl)_rootElem.getStructNode();
        // Validation results go into the execution context's internal status, which convert later
        // returns. The cast requires the root element's struct to be a StructNodeImpl.
        structNode.doValidate(2, ec.getExecutionStatusInternal());
    }

    public ExecutionStatus convert(
        Source source,
        Result result)
    {
        MapExecutionContextInternal ec = (MapExecutionContextInternal)_engine.getMapExecutionContext();

        IoReadRuntime ioReadRuntime = new IoReadRuntimeImpl();
        IoWriteRuntime ioWriteRuntime = new IoWriteRuntimeImpl();
        try
        {
            ioReadRuntime.setMapRuntime(_structRuntime);
            ioReadRuntime.setRepRuntime(_fromRep);
            ioWriteRuntime.setMapRuntime(_structRuntime);
            // Makes the writer use the execution context's result settings alongside the Result
            // passed to setResult.
            ioWriteRuntime.setUseExecutionContextResult(true);
            ioWriteRuntime.setRepRuntime(_toRep);

            ec.setMapRuntime(_structRuntime);

            XMLReader reader = _fromRep.getReader(ec.getExecutionStatusInternal(), ec, ioReadRuntime, _rootElem);

            Serializer writer = _toRep.getWriter(ec.getOutputProperties(), ec, ioWriteRuntime, _rootElem);
            writer.setResult(result);
            // Filtering writers are limited to visible elements before any events arrive.
            if (writer instanceof ElemLookupFilter)
                ((ElemLookupFilter)writer).setOnlyVisible(true);

            // The writer must also be a ContentHandler, or this cast throws and the catch records
            // the failure.
            reader.setContentHandler((ContentHandler)writer);

            read(reader, source);

            return ec.getExecutionStatus();
        }
        catch (Exception e)
        {
            // Errors become a status item tied to the exception, with the read runtime's string
            // form as its text, so callers check the returned status instead of catching.
            StatusItemInternal statusItem = (StatusItemInternal)
                ec.getExecutionStatusInternal().addItem(64,
                                                        217,
                                                        e);
            statusItem.setText(ioReadRuntime.toString());

            return ec.getExecutionStatus();
        }
    }

    /**
     * Object sources are passed as they are, and only to readers of the two supported types; any
     * other source is turned into an InputSource whose encoding is forced to the source rep's
     * encoding or its default before parsing.
     */
    private void read(
        XMLReader reader,
        Source source) throws IOException, SAXException
    {
        // Object sources are parsed directly by readers that support them
        if (source instanceof JavaObjectSource || source instanceof ObjectSource)
        {
            if (reader instanceof AbstractXmlReader)
            {
                ((AbstractXmlReader)reader).parse(source);
            }
            else if (reader instanceof SaxReader)
            {
                ((SaxReader)reader).parse(source);
            }
        }
        else
        {
            if (!(source instanceof ObjectSource))
            {
                InputSource inputSource = SourceUtils.sourceToInputSource(source);
                inputSource.setEncoding(_fromRep.getEncodingOrDefault());
                reader.parse(inputSource);
            }
        }
    }
}
