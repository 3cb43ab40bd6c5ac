package com.valtano.transform.rep.json;

import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.RuntimeElemNode;

import java.io.IOException;

import javax.xml.transform.Source;

import org.apache.avro.Schema;
import org.talend.transform.io.ObjectSource;
import org.talend.transform.io.json.input.JsonReaderConfig;
import org.talend.transform.io.json.input.JsonSaxErrorHandler;
import org.talend.transform.io.json.input.JsonSaxReader;
import org.talend.transform.runtime.api.JavaObjectSource;
import org.xml.sax.SAXException;

// adapt jsonSaxReader to support runtime report facilities
public class JsonSaxReaderAdapter extends JsonSaxReader {

  private final ExecutionStatusInternal _results;

  private final RuntimeElemNode _rootNode;

  /**
   * @param avroSchema previously built avro schema
   * @param config JSON specific configuration settings
   * @param rootNode node specifying the schema root element value
   * @param results runtime report support
   */
  public JsonSaxReaderAdapter(Schema avroSchema, JsonReaderConfig config, RuntimeElemNode rootNode,
      ExecutionStatusInternal results) {
    super(avroSchema, config);

    _results = results;
    _rootNode = rootNode;
  }

  /**
   * Main parse interface
   * 
   * Handles JavaObjectSource deserialization.
   * 
   * @param input source to parse
   * @exception java.io.IOException I/0 problem
   * @exception org.xml.sax.SAXException any SAX exception, possibly wrapping another exception
   */
  @Override
  public void parse(Source input)
      throws IOException, SAXException {
    Source deserialized = input;

    // specific customization for JavaObjectSource deserialization
    if (input instanceof JavaObjectSource) {
      // The wrapped object is handed to the base reader as an ObjectSource. Every other Source
      // type passes through unchanged.
      deserialized = new ObjectSource(((JavaObjectSource) input).getObject());
    }

    super.parse(deserialized);
  }

  /**
   * Provides JsonSaxErrorHandler with _results and _rootNode for runtime support.
   * 
   * @param jsonSaxReader this
   * @return a JsonSaxErrorHandlerAdapter
   */
  public JsonSaxErrorHandler newJsonSaxErrorHandler(JsonSaxReader jsonSaxReader) {
    // Each call builds a new handler that shares this reader's report and root node. The reader
    // argument is not used.
    return new JsonSaxErrorHandlerAdapter(_rootNode, _results);
  }

}
