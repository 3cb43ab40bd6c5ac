package com.valtano.transform.ioconfig;

import com.valtano.transform.EditorApi;
import com.valtano.transform.map.MapNode;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.MapOrStructRuntimeInternal;
import com.valtano.transform.runtime.RuntimeEngineInternal;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.osgi.util.NLS;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.transform.io.config.Direction;
import org.talend.transform.io.config.IOConfig;
import org.talend.transform.io.config.NextMapConfig;
import org.talend.transform.io.config.XQueryRunConfig;
import org.talend.transform.io.utils.ConfigFileUtils;
import org.talend.transform.runtime.api.MapRuntime;

/**
 * Standard Map IO Configuration Exporter.
 *
 */
public class StandardMapConfigExporter extends IOConfigExporter {

	private static final String XQUERY_RUN_CONFIG = "xqueryrunconfig"; //$NON-NLS-1$
	private static final String XQUERY_EXTENSION = "xquery"; //$NON-NLS-1$
	
	private static final Logger LOG = LoggerFactory.getLogger(StandardMapConfigExporter.class);
	/**
	 * Used only by the path-based entry points and by exportMap. The MapNode overload starts from
	 * the node it is given.
	 */
	private MapNodeFinder _mapNodeFinder;

	/**
	 * Paths of maps whose related maps are currently being exported.
	 */
	private final Set<String> _mapsBeingExported = new HashSet<>();
	
	/**
	 * Creates new instance with default {@link MapNodeFinder}
	 * @param resourceExporter the exporter
	 */
	public StandardMapConfigExporter(IOConfigResourceExporter resourceExporter) {
		this(resourceExporter, new DefaultStandardMapFinder());
	}
	
	/**
	 * Creates new instance with custom {@link MapNodeFinder}
	 * @param resourceExporter the exporter
	 * @param mapNodeFinder concrete mapNodeFinder implementation
	 */
	public StandardMapConfigExporter(IOConfigResourceExporter resourceExporter, MapNodeFinder mapNodeFinder) {
		super(resourceExporter);
		this._mapNodeFinder = mapNodeFinder;
	}

	/**
	 * Checks if any map configuration files can be exported for a map with given path. It is exportable, if
	 * {@link StandardMapConfigProvider#canGenerateIOConfig} returns {@code true} for both the input and the output direction.
	 * 
	 * @param mapPath
	 *            path identifying the Transform map.
	 * @throws IOException
	 */
	public boolean canExportMapConfigurationFiles(String mapPath) throws IOException {

		// A path the finder cannot resolve yields false rather than an exception.
		MapNode mapNode = _mapNodeFinder.findMap(mapPath);
		if (mapNode != null) {
			return canExportInOutConfigs(mapNode);
		}
		return false;
	}

	/**
	 * Input is checked first. Output is only checked when input succeeds.
	 */
	public static boolean canExportInOutConfigs(MapNode mapNode) throws IOException {
		if (StandardMapConfigProvider.canGenerateIOConfig(mapNode, Direction.INPUT)
				&& StandardMapConfigProvider.canGenerateIOConfig(mapNode, Direction.OUTPUT)) {
			return true;
		}
		return false;
	}

	/**
	 * Export map configuration files for a map with given path and all related configuration files. Results are stored into a
	 * temporary folder and registered in the resource exporter.
	 * 
	 * @param mapPath
	 *            string, path to map definition
	 * @param projectName
	 *            String
	 * @param exportRelated
	 *            should generate io configuration for related maps
	 * @return the exported map paths, by project name
	 * @throws IOException
	 */
	public Map<String, Set<String>> exportMapConfigurationFiles(String mapPath, String projectName, boolean exportRelated) throws IOException {

		// An unresolved path registers nothing and returns an empty map.
		MapNode mapNode = _mapNodeFinder.findMap(mapPath);
		if (mapNode == null) {
			return new HashMap<String, Set<String>>(); // project name to list of resources
		}

		return exportMapConfigurationFiles(mapNode, projectName, exportRelated);
	}

	/**
	 * Export map configuration files for a map with given path and all related configuration files. Results are stored into a
	 * temporary folder and registered in the resource exporter.
	 * 
	 * @param mapNode
	 *            map node to be used for export
	 * @param projectName
	 *            String
	 * @param exportRelated
	 *            should generate io configuration for related maps
	 * @return the exported map paths, by project name
	 * @throws IOException
	 */
	public Map<String, Set<String>> exportMapConfigurationFiles(MapNode mapNode, String projectName, boolean exportRelated) throws IOException {

		Map<String, Set<String>> exportedProjectToMaps = new HashMap<>();
		if (mapNode == null) {
			return new HashMap<String, Set<String>>(); // project name to list of resources
		}
		String mapPath = mapNode.getFullIdentifyingPathSansExt();
		RuntimeEngineInternal runtime = EditorApi.getEditorApi().getRuntime();

		// Load all the necessary map artifacts from the map node
		MapRuntime mapRuntime = mapNode.getMapRuntime(runtime);
		// Validation, code generation and the run config below all read ec, so it must be bound to
		// this map's runtime first.
		MapExecutionContextInternal ec = (MapExecutionContextInternal)runtime.getMapExecutionContext();
		ec.setMapRuntime((MapOrStructRuntimeInternal)mapRuntime);

		// Database files go to the project's Databases folder, not to this map's config folder.
		exportDatabaseProperties(mapNode, projectName);
		mapRuntime.validate(ec);


		// Export InConfigs and OutConfigs
		// ----------------
		exportInOutConfigs(mapPath, mapNode, projectName);

		// Gather Xquery code
		// ---------------------------------------
		exportXQueryCode(mapPath, mapNode, projectName, mapRuntime, ec);
		
		// Records this map under the caller's projectName. Related maps are merged in under the
		// project they report.
		exportedProjectToMaps.put(projectName, new HashSet<String>() {{ add(mapPath); }});

		// Export Next Map's configurations
		// --------------------------------
		MapNode nextMap = mapNode.getNextMap();
		// The next-map pointer file is written whenever a next map exists, even when exportRelated
		// is false.
		if (nextMap != null) {
			exportNextMapConfigs(mapPath, nextMap, projectName);
			if (exportRelated) {
				boolean added = _mapsBeingExported.add(mapPath);
				try {
					exportMap(nextMap, exportedProjectToMaps);
				} finally {
					if (added) {
						_mapsBeingExported.remove(mapPath);
					}
				}
			}
		}

		// Set the value sets to run the map with
		// --------------------------------------
		exportXQueryRunConfig(mapPath, mapNode, projectName, ec);

		return exportedProjectToMaps; 
	}

	/**
	 * Skips a map already recorded for its own project or still being exported higher in the
	 * chain of related maps. Otherwise it exports the map with its
	 * related maps and merges the returned paths into exportedProjectToMaps.
	 */
	private void exportMap(MapNode mapNode, Map<String, Set<String>> exportedProjectToMaps) throws IOException {
		IProject projectNode = mapNode.getProjectNode();
		String projectName = projectNode.getName();
		String mapAbsolutePath = mapNode.getFullIdentifyingPathSansExt();

		Set<String> exportedProjectMaps = exportedProjectToMaps.get(projectName);
		if ((exportedProjectMaps != null && exportedProjectMaps.contains(mapAbsolutePath))
				|| _mapsBeingExported.contains(mapAbsolutePath)) {
			return;
		}
		
		// Goes back through _mapNodeFinder, so the full identifying path must be resolvable by the
		// finder.
		Map<String, Set<String>> exportedResources = exportMapConfigurationFiles(mapAbsolutePath, projectName, true);
		for (String exportedProject : exportedResources.keySet()) {
			Set<String> exportedMapResources = exportedResources.get(exportedProject);
			if (exportedProjectToMaps.get(exportedProject) != null) {
				Set<String> exportedMaps = exportedProjectToMaps.get(exportedProject);
				exportedMaps.addAll(exportedMapResources);
			} else {
				// Stores the returned set itself, not a copy, so later addAll calls on this
				// project change it.
				exportedProjectToMaps.put(exportedProject, exportedResources.get(exportedProject));
			}
		}
	}

	/**
	 * Export the NextMap Configurations.
	 *
	 * @param destinationPath
	 *            where the config files will be persisted
	 * @param nextMap
	 *            the next map node
	 * @param projectName
	 *            the map project name
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	protected void exportNextMapConfigs(String destinationPath, MapNode nextMap, String projectName) throws IOException {

		// The relative path is taken against projectName, which is the current map's project even
		// if the next map belongs to another one.
		String nextMapPath = nextMap.getFullIdentifyingPathSansExt();
		String relativeNextMapPath = getRelativePath(projectName, nextMapPath);

		NextMapConfig nextMapConfig = NextMapConfig.newBuilder().setProjectName(projectName).setRelativePath(relativeNextMapPath)
				.build();
		if (nextMapConfig != null) {
			// Written under destinationPath, the map path, and registered under that map's folder
			// in the Maps config area.
			URL jsonURL = ConfigFileUtils.createFile(destinationPath, nextMapConfig, "nextmapprops", //$NON-NLS-1$
					"json"); //$NON-NLS-1$
			addResource(getConfigFilesPath(projectName, destinationPath), jsonURL);
		}
	}

	/**
	 * Export the map InConfig and OutConfigs.
	 *
	 * @param destinationPath
	 *            where the config files will be persisted
	 * @param mapNode
	 *            the map node
	 * @param projectName
	 *            the map project name
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	protected void exportInOutConfigs(String destinationPath, MapNode mapNode, String projectName) throws IOException {

		// Get the Output configs
		StreamingConfig streamingConfig = new StreamingConfig();
		// Output is built before input with the same StreamingConfig instance, so the input call
		// receives it after the output call has used it.
		IOConfig outConfig = StandardMapConfigProvider.getIOConfig(mapNode, Direction.OUTPUT, streamingConfig);
		exportOutConfig(destinationPath, getConfigFilesPath(projectName, destinationPath), outConfig);

		// Get the In configs
		IOConfig inConfig = StandardMapConfigProvider.getIOConfig(mapNode, Direction.INPUT, streamingConfig);
		exportInConfig(destinationPath, getConfigFilesPath(projectName, destinationPath), inConfig);
	}

	/**
	 * Exports the xquery code.
	 *
	 * @param destinationPath
	 *            where the config files will be persisted
	 * @param mapNode
	 *            the map node
	 * @param projectName
	 *            the map project name
	 * @param mapRuntime
	 *            the map runtime
	 * @param ec
	 *            the map execution context
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	protected void exportXQueryCode(String destinationPath, MapNode mapNode, String projectName, MapRuntime mapRuntime,
			MapExecutionContextInternal ec) throws IOException {

		// Null code aborts the whole export with an IOException naming the map path. Otherwise it
		// is written as "transform" with the xquery extension.
		String content = getXQueryCode(mapNode, mapRuntime, ec);
		if (content != null) {
			URL schemaURL = ConfigFileUtils.createFile(destinationPath, content, "transform", XQUERY_EXTENSION); //$NON-NLS-1$
			addResource(getConfigFilesPath(projectName, destinationPath), schemaURL);
		} else {
			throw new IOException(NLS.bind(Messages.MapIOConfigExporter_xQueryGenerationFailed, destinationPath));
		}
	}

	/**
	 * Get the XQuery code.
	 *
	 * @param mapNode
	 *            the map node
	 * @param mapRuntime
	 *            the map runtime
	 * @param ec
	 *            the MapExecutionContext
	 * @return the xquery code
	 */
	protected String getXQueryCode(MapNode mapNode, MapRuntime mapRuntime, MapExecutionContextInternal ec) {

		String xQueryCode = mapRuntime.getRuntimeCodeString(ec, true);

		ExecutionStatusInternal executionStatus = ec.getExecutionStatusInternal();
		// Only severities above 1 are kept. A later map with problems replaces an earlier map's
		// status on this exporter.
		if (executionStatus.getOverallSeverity() > 1) {
			// if there were problems, keep them in the export status
			setExportStatus(executionStatus);
		}
		return xQueryCode;
	}

	/**
	 * Export the XQuery Run Configuration.
	 *
	 * @param destinationPath
	 *            where the config files will be persisted
	 * @param mapNode
	 *            the map node
	 * @param projectName
	 *            the map project name
	 * @param ec
	 *            the map execution context
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	protected void exportXQueryRunConfig(String destinationPath, MapNode mapNode, String projectName, MapExecutionContextInternal ec)
			throws IOException {

		// With no value sets, or an empty list of them, no run config file is written.
		if (ec.getValueSets() != null && ec.getValueSets().size() != 0) {
			List<List<String>> valueSets = new ArrayList<>();
			// Each entry is cast to a set of strings. A null entry becomes an empty list so the
			// positions of later sets are kept.
			for (Object o : ec.getValueSets()) {
				List<String> l = new ArrayList<>();
				if (o != null) {
					// Order within each list follows the set's iteration order.
					for (String v : (Set<String>) o) {
						l.add(v);
					}
				}
				valueSets.add(l);
			}
			XQueryRunConfig xQueryRunConfig = XQueryRunConfig.newBuilder().setValueSets(valueSets).build();
			
			URL jsonURL = ConfigFileUtils.createFile(destinationPath, xQueryRunConfig, XQUERY_RUN_CONFIG, "json"); //$NON-NLS-1$
			addResource(getConfigFilesPath(projectName, destinationPath), jsonURL);
		}
		
	}
	
	/**
	 * Resolves mapPath relative to projectName's Maps folder.
	 */
	private static String getRelativePath(String projectName, String mapPath) {
		return ConfigFileUtils.getRelativePath(projectName, "Maps", mapPath);
	}

	/**
	 * Gives the config folder for mapPath under projectName's Maps folder.
	 */
	private static String getConfigFilesPath(String projectName, String mapPath) {
		return ConfigFileUtils.getConfigFilesPath(projectName, "Maps", mapPath);
	}

	/**
	 * Interface, expected to deliver {@link MapNode} instance.
	 */
	public interface MapNodeFinder {
		/**
		 * @param mapPath String, identify the {@link MapNode} by its path
		 * @return MapNode, representing AST of map or null, if lookup was not successful.
		 */
		public MapNode findMap(String mapPath);
	}
}
