/*
 * Turns JSON input into SAX events on the inherited content handler, naming every element in the
 * JSON representation namespace with the prefix that the IoRuntime supplies. Subclasses walk a
 * JSONTokener and call startElement and endElement with the matched structure node; both first
 * copy the tokener's line and column into the inherited position fields. readElementValue emits
 * text after unwrapping ISODATE and NumberLong markers. A child is looked up first by a visible
 * child name, then through the jsonName attribute, and a status item is added when neither finds
 * one. setIoRuntime must run before any prefixed name is built, because it is what sets
 * _namespacePrefix.
 */
package com.valtano.transform.rep.json;

import com.valtano.base.BaseNode;
import com.valtano.transform.rep.AbstractFileReader;
import com.valtano.transform.rep.json.tokener.JSONTokener;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.RuntimeElemHelper;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.RuntimeEngineInternal;
import com.valtano.transform.runtime.StatusItemInternal;
import com.valtano.transform.runtime.func.IoRuntime;
import com.valtano.util.StringUtils;

import java.io.IOException;

import javax.xml.XMLConstants;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Provides functionality for reading JSON data formats into Transformers.
 */
public abstract class AbstractJsonReader extends AbstractFileReader implements JsonIO {

   /**
    * One shared attribute set, built once when the class loads, that marks an element with xsi:nil
    * set to true.
    */
   protected static final AttributesImpl NIL_ATTRIBUTES = buildNilAttributes();

   private static final AttributesImpl buildNilAttributes() {
      AttributesImpl attrs = new AttributesImpl();
      attrs.addAttribute(XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI, NIL, "xsi:nil", CDATA, TRUE);
      return attrs;
   }

   /**
    * Builds a single jsonName attribute holding the original member key. It needs both _runtime
    * and _namespacePrefix to be set, because it builds the prefixed attribute name from them.
    */
   protected final AttributesImpl buildJsonNameAttributes(String memberKey) {
      AttributesImpl attrs = new AttributesImpl();
      attrs.addAttribute(JsonRepNode.REP_NAMESPACE_JSON, JSON_NAME, _runtime.getPrefixedName(_namespacePrefix, JSON_NAME), CDATA, memberKey);
      return attrs;
   }

   protected static final AttributesImpl EMPTY_ATT = new AttributesImpl();
   protected String _namespacePrefix;
   protected RuntimeEngineInternal _runtime;
   
   /**
    * Sets neither _runtime nor _namespacePrefix; setIoRuntime is what sets the prefix.
    */
   public AbstractJsonReader(ExecutionStatusInternal es) {
      super(es);
   }

   /**
    * Delegates to the status constructor, then takes the runtime from the context and applies
    * ioRuntime so that the namespace prefix is resolved before any element is emitted.
    */
   public AbstractJsonReader(MapExecutionContextInternal ec, IoRuntime ioRuntime) {
      this(ec.getExecutionStatusInternal());
      _runtime = ec.getRuntime();
      setIoRuntime(ioRuntime);
   }
   
   @Override
   public void setIoRuntime(IoRuntime runtime) {
      // The base class stores the runtime first, and then the JSON namespace prefix is looked up
      // on it and cached.
      super.setIoRuntime(runtime);
      _namespacePrefix = runtime.getNamespacePrefix(JsonRepNode.REP_NAMESPACE_JSON);
   }

   public boolean isLocatorAccurateAtStartElem() {
      return true;
   }

   public boolean isByteLocator() {
      return false;
   }

   public boolean isInitialLocatorAccurate() {
      return true;
   }

   /**
    * Empty tokener callbacks: this class does nothing on object start, object end, field names or
    * values.
    */
   public void START_OBJECT() {
   }

   public void END_OBJECT() {
   }

   public void FIELD(String key) {
   }

   public void VALUE(Object val) {
   }

   protected void readElementValue(String readValue) throws SAXException, IOException {

      String isodate = retrieveIsoDate(readValue);
      String numlong = retrieveNumberLong(readValue);
      // NumberLong is applied second, so when both markers produce a value the NumberLong result
      // replaces the ISODATE one.
      readValue = (isodate != null && !isodate.isEmpty()) ? isodate : readValue;
      readValue = (numlong != null && !numlong.isEmpty()) ? numlong : readValue;

      // The whole value is emitted as one characters call.
      _contentHandler.characters(readValue.toCharArray(), 0, readValue.length());
   }

   /**
    * No buffer processing takes place here, so this always returns false.
    */
   @Override
   protected boolean processBuffer(int len) throws SAXException, IOException {
      // Nothing to do
      return false;
   }

   @Override
   public int getOffset() {
      // No buffering, so no offset
      return 0;
   }
   
   /**
    * A null tokener leaves the position as it was. The tokener's line and column are cast to int.
    */
   protected void updatePosition(JSONTokener x) {
      if (x == null) {
         return;
      }

      _currentLine = (int) x.getCurPosition().getLine();
      _currentCol = (int) x.getCurPosition().getCol();
   }
   
   protected void startElement(JSONTokener x, BaseNode elemNode, AttributesImpl... atts) throws SAXException, IOException {

      // The position is updated before the null check, so the locator advances even when no
      // element is emitted.
      updatePosition(x);

      if (elemNode == null) {
         // No candidate exists.
         return;
      }
      String elemNodeName = elemNode.getName();
      // With several attribute sets, startElement is called once for each set, so each set opens
      // its own element. With none, EMPTY_ATT is used.
      if (atts != null && atts.length > 0) {
         for (AttributesImpl attributesImpl : atts) {
            _contentHandler.startElement(JsonRepNode.REP_NAMESPACE_JSON, elemNodeName,
                  _runtime.getPrefixedName(_namespacePrefix, elemNodeName), attributesImpl);
         }
      } else {
         _contentHandler.startElement(JsonRepNode.REP_NAMESPACE_JSON, elemNodeName, _runtime.getPrefixedName(_namespacePrefix, elemNodeName), EMPTY_ATT);
      }
   }

   protected void endElement(JSONTokener x, BaseNode elemNode) throws SAXException, IOException {

      updatePosition(x);

      if (elemNode == null) {
         // No candidate exists.
         return;
      }
      String elemNodeName = elemNode.getName();
      _contentHandler.endElement(JsonRepNode.REP_NAMESPACE_JSON, elemNodeName, _runtime.getPrefixedName(_namespacePrefix, elemNodeName));
   }

   /**
    * Returns null for a null parent. Otherwise the name is trimmed and its spaces become
    * underscores before matching, so " first name" becomes "first_name". A child that is found but
    * is not visible is ignored, and the lookup then falls back to the jsonName read-only
    * attribute.
    */
   protected static RuntimeElemNode retrieveChildElemNode(RuntimeElemNode elemNode, String childName) {
      // Search by name. if not found by jsonName attribute.
      if (elemNode == null) {
         return null;
      }
      childName = childName.trim().replaceAll(" ", "_");
      BaseNode child = elemNode.findChildByName(childName);
      if (child != null && child.isVisible()) {
         return (RuntimeElemNode) child;
      }

      return RuntimeElemHelper.getChildByReadOnlyAttribute(elemNode, JSON_NAME);
   }

   protected RuntimeElemNode retrieveChild(RuntimeElemNode elemNode, String childName) {
      RuntimeElemNode childElemNode = retrieveChildElemNode(elemNode, childName);
      // A failed lookup is reported as a status item, and null is still returned to the caller.
      if (childElemNode == null) {
         notifyJsonElemNotFound(elemNode, childName);
      }
      return childElemNode;
   }

   public void notifyJsonElemNotFound(RuntimeElemNode elemNode, String childName) {
      // Adds a status item with codes 2 and 1401, attaches the parent node under 101, and puts the
      // missing name in the text.
      StatusItemInternal si = _results.addItem(2, 1401);
      si.addNode(101, elemNode);
      si.setText(childName);
   }

   protected static String retrieveIsoDate(String text) {
      // Takes the text between ISODATE(" and ") without regard to case. An empty result becomes
      // null, so the caller keeps the original value.
      String value = StringUtils.substringBetweenCaseInsensitive(text, ISODATE + OPEN_PARENTHESE + OPEN_DOUBLE_QUOTATION,
            CLOSED_DOUBLE_QUOTATION + CLOSED_PARENTHESE);
      return (value == null || value.isEmpty()) ? null : value;
   }

   protected static String retrieveNumberLong(String text) {
      // Takes everything after NumberLong, without regard to case. An empty result becomes null.
      String value = StringUtils.substringAfterCaseInsensitive(text, NUMBERLONG);
      return (value == null || value.isEmpty()) ? null : value;
   }
   
  
}
