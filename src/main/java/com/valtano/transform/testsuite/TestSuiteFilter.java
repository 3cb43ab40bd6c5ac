/*
 * Records the values seen while a SAX event stream is matched against map elements, turning
 * elements and attributes into test value nodes. The superclass resolves each start tag to a map
 * element on its stack. This filter then creates a value node for that element, plus one for each
 * attribute that resolves to an attribute element. It later fills the element's value from the
 * text gathered before its end tag. All created nodes go into one list, which is also handed to
 * the test case as its actual values.
 */
package com.valtano.transform.testsuite;

import com.valtano.base.BaseTypeNode;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.map.MapElemNode;
import com.valtano.transform.runtime.ElemLookupFilter;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.RuntimeElemHelper;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.struct.ElemNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

public class TestSuiteFilter extends ElemLookupFilter {

  protected class TestStackElem extends StackElem {

    /**
     * The value node created for this stack entry; it gets its text when the element ends.
     */
    TestCaseValueNode _valueNode;

    protected TestStackElem(String elemName, String qName) {
      super(elemName, qName);
    }
  }

  // Logger for this class
  private static final Logger _log = LoggerFactory.getLogger(TestSuiteFilter.class);

  // List of TestCaseValueNodes that have been created
  protected List _valueNodes;

  protected TestCaseNode _testCase;

  protected BaseTypeNode _valueNodeType;

  protected StringBuffer _currentChars;

  protected Stack<ContentHandler> _contentHandlerStack;

  public TestSuiteFilter(TestCaseNode testCase, MapElemNode rootElem, MapExecutionContextInternal ec,
      boolean input) {

    super(rootElem, ec, input);
    // Clears the superclass's not-found error flag and sets it to show only visible elements and
    // always call downstream handlers.
    _reportNotFoundErrors = false;

    _valueNodes = new ArrayList();

    if (testCase != null) {
      _testCase = testCase;
      // The test case receives this same list object, so nodes created later appear in its actual
      // values without another call.
      _testCase.setActualValues(_valueNodes);
    }

    _onlyVisible = true;
    _callDownstreamAlways = true;

    _currentChars = new StringBuffer();
    _valueNodeType = _rootElem.getRuntime().getType(NodeTypeNumbers.TEST_CASE_VALUE);
    _contentHandlerStack = new Stack<ContentHandler>();
  }

  public void pushContentHandler(ContentHandler contentHandler) {
    _contentHandlerStack.push(contentHandler);
    setContentHandler(contentHandler);
  }

  public void popContentHandler() {
    _contentHandlerStack.pop();
    // Restores the handler below the one popped. If the last handler on the stack is popped, the
    // stack is left empty and peek throws EmptyStackException.
    setContentHandler(_contentHandlerStack.peek());
  }

  @Override
  protected StackElem getStackElem(String localName, String namespace) {
    return new TestStackElem(localName, namespace);
  }

  public List getValueNodes() {
    return _valueNodes;
  }

  protected TestCaseValueNode createValueNode(MapElemNode elem) {
    TestCaseValueNode valueNode = (TestCaseValueNode) _valueNodeType.createNode();
    if (elem != null) {
      if (_log.isDebugEnabled()) {
        _log.debug("adding elem: " + elem);
      }
      valueNode.setElem(elem);
    }

    // Every created node is recorded, including one whose element is null.
    _valueNodes.add(valueNode);

    return valueNode;
  }

  protected void handleAttributes(MapElemNode elem, Attributes atts) {
    int len = atts.getLength();
    for (int i = 0; i < len; i++) {

      // An attribute that resolves to no attribute element is skipped, and no node is created for
      // it.
      MapElemNode attrElem = (MapElemNode) RuntimeElemHelper.getAttribute(elem, atts.getLocalName(i));

      if (attrElem != null) {
        // Note this creates the value node
        TestCaseValueNode valueNode = createValueNode(attrElem);
        valueNode.setValue(atts.getValue(i));
      }
    }
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes atts)
      throws SAXException {
    super.startElement(uri, localName, qName, atts);
    
    // Inside an ignored subtree no value node is created and the text buffer is left untouched.
    if (_ignoreCount > 0) {
      return;
    }

    TestStackElem se = (TestStackElem) getCurrentStackElem();
    MapElemNode elem = (MapElemNode) se.getBaseNode();

    TestCaseValueNode valueNode = createValueNode(elem);

    se._valueNode = valueNode;

    if (atts.getLength() > 0) {
      handleAttributes(elem, atts);
    }

    // Get ready for the characters
    _currentChars.setLength(0);
  }

  @Override
  public void endElement(String uri, String localName, String qName) throws SAXException {

    // Because each start tag clears the buffer, only text after an element's last child reaches
    // it. For example, in <a>x<b>y</b>z</a>, b gets "y" and a gets "z", so the "x" is lost.
    // Nothing trims the text, so text made only of whitespace is also stored.
    if (_currentChars.length() > 0) {
      TestStackElem se = (TestStackElem) getCurrentStackElem();
      if (se != null) {
        RuntimeElemNode elemNode = (RuntimeElemNode) se.getBaseNode();

        // Alway finish parsing the contents, but only record if not a group
        // item.

        // We don't record attributes here since we do all of them at
        // once when the node is opened
        if (elemNode.getGroupType() == ElemNode.GROUP_NONE) {
          // Group elements use up their text without storing it. The buffer is cleared either way,
          // so the text cannot carry over to the parent.
          se._valueNode.setValue(_currentChars.toString());
        }
        _currentChars.setLength(0);
      }
    }

    super.endElement(uri, localName, qName);
  }

  @Override
  public void characters(char ch[], int start, int len) throws SAXException {
    super.characters(ch, start, len);

    // The text is appended after the superclass call, so several characters callbacks for one
    // element add up in the buffer.
    _currentChars.append(ch, start, len);
  }
}
