/*
 * Tests map functions that reach outside the map. setUp starts a local HTTP server that records
 * every request, and creates three XML structures in project P. Each test builds maps through ed
 * and map, runs them with run in a fresh temporary folder, and then checks the output file, the
 * printed messages, files the map wrote, or the requests the server received. _received is shared
 * by all tests and never cleared, so tests search it rather than compare its exact contents.
 */
package com.valtano.transform.func;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.valtano.transform.PlatformTests;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Map functions that reach outside the map: i/o to URLs (files and an HTTP server on 127.0.0.1),
 * running another map, the external key/value map, the sequence file and Java calls.
 */
public class OutsideFunctionsTest
{
    private static final String P = "OutsideFunctionsTest";

    private static HttpServer _server;

    /** What the server was sent, as "METHOD /path body" */
    private static final List<String> _received = new CopyOnWriteArrayList<>();

    private static Path _dir;

    @BeforeAll
    static void setUp() throws Exception
    {
        // Port 0 lets the system pick a free port. http() reads the chosen port back from the
        // server address.
        _server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every request gets status 200 and the same fixed document, so any URL read from this
        // server yields "<doc><a>from-http</a></doc>".
        _server.createContext("/", x -> {
            // A GET has an empty body, so its record ends in a space, for example "GET /in ".
            _received.add(x.getRequestMethod() + " " + x.getRequestURI() + " " + new String(x.getRequestBody().readAllBytes()));
            byte[] r = "<doc><a>from-http</a></doc>".getBytes();
            x.sendResponseHeaders(200, r.length);
            x.getResponseBody().write(r);
            x.close();
        });
        _server.start();
        _dir = Files.createTempDirectory("outside");

        // Doc is rooted at /doc and RecIn and RecOut at /r. Each gets an XML representation when
        // its root is created.
        for (String s : new String[] { "Doc", "RecIn", "RecOut" })
            ed("create", "-struct", s, "-node", s.equals("Doc") ? "/doc" : "/r", "-rep", "XML");
        ed("create", "-struct", "Doc", "-node", "/doc/a");
        for (String l : new String[] { "k", "v", "n", "u", "u2" })
            ed("create", "-struct", "RecIn", "-node", "/r/" + l);
        for (String l : new String[] { "seq", "java", "put", "get", "bytes" })
            ed("create", "-struct", "RecOut", "-node", "/r/" + l);
    }

    @AfterAll
    static void tearDown()
    {
        _server.stop(0);
    }

    /**
     * Builds "-action <action> -project P" followed by the given arguments, and hands the whole
     * array to the editor.
     */
    static void ed(String action, String... args)
    {
        String[] all = new String[args.length + 4];
        all[0] = "-action";
        all[1] = action;
        all[2] = "-project";
        all[3] = P;
        System.arraycopy(args, 0, all, 4, args.length);
        PlatformTests.editor(all);
    }

    /** A map from in to out, each node given its expression (node, expr, node, expr, ...) */
    static void map(String name, String in, String out, String... exprs)
    {
        ed("create", "-map", name);
        ed("propmod", "-map", name, "-prop", "inputStruct=" + in);
        ed("propmod", "-map", name, "-prop", "outputStruct=" + out);
        // exprs is read in pairs of node and expression, so its length must be even.
        for (int i = 0; i < exprs.length; i += 2)
            ed("propmod", "-map", name, "-node", exprs[i], "-expr", exprs[i + 1]);
    }

    /** Runs the map with the execution properties (or "-option value") on the input text; the output file's text and what was printed */
    static String[] run(String map, String input, String... execProps) throws Exception
    {
        // Each run gets its own subfolder of _dir, so the in and out files of different runs never
        // overwrite each other.
        Path dir = Files.createTempDirectory(_dir, "run");
        Files.writeString(dir.resolve("in"), input);
        List<String> args = new ArrayList<>(List.of("-runtime", "-currentproject", P, "-map", "/" + P + "/Maps/" + map,
            "-infile", dir.resolve("in").toString(), "-outfile", dir.resolve("out").toString()));
        for (String p : execProps)
            args.addAll(p.startsWith("-") ? List.of(p.split(" ", 2)) : List.of("-execprop", p));
        PlatformTests.Run r = PlatformTests.run(args.toArray(new String[0]));
        // A nonzero exit fails the test and shows everything that was printed.
        assertEquals(0, r._status, r._out + r._err);
        // When no output file was written, "" is returned, which lets a test assert that the main
        // output stayed empty.
        return new String[] { Files.exists(dir.resolve("out")) ? Files.readString(dir.resolve("out")) : "", r._out + r._err };
    }

    static String http(String path)
    {
        return "http://127.0.0.1:" + _server.getAddress().getPort() + path;
    }

    /** Called by a map through the Java function */
    public static String twice(String s)
    {
        // Doubles its argument, for example "12" becomes "1212".
        return s + s;
    }

    @Test
    void readUrlAndWriteUrlOnFilesAndHttp() throws Exception
    {
        // ${src} and ${dst} are filled from the execution properties passed to run. The input root
        // is read from src through ReadURL, and the output root is written to dst through
        // WriteURL.
        map("U", "Doc", "Doc", "out$/doc/a", "value=in$/doc/a", "in$/doc", "io=ReadURL([url=\"${src}\"])",
            "out$/doc", "io=WriteURL([url=\"${dst}\"])");

        Path file = _dir.resolve("u.xml");
        // The first run reads from the server and writes to a file. The second run reverses this,
        // reading the file and posting to the server.
        String[] r = run("U", "<doc><a>infile</a></doc>", "src=" + http("/in"), "dst=file:" + file);
        assertTrue(r[1].contains("Overall severity: Info"), r[1]);
        assertTrue(Files.readString(file).endsWith("<doc><a>from-http</a></doc>"), Files.readString(file));
        // The trailing space shows that the GET carried no body.
        assertTrue(_received.contains("GET /in "), _received.toString());

        Files.writeString(file, "<doc><a>from-file</a></doc>");
        r = run("U", "<doc><a>infile</a></doc>", "src=file:" + file, "dst=" + http("/out"));
        assertTrue(r[1].contains("Overall severity: Info"), r[1]);
        // anyMatch is used because _received also holds requests from other runs and tests.
        assertTrue(_received.stream().anyMatch(s -> s.startsWith("POST /out ") && s.endsWith("<doc><a>from-file</a></doc>")),
            _received.toString());
    }

    @Test
    void getBytesFromUrlAndPutBytesToUrl() throws Exception
    {
        // The bytes fetched from the URL in u are written to the location given in u2.
        map("B", "RecIn", "RecOut", "out$/r/bytes", "value=PutBytesToURL(in$/r/u2,GetBytesFromURL(in$/r/u))");
        Path file = _dir.resolve("bytes");
        String[] r = run("B", "<r><u>" + http("/bytes") + "</u><u2>" + file + "</u2></r>");
        assertTrue(r[1].contains("Overall severity: Info"), r[1]);
        // The file must hold exactly the server's response bytes.
        assertEquals("<doc><a>from-http</a></doc>", Files.readString(file));
    }

    @Test
    void executeMapRunsTheOtherMapWithItsProperties() throws Exception
    {
        map("C", "Doc", "Doc", "out$/doc/a", "value=in$/doc/a", "in$/doc", "io=ReadURL([url=\"${src}\"])",
            "out$/doc", "io=WriteURL([url=\"${dst}\"])");
        Path in = _dir.resolve("x-in.xml"), out = _dir.resolve("x-out.xml");
        Files.writeString(in, "<doc><a>called</a></doc>");
        // X loops over /doc and, for each element, runs map C with its own src and dst properties.
        // C therefore copies x-in.xml to x-out.xml, whatever X's own input is.
        map("X", "Doc", "Doc", "out$/doc", "loop=SimpleLoop(in$/doc)", "out$/doc/a",
            "value=ExecuteMap([mapPath=\"/" + P + "/Maps/C\"],,(Property([propName=\"src\",value=\"file:" + in
                + "\"]),Property([propName=\"dst\",value=\"file:" + out + "\"])))");

        String[] r = run("X", "<doc><a>caller</a></doc>");
        // The info message naming C's path is the evidence that C actually ran.
        assertTrue(r[1].contains("Info 328: Map: /" + P + "/Maps/C"), r[1]);
        assertTrue(Files.readString(out).endsWith("<doc><a>called</a></doc>"), Files.readString(out));
    }

    @Test
    void nextMapTakesTheOutputOfTheMap() throws Exception
    {
        map("N2", "Doc", "Doc", "out$/doc/a", "value=Concat(in$/doc/a,in$/doc/a)");
        map("N1", "Doc", "Doc", "out$/doc/a", "value=Concat(in$/doc/a,in$/doc/a)");
        // N1's output becomes N2's input. With "ab", N1 gives "abab" and N2 then gives "abababab".
        ed("propmod", "-map", "N1", "-prop", "nextMap=/" + P + "/Maps/N2");

        String[] r = run("N1", "<doc><a>ab</a></doc>");
        assertTrue(r[0].endsWith("<doc><a>abababab</a></doc>"), r[0] + r[1]);
    }

    @Test
    void readFromMapAndWriteToMapUseTheDocumentsGivenForTheElement() throws Exception
    {
        map("R", "Doc", "Doc", "out$/doc/a", "value=in$/doc/a", "in$/doc", "io=ReadFromMap()", "out$/doc", "io=WriteToMap()");
        Path in = _dir.resolve("e-in.xml"), out = _dir.resolve("e-out.xml");
        Files.writeString(in, "<doc><a>elem</a></doc>");

        // The element-file options bind /doc to e-in.xml and e-out.xml. ReadFromMap and WriteToMap
        // use those files, so the main output file is expected to stay empty.
        String[] r = run("R", "<doc><a>main</a></doc>", "-inelemfile /doc=" + in, "-outelemfile /doc=" + out);
        assertEquals("", r[0], r[1]);
        assertTrue(Files.readString(out).endsWith("<doc><a>elem</a></doc>"), Files.readString(out) + r[1]);
    }

    @Test
    void readMapInputTakesItsPartOfTheInputAndWriteMapOutputWritesTheOutput() throws Exception
    {
        // startOffset 5 skips "skip!". Length 24 is exactly "<doc><a>middle</a></doc>", so the
        // second document is never read.
        map("I", "Doc", "Doc", "out$/doc/a", "value=in$/doc/a", "in$/doc",
            "io=ReadMapInput([startOffset=\"5\",length=\"24\"])", "out$/doc", "io=WriteMapOutput()");

        String[] r = run("I", "skip!<doc><a>middle</a></doc><doc><a>extra</a></doc>");
        assertTrue(r[0].endsWith("<doc><a>middle</a></doc>"), r[0] + r[1]);
    }

    @Test
    void aMapInheritsTheMappingOfTheParentMapItsContentNames() throws Exception
    {
        map("HP", "Doc", "Doc", "out$/doc/a", "value=Concat(in$/doc/a,in$/doc/a)");
        map("H", "Doc", "Doc");
        // The map ref is map content: it names the parent map and the child's input and output roots
        Path file = PlatformTests.workspace().toPath().resolve(P + "/Maps/H.xml");
        String s = Files.readString(file);
        // Each regex keeps only the id of the first inputMapElem or outputMapElem carrying
        // type="200". The inserted item refers to these ids.
        String inId = s.replaceAll("(?s).*?<inputMapElem type=\"200\" id=\"(\\d+)\".*", "$1");
        String outId = s.replaceAll("(?s).*?<outputMapElem type=\"200\" id=\"(\\d+)\".*", "$1");
        // $0 keeps "<name>Inherits From</name>" and places the new children element right after
        // it. That element names HP as the parent map.
        Files.writeString(file, s.replaceFirst("<name>Inherits From</name>", "$0<children><item type=\"202\" id=\"999\">"
            + "<_version key=\"202\">2</_version><parentMap>/" + P + "/Maps/HP.xml</parentMap><inputMapElem ref=\"" + inId
            + "\"/><outputMapElem ref=\"" + outId + "\"/><parentMapIncarnation>-1</parentMapIncarnation><name>HP</name></item></children>"));

        Path in = _dir.resolve("h-in.xml"), out = _dir.resolve("h-out.xml");
        Files.writeString(in, "<doc><a>ab</a></doc>");
        // H.xml was changed directly on disk, and -refresh is passed along with the run.
        ed("runMap", "-map", "H", "-infile", in.toString(), "-outfile", out.toString(), "-currentproject", P, "-refresh");
        // H has no expressions of its own, so "abab" can only come from HP's Concat.
        assertTrue(Files.readString(out).endsWith("<doc><a>abab</a></doc>"), Files.readString(out));
        // Each change of the parent saved by a later command is inherited again, also one of the same size
        for (String[] e : new String[][] { { "in$/doc/a,UpperCase(in$/doc/a)", "abAB" }, { "UpperCase(in$/doc/a),in$/doc/a", "ABab" } })
        {
            // With "ab" as input, Concat(a, UpperCase(a)) gives "abAB" and the swapped order gives
            // "ABab".
            ed("propmod", "-map", "HP", "-node", "out$/doc/a", "-expr", "value=Concat(" + e[0] + ")");
            ed("runMap", "-map", "H", "-infile", in.toString(), "-outfile", out.toString(), "-currentproject", P, "-refresh");
            assertTrue(Files.readString(out).endsWith("<doc><a>" + e[1] + "</a></doc>"), Files.readString(out));
        }
    }

    @Test
    void externalMapSequenceFileAndJavaCall() throws Exception
    {
        Path seq = _dir.resolve("seq");
        // The sequence file does not exist before the first run. Runs give 1 and then 2, and the
        // file keeps the last value. The put leaf is absent from both expected outputs.
        map("E", "RecIn", "RecOut", "out$/r/seq", "value=GetSequenceFromLocalFile([filePath=\"" + seq + "\"])",
            "out$/r/java", "value=Java([className=\"" + getClass().getName() + "\",methodName=\"twice\"],in$/r/n)",
            "out$/r/put", "value=PutValueToExternalMap(in$/r/k,in$/r/v)", "out$/r/get",
            "value=GetValueFromExternalMap(in$/r/k)");

        // get returns the value just put under key1, so the second run's val2 replaces val1.
        String[] r = run("E", "<r><k>key1</k><v>val1</v><n>12</n></r>");
        assertTrue(r[0].endsWith("<r><seq>1</seq><java>1212</java><get>val1</get></r>"), r[0] + r[1]);
        r = run("E", "<r><k>key1</k><v>val2</v><n>3</n></r>");
        assertTrue(r[0].endsWith("<r><seq>2</seq><java>33</java><get>val2</get></r>"), r[0] + r[1]);
        assertEquals("2", Files.readString(seq));
    }
}
