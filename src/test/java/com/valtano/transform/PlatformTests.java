package com.valtano.transform;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Assertions;

/**
 * Starts the platform once for all tests of the JVM, on a fresh workspace, and runs the command
 * lines through the launcher's own path.
 */
public class PlatformTests
{
    public static File _workspace;

    public static synchronized File workspace()
    {
        if (_workspace == null)
        {
            try
            {
                _workspace = Files.createTempDirectory("tdm-test-ws").toFile();
            }
            catch (java.io.IOException e)
            {
                throw new IllegalStateException(e);
            }
            System.setProperty("osgi.instance.area", _workspace.getPath());
            TransformPlatform.ensureStarted();
        }
        return _workspace;
    }

    /** What a command printed and its exit status */
    public static class Run
    {
        public int _status;
        public String _out;
        public String _err;
    }

    /** Runs java -jar tdm-api.jar with these arguments, e.g. "-editor", "-action", "create", ... */
    public static Run run(String... args)
    {
        workspace();
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream o = new ByteArrayOutputStream(), e = new ByteArrayOutputStream();
        Run r = new Run();
        try
        {
            System.setOut(new PrintStream(o, true));
            System.setErr(new PrintStream(e, true));
            r._status = TransformPlatform.run(args);
        }
        finally
        {
            System.setOut(out);
            System.setErr(err);
        }
        r._out = o.toString();
        r._err = e.toString();
        return r;
    }

    /** Runs an editor command line (the arguments after -editor) that must succeed; returns what it printed */
    public static String editor(String... args)
    {
        String[] all = new String[args.length + 1];
        all[0] = "-editor";
        System.arraycopy(args, 0, all, 1, args.length);
        Run r = run(all);
        Assertions.assertEquals(0, r._status, String.join(" ", args) + ": " + r._out + r._err);
        return r._out;
    }

    /** Runs the editor action (args[0]) on the project with the other arguments; it must succeed */
    public static void edit(String project, String... args)
    {
        String[] all = new String[args.length + 4];
        all[0] = "-editor";
        all[1] = "-action";
        all[2] = args[0];
        all[3] = "-project";
        all[4] = project;
        System.arraycopy(args, 1, all, 5, args.length - 1);
        Run r = run(all);
        Assertions.assertEquals(0, r._status, r._out + r._err);
    }

    /** Runs the lines of editor arguments (each split at its spaces) on the project */
    public static void editLines(String project, String... lines)
    {
        for (String line : lines)
            editor(("-project " + project + " " + line).split(" "));
    }

    /** A map of the project from S to T with these propmod lines (after -map name) */
    public static void mapLines(String project, String name, String... lines)
    {
        editLines(project, "-action create -map " + name, "-action propmod -map " + name + " -prop inputStruct=S",
            "-action propmod -map " + name + " -prop outputStruct=T");
        for (String line : lines)
            editLines(project, "-action propmod -map " + name + " " + line);
    }

    /** Runs a map of the project on text; returns the output, or what the run printed when it failed */
    public static String runMap(String project, String map, String in) throws Exception
    {
        Path dir = Files.createTempDirectory("tdm-run");
        Files.writeString(dir.resolve("in"), in);
        Run r = run("-runtime", "-currentproject", project, "-map", map, "-infile", dir.resolve("in").toString(),
            "-outfile", dir.resolve("out").toString());
        return r._status == 0 ? Files.readString(dir.resolve("out")) : r._out + r._err;
    }

    /** A map from struct to struct (reps by name, "-" the default), each leaf given its input value */
    public static void map(String project, String map, String struct, String inRep, String outRep, String... leaves)
    {
        editor("-action", "create", "-project", project, "-map", map);
        editor("-action", "propmod", "-project", project, "-map", map, "-prop", "inputStruct=" + struct);
        editor("-action", "propmod", "-project", project, "-map", map, "-prop", "outputStruct=" + struct);
        if (!inRep.equals("-"))
            editor("-action", "propmod", "-project", project, "-map", map, "-prop", "inputRep=" + inRep);
        if (!outRep.equals("-"))
            editor("-action", "propmod", "-project", project, "-map", map, "-prop", "outputRep=" + outRep);
        for (String leaf : leaves)
            editor("-action", "propmod", "-project", project, "-map", map, "-node", "out$" + leaf, "-expr",
                "value=in$" + leaf);
    }
}
