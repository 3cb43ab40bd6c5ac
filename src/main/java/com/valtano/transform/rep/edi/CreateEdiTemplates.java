/*
 * Builds and saves the HL loop template structures for 856 shipments: three native-EDI X12
 * layouts, then the XML X12 and VICS forms of the SO_IPorPI layout. execute imports each layout
 * from an XML string through the editor API. A createHlTemplateStruct method then walks the fixed
 * Shipment, Order, ItemPack, Item and Pack paths and writes iteration and emit expressions onto
 * each level, and setExprText swaps each "/type" placeholder for the HL qualifier path. Instance
 * fields carry state between these steps: setupNames fixes the loop, segment and element names and
 * the namespace prefix, createHlTemplateStructStart sets the VICS suffixes, and _templateStruct
 * holds the struct just built, which must be saved before the next build replaces it.
 */
package com.valtano.transform.rep.edi;

import com.valtano.transform.EditorApi;
import com.valtano.transform.ExecutableInRuntime;
import com.valtano.transform.expr.ExprParser;
import com.valtano.transform.runtime.RuntimeEngineInternal;
import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.StructNode;
import com.valtano.util.StringUtils;
import com.valtano.util.Util;

/**
 * Runs through execute with a runtime engine; the other public methods rely on _editorApi and on
 * the name fields that execute sets before calling them.
 */
public class CreateEdiTemplates implements ExecutableInRuntime
{

    /**
     * SO_IPorPI, SOPI and SOIP are used as the last path step of the saved template names, e.g.
     * FEDI_X12_856 + "/" + SOPI gives "Templates/EDI X12 856/SOPI".
     */
    public static final String SO_IPorPI = "SO_IPorPI";

    public static final String SOPI = "SOPI";

    public static final String SOIP = "SOIP";

    /**
     * Only the SO_IPorPI layout is built for the XML forms, so the VICS and XML X12 template paths
     * end in this type.
     */
    public static final String TEMPLATE_TYPE = SO_IPorPI;

    public static final String TEMPLATES = "Templates";

    public static final String FTEMPLATES = TEMPLATES;

    public static final String EDI_X12_856 = "EDI X12 856";

    /**
     * Folder for the three native-EDI X12 templates, which execute builds first.
     */
    public static final String FEDI_X12_856 = FTEMPLATES
            + "/" + EDI_X12_856;

    public static final String XMLEDI_X12_856 = "XMLEDI X12 856";

    public static final String FXMLEDI_X12_856 = FTEMPLATES
            + "/" + XMLEDI_X12_856;

    public static final String XMLEDI_VICS_856 = "XMLEDI VICS 856";

    public static final String FXMLEDI_VICS_856 = FTEMPLATES
            + "/" + XMLEDI_VICS_856;

    /**
     * Resolves to "Templates/XMLEDI VICS 856/SO_IPorPI"; X12_TEMPLATE below gives the same path
     * with "XMLEDI X12 856".
     */
    public static final String VICS_TEMPLATE    = FXMLEDI_VICS_856
            + "/" + TEMPLATE_TYPE;

    public static final String X12_TEMPLATE     = FXMLEDI_X12_856
            + "/" + TEMPLATE_TYPE;

    /**
     * Every element reference in the generated expression text starts with this parser marker,
     * followed by a slash path such as "/Shipment/Order".
     */
    protected static final String ELEM                   = ExprParser.ELEMREF;

    // The template struct that we create
    protected StructNode          _templateStruct;

    /**
     * Native EDI names are used in any namespace (the EDI rep's, or none when the structure is
     * read as XML), while the XML forms prefix segment and element steps with "default:" (see
     * setupNames).
     */
    protected boolean             _nativeEdi;

    /**
     * Either "*:" for native EDI or "default:" for XML, as chosen by setupNames; it prefixes the
     * segment and element steps of the non-VICS choice path.
     */
    protected String              _namespace;

    // The name of the loop-HL elem that we use as appropriate
    // by name
    protected String              _loopHl;

    // This is the Segment name we use for new HLs
    protected String              _segmentHl;

    // This is the element name we use for new HLs
    protected String              _elementHl03;

    // Optional suffix that is used for proper structure naming
    protected String              _orderSuff             = "";

    /**
     * The suffixes stay empty unless createHlTemplateStructStart runs with vics set, which sets
     * them to "_2", "_5" and "_4". Nothing resets them, so a later non-VICS build on the same
     * instance would keep the VICS suffixes; execute therefore does the VICS build last.
     */
    protected String              _itemSuff              = "";

    protected String              _packSuff              = "";

    /**
     * SO_IPorPI layout in XML form, with the HL loop spelled out at each level as Loop-HL,
     * Segment-HL and Element-735. These match the names execute passes to setupNames before using
     * this text, so "/type" becomes "/Loop-HL/Segment-HL/Element-735".
     */
    public static final String    HL_HLNESTED_TEMPLATE   = ""
                                                                 + "<Shipment>"
                                                                 + "<Loop-HL>"
                                                                 + "<Segment-HL>"
                                                                 + "<Element-735/>"
                                                                 + "</Segment-HL>"
                                                                 + "</Loop-HL>" // Shipment HL loop
                                                                 + "  <Order>" // Order Start
                                                                 + "<Loop-HL>" // Order HL loop
                                                                 + "<Segment-HL>"
                                                                 + "<Element-735/>"
                                                                 + "</Segment-HL>"
                                                                 + "</Loop-HL>" // Order HL loop
                                                                 + "    <ItemPack>"

                                                                 + "      <Item>" // Item start
                                                                 + "<Loop-HL>" // Item HL loop
                                                                 + "<Segment-HL>"
                                                                 + "<Element-735/>"
                                                                 + "</Segment-HL>"
                                                                 + "</Loop-HL>" // Item HL loop
                                                                 + "        <Pack>" // Pack Start
                                                                 + "<Loop-HL>" // Pack HL loop
                                                                 + "<Segment-HL>"
                                                                 + "<Element-735/>"
                                                                 + "</Segment-HL>"
                                                                 + "</Loop-HL>" // Pack HL loop
                                                                 + "        </Pack>" // Pack End
                                                                 + "      </Item>" // Item End

                                                                 // This is order sensitive, they can be in different order
                                                                 // and that can impact the handles which should match.
                                                                 + "      <Pack>" // Pack Start
                                                                 + "<Loop-HL>" // Pack HL loop
                                                                 + "<Segment-HL>"
                                                                 + "<Element-735/>"
                                                                 + "</Segment-HL>"
                                                                 + "</Loop-HL>" // Pack HL loop
                                                                 + "        <Item>" // Item Start
                                                                 + "<Loop-HL>" // Item HL loop
                                                                 + "<Segment-HL>"
                                                                 + "<Element-735/>"
                                                                 + "</Segment-HL>"
                                                                 + "</Loop-HL>" // Item HL loop
                                                                 + "        </Item>" // Item End
                                                                 + "      </Pack>" // Pack End
                                                                 + "    </ItemPack>" // ItemPack end
                                                                 + "  </Order>" // Order end
                                                                 + "</Shipment>";

    /**
     * Same layout with VICS names: the Shipment loop has no suffix, Order uses "_2", Pack "_4" and
     * Item "_5". These match the suffixes createHlTemplateStructStart sets when vics is true;
     * changing one without the other breaks the paths that setExprText builds.
     */
    public static final String    HL_HLNESTED_TEMPLATE_VICS = ""
                                                                    + "<Shipment>"
                                                                    + "<Loop-HL>"
                                                                    + "<Segment-HL>"
                                                                    + "<Element-735/>"
                                                                    + "</Segment-HL>"
                                                                    + "</Loop-HL>" // Shipment HL loop
                                                                    + "  <Order>" // Order Start
                                                                    + "<Loop-HL_2>" // Order HL loop
                                                                    + "<Segment-HL_2>"
                                                                    + "<Element-735_2/>"
                                                                    + "</Segment-HL_2>"
                                                                    + "</Loop-HL_2>" // Order HL loop
                                                                    + "    <ItemPack>"

                                                                    + "      <Item>" // Item start
                                                                    + "<Loop-HL_5>" // Item HL loop
                                                                    + "<Segment-HL_5>"
                                                                    + "<Element-735_5/>"
                                                                    + "</Segment-HL_5>"
                                                                    + "</Loop-HL_5>" // Item HL loop
                                                                    + "        <Pack>" // Pack Start
                                                                    + "<Loop-HL_4>" // Pack HL loop
                                                                    + "<Segment-HL_4>"
                                                                    + "<Element-735_4/>"
                                                                    + "</Segment-HL_4>"
                                                                    + "</Loop-HL_4>" // Pack HL loop
                                                                    + "        </Pack>" // Pack End
                                                                    + "      </Item>" // Item End

                                                                    // This is order sensitive, they can be in different order
                                                                    // and that can impact the handles which should match.
                                                                    + "      <Pack>" // Pack Start
                                                                    + "<Loop-HL_4>" // Pack HL loop
                                                                    + "<Segment-HL_4>"
                                                                    + "<Element-735_4/>"
                                                                    + "</Segment-HL_4>"
                                                                    + "</Loop-HL_4>" // Pack HL loop
                                                                    + "        <Item>" // Item Start
                                                                    + "<Loop-HL_5>" // Item HL loop
                                                                    + "<Segment-HL_5>"
                                                                    + "<Element-735_5/>"
                                                                    + "</Segment-HL_5>"
                                                                    + "</Loop-HL_5>" // Item HL loop
                                                                    + "        </Item>" // Item End
                                                                    + "      </Pack>" // Pack End
                                                                    + "    </ItemPack>" // ItemPack end
                                                                    + "  </Order>" // Order end
                                                                    + "</Shipment>";

    // Structure where an order has some items that are packed and some that are
    // not.
    // Because the parent position is used to determine the names for the HLs
    // (tied back to the original item), we must have a disambiguator to make
    // sure
    // the names don't conflict.
    // "$$" marks where the HL loop is inserted.
    protected static final String HL_SO_IPorPI         = ""
                                                               + "<Shipment>"
                                                               + "$$"
                                                               + "  <Order>"
                                                               + "$$"
                                                               + "    <ItemPack>"
                                                               + "      <Item>"
                                                               + "$$"
                                                               + "        <Pack>"
                                                               + "$$"
                                                               + "        </Pack>"
                                                               + "      </Item>"
                                                               + "      <Pack>"
                                                               + "$$"
                                                               + "        <Item>"
                                                               + "$$"
                                                               + "        </Item>"
                                                               + "      </Pack>"
                                                               + "    </ItemPack>"
                                                               + "  </Order>"
                                                               + "</Shipment>";

    // Structure where step by step nesting is used only, none of the peers
    protected static final String HL_SOPI              = ""
                                                               + "<Shipment>"
                                                               + "$$"
                                                               + "  <Order>"
                                                               + "$$"
                                                               + "      <Pack>"
                                                               + "$$"
                                                               + "        <Item>"
                                                               + "$$"
                                                               + "        </Item>"
                                                               + "      </Pack>"
                                                               + "  </Order>"
                                                               + "</Shipment>";

    // Structure where step by step nesting is used only, none of the peers
    protected static final String HL_SOIP              = ""
                                                               + "<Shipment>"
                                                               + "$$"
                                                               + "  <Order>"
                                                               + "$$"
                                                               + "      <Item>"
                                                               + "$$"
                                                               + "        <Pack>"
                                                               + "$$"
                                                               + "        </Pack>"
                                                               + "      </Item>"
                                                               + "  </Order>"
                                                               + "</Shipment>";

    /**
     * Set at the start of execute. createHlTemplateStructStart imports each struct through it, so
     * it must be set before any create method runs.
     */
    protected EditorApi           _editorApi;

    /**
     * Passed to setExpr as PLUS_ONE or !PLUS_ONE to choose whether a level's range starts one past
     * the parent's loop index.
     */
    protected static final boolean PLUS_ONE = true;

    /**
     * Passed to the create methods as VICS or !VICS to select suffixed names and prefix-matching
     * XPath names.
     */
    public static final boolean VICS = true;

    protected void setExprText(ElemNode elemNode, int exprType, String text,
            String suffix) throws Exception
    {
        // This is the qualifier path for the level. Native X12 with no suffix gives
        // "/Loop-HL/HL/HL03", and the VICS Order level with "_2" gives
        // "/Loop-HL_2/Segment-HL_2/Element-735_2".
        String replaceText = "/" + _loopHl + suffix
                + "/" + _segmentHl + suffix
                + "/" + _elementHl03 + suffix;

        // The expression builders write "/type" after a level path as a placeholder, so
        // "<elem>/Shipment/Order/type" becomes a path to that level's HL03 or Element-735 value.
        // The choice expressions contain no "/type", so for them there is nothing to replace.
        text = StringUtils.replace(text, "/type", replaceText);

        elemNode.setExprText(exprType, text);
    }

    /**
     * Looks up a node by slash path from the struct's root element, e.g.
     * "/Shipment/Order/ItemPack", and casts the result to ElemNode.
     */
    protected ElemNode findElem(StructNode structNode, String path) {
        return (ElemNode)structNode.getRootElem().findChildByPath(path);
    }

    /**
     * Set the XPath names for all of the children, so that they match the
     * proper thing.
     * 
     * @param prefix
     */
    protected void setXPathName(ElemNode elemNode, String prefix)
    {
        // Only nodes whose names start with the prefix get the name-matching XPath, so a VICS
        // "Loop-HL_4" matches any child whose name starts with "Loop-HL". Nodes with other names
        // are left as they are, but their children are still visited.
        if (elemNode.getName().startsWith(prefix)) {
            elemNode.setXpathName("child::*[fn:starts-with(fn:name(), '"
                    + prefix + "')]");
        }

        int len = elemNode.getChildCount();
        for (int i = 0; i < len; i++) {
            setXPathName((ElemNode)elemNode.getChildAt(i), prefix);
        }
    }

    // parentHandle is the handle used if the loop if the parent if the holder
    // for this element is a structlevel elem
    // in which case we need the handle, otherwise it is the prior element
    protected String startEndIndex(String parentElem, String parentHandle,
            boolean plusOne)
    {
        // Builds the start index of an IndexRangeLoop, including its surrounding commas. With
        // plusOne, parent "/Shipment" and handle "Shipment" it gives ",Add(Constant(["1"]),
        // LoopIndex(<elem>/Shipment([refType="1",refHandle="Shipment"]))),", which is one past the
        // parent loop's index.
        if (plusOne) {
            return ",Add(Constant([\"1\"]), LoopIndex(" + ELEM + parentElem
                    + "([refType=\"1\""
                    + (parentHandle != null
                            ? ",refHandle=\"" + parentHandle + "\""
                            : "")
                    + "]))),";
        }

        // Without plusOne the parent's loop index is used as it is. The refHandle is left out when
        // parentHandle is null, as for Item and Pack directly under ItemPack.
        return ",LoopIndex(" + ELEM + parentElem + "([refType=\"1\""
                + (parentHandle != null
                        ? ",refHandle=\"" + parentHandle + "\""
                        : "")
                + "])),";
    }

    protected void setChoiceExpr(ElemNode elemNode, String parentElem,
            String suffix, String filterLetter, boolean vics) throws Exception
    {
        String choiceConst;
        // VICS element names carry a suffix, so the choice value is matched by name prefix at any
        // depth. Otherwise the namespace-qualified path is used, e.g.
        // "/default:Segment-HL/default:Element-735/text()" for XML or "/*:HL/*:HL03/text()" for
        // native EDI.
        if (vics) {
            choiceConst = "//child::*[fn:starts-with(fn:name(), '"
                    + _elementHl03 + "')]/text()";
        }
        else {
            choiceConst = "/" + _namespace
                    + _segmentHl + "/" + _namespace
                    + _elementHl03 + "/text()";
        }

        setExprText(elemNode, ElemNode.EMIT_EXPR,

                "Equal" + "(" + "  LoopVariable" + "     (" + ELEM + parentElem
                        + "([refType=\"1\"])"
                        + "     ,Constant([\"" + choiceConst + "\"]))"
                        + "  ,Constant([\"" + filterLetter + "\"]))",
                suffix);
    }

    // Sets the loop expression for one HL level; parentHandle may be null
    protected void setExpr(ElemNode elemNode, String parentElem,
            String parentHandle,
            String levelName,
            String suffix,
            String filterLetter,
            String endFilterLetters,
            boolean plusOne) throws Exception
    {
        // Each HL level may repeat without bound, is hidden, and groups its members as a sequence.
        elemNode.setOccurMaxTimes(-1);
        elemNode.setVisible(false);
        elemNode.setGroupType(ElemNode.GROUP_SEQUENCE);

        // Only VICS levels have a suffix, so only they get a template anchor, which is set to the
        // suffix itself, e.g. "_4" for Pack.
        if (suffix.length() > 0) {
            elemNode.setTemplateAnchor(suffix);
        }

        StringBuffer sb = new StringBuffer();
        // The loop handle is the level name, and the loop runs over the level path, e.g.
        // IndexRangeLoop([handle="Order"],<elem>/Shipment/Order followed by the start index.
        sb.append("IndexRangeLoop(" + "[handle=\"" + levelName + "\"]," + ELEM
                + parentElem
                + "/" + levelName
                + startEndIndex(parentElem, parentHandle, plusOne)
                + ",Or(");

        // Adds one Equal per end letter, all joined inside the Or. endFilterLetters holds the
        // letters of the enclosing levels, so "IOS" for Pack under Item gives three tests against
        // "<elem>/Shipment/Order/ItemPack/Item/Pack/type".
        char[] l = endFilterLetters.toCharArray();
        for (int i = 0; i < l.length; i++) {
            if (i > 0) {
                sb.append(",");
            }

            sb.append("Equal" + "(" + ELEM + parentElem
                    + "/" + levelName
                    + "/" + "type"
                    + ","
                    + "Constant" + "([\"" + l[i] + "\"])"
                    + ")");
        }

        // Closes the Or, then tests the level's own letter and scopes the loop to the enclosing
        // Shipment with refType 2, the same context the ItemPack loop uses.
        sb.append("),"
                + "Equal" + "(" + ELEM + parentElem
                + "/" + levelName
                + "/" + "type"
                + ","
                + "Constant" + "([\"" + filterLetter + "\"])"
                + "),"
                + ",EnclosingContext(" + ELEM
                + "/" + "Shipment(" + "[refType=\""
                + "2"
                + "\"])" + ")"
                + ")");

        // Every "/type" step written above is replaced here. For native Order, each test ends up
        // reading "<elem>/Shipment/Order/Loop-HL/HL/HL03".
        setExprText(elemNode, ElemNode.ITER_EXPR,
                sb.toString(), suffix);
    }

    public void createHlTemplateStructStart(String name, String templateText,
            boolean vics) throws Exception
    {

        // VICS names carry a suffix, so after import the loop, segment and element nodes are given
        // prefix-matching XPath names. The import call itself is the same for both forms.
        if (vics) {
            // The full thing as a string
            _templateStruct = _editorApi.importStructFromString(null, name,
                    templateText);

            setXPathName(_templateStruct.getRootElem(), _loopHl);
            setXPathName(_templateStruct.getRootElem(), _segmentHl);
            setXPathName(_templateStruct.getRootElem(), _elementHl03);
        }
        else {
            _templateStruct = _editorApi.importStructFromString(null, name,
                    templateText);
        }

        // The suffixes must be set before the Order setExpr below and before the caller's level
        // setups, since all of them read these fields.
        if (vics) {
            _orderSuff = "_2";
            _packSuff = "_4";
            _itemSuff = "_5";
        }

        // Shipment is the outermost loop: a SimpleLoop over HLs whose type is "S". Its setExprText
        // passes an empty suffix even for VICS, which matches the unsuffixed Loop-HL under
        // Shipment in the VICS template.
        ElemNode elemNode = findElem(_templateStruct, "/Shipment");
        elemNode.setOccurMaxTimes(-1);
        elemNode.setVisible(false);
        setExprText(elemNode, ElemNode.ITER_EXPR,

                "SimpleLoop"
                        + "([handle=\"Shipment\"]," + ELEM
                        + "/Shipment" +
                        "    ,Equal"
                        + "(" + ELEM + "/Shipment"
                        + "/type,Constant([\"S\"]))" +
                        "    )",
                "");

        // Order is present in every layout, so it is set up here. Its range starts one past the
        // Shipment loop index, its end test is type "S" and its filter is "O".
        elemNode = findElem(_templateStruct, "/Shipment/Order");
        String parentElem = "/Shipment";

        setExpr(elemNode, parentElem, "Shipment", "Order", _orderSuff, "O", "S",
                PLUS_ONE);
    }

    /**
     * Builds the layout in which an Order's ItemPack choice holds either Items with Packs inside
     * them or Packs with Items inside them.
     */
    public void createHlTemplateStructSO_IPorPI(String name,
            String templateText,
            boolean vics) throws Exception
    {

        ElemNode elemNode;
        String parentElem;

        createHlTemplateStructStart(name, templateText, vics);

        elemNode = findElem(_templateStruct, "/Shipment/Order/ItemPack");
        // ItemPack is a hidden, unbounded choice group. Its SimpleLoop takes the single index one
        // past the Order loop index, within the Shipment context.
        if (elemNode != null) {
            elemNode.setOccurMaxTimes(-1);
            elemNode.setVisible(false);
            elemNode.setGroupType(ElemNode.GROUP_CHOICE);

            setExprText(elemNode, ElemNode.ITER_EXPR,

                    "SimpleLoop"
                            + "(" + ELEM + "/Shipment"
                            + "/Order/ItemPack"
                            + ","
                            + "SingleIndex" + "("
                            + "Add" + "("
                            + "Constant" + "([\"1\"]), "
                            + "LoopIndex" + "("
                            + ELEM + "/Shipment/Order"
                            + "([refType=\"1\"])"
                            + ")"
                            + "))"
                            + ",,EnclosingContext(" + ELEM
                            + "/Shipment([refType=\""
                            + "2"
                            + "\"])"
                            + "))",
                    "");
        }

        elemNode = findElem(_templateStruct, "/Shipment/Order/ItemPack/Item");
        parentElem = "/Shipment/Order/ItemPack";

        // This emit expression picks the Item branch when the parent's HL qualifier is "I". Its
        // range then uses the ItemPack loop index without adding one, and with no handle.
        setChoiceExpr(elemNode, parentElem, _itemSuff, "I", vics);

        setExpr(elemNode, parentElem, null, "Item", _itemSuff, "I", "OS",
                !PLUS_ONE);

        elemNode = findElem(_templateStruct, "/Shipment/Order/ItemPack/Item/Pack");
        parentElem = "/Shipment/Order/ItemPack/Item";

        // Pack inside Item starts one past the Item loop index, using handle "Item", and tests
        // "I", "O" and "S" as end letters.
        setExpr(elemNode, parentElem, "Item", "Pack", _packSuff, "P", "IOS",
                PLUS_ONE);

        elemNode = findElem(_templateStruct, "/Shipment/Order/ItemPack/Pack");
        parentElem = "/Shipment/Order/ItemPack";

        // Mirrors the Item branch: Pack is chosen on "P", and the Item nested inside it uses the
        // Pack handle with end letters "POS".
        setChoiceExpr(elemNode, parentElem, _packSuff, "P", vics);

        setExpr(elemNode, parentElem, null, "Pack", _packSuff, "P", "OS",
                !PLUS_ONE);

        elemNode = findElem(_templateStruct,
                "/Shipment/Order/ItemPack/Pack/Item");
        parentElem = "/Shipment/Order/ItemPack/Pack";

        setExpr(elemNode, parentElem, "Pack", "Item", _itemSuff, "I", "POS",
                PLUS_ONE);
    }

    /**
     * Builds the layout in which each Order holds Items and each Item holds Packs, with no choice
     * group. Both levels start one past their parent's loop index.
     */
    public void createHlTemplateStructSOIP(String name,
            String templateText,
            boolean vics) throws Exception
    {

        createHlTemplateStructStart(name, templateText, vics);

        ElemNode elemNode = findElem(_templateStruct, "/Shipment/Order/Item");
        String parentElem = "/Shipment/Order";

        setExpr(elemNode, parentElem, "Order", "Item", _itemSuff, "I", "OS",
                PLUS_ONE);

        elemNode = findElem(_templateStruct, "/Shipment/Order/Item/Pack");
        parentElem = "/Shipment/Order/Item";

        setExpr(elemNode, parentElem, "Item", "Pack", _packSuff, "P", "IOS",
                PLUS_ONE);
    }

    /**
     * Builds the layout in which Packs sit under the Order and Items sit under each Pack.
     */
    public void createHlTemplateStructSOPI(String name,
            String templateText,
            boolean vics) throws Exception
    {

        createHlTemplateStructStart(name, templateText, vics);

        ElemNode elemNode = findElem(_templateStruct, "/Shipment/Order/Pack");
        String parentElem = "/Shipment/Order";

        // Pack gets the same "P" emit expression that the SO_IPorPI choice members use.
        setChoiceExpr(elemNode, parentElem, _packSuff, "P", vics);

        setExpr(elemNode, parentElem, "Order", "Pack", _packSuff, "P", "OS",
                PLUS_ONE);

        elemNode = findElem(_templateStruct, "/Shipment/Order/Pack/Item");
        parentElem = "/Shipment/Order/Pack";

        setExpr(elemNode, parentElem, "Pack", "Item", _itemSuff, "I", "POS",
                PLUS_ONE);
    }

    public void setupNames(String loop, String segment, String element) {
        // _nativeEdi must be set before this call, because it picks the namespace prefix for
        // non-VICS choice paths.
        if (!_nativeEdi) {
            _namespace = "default:";
        }
        else {
            _namespace = "*:";
        }

        // These are the loop, segment and element steps that setExprText puts in place of "/type",
        // and the prefixes the VICS XPath naming matches.
        _loopHl = loop;
        _segmentHl = segment;
        _elementHl03 = element;
    }

    @Override
    public void execute(RuntimeEngineInternal runtime) {
        try {
            // The editor API must be in place before any template is imported.
            _editorApi = (EditorApi)runtime.getEditorApi();

            _nativeEdi = true;
            // In native EDI the HL segment is named "HL" and its qualifier element "HL03".
            setupNames("Loop-HL", "HL", "HL03");

            // X12
            String templateText = HL_SO_IPorPI
                    .replace("$$", "<"
                            + "Loop-HL" + ">"
                            + "<" + "HL" + ">"
                            + "<HL03/>"
                            + "</" + "HL" + ">"
                            + "</" + "Loop-HL" + ">");

            createHlTemplateStructSO_IPorPI(
                    FEDI_X12_856 + "/" + SO_IPorPI,
                    templateText,
                    !VICS);
            // Each build replaces _templateStruct, so the struct is marked modified and saved
            // before the next build starts.
            _templateStruct.modified(0);
            _templateStruct.doSave(0);

            // X12
            templateText = HL_SOPI.replace("$$", "<"
                    + "Loop-HL" + ">"
                    + "<" + "HL" + ">"
                    + "<HL03/>"
                    + "</" + "HL" + ">"
                    + "</" + "Loop-HL" + ">");

            // The same loop markup is placed at the four levels of the SOPI layout, which is saved
            // as "Templates/EDI X12 856/SOPI".
            createHlTemplateStructSOPI(
                    FEDI_X12_856 + "/" + SOPI,
                    templateText,
                    !VICS);
            _templateStruct.modified(0);
            _templateStruct.doSave(0);

            templateText = HL_SOIP.replace("$$", "<"
                    + "Loop-HL" + ">"
                    + "<" + "HL" + ">"
                    + "<HL03/>"
                    + "</" + "HL" + ">"
                    + "</" + "Loop-HL" + ">");

            // SOIP gets the same four-level treatment, with Items under the Order and Packs under
            // each Item.
            createHlTemplateStructSOIP(
                    FEDI_X12_856 + "/" + SOIP,
                    templateText,
                    !VICS);
            _templateStruct.modified(0);
            _templateStruct.doSave(0);

            // The XML forms use the "default:" namespace, so _nativeEdi is cleared before
            // setupNames reads it.
            _nativeEdi = false;

            // These XML names serve both remaining builds. Their template strings already spell
            // out the loops with these names, so no "$$" replacement is done.
            setupNames("Loop-HL", "Segment-HL", "Element-735");

            // XML X12
            createHlTemplateStructSO_IPorPI(X12_TEMPLATE,
                    HL_HLNESTED_TEMPLATE,
                    !VICS);
            _templateStruct.modified(0);
            _templateStruct.doSave(0);

            // VICS
            createHlTemplateStructSO_IPorPI(VICS_TEMPLATE,
                    HL_HLNESTED_TEMPLATE_VICS,
                    VICS);
            _templateStruct.modified(0);
            _templateStruct.doSave(0);
        }
        catch (Exception ex) {
            // Any failure in an import or expression step goes to Util.impossible. Earlier builds
            // have already been saved by then, and the later builds in the try block do not run.
            Util.impossible(ex);
        }
    }
}
