/*
 * Adds input and output streams to the cached Result holder, set and read through plain accessors.
 * Cleanup closes the output stream first, then the input stream. It ignores close failures and
 * leaves both fields set, so the getters still return the closed streams.
 */
package com.valtano.transform.runtime;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IoStreamRuntimeExecutionContextImpl extends
                                                 IoRuntimeExecutionContextImpl
        implements IoStreamRuntimeExecutionContext {

    protected InputStream   _inputStream;
    protected OutputStream  _outputStream;

    @Override
    public void cleanup(MapExecutionContextInternal ec) {
        // Close errors are swallowed so that a failing output stream does not stop the input
        // stream from being closed.
        if (_outputStream != null) {
            try {
                _outputStream.close();
            } catch (IOException e) {
            }
        }
        if (_inputStream != null) {
            try {
                _inputStream.close();
            } catch (IOException e) {
            }
        }
    }

    public void setInputStream(InputStream is) {
        _inputStream = is;
    }

    public InputStream getInputStream() {
        return _inputStream;
    }

    public void setOutputStream(OutputStream os) {
        _outputStream = os;
    }

    public OutputStream getOutputStream() {
        return _outputStream;
    }

}
