/*
 * Writes SAX record events as a list of hash maps, through a HashMapSaxWriter built from the
 * record schema and the result it is given. In a test run it also keeps a second document writer.
 * Every SAX event goes to the hash-map writer first and then to that writer. Stream outputs are
 * handed to the document writer, while the hash-map writer gets a fresh ObjectResult holding an
 * empty LinkedList. Outside a test run no document writer is kept, the stream getters return null,
 * and the stream setters do nothing.
 */
package com.valtano.transform.rep.map;

import com.valtano.transform.rep.SaxWriterAdapterBase;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.func.IoRuntime;
import com.valtano.transform.runtime.rep.RepRuntimeImpl;

import java.io.OutputStream;
import java.io.Writer;
import java.util.LinkedList;
import java.util.Map;

import javax.xml.transform.Result;
import javax.xml.transform.stream.StreamResult;

import org.apache.avro.Schema;
import org.talend.transform.io.ObjectResult;
import org.talend.transform.io.hashmap.HashMapSaxWriter;
import org.talend.transform.runtime.api.JavaObjectResult;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class HashmapSaxWriterAdapter extends SaxWriterAdapterBase<HashMapSaxWriter> {

    /**
     * Read once from the execution context in the constructor; every test-run branch below depends
     * on it.
     */
    boolean isTestRun = false;

    SaxWriterAdapterBase documentWriter;
    
    public HashmapSaxWriterAdapter(Schema recordSchema,
            ExecutionStatusInternal results,
            MapExecutionContextInternal mapEc,
            IoRuntime ioRuntime) {
        super(recordSchema, results, mapEc, ioRuntime);
        isTestRun = mapEc.isTestRun();
    }
    
    public void setDocumentWriter(SaxWriterAdapterBase pDocumentWriter) {
        // Outside a test run the given writer is dropped, so documentWriter stays null.
        if (isTestRun) { 
            documentWriter = pDocumentWriter;
        }
    }
    
    
    public Writer getOutputCharStream() {
        if (isTestRun && documentWriter != null) { 
            return documentWriter.getOutputCharStream();
        }
        
        return null;
    }
                
    public void setOutputByteStream(OutputStream pOutput) {
        if (isTestRun && documentWriter != null) { 
            // Unlike setOutputCharStream, this does not install a new ObjectResult for the
            // hash-map writer.
            documentWriter.setOutputByteStream(pOutput);
        }
    }
    

    public OutputStream getOutputByteStream() {
        if (isTestRun && documentWriter != null) { 
            return documentWriter.getOutputByteStream();
        }
        
        return null;
    }
    
    public void setOutputCharStream(Writer pWriter) {
        if (isTestRun && documentWriter != null) {
            documentWriter.setOutputCharStream(pWriter);
            
            // The char stream now belongs to the document writer, so the hash-map writer is moved
            // to its own new in-memory list.
            setResult(createHashMapResult());
        }
    }
    
    private Result createHashMapResult() {
        ObjectResult result = new ObjectResult();
        result.setObject(new LinkedList<Map<String, Object>>());
        
        return result;
    }

    public void setResult(Result pResult) {
        Result hashMapResult = pResult;
        
        // For example, a test run given a file StreamResult routes that stream to the document
        // writer and writes the maps to a new ObjectResult instead.
        if (isTestRun && pResult instanceof StreamResult) {
            documentWriter.setResult(pResult);
            
            // Replace the specified StreamResult by an ObjectResult
            hashMapResult = createHashMapResult();
        }
        
        // JavaObjectResult is checked before ObjectResult. Anything that is neither is passed to
        // RepRuntimeImpl.checkResult with JavaObjectResult as the expected type.
        if (hashMapResult instanceof JavaObjectResult) {
            setJavaObjectResult((JavaObjectResult)hashMapResult);
        }
        else if (hashMapResult instanceof ObjectResult)
            setObjectResult((ObjectResult)hashMapResult);
        else {
            RepRuntimeImpl.checkResult(getMapEc(), hashMapResult, JavaObjectResult.class);
        }
    }
    
    public void setObjectResult(ObjectResult pResult) {
        // Add a LinkedList if the result has no object
        if (pResult.getObject() == null ) {
            pResult.setObject(new LinkedList<Map<String, Object>>());
        }

        // Each call builds a new HashMapSaxWriter bound to the given result and makes it the
        // current SAX writer.
        setSaxWriter(new HashMapSaxWriter(getSchema(), pResult));
    }

    public void setJavaObjectResult(JavaObjectResult pResult) {
        // Add a LinkedList if the result has no object
        if (pResult.getObject() == null ) {
            pResult.setObject(new LinkedList<Map<String, Object>>());
        }

        // The new ObjectResult is built from the JavaObjectResult's object, which was set to an
        // empty LinkedList above if it was null.
        setObjectResult(new ObjectResult(pResult.getObject()));
    }
    
    // In a test run, the SAX events are also forwarded to the document writer
    public void startElement(String uri, String localName, String qName,
            Attributes atts) throws SAXException {        
        // The hash-map writer handles each event before the document writer does.
        super.startElement(uri, localName, qName, atts);
        
        if (isTestRun && documentWriter != null) {
            documentWriter.startElement(uri, localName, qName, atts);
        }
    }

    public void endElement(String uri, String localName, String qName) throws SAXException{
        super.endElement(uri, localName, qName);
        
        if (isTestRun && documentWriter != null) {
            documentWriter.endElement(uri, localName, qName);
        }
    }

    public void characters(char[] ch, int start, int length) throws SAXException{
        super.characters(ch, start, length);
        
        if (isTestRun && documentWriter != null) {
            documentWriter.characters(ch, start, length);
        }
    }

    public void startDocument() throws SAXException {
        super.startDocument();
        
        if (isTestRun && documentWriter != null) {
            documentWriter.startDocument();
        }
    }

    public void endDocument() throws SAXException {
        super.endDocument();
        
        if (isTestRun && documentWriter != null) {
            documentWriter.endDocument();
        }
    }
}
