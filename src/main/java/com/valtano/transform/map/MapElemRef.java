/*
 * Records a pairing of an input and an output map element node with a count. Equality and hashing
 * use only the two nodes, by their own equals and hashCode, so two refs with different counts are
 * equal, and changing _count never changes the hash of a ref held in a hash-based collection.
 */
package com.valtano.transform.map;

public class MapElemRef
{
  public MapElemNode _inputElem;
  public MapElemNode _outputElem;
  // Number of these refs
  public int         _count;

  @Override
  public String toString()
  {
    return "in: " + _inputElem + " out: " + _outputElem + " count: " + _count;
  }

  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    // A null node adds 0, so a ref with both nodes null hashes to 31 * (31 * 1 + 0) + 0 = 961.
    result = prime * result + ((_inputElem == null) ? 0 : _inputElem.hashCode());
    result = prime * result + ((_outputElem == null) ? 0 : _outputElem.hashCode());
    return result;
  }

  @Override
  public boolean equals(final Object obj)
  {
    if (this == obj)
    {
      return true;
    }
    if (obj == null)
    {
      return false;
    }
    // The classes must match exactly, so an instance of a subclass never equals a MapElemRef.
    if (getClass() != obj.getClass())
    {
      return false;
    }
    final MapElemRef other = (MapElemRef) obj;
    // Two null input nodes count as equal; a null on one side only makes the refs unequal. The
    // output nodes follow the same rule.
    if (_inputElem == null)
    {
      if (other._inputElem != null)
      {
        return false;
      }
    }
    else if (!_inputElem.equals(other._inputElem))
    {
      return false;
    }
    if (_outputElem == null)
    {
      if (other._outputElem != null)
      {
        return false;
      }
    }
    else if (!_outputElem.equals(other._outputElem))
    {
      return false;
    }
    return true;
  }
}
