/*
 * Stores a project's classpath as one ';'-separated persistent property and turns its
 * "scheme:path" entries into URLs and URLClassLoaders. Entries with the "resource" scheme are
 * resolved through the Eclipse workspace, "file" directories are expanded to the jars they
 * contain, and other schemes go straight to URL. getClassLoader keeps one loader in the execution
 * context and reuses it on later calls. runWithClasspath installs a fresh loader as the thread's
 * context class loader while a Runnable runs, then restores the previous loader and closes the new
 * one.
 */
package com.valtano.transform;

import com.valtano.base.AppRuntime;
import com.valtano.base.ProjectProperties;
import com.valtano.base.ResourceHelper;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.util.Util;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;
import java.util.jar.JarFile;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClasspathModel
{
    private static final Logger _log = LoggerFactory.getLogger(ClasspathModel.class);

    /**
     * Separator used both to split the stored property and to join entries when saving, so an
     * entry that itself contains ';' would be read back as two entries.
     */
    protected static final String DELIM = ";";

    /**
     * Scheme that marks an entry as a workspace path; resourceToUrl produces it and
     * getClassPathFileUrls resolves it.
     */
    public static final String RESOURCE_URL = "resource";

    /**
     * For a resource whose full path is /proj/lib/x.jar this gives "resource:/proj/lib/x.jar", the
     * form getClassPathFileUrls resolves through the workspace.
     */
    public static String resourceToUrl(IResource res)
    {
        IPath path = res.getFullPath();
        return RESOURCE_URL + ":" + path.toPortableString();
    }

    /**
     * Splits on ';' and strips carriage returns from each entry; StringTokenizer drops empty
     * tokens, so "a;b\r;;c" gives [a, b, c], and null gives an empty list.
     */
    public static List<String> getClasspathList(String classpath)
    {
        List<String> classpathList = new ArrayList<String>();
        if (classpath != null)
        {
            StringTokenizer st = new StringTokenizer(classpath, DELIM);
            while (st.hasMoreElements())
            {
                String path = st.nextToken();
                classpathList.add(path.replace("\r", ""));
            }

            return classpathList;
        }

        return classpathList;
    }

    /**
     * Runtime entries come first and the project's stored entries after them; because a
     * URLClassLoader searches its URLs in order, runtime entries take precedence.
     */
    public static List<String> getClasspathList(AppRuntime runtime, IProject project)
            throws CoreException
    {
        String classpath = null;
        classpath = runtime.getProjectProperties().getPersistentProperty(project,
                ResourceProperties.JAVA_CLASSPATH);

        List<String> runtimeCPList =
                (runtime.getClasspathList() != null) ? runtime.getClasspathList()
                        : Collections.EMPTY_LIST;

        List<String> result = new ArrayList<String>(runtimeCPList);
        result.addAll(getClasspathList(classpath));

        return result;
    }

    /**
     * Reads only the project's stored entries; when no ProjectProperties instance exists the
     * property counts as null and the result is an empty list.
     */
    public static List<String> getClasspathList(IProject project)
            throws CoreException
    {
        ProjectProperties projectProperties = ProjectProperties.getInstance();
        String classpath = (projectProperties == null) ? null
                : projectProperties.getPersistentProperty(project,
                        ResourceProperties.JAVA_CLASSPATH);

        return getClasspathList(classpath);
    }

    public static void saveClasspathList(AppRuntime runtime, IProject project,
            List<String> classpathList)
    {
        saveClasspathList(runtime.getProjectProperties(), project, classpathList);
    }

    /**
     * Does nothing when no ProjectProperties instance exists, matching the single-argument
     * getClasspathList.
     */
    public static void saveClasspathList(IProject project, List<String> classpathList)
    {
        ProjectProperties projectProperties = ProjectProperties.getInstance();
        if (projectProperties != null)
            saveClasspathList(projectProperties, project, classpathList);
    }

    /**
     * Joins the entries with ';' so that getClasspathList(String) reads the same list back; an
     * empty list is stored as an empty string. A CoreException from storing is handed to
     * Util.impossible.
     */
    public static void saveClasspathList(ProjectProperties projectProperties,
            IProject project, List<String> classpathList)
    {
        StringBuffer sb = new StringBuffer();
        int len = classpathList.size();
        for (int i = 0; i < len; i++)
        {
            if (i > 0)
                sb.append(DELIM);
            sb.append(classpathList.get(i).toString());
        }
        try
        {
            projectProperties.setPersistentProperty(project,
                    ResourceProperties.JAVA_CLASSPATH, sb.toString());
        }
        catch (CoreException e)
        {
            Util.impossible(e);
        }
    }

    /**
     * The loader is an OurClassLoader, so closeClassLoader can later release its jar files; the
     * caller owns it and must close it.
     */
    public static URLClassLoader getClassPathClassLoader(IProject project,
            List<String> classPathUris, ClassLoader parent) throws MalformedURLException,
            URISyntaxException, CoreException
    {
        return new OurClassLoader(getClassPathFileUrls(project, classPathUris), parent);
    }

    /**
     * Converts each entry to one or more URLs and keeps the entries in order. For example,
     * "resource:/proj/lib" does not end in .jar, so its path is read relative to the project and
     * looked up as a workspace member; if that member is a folder, each .jar inside it is added,
     * followed by the folder itself with a trailing slash.
     */
    public static URL[] getClassPathFileUrls(IProject project, List<String> classPathUris)
            throws MalformedURLException, URISyntaxException, CoreException
    {
        List<URL> cpUrls = new ArrayList<URL>();

        if (classPathUris != null)
        {
            for (String uriStr : classPathUris)
            {
                // Each entry needs a scheme before its first ':'; without one, indexOf returns -1
                // and substring throws.
                int colon = uriStr.indexOf(':');

                String scheme = uriStr.substring(0, colon);
                String pathStr = uriStr.substring(colon + 1);

                // The .jar test applies to the whole entry and ignores case; it decides both how a
                // resource is looked up and whether a trailing slash is added further down.
                boolean isFile = uriStr.toLowerCase().endsWith(".jar");

                URL url = null;
                if (scheme.equals(RESOURCE_URL))
                {
                    IPath path = ResourceHelper.readPathInProject(project, pathStr);
                    IResource res;
                    if (isFile)
                    {
                        // getFile returns a handle even when the file does not exist, while
                        // findMember returns null for a missing member.
                        res = ResourcesPlugin.getWorkspace().getRoot().getFile(path);
                    }
                    else
                    {
                        res = ResourcesPlugin.getWorkspace().getRoot()
                                .findMember(path);
                        if (res instanceof IFolder)
                        {
                            // Only jar files directly inside the folder are added, before the
                            // folder itself; names are matched case-sensitively and subfolders are
                            // not searched.
                            for (IResource member : ((IFolder) res).members())
                            {
                                if (member.getName().endsWith(".jar"))
                                {
                                    URI memberUri = member.getLocationURI();
                                    if (memberUri != null)
                                    {
                                        cpUrls.add(memberUri.toURL());
                                    }
                                }
                            }
                        }
                    }

                    URI newUri = null;

                    if (res != null)
                        newUri = res.getLocationURI();

                    if (newUri == null)
                    {
                        // There is no location when the resource was not found or the
                        // referenced project is closed or missing; warn and skip the entry
                        _log.warn("Classpath URI: " + uriStr + " refers to " + "resource: "
                                + res
                                + " but has no location URI. Perhaps the referenced project does not exist?  Ignoring the classpath entry.");
                        // Skipping the entry stops one bad entry from failing the whole loader;
                        // any jars from the folder added above stay in the list.
                        continue;
                    }

                    url = newUri.toURL();
                }
                else if (scheme.equalsIgnoreCase("file"))
                {
                    // A file directory is expanded the same way: its direct .jar children first,
                    // then the directory itself.
                    File f = new File(new URI(uriStr));
                    if (f.isDirectory())
                    {
                        for (File member : f.listFiles())
                        {
                            if (member.toString().endsWith(".jar"))
                            {
                                cpUrls.add(member.toURI().toURL());
                            }
                        }
                    }
                    url = new URL(uriStr);
                }
                else
                {
                    // Other schemes, such as http, are passed to URL unchanged.
                    url = new URL(uriStr);
                }

                // URLClassLoader treats a URL that ends in '/' as a directory and any other URL as
                // a jar, so entries that are not jars get a slash appended.
                if (isFile)
                {
                    cpUrls.add(url);
                }
                else
                {
                    // directory must end in slash
                    cpUrls.add(new URL(url.toExternalForm() + "/"));
                }
            }
        }

        URL[] urls = cpUrls.toArray(new URL[0]);

        return urls;
    }

    /**
     * URLClassLoader subclass whose only addition is ourClose; its type also marks the loaders
     * built by this class.
     */
    public static class OurClassLoader extends URLClassLoader
    {
        public OurClassLoader(URL[] urls, ClassLoader parent)
        {
            super(urls, parent);
        }

        /**
         * First calls URLClassLoader's own close method through reflection. If the lookup or the
         * call throws, it reads the private fields ucp, loaders and jar and closes each JarFile,
         * ignoring failures for each loader and overall, so the method never throws.
         */
        public void ourClose()
        {
            Class clazz = java.net.URLClassLoader.class;

            try
            {
                Method close = clazz.getDeclaredMethod("close");

                close.invoke(this);
            }
            catch (Exception e)
            {
                // Fall back to closing the jar files held by the internal loaders
                Object ucp;
                try
                {
                    Field ucpField = clazz.getDeclaredField("ucp");
                    ucpField.setAccessible(true);
                    ucp = ucpField.get(this);

                    Field loadersField = ucp.getClass().getDeclaredField("loaders");
                    loadersField.setAccessible(true);
                    Object loaders = loadersField.get(ucp);

                    for (Object jarLoader : ((Collection) loaders).toArray())
                    {
                        try
                        {
                            Field loaderField = jarLoader
                                    .getClass()
                                    .getDeclaredField("jar");
                            loaderField.setAccessible(true);
                            JarFile jarFile = (JarFile) loaderField.get(jarLoader);

                            jarFile.close();
                        }
                        catch (Throwable ee)
                        {
                            // Ignore
                        }
                    }
                    System.out.println("close CL end 2");
                }
                catch (Throwable ex)
                {
                    // Guaranteed not to throw
                }
            }
        }

        @Override
        public String toString()
        {
            return super.toString();
        }
    }

    /**
     * Closes only loaders built here; any other loader, null included, is left alone, which lets
     * runWithClasspath call this even when building the loader failed.
     */
    public static void closeClassLoader(ClassLoader cl)
    {
        if (!(cl instanceof OurClassLoader))
            return;

        OurClassLoader ocl = (OurClassLoader) cl;
        ocl.ourClose();
    }

    public static boolean isOurClassLoader(ClassLoader cl)
    {
        return (cl instanceof OurClassLoader);
    }

    /**
     * This handles the case when we are testing or we have specified a special classpath
     */
    public static ClassLoader getClassLoader(MapExecutionContextInternal ec,
            IProject project, ClassLoader parent) throws CoreException
    {
        // A non-null runtime classpath forces a dedicated loader even outside test runs.
        List<String> classpathUris = ec.getRuntime().getClasspathList();

        if (ec.isTestRun() || classpathUris != null)
        {
            // The parent already is the test classloader
            if (parent == ec.getTestClassLoader())
                return parent;

            try
            {
                if (classpathUris == null)
                {
                    classpathUris = getClasspathList(ec.getRuntime(), project);
                }

                // Use the previous test classloader if there was one
                URLClassLoader javaCl;
                // A loader cached by an earlier call is reused whatever classpathUris now holds;
                // the cast requires that cached loader to be a URLClassLoader.
                if (ec.getTestClassLoader() != null)
                {
                    javaCl = (URLClassLoader) ec.getTestClassLoader();
                }
                else
                {
                    javaCl = ClasspathModel.getClassPathClassLoader(project, classpathUris,
                            parent);
                }

                if (_log.isDebugEnabled())
                {
                    _log.debug("Testing with URL class loader using: " + classpathUris);
                }

                // Storing the loader in the context makes the next call reuse it.
                ec.setTestClassLoader(javaCl);

                return javaCl;
            }
            catch (MalformedURLException e)
            {
                Util.impossible(e);
            }
            catch (URISyntaxException e)
            {
                Util.impossible(e);
            }
        }

        // Reached when there is neither a test run nor a runtime classpath, and the parent is then
        // used unchanged.
        return parent;
    }

    /**
     * Run a runner with the classpath created.
     */
    public static void runWithClasspath(AppRuntime runtime, Runnable runner,
            IProject project) throws CoreException, MalformedURLException,
            URISyntaxException
    {
        // Runtime entries come before project entries, following getClasspathList(AppRuntime,
        // IProject).
        runWithClasspath(getClasspathList(runtime, project), runner, project);
    }

    /*
     * Run a runner with the classpath, but only using project specific classpath.
     */
    public static void runWithClasspath(Runnable runner, IProject project)
            throws CoreException, MalformedURLException, URISyntaxException
    {
        runWithClasspath(getClasspathList(project), runner, project);
    }

    /**
     * The new loader is the context loader only while run executes; the finally block restores the
     * previous one and closes the new one even if run throws. Its parent is this class's own
     * loader, not the previous context loader.
     */
    private static void runWithClasspath(List<String> classpathUris, Runnable runner,
            IProject project) throws CoreException, MalformedURLException,
            URISyntaxException
    {
        // Set the class loader
        ClassLoader saveClassLoader = Thread.currentThread().getContextClassLoader();
        URLClassLoader cl = null;
        try
        {
            cl = getClassPathClassLoader(project, classpathUris, ClasspathModel.class
                    .getClassLoader());
            Thread.currentThread().setContextClassLoader(cl);

            runner.run();
        }
        finally
        {
            Thread.currentThread().setContextClassLoader(saveClassLoader);
            closeClassLoader(cl);
        }
    }
}
