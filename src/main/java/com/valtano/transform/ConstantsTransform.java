package com.valtano.transform;

public class ConstantsTransform
{
    public static final String TRANSFORM_ABBR = "osdt";
    
    /**
     * Log names are derived from this prefix, e.g. INFREQUENT_LOG is
     * "com.valtano.transform.infrequent".
     */
    public static final String PROP_PREFIX = "com.valtano.transform";

    public static final String LOG_PREFIX = "com.valtano";

    // Will log when an entry for the project could not be found
    public static final String PROJECT_MISS_LOG = PROP_PREFIX + ".projectMiss";

    public static final String LOG_PROP_PREFIX = PROP_PREFIX;
        
    // Logs that represent infrequent events
    public static final String INFREQUENT_LOG = LOG_PROP_PREFIX + ".infrequent";

    // Logs that represent frequent events
    public static final String FREQUENT_LOG = LOG_PROP_PREFIX + ".frequent";

    // Do code generation
    public static final String CODEGEN_PROP =
            LOG_PROP_PREFIX + ".codegen";

    // Prefix for attributes that we attach to various model elements
    public static final String ATTR_PREFIX = "__" + TRANSFORM_ABBR + "__";
}
