/*
 * Builds and holds one Hibernate bootstrap state for a database. The constructor creates a service
 * registry from the given properties, then wires metadata-building options, a bootstrap context,
 * an in-flight metadata collector and a root building context, and scopes the type configuration
 * to that context. Metadata is built lazily from the collector on first getMetadata, or replaced
 * by reverse-engineered metadata through importMetadata. The session factory is built lazily from
 * whichever metadata is current at that moment. Per-entity io contexts live in a concurrent map
 * keyed by entity name, and close releases the open session factory, the registry and the driver
 * class loader.
 */
package com.valtano.transform.rep.db;

import com.valtano.transform.ClasspathModel;
import com.valtano.util.StringUtils;
import com.valtano.util.Util;

import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.hibernate.SessionFactory;
import org.hibernate.boot.Metadata;
import org.hibernate.boot.internal.BootstrapContextImpl;
import org.hibernate.boot.internal.InFlightMetadataCollectorImpl;
import org.hibernate.boot.internal.MetadataBuilderImpl;
import org.hibernate.boot.internal.MetadataBuildingContextRootImpl;
import org.hibernate.boot.internal.MetadataImpl;
import org.hibernate.boot.registry.StandardServiceRegistry;
import org.hibernate.boot.registry.StandardServiceRegistryBuilder;
import org.hibernate.boot.spi.BootstrapContext;
import org.hibernate.boot.spi.MetadataBuildingContext;
import org.hibernate.boot.spi.MetadataBuildingOptions;
import org.hibernate.cfg.Environment;
import org.hibernate.dialect.Dialect;
import org.hibernate.engine.jdbc.spi.JdbcServices;
import org.hibernate.mapping.PersistentClass;
import org.hibernate.mapping.Table;
import org.hibernate.tool.api.reveng.RevengStrategy;
import org.hibernate.tool.internal.reveng.RevengMetadataBuilder;

/**
 * Holds the Hibernate configuration, meta-data, service registry and session
 * factory for a database, along with the io contexts used for it.
 */
public class DatabaseMainRuntimeContextImpl
  implements DatabaseMainRuntimeContext
{
  /**
   * The caller's Properties object itself, not a copy; importMetadata and getSessionFactory write
   * settings into it.
   */
  private final Properties                         _configuration;

  /**
   * Receives the entity bindings; getTable scans them and generateMatadata builds metadata from
   * them.
   */
  private final InFlightMetadataCollectorImpl      _metadataCollector;

  private final MetadataBuildingContext            _metadataBuildingContext;

  /**
   * Null until getMetadata or importMetadata runs; each importMetadata call replaces it.
   */
  private MetadataImpl                             _metadata;

  /**
   * Created once by getSessionFactory from the metadata current then; later importMetadata calls
   * do not rebuild it.
   */
  private SessionFactory                           _sessionFactory;

  private final StandardServiceRegistry            _serviceRegistry;

  // Keep track of all the io contexts used for this database.
  // The Map of Io contexts is indexed by the entity name in Hibernate.
  private final Map<String, DatabaseIoRuntimeContext> _ioContexts = new ConcurrentHashMap<String, DatabaseIoRuntimeContext>();

  /**
   * May be null when the one-argument constructor is used; it is handed to closeClassLoader in
   * close.
   */
  private final ClasspathModel.OurClassLoader      _driverClassLoader;

  public DatabaseMainRuntimeContextImpl(Properties configuration) {
    this(configuration, null);
  }

  public DatabaseMainRuntimeContextImpl(Properties configuration,
      ClasspathModel.OurClassLoader driverClassLoader) {
    _configuration = configuration;
    _driverClassLoader = driverClassLoader;

    // The registry must exist first, since the options, bootstrap context and dialect lookup all
    // read services from it.
    _serviceRegistry = new StandardServiceRegistryBuilder()
        .applySettings(_configuration).build();

    MetadataBuilderImpl.MetadataBuildingOptionsImpl metadataBuildingOptions = new MetadataBuilderImpl.MetadataBuildingOptionsImpl(
        _serviceRegistry);
    BootstrapContextImpl bootstrapContext = new BootstrapContextImpl(
        _serviceRegistry, metadataBuildingOptions);
    // Options and bootstrap context refer to each other, so the link is set only after both
    // objects exist.
    metadataBuildingOptions.setBootstrapContext(bootstrapContext);
    _metadataCollector = new InFlightMetadataCollectorImpl(bootstrapContext,
        metadataBuildingOptions);

    // Set as scope
    _metadataBuildingContext = new MetadataBuildingContextRootImpl("TDM",
        bootstrapContext, metadataBuildingOptions, _metadataCollector);
    bootstrapContext.getTypeConfiguration().scope(_metadataBuildingContext);
  }

  /**
   * In some cases we need the property values, for example when importing
   * meta-data the configuration must contain the values.
   */
  @Override
  public Properties getConfiguration()
  {
    return _configuration;
  }

  @Override
  public DatabaseIoRuntimeContext findIoContext(String entityName)
  {
    return _ioContexts.get(entityName);
  }

  @Override
  public void addIoContext(String entityName, DatabaseIoRuntimeContext ioContext)
  {
    // An entity name may be registered once; a second add with the same name goes to
    // Util.impossible instead of replacing the first context.
    if (findIoContext(entityName) != null)
      Util.impossible("Trying to add an entity that already exists: "
          + entityName);

    _ioContexts.put(entityName, ioContext);
  }

  @Override
  public Table getTable(String catalog, String schema, String name)
  {
    // Iterate though PersistentClass for all our entities
    Table t;
    // Scans the collector's bindings rather than built metadata and returns the first match; the
    // table name is compared case-sensitively with equals, and null is returned if no entity's
    // table matches all three parts.
    for (Iterator iterator = _metadataCollector.getEntityBindings().iterator(); iterator
        .hasNext();) {
      PersistentClass pc = (PersistentClass)iterator.next();

      t = pc.getTable();
      if (t != null && t.getName().equals(name)
          && StringUtils.equals(t.getSchema(), schema)
          && StringUtils.equals(t.getCatalog(), catalog)) {
        return t;
      }
    }
    return null;
  }

  @Override
  public synchronized Metadata getMetadata()
  {

    // Synchronized lazy build, so concurrent first callers produce the metadata only once.
    if (_metadata == null) {
      generateMatadata();
    }
    return _metadata;
  }

  @Override
  public synchronized void importMetadata(RevengStrategy res)
  {
    // Ensure metadata has been generated
    generateMatadata();
    
    // Prefer basic composite ids when reverse engineering
    _configuration.put("org.hibernate.tool.api.metadata.MetadataConstants.PreferBasicCompositeIds", true);
    
    // The reverse-engineering builder reads the configuration that now holds the composite-id
    // flag.
    RevengMetadataBuilder binder = RevengMetadataBuilder.create(_configuration,
        res);
    // Replaces the metadata just generated from the collector; a session factory already built
    // keeps using the older metadata.
    _metadata = (MetadataImpl)binder.build();
  }

  private void generateMatadata()
  {
    // Build meta-data from the collected bindings
    _metadata = _metadataCollector.buildMetadataInstance(_metadataBuildingContext);
    // The new metadata's type configuration is scoped to the same root building context as the
    // bootstrap one.
    _metadata.getTypeConfiguration().scope(_metadataBuildingContext);
    // Dialect types are contributed after each build so the fresh type configuration knows them.
    handleTypes(_metadata.getBootstrapContext(),
        _metadata.getMetadataBuildingOptions());
  }

  @Override
  public MetadataBuildingContext getMetadataBuildingContext()
  {
    return _metadataBuildingContext;
  }

  @Override
  public synchronized SessionFactory getSessionFactory()
  {
    if (_sessionFactory == null) {
      // Disable nullability checks for the main session factory
      _configuration.setProperty(Environment.CHECK_NULLABILITY, "false");

      // Nullability checking is turned off twice: through the shared configuration property and on
      // the builder itself.
      _sessionFactory = getMetadata().getSessionFactoryBuilder().applyNullabilityChecking(false).build();
    }
    return _sessionFactory;
  }

  @Override
  public void close()
  {
    // The isOpen check skips a factory that is already closed.
    if (_sessionFactory != null && _sessionFactory.isOpen()) {
      _sessionFactory.close();
    }

    if (_serviceRegistry != null) {
      _serviceRegistry.close();
    }
    
    ClasspathModel.closeClassLoader(_driverClassLoader);
  }

  /**
   * Lets the dialect contribute its types to the type configuration.
   */
  private static void handleTypes(BootstrapContext bootstrapContext,
      MetadataBuildingOptions options)
  {
    // The dialect comes from the JdbcServices service of the registry the options were built with.
    final Dialect dialect = options.getServiceRegistry().getService(
        JdbcServices.class).getDialect();

    // The lambda serves as the TypeContributions argument by returning the bootstrap context's
    // type configuration.
    dialect.contributeTypes(() -> {
      return bootstrapContext.getTypeConfiguration();
    }, options.getServiceRegistry());

  }

}
