/*
 * Adds emitRuntimeCall to the shared masking support class, writing a call reference into
 * generated code.
 */
package com.valtano.transform.runtime;

import com.valtano.transform.func.functions.JavaNode;

//--------------------------------------------------------------------------
public class RuntimeMaskingSupport extends org.talend.transform.runtime.common.RuntimeMaskingSupport {
  //--------------------------------------------------------------------------
 
  /* Generate calls manually, using the mangled name of the base class */
  
  public static void emitRuntimeCall(StringBuffer sb, String function)
  {
    // Writes the base class's mangled name, then a colon, then the function name passed in.
    sb.append(JavaNode.getMangledClassName(org.talend.transform.runtime.common.RuntimeMaskingSupport.class.getName()));
    sb.append(":"); 
    sb.append(function);
  }
  
}
