/*
 * Static string conversions between database table or column names, element names (spaces become
 * hyphens) and Hibernate entity names (underscores). Also splits qualified "schema.table" names
 * and removes quotes from them.
 */
package com.valtano.transform.db;

import org.hibernate.mapping.Table;

public class DatabaseNameFixer
{
   public static String cleanDbTableColumn( String col )
   {
      // Strips only a matching pair of the same quote character, so "\"Order\"" becomes Order
      // while "'Order\"" is returned unchanged.
      if ((col.startsWith( "\"" ) && col.endsWith( "\"" ))
            || (col.startsWith( "'" ) && col.endsWith( "'" ))) {
         col = col.substring( 1, col.length() - 1 );
      }

      return col;
   }

   /**
    * This and elemToDbTableColumn do not round-trip names that already contain a hyphen: "a-b c"
    * becomes "a-b-c", which maps back to "a b c".
    */
   public static String dbTableColumnToElem( String name )
   {
      return name.replace( ' ', '-' );
   }

   public static String elemToDbTableColumn( String name )
   {
      return name.replace( '-', ' ' );
   }

   public static String elemToHibernateEntity( String name )
   {
      return name.replace( '-', '_' );
   }

   public static String dbTableColumnToHibernateEntity( String name )
   {
      return name.replace( ' ', '_' );
   }

   public static String tableNameFromTable( Table table, String databaseType )
   {
      String name = table.getName();
      // Removes every occurrence of the suffix that PhysicalNamingStrategyImpl appends to
      // colliding names, so "orders_DUPLICATE" reports as "orders".
      if (name.contains(PhysicalNamingStrategyImpl.DUPLICATE_SUFFIX)) {
         name = name.replace( PhysicalNamingStrategyImpl.DUPLICATE_SUFFIX, "" );
      }

      // The schema prefix is added only when the table has a schema and
      // DatabaseTypeNode.isIgnoreSchema is false for this database type, giving e.g.
      // "sales.orders".
      if ((table.getSchema() != null)
            && !DatabaseTypeNode.isIgnoreSchema( databaseType )) {
         return table.getSchema() + "." + name;
      }

      return name;
   }

   public static String entityNameFromTableName( String tableName )
   {
      return tableName.replace( '.', '_' );
   }

   public static String tableNameToBaseTableName( String tableName )
   {
      // Splits at the first dot only, so "a.b.c" gives base name "b.c" here and schema "a" in
      // tableNameToSchemaName.
      int dot = tableName.indexOf( '.' );
      if (dot == -1) {
         return tableName;
      }

      return tableName.substring( dot + 1 );
   }

   public static String tableNameToSchemaName( String tableName )
   {
      int dot = tableName.indexOf( '.' );
      if (dot == -1) {
         // An unqualified name has no schema part, so null is returned rather than an empty
         // string.
         return null;
      }

      return tableName.substring( 0, dot );
   }
}
