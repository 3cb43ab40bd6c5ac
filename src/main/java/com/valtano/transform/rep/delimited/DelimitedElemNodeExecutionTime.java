package com.valtano.transform.rep.delimited;

/**
 * The loop state of a delimited element while reading.
 */
public class DelimitedElemNodeExecutionTime
{
  /** Occurrences of the element read so far in the current loop */
  int _currentLoopCount;

  /** A loop count set while reading (e.g. by a count field) that replaces the maximum; -1 when none */
  int _overrideLoopCount = -1;
}
