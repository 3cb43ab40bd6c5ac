/*
 * Maps expression-language function names to target function names and, for calls whose fixed
 * arguments must become properties, to a handler that rebuilds the call's argument list as a
 * GenNode subtree. getFunction resolves a Function by its expression name. When hasHandler is
 * true, handle reads literal arguments through PARAMS_VISITOR, appends a bracketed
 * [name="value",...] VALUE child, then visits the remaining arguments with the same
 * AvroExprGenerator and links the results under the call node. GenNode emits children in insertion
 * order, so each handler links the property block before the real arguments. The static generate*
 * helpers build call text directly as strings, writing a {Name} placeholder for any argument not
 * supplied.
 */
package com.valtano.transform.expr.gen;

import com.valtano.transform.Types;
import com.valtano.transform.expr.ExprParser;
import com.valtano.transform.func.functions.AddToDateTimeNode;
import com.valtano.transform.func.functions.BinaryConversionNode;
import com.valtano.transform.func.functions.ConcatNode;
import com.valtano.transform.func.functions.ExtractFromDateTimeNode;
import com.valtano.transform.func.functions.FormatDateTimeNode;
import com.valtano.transform.func.functions.GetElemPropNode;
import com.valtano.transform.func.functions.GetPropNode;
import com.valtano.transform.func.functions.JavaNode;
import com.valtano.transform.func.functions.MatchesNode;
import com.valtano.transform.func.functions.ParseDateTimeNode;
import com.valtano.transform.func.functions.RoundNode;
import com.valtano.transform.func.functions.SetElemPropNode;

import java.util.ArrayList;
import java.util.List;

import org.talend.transform.expression.language.BaseExprModelVisitor;
import org.talend.transform.expression.language.Node;
import org.talend.transform.expression.language.interpreter.AvroExprValue;
import org.talend.transform.expression.language.interpreter.SpecialFunction;

public class Functions {
  /**
   * Callback that fills the children of the call node: function is the raw function name,
   * tdmFuncNode is the parsed call whose children are its arguments, and generator turns each
   * argument into a GenNode.
   */
  public interface ArgumentsHandler {
    void handle(String function, Node tdmFuncNode, GenNode node, AvroExprGenerator generator);
  }
    
  /**
   * Each constant pairs the expression name looked up by getFunction with the name written into
   * the generated call, plus an optional handler; constants without one have no argument rewriting
   * of their own.
   */
  public enum Function {
    ABS("abs", "Abs"),
    ADD_TO_DATE_TIME("addToDateTime", "AddToDateTime", new AddToDateTimeWithHandler()),
    CONCAT("concat","Concat"),
    CONCAT_WITH("concatWith","Concat", new ConcatWithHandler()),
    CONTAINS("contains", "Contains"),
    CONVERT_FROM_BINARY("convertFromBinary", "ConvertFromBinary", new ConvertFromBinaryHandler()),
    EXTRACT_BYTES("extractBytes", "ExtractBytes"),
    EXTRACT_FROM_DATE_TIME("extractFromDateTime", "ExtractFromDateTime", new ExtractFromDateTimeWithHandler()),
    GET_CURRENT_DATE_TIME("getCurrentDateTime", "GetCurrentDateTime"),
    CONST_IF_BLANK("constantIfBlank", "ConstantIfBlank"),
    GET(SpecialFunction.GET.label(), "GetMapProperty", new GetPropHandler()),
    GET_ELEM_PROP(SpecialFunction.GET_ELEM_PROP.label(), "GetElementProperty", new GetElemPropHandler()),
    HAS_VALUE("hasValue", "HasValue"),
    INDEX_OF("indexOf", "IndexOf"),
    IS_NULL("isNull", "IsNull"),
    IS_PRESENT("isPresent", "IsPresent"),
    /**
     * Its expression name is null, so getFunction never returns this constant; JavaHandler instead
     * parses the class and method out of a name of the form java:Class.method.
     */
    JAVA(null, "Java", new JavaHandler()),
    LEFT("left", "Left"),
    LOOP_INDEX(SpecialFunction.LOOP_INDEX.label(), "LoopIndex", new LoopIndexHandler()),
    LOWER_CASE("lowerCase", "LowerCase"),
    MATCHES("matches", "Matches", new MatchesHandler()),
    NORMALIZE_SPACE("normalizeSpace", "NormalizeSpace"),
    PARSE_DATE_TIME("parseDateTime", "ParseDateTime", new ParseDateTimeWithHandler()),
    REPLACE("replace", "Replace"),
    RIGHT("right", "Right"),
    ROUND("round", "Round", new RoundHandler()),
    STRING_LENGTH("stringLength", "StringLength"),
    STRING_IN_LIST("stringinlist", "StringInList"),
    SUBSTRING("substring", "Substring"),
    TRANSLATE("translate", "Translate"),
    TRIM("trim","Trim"),
    UPPER_CASE("upperCase", "UpperCase");
    
    private String name;
    private String tdmName;
    private ArgumentsHandler handler;
    
    Function(String name, String tdmName ){
      this(name, tdmName, null);
    }
    
    Function(String name, String tdmName, ArgumentsHandler handler){
      this.name = name;
      this.tdmName = tdmName;
      this.handler = handler;
    }
    
    public String getName(){
      return name;
    }

    public String getTdmName(){
      return tdmName;
    }

    public boolean hasHandler(){
      if(handler != null) {
        return true;
      }
      else {
        return false;
      }
    }
    
    /**
     * Dereferences handler directly, so hasHandler() must be true first; on a constant without a
     * handler this throws NullPointerException.
     */
    public void handle(String function, Node tdmFuncNode, GenNode node, AvroExprGenerator generator){
      handler.handle(function, tdmFuncNode, node, generator);
    }
    
    /**
     * Linear scan in declaration order with exact, case-sensitive matching; returns null when no
     * name matches, including for a null argument.
     */
    public static Function getFunction(String name){
      for (Function func: Function.values()) {
        String funcName = func.getName();
        if(funcName!=null  && funcName.equals(name)){
          return func;
        }
      }
      return null;
    }
  }

  /**
   * Reads fixed arguments as the literal image, used as-is. handleArgsAsParams removes the quotes
   * of a string literal before writing it as a property.
   */
  static private class ParameterVisitor extends BaseExprModelVisitor<String> {
    @Override
    public String visitLiteral(Node literalNode) {
      return literalNode.getImage();
    }
  }

  private static final ParameterVisitor PARAMS_VISITOR = new ParameterVisitor();
  
  /**
   * Writes property="value" with value inserted verbatim between double quotes; for example,
   * ("append", true) appends append="true".
   */
  private static void appendProperty(StringBuffer buf, String property, String value) {
    buf.append(property);
    buf.append("=");
    buf.append("\"");
    buf.append(value);
    buf.append("\"");
  }

  private static void appendProperty(StringBuffer buf, String property, int value) {
    appendProperty(buf, property, Integer.toString(value));
  }

  private static void appendProperty(StringBuffer buf, String property, boolean value) {
    appendProperty(buf, property, Boolean.toString(value));
  }

  private static void appendArgName(StringBuffer buf, String argName) {
    buf.append("{");
    buf.append(argName);
    buf.append("}");
  }
  
  /**
   * Builds SetElementProperty([PROPERTY="n"],{ARG_ELEMENT},expr) using the key names from
   * SetElemPropNode; with property 3 the block reads PROPERTY="3".
   */
  public static String generateSetElemPropExpr(String expr, int property) {
    StringBuffer buf = new StringBuffer();
    buf.append("SetElementProperty");
    buf.append("(");
    buf.append("[");
    appendProperty(buf, SetElemPropNode.PROPERTY, property);
    buf.append("]");
    buf.append(",");
    appendArgName(buf, SetElemPropNode.ARG_ELEMENT);
    buf.append(",");
    buf.append(expr);
    buf.append(")");
    
    return buf.toString();
  }
  
  /**
   * The bracket block is written only when rep or fixedUrl is non-null, with a comma only when
   * both are present; a null offset or length becomes a placeholder. For example, rep "r" with
   * every other argument null gives ReadURL([repName="r"],{Start Offset},{Length}).
   */
  public static String generateIOReadURLFunction(String rep, String fixedUrl, String startOffsetExpr, String lengthExpr) {
    StringBuffer buf = new StringBuffer();
    buf.append("ReadURL");
    buf.append("(");
    boolean hasPties = (rep != null || fixedUrl != null);
    if (hasPties) {
      buf.append("[");
    }
    if (rep != null) {
      appendProperty(buf, "repName", rep);
      if (fixedUrl != null) {
        buf.append(",");
      }
    }
    if (fixedUrl != null) {
      appendProperty(buf, "url", fixedUrl);
    }
    if (hasPties) {
      buf.append("]");
      buf.append(",");
    }
    if (startOffsetExpr != null) {
      buf.append(startOffsetExpr);
    }
    else {
      appendArgName(buf, "Start Offset");
    }
    buf.append(",");
    if (lengthExpr != null) {
      buf.append(lengthExpr);
    }
    else {
      appendArgName(buf, "Length");
    }
    buf.append(")");
    
    return buf.toString();
  }
  
  /**
   * Unlike ReadURL, the bracket block is always written because append is always a property. For
   * example, rep null, fixedUrl "u", urlAsExpr null and append false give
   * WriteURL([url="u",append="false"],{URL}).
   */
  public static String generateIOWriteURLFunction(String rep, String fixedUrl, String urlAsExpr, boolean append) {
    StringBuffer buf = new StringBuffer();
    buf.append("WriteURL");
    buf.append("(");
    buf.append("[");
    // Records whether a property has been written yet, so that each later property is preceded by
    // exactly one comma.
    boolean addComma = false;
    if (rep != null) {
      appendProperty(buf, "repName", rep);
      addComma = true;
    }
    if (fixedUrl != null) {
      if (addComma) {
        buf.append(",");
      }
      appendProperty(buf, "url", fixedUrl);
      addComma = true;
    }
    if (addComma) {
      buf.append(",");
    }
    appendProperty(buf, "append", append);
    buf.append("]");
    buf.append(",");
    if (urlAsExpr != null) {
      buf.append(urlAsExpr);
    }
    else {
      appendArgName(buf, "URL");
    }
    buf.append(")");
    return buf.toString();
  }
  
  /**
   * With a null rep the result is just ReadNested() with no bracket block.
   */
  public static String generateIOReadNestedFunction(String rep) {
    StringBuffer buf = new StringBuffer();
    buf.append("ReadNested");
    buf.append("(");
    if (rep != null) {
      buf.append("[");
      appendProperty(buf, "repName", rep);
      buf.append("]");
    }
    buf.append(")");
    return buf.toString();
  }
  
  /**
   * Shared helpers for the handlers: visiting arguments with the generator, linking nodes in both
   * directions and writing the property block.
   */
  private static abstract class ArgumentsHandlerImpl implements ArgumentsHandler {
    protected void handleArgs(Node tdmFuncNode, GenNode node, AvroExprGenerator generator) {
      handleArgs(tdmFuncNode, 0, tdmFuncNode.getChildrenSize(), node, generator);
    }

    /**
     * Visits children in the half-open range [startIndex, endIndex) and links each result in
     * order, so an empty range links nothing; each visit result must be a GenNode or the cast
     * throws.
     */
    protected void handleArgs(Node tdmFuncNode, int startIndex, int endIndex, GenNode node, AvroExprGenerator generator) {
      for (int i=startIndex; i<endIndex; i++) {
        linkNodes(node,(GenNode)tdmFuncNode.getChild(i).accept(generator));
      }
    }    
    
    /**
     * Returns the linked node so a caller can still rewrite it, as LoopIndexHandler does with the
     * path value.
     */
    protected GenNode handleArg(Node tdmFuncNode, int index, GenNode node, AvroExprGenerator generator) {
      GenNode argNode = (GenNode)tdmFuncNode.getChild(index).accept(generator);
      linkNodes(node, argNode);
      return argNode;
    }
    
    /**
     * Sets both links; nothing detaches the child from any earlier parent, so it should be passed
     * a node that has no parent yet.
     */
    protected void linkNodes(GenNode parent, GenNode child) {
      child.setParent(parent);
      parent.addChild(child);
    }

    /**
     * Arguments alternate name, value; size is length/2, so a trailing unpaired element is
     * ignored. The pair ("a","x","b","y") yields [a=…,b=…], and no arguments still yield an empty
     * [] node.
     */
    protected void handleArgsAsParams(GenNode node, String... paramNamesAndValues) {
      StringBuffer buf = new StringBuffer();
      buf.append("[");
      int size = paramNamesAndValues.length/2;
      for (int i=0; i<size; i++) {
        buf.append(paramNamesAndValues[i*2]);
        buf.append("=");
        // Each value goes through ExpressionUtil.removeQuotes and then ExpressionUtil.doubleQuote
        // before it is written, and no comma follows the last pair.
        buf.append(ExpressionUtil.doubleQuote(ExpressionUtil.removeQuotes(paramNamesAndValues[i*2+1])));
        if (i < size-1) {
          buf.append(",");
        }
      }
      buf.append("]");
      // Added as the node's next child, so it precedes every argument linked afterwards.
      linkNodes(node,new GenNode(GenNode.Type.VALUE, buf.toString()));
    }  
  }
  
  /**
   * Child 0 is the join literal and becomes the JOINSTRING property; children 1 onward are the
   * strings joined. The generated name is Concat, the same as CONCAT.
   */
  private static class ConcatWithHandler extends ArgumentsHandlerImpl {
    @Override
    public void handle(String function, Node tdmFuncNode, GenNode node, AvroExprGenerator generator) {
      Node joinNode = tdmFuncNode.getChild(0);
      String join = joinNode.accept(PARAMS_VISITOR);
      handleArgsAsParams(node, ConcatNode.JOINSTRING, join);
      handleArgs(tdmFuncNode, 1,tdmFuncNode.getChildrenSize(), node, generator);
    }
  }
  
  /**
   * Child 0 is the unit literal; it is unquoted and converted by
   * AddToDateTimeNode.getWhatAsInteger before being written as WHAT, and children 1 onward are
   * visited as arguments.
   */
  private static class AddToDateTimeWithHandler extends ArgumentsHandlerImpl {
    @Override
    public void handle(String function, Node tdmFuncNode, GenNode node, AvroExprGenerator generator) {
      Node whatNode = tdmFuncNode.getChild(0);
      String what = whatNode.accept(PARAMS_VISITOR);
      String whatVal = AddToDateTimeNode.getWhatAsInteger(AvroExprValue.unQuote(what));
      handleArgsAsParams(node, AddToDateTimeNode.WHAT, whatVal);
      handleArgs(tdmFuncNode, 1,tdmFuncNode.getChildrenSize(), node, generator);
    }
  }
  
  /**
   * Child 1 is the unit literal, converted like AddToDateTime's; only child 0 is visited, so any
   * child past index 1 is not emitted.
   */
  private static class ExtractFromDateTimeWithHandler extends ArgumentsHandlerImpl {
    @Override
    public void handle(String function, Node tdmFuncNode, GenNode node, AvroExprGenerator generator) {
      Node whatNode = tdmFuncNode.getChild(1);
      String what = whatNode.accept(PARAMS_VISITOR);
      String whatVal = ExtractFromDateTimeNode.getWhatAsInteger(AvroExprValue.unQuote(what));
      // The range 0..1 visits only child 0, because child 1 has already been written as the WHAT
      // property.
      handleArgsAsParams(node, ExtractFromDateTimeNode.WHAT, whatVal);
      // Need to remove the fixed argument
      handleArgs(tdmFuncNode, 0,1, node, generator);
    }
  }
  
  /**
   * Child 1 is the pattern literal, written as PATTERN without conversion; only child 0 becomes an
   * argument.
   */
  private static class ParseDateTimeWithHandler extends ArgumentsHandlerImpl {
    @Override
    public void handle(String function, Node tdmFuncNode, GenNode node, AvroExprGenerator generator) {
      Node patternNode = tdmFuncNode.getChild(1);
      String pattern = patternNode.accept(PARAMS_VISITOR);
      handleArgsAsParams(node, ParseDateTimeNode.PATTERN, pattern);
      // Need to remove the fixed argument
      handleArgs(tdmFuncNode, 0,1, node, generator);
    }
  }
  
  /**
   * Same shape as ParseDateTimeWithHandler: child 1 becomes PATTERN and only child 0 is visited.
   */
  private static class FormatDateTimeWithHandler extends ArgumentsHandlerImpl {
    @Override
    public void handle(String function, Node tdmFuncNode, GenNode node, AvroExprGenerator generator) {
      Node patternNode = tdmFuncNode.getChild(1);
      String pattern = patternNode.accept(PARAMS_VISITOR);
      handleArgsAsParams(node, FormatDateTimeNode.PATTERN, pattern);
      // Need to remove the fixed argument
      handleArgs(tdmFuncNode, 0,1, node, generator);
    }
  }
  
  /**
   * Writes CLASS_NAME and METHOD_NAME properties, then visits every child as an argument, because
   * no argument is fixed here.
   */
  private static class JavaHandler extends ArgumentsHandlerImpl {
    @Override
    public void handle(String function, Node tdmFuncNode, GenNode node, AvroExprGenerator generator) {
      // Drops the first five characters without checking that they are java:, so the name must
      // carry that prefix.
      String classAndMethodNames = function.substring("java:".length());
      // Splits at the last dot, so "java:a.b.Util.fmt" gives class "a.b.Util" and method "fmt"; a
      // name with no dot gives index -1 and substring(0, -1) throws.
      int index = classAndMethodNames.lastIndexOf(".");
      String className = classAndMethodNames.substring(0, index);
      String methodName = classAndMethodNames.substring(index+1);
      handleArgsAsParams(node, JavaNode.CLASS_NAME, className, JavaNode.METHOD_NAME, methodName);
      handleArgs(tdmFuncNode, node, generator);
    }
  }
  
  /**
   * Child 1 is the property key literal and child 0 the element; the element is generated and
   * linked after the property block, so the call reads ([PROPERTY="code"], element).
   */
  private static class GetElemPropHandler extends ArgumentsHandlerImpl {
    @Override
    public void handle(String function, Node tdmFuncNode, GenNode node, AvroExprGenerator generator) {
      Node ptyNode = tdmFuncNode.getChild(1);
      String pty = ptyNode.accept(PARAMS_VISITOR);
      int ptyCode = getPtyCode(pty);
      Node elemNode = tdmFuncNode.getChild(0);
      GenNode tdmPathNode = (GenNode)elemNode.accept(generator);
      handleArgsAsParams(node, GetElemPropNode.PROPERTY, Integer.toString(ptyCode));
      linkNodes(node,tdmPathNode);
    }

    /**
     * Quotes are removed before comparing; the one recognized key maps to 3 and any other key to
     * -1.
     */
    protected int getPtyCode(String property) {
      String unquotedPty = ExpressionUtil.removeQuotes(property);
      if ("talend.element.property.key.offset".equals(unquotedPty)) {
        return 3;
      }
      else {
        return -1;
      }
    }
  }
  
  /**
   * Child 0's literal image is passed to Types.stringToType without unquoting and written as
   * DATATYPE; children 1 onward are visited.
   */
  private static class ConvertFromBinaryHandler extends ArgumentsHandlerImpl {
    @Override
    public void handle(String function, Node tdmFuncNode, GenNode node, AvroExprGenerator generator) {
      Node dataTypeNode = tdmFuncNode.getChild(0);
      String dataType = dataTypeNode.accept(PARAMS_VISITOR);
      handleArgsAsParams(node, BinaryConversionNode.DATATYPE, Types.stringToType(dataType));
      handleArgs(tdmFuncNode, 1,tdmFuncNode.getChildrenSize(), node, generator);
    }
  }
  
  /**
   * Only the property block is linked: no child is visited, so the generated call carries just
   * [PROPERTY=…].
   */
  private static class GetPropHandler extends ArgumentsHandlerImpl {
    @Override
    public void handle(String function, Node tdmFuncNode, GenNode node, AvroExprGenerator generator) {
      Node ptyNode = tdmFuncNode.getChild(0);
      String pty = ptyNode.accept(PARAMS_VISITOR);
      handleArgsAsParams(node, GetPropNode.PROPERTY, pty);
    }
  }

  /**
   * Child 1 is the regex and children 2 to 4 are boolean flag literals; a flag is written only
   * when its literal equals true ignoring case, so a false flag leaves its key out.
   */
  private static class MatchesHandler extends ArgumentsHandlerImpl {
    @Override
    public void handle(String function, Node tdmFuncNode, GenNode node, AvroExprGenerator generator) {
      Node regexNode = tdmFuncNode.getChild(1);
      String regex = regexNode.accept(PARAMS_VISITOR);
      List<String> params = new ArrayList<String>();
      params.add(MatchesNode.REGEX);
      params.add(regex);
      Node caseSensitiveNode = tdmFuncNode.getChild(2);
      String caseSensitive = caseSensitiveNode.accept(PARAMS_VISITOR);
      if("true".equalsIgnoreCase(caseSensitive)){
        params.add(MatchesNode.CASE_SENSITIVE);
        params.add("true");
      }
      Node ignoreWhiteSpaceNode = tdmFuncNode.getChild(3);
      String ignoreWhiteSpace = ignoreWhiteSpaceNode.accept(PARAMS_VISITOR);
      if("true".equalsIgnoreCase(ignoreWhiteSpace)){
        params.add(MatchesNode.IGNORE_WHITE_SPACE);
        params.add("true");
      }
      Node multiLineNode = tdmFuncNode.getChild(4);
      String multiLine = multiLineNode.accept(PARAMS_VISITOR);
      if("true".equalsIgnoreCase(multiLine)){
        params.add(MatchesNode.FIRST_OCCURRENCE);
        params.add("true");
      }
      handleArgsAsParams(node, params.toArray(new String[params.size()]));
      // Visits children 0 up to size-3; with the five children read above, children 0 and 1 are
      // both linked as arguments.
      handleArgs(tdmFuncNode, 0,tdmFuncNode.getChildrenSize()-3, node, generator);
    }
  }
  
  /**
   * Child 0 chooses input or output references and child 1 is a path; no property block is added,
   * and only the linked path node's value is rewritten.
   */
  private static class LoopIndexHandler extends ArgumentsHandlerImpl {
    @Override
    public void handle(String function, Node tdmFuncNode, GenNode node, AvroExprGenerator generator) {
      Node isInputArgNode = tdmFuncNode.getChild(0);
      // Boolean.parseBoolean yields true only for text equal to true ignoring case; any other
      // literal selects OUTREF.
      Boolean isInput = Boolean.parseBoolean(isInputArgNode.accept(PARAMS_VISITOR));
      GenNode avroLocGenNode = handleArg(tdmFuncNode, 1, node, generator); 
      String path = avroLocGenNode.getValue();
      String ioPrefix = isInput ? ExprParser.INREF : ExprParser.OUTREF; 
      // String.replace substitutes every occurrence of ELEMREF, not only the leading one; a path
      // already starting with INREF or OUTREF is left unchanged.
      if(path.startsWith(ExprParser.ELEMREF)){
        path = path.replace(ExprParser.ELEMREF, ioPrefix);
      }
      else if(!path.startsWith(ExprParser.INREF) && !path.startsWith(ExprParser.OUTREF)){
        // A path with no reference prefix gets the chosen one prepended, so both cases leave the
        // value starting with INREF or OUTREF.
        path = ioPrefix + path;
      }
      avroLocGenNode.setValue(path);
    }
  }
  
  /**
   * Child 1 is the scale literal, used as-is, and child 2 the rounding mode, converted by
   * RoundNode.getRoundModeAsInteger after unquoting.
   */
  private static class RoundHandler extends ArgumentsHandlerImpl {
    @Override
    public void handle(String function, Node tdmFuncNode, GenNode node, AvroExprGenerator generator) {
      Node scaleNode = tdmFuncNode.getChild(1);
      String scale = scaleNode.accept(PARAMS_VISITOR);
      List<String> params = new ArrayList<String>();
      params.add(RoundNode.SCALE);
      params.add(scale);
      Node roundingModeNode = tdmFuncNode.getChild(2);
      String roundingMode = roundingModeNode.accept(PARAMS_VISITOR);
      String roundingModeVal = RoundNode.getRoundModeAsInteger(AvroExprValue.unQuote(roundingMode));
      params.add(RoundNode.ROUNDING_MODE);
      params.add(roundingModeVal);
      handleArgsAsParams(node, params.toArray(new String[params.size()]));
      // With three children, size-2 is 1, so only the value being rounded (child 0) is linked as
      // an argument.
      handleArgs(tdmFuncNode, 0,tdmFuncNode.getChildrenSize()-2, node, generator);
    }
  }
}
