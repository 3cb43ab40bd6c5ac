package com.valtano.transform.rep.ncpdp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valtano.transform.PlatformTests;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** An NCPDP record read by a map into XML and written back. */
class NcpdpTest
{
    static final String P = "NcpdpTest";

    @TempDir
    static Path _dir;

    static void cle(String... args)
    {
        String[] all = new String[args.length + 1];
        all[0] = "-editor";
        System.arraycopy(args, 0, all, 1, args.length);
        PlatformTests.Run r = PlatformTests.run(all);
        assertEquals(0, r._status, String.join(" ", args) + ": " + r._out + r._err);
    }

    static String runMap(String map, String in) throws Exception
    {
        Files.writeString(_dir.resolve("in"), in);
        Path out = _dir.resolve("out");
        Files.deleteIfExists(out);
        PlatformTests.Run r = PlatformTests.run("-runtime", "-currentproject", P, "-map", map, "-infile",
            _dir.resolve("in").toString(), "-outfile", out.toString());
        return r._status == 0 ? Files.readString(out) : r._out + r._err;
    }

    static void map(String map, String inRep, String outRep, String... leaves)
    {
        cle("-action", "create", "-project", P, "-map", map);
        cle("-action", "propmod", "-project", P, "-map", map, "-prop", "inputStruct=Claim");
        cle("-action", "propmod", "-project", P, "-map", map, "-prop", "outputStruct=Claim");
        cle("-action", "propmod", "-project", P, "-map", map, "-prop", "inputRep=" + inRep);
        cle("-action", "propmod", "-project", P, "-map", map, "-prop", "outputRep=" + outRep);
        for (String leaf : leaves)
            cle("-action", "propmod", "-project", P, "-map", map, "-node", "out$" + leaf, "-expr", "value=in$" + leaf);
    }

    @Test
    void recordReadIntoXmlAndWrittenBack() throws Exception
    {
        cle("-action", "create", "-project", P);
        String[] nodes = { "", "/Header", "/Header/Bin", "/Header/Version", "/Header/Code", "/AM01", "/AM01/IdAM",
            "/AM01/BirthC4", "/AM01/NameCA", "/AM07", "/AM07/IdAM", "/AM07/RxD2", "/AM07/QtyE7" };
        for (String n : nodes)
        {
            cle("-action", "create", "-project", P, "-struct", "Claim", "-node", "/Claim" + n);
            if (!n.isEmpty()) // segment or field
                cle("-action", "propmod", "-project", P, "-struct", "Claim", "-node", "/Claim" + n, "-prop",
                    "ediElemType=" + (n.lastIndexOf('/') == 0 ? 12 : 17));
        }
        String[] sizes = { "Bin", "6", "Version", "2", "Code", "2" };
        for (int i = 0; i < sizes.length; i += 2)
            cle("-action", "propmod", "-project", P, "-struct", "Claim", "-node", "/Claim/Header/" + sizes[i], "-prop",
                "maxSize=" + sizes[i + 1]);
        cle("-action", "create", "-project", P, "-struct", "Claim", "-rep", "NCPDP");
        cle("-action", "create", "-project", P, "-struct", "Claim", "-rep", "XML");
        String[] leaves = { "/Claim/Header/Bin", "/Claim/Header/Code", "/Claim/AM01/IdAM", "/Claim/AM01/NameCA",
            "/Claim/AM07/IdAM", "/Claim/AM07/QtyE7" };
        map("NcpdpToXml", "NCPDP", "XML", leaves);
        map("XmlToNcpdp", "XML", "NCPDP", leaves);

        String ncpdp = "610066D0B1\036\034AM01\034C419620615\034CAJOHN\036\034AM07\034D2123456\034E75000";
        String xml = runMap("NcpdpToXml", ncpdp);
        assertTrue(xml.contains("<Claim><Header><Bin>610066</Bin><Code>B1</Code></Header><AM01><IdAM>01</IdAM>"
            + "<NameCA>JOHN</NameCA></AM01><AM07><IdAM>07</IdAM><QtyE7>5000</QtyE7></AM07></Claim>"), xml);
        assertEquals("610066B1\036\034AM01\034CAJOHN\036\034AM07\034E75000", runMap("XmlToNcpdp", xml));
    }
}
