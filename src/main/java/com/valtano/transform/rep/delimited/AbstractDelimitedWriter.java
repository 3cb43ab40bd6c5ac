package com.valtano.transform.rep.delimited;

import com.valtano.base.LoggerSupport;
import com.valtano.transform.rep.Messages;
import com.valtano.transform.runtime.ElemLookupFilter;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.MapOutputContentHandler;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.StatusItemInternal;
import com.valtano.transform.runtime.func.IoRuntime;
import com.valtano.transform.runtime.rep.DelimitedRepRuntimeImpl;
import com.valtano.transform.struct.ElemNode;
import com.valtano.util.Serializer;
import com.valtano.util.StringUtils;
import com.valtano.util.Util;
import com.valtano.utillog.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.Result;
import javax.xml.transform.stream.StreamResult;

import org.talend.transform.io.ObjectResult;
import org.talend.transform.runtime.api.JavaObjectResult;
import org.talend.transform.runtime.common.ConversionException;
import org.talend.transform.runtime.common.DateConverter;
import org.talend.transform.runtime.common.SeverityLevel;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Turns SAX events into delimited or positional output. Subclasses supply the actual writing, the
 * binary conversion and the output streams.
 */
public abstract class AbstractDelimitedWriter extends ElemLookupFilter
    implements Serializer {

  private static final Log _log = LoggerSupport.makeLogger();

  /**
   * The node for this representation, which contains all of the configuration
   * parameters
   */
  protected DelimitedRepRuntimeImpl _repNode;

  /**
   * I/O instance which we are either writing to, or reading from
   */
  protected IoRuntime _ioRuntime;

  /**
   * Number of chars written since the start of the element
   */
  protected int _charsWrittenLen;

  /**
   * Encoding to be used for the output document
   */
  protected String _encoding;

  /**
   * Current and previous element end events - used for shortness detection
   */
  protected RuntimeElemNode _currentElem;
  protected RuntimeElemNode _prevEndedElem;

  /**
   * Table to keep track of how many times we make a particular element
   * (increased on end element, used to detect shortness of occurrence)
   *
   */
  protected Map<RuntimeElemNode, Integer> _elemCounts;

  /**
   * Current column - used in positional writing mode
   */
  protected int _currentColumn;

  // Pad Bytes
  protected byte _padByte;
  protected byte _stringPadByte;

  protected boolean _positional;
  protected boolean _padOccurs;

  /**
   * Newline to use
   */
  protected String _newLine;

  protected char _newLineTrigger;
  protected char _newLineIgnore;

  public AbstractDelimitedWriter(DelimitedRepRuntimeImpl repNode,
      IoRuntime runtime,
      MapExecutionContextInternal ec, RuntimeElemNode rootElem) {
    super(rootElem, ec, false);

    _repNode = repNode;
    _ec = ec;
    _ioRuntime = runtime;

    _elemCounts = new HashMap();

    _encoding = _repNode.getEncodingOrDefault();

    _positional = _repNode.isPositional();
    _padOccurs = _repNode.isPadOccurs();
    _newLine = _repNode.getNewLineToUse();

    // String fields are padded with the first byte of a space in the output encoding.
    String pad = new String(" "); //$NON-NLS-1$
    try {
      byte[] bytes = pad.getBytes(_encoding);
      _stringPadByte = bytes[0];
    } catch (UnsupportedEncodingException e) {
      // Won't happen
      Util.impossible(e);
    }

    // Newlines of more than two chars are rejected.
    if (_newLine.length() < 0 || _newLine.length() > 2) {
      Util.impossible(
          "Can't handle newline value of: " + _newLine); //$NON-NLS-1$
    }

    // An empty newline uses a space as trigger. For a two-char newline such as CR LF, the second
    // char is kept as the one to ignore.
    _newLineTrigger = (_newLine.length() == 0) ? ' ' : _newLine.charAt(0);
    if (_newLine.length() == 2) {
      _newLineIgnore = _newLine.charAt(1);
    }
    _currentColumn = 1;

    // Hidden elements are written too unless the context shows elements.
    if (!ec.isShowElem()) {
      _onlyVisible = false;
    }
  }

  /**
   * Sets the result destination. It may be a JavaObjectResult, an ObjectResult
   * or a StreamResult. In all cases, the result object may be a Writer or an
   * OutputStream.
   *
   * @param result - JavaObjectResult, ObjectResult or StreamResult
   */
  @Override
  public void setResult(Result result) {
    // A StreamResult tries its OutputStream first and falls back to its Writer.
    if (result instanceof JavaObjectResult) {
      JavaObjectResult javaObjectResult = (JavaObjectResult) result;

      if (!setExpectedOutput(javaObjectResult.getObject())) {
        Util.impossible(
            "JavaObjectResult object must be either an OutputStream or a Writer");
      }
    } else if (result instanceof ObjectResult) {
      ObjectResult objectResult = (ObjectResult) result;

      if (!setExpectedOutput(objectResult.getObject())) {
        Util
            .impossible("ObjectResult object must be either an OutputStream or a Writer");
      }
    } else if (result instanceof StreamResult) {
      StreamResult sr = (StreamResult) result;

      if (!setExpectedOutput(sr.getOutputStream()) &&
          !setExpectedOutput(sr.getWriter())) {
        Util.impossible("Only an OutputStream or a Writer are supported here");
      }
    } else {
      Util.impossible(
          "Result of type " + result.getClass() + " is not supported");
    }
  }

  /**
   * Returns false for null or an unsupported type so the caller can try another source or report.
   */
  private boolean setExpectedOutput(Object expectedOutput) {
    if (expectedOutput == null) {
      return false;
    }

    if (expectedOutput instanceof OutputStream) {
      setOutputByteStream((OutputStream) expectedOutput);
    } else if (expectedOutput instanceof Writer) {
      setOutputCharStream((Writer) expectedOutput);
    } else {
      return false;
    }

    return true;
  }

  /**
   * A max size of -1 means no limit. Data type 22 alone may exceed by exactly one char: max 10
   * allows 11 chars, and 12 is reported.
   */
  protected void checkLength() {
    int maxSize = _currentElem.getMaxSize();
    if (maxSize != -1 && _charsWrittenLen > maxSize) {
      if (_charsWrittenLen == (maxSize + 1)) {

        // This datatype is allowed one extra character
        int dt = _currentElem.getDataType();
        if (dt == 22) {
          return;
        }
      }
      StatusItemInternal si =
          _ec.getExecutionStatusInternal().addItem(4, 500);
      si.addNode(_currentElem);
      si.addDescription(Messages.AbstractDelimitedWriter_0,
          Integer.toString(_charsWrittenLen));
    }
  }

  @Override
  public void setOutputCharStream(Writer writer) {
    // setResult routes here, so a subclass that accepts output must override both setters.
    Util.impossible("should not be called on this"); //$NON-NLS-1$
  }

  @Override
  public void setOutputByteStream(OutputStream output) {
    Util.impossible("should not be called on this"); //$NON-NLS-1$
  }

  @Override
  public void startDocument() throws SAXException {
    super.startDocument();
  }

  @Override
  public void endDocument() throws SAXException {
    super.endDocument();
  }

  /**
   * Counts end events per element until shortness for it is handled and the count is reset.
   */
  protected void incrementElemInstanceCount(RuntimeElemNode elemNode) {
    Integer count = _elemCounts.get(elemNode);
    if (count == null) {
      count = new Integer(1);
    } else {
      count = new Integer(count.intValue() + 1);
    }

    _elemCounts.put(elemNode, count);
  }

  protected void resetElemInstanceCount(RuntimeElemNode elemNode) {
    _elemCounts.remove(elemNode);
  }

  protected int getElemInstanceCount(RuntimeElemNode elemNode) {
    Integer count = _elemCounts.get(elemNode);
    if (count == null) {
      return 0;
    }

    return count;
  }

  /**
   * parentOccurs -1 marks the top call: missing = min occurs minus the times seen. Below that,
   * each missing parent occurrence needs min occurs of the child, at least one. Example: min 3,
   * seen 1 gives 2 missing; a child with min 2 then gives 4, and a min size of 5 writes 20 pad
   * chars.
   */
  protected void handleShortness(RuntimeElemNode prevEndedElem,
      int parentOccurs) throws SAXException {

    int occursShortness = 0;

    // Calculate the occurrence shortness
    int thisOccurs = prevEndedElem.getOccurMinTimes();
    if (parentOccurs == -1) {
      if (thisOccurs > 0) {
        occursShortness = thisOccurs - getElemInstanceCount(prevEndedElem);
      }
    } else {
      if (thisOccurs > 0) {
        occursShortness = (parentOccurs * thisOccurs);
      } else {
        occursShortness = parentOccurs;
      }
    }

    // Zero or negative means the minimum was met or exceeded.
    if (occursShortness <= 0) {
      return;
    }

    // Pad out the missing occurrences
    if (prevEndedElem.getMinSize() > 0) {
      int len = occursShortness * prevEndedElem.getMinSize();
      for (int j = 0; j < len; j++) {
        write((char) _padByte);
      }
    }

    int children = prevEndedElem.getChildCount();
    for (int i = 0; i < children; i++) {
      handleShortness((RuntimeElemNode) (prevEndedElem.getChildAt(i)),
          occursShortness);
    }
  }

  /**
   * A descendant's run ends when an ancestor closes, so its missing occurrences are padded now.
   */
  protected void maybeShortOccursAtEndElement(RuntimeElemNode elemNode)
      throws SAXException {
    if (_prevEndedElem == null) {
      return;
    }
    // If the prev elem is the current one, nothing to do
    if (elemNode == _prevEndedElem) {
      return;
    }
    if (elemNode.isAncestorOf(_prevEndedElem)) {
      // We have a previous element which is a descendant - we might not
      // have it at the correct number of time.
      handleShortness(_prevEndedElem, -1);
      resetElemInstanceCount(_prevEndedElem);
      _prevEndedElem = null;
    }
  }

  /**
   * A following sibling starting also ends the previous element's run.
   */
  protected void maybeShortOccursAtStartElement(RuntimeElemNode elemNode)
      throws SAXException {
    if (_prevEndedElem == null) {
      return;
    }
    // If the prev elem is the current one, nothing to do
    if (elemNode == _prevEndedElem) {
      return;
    }
    if (elemNode.isFollowingSibling(_prevEndedElem)) {

      // Another element begun at a sibling level - we might not
      // have the previous one at the correct number of time
      handleShortness(_prevEndedElem, -1);
      resetElemInstanceCount(_prevEndedElem);
      _prevEndedElem = null;
    }
  }

  protected void startElementSubclass(String uri, String localName,
      String qName, Attributes atts) throws SAXException {
  }

  @Override
  public void startElement(String uri, String localName, String qName,
      Attributes atts) throws SAXException {
    if (_ignoreCount > 0) {
      return;
    }

    // If we are showing the display root and we are displaying that,
    // then ignore the first element
    if (MapOutputContentHandler.isShowRoot(_stack, localName)) {
      return;
    }

    super.startElement(uri, localName, qName, atts);

    RuntimeElemNode elemNode = getCurrentElem();

    if (elemNode == null) {
      // This is bogus input and we have gotten an error
      return;
    }

    // Shortness is padded before column positioning so the filler precedes this element.
    if (_padOccurs) {
      maybeShortOccursAtStartElement(elemNode);
    }

    // For positional readers and writers, move the output position
    // of the first character to be at the proper place
    if (_currentColumn > 0) {
      int column = elemNode.getColumn();
      if (column > 0) {
        if (_currentColumn > column) {
          // go to the next line before checking for Column
          write(_newLine);
        }

        // write(char) must advance _currentColumn, otherwise this loop never ends.
        while (_currentColumn < column) {
          write((char) _padByte);
        }
      }
    }

    // Write the start offset chars
    int startOffset = elemNode.getStartOffset();
    if (startOffset > 0) {
      for (int i = 0; i < startOffset; i++) {
        write((char) _padByte);
      }
    }

    // Now the delimiter initiator, if not hidden
    if (elemNode.getDelimInitiator() != null &&
        !elemNode.isDelimIncludeInitiator()) {
      writeInitTerm(elemNode.getDelimInitiator());
    }

    // Reset after the initiator so it does not count toward the field length.
    _charsWrittenLen = 0;
    _currentElem = elemNode;

    // Gets the specific delimited or positional sub class to handle the
    // contents
    startElementSubclass(uri, localName, qName, atts);
  }

  @Override
  public void characters(char[] ch, int start, int len) throws SAXException {

    if (_ignoreCount > 0) {
      return;
    }

    try {

      // Type 0 is written as is, the date types go through the date converter, and all others go
      // through handleBinary.
      int simpleType = _currentElem.getDataType();
      int outlen = -1;
      char[] outChars = null;

      switch (simpleType) {

      case 0:

        outChars = ch;
        outlen = len;
        break;

      case 23:
      case 30:
      case 31:
      case 32:

        DateConverter dfConverter = _ec.getDataFormatConverterDate();
        try {
          outlen = dfConverter.convert(false, ch, start, len,
              _currentElem.getMinSize(),
              _currentElem.getMaxSize(), simpleType,
              _currentElem.getDataFormat(),
              _currentElem.getName(), _encoding);
        } catch (ConversionException e) {
          e.report(_ec.getExecutionStatusInternal(), SeverityLevel.ERROR);
        }
        outChars = dfConverter.getOutputBuffer();
        // -1 means no formatter, including after a reported conversion error, so the raw text is
        // written instead.
        if (outlen != -1) {
          start = 0;
          // Fall through and do output below
        } else {
          // No inputing formatter available, write string as if it was
          // one
          outChars = ch;
          outlen = len;
        }
        break;

      default:
        int[] outlenArray = new int[1];
        outChars = handleBinary(simpleType, ch, start, len, outlenArray);
        outlen = outlenArray[0];
        // Converted buffers always start at index 0.
        start = 0;

        break;
      }

      if (outlen != -1) {
        writeConverted(outChars, start, outlen);
      } else {
        Util.impossible("Should have been conversion"); //$NON-NLS-1$
      }

      // Compares _charsWrittenLen, which this class only resets, so subclasses must count what
      // they write.
      if (_positional) {
        checkLength();
      }

    } catch (IOException ex) {
      throw new SAXException(ex);
    }
  }

  protected abstract char[] handleBinary(int dataType, char[] ch, int start,
      int len, int[] outLen) throws IOException, SAXException;

  protected abstract void writeConverted(char[] chars, int start, int outlen)
      throws IOException, SAXException;

  public void endElementSubclass(String uri, String localName, String qName)
      throws SAXException {
  }

  @Override
  public void endElement(String uri, String localName, String qName)
      throws SAXException {

    if (_ignoreCount == 0) {
      // If we started with a display root, and we are at the end of that,
      // ignore it altogether
      if (MapOutputContentHandler.isShowRoot(_stack, localName)) {
        return;
      }

      RuntimeElemNode elemNode = getCurrentElem();
      if (elemNode == null) {
        // This is bogus input and we have gotten an error
        return;
      }

      endElementSubclass(uri, localName, qName);

      // Clear the current element before calling super
      _currentElem = null;

      // Check for shortness
      if (_padOccurs) {
        maybeShortOccursAtEndElement(elemNode);
      }

      if (_repNode.isPadOutput() || !_repNode.isOutputAsDelimited()) {
        // Pad to the proper width if necessary

        // Padding for end of positional fields is not necessary if the length
        // is correct
        int size = elemNode.getMinSize();
        if (_positional) {
          size = elemNode.getMaxSize();
        }

        if ((size > 0) && (elemNode.getGroupType() == ElemNode.GROUP_NONE)) {
          byte padByte = _padByte;
          if (elemNode.getDataType() == 2) {
            padByte = _stringPadByte;
          }

          int padding = size - _charsWrittenLen;
          if (padding > 0) {
            for (int i = 0; i < padding; i++) {
              write((char) padByte);
            }
          }
        }
      }

      _charsWrittenLen = 0;

      // Now the delimiter terminator for everything end if not hidden
      if (elemNode.getDelimTerminator() != null &&
          !elemNode.isDelimIncludeTerminator()) {
        writeInitTerm(elemNode.getDelimTerminator());
      }

      // Remembered so the next start or end event can detect short occurrences.
      _prevEndedElem = elemNode;

      incrementElemInstanceCount(elemNode);

      super.endElement(uri, localName, qName);

      // The current element reverts to the enclosing one so later text goes to it.
      ElemLookupFilter.StackElem se = getCurrentStackElem();
      if (se != null) {
        _currentElem = (RuntimeElemNode) se.getBaseNode();
      }
    } else {
      super.endElement(uri, localName, qName);
    }
  }

  @Override
  public void ignorableWhitespace(char[] ch, int start, int length)
      throws SAXException {
    // Ignore it
  }

  protected void writeInitTerm(String initTerm) throws SAXException {
    String output =
        DelimitedRepRuntimeImpl.unescape(initTerm, _newLine);

    // Handle \x escapes for whitespace chars
    output =
        StringUtils.replace(output, "\\w", " "); //$NON-NLS-1$ //$NON-NLS-2$
    output =
        StringUtils.replace(output, "\\W", " "); //$NON-NLS-1$ //$NON-NLS-2$
    output =
        StringUtils.replace(output, "\\\\", "\\"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    write(output);
  }

  protected abstract void write(String string) throws SAXException;

  protected abstract void write(char ch) throws SAXException;

  protected abstract void flush() throws IOException;

  @Override
  public ContentHandler asContentHandler() throws IOException {
    return this;
  }

  @Override
  public OutputStream getOutputByteStream() {
    return null;
  }

  @Override
  public Writer getOutputCharStream() {
    return null;
  }

}
