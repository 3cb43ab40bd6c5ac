/*
 * Builds the XQuery prolog: the inherited preamble generation runs first, then namespace
 * declarations for Java runtime support classes are appended. declareNamespace turns a prefix and
 * URI into a declaration and skips the predefined xml prefix.
 */
package com.valtano.transform.codegen.xquery;

import com.valtano.base.BaseTypeNode;
import com.valtano.transform.codegen.CodeGenContext;
import com.valtano.transform.codegen.CodeGenPreambleNodeImpl;
import com.valtano.transform.codegen.GenerateCallContext;
import com.valtano.transform.rep.db.RuntimeSupportDatabase;
import com.valtano.transform.runtime.RuntimeSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.transform.runtime.common.RuntimeMaskingSupport;

/**
 * Generates the preamble for xquery.
 */
public class XQueryCodeGenPreambleNodeImpl extends CodeGenPreambleNodeImpl
{
    private static final Logger _log = LoggerFactory.getLogger(XQueryCodeGenPreambleNodeImpl.class);

    public XQueryCodeGenPreambleNodeImpl(BaseTypeNode type)
    {
        super(type);
    }

    @Override
    protected void declareNamespace(CodeGenContext context, StringBuffer sb, String prefix, String uri, boolean isDefault)
    {
        // xml namespace is already defined, don't define it
        if (prefix.equals("xml"))
        {
            return;
        }

        sb.append("declare ");
        // A default yields declare default element namespace "uri"; otherwise prefix "a" and URI
        // "urn:x" yield declare namespace a = "urn:x";.
        if (isDefault)
        {
            sb.append("default element namespace ");
        }
        else
        {
            sb.append("namespace ");
            sb.append(prefix);
            sb.append(" = ");
        }
        sb.append("\"");
        sb.append(uri);
        sb.append("\";\n");
    }

    @Override
    protected GenerateCallContext generateSubclass(CodeGenContext context, GenerateCallContext gcc)
    {
        // The superclass output comes first, so the Java namespace declarations follow it in the
        // same buffer.
        gcc = super.generateSubclass(context, gcc);
        StringBuffer sb = context.getCurrentSb();

        addStandardFunctions(sb);

        return gcc;
    }

    /**
     * Any standard functions that need to be declared to xquery must go here.
     * 
     * @param sb
     */
    protected void addStandardFunctions(StringBuffer sb)
    {   

        // Each call receives the fully qualified name of one runtime support class.
        emitJavaNamespaceDecl(sb, RuntimeSupport.class.getName());
        emitJavaNamespaceDecl(sb, RuntimeMaskingSupport.class.getName());
        emitJavaNamespaceDecl(sb, RuntimeSupportDatabase.class.getName());
    }
}
