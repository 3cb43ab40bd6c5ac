/*
 * Serves as both SAX reader and Locator for JSON input guided by an Avro schema. When built with
 * an input stream, parse first runs a separate token pass over that stream to fill a location
 * cache, publishes the cache to the shared JsonLocatorService, then parses the given Source while
 * answering line and column from the cache. Without a stream, parsing and positions come from the
 * superclass alone.
 */
package com.valtano.transform.rep.json;

import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.func.IoRuntime;
import com.valtano.util.LocatorReader;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import org.apache.avro.Schema;
import org.talend.transform.io.ObjectSource;
import org.talend.transform.io.json.input.JsonReaderConfig;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class JsonSaxReaderLocator extends JsonSaxReaderAdapter implements Locator, LocatorReader {

  private Schema schema;

  private JsonLocationCache locationCache;

  private String systemId;

  private InputStream inputStream;

  private final ExecutionStatusInternal results;

  private final MapExecutionContextInternal mapEc;

  private final IoRuntime ioRuntime;

  public JsonSaxReaderLocator(final Schema avroSchema, final InputStream is,
      final ExecutionStatusInternal results, final MapExecutionContextInternal mapEc,
      IoRuntime ioRuntime, RuntimeElemNode rootElem) {
    super(avroSchema, new JsonReaderConfig(), rootElem, results);
    this.results = results;
    this.mapEc = mapEc;
    this.ioRuntime = ioRuntime;

    inputStream = is;
    schema = avroSchema;

    // One cache per reader: the location pass writes into it, and the wrapping content handler is
    // given the same instance.
    locationCache = new JsonLocationCache();
  }

  /** Without a context there is no location pass; positions are those of the reader. */
  public JsonSaxReaderLocator(final Schema avroSchema) {
    this(avroSchema, null, null, null, null, null);
  }

  protected ExecutionStatusInternal getResults() {
    return results;
  }

  protected MapExecutionContextInternal getMapExecutionContext() {
    return mapEc;
  }

  protected IoRuntime getIoRuntime() {
    return ioRuntime;
  }

  // All SAX calls go through here before they get dispatched to the downstream user
  @Override
  public void setContentHandler(ContentHandler c) {
    // Every handler set by a caller is wrapped together with this reader's cache and status sink
    // before the superclass sees it.
    JsonContentHandlerImpl contentHandler = new JsonContentHandlerImpl(c, locationCache, getResults());
    super.setContentHandler(contentHandler);
  }

  @Override
  public void parse(final Source input) throws IOException, SAXException {
    // The system id is captured before the stream check, so getSystemId answers on both paths.
    setSystemId(input);
    if (inputStream == null) {
      super.parse(input);
      return;
    }

    try {
      JsonTokenStreamReader jsonReader = new JsonTokenStreamReader(getMapExecutionContext(), getIoRuntime(),
          schema);
      // Reader and cache refer to each other: the reader records positions into the cache, and the
      // cache uses the reader as its locator.
      jsonReader.setLocationCache(locationCache);
      locationCache.setLocator(jsonReader);

      // The DefaultHandler ignores every event, so this pass only records positions and nothing
      // reaches the caller's handler.
      jsonReader.setContentHandler(new DefaultHandler());

      StreamSource source = new StreamSource(inputStream);
      jsonReader.parse(source);
    } catch(Exception e) {
      // A failed pass marks the cache invalid and reports the exception to the status sink instead
      // of rethrowing, so the main parse still runs.
      locationCache.setInvalid();

      getResults().addItem(4, 1400, e);
    } finally {
      // must set the cache into JsonLocatorService in any case
      // no matter exceptions happened or not
      JsonLocatorService cacheService = JsonLocatorService.getInstance();
      cacheService.setCache(locationCache.getCache());
    }

    ContentHandler ch = getContentHandler();
    // The handler receives this object as its locator, so its position queries during the main
    // parse read from the cache.
    ch.setDocumentLocator(this);

    super.parse(input);
  }

  protected void setSystemId(Source source) {
    // Other Source kinds leave the previously stored system id in place.
    if (source instanceof StreamSource) {
      systemId = ((StreamSource)source).getSystemId();

    } else if (source instanceof ObjectSource) {
      systemId = ((ObjectSource)source).getSystemId();
    }
  }

  @Override
  public boolean isLocatorAccurateAtStartElem() {
    return true;
  }

  @Override
  public boolean isInitialLocatorAccurate() {
    return true;
  }

  @Override
  public int getColumnNumber() {
    return inputStream == null ? super.getColumnNumber() : locationCache.getColumnNumber();
  }

  @Override
  public int getLineNumber() {
    return inputStream == null ? super.getLineNumber() : locationCache.getLineNumber();
  }

  @Override
  public String getPublicId() {
    // No separate public id is kept; the system id is returned.
    return systemId;
  }

  @Override
  public String getSystemId() {
    return systemId;
  }
}
