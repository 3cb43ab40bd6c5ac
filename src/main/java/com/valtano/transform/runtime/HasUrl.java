package com.valtano.transform.runtime;

/**
 * An interface that indicates the runtime has a url specified.
 */
public interface HasUrl {
    /**
     * Accessors for the url this runtime is configured with.
     */
    public String getUrl();

    public void setUrl(String url);
}
