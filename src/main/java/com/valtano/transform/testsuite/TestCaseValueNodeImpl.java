/*
 * Implements a test value node that holds a map element and its string value, saves and loads both
 * through the import/export context, and shows itself in the tree through toString. Whether it is
 * an input depends on the type of its parent header, so much of its behavior needs the node to sit
 * under a value header. Setting the value or the element refreshes the tree cell, while setting
 * the matched flag does not.
 */
package com.valtano.transform.testsuite;

import com.valtano.base.BaseMainNode;
import com.valtano.base.BaseNode;
import com.valtano.base.BaseNodeImpl;
import com.valtano.base.BaseTypeNode;
import com.valtano.base.ImportExportContext;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.map.MapElemNode;
import com.valtano.util.StringUtils;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestCaseValueNodeImpl extends BaseNodeImpl implements TestCaseValueNode {

  // Logger for this class
  private static final Logger _log = LoggerFactory.getLogger(TestCaseValueNodeImpl.class);

  // Property name of the element that the value is associated with.
  public static final String ELEM = "elem";

  public static final String VALUE = "value";

  protected MapElemNode _elem;

  protected String _value;

  // True if this value node has been matched when running the test
  // case.
  protected boolean _matched;

  public TestCaseValueNodeImpl(BaseTypeNode type) {
    super(type);
  }

  @Override
  public BaseMainNode getMainNode() {
    // A detached node has no main node; an attached one reuses its parent's main node.
    if (getParentBaseNode() != null) {
      return getParentBaseNode().getMainNode();
    }
    return null;
  }

  protected boolean beingCreated() {
    return false;
  }

  @Override
  public boolean isInput() {
    BaseNode valueHeader = getParentBaseNode();
    // Only the input header type returns true, and any other parent counts as output. The parent
    // is read without a null check, so the node must already be attached.
    if (valueHeader.getBaseTypeNode().getTypeNumber() == NodeTypeNumbers.TEST_CASE_INPUT_VALUE_HEADER) {
      return true;
    }
    return false;
  }

  @Override
  public MapElemNode getElem() {
    return _elem;
  }

  @Override
  public void setElem(MapElemNode elem) {
    _elem = elem;
    treeCellModified();
  }

  @Override
  public String getValue() {
    return _value;
  }

  @Override
  public void setValue(String value) {
    _value = value;
    treeCellModified();
  }

  @Override
  public boolean isMatched() {
    return _matched;
  }

  @Override
  public void setMatched(boolean matched) {
    _matched = matched;
  }

  @Override
  public void setFrom(TestCaseValueNode otherValueNode) {
    setValue(otherValueNode.getValue());
    setElem(otherValueNode.getElem());
  }

  @Override
  public String getIdentifyingPath() {
    // A value with no element gives an empty identifying path instead of asking the element for
    // one.
    if (getElem() == null) {
      return "";
    }
    return getElem().getIdentifyingPath();
  }

  private static final int CURRENT_VERSION = 1;

  private int _version;

  @Override
  public void doExport(ImportExportContext context) throws IOException {
    int version = CURRENT_VERSION;
    // The version is written first, then the value, then the element. On import, the version and
    // value are read in doImportProperties and the element later in doImportObjects.
    context.exportVersion(NodeTypeNumbers.TEST_CASE_VALUE, version);

    if (version >= 1) {
      context.exportPropString(_value, VALUE);
      context.exportObject(_elem, ELEM);
    }

    super.doExport(context);
  }

  @Override
  public void doImportProperties(ImportExportContext context) throws IOException {
    _version = context.importVersion(NodeTypeNumbers.TEST_CASE_VALUE, CURRENT_VERSION);
    _value = context.importPropString(VALUE);
    super.doImportProperties(context);
  }

  @Override
  public void doImportObjects(ImportExportContext context) throws IOException {

    // _version is set by doImportProperties, so the properties pass must run before the objects
    // pass.
    if (_version >= 1) {
      _elem = (MapElemNode) context.importObject(ELEM);
    }

    super.doImportObjects(context);
  }
  
  @Override
  public String treeDisplayString() {
    return toString();
  }

  // Elements are compared by their string form, values by their content.
  public boolean matches(Object other) {
    if (!(other instanceof TestCaseValueNode)) {
      return false;
    }

    TestCaseValueNode otherValue = (TestCaseValueNode) other;

    String elemString = null;
    if (_elem != null) {
      elemString = _elem.toString();
    }

    String otherElemString = null;
    if (otherValue.getElem() != null) {
      otherElemString = otherValue.getElem().toString();
    }

    if (StringUtils.equals(elemString, otherElemString) &&
        StringUtils.equals(_value, otherValue.getValue())) {
      return true;
    }
    return false;
  }

  
  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer();
    if (getParentBaseNode() != null) {
      if (isInput()) {
        sb.append("input ");
      }
      else {
        sb.append("output ");
      }
    }

    // A node with neither an element nor a value prints only its input/output prefix, or an empty
    // string if it is detached. For example, an attached output node with element e and no value
    // prints "output ", then e, then " - " and the no-value message.
    if (_elem == null && _value == null) {
      return sb.toString();
    }

    if (_elem != null) {
      sb.append(_elem.toString());
    }
    else {
      sb.append("??? no elem");
    }

    sb.append(" - ");
    if (_value != null) {
      sb.append(_value);
    }
    else {
      sb.append(Messages.TestCaseValueNodeImpl_noValue);
    }
    return sb.toString();
  }

}
