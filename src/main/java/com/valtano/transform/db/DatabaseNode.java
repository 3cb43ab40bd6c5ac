/*
 * Contract for a database node. It holds connection settings, and most string settings have plain
 * and Resolved getters. It imports table metadata into struct folders, runs Hibernate queries and
 * scripts, and exports its settings as Properties. The string constants serve as property keys and
 * folder names shared with the rest of the package.
 */
package com.valtano.transform.db;

import com.valtano.base.BaseMainNode;
import com.valtano.base.BaseTypeNode;
import com.valtano.base.TreeActionComposite;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.struct.DeletedDatabaseRepNode;
import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.StructNode;

import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.hibernate.boot.model.naming.PhysicalNamingStrategy;

public interface DatabaseNode extends BaseMainNode
{
   /**
    * Property key names for the node's settings.
    */
   public static final String DATABASETYPE = "databaseType";
   public static final String DATABASENAME = "databaseName";
   public static final String USERNAME = "userName";
   public static final String PASSWORD = "password";
   public static final String HOSTPORT = "hostPort";
   public static final String SCHEMA = "schema";
   public static final String CATALOG = "catalog";
   public static final String URLPATTERN = "urlPattern";
   public static final String DRIVERTYPE = "driverType";
   public static final String DRIVERCLASSNAME = "driverClassName";
   public static final String C3P0POOLING = "c3p0Pooling";
   public static final String HIBERNATEDIALECT = "hibernateDialect";
   public static final String HIBERNATEMETADATADIALECT = "hibernateMetadataDialect";
   public static final String DEFAULTPRIMARYKEYCOLUMNS = "defaultPrimaryKeyColumns";

   /**
    * Key for the folder returned by getStructDir.
    */
   public static final String STRUCTDIR = "structDir";

   /**
    * Folder names used under the database folder; DatabaseNodeHelper compares a struct's parent
    * folder name with DIR_SINGLE_TABLES.
    */
   public final static String DIR_ROW_TABLES = "Tables";
   public final static String DIR_JOINED_TABLES = "Joined Tables";
   public final static String DIR_SINGLE_TABLES = "Single Row Tables";

   /**
    * The two driver type values stored through setDriverType.
    */
   static public final int DRIVER_TYPE_MANAGER = 0;
   static public final int DRIVER_TYPE_DATASOURCE = 1;

   /**
    * Alternates a localized label with its value: label at even index, value after it. Reading it
    * loads Messages, whose fields fill in during static initialization.
    */
   public final static Object[] DRIVER_TYPES = new Object[] {
         Messages.DatabaseNode_DriverManager, DRIVER_TYPE_MANAGER,
         Messages.DatabaseNode_DataSource, DRIVER_TYPE_DATASOURCE };

   /**
    * Key for the flag read by isEncryptedPassword.
    */
   public static final String ENCRYPTEDPASSWORD = "encryptedPassword";

   /**
    * Named value for getDefaultPrimaryKeyColumns; -1 cannot be confused with a column count.
    */
   public static final int DEFAULT_PK_COLS_ALL = -1;

   void importAllMetaData( IProgressMonitor progressMonitor, IContainer dirSingle,
         TreeActionComposite tree, ExecutionStatusInternal execStatus );

   void importMetaData( IProgressMonitor progressMonitor, ExecutionStatusInternal execStatus );

   void setupStructDir( IContainer dirSingle, TreeActionComposite tree );

   void importTables();

   List<String> getAllTables();

   void resetImportedMetadata();
   
   /**
    * Names go into the collection returned by getTableToImport; because that is a Set, adding the
    * same name twice leaves one entry.
    */
   void addTableToImport(String table);

   Set<String> getTableToImport();

   void setupConfiguration( Properties connProps, ExecutionStatusInternal execStatus );

   /**
    * Two overloads; the second takes the IProject to validate against.
    */
   boolean validateConnection();

   boolean validateConnection( IProject project );

   boolean validateObject();

   /**
    * Returns a raw List and declares Exception, so callers must catch or propagate any checked
    * failure.
    */
   List executeHqlAsList( String hql, String sess ) throws Exception;

   void executeScript( String query ) throws Exception;

   /**
    * Typed as Object, so callers cast to the Hibernate session type they expect.
    */
   Object getHibernateSession();

   String getNameResolved();

   String getCatalog();

   String getCatalogResolved();

   void setCatalog( String catalog );

   String getSchema();

   String getSchemaResolved();

   void setSchema( String schema );

   String getDatabaseName();

   String getDatabaseNameResolved();

   void setDatabaseName( String databaseName );

   String getUrlPattern();

   void setUrlPattern( String urlPattern );

   String getDatabaseType();

   void setDatabaseType( String databaseType );

   String getUserName();

   String getUserNameResolved();

   void setUserName( String userName );

   String getPassword();

   String getPasswordResolved();

   void setPassword( String password );

   String getHostPort();

   String getHostPortResolved();

   void setHostPort( String hostPort );

   /**
    * Holds DRIVER_TYPE_MANAGER or DRIVER_TYPE_DATASOURCE, the values listed in DRIVER_TYPES.
    */
   int getDriverType();

   void setDriverType( int driverType );

   String getDriverClassName();

   void setDriverClassName( String driverClassName );

   /**
    * The XA data source class for distributed transactions; null when the database has none.
    */
   String getXaDataSourceClassName();

   /**
    * The JNDI name of an external data source; null when the node names none.
    */
   String getDataSourceJNDIName();

   void setBaseTypeNode( BaseTypeNode type );
   
   String getHibernateDialect();

   void setHibernateDialect( String hibernateDialect );

   /**
    * Dialect class name; DatabaseMetadataDialect.get takes such a name and returns null for one it
    * does not list.
    */
   String getHibernateMetadataDialect();

   void setHibernateMetadataDialect( String hibernateMetadataDialect );

   /**
    * DEFAULT_PK_COLS_ALL is the named special value for this setting.
    */
   int getDefaultPrimaryKeyColumns();
   
   void setDefaultPrimaryKeyColumns( int defaultPrimaryKeyColumns );

	IFolder getStructDir();

   void setStructDir( IFolder structDir );

   Properties toProperties();

   StructNode findDatabaseStruct( String databaseName, String databaseType );

   /**
    * The three finders correspond to the tables, single-row tables and joined tables folder names
    * above.
    */
   StructNode findTableStruct( String tableName );

   StructNode findSingleTableStruct( String tableName );

   StructNode findJoinedTableStruct( String tableName );

   IFolder getSingleTablesFolder();

   IFolder getTablesFolder();

   void setPrimaryKeys( DeletedDatabaseRepNode databaseRepNode, ElemNode deletedElemNode,
         ElemNode[] primaryKeys );
   
   boolean isC3p0Pooling();
   
   void setC3p0Pooling(boolean c3p0Pooling);

   void setTestExecutionProperties( Map<String, Object> props );

   void setStudioJarList( List<String> jarlist );

   List<String> getStudioJarList();

   boolean isEncryptedPassword();

   void setEncryptedPassword( boolean b );
   
   /**
    * PhysicalNamingStrategyImpl in this package is one such strategy; its renamed tables are
    * mapped back by DatabaseNameFixer.tableNameFromTable.
    */
   PhysicalNamingStrategy getPhysicalNamingStrategy();

   void setPhysicalNamingStrategy( PhysicalNamingStrategy physicalNamingStrategy );

   void setupDatabaseDir( IContainer dirSingle, TreeActionComposite tree );

}
