/*
 * Calls TransformCommandLine.process with System.err captured, using subclasses whose
 * createRuntime does nothing, so no engine is built. Each test checks hadError, what was printed
 * and, for the shared options, the parsed values.
 */
package com.valtano.transform;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

/** Option parsing and error reporting of the command lines; no engine is created. */
class TransformCommandLineTest
{
    /** Parses the shared options only */
    static class Probe extends TransformCommandLine
    {
        /**
         * Set only when process gets as far as processCommandLine, so a test can see that parsing
         * stopped before it.
         */
        boolean _processed;

        protected String getProductName() { return "probe"; }

        protected String getCommandName() { return "probe"; }

        /**
         * Does nothing, so these tests check parsing only.
         */
        protected void createRuntime() { }

        protected void processCommandLine(String[] args) { _processed = true; }
    }

    /**
     * Swaps System.err for a buffer during process and restores it in finally, even if process
     * throws. Returns what was printed.
     */
    private static String stderrOf(TransformCommandLine cl, String... args)
    {
        PrintStream saved = System.err;
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        System.setErr(new PrintStream(err, true));
        try
        {
            cl.process(args);
        }
        finally
        {
            System.setErr(saved);
        }
        return err.toString();
    }

    @Test
    void missingMapReportsTheErrorAndStops()
    {
        // Only createRuntime is replaced, so the real runtime option handling runs up to the
        // missing-map check.
        CommandLineRuntime cl = new CommandLineRuntime()
        {
            @Override
            protected void createRuntime()
            {
            }
        };
        // No -map is given.
        String err = stderrOf(cl, "-outstdout");
        assertTrue(cl.hadError());
        // One line only: nothing after error(...) ran (it would fail on the missing runtime)
        assertTrue(err.strip().endsWith(Messages.TransformCommandLine_0 + Messages.CommandLineRuntime_MissingMap), err);
    }

    @Test
    void optionWithoutValueIsAnError()
    {
        Probe cl = new Probe();
        // The option is the last argument, so it has no value.
        String err = stderrOf(cl, "-" + TransformCommandLine.OPT_CURRENT_PROJECT);
        assertTrue(cl.hadError());
        assertFalse(cl._processed);
        assertTrue(err.startsWith(Messages.TransformCommandLine_0) && err.contains(TransformCommandLine.OPT_CURRENT_PROJECT), err);
    }

    @Test
    void sharedOptionsAreParsed()
    {
        Probe cl = new Probe();
        // Checks a name=value pair and two path=file pairs.
        String err = stderrOf(cl, "-execprop", "a=1", "-inelemfile", "/in/x=data.xml", "-outelemfile", "/out/y=out.xml");
        assertFalse(cl.hadError(), err);
        assertTrue(cl._processed);
        assertEquals("1", cl._execProps.get("a"));
        assertEquals(2, cl._fileElems.size());
        // Each entry holds the option name without its dash, the path and the file, in
        // command-line order.
        assertArrayEquals(new String[] { "inelemfile", "/in/x", "data.xml" }, cl._fileElems.get(0));
        assertArrayEquals(new String[] { "outelemfile", "/out/y", "out.xml" }, cl._fileElems.get(1));

        Probe bad = new Probe();
        // A value with no "=file" part must stop parsing before processCommandLine.
        stderrOf(bad, "-inelemfile", "/in/x");
        assertTrue(bad.hadError());
        assertFalse(bad._processed);
    }
}
