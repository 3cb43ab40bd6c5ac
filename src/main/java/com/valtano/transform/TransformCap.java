/*
 * Declares the capability contract for the transform product and its shared constants. The CAT_
 * values are category indexes and the FUNC_ values are single-bit function flags; an
 * implementation keeps one bit mask per category and tests a flag with a bitwise AND. String
 * constants build plugin and project identifiers by concatenating onto PLUGIN_ID or DATA_PREFIX.
 * The X12_DATA_ indexes select entries from the X12 data plugin arrays. The getters expose startup
 * tree expansion levels, directories to expand, resources to hide, the default repository name and
 * the available map types.
 */
package com.valtano.transform;

import com.valtano.base.Cap;

import java.util.List;

public interface TransformCap extends Cap
{
    public static final String PLUGIN_ID = "com.valtano.transform";

    /**
     * Derived plugin ids, for example RUNTIME_PLUGIN_ID is "com.valtano.transform.runtime".
     */
    public static final String JAVA_PLUGIN_ID = PLUGIN_ID + ".java";

    public static final String RUNTIME_PLUGIN_ID = PLUGIN_ID + ".runtime";

    /**
     * Category numbers up to CAT_LAST are used as array indexes, so each must stay within 0 to
     * CAT_LAST.
     */
    public static final int CAT_STRUCT = 8;

    public static final int CAT_ELEM = 9;

    public static final int CAT_MAP = 10;

    public static final int CAT_MAPELEM = 11;

    public static final int CAT_FUNC = 12;

    public static final int CAT_FUNC_USER = 13;

    public static final int CAT_NAMESPACECONTAINER = 14;

    public static final int CAT_PARTNER = 15;

    public static final int CAT_DOC = 16;

    public static final int CAT_TEST_SUITE = 17;

    public static final int CAT_DATABASE = 18; // For database definitions

    public static final int CAT_REPORT = 19;

    public static final int CAT_MAP_SET = 20; // Map sets

    /**
     * No category value 21 is declared in this list.
     */
    public static final int CAT_EXPR = 22;

    public static final int CAT_REP = 23;

    // EDI representations
    public static final int CAT_EDI = 24;

    // Delimited representations
    public static final int CAT_DELIM = 25;

    // XML representations
    public static final int CAT_XML = 26;

    public static final int CAT_JAVA = 27; // Java interface

    public static final int CAT_NCPDP = 28; // NCPDP specific processing

    public static final int CAT_EXAMPLES = 29;

    public static final int CAT_SEARCH = 30;

    public static final int CAT_GS1_STARTUP_TEXT = 31;

    /**
     * CAT_LAST must equal the highest category number, because the implementation sizes its
     * per-category array as CAT_LAST + 1, which is 32 entries.
     */
    public static final int CAT_LAST = 31;

    /**
     * The function flags occupy bits 16 through 21, so each can be ORed into one category mask
     * without overlapping the others.
     */
    public static final int FUNC_HAVE_EXPR = (1 << 16);

    public static final int FUNC_TEST_DOC_PANEL = (1 << 17);

    public static final int FUNC_AUTOLOAD_TEST_DOC = (1 << 18);

    public static final int FUNC_SHOW_INHERIT_DETAILS = (1 << 19);

    public static final int FUNC_USE_DESCRIPTION = (1 << 20);

    public static final int FUNC_AUTO_FIX_NAMESPACE_MISMATCH = (1 << 21);

    public static final String DATA_PREFIX = "com.valtano.data";

    public static final String BUILTIN_PROJECT = "Builtin";

    public static final String BUILTIN_PLUGIN = DATA_PREFIX + ".transform.builtin";

    public static final String EXAMPLES_PROJECT = "Examples";

    /**
     * Both the prefix and the project name equal "Examples", so the EDI examples project is
     * "Examples EDI".
     */
    public static final String EXAMPLES_PROJECT_PREFIX = EXAMPLES_PROJECT;

    public static final String EXAMPLES_EDI_PROJECT = EXAMPLES_PROJECT + " EDI";

    public static final String EXAMPLES_PLUGIN_PREFIX = DATA_PREFIX + ".transform.examples";

    public static final String EXAMPLES_PLUGIN = EXAMPLES_PLUGIN_PREFIX;

    /**
     * Gives "com.valtano.data.transform.examples.edi".
     */
    public static final String EXAMPLES_EDI_PLUGIN = EXAMPLES_PLUGIN + ".edi";

    public static final String EDIFACT_SCRIPT_PROJECT = "EDIFACT";

    public static final String X12_SCRIPT_PROJECT = "X12DisaTableData";

    /**
     * These indexes select entries in X12_DATA, for example X12_DATA_5010 = 1 gives DATA_PREFIX +
     * ".standard.x12.5010hipaa".
     */
    public static final int X12_DATA_HIPAA_4010 = 0;

    public static final int X12_DATA_HIPAA_5010 = 1;

    public static final int X12_DATA_4010 = 2;

    public static final int X12_DATA_4030 = 3;

    public static final String[] X12_DATA = {
       DATA_PREFIX + ".standard.x12.4010hipaa",
       DATA_PREFIX + ".standard.x12.5010hipaa", DATA_PREFIX + ".standard.x12.4010",
       DATA_PREFIX + ".standard.x12.4030" };

    /**
     * Only two entries exist, so only indexes 0 and 1 (the HIPAA sets) have an examples plugin;
     * indexing this array with X12_DATA_4010 or X12_DATA_4030 would throw
     * ArrayIndexOutOfBoundsException.
     */
    public static final String[] X12_DATA_EXAMPLES = {
       DATA_PREFIX + ".standard.x12.4010hipaa.examples",
       DATA_PREFIX + ".standard.x12.5010hipaa.examples" };

    public int getInitialMainExpandLevel();

    public int getInitialStructEditorExpandLevel();

    public List getStructDirsToExpand();

    public List getResourcesToHide();

    public String getDefaultReposName();

    public List<MapType> getMapTypes();
}
