/*
 * Lets the runtime handle dom4j sources and results without a compile-time dependency by holding
 * reflected dom4j classes and methods in fields. The constructor tries to load them once. If that
 * finds nothing, the first isDom4jResult or isDom4jSource call tries one more time; after that,
 * misses return false without retrying. setupContentHandler and getXmlFromDocumentSource use the
 * reflected members without null checks, so they belong after an is-check has returned true.
 */
package com.valtano.transform.runtime;

import com.valtano.util.Util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.xml.sax.ContentHandler;

// This class is used to determine whether there is dom4j on class path
// and to work with dom4j sources and results through reflection
public class Dom4jHelper 
{
    protected Class _document;

    protected Class _documentSourceClass;

    protected Class _documentResultClass;

    protected Class _saxContentHandlerClass;

    protected Method _documentResultSetContentHandler;

    protected Method _documentSourceGetDocument;

    protected Method _documentAsXml;

    /**
     * False after the constructor's load and true once a lazy retry has been made; it limits the
     * two is-methods to a single retry.
     */
    protected boolean _attemptedOnDemand;
    
    protected static final boolean ONDEMAND = true;

    public Dom4jHelper() 
    {
        // Passing false leaves the lazy retry available for the first is-check.
        loadClassDefinitions(! ONDEMAND);
    }

    protected void loadClassDefinitions(boolean onDemand)
    {
        _attemptedOnDemand = onDemand;
        ClassLoader loader = Thread.currentThread()
            .getContextClassLoader();
        loadClassDefinitions(loader);

        // Fall back to the classloader of this class
        if (_document == null) {
            loadClassDefinitions(Dom4jHelper.class.getClassLoader());
        }
            
        _attemptedOnDemand = onDemand;
    }
    
    /**
     * Loads each class and method in sequence. A missing class or method stops the sequence and
     * the exception is swallowed, so fields loaded before the failure keep their values and later
     * ones stay null.
     */
    protected void loadClassDefinitions(ClassLoader loader)
    {
        try {
            _document = loader.loadClass("org.dom4j.Document");
            _documentAsXml = _document.getMethod("asXML",
                                                 (Class[])null);
            _documentSourceClass = loader.loadClass("org.dom4j.io.DocumentSource");
            _documentSourceGetDocument = _documentSourceClass.getMethod("getDocument",
                                                                          (Class[])null);
            _documentResultClass = loader.loadClass("org.dom4j.io.DocumentResult");
            _saxContentHandlerClass = loader.loadClass("org.dom4j.io.SAXContentHandler");
            _documentResultSetContentHandler = _documentResultClass.getMethod("setHandler",
                                                                              new Class[] {ContentHandler.class});
                                                                              
        } catch (ClassNotFoundException e) {
            // dom4j not on classpath
        } catch (SecurityException e) {
            // dom4j not on classpath
        } catch (NoSuchMethodException e) {
            // dom4j not on classpath
        }
    }

    public ContentHandler setupContentHandler(Object dom4jResult)
    {
        ContentHandler ch = null;
        try {
            // Creates a fresh dom4j SAX content handler and installs it on the given
            // DocumentResult through setHandler, so SAX events sent to the returned handler build
            // that result's document.
            ch = (ContentHandler)_saxContentHandlerClass.newInstance();
            _documentResultSetContentHandler.invoke(dom4jResult,
                                                    new Object[] {ch});
        } catch (InstantiationException e) {
            Util.impossible(e);
        } catch (IllegalAccessException e) {
            Util.impossible(e);
        } catch (IllegalArgumentException e) {
            Util.impossible(e);
        } catch (InvocationTargetException e) {
            Util.impossible(e);
        }
        return ch;
    }
    public boolean isDom4jResult(Object obj) 
    {
        if (_documentResultClass == null) {
            // If we already attempted on demand, don't attempt again
            if (_attemptedOnDemand)
                return false;
            // The dom4j classes may not have been loaded yet
            loadClassDefinitions(ONDEMAND);
        }
        // Checked again because the lazy retry may also have failed to find dom4j.
        if (_documentResultClass == null)
            return false;
        
        if (obj == null)
            return false;
        // isAssignableFrom also accepts subclasses of DocumentResult.
        return _documentResultClass.isAssignableFrom(obj.getClass());
    }

    public boolean isDom4jSource(Object obj) 
    {
        if (_documentSourceClass == null) {
            // If we already attempted on demand, don't attempt again
            if (_attemptedOnDemand)
                return false;
            // The dom4j classes may not have been loaded yet
            loadClassDefinitions(ONDEMAND);
        }
        if (_documentSourceClass == null)
            return false;
        if (obj == null)
            return false;
        return _documentSourceClass.isAssignableFrom(obj.getClass());
    }

    public String getXmlFromDocumentSource(Object dom4jSource)
    {
        try {
            // Unwraps the dom4j document held by the source, then serialises it with
            // Document.asXML to return the XML text.
            Object doc = _documentSourceGetDocument.invoke(dom4jSource,
                                                           (Object[])null);
            return (String)_documentAsXml.invoke(doc,
                                                 (Object[])null);
        } catch (IllegalArgumentException e) {
            Util.impossible(e);
        } catch (IllegalAccessException e) {
            Util.impossible(e);
        } catch (InvocationTargetException e) {
            Util.impossible(e);
        }
        // Reached only after one of the reflection exceptions above was caught.
        return null;
    }
}
