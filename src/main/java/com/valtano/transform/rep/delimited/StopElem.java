package com.valtano.transform.rep.delimited;

import com.valtano.transform.rep.Messages;
import com.valtano.util.StringUtils;

/**
 * An entry of a StopList: a string (or a count, or an expression) that ends the content of a
 * delimited element. Types: 1 expression, 3 term string or counts, 4 delegated to the parent, 5
 * any.
 */
public class StopElem
{
  DelimitedElemNode _delimElem;

  String _stopString;

  /** The term string as defined, before the column markers and parent terminators were added */
  String _origStopString;

  /** The length compared when sorting, without the column markers */
  int _stopStringCompareLength;

  int _type;

  int _minCount = -1;

  int _maxCount = -1;

  StopElem(StopList stopList, DelimitedElemNode delimElem, String stopString, String origStopString, int type)
  {
    _delimElem = delimElem;
    _stopString = stopString;
    _origStopString = origStopString;
    _type = type;
  }

  boolean hasCounts()
  {
    return _minCount != -1 || _maxCount != -1;
  }

  /**
   * Same type and stop string; the counts are not compared.
   */
  boolean stopContentEqualsNoCounts(StopElem other)
  {
    return _type == other._type && StringUtils.equals(_stopString, other._stopString);
  }

  @Override
  public String toString()
  {
    String stop = _type == 5 ? Messages.StopElem_Any
        : _stopString == null && !hasCounts() ? Messages.StopElem_EndOfFile
        : _origStopString != null ? _origStopString : _stopString;
    return Messages.StopElem_0 + " " + _delimElem + " " + (_type == 4 ? Messages.StopElem_ParentDelegate + " " : "")
        + (stop == null ? "" : "\"" + stop + "\"")
        + (_minCount != -1 ? " " + Messages.StopElem_MinCount + " " + _minCount : "")
        + (_maxCount != -1 ? " " + Messages.StopElem_MaxCount + " " + _maxCount : "");
  }
}
