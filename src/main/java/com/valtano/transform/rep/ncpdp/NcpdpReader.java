package com.valtano.transform.rep.ncpdp;

import com.valtano.transform.rep.AbstractFileReader;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.RuntimeEngineInternal;
import com.valtano.transform.runtime.StatusItemInternal;
import com.valtano.transform.runtime.func.IoRuntime;
import com.valtano.transform.runtime.rep.NcpdpRepRuntimeImpl;
import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.StructNode;
import com.valtano.util.ByteLocator;
import com.valtano.util.Util;
import com.valtano.util.XmlUtils;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.List;

import javax.xml.transform.Source;
import javax.xml.transform.SourceLocator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.transform.runtime.common.BinaryConverter;
import org.talend.transform.runtime.common.DateConverter;
import org.xml.sax.SAXException;

/**
 * Turns NCPDP text into SAX events in the urn:valtano:rep:ncpdp namespace. Each field becomes a
 * start element, characters and end element, nested inside its segment and the root element.
 */
public class NcpdpReader extends AbstractFileReader implements ByteLocator,
    SourceLocator
{
  private static final Logger _log = LoggerFactory.getLogger(NcpdpReader.class);

  protected MapExecutionContextInternal _ec;

  protected RuntimeElemNode _rootElem;

  protected StructNode _structNode;

  protected NcpdpRepRuntimeImpl _repNode;

  protected RuntimeEngineInternal _runtime;
  
  protected RuntimeElemNode _currentSegmentParentElem;
  protected RuntimeElemNode _currentSegmentElem;
  protected RuntimeElemNode _currentElemElem;
  protected boolean _inQualifiedGroup;

  public static final char GROUP_SEP = '\035';

  public static final char SEGMENT_SEP = '\036';

  public static final char FIELD_SEP = '\034';

  protected DateConverter _dfConverterDate;
  protected BinaryConverter _dfConverterBinary;

  // Working variables for parsing

  // Buffer for the current element, sized to MAX_ELEM
  protected char[] _currentElem;
  /**
   * Holds exactly two characters. The whole array is turned into a String for the child lookup, so
   * both slots must be filled before emitElem runs.
   */
  protected char[] _currentElemName = new char[2];

  protected int _elemPosition;

  protected int _prevDelim;

  protected char[] _ignoreChars;

  protected boolean _firstSegment;

  protected boolean _segmentStartElementEmitted;

  protected int _segmentStartCol;

  protected DecimalFormat _decimalFormat;

  // Parse state
  // State which induces start and end elements
  protected static final int IN_HEADER = 1;

  protected static final int IN_DOC = 2;

  protected static final int IN_SEG_HEADER = 3;

  protected static final int IN_SEG = 4;

  // State which doesn't induce start/end elements
  protected static final int IN_ELEM = 5;

  /**
   * Size of _currentElem, so one element's content can hold at most this many characters.
   */
  protected final static int MAX_ELEM = 10000;

  protected String _currentSegmentName;

  protected List _outputStack;

  // Number of entries that were last put out on the stack
  protected int _stackMarker;

  protected int _ignoreCount;

  protected static class StackElem
  {
    RuntimeElemNode _elem;

    int _index;

    int _type;

    boolean _seenData;

    boolean _popped;

    boolean _visible;

    boolean _empty;

    boolean _explicitLoop;

    boolean _explicitLoopCanRepeat;

    String _explicitLoopControlNumber;

    protected static final boolean VISIBLE = true;

    protected StackElem(RuntimeElemNode elem, int index, int type,
      boolean visible, boolean empty)
    {
      _elem = elem;
      _index = index;
      _type = type;
      _visible = visible;
      _empty = empty;
    }

    @Override
    public String toString()
    {
      return "stackElem: " + _elem + " ind: " + _index + " type: " + _type
        + " vis: " + _visible + " empty: " + _empty + " seenData: "
        + _seenData + " pop: " + _popped;
    }
  }

  protected String _namespacePrefix;
  
  public NcpdpReader(NcpdpRepRuntimeImpl repNode, IoRuntime ioRuntime,
      MapExecutionContextInternal ec, RuntimeElemNode rootElem)
  {
    super(ec.getExecutionStatusInternal());

    _ec = ec;
    _ioRuntime = ioRuntime;
    _runtime = (RuntimeEngineInternal)repNode.getRuntime();

    _log.debug("init");

    _repNode = repNode;
    _rootElem = rootElem;
    
    _structNode = rootElem.getStructNode();

    _dfConverterDate = ec.getDataFormatConverterDate();
    _dfConverterBinary = ec.getDataFormatConverterBinary();

    _currentElem = new char[MAX_ELEM];

    // Columns are 1-based, so the first segment starts at column 1.
    _segmentStartCol = 1;
    
    // -1 cannot equal any char value, so it marks that no delimiter has been seen yet.
    _prevDelim = -1;

    if (_ioRuntime != null)
    {
      // Prefix used for every emitted qName. It is empty when there is no IoRuntime.
      _namespacePrefix = _ioRuntime.getNamespacePrefix("urn:valtano:rep:ncpdp");
    }
    else
    {
      _namespacePrefix = "";
    }
  }

  // Returns 0 if no delimiter is given
  static char checkDelim(ExecutionStatusInternal results, String delim,
    String delimName, NcpdpReader syntaxParser)
  {
    if (delim == null)
    {
      return 0;
    }
    String newDelim = Util.unescapeNewline(delim);
    // Only report this as a warning since the first character will still
    // be used
    if (newDelim.length() > 1)
    {
      StatusItemInternal item = results.addItem(4, 605);
      item.setText(delimName + " delimiter, Value: " + delim);
    }
    char ret = newDelim.charAt(0);
    if (syntaxParser != null)
    {
      syntaxParser.resetIgnoreChars(ret);
    }
    return ret;
  }

  @Override
  public void parse(Source source) throws IOException, SAXException
  {
    // Reset before every parse so a second parse starts again from the header state.
    _state = IN_HEADER;

    try
    {
      // The validation allowance is closed in finally so it never stays open when parsing throws.
      ElemNode.startCondValidateAllow();
      super.parse(source);
    }
    finally
    {
      ElemNode.endCondValidateAllow();
    }
  }

  /**
   * The root's first segment is the transaction header, whose fields have their maximum sizes and
   * no separators. Then each segment starts with the segment separator (a group separator also
   * ends a segment), each field with the field separator and its two-character code.
   */
  @Override
  protected boolean processBuffer(int c) throws SAXException, IOException
  {
    if (_state == IN_HEADER)
    {
      startElem(_rootElem);
      _currentSegmentParentElem = _rootElem;
      _currentSegmentElem = (RuntimeElemNode)_rootElem.getReadOnlyChildAt(0);
      startElem(_currentSegmentElem);
      _segmentStartElementEmitted = true;
      _currentElemElem = (RuntimeElemNode)_currentSegmentElem.getReadOnlyChildAt(0);
      _firstSegment = true;
      _elemPosition = 0;
      _state = IN_DOC;
    }
    if (c == SEGMENT_SEP || c == GROUP_SEP || c == FIELD_SEP)
    {
      if (_state == IN_ELEM || _state == IN_DOC && _count > 0 && _currentElemElem != null)
        emitElem();
      if (c != FIELD_SEP)
      {
        if (_segmentStartElementEmitted)
          endElem(_currentSegmentElem);
        _segmentStartElementEmitted = false;
        _segmentStartCol = _currentCol;
        _firstSegment = false;
        _elemPosition = 1;
      }
      _state = IN_SEG_HEADER;
      _count = 0;
    }
    else if (c == '\r' || c == '\n')
      return true;
    else if (_state == IN_SEG_HEADER)
    {
      _currentElemName[_count++] = (char)c;
      if (_count == 2)
      {
        _state = IN_ELEM;
        _count = 0;
      }
    }
    else if (_state == IN_ELEM || _currentElemElem != null)
    {
      if (_count == MAX_ELEM)
        Util.impossible("NCPDP field longer than " + MAX_ELEM);
      _currentElem[_count++] = (char)c;
      if (_state == IN_DOC && _count == _currentElemElem.getMaxSize())
      {
        emitElem();
        _count = 0;
        _currentElemElem = _elemPosition < _currentSegmentElem.getReadOnlyChildCount()
          ? (RuntimeElemNode)_currentSegmentElem.getReadOnlyChildAt(_elemPosition) : null;
      }
    }
    return true;
  }

  private void startElem(RuntimeElemNode elem) throws SAXException
  {
    _contentHandler.startElement(NcpdpRepRuntimeImpl.NAMESPACE, elem.getName(),
        _runtime.getPrefixedName(_namespacePrefix, elem.getName()), XmlUtils.EMPTY_ATTR);
  }

  private void endElem(RuntimeElemNode elem) throws SAXException
  {
    _contentHandler.endElement(NcpdpRepRuntimeImpl.NAMESPACE, elem.getName(),
        _runtime.getPrefixedName(_namespacePrefix, elem.getName()));
  }
  
  /**
   * Returns the first child whose name ends with elemName, so children sharing a suffix resolve to
   * the earlier one. A miss goes to Util.impossible, and the null return only satisfies the
   * compiler.
   */
  protected RuntimeElemNode findElem(RuntimeElemNode parent, String elemName)
  {
    // Linear search, matching the end of each child's name
    int len = parent.getReadOnlyChildCount();
    for (int i = 0; i < len; i++)
    {
      RuntimeElemNode lookElem = (RuntimeElemNode)parent.getReadOnlyChildAt(i);
      if (lookElem.getName().endsWith(elemName))
      {
        return lookElem;
      }
    }
    
    Util.impossible("Can't find elem name:" + elemName);
    
    // Never reached
    return null;
  }

  /**
   * Group type 0 is a plain element and becomes the target directly. Any other type opens the
   * group element and targets its first child, and emitElem closes the group later.
   */
  protected void setCurrentElemElem(RuntimeElemNode elemNode) throws SAXException
  {
    _log.debug("SetCurrent: {}", elemNode);
    
    if (elemNode.getGroupType() == ElemNode.GROUP_NONE)
    {
      _currentElemElem = elemNode;
    }
    else
    {
      // Emit the parent
      _contentHandler.startElement("urn:valtano:rep:ncpdp",
          elemNode.getName(),
          _runtime.getPrefixedName(_namespacePrefix, elemNode.getName()), XmlUtils.EMPTY_ATTR);
      _inQualifiedGroup = true;
      // Set the position elem since we haven't seen anything yet
      _currentElemElem = (RuntimeElemNode)elemNode.getReadOnlyChildAt(0);
      _log.debug("Going into: {}", _currentElemElem);
    }
  }

  /**
   * Writes one field as an element. When _firstSegment is false, the field at position 1 is the
   * segment name and opens the segment element. Each field is then matched against the current
   * segment by its two-character name.
   */
  protected void emitElem() throws SAXException
  {
    // Handle segment stuff
    if (_firstSegment == false)
    {
      // See if it's a segment name
      if (_elemPosition == 1)
      {
        // Look up the segment by name rather than by position
        String segmentName = new String(_currentElem, 0, _count);

        // The segment is found by matching the field text as a name suffix under the current
        // segment parent, not by its position.
        _currentSegmentElem = findElem(_currentSegmentParentElem, segmentName);
        
        // Segment start
        _contentHandler.startElement("urn:valtano:rep:ncpdp",
            _currentSegmentElem.getName(),
            _runtime.getPrefixedName(_namespacePrefix, _currentSegmentElem.getName()), 
            XmlUtils.EMPTY_ATTR);
        _segmentStartElementEmitted = true;
      }
      if (_inQualifiedGroup)
        _currentElemElem = findElem((RuntimeElemNode)_currentElemElem.getParentBaseNode(),
            new String(_currentElemName));
      else
        setCurrentElemElem(findElem(_currentSegmentElem, new String(_currentElemName)));
    }

    // Field content
    _contentHandler.startElement("urn:valtano:rep:ncpdp",
        _currentElemElem.getName(),
        _runtime.getPrefixedName(_namespacePrefix, _currentElemElem.getName()),
         XmlUtils.EMPTY_ATTR);
    
    _contentHandler.characters(_currentElem, 0, _count);
    
    _contentHandler.endElement("urn:valtano:rep:ncpdp",
        _currentElemElem.getName(),
        _runtime.getPrefixedName(_namespacePrefix, _currentElemElem.getName()));
    
    // The group is closed only when the current child is the last one. For example, with 3
    // children the child at position 2 gives 2 + 1 == 3. The flag is cleared only when the group
    // is closed.
    if (_inQualifiedGroup)
    {
      // See if we need to come out
      if (_currentElemElem.getPositionInParent() + 1 ==
          _currentElemElem.getParentBaseNode().getChildCount())
      {
        // Moves back up to the group node so the end tag names the group rather than its child.
        _currentElemElem = (RuntimeElemNode)_currentElemElem.getParentBaseNode();
        _contentHandler.endElement("urn:valtano:rep:ncpdp",
            _currentElemElem.getName(),
            _runtime.getPrefixedName(_namespacePrefix, _currentElemElem.getName()));
        _inQualifiedGroup = false;
      }
    }

    _elemPosition++;
  }

  /**
   * Closes the open segment and then the root. This needs _currentSegmentElem to be set, meaning
   * at least one segment was started.
   */
  @Override
  protected void processEof() throws SAXException
  {
    if (_state == IN_HEADER)
      return;
    if (_state == IN_ELEM || _state == IN_DOC && _count > 0 && _currentElemElem != null)
      emitElem();
    if (_segmentStartElementEmitted)
      endElem(_currentSegmentElem);

    _contentHandler.endElement("urn:valtano:rep:ncpdp",
        _rootElem.getName(),
        _runtime.getPrefixedName(_namespacePrefix, _rootElem.getName()));
  }

  /**
   * Does nothing if the character is not present. Otherwise it builds an array one shorter without
   * that character. _ignoreChars must already be set.
   */
  protected void resetIgnoreChars(char ignoreChar)
  {
    // Removes the given char from the ignore chars

    // Make sure the ignore char is already there
    boolean found = false;
    for (int i = 0; i < _ignoreChars.length; i++)
    {
      if (ignoreChar == _ignoreChars[i])
      {
        found = true;
      }
    }

    if (found == false)
    {
      // No need to do anything, it's not there to begin with
      return;
    }

    char newIc[] = new char[_ignoreChars.length - 1];
    for (int i = 0, j = 0; i < _ignoreChars.length; i++)
    {
      if (ignoreChar != _ignoreChars[i])
      {
        newIc[j] = _ignoreChars[i];
        j++;
      }
    }

    _ignoreChars = newIc;
  }

  public String getFirstElem()
  {
    // Returns the characters collected so far for the current element, up to _count.
    return new String(_currentElem, 0, _count);
  }

  /**
   * getColumnNumber, and getLineNumber provide the current document locator interface. When processing an
   * error this provides where the parser currently is. For multi line content (elements with newlines) it provides
   * the beginning of the element.
   */
  @Override
  public int getColumnNumber()
  {
    // If we aren't emitting any start elements, return the
    // start of the element. This will likely be the case
    // when errors are processed for a multiline element which
    // has been on many lines. We want the reported column for
    // the error to be at the beginning.

    // If we are currently within an element that has already published
    // a start element, then return the current position as it is
    // currently parsing within an element and some element data has
    // already been delivered, the start position of the whole element
    // has already passed. This situation can only happen on newlines within
    // an element.
    if (_segmentStartElementEmitted)
    {
      return _currentCol;
    }
    return _segmentStartCol;
  }

  @Override
  public int getLineNumber()
  {
    return _currentLine;
  }

  @Override
  public String getPublicId()
  {
    return _inputSource.getPublicId();
  }

  @Override
  public String getSystemId()
  {
    return _inputSource.getSystemId();
  }

  /*****************************************************************
   * ByteLocator
   *****************************************************************/

  /**
   * Get the <i>byte offset</i> of the beginning of the element data. If there is no offset available
   * <code>0</code> will be returned.
   */
  @Override
  public int getOffset()
  {
    return 0;
  }

  /**
   * Is the locator using byte offsets properly? Information is only provided by the parser if this method returns
   * <code>true</code>.
   */
  public boolean isByteLocator()
  {
    return false;
  }
}
