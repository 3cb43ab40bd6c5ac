/*
 * Imports an XML sample document as a structure. It reads the input through a BOM-aware reader
 * with the configured encoding and parses it with XmlSampleParser into a model folder and a
 * namespace-to-prefixes map. It registers those namespaces, then builds structure nodes with a
 * ModelImporterVisitor, passing this importer as its ModelRepProcessor callback. When exactly one
 * structure results, that structure becomes the import node with its default rep and sample
 * document; parse errors and zero or several structures become status items rather than
 * exceptions.
 */
package com.valtano.transform.rep.xml;

import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.importing.EncodingImporter;
import com.valtano.transform.importing.ModelImporterApi;
import com.valtano.transform.importing.ModelImporterVisitor;
import com.valtano.transform.importing.ModelRepProcessor;
import com.valtano.transform.rep.Messages;
import com.valtano.transform.runtime.StatusItemInternal;
import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.RepNode;
import com.valtano.transform.struct.StructNode;

import java.io.BufferedReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.xml.namespace.QName;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.osgi.util.NLS;
import org.talend.transform.parser.model.ModelAttribute;
import org.talend.transform.parser.model.ModelFolder;
import org.talend.transform.parser.xml.XmlSampleParser;
import org.talend.transform.parser.xml.XmlSampleParserException;
import org.talend.transform.parser.xml.XmlSampleParserResult;

public class XmlSampleImporter extends EncodingImporter implements ModelRepProcessor {
  private static final String DEFAULT_XML_FILE_ENCODING =  "UTF-8";
  private ModelImporterApi _importApi;

  @Override
  public void doImportSubclass(IProgressMonitor pm) throws Exception {
    setupInputSourceEncoding();

    // The reader is closed when the block exits; a null reader or a cancelled monitor ends the
    // import without a status item.
    try(BufferedReader reader = bufferedReaderFromBOMInputSource(_inputSource)) {
      if (reader == null || pm.isCanceled()) {
        return;
      }

      IContainer dirNode = getContainerResource();
      // Importing at project level puts the structure into the project's Structures folder, whose
      // name is also passed to the parser.
      if (dirNode instanceof IProject) {
        dirNode = ((IProject) dirNode).getFolder("Structures");
      }
      final XmlSampleParserResult res = parseXml(reader, getStructName(), dirNode.getName());
      if (res == null || pm.isCanceled()) {
        return;
      }
      // Namespaces are registered first because createRepNode attaches the namespace container, so
      // that container must exist by the time a rep node is created.
      createNamespaces(res.getNs2Prefixes());
      createStructure(dirNode, res.getFolder());

      if (_editorApi.getEditor()!=null) {
        _editorApi.getEditor().showNode(dirNode, 0);
      }
    }
  }

  /**
   * Parse failures become a status item carrying the parser's line, column and message, and the
   * null result tells the caller to stop.
   */
  private XmlSampleParserResult parseXml(final Reader reader, final String name, final String targetFolderName) {
    try {
      final XmlSampleParser parser = new XmlSampleParser();
      return parser.parse(reader, name, targetFolderName);
    } catch (XmlSampleParserException e) {
      final String message = e.getLocalizedMessage();
      final StatusItemInternal si = getExecutionStatusInternal().addItem(4, 286);
      si.setLineNumber(e.getLine());
      si.setColumnNumber(e.getColumn());
      si.setText(message);
      return null;
    }
  }

  private void createStructure(final IContainer dirNode, final ModelFolder dmFolder) throws Exception {
    _importApi = new ModelImporterApi(getEditorApi(), _createdNodeDirAction);
    final ModelImporterVisitor visitor = new ModelImporterVisitor(_importApi, dirNode, this);
    visitor.visit(dmFolder);
    final Map<Long, StructNode> res = visitor.getStructsByUid();
    // Only a single resulting structure becomes the import node; none or several produce a status
    // item naming the input's system id instead.
    if (res.size() == 1) {
      final StructNode structNode = res.values().iterator().next();
      setImportReposNode(structNode);

      final RepNode repNode = structNode.getDefaultRep();
      // The encoding is applied to the default rep before it is set as the importer's rep node and
      // the sample document is set up.
      setupRepNodeEncoding(repNode);
      setRepNode(structNode.getDefaultRep());
      setupSampleDocument();
    } else {
      final String message = res.size() == 0 ? NLS.bind(Messages.XmlSampleImporter_NothingParsed, _inputSource.getSystemId()) :
        NLS.bind(Messages.XmlSampleImporter_TooManyParsed, _inputSource.getSystemId());
      final StatusItemInternal si = getExecutionStatusInternal().addItem(4, 286);
      si.setText(message);
    }
  }

  private void createNamespaces(final Map<String, Set<String>> ns2Prefixes) {
    makeNamespaceContainer();
    prefix2Ns(ns2Prefixes).forEach((k,v) -> getNsContainerNode().addNamespace(k, v));
    getNsContainerNode().addNamespace("xsi","http://www.w3.org/2001/XMLSchema-instance");
  }

  /**
   * Inverts namespace-to-prefixes into prefix-to-namespace so each namespace gets one prefix and
   * no prefix is used twice. Which namespace keeps a shared prefix depends on the order in which
   * ns2Prefixes is iterated.
   */
  private Map<String, String> prefix2Ns(final Map<String, Set<String>> ns2Prefixes) {
    final Map<String, String> prefix2Ns = new HashMap<>();
    ns2Prefixes.forEach((k, v) -> addPrefix2Ns(prefix2Ns, k, v));

    return prefix2Ns;
  }

  /**
   * With "a" already mapped, a namespace whose only candidate is "a" gets "a1". One whose only
   * candidate is the taken empty prefix gets "default1". An empty candidate set gives the empty
   * prefix if that prefix is still free.
   */
  private void addPrefix2Ns(final Map<String, String> prefix2Ns, final String ns, final Set<String> candidates) {

    if (prefix2Ns.containsValue(ns)) {
      // namespace is already added - skipping
      return;
    }

    // try to use unique prefix
    Optional<String> opt = candidates.stream()
            .filter(p -> !prefix2Ns.containsKey(p))
            .findFirst();
    if (opt.isPresent()) {
      prefix2Ns.put(opt.get(), ns);
      return;
    }

    // all prefixes are taken - generate unique prefix the first of the non-empty
    opt = candidates.stream()
            .filter(p -> !p.isEmpty())
            .findFirst();
    if (opt.isPresent()) {
      prefix2Ns.put(unique(prefix2Ns.keySet(), opt.get()), ns);
    } else {
      prefix2Ns.put(unique(prefix2Ns.keySet(), ""), ns);
    }
  }

  /**
   * Returns s unchanged when it is free; otherwise it tries s1, s2 and so on, with "default"
   * standing in for an empty s. For example, keys {a, a1} give a2.
   */
  private String unique(final Set<String> keySet, final String s) {
    int suffix = 0;
    String r = s;
    while (keySet.contains(r)) {
      suffix++;
      r = (s.isEmpty() ? "default" : s) + suffix;
    }
    return r;
  }

  @Override
  public RepNode createRepNode(final StructNode structNode, final QName rootName, final String rowPath) {
    // An existing XML rep on the structure is reused, otherwise one is added; either way it gets
    // the namespace container and the row path.
    XmlRepNode repNode = (XmlRepNode) structNode.getRepByType(NodeTypeNumbers.REP_XML);
    if (repNode == null) {
      repNode = (XmlRepNode) structNode.addRep(NodeTypeNumbers.REP_XML, null);
    }
    repNode.addNamespaceContainer(getNsContainerNode());
    repNode.setUnnamedElemsNamespace(XmlRepNode.UNNAMED_USE_DEFAULT);
    repNode.setRowElemPath(rowPath);
    return repNode;
  }

  @Override
  public boolean setupAttribute(final ElemNode elemNode, final ElemNode attrNode, final ModelAttribute dmAttr) {
    // Returns false for every attribute and leaves both nodes untouched.
    return false;
  }

  private String getStructName() {
    if (_nodeNameCommitted == null) {
      return getSuggestedNodeName();
    }
    return _nodeNameCommitted;
  }
}
