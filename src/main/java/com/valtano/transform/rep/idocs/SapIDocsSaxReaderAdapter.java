/*
 * Adapts the SAP IDocs SAX reader to the transform runtime and acts as its own document locator.
 * parse registers this object with the content handler and then delegates to the superclass.
 * Failures raised inside that parse are not rethrown; they are recorded as status items in the
 * shared execution status. Reader errors carry their own error number, text, position and element
 * path, while any other exception is logged with fixed codes and attached to the item. Every item
 * is stamped with the system id resolved at construction.
 */
package com.valtano.transform.rep.idocs;

import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.rep.Messages;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.StatusItemInternal;
import com.valtano.transform.runtime.func.IoRuntime;
import com.valtano.transform.struct.StructNode;
import com.valtano.util.LocatorReader;

import java.io.IOException;

import javax.xml.transform.Source;
import javax.xml.transform.SourceLocator;

import org.apache.avro.Schema;
import org.eclipse.osgi.util.NLS;
import org.talend.transform.io.flat.FlatSaxReaderException;
import org.talend.transform.io.idocs.SapIDocsConfiguration;
import org.talend.transform.io.idocs.SapIDocsSaxReader;
import org.xml.sax.SAXException;

public class SapIDocsSaxReaderAdapter extends SapIDocsSaxReader
        implements SourceLocator, LocatorReader
{
    private final String _systemId;
    private final ExecutionStatusInternal _results;
    private final RuntimeElemNode _rootElem;

    /**
     * Instance creation API.
     */
    public SapIDocsSaxReaderAdapter(RuntimeElemNode rootElem,
            Schema rootSchema,
            ExecutionStatusInternal results,
            MapExecutionContextInternal mapEc,
            IoRuntime ioRuntime,
            SapIDocsConfiguration config)
    {
        super(rootSchema, config, mapEc.getExecutionProperties());
        _rootElem = rootElem;

        // Resolved once here so that every status item from this reader reports the same document
        // id.
        _systemId = ioRuntime.getDocumentSystemId(mapEc);
        _results = results;
    }

    @Override
    public void parse(Source input)
            throws IOException, SAXException
    {
        // Start with this as our locator (a pointer back from the runtime to
        // the input file)
        getContentHandler().setDocumentLocator(this);

        try
        {
            super.parse(input);
        }
        catch (FlatSaxReaderException e)
        {
            // This catch must come before the general one because it keeps the reader's own error
            // number and position, which the general branch cannot.
            StatusItemInternal re = _results.addItem(
                    4,
                    e.getErrorNum());
            re.setText(NLS.bind(Messages.SapIDocsReader_ReadError,
                    e.getMessage()));

            addErrorElementLocation(re, e);

            re.setLineNumber(e.getLineNumber());
            re.setColumnNumber(e.getColumnNumber());
            re.setByteOffset((int) e.getOffset());

            re.setSystemId(_systemId);

        }
        catch (Exception e)
        {
            // Any other failure, including IOException and SAXException from the parse, is
            // recorded with fixed codes and the exception attached instead of propagating.
            StatusItemInternal re = _results.addItem(
                    64,
                    1609);
            re.setException(e);
            re.setSystemId(_systemId);
            re.setText(NLS.bind(Messages.SapIDocsReader_ReadError,
                    e.getMessage()));
        }
    }

    /**
     * Adds the failing element's path: when the root element has a struct node it links the struct
     * path and the element path, otherwise it falls back to a plain description.
     */
    private void addErrorElementLocation(StatusItemInternal re,
            FlatSaxReaderException e)
    {
        StructNode structNode = _rootElem.getStructNode();
        if (structNode == null)
        {
            // This is a custom message, not a standard 102/167
            re.addDescription(Messages.CobolSaxReaderAdapter_Element,
                    e.getIdentifyingPath());
        }
        else
        {
            re.addNode(102,
                    NodeTypeNumbers.STRUCT,
                    structNode.getIdentifyingPath(),
                    NodeTypeNumbers.ELEM,
                    e.getIdentifyingPath());
        }
    }

    @Override
    public boolean isLocatorAccurateAtStartElem()
    {
        return true;
    }

    @Override
    public boolean isInitialLocatorAccurate()
    {
        return true;
    }
}
