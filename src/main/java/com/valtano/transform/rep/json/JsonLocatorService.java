/*
 * Holds one shared location-cache node behind a lazily created single instance, gated by an active
 * flag that must be set before setCache has any effect.
 */
package com.valtano.transform.rep.json;

import com.valtano.transform.rep.json.JsonLocationCache.Node;

public class JsonLocatorService {

  private static JsonLocatorService instance;

  private Node cache = null;

  private boolean active = false;

  private JsonLocatorService() {}

  public static JsonLocatorService getInstance() {
    if (instance == null) {
      instance = new JsonLocatorService();
    }
    return instance;
  }

  /**
   * While inactive, the node passed in is dropped and any node already held stays unchanged.
   */
  public void setCache(Node cache) {
    if (active) {
      this.cache = cache;
    }
  }

  public Node getCache() {
    return cache;
  }

  public boolean isActive() {
    return active;
  }

  public void clearCache() {
    cache = null;
  }

  public void setActive(boolean active) {
    this.active = active;
    if (!active) {
      cache = null;
    }
  }
}
