// Stand-in for the maker's IO library (org.talend.transform.io.config), which can't be had; written from this project's callers.
package org.talend.transform.io.config;

import java.util.Map;

/**
 * The input or output IO configuration of a map or structure: one {@link ElementIOConfig} per
 * element that is read or written, keyed by direction prefix and element path. It is its own
 * builder.
 */
public class IOConfig {

    private Direction _direction;

    private Map<String, ElementIOConfig> _elementIOConfigs;

    public static IOConfig newBuilder() {
        return new IOConfig();
    }

    public IOConfig setDirection(Direction direction) { _direction = direction; return this; }

    public IOConfig setElementIOConfigs(Map<String, ElementIOConfig> configs) { _elementIOConfigs = configs; return this; }

    public IOConfig build() {
        return this;
    }

    @Override
    public String toString() {
        return IOConfigUtils.toJson(this);
    }

    public Direction getDirection() { return _direction; }

    public Map<String, ElementIOConfig> getElementIOConfigs() { return _elementIOConfigs; }
}
