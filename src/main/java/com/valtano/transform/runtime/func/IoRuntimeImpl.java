package com.valtano.transform.runtime.func;

import com.valtano.transform.NamespaceHolderDelegate;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.functions.IoNode;
import com.valtano.transform.namespacecontainer.NamespaceContainerNode;
import com.valtano.transform.namespacecontainer.NamespaceNode;
import com.valtano.transform.runtime.IoRuntimeExecutionContext;
import com.valtano.transform.runtime.IoStreamRuntimeExecutionContextImpl;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.MapOrStructRuntimeInternal;
import com.valtano.transform.runtime.MapRuntimeImpl;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.StatusItemInternal;
import com.valtano.transform.runtime.rep.DeletedRepRuntimeImpl;
import com.valtano.transform.runtime.rep.RepRuntime;
import com.valtano.transform.runtime.rep.XmlRepRuntimeImpl;
import com.valtano.transform.struct.RepTypeNode;
import com.valtano.transform.struct.StructNode;

import java.util.Map;

import javax.xml.transform.Result;

import org.eclipse.osgi.util.NLS;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.transform.runtime.api.MapExecutionContext;
import org.talend.transform.runtime.common.PropertiesInterpolator;

/**
 * IO Function runtime used during execution, subclasses will each correspond to
 * one of the IO functions
 * 
 */
public abstract class IoRuntimeImpl implements IoRuntime {

	private static final Logger _log = LoggerFactory.getLogger(IoRuntimeImpl.class);

	/**
	 * Used to provide document system ids to the source if provided. Should be
	 * set with appropriate source information by the harness.
	 */
	protected String _testDocumentSystemId = null;

	/**
	 * Used to contain the format information, for example, may set the
	 * encoding, or parsing style of the input
	 */
	protected RepRuntime _repRuntime;

	/**
	 * Indicates other IO expressions are nested inside this one
	 */
	protected boolean _hasNestedIoExprs;

	/**
	 * Indicates this function is inside another IO function
	 */
	protected boolean _nested;

	/** Starting point in the containing IO source */
	protected long _startOffset;

	/** Length of data we want in the containing IO source */
	protected long _length;

	/** The source URL */
	protected String _url;

	/** The service endpoint */
	private String _endpoint;

	/**
	 * Indicates if we have to create a document reference in the input
	 */
	protected boolean _docRefNeeded;

	/**
	 * Shown by toString until finishSetup replaces it with the expression's function name.
	 */
	protected String _funcName = "<Unknown function>"; //$NON-NLS-1$

	/**
	 * This is the map runtime containing the current function (runtime). It is
	 * used to determine the namespace prefix.
	 */
	protected MapOrStructRuntimeInternal _mapRuntime;

	/** Result to write output data to */
	protected Result _result;

	protected Object _extraStupidContext;

	public IoRuntimeImpl() {
		// A document reference is needed by default
		_docRefNeeded = true;

	}

	/**
	 * A result registered for this runtime in the execution context takes precedence; otherwise
	 * the passed result is returned unchanged, possibly null.
	 */
	protected Result getEffectiveResult(MapExecutionContextInternal ec, Result result) {

		// Check for overridden
		Result ecResult = ec.getResultForIoRuntime(this);
		if (ecResult != null) {

			if (_log.isDebugEnabled())
				_log.debug("Using overridden Source: " + this + " url: " + ecResult); //$NON-NLS-1$ //$NON-NLS-2$

			result = ecResult;
		}
		return result;
	}

	@Override
	public String getDocumentSystemId(MapExecutionContext ec) {
		return getDocumentSystemId(ec, null);
	}

	@Override
	public String getDocumentSystemId(MapExecutionContext ec, String url) {
		// A test-provided id is only used when no URL is given
		if (_testDocumentSystemId != null && url == null)
			return _testDocumentSystemId;
		else {
			return getDocumentSystemIdSubclass((MapExecutionContextInternal) ec, url);
		}
	}

	/**
	 * Fetches the document ID
	 */
	public abstract String getDocumentSystemIdSubclass(MapExecutionContextInternal ec, String url);

	@Override
	public void setTestDocumentSystemId(String id) {
		_testDocumentSystemId = id;
	}

	@Override
	public boolean isHasNestedIoExprs() {
		return _hasNestedIoExprs;
	}

	@Override
	public void setHasNestedIoExprs(boolean hasNestedIoExprs) {
		_hasNestedIoExprs = hasNestedIoExprs;
	}

	@Override
	public boolean isNested() {
		return _nested;
	}

	@Override
	public void setNested(boolean nested) {
		_nested = nested;
	}

	@Override
	public long getStartOffset() {
		return _startOffset;
	}

	@Override
	public void setStartOffset(long startOffset) {
		_startOffset = startOffset;
	}

	@Override
	public long getLength() {
		return _length;
	}

	@Override
	public void setLength(long length) {
		_length = length;
	}

	public String getUrl() {
		return _url;
	}

	/**
	 * Execution properties from the current thread's context are substituted into the stored URL.
	 */
	public String getUrlResolved() {
		MapExecutionContextInternal ec = MapRuntimeImpl.getThreadExecutionContext();

		// Without an execution context there are no properties to substitute
		if (ec == null)
			return getUrl();
		else
			return PropertiesInterpolator.replace(ec.getExecutionProperties(), getUrl());
	}

	public void setUrl(String url) {
		_url = url;
	}

	@Override
	public void setEndpoint(String endpoint) {
		_endpoint = endpoint;
	}

	@Override
	public String getEndpoint() {
		return _endpoint;
	}

	public String getFuncName() {
		return _funcName;
	}

	public void setFuncName(String funcName) {
		_funcName = funcName;
	}

	@Override
	public boolean isDocRefNeeded() {
		return _docRefNeeded;
	}

	@Override
	public void setDocRefNeeded(boolean docRefNeeded) {
		_docRefNeeded = docRefNeeded;
	}

	@Override
	public MapOrStructRuntimeInternal getMapRuntime() {
		return _mapRuntime;
	}

	@Override
	public void setMapRuntime(MapOrStructRuntimeInternal mapRuntime) {
		_mapRuntime = mapRuntime;
	}

	@Override
	public IoRuntimeExecutionContext getExecutionContext(MapExecutionContextInternal ec) {
		// If the rep runtime provides an execution context, use that...
		IoRuntimeExecutionContext c = null;
		if (_repRuntime != null)
			c = _repRuntime.getIoExecutionContext(ec);

		// ...otherwise assume it's a stream
		if (c != null)
			return c;

		return new IoStreamRuntimeExecutionContextImpl();
	}

	@Override
	public RepRuntime getRepRuntime() {
		return _repRuntime;
	}

	@Override
	public void setRepRuntime(RepRuntime repRuntime) {
		_repRuntime = repRuntime;
	}

	public void cloneAndSetRepRuntime(RepRuntime repRuntime) {
		// Only reps that report needing a clone are copied; any other rep is stored and shared as
		// the same instance.
		if (repRuntime.needsClone())
			repRuntime = (RepRuntime) repRuntime.cloneNode(2);

		setRepRuntime(repRuntime);
	}

	@Override
	public String getNamespacePrefix(String namespaceUri) {
		// The map runtime must be set before this is called, because it is dereferenced without a
		// null check.
		Map<String, NamespaceNode> namespaceMap = getMapRuntime().getNamespaceMap();
		// Note we can support the namespaceMap not being present if the
		// rep has no namespace
		if (namespaceMap == null)
			return getRepRuntime().getRepType().getName();

		String prefix = NamespaceHolderDelegate.getNamespacePrefix(namespaceMap, namespaceUri);
		// A URI without a mapped prefix falls back to the rep type's name.
		if (prefix == null)
			return getRepRuntime().getRepType().getName();

		return prefix;
	}

	@Override
	public boolean setAndValidateRepRuntime(MapExecutionContextInternal ec, RuntimeElemNode elemNode, RepRuntime repNode) {

		// A deleted rep is only reported here; processing goes on and it may still be attached
		// below.
		if (repNode instanceof DeletedRepRuntimeImpl) {
			StatusItemInternal re = ec.getExecutionStatusInternal().addItem(4, 288);

			re.setText(NLS.bind(com.valtano.transform.struct.Messages.RepTypeNode_Deleted, repNode.getName()));
			if (elemNode != null)
				re.addNode(elemNode);
		}

		if (_repRuntime != null) {

			// There is an existing rep runtime, check it for compatibility
			// with the assigned one.
			if (_repRuntime.getRepType() != repNode.getRepType()) {

				StatusItemInternal re = (StatusItemInternal) ec.getExecutionStatusInternal()
						.addItem(4, 323, null);

				re.addDescription(Messages.IoRuntimeImpl_0, _repRuntime.getRepType().getName());
				re.addDescription(Messages.IoRuntimeImpl_1, repNode.getName());
				if (elemNode != null)
					re.addNode(elemNode);

				return false;
			}

			// The runtime is already connected
			if (_repRuntime == repNode)
				return true;
		}

		// Build runs on the stored runtime, which may be a clone of repNode rather than repNode
		// itself.
		cloneAndSetRepRuntime(repNode);
		_repRuntime.build(ec, elemNode, this);
		return true;

	}

	/**
	 * Called by the run time method - we need to lookup some stuff that has to
	 * be determined based on the context and at execution time to finish the
	 * initialization.
	 * 
	 * @return boolean return true to continue setting up from the source, false
	 *         to stop processing
	 */
	@Override
	public boolean finishSetup(MapExecutionContextInternal ec, ExprNode ioExpr, RuntimeElemNode elemNode,
			IoRuntime ioRuntime, RepRuntime repNode) {
		// Setup runs once per runtime per execution context. Marking it before doing the work
		// means a re-entrant call also returns true early.
		if (ec.isIoSetup(this))
			return true;

		ec.ioIsSetup(this);

		if (ioExpr != null && ioExpr.getFunc() != null)
			_funcName = ioExpr.getFunc().getName();

		if (_log.isDebugEnabled())
			_log.debug("finishSetup: " + this + " repNode: " + repNode); //$NON-NLS-1$ //$NON-NLS-2$

		// Without an element node, the expression's enclosing node is used.
		if (elemNode == null && ioExpr != null)
			elemNode = (RuntimeElemNode) ioExpr.getEnclosingNode();

		StructNode structNode = IoNode.getStructForExprHolder(elemNode);

		boolean input;
		if (ec.isTestRun()) {
			// Then might be using XML rep amongst others
			RepRuntime localRepNode = repNode;
			if (localRepNode == null && structNode != null)
				localRepNode = structNode.getEffectiveRepRuntime();

			// Input or output is judged from the ioRuntime argument here, whereas the namespace
			// step below checks this object.
			input = (ioRuntime instanceof IoReadRuntime);

			// See if we must use XML for a test run
			if ((localRepNode != null && localRepNode.isUseXmlDuringTestRun(input))
					|| (_repRuntime != null && _repRuntime.isUseXmlDuringTestRun(input))) {

				// The struct's XML rep is shared, so it is cloned if needed
				// before being set here

				if (structNode != null && structNode.getXmlRep(null) != null)
					localRepNode = structNode.getXmlRep(null).getRepRuntime();

				// This replaces any rep already set. Without a struct or caller rep, the internal
				// XML rep is used.
				if (localRepNode != null) {
					cloneAndSetRepRuntime(localRepNode);
				} else {
					// Use our special internal XML Rep
					_repRuntime = new XmlRepRuntimeImpl((RepTypeNode) ec.getRuntime().getType(NodeTypeNumbers.REP_XML));
				}
			}
		}

		// Only when nothing was chosen above or set earlier is the struct's rep used, falling back
		// to XML when there is none.
		if (_repRuntime == null) {
			// Try to get the rep from the struct to which this element refers
			if (repNode == null && structNode != null)
				repNode = structNode.getEffectiveRepRuntime();

			if (repNode == null) {
				// Just use XML
				if (_log.isDebugEnabled())
					_log.debug("finishSetup: selecting XML rep by default"); //$NON-NLS-1$
				_repRuntime = new XmlRepRuntimeImpl((RepTypeNode) ec.getRuntime().getType(NodeTypeNumbers.REP_XML));
			} else {
				// If a rep runtime was provided it has to be compatible with
				// the assigned one, verify that.
				if (!setAndValidateRepRuntime(ec, elemNode, repNode))
					return false;
			}
		}

		// If there is an element node that came from the enclosing
		// context, it is used when the rep needs the root element, or
		// when it is the root (or inherits) and nesting is involved.
		if (elemNode != null) {
			if (_repRuntime.isNeedsRootElem()) {
				// We always bring this stuff in, because it is defining the
				// record boundaries.
				setElemNode(elemNode);
			} else {
				// But normally the root element we leave in the file
				// However, if we are both nested and used as the source
				// of a nested then the element has to be included because
				// we are not doing the substitution of toplevel/secondlevel
				// IO
				if ((elemNode.isRoot() || elemNode.hasInheritsFrom())
						&& (isNested() || isHasNestedIoExprs()))
					setElemNode(elemNode);
			}
		}

		// Register the rep's namespace containers with the map runtime
		if (_repRuntime.getNamespaceContainers() != null) {
			// The map runtime is fetched from the context on each pass; when there is none, the
			// containers are skipped.
			for (NamespaceContainerNode nsCont : _repRuntime.getNamespaceContainers()) {

				MapOrStructRuntimeInternal mapRuntime = ec.getMapRuntime();
				if (mapRuntime != null) {
					// A source adds its containers with true, a target with false. A target sets
					// the default namespace only while none is set, so the first non-null URI
					// wins.
					if (this instanceof IoReadRuntime) {
						// This is the source and has to be added
						mapRuntime.addNamespaceContainer(nsCont, true);
					} else {
						// The target of the mapping, the default namespace
						// is only set if not already there
						String defaultUri = nsCont.getDefaultNamespaceUri();
						if (mapRuntime.getDefaultNamespace() == null)
							mapRuntime.setDefaultNamespace(defaultUri);

						mapRuntime.addNamespaceContainer(nsCont, false);
					}
				}
			}
		}

		// A setup failure is recorded as a status item rather than thrown, and finishSetup still
		// returns true.
		try {
			_repRuntime.setup(ec, ioExpr, elemNode, ioRuntime);
		} catch (Exception ex) {
			ec.getExecutionStatusInternal().addItem(64, 306, ex);
		}

		if (_log.isDebugEnabled())
			_log.debug("finishSetup: selecting rep: " + _repRuntime); //$NON-NLS-1$

		return true;
	}

	@Override
	public Object getExtraStupidContextObject() {
		return _extraStupidContext;
	}

	@Override
	public void setExtraStupidContextObject(Object obj) {
		_extraStupidContext = obj;
	}

	@Override
	public String toString() {
		return " " + _funcName + " Rep: " + _repRuntime;
	}
}
