package com.valtano.transform.rep.config;

import com.valtano.transform.runtime.rep.RepRuntime;

/**
 * Exception raised when a {@link RepRuntime} is not supported, e.g. it has no configuration or no factory provider
 */
public class UnsupportedRepException extends Exception {

	/**
	 * Constructor
	 * @param repRuntime the <code>RepRuntime</code> that is not supported
	 * @param message an additional string to further classify the invocation
	 */
	public UnsupportedRepException(RepRuntime repRuntime, String message)
	{
		// The message is the rep type name, then ": ", then the text, for example "csv: no
		// config". A null message shows as "null". repRuntime and its rep type must be non-null.
		super(repRuntime.getRepType().getName() + ": " + message); //$NON-NLS-1$
	}

	/**
	 * Constructor
	 * @param repRuntime the <code>RepRuntime</code> that is not supported
	 */
	public UnsupportedRepException(RepRuntime repRuntime)
	{
		// The message is just the rep type name.
		super(repRuntime.getRepType().getName());
	}

}
