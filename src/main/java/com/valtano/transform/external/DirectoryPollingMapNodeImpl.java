/*
 * Stores the polled input directory and polling interval for a map, and builds a
 * DirectoryPollingMapRuntimeImpl from them at run time. initNodeState adds the builtin polling
 * struct through the overridable createDpStruct. Export writes both properties under the
 * MAP_DIRPOLL version tag before the MapNodeImpl export, and import reads them back in the same
 * order. Subclasses call these export and import methods after handling their own properties.
 */
package com.valtano.transform.external;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.IBaseTree;
import com.valtano.base.ImportExportContext;
import com.valtano.base.PropertyResultListener;
import com.valtano.base.TreeActionComposite;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.map.MapNodeImpl;
import com.valtano.transform.runtime.RuntimeEngineInternal;

import java.io.IOException;

import org.eclipse.osgi.util.NLS;
import org.talend.transform.runtime.api.MapRuntime;

public class DirectoryPollingMapNodeImpl extends MapNodeImpl implements
        DirectoryPollingMapNode
{
  String _inputDir;
  
  /**
   * Starting at 1100 gives a node that was never configured a value above the 100 minimum.
   */
  int _pollingInterval = DEFAULT_POLLING_INTERVAL;
  

  // Version of the format for this node type
  private static final int CURRENT_VERSION = 1;

  public DirectoryPollingMapNodeImpl(BaseTypeNode type)
  {
    super(type);
  }

  /**
   * The builtin struct goes in once the map's state is set up, when the map is made or imported.
   * createDpStruct is overridable.
   */
  public void initNodeState()
  {
    // The superclass state is set up first, so the struct is added to an initialised map.
    super.initNodeState();
    createDpStruct();
  }
  
  protected void createDpStruct()
  {
    addBuiltinStruct(DirectoryPollingStructs.FDIRECTORY_POLLING, false);
  }

  public boolean isOpenShowsProperties()
  {
    return true;
  }

  public String getInputDir()
  {
    return _inputDir;
  }
  
  public void setInputDir(String dirName) {
    _inputDir = dirName;
  }
  
  public int getPollingInterval()
  {
    return _pollingInterval;
  }
  
  public void setPollingInterval(int pollingInterval)
  {
    // For example, 99 throws and 100 is accepted; this check applies only to this setter.
    if (pollingInterval < MIN_POLLING_INTERVAL)
      throw new IllegalArgumentException(NLS.bind(Messages.DirectoryPollingMapNodeImpl_PollingIntervalMayNotBeLess,
                                                                        MIN_POLLING_INTERVAL));
    
    _pollingInterval = pollingInterval;
  }
  
  public MapRuntime getMapRuntime(RuntimeEngineInternal runtime)
  {
    return new DirectoryPollingMapRuntimeImpl(runtime, this);
  }

  public void doProperties(IBaseTree tree, PropertyResultListener prl, TreeActionComposite cAction)
  {
    super.doProperties(tree, prl, cAction);
    // Saves the node after the superclass has handled the property changes.
    doSave(0);
  }

  public void doExport(ImportExportContext context) throws IOException {
    context.exportVersion(NodeTypeNumbers.MAP_DIRPOLL, CURRENT_VERSION);

    int version = CURRENT_VERSION;

    // The version is always CURRENT_VERSION here, so both properties are always written.
    if (version >= 1) {
      context.exportPropString(_inputDir, INPUTDIR);
      context.exportPropInt(_pollingInterval, POLLINGINTERVAL);
    }
    
    super.doExport(context);
  }

  public void doImportProperties(ImportExportContext context) throws IOException {

    int version = context.importVersion(NodeTypeNumbers.MAP_DIRPOLL, 
                                        CURRENT_VERSION);

    if (version >= 1) {
      _inputDir = context.importPropString(INPUTDIR);
      // Assigning the field directly skips setPollingInterval, so an imported value is not checked
      // against MIN_POLLING_INTERVAL.
      _pollingInterval = context.importPropInt(POLLINGINTERVAL);
    }
    
    // MapNodeImpl reads its properties after these, in the same order that doExport writes them.
    super.doImportProperties(context);
  }
}
