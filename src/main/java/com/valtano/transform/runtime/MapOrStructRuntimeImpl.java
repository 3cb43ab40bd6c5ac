package com.valtano.transform.runtime;

import com.valtano.base.BaseNode;
import com.valtano.base.xquery.CompileContext;
import com.valtano.transform.db.DatabaseNode;
import com.valtano.transform.doc.DocRefHolder;
import com.valtano.transform.doc.DocRefNode;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.functions.IoNode;
import com.valtano.transform.func.functions.IoReadNode;
import com.valtano.transform.func.functions.IoWriteNode;
import com.valtano.transform.map.MapElemNode;
import com.valtano.transform.namespacecontainer.NamespaceContainerNode;
import com.valtano.transform.namespacecontainer.NamespaceNode;
import com.valtano.transform.rep.db.DatabaseMainRuntimeContext;
import com.valtano.transform.runtime.func.IoReadDummyContainer;
import com.valtano.transform.runtime.func.IoReadRuntime;
import com.valtano.transform.runtime.func.IoRuntime;
import com.valtano.transform.runtime.func.IoWriteRuntime;
import com.valtano.transform.runtime.rep.RepRuntime;
import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.StructNode;
import com.valtano.util.StringUtils;
import com.valtano.util.Util;
import com.valtano.util.XmlUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.eclipse.core.runtime.Path;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.transform.runtime.api.ExecutionStatus;
import org.talend.transform.runtime.api.MapExecutionContext;
import org.talend.transform.runtime.api.RuntimeEngine;

public abstract class MapOrStructRuntimeImpl implements MapOrStructRuntimeInternal
{
    private static final Logger _log = LoggerFactory
            .getLogger(MapOrStructRuntimeImpl.class);

    protected DocRefHolder       _docRefHolder;
    protected List[]             _rememberedNodes;
    protected Map[]              _rememberedNodesMap;
    protected RuntimeEngineInternal         _runtime;
    protected boolean            _validated;

    // The very top level io node
    protected IoWriteRuntime     _overrideIoWriteRuntime;

    // This is where we cache a default write output
    // i.e. at the root of this mapping or structure
    protected IoWriteRuntime     _defaultWriteIoRuntime;

    // This is the namespace map for this instance
    protected Map<String, NamespaceNode> _namespaceMap;

    // This is the set of all of the namespace containers
    // which are used for input validation. All input namespaces
    // share the same namespace map
    protected Set _namespaceContainers;

    // Indicates whether this map has any input structures
    // that contain namespaces
    protected boolean   _hasInputNamespace;


    // Null should only happen when we are not doing code generation
    // Only applicable to the root of the mapping hierarchy
    protected String _defaultNamespace;

    protected CompileContext _queryCompileContext;
    protected boolean       _compiled;
    protected boolean       _queryTextReported;
    protected boolean       _showElem;

    protected RuntimeAdaptor _adaptor;

    protected boolean _needsRootIoExprInput;
    protected boolean _needsRootIoExprOutput;

    // When set, run() fails immediately (for testing)
    public static boolean _testKill;

    public static void resetTest()
    {
        _testKill = false;
    }

    /**
     * Each instance gets room for 10 remembered-node types. A null adaptor from the factory is
     * reported as impossible.
     */
    public MapOrStructRuntimeImpl(RuntimeEngineInternal runtime)
    {
        _runtime = runtime;
        _rememberedNodes = new List[10];
        _rememberedNodesMap = new Map[10];

        _adaptor = runtime.getCodeGenFactory().createAdaptor(this);

        if (_adaptor == null)
        {
            Util.impossible("null adaptor: " + this);
        }
    }

    public RuntimeEngine getRuntime()
    {
        return _runtime;
    }

    public RuntimeAdaptor getRuntimeAdaptor()
    {
        return _adaptor;
    }

    public CompileContext getCompileContext()
    {
        return _queryCompileContext;
    }

    @Override
    public boolean isQueryTextReported()
    {
        return _queryTextReported;
    }

    @Override
    public void setQueryTextReported(boolean queryTextReported)
    {
        _queryTextReported = queryTextReported;
    }


    /**
     * Drops the first path segment. For example, "proj/maps/a" becomes "maps/a".
     */
    public String getRelativeName()
    {
        return new Path(getName()).removeFirstSegments(1).toPortableString();
    }

    public IoWriteRuntime getOverrideIoWriteRuntime()
    {
        return _overrideIoWriteRuntime;
    }

    /**
     * An override, when set, always wins over the cached default.
     */
    public IoWriteRuntime getOverrideOrDefaultIoWriteRuntime()
    {
        if (_overrideIoWriteRuntime != null)
            return _overrideIoWriteRuntime;
        return _defaultWriteIoRuntime;
    }

    public void setOverrideIoWriteRuntime(IoWriteRuntime overrideIoWriteRuntime)
    {
        _overrideIoWriteRuntime = overrideIoWriteRuntime;
    }

    /**
     * The write IoRuntime caused by output structures for a map that is not
     * itself part of a structure
     */
    public IoWriteRuntime getDefaultWriteIoRuntime()
    {
        return _defaultWriteIoRuntime;
    }

    public void setDefaultWriteIoRuntime(IoWriteRuntime def)
    {
        _defaultWriteIoRuntime = def;
    }

    public Map<String, NamespaceNode> getNamespaceMap()
    {
        return _namespaceMap;
    }

    public void setNamespaceMap(Map<String, NamespaceNode> namespaceMap)
    {
        _namespaceMap = namespaceMap;
    }

    /**
     * type indexes the fixed arrays of 10, so it must be 0 to 9. The list and key map for a type
     * are created together on first use. A repeated key overwrites the map entry with the newest
     * index, while the list keeps both nodes. Example: adding A then B under the same key returns
     * 0 and then 1, and the key then maps to 1.
     */
    public int addRememberedNode(int type, Object node, Object key)
    {
        if (_rememberedNodes[type] == null)
        {
            _rememberedNodes[type] = new ArrayList();
            _rememberedNodesMap[type] = new HashMap();
        }
        _rememberedNodes[type].add(node);
        int index = _rememberedNodes[type].size() - 1;
        if (key != null)
        {
            Integer ind = Integer.valueOf(index);
            _rememberedNodesMap[type].put(key, ind);
        }
        if (_log.isDebugEnabled())
            _log.debug("addRemembered ind[" + type + "]: " + index + " value: "
                    + " " + node + " key: " + key);
        return index;
    }

    /**
     * Pads with nulls up to index. For example, a list of size 2 set at index 4 gets nulls at 2
     * and 3 before the node is stored at 4. The key map is not touched.
     */
    public void setRememberedNode(int type, Object node, int index)
    {
        if (_rememberedNodes[type] == null)
        {
            _rememberedNodes[type] = new ArrayList();
            _rememberedNodesMap[type] = new HashMap();
        }
        if (index >= _rememberedNodes[type].size())
        {
            int delta = index + 1 - _rememberedNodes[type].size();
            for (int i = 0; i < delta; i++)
                _rememberedNodes[type].add(null);
        }
        _rememberedNodes[type].set(index, node);
        if (_log.isDebugEnabled())
            _log.debug("setRemembered ind[" + type + "]: " + index + " value: "
                    + " " + node);
    }

    /**
     * Returns null for a type never used. An index past the end of an existing list throws
     * IndexOutOfBoundsException.
     */
    public Object getRememberedNode(int type, int index)
    {
        if (_rememberedNodes[type] == null)
            return null;
        Object node = _rememberedNodes[type].get(index);
        if (_log.isDebugEnabled())
            _log.debug("getRemembered ind[" + type + "]: " + index
                    + " value: " + " " + node);
        return node;
    }

    /**
     * Returns -1 both when the type has never been used and when the key is unknown.
     */
    public int getRememberedNodeIndex(int type, Object key)
    {
        int index = -1;
        if (_rememberedNodesMap[type] == null)
        {
            if (_log.isDebugEnabled())
                _log.debug("getRemembered key[" + type + "]: " + key
                        + " MISS - NO TYPE");
            return index;
        }
        Integer ind = (Integer) _rememberedNodesMap[type].get(key);
        if (ind != null)
            index = ind.intValue();
        if (_log.isDebugEnabled())
            _log.debug("getRemembered key[" + type + "]: " + key + " ind: "
                    + " " + index);
        return index;
    }

    public List getRememberedNodes(int type)
    {
        return _rememberedNodes[type];
    }

    public void addNamespaceContainer(NamespaceContainerNode nsNode,
            boolean input)
    {
        // Once any input container is added, this stays true.
        if (input)
            _hasInputNamespace = true;

        // A LinkedHashSet keeps the containers in the order they were first added and ignores
        // repeats.
        if (_namespaceContainers == null)
            _namespaceContainers = new LinkedHashSet();

        // We just need to run through all the namespace containers and
        // aggregate a complete list of all namespaces that appear
        if (!_namespaceContainers.contains(nsNode))
            _namespaceContainers.add(nsNode);
    }

    public Set getNamespaceContainers()
    {
        return _namespaceContainers;
    }

    public boolean hasInputNamespace()
    {
        return _hasInputNamespace;
    }

    public void setNamespaceContainers(Set inputNamespaceContainers)
    {
        _namespaceContainers = inputNamespaceContainers;
    }

    public String getDefaultNamespace()
    {
        return _defaultNamespace;
    }

    public void setDefaultNamespace(String defaultNamespace)
    {
        _defaultNamespace = defaultNamespace;
    }

    public boolean isOutputToBrowser()
    {
        return false;
    }

    protected void createIoRuntimes(MapExecutionContextInternal ec, RepRuntime inputRep, RepRuntime outputRep)
    {
        // Nothing now
    }

    // This is here so the field is not directly accessible
    protected void setupDocRef(MapExecutionContextInternal ec, boolean useTestDocs,
            IoRuntime ioRuntime, int docType, RuntimeElemNode elemNode)
    {
        // Does nothing unless test docs are in use and the runtime wants a doc ref. A missing doc
        // ref for this type and node is also skipped.
        if (useTestDocs && ioRuntime.isDocRefNeeded())
        {
            // NOTE: IOW Write has the same doc ref as IO Read if this is an
            // integrated read/write mapping, as it is designed to be.
            DocRefNode docRef = _docRefHolder.getDocRef(docType, elemNode);
            if (docRef != null)
                docRef.setupIoRuntime(ec, elemNode, ioRuntime);
        }
    }

    /**
     * Called to set up runtimes when anything below has changed. This should
     * generally be called at the top, not in the middle somewhere (since that
     * will not pick up changes above). Reusing a mapping that has changed ought
     * to throw out the whole runtime and set up a new one.
     *
     * Also called initially.
     */
    protected void createIoReadRuntimes(MapExecutionContextInternal ec, RuntimeElemNode elemNode,
            RepRuntime preferredRepInput, RepRuntime preferredRepOutput)
    {
        // If this is a map, we want to look at the test input doc. If this is a struct, then reuse the same io runtime
        // we were given (this is our output, not input)
        boolean useTestInputDocs = (this instanceof StructExecutionRuntimeImpl) ||
                StringUtils.equals(ec.getTestDocInputMapPath(), _docRefHolder.getIdentifyingPath());

        MapElemNode testReadRoot = ec.getTestIoReadRootMapElem();
        // The test read root replaces the given node for any runtime that is not a
        // StandardMapRuntimeImpl, and for a StandardMapRuntimeImpl only when the root belongs to
        // its own map.
        if (testReadRoot != null && (!(this instanceof StandardMapRuntimeImpl) ||
                (testReadRoot.getMapNode() == ((StandardMapRuntimeImpl)this)._map)))
        {
            elemNode = testReadRoot;
        }

        RepRuntime preferredRep = preferredRepInput;

        boolean created = false;
        if (elemNode != null)
        {
            boolean needsRootIo;
            // An output node takes the output rep and the output root-expression flag.
            if (!elemNode.isInput())
            {
                needsRootIo = _needsRootIoExprOutput;
                preferredRep = preferredRepOutput;
            }
            else
            {
                needsRootIo = _needsRootIoExprInput;
            }

            if (!needsRootIo)
            {
                created = createIoRuntime(ec, elemNode, preferredRep,
                        new Stack(), useTestInputDocs, !CHILDREN_ARE_NESTED);
                // With no root io expression required, the element tree itself must yield a
                // runtime. Anything else is reported as impossible.
                if (!created)
                {
                    Util.impossible("created mismatch in:" + elemNode);
                }
            }
        }

        // Create the default
        if (!created)
        {
            // The default read runtime is used when the tree produced none, including when
            // elemNode is null.
            IoReadRuntime ioRuntime = IoReadNode.createDefaultRuntime(this, ec, elemNode);

            if (preferredRep != null && ioRuntime.getRepRuntime() == null)
            {
                ioRuntime.setAndValidateRepRuntime(ec, elemNode,
                        preferredRep);
            }
            setupDocRef(ec, useTestInputDocs, ioRuntime, ec.getTestInputDocType(),
                    elemNode);
            ioRuntime.finishSetup(ec, null, elemNode, ioRuntime, preferredRep);

            if (_log.isDebugEnabled())
            {
                _log.debug("Adding default IoRuntime for read: " + ioRuntime);
            }

            // Add the node itself, the rest don't matter
            addRememberedNode(
                    RN_IO_READ,
                    ioRuntime,
                    elemNode != null ?
                            ElemNode.getVisiblePathWithNamespaces(elemNode) : null);

            createIoRuntime(ec, elemNode, preferredRep, new Stack(), useTestInputDocs, !CHILDREN_ARE_NESTED);
        }
    }

    protected void createIoWriteRuntimes(MapExecutionContextInternal ec, RuntimeElemNode elemNode, RepRuntime preferredRep)
    {
        // Without an output element, no write runtime is created and the default stays as it was.
        if (elemNode == null)
            return;

        boolean useTestOutputDocs = StringUtils.equals(ec.getTestDocOutputMapPath(),
                _docRefHolder.getIdentifyingPath());

        boolean created = false;
        if (!_needsRootIoExprOutput)
        {
            created = createIoRuntime(ec, elemNode, preferredRep, new Stack(), useTestOutputDocs, !CHILDREN_ARE_NESTED);
            if (!created)
            {
                Util.impossible("created mismatch in:" + elemNode);
            }
        }

        // Create one for the default
        if (!created)
        {
            // See if the presence of output structures causes an override
            // of the default output iowrite runtime
            IoWriteRuntime ioRuntime;
            // An override, when present, is reused as the default instead of creating a new
            // runtime.
            if (getOverrideIoWriteRuntime() != null)
            {
                ioRuntime = getOverrideIoWriteRuntime();
            }
            else
            {
                ioRuntime = IoWriteNode.createDefaultRuntime(this, ec, elemNode);
            }

            if (preferredRep != null && ioRuntime.getRepRuntime() == null)
            {
                ioRuntime.setAndValidateRepRuntime(ec, elemNode,
                        preferredRep);
            }

            setupDocRef(ec, useTestOutputDocs, ioRuntime,
                    2, elemNode);
            ioRuntime.finishSetup(ec, null, elemNode, ioRuntime, preferredRep);

            if (_log.isDebugEnabled())
            {
                _log.debug("Adding default IoRuntime for write: " + ioRuntime);
            }
            // Cached so that getOverrideOrDefaultIoWriteRuntime can return it when no override is
            // set.
            setDefaultWriteIoRuntime(ioRuntime);
        }
    }

    protected IoReadDummyContainer makeIoDummy(RuntimeElemNode elemNode, boolean start)
    {
        String uri = "";
        String qName = elemNode.getName();
        String localName = XmlUtils.qNameToLocalName(elemNode.getName());
        uri = elemNode.getNamespaceUri();
        // With no uri on the element, the effective rep's uri is used, and the qualified name is
        // rebuilt with the rep's name as prefix. The uri passed on is never null; it falls back to
        // "".
        if (uri == null)
        {
            // No uri on the container, see if it's from the rep
            RepRuntime repNode = elemNode.getEffectiveRep();
            if (repNode != null && repNode.getNamespaceUri() != null)
            {
                uri = repNode.getNamespaceUri();
                qName = repNode.getName() + ":" + localName;
            }
        }
        if (uri == null)
            uri = "";
        return new IoReadDummyContainer(uri, localName, qName, start);
    }

    /**
     * Tracks, per element on the recursion path, whether a start dummy or a real io runtime has
     * been recorded for it.
     */
    protected class StackElem
    {
        RuntimeElemNode _elemNode;
        boolean         _dummyStartCreated;
        boolean         _ioCreated;

        protected StackElem(RuntimeElemNode elemNode)
        {
            _elemNode = elemNode;
        }
    }

    final protected static boolean CREATED = true;
    final protected static boolean CHILDREN_ARE_NESTED = true;

    /**
     * Recursive function to create the runtimes for all Io functions.
     * This will also create EndContainers for enclosing containers
     * which do no have corresponding IO functions automatically.
     *  
     * @param ec
     * @param elemNode
     * @param childrenAreNested Indicates when we are creating dummies
     */
    protected boolean createIoRuntime(MapExecutionContextInternal ec,
            RuntimeElemNode elemNode, RepRuntime preferredRep, Stack elemStack, boolean useTestDocs, boolean childrenAreNested)
    {
        Object remNode = null;
        if (elemNode == null)
            return false;

        // Expression slot 5 holds the io expressions.
        ExprNode ioExprNode = elemNode.getExpr(ElemNode.IO_EXPR);
        boolean created = false;  // return value
        elemStack.push(new StackElem(elemNode));
        try
        {
            try
            {
                if (elemNode.isInput())
                {
                    if (ioExprNode != null)
                    {
                        IoRuntime ioRuntime = getIoRuntime(ec,
                                ioExprNode, childrenAreNested);
                        remNode = ioRuntime;
                        created = true;

                        // With more than one io expression on this node, every descendant reached
                        // by the recursion below is treated as nested.
                        if (elemNode.getExprCount(ElemNode.IO_EXPR) - 1 > 0)
                        {
                            // Children will be nested below this node
                            childrenAreNested = true;
                        }

                        // ???????????should only be informing these once
                        setupDocRef(ec, useTestDocs, ioRuntime,
                                ec.getTestInputDocType(), elemNode);

                        if (!ioRuntime.finishSetup(ec, ioExprNode,
                                elemNode, ioRuntime, preferredRep))
                        {
                            // Returning here still goes through the finally block, so the stack is
                            // popped and any pending end dummy is emitted.
                            return false;
                        }

                        // Fill in all uncreated dummies below this
                        int len = elemStack.size();
                        // Walks the ancestors from the outermost inward, stopping before the
                        // current node. The walk stops at the first ancestor that already has its
                        // own io runtime. Each earlier ancestor gets its start dummy only once,
                        // because of the _dummyStartCreated flag. Those dummies must be added
                        // before this node's runtime so that their indexes come first.
                        for (int i = 0; i < len - 1; i++) // Do not include this
                        {
                            StackElem stackElem = (StackElem) elemStack.get(i);
                            if (stackElem._ioCreated)
                                // We are done, the rest of these off the stack have been filled in
                                break;
                            if (!stackElem._dummyStartCreated)
                            {
                                Object localRemNode = makeIoDummy(stackElem._elemNode, true);

                                // Correct the path to exclude this one
                                addRememberedNode(RN_IO_READ, localRemNode, ElemNode.getVisiblePathWithNamespaces(stackElem._elemNode));
                                stackElem._dummyStartCreated = true;
                            }
                        }

                        // Rem the node that we're on
                        StackElem stackElem = (StackElem) elemStack.peek();
                        stackElem._ioCreated = true;
                        addRememberedNode(RN_IO_READ, remNode, ElemNode.getVisiblePathWithNamespaces(elemNode));
                    }
                }
                else
                {
                    if (ioExprNode != null)
                    {
                        // Output io runtimes go to remembered list 2 and are finished with a null
                        // element node.
                        IoWriteRuntime ioWriteRuntime = (IoWriteRuntime) ((IoNode) ioExprNode.getFunc())
                                .setupIoRuntime(ec, ioExprNode, false);
                        addRememberedNode(RN_IO_WRITE, ioWriteRuntime, ElemNode.getVisiblePathWithNamespaces(elemNode));
                        created = true;

                        setupDocRef(ec, useTestDocs, ioWriteRuntime,
                                2, elemNode);

                        // IMPORTANT: RepRuntimes are NEVER set up under outputs (except in explicit functions)
                        if (!ioWriteRuntime.finishSetup(ec,
                                ioExprNode, null, ioWriteRuntime, preferredRep))
                        {
                            return false;
                        }
                    }
                }

                IoNode ioNode = null;
                if (ioExprNode != null)
                    ioNode = (IoNode) ioExprNode.getFunc();
                // If the io node isn't looking at children (e.g. json) don't recurse
                if (ioNode != null && !ioNode.isLookAtChildren())
                    return created;

                // Don't even do children of inherited elements unless they are different
                // or in already created
                if (isInheritedWithoutChanges(elemNode)
                    && _inhCache.contains(elemNode.getInheritsFrom()))
                {
                    // If this has already been created
                    return created;
                }

                // Continue with the children
                int len = elemNode.getChildCount();
                for(int i = 0; i < len; i ++)
                {
                    RuntimeElemNode childExprHolder = (RuntimeElemNode) elemNode.getChildAt(i);
                    // Children are always passed a null preferred rep; only the node first passed
                    // in can receive one. One created child makes the whole subtree count as
                    // created.
                    created |= createIoRuntime(ec, childExprHolder, null, elemStack, useTestDocs, childrenAreNested);
                }

                // Put this into the cache
                if (isInheritedWithoutChanges(elemNode))
                    _inhCache.add(elemNode.getInheritsFrom());
                return created;
            }
            catch (Exception ex)
            {
                // Failures are reported through Util.impossible and are not rethrown to the
                // caller. The flag reflects only what was created before the failure.
                Util.impossible(ex);
                return created;
            }
        }
        finally
        {
            // Runs on every exit, including the early "return false" paths and caught exceptions.
            // A node that received a start dummy gets its matching end dummy here, after all of
            // its children have been remembered, so start and end entries always bracket the
            // children's entries in remembered list 1.
            StackElem stackElem = (StackElem)elemStack.peek();
            if (stackElem._dummyStartCreated)
            {
                Object localRemNode = makeIoDummy(stackElem._elemNode, false);
                addRememberedNode(RN_IO_READ, localRemNode,
                        stackElem._elemNode.getVisiblePath());
            }
            elemStack.pop();
        }
    }

    protected IoRuntime getIoRuntime(MapExecutionContextInternal ec, ExprNode ioExprNode,
            boolean childrenAreNested)
    {
        return ((IoNode) ioExprNode.getFunc()).setupIoRuntime(ec, ioExprNode, childrenAreNested);
    }

    // Determines if this element is inherited without changes.
    public boolean isInheritedWithoutChanges(RuntimeElemNode elemNode)
    {
        // Not inherited
        if (!elemNode.hasInheritsFrom())
            return false;

        // The IoExprNode must be empty for this to work
        if (elemNode.getExprCount(ElemNode.IO_EXPR) > 0)
            return false;

        // Only if it hasnt' changed from the inherited one
        if (elemNode.isDifferentFromInherited())
            return false;

        return true;
    }

    // Inherited elements whose io runtimes have already been created
    private Set<StructNode> _inhCache = new HashSet<StructNode>();

    protected abstract void validateInternal(
            MapExecutionContextInternal ec);

    /**
     * If the mapping must ALWAYS be validated, run directly from here, that
     * way, we won't forget to validate it.
     */
    public ExecutionStatus validate(MapExecutionContext execContext)
    {
        // Validation errors are added to the execution status instead of being thrown, and that
        // status is returned.
        final MapExecutionContextInternal ec = (MapExecutionContextInternal) execContext;
        try
        {
            // With the editor kept, validation runs on this thread directly; otherwise it goes
            // through runSansEditor.
            if (ec.isKeepEditor())
            {
                validateInternal(ec);
            }
            else
            {
                _runtime.runSansEditor(new Runnable()
                    {
                        public void run()
                        {
                            validateInternal(ec);
                        }
                    }, ec);
            }
        }
        catch (Exception ex)
        {
            ec.getExecutionStatusInternal().addItem(
                    64,
                    306, ex);
        }

        return ec.getExecutionStatus();
    }

    ExecutionStatus runMap(MapExecutionContext execContext) throws Exception
    {
        return null;
    }

    ExecutionStatus runStruct(MapExecutionContext execContext) throws Exception
    {
        return null;
    }

    protected void terminated(final MapExecutionContextInternal ec)
    {
        ec.mapTermination();
    }
    
    /**
     * Used to make sure that the thread context classloader is in parentage of the class loader
     * used to load this class.
     */
    class GraftingClassLoader extends ClassLoader
    {
        /** The thread context classloader to make sure is in parentage */
        ClassLoader _graftedCl;
        
        /**
         * Lookups try graftedCl first and fall back to the parent only on ClassNotFoundException.
         */
        GraftingClassLoader(ClassLoader parent, ClassLoader graftedCl)
        {
            super(parent);
            _graftedCl = graftedCl;
        }
        
        /**
         * Try to find a class in the thread context classloader, if that's not found, try it
         * from the parent. 
         */
        public Class loadClass(String className, boolean resolve) throws ClassNotFoundException
        {
            // The resolve flag is not used. A null name is rejected before either loader is asked.
            if (className == null)
                throw new ClassNotFoundException();
            try
            {
                return _graftedCl.loadClass(className);
            }
            catch (ClassNotFoundException e)
            {
                return getParent().loadClass(className);
            }
        }
    }

    /**
     * This runs the map
     */
    public ExecutionStatus run(final MapExecutionContext execContext)
    {
        final MapExecutionContextInternal ec = (MapExecutionContextInternal) execContext;

        if (_log.isDebugEnabled())
            _log.debug("run: " + this);

        // Take the current state from the processor and make it available
        // as the local execution properties
        ec.synchronizeExecutionProperties();

        ec.setMapRuntime(this);
        if (_log.isDebugEnabled())
            _log.debug("execution properties: " + ec.getExecutionProperties());

        // Validate within the write mode so it doesn't try to take a lock
        _runtime.runSansEditor(new Runnable()
            {
                public void run()
                {
                    validateInternal(ec);
                }
            }, ec);

        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        
        // Check to see if the thread context classloader should be modified for this class
        // The thread context classloader might differ from the one that the generated class
        // was loaded by from the regions dependent on the environment within which the
        // compile was done.
        if (!ec.isKeepClasspath())
        {
            boolean found = false;
            
            // Close enough here, shouldn't look at INSIDE the classes from places really 
            ClassLoader lookCl = this.getClass().getClassLoader();
            while (lookCl != null)
            {
                if (lookCl == cl)
                {
                    found = true;
                    break;
                }
                lookCl = lookCl.getParent();
            }
            
            // If we didn't find it, then create a wrapper context classloader
            // which includes the given context classloader in the parentage tree
            ClassLoader newCl;
            if (!found)
            {
                newCl = new GraftingClassLoader(this.getClass().getClassLoader(), cl);
            }
            else
            {
                newCl = this.getClass().getClassLoader();
            }
            Thread.currentThread().setContextClassLoader(newCl);
        }
        

        try
        {
            // The flag is static, so it affects every instance until resetTest is called.
            if (_testKill)
            {
                // Cheap way of testing interrupts
                throw new RuntimeException(
                        "Expected kill");
            }

            // If there is a fatal error, don't do anything

            if (ec.getExecutionStatus().getOverallSeverity() >= 4)
            {
                terminated(ec);
                return ec.getExecutionStatus();
            }

            if (this instanceof MapRuntimeImpl)
            {
                runMap(execContext);
            }
            else if (this instanceof StructExecutionRuntimeImpl)
            {
                runStruct(execContext);
            }
            else
                Util.impossible("What am I?");

            // If runMap tells us it is terminating early,
            // allow it to terminate in a callback, so it doesn't have
            // to do it here
            if (ec.isExitToAllowCallback())
            {
                // This is the exit point from the execution
                return ec.getExecutionStatus();
            }

            postRun(ec);

            // This is the exit point from the execution
            return ec.getExecutionStatus();
        }
        catch (Exception ex)
        {
            // Exceptions from the run are recorded in the status; run itself does not throw them.
            ec.getExecutionStatusInternal().addItem(
                    64,
                    306, ex);
            // This is the exit point from the execution
            return ec.getExecutionStatus();
        }
        finally
        {
            // Runs for every return path, including the early fatal-severity exit, the callback
            // exit and exceptions.
            ec.mapTermination();
            if (ec.getExecutionListener() != null)
                ec.getExecutionListener().mapExecutionTerminated(ec);

            Thread.currentThread().setContextClassLoader(cl);
        }

    }

    /**
     * _compiled is set only when compilation succeeds. A failure adds a status item that carries
     * the show element.
     */
    public void compileShowElem(MapExecutionContextInternal ec,
            BaseNode showElem, StructNode structNode)
    {
        try
        {
            ec.setMapRuntime(this);
            _queryCompileContext = _adaptor.compileShowElem(ec,
                    showElem, structNode);
            _compiled = true;
        }
        catch (Exception ex)
        {
            StatusItemImpl si = (StatusItemImpl)ec.getExecutionStatusInternal()
                    .addItem(64,
                    201, ex);
            si.addNode(102, showElem);
        }
    }

    protected void postRun(MapExecutionContextInternal ec)
    {
        // The row-count status item is added only when some rows were written.
        if (ec.getWriteRowCount() != 0)
        {
            StatusItemInternal re = ec.getExecutionStatusInternal()
                    .addItem(1,
                            1105);
            re.addDescription(Messages.MapOrStructRuntimeImpl_Rows,
                    Long.valueOf(ec.getWriteRowCount()));
        }

        ec.getExecutionStatusInternal().executionTerminated();
    }

    public Map<DatabaseNode, DatabaseMainRuntimeContext> getDatabaseMainContextMap()
    {
        return _runtime.getDatabaseMainContextMap(this);
    }

}
