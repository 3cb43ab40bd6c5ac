package com.valtano.transform.rep.json.tdm;

import java.io.IOException;
import java.io.Reader;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.io.IOContext;

/**
 * A Jackson factory whose parsers over character readers also take ISODATE(...) and NumberLong
 * values ({@link TdmReaderBasedParser}).
 */
public class TdmJsonFactory extends JsonFactory {

  @Override
  protected JsonParser _createJsonParser(Reader r, IOContext ctxt) throws IOException {
    return new TdmReaderBasedParser(ctxt, _parserFeatures, r, _objectCodec,
        _rootCharSymbols.makeChild(isEnabled(JsonParser.Feature.CANONICALIZE_FIELD_NAMES),
            isEnabled(JsonParser.Feature.INTERN_FIELD_NAMES)));
  }
}
