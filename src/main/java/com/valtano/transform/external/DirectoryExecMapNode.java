package com.valtano.transform.external;

import com.valtano.transform.map.MapNode;

public interface DirectoryExecMapNode extends DirectoryPollingMapNode
{
  // Property Keys
  public static final String THREADLIMIT = "threadLimit";
  /**
   * These strings name the properties in exported data. The node implementation uses them both to
   * export and to import, so renaming one stops earlier exports from matching.
   */
  public static final String EXECUTEMAP = "executeMap";
  public static final String OUTPUTDIR = "outputDir";
  public static final String SUCCESSMOVEDINPUTDIR = "successMovedInputDir";
  public static final String ERRORMOVEDINPUTDIR = "errorMovedInputDir";
  public static final String RESULTSDIR = "resultsDir";

  /**
   * The map that is executed for each input file; it may not be this map
   */
  public MapNode getExecuteMap();
  /**
   * Validation reports an error if the runtime found for this map belongs to this same node.
   */
  public void setExecuteMap(MapNode map);

  /**
   * Limit on the number of threads that can be created
   */
  public int getThreadLimit();
  public void setThreadLimit(int threadLimit);

  /**
   * Output created for each input, named with the same name
   * Must be configured, error at start of execution of map
   */
  public String getOutputDir();
  /**
   * Only null is rejected at validation. Existence is not checked, and each output file takes the
   * input file's name.
   */
  public void setOutputDir(String outputDir);

  /**
   * Input file is moved here if Map executed successfully
   * Must exist *if configured* error at start of execution of map
   */
  public String getSuccessMovedInputDir();
  public void setSuccessMovedInputDir(String successMovedInputDir);
  
  /**
   * Input file is moved here if Map execution is unsuccessful
   * Must exist *if configured* error at start of execution of map
   */
  public String getErrorMovedInputDir();
  public void setErrorMovedInputDir(String errorMovedInputDir);

  /**
   * If the map does not execute successfully, the execution status is written
   * to a file here.
   * Must exist *if configured* error at start of execution of map
   */
  public String getResultsDir();
  public void setResultsDir(String resultsDir);
  
}
