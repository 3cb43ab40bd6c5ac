/*
 * Turns SAX events for the NCPDP representation back into delimited NCPDP text on a Writer.
 * startElement asks the rep node for each element's type and writes the group separator, the
 * segment separator, or the field separator followed by the field's code; it pushes one StackElem
 * for each typed element on _ediWriterStack, and endElement pops it. Inside the transaction
 * header, no separators or codes are written. There, the interchange control number comes from a
 * per-user control file or from the field data, and it is written into the field at sequence 4
 * when that field is empty. characters writes field data as it arrives, and endDocument closes the
 * output.
 */
package com.valtano.transform.rep.ncpdp;

import com.valtano.transform.Types;
import com.valtano.transform.runtime.ElemLookupFilter;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.MapOutputContentHandler;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.RuntimeSupport;
import com.valtano.transform.runtime.func.IoRuntime;
import com.valtano.transform.runtime.rep.NcpdpRepRuntimeImpl;
import com.valtano.transform.struct.ElemNode;
import com.valtano.util.Serializer;
import com.valtano.util.Util;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.ParseException;
import java.util.Stack;

import javax.xml.transform.Result;
import javax.xml.transform.stream.StreamResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.transform.runtime.common.BinaryConverter;
import org.talend.transform.runtime.common.DateConverter;
import org.talend.transform.runtime.common.PropertiesInterpolator;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

public class NcpdpWriter extends ElemLookupFilter implements Serializer
{
  private static final Logger _log = LoggerFactory.getLogger(NcpdpWriter.class);

  /**
   * File name of the control file, which getControlPath places in the user's home directory.
   */
  private static final String CN_PATH_DEFAULT = "odtNcpdpControl.txt";

  private Writer _output;

  private boolean _ignoreWhitespace;

  /**
   * Loaded from the control file when the header starts. It is replaced by the data of the header
   * field at sequence 4 if that field has data, and written out when that field is empty.
   */
  protected long _interchangeControl;

  protected int _transactionCount;

  protected final static int IN_INTERCHANGE_START = 1;

  /**
   * 0 outside the header and IN_INTERCHANGE_START between the header's start and end. While
   * nonzero, field starts write no separator or code.
   */
  protected int _inSpecialSegment;

  /**
   * Cleared by every start element that is not skipped and set by characters, so at an element end
   * it tells whether the element had any content.
   */
  protected boolean _dataWritten;

  protected int _currentSequence;

  protected boolean _segmentNewline;

  protected NcpdpRepRuntimeImpl _repNode;

  protected IoRuntime _ioRuntime;

  protected ExecutionStatusInternal _results;

  protected BinaryConverter _dfConverterBinary;

  protected DateConverter _dfConverterDate;

  /**
   * Holds one StackElem for each start element whose type is not TYPE_NONE, popped by endElement
   * for the same element. The top entry tells endElement whether the element that is ending is a
   * field.
   */
  protected Stack _ediWriterStack;

  protected String _previousElem;

  static class StackElem
  {
    int _type;

    @Override
    public String toString()
    {
      return Integer.toString(_type);
    }
  }

  public NcpdpWriter(ExecutionStatusInternal results,
      NcpdpRepRuntimeImpl ncpdpRepRuntimeImpl,
      IoRuntime runtime,
      MapExecutionContextInternal ec,
      Writer writer, RuntimeElemNode rootElem)
  {
    super(rootElem, ec, false);

    _results = ec.getExecutionStatusInternal();
    _repNode = ncpdpRepRuntimeImpl;
    _ioRuntime = runtime;
    _ediWriterStack = new Stack();

    // Without a writer, _output stays null until setResult or setOutputCharStream supplies one;
    // endDocument allows for a null output.
    if (writer != null)
    {
      setOutputCharStream(writer);
    }

    _ignoreWhitespace = false;

    _dfConverterDate = ec.getDataFormatConverterDate();
    _dfConverterBinary = ec.getDataFormatConverterBinary();
  }

  public static String getControlPath()
  {
    return (PropertiesInterpolator.replace("${user.home}" +
      File.separator + CN_PATH_DEFAULT));
  }

  /**
   * Each call asks RuntimeSupport for a sequence number from the control file; startElement calls
   * it once for each header start.
   */
  public long getInterchangeControl()
  {
    return RuntimeSupport.getFileSequenceNumber(getControlPath());
  }

  public boolean isSegmentNewline()
  {
    return _segmentNewline;
  }

  public void setSegmentNewline(boolean segmentNewline)
  {
    _segmentNewline = segmentNewline;
  }

  private boolean isDelim(char delimChar)
  {
    if (delimChar == NcpdpReader.FIELD_SEP ||
      delimChar == NcpdpReader.GROUP_SEP ||
      delimChar == NcpdpReader.SEGMENT_SEP)
    {
      return true;
    }
    return false;
  }

  /*****************************************************************
   * ContentHandler
   *****************************************************************/

  @Override
  public void endDocument() throws SAXException
  {
    // The base filter handles the document end first, and the output is closed afterwards.
    super.endDocument();

    try
    {
      if (_output != null)
      {
        _output.close();
      }
    }
    catch (IOException e)
    {
      throw new SAXException(e);
    }

  }

  // Between start and end document is for a body
  @Override
  public void startElement(String uri, String localName, String qName,
    Attributes atts) throws SAXException
  {
    // Elements inside an ignored subtree produce no output and push no stack entry.
    if (_ignoreCount > 0)
    {
      return;
    }

    // Don't do "self closing", just stay with the start and end elements

    if (MapOutputContentHandler.isShowRoot(_stack, localName))
    {
      return;
    }

    // A shown root has already returned, so it is neither looked up nor pushed. The base call
    // makes this element the one getCurrentElem returns.
    super.startElement(uri, localName, qName, atts);

    RuntimeElemNode elemNode = getCurrentElem();
    if (elemNode == null)
    {
      Util.impossible("Elem node not found: " + localName);
    }

    // 2 = Interchange start header
    // 3 = Group
    // 4 = Segment
    // 5 = Element
    int thisType = _repNode.getElemType(elemNode, localName);
    // The header only loads the control number and enters the special segment. Its fields are then
    // written as bare data with no separators, matching the fixed-width header that NcpdpReader
    // expects.
    switch (thisType)
    {
    case NcpdpRepRuntimeImpl.TYPE_HEADER:

      _interchangeControl = getInterchangeControl();
      _inSpecialSegment = IN_INTERCHANGE_START;
      break;

    case NcpdpRepRuntimeImpl.TYPE_GROUP:

      write(NcpdpReader.GROUP_SEP);
      break;

    case NcpdpRepRuntimeImpl.TYPE_SEGMENT:

      write(NcpdpReader.SEGMENT_SEP);
      break;

    case NcpdpRepRuntimeImpl.TYPE_ELEM:
      // Outside the header, each field is written as a field separator, then its code, then its
      // data from characters.
      if (_inSpecialSegment == 0)
      {
        write(NcpdpReader.FIELD_SEP);
        // Write the code
        write(_repNode.getElementCode(elemNode));
      }
      break;
    }

    // TYPE_NONE elements get no entry, and endElement pops only for typed elements, so pushes and
    // pops stay paired.
    if (thisType != NcpdpRepRuntimeImpl.TYPE_NONE)
    {
      StackElem se = new StackElem();
      se._type = thisType;
      _ediWriterStack.push(se);
      if (_log.isDebugEnabled())
        _log.debug("Push: " + se + " Name: " + localName);
    }

    _dataWritten = false;
  }

  // Writes the interchange control number
  protected void writeInterchangeControl() throws SAXException
  {
    // A ParseException from the formatter is treated as impossible.
    try
    {
      // Interchange control is written as 9 digits
      write(RuntimeSupport.formatNumber(9, "000000000", Long
        .toString(_interchangeControl)));
    }
    catch (ParseException e)
    {
      Util.impossible(e);
    }
  }

  protected void handleEnvelopeCounts() throws SAXException
  {
    // The control number is filled in only for a field that received no characters.
    if (_dataWritten)
    {
      // We don't need counts if we have data already written
      return;
    }

    switch (_inSpecialSegment)
    {

    case IN_INTERCHANGE_START:
      // Interchange start
      switch (_currentSequence)
      {
      case 4:
        writeInterchangeControl();
        break;
      default:
        break;
      }
      break;

    default:
      break;
    }

  }

  @Override
  public void endElement(String uri, String localName, String qName)
    throws SAXException
  {
    if (MapOutputContentHandler.isShowRoot(_stack, localName))
    {
      return;
    }

    // End of element, update the counts if necc.
    if (_ignoreCount == 0)
    {
      // Only fields inside the header can have a missing control number filled in; peek leaves the
      // entry in place for the pop below.
      if (_inSpecialSegment > 0)
      {
        StackElem se = (StackElem)_ediWriterStack.peek();
        if (se._type == NcpdpRepRuntimeImpl.TYPE_ELEM)
        {
          handleEnvelopeCounts();
        }
      }
      // The typed element ends: the header ends the special segment
      if (_repNode.getElemType(getCurrentElem(), localName) != NcpdpRepRuntimeImpl.TYPE_NONE
        && ((StackElem)_ediWriterStack.pop())._type == NcpdpRepRuntimeImpl.TYPE_HEADER)
      {
        // Popping the header's own entry ends the special segment, so later fields get separators
        // and codes again. The type is queried again for the ending element, so a TYPE_NONE
        // element, which pushed nothing, pops nothing.
        _inSpecialSegment = 0;
      }
    }

    super.endElement(uri, localName, qName);
  }

  @Override
  public void characters(char[] ch, int start, int len) throws SAXException
  {
    // Characters inside an ignored subtree are dropped.
    if (_ignoreCount > 0)
    {
      return;
    }
    RuntimeElemNode elemNode = getCurrentElem();
    int type = elemNode.getDataType();
    switch (_inSpecialSegment)
    {
    case IN_INTERCHANGE_START:
      // Interchange start
      switch (_currentSequence)
      {
      case 4:

        // Data in the header field at sequence 4 replaces the number loaded from the control file.
        // Long.parseLong throws NumberFormatException for non-numeric text.
        _interchangeControl = Long.parseLong(new String(ch, start, len));
        break;

      default:
        break;
      }
      break;
    default:
      break;
    }

    // Binary data types and the NCPDP dollar decimal format reach Util.implementmeDie instead of
    // being written; all other data is written as it arrives.
    if (Types.isCategory(103, type))
    {
      // Binary content
      Util.implementmeDie();
    }
    else if (type == 22 && elemNode.getDataFormat() == ElemNode.DF_DEC_NCPDP_DOLLAR)
    {
      // Data which comes in as CHAR, but the data format is set to binary
      Util.implementmeDie();
    }
    else
    {
      write(ch, start, len);
    }

    // Marks the element as having content, so handleEnvelopeCounts leaves it alone.
    _dataWritten = true;
  }

  @Override
  public void ignorableWhitespace(char[] ch, int start, int length)
    throws SAXException
  {
    if (!_ignoreWhitespace)
    {
      // We want to output the ignorable whitespace since this is the non-XML
      // side of the EDI document and whitespace is just that we should preserve
      write(ch, start, length);
    }
  }

  /*****************************************************************
   * Output functions
   *****************************************************************/

  private void write(String s) throws SAXException
  {
    try
    {
      _output.write(s);
    }
    catch (IOException e)
    {
      throw new SAXException(e);
    }
  }

  private void write(char ch) throws SAXException
  {
    try
    {
      _output.write(ch);
    }
    catch (IOException e)
    {
      throw new SAXException(e);
    }
  }

  private void write(char[] ch, int start, int length) throws SAXException
  {
    try
    {
      _output.write(ch, start, length);
    }
    catch (IOException e)
    {
      throw new SAXException(e);
    }
  }

  /*****************************************************************
   * Serializer
   *****************************************************************/

  @Override
  public void setOutputByteStream(OutputStream outputStream)
  {
  }

  @Override
  public void setOutputCharStream(Writer writer)
  {
    if (writer == null)
    {
      // A null writer sends output to System.out through an OutputStreamWriter that uses the
      // platform default charset.
      _output = new OutputStreamWriter(System.out);
    }
    else
    {
      _output = writer;
    }
  }

  @Override
  public ContentHandler asContentHandler() throws IOException
  {

    return this;
  }

  @Override
  public void setResult(Result result)
  {
    // Only a StreamResult is accepted, and any other Result type fails on this cast. A
    // StreamResult that has no Writer reaches Util.impossible.
    StreamResult sr = (StreamResult)result;
    if (sr.getWriter() != null)
    {
      setOutputCharStream(sr.getWriter());
    }
    else
    {
      Util.impossible("Only a Writer is supported here");
    }
  }

  @Override
  public OutputStream getOutputByteStream()
  {
    // Output is character-based only, so no byte stream is kept.
    return null;
  }

  @Override
  public Writer getOutputCharStream()
  {
    return _output;
  }
}
