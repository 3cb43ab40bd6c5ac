/*
 * Turns GXML SAX events describing a positional flat-file guideline into a structure tree by
 * driving a StructReader. startElement pushes each element name onto _elementStack and checks that
 * a GXML root declares the positional flat-file document type and that the second level is Tables
 * or PositionalGuideline. Where gotElement matches, it opens a structure element under a temporary
 * id-based name and copies the guideline attributes onto it. endElement gives that element its
 * final name from computeElemName, closes it in the StructReader and moves _currentStructElem back
 * to the parent. Every element also passes through the inherited table handling.
 */
package com.valtano.transform.rep.positional;

import com.valtano.base.TreeReader;
import com.valtano.transform.rep.GxmlBaseStructReader;
import com.valtano.transform.rep.Messages;
import com.valtano.transform.rep.edi.EdiRepNode;
import com.valtano.transform.rep.xml.XmlRepNode;
import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.RepNode;
import com.valtano.transform.struct.StructNode;
import com.valtano.transform.struct.StructReader;

import java.io.IOException;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.osgi.util.NLS;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class GxmlPosStructReader extends GxmlBaseStructReader
{
  private static final Logger _log =
    LoggerFactory.getLogger(GxmlPosStructReader.class);

  public static final String POSITIONALGUIDELINE = "PositionalGuideline";

  protected static final String MESSAGE = "Message";
  protected static final String CHILDREN = "Children";
  protected static final String RECORD = "Record";
  protected static final String GROUPRECORD = "GroupRecord";
  protected static final String FIELD = "Field";
  protected static final String TYPE = "Type";
  public static final String POSITIONALFLATFILE = "PositionalFlatFile";

  /**
   * Holds the id of each open structure element; startElement pushes and endElement pops it, so
   * its depth follows the nesting of mapped elements.
   */
  protected Stack _idStack;
  protected ElemNode _currentStructElem;
  protected String _currentVersion;
  protected String _currentId;
  protected String _currentCodeId;
  protected String _currentName;
  protected String _currentArea;
  protected String _currentSequence;
  protected String _currentCodeName;
  protected String _currentCodeValue;
  protected String _currentNoteType;
  protected String _currentCondition;
  protected String _currentSegmentComposite;
  protected XmlRepNode _xmlRepNode;
  /**
   * Matches runs of whitespace, so an ID of "Header  Line" on a Record becomes
   * "Record-Header_Line".
   */
  protected Pattern _spacePattern = Pattern.compile("\\s+");

  public GxmlPosStructReader(StructNode structNode,
    RepNode repNode,
    StructReader structReader)
    throws SAXException, IOException
  {
    super(structNode, repNode, structReader);
    _idStack = new Stack();
    // The cast requires the rep node to be an XmlRepNode; any other RepNode fails here with a
    // ClassCastException.
    _xmlRepNode = (XmlRepNode)repNode;
    createXmlRepAndNamespace(structNode, EdiRepNode.DEFAULT_EDI_NS);

    // By default, strip whitespace
    _xmlRepNode.setTrimInput(true);
  }

  @Override
  protected ElemNode getCurrentStructElem()
  {
    return _currentStructElem;
  }

  // True if the current element (a Message, or a GroupRecord, Record or Field
  // under Children) maps to a structure element
  protected boolean gotElement()
  {
    // Relies on startElement having pushed the current name first. Depth 4 covers GXML,
    // PositionalGuideline, one level in between and Message. From depth 5 the parent must be
    // Children, so a Field sitting straight under a Record is not mapped.
    int stackSize = _elementStack.size();
    if ((stackSize == 4 && _elementStack.elementAt(stackSize - 1).equals(MESSAGE))
      || (stackSize >= 5 && _elementStack.elementAt(stackSize - 2).equals(CHILDREN)
        && (_elementStack.elementAt(stackSize - 1).equals(GROUPRECORD)
          || _elementStack.elementAt(stackSize - 1).equals(RECORD)
          || _elementStack.elementAt(stackSize - 1).equals(FIELD))))
    {
      return true;
    }
    return false;
  }

  @Override
  protected String calcDirPath(int ediNodeType, String id)
  {
    // The node type is ignored; an id of "X" gives the dictionary root followed by "/codes/X".
    return _repNode.getDictRoot() + "/codes/" + id;
  }

  @Override
  public void startDocument()
    throws SAXException
  {
    _structReader.startDocument();
  }

  @Override
  public void startElement(String namespace,
    String localname,
    String type,
    Attributes attributes)
    throws SAXException
  {
    if (_log.isDebugEnabled())
    {
      _log.debug("startElement: " + localname);
    }

    // Pushing before any check lets gotElement and the depth tests below see this element on top
    // of the stack.
    _elementStack.push(localname);
    int stackSize = _elementStack.size();

    if (stackSize == 1)
    {
      if (localname.equals(GXML))
      {
        // A missing DocumentType yields null, which fails the equals check and is rejected like
        // any other wrong value.
        String docType = attributes.getValue(DOCUMENTTYPE);
        if (!POSITIONALFLATFILE.equals(docType))
        {
          throw new SAXException(NLS.bind(
            " " + Messages.GxmlPosStructReader_supportedGot2,
            new String[]
            { POSITIONALFLATFILE, DOCUMENTTYPE, docType }));
        }
      }
    }
    else
    {
      if (stackSize == 2 && localname.equals(TABLES))
      {
        // Nothing to do
      }
      else
      {
        // Below the root, only "Tables" or the positional guideline is allowed
        if (stackSize == 2)
        {
          if (!localname.equals(POSITIONALGUIDELINE))
            throw new SAXException(NLS.bind(
              Messages.GxmlPosStructReader_RootElemIsNot,
              POSITIONALGUIDELINE));

        }

        if (gotElement())
        {
          String id = attributes.getValue(ID);
          // Prefixing the element kind makes a Record and a Field with ID 5 differ as "Record-5"
          // and "Field-5"; a missing ID attribute gives a suffix of "null".
          id = localname + "-" + id;

          // Replace whitespace with underscores
          Matcher m = _spacePattern.matcher(id);
          id = m.replaceAll("_");

          _idStack.push(id);

          // The StructReader makes the new element current, so it is read back here and becomes
          // the target of all the attribute setters below.
          _structReader.startElement("", id, id, TreeReader.EMPTY_ATTR);
          _currentStructElem = (ElemNode)_structReader.getCurrentNode();
          // We convert the name to its final value in endElement
          _currentStructElem.setName(id);

          // The Name attribute is kept as the description only when it differs from the ID.
          if (!attributes.getValue(ID).equals(attributes.getValue(NAME)))
          {
            _currentStructElem.setDescription(attributes.getValue(NAME));
          }

          // This name is forced hidden and an n-choice group, but the setVisible and setGroupType
          // calls further down run afterwards with the element's own attributes.
          if (attributes.getValue(NAME).equals("Loop-HL_NVL"))
          {
            setVisible(_currentStructElem, "false");
            setGroupType(_currentStructElem, ElemNode.GROUP_NCHOICE);
          }

          _currentStructElem.setText(ElemNode.TEXT_PURPOSE, attributes.getValue(PURPOSE));

          setLoopCount(_currentStructElem,
            attributes.getValue(REQUIREMENT),
            attributes.getValue(USRREQ),
            attributes.getValue(MAXUSE),
            attributes.getValue(MINUSE));
          _currentStructElem.setNullable(true);

          setStartPosition(_currentStructElem, attributes.getValue(START));
          setEndPosition(_currentStructElem, attributes.getValue(END));
          setMinSize(_currentStructElem, attributes.getValue(MINSIZE));
          setMaxSize(_currentStructElem, attributes.getValue(MAXSIZE));
          setDataType(_currentStructElem,
            attributes.getValue(DATATYPE),
            localname,
            0);
          setVisible(_currentStructElem, attributes.getValue(VISIBLE));
          setGroupType(_currentStructElem, attributes.getValue(GROUPTYPE));

          // Excluded flags are copied only when the rep node is set to ignore excluded elements.
          if (_repNode.isIgnoreExcluded())
          {
            setExcluded(_currentStructElem, attributes.getValue(EXCLUDED));
          }

          _currentStructElem.setSequenceId(attributes.getValue(SEQUENCE));

          // For group table
          _mostRecentTable = null;
        }
      }
    }

    // Runs for every element, including Tables content and elements that do not map to a structure
    // element.
    handleTableStart(localname, attributes);
  }

  @Override
  public void endElement(String namespace,
    String localname,
    String type)
    throws SAXException
  {
    // Checked before the stack is popped at the end, so it sees the same depth and names that
    // startElement saw for this element.
    if (gotElement())
    {
      _idStack.pop();

      // Now that the element is complete, give it its final name
      String elemName = computeElemName(getCurrentStructElem());
      getCurrentStructElem().setName(elemName);
      _structReader.endElement("", elemName, elemName);
      // Once the StructReader closes the element, its current node is the parent, and that parent
      // becomes the current structure element again.
      _currentStructElem = (ElemNode)_structReader.getCurrentNode();
    }

    handleTableEnd(localname);

    if (_log.isDebugEnabled())
    {
      _log.debug("endElement: " + localname);
    }

    _elementStack.pop();
  }

  @Override
  public void characters(char[] ch,
    int start,
    int len)
    throws SAXException
  {
    // Character data accumulates in the inherited buffer; nothing here clears it.
    _charBuffer.append(ch, start, len);
  }

  @Override
  public void endDocument()
    throws SAXException
  {
    _structReader.endDocument();
    super.endDocument();
  }

}
