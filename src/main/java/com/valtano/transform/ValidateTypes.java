package com.valtano.transform;

/**
 * Validation options are bit flags meant to be combined with OR, so each value must use a bit no
 * other flag uses.
 */
public class ValidateTypes
{
    // Check the map-structures
    public static final int VAL_MAP_STRUCT = 0x1000;
    // Check for conflicting mappings at the map child level
    public static final int VAL_MAP_CHILD_MAP = 0x2000;
    // Validate the expressions for a map child
    public static final int VAL_MAP_CHILD_MAP_EXPRS = 0x4000;
    // Validate the unmaps for a map child
    public static final int VAL_MAP_CHILD_MAP_REVERSE = 0x8000;
    // Validate the deleted for a map child
    public static final int VAL_MAP_CHILD_MAP_DELETE = 0x10000;

    /**
     * Evaluates to 0x1E000, covering the four child checks but not VAL_MAP_STRUCT.
     */
    public static final int VAL_MAP_CHILD_ALL =
            VAL_MAP_CHILD_MAP |
                    VAL_MAP_CHILD_MAP_EXPRS |
                    VAL_MAP_CHILD_MAP_REVERSE |
                    VAL_MAP_CHILD_MAP_DELETE;

    // Validate structure
    public static final int VAL_STRUCT = 0x20000;

    // Map diff - compare source map, current map
    public static final int VAL_MAP_DIFF = 0x40000;

    // Validate test results
    public static final int VAL_TEST_RESULTS = 0x80000;

    public static final int VAL_EXTRACT_CREATE_MAP_MAP = 0x100000;

    // Extract to extracts
    public static final int VAL_EXTRACT_EXPRS = 0x200000;

    public static final int VAL_MERGE = 0x400000;
}
