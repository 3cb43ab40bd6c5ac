/*
 * Exports XML structures to Avro, adding the element's namespaces to the top-level structure
 * schema. `exportProlog` captures the runtime's namespace containers and the XML runtime, and
 * `setStructureProps` reads them later, so the prolog must come first. `getNamespacesAsString`
 * flattens every container's namespaces into space-separated "prefix:uri" pairs, and names use the
 * node's own qualified name.
 */
package com.valtano.transform.exporting;

import com.valtano.base.BaseNode;
import com.valtano.transform.namespacecontainer.NamespaceContainerNode;
import com.valtano.transform.namespacecontainer.NamespaceNode;
import com.valtano.transform.rep.xml.XmlRepNode;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.rep.RepRuntime;
import com.valtano.transform.runtime.rep.XmlRepRuntimeImpl;

import java.util.List;

import org.apache.avro.SchemaBuilder;
import org.talend.transform.schema.SchemaExternalConstants;

public class XMLExporterAvro extends ExporterAvroBase {

    /**
     * Namespace containers captured in the prolog; when null, no namespace property is written.
     */
    private List<NamespaceContainerNode> _nsContainers;

    private XmlRepRuntimeImpl _xmlRep;

    @Override
    protected void exportProlog(RuntimeElemNode tdmNode, SchemaExternalConstants.Representation uniRep,
            RepRuntime repRuntime) {
        _nsContainers = repRuntime.getNamespaceContainers();
        // Throws `ClassCastException` if the runtime is not an XML runtime.
        _xmlRep = (XmlRepRuntimeImpl) repRuntime;
        super.exportProlog(tdmNode, uniRep, repRuntime);
    }

    @Override
    protected <B extends SchemaBuilder.PropBuilder<B>> void setStructureProps(SchemaBuilder.PropBuilder<B> pb,
            RuntimeElemNode tdmNode, String storePath, String overridesPath, boolean isTopLevel) {
        super.setStructureProps(pb, tdmNode, storePath, overridesPath, isTopLevel);
        // Namespaces are attached only to the top-level structure, never to nested ones.
        if (isTopLevel && _nsContainers != null) {
            // The namespace containers associated with this element
            String nsString = getNamespacesAsString(tdmNode, _nsContainers, _xmlRep);
            setCustomProp(pb, "talend.xml.namespaces", nsString);
        }

    }

    /**
     * Represent the namespaces of the given containers as a space separated
     * list of "prefix:uri" entries.
     */
    public static String getNamespacesAsString(RuntimeElemNode tdmNode, List<NamespaceContainerNode> nsContainers,
            XmlRepRuntimeImpl xmlRep) {
        StringBuilder sb = new StringBuilder();

        // Entries keep container order and then child order. For example, prefix "a" with "u1"
        // followed by a qualifying default namespace with "u2" yields "a:u1 :u2".
        for (NamespaceContainerNode nsContainer : nsContainers) {
            BaseNode ncRoot = nsContainer.getNamespaceRoot();
            int len = ncRoot.getReadOnlyChildCount();
            for (int i = 0; i < len; i++) {
                NamespaceNode ns = (NamespaceNode)ncRoot.getReadOnlyChildAt(i);
                // No need to emit the "no namespace" (ns.getNamespaceUri() ==
                // null)
                if (ns.getNamespaceUri() != null) {
                    // The space goes only between entries, so one namespace yields no separator
                    // and none at all yields an empty string.
                    if (sb.length() > 0) {
                        sb.append(" ");
                    }
                    String prefix = ns.getPrefix();
                    // The prefix is blanked only when the namespace is the default, unnamed
                    // elements use the default namespace, and the node's name equals its local
                    // name, meaning it is unprefixed.
                    if (ns.isDefault() && xmlRep.getUnnamedElemsNamespace() == XmlRepNode.UNNAMED_USE_DEFAULT
                            && tdmNode.getName().equals(tdmNode.getLocalName())) {
                        // An unprefixed element in the default namespace gets an empty prefix
                        prefix = "";
                    }
                    sb.append(prefix);
                    sb.append(":");
                    sb.append(ns.getNamespaceUri());
                }
            }
        }
        return sb.toString();
    }

    /**
     * Returns the qualified name rather than a base-class derived one, so any prefix is kept.
     */
    @Override
    public String getOriginalName(RuntimeElemNode tdmNode) {
        // for XML, we need our own qname, through getName() method
        return tdmNode.getName();
    }

}
