// Stand-in for a library of the maker that can't be had; written from this project's callers.
package org.talend.transform.runtime.common;

/**
 * The binary converter of an execution context.
 */
public class DataFormatConverterBinary implements BinaryConverter {
}
