/*
 * Builds an element tree that describes the shape of a JSON document, then replays that tree as
 * SAX events. readSubClass creates a root node, and parseValue walks the Jackson token stream
 * recursively, adding one child per field and recording on each array node its element count,
 * element type, null positions and mixed-type markers. parseElemNode then walks the finished tree
 * depth-first and calls startElement and endElement on _contentHandler, with attributes for
 * occurrence, data type, nullability and grouping. While an array is read, its node's
 * occurMinTimes serves as the element counter and its description holds null positions.
 */
package com.valtano.transform.rep.json;

import com.valtano.base.BaseTypeNode;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.Types;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.RuntimeEngineInternal;
import com.valtano.transform.runtime.StatusItemInternal;
import com.valtano.transform.struct.ElemNode;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonToken;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class JsonStreamImporter extends AbstractJsonStreamReader {

    public JsonStreamImporter(RuntimeEngineInternal runtime, ExecutionStatusInternal es) {
        super(es, runtime);
    }

    @Override
    void readSubClass(org.codehaus.jackson.JsonParser jsonParser) throws IOException, SAXException {

        // The root has no parent; the whole tree is built first and only then emitted, so no SAX
        // event is sent for a document that fails to parse.
        ElemNode root = addChildElemNode(null, ROOT);
        try {
            parseValue(jsonParser, root, false);
        } catch (JsonParseException e) {
            // The parse error is recorded with its line and column as a status item and is then
            // rethrown, so the caller still sees the failure.
            notifyJsonParseError(e);
            throw e;
        }

        parseElemNode(root, 0);
    }

    private void parseElemNode(ElemNode currentElemNode, int curSuffix) throws SAXException {
        int currentElemDataType = currentElemNode.getDataType();
        AttributesImpl attrs = new AttributesImpl();

        // An occurMaxTimes of -1 is set by parseValue on every array node, so it marks this node
        // as a repeating element.
        boolean isCurrentLoop = -1 == currentElemNode.getOccurMaxTimes();
        boolean isCurrentJsoMixed = hasAttribute(currentElemNode, JSON_MIXED);
        boolean isCurrentJsonSiffix = hasAttribute(currentElemNode, JSON_SUFFIX);
        boolean isCurrentObjInArray = 44 == currentElemDataType;
        boolean isCurrentArrayInArray = hasAttribute(currentElemNode, JSON_ARRAY_ARRAY);

        if (isCurrentLoop && !isCurrentJsoMixed) {
            adAttibute(attrs, ELEM_OCCUR_MAX, Integer.toString(-1));
        }

        if (isCurrentArrayInArray) {
            String GROUP_TYPE = "_osdtgroupType";
            adAttibute(attrs, GROUP_TYPE, Integer.toString(ElemNode.GROUP_SEQUENCE));
            adAttibute(attrs, JSON_ARRAY_ARRAY, TRUE);
        }

        if (isCurrentJsoMixed) {
            String GROUP_TYPE = "_osdtgroupType";
            adAttibute(attrs, GROUP_TYPE, Integer.toString(ElemNode.GROUP_SEQUENCE));
            adAttibute(attrs, JSON_MIXED, TRUE);
        }

        if (isCurrentJsonSiffix) {
            adAttibute(attrs, JSON_SUFFIX, Integer.toString(curSuffix));
        }

        // Object elements (type 44), mixed arrays and suffixed children get no data type
        // attribute, because their content is described by their children instead.
        if (!isCurrentObjInArray && !isCurrentJsoMixed && !isCurrentJsonSiffix) {
            adAttibute(attrs, ELEM_DATA_TYPE, Integer.toString(currentElemDataType));
        }

        adAttibute(attrs, ELEM_NULLABLE, TRUE);

        // A suffix of 0 or less leaves the name unchanged, so children of non-mixed parents keep
        // their plain names.
        String currentElemName = currentElemNode.getName()
                + (curSuffix <= 0 ? "" : Integer.toString(curSuffix));
        _contentHandler.startElement("", currentElemName, currentElemName, attrs);

        int suffix = 0;
        int curChildSuffix = 0;
        for (Object child : currentElemNode.getChildren()) {
            ElemNode childElemNode = (ElemNode) child;
            if (!childElemNode.isVisible())
                continue;

            boolean isChildJsonSuffix = hasAttribute(childElemNode, JSON_SUFFIX);

            // In a mixed parent, each child takes the next number, and a suffixed child skips one
            // number before and one after its own. For example, children plain, suffixed, plain
            // get suffixes 1, 3 and 5. Outside a mixed parent, curChildSuffix stays 0.
            if (isCurrentJsoMixed) {
                if (isChildJsonSuffix)
                    suffix = suffix + 1;
                suffix = suffix + 1;
                curChildSuffix = suffix;
                if (isChildJsonSuffix)
                    suffix = suffix + 1;
            }

            parseElemNode(childElemNode, curChildSuffix);
        }

        _contentHandler.endElement("", currentElemName, currentElemName);
    }

    private void adAttibute(AttributesImpl attrs, String attrName, String attrValue) {
        attrs.addAttribute("", attrName, attrName, CDATA, attrValue);
    }

    /**
     * Creates an ELEM-typed node with data type 0 and appends it to the parent. A null parent is
     * allowed and is how the root is made.
     */
    private ElemNode addChildElemNode(ElemNode parentElemNode, String aChildName) {
        BaseTypeNode typeNode = _runtime.getNodeTypeManager().getType(NodeTypeNumbers.ELEM);
        ElemNode child = new ElemNode(typeNode);

        child.setNameNoCheck(aChildName);
        child.setDataType(0);

        if (parentElemNode != null)
            parentElemNode.add(child);
        child.setParent(parentElemNode);

        return child;
    }

    /**
     * Adds one anonymous child for each 1-based element position from deb to end. A position whose
     * 0-based index, i - 1, was recorded as null takes its name from type 0, but its data type is
     * still newType. Returns the number of children added.
     */
    private int addAnonNodes(ElemNode node, int deb, int end, int newType) {
        Collection<String> arrayNullChildren = getArrayNullChildren(node);
        int count = 0;
        for (int i = deb; i <= end; i++) {
            boolean isNullChild = arrayNullChildren.contains(String.valueOf(i - 1));
            String anonTypeName = Types.jsonAnonTypeToString(isNullChild ? 0
                    : newType);
            ElemNode oldFirstChild = addChildElemNode(node, anonTypeName);
            oldFirstChild.setDataType(newType);
            count++;
        }
        return count;
    }

    /**
     * Flags the existing children at indexes deb to end with JSON_SUFFIX, which parseElemNode
     * later uses to number them.
     */
    private int addObjNodes(ElemNode node, int deb, int end) {
        int count = 0;
        for (int i = deb; i <= end; i++) {
            addAttribute((ElemNode) node.getChildAt(i), JSON_SUFFIX);
            count++;
        }
        return count;
    }

    /**
     * Called when an array element's type differs from the type recorded so far. On the first mix,
     * it flags the array and adds nodes for all earlier positions, either by suffixing object
     * children or by adding anonymous typed children. It then handles the new element at position
     * count + 1. Returns -1 when the new element is an object, so its fields get suffixed as they
     * arrive; otherwise it returns the number of anonymous nodes added.
     */
    private int setJsonMixed(ElemNode parElemNode, int oldChildDataType, int newChildDataType) {
        boolean isOldChildObj = 44 == oldChildDataType;
        boolean isNewChildObj = 44 == newChildDataType;

        boolean isFirstJsonMixed = !hasAttribute(parElemNode, JSON_MIXED);
        int childOccur = getChildOccur(parElemNode);
        int newMix = 0;

        if (isFirstJsonMixed) {
            addAttribute(parElemNode, JSON_MIXED);

            childOccur = childOccur + 1;

            // add old children
            int deb = 1;
            int end = childOccur - 1;
            if (isOldChildObj)
                addObjNodes(parElemNode, deb, end);
            else
                addAnonNodes(parElemNode, deb, end, oldChildDataType);

            // add new child
            newMix = isNewChildObj ? -1 : addAnonNodes(parElemNode, childOccur, childOccur,
                    newChildDataType);
        } else {
            // add new child
            int deb = childOccur + 1;
            int end = childOccur + 1;
            newMix = isNewChildObj ? -1 : addAnonNodes(parElemNode, deb, end, newChildDataType);
        }

        // 268435456 marks the array as mixed. Because no element type equals it, addChildOccur
        // sends every later element back through this method's non-first branch.
        parElemNode.setDataType(268435456);
        return newMix;
    }

    private void setChildOccur(ElemNode parElemNode, int childOccur) {
        parElemNode.setOccurMinTimes(childOccur);
    }

    private int getChildOccur(ElemNode parElemNode) {
        return parElemNode.getOccurMinTimes();
    }

    /**
     * Records one more array element. The first element fixes the array's data type. A later null
     * in an array that is not yet mixed only logs its position and keeps the type; any other type
     * change makes the array mixed. For example, in [1, null] the null is logged at index 1 and
     * the type stays 22.
     */
    private int addChildOccur(ElemNode parElemNode, int newChildDataType) {
        int oldChildOccur = getChildOccur(parElemNode);
        int oldChildDataType = parElemNode.getDataType();

        boolean isFirstChildOccur = oldChildOccur <= 0;
        boolean isDiffDataType = oldChildDataType != newChildDataType;
        boolean isIgnoreNull = oldChildDataType != 268435456 && newChildDataType == 0;

        int newMix = 0;
        if (isFirstChildOccur)
            parElemNode.setDataType(newChildDataType);
        else if (isDiffDataType)
            newMix = isIgnoreNull ? addArrayNullChild(parElemNode)
                : setJsonMixed(parElemNode, oldChildDataType, newChildDataType);

        // The counter always advances, so the next element's position is one higher, even for a
        // logged null.
        setChildOccur(parElemNode, oldChildOccur + 1);
        return newMix;
    }

    private int addArrayNullChild(ElemNode parElemNode) {
        int lastOccur = getChildOccur(parElemNode);
        String children = parElemNode.getDescription();
        if (children == null)
            children = "";

        StringBuffer childrenBuffer = new StringBuffer(children);
        // lastOccur is the count before this element is counted, so it is the element's 0-based
        // index. In [1, null], the description becomes "%1".
        childrenBuffer.append("%" + lastOccur);
        parElemNode.setDescription(childrenBuffer.toString());

        return 0;
    }

    private Collection<String> getArrayNullChildren(ElemNode parElemNode) {
        String children = parElemNode.getDescription();
        if (children == null)
            return Collections.emptyList();

        // A leading "%" yields an empty first entry, so "%1" splits into "" and "1". Only the
        // index entries can match the positions that addAnonNodes looks up.
        String[] values = children.split("%");
        return Arrays.asList(values);
    }

    /**
     * Recursively reads the JSON values into the node tree.
     *
     * @throws IOException
     * @throws JsonParseException
     * @throws SAXException
     */
    private void parseValue(org.codehaus.jackson.JsonParser jsonParser,
            ElemNode currentElemNode, boolean isArray) throws IOException, SAXException {
        int newType;
        int newMix = 0;

        // Each call consumes one value. A scalar returns right after its token, an object returns
        // at END_OBJECT, and an array returns at END_ARRAY. Inside an array, the caller loops
        // until END_ARRAY is the current token.
        while (true) {

            // 1. get current token
            if (jsonParser.nextToken() == null)
                break;

            JsonToken curTok = jsonParser.getCurrentToken();
            String curText = jsonParser.getText();
            String curName = formatElemNodeName(jsonParser.getCurrentName());

            // 2. analyze
            switch (curTok) {

                case FIELD_NAME:// create a new node
                    ElemNode childElemNode = addChildElemNode(currentElemNode, curName);
                    parseValue(jsonParser, childElemNode, false);

                    // object inside a mixed array
                    if (-1 == newMix) {
                        int lastOccur = getChildOccur(currentElemNode);
                        addObjNodes(currentElemNode, lastOccur, lastOccur);
                    }
                    break;

                case START_ARRAY:// compute the occurrences
                    // array nested in an array
                    if (isArray) {
                        // A nested array becomes a child that takes its parent's name, so its
                        // elements' types are collected on that child rather than on the outer
                        // array.
                        ElemNode arrayChildElemNode = addChildElemNode(currentElemNode,
                                currentElemNode.getName());

                        // arrayChild stands for the nested array; mark it as a loop
                        // and as an array in an array
                        arrayChildElemNode.setOccurMaxTimes(-1);
                        addAttribute(arrayChildElemNode, JSON_ARRAY_ARRAY);

                        // arrayChild's children represent the children's types of current
                        // nested-array
                        do {
                            parseValue(jsonParser, arrayChildElemNode, true);
                        } while (JsonToken.END_ARRAY != jsonParser.getCurrentToken());
                        // Breaks instead of returning, because the nested array counts as only one
                        // element of the outer array, which is still being read.
                        break;
                    }
                    // plain array element
                    else {
                        currentElemNode.setOccurMaxTimes(-1);

                        do {
                            parseValue(jsonParser, currentElemNode, true);
                        } while (JsonToken.END_ARRAY != jsonParser.getCurrentToken());

                        // reset the child occurrence counter used while reading the array
                        currentElemNode.setOccurMinTimes(0);
                    }
                    return;

                case END_ARRAY:
                    return;

                case START_OBJECT:
                    if (isArray) {
                        // 44 is the type that marks an object element. The result is kept in
                        // newMix so that the FIELD_NAME case can tell whether the object sits in a
                        // mixed array.
                        newMix = addChildOccur(currentElemNode, 44);
                    }
                    break;

                case END_OBJECT:
                    return;

                default:
                    newType = convertToken2Type(curTok, curText);
                    if (isArray) {
                        // A scalar inside an array adds to the array node's occurrence tally,
                        // while a scalar field sets the type of its own node.
                        addChildOccur(currentElemNode, newType);
                    } else {
                        currentElemNode.setDataType(newType);
                    }
                    return;
            }
        }
    }

    private void notifyJsonParseError(JsonParseException e) {
        String message = e.getLocalizedMessage();
        StatusItemInternal si = _results.addItem(4, 1400);
        si.setLineNumber(e.getLocation().getLineNr());
        si.setColumnNumber(e.getLocation().getColumnNr());
        si.setText(message);
    }

    private int convertToken2Type(JsonToken currentToken, String currentText) {
        int newType;
        switch (currentToken) {
            case VALUE_STRING:
                // Strings that retrieveIsoDate or retrieveNumberLong recognize get types 30 and
                // 13; all other strings get 2.
                String isoDate = retrieveIsoDate(currentText);
                if (isoDate != null)
                    return 30;

                String numberLong = retrieveNumberLong(currentText);
                if (numberLong != null)
                    return 13;

                newType = 2;
                break;

            case VALUE_NUMBER_INT:
                newType = 22;
                break;

            case VALUE_NUMBER_FLOAT:
                // Only an exponent marker "e" or "E" selects 21; every other float gets 22, the same
                // type as an integer.
                newType = currentText.contains("e") || currentText.contains("E") ? 21 : 22;
                break;

            case VALUE_TRUE:
            case VALUE_FALSE:
                newType = 1;
                break;

            case VALUE_NULL:
                newType = 0;
                break;

            default:
                newType = 0;
                break;
        }

        return newType;
    }
}
