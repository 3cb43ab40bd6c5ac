package com.valtano.base;

import org.xml.sax.Locator;

/**
 * Where nodes were found in a document, to show them there.
 */
public class NodeLocationCache
{
    /** The start and the end of a node in the document */
    public static class LocatorEntry
    {
        public Locator _start;

        public Locator _end;

        public LocatorEntry(Locator start, Locator end)
        {
            _start = start;
            _end = end;
        }
    }
}
