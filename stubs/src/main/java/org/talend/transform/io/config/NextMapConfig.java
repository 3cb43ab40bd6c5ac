// Stand-in for the maker's IO library (org.talend.transform.io.config), which can't be had; written from this project's callers.
package org.talend.transform.io.config;

/**
 * Points to the map that runs after a map: its project and its path relative to the project's
 * Maps folder. It is its own builder.
 */
public class NextMapConfig {

    private String _projectName;

    private String _relativePath;

    public static NextMapConfig newBuilder() {
        return new NextMapConfig();
    }

    public NextMapConfig setProjectName(String projectName) { _projectName = projectName; return this; }

    public NextMapConfig setRelativePath(String relativePath) { _relativePath = relativePath; return this; }

    public NextMapConfig build() {
        return this;
    }

    public String getProjectName() { return _projectName; }

    public String getRelativePath() { return _relativePath; }
}
