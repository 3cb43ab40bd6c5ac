package com.valtano.transform.runtime.xquery;

import com.valtano.base.BaseNode;
import com.valtano.base.xquery.CompileContext;
import com.valtano.base.xquery.RuntimeAdaptorStorage;
import com.valtano.base.xquery.XQueryAbstractAdaptor;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.codegen.CodeGen;
import com.valtano.transform.codegen.CodeGenBaseNode;
import com.valtano.transform.codegen.CodeGenPreambleNodeImpl;
import com.valtano.transform.namespacecontainer.NamespaceNode;
import com.valtano.transform.rep.db.RuntimeSupportDatabase;
import com.valtano.transform.runtime.AbstractAdaptorImpl;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.MapOrStructRuntimeInternal;
import com.valtano.transform.runtime.ResultsErrorListener;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.RuntimeSupport;
import com.valtano.transform.runtime.rep.RepRuntime;
import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.StructNode;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This ties together the map runtime and generating XQuery and getting the result back
 * correctly into the map runtime. The actual XQuery engine implementation is in the
 * delegate.
 */
public class XQueryAdaptorImpl extends AbstractAdaptorImpl {

	private static final Logger _log = LoggerFactory.getLogger(XQueryAdaptorImpl.class);

	protected XQueryAbstractAdaptor _adaptorDelegate;

	public XQueryAdaptorImpl(MapOrStructRuntimeInternal runtime,
			XQueryAbstractAdaptor xqueryAdaptor) {
		super(runtime);
		_adaptorDelegate = xqueryAdaptor;

		// Register the runtime support classes that generated queries call into
		_adaptorDelegate.addRuntimeSupportClass(RuntimeSupport.class);
		_adaptorDelegate.addRuntimeSupportClass(RuntimeSupportDatabase.class);
		_adaptorDelegate.addRuntimeSupportClass(org.talend.transform.runtime.common.RuntimeMaskingSupport.class);
	}

	public XQueryAbstractAdaptor getAdaptorDelegate() {
		return _adaptorDelegate;
	}

	/**
	 * Compiles the query string. Subclasses override this to insert their lang specific
	 * compile calls here.
	 */
	protected void compile(CompileContext cc, MapExecutionContextInternal ec,
			String queryString) {
		// If we are doing a test run, don't optimize
		_adaptorDelegate.setOptimize(!ec.isTestRun());

		// This listener collects compile errors into the execution status, tied to this query
		// string.
		ResultsErrorListener errorListener = new ResultsErrorListener(ec
				.getExecutionStatusInternal(), _mapRuntime,
				201, queryString);

		_adaptorDelegate.compile(cc, ec, queryString, errorListener);
		// The results were added to ec
		errorListener.clear();
	}

	/**
	 * Create the correct compile context for this language.
	 */
	protected CompileContext createCompileContext(MapExecutionContextInternal ec,
			CodeGen codeGen, CodeGenBaseNode cgInput, CodeGenBaseNode cgOutput) {
		// Eager evaluation must be set before the context is created, because SaxonCompileContext
		// reads it in its constructor.
		_adaptorDelegate.setEagerEvaluation(ec.isStructValidating());
		return _adaptorDelegate.createCompileContext(ec);
	}

	@Override
	public RuntimeAdaptorStorage getStorage(CompileContext cc) {
		return _adaptorDelegate.getStorage(cc);
	}

	/**
	 * Compiles code to convert the input (if there is any) and the output (if there is
	 * any).
	 */
	@Override
	public CompileContext compile(MapExecutionContextInternal ec, CodeGen codeGen,
			CodeGenBaseNode cgInput, CodeGenBaseNode cgOutput, boolean optimize) {
		CompileContext cc = createCompileContext(ec, codeGen, cgInput, cgOutput);
		String queryString = generate(ec, codeGen, cgInput, cgOutput, optimize);
		// When generate returns null, no compile happens and the context created above is
		// discarded.
		if (queryString == null) {
			return null;
		}

		compile(cc, ec, queryString);
		return cc;
	}

	@Override
	public CompileContext compileShowElem(MapExecutionContextInternal ec, BaseNode node,
			StructNode structNode) {

		StringBuffer sb = new StringBuffer();

		// The show-elem rep runtime wins, and the struct node's effective rep runtime is the
		// fallback.
		RepRuntime rep = ec.getShowElemRepRuntime();
		if (rep == null) {
			rep = structNode.getEffectiveRepRuntime();
		}

		Map<String, NamespaceNode> nsNodeMap = null;
		CodeGenPreambleNodeImpl pi;
		pi = (CodeGenPreambleNodeImpl) structNode.findType(NodeTypeNumbers.CODEGEN_PREAMBLE).createNode();
		// The namespace preamble is written into sb first. nsNodeMap is then used for both
		// qualification and path generation.
		nsNodeMap = pi.computeStructNamespaces(ec, sb, structNode, rep);

		if (rep != null && rep.isSupportsElemQualification()) {
			RuntimeElemNode rootNode;
			// The node can be null if we are showing schema state only
			if (node != null) {
				rootNode = (RuntimeElemNode) node.getRoot();
			}
			else {
				rootNode = structNode.getRootElem();
			}

			if (rootNode != null) {
				// We do in fact modify the structure (elements are added)
				ElemNode.startCondValidateIgnore();

				try {
					CodeGen.handleElemQualification(_mapRuntime, nsNodeMap, rootNode,
							true, true);
				}
				finally {
					// Runs even if qualification throws, so every startCondValidateIgnore is
					// matched by an end call.
					ElemNode.endCondValidateIgnore();
				}
			}
		}

		String queryString = sb.toString();

		// We want top level elements to be visible (no predicates on parents)
		// If the node is an elem or a field, then we structVisible on it
		boolean needShowRoot = node != null && !node.isRoot();
		int options = 42;

		// When the struct has a rep of this type, the wrapper depends on the node's visibility
		// rather than on whether it is the root.
		if (structNode.getRepByType(NodeTypeNumbers.REP_JAVA) != null) {
			needShowRoot = node != null && !node.isVisible();
		}

		if (needShowRoot) {
			// This opens the wrapper element, which is closed below under the same needShowRoot
			// test.
			queryString += "element showRoot { ";
		}

		// The LinkedHashSet drops duplicate paths but keeps first-seen order. For example, paths
		// [a, b, a] become "(a, b)".
		Set pathSet = new LinkedHashSet();
		if (node != null) {
			List paths = node.getVisibleXpathListToAncestor(null, nsNodeMap, options,
					CodeGen.getHandleQualifier(_mapRuntime));

			queryString += "(";
			pathSet.addAll(paths);
			int i = 0;
			for (Iterator iter = pathSet.iterator(); iter.hasNext();) {
				if (i > 0) {
					queryString += ", ";
				}
				queryString += iter.next();
				i++;
			}
			queryString += ")";
		}
		else {
			// Want everything
			queryString += "*";
		}

		if (needShowRoot) {
			queryString += " } ";
		}

		if (_log.isDebugEnabled()) {
			_log.debug("compileShowElem: " + queryString);
		}

		CompileContext cc = createCompileContext(ec, null, null, null);
		compile(cc, ec, queryString);

		return cc;
	}

	/**
	 * Generates the language specific query.
	 */
	@Override
	protected void generateSubclass(StringBuffer querySb,
			MapExecutionContextInternal ec, CodeGen codeGen, CodeGenBaseNode cgInput,
			CodeGenBaseNode cgOutput) {

		boolean anyInput = cgInput != null && cgInput.getContext().isAnythingGenerated();
		boolean anyOutput = cgOutput != null
				&& cgOutput.getContext().isAnythingGenerated();

		// True if we have any optimizers
		boolean hasOptimizer = true;

		if (anyInput) {
			querySb.append("\n(: INPUT - Start :)\n");
			querySb.append("if (fn:empty(fn:data(local:");
			// substring(1) drops the first character of the root loop variable, so "$root" becomes
			// "root".
			querySb.append(cgInput.getContext().getRootLoopVariable().substring(1));
			querySb.append("(" + codeGen.getRootExpr() + "/)");
			querySb.append("))) then (");
			// hasOptimizer is always true here, so both branches always emit a runtime support
			// call before the empty sequence.
			if (hasOptimizer) {
				RuntimeSupport.emitRuntimeSupportCall(querySb, "nullFunction");
			}
			querySb.append("()) else (");
			if (hasOptimizer) {
				RuntimeSupport.emitRuntimeSupportCall(querySb, "nullFunction2");
			}
			querySb.append("()) \n(: INPUT - End :)");
			if (anyOutput) {
				// The comma joins the input and output parts into one XQuery sequence expression.
				querySb.append(", ");
			}
		}

		if (anyOutput) {
			// local:NAME (/in/thehub)
			querySb.append("\n(: OUTPUT - Start :)");
			querySb.append("\nlocal:");
			querySb.append(cgOutput.getContext().getRootLoopVariable().substring(1));
			querySb.append("(" + codeGen.getRootExpr() + "/)");
			querySb.append("\n(: OUTPUT - End :)");
		}

		if (!anyInput && !anyOutput) {
			// With nothing generated, the query is the empty sequence, so it still compiles.
			querySb.append("()");
		}
	}

	@Override
	public RuntimeAdaptorStorage storeInput(MapExecutionContextInternal ec,
			CompileContext cc, RuntimeAdaptorStorage storage) throws Exception {

		return _adaptorDelegate.storeInput(ec, cc, storage);
	}

	@Override
	public void executeQuery(MapExecutionContextInternal ec, CompileContext cc,
			RuntimeAdaptorStorage storage) throws Exception {

		// Run-time errors are reported with cc.toString() as the query text.
		_adaptorDelegate.executeQuery(ec, cc, storage, new ResultsErrorListener(ec
				.getExecutionStatusInternal(), _mapRuntime,
				202, cc.toString()));
	}

	@Override
	public String valueToString(Object obj) {
		return _adaptorDelegate.valueToString(obj);
	}

	@Override
	public List sequenceToList(Object obj) {
		return _adaptorDelegate.sequenceToList(obj);
	}
}
