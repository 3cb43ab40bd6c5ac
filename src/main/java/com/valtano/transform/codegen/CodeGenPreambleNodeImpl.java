package com.valtano.transform.codegen;

import com.valtano.base.BaseTypeNode;
import com.valtano.transform.NamespaceHolderDelegate;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.FuncNode;
import com.valtano.transform.func.functions.JavaNode;
import com.valtano.transform.map.MapElemNode;
import com.valtano.transform.map.StandardMapNode;
import com.valtano.transform.namespacecontainer.NamespaceContainerNode;
import com.valtano.transform.namespacecontainer.NamespaceContainerNodeImpl;
import com.valtano.transform.namespacecontainer.NamespaceNode;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.MapRuntimeInternal;
import com.valtano.transform.runtime.rep.RepRuntime;
import com.valtano.transform.struct.StructNode;
import com.valtano.util.XmlUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Preamble and namespace computation.
 */
public class CodeGenPreambleNodeImpl extends CodeGenBaseNodeImpl implements
        CodeGenPreambleNode
{
    private static final Logger _log = LoggerFactory.getLogger(CodeGenPreambleNodeImpl.class);

    /**
     * Passed as the last declareNamespace argument; prefixed declarations pass !IS_DEFAULT.
     */
    public static final boolean IS_DEFAULT = true;

    public CodeGenPreambleNodeImpl(BaseTypeNode parent)
    {
        super(parent);
    }

    /**
     * Write a namespace declaration.
     */
    protected void declareNamespace(CodeGenContext context, StringBuffer sb,
                                    String prefix, String uri, boolean isDefault)
    {
        // Do nothing
    }

    /**
     * Write preamble and compute namespaces
     */
    protected GenerateCallContext generateSubclass(CodeGenContext context,
                                                   GenerateCallContext gcc)
    {
        // Only writes namespace declarations into the current buffer; the call context passes
        // through unchanged.
        StringBuffer sb = context.getCurrentSb();

        StandardMapNode map = context._codeGen.getMap();

        MapRuntimeInternal mapRuntime = context._codeGen.getMapRuntime();
        MapElemNode inputMapElem = map.getInputMapElem();
        MapElemNode outputMapElem = map.getOutputMapElem();

        if (_log.isDebugEnabled()) {
            _log.debug("Namespace containers: "
                    + mapRuntime.getNamespaceContainers());

            _log.debug("Default namespace: "
                    + mapRuntime.getDefaultNamespace());
        }

        // Compute namespaces from the map definition
        Map<String, NamespaceNode> nsMap = new HashMap();

        // Start accumulating
        Object mergeContext = null;

        // Just walk the list collecting namespaces
        if (mapRuntime.getNamespaceContainers() != null) {
            // Each container gets the merge context returned by the previous one, so the list
            // order decides how namespaces merge.
            for (NamespaceContainerNode nsCont : mapRuntime.getNamespaceContainers()) {
                mergeContext = nsCont.addToMap(mergeContext, nsMap, null);
            }
        }

        // Store the namespace map (may be empty) for usage in node codegen
        if (context != null) {
            context._codeGen.setNamespaceMap(nsMap);
        }

        // Get ready for emitting the namespace declarations

        computeNamespaceFromEnum(sb, nsMap, nsMap.keySet().iterator());

        // One map serves both input and output trees, so a class used on both sides is declared
        // only once.
        Map javaNsMap = new HashMap();
        if (inputMapElem != null) {
            computeJavaClassNamespaces(sb, javaNsMap, inputMapElem);
        }
        if (outputMapElem != null) {
            computeJavaClassNamespaces(sb, javaNsMap, outputMapElem);
        }

        return gcc;
    }

    /**
     * Returns a Map:
     * [{@link java.util.String String}&nbsp;xmlNamespaceName] -&gt;
     * [{@link com.valtano.transform.namespacecontainer.NamespaceNode
     * NamespaceNode}]
     */
    public Map<String, NamespaceNode> computeStructNamespaces(MapExecutionContextInternal ec,
                                                StringBuffer sb,
                                                StructNode structNode,
                                                RepRuntime repRuntime)
    {
        // Add new namespaces into this map
        Map<String, NamespaceNode> nsNodeMap = new HashMap();

        // A null merge context starts a fresh accumulation.
        Object mergeContext = null;

        // Ignore the given runtime when XML is used during the test run
        if (repRuntime != null &&
            repRuntime.isUseXmlDuringTestRun(true)) {
            // Clearing the runtime also makes the identity test below true for any XML runtime, so
            // only the XML representation is walked.
            repRuntime = null;
        }


        if (repRuntime != null) {
            mergeContext = computeStructNamespacesInternal(ec,
                    sb,
                    structNode,
                    repRuntime,
                    nsNodeMap,
                    mergeContext);
        }

        // Also look for namespaces on the XML representation if there
        // is one
        RepRuntime xmlRepRuntime = structNode.getXmlRepRuntime(null);
        // Identity comparison keeps the same runtime from being walked twice.
        if (xmlRepRuntime != null &&
            xmlRepRuntime != repRuntime) {
            // This pass adds to the same nsNodeMap as the first one.
            mergeContext = computeStructNamespacesInternal(ec,
                    sb,
                    structNode,
                    xmlRepRuntime,
                    nsNodeMap,
                    mergeContext);
        }

        // Set this here so we generate any prefixes that were assigned
        ec.getMapRuntime().setNamespaceMap(nsNodeMap);

        // The default namespace is declared before any prefixed one.
        NamespaceNode nsDefault = NamespaceContainerNodeImpl.getDefaultNamespaceFromMerge(mergeContext);
        if (nsDefault != null) {
            declareNamespace(null, sb, null, nsDefault.getNamespaceUri(), IS_DEFAULT);
        }

        Iterator<NamespaceNode> it = NamespaceContainerNodeImpl.getNamespacesFromMerge(mergeContext);
        // The null test covers a merge helper that returns no iterator.
        while (it != null &&
               it.hasNext()) {
            NamespaceNode nsNode = it.next();

            String prefix = nsNode.getPrefix();
            // Don't declare the xml namespace
            if (XmlUtils.isXmlNamespace(nsNode.getNamespaceUri())) {
                continue;
            }

            declareNamespace(null, sb, prefix, nsNode.getNamespaceUri(),
                             !IS_DEFAULT);
        }

        // The same map instance was just handed to the map runtime.
        return nsNodeMap;
    }

    private Object computeStructNamespacesInternal(MapExecutionContextInternal ec,
                                                   StringBuffer sb,
                                                   StructNode structNode,
                                                   RepRuntime repRuntime,
                                                   Map<String, NamespaceNode> nsNodeMap,
                                                   Object mergeContext)
    {
        // Each early exit returns the incoming merge context.
        if (repRuntime == null) {
            return mergeContext;
        }

        // A runtime that uses XML during the test run contributes no namespaces.
        if (repRuntime.isUseXmlDuringTestRun(true)) {
            return mergeContext;
        }

        if (repRuntime.getNamespaceContainers() == null) {
            return mergeContext;
        }

        // Just walk the list collecting namespaces
        for (NamespaceContainerNode ncNode : repRuntime.getNamespaceContainers()) {

            if (_log.isDebugEnabled()) {
                _log.debug("Setting namespace from container: " + ncNode);
            }

            mergeContext = ncNode.addToMap(mergeContext, nsNodeMap, null);
        }

        return mergeContext;
    }

    private void computeNamespaceFromEnum(StringBuffer sb,
                                          Map<String, NamespaceNode> nsNodeMap,
                                          Iterator keys)
    {
        // Go through the list of namespaces and generate the
        // declaration in the header

        while (keys.hasNext()) {
            // Keys are namespace URIs; the cast fails on any other key type.
            String namespaceUri = (String)keys.next();

            // The prefix comes from the same map the keys were taken from.
            String prefix = NamespaceHolderDelegate.getNamespacePrefix(nsNodeMap, namespaceUri);
            // Not declared as the default namespace
            declareNamespace(null, sb, prefix, namespaceUri, !IS_DEFAULT);
        }
    }

    /**
     * Emit declarations for namespaces for classes used by Java nodes.<br>
     * * prefix = mangled class name
     */
    protected void computeJavaClassNamespaces(StringBuffer sb, Map javaNsMap,
                                              MapElemNode mapElem)
    {
        // With no expressions an empty array is used, so that element's subtree is still
        // scanned.
        ExprNode[] exprs = mapElem.getExprs();
        if (exprs == null) {
            exprs = new ExprNode[0];
        }

        for (final ExprNode expr : exprs) {
            if (expr != null) {
                computeJavaClassNamespacesExpr(sb, javaNsMap, expr);
            }
        }

        // Iterate children
        int len = mapElem.getChildCount();
        for (int i = 0; i < len; i++) {
            // The cast assumes every child of a map element is a MapElemNode.
            computeJavaClassNamespaces(sb, javaNsMap, (MapElemNode)mapElem.getChildAt(i));
        }
    }

    /**
     * Emit declarations for namespaces for classes used by Java nodes.<br>
     * * namespace = java:<b>clsName</b>
     */
    protected void computeJavaClassNamespacesExpr(StringBuffer sb,
                                                  Map javaNsMap,
                                                  ExprNode exprNode)
    {
        FuncNode func = exprNode.getFunc();

        // An expression that needs attention is skipped with its whole subtree, so classes used
        // below it get no declaration.
        if (exprNode.needsAttention() > 0) {
            return;
        }

        if (func instanceof JavaNode) {
            String className = ((JavaNode)func).getClassName();

            // Maybe we have already done this
            if (javaNsMap.get(className) == null) {
                // The map is used as a set keyed by class name.
                javaNsMap.put(className, className);
                emitJavaNamespaceDecl(sb, className);
            }
        }

        // Iterate children
        int len = exprNode.getChildCount();
        for (int i = 0; i < len; i++) {
            computeJavaClassNamespacesExpr(sb, javaNsMap, (ExprNode)exprNode.getChildAt(i));
        }
    }

    protected void emitJavaNamespaceDecl(StringBuffer sb, String clsName)
    {
        // For class "a.b.C" the namespace is "java:a.b.C" and the prefix is the mangled class
        // name.
        declareNamespace(null, sb, JavaNode.getMangledClassName(clsName), "java:"
                + clsName, !IS_DEFAULT);
    }

}
