package com.valtano.util;

import org.xml.sax.Locator;
import org.xml.sax.helpers.LocatorImpl;

/**
 * A settable copy of a locator, keeping the byte offset when the copied one has it.
 */
public class ByteLocatorImpl extends LocatorImpl implements ByteLocator
{
  private int _offset;

  public ByteLocatorImpl(Locator locator)
  {
    super(locator);
    if (locator instanceof ByteLocator)
      _offset = ((ByteLocator)locator).getOffset();
  }

  @Override
  public int getOffset()
  {
    return _offset;
  }

  /** Orders by byte offset. */
  @Override
  public int compareTo(Object other)
  {
    return Integer.compare(_offset, ((ByteLocator)other).getOffset());
  }
}
