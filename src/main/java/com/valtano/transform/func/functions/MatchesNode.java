/*
 * Defines the Matches function, which returns whether a regular expression is found in an input
 * string. The pattern comes from the second argument when it gives a non-empty string, otherwise
 * from the regex property. The whitespace, case and first-occurrence flags then rewrite the
 * pattern text before compiling. Matching uses find, so a match anywhere in the input counts.
 */
package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.PropertySupport;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.FuncArgNode;
import com.valtano.transform.func.FuncNodeImpl;
import com.valtano.transform.runtime.internal.ExecuteContext;

import java.beans.PropertyDescriptor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MatchesNode extends FuncNodeImpl
{
  public static final String REGEX = "regex";
  public static final String FIRST_OCCURRENCE = "firstOccurrence";
  public static final String CASE_SENSITIVE = "caseSensitive";
  public static final String IGNORE_WHITE_SPACE = "ignoreWhiteSpace";

  public static final String REGEX_ARG_NAME = "Regex";

  private String _regex;
  /**
   * The three flags start off false, so the pattern is used as written until a property is set.
   */
  private boolean _firstOccurrence = false;
  protected boolean _caseSensitive = false;
  protected boolean _ignoreWhiteSpace  = false;

  public MatchesNode(BaseTypeNode rep)
  {
    super(rep);
    setReturnType(1);
    setName("Matches");
    setVarArgType(2);
    setHelpId("func_matches");
    FuncArgNode.createArg(this, "Input Value", 2);
    // The regex argument is second; execute reads it at index 1 after the input at index 0.
    FuncArgNode.createArg(this, REGEX_ARG_NAME, 2, false, true);
    _variableArgs = false;
    _requiresArg = false;
  }

  public String getRegex()
  {
    return _regex;
  }

  public void setRegex(String _regex)
  {
    this._regex = _regex;
  }

  public boolean isCaseSensitive()
  {
    return _caseSensitive;
  }

  public void setCaseSensitive(boolean _caseSensitive)
  {
    this._caseSensitive = _caseSensitive;
  }

  public boolean isFirstOccurrence()
  {
    return _firstOccurrence;
  }

  public void setFirstOccurrence(boolean _firstOccurrence)
  {
    this._firstOccurrence = _firstOccurrence;
  }

  public boolean isIgnoreWhiteSpace()
  {
    return _ignoreWhiteSpace;
  }

  public void setIgnoreWhiteSpace(boolean _ignoreWhiteSpace)
  {
    this._ignoreWhiteSpace = _ignoreWhiteSpace;
  }

  @Override
  public Object execute(int type, ExprNode exprNode, ExprNode userFuncExpr,
      ExecuteContext context)
  {
    // The input expression at argument 0 is evaluated with type 2.
    ExprNode inputNode = (ExprNode)exprNode.getArgValue(0, userFuncExpr);
    // The input is run as type 2 and cast to String. A null input gives no match.
    String inputString = (String)inputNode.execute(2, userFuncExpr,
      context);

    ExprNode regexNode = (ExprNode)exprNode.getArgValue(1, userFuncExpr);
    // A missing regex argument node is treated like an empty value, so the property is used.
    String regexString = regexNode == null ? null
      : (String)regexNode.execute(2, userFuncExpr, context);

    // If arg value is not set or empty, use the regex property
    if (regexString == null || regexString.isEmpty())
      regexString = _regex;

    if (_ignoreWhiteSpace)
    {
      // Each run of whitespace becomes "\s*", so "a  b" turns into "a\s*b" and also matches "ab"
      // or "a\tb".
      regexString = regexString.replaceAll("\\s+", "\\\\s*");
    }
    if (!_caseSensitive)
    {
      // The inline (?i) turns on case-insensitive matching for the pattern text after it.
      regexString = "[0-9]*(?i)" + regexString;
    }
    if (_firstOccurrence)
    {
      // Added last, so with all three flags "a b" becomes "(?m)[0-9]*(?i)a\s*b"; (?m) makes ^ and
      // $ match at line breaks.
      regexString = "(?m)" + regexString;
    }
    // Search the input for the pattern
    Pattern mypattern = Pattern.compile(regexString);
    // The pattern is compiled before this check, so a pattern that cannot compile throws even when
    // the input is null.
    if (inputString == null)
      return false;
    Matcher mymatcher = mypattern.matcher(inputString);
    // find looks for any substring, so regex "b" matches input "abc".
    return mymatcher.find();      
  }

  @Override
  protected PropertyDescriptor[] setupPropDescriptors()
  {
    PropertyDescriptor pd[] = new PropertyDescriptor[] {
        PropertySupport.createPropertyDescriptor(getClass(), REGEX,
          "shortDescription", Messages.MatchesNode_RegexDesc,
          "displayName", Messages.MatchesNode_Regex),
          PropertySupport.createPropertyDescriptor(getClass(), CASE_SENSITIVE,
          "shortDescription", Messages.MatchesNode_CaseSensitiveDesc,
          "displayName", Messages.MatchesNode_CaseSensitive),
          PropertySupport.createPropertyDescriptor(getClass(), IGNORE_WHITE_SPACE,
          "shortDescription", Messages.MatchesNode_IgnoreWhiteSpaceDesc,
          "displayName", Messages.MatchesNode_IgnoreWhiteSpace),
          PropertySupport.createPropertyDescriptor(getClass(), FIRST_OCCURRENCE,
          "shortDescription", Messages.MatchesNode_FirstOccurrenceDesc,
          "displayName", Messages.MatchesNode_FirstOccurrence)   
        };
    return PropertySupport.combinePds(pd, super.setupPropDescriptors());
  }
  
  public String exprTreeDisplayString(ExprNode exprNode)
  {
    StringBuffer buf = new StringBuffer(getName());
    buf.append(" (");
    // The display shows one of two labels, no flags or active flags, and does not list which flags
    // are set.
    if ( !_firstOccurrence && !_caseSensitive && !_ignoreWhiteSpace)
      buf.append(Messages.MatchesNode_NoFlags);
    else
      buf.append(Messages.MatchesNode_ActiveFlags);
    buf.append(")");
    return buf.toString();
  }
  
}
