package com.valtano.transform.rep.db;

import java.io.Closeable;
import java.util.Properties;

import org.hibernate.SessionFactory;
import org.hibernate.boot.Metadata;
import org.hibernate.boot.spi.MetadataBuildingContext;
import org.hibernate.mapping.Table;
import org.hibernate.tool.api.reveng.RevengStrategy;

/**
 * Runtime context for a database, holding its configuration, metadata, session factory and
 * the io contexts that use it.
 */
public interface DatabaseMainRuntimeContext
    extends Closeable
{
    public Properties getConfiguration();

    /**
     * IO contexts are stored and looked up by IO node name.
     */
    public DatabaseIoRuntimeContext findIoContext(String ioNodeName);

    public void addIoContext(String ioNodeName, DatabaseIoRuntimeContext ioContext);

    public Metadata getMetadata();

    public Table getTable(String catalog, String schema, String name);

    public MetadataBuildingContext getMetadataBuildingContext();

    /**
     * DatabaseExecContextImpl caches this factory per node and opens its sessions from it.
     */
    public SessionFactory getSessionFactory();

    /**
     * Imports the database metadata using the given Hibernate reverse engineering strategy.
     */
    public void importMetadata(RevengStrategy rs);
}
