/*
 * Translates Avro schemas into structures with an XML representation whose element names carry
 * namespaces. populateStructure builds a namespace container from the schema's
 * talend.xml.namespaces property before the parent builds the tree. Each element created during
 * that build resolves its prefix against the container through createElement. The container is
 * held in a field shared by these two steps, so populateStructure must run before any element is
 * started.
 */
package com.valtano.transform.rep.avro;

import com.valtano.base.TreeActionComposite;
import com.valtano.transform.EditorApi;
import com.valtano.transform.namespacecontainer.NamespaceContainerNode;
import com.valtano.transform.namespacecontainer.NamespaceNode;
import com.valtano.transform.rep.xml.XmlRepNode;
import com.valtano.transform.runtime.RuntimeEngineInternal;
import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.StructNode;

import org.apache.avro.Schema;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.runtime.IProgressMonitor;
import org.talend.transform.schema.SchemaExternalConstants;

public class XMLAvroSchemaTranslator extends ExpressionAvroSchemaTranslator {

  private NamespaceContainerNode _nsContainer;

  public XMLAvroSchemaTranslator(final RuntimeEngineInternal runtime, final IContainer parentDir,
      final TreeActionComposite createdNodeAction, final Listener listener, final Schema[] schemas) {
    super(runtime, parentDir, createdNodeAction, listener, schemas);
  }

  @Override
  protected void populateStructure(StructNode structNode, String rootName, Schema schema, IProgressMonitor pm) {
    super.setRepresentation(schema, structNode, SchemaExternalConstants.Representation.XML);
    // The container is found or created for the project and the structure's user name, then
    // attached to the default XML representation, whose unnamed elements are set to use the
    // default namespace.
    _nsContainer = EditorApi.getEditorApi().findOrCreateNamespaceContainer(structNode.getProjectNode(),
        structNode.getUserName());
    XmlRepNode xmlRep = (XmlRepNode) structNode.getDefaultRep();
    xmlRep.setUnnamedElemsNamespace(XmlRepNode.UNNAMED_USE_DEFAULT);
    xmlRep.addNamespaceContainer(_nsContainer);

    // Namespaces are space separated, each either "prefix:uri", ":uri" or "uri"
    String namespaces = schema.getProp("talend.xml.namespaces");
    if (namespaces != null) {
      // Each space-separated entry is split at its first colon. p:urn gives prefix p and URI urn;
      // :urn and urn both register urn under the prefix default; a:b:c gives prefix a and URI b:c.
      for (String ns : namespaces.split(" ")) {
        int colon = ns.indexOf(":");
        if (colon > 0) {
          _nsContainer.addNamespace(ns.substring(0, colon), ns.substring(colon + 1));
        } else if (colon == 0) {
          _nsContainer.addNamespace("default", ns.substring(1));
        } else {
          _nsContainer.addNamespace("default", ns);
        }
      }
    }

    // Called last because building the tree calls startElement, which reads the namespaces
    // registered above.
    super.populateStructure(structNode, rootName, schema, pm);
  }

  private ElemNode createElement(final String nodeName, final ChildParms parms) {
    // Calls the parent's startElement directly, because calling this.startElement would re-enter
    // createElement through the override below.
    ElemNode elemNode = super.startElement(nodeName, parms);

    String originalName = getOriginalName(parms);
    NamespaceNode nsNode = null;
    // A prefixed name such as ns:Order becomes Order in the ns namespace, and an unprefixed name
    // looks up default. If no namespace is found, the element keeps the name the parent gave it.
    int colonIndex = originalName.indexOf(':');
    if (colonIndex > 0) {
      String prefix = originalName.substring(0, colonIndex);
      originalName = originalName.substring(colonIndex + 1);
      nsNode = _nsContainer.findNamespaceByPrefix(prefix);
    } else {
      nsNode = _nsContainer.findNamespaceByPrefix("default");
    }
    if (nsNode != null) {
      elemNode.setNameAndNamespace(originalName, nsNode);
    }

    return elemNode;
  }

  @Override
  protected ElemNode startElement(final String name, final ChildParms parms) {
    return createElement(name, parms);
  }

}
