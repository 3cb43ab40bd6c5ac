/*
 * Configuration contract for directory-polling maps: property keys used on import and export, the
 * polled input directory, and a polling interval with a default of 1100 and a floor of 100.
 */
package com.valtano.transform.external;

import com.valtano.transform.map.MapNode;

public interface DirectoryPollingMapNode extends MapNode
{
  // Property Keys
  public final static String INPUTDIR = "inputDir";
  public final static String POLLINGINTERVAL = "pollingInterval";
  
  public final static int DEFAULT_POLLING_INTERVAL = 1100;
  
  public final static int MIN_POLLING_INTERVAL = 100;
  
  /**
   * The directory that is polled for input files.
   */
  public String getInputDir();
  public void setInputDir(String dirName);
  
  public int getPollingInterval();
  public void setPollingInterval(int interval);
}
