/*
 * Adapts Saxon's XQuery engine to the adaptor contract. A compile context owns a Saxon
 * professional configuration and the compiled expression. A storage object builds a condensed tiny
 * tree from SAX events fed in by the execution context. Callers create a compile context, compile
 * the query into it, obtain filled storage through storeInput, and only then call executeQuery,
 * which runs the expression with the tree's root as context item. The storage can also replay the
 * built tree to another SAX handler.
 */
package com.valtano.transform.runtime.xquery;

import com.valtano.base.xquery.CompileContext;
import com.valtano.base.xquery.ExecutionContext;
import com.valtano.base.xquery.RuntimeAdaptorStorage;
import com.valtano.base.xquery.XQueryAbstractAdaptor;
import com.valtano.base.xquery.XQueryCompileContext;
import com.valtano.util.Util;
import com.saxonica.config.ProfessionalConfiguration;

import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Result;
import javax.xml.transform.TransformerFactory;

import net.sf.saxon.TransformerFactoryImpl;
import net.sf.saxon.event.Builder;
import net.sf.saxon.event.ContentHandlerProxy;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.ReceivingContentHandler;
import net.sf.saxon.event.Sender;
import net.sf.saxon.lib.Logger;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.query.DynamicQueryContext;
import net.sf.saxon.query.StaticQueryContext;
import net.sf.saxon.query.XQueryExpression;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.trace.TimingTraceListener;
import net.sf.saxon.trans.DynamicLoader;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.tiny.TinyBuilderCondensed;

import org.talend.transform.saxon.ActivateSaxon;
import org.xml.sax.ContentHandler;

/**
 * Saxon adaptor. Includes storage of the parsed input and evaluation of
 * XQuery.
 * 
 */
public class Saxon9AdaptorImpl extends XQueryAbstractAdaptor {

  public void compile(final CompileContext cc, final ExecutionContext ec,
          String queryString, ErrorListener errorListener) {

    // The cast requires a context made by createCompileContext; any other CompileContext type
    // raises ClassCastException.
    SaxonCompileContext scc = (SaxonCompileContext) cc;
    try {
      scc.compile(queryString, errorListener);
    } catch (SaxonApiException e) {
      // Both Saxon exception types go to the execution context and compile returns normally, so
      // _expression keeps its earlier value, which is null after a first failed compile.
      ec.compileException(scc, e);
      return;
    } catch (XPathException e) {
      ec.compileException(scc, e);
      return;
    }
  }

  public void executeQuery(final ExecutionContext ec, final CompileContext cc,
          RuntimeAdaptorStorage storage, final ErrorListener errorListener)
          throws Exception {

    SaxonCompileContext scc = (SaxonCompileContext) cc;
    Builder builder = ((SaxonStorage) storage).getBuilder();
    // Needs a prior successful compile and storage already filled by storeInput; the query's
    // output is written to the execution context's adaptor result.
    scc.run(builder.getCurrentRoot(), ec.getAdaptorResult(),
            errorListener);

  }

  public RuntimeAdaptorStorage getStorage(CompileContext cc) {
    SaxonCompileContext scc = (SaxonCompileContext) cc;
    return new SaxonStorage(scc);
  }

  public RuntimeAdaptorStorage storeInput(ExecutionContext ec,
          CompileContext cc, RuntimeAdaptorStorage storage) throws Exception {

    SaxonCompileContext scc = (SaxonCompileContext) cc;

    // Storage that is passed in is reused as is, so the input is parsed only once across calls;
    // fresh storage is filled by parseDocument pushing SAX events into its handler.
    if (storage == null) {
      storage = getStorage(scc);

      // Store the input document
      if (!ec.parseDocument(storage.getContentHandler(), storage)) {
        // A false return from parseDocument makes this method return null instead of the unfilled
        // storage.
        return null;
      }
    }

    return storage;

  }

  public String valueToString(Object obj) {
    // Nodes give their string value; any other object falls back to the base class conversion.
    if (obj instanceof NodeInfo) {
      return ((NodeInfo) obj).getStringValue();
    }

    return super.valueToString(obj);
  }

  public List sequenceToList(Object obj) {
    List ret = new ArrayList();

    try {
      SequenceIterator it = null;

      if (obj instanceof Item) {
        it = ((Item) obj).iterate();
      } else if (obj instanceof Sequence) {
        it = ((Sequence) obj).iterate();
      } else {
        // Any other type is reported and null is returned, not an empty list.
        Util.impossible("Unexpected object in sequenceToList: " + obj);
        return null;
      }

      Object value;
      // Saxon's iterator signals the end with null.
      while ((value = it.next()) != null) {
        ret.add(value);
      }
    } catch (XPathException e) {
      // An iteration error is reported, and the items collected before it are still returned.
      Util.impossible(e);
    }

    return ret;
  }

  public boolean isSupportsColumnNumber() {
    return true;
  }

  public TransformerFactory getTransformerFactory() {
    return new TransformerFactoryImpl();
  }

  public String getVersionWarningFeatureKey() {
    return "http://saxon.sf.net/feature/version-warning";
  }

  public CompileContext createCompileContext(ExecutionContext ec) {

    SaxonCompileContext cc = new SaxonCompileContext();
    // Describes the configuration in use
    String name = "Using X/Query engine: " + cc._config.getProductTitle();
    // The licensed-feature check only chooses which edition suffix is appended to the description.
    if (cc._config.isLicensedFeature(8)) {
      name = name + " (Saxon PE - Licensed PE version)";
    } else {
      name = name + " (Saxon HE - Free version)";
    }

    return cc;
  }

  private class SaxonCompileContext extends XQueryCompileContext {

    private final ProfessionalConfiguration _config;

    private XQueryExpression _expression;

    public SaxonCompileContext() {

      // Every compile context has its own configuration and name pool, and its storage is built
      // from the same configuration through getConfig, so the tree and the compiled expression
      // share one name pool.
      _config = new ProfessionalConfiguration();
      ActivateSaxon.activate(_config);

      _config.setLineNumbering(true);
      _config.setNamePool(new NamePool());

      _config.setBooleanProperty("http://saxon.sf.net/feature/eagerEvaluation",
              isEagerEvaluation());

      // Allow environment control over the eager evaluation feature
      if (System.getProperty("TDM_XQUERY_EAGER_EVALUATION") != null) {
        // When the system property is set, it overrides the isEagerEvaluation default;
        // Boolean.valueOf reads any text other than "true" (in any case) as false.
        _config.setBooleanProperty("http://saxon.sf.net/feature/eagerEvaluation",
                Boolean.valueOf(System.getProperty("TDM_XQUERY_EAGER_EVALUATION")));
      }

      // Any value of the property, even an empty one, turns on the timing trace.
      if (System.getProperty("TDM_XQUERY_TIMING_TRACE") != null) {
        // Show execution times
        _config.setConfigurationProperty("http://saxon.sf.net/feature/traceListener",
                new TimingTraceListener());
      }

      // Class names are resolved first through the loader of this anonymous class, then through
      // the thread's context loader; null is returned if neither finds the class.
      _config.setDynamicLoader(new DynamicLoader() {
        public Class getClass(String className, Logger logger,
                ClassLoader classLoader) throws XPathException {
          // Try this class's classloader, then try the thread's context
          // classloader.
          Class cls = loadClass(className, this.getClass().getClassLoader());
          if (cls == null) {
            cls = loadClass(className, Thread.currentThread()
                    .getContextClassLoader());
          }

          return cls;
        }
      });
    }

    public void compile(String queryString, ErrorListener errorListener)
            throws SaxonApiException, XPathException {
      setQueryString(queryString);

      // The listener is set on the shared configuration and replaced on each compile, so it
      // receives errors from this compilation.
      _config.setErrorListener(errorListener);

      StaticQueryContext staticEnv = _config.newStaticQueryContext();
      // Only a successful compile replaces the stored expression.
      _expression = staticEnv.compileQuery(queryString);
    }

    public void run(NodeInfo input, Result result, ErrorListener errorListener)
            throws XPathException {

      // Each run gets a fresh dynamic context, so runs share no context item or error listener.
      DynamicQueryContext dynamicEnv = new DynamicQueryContext(_config);
      dynamicEnv.setErrorListener(errorListener);
      dynamicEnv.setContextItem(input);
      _expression.run(dynamicEnv, result, null);
    }

    public ProfessionalConfiguration getConfig() {
      return _config;
    }
  }

  private class SaxonStorage implements RuntimeAdaptorStorage {

    private final Builder _builder;

    protected ReceivingContentHandler _handler;

    public SaxonStorage(SaxonCompileContext cc) {
      PipelineConfiguration pipe = cc.getConfig()
              .makePipelineConfiguration();
      // The handler forwards parsed SAX events into this builder, which holds the resulting tree
      // for executeQuery and emit.
      _builder = new TinyBuilderCondensed(pipe);
      _handler = new ReceivingContentHandler();
      // The handler receives its own copy of the pipeline configuration rather than the builder's
      // instance.
      _handler.setPipelineConfiguration(new PipelineConfiguration(pipe));
      _handler.setReceiver(_builder);
    }

    protected Builder getBuilder() {
      return _builder;
    }

    public ContentHandler getContentHandler() {
      return _handler;
    }

    public void emit(ContentHandler ch) throws Exception {
      ContentHandlerProxy receiver = new ContentHandlerProxy();
      receiver.setUnderlyingContentHandler(ch);
      receiver.setPipelineConfiguration(_handler.getPipelineConfiguration());
      // Replays the built tree as SAX events into ch, so the tree must already be filled.
      Sender.send(_builder.getCurrentRoot(), receiver, null);
    }
  }

  private Class loadClass(String name, ClassLoader loader) {
    try {
      return loader.loadClass(name);
    } catch (ClassNotFoundException e) {
      // Returning null lets the dynamic loader fall through to the next class loader.
      return null;
    }
  }
}
