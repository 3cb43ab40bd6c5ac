package com.valtano.transform;

import com.valtano.base.AppRuntimeImpl;
import com.valtano.transform.runtime.RuntimeEngineInternal;
import com.valtano.transform.runtime.RuntimeFactoryInternal;
import com.valtano.transform.struct.StructNode;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.osgi.util.NLS;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.transform.runtime.api.MapExecutionContext;

/**
 * Base of the command lines: the options all of them share, parsing, creating the runtime
 * engine and reporting errors. process runs setupOptions, parses the arguments into _cl, calls
 * preRuntimeProcessCommandLine, createRuntime, applies the shared options, calls
 * processCommandLine and finally dispose. error reports a message and ends the processing (it
 * throws an exception that process catches); errorNoThrow only reports. hadError tells whether
 * any error was reported.
 */
public abstract class TransformCommandLine
{
    private static final Logger _log = LoggerFactory.getLogger(TransformCommandLine.class);

    public static final String OPT_WORKSPACE = "workspace";
    public static final String OPT_CURRENT_PROJECT = "currentproject";
    public static final String OPT_REFRESH = "refresh";
    public static final String OPT_PROJECT_ARCHIVE = "projectarchive";
    public static final String OPT_EXEC_PROP = "execprop";
    public static final String OPT_CLASSPATH = "classpath";
    public static final String OPT_IN_ELEM = "inelemfile";
    public static final String OPT_OUT_ELEM = "outelemfile";

    protected Options _options;

    protected CommandLine _cl;

    protected AppRuntimeImpl _runtime;

    protected EditorApi _editorApi;

    /** Map execution properties given with -execprop, null if none */
    protected Map<String, Object> _execProps;

    /** Input and output files by map element, in command line order: {option, map element, file or URL} */
    protected List<String[]> _fileElems;

    /** Passes of the map that ran (the runtime command line counts them) */
    protected int _timesExecuted;

    protected boolean _hadError;

    /** Thrown by error to end the processing; the message has been reported already. */
    protected static class CommandLineException extends RuntimeException
    {
        private static final long serialVersionUID = 1L;

        CommandLineException(String message)
        {
            super(message);
        }
    }

    protected abstract String getProductName();

    /** The command as the user types it, for the usage text */
    protected abstract String getCommandName();

    protected abstract void createRuntime();

    protected abstract void processCommandLine(String[] args) throws Exception;

    /**
     * Processes the whole command line. Errors are reported to System.err; see hadError.
     */
    public void process(String[] args)
    {
        try
        {
            setupOptions();
            if (args.length == 0)
            {
                printHelp();
                return;
            }
            try
            {
                _cl = new DefaultParser().parse(_options, args);
            }
            catch (ParseException e)
            {
                error(e.getMessage(), true);
            }
            preRuntimeProcessCommandLine(args);
            createRuntime();
            setupProject();
            processCommandLine(args);
        }
        catch (CommandLineException e)
        {
            // Reported by error
        }
        catch (Exception e)
        {
            _log.error("Command line processing failed", e);
            errorNoThrow(e.toString());
        }
        finally
        {
            dispose();
        }
    }

    /** True if an error was reported */
    public boolean hadError()
    {
        return _hadError;
    }

    /** Entry point as an Eclipse application: processes the application arguments. */
    public Object start(IApplicationContext context) throws Exception
    {
        String[] args = (String[])context.getArguments().get(IApplicationContext.APPLICATION_ARGS);
        process(args == null ? new String[0] : args);
        return hadError() ? Integer.valueOf(1) : IApplication.EXIT_OK;
    }

    public void stop()
    {
    }

    protected void setupOptions()
    {
        _options = new Options();
        addOption(OPT_WORKSPACE, Messages.TransformCommandLine_specifyWorkspaceLocation, "path");
        addOption(OPT_CURRENT_PROJECT, Messages.TransformCommandLine_setCurrentProject, "name");
        addOption(OPT_REFRESH, Messages.TransformCommandLine_RefreshCurrentProject, null);
        addOption(OPT_PROJECT_ARCHIVE, Messages.TransformCommandLine_projectArchiveZipFile, "zipFile");
        addOption(OPT_CLASSPATH, Messages.TransformCommandLine_ClasspathForJava, "path");
        addOption(OPT_EXEC_PROP, Messages.TransformCommandLine_MapExectionProp, "name=value");
        addOption(OPT_IN_ELEM, Messages.CommandLineRuntime_inputElemAndUrlFilename, "elem=URL");
        addOption(OPT_OUT_ELEM, Messages.CommandLineRuntime_outputElemAndUrlFilename, "elem=URL");
    }

    private void addOption(String name, String description, String argName)
    {
        Option option = new Option(name, null, argName != null, description);
        if (argName != null)
        {
            option.setArgName(argName);
            if (argName.indexOf('=') > 0)
            {
                option.setArgs(2);
                option.setValueSeparator('=');
            }
        }
        _options.addOption(option);
    }

    /** Reads the shared options that must be known before the runtime exists. */
    protected void preRuntimeProcessCommandLine(String[] args) throws Exception
    {
        if (_cl.hasOption(OPT_EXEC_PROP))
        {
            _execProps = new HashMap<String, Object>();
            Properties props = _cl.getOptionProperties(OPT_EXEC_PROP);
            for (String name : props.stringPropertyNames())
                _execProps.put(name, props.getProperty(name));
        }
        _fileElems = new ArrayList<String[]>();
        for (Option option : _cl.getOptions())
        {
            if (option.getOpt().equals(OPT_IN_ELEM) || option.getOpt().equals(OPT_OUT_ELEM))
            {
                if (option.getValues().length != 2)
                    error("-" + option.getOpt() + ": " + option.getDescription(), true);
                _fileElems.add(new String[] { option.getOpt(), option.getValue(0), option.getValue(1) });
            }
        }
    }

    /** Applies the project options: archive, current project, refresh and class path. */
    private void setupProject() throws IOException
    {
        String archiveName = _cl.getOptionValue(OPT_PROJECT_ARCHIVE);
        String projectName = _cl.getOptionValue(OPT_CURRENT_PROJECT);
        if (archiveName != null)
        {
            File archive = new File(archiveName);
            if (!archive.isFile())
                error(NLS.bind(Messages.TransformCommandLine_ProjectArchiveNotFound, archiveName));
            String name = _runtime.projectNameFromArchive(archive);
            if (name == null)
                name = archive.getName().replaceFirst("(_\\d+)*\\.zip$", "");
            try
            {
                _runtime.addProjectWithLocation(name, _runtime.makeZipUriFromFile(archive, name), null,
                    AppRuntimeImpl.ADD_PROJECT_FORCE_RELOAD);
            }
            catch (IOException e)
            {
                error(NLS.bind(Messages.TransformCommandLine_ProjectOpenError, name) + ": " + e.getMessage());
            }
            if (projectName == null)
                projectName = name;
        }
        if (projectName != null)
        {
            IProject project = _runtime.findProject(projectName);
            if (project == null)
                error(NLS.bind(Messages.TransformCommandLine_ProjectNotFound, projectName));
            _runtime.setCurrentProject(project);
        }
        if (_cl.hasOption(OPT_REFRESH))
        {
            IProject project = _runtime.getCurrentProject();
            if (project == null)
                error(NLS.bind(Messages.TransformCommandLine_MustSpecifyCurrentRefresh, OPT_CURRENT_PROJECT));
            try
            {
                project.refreshLocal(IResource.DEPTH_INFINITE, null);
            }
            catch (CoreException e)
            {
                error(NLS.bind(Messages.TransformCommandLine_ErrorRefreshing, project.getName()) + ": "
                    + e.getMessage());
            }
        }
        if (_cl.hasOption(OPT_CLASSPATH))
        {
            ((RuntimeEngineInternal)_runtime).setClasspathList(ClasspathModel.getClasspathList(_cl
                .getOptionValue(OPT_CLASSPATH)));
        }
    }

    /**
     * Creates the runtime engine, starting the platform first if it does not run (on the
     * workspace given with -workspace).
     */
    protected void createTransformRuntime(int options, int edition)
    {
        String workspace = _cl.getOptionValue(OPT_WORKSPACE);
        if (workspace != null)
        {
            if (EclipseStarter.isRunning())
                _log.warn("Platform running already, -" + OPT_WORKSPACE + " ignored: " + workspace);
            else
                System.setProperty("osgi.instance.area", new File(workspace).getAbsolutePath());
        }
        TransformPlatform.ensureStarted();
        _runtime = (AppRuntimeImpl)RuntimeFactoryInternal.createRuntime(null, options, edition);
    }

    /** Gives the map element input and output files to the execution context. */
    protected void processFileList(MapExecutionContext ec, List<String[]> fileElems)
    {
        if (fileElems == null)
            return;
        for (String[] fileElem : fileElems)
        {
            boolean input = fileElem[0].equals(OPT_IN_ELEM);
            if (isUrl(fileElem[2]))
            {
                if (input)
                    ec.addInputUrl(fileElem[1], fileElem[2]);
                else
                    ec.addOutputUrl(fileElem[1], fileElem[2]);
            }
            else if (input)
                ec.addInputFile(fileElem[1], checkDocFile(fileElem[2]));
            else
                ec.addOutputFile(fileElem[1], new File(fileElem[2]));
        }
    }

    private static boolean isUrl(String s)
    {
        try
        {
            new URL(s);
            return true;
        }
        catch (MalformedURLException e)
        {
            return false;
        }
    }

    protected StructNode checkStruct(String name)
    {
        if (name == null)
            error(Messages.TransformCommandLine_SpecifyStructName);
        StructNode struct = ((RuntimeEngineInternal)_runtime).findStruct(name);
        if (struct == null)
            error(NLS.bind(Messages.TransformCommandLine_StructNotFound, name));
        return struct;
    }

    /** The existing file of that name */
    protected File checkDocFile(String name)
    {
        if (name == null)
            error(Messages.TransformCommandLine_SpecifyFileName);
        File file = new File(name);
        if (!file.exists())
            error(NLS.bind(Messages.TransformCommandLine_FileNotFound, name));
        return file;
    }

    /** A new instance of the class, which must implement ExecutableInRuntime */
    protected ExecutableInRuntime checkExecutable(String className)
    {
        if (className == null)
            error(Messages.TransformCommandLine_SpecifyClassName);
        Class<?> cls = null;
        try
        {
            cls = _runtime.loadClass(className);
        }
        catch (ClassNotFoundException e)
        {
            error(NLS.bind(Messages.TransformCommandLine_ClassNotFound, className));
        }
        if (!ExecutableInRuntime.class.isAssignableFrom(cls))
            error(NLS.bind(Messages.TransformCommandLine_ClassMustImplement, className,
                ExecutableInRuntime.class.getName()));
        try
        {
            return (ExecutableInRuntime)cls.getDeclaredConstructor().newInstance();
        }
        catch (ReflectiveOperationException e)
        {
            error(NLS.bind(Messages.TransformCommandLine_ExceptionCreating, className) + ": " + e);
            return null;
        }
    }

    protected void printHelp()
    {
        new HelpFormatter().printHelp(getCommandName(), getProductName(), _options, null, true);
    }

    /** Reports the error and ends the processing */
    protected void error(String message)
    {
        error(message, false);
    }

    /** Reports the error, with the usage text if asked, and ends the processing */
    protected void error(String message, boolean printUsage)
    {
        errorNoThrow(message);
        if (printUsage)
            printHelp();
        throw new CommandLineException(message);
    }

    /** Reports the error; the processing goes on */
    protected void errorNoThrow(String message)
    {
        _hadError = true;
        System.err.println(Messages.TransformCommandLine_0 + message);
    }

    protected void warning(String message)
    {
        System.err.println(message);
    }

    /** Closes the runtime */
    public void dispose()
    {
        if (_runtime != null)
        {
            _runtime.close();
            _runtime = null;
        }
    }
}
