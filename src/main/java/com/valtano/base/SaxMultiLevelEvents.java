package com.valtano.base;

import java.io.IOException;

import org.xml.sax.SAXException;

/**
 * Sends the start and end element events of a node, for SaxMultiLevelDelegate.
 */
public interface SaxMultiLevelEvents
{
    void doStartElem(BaseNode node)
        throws IOException, SAXException;

    void doEndElem(BaseNode node)
        throws IOException, SAXException;
}
