package com.valtano.transform.rep.delimited;

import com.valtano.base.LoggerSupport;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.rep.Messages;
import com.valtano.transform.runtime.StatusItemInternal;
import com.valtano.transform.runtime.rep.DelimitedRepRuntimeImpl;
import com.valtano.util.ImpossibleException;
import com.valtano.util.StringUtils;
import com.valtano.util.Util;
import com.valtano.utillog.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import antlr.ANTLRStringBuffer;
import antlr.CharStreamException;

/**
 * Object to keep track of the termination strings for a token and a record
 */
public class StopList
{
  private static final Log _log = LoggerSupport.makeLogger();

  /** List of StopElem objects */
  List                     _list;

  /**
   * True if the list has been sorted.
   */
  boolean _listSorted;

  Map[]                    _lookedAtMap;

  /**
   * Indicates the ignore-any loop count
   */
  int                      _ignoreAnyCount;

  /**
   * The delimited element that contains this stop list
   */
  DelimitedElemNode        _delimElem;

  DelimitedRepRuntimeImpl  _repNode;

  /**
   * True if this is an "initiator" stop list
   */
  boolean                  _initiator;

  boolean                  _hasExpr;

  String                   _earlyTerminator;

  final static int         MAP_INITIATOR  = 0;
  final static int         MAP_TERMINATOR = 1;
  final static int         MAP_LAST       = 1;

  private final static boolean MAY_DELEGATE_TO_PARENT     = true;

  private final static boolean MAY_NOT_DELEGATE_TO_PARENT = false;

  /**
   * Bit flags that callers OR together into the flags argument of checkForStop.
   */
  protected static final int IGNORE_ANY                   = 1;

  protected static final int IN_TEXT                      = 2;

  protected static final int RECORD_VALUE                 = 4;

  protected StopList(DelimitedRepRuntimeImpl repNode,
                     DelimitedElemNode delimElem,
                     boolean initiator)
  {
    _delimElem = delimElem;
    _initiator = initiator;
    _repNode = repNode;
    // One map per MAP_INITIATOR/MAP_TERMINATOR index, each created on first use, so it has length
    // MAP_LAST + 1 = 2.
    _lookedAtMap = new Map[MAP_LAST + 1];
  }

  int getMapNum()
  {
    if (_initiator) {
      return MAP_INITIATOR;
    }
    return MAP_TERMINATOR;
  }

  /**
   * Returns a snapshot for restore(). The new list holds the same StopElem objects, so changes
   * made to an element after the save also show in the snapshot. Both the initiator and the
   * terminator maps are copied.
   */
  StopList save()
  {
    StopList saveList = new StopList(_repNode,
                                     _delimElem,
                                     _initiator);

    if (_log.isDebugEnabled()) {
      _log.debug("stop list save: " + this);
    }

    if (_list != null) {
      saveList._list = new ArrayList();

      int len = _list.size();
      for (int i = 0; i < len; i++) {
        saveList._list.add(_list.get(i));
      }
    }

    // Copy the initiator and terminator maps
    for (int i = 0; i <= MAP_LAST; i++) {
      if (_lookedAtMap[i] != null) {
        saveList._lookedAtMap[i] = new HashMap();

        for (Iterator it = _lookedAtMap[i].keySet().iterator(); it.hasNext();) {
          Object key = it.next();
          saveList._lookedAtMap[i].put(key, _lookedAtMap[i].get(key));
        }
      }
    }

    return saveList;
  }

  /**
   * Takes over the snapshot's list and map array as they are, without copying, and leaves the
   * other fields with their current values. After this, hasSeen() and getResult() reflect the
   * results recorded up to the save.
   */
  void restore(StopList saveList)
  {
    _list = saveList._list;
    _lookedAtMap = saveList._lookedAtMap;

    if (_log.isDebugEnabled()) {
      _log.debug("stop list after restore: " + this);
    }
  }

  /**
   * Returns the result that is kept: an earlier non-zero result, or else the new one.
   */
  int recordResult(DelimitedElemNode delimElem,
                    int mapNum,
                    int result,
                    int depth)
  {
    if (_lookedAtMap[mapNum] == null) {
      _lookedAtMap[mapNum] = new HashMap();
    }

    Integer foundResult = (Integer) _lookedAtMap[mapNum].get(delimElem);

    // A previous non-zero result is kept; a previous zero result
    // (match failure) is replaced by the new one.
    if (foundResult != null) {
      if (foundResult != 0) {
        _log.debug(Util.indent(depth * 2) + "recordResult: " + mapNum
            + delimElem + " result: " + DelimitedElemBuilder.resultToString(result)
            + " not overwriting previous result: "
            + DelimitedElemBuilder.resultToString(foundResult));
        return foundResult;
      }
      _lookedAtMap[mapNum].remove(delimElem);
    }

    _lookedAtMap[mapNum].put(delimElem, result);
    if (_log.isDebugEnabled() && result != 0) {
      _log.debug(Util.indent(depth * 2) + "recordResult: " + mapNum
          + delimElem + " result: " + DelimitedElemBuilder.resultToString(result));
    }

    return getResult(delimElem, mapNum);
  }

  /**
   * True even when the stored result is 0, since a recorded failure still counts as seen.
   */
  boolean hasSeen(DelimitedElemNode delimElem, int mapNum)
  {
    if (_lookedAtMap[mapNum] == null
        || _lookedAtMap[mapNum].get(delimElem) == null) {
      return false;
    }
    return true;
  }

  int getResult(DelimitedElemNode delimElem, int mapNum)
  {
    int intResult = 0;

    if (_lookedAtMap[mapNum] == null) {
      return intResult;
    }

    Integer result = (Integer) _lookedAtMap[mapNum].get(delimElem);

    if (result != null) {
      intResult = result.intValue();
    }

    return intResult;
  }

  int length() {
    if (_list == null) {
      return 0;
    }
    return _list.size();
  }

  /**
   * Add an element to the stop list, if it does not already exist
   */
  StopElem add(DelimitedElemNode delimElem,
      String initTerm, // string to indicate term-string
      String origInitTerm, // string to indicate term-string
      int delimColumn,
      int startOffset,
      int type,
      int depth)
  {
    // Column and offset markers go in front of the term string. For example, column 5 and offset 2
    // give "\c{5}\s{2}".
    String startCol = null;
    if (delimColumn > 0) {
      startCol = "\\c{" + delimColumn + "}";
    }
    if (startOffset > 0) {
      String s = "\\s{" + startOffset + "}";
      if (startCol != null) {
        startCol += s;
      }
      else {
        startCol = s;
      }
    }

    // Combine the start column with the term string
    if (startCol != null) {
      if (initTerm != null) {
        initTerm = startCol + initTerm;
      }
      else {
        initTerm = startCol;
      }
    }

    String prefix = null;
    if (!_initiator && delimElem != null) {
      // Walk upwards in the tree and collect the terminators.

      DelimitedElemNode lookNode;

      lookNode = _delimElem;

      // The terminators are gathered from this list's element upwards, child first. When delimElem
      // is an ancestor, its own terminator is included as well.
      if (delimElem.isAncestorOf(_delimElem)) {
        while (true) {
          if (lookNode._terminator != null) {
            if (prefix == null) {
              prefix = lookNode._terminator;
            }
            else {
              prefix += lookNode._terminator;
            }
          }
          if (lookNode == delimElem) {
            break;
          }
          lookNode = (DelimitedElemNode) lookNode.getParentBaseNode();
          if (lookNode == null) {
            break;
          }
        }
      }
      else {
        DelimitedElemNode sharedAnc = _delimElem.getSharedAncestor(delimElem);

        while (true) {
          if (lookNode._terminator != null) {
            if (prefix == null) {
              prefix = lookNode._terminator;
            }
            else {
              prefix += lookNode._terminator;
            }
          }
          // The shared ancestor's terminator is added only when the walk starts at it. Otherwise
          // the walk stops before reaching it.
          if (lookNode == sharedAnc) {
            break;
          }
          lookNode = (DelimitedElemNode) lookNode.getParentBaseNode();
          if (lookNode == null || lookNode == sharedAnc) {
            break;
          }
        }
      }

      // Prepend the collected terminators, except for expression stops
      if (type != 1 && prefix != null) {
        if (initTerm != null) {
          initTerm = prefix + initTerm;
        }
        else {
          initTerm = prefix;
        }
      }
    }

    // Check for count termination
    int delimMinCount = -1;
    int delimMaxCount = -1;

    // Counts only occur when there is no initTerm
    if (initTerm == null && delimElem != null
        && type == 3) {
      if (delimElem._occurMinTimes > 0) {
        delimMinCount = delimElem._occurMinTimes;
      }
      delimMaxCount = delimElem._occurMaxTimes;
    }

    boolean hasCounts = !(delimMinCount == -1 && delimMaxCount == -1);

    // If there are no counts and no stop string, this definition is
    // useless, so we don't put it in the list
    if (!hasCounts && initTerm == null
      && type == 3) {
      return null;
    }

    // A type 5 entry that has a term string is stored as type 3. Only type 5 entries without one
    // reach the checks below.
    if (initTerm != null && type == 5) {
      type = 3;
    }

    // If we are inside an ignore-any element, don't add this entry to the
    // stop list
    if (_ignoreAnyCount > 0 && type == 5) {
      return null;
    }

    StopElem stopElem = getStopElem(initTerm, delimMinCount, delimMaxCount,
                                    type);

    // For type 5, getStopElem matches any existing type 5 entry, so at most one type 5 entry is
    // ever added.
    if (type == 5 && stopElem != null) {
      return null;
    }

    // Return if there is already an equivalent entry for the same elem
    if (stopElem != null && stopElem._delimElem == delimElem) {
      return stopElem;
    }

    // A null delimElem must have returned above, because it is dereferenced from here on.
    if (delimElem._exprNode != null) {
      type = 1;
    }

    if (type == 1) {
      _hasExpr = true;
    }

    if (_list == null) {
      _list = new ArrayList();
    }

    stopElem = new StopElem(this,
                            delimElem,
                            initTerm,
                            origInitTerm,
                            type);

    stopElem._minCount = delimMinCount;
    stopElem._maxCount = delimMaxCount;

    if (initTerm != null) {
      // The compare length counts the prefix and the term but not the column markers. For example,
      // "\c{5}," has length 6, and the compare length is 6 - 5 = 1.
      stopElem._stopStringCompareLength = initTerm.length();
      if (startCol != null) {
        stopElem._stopStringCompareLength -= startCol.length();
      }
    }

    boolean add = true;
    StopElem lookStopElem;

    // An existing entry for the same element absorbs the new one, taking its counts only if it had
    // none and taking its expression. It is then retyped to 1 or 3.
    for (int i = 0, len = _list.size(); i < len; i++) {
      lookStopElem = (StopElem) _list.get(i);
      if (lookStopElem._delimElem == stopElem._delimElem) {

        if (lookStopElem.stopContentEqualsNoCounts(stopElem)
            && lookStopElem._delimElem._exprNode == null
            && stopElem._delimElem._exprNode == null) {
          add = false;
        }

        // If the new element has counts, or only the new one has an expr,
        // keep the previous entry instead of adding a new one
        if (stopElem.hasCounts()
            || (lookStopElem._delimElem._exprNode == null && stopElem._delimElem._exprNode != null)) {
          if (lookStopElem._type == 5) {
            add = false;
          }
        }

        // Merge the new information into the existing entry
        if (!add) {
          if (!lookStopElem.hasCounts()) {
            lookStopElem._minCount = stopElem._minCount;
            lookStopElem._maxCount = stopElem._maxCount;
          }
          if (stopElem._delimElem._exprNode != null) {
            lookStopElem._delimElem._exprNode = stopElem._delimElem._exprNode;

            // Update the entry to say it now has an expr
            lookStopElem._type = 1;
            break;
          }
          else {
            lookStopElem._type = 3;
          }
          break;
        }
      }

      // With this option, an entry with the same stop content for any element suppresses the new
      // one, unless either entry has an expression.
      if (_repNode.isIgnoreAmbiguousInitTerms()
          && stopElem.stopContentEqualsNoCounts(lookStopElem)
          && stopElem._delimElem._exprNode == null
          && lookStopElem._delimElem._exprNode == null) {
        if (_log.isDebugEnabled()) {
          _log.debug("add: not adding elem: " + stopElem
            + " because of existing dup elem: " + lookStopElem);
        }
        add = false;
        break;
      }
    }

    if (add) {
      _list.add(stopElem);
    }

    if (_log.isDebugEnabled()) {
      _log
        .debug(Util.indent(depth * 2) + "added " + ((_initiator) ? "init " : "term ")
            + stopElem + " prefix: " + prefix);
    }

    // When the entry was merged or suppressed, the returned object is not in the list.
    return stopElem;
  }

  /**
   * Comparator to operate on the elements of the stop list. Elements are
   * ordered by type; within a type, the element with the larger stop string
   * compare length is first, and for equal compare lengths the shorter stop
   * string is first.
   */
  static class ListComparator implements Comparator
  {
    /**
     * Elements that differ by type are ordered by ascending type number. When only one of the two
     * has a stop string, they compare equal.
     */
    public int compare(Object o1, Object o2)
    {
      if (o1 == o2) {
        return 0;
      }

      StopElem e1 = (StopElem) o1;
      StopElem e2 = (StopElem) o2;

      // Look at the type
      if (e1._type != e2._type) {
        return e1._type < e2._type ? -1 : 1;
      }

      // If two things have stop strings and they are the same type,
      // sort by compare length, biggest first
      if (e1._stopString != null && e2._stopString != null) {
        if (e1._stopStringCompareLength > e2._stopStringCompareLength) {
          return -1;
        }
        if (e1._stopStringCompareLength < e2._stopStringCompareLength) {
          return 1;
        }

        // Same compare length, the shorter full stop string goes first
        if (e1._stopString.length() > e2._stopString.length()) {
          return 1;
        }
        if (e1._stopString.length() < e2._stopString.length()) {
          return -1;
        }
      }
      return 0;
    }
  }

  /**
   * Collections.sort is stable, so entries that compare equal keep their insertion order.
   * checkForStop takes the first match, so this order sets priority.
   */
  void sortList()
  {
    Collections.sort(_list, new ListComparator());
  }

  /**
   * Check for a terminator in the stop list.
   *
   * @return the stop element the data is terminated by, or null if no match.
   *
   * @throws CharStreamException
   */
  StopElem checkForStop(int flags,
                         int begin,
                         ANTLRStringBuffer text,
                         DelimitedReader reader)
    throws CharStreamException
  {
    if (_list == null) {
      return null;
    }

    if (_log.isDebugEnabled()) {
      _log.debug("checkForStop:  " + ((flags & IN_TEXT) != 0 ? "IN_TEXT " : "")
          + ((flags & IGNORE_ANY) != 0 ? "IGNORE_ANY " : "") + this);
    }

    boolean delegateTerminationToParent = MAY_NOT_DELEGATE_TO_PARENT;

    StopElem returnElem = null;

    StopElem stopElem = null;

    // Obtain a local variable to make the code more compact to read.
    List list = _list;

    int len = list.size();
    for (int i = 0; i < len; i++) {

      stopElem = (StopElem) list.get(i);

      // Expression stops are evaluated in the second pass below
      if (stopElem._type != 1) {

        if (_log.isDebugEnabled()) {
          _log.debug("checkForStop:  looking at: " + stopElem);
        }

        DelimitedElemNodeExecutionTime dex = reader.getExecutionTimeElem(stopElem._delimElem);

        // A count entry is one with a minimum above 0 or a maximum of 0 or more.
        if (stopElem._minCount <= 0 && stopElem._maxCount < 0) {

          // No counts, it's a normal terminator
          if (((flags & IGNORE_ANY) == 0 || stopElem._type != 5)
              && reader.lookAheadMatch(stopElem._stopString,
                                       stopElem._delimElem != null ? stopElem._delimElem._release
                                           : null,
                                       stopElem._type,
                                       flags)) {

            // A type 4 match on a terminator list hands the decision to that element's own
            // terminator list.
            if (returnElem == null && !_initiator
                && stopElem._type == 4) {
              delegateTerminationToParent = MAY_DELEGATE_TO_PARENT;

              returnElem = stopElem;
            }

            // Each match leaves the loop, so the first matching entry in list order wins.
            if (returnElem != null && stopElem._type != 2) {
              break;
            }

            // Take this one
            returnElem = stopElem;
            break;
          }
        }
        else {

          // Loops are continued while below the minimum. For example, with a minimum of 2 and a
          // loop count of 1, stopElem is returned to continue.
          if (stopElem._minCount > 0
            && dex._currentLoopCount < stopElem._minCount) {

            if (_log.isDebugEnabled()) {
              _log.debug("checkForStop - continuing min loop: "
                  + dex._currentLoopCount + ": " + stopElem);
            }
            return stopElem;
          }

          if (stopElem._maxCount >= 0) {
            // An override loop count, when set to anything other than -1, replaces the maximum as
            // the limit.
            if (dex._overrideLoopCount == -1
              && dex._currentLoopCount < stopElem._maxCount) {

              if (_log.isDebugEnabled()) {
                _log.debug("checkForStop - continuing max loop: "
                    + dex._currentLoopCount + ": " + stopElem);
              }
              return stopElem;
            }

            if (dex._currentLoopCount < dex._overrideLoopCount) {
              if (_log.isDebugEnabled()) {
                _log.debug("checkForStop - continuing override loop: "
                    + dex._overrideLoopCount + " loop count: "
                    + dex._currentLoopCount + ": " + stopElem);
              }
              return stopElem;
            }

            returnElem = null;
          }
        }
      }
    }

    // Let the terminator's own stop list decide
    if (returnElem != null && delegateTerminationToParent) {
      StopList sl = returnElem._delimElem._stopListTerminator;
      // Only RECORD_VALUE is passed on. IN_TEXT and IGNORE_ANY do not apply to the parent's list.
      // When delegating, this list records no value of its own.
      return sl.checkForStop(flags & RECORD_VALUE,
                             begin,
                             text,
                             reader);
    }

    if (returnElem != null && (flags & RECORD_VALUE) != 0) {
      reader.recordValue(_delimElem._elemString, begin, text);
    }

    // Now look for expr termination
    StopElem exprFailStopElem = null;

    // Expression stops are checked only for initiators, outside text, or after the first pass
    // found a match.
    if (_initiator || (flags & IN_TEXT) == 0 || returnElem != null) {

      list = _list;

      int len1 = list.size();
      for (int i = 0; i < len1; i++) {

        stopElem = (StopElem) list.get(i);

        if (stopElem._type == 1) {

          if (_log.isDebugEnabled()) {
            _log.debug("checkForStop:  looking at expr: " + stopElem);
          }

          boolean result = false;

          ExprNode expr = stopElem._delimElem._exprNode;
          if (expr != null) {

            try {
              result = expr.executeBoolean(null /*NodeWrapper*/, reader._executeContext);
            }
            // A failed evaluation is reported and treated as no match
            catch (Exception ex) {
              // The exception is reported in every case. Only an ImpossibleException is thrown on,
              // and any other is treated as a false result.
              StatusItemInternal si = reader.unexpectedException(819, ex, _delimElem);
              si.addNode(101, expr.getEnclosingNode());

              if (ex instanceof ImpossibleException) {
                throw (RuntimeException) ex;
              }
            }

            if (result) {
              if (_log.isDebugEnabled()) {
                _log.debug("checkForStop:  expr passed");
              }
              returnElem = stopElem;
              break;
            }

            if (_log.isDebugEnabled()) {
              _log.debug("checkForStop:  expr failed");
            }
            // Only the last failing expression before any that passes is kept.
            exprFailStopElem = stopElem;
          }
        }
      }
    }

    if (_log.isDebugEnabled()) {
      _log.debug("checkForStop:  prelim return: " + returnElem + " fail: "
          + exprFailStopElem);
    }

    // If the return is in a descendant of the expr fail, drop the return
    if (exprFailStopElem != null && returnElem != null
        && exprFailStopElem._delimElem.isAncestorOf(returnElem._delimElem)) {
      returnElem = null;
      _log.debug("checkForStop:  fail becomes return");
    }

    // If we have no return elem but have a fail, continue with the
    // terminator stop list of the failing elem
    if (returnElem == null && exprFailStopElem != null) {
      _log.debug("checkForStop:  expr fail returning: " + exprFailStopElem);

      // Follows the failing element's terminator list, recursing through as many failures as
      // occur.
      StopList sl = exprFailStopElem._delimElem._stopListTerminator;
      return sl.checkForStop(flags & RECORD_VALUE,
                             begin,
                             text,
                             reader);
    }

    if (returnElem != null && _log.isDebugEnabled()) {
      _log.debug("checkForStop:  returning: " + returnElem);
    }
    return returnElem;
  }

  /**
   * Return the stop of this type, with this count and value (if necessary),
   * if it already exists in the list, otherwise null.
   */
  private StopElem getStopElem(String value, int minCount, int maxCount, int type)
    {
    // For any type other than 3, the first entry of that type matches, whatever its string or
    // counts.
    if (_list == null) {
      return null;
    }

    int len = _list.size();

    for (int i = 0; i < len; i++) {
      StopElem stopElem = (StopElem) _list.get(i);

      // If types differ it doesn't work
      if (stopElem._type != type) {
        continue;
      }

      // For this type, the value and the counts need to be the same
      if (type == 3) {

        if (!StringUtils.equals(stopElem._stopString, value)
            || minCount != stopElem._minCount || maxCount != stopElem._maxCount) {
          continue;
        }
      }
      return stopElem;
    }
    return null;
  }

  /**
   * Return a string representation of the StopList.
   */
  public String toString()
  {
    String ret = _delimElem
        + (_initiator ? Messages.StopList_init : Messages.StopList_term);
    ret += DelimitedReader.listToString(_list);
    return ret + "]";
  }
}
