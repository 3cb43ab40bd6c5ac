package com.valtano.transform.rep.delimited;

/**
 * Results of matching a delimited element against the input: 0 is a failure, any other value a
 * match.
 */
public class DelimitedElemBuilder
{
  public static String resultToString(int result)
  {
    return result == 0 ? "fail" : "match (" + result + ")";
  }
}
