/*
 * Pairs an input and an output map element node with a Compatibility value; toString prints only
 * the two nodes and leaves _lowCompat out.
 */
package com.valtano.transform.map;

import com.valtano.transform.Compatibility;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LowMapElemHolder {
  private static final Logger _log = LoggerFactory.getLogger(LowMapElemHolder.class);

  public MapElemNode          _inMapElemNode;
  public MapElemNode          _outMapElemNode;
  public Compatibility        _lowCompat;

  @Override
  public String toString() {
    return "in: " + _inMapElemNode + " out: " + _outMapElemNode;
  }
}
