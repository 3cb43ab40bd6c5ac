/*
 * Hibernate physical naming strategy that renames a table whose name collides with one already
 * seen. A collision means the two names are equal after upper-camel-case conversion, ignoring
 * case. The renamed table gets DUPLICATE_SUFFIX, and the new name is recorded against the
 * original. State builds up over an instance's lifetime, so the order of calls decides which table
 * keeps its name: the first one does.
 */
package com.valtano.transform.db;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.hibernate.boot.model.naming.Identifier;
import org.hibernate.boot.model.naming.PhysicalNamingStrategyStandardImpl;
import org.hibernate.engine.jdbc.env.spi.JdbcEnvironment;
import org.hibernate.tool.internal.util.NameConverter;

public class PhysicalNamingStrategyImpl extends PhysicalNamingStrategyStandardImpl
{
   public static final String DUPLICATE_SUFFIX = "_DUPLICATE";
   /**
    * Every returned identifier, renamed ones included.
    */
   List<Identifier>           listId             = new ArrayList<>();
   HashMap<String, String>    duplicateNameTable = new HashMap<>();

   @Override
   public Identifier toPhysicalTableName( Identifier name, JdbcEnvironment context )
   {
      // Null passes through and is not recorded.
      if (name == null) {
         return null;
      }
      else if (this.isNameConflict( name.getText() )) {
         // "orders" seen after "ORDERS" becomes "orders_DUPLICATE".
         String newName = Identifier.quote( name ).getText() + DUPLICATE_SUFFIX;
         Identifier newIdentifier = Identifier.toIdentifier( newName );
         this.listId.add( newIdentifier );
         // Remember the original name of the renamed table
         this.duplicateNameTable.put( newName, name.getText() );
         return newIdentifier;
      }

      this.listId.add( name );
      return name;
   }

   private boolean isNameConflict( String value )
   {
      // Linear scan over all earlier names, so each call costs time proportional to the tables
      // seen so far.
      return this.listId.stream()
            .anyMatch( existing -> this.isNameConflit( existing.getText(), value ) );
   }

   /**
    * Returns the live map, so changes by the caller affect later lookups.
    */
   public HashMap<String, String> getDuplicateNameTable()
   {
      return this.duplicateNameTable;
   }

   public String getDuplicateNameOriginalName( String name )
   {
      return this.duplicateNameTable.get( name );
   }

   /**
    * Compares the converted forms ignoring case, so ORDERS and orders conflict.
    */
   private boolean isNameConflit( String original, String actual )
   {
      return NameConverter.toUpperCamelCase( original )
            .equalsIgnoreCase( NameConverter.toUpperCamelCase( actual ) );
   }
}
