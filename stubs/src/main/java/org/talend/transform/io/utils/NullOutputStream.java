// Stand-in for the maker's IO library (org.talend.transform.io.utils), which can't be had; written from this project's callers.
package org.talend.transform.io.utils;

import java.io.OutputStream;

/** An OutputStream that discards everything written to it. */
public class NullOutputStream extends OutputStream {

    @Override
    public void write(int b) {
    }

    @Override
    public void write(byte[] b, int off, int len) {
    }
}
