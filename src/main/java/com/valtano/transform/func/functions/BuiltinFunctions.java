package com.valtano.transform.func.functions;

/**
 * The builtin functions live in the Functions folder of the builtin project, in one folder per
 * category. A function named without its folder is looked up in these folders, in order.
 */
public class BuiltinFunctions
{
    private static final String[] SEARCH_PATH = { "", "General/", "Special/", "Loop/", "Loop/Filters/",
        "Aggregate/", "Database/", "IO/", "Masking/" };

    /** Folder prefixes, relative to the Functions folder, that a relative function name is tried in */
    public static String[] getSearchPath()
    {
        return SEARCH_PATH.clone();
    }
}
