package com.valtano.base;

/**
 * The status (messages and their severities) collected while the runtime does some work. The
 * application's status classes implement it; the runtime creates them with createExecutionStatus.
 */
public interface BaseExecutionStatus
{
}
