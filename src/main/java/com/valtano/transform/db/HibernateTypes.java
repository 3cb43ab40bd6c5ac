/*
 * Translates between Hibernate basic types and numeric data type and format IDs using one flat
 * lookup table. Each lookup scans the table from the start and stops at the first match, so entry
 * order decides the result when a type or an ID pair appears more than once. A lookup with no
 * match returns null or 0.
 */
package com.valtano.transform.db;

import com.valtano.transform.struct.ElemNode;

import org.hibernate.type.BasicTypeReference;
import org.hibernate.type.StandardBasicTypes;
import org.hibernate.type.Type;

/**
 * Mapping between Hibernate types and data type/format IDs
 */
public class HibernateTypes {

  /**
   * Read as triples, so the length must stay a multiple of three or the lookups index past the
   * end. CALENDAR appears twice, so the reverse lookups only ever reach its first triple.
   */
  static protected Object[] HIBERNATE_TYPES = {
      // Entries are hibernate type, data type ID, data format ID. The first
      // entry matching a type/format is the one used.
      StandardBasicTypes.STRING, 2, 0, StandardBasicTypes.BYTE, 10, 0, StandardBasicTypes.SHORT, 11, 0,
      StandardBasicTypes.INTEGER, 12, 0, StandardBasicTypes.CHARACTER, 2, 0, StandardBasicTypes.CHAR_ARRAY, 2, 0,
      StandardBasicTypes.CHARACTER_ARRAY, 2, 0, StandardBasicTypes.TEXT, 2, 0, StandardBasicTypes.LONG, 13, 0,
      StandardBasicTypes.BINARY, 3, 0, StandardBasicTypes.BLOB, 3, 0, StandardBasicTypes.CLOB, 2, 0,
      StandardBasicTypes.BINARY_WRAPPER, 3, 0, StandardBasicTypes.FLOAT, 20, 0, StandardBasicTypes.DOUBLE, 21, 0,
      StandardBasicTypes.TIMESTAMP, 30, ElemNode.DF_DATETIME_TIMESTAMP, StandardBasicTypes.CALENDAR, 30, ElemNode.DF_DATETIME_CALENDAR, StandardBasicTypes.CALENDAR, 30,
      0, StandardBasicTypes.CALENDAR_DATE, 31, ElemNode.DF_DATETIME_TIMESTAMP, StandardBasicTypes.DATE, 31, 0, StandardBasicTypes.TIME, 32, 0,
      StandardBasicTypes.BOOLEAN, 1, 0, StandardBasicTypes.YES_NO, 1, 0, StandardBasicTypes.TRUE_FALSE, 1, 0,
      StandardBasicTypes.BIG_DECIMAL, 22, 0, StandardBasicTypes.BIG_INTEGER, 22, 0, StandardBasicTypes.LOCALE, 2, 0,
      StandardBasicTypes.CURRENCY, 22, 0, StandardBasicTypes.TIMEZONE, 2, 0, StandardBasicTypes.CLASS, 2, 0,
      StandardBasicTypes.SERIALIZABLE, 0, 0, StandardBasicTypes.OBJECT_TYPE, 0, 0};

  /**
   * Type/format is the SQL type and format that we have from the DBMS.
   */
  static public BasicTypeReference<?> typeToHibernateType(int type, int format) {
    // Boxed so that equals compares them against the Integer objects stored in the table.
    Integer thisType = Integer.valueOf(type);
    Integer thisFormat = Integer.valueOf(format);

    for (int i = 0; i < HIBERNATE_TYPES.length; i += 3) {
      // For example, type 2 with format 0 returns STRING rather than TEXT or CLOB, because STRING
      // comes first.
      if (thisType.equals(HIBERNATE_TYPES[i + 1]) && thisFormat.equals(HIBERNATE_TYPES[i + 2])) {
        return (BasicTypeReference<?>) HIBERNATE_TYPES[i + 0];
      }
    }
    return null;

  }

  static public int hibernateTypeToType(Type type) {
    int result = 0;

    for (int i = 0; i < HIBERNATE_TYPES.length; i += 3) {
      // For CALENDAR this yields 30, from its first triple. A result of 0 from an unmatched type
      // looks the same as the ID listed for SERIALIZABLE.
      if (hibernateTypesEntryMatches(HIBERNATE_TYPES[i], type)) {
        result = (Integer) HIBERNATE_TYPES[i + 1];
        break;
      }
    }

    return result;
  }

  static public int hibernateTypeToDataFormat(Type type) {
    int result = 0;

    for (int i = 0; i < HIBERNATE_TYPES.length; i += 3) {
      if (hibernateTypesEntryMatches(HIBERNATE_TYPES[i], type)) {
        result = (Integer) HIBERNATE_TYPES[i + 2];
        break;
      }
    }

    return result;
  }
  
  private static boolean hibernateTypesEntryMatches(Object entry, Type hibernateType) {
    if (entry instanceof BasicTypeReference) {
      // Matched by name, because a Type passed in is compared with the table's type references
      // rather than with an equal object.
      return ((BasicTypeReference<?>) entry).getName().equals(hibernateType.getName());
    }
    return entry.equals(hibernateType);
  }
}
