/*
 * Getter and setter for a row element path string.
 */
package com.valtano.transform.runtime;

public interface HasRowSupport {
    
    String getRowElemPath();

    void setRowElemPath(String rowElemPath);

}
