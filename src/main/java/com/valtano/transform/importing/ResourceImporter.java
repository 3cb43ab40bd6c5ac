/*
 * Exposes a connection URL and a resource name through get and set pairs.
 */
package com.valtano.transform.importing;

public interface ResourceImporter {

    String getConnectionUrl();

    void setConnectionUrl(final String connectionUrl);

    String getResourceName();

    void setResourceName(final String resourceName);

}
