package com.valtano.transform;

// Optional interface for template objects which indicates that the
// underlying object is from an input node.
public interface IsInput
{
	/**
	 * This returns true when the underlying object comes from an input node.
	 */
	boolean isInput();
}
