package com.valtano.transform;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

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
}
