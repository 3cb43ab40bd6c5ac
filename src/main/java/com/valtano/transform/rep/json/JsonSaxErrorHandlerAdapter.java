package com.valtano.transform.rep.json;

import com.valtano.transform.rep.avro.AvroStructUtils;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.StatusItemImpl;

import java.util.StringTokenizer;

import org.talend.transform.io.json.input.JsonSaxErrorHandler;

// adapt JSON reader errors to the runtime report facilities
public class JsonSaxErrorHandlerAdapter implements JsonSaxErrorHandler {

  private final ExecutionStatusInternal _results;

  private final RuntimeElemNode _rootNode;

  /**
   * @param rootNode node specifying the schema root element value
   * @param results runtime report support
   */
  public JsonSaxErrorHandlerAdapter(RuntimeElemNode rootNode, ExecutionStatusInternal results) {
    super();

    _rootNode = rootNode;
    _results = results;
  }

  /**
   * Report event for missing mandatory member error.
   * 
   * @param path a string representing the json path (mandatory)
   * @param member the name of the missing member (mandatory)
   * @param publicId the source document public identifier, or null if none is available (optional)
   * @param systemId the source document system identifier, or null if none is available (optional)
   * @param lineNumber the source document line, or -1 if none is available (optional)
   * @param columnNumber the source document column, or -1 if none is available (optional)
   */
  @Override
  public void mandatoryMemberNotFound(String path, String member, String publicId, String systemId,
      int lineNumber, int columnNumber) {
    // Each event adds one status item, then attaches the member name, the schema node or path, and
    // the source location.
    StatusItemImpl item = _results.addItem(2, 1404);

    addValueAndLocation(item, path, member, publicId, systemId, lineNumber, columnNumber);
  }

  /**
   * Report event for unknown member found error.
   * 
   * @param path a string representing the json path (mandatory)
   * @param member the name of the unknown member (mandatory)
   * @param publicId the source document public identifier, or null if none is available (optional)
   * @param systemId the source document system identifier, or null if none is available (optional)
   * @param lineNumber the source document line, or -1 if none is available (optional)
   * @param columnNumber the source document column, or -1 if none is available (optional)
   */
  @Override
  public void unknownMemberFound(String path, String member, String publicId, String systemId,
      int lineNumber, int columnNumber) {
    StatusItemImpl item = _results.addItem(2, 1401);

    addValueAndLocation(item, path, member, publicId, systemId, lineNumber, columnNumber);
  }

  /**
   * Report event for any unmatched alternative error.
   * 
   * @param path a string representing the json path (mandatory)
   * @param value the problematic value (mandatory)
   * @param publicId the source document public identifier, or null if none is available (optional)
   * @param systemId the source document system identifier, or null if none is available (optional)
   * @param lineNumber the source document line, or -1 if none is available (optional)
   * @param columnNumber the source document column, or -1 if none is available (optional)
   */
  @Override
  public void valueDoesNotMatchAnyAlternative(String path, String value, String publicId,
      String systemId, int lineNumber, int columnNumber) {
    StatusItemImpl item = _results.addItem(2, 1401);

    addValueAndLocation(item, path, value, publicId, systemId, lineNumber, columnNumber);
  }

  /**
   * Report event for unmatched object value error.
   * 
   * @param path a string representing the json path (mandatory)
   * @param value the problematic value (mandatory)
   * @param publicId the source document public identifier, or null if none is available (optional)
   * @param systemId the source document system identifier, or null if none is available (optional)
   * @param lineNumber the source document line, or -1 if none is available (optional)
   * @param columnNumber the source document column, or -1 if none is available (optional)
   */
  @Override
  public void valueDoesNotMatchObject(String path, String value, String publicId, String systemId,
      int lineNumber, int columnNumber) {
    StatusItemImpl item = _results.addItem(4, 1405);

    addValueAndLocation(item, path, value, publicId, systemId, lineNumber, columnNumber);
  }

  /**
   * Shared by all four events. The locator fields are copied as given, so a null id or a -1 line
   * or column reaches the report unchanged.
   */
  private void addValueAndLocation(StatusItemImpl item, String path, String value, String publicId,
      String systemId, int lineNumber, int columnNumber) {

    // addition of values
    addValueDescription(item, value);

    // addition of location
    addNodeDescription(item, path);
    item.setPublicId(publicId);
    item.setSystemId(systemId);
    item.setLineNumber(lineNumber);
    item.setColumnNumber(columnNumber);
  }

  private void addValueDescription(StatusItemImpl item, String value) {
    // A null value is recorded as the text "null" rather than being left out.
    item.addDescription(202, value == null ? "null" : value.toString());
  }

  private void addNodeDescription(StatusItemImpl item, String path) {
    RuntimeElemNode node = getNode(path);
    
    // If the path cannot be matched to the schema, the raw path string is reported instead of a
    // node.
    if (node == null) {
      item.addDescription(201, path);
    } else {
      item.addDescription(102, node);
    }
  }

  /**
   * Walks the schema from the root, one '/'-separated token per level, matching each token against
   * child type names. For example, "order/items/sku" returns the sku child of items under a root
   * typed order. StringTokenizer skips empty tokens, so "/order//items" resolves like
   * "order/items". Returns null for an empty path, for a first token that is not the root type
   * name, or for any token with no matching child.
   */
  private RuntimeElemNode getNode(String path) {
    RuntimeElemNode node = null;

    StringTokenizer tokenizer = new StringTokenizer(path, "/");
    if (tokenizer.hasMoreTokens()) {
      String token = tokenizer.nextToken();
      if (AvroStructUtils.getTypeName(_rootNode).equals(token)) {
        // root node
        node = _rootNode;
        while (tokenizer.hasMoreTokens() && node != null) {
          token = tokenizer.nextToken();
          
          int i;
          int childCount = node.getChildCount();

          // The first child with a matching type name wins.
          for (i = 0; i < childCount; i++) {
            RuntimeElemNode child = (RuntimeElemNode) node.getChildAt(i);
            if (AvroStructUtils.getTypeName(child).equals(token)) {
              node = child;
              break;
            }
          }
          
          // The loop ran to the end without a break, so no child matched. The null also ends the
          // while loop.
          if (i == childCount) {
            node = null;
          }
          
        }
      }
    }

    return node;
  }

}
