/*
 * Picks one code generation backend from a system property at construction, then uses that choice
 * to build runtime adaptors and to map each code gen node interface to its implementation class.
 * Both createAdaptor and getNodeClass read _codeGenType through getCodeGenType, so they depend on
 * the constructor having set it. getNodeClass can also be handed an explicit type, so one factory
 * can resolve classes for a backend other than its own. Unsupported combinations end in a null
 * result, some after a Util.impossible call.
 */
package com.valtano.transform.codegen;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.NodeTypeFactory;
import com.valtano.base.xquery.XQueryAbstractAdaptor;
import com.valtano.transform.ConstantsTransform;
import com.valtano.transform.codegen.sql.SqlCodeGenContext;
import com.valtano.transform.codegen.sql.SqlCodeGenGenExpr;
import com.valtano.transform.codegen.xqpull.XqpCodeGenExpr;
import com.valtano.transform.codegen.xqpull.XqpCodeGenPreambleNodeImpl;
import com.valtano.transform.codegen.xqpull.XqpCodeGenStackManager;
import com.valtano.transform.codegen.xqpull.XqpCountNode;
import com.valtano.transform.codegen.xqpull.XqpExprChoiceNode;
import com.valtano.transform.codegen.xqpull.XqpExprIoNode;
import com.valtano.transform.codegen.xqpull.XqpExprNullNode;
import com.valtano.transform.codegen.xqpull.XqpExprOptionalNode;
import com.valtano.transform.codegen.xqpull.XqpExprValidateNode;
import com.valtano.transform.codegen.xqpull.XqpExprValueNode;
import com.valtano.transform.codegen.xqpull.XqpIfOccursNode;
import com.valtano.transform.codegen.xqpull.XqpMapElemNode;
import com.valtano.transform.codegen.xqpull.XqpRuntimeContext;
import com.valtano.transform.codegen.xquery.XQueryCodeGenChoiceNodeImpl;
import com.valtano.transform.codegen.xquery.XQueryCodeGenContext;
import com.valtano.transform.codegen.xquery.XQueryCodeGenCountNodeImpl;
import com.valtano.transform.codegen.xquery.XQueryCodeGenGenExpr;
import com.valtano.transform.codegen.xquery.XQueryCodeGenIfOccursNodeImpl;
import com.valtano.transform.codegen.xquery.XQueryCodeGenIoNodeImpl;
import com.valtano.transform.codegen.xquery.XQueryCodeGenMapElemNodeImpl;
import com.valtano.transform.codegen.xquery.XQueryCodeGenNullNodeImpl;
import com.valtano.transform.codegen.xquery.XQueryCodeGenOptionalNodeImpl;
import com.valtano.transform.codegen.xquery.XQueryCodeGenPreambleNodeImpl;
import com.valtano.transform.codegen.xquery.XQueryCodeGenStackManager;
import com.valtano.transform.codegen.xquery.XQueryCodeGenValidateNodeImpl;
import com.valtano.transform.codegen.xquery.XQueryCodeGenValueNodeImpl;
import com.valtano.transform.runtime.MapOrStructRuntimeInternal;
import com.valtano.transform.runtime.RuntimeAdaptor;
import com.valtano.transform.runtime.internal.InternalAdaptorImpl;
import com.valtano.transform.runtime.xqpull.XqpAdaptorImpl;
import com.valtano.transform.runtime.xquery.SaxonAdaptorImpl;
import com.valtano.transform.runtime.xquery.XQueryAdaptorImpl;
import com.valtano.util.Util;

import org.talend.transform.runtime.api.MapRuntime;

/**
 * Creates and allocates objects for the Transformation tree representation.
 */
public class CodeGenFactoryImpl implements NodeTypeFactory, CodeGenFactory {

    /**
     * Accepted values of the system property, compared ignoring case; SQL has no value here, so
     * the constructor never selects CODEGEN_SQL.
     */
    public static final String CODEGEN_XQUERY_PROP = "xquery";
    public static final String CODEGEN_XSLT_PROP = "xslt";
    public static final String CODEGEN_XQPULL_PROP = "xqpull";
    public static final String CODEGEN_INTERNAL_PROP = "internal";

    /**
     * Set only in the constructor and read through getCodeGenType.
     */
    protected int _codeGenType;

    public CodeGenFactoryImpl() {
        // Determine the type of code generation specified
        String cgTypeProp = System.getProperty(ConstantsTransform.CODEGEN_PROP);
        // XQuery is the default whether the property is absent or holds an unrecognized value,
        // e.g. "XQPULL" selects CODEGEN_XQPULL but "pull" leaves CODEGEN_XQUERY.
        _codeGenType = CODEGEN_XQUERY;

        if (cgTypeProp != null) {
            if (cgTypeProp.equalsIgnoreCase(CODEGEN_XQUERY_PROP)) {
                _codeGenType = CODEGEN_XQUERY;
            }
            else if (cgTypeProp.equalsIgnoreCase(CODEGEN_XSLT_PROP)) {
                _codeGenType = CODEGEN_XSLT;
            }
            else if (cgTypeProp.equalsIgnoreCase(CODEGEN_XQPULL_PROP)) {
                _codeGenType = CODEGEN_XQPULL;
            }
            else if (cgTypeProp.equalsIgnoreCase(CODEGEN_INTERNAL_PROP)) {
                _codeGenType = CODEGEN_INTERNAL;
            }
        }
    }

    @Override
    public int getCodeGenType() {
        // Fixed at construction, so changing the property afterwards has no effect on this
        // factory.
        return _codeGenType;
    }

    @Override
    public RuntimeAdaptor createAdaptor(MapOrStructRuntimeInternal runtime) {
        // XQuery and XSLT share one adaptor path: a SaxonAdaptorImpl wrapped in an
        // XQueryAdaptorImpl together with the runtime.
        switch (getCodeGenType()) {
        case CODEGEN_XQUERY:
        case CODEGEN_XSLT:
            XQueryAbstractAdaptor sxa = null;

            sxa = new SaxonAdaptorImpl();
            // A new adaptor is built on each call; nothing is cached.
            return new XQueryAdaptorImpl(runtime, sxa);
        case CODEGEN_XQPULL:
            return new XqpAdaptorImpl(runtime);
        // The runtime is cast to MapRuntime, so a runtime that is not one fails here with a
        // ClassCastException.
        case CODEGEN_INTERNAL:
            return new InternalAdaptorImpl((MapRuntime) runtime);
        // CODEGEN_SQL, and any other value, lands here; null is returned if Util.impossible
        // returns.
        default:
            Util.impossible("Invalid code gen type: " + getCodeGenType());
            return null;
        }
    }

    /**
     * Resolves the implementation class for a node type's interface under a given backend, where
     * cgType 0 means this factory's own type. For example, with the property set to xqpull and
     * cgType 0, a type whose interface is CodeGenCountNode resolves to XqpCountNode, while cgType
     * 1 resolves it to XQueryCodeGenCountNodeImpl.
     */
    public Class getNodeClass(BaseTypeNode type, int cgType) {
        // Matching uses exact class identity (==), so a sub-interface gets no match through its
        // parent interface; each one must be listed itself.
        Class iface = type.getNodeInterface();

        // You can override the code gen type - used for testing the
        // transformations twice With different code generation
        if (cgType == 0) {
            // The default applies only to this call; _codeGenType is left unchanged.
            cgType = getCodeGenType();
        }

        // XQuery and XQPull cover the same fifteen interfaces; only CodeGenBaseNode and
        // CodeGenIterNode map to the same shared classes in both.
        switch (cgType) {
        case CODEGEN_XQUERY:
            if (iface == CodeGenBaseNode.class) {
                return CodeGenBaseNodeImpl.class;
            }
            else if (iface == CodeGenMapElemNode.class) {
                return XQueryCodeGenMapElemNodeImpl.class;
            }
            else if (iface == CodeGenCountNode.class) {
                return XQueryCodeGenCountNodeImpl.class;
            }
            else if (iface == CodeGenValueNode.class) {
                return XQueryCodeGenValueNodeImpl.class;
            }
            else if (iface == CodeGenIoNode.class) {
                return XQueryCodeGenIoNodeImpl.class;
            }
            else if (iface == CodeGenIterNode.class) {
                return CodeGenIterNodeImpl.class;
            }
            else if (iface == CodeGenOptionalNode.class) {
                return XQueryCodeGenOptionalNodeImpl.class;
            }
            else if (iface == CodeGenNullNode.class) {
                return XQueryCodeGenNullNodeImpl.class;
            }
            else if (iface == CodeGenValidateNode.class) {
                return XQueryCodeGenValidateNodeImpl.class;
            }
            else if (iface == CodeGenIfOccursNode.class) {
                return XQueryCodeGenIfOccursNodeImpl.class;
            }
            else if (iface == CodeGenChoiceNode.class) {
                return XQueryCodeGenChoiceNodeImpl.class;
            }
            else if (iface == CodeGenPreambleNode.class) {
                return XQueryCodeGenPreambleNodeImpl.class;
            }
            else if (iface == CodeGenContextStackManager.class) {
                return XQueryCodeGenStackManager.class;
            }
            else if (iface == CodeGenGenExpr.class) {
                return XQueryCodeGenGenExpr.class;
            }
            else if (iface == CodeGenContext.class) {
                return XQueryCodeGenContext.class;
            }
            // An interface not listed above breaks out and ends in the null return.
            break;

        // Neither XSLT nor internal resolves any class; after the Util.impossible call the break
        // leads to the null return.
        case CODEGEN_XSLT:
            Util.impossible("No codegen for x");
            break;

        case CODEGEN_INTERNAL:
            Util.impossible("No codegen for internal");
            break;

        case CODEGEN_XQPULL:
            if (iface == CodeGenBaseNode.class) {
                // Same shared base class as under XQuery.
                return CodeGenBaseNodeImpl.class;
            }
            else if (iface == CodeGenMapElemNode.class) {
                return XqpMapElemNode.class;
            }
            else if (iface == CodeGenCountNode.class) {
                return XqpCountNode.class;
            }
            else if (iface == CodeGenValueNode.class) {
                return XqpExprValueNode.class;
            }
            else if (iface == CodeGenIoNode.class) {
                return XqpExprIoNode.class;
            }
            else if (iface == CodeGenIterNode.class) {
                return CodeGenIterNodeImpl.class;
            }
            else if (iface == CodeGenOptionalNode.class) {
                return XqpExprOptionalNode.class;
            }
            else if (iface == CodeGenNullNode.class) {
                return XqpExprNullNode.class;
            }
            else if (iface == CodeGenValidateNode.class) {
                return XqpExprValidateNode.class;
            }
            else if (iface == CodeGenIfOccursNode.class) {
                return XqpIfOccursNode.class;
            }
            else if (iface == CodeGenChoiceNode.class) {
                return XqpExprChoiceNode.class;
            }
            else if (iface == CodeGenPreambleNode.class) {
                return XqpCodeGenPreambleNodeImpl.class;
            }
            else if (iface == CodeGenContextStackManager.class) {
                return XqpCodeGenStackManager.class;
            }
            else if (iface == CodeGenGenExpr.class) {
                return XqpCodeGenExpr.class;
            }
            else if (iface == CodeGenContext.class) {
                return XqpRuntimeContext.class;
            }
            break;

        // SQL resolves only the expression generator and the context; every other interface gets
        // null.
        case CODEGEN_SQL:
            if (iface == CodeGenGenExpr.class) {
                return SqlCodeGenGenExpr.class;
            }
            else if (iface == CodeGenContext.class) {
                return SqlCodeGenContext.class;
            }
            break;
        }
        // Reached for an unlisted interface or an unknown cgType, so a caller can receive null.
        return null;

    }

}
