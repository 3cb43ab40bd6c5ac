package com.valtano.transform.testsuite;

import com.valtano.base.BaseNode;
import com.valtano.base.SaxMultiLevelDelegate;
import com.valtano.base.SaxMultiLevelEvents;
import com.valtano.transform.map.MapElemNode;
import com.valtano.transform.map.MapNode;
import com.valtano.transform.namespacecontainer.NamespaceNode;
import com.valtano.transform.runtime.RuntimeElemHelper;
import com.valtano.transform.struct.ElemNode;
import com.valtano.util.AbstractXmlReader;
import com.valtano.util.XmlUtils;

import java.io.IOException;
import java.util.Map;
import java.util.Stack;

import javax.xml.transform.Source;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

// Used as an XMLReader that emits the values of a test case as SAX events.
public class TestSuiteReader extends AbstractXmlReader
    implements SaxMultiLevelEvents
{

  private static final Logger _log = LoggerFactory.getLogger(TestSuiteReader.class);

  protected TestCaseNode _testCaseNode;

  protected MapNode _mapNode;

  protected SaxMultiLevelDelegate _multiLevel;

  protected MapElemNode _rootElem;

  protected Stack _stack;

  protected boolean _input;

  protected Attributes _attributes;

  private MapElemNode _startElem;

  protected Map<String, NamespaceNode> _nsMap;

  public TestSuiteReader(
    TestCaseNode testCase, boolean input, Map<String, NamespaceNode> nsMap)
  {
    _input = input;
    _nsMap = nsMap;
    _testCaseNode = testCase;
    // The test case must have an execute element with a map node, or construction fails.
    _mapNode = _testCaseNode.getExecuteElem().getMapNode();
    _multiLevel = new SaxMultiLevelDelegate(this);

    if (_input) {
      _rootElem = _mapNode.getInputMapElem();
    }
    else {
      _rootElem = _testCaseNode.getExecuteElem();
    }
  }

  public MapNode getMapNode()
  {
    return _mapNode;
  }

  public TestCaseNode getTestCase()
  {
    return _testCaseNode;
  }

  /**
   * Emits the test case values as SAX events; the given source is not used.
   */
  @Override
  public void parse(Source input)
    throws IOException, SAXException
  {
    BaseNode valueHeader = _testCaseNode.getValueHeader(_input);

    _contentHandler.startDocument();

    int len = valueHeader.getChildCount();

    // Go through all the elements under the values
    for (int outerIndex = 0; outerIndex < len; outerIndex++) {
      TestCaseValueNode child = (TestCaseValueNode)valueHeader
        .getChildAt(outerIndex);
      MapElemNode childElem = child.getElem();
      // Element type 1 is an attribute; attributes are handled with their element
      if (childElem.getElemType() == ElemNode.ELEM_ATTRIBUTE) {
        continue;
      }

      // Go through the rest of the following values
      _attributes = null;
      MapElemNode endChildElem = null;
      // Attributes must directly follow their element: the scan stops at the first non-attribute
      // value, which also becomes the point up to which open elements are ended. For values A, @x,
      // @y, B, element A gets x and y (when A encloses them) and closing stops at B.
      for (int innerIndex = outerIndex + 1; innerIndex < len; innerIndex++) {
        TestCaseValueNode nextChild = (TestCaseValueNode)valueHeader
          .getChildAt(innerIndex);
        MapElemNode nextMapElem = nextChild.getElem();

        if (nextMapElem.getElemType() != ElemNode.ELEM_ATTRIBUTE) {
          endChildElem = nextMapElem;
          break;
        }

        // Determine if this is an attribute we should process
        if (childElem == RuntimeElemHelper
          .getEnclosingElemForAttribute(nextMapElem)) {
          if (_attributes == null) {
            _attributes = new AttributesImpl();
          }
          ((AttributesImpl)_attributes)
            .addAttribute(
              nextMapElem.getNamespaceUriForRuntime(), 
              nextMapElem.getLocalName(),
              nextMapElem.getName(_nsMap),
              "CDATA",
              nextChild.getValue());
        }
      }

      // No following element, so end at the root element
      if (endChildElem == null) {
        // The last non-attribute value closes everything up to the root, which is the input map
        // element or the execute element depending on _input.
        endChildElem = _rootElem;
      }

      // Ensures startElement never receives null attributes.
      if (_attributes == null) {
        _attributes = XmlUtils.EMPTY_ATTR;
      }

      // doStartElem reads _attributes from the field, so it must be set before this call.
      emitTestCaseValue(child, endChildElem);
    }

    _contentHandler.endDocument();
  }

  /**
   * @param startValueNode Value whose element is started and whose body is emitted.
   * @param endElemNode Element up to which the open elements are ended.
   */
  protected void emitTestCaseValue(TestCaseValueNode startValueNode, MapElemNode endElemNode)
    throws SAXException, IOException
  {
    // Generate the start element events, processing multiple levels if necessary
    _startElem = startValueNode.getElem();
    _multiLevel.startAndPush(_startElem);

    // Emit the characters (body).
    String value = startValueNode.getValue();
    // A null or empty value emits no characters event.
    if (value != null && value.length() > 0) {
      char[] chars = startValueNode.getValue().toCharArray();
      _contentHandler.characters(chars, 0, chars.length);
    }

    _multiLevel.endAndPop(endElemNode);
  }

  /**
   * Called when there are multiple levels to be processed to start an element.
   */
  @Override
  public void doStartElem(BaseNode node)
    throws IOException, SAXException
  {
    // Every node passed here must be a MapElemNode; the attributes gathered for the current value
    // are passed only to the value's own element, not to enclosing elements started for it.
    _contentHandler.startElement(((MapElemNode)node).getNamespaceUriForRuntime(), 
                                 node.getLocalName(),
                                 ((MapElemNode)node).getName(_nsMap), 
                                 node == _startElem ? _attributes : XmlUtils.EMPTY_ATTR);
  }

  /**
   * Called when there are multiple levels to be processed to end an element.
   */
  @Override
  public void doEndElem(BaseNode node)
    throws IOException, SAXException
  {
    _contentHandler.endElement(((MapElemNode)node).getNamespaceUriForRuntime(), 
                               node.getLocalName(),
                               ((MapElemNode)node).getName(_nsMap));
  }
}
