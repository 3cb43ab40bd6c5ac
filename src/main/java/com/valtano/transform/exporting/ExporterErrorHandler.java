/*
 * Callback contract for reporting export problems against a node, by severity.
 */
package com.valtano.transform.exporting;

import com.valtano.transform.runtime.RuntimeElemNode;

public interface ExporterErrorHandler
{
    void warn(RuntimeElemNode node, String message);

    void fatal(RuntimeElemNode node, String message);
}
