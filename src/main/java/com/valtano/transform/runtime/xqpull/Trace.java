/*
 * Logs each call to the wrapped iterator's next at debug level: first the iterator, then the event
 * it returned. Lines are indented by a depth counter shared by all Trace instances, so nested
 * pulls show as a tree. A Trace over another dump or trace iterator logs nothing, which avoids
 * duplicate lines.
 */
package com.valtano.transform.runtime.xqpull;

import com.valtano.base.Event;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Trace extends Iterator {
    private static final Logger _log = LoggerFactory.getLogger(Trace.class);

    static int _count = 0;
    
    boolean _tracep;

    public Trace(Iterator input) {
        super((short) -1, input);
        _tracep = ! input.isDumpOrTrace();
    }

    public boolean isInstanceOf(Class cls) {
        return _input.isInstanceOf(cls);
    }

    protected boolean doSetStream() {
        return false;
    }

    public boolean isDumpOrTrace() {
        return true;
    }

    /**
     * Builds three spaces per depth plus the 1-based depth; for example n = 1 gives six spaces and
     * "2 ".
     */
    String tabs(int n) {
        String tab = "";
        for (short i = 0; i < n; i++)
            tab += "   ";
        return tab + (n + 1) + " ";
    }

    public Event next() {
        if (_tracep && _log.isDebugEnabled())
            _log.debug(tabs(_count++) + _input);
        Event e = _input.next();
        if (_tracep && _log.isDebugEnabled())
            _log.debug(tabs(--_count) + "--> " + e);
        return e;
    }

    public String toString() {
        return _input.toString();
    }
}
