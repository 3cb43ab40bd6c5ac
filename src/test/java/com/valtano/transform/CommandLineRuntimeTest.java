/*
 * Runs the runtime command line in-process against map M, which CommandLineEditorTest.build
 * creates in the CommandLineRuntimeTest project. Each test checks the exit status, the printed
 * report and the files written. setUp runs once before any test: it builds the project, makes a
 * temporary directory in the workspace and writes the shared input in1.xml there. The tests read
 * _in and write further inputs and outputs into _dir. The helper run puts the runtime and map
 * options in front, so a test passes only its input and output options.
 */
package com.valtano.transform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** java -jar tdm-api.jar -runtime through the launcher, on the map of CommandLineEditorTest.build */
class CommandLineRuntimeTest
{
    /**
     * Expected result for CommandLineEditorTest.IN. Most tests compare it with endsWith because
     * the output starts with an XML declaration, as stdoutWithoutInfo shows.
     */
    static final String PO = "<po><number>42</number><count>3</count></po>";

    /**
     * Set once in setUp and shared by every test. Files written here under fixed names replace
     * those of earlier runs.
     */
    static File _dir;

    static File _in;

    /**
     * Puts the three fixed options first and copies the caller's after them, so run("-infile",
     * "x") gives -runtime -map /CommandLineRuntimeTest/Maps/M -infile x, an array of args.length +
     * 3.
     */
    static PlatformTests.Run run(String... args)
    {
        String[] all = new String[args.length + 3];
        all[0] = "-runtime";
        all[1] = "-map";
        all[2] = "/CommandLineRuntimeTest/Maps/M";
        System.arraycopy(args, 0, all, 3, args.length);
        return PlatformTests.run(all);
    }

    /**
     * Writes text into _dir under the given name, replacing any file already there, and returns
     * the file.
     */
    static File write(String name, String text) throws IOException
    {
        File f = new File(_dir, name);
        Files.writeString(f.toPath(), text);
        return f;
    }

    @BeforeAll
    static void setUp() throws IOException
    {
        // The project name must match the map path that run passes, so every run finds M.
        CommandLineEditorTest.build("CommandLineRuntimeTest");
        // workspace() starts the platform on its first call, so the directory and the platform are
        // both ready before the first run.
        _dir = Files.createTempDirectory(PlatformTests.workspace().toPath(), "rt").toFile();
        _in = write("in1.xml", CommandLineEditorTest.IN);
    }

    @Test
    void filesAndTimes() throws IOException
    {
        File in2 = write("in2.xml", "<order><id>7</id><item><qty>11</qty></item></order>");
        File out1 = new File(_dir, "out1.xml"), out2 = new File(_dir, "out2.xml");
        PlatformTests.Run r = run("-infile", _in.getPath(), "-outfile", out1.getPath());
        assertEquals(0, r._status, r._err);
        assertTrue(r._out.contains("Overall severity: Info"), r._out);
        // -times 2 must still exit with 0 and leave a single po for in2, as the assertion on out2
        // below shows.
        assertEquals(0, run("-infile", in2.getPath(), "-outfile", out2.getPath(), "-times", "2")._status);
        assertTrue(Files.readString(out1.toPath()).endsWith(PO));
        assertTrue(Files.readString(out2.toPath()).endsWith("<po><number>7</number><count>11</count></po>"));
    }

    @Test
    void stdoutWithoutInfo()
    {
        PlatformTests.Run r = run("-infile", _in.getPath(), "-outstdout", "-noinfo");
        assertEquals(0, r._status, r._err);
        // -noinfo leaves only the declaration and the result on stdout, so the whole stripped
        // output is compared, not a suffix.
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + PO, r._out.strip());
    }

    @Test
    void inputDirectoryToAutomaticFiles() throws IOException
    {
        File dir = new File(_dir, "indir");
        dir.mkdir();
        Files.writeString(new File(dir, "a.xml").toPath(), CommandLineEditorTest.IN);
        Files.writeString(new File(dir, "b.xml").toPath(), "<order><id>5</id></order>");
        // With -indir the -infile value is a directory, and -outautofile writes each result next
        // to its input with ".out" appended to the name.
        assertEquals(0, run("-infile", dir.getPath(), "-indir", "-outautofile")._status);
        assertTrue(Files.readString(new File(dir, "a.xml.out").toPath()).endsWith(PO));
        // b.xml has no item, so the po has a number but no count.
        assertTrue(Files.readString(new File(dir, "b.xml.out").toPath()).endsWith("<po><number>5</number></po>"));
    }

    @Test
    void indentedWithStatistics()
    {
        PlatformTests.Run r = run("-infile", _in.getPath(), "-outstdout", "-outformat", "indent", "-stats");
        assertEquals(0, r._status, r._err);
        // The indent format puts each child on its own line, two spaces in.
        assertTrue(r._out.contains("<po>\n  <number>42</number>\n  <count>3</count>\n</po>"), r._out);
        // -stats adds timing and byte counts to the same stdout as the result.
        assertTrue(r._out.contains("Map preparation time") && r._out.contains("0 Bytes processed: 51"), r._out);
    }

    /** Week dates count in the ISO week-year: 2021-01-01 is in week 53 of 2020, week 1 of 2021 starts on 4 January */
    @Test
    void weekDatesUseTheWeekYear() throws Exception
    {
        // Uses a separate project with its own structures, so the map built in setUp is untouched.
        String p = "CommandLineRuntimeTestW";
        PlatformTests.editLines(p, "-action create -struct S -node /in", "-action create -struct S -node /in/w",
            "-action propmod -struct S -node /in/w -prop dataType=31", "-action propmod -struct S -node /in/w -prop dataFormat=336",
            "-action create -struct S -node /in/d", "-action propmod -struct S -node /in/d -prop dataType=31",
            "-action create -struct S -rep XML", "-action create -struct T -node /out", "-action create -struct T -node /out/d",
            "-action propmod -struct T -node /out/d -prop dataType=31", "-action create -struct T -node /out/w",
            "-action propmod -struct T -node /out/w -prop dataType=31", "-action propmod -struct T -node /out/w -prop dataFormat=335",
            "-action create -struct T -rep XML");
        // The values cross over: out d takes in w and out w takes in d, so both directions of the
        // week-date conversion run in one map.
        PlatformTests.mapLines(p, "M", "-node out$/out/d -expr value=in$/in/w", "-node out$/out/w -expr value=in$/in/d");
        String out = PlatformTests.runMap(p, "M", "<in><w>21013</w><d>2021-01-01</d></in>");
        assertTrue(out.endsWith("<out><d>2021-01-06</d><w>2053</w></out>"), out);
    }

    @Test
    void errorsGiveStatusOne() throws IOException
    {
        // Calls PlatformTests.run directly, because the local run would add -map.
        PlatformTests.Run r = PlatformTests.run("-runtime", "-infile", _in.getPath());
        assertEquals(1, r._status);
        assertTrue(r._err.contains(Messages.CommandLineRuntime_MissingMap), r._err);
        r = run("-infile", _in.getPath(), "-maxthreads", "many");
        assertEquals(1, r._status);
        assertTrue(r._err.contains("-maxthreads is not a number: many"), r._err);
        // A map run that fails is the command's error
        r = run("-infile", write("bad.xml", "<order>").getPath(), "-outstdout");
        // The unclosed order element makes the map run fail: the status is 1 and the report, with
        // Fatal severity, is on stdout.
        assertEquals(1, r._status);
        assertTrue(r._out.contains("Overall severity: Fatal"), r._out);
    }
}
