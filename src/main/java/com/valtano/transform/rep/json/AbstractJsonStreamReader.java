/*
 * Base class for JSON input readers. parseSubclass builds a Jackson parser over the inherited
 * reader, with comments allowed, and hands it to the subclass's readSubClass. The class also gives
 * helpers for cleaning node names, looking up attributes, finding nested arrays and pulling out
 * ISODATE and NumberLong values. Buffer-by-buffer processing and offsets are turned off, because
 * the parser reads the whole input.
 */
package com.valtano.transform.rep.json;

import com.valtano.base.BaseNode;
import com.valtano.transform.rep.AbstractFileReader;
import com.valtano.transform.rep.json.tdm.TdmJsonFactory;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.RuntimeEngineInternal;
import com.valtano.transform.struct.ElemNode;
import com.valtano.util.StringUtils;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.util.CharTypes;
import org.xml.sax.SAXException;

public abstract class AbstractJsonStreamReader extends AbstractFileReader implements JsonIO {

    protected RuntimeEngineInternal _runtime;

    public AbstractJsonStreamReader(ExecutionStatusInternal es, RuntimeEngineInternal runtime) {
        super(es);
        _runtime = runtime;
        // Make Jackson treat the backslash as an ordinary character
        // in its shared Latin-1 input table.
        CharTypes.getInputCodeLatin1()['\\'] = 0;
    }

    /**
     * A null name is returned as it is; otherwise the name is trimmed first and then its
     * characters are fixed.
     */
    String formatElemNodeName(String curName) {
        if (curName == null) {
            return curName;
        }
        curName = StringUtils.trim(curName);
        curName = ElemNode.checkAndFixNameCharsStatic(curName);
        return curName;
    }

    boolean hasAttribute(BaseNode node, String attrName) {
        if (node == null)
            return false;
        // Attributes are kept as child nodes under an "Attributes" child, so they are found by
        // path.
        BaseNode childNode = node.findChildByPath("/Attributes/" + attrName);
        return childNode != null;
    }

    void addAttribute(ElemNode node, String attrName) {
        node.addAttribute(attrName, null);
    }

    @Override
    protected boolean processBuffer(int totalRead) throws SAXException, IOException {
        // Processing buffer is not possible for Json, the parser consumes
        // all data or throws
        return false;
    }

    @Override
    public int getOffset() {
        return 0;
    }

    public boolean isByteLocator() {
        return false;
    }

    /**
     * Returns the first child that carries the JSON_ARRAY_ARRAY attribute, or null if the node or
     * its child list is null or no child has it.
     */
    BaseNode findArrayInArray(BaseNode elemNode) {
        if (elemNode == null) {
            return null;
        }

        List<BaseNode> childrenElemNode = elemNode.childrenList();
        if (childrenElemNode == null) {
            return null;
        }

        for (BaseNode child : childrenElemNode) {
            boolean isChildArray = hasAttribute(child, JSON_ARRAY_ARRAY);
            if (isChildArray == true) {
                return child;
            }
        }

        return null;
    }

    String retrieveIsoDate(String text) {
        // The markers are matched without regard to case, so isodate("x") yields x; empty content
        // gives null.
        String date = StringUtils.substringBetweenCaseInsensitive(text, "ISODATE(\"", "\")");

        if (date == null || date.isEmpty()) {
            return null;
        }

        return date;
    }

    String retrieveNumberLong(String text) {
        // Returns whatever follows the NUMBERLONG marker, matched without regard to case; a
        // missing or empty result gives null.
        String value = StringUtils.substringAfterCaseInsensitive(text, NUMBERLONG);
        if (value == null || value.isEmpty()) {
            return null;
        }
        return value;
    }

    @Override
    public final void parseSubclass() throws IOException, SAXException {
        JsonFactory f = new TdmJsonFactory();
        // _reader is the character source set up by the parent file reader.
        JsonParser jsonParser = f.createJsonParser(_reader);
        jsonParser.enable(JsonParser.Feature.ALLOW_COMMENTS);

        readSubClass(jsonParser);
        jsonParser.close();
    }

    /**
     * Subclasses read all tokens from the parser; the parser is closed after this returns.
     */
    abstract void readSubClass(JsonParser jsonParser) throws IOException, SAXException;
}
