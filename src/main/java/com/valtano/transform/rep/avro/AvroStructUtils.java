/*
 * Maps runtime element nodes to Avro names and Avro schema types. It derives field names and
 * capitalized type names from node names. It builds lowercase dotted namespaces from an optional
 * prefix, the project node name and the structure's store path. It also picks a Schema.Type from
 * the node's kind and a numeric data-type table. A store path comes from a structure's identifying
 * path with everything up to "Structures" and any ".xml" suffix removed. toAvroType follows
 * inherited-children and dimension nodes before using the table, and isNamedType builds on its
 * result.
 */
package com.valtano.transform.rep.avro;

import com.valtano.transform.runtime.RuntimeElemHelper;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.StructNode;
import com.valtano.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.avro.Schema;
import org.apache.avro.Schema.Type;
import org.talend.transform.avro.AvroUtils;

/**
 * Utility methods to support AVRO translation.
 */
public class AvroStructUtils
{
  public static final String AVSC_NAME_SEPARATOR = ".";
  public static final String PATH_SEPARATOR = "/";

  public static final String AVSC_INT = "int";
  public static final String AVSC_FLOAT = "float";
  public static final String AVSC_DOUBLE = "double";
  public static final String AVSC_LONG = "long";
  public static final String AVSC_BOOLEAN = "boolean";
  public static final String AVSC_NAMESPACE = "namespace";
  public static final String AVSC_RECORD = "record";
  public static final String AVSC_FIELDS = "fields";
  public static final String AVSC_ENUM = "enum";
  public static final String AVSC_SYMBOLS = "symbols";
  public static final String AVSC_DECIMAL = "decimal";
  public static final String AVSC_FIXED = "fixed";
  public static final String AVSC_NAME = "name";
  public static final String AVSC_SIZE = "size";
  public static final String AVSC_BYTES = "bytes";
  public static final String AVSC_STRING = "string";
  public static final String AVSC_NULL = "null";
  public static final String AVSC_ARRAY = "array";
  public static final String AVSC_TYPE = "type";
  public static final String AVSC_ITEMS = "items";
  public static final String AVSC_DOC = "doc";

  private AvroStructUtils()
  {
    // cant be instantiated
  }

  // TDM data type code -> AVRO type
  private static final Map<Integer, Schema.Type> TDM_TYPE_TO_AVRO = new HashMap<>();
  static {
    // A data-type code that is absent from this table makes toAvroPrimitiveType return null, and
    // toAvroType then throws IllegalArgumentException for that node.
    TDM_TYPE_TO_AVRO.put(0, Type.STRING);
    TDM_TYPE_TO_AVRO.put(2, Type.STRING);
    TDM_TYPE_TO_AVRO.put(5, Type.STRING);
    TDM_TYPE_TO_AVRO.put(10, Type.INT);
    TDM_TYPE_TO_AVRO.put(11, Type.INT);
    TDM_TYPE_TO_AVRO.put(12, Type.INT);
    TDM_TYPE_TO_AVRO.put(13, Type.LONG);
    TDM_TYPE_TO_AVRO.put(14, Type.INT);
    TDM_TYPE_TO_AVRO.put(15, Type.INT);
    TDM_TYPE_TO_AVRO.put(16, Type.LONG);
    TDM_TYPE_TO_AVRO.put(20, Type.FLOAT);
    TDM_TYPE_TO_AVRO.put(21, Type.DOUBLE);
    TDM_TYPE_TO_AVRO.put(23, Type.INT);
    TDM_TYPE_TO_AVRO.put(30, Type.LONG);
    TDM_TYPE_TO_AVRO.put(31, Type.INT);
    TDM_TYPE_TO_AVRO.put(32, Type.INT);
    TDM_TYPE_TO_AVRO.put(1, Type.BOOLEAN);
    TDM_TYPE_TO_AVRO.put(3, Type.BYTES);
    // Code 22 maps to STRING here, but toAvroType switches it to FIXED or BYTES when the node's
    // data format is one of the two Avro decimal formats.
    TDM_TYPE_TO_AVRO.put(22, Type.STRING);
    TDM_TYPE_TO_AVRO.put(4, Type.STRING);
  }

  public static String toFieldName(RuntimeElemNode tdmNode)
  {
    return AvroUtils.toAvroName(tdmNode.getName());
  }

  /**
   * Joins the non-blank prefix, the project name and each store-path segment with dots, passing
   * every part except the prefix through AvroUtils.toAvroName. For example, prefix "Org", project
   * "Proj" and store path "a/b" give "org.proj.a.b" if toAvroName leaves those names unchanged.
   */
  public static String toNamespace(RuntimeElemNode tdmNode, String nsPrefix)
  {
    StringBuilder sb = new StringBuilder();
    if (StringUtils.isNotBlank(nsPrefix)) sb.append(nsPrefix);
    if (tdmNode.getProjectNode() != null) {
      // A dot is added only when something precedes it, so a blank prefix does not produce a
      // leading dot.
      if (sb.length() > 0) sb.append(AVSC_NAME_SEPARATOR);
      sb.append(AvroUtils.toAvroName(tdmNode.getProjectNode().getName()));
    }

    if (tdmNode.getStructNode() != null) {
      String storePath = getStorePath(tdmNode.getStructNode());
      String[] parts = storePath.split(PATH_SEPARATOR);
      for (String part : parts) {
        if (sb.length() > 0) sb.append(AVSC_NAME_SEPARATOR);
        sb.append(AvroUtils.toAvroName(part));
      }
    }

    // Lowercasing applies to the whole result, including the caller's prefix.
    return sb.toString().toLowerCase();
  }

  /**
   * Get the store path for a structure. The value names are the names of the directory path separated by /, everything
   * up to and including the Structures directory is removed and extension .xml is removed (if present).
   * 
   * @param structNode the structure node.
   * @return the store path.
   */
  public static String getStorePath(StructNode structNode)
  {
    return getStorePath(structNode.getIdentifyingPath());
  }

  /**
   * Only a root node that has a structure gets a store path; every other node yields null.
   */
  public static String getStorePath(RuntimeElemNode tdmNode)
  {
    if (tdmNode.isRoot() && (tdmNode.getStructNode() != null)) return getStorePath(tdmNode.getStructNode());
    return null;
  }

  /**
   * Segments up to and including the first "Structures" are dropped and the rest are rejoined with
   * "/". For example, "x/Structures/orders/Order.xml" becomes "orders/Order". A path with no
   * "Structures" segment gives an empty string.
   */
  private static String getStorePath(String path)
  {
    if (path == null) return null;

    String[] parts = path.split(PATH_SEPARATOR);
    StringBuilder sb = new StringBuilder();

    boolean start = false;
    for (int i = 0; i < parts.length; i++) {
      if (start) {
        if (sb.length() > 0) sb.append(PATH_SEPARATOR);
        // Only an ".xml" suffix is removed, cutting at the last dot, so "a.b.xml" keeps "a.b".
        if (parts[i].endsWith(".xml")) {
          sb.append(parts[i].substring(0, parts[i].lastIndexOf(".")));
        } else {
          sb.append(parts[i]);
        }
      } else {
        if ("Structures".equals(parts[i])) {
          start = true;
        }
      }
    }

    return sb.toString();
  }

  public static String toTypeName(RuntimeElemNode tdmNode)
  {
    // same as field name with leading character capitalized
    return toTypeName(AvroUtils.toAvroName(tdmNode.getName()));
  }

  /**
   * Capitalizes the name, so "order" becomes "Order".
   */
  public static String toTypeName(String name)
  {
    return StringUtils.capitalize(name);
  }

  /**
   * The checks run in a fixed order, so a node that is both enum and record resolves to ENUM. The
   * table lookup and the size and format rules apply only when no structural kind matched.
   */
  public static Type toAvroType(RuntimeElemNode tdmNode)
  {
    // A group-less node that reuses another node's children takes that node's type through
    // recursion.
    if (tdmNode.getGroupType() == ElemNode.GROUP_NONE) {
      RuntimeElemNode inheritedNode = tdmNode.getUseChildrenOf();
      if (inheritedNode != null) {
        // here we avoid a separate wrapper for groups
        return toAvroType(inheritedNode);
      }
    }
    if (tdmNode.isEnum()) {
      return Schema.Type.ENUM;
    }
    if (tdmNode.isRecord()) {
      return Schema.Type.RECORD;
    }
    if (tdmNode.isChoice()) {
      return Schema.Type.UNION;
    }
    if (tdmNode.isMap()) {
      return Schema.Type.MAP;
    }
    // A dimension node takes the type of its inner node, so arrays themselves never yield ARRAY
    // here.
    if (tdmNode.isDimension()) {
      RuntimeElemNode innerNode = tdmNode.getDimensionInnerNode();
      return toAvroType(innerNode);
    }
    if (tdmNode.isIsoDuration()) {
      return Schema.Type.FIXED;
    }

    Type type = toAvroPrimitiveType(tdmNode);
    if (type == null) {
      throw new IllegalArgumentException("Unsupported type " + tdmNode.getDataType() + " for node " + tdmNode.toString());
    }
    // BYTES becomes FIXED only when min and max size are equal and positive. For example, min 16
    // and max 16 give FIXED, while min 0 and max 16 stay BYTES.
    if (type.equals(Type.BYTES) && (tdmNode.getMaxSize() > 0) && (tdmNode.getMinSize() == tdmNode.getMaxSize())) {
      return Type.FIXED;
    }
    if (tdmNode.getDataType() == 22 && tdmNode.getDataFormat() == ElemNode.DF_DEC_AVRO_FIXED) {
      return Type.FIXED;
    }
    if (tdmNode.getDataType() == 22 && tdmNode.getDataFormat() == ElemNode.DF_DEC_AVRO_BYTES) {
      return Type.BYTES;
    }
    return type;
  }

  /**
   * Returns null for any data-type code that is missing from the table.
   */
  public static Type toAvroPrimitiveType(RuntimeElemNode tdmNode)
  {
    return TDM_TYPE_TO_AVRO.get(tdmNode.getDataType());
  }

  /**
   * Can throw IllegalArgumentException, because it relies on toAvroType.
   */
  public static boolean isNamedType(RuntimeElemNode tdmNode)
  {
    Type type = toAvroType(tdmNode);
    return isNamedType(type);
  }

  /**
   * Only RECORD, ENUM and FIXED count as named; null and every other type give false.
   */
  public static boolean isNamedType(Type type)
  {
    if (type == null) {
      return false;
    }
    if (!type.equals(Type.RECORD) && !type.equals(Type.ENUM) && !type.equals(Type.FIXED)) {
      return false;
    }
    return true;
  }

  /**
   * A non-blank Avro name in the node's Avro properties takes precedence. Otherwise the name is
   * built from the node name and the Avro namespace.
   */
  public static String getTypeName(RuntimeElemNode tdmNode)
  {
    if (StringUtils.isNotBlank(tdmNode.getAvroProps().getAvroName())) {
      return tdmNode.getAvroProps().getAvroName();
    }
    return AvroUtils.toAvroTypeName(tdmNode.getName(), tdmNode.getAvroProps().getAvroNamespace());
  }

  /**
   * Returns the default value of the named attribute node, or null when the node has no such
   * attribute.
   */
  private static String getAttributeValue(RuntimeElemNode tdmNode, String attrName)
  {
    RuntimeElemNode attr = RuntimeElemHelper.getAttribute(tdmNode, attrName);
    return attr == null ? null : attr.getDefaultValue();
  }
}
