/*
 * Runs the Java object representation. build walks the element tree under a project class loader
 * to fill a special-handling list, which createXstream feeds into an XStream. getReader and
 * getWriter build that XStream on demand. unmarshalJava turns reader events into an object and
 * stores it in the element result, the context's Java result or a stream result. XStream
 * conversion failures become status items whose code and descriptions depend on the keys found in
 * the exception. build, getReader and getWriter first require a system property to be present.
 */
package com.valtano.transform.runtime.rep;

import com.valtano.base.BaseNode;
import com.valtano.base.BaseTypeNode;
import com.valtano.base.ImportExportContext;
import com.valtano.base.VisitNodes;
import com.valtano.transform.ClasspathModel;
import com.thoughtworks.xstream.XStream;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.external.xstream.converters.ConversionException;
import com.valtano.transform.external.xstream.core.ConversionExceptionHandler;
import com.thoughtworks.xstream.core.util.FastStack;
import com.thoughtworks.xstream.io.HierarchicalStreamDriver;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.mapper.CannotResolveClassException;
import com.valtano.transform.rep.java.JavaIoRuntimeContext;
import com.valtano.transform.rep.java.JavaReader;
import com.valtano.transform.rep.java.JavaRepNode;
import com.valtano.transform.rep.java.OaklandAbstractPullReader;
import com.valtano.transform.rep.java.SAXEventRecorderReader;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.IoRuntimeExecutionContext;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.RuntimeTestContext;
import com.valtano.transform.runtime.StatusItemInternal;
import com.valtano.transform.runtime.func.IoRuntime;
import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.RepTypeNode;
import com.valtano.util.Serializer;
import com.valtano.util.Util;

import java.io.IOException;
import java.io.Writer;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.transform.io.config.RepConfigBase;
import org.talend.transform.runtime.api.JavaObjectResult;
import org.talend.transform.runtime.api.JavaObjectSource;
import org.xml.sax.XMLReader;

/**
 * JAVA REP Runtime
 */
public class JavaRepRuntimeImpl extends RepRuntimeImpl
    implements RepRuntime, ConversionExceptionHandler {

  private static final Logger _log = LoggerFactory.getLogger(JavaRepRuntimeImpl.class);

  protected static final int  IMPORTER_VERSION = 1;
  /**
   * Passed to createXStream and carried through export and import under the "elementsAre" key.
   */
  private int                 _elementsAre;
  /**
   * Stays null until build runs; createXstream uses null as the sign that build is still needed.
   */
  protected List              _specialHandlingList;

  protected XStream           _xs;

  private static final int    CURRENT_VERSION  = 1;
  private int                 _version;

  public JavaRepRuntimeImpl(BaseTypeNode repType) {
    super(repType);
    // Narrows the given type to its REP_JAVA node, which becomes this runtime's rep type.
    setRepType((RepTypeNode) repType.findType(NodeTypeNumbers.REP_JAVA));
    setImporterVersion(IMPORTER_VERSION);

  }

  /**
   * XStream error callback: the context must be a MapExecutionContextInternal, and the error is
   * recorded at severity 4. unmarshalJava uses 64 for errors it catches itself.
   */
  public void handle(Object context, ConversionException ce) {
    addConversionError((MapExecutionContextInternal)context, ce, 4);
  }

  public Result getPreferredResult(MapExecutionContextInternal ec) {
    // A test run with output document type 2 gets a stream result
    if (ec != null && ec.getTestContext() != null) {
      RuntimeTestContext tc = ec.getTestContext();
      if (tc.getOutputDocType() == 2) {
        return new StreamResult();
      }
    }

    return new JavaObjectResult();
  }

  public Class getExpectedSource(MapExecutionContextInternal ec) {
    // Our Java transform input keeps the source as a JAVA OBJECT
    return JavaObjectSource.class;
  }

  public boolean checkSource(MapExecutionContextInternal ec, Source source) {
    // A StreamSource is also accepted unless the runtime is runtime-only
    if (source instanceof StreamSource && !ec.getRuntime().isRuntimeOnly())
      return true;
    return super.checkSource(ec, source);
  }

  public IoRuntimeExecutionContext getIoExecutionContext(MapExecutionContextInternal ec) {
    return new JavaIoRuntimeContext(this, ec);
  }

  public boolean isUseXmlDuringTestRun(boolean input) {
    return false;
  }

  public boolean isProvidesDateConverter() {
    return true;
  }

  public boolean isOutputOnlyVisibleElements() {
    return true;
  }

  public boolean isEmitEmptyOptionalElems() {
    return true;
  }

  public boolean isShowOutputStreamResult() {
    return false;
  }

  public boolean isAttributesGenerated() {
    return true;
  }

  public boolean isExpandMandatoryElems() {
    // Version 0 didn't do this
    if (getImporterVersion() < 1)
      return false;
    return true;
  }

  public boolean isIgnoreAttributeValueExprForOptional() {
    return true;
  }

  public boolean needsClone() {
    return true;
  }

  public void setElementsAre(int elementsAre) {
    _elementsAre = elementsAre;
  }

  public int getElementsAre() {
    return _elementsAre;
  }

  public boolean isNeedsRootElem() {
    return true;
  }

  public String getNamespaceUri() {
    return "urn:valtano:rep:java";
  }

  public List getSpecialHandlingList() {
    return _specialHandlingList;
  }

  /**
   * Any exception while walking is recorded as a transient status item (64, 306) and not rethrown,
   * so the list may be left partly filled.
   */
  public void build(final MapExecutionContextInternal ec, final RuntimeElemNode rootElem, IoRuntime ioRuntime) {

    checkSupport();

    _specialHandlingList = new ArrayList();

    // The caller's context class loader is saved, so that the finally block can reinstall it
    // whatever happens during the walk.
    ClassLoader saveClassLoader = Thread.currentThread().getContextClassLoader();
    ClassLoader cl = saveClassLoader;
    ElemNode.startCondValidateAllow();
    try {
      // A project class loader is installed only when the current one is not already a
      // ClasspathModel loader, so project classes can be resolved during the walk.
      if (!ClasspathModel.isOurClassLoader(cl)) {
        cl = ClasspathModel.getClassLoader(ec, rootElem.getProjectNode(), saveClassLoader);
        Thread.currentThread().setContextClassLoader(cl);
      }
      // Each visited node adds its entries to _specialHandlingList, and any problems go to the
      // execution status.
      VisitNodes vn = new VisitNodes(rootElem, true) {
        @Override
        public boolean visit(BaseNode node) {
          // Don't descend into the Attributes node
          if (node.getName().equals(ElemNode.ELEM_ATTR_HEADER)) {
            return false;
          }
          JavaRepNode.buildSpecialHandlingList(_specialHandlingList, (RuntimeElemNode)node, ec.getExecutionStatusInternal());
          return true;
        }
      };
      vn.setChangePossible(true);
      vn.start();

    } catch (Exception e) {
      StatusItemInternal si = (StatusItemInternal)ec.getExecutionStatusInternal()
          .addItem(64, 306, e);
      si.setTransient(true);

    } finally {
      Thread.currentThread().setContextClassLoader(saveClassLoader);
      // We don't need to close our magic class loaders
      if (!ClasspathModel.isOurClassLoader(saveClassLoader)) {
        ClasspathModel.closeClassLoader(cl);
      }
      ElemNode.endCondValidateAllow();
    }

  }

  /**
   * On failure the error is recorded as a transient status item and _xs keeps its old value. On a
   * first call that value is null, so the next getReader or getWriter tries again.
   */
  protected void createXstream(MapExecutionContextInternal ec, IoRuntime runtime, RuntimeElemNode rootElem) {
    if (_specialHandlingList == null)
      build(ec, rootElem, runtime);

    try {
      _xs = JavaRepNode.createXStream(_elementsAre, null, _specialHandlingList, this, ec);
    } catch (Exception e) {
      StatusItemInternal si = (StatusItemInternal)ec.getExecutionStatusInternal()
          .addItem(64, 306, e);
      si.setTransient(true);
    }
  }

  public XStream getXStream() {
    return _xs;
  }

  public XMLReader getReader(ExecutionStatusInternal results, MapExecutionContextInternal ec, IoRuntime runtime,
      RuntimeElemNode rootElem) {

    checkSupport();

    if (_xs == null) {
      createXstream(ec, runtime, rootElem);
    }

    return new JavaReader(this, runtime, ec, rootElem);
  }

  /**
   * In show-element mode the default XML writer is returned and no XStream is built. Otherwise the
   * writer is the recorder from the Java IO context, whose events are later unmarshalled.
   */
  public Serializer getWriter(Properties props, final MapExecutionContextInternal ec, IoRuntime runtime,
      RuntimeElemNode rootElem) {
    checkSupport();

    if (ec.isShowElem()) {
      return XmlRepRuntimeImpl.getDefaultWriter(ec.getOutputProperties(), ec);
    }

    if (_xs == null) {
      createXstream(ec, runtime, rootElem);
    }

    return ((JavaIoRuntimeContext)ec.getIoRuntimeExecutionContext(runtime)).getRecorder();

  }

  /**
   * Chooses a code from the exception's keys and removes each key it turns into a description. For
   * example, item-type "Foo" with converter-type "Bar" gives code 1303 with two descriptions and
   * returns before the stack step. property with result-type gives code 1304, with property and
   * class descriptions. missing-class gives code 1306.
   */
  protected void addConversionError(MapExecutionContextInternal ec, ConversionException ex, int severity) {
    StatusItemInternal si = (StatusItemInternal)ec.getExecutionStatusInternal()
        .addItem(severity, 1302, ex);

    // We format the error slightly differently for each type of error
    String descItem = (String)ex.get("item-type");
    // item-type, converter-type
    if (descItem != null) {
      si.setCode(1303);
      si.addDescription(Messages.JavaRepRuntimeImpl_ItemType, descItem);

      descItem = (String)ex.get("converter-type");
      if (descItem != null) {
        si.addDescription(Messages.JavaRepRuntimeImpl_Converter, descItem);
      }
      // item-type is removed whether or not converter-type is present.
      ex.remove("item-type");
      ex.remove("converter-type");
      return;
    } else {
      descItem = (String)ex.get("property");
      // property, class, required-type, result-type,
      if (descItem != null) {
        // The description list and the exception are cleared first, so the item shows only the
        // property-based descriptions.
        si.setDescriptionItems(new ArrayList());
        si.setException(null);
        si.setCode(1304);
        si.addDescription(Messages.JavaRepRuntimeImpl_Property, descItem);

        descItem = (String)ex.get("result-type");
        if (descItem != null) {
          si.addDescription(Messages.JavaRepRuntimeImpl_Class, descItem);
        }
        ex.remove("property");
        ex.remove("result-type");
        ex.remove("required-type");
        ex.remove("class");
      }
      // field, class
      descItem = (String)ex.get("field");
      // This block runs independently of the property block and sets the same code, 1304.
      if (descItem != null) {
        si.setCode(1304);
        si.addDescription(Messages.JavaRepRuntimeImpl_Field, descItem);

        descItem = (String)ex.get("result-type");
        if (descItem != null) {
          si.addDescription(Messages.JavaRepRuntimeImpl_Class, descItem);
        }
        ex.remove("field");
      }

      // class
      descItem = (String)ex.get("class");
      if (descItem != null) {
        si.addDescription(Messages.JavaRepRuntimeImpl_Class, descItem);
        ex.remove("class");
      }

      // missing-class, required-type
      descItem = (String)ex.get("missing-class");
      if (descItem != null) {
        // Clears any descriptions added above, so a missing-class error keeps only the code and,
        // if still present, no required-type line, because that key is removed here too.
        si.setCode(1306);
        si.setDescriptionItems(new ArrayList());
        si.setException(null);
        ex.remove("missing-class");
        ex.remove("required-type");
      }

      descItem = (String)ex.get("required-type");
      if (descItem != null) {
        si.addDescription(Messages.JavaRepRuntimeImpl_RequiredType, descItem);
        ex.remove("required-type");
      }

    }

    // The element path is appended only on this branch, because the item-type branch returns
    // early.
    FastStack stack = (FastStack)ex.getObject("stack");
    if (stack != null) {
      si.addDescription(Messages.JavaRepRuntimeImpl_Element, OaklandAbstractPullReader.printStack(stack));
      ex.remove("stack");
    }
  }


  /**
   * Installs the test class loader, if any, as the context loader and as XStream's loader for the
   * unmarshal. The finally block restores the caller's loader, including on the early returns
   * after a recorded error. On those returns no result is set.
   */
  public void unmarshalJava(JavaIoRuntimeContext ioContext, final MapExecutionContextInternal ec, HierarchicalStreamReader reader) {
    ClassLoader saveClassLoader = Thread.currentThread().getContextClassLoader();

    ClassLoader cl = ec.getTestClassLoader();
    if (cl != null) {
      Thread.currentThread().setContextClassLoader(cl);
    } else {
      cl = saveClassLoader;
    }
    boolean urlLoader = cl instanceof URLClassLoader;

    Object obj = null;
    _xs.setClassLoader(cl);

    try {
      try {
        obj = _xs.unmarshal(reader);

      } catch (CannotResolveClassException ex) {
        // An unknown class gets its own code, 1300, instead of the conversion-error formatting.
        ec.getExecutionStatusInternal().addItem(64, 1300, ex);
        return;

      } catch (ConversionException ex) {
        addConversionError(ec, ex, 64);
        return;
      }

      // An element-level result takes priority over the execution context's result.
      if (ioContext.getElemResult() != null) {
        JavaObjectResult jr = (JavaObjectResult)ioContext.getElemResult();
        jr.setObject(obj);

      } else {

        // A plain transformation (no result and no test context) gets a fresh JavaObjectResult, so
        // the object is not lost. A test run with no result falls through to the SAXResult/null
        // branch.
        if (ec.getResult() == null && ec.getTestContext() == null) {
          // If there was no test context, they are just doing a transformation,
          // so we need to set the result
          ec.setResult(new JavaObjectResult());
        }
        if (ec.getResult() instanceof JavaObjectResult) {
          JavaObjectResult jr = (JavaObjectResult)ec.getResult();
          jr.setObject(obj);
        } else if (ec.getResult() instanceof StreamResult
            || ec.peekCurrentStreamResult() instanceof StreamResult) {
          // A context stream result is preferred to the peeked stream result.
          StreamResult sresult = (StreamResult)(ec.getResult() instanceof StreamResult ? ec.getResult() : ec.peekCurrentStreamResult());
          Writer sw = sresult.getWriter();

          // Pretty printing matches getPreferredResult: only a test whose output document type is
          // 2 gets formatted output.
          boolean pretty = false;
          if (ec.getTestContext() != null) {
            if (ec.getTestContext().getOutputDocType() == 2) {
              pretty = true;
            }
          }
          JavaRepNode.objectToStream(obj, sw, pretty);

        } else if (ec.getResult() instanceof SAXResult || ec.getResult() == null) {
          // Nothing for now - the recorder should hold onto the result

        } else {
          Util.impossible("Unimplemented Result: " + ec.getResult());
        }
      }

    } finally {
      Thread.currentThread().setContextClassLoader(saveClassLoader);
    }

  }


  /**
   * Writes the version, then elementsAre, then the superclass state. doImportProperties reads them
   * back in the same order.
   */
  public void doExport(ImportExportContext context) throws IOException {
    int version = CURRENT_VERSION;
    context.exportVersion(NodeTypeNumbers.REP_RUNTIME_JAVA, version);

    context.exportPropInt(getElementsAre(), "elementsAre");

    super.doExport(context);
  }

  public void doImportProperties(ImportExportContext context) throws IOException {
    // The imported version is stored in _version. No branch in this class depends on it.
    _version = context.importVersion(NodeTypeNumbers.REP_RUNTIME_JAVA, CURRENT_VERSION);

    setElementsAre(context.importPropInt("elementsAre"));

    super.doImportProperties(context);
  }

  public String toString() {
    return super.toString();
  }

  public RepConfigBase getRepConfig() {
    return null;
  }
  
  /**
   * Only whether the property is present is checked, not its value.
   */
  private void checkSupport() {
    if (System.getProperty("org.talend.transform.enable.java.rep") == null) {
      throw new RuntimeException(Messages.JavaRepRuntimeImpl_Unsupported);
    }
  }

  /**
   * The driver's reader is handed back after creation, so code holding the driver can reach the
   * SAXEventRecorderReader it made.
   */
  interface JavaHierarchicalStreamDriver extends HierarchicalStreamDriver {
    // We need to access the reader after it has been created
    void setSAXEventRecorderReader(SAXEventRecorderReader reader);
  }

}
