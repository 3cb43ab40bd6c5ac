package com.valtano.transform.expr;

import com.valtano.transform.runtime.RuntimeElemNode;

/**
 * Called per element node, so each element can get its own location.
 */
public interface AvroLocationProvider
{

    /**
     * Get the avro locator for the Avro source data retrieved. If null
     * is returned, the store path is used.
     * @param elemNode
     * @return location
     */
    String getAvroLocation(RuntimeElemNode elemNode);
}
