/*
 * Loads each listed package's Messages class by reflection and checks that every public static
 * String field holds a text from its bundle, with a lower bound on the total. It then checks that
 * bound messages substitute their arguments. It also checks that the two dsqlgen Messages classes
 * resolve the ids they are asked for.
 */
package com.valtano.transform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.eclipse.osgi.util.NLS;
import org.junit.jupiter.api.Test;

/**
 * Every message field of every NLS Messages class is filled from its bundle, and the DSQL
 * generators find every message id they use. Runs without the platform.
 */
public class MessagesTest
{
    /**
     * The empty entry stands for the root package. A listed package without a Messages class makes
     * Class.forName throw and fails the test.
     */
    private static final String[] NLS_PACKAGES = { "", "codegen", "db", "doc", "exporting", "expr", "external",
        "func", "func.functions", "importing", "ioconfig", "map", "rep", "report", "runtime", "runtime.func",
        "runtime.internal", "runtime.rep", "struct", "testsuite" };

    @Test
    public void everyNlsFieldHasAText() throws Exception
    {
        int count = 0;
        for (String pkg : NLS_PACKAGES)
        {
            // For "map" this loads com.valtano.transform.map.Messages; for "" it loads the root
            // class.
            Class<?> cls = Class.forName("com.valtano.transform." + (pkg.isEmpty() ? "" : pkg + ".") + "Messages");
            assertTrue(NLS.class.isAssignableFrom(cls), cls.getName());
            for (Field f : cls.getFields())
            {
                // Only static String fields count as message fields; getFields returns public
                // fields only.
                if (f.getType() != String.class || !Modifier.isStatic(f.getModifiers()))
                    continue;
                String text = (String)f.get(null);
                assertNotNull(text, cls.getName() + "." + f.getName());
                // NLS puts this marker text into a field whose key the bundle lacks.
                assertFalse(text.startsWith("NLS missing message"), text);
                count++;
            }
        }
        // The total across all packages must exceed 1200, so a class whose fields were never bound
        // cannot pass by having nothing to check.
        assertTrue(count > 1200, "only " + count + " message fields");
    }

    @Test
    public void boundMessagesFillTheirArguments()
    {
        assertEquals("Unknown representation: Foo", NLS.bind(com.valtano.transform.runtime.Messages.RuntimeEngineImpl_UnknownRepresentation, "Foo"));
        assertEquals("Element a not found in structure s",
            NLS.bind(Messages.CommandLineEditor_ElemNotFound, "a", "s"));
    }

    @Test
    public void dsqlMessageIdsAreInTheirBundles()
    {
        for (String id : new String[] { "unrecognizedExpressionNode", "unrecognizedOperand",
            "cannotGenerateOutputMapRef", "unsupportedFunction", "unknownLoopingElement" })
        {
            // Three arguments are passed. A text starting with "!" is taken as an id that was not
            // found, and "x" in the text shows that the first argument was substituted.
            String text = com.valtano.transform.map.dsqlgen.Messages.getMessage(id, "x", "y", "z");
            assertFalse(text.startsWith("!"), id);
            assertTrue(text.contains("x"), text);
        }
        for (String id : new String[] { "monitorBuildingBegin", "monitorBuildingOperands", "monitorBuilding",
            "monitorResolvingRefsBegin", "monitorResolvingRefs", "unresolvedRefable" })
        {
            // Only the lookup is checked here, not the substitution.
            assertFalse(com.valtano.transform.struct.dsqlgen.Messages.getMessage(id, "x", "y").startsWith("!"), id);
        }
    }
}
