package com.valtano.transform.ioconfig;

import java.net.URL;

/**
 * 
 * IO Config Resource exporter.
 *
 */
public interface IOConfigResourceExporter {

	/**
	 * Register a resource to be exported as part of configuration.
	 * 
	 * @param destinationConfigFilesContainerPath
	 *            the container path inside the export folder.
	 * @param sourceLocationUrl
	 *            {@link URL} to the resource, file.
	 */
	public void addResource(String destinationConfigFilesContainerPath, URL sourceLocationUrl);

	/**
	 * Export all resources registered in this exporter.
	 * 
	 * @throws Exception
	 */
	public void export() throws Exception;
}
