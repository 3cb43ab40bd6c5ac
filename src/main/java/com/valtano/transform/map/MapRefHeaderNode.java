/*
 * A tree node that sits under a map and accepts another standard map pasted onto it, linking the
 * pasted map to its owning map as a parent map. allowsPaste checks that both maps are
 * StandardMapNode and carry the needed structures. doPasteSubclass then picks the anchor elements
 * and calls addParentMap; the anchors come either from the test fields in batch test mode or from
 * the GuiHandler registered on the MAP_REF type. doAction and undoAction handle DROP_MAP by
 * inserting or deleting a MapRefNode below this header. Every other action goes to the base class.
 */
package com.valtano.transform.map;

import com.valtano.base.BaseMainNode;
import com.valtano.base.BaseNodeImpl;
import com.valtano.base.BaseTypeNode;
import com.valtano.base.Environment;
import com.valtano.base.IBaseTree;
import com.valtano.base.PasteException;
import com.valtano.base.TreeAction;
import com.valtano.base.TreeActionComposite;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.TransformTreeActions;

import org.eclipse.osgi.util.NLS;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MapRefHeaderNode extends BaseNodeImpl
{
  private static final Logger _log = LoggerFactory.getLogger(MapRefHeaderNode.class);

  // Testing attach
  public MapElemNode          _testInputMapElem;
  /**
   * These anchors replace the GuiHandler only in batch test mode. Either may be null, and the
   * handler is then asked for that side.
   */
  public MapElemNode          _testOutputMapElem;

  public MapRefHeaderNode()
  {
    this(null);
  }

  public MapRefHeaderNode(BaseTypeNode p_type)
  {
    super(p_type);
  }

  @Override
  public BaseMainNode getMainNode()
  {
    // The cast requires the parent to be a BaseMainNode; any other parent makes it throw
    // ClassCastException.
    return (BaseMainNode) getParentBaseNode();
  }

  @Override
  public void allowsPaste(IBaseTree tree, BaseNodeImpl pasteCandidate, int transferAction) throws PasteException
  {
    MapNode childMapNode = (MapNode) getParentBaseNode();
    if (!(childMapNode instanceof StandardMapNode) || !(pasteCandidate instanceof StandardMapNode))
    {
      throw new PasteException(Messages.MapRefHeaderNode_OnlyStandard, true);
    }
    // A map with neither an input nor an output element has nothing to anchor to, so the paste is
    // refused.
    if (childMapNode.getInputMapElem() == null && childMapNode.getOutputMapElem() == null)
    {
      throw new PasteException(Messages.MapRefHeaderNode_MustDefineStructs, true);
    }
    MapNode mapNode = (MapNode) pasteCandidate;
    // The candidate must have an input element whenever the owning map has one, and an output
    // element whenever the owning map has one. Extra structures on the candidate are allowed, so
    // an owning map with only an output element accepts a candidate that has both.
    if ((childMapNode.getInputMapElem() != null && mapNode.getInputMapElem() == null)
        || (childMapNode.getOutputMapElem() != null && mapNode.getOutputMapElem() == null))
    {
      throw new PasteException(Messages.MapRefHeaderNode_ParentMapMissingStructs, true);
    }
  }

  @Override
  public void doPasteSubclass(IBaseTree destinationTree, BaseNodeImpl sourceNode, int transferAction, int position,
	      String destinationTreePath,  TreeActionComposite outerCAction)
        throws PasteException
  {
    StandardMapNode childMapNode = (StandardMapNode) getParentBaseNode();
    MapElemNode inputMapElem = null;
    MapElemNode outputMapElem = null;
    StandardMapNode mapNode = (StandardMapNode) sourceNode;

    // In batch test mode each test anchor is checked directly against the pasted map's matching
    // structure, and a mismatch cancels the paste.
    if (Environment.isBatchTestMode())
    {
      // only allowed to specifying key elements for tests
      inputMapElem = _testInputMapElem;
      if (inputMapElem != null && !inputMapElem.isPossibleRefAnchorWith(mapNode.getInputMapElem()))
      {
        throw new PasteException(NLS.bind(Messages.MapRefHeaderNode_NoPossibleAnchor, mapNode.getInputMapElem()), true);
      }
      outputMapElem = _testOutputMapElem;
      if (outputMapElem != null && !outputMapElem.isPossibleRefAnchorWith(mapNode.getOutputMapElem()))
      {
        throw new PasteException(NLS.bind(Messages.MapRefHeaderNode_NoPossibleAnchor, mapNode.getOutputMapElem()), true);
      }
    }

    // Validate the pasted map, the current map has been validated
    mapNode.uiValidate(32);

    // Get the GUI handler to do this for us
    if (getEditor() != null)
    {
      getEditor().showNode(childMapNode, 0);
    }
    // The handler is looked up on the MAP_REF type and cast. getAttachElem pairs an element of the
    // owning map with the pasted map's structure, and a null result cancels the paste.
    BaseTypeNode type = findType(NodeTypeNumbers.MAP_REF);
    GuiHandler guiHandler = (GuiHandler) type.getGuiHandler();
    // The handler is asked only for a side the owning map has and no test anchor already fixed. An
    // owning map without an input element therefore passes a null input anchor to addParentMap.
    if (inputMapElem == null && childMapNode.getInputMapElem() != null)
    {
      inputMapElem = guiHandler.getAttachElem(childMapNode.getInputMapElem(), mapNode.getInputMapElem(),
          GuiHandler.INPUT);
      // Nothing to attach to, cancel
      if (inputMapElem == null)
      {
        throw new PasteException(NLS.bind(Messages.MapRefHeaderNode_NoPossibleAnchor, mapNode.getInputMapElem()), true);
      }
    }
    if (outputMapElem == null && childMapNode.getOutputMapElem() != null)
    {
      // The negated INPUT flag tells the handler it is pairing output structures.
      outputMapElem = guiHandler.getAttachElem(childMapNode.getOutputMapElem(), mapNode.getOutputMapElem(),
          !GuiHandler.INPUT);
      // Nothing to attach to, cancel
      if (outputMapElem == null)
      {
        throw new PasteException(NLS.bind(Messages.MapRefHeaderNode_NoPossibleAnchor, mapNode.getOutputMapElem()), true);
      }
    }

    // Add to the list of nested maps
    childMapNode.addParentMap(mapNode, inputMapElem, outputMapElem, outerCAction);

    if (getEditor() != null)
    {
      getEditor().refreshMainNode(childMapNode);
    }

    return;
  }

  /**
   * Cause a node to perform the action indicated.
   */
  @Override
  public void doAction(TreeAction action)
  {
    int actionEnum = action.getAction();
    switch (actionEnum) {
    case TransformTreeActions.DROP_MAP: {
      // The source of a DROP_MAP action must be a MapRefNode, and it is inserted at position 0
      // under this header.
      MapRefNode newNode = (MapRefNode) action.getSourceNode();
      // Do the normal modification one level below
      newNode.nodeInsert(action, this, 0);

      StandardMapNode childMap = (StandardMapNode) getParentBaseNode();
      // After the insert, the owning map is flagged to initialise from its parent, marked
      // modified, has the newly referenced parent map invalidated and is revalidated, all in that
      // order.
      childMap.setNeedInitFromParent(true);
      childMap.modified(0);
      childMap.invalidateParentMap(newNode.getParentMap());
      childMap.uiValidate(0);

      if (getEditor() != null)
      {
        getEditor().refreshMainNode(childMap);
      }

    }
      break;

    // All others do the same as base
    default:
      super.doAction(action);
    }
  }

  /**
   * Undo the actions that were carried out in doAction.
   */
  @Override
  public void undoAction(TreeAction action)
  {
    int actionEnum = action.getAction();
    switch (actionEnum) {
    case TransformTreeActions.DROP_MAP: {
      // Remove the inserted map reference
      MapRefNode mapRef = (MapRefNode) action.getSourceNode();
      // Undo deletes only the MapRefNode that doAction inserted.
      mapRef.nodeDelete();
      _log.debug("Reset drop map on " + this);
      break;
    }

    // All others do the same as base
    default:
      super.undoAction(action);
    }
  }

  /**
   * An implementation receives an element of the owning map and the matching structure of the
   * pasted map, and returns the element to attach to, or null when no pairing exists. blInput
   * equals INPUT for input structures; INPUT itself is copied from MapNode.INPUT.
   */
  public static interface GuiHandler
  {
    // Return how to pair the elements together if at all possible 
    MapElemNode getAttachElem(MapElemNode existingMapElemNode, MapElemNode newMapElemNode,
        boolean blInput);

    boolean INPUT = MapNode.INPUT;

  }
}
