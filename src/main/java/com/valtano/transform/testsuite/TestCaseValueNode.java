/*
 * Describes one test value: a string paired with the map element it belongs to, a matched flag,
 * and input or output status through IsInput.
 */
package com.valtano.transform.testsuite;

import com.valtano.base.BaseNode;
import com.valtano.transform.IsInput;
import com.valtano.transform.map.MapElemNode;

public interface TestCaseValueNode extends BaseNode, IsInput {

  public String getValue();

  public void setValue(String string);

  public MapElemNode getElem();

  public void setElem(MapElemNode elem);

  public void setFrom(TestCaseValueNode otherValueNode);

  public void setMatched(boolean matched);

  public boolean isMatched();
}
