package com.valtano.util;

/**
 * A reader that tells how far its locator can be trusted.
 */
public interface LocatorReader
{
  /** True when the locator is right before the first event. */
  boolean isInitialLocatorAccurate();

  /** True when the locator points at the element itself during startElement. */
  boolean isLocatorAccurateAtStartElem();
}
