package com.valtano.transform.runtime;

import com.valtano.base.BaseResourceListener;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.talend.transform.dependencies.DependenciesManager;

/* Keeps the dependencies up to date when resources change */
public class RuntimeResourceListener extends AbstractResourceListener implements BaseResourceListener {
  
  /**
   * Routes workspace changes on structures, maps and samples to the shared DependenciesManager.
   */
  private final DependenciesManager _depman = DependenciesManager.getInstance() ;
  
  @Override 
  public void   moved(IPath movedTo, IPath movedFrom) {
    /* Paths that are not managed by this plugin are not monitored */
    if (!isManaged(movedFrom)) {
      return ;
    }
    
    // A move is classed by its destination. Only when the source is of the same kind is it
    // reported as a move; otherwise the delete callback is called with the new path.
    if (isStruct(movedTo)) {
      if (isStruct(movedFrom)) {
        _depman.onStructMoved(movedTo, movedFrom) ;
      } else {
        _depman.onStructDeleted(movedTo) ;
      }
    } else if (isMap(movedTo)) {
      if (isMap(movedFrom)) {
        _depman.onMapMoved(movedTo, movedFrom) ;
      } else {
        _depman.onMapDeleted(movedTo) ;
      }
     } else if (isSample(movedTo)) {
      if (isSample(movedFrom)) {
        _depman.onSampleMoved(movedTo, movedFrom) ;
      } else {
        _depman.onSampleDeleted(movedTo) ;
      }
    }
  }
  
    
  @Override 
  public void   deleted(IPath deletedFrom) {
    /* Paths that are not managed by this plugin are not monitored */
    if (!isManaged(deletedFrom)) {
      return ;
    }
    
    if (isStruct(deletedFrom)) {
      _depman.onStructDeleted(deletedFrom) ;
    } else if (isMap(deletedFrom)) {
      _depman.onMapDeleted(deletedFrom) ;
    } else if (isSample(deletedFrom)) {
      _depman.onSampleDeleted(deletedFrom) ;
    }
  }
  
  
  @Override 
  public void   imported   (IProject importedTo, Set<IPath> importedSet) {
    // Every managed path is looked up in the importing project and has its dependencies rebuilt.
    importedSet.stream()
        .filter(this::isManaged)
        .map(p -> (IFile)importedTo.findMember(p))
        .forEach(_depman::buildDependencies) ;
  }
  
  
  @Override 
  public void modified(IPath path) {
    /* Paths that are not managed by this plugin are not monitored */
    if (!isManaged(path)) {
      return ;
    }
    
    // Only structure edits are reported; map and sample edits are not forwarded.
    if (isStruct(path)) {
      _depman.onStructModified(path) ;
    }
  }
  
  /**
   * Find the <b>maps</b> (as resources) referencing the given structure
   * or sample files.
   * @param files
   * @return the referencing map files
   */
  public Set<IFile>   findReferencingFiles(IFile[] files) {
    // Maps reached from several inputs appear once in the result.
    Set<IFile> res = new HashSet<> ();
    for (IFile file : files) {
      findReferencingFiles(res, file);
    }
    
    return res ;
  }
  
  private void findReferencingFiles(
    Set<IFile> referencingFiles,
    IFile file)
  {
    IPath path = file.getFullPath();
    if (isStruct(path)) {
      for (IPath mapPath : _depman.getMapsUsingStruct(path)) {
        // getFile only builds a handle; the map file need not exist.
        IFile mapFile = ResourcesPlugin.getWorkspace().getRoot().getFile(mapPath);
        referencingFiles.add(mapFile);
      }
    }
    else if (isSample(path)) {
      for (IPath mapPath : _depman.getMapsUsingSample(path)) {
        IFile mapFile = ResourcesPlugin.getWorkspace().getRoot().getFile(mapPath);
        referencingFiles.add(mapFile);
      }
    }
  }

}
