package com.valtano.util;

/**
 * Turns names into Java identifiers.
 */
public class JavaUtils
{
  /** A valid Java class name: as {@link #fixJavaFieldName} with the first letter upper case. */
  public static String fixJavaClassName(String name)
  {
    return StringUtils.capitalize(fixJavaFieldName(name));
  }

  /**
   * A valid Java identifier: each character that can't be part of one becomes "_", and "_" is put
   * in front of a name that can't start one (e.g. "1st-item" gives "_1st_item").
   */
  public static String fixJavaFieldName(String name)
  {
    if (name == null || name.isEmpty())
      return "_";
    StringBuilder sb = new StringBuilder(name.length() + 1);
    if (!Character.isJavaIdentifierStart(name.charAt(0)))
      sb.append('_');
    for (int i = 0; i < name.length(); i++)
    {
      char c = name.charAt(i);
      sb.append(Character.isJavaIdentifierPart(c) ? c : '_');
    }
    return sb.toString();
  }
}
