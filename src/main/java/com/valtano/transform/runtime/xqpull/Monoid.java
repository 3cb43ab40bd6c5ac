/*
 * Accumulates an aggregate whose kind is set by _type. zero() and unit() build fresh values,
 * merge() combines two into a new instance without changing either, and toString() renders the
 * result.
 */
package com.valtano.transform.runtime.xqpull;

import com.valtano.util.Util;

public class Monoid {

  public static final int AVERAGE = 1;

  public static final int CONCAT = 2;

  public static final int SUM = 3;

  public static final int COUNT = 4;

  int _type;

  int _sum;

  int _count;

  String _stateStr;

  Monoid(int type) {
    _type = type;
  }

  public Monoid zero() {
    Monoid x = new Monoid(_type);

    return x;
  }

  /**
   * Values are parsed with Function.toInt, so AVERAGE and SUM work on whole numbers.
   */
  public Monoid unit(String s) {
    Monoid x = new Monoid(_type);

    switch (_type) {
    case AVERAGE:
      x._sum = Function.toInt(s);
      x._count = 1;
      break;

    case CONCAT:
      x._stateStr = s;
      break;

    // SUM takes the value of s. The COUNT unit counts 1 and s is not read.
    case SUM:
      x._sum = Function.toInt(s);
      break;

    case COUNT:
      x._count = 1;
      break;

    default:
    }

    return x;
  }

  public Monoid merge(Monoid m) {
    Monoid x = new Monoid(_type);

    switch (_type) {
    case AVERAGE:
      x._sum = _sum + m._sum;
      x._count = _count + m._count;
      break;

    case CONCAT:
      x._stateStr = _stateStr + m._stateStr;
      break;

    case SUM:
      x._sum = _sum + m._sum;
      break;

    case COUNT:
      x._count = _count + m._count;
      break;

    default:
    }

    return x;
  }

  public String toString() {
    switch (_type) {
    case AVERAGE:
      // Divides as a double, e.g. units "2" and "5" merged give 7 / 2 = 3.5. A zero AVERAGE gives
      // 0 / 0.0, which is NaN.
      return String.valueOf(_sum / (double) _count);

    case CONCAT:
      return _stateStr;

    case SUM:
      return Integer.toString(_sum);

    case COUNT:
      return Integer.toString(_count);

    default:
      Util.impossible("Invalid type: " + _type);
      return null;
    }
  }
}
