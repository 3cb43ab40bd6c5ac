/*
 * Adapts a Saxon Professional configuration to the XQuery adaptor contract. Each compile context
 * owns one configuration and the most recently compiled expression. Input is parsed through a SAX
 * content handler into a condensed tiny tree held by a storage object, and executeQuery runs the
 * compiled expression with that tree's root as the context item, writing into the execution
 * context's result. System properties can override eager evaluation and switch on timing traces at
 * configuration, compile and run time.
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
import net.sf.saxon.trans.DynamicLoader;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.tiny.TinyBuilderCondensed;

import org.talend.transform.saxon.ActivateSaxon;
import org.xml.sax.ContentHandler;

/**
 * SAXON is used to implement xquery. This uses the 'professional' version of the Saxon
 * configuration.
 */

public class SaxonAdaptorImpl extends XQueryAbstractAdaptor {

	@Override
	public void compile(CompileContext cc, ExecutionContext ec, String queryString,
			ErrorListener errorListener) {
		// The cast needs a context made by createCompileContext here; any other type throws
		// ClassCastException.
		SaxonCompileContext scc = (SaxonCompileContext) cc;
		// Every Throwable, errors included, is handed to the execution context instead of being
		// thrown, so callers must check the context to see whether compilation failed.
		try {
			scc.compile(queryString, errorListener);
		}
		catch (Throwable t) {
			ec.compileExceptionOrError(scc, t);
		}
	}

	@Override
	public void executeQuery(ExecutionContext ec, CompileContext cc,
			RuntimeAdaptorStorage storage, ErrorListener errorListener) throws Exception {
		SaxonCompileContext scc = (SaxonCompileContext) cc;
		Builder builder = ((SaxonStorage) storage).getBuilder();
		// The storage must already have been filled by storeInput, otherwise the builder has no
		// current root to use as the context item.
		scc.run(builder.getCurrentRoot(), ec.getAdaptorResult(), errorListener);
	}

	@Override
	public RuntimeAdaptorStorage getStorage(CompileContext cc) {
		SaxonCompileContext scc = (SaxonCompileContext) cc;
		return new SaxonStorage(scc);
	}

	@Override
	public RuntimeAdaptorStorage storeInput(ExecutionContext ec, CompileContext cc,
			RuntimeAdaptorStorage storage) throws Exception {

		SaxonCompileContext scc = (SaxonCompileContext) cc;
		// If we don't have it yet, fill it in
		if (storage == null) {
			storage = getStorage(scc);
			if (!ec.parseDocument(storage.getContentHandler(), storage)) {
				// When parsing fails, the new storage is discarded and null tells the caller there
				// is no input.
				return null;
			}
		}
		return storage;
	}

	/**
	 * Just returns a string value - For debugging, this can be modified to allow better
	 * data dumps while debugging
	 */
	@Override
	public String valueToString(Object obj) {
		// Nodes report their string value, the concatenated text of their descendants; everything
		// else uses the superclass conversion.
		if (obj instanceof NodeInfo) {
			return ((NodeInfo) obj).getStringValue();
		}
		return super.valueToString(obj);
	}

	/**
	 * Gets a Java list fromm an arbitrary object that must be either an Item or a
	 * Sequence.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public List sequenceToList(Object obj) {
		List retval = new ArrayList();
		SequenceIterator iter = null;

		try {
		if (obj instanceof Item) {
			iter = ((Item) obj).iterate();
		}
		else if (obj instanceof Sequence) {
			iter = ((Sequence) obj).iterate();
		}
		else {
			Util.impossible("Unexpected object in sequenceToList: " + obj);
			// Unreach
			return null;
		}

		Object item;
		// The iterator signals the end of the sequence by returning null.
		while ((item = iter.next()) != null) {
			// atomic values as their Java values (the validation report lists hold numbers and strings)
			retval.add(item instanceof net.sf.saxon.value.AtomicValue
				? net.sf.saxon.om.SequenceTool.convertToJava((Item) item) : item);
		}
		}
		catch (net.sf.saxon.trans.XPathException ex) {
			// The checked exception is wrapped because this override declares no checked
			// exceptions.
			throw new net.sf.saxon.trans.UncheckedXPathException(ex);
		}

		return retval;
	}

	@Override
	public boolean isSupportsColumnNumber() {
		return true;
	}

	public javax.xml.transform.TransformerFactory getTransformerFactory() {
		return new net.sf.saxon.TransformerFactoryImpl();
	}

	public String getVersionWarningFeatureKey() {
		return "http://saxon.sf.net/feature/version-warning";
	}

	@Override
	public CompileContext createCompileContext(ExecutionContext ec) {
		SaxonCompileContext cc = new SaxonCompileContext();
		String name = "Using X/Query engine: " + cc._config.getProductTitle();
		if (cc._config.isLicensedFeature(8)) {
			name = name + " (Saxon PE - Licensed PE version)";
		}
		else {
			name = name + " (Saxon HE - Free version)";
		}
		return cc;
	}

	private class SaxonCompileContext extends XQueryCompileContext {

		private final ProfessionalConfiguration _config;
		private XQueryExpression _expression;

		public SaxonCompileContext() {
			// A separate NamePool per configuration keeps name codes from being shared between
			// compile contexts.
			_config = new ProfessionalConfiguration();
			ActivateSaxon.activate(_config);
			_config.setLineNumbering(true);
			_config.setNamePool(new NamePool());
			_config
					.setBooleanProperty("http://saxon.sf.net/feature/eagerEvaluation",
							SaxonAdaptorImpl.this.isEagerEvaluation());

			// The system property overrides the adaptor's eager-evaluation setting, and
			// Boolean.valueOf yields false for any text other than "true" in any case.
			if (System.getProperty("TDM_XQUERY_EAGER_EVALUATION") != null) {
				_config
						.setBooleanProperty("http://saxon.sf.net/feature/eagerEvaluation",
								Boolean.valueOf(System
										.getProperty("TDM_XQUERY_EAGER_EVALUATION")));
			}

			// Only the presence of the property matters; any value, even an empty one, enables
			// timing traces.
			if (System.getProperty("TDM_XQUERY_TIMING_TRACE") != null) {
				_config.setConfigurationProperty(
						"http://saxon.sf.net/feature/traceListener",
						new net.sf.saxon.trace.TimingTraceListener());
				_config.setCompileWithTracing(true);
			}

			// Set up a class loader: try the loader's own class loader first, then the
			// thread's context class loader.
			_config.setDynamicLoader(new DynamicLoader() {
				public Class getClass(String className, Logger traceLogger,
						ClassLoader knownLoader) throws XPathException {
					Class returnClass;

					// The first attempt uses the class loader of the anonymous loader class.
					returnClass = SaxonAdaptorImpl.this.loadClass(className,
							this.getClass().getClassLoader());
					// A null result from loadClass means the class was not found, so the thread
					// context loader is tried next.
					if (returnClass == null) {
						returnClass = SaxonAdaptorImpl.this.loadClass(className, Thread
								.currentThread().getContextClassLoader());
					}
					// The result is null when neither loader finds the class.
					return returnClass;
				}
			});
		}

		public void compile(String queryString, ErrorListener errorListener)
				throws SaxonApiException, XPathException {
			// The query string is recorded before compiling, so it is still available when
			// compilation throws.
			this.setQueryString(queryString);

			StaticQueryContext staticEnv = _config.newStaticQueryContext();

			staticEnv.setErrorListener(errorListener);

			if (System.getProperty("TDM_XQUERY_TIMING_TRACE") != null) {
				staticEnv.setCompileWithTracing(true);
			}

			// A later compile replaces the expression, and run always uses the latest one, so run
			// needs a successful compile first.
			_expression = staticEnv.compileQuery(queryString);
		}

		public void run(NodeInfo input, Result result, ErrorListener errorListener)
				throws XPathException {
			DynamicQueryContext dynamicEnv = new DynamicQueryContext(_config);
			dynamicEnv.setErrorListener(errorListener);
			// The parsed input tree's root becomes the context item, so paths in the query resolve
			// against it.
			dynamicEnv.setContextItem(input);

			if (System.getProperty("TDM_XQUERY_TIMING_TRACE") != null) {
				dynamicEnv.setTraceListener(new net.sf.saxon.trace.TimingTraceListener());
			}

			_expression.run(dynamicEnv, result, null);
		}

		public ProfessionalConfiguration getConfig() {
			return _config;
		}

	}

	/**
	 * The implementation of where results are stored for running X/Query using SAXON.
	 */
	private class SaxonStorage implements RuntimeAdaptorStorage {

		private final Builder _builder;
		protected ReceivingContentHandler _handler;

		public SaxonStorage(SaxonCompileContext cc) {
			// The handler receives a copy of the builder's pipeline configuration, and both use
			// the same configuration.
			PipelineConfiguration pipe = cc.getConfig().makePipelineConfiguration();
			_builder = new TinyBuilderCondensed(pipe);
			_handler = new ReceivingContentHandler();
			_handler.setPipelineConfiguration(new PipelineConfiguration(pipe));
			// SAX events pushed into the handler during parsing are passed on to the builder,
			// which builds the tree.
			_handler.setReceiver(_builder);
		}

		protected Builder getBuilder() {
			return _builder;
		}

		@Override
		public ContentHandler getContentHandler() {
			return _handler;
		}

		public void emit(ContentHandler ch) throws Exception {
			ContentHandlerProxy receiver = new ContentHandlerProxy();
			receiver.setUnderlyingContentHandler(ch);
			receiver.setPipelineConfiguration(_handler.getPipelineConfiguration());
			// The tree built during parsing is replayed as SAX events to the given handler.
			Sender.send(_builder.getCurrentRoot(), receiver, null);
		}
	}

	/**
	 * Loads a class using the given class loader.
	 * 
	 * @param clazz
	 *            the name of the class
	 * @param loader
	 *            the class loader to use
	 * @return the class, or null if it is not found
	 */
	private Class loadClass(String clazz, ClassLoader loader) {

		try {
			// Only ClassNotFoundException is turned into null; other loading failures propagate to
			// the caller.
			return loader.loadClass(clazz);
		}
		catch (ClassNotFoundException e) {
			return null;
		}
	}
}
