package com.valtano.transform.ioconfig;

import com.valtano.transform.EditorApi;
import com.valtano.transform.map.MapNode;
import com.valtano.transform.runtime.RuntimeEngineInternal;

/**
 * Default {@link com.valtano.transform.ioconfig.StandardMapConfigExporter.MapNodeFinder} implementation that delegates search
 * to the EditorApi runtime. Paths starting with "/" are looked up as full paths.
 *
 */
public class DefaultStandardMapFinder implements StandardMapConfigExporter.MapNodeFinder {

	/**
	 * A null mapPath fails at startsWith. A path without a leading "/" is resolved by findMap.
	 */
	@Override
	public MapNode findMap(String mapPath) {
		// The runtime is fetched from EditorApi on every lookup rather than kept.
		EditorApi editorApi = EditorApi.getEditorApi();
		RuntimeEngineInternal runtime = editorApi.getRuntime();

		if (mapPath.startsWith("/")) {
			return runtime.findMapFullPath(mapPath);
		}
		
		return runtime.findMap(mapPath);
	}

}
