package com.valtano.base;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Persistent properties of the resources of a project, kept in one file in the project
 * (PROPS_FILE) so that they travel with the project. A key is the project relative path of the
 * resource, '#', and the property's qualified name.
 */
public class ProjectProperties
{
    private static final Logger _log = LoggerFactory.getLogger(ProjectProperties.class);

    public static final int CURRENT_PROPS_FILE_VERSION = 1;

    public static final String PROPS_FILE = ".odtprops"; //$NON-NLS-1$

    protected static ProjectProperties _instance;

    /** Properties by project name, loaded on first use */
    protected final Map<String, Properties> _props = new HashMap<>();

    protected DependencyManager _dependencyManager;

    public ProjectProperties()
    {
        _instance = this;
    }

    /** The most recently created instance, or null if there is none */
    public static ProjectProperties getInstance()
    {
        return _instance;
    }

    public void setDependencyManager(DependencyManager dependencyManager)
    {
        _dependencyManager = dependencyManager;
    }

    public DependencyManager getDependencyManager()
    {
        return _dependencyManager;
    }

    /** Forgets what was loaded, so each project's properties are read again when needed */
    public synchronized void openWorkspace(AppRuntime runtime)
    {
        _props.clear();
    }

    protected static String key(IResource resource, QualifiedName name)
    {
        return resource.getProjectRelativePath().toPortableString() + '#' + name;
    }

    protected synchronized Properties getProps(IProject project)
        throws CoreException
    {
        Properties props = _props.get(project.getName());
        if (props == null)
        {
            props = new Properties();
            IFile file = project.getFile(PROPS_FILE);
            if (file.exists())
            {
                try (InputStream is = file.getContents(true))
                {
                    props.load(is);
                }
                catch (IOException e)
                {
                    throw new CoreException(new Status(IStatus.ERROR, BaseResourceProperties.QUALIFIER,
                        NLS.bind(Messages.ProjectProperties_CantRead, project.getName()), e));
                }
            }
            _props.put(project.getName(), props);
        }
        return props;
    }

    public String getPersistentProperty(IResource resource, QualifiedName name)
        throws CoreException
    {
        if (resource.getProject() == null)
            return null;
        return getProps(resource.getProject()).getProperty(key(resource, name));
    }

    /** Sets (a null value removes) the property and saves the project's properties */
    public void setPersistentProperty(IResource resource, QualifiedName name, String value)
        throws CoreException
    {
        setPersistentPropertyNoSave(resource, name, value);
        saveProperties(resource.getProject());
    }

    /** Sets (a null value removes) the property; saveProperties writes it */
    public void setPersistentPropertyNoSave(IResource resource, QualifiedName name, String value)
    {
        try
        {
            Properties props = getProps(resource.getProject());
            synchronized (this)
            {
                if (value == null)
                    props.remove(key(resource, name));
                else
                    props.setProperty(key(resource, name), value);
            }
        }
        catch (CoreException e)
        {
            _log.error("setPersistentProperty: " + resource, e); //$NON-NLS-1$
        }
    }

    /** Moves the properties of a resource (and of what is under it) to its new location */
    public synchronized void moved(IResource from, IResource to)
        throws CoreException
    {
        Properties fromProps = getProps(from.getProject());
        Properties toProps = getProps(to.getProject());
        String fromPath = from.getProjectRelativePath().toPortableString();
        String toPath = to.getProjectRelativePath().toPortableString();
        for (String k : fromProps.stringPropertyNames())
        {
            if (k.startsWith(fromPath + '#') || k.startsWith(fromPath + '/'))
            {
                toProps.setProperty(toPath + k.substring(fromPath.length()), fromProps.getProperty(k));
                fromProps.remove(k);
            }
        }
    }

    /** Writes the properties of the project to its PROPS_FILE */
    public void saveProperties(IProject project)
    {
        if (project == null || !project.isAccessible())
            return;
        try
        {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            Properties props = getProps(project);
            synchronized (this)
            {
                props.store(bos, null);
            }
            IFile file = project.getFile(PROPS_FILE);
            ByteArrayInputStream is = new ByteArrayInputStream(bos.toByteArray());
            if (file.exists())
                file.setContents(is, true, false, null);
            else
                file.create(is, true, null);
        }
        catch (CoreException | IOException e)
        {
            _log.error("saveProperties: " + project, e); //$NON-NLS-1$
        }
    }
}
