/*
 * Maps icon image names to the integer icon codes used elsewhere. The string constants are icon
 * image names. The int constants take the consecutive values 0, 1, 2 and so on, in declaration
 * order, from the shared counter. The rows of _icons are listed in that same order, so each int
 * code indexes the row of names that makes up its icon. Each row starts with a base name and may
 * add state names such as new, modified, inherited or reference.
 */
package com.valtano.transform;

// We track the icon names, but we also return an int
public class Icons
{
	// The name of the rep or LabelNode
	public static final String FSTRUCT = "struct";
	public static final String FMAP = "map";
	public static final String FELEM = "elem";
	public static final String FCODEVALUE = "codevalue";

	/**
	 * Input and output reference marks, paired with FELEM in the ELEM_REF_IN and ELEM_REF_OUT
	 * rows.
	 */
	public static final String FINPUTREF = "inputref";
	public static final String FOUTPUTREF = "outputref";

	// Used for elements under a namespace
	public static final String FNAMESPACECONTAINER = "namespaceContainer";

	public static final String FFUNC = "func";
	public static final String FFUNCARG = "func-arg";

	public static final String FNAMESPACE = "namespace";
	/**
	 * Paired with FELEM for the entries that cannot be used, MAP_ELEM_INVALID and
	 * ELEM_REF_INVALID, which share the same row.
	 */
	public static final String FDISABLED = "disabled";
	public static final String FATTRIBUTE = "attribute";
	public static final String FMEMBER = "member";
	public static final String FREP = "rep";
	public static final String FTESTCASE = "testcase";
	public static final String FTESTCASEVALUEHEADER = "testcase_value_header";
	public static final String FTESTCASEINPUTVALUE = "testcase_input_value";
	public static final String FTESTCASEOUTPUTVALUE = "testcase_output_value";

	/**
	 * Appears both as an added name after FFOLDER in INHERITS_FOLDER and as the base name before
	 * FMAP in INHERITS_MAP.
	 */
	public static final String FINHERITFOLDER = "inherit_folder";

	public static final String FFOLDEROPEN = "directory-open";
	public static final String FFOLDERCLOSE = "directory-close";

	public static final String FEDITORSTRUCT = "struct_editor";

	// Modifiers of states
	public static final String FNEW = "new";
	/**
	 * Added after a base name to build the _REF variants, for example STRUCT_REF is { FSTRUCT,
	 * FREFERENCE }.
	 */
	public static final String FREFERENCE = "reference";
	public static final String FMODIFIED = "modified";
	public static final String FINHERITED = "inherited";

	public static final String FUSERFUNC = "userfunc";

	public static final String FFILE = "file_obj";

	public static final String FSAVE = "save";
	public static final String FDATABASE = "database";
	public static final String FIMPORT = "import";
	public static final String FEXPORT = "export";
	public static final String FUNDO = "undo";
	public static final String FREDO = "redo";
	public static final String FCUT = "cut";
	public static final String FCOPY = "copy";
	public static final String FPASTE = "paste";
	public static final String FBACK = "back";
	public static final String FFORWARD = "forward";

	public static final String FPROJECT = "prj_obj";
	public static final String FPROJECTCLOSED = "cprj_obj";

	public static final String FSEARCH = "search_src";

	public static final String FFOLDER = "folder";
	public static final String FTESTFAIL = "testfail";
	public static final String FTESTOK = "testok";
	public static final String FTESTRUN = "testrun";
	public static final String FTEST = "test";

	public static final String FREMOVEALL = "removeall";

	public static final String FDOCFOLDER = "doc_folder";

	public static final String FMAPTESTRUN = "maptestrun";

	public static final String FDOC = "page_obj";

	/**
	 * Java runs static initializers in the order they are written, so this counter must be
	 * declared above the int codes. Each _count++ hands out the current value and then increments
	 * it, so the codes are distinct and have no gaps.
	 */
	private static int _count = 0;
	/**
	 * The first code, 0. Inserting, removing or moving a constant shifts every code after it, so
	 * the matching row in _icons must be changed at the same position or later codes will index
	 * the wrong names.
	 */
	public static final int STRUCT = _count++;
	public static final int MAP = _count++;
	public static final int FUNC = _count++;
	public static final int FUNC_USER = _count++;
	public static final int STRUCT_REF = _count++;
	public static final int MAP_REF = _count++;
	public static final int STRUCT_ELEM = _count++;
	public static final int STRUCT_ELEM_ATTR = _count++;
	public static final int STRUCT_ELEM_VALUE = _count++;
	public static final int STRUCT_ELEM_MEMBER = _count++;
	/**
	 * Worked example: counting from STRUCT = 0, this code is 10 and STRUCT_ELEM_MODIFIED_ATTR is
	 * 11. _icons[11] is { FELEM, FMODIFIED, FATTRIBUTE, FINHERITED }, so a modified element also
	 * carries the inherited name.
	 */
	public static final int STRUCT_ELEM_MODIFIED = _count++;
	public static final int STRUCT_ELEM_MODIFIED_ATTR = _count++;
	public static final int STRUCT_ELEM_MODIFIED_VALUE = _count++;
	public static final int STRUCT_ELEM_MODIFIED_MEMBER = _count++;
	public static final int STRUCT_ELEM_NEW = _count++;
	public static final int STRUCT_ELEM_NEW_ATTR = _count++;
	public static final int STRUCT_ELEM_NEW_VALUE = _count++;
	public static final int STRUCT_ELEM_NEW_MEMBER = _count++;
	public static final int STRUCT_ELEM_INHERITED = _count++;
	public static final int STRUCT_ELEM_INHERITED_ATTR = _count++;
	public static final int STRUCT_ELEM_INHERITED_VALUE = _count++;
	public static final int STRUCT_ELEM_INHERITED_MEMBER = _count++;
	/**
	 * Codes can differ while their rows are identical. MAP_ELEM_NEW has the same names as
	 * STRUCT_ELEM_NEW, and this code has the same names as ELEM_REF_INVALID.
	 */
	public static final int MAP_ELEM_INVALID = _count++;
	public static final int MAP_ELEM_NEW = _count++;
	public static final int FUNC_ARG = _count++;
	public static final int REP = _count++;
	public static final int ELEM_REF_IN = _count++;
	public static final int ELEM_REF_OUT = _count++;
	public static final int ELEM_REF_INVALID = _count++;
	public static final int EXPR = _count++;
	public static final int EXPR_FUNC_ARG = _count++;
	public static final int STRUCT_NEW = _count++;
	public static final int MAP_NEW = _count++;
	public static final int FUNC_USER_NEW = _count++;
	public static final int BUTTON_SAVE = _count++;
	public static final int BUTTON_IMPORT = _count++;
	public static final int BUTTON_EXPORT = _count++;
	public static final int BUTTON_UNDO = _count++;
	public static final int BUTTON_REDO = _count++;
	public static final int BUTTON_CUT = _count++;
	public static final int BUTTON_COPY = _count++;
	public static final int BUTTON_PASTE = _count++;
	public static final int BUTTON_BACK = _count++;
	public static final int BUTTON_FORWARD = _count++;
	public static final int BUTTON_TESTRUN = _count++;
	public static final int NAMESPACE_CONTAINER = _count++;
	public static final int NAMESPACE_CONTAINER_NEW = _count++;
	/**
	 * NAMESPACE, IO and ENVIRONMENT are separate codes, but all three rows hold only FNAMESPACE.
	 */
	public static final int NAMESPACE = _count++;
	public static final int IO = _count++;
	public static final int ENVIRONMENT = _count++;
	public static final int TEST_CASE = _count++;
	public static final int TEST_CASE_VALUE_HEADER = _count++;
	public static final int TEST_CASE_INPUT_VALUE = _count++;
	public static final int TEST_CASE_OUTPUT_VALUE = _count++;
	public static final int PROJECT = _count++;
	public static final int PROJECT_CLOSED = _count++;
	public static final int PROJECT_REF_CONTAINER = _count++;
	public static final int PROJECT_NEW = _count++;
	public static final int PROJECT_REF = _count++;
	public static final int REP_FOLDER = _count++;
	public static final int DOC_FOLDER = _count++;
	public static final int DOC = _count++;
	public static final int DOC_REF = _count++;
	public static final int INHERITS_FOLDER = _count++;
	public static final int INHERITS_MAP = _count++;
	public static final int SEARCH = _count++;
	/**
	 * The rows for SEARCH through TEST_RUN carry no trailing label, so their pairing depends on
	 * position alone: search_src, testfail, testok, test, testrun. This matches the order of these
	 * declarations, where TEST comes before TEST_RUN.
	 */
	public static final int TEST_FAIL = _count++;
	public static final int TEST_OK = _count++;
	public static final int TEST = _count++;
	public static final int TEST_RUN = _count++;
	public static final int DATABASE = _count++;
	public static final int DATABASE_NEW = _count++;
	public static final int FOLDER = _count++;
	public static final int MAP_SET = _count++;
	public static final int MAP_SET_NEW = _count++;
	public static final int FILE = _count++;
	public static final int REMOVEALL = _count++;
	public static final int FOLDER_OPEN = _count++;
	public static final int FOLDER_CLOSE = _count++;
	/**
	 * The last code, 79. After this line _count is 80, which equals both the number of int codes
	 * and the number of rows in _icons.
	 */
	public static final int EDITOR_STRUCT = _count++;

	/**
	 * The rows must stay in exactly the same order as the int codes above. The label comments are
	 * only a guide, and the array position alone decides which code gets which names. A code at or
	 * beyond the row count would make an index into this array throw
	 * ArrayIndexOutOfBoundsException.
	 */
	public static final String[][] _icons = {

	{ FSTRUCT }, // STRUCT

	{ FMAP }, // MAP

	{ FFUNC }, // FUNC

	{ FUSERFUNC }, // FUNC_USER

	{ FSTRUCT, FREFERENCE }, // STRUCT_REF

	{ FMAP, FREFERENCE }, // MAP_REF

	{ FELEM }, // STRUCT_ELEM

	{ FELEM, FATTRIBUTE }, // STRUCT_ELEM_ATTR

	{ FCODEVALUE }, // STRUCT_ELEM_VALUE

	{ FELEM, FMEMBER }, // STRUCT_ELEM_MEMBER

	{ FELEM, FMODIFIED, FINHERITED }, // STRUCT_ELEM_MODIFIED

	{ FELEM, FMODIFIED, FATTRIBUTE, FINHERITED }, // STRUCT_ELEM_MODIFIED_ATTR

	{ FCODEVALUE, FMODIFIED, FINHERITED }, // STRUCT_ELEM_MODIFIED_VALUE

	{ FELEM, FMODIFIED, FMEMBER, FINHERITED }, // STRUCT_ELEM_MODIFIED_MEMBER

	{ FELEM, FNEW }, // STRUCT_ELEM_NEW

	{ FELEM, FNEW, FATTRIBUTE }, // STRUCT_ELEM_NEW_ATTR

	{ FCODEVALUE, FNEW }, // STRUCT_ELEM_NEW_VALUE

	{ FELEM, FNEW, FMEMBER }, // STRUCT_ELEM_NEW_MEMBER

	{ FELEM, FINHERITED }, // STRUCT_ELEM_INHERITED

	{ FELEM, FINHERITED, FATTRIBUTE }, // STRUCT_ELEM_INHERITED_ATTR

	{ FCODEVALUE, FINHERITED }, // STRUCT_ELEM_INHERITED_VALUE

	{ FELEM, FINHERITED, FMEMBER }, // STRUCT_ELEM_INHERITED_MEMBER

	{ FELEM, FDISABLED }, // MAP_ELEM_INVALID

	{ FELEM, FNEW }, // MAP_ELEM_NEW

	{ FFUNCARG }, // FUNC_ARG

	{ FREP }, // REP

	{ FELEM, FINPUTREF }, // ELEM_REF_IN

	{ FELEM, FOUTPUTREF }, // ELEM_REF_OUT

	{ FELEM, FDISABLED }, // ELEM_REF_INVALID

	{ FFUNC }, // EXPR

	{ FFUNCARG }, // EXPR_FUNC_ARG

	{ FSTRUCT, FNEW }, // STRUCT_NEW

	{ FMAP, FNEW }, // MAP_NEW

	{ FUSERFUNC, FNEW }, // FUNC_USER_NEW

	{ FSAVE }, // BUTTON_SAVE

	{ FIMPORT }, // BUTTON_IMPORT

	{ FEXPORT }, // BUTTON_EXPORT

	{ FUNDO }, // BUTTON_UNDO

	{ FREDO }, // BUTTON_REDO

	{ FCUT }, // BUTTON_CUT

	{ FCOPY }, // BUTTON_COPY

	{ FPASTE }, // BUTTON_PASTE

	{ FBACK }, // BUTTON_BACK

	{ FFORWARD }, // BUTTON_FORWARD

	{ FMAPTESTRUN }, // BUTTON_TESTRUN

	{ FNAMESPACECONTAINER }, // NAMESPACE_CONTAINER

	{ FNAMESPACECONTAINER, FNEW }, // NAMESPACE_CONTAINER_NEW

	{ FNAMESPACE }, // NAMESPACE

	{ FNAMESPACE }, // IO

	{ FNAMESPACE }, // ENVIRONMENT

	{ FTESTCASE }, // TEST_CASE

	{ FTESTCASEVALUEHEADER }, // TEST_CASE_VALUE_HEADER

	{ FTESTCASEINPUTVALUE }, // TEST_CASE_INPUT_VALUE

	{ FTESTCASEOUTPUTVALUE }, // TEST_CASE_OUTPUT_VALUE

	{ FPROJECT }, // PROJECT

	{ FPROJECTCLOSED }, // PROJECT_CLOSED

	{ FFOLDER }, // PROJECT_REF_CONTAINER

	{ FPROJECTCLOSED, FNEW }, // PROJECT_NEW

	{ FPROJECTCLOSED, FREFERENCE }, // PROJECT_REF

	{ FFOLDER, FREP }, // REP_FOLDER

	{ FFOLDER, FDOCFOLDER }, // DOC_FOLDER

	{ FDOC }, // DOC

	{ FDOC, FREFERENCE }, // DOC_REF

	{ FFOLDER, FINHERITFOLDER }, // INHERITS_FOLDER

	{ FINHERITFOLDER, FMAP }, // INHERITS_MAP

	{ FSEARCH },

	{ FTESTFAIL },

	{ FTESTOK },

	{ FTEST },

	{ FTESTRUN },

	{ FDATABASE }, // DATABASE

	{ FDATABASE, FNEW }, // DATABASE_NEW

	{ FFOLDER }, // FOLDER

	{ FMAP }, // MAP_SET

	{ FMAP, FNEW }, // MAP_SET_NEW

	{ FFILE },

	{ FREMOVEALL },

	{ FFOLDEROPEN },

	{ FFOLDERCLOSE },

	{ FEDITORSTRUCT }, // EDITOR_STRUCT
	};
}
