package com.valtano.transform.rep.delimited;

import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.StatusItemInternal;
import com.valtano.transform.runtime.internal.ExecuteContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import antlr.ANTLRStringBuffer;

/**
 * The input side of delimited reading that stop lists check against: the text, the read
 * position, the loop state of the elements and the values recorded when a stop is found.
 */
public class DelimitedReader
{
  final String _input;

  int _pos;

  final ExecuteContext _executeContext;

  private final ExecutionStatusInternal _status;

  private final Map<DelimitedElemNode, DelimitedElemNodeExecutionTime> _executionTimes = new HashMap<>();

  /** Recorded values, as "element=value" */
  final List<String> _recordedValues = new ArrayList<>();

  public DelimitedReader(String input, ExecuteContext executeContext, ExecutionStatusInternal status)
  {
    _input = input;
    _executeContext = executeContext;
    _status = status;
  }

  /**
   * The items of the list separated by commas, after an opening bracket (the caller closes it).
   */
  static String listToString(List list)
  {
    StringBuilder sb = new StringBuilder(" [");
    for (int i = 0; list != null && i < list.size(); i++)
    {
      sb.append(i > 0 ? ", " : "").append(list.get(i));
    }
    return sb.toString();
  }

  DelimitedElemNodeExecutionTime getExecutionTimeElem(DelimitedElemNode elem)
  {
    return _executionTimes.computeIfAbsent(elem, e -> new DelimitedElemNodeExecutionTime());
  }

  /**
   * Whether the input at the read position starts with the stop string, and the string is not
   * released by the release string just before it. Type 5 (any) always matches; a null stop string
   * matches the end of the input.
   */
  boolean lookAheadMatch(Object stopString, Object release, int type, int flags)
  {
    if (type == 5)
    {
      return true;
    }
    if (stopString == null)
    {
      return _pos >= _input.length();
    }
    String rel = (String) release;
    if (rel != null && !rel.isEmpty() && _pos >= rel.length() && _input.startsWith(rel, _pos - rel.length()))
    {
      return false;
    }
    return _input.startsWith((String) stopString, _pos);
  }

  /**
   * Records the text read since begin as the value of the element.
   */
  void recordValue(Object elemString, int begin, ANTLRStringBuffer text)
  {
    _recordedValues.add(elemString + "=" + text.toString().substring(begin));
  }

  StatusItemInternal unexpectedException(int errorNum, Exception ex, DelimitedElemNode elem)
  {
    StatusItemInternal si = _status.addItem(64, errorNum);
    si.setException(ex);
    si.setText(elem + ": " + ex);
    return si;
  }
}
