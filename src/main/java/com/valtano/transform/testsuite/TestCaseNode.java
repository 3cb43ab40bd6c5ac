/*
 * Defines a test case node tied to the map element it executes. It keeps input and output values
 * under separate value headers and checks the actual values from a run against the stored outputs.
 * INPUT is the boolean that selects the input header, and its negation selects the output header.
 */
package com.valtano.transform.testsuite;

import com.valtano.base.BaseNode;
import com.valtano.base.TreeActionComposite;
import com.valtano.transform.map.MapElemNode;
import com.valtano.transform.map.MapElemRef;
import com.valtano.transform.runtime.ExecutionStatusInternal;

import java.util.LinkedHashSet;
import java.util.List;

public interface TestCaseNode extends BaseNode {

  public static final boolean INPUT = true;

  public void setExecuteElem(MapElemNode executeElem);

  public MapElemNode getExecuteElem();

  public TestCaseValueNode addValue(MapElemNode elem, boolean input, String value,
      TreeActionComposite cAction);

  public TestCaseValueNode addValueNode(TestCaseValueNode valueNode, boolean input,
      TreeActionComposite cAction);

  public void populateTestCase(LinkedHashSet<MapElemRef> inputMapElems, List inputValues,
      List outputValues, TreeActionComposite cAction);

  public List getActualValues();
  
  public void setActualValues(List values);
  
  public void acceptActualValues();

  public ExecutionStatusInternal verifyResults();

  public BaseNode getValueHeader(boolean input);
}
