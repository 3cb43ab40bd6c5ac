/*
 * Writes a map's input or output IO configuration to a JSON file, and its database connection
 * properties to .properties files, then hands each created file's URL to an injected resource
 * exporter. exportInConfig and exportOutConfig share one private method and differ only in the
 * direction, which picks the file name. Database export also writes a listing file naming every
 * properties file this instance has recorded, because the set of names persists across calls. A
 * status object can be stored through a protected setter and read back through a public getter.
 */
package com.valtano.transform.ioconfig;

import com.valtano.transform.map.MapNode;
import com.valtano.transform.runtime.ExecutionStatusInternal;

import java.io.IOException;
import java.io.StringWriter;
import java.net.URL;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.talend.transform.io.config.Direction;
import org.talend.transform.io.config.IOConfig;
import org.talend.transform.io.utils.ConfigFileUtils;

/**
 * This class can export IO configurations for input and output urls.
 */
public class IOConfigExporter {

    public static final String      SEPARATOR = "/"; //$NON-NLS-1$
    /**
     * Names such as "orders.properties" recorded by exportDatabaseProperties. The set is created
     * lazily and never cleared, so it accumulates across calls on the same instance and feeds the
     * listing file.
     */
    private Set<String> _databasePropertiesFiles;
    protected IOConfigResourceExporter _resourceExporter;
    
    private ExecutionStatusInternal _exportStatus;

    /**
     * A null resourceExporter is accepted here; every later addResource call then fails with an
     * IOException.
     */
    public IOConfigExporter(IOConfigResourceExporter resourceExporter) {
    	this._resourceExporter = resourceExporter;
    }

    /**
     * Adds the resource through the resource exporter.
     *
     * @param destinationConfigFilesPath represents the path to the folder where the config
     * files must be added
     * @param sourceLocationUrl represents the resource file URL
     * @throws IOException if there is no resource exporter
     */
    protected void addResource(String destinationConfigFilesPath, URL sourceLocationUrl) throws IOException {
    	// The constructor accepts null, so the check happens per call before delegating.
    	if (_resourceExporter == null) {
    		throw new IOException(Messages.IOConfigExporter_addConfig_err);
    	}
    	_resourceExporter.addResource(destinationConfigFilesPath, sourceLocationUrl);
    }

    /**
     * Passes null as the third argument of ConfigFileUtils.getConfigFilesPath;
     * exportDatabaseProperties calls it with the folder type "Databases".
     */
    public static String getConfigFolderPath(String projectName, String folderType) {
        return ConfigFileUtils.getConfigFilesPath(projectName, folderType, null);
    }

    public void exportOutConfig(String path, String configFilesPath, IOConfig config) 
    		throws IOException {
        exportIOConfig(path, configFilesPath, config, Direction.OUTPUT);
    }

    public void exportInConfig(String path, String configFilesPath, IOConfig config) 
    		throws IOException {
        exportIOConfig(path, configFilesPath, config, Direction.INPUT);
    }

    private void exportIOConfig(String path,  String configFilesPath, IOConfig config, Direction dir)
            throws IOException {
        // A null config creates no file and adds no resource, and it throws nothing.
        if (config == null) {
            // There is nothing to export.
            return;
        }
        // Picks the file base name, so an INPUT config is written as inprops.json under path and
        // then added under configFilesPath.
        String name =  dir == Direction.INPUT ? "inprops"
                : "outprops"; //$NON-NLS-1$ //$NON-NLS-2$
        URL jsonURL = ConfigFileUtils.createFile(path, config, name, "json"); //$NON-NLS-1$
        addResource(configFilesPath, jsonURL);
    }

    public void exportDatabaseProperties(MapNode mapNode, String projectName) throws IOException {
        // Each key serves as a file base name and maps to that database's properties.
        Map<String, Properties> props = MapDatabasePropertiesProvider.getDatabaseProperties(mapNode);
        // With no properties, no folder path is computed and no listing file is written.
        if (props.isEmpty()) {
            return;
        }
        String sbConfigFolderPath = getConfigFolderPath(projectName,
                "Databases"); //$NON-NLS-1$
        if (_databasePropertiesFiles == null) {
           _databasePropertiesFiles = new HashSet<>();
        }
        for (Map.Entry<String, Properties> kv : props.entrySet()) {
            StringWriter sw = new StringWriter();
            // Properties.store writes escaped key=value lines; a null comment only omits the
            // comment line, and store still writes its timestamp line.
            kv.getValue().store(sw, null);
            URL propsURL = ConfigFileUtils.createFile(sbConfigFolderPath, sw.toString(), kv.getKey(), "properties"); //$NON-NLS-1$
            addResource(sbConfigFolderPath, propsURL);
            // Records the written file's name, for example key "orders" gives "orders.properties";
            // duplicate names collapse in the set.
            _databasePropertiesFiles.add(new StringBuilder().append(kv.getKey()).append(".").append("properties").toString()); //$NON-NLS-1$ //$NON-NLS-2$
        }
        StringBuilder sb = new StringBuilder();
        // HashSet iteration order is unspecified, so the order of lines in the listing is not
        // fixed; each name ends with a newline.
        _databasePropertiesFiles.forEach(s -> {
            sb.append(s);
            sb.append("\n");  //$NON-NLS-1$
        });
        // Empty base name with extension "content"; the file lists names from this call and from
        // every earlier call on this instance.
        URL contentURL = ConfigFileUtils.createFile(sbConfigFolderPath, sb.toString(), "", "content"); //$NON-NLS-1$ //$NON-NLS-2$
        addResource(sbConfigFolderPath, contentURL);
    }

	protected void setExportStatus(ExecutionStatusInternal exportStatus) {
		this._exportStatus = exportStatus;
	}

	public ExecutionStatusInternal getExportStatus() {
		return _exportStatus;
	}
    
}
