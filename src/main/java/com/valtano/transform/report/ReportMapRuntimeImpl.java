/*
 * Runs a report map. A MapInputReader feeds the map's input as SAX events into an XSL transformer
 * compiled from the report's stylesheet, and the map's properties become stylesheet parameters.
 * The output goes to a remembered IO write runtime's stream if there is one, else to the context's
 * current result, else to a new string-backed result. validateSubclass flags a missing input
 * struct or report, and runSubclass reads the report without checking it itself.
 */
package com.valtano.transform.report;

import com.valtano.transform.map.MapNode;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.MapInputReader;
import com.valtano.transform.runtime.MapOrStructRuntimeInternal;
import com.valtano.transform.runtime.MapRuntimeImpl;
import com.valtano.transform.runtime.RuntimeEngineInternal;
import com.valtano.transform.runtime.func.IoWriteRuntime;

import java.io.StringWriter;
import java.util.Iterator;
import java.util.Map;

import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReportMapRuntimeImpl extends MapRuntimeImpl
{
    private static final Logger _log = LoggerFactory.getLogger(ReportMapRuntimeImpl.class);

    protected ReportMapNodeImpl _reportMap;

    protected String            _rootElemName;

    public ReportMapRuntimeImpl(RuntimeEngineInternal runtime, MapNode map)
    {
        super(runtime, map);

        // The cast requires the map to be a ReportMapNodeImpl; ReportMapNodeImpl.getMapRuntime
        // passes itself here.
        _reportMap = (ReportMapNodeImpl)map;

        // The output map elem's name is used as the root element name
        _rootElemName = _reportMap.getOutputMapElem().getName();
    }

    @Override
    public boolean isOutputToBrowser()
    {
        return true;
    }

    /**
     * Falls back to the remembered IO write runtime node when the superclass
     * provides none.
     */
    @Override
    public IoWriteRuntime getOverrideIoWriteRuntime()
    {
        // The superclass's override comes first; only when that is null is the first remembered IO
        // write node tried, and that may be null too.
        IoWriteRuntime ioRuntime = super.getOverrideIoWriteRuntime();

        if (ioRuntime == null)
            ioRuntime = (IoWriteRuntime)getRememberedNode(MapOrStructRuntimeInternal.RN_IO_WRITE,
                                                          0);

        return ioRuntime;
    }

    @Override
    protected void validateSubclass(MapExecutionContextInternal ec)
    {
        super.validateSubclass(ec);

        // Each missing piece adds its own item, 2120 for the input struct and 2121 for the report,
        // so both can be reported in one pass.
        if (_reportMap.getInputStruct() == null)
            ec.getExecutionStatusInternal().addItem(64,
                                                    2120);

        if (_reportMap.getReport() == null)
            ec.getExecutionStatusInternal().addItem(64,
                                                    2121);
    }

    @Override
    protected void runSubclass(MapExecutionContextInternal ec)
    {
        super.runSubclass(ec);

        try
        {

            // We don't use the input struct but rather our special
            // MapInputReader.

            SAXSource transformerInputSource = new SAXSource();

            // The reader gets the context, this runtime and the very source it is installed in,
            // and it supplies the transformer's input events in place of a parsed document.
            transformerInputSource.setXMLReader(new MapInputReader(ec,
                                                        this,
                                                        transformerInputSource));

            ec.setAdaptorSource(transformerInputSource);

            String reportContents = _reportMap.getReport().getReportString();
            // Replacing null with an empty string keeps the StringReader in XslProcessor from
            // receiving null.
            if (reportContents == null)
                reportContents = "";

            XslProcessor xmlToHtml = new XslProcessor(reportContents,
                                                      ec.getExecutionStatusInternal());

            Transformer transformer = xmlToHtml.getTransformer();

            Map<String, Object> properties = _reportMap.getProperties();
            if (properties != null)
            {
                // Each key is passed as a parameter name with its value unchanged; for example, a
                // property title=Q1 lets the stylesheet read $title.
                Iterator<String> keys = properties.keySet().iterator();
                for (; keys.hasNext();)
                {
                    Object key = keys.next();
                    transformer.setParameter((String)key, properties.get(key));
                }
            }

            Result res = ec.getResult();

            // Optionally, user can include an IOWRITE object to get more or
            // better control
            IoWriteRuntime ioRuntime = (IoWriteRuntime)getRememberedNode(MapOrStructRuntimeInternal.RN_IO_WRITE,
                                                                0);
            if (ioRuntime != null)
            {
                // Creating the content handler lets the IO writer set up its stream; the context's
                // current stream result then replaces the default result, and it may be null.
                ioRuntime.createContentHandler(ec, this, null, 0, null);
                res = ec.peekCurrentStreamResult();
            }

            // Use the result from the IO writer, otherwise create our own
            if (res == null)
            {
                // As a fallback, output is captured in memory, and the new result is stored on the
                // context so it can be read after the run.
                StreamResult sr = new StreamResult();
                sr.setWriter(new StringWriter());
                ec.setResult(sr);
                res = sr;
            }

            try
            {
                // The input is pulled through MapInputReader during this call; the finally block
                // finishes the IO writer's handler even if the transform throws.
                transformer.transform(transformerInputSource, res);
            }
            finally
            {
                // Be nice and clean up
                if (ioRuntime != null)
                    ioRuntime.finishContentHandler(ec, this, null);
            }
        }
        catch (Exception ex)
        {
            // Any exception, including a stylesheet that fails to compile, is recorded as item
            // 2122 with the exception and is not rethrown, so the run ends without propagating it.
            ec.getExecutionStatusInternal().addItem(64,
                                                    2122,
                                                    ex);
        }
    }
}
