/*
 * Maps Hibernate dialect class names to three boolean flags: quote if lower or mixed, quote if
 * upper or mixed, and materialize alias. Instances are built once in a static table and read
 * through the getters. Lookup is by exact class-name string.
 */
package com.valtano.transform.db;

import java.util.HashMap;
import java.util.Map;

public class DatabaseMetadataDialect
{
   /**
    * Uses double-brace initialization, which makes an anonymous HashMap subclass. Keys must match
    * the full class name exactly, so a dialect missing from this table makes get return null.
    */
   private static final Map<String, DatabaseMetadataDialect> DIALECTS = new HashMap<String, DatabaseMetadataDialect>() {
      {
         put( "org.hibernate.dialect.DB2Dialect", new DatabaseMetadataDialect(false, false, true));
         put( "org.hibernate.dialect.H2Dialect", new DatabaseMetadataDialect(false, false, true));
         put( "org.hibernate.dialect.HSQLDialect", new DatabaseMetadataDialect(false, false, true));
         put( "org.hibernate.dialect.SQLServerDialect", new DatabaseMetadataDialect(false, false, true));
         put( "org.hibernate.dialect.MySQLDialect", new DatabaseMetadataDialect(false, false, true));
         put( "org.hibernate.dialect.MySQL55Dialect", new DatabaseMetadataDialect(false, false, true));
         // Oracle9iDialect is the only entry with quoteIfLowerOrMixed true and materializeAlias
         // false.
         put( "org.hibernate.dialect.Oracle9iDialect", new DatabaseMetadataDialect(true, false, false));
         // PostgreSQLDialect is the only entry with quoteIfUpperOrMixed true.
         put( "org.hibernate.dialect.PostgreSQLDialect", new DatabaseMetadataDialect(false, true, true));
         put( "org.hibernate.dialect.MySQL8Dialect", new DatabaseMetadataDialect(false, false, true));
         put( "org.hibernate.dialect.MariaDBDialect", new DatabaseMetadataDialect(false, false, true));
      }
   };

   final boolean _quoteIfLowerOrMixed;
   final boolean _quoteIfUpperOrMixed;
   final boolean _materializeAlias;

   public DatabaseMetadataDialect( boolean quoteIfLowerOrMixed, boolean quoteIfUpperOrMixed, boolean materializeAlias )
   {
      this._quoteIfLowerOrMixed = quoteIfLowerOrMixed;
      this._quoteIfUpperOrMixed = quoteIfUpperOrMixed;
      this._materializeAlias = materializeAlias;
   }

   public boolean materializeAlias()
   {
      return this._materializeAlias;
   }

   public boolean quoteIfLowerOrMixed()
   {
      return this._quoteIfLowerOrMixed;
   }

   public boolean quoteIfUpperOrMixed()
   {
      return this._quoteIfUpperOrMixed;
   }

   /**
    * Returns null for any name not in the table, including null itself, so callers must handle a
    * missing dialect.
    */
   public static DatabaseMetadataDialect get( String hqlDialect )
   {
      return DIALECTS.get( hqlDialect );
   }
}
