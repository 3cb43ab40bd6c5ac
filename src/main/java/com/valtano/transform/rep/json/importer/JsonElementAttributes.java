/*
 * Builds SAX attribute sets describing a JSON element through fluent chaining. Every set starts
 * with nullable = true, and each call appends one CDATA attribute whose value is the argument's
 * toString.
 */
package com.valtano.transform.rep.json.importer;

import com.valtano.transform.rep.json.JsonIO;
import com.valtano.transform.struct.ElemNode;

import org.xml.sax.helpers.AttributesImpl;

public class JsonElementAttributes extends AttributesImpl implements JsonIO {

  private JsonElementAttributes() {
  }

  public static JsonElementAttributes jsonElementAttributes() {
    return new JsonElementAttributes().add(ELEM_NULLABLE, TRUE);
  }

  public JsonElementAttributes isDataType(int type) {
    return add(ELEM_DATA_TYPE, type);
  }

  public JsonElementAttributes isLoop(boolean loop) {
    // A loop gets maximum occurrence -1, meaning unbounded; otherwise it gets 1.
    return add(ELEM_OCCUR_MAX, loop ? -1 : 1);
  }

  public JsonElementAttributes isGroup() {
    return add("_osdtgroupType", Integer.toString(ElemNode.GROUP_SEQUENCE));
  }

  public JsonElementAttributes isDimension() {
    return add(JSON_ARRAY_ARRAY, TRUE);
  }

  public JsonElementAttributes isMixed() {
    return add(JSON_MIXED, TRUE);
  }

  private JsonElementAttributes add(String attrName, Object attrValue) {
    // Empty namespace URI, and the same string as local and qualified name; calling the same
    // method twice adds a second entry rather than replacing the first.
    addAttribute("", attrName, attrName, CDATA, attrValue.toString());
    return this;
  }

}
