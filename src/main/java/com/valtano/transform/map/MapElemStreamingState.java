package com.valtano.transform.map;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MapElemStreamingState
{
  private static final Logger _log = LoggerFactory.getLogger(MapElemStreamingState.class);

  // List of output elements that this input element sets - this is calculated
  // at runtime as they are processed. The entry used is given by the expr
  // type; all elements referenced by each expr type go into that entry of
  // the list of lists.
  protected List[]       _runtimeOutputElems       = new ArrayList[9];
  // Internal reference counts for actual references
  protected int          _runtimeOutputElemsTotal;
  /**
   * These three arrays are indexed by ref type, 0 to LAST_REF inclusive, and sized LAST_REF + 1 by
   * the constructor.
   */
  protected int[]        _inputRefCount;
  protected int[]        _currentInputRefs;
  protected int[]        _previousInputRefs;

  /**
   * This identifies where various data are coming from
   */

  public static final int DATA_REF                 = 0;
  public static final int NODE_REF                 = 1;
  /**
   * A new ref type after NODE_REF must also become LAST_REF, or indexing it in the ref arrays
   * throws.
   */
  public static final int LAST_REF                 = NODE_REF;

  protected Object        _inputData;

  // These are used when the inputData object is an array and we just want
  // a section of the array to be used
  protected int           _inputStart;
  protected int           _inputLength;

  protected boolean       _outputIterOk;

  public MapElemStreamingState()
  {
    super();
    _inputRefCount = new int[MapElemStreamingState.LAST_REF + 1];
    _currentInputRefs = new int[MapElemStreamingState.LAST_REF + 1];
    _previousInputRefs = new int[MapElemStreamingState.LAST_REF + 1];
  }

  /**
   * Resets only the input ref counts; current and previous refs, the output lists and the total
   * are left as they are.
   */
  public void validate()
  {
    for (int i = 0; i <= LAST_REF; i++)
    {
      setInputRefCount(0, i);
    }
  }

  /**
   * Update the references to an output element. This is used to determine which
   * elements need to go into the output document when it is created and when
   * all output values are complete.
   * 
   * @param outputElem
   */
  public void updateRuntimeOutputRef(final MapElemNode outputElem, final int exprType,
      final int refType)
  {
    if (_log.isDebugEnabled()) {
      _log.debug("updateRuntimeOutputRef: " + this + " output: " + outputElem);
    }

    // A null output is rejected before a list is created or any count changes.
    if (outputElem == null)
    {
      throw new NullPointerException();
    }
    // Lists are created lazily, so exprType must be 0 to 8 to fit the nine-entry array.
    if (_runtimeOutputElems[exprType] == null)
    {
      _runtimeOutputElems[exprType] = new ArrayList();
    }
    // Scan the list and see if this ref is already in there,
    // if so just add 1 to the ref count
    final int len = _runtimeOutputElems[exprType].size();
    for (int i = 0; i < len; i++)
    {
      final MapElemOutputRefImpl ref = (MapElemOutputRefImpl) _runtimeOutputElems[exprType].get(i);
      // Matching is by identity and ref type, so the same element under another ref type gets its
      // own entry.
      if ((ref._outputElem == outputElem) && (ref._refType == refType))
      {
        // The total counts every reference including repeats; it equals the sum of all _count
        // values unless setRuntimeOutputElemsTotal overrides it.
        _runtimeOutputElemsTotal++;
        ref._count++;
        if (_log.isDebugEnabled()) {
          _log.debug("new ref count: " + ref._count);
        }
        return;
      }
    }

    final MapElemOutputRefImpl ref = new MapElemOutputRefImpl();
    ref._outputElem = outputElem;
    ref._refType = refType;
    ref._count = 1;
    _runtimeOutputElems[exprType].add(ref);
    _runtimeOutputElemsTotal++;
    _log.debug("added new");
  }

  /**
   * Returns null for an expr type that has never been updated.
   */
  public List getRuntimeOutputElems(final int index)
  {
    return _runtimeOutputElems[index];
  }

  public void setRuntimeOutputElems(final List runtimeOutputElems, final int index)
  {
    _runtimeOutputElems[index] = runtimeOutputElems;
  }

  public int getRuntimeOutputElemsTotal()
  {
    return _runtimeOutputElemsTotal;
  }

  public void setRuntimeOutputElemsTotal(final int outputElemsTotal)
  {
    _runtimeOutputElemsTotal = outputElemsTotal;
  }

  public int getInputRefCount(final int refType)
  {
    return _inputRefCount[refType];
  }

  public void setInputRefCount(final int count, final int refType)
  {
    _inputRefCount[refType] = count;
  }

  public void incrementInputRefCount(final int refType)
  {
    _inputRefCount[refType] += 1;
  }

  public int getCurrentInputRefs(final int refType)
  {
    return _currentInputRefs[refType];
  }

  public void setCurrentInputRefs(final int currentInputRefs, final int refType)
  {
    _currentInputRefs[refType] = currentInputRefs;
  }

  public void incrementCurrentRefs(final int refType)
  {
    _currentInputRefs[refType] += 1;
  }

  public int getPreviousInputRefs(final int refType)
  {
    return _previousInputRefs[refType];
  }

  public void setPreviousInputRefs(final int previousInputRefs, final int refType)
  {
    _previousInputRefs[refType] = previousInputRefs;
  }

  public Object getInputData()
  {
    return _inputData;
  }

  public void setInputData(final Object inputData)
  {
    _inputData = inputData;
  }

  public int getInputLength()
  {
    return _inputLength;
  }

  public void setInputLength(final int inputLength)
  {
    _inputLength = inputLength;
  }

  public int getInputStart()
  {
    return _inputStart;
  }

  public void setInputStart(final int inputStart)
  {
    _inputStart = inputStart;
  }

  public boolean isOutputIterOk()
  {
    return _outputIterOk;
  }

  public void setOutputIterOk(final boolean outputIterOk)
  {
    _outputIterOk = outputIterOk;
  }

}
