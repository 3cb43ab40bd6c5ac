package com.valtano.transform.runtime;

import com.valtano.base.BaseNode;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.namespacecontainer.NamespaceNode;
import com.valtano.transform.struct.ElemNode;
import com.valtano.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.osgi.util.NLS;

//--------------------------------------------------------------------------
public class RuntimeElemHelper {
  //--------------------------------------------------------------------------

  public static RuntimeElemNode getChildByReadOnlyAttribute(
      BaseNode parentElem, String attrName) {

    // Returns the first read-only child that has an attribute of this name, or null if none does.
    // Every child must be a RuntimeElemNode or the cast fails.
    int len = parentElem.getReadOnlyChildCount();
    for (int i = 0; i < len; i++) {
      RuntimeElemNode childElem = (RuntimeElemNode) parentElem
          .getReadOnlyChildAt(i);
      if (getAttribute(childElem, attrName) != null) {
        return childElem;
      }
    }
    return null;
  }

  public static RuntimeElemNode getAttributeHeader(RuntimeElemNode thisElem) {
    return (RuntimeElemNode) thisElem
        .findChildByNameReadOnly(ElemNode.ELEM_ATTR_HEADER);
  }

  public static RuntimeElemNode getAttribute(RuntimeElemNode thisElem,
      String attrName) {
    // Lookup runs on the node named by getUseChildrenOf, since that node's children stand in for
    // this one's.
    if (thisElem.getUseChildrenOf() != null) {
      thisElem = thisElem.getUseChildrenOf();
    }

    RuntimeElemNode attrElem = null;
    /* We need to check both options, since attributes might be either */
    /* header or not. Should revisit this */
    BaseNode attrHeader = getAttributeHeader(thisElem);
    if (attrHeader != null) {
      attrElem = (RuntimeElemNode) attrHeader.findChildByNameReadOnly(attrName);
    }
    if (attrElem != null) {
      return attrElem;
    }
    // Falls back to scanning attribute children, including those under non-visible nodes. The
    // first name match wins.
    List<RuntimeElemNode> attrElems = getAttributes(thisElem);
    for (RuntimeElemNode elem : attrElems) {
      if (elem.getName().equals(attrName)) {
        return elem;
      }
    }

    return null;
  }

  public static List<RuntimeElemNode> getAttributes(RuntimeElemNode thisElem) {
    if (thisElem.getUseChildrenOf() != null) {
      thisElem = thisElem.getUseChildrenOf();
    }

    // A node that is itself an attribute (type 1) gets an empty list.
    List<RuntimeElemNode> list = new ArrayList<RuntimeElemNode>();
    // Don't search inside the attrs of an attribute group.
    if (thisElem.getElemType() != ElemNode.ELEM_ATTRIBUTE) {
      getAttributes(thisElem, list);
    }
    return list;
  }

  public static void getAttributes(RuntimeElemNode thisElem,
      List<RuntimeElemNode> list) {
    if (thisElem.getUseChildrenOf() != null) {
      thisElem = thisElem.getUseChildrenOf();
    }

    // The children might be in the attribute header area, but we don't know
    // thats
    // easy for a UI. We can determine it based on context though. Make sure
    // this logic matches the other places it is handled.
    int len = thisElem.getReadOnlyChildCount();

    for (int i = 0; i < len; i++) {
      RuntimeElemNode childElem = (RuntimeElemNode) thisElem
          .getReadOnlyChildAt(i);
      // Type 1 children are collected. Other children are searched only when they are not visible,
      // so attributes in visible containers are left out. The result is flat and in child order.
      if (childElem.getElemType() == ElemNode.ELEM_ATTRIBUTE) {
        list.add(childElem);
      }
      else {
        /*
         * Need to check for non-visible attributes, it is ok to look at a
         * child again, it will simply be checked again
         */
        if (!childElem.isVisible()) {
          getAttributes(childElem, list);
        }
      }
    }
  }

  public static boolean isAttributeOrHeader(RuntimeElemNode thisElem) {

    // If thisElem is of type attribute, return true
    if (thisElem.getElemType() == ElemNode.ELEM_ATTRIBUTE) {
      // True for an attribute node. Also true for a group type 3 node that is named "Attributes",
      // or that reaches such a node through a chain of group type 3 parents.
      return true;
    }

    // Walk up parents looking for the attr header
    if (thisElem.getGroupType() == ElemNode.GROUP_ALL) {
      if (thisElem.getName().equals(ElemNode.ELEM_ATTR_HEADER)) {
        return true;
      }

      RuntimeElemNode parent = (RuntimeElemNode) thisElem.getParentBaseNode();
      if (parent == null) {
        return false;
      }

      // Recursion stops at the first ancestor whose group type is not 3.
      return isAttributeOrHeader(parent);
    }

    return false;
  }

  public static RuntimeElemNode getEnclosingElemForAttribute(
      RuntimeElemNode attrElem) {
    RuntimeElemNode lookElem = attrElem;
    // The start node is never returned. The loop climbs to the nearest visible ancestor with elem
    // type 0, or returns null.
    do {
      lookElem = (RuntimeElemNode) lookElem.getParentBaseNode();
    }
    while (lookElem != null
        && (lookElem.getElemType() != ElemNode.ELEM_STANDARD || !lookElem
            .isVisible()));
    return lookElem;
  }

  public static NamespaceNode findNamespaceUri(String prefix,
      Map<String, NamespaceNode> nsNodeMap) {

    Set<Map.Entry<String, NamespaceNode>> entries = nsNodeMap.entrySet();

    // Returns the first entry whose prefix matches, so with duplicate prefixes the map's iteration
    // order decides.
    for (Map.Entry<String, NamespaceNode> e : entries) {
      NamespaceNode nsNode = e.getValue();
      if (nsNode.getPrefix().equals(prefix)) {
        return nsNode;
      }
    }
    return null;
  }

  public static class UriLocalnamePair {
    public String _uri;
    public String _localname;
  }

  public static UriLocalnamePair getUriLocalnameForElem(String value,
      ExprNode exprNode, Map<String, NamespaceNode> nsNodeMap,
      ExecutionStatusInternal es) {

    String uri = null;
    String unprefixedValue = value;

    if (value != null) {
      // A leading colon forces an empty uri and strips the colon, e.g. ":a" gives uri "" and local
      // name "a".
      int colon = value.indexOf(":");
      if (colon == 0) {
        uri = "";
        value = value.substring(1);
      }
      else if (colon <= 0) {
        // No namespace qualification, use the default namespace
        Set<Map.Entry<String, NamespaceNode>> entries = nsNodeMap.entrySet();
        // The loop does not break, so if several entries are default, the last one visited wins.
        // With none, uri becomes "".
        for (Map.Entry<String, NamespaceNode> e : entries) {
          NamespaceNode nsNode = e.getValue();
          if (nsNode.isDefault()) {
            uri = nsNode.getNamespaceUri();
          }
        }

        if (uri == null) {
          uri = "";
        }
      }
      else {
        // Has a namespace qualifier
        String prefix = value.substring(0, colon);
        // The local name keeps its prefix ("p:a" stays "p:a") unless the prefix maps to the
        // default namespace.
        unprefixedValue = value.substring(colon + 1);

        if (prefix.length() > 0) {
          NamespaceNode nsNode = findNamespaceUri(prefix, nsNodeMap);
          if (nsNode != null) {
            uri = nsNode.getNamespaceUri();

            // If the prefix exists and is the default,
            // output only the name
            if (nsNode.isDefault()) {
              value = unprefixedValue;
            }
          }
          
          // For an unknown prefix, uri stays null in the result. A status item is recorded only
          // when es is non-null.
          if (uri == null) {
            if (es != null) {
              StatusItemInternal re = es.addItem(4, 340);
              re.setText(NLS.bind(Messages.RuntimeElemHelper_NamespacePrefix, prefix));
              // This will handle the case where we are dealing with a real
              // node
              if (exprNode != null) {
                re.addNode(exprNode);
                // This will handle the case where we are dealing with a string
                // representation of an expression in a virtual dialog
                re.addNode(101, exprNode.getEnclosingNode());
              }
            }
          }
        }
      }
    }
    // Value is null, means that we want to output the default
    // name, but we are not doing a namespace, so it is blank.
    else {
      // A null value yields an empty uri and an empty local name.
      uri = "";
      value = "";
    }
    UriLocalnamePair up = new UriLocalnamePair();
    up._localname = value;
    up._uri = uri;
    return up;
  }

  public static String emitQName(String value, ExprNode exprNode,
      Map<String, NamespaceNode> nsNodeMap,
      ExecutionStatusInternal es) {

    UriLocalnamePair up = getUriLocalnameForElem(value, exprNode, nsNodeMap, es);
    StringBuffer sb = new StringBuffer();
    // For example, "a" with no default namespace produces "fn:QName('', 'a') ", including the
    // trailing space.
    sb.append("fn:QName('");
    sb.append(up._uri);
    sb.append("', '");
    sb.append(up._localname);
    sb.append("') ");
    return sb.toString();
  }

  public static boolean hasAttributes(RuntimeElemNode elem) {
    // Only the first child is checked, so an attributes node must sit at index 0.
    if (elem.getChildCount() > 0
        && ElemNode.isAttributes((RuntimeElemNode) elem.getChildAt(0))) {
      return true;
    }
    return false;
  }

  public static boolean haveDifferentValues(RuntimeElemNode tdmNode,
      RuntimeElemNode tdmOriginalNode) {

    // Check the count first
    if (tdmNode.getReadOnlyChildCount() != tdmOriginalNode.getReadOnlyChildCount()) {
      return true;
    }

    for (int i = 0; i < tdmNode.getReadOnlyChildCount(); i++) {
      RuntimeElemNode childNode = (RuntimeElemNode) tdmNode.getReadOnlyChildAt(i);
      RuntimeElemNode originalChildNode = (RuntimeElemNode) tdmOriginalNode
          .getReadOnlyChildAt(i);

      if (!StringUtils.equals(childNode.getLocalName(),
          originalChildNode.getLocalName())) {
        return true;
      }

    }
    return false;

  }

}
