/*
 * An Avro SAX reader that unwraps JavaObjectSource inputs into ObjectSource before parsing. It
 * records any parse failure as a status item instead of throwing. Each item holds the exception,
 * the document system id from the IO runtime, and a message built from the runtime's text, a
 * read-error prefix and the exception message.
 */
package com.valtano.transform.rep.avro;

import com.valtano.transform.rep.Messages;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.StatusItemInternal;
import com.valtano.transform.runtime.func.IoRuntime;

import java.io.IOException;

import javax.xml.transform.Source;

import org.apache.avro.Schema;
import org.talend.transform.io.ObjectSource;
import org.talend.transform.io.avro.AvroSaxReader;
import org.talend.transform.runtime.api.JavaObjectSource;
import org.xml.sax.SAXException;

public class AvroSaxReaderAdapter extends AvroSaxReader {

  private final ExecutionStatusInternal _results;
  private final IoRuntime _ioRuntime;
  private final MapExecutionContextInternal _mapEc;

  public AvroSaxReaderAdapter(Schema avroSchema, ExecutionStatusInternal ec, MapExecutionContextInternal mapEc,
      IoRuntime runtime) {
    super(avroSchema);
    _ioRuntime = runtime;
    _results = ec;
    _mapEc = mapEc;
  }

  @Override
  public void parse(Source s) throws IOException, SAXException {
    Source avroSource = null;

    try {
      avroSource = adapt(s);
      super.parse(avroSource);
    } catch (Exception e) {
      // Every Exception is caught here, so callers learn of a failed parse only through the items
      // in _results and not through the declared throws.
      StatusItemInternal re = _results.addItem(64, 2402);
      re.setException(e);
      re.setSystemId(_ioRuntime.getDocumentSystemId(_mapEc));
      re.setText(_ioRuntime.toString() + Messages.AvroReader_ReadError + e.getMessage());
    }
  }

  /**
   * An object that is already an ObjectSource is used as it is, any other wrapped object is put in
   * a new ObjectSource, and sources that are not JavaObjectSource pass through unchanged.
   */
  private Source adapt(Source from) {
    Source avroSource = null;
    if (from instanceof JavaObjectSource) {
      Object o = ((JavaObjectSource) from).getObject();
      if (o instanceof ObjectSource)
        avroSource = (Source) o;
      else
        avroSource = new ObjectSource(o);
    } else
      avroSource = from;
    return avroSource;
  }
}
