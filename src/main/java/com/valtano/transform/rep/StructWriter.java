/*
 * Builds an element tree for a schema node by sending element events to a StructReader, as if a
 * SAX parser were feeding it. The constructor starts the document, so close must be called once
 * after the last element to end it. Each SAXException is rethrown as an unchecked
 * StructWriterException.
 */
package com.valtano.transform.rep;

import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.StructNode;
import com.valtano.transform.struct.StructReader;
import com.valtano.util.XmlUtils;

import org.xml.sax.SAXException;

public class StructWriter implements ElemWriter
{
    public static final String EMPTY_STRING = ""; //$NON-NLS-1$

    private final StructReader _reader;

    public StructWriter(StructNode schemaNode)
    {
        try {
            // The reader is built and the document started here, so a writer is ready to take
            // elements as soon as it exists.
            _reader = new StructReader(schemaNode, schemaNode.getProjectNode(), schemaNode.getRuntime());
            _reader.startDocument();
        } catch (SAXException e) {
            throw new StructWriterException(e);
        }
    }

    @Override
    public void close()
    {
        try {
            _reader.endDocument();
        } catch (SAXException e) {
            throw new StructWriterException(e);
        }
    }

    @Override
    public ElemNode startElement(String name)
    {
        try {
            // The name is passed as the local name, with an empty namespace URI, an empty
            // qualified name and no attributes.
            _reader.startElement(EMPTY_STRING, name, EMPTY_STRING, XmlUtils.EMPTY_ATTR);
            // Returns the reader's current node after the event, which is assumed to be an
            // ElemNode.
            return (ElemNode) _reader.getCurrentNode();
        } catch (SAXException e) {
            throw new StructWriterException(e);
        }
    }

    @Override
    public ElemNode endElement(String name)
    {
        try {
            _reader.endElement(EMPTY_STRING, name, EMPTY_STRING);
            return (ElemNode) _reader.getCurrentNode();
        } catch (SAXException e) {
            throw new StructWriterException(e);
        }
    }

    @Override
    public ElemNode getCurrentNode()
    {
        return (ElemNode) _reader.getCurrentNode();
    }

    /**
     * Only name-based element creation is supported, and this overload and the next one always
     * throw.
     */
    @Override
    public ElemNode startElement(String elementNumber, int numCopiedChildren)
    {
        throw new StructWriterException("Unsupported method"); //$NON-NLS-1$
    }

    @Override
    public ElemNode startElement(ElemNode elemNode)
    {
        throw new StructWriterException("Unsupported method"); //$NON-NLS-1$
    }
}
