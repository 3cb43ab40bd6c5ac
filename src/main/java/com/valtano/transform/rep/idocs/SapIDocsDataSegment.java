/*
 * Represents one IDoc data segment that carries a native segment name and the SEGNUM, PSGNUM and
 * HLEVEL numbers given to reset. On output, write fills the SEGNAM, MANDT, DOCNUM, SEGNUM, PSGNUM
 * and HLEVEL fields, each only when it is still blank, and then hands off to the superclass
 * writer. On input, setNativeNameFromBuffer reads the name from the record buffer, and is() tells
 * whether a segment element describes the record now in the buffer. It does this by comparing the
 * initiator of that element's SEGNAM child with the start of the buffer.
 */
package com.valtano.transform.rep.idocs;

import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.util.StringUtils;
import com.valtano.util.Util;

import java.io.IOException;
import java.io.Writer;

public class SapIDocsDataSegment extends SapIDocsSegment
{
  public static final String SEGNAM_NAME = "SEGNAM";
  public static final String MANDT_NAME = "MANDT";
  public static final String DOCNUM_NAME = "DOCNUM";
  public static final String SEGNUM_NAME = "SEGNUM";
  public static final String PSGNUM_NAME = "PSGNUM";
  public static final String HLEVEL_NAME = "HLEVEL";

  private String _nativeName;

  private int _segnum;
  private int _psgnum;
  private int _hlevel;

  public SapIDocsDataSegment(SapIDocsIDoc idoc, SapIDocsEnvironment environment)
  {
    super(idoc, environment);
  }

  /**
   * Call this before write: the numbers stored here are the fallbacks that write puts into blank
   * header fields, and the docnum goes to the superclass.
   */
  public void reset(String segElemName, String segNativeName, int docnum, int segnum, int psgnum, int hlevel)
  {
    super.reset(segElemName, docnum);
    _nativeName = segNativeName;
    _segnum = segnum;
    _psgnum = psgnum;
    _hlevel = hlevel;
  }
  
  @Override
  public void write(Writer writer) throws IOException
  {    
    // A value the mapping has already set is kept, and only blank fields get defaults, so the
    // defaults must be applied here, just before the superclass writes the record.
    if (StringUtils.isBlank(getCHAR(SEGNAM_NAME)))
    {
      setValue(SEGNAM_NAME, getNativeName());
    }
    if (StringUtils.isBlank(getCHAR(MANDT_NAME)))
    {
      // The client comes from the execution properties held by the shared environment.
      setValue(MANDT_NAME, getEnvironment().getSapClient());
    } 
    if (StringUtils.isBlank(getCHAR(DOCNUM_NAME)))
    {
      setValue(DOCNUM_NAME, getDocnum());
    }
    if (StringUtils.isBlank(getCHAR(SEGNUM_NAME)))
    {
      setValue(SEGNUM_NAME, getSegnum());
    }
    if (StringUtils.isBlank(getCHAR(PSGNUM_NAME)))
    {
      setValue(PSGNUM_NAME, getPsgnum());
    }
    if (StringUtils.isBlank(getCHAR(HLEVEL_NAME)))
    {
      setValue(HLEVEL_NAME, getHlevel());
    } 
    
    super.write(writer);
  }

  @Override
  public String getNativeName(RuntimeElemNode elemNode)
  {
    // The element's first child must be SEGNAM and must have a non-blank delimiter initiator; that
    // initiator, trimmed, is taken as the segment's native name, and each failed check is reported
    // through Util.impossible.
    if (elemNode.getChildCount() == 0)
    {
      Util.impossible("Element " + elemNode + " was expected to be an IDoc segment "
        + "but it has no children");
    }

    if (!SEGNAM_NAME.equals(elemNode.getChildAt(0).getName()))
    {
      Util.impossible("Element " + elemNode + " was expected to be an IDoc segment "
        + "but its first child is not " + SEGNAM_NAME);
    }

    RuntimeElemNode segnam = (RuntimeElemNode)elemNode.getChildAt(0);
    if (StringUtils.isBlank(segnam.getDelimInitiator()))
    {
      Util.impossible("Element " + elemNode + " has a SEGNAM child but it does not have an initiator");
    }

    return segnam.getDelimInitiator().trim();
  }

  @Override
  public void setNativeNameFromBuffer()
  {
    // The segment name is taken from the first 30 characters of the buffer
    _nativeName = new String(getBuffer(), 0, 30).trim();
  }

  @Override
  public String getNativeName()
  {
    return _nativeName;
  }

  @Override
  public boolean is(RuntimeElemNode segElem)
  {
    // The element matches when its SEGNAM initiator is the name at the start of the record
    // currently in the buffer.
    return initiatorEquals(this.getNativeName(segElem));
  }

  /**
   * A blank initiator never matches. Otherwise the initiator must equal the leading characters of
   * the buffer of the same length, e.g. a 7-character initiator is compared with buffer positions
   * 0 to 6, and within the 30-character name field it must be followed by padding.
   */
  private boolean initiatorEquals(String initiator)
  {
    if (StringUtils.isBlank(initiator))
    {
      return false;
    }

    if (initiator.length() > getBuffer().length)
    {
      Util.impossible("Initiator is larger than the maximum segment size!");
    }

    // The second clause also stops one name from matching a longer name that merely starts with
    // it. An initiator as long as the 30-character field, or as long as a shorter buffer, skips
    // the padding test, so the index never passes the buffer's end; otherwise the next byte must
    // be a space or a control character.
    return initiator.equals(new String(getBuffer(), 0, initiator.length()))
      && (initiator.length() >= Math.min(30, getBuffer().length) || getBuffer()[initiator.length()] <= ' ');
  }

  public int getSegnum()
  {
    return _segnum;
  }

  public int getPsgnum()
  {
    return _psgnum;
  }

  public int getHlevel()
  {
    return _hlevel;
  }
}
