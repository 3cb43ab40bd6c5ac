/*
 * Prepares state for generating XPath code for one node. init takes the XQuery adaptor from the
 * map runtime and sets the variable names: the prefix is $in for an input map element and $out for
 * any other, it is left unchanged when the node has no map element, and the top variable is always
 * $top.
 */
package com.valtano.transform.codegen.xpath;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.xquery.XQueryAbstractAdaptor;
import com.valtano.transform.codegen.CodeGenBaseNode;
import com.valtano.transform.codegen.CodeGenContext;
import com.valtano.transform.map.MapElemNode;
import com.valtano.transform.runtime.xquery.XQueryAdaptorImpl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Code generation context for XPath, holding the variable names to use and
 * the XQuery adaptor of the runtime.
 */
public abstract class XPathCodeGenContext extends CodeGenContext
{
    private static final Logger _log = LoggerFactory
        .getLogger(XPathCodeGenContext.class);

    protected XQueryAbstractAdaptor _xqueryAdaptor;

    public XPathCodeGenContext(BaseTypeNode topNode)
    {
        super(topNode);
    }

    @Override
    public void init(CodeGenBaseNode codeGenNode)
    {
        // The runtime adaptor is cast to XQueryAdaptorImpl, so init throws ClassCastException if
        // the runtime uses any other adaptor type.
        _xqueryAdaptor = ((XQueryAdaptorImpl)_codeGen.getMapRuntime()
            .getRuntimeAdaptor()).getAdaptorDelegate();

        // Set the variable prefix
        MapElemNode mapElemNode = codeGenNode.getMapElemNode();
        if (mapElemNode != null) {
            if (mapElemNode.isInput()) {
                setVariablePrefix("$in");
            } else {
                setVariablePrefix("$out");
            }
        }

        setTopVariable("$top");

    }

    public XQueryAbstractAdaptor getXQueryAdaptor()
    {
        return _xqueryAdaptor;
    }

}
