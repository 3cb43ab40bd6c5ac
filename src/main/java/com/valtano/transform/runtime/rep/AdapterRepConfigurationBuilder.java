/*
 * Callback that AdapterConfigurationCache invokes to build a missing configuration from a schema,
 * status and read flag.
 */
package com.valtano.transform.runtime.rep;

import com.valtano.transform.runtime.ExecutionStatusInternal;

import org.apache.avro.Schema;

public interface AdapterRepConfigurationBuilder<T> {
  T buildConfiguration(Schema schema, ExecutionStatusInternal status, boolean forReading);
}
