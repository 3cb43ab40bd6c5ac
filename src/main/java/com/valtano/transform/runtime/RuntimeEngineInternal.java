/*
 * Engine-side contract extending the public RuntimeEngine and AppRuntime: lookups of structures,
 * maps, functions, namespace containers and databases by name, either scoped to a project or not,
 * plus a general key/value cache, classpath settings and shutdown. Implementations hold the shared
 * state these calls read and change, including the cache and the dirty listener.
 */
package com.valtano.transform.runtime;

import com.valtano.base.AppRuntime;
import com.valtano.base.DirtyListener;
import com.valtano.transform.codegen.CodeGenFactory;
import com.valtano.transform.db.DatabaseNode;
import com.valtano.transform.func.FuncNode;
import com.valtano.transform.importing.ImporterTypeFactory;
import com.valtano.transform.map.MapNode;
import com.valtano.transform.namespacecontainer.NamespaceContainerNode;
import com.valtano.transform.rep.db.DatabaseMainRuntimeContext;
import com.valtano.transform.struct.RepTypeNode;
import com.valtano.transform.struct.StructNode;

import java.net.URL;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.talend.transform.runtime.api.ExecutionStatus;
import org.talend.transform.runtime.api.MapExecutionContext;
import org.talend.transform.runtime.api.MapOrStructRuntime;
import org.talend.transform.runtime.api.MapRuntime;
import org.talend.transform.runtime.api.RuntimeEngine;

//--------------------------------------------------------------------------
public interface RuntimeEngineInternal extends RuntimeEngine, AppRuntime {
  /**
   * Key name as a constant string; only its text is defined here.
   */
  String OSDT_IGNORE_TEST_LICENSE_EXEMPTION = "com.valtano.transform.ignoreTestLicenseExemption";

  /**
   * Fixed names used as labels, grouped with STATUS and REPORT_MAP.
   */
  String EXECUTABLE_STRUCTURES = "Executable Structures";
  String STATUS = "Status";

  String REPORT_MAP = "Report Map";
  
  Dom4jHelper getDom4jHelper();

  ExecutionStatus validateStruct(String file);

  /**
   * The adaptor is passed through to the map runtime built for the named file.
   */
  MapRuntime getMapRuntime(String fileName, RuntimeAdaptor customMapRuntime);
  
  IFolder findDir(IProject project, String name);

  StructNode findStruct(IProject project, String name);

  StructNode findStruct(String name);

  StructNode findStructFullPath(String name);

  MapNode findMap(IProject project, String name);

  MapNode findMap(String name);

  MapNode findMapFullPath(String name);

  /**
   * Counterpart to findMap for a name the engine should no longer keep.
   */
  void forgetMap(String name);

  FuncNode findFunc(String name);

  FuncNode findFuncUser(IProject project, String name);

  FuncNode findFuncRelative(String name);

  FuncNode findFuncUserRelative(IProject project, String name);

  NamespaceContainerNode findNamespaceContainer(IProject project, String name);

  NamespaceContainerNode findNamespaceContainer(String name);

  DatabaseNode findDatabase(IProject project, String name);

  DatabaseNode findDatabase(String name);
  
  CodeGenFactory getCodeGenFactory();
  
  /**
   * Run in non-eclipse environment
   */
  void runSansEditor(Runnable runner, MapExecutionContext mec);

  URL getReposOpen();

  ImporterTypeFactory getImporterTypeFactory();

  void setDirtyListener(DirtyListener dirtyListener);

  MapRuntime getExecutionStatusMapRuntime();
  
  boolean checkingAndUnlocked();
  
  void setClasspathList(List<String> classpathList);
  List<String> getClasspathList();
  
  // For general caching use
  Object getCachedItem(Object key);
  
  /**
   * Pairs with getCachedItem; getCache exposes the same store as a raw Map.
   */
  void addCachedItem(Object key, Object value);
  Map getCache();
  
  /**
   * The interval is in milliseconds.
   */
  void setCacheFlushInterval(long timeMs);
  
  String getPrefixedName(String prefixed, String name);
  
  /**
   * Switch for sharing a single runtime.
   */
  void setSingleSharedRuntime(boolean singleRuntime);
  
  /**
   * Ends the engine.
   */
  void close();
  
  RepTypeNode getRepTypeNode(String name);
  
  Map<DatabaseNode, DatabaseMainRuntimeContext> getDatabaseMainContextMap(MapOrStructRuntime tdm);
  
  /**
   * Casts whatever getCounters returns, so an implementation returning another counter type fails
   * here with a ClassCastException.
   */
  default TransformCounters getTransformCounters() {
    return (TransformCounters) getCounters();
  }
}
