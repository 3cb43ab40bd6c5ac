/*
 * Caches configurations built by an AdapterRepConfigurationBuilder, keyed by each element's
 * identifying path and held through weak references, so the garbage collector may drop them.
 * getOrCreateConfiguration builds a configuration on the first request for a key. Later requests
 * for that key return the cached value, even when schema or forReading differ. Each
 * clearIfDifferent overload compares an old and a new setting and empties the whole cache when
 * they differ.
 */
package com.valtano.transform.runtime.rep;

import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.RuntimeElemNode;

import java.lang.ref.WeakReference;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.avro.Schema;

public class AdapterConfigurationCache<T> {

  private final AdapterRepConfigurationBuilder<T> _builder;

  private final Map<String, WeakReference<T>> _cache = new ConcurrentHashMap<>();

  public AdapterConfigurationCache(AdapterRepConfigurationBuilder<T> builder) {
    _builder = builder;
  }

  public T getOrCreateConfiguration(
    Schema schema,
    RuntimeElemNode elemNode,
    ExecutionStatusInternal status,
    boolean forReading)
  {
    String key = getkey(elemNode);
    // ConcurrentHashMap.computeIfAbsent calls the builder at most once per absent key. An existing
    // entry is returned without looking at schema, status or forReading.
    WeakReference<T> ref =
      _cache.computeIfAbsent(key, k -> new WeakReference<>(_builder.buildConfiguration(schema, status, forReading)));

    T config = ref.get();

    // With an OK status, a null referent means the weak reference was cleared. The stale entry is
    // then removed and the lookup repeated, which rebuilds the configuration.
    if (config == null && status.isOK()) {
      // Something happened with weak ref, reexecute
      _cache.remove(key);
      return getOrCreateConfiguration(schema, elemNode,status,forReading);
    } else if (config == null) {
      // At this point, status is ko, so a status item has been pushed
      // We do not want a NPE but there is no better error to report
      throw new RuntimeException(Messages.bind(Messages.AdapterConfigurationCache_NoConfig, elemNode));
    }

    return config;
  }

  public void remove(RuntimeElemNode elemNode) {
    if (elemNode != null) {
      _cache.remove(getKey(elemNode));
    }
  }

  public void clear() {
    _cache.clear();
  }

  public String getkey(RuntimeElemNode elemNode) {
    return elemNode.getIdentifyingPath();
  }

  public T get(RuntimeElemNode elemNode) {
    WeakReference<T> ref = _cache.get(getkey(elemNode));
    return ref == null ? null : ref.get();
  }

  private String getKey(RuntimeElemNode elemNode) {
    return elemNode.getIdentifyingPath();
  }

  public void clearIfDifferent(int s, int s2) {
    if (s != s2) {
      clear();
    }
  }

  public void clearIfDifferent(String inputCharsetName, String charsetName) {
    // Null-aware comparison: two nulls keep the cache, while null against a name, or two different
    // names, clear it.
    if (inputCharsetName == null && charsetName != null || inputCharsetName != null && !inputCharsetName.equals(charsetName)) {
      clear();
    }
  }

  public void clearIfDifferent(boolean expandZeroes, boolean expandZeroes2) {
    if (expandZeroes != expandZeroes2) {
      clear();
    }
  }

  public void clearIfDifferent(ByteOrder byteOrder, ByteOrder byteOrder2) {
    // ByteOrder has only the BIG_ENDIAN and LITTLE_ENDIAN instances, so comparing references is
    // enough.
    if (byteOrder != byteOrder2) {
      clear();
    }
  }

}
