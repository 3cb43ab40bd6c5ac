// Stand-in for a library of the maker that can't be had; written from this project's callers.
package org.talend.transform.runtime.api;

import com.valtano.transform.TransformCapSet;
import com.valtano.transform.TransformPlatform;
import com.valtano.transform.runtime.RuntimeFactoryInternal;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Where callers get a runtime engine. A runtime published with setRuntime (the engine hosted in
 * OSGi) is shared and counted; otherwise each call starts the platform if it isn't running and
 * creates a new engine of the runtime API edition through RuntimeFactoryInternal.
 */
public class RuntimeFactory {

    private static final Logger _log = LoggerFactory.getLogger(RuntimeFactory.class);

    private static RuntimeEngine _sharedRuntime;

    private static int _uses;

    public static synchronized RuntimeEngine createRuntime() {
        if (_sharedRuntime != null) {
            _uses++;
            return _sharedRuntime;
        }
        TransformPlatform.ensureStarted();
        return RuntimeFactoryInternal.createRuntime(null, 0, TransformCapSet.GENERAL_MAPPER_RUNTIME_API);
    }

    /** Publishes the shared runtime; createRuntime hands it out from now on. */
    public static synchronized void setRuntime(RuntimeEngine runtime) {
        _sharedRuntime = runtime;
        _uses = 0;
    }

    /**
     * One user of the shared runtime is done. Returns the users left; at 0 the shared runtime is
     * no longer handed out.
     */
    public static synchronized int closeRuntime() {
        if (_uses > 0) {
            _uses--;
        }
        if (_uses == 0) {
            _sharedRuntime = null;
        }
        return _uses;
    }

    public static synchronized int getRuntimeUses() {
        return _uses;
    }

    public static boolean inOsgi() {
        return EclipseStarter.isRunning();
    }

    /** Stops the platform if it is running. */
    public static void shutdownEclipse() {
        synchronized (RuntimeFactory.class) {
            _sharedRuntime = null;
            _uses = 0;
        }
        if (!EclipseStarter.isRunning()) {
            return;
        }
        try {
            EclipseStarter.shutdown();
        } catch (Exception e) {
            _log.error("Problem shutting down Eclipse", e);
        }
    }

    /** The runtime bundle is stopping: the shared runtime goes with it. */
    public static synchronized void bundleShutdown() {
        _sharedRuntime = null;
        _uses = 0;
    }
}
