/*
 * Describes one IDoc from its runtime element tree. It resolves the IDoc type, extension type and
 * message type, and works out each segment field's offset and maximum length within the segment's
 * fixed-width record. The constructor walks the tree once into a map of segment name to field name
 * to Coordinates, and getPosition reads that map. A static counter, shared by every instance,
 * hands out document numbers from 1 upward until resetDocnum sets it back to 1.
 */
package com.valtano.transform.rep.idocs;

import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.struct.ElemNode;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.StringUtils;

public class SapIDocsIDoc
{
  public static final String LOOP_NODE_PREFIX = "Loop-";

  private final String _idoctyp;
  private final String _cimtyp;
  private final String _mestyp;
  
  private final RuntimeElemNode _idocElem;
  
  /**
   * Static and atomic, so concurrent callers across all IDocs each receive a distinct number.
   */
  private static final AtomicInteger _docnum = new AtomicInteger(1);
  
  private final Map<String, Map<String, Coordinates>> _coordinates;

  public SapIDocsIDoc(RuntimeElemNode idocElem, SapIDocsIDocProperties idocProps)
  {
    String[] ids = SapIDocsNamingUtils.toIDocId(idocElem.getName());

    // A non-blank property wins; otherwise the element name is split, so "ABC05.ZEXT" yields type
    // "ABC05" and extension "ZEXT".
    _idoctyp = StringUtils.isBlank(idocProps.getIdoctyp()) ? ids[0] : idocProps.getIdoctyp();
    _cimtyp = StringUtils.isBlank(idocProps.getCimtyp()) ? ids[1] : idocProps.getCimtyp();
    // The default message type drops exactly two trailing digits: "ABC05" becomes "ABC", while
    // "ABC5" is kept unchanged.
    _mestyp = StringUtils.isBlank(idocProps.getMestyp()) ? _idoctyp.replaceAll("\\d\\d$", "") : idocProps.getMestyp();
    _idocElem = idocElem;
    
    _coordinates = new HashMap<String, Map<String, Coordinates>>();

    init(idocElem, _coordinates);

  }

  private void init(RuntimeElemNode idocElem, Map<String, Map<String, Coordinates>> coordinates)
  {
    try
    {
      // The finally block pairs the start call with the end call even if the walk throws.
      ElemNode.startCondValidateAllow();

      initCoordinates(idocElem, coordinates);
    }
    finally
    {
      ElemNode.endCondValidateAllow();
    }
  }

  public int getPosition(String segmentName, String elementName)
  {
    // Both names must have been seen during construction; otherwise a get returns null and the
    // chained call throws NullPointerException.
    Integer pos = _coordinates.get(segmentName).get(elementName).getPos();
    return pos == null ? -1 : pos;
  }

  private void initCoordinates(RuntimeElemNode parentElem, Map<String, Map<String, Coordinates>> coordinates)
  {
    // Loop nodes are transparent, so their children are scanned as if they sat at this level, and
    // other non-segment children are skipped. Segments with the same name share one map, so a
    // later occurrence overwrites any field names they have in common.
    for (int i = 0; i < parentElem.getChildCount(); i++)
    {
      RuntimeElemNode child = (RuntimeElemNode)parentElem.getChildAt(i);

      if (isSegment(child))
      {
        Map<String, Coordinates> segCoordinates = coordinates.get(child.getName());
        if (segCoordinates == null)
        {
          segCoordinates = new HashMap<String, Coordinates>();
          coordinates.put(child.getName(), segCoordinates);
        }

        initSegCoordinates(child, segCoordinates);
      }
      else if (isLoop(child))
      {
        initCoordinates(child, coordinates);
      }
    }
  }

  private void initSegCoordinates(RuntimeElemNode segElem, Map<String, Coordinates> segCoordinates)
  {
    // Offsets add up in child order, so fields with maximum sizes 30, 3 and 16 get positions 0, 30
    // and 33.
    int pos = 0;
    for (int i = 0; i < segElem.getChildCount(); i++)
    {
      RuntimeElemNode child = (RuntimeElemNode)segElem.getChildAt(i);
      segCoordinates.put(child.getName(), new Coordinates(pos, child.getMaxSize()));

      pos += child.getMaxSize();
    }
  }

  public static class Coordinates
  {
    private final int _pos;
    private final int _len;

    public Coordinates(int pos, int len)
    {
      _pos = pos;
      _len = len;
    }

    public int getPos()
    {
      return _pos;
    }

    public int getLen()
    {
      return _len;
    }
  }

  public String getIdoctyp()
  {
    return _idoctyp;
  }

  public String getCimtyp()
  {
    return _cimtyp;
  }

  public String getMestyp()
  {
    return _mestyp;
  }
  
  public static int getAndIncrementDocnum()
  {
    return _docnum.getAndIncrement();
  }
  
  public static void resetDocnum()
  {
    _docnum.set(1);
  }

  public Map<String, Map<String, Coordinates>> getCoordinates()
  {
    return _coordinates;
  }

  public static boolean isSegment(RuntimeElemNode elemNode)
  {
    // A segment is any non-root group container whose name does not start with the loop prefix.
    if (elemNode.isGroupContainer() && !elemNode.isRoot() && !isLoop(elemNode))
    {
      return true;
    }

    return false;
  }

  public static boolean isLoop(RuntimeElemNode elemNode)
  {
    return elemNode.getName().startsWith(LOOP_NODE_PREFIX);
  }
}
