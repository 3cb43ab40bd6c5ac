/*
 * Holds the fixed rep-kind name strings and the integer type numbers of node kinds, grouped in
 * numeric ranges by family, plus OLD_TO_NEW_TYPES, a flat array that pairs old type names with
 * current numbers. In that array each even index holds a name and the next odd index its number
 * (autoboxed to Integer), so entries must be added two at a time or every later name shifts onto
 * the wrong number. Several old names there map to 1 rather than to a named constant. Every type
 * number declared here is distinct.
 */
package com.valtano.transform;

/**
 * Type numbers for export/import and for general identification.
 */

public interface NodeTypeNumbers
{
    /**
     * Rep names are display-case strings that do not line up with the REP_ constants by suffix;
     * for example there is REP_NAME_FLAT but the numbered constant is REP_DELIMITED.
     */
    public static final String REP_NAME_XML = "XML";

    public static final String REP_NAME_EDI = "EDI";

    public static final String REP_NAME_FLAT = "Flat";

    public static final String REP_NAME_DATABASE = "Database";

    public static final String REP_NAME_JAVA = "Java";

    public static final String REP_NAME_MAP = "Map";

    public static final String REP_NAME_NCPDP = "NCPDP";

    public static final String REP_NAME_JSON = "JSON";

    public static final String REP_NAME_AVRO = "AVRO";

    public static final String REP_NAME_COBOL = "Cobol";

    public static final String REP_NAME_IDOCS = "IDocs";

    public static final String REP_NAME_HL7V2 = "Hl7v2";

    public static final String REP_NAME_CSV = "CSV";

    /**
     * Starts with a space, so appending it to a rep name gives "XML Runtime" rather than
     * "XMLRuntime".
     */
    public static final String REP_RUNTIME_SUFFIX = " Runtime";

    public static final int FUNC_BUILTIN_DIR = 140;

    /**
     * Struct definitions
     */
    public static final int STRUCT = 150;

    /**
     * NamespaceHolderDelegate passes this to findType(...).createNode() to build each namespace
     * entry, including the placeholder at index 0; the old name "structNamespaceEntry" also maps
     * to it.
     */
    public static final int STRUCT_NAMESPACE_ENTRY = 161;

    /**
     * Reps
     */
    public static final int REP_HEADER = 162;

    /**
     * 163 and 164 are unused; the doc-ref and elem numbers continue at 165 to 167.
     */
    public static final int DOCREF_HEADER = 165;

    public static final int DOCREF = 166;

    public static final int ELEM = 167;

    /**
     * Rep kinds take one number each from 170 (generic) through 183 (CSV), with 184 to 189 left
     * free before MAP at 190.
     */
    public static final int REP = 170;

    public static final int REP_EDI = 171;

    public static final int REP_XML = 172;

    public static final int REP_DELIMITED = 173;

    public static final int REP_DATABASE = 174;

    public static final int REP_JAVA = 175;

    public static final int REP_NCPDP = 176;

    public static final int REP_JSON = 177;

    public static final int REP_MAP = 178;

    public static final int REP_AVRO = 179;

    public static final int REP_COBOL = 180;

    public static final int REP_IDOCS = 181;

    public static final int REP_HL7V2 = 182;

    public static final int REP_CSV = 183;

    /**
     * Map definitions
     */
    public static final int MAP = 190;

    public static final int MAP_ELEM = 200;

    public static final int MAP_REF_HEADER = 201;

    public static final int MAP_REF = 202;

    /**
     * Func nodes
     */
    public static final int FUNC = 210;

    public static final int FUNC_USER = 211;

    public static final int FUNC_ARG = 212;

    /**
     * Namespaces
     */

    public static final int NAMESPACE_CONTAINER = 220;

    public static final int NAMESPACE_ROOT = 221;

    public static final int NAMESPACE = 222;

    /**
     * Expr
     */
    public static final int EXPR = 230;

    /**
     * Expression kinds run contiguously from 230 to 234.
     */
    public static final int EXPR_MAP_ELEM_REF = 231;

    public static final int EXPR_ELEM_REF = 232;

    public static final int EXPR_FUNC_ARG = 233;

    public static final int EXPR_ITER_FUNC_ARG = 234;

    /**
     * Database
     */
    public static final int DATABASE = 240;

    /**
     * Report
     */
    public static final int REPORT = 250;

    /**
     * Test Case
     */
    public static final int TEST_CASE = 262;

    /**
     * Test-case kinds run contiguously from 262 to 266.
     */
    public static final int TEST_CASE_ROOT = 263;

    public static final int TEST_CASE_INPUT_VALUE_HEADER = 264;

    public static final int TEST_CASE_OUTPUT_VALUE_HEADER = 265;

    public static final int TEST_CASE_VALUE = 266;

    /**
     * Partners
     */
    public static final int PARTNER = 270;

    /**
     * Delim elements and the holder of them
     */
    public static final int DELIM_ELEM = 280;

    /**
     * The old name "exprHolder" in OLD_TO_NEW_TYPES resolves to this number.
     */
    public static final int EXPR_HOLDER = 281;

    /**
     * Value maps
     */
    public static final int VALUE_MAP = 282;

    /**
     * Runtime docs
     */
    public static final int RUNTIME_ELEM = 283;
    
    /**
     * Code Generation
     */
    public static final int CODEGEN_BASE = 300;

    /**
     * Code-generation kinds run contiguously from 300 to 314.
     */
    public static final int CODEGEN_MAPELEM = 301;

    public static final int CODEGEN_COUNT = 302;

    public static final int CODEGEN_VALIDATE = 303;

    public static final int CODEGEN_IFOCCURS = 304;

    public static final int CODEGEN_CHOICE = 305;

    public static final int CODEGEN_OPTIONAL = 306;

    public static final int CODEGEN_NULL = 307;

    public static final int CODEGEN_ITER = 308;

    public static final int CODEGEN_IO = 309;

    public static final int CODEGEN_VALUE = 310;

    public static final int CODEGEN_PREAMBLE = 311;

    public static final int CODEGEN_CONTEXT_STACK_MANAGER = 312;

    public static final int CODEGEN_GEN_EXPR = 313;

    public static final int CODEGEN_CONTEXT = 314;

    /**
     * FuncBase subclasses
     */
    public static final int FUNC_AGCOPYNODE = 400;

    /**
     * FuncBase subclass numbers run contiguously from 400 to 408.
     */
    public static final int FUNC_AGNUMERICNODE = 401;

    public static final int FUNC_BINARYCOPYNODE = 402;

    public static final int FUNC_BOOLEANNODE = 403;

    public static final int FUNC_ITERSORTKEYNODE = 404;

    public static final int FUNC_XPATHNODE = 405;

    public static final int FUNC_BINARYCONVERTNODE = 406;

    public static final int FUNC_COMPARENODE = 407;

    public static final int FUNC_RIGHTALIGNNODE = 408;

    /**
     * Executable Maps
     */
    public static final int MAP_QUICKBOOKS = 500;

    /**
     * Executable map kinds run from 500 to 503.
     */
    public static final int MAP_DIREXEC = 501;

    public static final int MAP_DIRPOLL = 502;

    public static final int MAP_REPORT = 503;

    /**
     * Rep runtime nodes
     */
    public static final int REP_RUNTIME = 690;

    /**
     * For the first ten reps the runtime number is the rep number plus 520: REP_EDI 171 gives 691,
     * and REP_AVRO 179 gives 699.
     */
    public static final int REP_RUNTIME_EDI = 691;

    public static final int REP_RUNTIME_XML = 692;

    public static final int REP_RUNTIME_DELIMITED = 693;

    public static final int REP_RUNTIME_DATABASE = 694;

    public static final int REP_RUNTIME_JAVA = 695;

    public static final int REP_RUNTIME_NCPDP = 696;

    public static final int REP_RUNTIME_JSON = 697;

    public static final int REP_RUNTIME_MAP = 698;

    public static final int REP_RUNTIME_AVRO = 699;

    /**
     * Runtime folder nodes
     */
    public static final int FOLDER_RUNTIME_OPEN = 700;

    public static final int FOLDER_RUNTIME_CLOSE = 701;

    /**
     * Runtime editor structure
     */
    public static final int EDITOR_RUNTIME_STRUCT = 702;

    /**
     * Because 700 to 702 are taken by the folder and editor nodes, the runtime numbers resume at
     * 703. The offset for COBOL, IDOCS, HL7V2 and CSV is therefore 523 instead of 520: REP_COBOL
     * 180 gives 703.
     */
    public static final int REP_RUNTIME_COBOL = 703;

    public static final int REP_RUNTIME_IDOCS = 704;

    public static final int REP_RUNTIME_HL7V2 = 705;

    /**
     * Last runtime number shown: REP_CSV 183 plus 523 gives 706. Adding 520 instead would land on
     * 703, which is already REP_RUNTIME_COBOL.
     */
    public static final int REP_RUNTIME_CSV = 706;

    /**
     * Maps old type names to the current type numbers.
     */
    public static final Object[] OLD_TO_NEW_TYPES =
    {
        // Removed types map to a generic type
        "exprHolder", EXPR_HOLDER, "funcBuiltinDir", FUNC_BUILTIN_DIR,
        "struct", STRUCT, "structRefHeader", 1, "docHeader",
        1, "structNamespaceEntry", STRUCT_NAMESPACE_ENTRY,
        "repHeader", REP_HEADER, "rep", REP, "repEdi", REP_EDI, "repXml", REP_XML,
        "repDelimited", REP_DELIMITED, "repDatabase", REP_DATABASE, "mapDocRefHeader",
        DOCREF_HEADER, "mapDocRef", DOCREF, "elem", ELEM, "map", MAP, "mapElem", MAP_ELEM,
        "mapRefHeader", MAP_REF_HEADER, "mapRef", MAP_REF, "func", FUNC, "funcUser",
        FUNC_USER, "funcArg", FUNC_ARG, "namespaceContainer", NAMESPACE_CONTAINER,
        "namespaceRoot", NAMESPACE_ROOT, "namespace", NAMESPACE, "expr", EXPR,
        "exprMapElemRef", EXPR_MAP_ELEM_REF, "exprElemRef", EXPR_ELEM_REF,
        "exprFuncArg", EXPR_FUNC_ARG, "exprIterFuncArg", EXPR_ITER_FUNC_ARG, "database",
        DATABASE, "report", REPORT, "testCase", TEST_CASE, "testCaseRoot",
        TEST_CASE_ROOT, "testCaseInputValueHeader", TEST_CASE_INPUT_VALUE_HEADER,
        "testCaseOutputValueHeader", TEST_CASE_OUTPUT_VALUE_HEADER, "testCaseValue",
        TEST_CASE_VALUE, "partner", PARTNER, "delimElem", DELIM_ELEM,
        "doc", 1

    };
}
