package com.valtano.transform.testsuite;

import com.valtano.base.BaseMainNode;
import com.valtano.base.BaseNode;
import com.valtano.base.BaseNodeImpl;
import com.valtano.base.BaseTypeNode;
import com.valtano.base.ImportExportContext;
import com.valtano.base.TreeAction;
import com.valtano.base.TreeActionCommon;
import com.valtano.base.TreeActionComposite;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.map.MapElemNode;
import com.valtano.transform.map.MapElemRef;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.StatusItemImpl;
import com.valtano.util.StringUtils;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

import org.eclipse.osgi.util.NLS;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stores the expected values as child nodes and compares them with the actual values from a run.
 */
public class TestCaseNodeImpl extends BaseNodeImpl implements TestCaseNode {

  // Logger for this class
  private static final Logger _log = LoggerFactory.getLogger(TestCaseNodeImpl.class);

  protected MapElemNode _executeElem;

  protected List _actualList;

  public TestCaseNodeImpl(BaseTypeNode type) {
    super(type);
  }

  @Override
  public BaseMainNode getMainNode() {
    // Needs _executeElem to be set, either directly, by import, or from the parent on creation;
    // the parent's is used while the node is being inserted, before created() runs.
    return (_executeElem != null ? _executeElem : ((TestCaseNode) getParentBaseNode()).getExecuteElem()).getMainNode();
  }

  @Override
  public MapElemNode getExecuteElem() {
    return _executeElem;
  }

  @Override
  public void setExecuteElem(MapElemNode executeElem) {
    _executeElem = executeElem;
  }

  @Override
  public BaseNode getValueHeader(boolean input) {
    // Inputs sit under the child of type 264 and outputs under 265; TestCaseValueNodeImpl.isInput
    // relies on 264.
    if (input) {
      return findChildByType(NodeTypeNumbers.TEST_CASE_INPUT_VALUE_HEADER);
    }
    else {
      return findChildByType(NodeTypeNumbers.TEST_CASE_OUTPUT_VALUE_HEADER);
    }
  }

  @Override
  public TestCaseValueNode addValue(MapElemNode elem, boolean input, String value,
      TreeActionComposite cAction) {
    // Value and elem are set after the node is attached, and each setter marks the tree cell
    // modified.
    TestCaseValueNode valueNode = addValueNode(null, input, cAction);
    valueNode.setValue(value);
    valueNode.setElem(elem);
    return valueNode;
  }

  @Override
  public TestCaseValueNode addValueNode(TestCaseValueNode valueNode, boolean input,
      TreeActionComposite cAction) {
    if (_log.isDebugEnabled()) {
      _log.debug("addValueNode: " + valueNode);
    }
    BaseNode valueHeader = getValueHeader(input);
    // Appends an empty node of type 266 under the header; the action is collected only when
    // cAction is given.
    TreeAction action = getRuntime().getType(
        NodeTypeNumbers.TEST_CASE_VALUE).createChildNode(null, valueHeader, null, 0);
    if (cAction != null) {
      cAction.add(action);
    }
    TestCaseValueNode newValueNode = (TestCaseValueNode) action.getNewNode();

    // Only value and elem are copied; the source node stays where it is.
    if (valueNode != null) {
      newValueNode.setFrom(valueNode);
    }
    return newValueNode;
  }

  @Override
  protected void modifiedSubclass(int options) {
    super.modifiedSubclass(options);
    // Update the execute element too
    if (_executeElem != null) {
      _executeElem.modified(0);
    }
  }

  @Override
  public List getActualValues() {
    return _actualList;
  }

  @Override
  public void setActualValues(List values) {
    _actualList = values;
  }
  
  /**
   * cAction must not be null here, because doAction is called on it after all nodes are added.
   */
  @Override
  public void populateTestCase(LinkedHashSet<MapElemRef> inputMapElems, List inputValues,
      List outputValues, TreeActionComposite cAction) {
    // First pull out all of the input values that are relevant to this test
    // case
    int len = inputValues.size();
    for (int i = 0; i < len; i++) {
      TestCaseValueNode valueNode = (TestCaseValueNode) inputValues.get(i);
      Iterator<MapElemRef> it = inputMapElems.iterator();
      boolean found = false;
      while (it.hasNext()) {
        MapElemRef nextRef = it.next();
        MapElemNode inputMapElem = nextRef._inputElem;
        // An input value is kept as soon as one referenced input element lies under its elem;
        // outputs are all kept, in list order.
        if (valueNode.getElem().isAncestorOf(inputMapElem)) {
          found = true;
          break;
        }
      }

      if (found) {
        addValueNode(valueNode, INPUT, cAction);
      }
    }

    // Add all of the outputs
    int len1 = outputValues.size();
    for (int i = 0; i < len1; i++) {
      TestCaseValueNode valueNode = (TestCaseValueNode) outputValues.get(i);
      addValueNode(valueNode, !INPUT, cAction);
    }
    cAction.doAction();
  }

  /**
   * Update the test case to have all of the current actual values as the
   * expected values.
   */
  @Override
  public void acceptActualValues() {
    // _actualList must be set before this is called, because its size is read unguarded.
    TreeActionComposite cAction = new TreeActionComposite(
        Messages.TestCaseNodeImpl_AcceptTestCaseValues, getEditor());

    BaseNode valueHeader = getValueHeader(!INPUT);

    // Wipe out old outputs
    while (valueHeader.getChildCount() > 0) {
      // Always deletes index 0, because each delete shifts the remaining children down.
      BaseNode value = valueHeader.getChildAt(0);
      value.nodeDelete(cAction);
    }

    // Copy outputs from actual
    int len = _actualList.size();
    for (int i = 0; i < len; i++) {
      BaseNode value = (BaseNode) _actualList.get(i);
      // Index -1 appends, so the new outputs keep the order of the run.
      value.nodeInsert(valueHeader, null, -1);
    }
    
    cAction.doAction();
  }
  
  /**
   * Ordered merge of actual against expected outputs. Expected [A=1,B=2,C=3] and actual [A=1,C=4]
   * give 900 for C, then 901 for B. An actual with no later match gives 902.
   */
  @Override
  public ExecutionStatusInternal verifyResults() {

    ExecutionStatusInternal results = (ExecutionStatusInternal) getRuntime().createExecutionStatus();

    BaseNode valueHeader = getValueHeader(!INPUT);

    // This is the derived list
    int derivedLen = 0;
    // No run yet counts as an empty actual list, so every expected output is reported with 901.
    if (_actualList != null) {
      derivedLen = _actualList.size();
    }

    int origLen = valueHeader.getChildCount();

    // We should get through the derived (from the map run, not persisted) and
    // look for a match of the original persisted values

    int origInd = 0;

    // The original can have more entries than the derived
    for (int derivedInd = 0; derivedInd < derivedLen; derivedInd++) {
      TestCaseValueNode derivedBaseNode = (TestCaseValueNode) _actualList.get(derivedInd);
      // Look for a match of the elem in the original values
      int searchResult = -1;
      // The search starts after the last match, so order matters. Expected [B,A] against actual
      // [A,B] gives 901 for B, then 902 for B.
      for (int i = origInd; i < origLen; i++) {
        TestCaseValueNode origNode = (TestCaseValueNode) valueHeader.getChildAt(i);
        // Elems are compared with equals; values are compared only after the elems match.
        if (!origNode.getElem().equals(derivedBaseNode.getElem())) {
          continue;
        }

        if (!StringUtils.equals(origNode.getValue(), derivedBaseNode.getValue())) {
          // A value mismatch still counts as a match for alignment, so the search position still
          // advances past it.
          StatusItemImpl re = results.addItem(4, 900);
          re.addNode(origNode.getElem());
          re.setText(NLS.bind(Messages.TestCaseNodeImpl_Expected, origNode.getValue())
              + NLS.bind(Messages.TestCaseNodeImpl_Actual, derivedBaseNode.getValue()));
        }

        searchResult = i;
        break;
      }

      // Missing item in original list compared to derived list
      if (searchResult == -1) {
        if (_log.isDebugEnabled()) {
          _log.debug("derivedMissingOrig: der: " + derivedBaseNode);
        }
        StatusItemImpl re = results.addItem(4, 902);

        re.addNode(derivedBaseNode.getElem());
      }
      else {
        // Report all of the orignal that do not have a matching derived
        if (searchResult > origInd) {
          // Expected entries skipped over to reach this match have no actual counterpart.
          for (int i = origInd; i < searchResult; i++) {
            TestCaseValueNode origNode = (TestCaseValueNode) valueHeader.getChildAt(i);
            StatusItemImpl re = results.addItem(4, 901);

            re.addNode(origNode.getElem());
          }
        }
        // The next match needs to be after this one
        origInd = searchResult + 1;
      }
    }

    // Remaining ones in the original are an error
    if (origInd < origLen) {
      // Expected entries after the last match were never produced by the run.
      for (int i = origInd; i < origLen; i++) {
        TestCaseValueNode origNode = (TestCaseValueNode) valueHeader.getChildAt(i);
        StatusItemImpl re = results.addItem(4, 901);

        re.addNode(origNode.getElem());
      }
    }

    return results;
  }

  protected void createdRecreatedCommon() {
    // Take the execute elem from the parent if it is not set
    if (_executeElem == null) {
      // When _executeElem is unset, the parent must be a TestCaseNode, or the cast throws.
      TestCaseNode parent = (TestCaseNode) getParentBaseNode();
      _executeElem = parent.getExecuteElem();
    }
  }

  @Override
  public void created(TreeActionCommon cAction) {
    super.created(cAction);
    createdRecreatedCommon();
  }

  @Override
  public void recreated() {
    super.recreated();
    createdRecreatedCommon();
  }

  private static final int CURRENT_VERSION = 1;

  private int _version;

  @Override
  public void doExport(ImportExportContext context) throws IOException {

    int version = CURRENT_VERSION;
    // Import gates executeElem on version >= 1, so export and import must keep the same version
    // checks.
    context.exportVersion(NodeTypeNumbers.TEST_CASE, version);

    if (version >= 1) {
      context.exportObject(_executeElem, "executeElem");
    }

    super.doExport(context);
  }

  @Override
  public void doImportProperties(ImportExportContext context) throws IOException {
    // Kept in a field because executeElem is read in the separate doImportObjects call.
    _version = context.importVersion(NodeTypeNumbers.TEST_CASE, CURRENT_VERSION);

    super.doImportProperties(context);
  }

  @Override
  public void doImportObjects(ImportExportContext context) throws IOException {
    if (_version >= 1) {
      _executeElem = (MapElemNode) context.importObject("executeElem");
    }
    super.doImportObjects(context);
  }

}
