/*
 * Callback contract for reporting translation start, completion and cancellation.
 */
package com.valtano.transform.rep.idocs;

public interface SapIDocsTranslateMonitor
{
    void started(String message);

    void done(String message);

    boolean isCanceled();
}
