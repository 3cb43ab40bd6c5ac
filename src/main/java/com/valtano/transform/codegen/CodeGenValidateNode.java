/*
 * Defines the contract for validation code-gen nodes: an int constant picks which check runs, and
 * syntax-rule text and an occurrence count feed that check.
 */
package com.valtano.transform.codegen;

public interface CodeGenValidateNode extends CodeGenExprNode
{
    final static int MIN_OCCURS = 0;
    final static int MAX_OCCURS = 1;
    final static int DATATYPE = 2;
    final static int VALUES = 3;
    final static int EXPR = 4;
    final static int SYNTAX_RULES = 5;
    /**
     * Names are indexed by the constants above, so their order must match 0 through 5.
     */
    final static String[] _validateTypes = { "MIN_OCCURS", "MAX_OCCURS", "DATATYPE", "VALUES",
        "EXPR", "SYNTAX_RULES" };

    public int getValidateType();

    public void setValidateType(int validateType);

    public String getSyntaxRules();

    public void setSyntaxRules(String syntaxRules);

    public int getOccurTimes();

    public void setOccurTimes(int occurTimes);

}
