/*
 * Localized message holder built on Eclipse NLS. When the class loads, each public static String
 * field is assigned the text of the bundle key with the same name. DatabaseNode.DRIVER_TYPES reads
 * two of these fields, so that interface's initialization triggers the loading.
 */
package com.valtano.transform.db;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS
{
   /**
    * Base name of the properties bundle; it must match the bundle's package path and file name.
    */
   private static final String BUNDLE_NAME = "com.valtano.transform.db.messages"; //$NON-NLS-1$

   /**
    * Field names must equal the keys in the bundle; renaming a field without renaming its key
    * breaks the lookup.
    */
   public static String DatabaseNode_DriverManager;
   public static String DatabaseNode_DataSource;
   public static String DatabaseNodeImpl_0;
   public static String DatabaseNodeImpl_database;
   public static String DatabaseNodeImpl_BaseTable;
   public static String DatabaseNodeImpl_Type;
   public static String DatabaseNodeImpl_Column;
   public static String DatabaseNodeImpl_SQLType;
   public static String DatabaseNodeImpl_Table;
   public static String DatabaseNodeImpl_EncryptionServiceError;
   public static String DatabaseNodeImpl_DecryptServiceError;
   public static String DatabaseNodeImpl_ConnectingTo;
   public static String DatabaseNodeImpl_ConnectionURL;
   public static String DatabaseNodeImpl_ConnectionFailed;
   public static String DatabaseNodeImpl_ReadingDatabaseMetadata;
   public static String DatabaseNodeImpl_JoinedTable;
   public static String DatabaseTypeNode_SchemaUserName;
   public static String DatabaseTypeNode_RequiresDriver;
   public static String DatabaseTypeNode_InstanceUserName;
   public static String DatabaseTypeNode_InstanceId;
   public static String DatabaseTypeNode_DatabaseName;
   public static String DatabaseTypeNode_Schema;
   public static String DatabaseTypeNode_Catalog;
   public static String DatabaseTypeNode_UserName;
   public static String DatabaseTypeNode_UnsupportedType;

   /**
    * Runs once per class load, before any field is read.
    */
   static
   {
      // initialize resource bundle
      NLS.initializeMessages( BUNDLE_NAME, Messages.class );
   }

   /**
    * Private so the class is used only through its static fields.
    */
   private Messages()
   {
   }
}
