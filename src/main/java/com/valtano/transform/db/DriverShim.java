package com.valtano.transform.db;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * DriverManager only hands out drivers whose class its caller's loader can see. A driver loaded from
 * the project's jars is therefore registered through this wrapper, which is loaded by our own loader.
 */
public class DriverShim implements Driver
{
    private final Driver _driver;

    public DriverShim(Driver driver)
    {
        _driver = driver;
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException
    {
        return _driver.connect(url, info);
    }

    @Override
    public boolean acceptsURL(String url) throws SQLException
    {
        return _driver.acceptsURL(url);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException
    {
        return _driver.getPropertyInfo(url, info);
    }

    @Override
    public int getMajorVersion()
    {
        return _driver.getMajorVersion();
    }

    @Override
    public int getMinorVersion()
    {
        return _driver.getMinorVersion();
    }

    @Override
    public boolean jdbcCompliant()
    {
        return _driver.jdbcCompliant();
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException
    {
        return _driver.getParentLogger();
    }
}
