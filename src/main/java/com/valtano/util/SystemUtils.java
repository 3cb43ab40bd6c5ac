package com.valtano.util;

/**
 * Facts about the platform the code runs on.
 */
public class SystemUtils
{
  public static final boolean IS_OS_WINDOWS = System.getProperty("os.name", "").startsWith(
      "Windows");
}
