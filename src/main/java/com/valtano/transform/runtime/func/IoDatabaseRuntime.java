package com.valtano.transform.runtime.func;

/**
 * An IO operation against a database. The database reps look for it to find the enclosing database
 * IO of a nested one, and to tell an update from an insert.
 */
public interface IoDatabaseRuntime extends IoRuntime
{
    /**
     * How the rows are written: 4 updates existing rows, anything else inserts.
     */
    public int getAccessType();

    /**
     * True when this IO runs inside another database IO, whose context it then shares.
     */
    public boolean isDatabaseNested();
}
