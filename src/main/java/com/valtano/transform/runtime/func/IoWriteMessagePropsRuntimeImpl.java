/*
 * Turns the SAX events of a map element into name/value pairs and stores them in the dynamic
 * message properties of the message-write runtime that is the parent of the output handler.
 * createContentHandler checks that parent, makes sure its per-execution property map exists, and
 * returns a filter that buffers element text and stores a pair each time the property element
 * closes. No stream is written: pushing and popping stream results do nothing.
 */
package com.valtano.transform.runtime.func;

import com.valtano.base.PathUtils;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.runtime.CreatePropertyStruct;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.MapOrStructRuntimeInternal;
import com.valtano.transform.runtime.MapOutputContentHandler;
import com.valtano.transform.runtime.StatusItemInternal;
import com.valtano.util.Util;

import java.util.HashMap;

import javax.xml.transform.stream.StreamResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * A io message properties function. Used to define the Message Properties.
 * 
 * This assists the IoWriteMessage function to which it is bound.
 */
public class IoWriteMessagePropsRuntimeImpl
    extends IoWriteRuntimeImpl
{
    private static final Logger _log = LoggerFactory.getLogger(IoWriteMessagePropsRuntimeImpl.class);

    /**
     * Message-write runtime that receives the gathered pairs; it is set in createContentHandler
     * before the filter can see any event.
     */
    protected IoWriteMessageRuntimeImpl _parentRuntime;

    public IoWriteMessagePropsRuntimeImpl()
    {
    }

    @Override
    public ContentHandler createContentHandler(final MapExecutionContextInternal ec,
                                               final MapOrStructRuntimeInternal mapRuntime,
                                               final MapOutputContentHandler moCh,
                                               final int ioExprInt, final String url)
    {
        IoWriteRuntime rt = null;
        if (moCh != null) {
            rt = moCh.getParentIoRuntime();
        }

        // A null output handler also lands here, because rt stays null; a status item naming this
        // map and element is recorded and no handler is returned.
        if (rt == null || !(rt instanceof IoWriteMessageRuntimeImpl)) {
            StatusItemInternal si =
                ec.getExecutionStatusInternal().addItem(4, 332);
            si.addNode(102, NodeTypeNumbers.MAP, mapRuntime.getName(),
                       NodeTypeNumbers.MAP_ELEM, getMapElemName());
            return null;
        }

        // Need to let the IoWriteMessageRuntimeImpl know that there is a function
        // that wants to know about message properties
        _parentRuntime = (IoWriteMessageRuntimeImpl) rt;
        // An existing map is kept, so pairs gathered earlier in the same execution survive; the
        // map lives in the parent's per-execution context.
        if (_parentRuntime.getDynamicProperties(ec) == null) {
            _parentRuntime.setDynamicProperties(ec, new HashMap<String, Object>());
        }

        // Setup the filter
        String propsElemName = PathUtils.getLastComponent(getMapElemName());

        // Strip any subscript from the name
        int bracketInd = propsElemName.lastIndexOf('[');
        // For example a last component of props[2] becomes props, so it matches the local name
        // compared in endElement.
        if (bracketInd >= 0) {
            propsElemName = propsElemName.substring(0, bracketInd);
        }
        final String propsElemFixedName = propsElemName;

        // None of the overrides call super, so events are consumed here and not forwarded.
        ContentHandler ch = new XMLFilterImpl() {
            StringBuffer _buffer;

            String _name;

            String _value;

            @Override
            public void startElement(String uri, String localName, String qName, Attributes atts)
                throws SAXException
            {
                // The buffer restarts at every start tag, so at the end tag of a leaf element it
                // holds just that element's text.
                _buffer = new StringBuffer();
                // Clears the pair at each property element so a value never carries over to the
                // next property.
                if (localName.equals(propsElemFixedName)) {
                    _value = null;
                    _name = null;
                }
            }

            @Override
            public void endElement(String uri, String localName, String qName)
                throws SAXException
            {
                // For example name text color and value text red give put(color, red); without a
                // value nothing is stored, and a value with no name goes in under a null key.
                if (localName.equals(propsElemFixedName)) {
                    if (_value != null) {
                        _parentRuntime.getDynamicProperties(ec).put(_name, _value);
                    }
                } else if (localName.equals(CreatePropertyStruct.ELEM_NAME)) {
                    _name = _buffer.toString();
                } else if (localName.equals(CreatePropertyStruct.ELEM_VALUE)) {
                    _value = _buffer.toString();
                } else {
                    Util.impossible("Unexpected name: " + localName);
                }
            }

            @Override
            public void characters(char[] chars, int start, int length)
                throws SAXException
            {
                _buffer.append(chars, start, length);
            }
        };

        return ch;
    }

    /**
     * No stream result is tracked, since the output ends up in the property map.
     */
    @Override
    protected void pushStreamResult(MapExecutionContextInternal ec, StreamResult sr)
    {
    }

    @Override
    protected StreamResult popStreamResult(MapExecutionContextInternal ec)
    {
        return null;
    }

    @Override
    public void finishContentHandler(MapExecutionContextInternal ec,
                                     MapOrStructRuntimeInternal mapRuntime, ContentHandler ch)
    {
        super.finishContentHandler(ec, mapRuntime, ch);
    }

}
