package com.valtano.transform;

import java.util.ArrayDeque;
import java.util.Deque;

import org.xml.sax.Locator;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * Sits in the map input chain and keeps the document locator of the reader that currently
 * produces the events. Documents read by I/O functions nest inside the map's input: each reader is
 * pushed while it parses, and when it is popped the locator of the enclosing document is given
 * back to the content handler.
 */
public class DocumentLocatorReader extends XMLFilterImpl
{
    /** The readers being parsed, innermost first, with the locator each one set */
    private final Deque<Object[]> _readers = new ArrayDeque<Object[]>();

    public void pushReader(XMLReader reader)
    {
        _readers.push(new Object[] { reader, null });
    }

    public void popReader()
    {
        _readers.pop();
        Object[] outer = _readers.peek();
        if (outer != null && outer[1] != null)
            super.setDocumentLocator((Locator)outer[1]);
    }

    @Override
    public void setDocumentLocator(Locator locator)
    {
        if (!_readers.isEmpty())
            _readers.peek()[1] = locator;
        super.setDocumentLocator(locator);
    }
}
