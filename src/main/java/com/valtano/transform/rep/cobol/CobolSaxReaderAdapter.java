/*
 * Wraps a COBOL SAX reader so that a parse records read failures as status items in the execution
 * results instead of throwing them. It also acts as the content handler's document locator,
 * reporting byte offsets. parse registers itself as the locator, turns a character-stream source
 * into a byte stream, and then delegates to the superclass. Caught exceptions become error items
 * carrying text and the document's system id. For reader exceptions the item also carries the
 * failing element's path and byte offset.
 */
package com.valtano.transform.rep.cobol;

import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.rep.Messages;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.StatusItemInternal;
import com.valtano.transform.runtime.func.IoRuntime;
import com.valtano.transform.struct.StructNode;
import com.valtano.util.ByteLocator;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import javax.xml.transform.Source;
import javax.xml.transform.SourceLocator;
import javax.xml.transform.stream.StreamSource;

import org.apache.avro.Schema;
import org.eclipse.osgi.util.NLS;
import org.talend.transform.io.cobol.CobolConfiguration;
import org.talend.transform.io.cobol.CobolSaxReader;
import org.talend.transform.io.cobol.CobolSaxReaderException;
import org.talend.transform.io.utils.ReaderInputStream;
import org.xml.sax.SAXException;

/**
 * COBOL SAX reader that acts as its own document locator and reports read
 * errors as status items instead of throwing them.
 */
public class CobolSaxReaderAdapter
    extends CobolSaxReader
    implements ByteLocator, SourceLocator
{
  final private MapExecutionContextInternal _mapEc;

  private final ExecutionStatusInternal              _results;

  /**
   * Together with _mapEc, this is used only to look up the document system id attached to each
   * error item.
   */
  private final IoRuntime         _ioRuntime;

  /**
   * Whether its struct node is null decides how addErrorElementLocation records the failing
   * element.
   */
  private final RuntimeElemNode            _rootElem;

  private final boolean                     _showDocument;

  public CobolSaxReaderAdapter(RuntimeElemNode rootElem, Schema schema,
      ExecutionStatusInternal results, MapExecutionContextInternal mapEc, IoRuntime ioRuntime,
      CobolConfiguration config)
  {
    // Delegates with showDocument set to false.
    this(rootElem, schema, results, mapEc, ioRuntime, config, false);
  }

  public CobolSaxReaderAdapter(RuntimeElemNode rootElem, Schema schema,
      ExecutionStatusInternal results, MapExecutionContextInternal mapEc, IoRuntime ioRuntime,
      CobolConfiguration config, boolean showDocument)
  {
    super(schema, config);
    _showDocument = showDocument;
    _rootElem = rootElem;
    _mapEc = mapEc;
    _results = results;

    _ioRuntime = ioRuntime;
  }

  @Override
  public void parse(Source input)
      throws java.io.IOException, SAXException
  {
    // Set before parsing starts so the handler can ask this adapter for offsets during its
    // callbacks.
    getContentHandler().setDocumentLocator(this);

    try {
      // A character stream is turned into a byte stream for the reader
      if ((input instanceof StreamSource)
          && (((StreamSource) input).getReader() != null)) {
        Reader reader = ((StreamSource) input).getReader();
        // The COBOL reader is given bytes, so a Reader source is wrapped here. Any other source,
        // including a StreamSource that holds only an InputStream or system id, passes through
        // unchanged.
        InputStream is = new ReaderInputStream(reader);
        super.parse(new StreamSource(is));
      } else {
        super.parse(input);
      }

    } catch (CobolSaxReaderException e) {
      StatusItemInternal re;
      // Both catch blocks add an item with the same two codes; they differ only in the details
      // attached afterwards.
      re = _results.addItem(64, 1504);
      re.setText(NLS.bind(Messages.CobolReader_ReadError,
          e.getMessage()));
      addErrorElementLocation(re, e);
      re.setByteOffset((int) e.getOffset());
      re.setSystemId(_ioRuntime.getDocumentSystemId(_mapEc));

    } catch (Exception e) {
      // Any other exception lands here, including the IOException or SAXException that the
      // delegate may throw, so parse does not rethrow them. The item gets the exception object
      // itself, and its text is prefixed with the IO runtime's string form.
      StatusItemInternal re;
      re = _results.addItem(64, 1504);
      re.setException(e);
      re.setSystemId(_ioRuntime.getDocumentSystemId(_mapEc));

      re.setText(_ioRuntime.toString()
          + NLS.bind(Messages.CobolReader_ReadError, e.getMessage()));
    }
  }

  /**
   * With no root struct, the element path is stored as a plain description. Otherwise it is
   * recorded as an element node under the root struct's identifying path.
   */
  private void addErrorElementLocation(StatusItemInternal re, CobolSaxReaderException e)
  {
    StructNode rootStruct = _rootElem.getStructNode();
    if (rootStruct == null) {
      re.addDescription(Messages.CobolSaxReaderAdapter_Element,
          e.getIdentifyingPath());
    } else {
      re.addNode(102,
          NodeTypeNumbers.STRUCT,
          rootStruct.getIdentifyingPath(), NodeTypeNumbers.ELEM,
          e.getIdentifyingPath());
    }
  }

  /**
   * Returns the byte offset, limited to Integer.MAX_VALUE.
   */
  @Override
  public int getOffset()
  {
    // For example, an offset of 3,000,000,000 is above 2,147,483,647 and is returned as
    // Integer.MAX_VALUE, while 1,024 is returned unchanged.
    long llOffset = getLongOffset();

    if (llOffset > Integer.MAX_VALUE) {
      return Integer.MAX_VALUE;
    } else {
      return (int) llOffset;
    }
  }

  @Override
  public int compareTo(Object o)
  {
    // Don't know what to do here
    return 0;
  }

  /**
   * Tells callers that values from getOffset count bytes rather than characters.
   */
  public boolean isByteLocator()
  {
    return true;
  }

  /**
   * This and isInitialLocatorAccurate return true for every call, with no check of the reader's
   * state.
   */
  public boolean isLocatorAccurateAtStartElem()
  {
    return true;
  }

  public boolean isInitialLocatorAccurate()
  {
    return true;
  }

}
