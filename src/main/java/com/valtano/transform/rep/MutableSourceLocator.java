/*
 * SourceLocator whose line and column numbers can be set afterwards.
 */
package com.valtano.transform.rep;

import javax.xml.transform.SourceLocator;

public interface MutableSourceLocator extends SourceLocator
{
  void setLineNumber(int start);

  void setColumnNumber(int col);
}
