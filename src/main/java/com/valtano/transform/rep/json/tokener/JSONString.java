package com.valtano.transform.rep.json.tokener;

/**
 * The <code>JSONString</code> interface allows a class to provide its own
 * JSON serialization through a <code>toJSONString()</code> method.
 */
public interface JSONString {
  /**
   * The <code>toJSONString</code> method allows a class to produce its own JSON serialization.
   *
   * @return A strictly syntactically correct JSON text.
   */
  public String toJSONString();
}
