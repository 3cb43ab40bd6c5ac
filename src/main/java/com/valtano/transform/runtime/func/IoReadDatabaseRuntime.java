package com.valtano.transform.runtime.func;

/**
 * Reads rows from a database. A where string replaces the default selection; without one, a query
 * string (the part from "from" on) may replace the whole default query.
 */
public interface IoReadDatabaseRuntime extends IoDatabaseRuntime, IoReadRuntime
{
    public String getQueryString();

    public String getWhereString();
}
