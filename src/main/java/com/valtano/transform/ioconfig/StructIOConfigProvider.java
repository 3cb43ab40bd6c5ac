package com.valtano.transform.ioconfig;

import com.valtano.transform.EditorApi;
import com.valtano.transform.rep.config.RepConfigExtensionManager;
import com.valtano.transform.rep.config.UnsupportedRepException;
import com.valtano.transform.runtime.rep.RepRuntime;
import com.valtano.transform.runtime.rep.RepRuntimeFactory;
import com.valtano.transform.struct.RepNode;
import com.valtano.transform.struct.StructNode;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.talend.transform.io.config.Direction;
import org.talend.transform.io.config.ElementIOConfig;
import org.talend.transform.io.config.IOConfig;

/**
 * This class contains static methods to generate IOConfig objects for the
 * root element of a StructNode
 */
public class StructIOConfigProvider extends IOConfigProviderBase {

  /**
   * This method checks to see whether an IOConfig can be generated for the
   * given rep of the given StructNode
   * 
   * @param structNode
   * @param repName
   * @return true if an IOConfig can be generated for the given rep of the
   *         given StructNode, false otherwise
   * @exception IOException
   */
  public static boolean canGenerateIOConfig(StructNode structNode, String repName)
    throws IOException {

    // An unsupported rep is reported as false rather than thrown.
    try {
      return RepConfigExtensionManager.getInstance().hasRepConfig(getRepRuntime(structNode, repName));
    }
    catch (UnsupportedRepException ure) {
      return false;      
    }
  }

  /**
   * A rep with this name on the struct is preferred. Otherwise a new runtime is created from the
   * rep name using the editor's internal runtime, so a name the struct lacks can still be checked.
   */
  private static RepRuntime getRepRuntime(StructNode structNode, String repName) {
    EditorApi api = EditorApi.getEditorApi();
    RepNode rep = structNode.getRepByName(repName);

    RepRuntime repRuntime = (rep == null) 
                          ? RepRuntimeFactory.createRepRuntime(repName, api.getRuntimeInternal()) 
                          : rep.getRepRuntime();

    return repRuntime;
  }
  
  /**
   * This method generates an IOConfig object corresponding to the 
   * given rep of the given StructNode
   * 
   * @param structNode
   * @param repName
   * @param direction
   * @exception IOException
   */
  public static IOConfig getIOConfig(StructNode structNode, String repName, Direction direction)
    throws IOException {
    
    // An unsupported rep yields null instead of an IOConfig. Unlike the map provider, no iso-map
    // flag is ever set.
    try {
      Map<String, ElementIOConfig> elementIOConfigs = getElementIOConfigs(structNode, repName, direction);
      return IOConfig
          .newBuilder()
          .setDirection(direction)
          .setElementIOConfigs(elementIOConfigs)
          .build();
    }
    catch (UnsupportedRepException ure) {
      return null;
    }
  }

  private static Map<String, ElementIOConfig> getElementIOConfigs(StructNode structNode, String repName, Direction direction)
    throws IOException, UnsupportedRepException {

    // Holds at most one entry, for the root element. Any direction other than INPUT or OUTPUT
    // leaves it empty.
    Map<String, ElementIOConfig> elementIOConfigs = new LinkedHashMap<>();
    
    switch (direction) {
      case INPUT:
        populateInputElementIOConfigs(structNode, repName, elementIOConfigs);
        break;
      
      case OUTPUT:
        populateOutputElementIOConfigs(structNode, repName, elementIOConfigs);
        break;
        
      default:
        break;
    }
    
    return elementIOConfigs;
  }
  
  private static void populateInputElementIOConfigs(StructNode structNode, String inRepName, Map<String, ElementIOConfig> elementIOConfigs)
    throws IOException, UnsupportedRepException {

    // Only the root element gets a config: there is no traversal, so no URL or nested child
    // configs.
    RepRuntime inputRepRuntime = getRepRuntime(structNode, inRepName);
    
    // Create the root IOConfig for the given input rep
    ElementIOConfig rootElementIOConfig =
        createElementIOConfig(structNode.getRootElem(),
                              inputRepRuntime,
                              Direction.INPUT,
                              null,
                              false);

    // Store the root ElementIOConfig object keyed on the absolute path of the root element
    elementIOConfigs.put(getKey(structNode.getRootElem().getPathToRoot(), Direction.INPUT), rootElementIOConfig);
  }
  
  private static void populateOutputElementIOConfigs(StructNode structNode, String outRepName, Map<String, ElementIOConfig> elementIOConfigs)
    throws IOException, UnsupportedRepException {

    // Same as input apart from the direction, which picks reader or writer handling in
    // createElementIOConfig and the direction part of the key.
    RepRuntime outputRepRuntime = getRepRuntime(structNode, outRepName);
    
    // Create the root IOConfig for the given output rep
    ElementIOConfig rootElementIOConfig =
        createElementIOConfig(structNode.getRootElem(),
                              outputRepRuntime,
                              Direction.OUTPUT,
                              null,
                              false);

    // Store the root ElementIOConfig object keyed on the absolute path of the root element
    elementIOConfigs.put(getKey(structNode.getRootElem().getPathToRoot(), Direction.OUTPUT), rootElementIOConfig);
  }
}
