/*
 * Distinct integer codes for transform tree action kinds, used as TreeAction action values and
 * turned back into names by TransformTreeAction.actionTypeName.
 */
package com.valtano.transform;

public interface TransformTreeActions
{
    public static final int DROP_ELEM = 1024;
    public static final int DROP_STRUCT_TO_IO = 1025;
    public static final int DROP_ELEM_ON_EXPR = 1027;
    public static final int DROP_MAP = 1028;
    public static final int REVERT_MAP_ELEM = 1029;
    public static final int DROP_FUNC = 1030;
    public static final int DROP_STRUCT = 1032;
    public static final int EXPAND_RECURSIVE = 1033;
    public static final int REMOVE_RECURSIVE = 1034;
    public static final int UNROLL_LOOP = 1035;
    public static final int SPLIT_LOOP = 1036;
    public static final int UNROLL_LOOP_QUAL = 1037;
}
