package com.valtano.base;

/**
 * Counters of the work the runtime does, for diagnostics. Plain fields, not synchronized.
 */
public class BaseCounters
{
    /** Main nodes read from their files */
    public long _mainNodesLoaded;

    /** Main nodes written to their files */
    public long _mainNodesSaved;

    /** Runnables started on the runtime's thread pool */
    public long _runnablesExecuted;

    public void reset()
    {
        _mainNodesLoaded = 0;
        _mainNodesSaved = 0;
        _runnablesExecuted = 0;
    }

    /** The count in megabytes with one decimal, e.g. 1572864 gives "1.5M" */
    public static String toMeg(long count)
    {
        return String.format("%.1fM", count / 1048576.0); //$NON-NLS-1$
    }

    @Override
    public String toString()
    {
        return "Main nodes loaded: " + _mainNodesLoaded + "\nMain nodes saved: " + _mainNodesSaved //$NON-NLS-1$ //$NON-NLS-2$
            + "\nRunnables executed: " + _runnablesExecuted + "\n"; //$NON-NLS-1$ //$NON-NLS-2$
    }
}
