/*
 * Preamble code-generation node for the xqpull package; it only forwards the type node to
 * CodeGenPreambleNodeImpl and adds no behaviour of its own.
 */
package com.valtano.transform.codegen.xqpull;

import com.valtano.base.BaseTypeNode;
import com.valtano.transform.codegen.CodeGenPreambleNodeImpl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XqpCodeGenPreambleNodeImpl extends CodeGenPreambleNodeImpl
{
  private static final Logger _log = LoggerFactory.getLogger(XqpCodeGenPreambleNodeImpl.class);

  public XqpCodeGenPreambleNodeImpl(BaseTypeNode type)
  {
    super(type);
  }

}
