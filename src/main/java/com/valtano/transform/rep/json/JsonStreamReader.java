/*
 * Reads one JSON value from a Jackson parser and replays it as SAX start, characters and end
 * events, steering each JSON name to an element node in a BaseNode tree. readSubClass starts the
 * recursive parseValue at the root node, and each call reads tokens until the value it was entered
 * for is finished, recursing for field values and array items. startElement and endElement record
 * the parser position in _currentLine and _currentCol and drop an event whose notIgnore flag is
 * false, which is how arrays emit one element per item. Unmapped names are reported as status
 * items, and their values are read with a null node, which consumes them without element events.
 */
package com.valtano.transform.rep.json;

import com.valtano.base.BaseNode;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.RuntimeElemHelper;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.RuntimeEngineInternal;
import com.valtano.transform.runtime.StatusItemInternal;
import com.valtano.transform.runtime.func.IoRuntime;
import com.valtano.transform.runtime.rep.JsonRepRuntimeImpl;
import com.valtano.util.LocatorReader;

import java.io.IOException;
import java.util.List;

import javax.xml.XMLConstants;

import org.codehaus.jackson.JsonLocation;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonStreamContext;
import org.codehaus.jackson.JsonToken;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Turns a Jackson token stream into SAX events. A tree of BaseNode elements decides which JSON
 * names become which elements in the "urn:valtano:rep:json" namespace.
 */
public class JsonStreamReader extends AbstractJsonStreamReader implements LocatorReader
{
    /**
     * Prefix bound to the JSON rep namespace; set by setIoRuntime, which the constructor calls,
     * and used to build every qualified element and attribute name.
     */
    protected String _namespacePrefix;
    /**
     * Node the whole document is mapped against; readSubClass starts parsing here.
     */
    protected RuntimeElemNode _rootElem;


    public JsonStreamReader(MapExecutionContextInternal ec,
            JsonRepRuntimeImpl repNode, IoRuntime ioRuntime, RuntimeElemNode rootElem)
    {
        // The status collection comes from the execution context, and the rep's runtime is cast to
        // the internal engine type that the base class takes.
        super(ec.getExecutionStatusInternal(), (RuntimeEngineInternal)repNode.getRuntime());
        // Going through setIoRuntime rather than a plain field store means _namespacePrefix is
        // ready before any element event is sent.
        setIoRuntime(ioRuntime);
        _rootElem = rootElem ;
    }

    @Override
    void readSubClass( final JsonParser jsonParser ) throws IOException, SAXException
    {
        // The root value is entered with all three flags false, so its object or scalar emits its
        // own start and end.
        parseValue(jsonParser, _rootElem, false, false, false);
    }


    /**
     * A true is1stElemOfArray skips the start event, because the array case already opened the
     * element; a true isJsonSuffix or isJsonName skips an object's own start and end, because an
     * enclosing element stands in for it. A null elemNode still consumes the value but sends no
     * element events.
     */
    private void parseValue( final JsonParser jsonParser, final BaseNode elemNode, final boolean is1stElemOfArray, final boolean isJsonSuffix,
            final boolean isJsonName) throws IOException, SAXException
    {
        JsonToken curTok;
        String curText;
        // The context the value sits in, which the parser is back in once the value is consumed.
        final JsonStreamContext valueContext = jsonParser.getParsingContext();

        while (jsonParser.nextToken() != null)
        {
            curTok = jsonParser.getCurrentToken();
            curText = jsonParser.getText();
            String curName = formatElemNodeName(jsonParser.getCurrentName());

            BaseNode childElemNode;

            switch (curTok) {

                case VALUE_NUMBER_INT:
                case VALUE_NUMBER_FLOAT:
                case VALUE_EMBEDDED_OBJECT:
                case VALUE_TRUE:
                case VALUE_FALSE:
                    break;

                case VALUE_STRING:
                    // A string in a recognised ISO date or NumberLong form is replaced by the
                    // helper's text, then falls to the shared scalar emission after the switch.
                    String isoDate = retrieveIsoDate(curText);
                    if(isoDate != null){
                        curText = isoDate;
                        break;
                    }
                    String numberLong = retrieveNumberLong(curText);
                    if(numberLong != null){
                        curText = numberLong ;
                    }
                    break;

                case VALUE_NULL:
                    // A null becomes an empty element with xsi:nil set to TRUE; as with scalars,
                    // its start is skipped for a first array item, but its end is always sent.
                    startElement(elemNode, jsonParser, !is1stElemOfArray, buildNullElemAttribute());
                    endElement(elemNode, jsonParser, true);
                    return;

                case START_OBJECT:
                    // After opening the element, the loop reads the object's field names; the
                    // matching END_OBJECT returns.
                    startElement(elemNode, jsonParser, (!is1stElemOfArray && !isJsonSuffix && !isJsonName));
                    continue;

                case END_OBJECT:
                    endElement(elemNode, jsonParser, (!isJsonSuffix && !isJsonName));
                    return;

                case START_ARRAY:
                    // A JSON_MIXED node maps the array by position: the first item goes to the
                    // first visible child, the next item to the next visible child, each with that
                    // child's own JSON_SUFFIX setting.
                    boolean isJsonMixed = hasAttribute(elemNode, JSON_MIXED);
                    if(isJsonMixed){
                        startElement(elemNode, jsonParser, !is1stElemOfArray);
                        List<BaseNode> childrenElemNode = elemNode.childrenList();
                        for (BaseNode child : childrenElemNode) {
                            if(!child.isVisible()){
                                continue;
                            }
                            boolean isChildJsonSiffix = hasAttribute(child, JSON_SUFFIX);
                            parseValue(jsonParser, child, false, isChildJsonSiffix, false);
                        }
                        // After the last child's item, this step moves onto the array's closing
                        // token, so the element's end position is taken there.
                        jsonParser.nextToken();
                        endElement(elemNode, jsonParser, true);
                        return;
                    }
                    // When findArrayInArray returns a child, each inner array is read through that
                    // child and wrapped in its own element for elemNode; for example, [[1],[2]] on
                    // node a with child b gives <a><b>1</b></a><a><b>2</b></a>.
                    final BaseNode arrayChildElemNode = findArrayInArray(elemNode);
                    if (arrayChildElemNode != null){
                        startElement(elemNode, jsonParser, !is1stElemOfArray);
                        do {
                            parseValue(jsonParser, arrayChildElemNode, false, false, false);
                        } while ((JsonToken.END_ARRAY != jsonParser.getCurrentToken()));
                        endElement(elemNode, jsonParser, true);
                        // An empty array's END_ARRAY was read by the child, which ends this value.
                        // Otherwise further inner arrays and the END_ARRAY are read by the loop.
                        if (jsonParser.getParsingContext() == valueContext) {
                            return;
                        }
                        continue;
                    }
                    boolean isFirst = true;
                    if(!isJsonMixed){
                        // Plain arrays repeat elemNode once per item: the element opens here, the
                        // first item skips its start, and each later item opens and closes its
                        // own. So [1,2] on node x gives <x>1</x><x>2</x>, and [] gives a single
                        // empty x.
                        startElement(elemNode, jsonParser, true);
                    }
                    else {
                        return;
                    }
                    do {
                        parseValue(jsonParser, elemNode, isFirst, false, false);
                        isFirst = false;
                    } while (JsonToken.END_ARRAY != jsonParser.getCurrentToken());
                    return;

                case END_ARRAY:
                    // Only a first-item call ends the element, which happens for an empty array;
                    // after a non-empty array, the last item has already closed it.
                    endElement(elemNode, jsonParser, is1stElemOfArray);
                    return;

                case NOT_AVAILABLE:
                    continue;

                case FIELD_NAME:
                    childElemNode = null;
                    if(isJsonSuffix){
                        // For a suffix node, every field's value is read into elemNode itself
                        // instead of into a child found by name.
                        childElemNode = elemNode;
                        parseValue(jsonParser, childElemNode, false, false, false);
                        continue;
                    }
                    // Lookup order: a child whose name matches the formatted field name; then a
                    // child carrying the JSON_NAME attribute, emitted with the field name in that
                    // attribute; otherwise the field is reported and its value is skipped.
                    childElemNode = (elemNode == null ? null : elemNode.findChildByName(curName));
                    if(childElemNode != null){
                        parseValue(jsonParser, childElemNode, false, false, false);
                        continue;
                    }
                    childElemNode = retrieveJsonNameChildNode(elemNode);
                    if(childElemNode != null){
                        // The wrapper element is started and ended here, so isJsonName tells the
                        // nested call not to emit the object's own start and end.
                        startElement(childElemNode, jsonParser, true, buildJsonNameAttribute(curName));
                        parseValue(jsonParser, childElemNode, false, false, true);
                        endElement(childElemNode, jsonParser, true);
                        continue;
                    }
                    notifyJsonElemNotFound(elemNode, curName);
                    // With a null node, the value is still read token by token, which keeps the
                    // parser in step, but no element events are sent.
                    parseValue(jsonParser, null, false, false, false);
                    continue;

                default:
                    continue;
            }
            // Shared emission for scalars: the start is skipped for the first item of an array,
            // whose element the array case already opened.
            startElement(elemNode, jsonParser, !is1stElemOfArray);
            if(elemNode != null){
                processElementValue(curText);
            }
            endElement(elemNode, jsonParser, true);
            return;
        }
    }

    /**
     * Names under a null node are not reported, so a skipped value gives a status item, carrying
     * the node and the name, only for its outermost unknown name.
     */
    private void notifyJsonElemNotFound(BaseNode elemNode, String curName) {
      // TODO we do not notify when there is no mapping.
        if(elemNode == null){
            return;
        }
        StatusItemInternal si = _results.addItem(2, 1401);
        si.addNode(101, elemNode);
        si.setText(curName);
    }

    private RuntimeElemNode retrieveJsonNameChildNode(BaseNode elemNode) {
        // The child marked with the read-only JSON_NAME attribute serves as the catch-all for
        // field names that match no child.
        return elemNode == null ? null : RuntimeElemHelper.getChildByReadOnlyAttribute(elemNode, JSON_NAME);
    }

    private AttributesImpl buildNullElemAttribute() {
        final AttributesImpl attrs = new AttributesImpl();
        // The qualified name is always xsi:nil, whatever prefixes are in use.
        attrs.addAttribute(XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI, NIL, "xsi:nil", CDATA, TRUE);
        return attrs ;
    }

    private AttributesImpl buildJsonNameAttribute(String curName) {
        final AttributesImpl attrs = new AttributesImpl();
        // The attribute lives in the JSON rep namespace and holds the formatted field name, not
        // the raw one.
        attrs.addAttribute(JsonRepNode.REP_NAMESPACE_JSON, JSON_NAME, _runtime.getPrefixedName(_namespacePrefix, JSON_NAME), CDATA, curName);
        return attrs ;
    }

    /**
     * Start events take the location where the current token begins, and end events take the
     * location after it, so an element spans from its opening token to the end of its closing
     * token.
     */
    private void setupNextPosition(final JsonParser jsonParser, final boolean starting) throws JsonParseException, IOException
    {
        final JsonLocation tokPos = jsonParser.getTokenLocation();
        final JsonLocation curPos = jsonParser.getCurrentLocation();
        final JsonLocation pos = (starting ?  tokPos : curPos);
        _currentLine = pos.getLineNr();
        _currentCol = pos.getColumnNr();
    }

    protected void startElement(final BaseNode elemNode, JsonParser jsonParser, final boolean notIgnore, final AttributesImpl ... attrs)
            throws SAXException, JsonParseException, IOException
    {
        if (!notIgnore)
        {
            return;
        }
        // The position is updated only for events that are not suppressed, including those with a
        // null node.
        setupNextPosition(jsonParser, true);
        if (elemNode == null)
        {
            return;
        }

        // Each supplied attribute set produces its own start event; the callers here pass at most
        // one.
        if (attrs != null && attrs.length > 0)
        {
            for (AttributesImpl attributesImpl : attrs) {
                startElementValue(elemNode.getName(), attributesImpl);
            }
            return ;
        }
        startElementValue(elemNode.getName(), new AttributesImpl());
    }

    protected void startElementValue(String value, final AttributesImpl attrs) throws IOException,
            SAXException
    {
        _contentHandler.startElement(JsonRepNode.REP_NAMESPACE_JSON, value,
                _runtime.getPrefixedName(_namespacePrefix, value), attrs == null ? new AttributesImpl() : attrs);
    }

    protected void processElementValue(String elemValue)
            throws SAXException
    {
        // The whole value is sent in a single characters call.
        _contentHandler.characters(elemValue.toCharArray(), 0, elemValue.length());
    }

    protected void endElementValue(String value) throws SAXException, JsonParseException, IOException
    {
        _contentHandler.endElement(JsonRepNode.REP_NAMESPACE_JSON, value, _runtime.getPrefixedName(_namespacePrefix, value));
    }

    protected void endElement(final BaseNode elemNode, final JsonParser jsonParser, final boolean notIgnore) throws SAXException, JsonParseException, IOException
    {
        if (!notIgnore)
        {
            return;
        }

        setupNextPosition(jsonParser, false);

        if (elemNode == null)
        {
            return;
        }
        endElementValue(elemNode.getName());
    }

    @Override
    public void setIoRuntime(final IoRuntime runtime)
    {
        super.setIoRuntime(runtime);
        // The prefix is looked up on every call, so replacing the IoRuntime also changes the names
        // of later elements.
        _namespacePrefix = runtime.getNamespacePrefix(JsonRepNode.REP_NAMESPACE_JSON);
    }

    /**
     * Returns true if the locator returned in the readLocatorCallback is
     * accurate for start element. Otherwise it returns the position of the last
     * fully parsed element, which typically is the first child of the object in
     * question.
     */
    @Override
    public boolean isLocatorAccurateAtStartElem()
    {
        // Start positions come from the opening token's own location in setupNextPosition.
        return true;
    }

    /**
     * Returns true if the initial position passed to startLocatorCallback is
     * accurate Otherwise it it (typically) the end of the first child of the
     * object in question.
     */
    @Override
    public boolean isInitialLocatorAccurate()
    {
        return true;
    }
}
