package com.valtano.transform.codegen.xquery;

import com.valtano.transform.codegen.xpath.XPathGenerateCallContext;

/**
 * The call context used for XQuery code generation.
 */
public class XQueryGenerateCallContext extends XPathGenerateCallContext
{

}
