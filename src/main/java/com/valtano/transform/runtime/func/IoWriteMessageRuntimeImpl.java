/*
 * Writes map output as a message through the execution's MessageAdaptor. selectWriter opens the
 * message with writeMessageStart, createContentHandler wraps the superclass handler in a filter,
 * and finishContentHandler closes it with writeMessageFinish. When a message-properties function
 * follows this node, properties are not sent at the start; instead the filter calls
 * emitMessageProperties at the first start tag, once that function has created the dynamic map.
 * Static, context and gathered properties share one map per execution, held in an
 * IoWriteMessageRuntimeExecutionContextImpl. A missing adaptor is reported through
 * maybeAdaptorError.
 */
package com.valtano.transform.runtime.func;

import com.valtano.transform.runtime.IoRuntimeExecutionContext;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.MapOrStructRuntimeInternal;
import com.valtano.transform.runtime.MapOutputContentHandler;

import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.Result;
import javax.xml.transform.stream.StreamResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.transform.runtime.api.MessageAdaptor;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * Writes the output as a message through the message adaptor
 */

public class IoWriteMessageRuntimeImpl
    extends IoWriteRuntimeImpl
{
    private static final Logger _log =
        LoggerFactory.getLogger(IoWriteMessageRuntimeImpl.class);

    /**
     * The properties to output when sending the message. These object may be of arbitrary type.
     */
    protected Map<String, Object> _properties;

    /**
     * Set in createContentHandler when the IO-write node remembered right after this one is a
     * message-properties function; it decides whether properties go out with writeMessageStart or
     * later through emitMessageProperties.
     */
    protected boolean _containsMessagePropertiesFunction;

    /**
     * Whether to write out context properties when writing out the message properties.
     */
    private boolean _writeContextProperties;

    @Override
    public IoRuntimeExecutionContext getExecutionContext(MapExecutionContextInternal ec)
    {
        // Dynamic properties are kept in this per-execution object, reached through
        // ec.getIoRuntimeExecutionContext(this), rather than in fields of the runtime.
        return new IoWriteMessageRuntimeExecutionContextImpl();
    }

    public IoWriteMessageRuntimeImpl()
    {
    }

    /**
     * Fixed/compile time/static properties to include in the msg
     */
    public Map<String, Object> getProperties()
    {
        return _properties;
    }

    public void setProperties(Map<String, Object> props)
    {
        _properties = props;
    }

    /**
     * Whether to output the context properties
     */
    public boolean isWriteContextProperties()
    {
        return _writeContextProperties;
    }

    public void setWriteContextProperties(boolean writeContextProperties)
    {
        _writeContextProperties = writeContextProperties;
    }

    /**
     * Properties gathered at runtime, using the message properties function
     */
    public void setDynamicProperties(MapExecutionContextInternal ec,
                                     Map<String, Object> dynamicProperties)
    {
        // The cast relies on getExecutionContext having created the context for this runtime.
        IoWriteMessageRuntimeExecutionContextImpl wmec = (IoWriteMessageRuntimeExecutionContextImpl) ec.getIoRuntimeExecutionContext(this);
        wmec.setDynamicProperties(dynamicProperties);
    }

    public Map<String, Object> getDynamicProperties(MapExecutionContextInternal ec)
    {
        IoWriteMessageRuntimeExecutionContextImpl wmec = (IoWriteMessageRuntimeExecutionContextImpl) ec.getIoRuntimeExecutionContext(this);
        return wmec.getDynamicProperties();
    }

    @Override
    public ContentHandler createContentHandler(final MapExecutionContextInternal ec,
                                               final MapOrStructRuntimeInternal mapRuntime,
                                               final MapOutputContentHandler moCh,
                                               final int ioExprInt,
                                               final String url)
    {
        IoRuntime ioRuntime = null;
        try {
            // Looks at the remembered IO-write node one past this one's index; an index out of
            // range leaves ioRuntime null.
            ioRuntime =(IoWriteRuntime) mapRuntime.getRememberedNode(MapOrStructRuntimeInternal.RN_IO_WRITE, ioExprInt + 1);
        } catch (IndexOutOfBoundsException ex) {
            // The remembered nodes may not be initialized for every invocation
        }

        IoWriteMessageRuntimeExecutionContextImpl wmec = (IoWriteMessageRuntimeExecutionContextImpl) ec.getIoRuntimeExecutionContext(this);
        // Clears the properties of any previous message, so the properties function starts a fresh
        // map and emission waits until that map exists.
        wmec.setDynamicProperties(null);
        
        if (ioRuntime != null && ioRuntime instanceof IoWriteMessagePropsRuntimeImpl) {
            _containsMessagePropertiesFunction = true;
        }

        ContentHandler ch = super.createContentHandler(ec, mapRuntime, moCh, ioExprInt, url);
        if (ch == null) {
            return null;
        }

        XMLFilterImpl newCh = new XMLFilterImpl() {
            private boolean _propsEmitted;

            @Override
            public void startElement(String uri, String localName, String qName, Attributes atts)
                throws SAXException
            {
                // If we have a properties creation function, we need to insert
                // the message properties and then finish up with the data
                if (_containsMessagePropertiesFunction && !_propsEmitted
                    && wmec.getDynamicProperties() != null) {
                    // Set before emitting so the properties are written once, at the first start
                    // tag after the gathered map exists.
                    _propsEmitted = true;
                    emitMessageProperties(ec, mapRuntime);
                }
                // Forwarding after the emit puts the properties ahead of the message data.
                super.startElement(uri, localName, qName, atts);
            }
        };
        newCh.setContentHandler(ch);
        
        return newCh;
    }

    protected void maybeAdaptorError(MapExecutionContextInternal ec)
    {
        // Test runs tolerate a missing adaptor without recording a status item.
        if (ec.isTestRun()) {
            return;
        }
        ec.getExecutionStatusInternal().addItem(4,
                                                331);
    }

    protected void addPropsToDynamic(MapExecutionContextInternal ec)
    {
        IoWriteMessageRuntimeExecutionContextImpl wmec = (IoWriteMessageRuntimeExecutionContextImpl) ec.getIoRuntimeExecutionContext(this);

        // Make sure the dynamicProperties are initialized
        if (wmec.getDynamicProperties() == null) {
            wmec.setDynamicProperties(new HashMap<String, Object>());
        }

        // The order sets precedence on duplicate keys: static properties overwrite gathered ones
        // and context properties overwrite both, e.g. gathered k=a with static k=b leaves k=b.
        if (_properties != null && _properties.size() > 0) {
            wmec.getDynamicProperties().putAll(_properties);
        }

        if (_writeContextProperties) {
            wmec.getDynamicProperties().putAll(ec.getExecutionProperties());
        }
    }

    @Override
    protected StreamResult selectWriter(MapExecutionContextInternal ec,
                                        MapOrStructRuntimeInternal mapRuntime,
                                        String url)
    {
        MessageAdaptor ma = ec.getMessageAdaptor();
        if (ma == null) {
            maybeAdaptorError(ec);
            return null;
        }

        Map<String, Object> props = _properties;
        // With a properties function, writeMessageStart gets no properties; otherwise the static
        // and context properties are merged into the dynamic map now, so writeMessageFinish
        // receives them too.
        if (_containsMessagePropertiesFunction) {
            // These will be written later when we get them from the message properties function
            props = null;
        } else {
            addPropsToDynamic(ec);
        }

        if (_log.isDebugEnabled()) {
            _log.debug("calling writeMessageStart: " + this + " hasMessageProps: "
                + _containsMessagePropertiesFunction + " props: " + props);
        }

        // Asks the adaptor for a StreamResult for this endpoint, telling it whether properties
        // will follow; that result is returned as the writer for the message body.
        Result res =
            ma.writeMessageStart(ec, StreamResult.class, 1,
                                 getEndpoint(), _containsMessagePropertiesFunction, props);

        return (StreamResult) res;
    }

    /**
     * This is used to prefix the normal message with properties generated by the
     * IoWriteMessageProperties function.
     */
    void emitMessageProperties(MapExecutionContextInternal ec, MapOrStructRuntimeInternal mapRuntime)
    {
        MessageAdaptor ma = ec.getMessageAdaptor();
        if (ma == null) {
            maybeAdaptorError(ec);
            return;
        }

        IoWriteMessageRuntimeExecutionContextImpl wmec = (IoWriteMessageRuntimeExecutionContextImpl) ec.getIoRuntimeExecutionContext(this);
        // Adds static and context properties to the map the properties function filled before it
        // is sent.
        addPropsToDynamic(ec);

        if (_log.isDebugEnabled()) {
            _log.debug("calling writeMessageProperties: " + this + " props: "
                + wmec.getDynamicProperties());
        }

        ma.writeMessageProperties(ec, wmec.getDynamicProperties());
    }

    @Override
    public void finishContentHandler(MapExecutionContextInternal ec,
                                     MapOrStructRuntimeInternal mapRuntime, ContentHandler ch)
    {
        // Capture the current stream result before the superclass finishes,
        // it is passed to writeMessageFinish.
        StreamResult sr = ec.peekCurrentStreamResult();
        
        super.finishContentHandler(ec, mapRuntime, ch);

        // The adaptor is checked only after the superclass finish, so the normal finishing still
        // runs without an adaptor.
        MessageAdaptor ma = ec.getMessageAdaptor();
        if (ma == null) {
            maybeAdaptorError(ec);
            return;
        }

        IoWriteMessageRuntimeExecutionContextImpl wmec = (IoWriteMessageRuntimeExecutionContextImpl) ec.getIoRuntimeExecutionContext(this);
        
        if (_log.isDebugEnabled()) {
            _log.debug("calling writeMessageFinish: " + this + " hasMessageProps: "
                + _containsMessagePropertiesFunction + " props: " + wmec.getDynamicProperties());
        }

        // Closes the message with the stream result captured before super ran and the
        // per-execution dynamic properties.
        ma.writeMessageFinish(ec, sr, getEndpoint(), wmec.getDynamicProperties());
    }
}
