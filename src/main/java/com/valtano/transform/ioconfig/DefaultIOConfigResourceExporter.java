/*
 * Collects source files per target subfolder and, on export, copies them under one destination
 * folder. addResource only records URLs; export creates the folders, clears old files from each
 * subfolder, then copies in the sources.
 */
package com.valtano.transform.ioconfig;

import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Default IOConfig Resource exporter implementation.
 *
 */
public class DefaultIOConfigResourceExporter implements IOConfigResourceExporter {

	/**
	 * Keyed by subfolder path; a HashSet makes a repeated URL copy once.
	 */
	private Map<String, Set<URL>> _resourcesToExport = new HashMap<>();
	private URL _destinationMainContainerPath;

	/**
	 * Only stored here; export needs a file URL that toURI and Paths.get accept.
	 */
	public DefaultIOConfigResourceExporter(URL destinationContainerPath) throws Exception {
		_destinationMainContainerPath = destinationContainerPath;
	}

	@Override
	public void addResource(String destinationConfigFilesContainerPath, URL sourceLocationUrl) {
		Set<URL> resourcesInPath = _resourcesToExport.get(destinationConfigFilesContainerPath);
		if (resourcesInPath == null) {
			resourcesInPath = new HashSet<>();
			_resourcesToExport.put(destinationConfigFilesContainerPath, resourcesInPath);
		}
		resourcesInPath.add(sourceLocationUrl);
	}

	@Override
	public void export() throws Exception {
		
		Path destinationPath = Files.createDirectories(Paths.get(_destinationMainContainerPath.toURI()));
		for (String destinationConfigContainer : _resourcesToExport.keySet()) {
			Set<URL> resourcesInPath = _resourcesToExport.get(destinationConfigContainer);
			Path destinationDir = destinationPath.resolve(destinationConfigContainer);
			// Clearing before the copies removes files from an earlier export that are no longer
			// registered.
			deleteFiles(destinationDir);
			Files.createDirectories(destinationDir);
			
			for (URL resource : resourcesInPath) {
				Path source = Paths.get(resource.toURI());
				// Only the file name is kept, so two sources with the same name in one subfolder
				// end up as one file.
				Path destinationFile = destinationDir.resolve(source.getFileName());
				
				Files.copy(source, destinationFile, StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	/**
	 * Deletes the files of an earlier export from the container. Folders in it are left, as they
	 * hold the files of other containers.
	 */
	private static void deleteFiles(Path dir) throws IOException {
		if (!Files.isDirectory(dir)) {
			return;
		}
		try (Stream<Path> paths = Files.list(dir)) {
			// Iterating the stream as an Iterable lets Files.delete throw IOException out of the
			// loop.
			for (Path p : (Iterable<Path>) paths.filter(Files::isRegularFile)::iterator) {
				Files.delete(p);
			}
		}
	}
}
