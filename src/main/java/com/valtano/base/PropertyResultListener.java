package com.valtano.base;

/**
 * Told the outcome of a properties dialog; only passed through where there is no dialog.
 */
public interface PropertyResultListener
{
}
