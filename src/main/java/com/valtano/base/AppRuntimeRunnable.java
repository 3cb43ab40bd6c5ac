package com.valtano.base;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Work run on the runtime's thread pool (AppRuntime.executeRunnable). The source is the object
 * the work belongs to; AppRuntime.shutdownSource asks all work of a source to stop, which
 * runSubclass sees as getState() == STATE_SHUTDOWN.
 */
public abstract class AppRuntimeRunnable implements Runnable
{
    private static final Logger _log = LoggerFactory.getLogger(AppRuntimeRunnable.class);

    public static final int STATE_WAITING = 0;

    public static final int STATE_RUNNING = 1;

    public static final int STATE_TERMINATED = 2;

    /** Asked to stop */
    public static final int STATE_SHUTDOWN = 3;

    protected final AppRuntime _runtime;

    protected final Object _source;

    protected volatile int _state = STATE_WAITING;

    protected AppRuntimeRunnable(AppRuntime runtime, Object source)
    {
        _runtime = runtime;
        _source = source;
    }

    /** The work itself */
    public abstract void runSubclass();

    @Override
    public void run()
    {
        Throwable ex = null;
        synchronized (this)
        {
            if (_state == STATE_WAITING)
                _state = STATE_RUNNING;
        }
        try
        {
            if (_state == STATE_RUNNING)
                runSubclass();
        }
        catch (Throwable t)
        {
            ex = t;
        }
        terminated(ex);
    }

    /** Called when the work has ended, with what ended it abnormally (or null) */
    public void terminated(Throwable ex)
    {
        if (ex != null)
            _log.error("Terminated abnormally: " + this, ex); //$NON-NLS-1$
        synchronized (this)
        {
            _state = STATE_TERMINATED;
        }
    }

    public int getState()
    {
        return _state;
    }

    /** Asks the work to stop; it sees this at its next check of getState() */
    public synchronized void shutdown()
    {
        if (_state != STATE_TERMINATED)
            _state = STATE_SHUTDOWN;
    }

    public Object getSource()
    {
        return _source;
    }

    public AppRuntime getRuntime()
    {
        return _runtime;
    }
}
