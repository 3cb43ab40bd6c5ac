package com.valtano.base;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Helpers for workspace resources. Objects of a project live in one folder per object type
 * ("Structures", "Maps", ...), under the project's root folder (the ROOT property, empty by
 * default). A resource URL is "resource:" followed by the full workspace path of a resource.
 */
public class ResourceHelper
{
    private static final Logger _log = LoggerFactory.getLogger(ResourceHelper.class);

    public static final String RESOURCE_URL_PREFIX = "resource:"; //$NON-NLS-1$

    public static void addProjectNature(IProject project, String natureId)
    {
        try
        {
            IProjectDescription desc = project.getDescription();
            String[] natures = desc.getNatureIds();
            for (String n : natures)
            {
                if (n.equals(natureId))
                    return;
            }
            String[] newNatures = new String[natures.length + 1];
            System.arraycopy(natures, 0, newNatures, 0, natures.length);
            newNatures[natures.length] = natureId;
            desc.setNatureIds(newNatures);
            project.setDescription(desc, null);
        }
        catch (CoreException e)
        {
            _log.error("addProjectNature: " + project + " " + natureId, e); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    /** Copies the file to the full workspace path, creating the folders it needs */
    public static void copy(IFile file, IPath destination, boolean force, IProgressMonitor pm)
        throws CoreException
    {
        createRequiredFolders(ResourcesPlugin.getWorkspace().getRoot().getFile(destination), null);
        file.copy(destination, force, pm);
    }

    /** Creates the folder and any missing parent folders */
    public static void createFolder(IFolder folder)
        throws CoreException
    {
        createFolder(folder, null);
    }

    /**
     * Creates the folder and any missing parent folders; with a type, the persistent properties
     * of the type are set up on each folder created.
     */
    public static void createFolder(IFolder folder, BaseTypeNode type)
        throws CoreException
    {
        if (folder.exists())
            return;
        if (folder.getParent() instanceof IFolder)
            createFolder((IFolder)folder.getParent(), type);
        folder.create(true, true, null);
        if (type != null)
            type.setupPersistentProps(folder, true);
    }

    /** Creates the folders that must exist to hold the resource */
    public static void createRequiredFolders(IResource resource, BaseTypeNode type)
        throws CoreException
    {
        if (resource.getParent() instanceof IFolder)
            createFolder((IFolder)resource.getParent(), type);
    }

    /** True if both are null or both name the same workspace file */
    public static boolean equals(IFile f1, IFile f2)
    {
        if (f1 == null || f2 == null)
            return f1 == f2;
        return f1.getFullPath().equals(f2.getFullPath());
    }

    public static boolean isResourceUrl(String url)
    {
        return url != null && url.startsWith(RESOURCE_URL_PREFIX);
    }

    public static String makeResourceUrl(IResource resource)
    {
        return RESOURCE_URL_PREFIX + resource.getFullPath().toPortableString();
    }

    /** The resource named by a resource URL, or null if it is not one or there is none */
    public static IResource resourceUrlToResource(String url)
    {
        if (!isResourceUrl(url))
            return null;
        return ResourcesPlugin.getWorkspace().getRoot().findMember(
            new Path(url.substring(RESOURCE_URL_PREFIX.length())));
    }

    /** The workspace file the input source comes from, or null */
    public static IFile fileFromInputSource(InputSource is)
    {
        IResource res = resourceUrlToResource(is.getSystemId());
        return res instanceof IFile ? (IFile)res : null;
    }

    /**
     * The input source's byte stream if it has one, else a stream opened on its system id (a
     * resource URL or any other URL); null if there is neither.
     */
    public static InputStream inputStreamFromInputSource(InputSource is)
        throws IOException
    {
        if (is.getByteStream() != null)
            return is.getByteStream();
        if (is.getSystemId() == null)
            return null;
        if (isResourceUrl(is.getSystemId()))
        {
            IFile file = fileFromInputSource(is);
            if (file == null)
                throw new IOException(Messages.AppRuntimeImpl_ErrorReading + ": " + is.getSystemId()); //$NON-NLS-1$
            try
            {
                return file.getContents(true);
            }
            catch (CoreException e)
            {
                throw new IOException(e);
            }
        }
        return new URL(is.getSystemId()).openStream();
    }

    /** Gives an input source that has neither a character nor a byte stream a byte stream */
    public static void resolveURL(InputSource is)
        throws IOException
    {
        if (is.getCharacterStream() == null && is.getByteStream() == null)
            is.setByteStream(inputStreamFromInputSource(is));
    }

    /** Makes the reader read entities named by resource URLs from the workspace */
    public static void setupEntityResolver(XMLReader reader)
    {
        reader.setEntityResolver((publicId, systemId) -> {
            if (!isResourceUrl(systemId))
                return null;
            InputSource is = new InputSource(systemId);
            is.setPublicId(publicId);
            resolveURL(is);
            return is;
        });
    }

    /** A path in a resource URL: absolute is a full workspace path, else relative to the project */
    public static IPath readPathInProject(IProject project, String pathStr)
    {
        IPath path = new Path(pathStr);
        if (path.isAbsolute())
            return path;
        return project.getFullPath().append(path);
    }

    public static boolean isReadOnly(IProject project)
    {
        return project == null || !project.isAccessible()
            || (project.getResourceAttributes() != null && project.getResourceAttributes().isReadOnly());
    }

    /** The project's root folder, relative to the project; empty if the project has none */
    public static IPath getProjectRootPath(IProject project, ProjectProperties props)
    {
        if (props != null)
        {
            try
            {
                String root = props.getPersistentProperty(project, BaseResourceProperties.ROOT);
                if (root != null && root.length() > 0)
                    return new Path(root).makeRelative();
            }
            catch (CoreException e)
            {
                _log.error("getProjectRootPath: " + project, e); //$NON-NLS-1$
            }
        }
        return Path.EMPTY;
    }

    /** A project relative path made relative to the project's root folder */
    public static IPath getProjectRootRelativePath(IProject project, IPath projectRelativePath,
                                                   AppRuntime runtime)
    {
        IPath root = getProjectRootPath(project, runtime.getProjectProperties());
        if (root.segmentCount() > 0 && root.isPrefixOf(projectRelativePath))
            return projectRelativePath.removeFirstSegments(root.segmentCount());
        return projectRelativePath;
    }

    /** The object type (first folder under the root) of the resource, null if none */
    public static String getResourceObjectType(IResource resource, AppRuntime runtime)
    {
        if (resource.getProject() == null)
            return null;
        IPath path = getProjectRootRelativePath(resource.getProject(),
            resource.getProjectRelativePath(), runtime);
        return path.segmentCount() > 0 ? path.segment(0) : null;
    }

    /** The path of the container relative to its object type folder */
    public static IPath getObjectTypeRelativePath(IContainer container, AppRuntime runtime)
    {
        if (container.getProject() == null)
            return Path.EMPTY;
        return getProjectRootRelativePath(container.getProject(),
            container.getProjectRelativePath(), runtime).removeFirstSegments(1);
    }

    /** The folder, relative to the project's root folder */
    public static IFolder getProjectFolder(IProject project, String path, AppRuntime runtime)
    {
        return getProjectFolder(project, new Path(path), runtime);
    }

    public static IFolder getProjectFolder(IProject project, IPath path, AppRuntime runtime)
    {
        return project.getFolder(getProjectRootPath(project, runtime.getProjectProperties()).append(path));
    }

    /** The file, relative to the project's root folder */
    public static IFile getProjectFile(IProject project, IPath path, AppRuntime runtime)
    {
        return project.getFile(getProjectRootPath(project, runtime.getProjectProperties()).append(path));
    }
}
