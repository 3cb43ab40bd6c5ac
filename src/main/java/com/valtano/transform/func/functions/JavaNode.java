/*
 * Defines a function node that calls a user-named Java method. It stores a class name and a method
 * name as editable properties, and it reports that it needs attention until both are set. It
 * offers a form of the class name with dots replaced by underscores. The tree display falls back
 * to a prompt whenever its expression needs attention.
 */
package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.PropertySupport;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.FuncNodeImpl;

import java.beans.PropertyDescriptor;

import org.eclipse.osgi.util.NLS;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JavaNode extends FuncNodeImpl
{

  private static final Logger _log = LoggerFactory.getLogger(JavaNode.class);

  public static final String CLASS_NAME = "className";
  public static final String METHOD_NAME = "methodName";

  protected String _className;
  protected String _methodName;

  public JavaNode()
  {
    this(null);
  }

  public JavaNode(BaseTypeNode rep)
  {
    super(rep);
    setName("Java");
    setHelpId("func_java");
    setReturnType(104);
    setRequiresArg(false);
  }

  @Override
  public boolean isHasSideEffects()
  {
    // Reported as having side effects in every case, whatever class or method is configured.
    return true;
  }

  public String getClassName()
  {
    return _className;
  }

  public void setClassName(String argClassName)
  {
    _className = argClassName;
  }

  public String getMethodName()
  {
    return _methodName;
  }

  public void setMethodName(String argMethodName)
  {
    _methodName = argMethodName;
  }

  /**
   * A null class name gives "" rather than reaching the static form, which calls replace on its
   * argument.
   */
  public String getMangledClassName()
  {
    if (_className == null)
      return "";

    return getMangledClassName(_className);
  }

  /**
   * Example: "com.acme.Util" becomes "com_acme_Util"; other characters are kept.
   */
  public static String getMangledClassName(String clsName)
  {
    return clsName.replace('.', '_');
  }

  @Override
  public int needsAttention()
  {
    // Both the class and the method must be configured
    if (_className == null || _methodName == null)
      return 3003;

    return 0;
  }

  @Override
  protected PropertyDescriptor[] setupPropDescriptors()
  {
    PropertyDescriptor pd[] = new PropertyDescriptor[] {
        PropertySupport.createPropertyDescriptor(getClass(), CLASS_NAME,
          "shortDescription", Messages.JavaNode_NameOfClass, "displayName",
          Messages.JavaNode_ClassName),
        PropertySupport.createPropertyDescriptor(getClass(), METHOD_NAME,
          "shortDescription", Messages.JavaNode_NameOfMethod, "displayName",
          Messages.JavaNode_MethodName) };
    return PropertySupport.combinePds(pd, super.setupPropDescriptors());
  }

  @Override
  public String exprTreeDisplayString(ExprNode exprNode)
  {
    // Asks the expression node rather than this function, so the prompt appears whenever that
    // expression reports a problem.
    if (exprNode.needsAttention() > 0)
      return NLS.bind(Messages.JavaNode_SpecifyClassAndMethod, getName());

    return NLS.bind(Messages.JavaNode_Java, getClassName()) + "." + getMethodName();
  }

}
