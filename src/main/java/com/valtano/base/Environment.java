package com.valtano.base;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;

/**
 * Facts about the environment the application runs in. In batch test mode (system property
 * OSDT_BATCH_TEST set to anything but "false") clocks are replaced by a fixed time so that test
 * output is the same from run to run.
 */
public class Environment
{
    public static final String BATCH_TEST_PROPERTY = "OSDT_BATCH_TEST";

    /** The fixed time used in batch test mode */
    public static OffsetDateTime _testDateTime = OffsetDateTime.of(2000, 1, 1, 12, 0, 0, 0,
        ZoneOffset.UTC);

    public static boolean isBatchTestMode()
    {
        String prop = System.getProperty(BATCH_TEST_PROPERTY);
        return prop != null && !prop.equalsIgnoreCase("false");
    }

    /** Milliseconds since the epoch; the fixed test time in batch test mode */
    public static long getTimestamp()
    {
        if (isBatchTestMode())
            return _testDateTime.toInstant().toEpochMilli();
        return System.currentTimeMillis();
    }
}
