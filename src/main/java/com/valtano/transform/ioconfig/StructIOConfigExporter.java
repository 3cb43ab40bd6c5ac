/*
 * Writes a struct node's input and output I/O configuration files for one pair of representation
 * names under a project's Structures config folder. canExportInOutConfigs checks that the provider
 * supports both names; exportStructConfigurationFiles derives the target folder and calls
 * exportInOutConfigs, which builds and writes the output config before the input config through
 * the inherited export methods.
 */
package com.valtano.transform.ioconfig;

import com.valtano.transform.struct.StructNode;

import java.io.IOException;

import org.talend.transform.io.config.Direction;
import org.talend.transform.io.config.IOConfig;
import org.talend.transform.io.utils.ConfigFileUtils;
import org.talend.transform.runtime.common.StructConverter;

public class StructIOConfigExporter extends IOConfigExporter {

	/**
	 * Folder category handed to ConfigFileUtils when building the target path.
	 */
	public static final String STRUCTURES = "Structures";

	public StructIOConfigExporter(IOConfigResourceExporter  resourceExporter)
	{
		super(resourceExporter);
	}

	public boolean canExportInOutConfigs(StructNode structNode,
			String inRepName, String outRepName) throws IOException {
		if (structNode == null) {
			return false;
		}

		// Both names must pass; if either cannot produce a config, the result is false.
		if (StructIOConfigProvider.canGenerateIOConfig(structNode, inRepName) 
				&& StructIOConfigProvider.canGenerateIOConfig(structNode, outRepName)) {
			return true;
		}

		return false;
	}

	public void exportStructConfigurationFiles(StructNode structNode,
			String structPath, String inRepName, String outRepName, String projectName)
			throws IOException {
		// A null node writes nothing and returns without error.
		if (structNode == null) {
			return;
		}

		structNode.getName();
		// Struct path and both representation names together pick the subfolder, so each
		// input/output pair gets its own config location.
		String repToRepStructPath = StructConverter.getRepToRepStructPath(
				structPath, inRepName, outRepName);
		String configFilesPath = ConfigFileUtils.getConfigFilesPath(projectName, STRUCTURES,
				repToRepStructPath);
		exportInOutConfigs(structPath, configFilesPath, structNode, inRepName,
				outRepName, projectName);
	}

	protected void exportInOutConfigs(String structPath, String configFilesPath,
				StructNode structNode, String inRepName,
			String outRepName, String projectName) throws IOException {

		IOConfig outConfig = StructIOConfigProvider.getIOConfig(structNode,
				outRepName, Direction.OUTPUT);
		exportOutConfig(structPath, configFilesPath, outConfig);

		IOConfig inConfig = StructIOConfigProvider.getIOConfig(structNode,
				inRepName, Direction.INPUT);
		exportInConfig(structPath, configFilesPath, inConfig);
	}
}
