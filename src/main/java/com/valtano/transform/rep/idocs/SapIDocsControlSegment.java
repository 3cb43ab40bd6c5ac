package com.valtano.transform.rep.idocs;

import com.valtano.transform.runtime.RuntimeElemNode;

/**
 * The control record (EDI_DC40) of an IDoc. Its table name, the first 10 characters of the record,
 * is its native name.
 */
public class SapIDocsControlSegment extends SapIDocsSegment
{
  public static final String TABNAM = "EDI_DC40";

  private String _nativeName;

  public SapIDocsControlSegment(SapIDocsIDoc idoc, SapIDocsEnvironment environment)
  {
    super(idoc, environment);
  }

  @Override
  public void setNativeNameFromBuffer()
  {
    _nativeName = new String(getBuffer(), 0, 10).trim();
  }

  @Override
  public String getNativeName()
  {
    return _nativeName;
  }

  @Override
  public String getNativeName(RuntimeElemNode segElem)
  {
    return TABNAM;
  }

  /** Control segment elements are named EDI_DC40, possibly with a suffix. */
  @Override
  public boolean is(RuntimeElemNode segElem)
  {
    return segElem.getName().startsWith(TABNAM);
  }
}
