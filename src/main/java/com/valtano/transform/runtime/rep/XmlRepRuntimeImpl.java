/*
 * Connects record data to XML: it holds the XML-specific settings (namespace containers, the xsi
 * prefix, XML declaration omission, emission of empty optional elements) and turns them into SAX
 * readers, writers and an XmlRepConfig. At output start, initializeContentHandler replays the xsi
 * mapping and every namespace container as prefix mappings on the ContentHandler. getReader and
 * getWriter choose between plain XML handlers and the configured SAX adapters, depending on
 * map-entry grouping and test display. Settings are saved by doExport and restored in two phases:
 * doImportProperties records the stored versions, which doImportObjects then checks, so properties
 * must be imported before objects.
 */
package com.valtano.transform.runtime.rep;

import com.valtano.base.BaseNode;
import com.valtano.base.BaseTypeNode;
import com.valtano.base.ImportExportContext;
import com.valtano.transform.NamespaceHolderDelegate;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.namespacecontainer.NamespaceContainerNode;
import com.valtano.transform.namespacecontainer.NamespaceNode;
import com.valtano.transform.rep.xml.DataRepWriter;
import com.valtano.transform.rep.xml.XmlRepNode;
import com.valtano.transform.rep.xml.XmlRepWriter;
import com.valtano.transform.rep.xml.XmlSaxReaderAdapter;
import com.valtano.transform.rep.xml.XmlSaxWriterAdapter;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.MapOrStructRuntimeInternal;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.RuntimeElemNodeUtils;
import com.valtano.transform.runtime.StandardMapRuntimeImpl;
import com.valtano.transform.runtime.func.IoRuntime;
import com.valtano.transform.struct.RepTypeNode;
import com.valtano.util.DataWriter;
import com.valtano.util.Serializer;
import com.valtano.util.StringUtils;
import com.valtano.util.Util;
import com.valtano.util.XMLWriter;
import com.valtano.util.XmlUtils;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.XMLConstants;

import org.talend.transform.io.config.RepConfigBase;
import org.talend.transform.io.config.XmlRepConfig;
import org.talend.transform.io.xml.XmlConfiguration;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class XmlRepRuntimeImpl extends RepRuntimeImpl
{
  protected int                      _unnamedElemsNamespace;
  /**
   * Drives two things: the xsi prefix mapping emitted in initializeContentHandler and
   * setOutputGenerateXsiNamespace in getRepConfig.
   */
  protected boolean                  _generateXsiNamespace;
  /**
   * Negated into the writer's header flag for the non-test writer, and copied as-is into the
   * XmlRepConfig.
   */
  protected boolean                  _omitXMLDeclaration;
  protected boolean                  _emitEmptyOptionalElems;

  /**
   * Passed to importVersion for REP_RUNTIME_XML; doExport writes the matching literal 1.
   */
  private static final int           CURRENT_VERSION = 1;
  /**
   * Both versions are set in doImportProperties and read again in doImportObjects to decide
   * whether a namespace container list is present.
   */
  private int                        _version;
  private int                        _xmlRepVersion;

  public XmlRepRuntimeImpl(BaseTypeNode type)
  {
    super(type);
    // Resolves the XML rep type from the given type node; the cast assumes the REP_XML lookup
    // yields a RepTypeNode.
    setRepType((RepTypeNode)type.findType(NodeTypeNumbers.REP_XML));
  }

  @Override
  public List<NamespaceContainerNode> getNamespaceContainers()
  {
    return _namespaceContainers;
  }

  /**
   * Stores the given list itself rather than a copy, so later add and remove calls change the
   * caller's list too.
   */
  public void setNamespaceContainers(List namespaceContainers)
  {
    _namespaceContainers = namespaceContainers;
  }

  public void addNamespaceContainer(NamespaceContainerNode namespaceContainer)
  {
    _namespaceContainers.add(namespaceContainer);
  }

  public void removeNamespaceContainer(NamespaceContainerNode namespaceContainer)
  {
    _namespaceContainers.remove(namespaceContainer);
  }

  public int getUnnamedElemsNamespace()
  {
    return _unnamedElemsNamespace;
  }

  public void setUnnamedElemsNamespace(int unnamedElemsNamespace)
  {
    _unnamedElemsNamespace = unnamedElemsNamespace;
  }

  public boolean isGenerateXsiNamespace()
  {
    return _generateXsiNamespace;
  }

  public void setGenerateXsiNamespace(boolean gen)
  {
    _generateXsiNamespace = gen;
  }

  @Override
  public boolean isNeedsRootElem()
  {
    // XML output always needs a single enclosing root element.
    return true;
  }
  
  @Override
  public RuntimeElemNode calcRecord(RuntimeElemNode elemNode)
  {
    // The row elem path might be blank, in which case we just use the top
    if (StringUtils.isBlank(getRowElemPath()))
      {
        return elemNode;
      }
    return super.calcRecord(elemNode);
  }

  @Override
  public boolean isOutputOnlyVisibleElements()
  {
    return true;
  }

  /**
   * Is the XML declaration suppressed in output files?
   * 
   * @return true if suppressed.
   */
  public boolean isOmitXMLDeclaration()
  {
    return _omitXMLDeclaration;
  }

  /**
   * Whether the XML declaration is omitted in the output file
   * 
   * @param omitXMLDeclaration
   */
  public void setOmitXMLDeclaration(boolean omitXMLDeclaration)
  {
    _omitXMLDeclaration = omitXMLDeclaration;
  }

  /**
   * Whether empty non-required elements should be emitted. If this is set to
   * True, non-required elements (i.e. those with occurrence 0 or 1 that are
   * determined to be empty are output as empty (for example,
   * <MiddleName></MiddleName>). If this is set to false, those elements are
   * suppressed when they are empty.
   * 
   * @return true if empty optional elements are emitted
   */
  @Override
  public boolean isEmitEmptyOptionalElems()
  {
    return _emitEmptyOptionalElems;
  }

  /**
   * Whether empty non-required elements should be emitted. If this is set to
   * True, non-required elements (i.e. those with occurrence 0 or 1 that are
   * determined to be empty are output as empty (for example,
   * <MiddleName></MiddleName>). If this is set to false, those elements are
   * suppressed when they are empty.
   * 
   * @param emitEmptyOptionalElems
   */
  public void setEmitEmptyOptionalElems(boolean emitEmptyOptionalElems)
  {
    _emitEmptyOptionalElems = emitEmptyOptionalElems;
  }

  @Override
  public void initializeContentHandler(MapExecutionContextInternal ec,
                                       ContentHandler ch,
                                       IoRuntime ioRuntime)
  {
    try
      {
        // The xsi mapping is started before any namespace container mappings.
        if (isGenerateXsiNamespace())
          {
            // W3C_XML_SCHEMA_INSTANCE_NS_URI
            ch.startPrefixMapping("xsi", XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI);
          }
      }
    catch (SAXException e)
      {
        // A SAXException here is treated as impossible and handed to Util.impossible rather than
        // reported in execution status.
        Util.impossible(e);
      }
    // A null list is allowed here and just means only the optional xsi mapping is emitted.
    if (_namespaceContainers != null)
      {
        for (NamespaceContainerNode namespaceContainer : _namespaceContainers)
          {
            processNamespaceContainer(ec, ch, namespaceContainer);
          }
    }
  }

  // Comma-separated identifying paths of the map elements under the root
  private String getGroupMaps(RuntimeElemNode rootElem)
  {
    // Only elements whose isMap() is true contribute; for example, two map elements with paths P1
    // and P2 give "P1,P2", and none gives an empty string.
    List<String> paths = RuntimeElemNodeUtils.getIdentifyingPaths(rootElem, (elem) -> elem.isMap());
    return String.join(",", paths);
  }

  @Override
  public XMLReader getReader(ExecutionStatusInternal results, MapExecutionContextInternal ec, IoRuntime runtime, RuntimeElemNode rootElem) throws SAXException
  {
    // Grouped map reading is used only when map entry keys and values are omitted on input and the
    // tree really contains map elements; otherwise the standard XML reader is returned.
    if (isInputOmitMapEntryKeyValue())
      {
        String groupMaps = getGroupMaps(rootElem);
        if (groupMaps != null && !groupMaps.isEmpty())
          {
            // The adapter config starts from the same snapshot getRepConfig builds, with only the
            // group map paths added.
            XmlConfiguration config = new XmlConfiguration((XmlRepConfig) getRepConfig());
            config.setGroupMaps(groupMaps);
            return new XmlSaxReaderAdapter(config);
          }
      }
    return XmlUtils.getXmlReader();
  }

  @Override
  public Serializer getWriter(Properties outputProps,
                              MapExecutionContextInternal ec,
                              IoRuntime runtime,
                              RuntimeElemNode rootElemNode)
  {
    // Test display output goes through the SAX writer adapter built from the rep config; all other
    // output uses the plain XML writer chosen from the output properties.
    if (ec.isForTestDisplay())
      {
        boolean prettyPrint = isPrettyPrintTestOutput(ec);
        if (prettyPrint)
          {
            hasNextMap(ec);
          }
        XmlConfiguration config = new XmlConfiguration((XmlRepConfig) getRepConfig());
        if (isOutputOmitMapEntryKeyValue())
          {
            String groupMaps = getGroupMaps(rootElemNode);
            // Unlike getReader, the group map string is set here even when it is empty.
            config.setGroupMaps(groupMaps);
          }
        return new XmlSaxWriterAdapter(ec.getExecutionStatusInternal(), ec, runtime, config, prettyPrint, 2, true, prettyPrint);
      }
    else
      {
        // Namespaces whose URI starts with this prefix are passed to the writer as ones to omit.
        return getWriterForEclipseRuntime(outputProps, ec, _omitXMLDeclaration, "urn:valtano:rep:", _encoding);
      }
  }

  public static XMLWriter getWriterForEclipseRuntime(Properties outputProps,
                                                     MapExecutionContextInternal ec,
                                                     boolean omitXmlDeclaration,
                                                     String prefixOfNamespacesToOmit,
                                                     String encoding)
  {
    // Choose either new XmlRepWriter or pretty printed DataRepWriter
    // based on the output properties
    XMLWriter xw = isPrettyPrint(outputProps) ? getPrettyPrintWriter() : new XmlRepWriter();

    if (ec.isForTestDisplay())
      {
        // In test display the method returns early, so the header, omit prefix and encoding
        // arguments are ignored and the header is turned off instead.
        return setTestDisplayProperties(xw, ec);
      }

    xw.setWriteHeader(!omitXmlDeclaration);
    xw.setPrefixOfNamespacesToOmit(prefixOfNamespacesToOmit);
    xw.setEncoding(encoding);
    return xw;
  }

  public static XMLWriter getDefaultWriter(Properties outputProps, MapExecutionContextInternal ec)
  {
    // Defaults: the XML declaration is written, no namespace prefix is omitted and no encoding is
    // set.
    return getWriterForEclipseRuntime(outputProps, ec, false, null, null);
  }
 
  private static XMLWriter getPrettyPrintWriter()
  {
    DataWriter dw = new DataRepWriter();
    dw.setIndentStep(2);
    return dw;
  }
 
  private static XMLWriter setTestDisplayProperties(XMLWriter xs, 
                                                    MapExecutionContextInternal ec)
  {
       xs.setWriteHeader(false);
       if (isPrettyPrintTestOutput(ec))
         {
           // With pretty-printed test output, namespaces are suppressed unless the map has a
           // following map; without pretty printing they are always kept.
           if (hasNextMap(ec))
             return xs; // Always output namespaces from a map if it has descendants
           xs.setSuppressNamespaces(true);
         }
       return xs;
  }

  private static boolean isPrettyPrintTestOutput(MapExecutionContextInternal ec)
  {
    // A missing runtime editor counts as no pretty printing.
    if (ec.getRuntimeEditor() != null
        && ec.getRuntimeEditor().isPrettyPrintTestOutput())
      {
        return true;
      }
    return false;
  }
  
  private static boolean hasNextMap(MapExecutionContextInternal ec)
  {
    // Only a StandardMapRuntimeImpl can report a next map; any other runtime, or none, yields
    // false.
    if (ec.getMapRuntime() != null
        && ec.getMapRuntime() instanceof StandardMapRuntimeImpl
        && ((StandardMapRuntimeImpl) ec.getMapRuntime()).
                  getMapNode().getNextMap() != null)
      {
        return true;
      }
    return false;
  }

  protected void processNamespaceContainer(MapExecutionContextInternal ec,
                                           ContentHandler xw,
                                           NamespaceContainerNode namespaceContainer)
  {
    // With no map runtime there is no namespace map and no default namespace, so every prefix
    // falls back to the container's own prefix.
    MapOrStructRuntimeInternal mapRuntime = ec.getMapRuntime();
    Map<String, NamespaceNode> namespaceMap = null;
    if (mapRuntime != null)
      {
        namespaceMap = mapRuntime.getNamespaceMap();
      }

    BaseNode ncRoot = namespaceContainer.getNamespaceRoot();
    int len = ncRoot.getChildCount();
    for (int i = 0; i < len; i++)
      {
        // The cast assumes every child of the namespace root is a NamespaceNode; entries with a
        // null URI are skipped.
        NamespaceNode ns = (NamespaceNode)ncRoot.getChildAt(i);
        if (ns.getNamespaceUri() != null)
          {
            // Find the namespace from the map if we can, otherwise use the
            // top level prefix
            String prefix = null;
            if (namespaceMap != null)
              {
                prefix = NamespaceHolderDelegate.getNamespacePrefix(namespaceMap, ns.getNamespaceUri());
              }
            // If we are directed by the default namespace, then use no
            // prefix
            if (mapRuntime != null
                && ns.getNamespaceUri().equals(mapRuntime.getDefaultNamespace()))
              {
                prefix = "";
              }
            if (prefix == null)
              {
                prefix = ns.getPrefix();
              }
            try
              {
                xw.startPrefixMapping(prefix, ns.getNamespaceUri());
              }
            catch (SAXException ex)
              {
                // Failures are recorded in execution status instead of thrown, so the remaining
                // namespaces are still mapped.
                ec.getExecutionStatusInternal().addItem(64, 306, ex);
              }
          }
      }
  }

  @Override
  public void doExport(ImportExportContext context) throws IOException
  {
    // Matches CURRENT_VERSION, which doImportProperties uses when reading this version back.
    int version = 1;
    context.exportVersion(NodeTypeNumbers.REP_RUNTIME_XML, version);
    
    context.exportPropBoolean(isGenerateXsiNamespace(), XmlRepNode.GENERATEXSINAMESPACE);
    context.exportPropInt(getUnnamedElemsNamespace(), XmlRepNode.UNNAMEDELEMSNAMESPACE);
    context.exportList(getNamespaceContainers(), XmlRepNode.NAMESPACECONTAINERS);
    context.exportPropBoolean(isOmitXMLDeclaration(), XmlRepNode.OMITXMLDECLARATION);
    context.exportPropBoolean(isEmitEmptyOptionalElems(),
                              XmlRepNode.EMITEMPTYOPTIONALELEMS);
    // This class's properties are exported before the superclass's, the same order in which
    // doImportProperties reads them.
    super.doExport(context);
  }

  @Override
  public void doImportProperties(ImportExportContext context) throws IOException
  {
    _version = context.importVersion(NodeTypeNumbers.REP_RUNTIME_XML, CURRENT_VERSION);
    _xmlRepVersion = context.importVersion(NodeTypeNumbers.REP_XML, XmlRepNode.CURRENT_VERSION);

    // XML rep versions 2 to 4 stored a single container by reference; it is appended to the list
    // so later code only deals with the list form.
    if (_xmlRepVersion >= 2 && _xmlRepVersion < 5)
      {
        // Import and add to the list
        // Switched to a list in version 5, but still have to handle this
        // in case there are older SOAscripts
        NamespaceContainerNode nsContainer = (NamespaceContainerNode)context.importPropByRef(XmlRepNode.NAMESPACECONTAINER,
                                                                                             NodeTypeNumbers.NAMESPACE_CONTAINER);
        if (nsContainer != null)
          {
            addNamespaceContainer(nsContainer);
          }
      }

    // Either condition is enough: for example, runtime version 0 with XML rep version 3 reads both
    // properties, while version 0 with rep version 2 skips them.
    if (_xmlRepVersion >= 3 || _version >= 1)
      {
        setUnnamedElemsNamespace(context.importPropInt(XmlRepNode.UNNAMEDELEMSNAMESPACE));
        setGenerateXsiNamespace(context.importPropBoolean(XmlRepNode.GENERATEXSINAMESPACE));
      }
    // For example, rep version 4 with runtime version 0 skips autoTrim, leaving trimInput
    // unchanged.
    if (_xmlRepVersion < 4 || _version >= 1)
      {
        setTrimInput(context.importPropBoolean("autoTrim"));
      }
    setOmitXMLDeclaration(context.importPropBoolean(XmlRepNode.OMITXMLDECLARATION));
    setEmitEmptyOptionalElems(context.importPropBoolean(XmlRepNode.EMITEMPTYOPTIONALELEMS));
    super.doImportProperties(context);
  }

  @Override
  public void doImportObjects(ImportExportContext context) throws IOException
  {
    // Depends on the versions saved by doImportProperties; setNamespaceContainers replaces the
    // whole list, including any single container appended during the properties phase.
    if (_xmlRepVersion >= 5 || _version >= 1)
      {
        setNamespaceContainers(context.importList(XmlRepNode.NAMESPACECONTAINERS));
      }
    super.doImportObjects(context);
  }

  @Override
  public String toString()
  {
    return super.toString() + " namespace: "
           + StringUtils.defaultStringNone(_namespaceContainers);
  }

  @Override
  public RepConfigBase getRepConfig() {
    // A fresh config is built on each call from the current settings, so later setter calls only
    // take effect in configs built afterwards.
    XmlRepConfig builder = XmlRepConfig
      .newBuilder()
      .setOmitXMLDeclaration(isOmitXMLDeclaration());

    // Encoding is set only when present, so a null encoding leaves the builder's own setting
    // untouched.
    if (getEncoding() != null) {
      builder.setEncoding(getEncoding());      
    }

    // Because isOutputOnlyVisibleElements always returns true here, invisible elements are never
    // output.
    builder.setOutputInvisibleElements(!isOutputOnlyVisibleElements());
    builder.setTrimInput(isTrimInput());
    builder.setPadOutput(isPadOutput());
    builder.setOutputOmitMapEntryKeyValue(isOutputOmitMapEntryKeyValue());
    builder.setInputOmitMapEntryKeyValue(isInputOmitMapEntryKeyValue());
    builder.setOutputGenerateXsiNamespace(isGenerateXsiNamespace());
    return builder.build();
  }

}
