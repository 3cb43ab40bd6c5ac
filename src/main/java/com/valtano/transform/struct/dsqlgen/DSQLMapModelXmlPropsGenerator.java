/*
 * Copies XML settings from a structure element node onto a DSQL map element as rep properties.
 * setXmlProps is the entry point. It writes namespaces, through setXmlNamespaces, only for a root
 * node or a node for which ExprUtils.hasExpression(tdmNode, 5) is true. It sets the attributes
 * flag when the node, or the node it inherits from, is an attributes node.
 */
package com.valtano.transform.struct.dsqlgen;

import com.valtano.transform.exporting.XMLExporterAvro;
import com.valtano.transform.expr.ExprUtils;
import com.valtano.transform.namespacecontainer.NamespaceContainerNode;
import com.valtano.transform.runtime.rep.RepRuntime;
import com.valtano.transform.runtime.rep.XmlRepRuntimeImpl;
import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.ElemNodeUtils;

import java.util.List;

import org.talend.transform.dsql.map.model.DSQLMapElemBase;

public class DSQLMapModelXmlPropsGenerator {
  public static void setXmlProps(ElemNode tdmNode, DSQLMapElemBase<?> dsqlElem) {
    // Set namespaces in the root node or from the expression.
    if (tdmNode.isRoot() || ExprUtils.hasExpression(tdmNode, 5)) {
      setXmlNamespaces(tdmNode, dsqlElem);
    }

    if (ElemNode.isAttributes(tdmNode)
        || ElemNode.isAttributes(ElemNodeUtils.getInherited(tdmNode))) {
      dsqlElem.setRepProp("talend.xml.attributes", "true");
    }
  }

  private static void setXmlNamespaces(ElemNode tdmNode, DSQLMapElemBase<?> dsqlElem) {
    RepRuntime repRuntime = ElemNodeUtils.getRepRuntime(tdmNode, 172);
    if (repRuntime == null) {
      return;
    }

    List<NamespaceContainerNode> nsContainers = repRuntime.getNamespaceContainers();
    if (nsContainers == null) {
      return;
    }

    // The runtime is cast to XmlRepRuntimeImpl, so whenever namespace containers are present it
    // must be that type.
    String nsString =
        XMLExporterAvro.getNamespacesAsString(tdmNode, nsContainers, (XmlRepRuntimeImpl) repRuntime);
    // A null or empty namespace string leaves the property unset rather than writing a blank
    // value.
    if ((nsString != null) && (!nsString.isEmpty())) {
      dsqlElem.setRepProp("talend.xml.namespaces", nsString);
    }
  }
}
