package com.valtano.transform;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import com.valtano.base.AppRuntimeImpl;

import org.eclipse.core.internal.content.ContentTypeManager;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.eclipse.core.runtime.content.IContentTypeManager;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.connect.FrameworkUtilHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The jar's main class, and the in-process start of the Eclipse platform that the runtime works in.
 * All classes share the class path; the bundles are installed by reference to the jars and folders
 * on it. The workspace is the system property osgi.instance.area, by default
 * ~/odt/repos. The platform starts once per JVM and is shut down when the JVM ends.
 */
public class TransformPlatform
{
    private static final Logger _log = LoggerFactory.getLogger(TransformPlatform.class);

    public static final String PLUGIN_ID = "com.valtano.transform.runtime";

    /** Bundles installed, in start order, with their start levels; the flag says whether to start it. */
    private static final Object[][] BUNDLES = {
        { "org.osgi.service.prefs", 1, false },
        { "org.eclipse.equinox.common", 2, true },
        { "org.eclipse.core.jobs", 2, true },
        { "org.eclipse.equinox.registry", 2, true },
        { "org.eclipse.equinox.preferences", 2, true },
        { "org.eclipse.core.contenttype", 2, false },
        { "org.eclipse.equinox.app", 2, true },
        { "org.eclipse.core.runtime", 3, true },
        { "org.eclipse.core.expressions", 4, false },
        { "org.eclipse.core.filesystem", 4, false },
        { "org.eclipse.core.resources", 4, true },
        { "org.eclipse.core.commands", 4, false },
        { PLUGIN_ID, 5, true },
        { "com.valtano.data.transform.builtin", 5, false } };

    private static BundleContext _context;

    /** Bundle symbolic name by the jar or folder that holds its classes. */
    private static final Map<String, String> _roots = new HashMap<String, String>();

    /** Symbolic names of the data plugins on the class path (manifest with AppRuntimeImpl.DATA_PROJECT_HEADER). */
    private static final Set<String> _dataPlugins = new HashSet<String>();

    /**
     * Starts the platform unless it is running. Returns false if it was running already.
     */
    public static synchronized boolean ensureStarted()
    {
        if (EclipseStarter.isRunning())
        {
            return false;
        }
        try
        {
            start();
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
        return true;
    }

    private static void start() throws Exception
    {
        String workspace = System.getProperty("osgi.instance.area",
            new File(System.getProperty("user.home"), TransformCapSet.PRODUCT_ROOT_NAME + File.separator
                + TransformCapSet.DEFAULT_REPOS_NAME).getPath());
        File config = Files.createTempDirectory("tdm-config").toFile();

        Map<String, String> locations = findBundles();
        StringBuilder bundles = new StringBuilder();
        for (Object[] b : BUNDLES)
        {
            String loc = locations.get(b[0]);
            if (loc == null)
            {
                throw new IllegalStateException("bundle not on class path: " + b[0]);
            }
            bundles.append(bundles.length() == 0 ? "" : ",").append("reference:file:").append(loc).append('@')
                .append(b[1]);
            _dataPlugins.remove(b[0]);
        }
        // Installed, not started: addDataPlugin finds them
        for (String name : _dataPlugins)
        {
            bundles.append(",reference:file:").append(locations.get(name)).append("@5");
        }

        Map<String, String> props = new HashMap<String, String>();
        props.put("osgi.configuration.area", config.getPath());
        props.put("osgi.instance.area", workspace);
        props.put("osgi.bundles", bundles.toString());
        props.put("org.osgi.framework.bootdelegation", "*");
        props.put("org.osgi.framework.bundle.parent", "framework");
        props.put("osgi.install.area", System.getProperty("user.dir"));
        props.put("osgi.clean", "true");
        props.put("osgi.framework.useSystemProperties", "false");
        EclipseStarter.setInitialProperties(props);
        _context = EclipseStarter.startup(new String[0], null);

        for (Object[] b : BUNDLES)
        {
            if (b[0].equals("org.eclipse.core.resources"))
            {
                // No declarative services here: register the content type manager that
                // core.resources needs before it opens the workspace.
                ContentTypeManager ctm = ContentTypeManager.getInstance();
                ctm.addRegistryChangeListener(Platform.getExtensionRegistry());
                bundle("org.eclipse.core.contenttype").getBundleContext().registerService(IContentTypeManager.class, ctm, null);
            }
            if ((Boolean)b[2])
            {
                bundle((String)b[0]).start(Bundle.START_TRANSIENT);
            }
        }

        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            stop();
            deleteTree(config);
        }));
        _log.debug("Platform started, workspace " + workspace);
    }

    private static Bundle bundle(String name)
    {
        return Arrays.stream(_context.getBundles()).filter(b -> name.equals(b.getSymbolicName())).findFirst()
            .get();
    }

    /**
     * Saves the workspace and shuts the platform down.
     */
    public static synchronized void stop()
    {
        if (!EclipseStarter.isRunning())
        {
            return;
        }
        try
        {
            ResourcesPlugin.getWorkspace().save(true, null);
        }
        catch (Exception e)
        {
            _log.warn("Saving the workspace failed", e);
        }
        try
        {
            EclipseStarter.shutdown();
        }
        catch (Exception e)
        {
            _log.warn("Platform shutdown failed", e);
        }
    }

    /** The first jar or folder on the class path for each bundle symbolic name. */
    private static Map<String, String> findBundles() throws IOException
    {
        Map<String, String> found = new LinkedHashMap<String, String>();
        Enumeration<URL> manifests = TransformPlatform.class.getClassLoader().getResources("META-INF/MANIFEST.MF");
        while (manifests.hasMoreElements())
        {
            URL url = manifests.nextElement();
            Attributes main;
            try (InputStream is = url.openStream())
            {
                main = new Manifest(is).getMainAttributes();
            }
            String name = main.getValue("Bundle-SymbolicName");
            if (name == null)
            {
                continue;
            }
            name = name.split(";")[0].trim();
            String s = url.toString();
            String root = s.startsWith("jar:") ? s.substring(4, s.indexOf("!/")) : s.substring(0,
                s.length() - "META-INF/MANIFEST.MF".length());
            String path = new File(new URL(root).getPath().replace("%20", " ")).getPath();
            if (!found.containsKey(name))
            {
                found.put(name, path);
                _roots.put(path, name);
                if (main.getValue(AppRuntimeImpl.DATA_PROJECT_HEADER) != null)
                {
                    _dataPlugins.add(name);
                }
            }
        }
        return found;
    }

    private static void deleteTree(File f)
    {
        File[] children = f.listFiles();
        if (children != null)
        {
            Arrays.stream(children).forEach(TransformPlatform::deleteTree);
        }
        f.delete();
    }

    /**
     * Finds the bundle of a class by the jar or folder it was loaded from (all bundles share the
     * class path, so no bundle loader defines them). Listed in META-INF/services.
     */
    public static class BundleLookup implements FrameworkUtilHelper
    {
        @Override
        public Optional<Bundle> getBundle(Class<?> cls)
        {
            if (_context == null || cls.getProtectionDomain().getCodeSource() == null)
            {
                return Optional.empty();
            }
            String path = new File(cls.getProtectionDomain().getCodeSource().getLocation().getPath()
                .replace("%20", " ")).getPath();
            if (path.equals(new File(EclipseStarter.class.getProtectionDomain().getCodeSource()
                .getLocation().getPath().replace("%20", " ")).getPath()))
            {
                return Optional.of(_context.getBundle(0));
            }
            String name = _roots.get(path);
            return name == null ? Optional.empty()
                : Arrays.stream(_context.getBundles()).filter(b -> name.equals(b.getSymbolicName())).findFirst();
        }
    }

    /**
     * Runs one command line: -runtime or -editor, then that program's options. Returns the exit
     * status: 0, 1 when the command reported an error, 2 for a wrong first argument.
     */
    public static int run(String[] args)
    {
        if (args.length == 0 || !(args[0].equals("-runtime") || args[0].equals("-editor")))
        {
            System.err.println("usage: java -jar tdm-api-<version>.jar -runtime|-editor <options>");
            return 2;
        }
        TransformCommandLine cl = args[0].equals("-runtime") ? new CommandLineRuntime() : new CommandLineEditor();
        cl.process(Arrays.copyOfRange(args, 1, args.length));
        return cl.hadError() ? 1 : 0;
    }

    public static void main(String[] args)
    {
        int status;
        try
        {
            status = run(args);
        }
        finally
        {
            stop();
        }
        System.exit(status);
    }
}
