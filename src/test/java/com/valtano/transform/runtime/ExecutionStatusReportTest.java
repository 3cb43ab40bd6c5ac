/*
 * Checks ExecutionStatusImpl's report text and merging without a running platform. Each test gives
 * it a proxy RuntimeEngineInternal, adds items by severity and code, and compares toString with
 * the expected lines. The report opens with the overall severity by name, then lists each item by
 * severity name and code, with line, column, text and exception where set. Merging with add must
 * not repeat items already present, and after reset only the items added later are reported.
 */
package com.valtano.transform.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.lang.reflect.Proxy;

import org.junit.jupiter.api.Test;
import org.talend.transform.runtime.common.SeverityLevel;

/**
 * The status CommandLineRuntime prints after a run: overall severity, then one line per item.
 */
class ExecutionStatusReportTest {

    /**
     * Every report line ends in the platform's line separator, so the expected text is built with
     * it.
     */
    private static final String NL = System.lineSeparator();

    @Test
    void overallSeverityAndText() {
        // The status only keeps the engine for the items it creates; no platform is needed.
        RuntimeEngineInternal rt = (RuntimeEngineInternal) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[] { RuntimeEngineInternal.class }, (p, m, a) -> null);
        ExecutionStatusImpl es = new ExecutionStatusImpl(rt);
        // In the report, severity 1 prints as Info, 2 as Warning and 4 as Error.
        es.addItem(1, 10).setText("just so you know");
        StatusItemImpl warn = es.addItem(2, 20);
        warn.setText("look here");
        warn.setLineNumber(3);
        warn.setColumnNumber(7);
        // The exception is printed on its own indented line after "Error 504".
        es.addItem(4, 504, new IllegalArgumentException("bad date"));

        // The overall severity is 4 here, the largest of the item severities 1, 2 and 4.
        assertEquals(4, es.getOverallSeverity());
        assertEquals(SeverityLevel.ERROR, es.getHighestSeverityLevel());
        assertFalse(es.isOK());
        assertEquals("Overall severity: Error" + NL
                     + "Info 10: just so you know" + NL
                     + "Warning 20 line 3 column 7: look here" + NL
                     + "Error 504" + NL
                     + "  Exception: java.lang.IllegalArgumentException: bad date" + NL,
                     es.toString());
    }

    /** A status merged into one that holds some of its items keeps each item once */
    @Test
    void mergedStatusKeepsEachItemOnce() {
        RuntimeEngineInternal rt = (RuntimeEngineInternal) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[] { RuntimeEngineInternal.class }, (p, m, a) -> null);
        ExecutionStatusImpl es = new ExecutionStatusImpl(rt);
        // es holds 20 and 21; other holds 22, 20 and 21 with the same texts, so the merge adds
        // only 22.
        es.addItem(2, 20).setText("a");
        es.addItem(2, 21).setText("b");
        ExecutionStatusImpl other = new ExecutionStatusImpl(rt);
        other.addItem(2, 22).setText("c");
        other.addItem(2, 20).setText("a");
        other.addItem(2, 21).setText("b");
        es.add(other);

        assertEquals("Overall severity: Warning" + NL
                     + "Warning 20: a" + NL
                     + "Warning 21: b" + NL
                     + "Warning 22: c" + NL,
                     es.toString());
    }

    /** A status reset after a merge takes new items again */
    @Test
    void resetStatusTakesNewItemsAfterAMerge() {
        RuntimeEngineInternal rt = (RuntimeEngineInternal) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[] { RuntimeEngineInternal.class }, (p, m, a) -> null);
        ExecutionStatusImpl es = new ExecutionStatusImpl(rt);
        es.addItem(2, 20).setText("a");
        ExecutionStatusImpl other = new ExecutionStatusImpl(rt);
        other.addItem(2, 20).setText("a");
        es.add(other);
        // reset after the merge, so 21 is the only item reported and the overall severity is
        // Warning.
        es.reset();
        es.addItem(2, 21).setText("b");

        assertEquals("Overall severity: Warning" + NL
                     + "Warning 21: b" + NL,
                     es.toString());
    }
}
