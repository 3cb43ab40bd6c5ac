package com.valtano.util;

import org.xml.sax.Locator;

/**
 * A locator that also knows the byte offset of the current event in its input.
 */
public interface ByteLocator extends Locator
{
  int getOffset();

  int compareTo(Object other);
}
