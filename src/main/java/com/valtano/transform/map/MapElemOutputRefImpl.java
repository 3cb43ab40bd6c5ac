package com.valtano.transform.map;

public class MapElemOutputRefImpl {

  public MapElemNode _outputElem;
  /**
   * How many times this output and ref type were referenced; a new entry starts at 1.
   */
  public int         _count;
  // Indicates the type of reference this output is, see MapElemStreamingState
  public int         _refType;
}
