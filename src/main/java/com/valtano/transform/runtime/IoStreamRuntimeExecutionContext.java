package com.valtano.transform.runtime;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * This interface describes the IO object cached in the execution context
 */
public interface IoStreamRuntimeExecutionContext extends
                                                  IoRuntimeExecutionContext {

    /**
     * Redeclared so stream implementations close their input and output streams here.
     */
    void cleanup(MapExecutionContextInternal ec);

    void setInputStream(InputStream is);

    InputStream getInputStream();

    void setOutputStream(OutputStream os);

    OutputStream getOutputStream();

}
