package com.valtano.transform;

import java.util.List;

// Describes a type of map
public class MapType
{
  // A unique name to identify this type
  public String _name;

  // Description for the GUI
  public String _description;

  public Class _class;

  public Class _formClass;

  public MapType(String name, String description, Class cls)
  {
    _name = name;
    _description = description;
    _class = cls;
  }

  /**
   * This returns the first type whose _class equals cls. It returns null if the capability has no
   * list or nothing matches.
   */
  public static MapType getMapType(TransformCap cap, Class cls)
  {
    List<MapType> mapTypes = cap.getMapTypes();
    if (mapTypes == null)
      return (null);
    int len = mapTypes.size();
    for (int i = 0; i < len; i++)
    {
      MapType mt = mapTypes.get(i);
      if (mt._class.equals(cls))
        return (mt);
    }

    return (null);
  }
}
