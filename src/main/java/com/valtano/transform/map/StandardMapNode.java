package com.valtano.transform.map;

import com.valtano.base.PasteException;
import com.valtano.base.TreeActionComposite;
import com.valtano.transform.DesignException;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.RuntimeAdaptor;
import com.valtano.transform.runtime.RuntimeEngineInternal;

import org.talend.transform.runtime.api.MapRuntime;

//*************************************************
//
// A map that can inherit from parent maps and builds its runtime and
// code generation tree.
//
//*************************************************
public interface StandardMapNode extends MapNode {
  // ******************* Methods to support the use of creating runtime
  // executions and accessing their state.
  MapRuntime getMapRuntime(RuntimeEngineInternal runtime, RuntimeAdaptor adaptor);

  /**
   * The children of this header are cast to MapRefNode when inheritance loops are checked, so only
   * MapRefNode children may be added.
   */
  MapRefHeaderNode getRefHeader();

  /**
   * Adding a parent map may fail with PasteException, as setting a parent map can.
   */
  MapRefNode addParentMap(StandardMapNode parentMap, MapElemNode inputElem, MapElemNode outputElem, TreeActionComposite cAction) throws PasteException;

  /**
   * Unlike addParentMap, this takes no input or output element and declares no PasteException.
   */
  MapRefNode addReverseParentMap(StandardMapNode parentMap, TreeActionComposite cAction);

  MapRefNode findReferencingMap(String repName);

  MapRefNode findMapRef(MapElemNode elem);

  // Validates a map ... meant to check the map or perform an "extract to
  // parent"
  void validateParent(int options, MapRefNode childRef, MapNode parentMap, MapElemNode argInputMapElem, MapElemNode argOutputMapElem, ExecutionStatusInternal status);

  void invalidateParentMap(MapNode parentMap);

  void extractToParent(MapNode parentMap, MapElemNode argInputMapElem, MapElemNode argOutputMapElem);

  int getCurrentCodegenSequence();

  void setCurrentCodegenSequence(int csq);

  void setNeedInitFromParent(boolean need);

  boolean isNeedInitFromParent();

  // ********* Methods to support code generation.
  MapNode makeOutputValidationMap();

  void createCodeGenTree(MapRuntime runtime, ExecutionStatusInternal status, MapElemNode baseOutputElem, String subsFileName) throws DesignException;
}
