package com.valtano.transform.rep;

import com.valtano.transform.struct.ElemNode;

/**
 * Builds an ElemNode tree by nesting startElement and endElement calls around a current node.
 */
public interface ElemWriter
{
  public ElemNode startElement(String localName);

  /*
   * Specifies the location in the parent the node should be added
   */
  public ElemNode startElement(String localName, int location);

  public ElemNode startElement(ElemNode node);

  public ElemNode endElement(String qName);

  public ElemNode getCurrentNode();

  public void close();
}
