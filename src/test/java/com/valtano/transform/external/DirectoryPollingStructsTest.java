/*
 * Runs the editor's execute action on the DirectoryPollingStructs class and checks that exactly
 * one executable structure file appears in the project. It then opens a separate runtime and reads
 * that structure back. The root element and each child's name, data type and minimum occurrence
 * are joined into one string, which is compared in a single assertion.
 */
package com.valtano.transform.external;

import static com.valtano.transform.rep.csv.CsvRepTest.editor;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valtano.transform.PlatformTests;
import com.valtano.transform.runtime.RuntimeEngineInternal;
import com.valtano.transform.runtime.RuntimeFactoryInternal;
import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.StructNode;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** The directory polling structure built from its Java class by the editor's execute action. */
class DirectoryPollingStructsTest
{
    private static final String P = "DirectoryPollingStructsTest";

    @Test
    void executeBuildsTheStructureFromTheBeanProperties()
    {
        // The project has to exist before execute can add a structure to it.
        editor(P, "-action create");
        PlatformTests.Run r = PlatformTests.run("-editor", "-currentproject", P, "-action", "execute", "-classname",
            DirectoryPollingStructs.class.getName());
        // A nonzero status fails the test and shows the editor's error output.
        assertEquals(0, r._status, r._err);

        // The structure is read in a runtime created after the editor run. The finally block
        // closes it even when an assertion fails.
        RuntimeEngineInternal rt = (RuntimeEngineInternal)RuntimeFactoryInternal.createRuntime(null, 0, 10);
        try
        {
            assertEquals("[DirectoryPolling.xml]", Arrays.toString(rt.findProject(P)
                .getFolder("Structures/Executable Structures").getLocation().toFile().list()));
            StructNode struct = rt.findStruct(rt.findProject(P), DirectoryPollingStructs.FDIRECTORY_POLLING);
            ElemNode root = struct.getRootElem();
            // The summary is the root name, then " name:type:minOccurs" for each child in child
            // order, for example " fileName:2:0".
            StringBuilder fields = new StringBuilder(root.getName());
            for (int i = 0; i < root.getChildCount(); i++)
            {
                ElemNode e = (ElemNode)root.getChildAt(i);
                fields.append(' ').append(e.getName()).append(':').append(e.getDataType()).append(':')
                    .append(e.getOccurMinTimes());
            }
            // Bean properties in name order; long is data type 13 and required, the others optional strings
            assertEquals("DirectoryPollingStruct fileName:2:0 lastModTime:13:1 streamSource:2:0", fields.toString());
        }
        finally
        {
            rt.close();
        }
    }
}
