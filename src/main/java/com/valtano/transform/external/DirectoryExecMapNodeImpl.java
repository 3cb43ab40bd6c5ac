/*
 * Holds the configuration of a map that runs another map once per input file: the map to execute,
 * a thread limit, and the output, success, error and results directories. The node itself runs
 * nothing; getMapRuntime hands it to a new DirectoryExecMapRuntimeImpl. Export writes these six
 * properties under the MAP_DIREXEC version tag and then calls the superclass, which adds the input
 * directory and polling interval. Import reads them back in the same order. Because createDpStruct
 * is overridden as empty, the superclass initNodeState adds no builtin struct here.
 */
package com.valtano.transform.external;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.ImportExportContext;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.map.MapNode;
import com.valtano.transform.runtime.RuntimeEngineInternal;

import java.io.IOException;

import org.talend.transform.runtime.api.MapRuntime;

public class DirectoryExecMapNodeImpl extends DirectoryPollingMapNodeImpl
        implements DirectoryExecMapNode
{
  
  protected MapNode _executeMap;

  protected String _outputDir;
  
  protected String _successMovedInputDir;

  protected String _errorMovedInputDir;
  
  protected String _resultsDir;
  
  protected int _threadLimit;

  // Version of the format for this node type
  private static final int CURRENT_VERSION = 1;

  /**
   * Set only by doImportProperties, from the version stored in the imported data.
   */
  private int _version;

  public DirectoryExecMapNodeImpl(BaseTypeNode type)
  {
    super(type);
  }
  
  /**
   * Called from the superclass initNodeState. Leaving it empty keeps the polling struct from being
   * added.
   */
  protected void createDpStruct()
  {
    // No builtin struct for this map
  }
  
  public MapNode getExecuteMap()
  {
    return _executeMap;
  }

  public void setExecuteMap(MapNode map)
  {
    _executeMap = map;
  }

  public String getOutputDir()
  {
    return _outputDir;
  }

  public void setOutputDir(String outputDir)
  {
    _outputDir = outputDir;
  }

  public String getSuccessMovedInputDir()
  {
    return _successMovedInputDir;
  }

  public void setSuccessMovedInputDir(String successMovedInputDir)
  {
    _successMovedInputDir = successMovedInputDir;
  }

  public String getErrorMovedInputDir()
  {
    return _errorMovedInputDir;
  }

  public void setErrorMovedInputDir(String errorMovedInputDir)
  {
    _errorMovedInputDir = errorMovedInputDir;
  }

  public String getResultsDir()
  {
    return _resultsDir;
  }

  public void setResultsDir(String resultsDir)
  {
    _resultsDir = resultsDir;
  }


  public int getThreadLimit()
  {
    return _threadLimit;
  }

  public void setThreadLimit(int limit)
  {
    _threadLimit = limit;
  }

  /**
   * Both struct hooks return false, so this node declares no input or output structs, matching the
   * empty createDpStruct.
   */
  @Override
  public boolean isAllowsInputStruct()
  {
    return false;
  }

  @Override
  public boolean isAllowsOutputStruct()
  {
    return false;
  }

  /**
   * Each call builds a new runtime bound to the given engine and to this node.
   */
  public MapRuntime getMapRuntime(RuntimeEngineInternal runtime)
  {
    return new DirectoryExecMapRuntimeImpl(runtime, this);
  }

  @Override public void doExport(ImportExportContext context)
          throws IOException
  {
    context.exportVersion(NodeTypeNumbers.MAP_DIREXEC, CURRENT_VERSION);
    // The local version is fixed at CURRENT_VERSION, so the version-1 block below always runs on
    // export.
    int version = CURRENT_VERSION;

    if (version >= 1) {
      // The execute map is written as a reference rather than inline; import resolves it back with
      // the MAP node type.
      context.exportPropByRef(_executeMap, EXECUTEMAP);
      context.exportPropInt(_threadLimit, THREADLIMIT);
      context.exportPropString(_outputDir, OUTPUTDIR);
      context.exportPropString(_successMovedInputDir, SUCCESSMOVEDINPUTDIR);
      context.exportPropString(_errorMovedInputDir, ERRORMOVEDINPUTDIR);
      context.exportPropString(_resultsDir, RESULTSDIR);
    }
    
    // The superclass export runs after these properties, so inputDir and pollingInterval follow
    // them.
    super.doExport(context);
  }

  @Override public void doImportProperties(ImportExportContext context)
          throws IOException
  {
    _version = context.importVersion(NodeTypeNumbers.MAP_DIREXEC,
                                     CURRENT_VERSION);

    // If the stored version were below 1, all six fields would keep their current values.
    if (_version >= 1) {
      _executeMap = (MapNode) context.importPropByRef(EXECUTEMAP,
                                                      NodeTypeNumbers.MAP);
      _threadLimit = context.importPropInt(THREADLIMIT);
      _outputDir = context.importPropString(OUTPUTDIR);
      _successMovedInputDir = context.importPropString(SUCCESSMOVEDINPUTDIR);
      _errorMovedInputDir = context.importPropString(ERRORMOVEDINPUTDIR);
      _resultsDir = context.importPropString(RESULTSDIR);
    }
    // The superclass import runs last, in the same order as doExport.
    super.doImportProperties(context);
  }
}
