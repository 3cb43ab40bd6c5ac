// Stand-in for the maker's IO library (org.talend.transform.io.utils), which can't be had; written from this project's callers.
package org.talend.transform.io.utils;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.talend.transform.io.config.IOConfigUtils;

/**
 * Files of the exported IO configurations. They are first written to a temporary folder (one
 * subfolder per map or structure path), then copied by the resource exporter into the container
 * named by {@link #getConfigFilesPath}: {@code <project>/<folder type>/<path in that folder>}.
 */
public final class ConfigFileUtils {

    private static Path _tempRoot;

    private ConfigFileUtils() {
    }

    /**
     * The config folder of a path of a project's folder (Maps, Structures, Databases); the folder
     * itself when path is null.
     */
    public static String getConfigFilesPath(String projectName, String folderType, String path) {
        String relative = getRelativePath(projectName, folderType, path);
        return projectName + "/" + folderType + (relative.isEmpty() ? "" : "/" + relative);
    }

    /**
     * The path within the project's folder: a full path "/project/folderType/a/b" gives "a/b", a
     * path already relative is kept; null gives "".
     */
    public static String getRelativePath(String projectName, String folderType, String path) {
        String relative = path == null ? "" : path.replaceFirst("^/+", "");
        for (String prefix : new String[] { projectName + "/", folderType + "/" }) {
            if (relative.startsWith(prefix)) {
                relative = relative.substring(prefix.length());
            }
        }
        return relative;
    }

    /** Writes the content to the file name.extension of the path's temporary folder. */
    public static URL createFile(String path, String content, String name, String extension) throws IOException {
        Path dir = getTempRoot().resolve(path.replaceFirst("^/+", "").replace(':', '_'));
        Files.createDirectories(dir);
        Path file = dir.resolve(name + "." + extension);
        Files.writeString(file, content, StandardCharsets.UTF_8);
        file.toFile().deleteOnExit();
        return file.toUri().toURL();
    }

    /** Writes a configuration as JSON (see {@link IOConfigUtils#toJson}). */
    public static URL createFile(String path, Object config, String name, String extension) throws IOException {
        return createFile(path, IOConfigUtils.toJson(config), name, extension);
    }

    private static synchronized Path getTempRoot() throws IOException {
        if (_tempRoot == null) {
            _tempRoot = Files.createTempDirectory("ioconfig");
            _tempRoot.toFile().deleteOnExit();
        }
        return _tempRoot;
    }
}
