/*
 * Implements an Eclipse project nature that, when configured, stamps the project with the current
 * properties-file version and, if the ODT_ROOT_FOLDER system property is set, a root folder name.
 * It then creates one top-level folder for each object type in ObjectTypes.ALL whose capability is
 * enabled. Each folder gets an order property equal to that type's index. prependRoot places these
 * folders under the project's root path, creating the root first when needed. Properties are set
 * without saving and written once at the end of configure. setProject must be called before
 * configure or prependRoot, because both use _project.
 */
package com.valtano.transform.project;

import com.valtano.base.BaseResourceProperties;
import com.valtano.base.ProjectProperties;
import com.valtano.base.ResourceHelper;
import com.valtano.transform.TransformCapSet;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.talend.transform.runtime.api.ObjectTypes;

public class ProjectNature implements IProjectNature
{
  public static final String ID = "com.valtano.transform.runtime.nature";

  // Constant for the nature in Talend
  public static final String TALEND_NATURE_ID = "org.talend.core.talendnature";

  protected static final String POM_FILE = "pom.xml";
  protected static final String POM_TEMPLATE_FILE = "newProject_pom.xml";

  protected IProject _project;

  // System property naming the project root folder
  public static final String ODT_ROOT_FOLDER = "ODT_ROOT_FOLDER";

  /**
   * Taken from the shared singleton. Every use is guarded by a null check; when it is null, no
   * properties are recorded and folders go directly under the project.
   */
  protected ProjectProperties _projectProperties = ProjectProperties.getInstance();

  /**
   * Returns baseName unchanged when there are no properties or the root path has zero segments.
   * Otherwise it creates the root folder if it is not accessible and returns the joined path; for
   * example, root "odt" and "Maps" give "odt/Maps".
   */
  protected String prependRoot(String baseName) throws CoreException
  {
    if (_projectProperties != null) {
      // Create the root
      IPath rootPath = ResourceHelper.getProjectRootPath(_project, _projectProperties);
      if (rootPath.segmentCount() > 0) {
        IFolder root = _project.getFolder(rootPath);
        if (!root.isAccessible()) {
          ResourceHelper.createFolder(root);
        }
        return rootPath + "/" + baseName;
      }
    }
    return baseName;
  }

  protected void createProjectRoot(IProject proj, String baseName, int order)
      throws CoreException
  {
    // The folder path may now include the root prefix, so the folder is created under the root
    // rather than at the project top level.
    baseName = prependRoot(baseName);

    IFolder folder = proj.getFolder(baseName);
    ResourceHelper.createFolder(folder);

    // The order is stored as a decimal string, so order 2 becomes "2".
    if (_projectProperties != null)
      _projectProperties.setPersistentPropertyNoSave(folder, BaseResourceProperties.ORDER,
          Integer.valueOf(order).toString());
  }

  public void configure() throws CoreException
  {
    if (_projectProperties != null) {
      _projectProperties.setPersistentPropertyNoSave(_project,
          BaseResourceProperties.VERSION,
          Integer.toString(ProjectProperties.CURRENT_PROPS_FILE_VERSION));
      // The root is recorded only when the system property is present; otherwise no ROOT property
      // is set here.
      if (System.getProperty(ODT_ROOT_FOLDER) != null) {
        _projectProperties.setPersistentPropertyNoSave(_project,
            BaseResourceProperties.ROOT, System.getProperty(ODT_ROOT_FOLDER));
      }
    }

    // Types whose name matches none of the branches, or whose capability check fails, get no
    // folder. Because the order comes from i, skipped types leave gaps; if index 0 is skipped, the
    // folder at index 1 still gets order 1.
    TransformCapSet cap = TransformCapSet.getInstance();
    // The order of each root folder is its index in ObjectTypes.ALL
    for (int i = 0; i < ObjectTypes.ALL.length; i++) {
      String rt = ObjectTypes.ALL[i];
      if (rt.equals("Structures") && cap.hasCapability(8, 1))
      {
        createProjectRoot(_project, rt, i);
      }
      else if (rt.equals("Maps") && cap.hasCapability(10, 1)) {
        createProjectRoot(_project, rt, i);
      }
      else if (rt.equals("Map Sets")
          && cap.hasCapability(20, 1)) {
        createProjectRoot(_project, rt, i);
      }
      else if (rt.equals("Namespace Containers")
          && cap.hasCapability(14, 1)) {
        createProjectRoot(_project, rt, i);
      }
      else if (rt.equals("Databases")
          && cap.hasCapability(18, 1)) {
        createProjectRoot(_project, rt, i);
      }
      else if (rt.equals("Reports")
          && cap.hasCapability(19, 1)) {
        createProjectRoot(_project, rt, i);
      }
      else if (rt.equals("Sample Data")
          && cap.hasCapability(8, 1)) {
        createProjectRoot(_project, rt, i);
      }
    }

    // A single save persists the version, root and every folder order set by the NoSave calls
    // above.
    if (_projectProperties != null)
      _projectProperties.saveProperties(_project);
  }

  /**
   * We have no resources to free.
   */
  public void deconfigure() throws CoreException
  {
  }

  public IProject getProject()
  {
    return _project;
  }

  public void setProject(IProject project)
  {
    _project = project;
  }

}
