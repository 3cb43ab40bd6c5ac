/*
 * Parses expression text with ExpressionParser and checks the node tree it yields. It then checks
 * that TdmExprConverter turns round and concatWith calls into Round and Concat expressions with
 * their extra arguments as properties, and that ReadURL text without properties has no empty
 * leading argument.
 */
package com.valtano.transform.expr.gen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valtano.transform.expr.ExprText;
import org.junit.jupiter.api.Test;
import org.talend.transform.expression.language.ExprLangException;
import org.talend.transform.expression.language.ExpressionParser;
import org.talend.transform.expression.language.Node;
import org.talend.transform.expression.language.NodeType;

/**
 * The expression-language parser read by TdmExprConverter takes the DSEL text into the tree shape
 * AvroExprGenerator walks.
 */
class ExpressionTextTest
{
  @Test
  void readsGeneratedText() throws ExprLangException
  {
    Node root = new ExpressionParser().parse(
        "if(a = 1, concatWith(\"-\", a.b, 12), if(a && b && c, 1.5, java:com.x.Y.m($v)))");
    // The nested if in the else branch is folded into one if node: two CONDITION and two THEN
    // children, one pair per test, and one ELSE for the java call.
    Node ifNode = root.getSingleChild();
    assertEquals(NodeType.IF_THEN_ELSE, ifNode.getType());
    assertEquals(2, ifNode.getChildrenSize(NodeType.CONDITION));
    assertEquals(NodeType.EQUAL, ifNode.getChild(NodeType.CONDITION, 0).getSingleChild().getType());

    Node concat = ifNode.getFirstChild(NodeType.THEN).getSingleChild();
    assertEquals(NodeType.TDM_FUNCTION, concat.getType());
    // A string literal's image keeps its quotes.
    assertEquals("\"-\"", concat.getChild(0).getImage());
    // a.b is read as a location, 12 as a long literal, and 1.5 further on as a double literal.
    assertEquals(NodeType.AVRO_LOC, concat.getChild(1).getType());
    assertEquals(NodeType.LONG_LITERAL, concat.getChild(2).getType());

    // a && b && c is read as (a && b) && c, since the generator takes two operands
    Node and = ifNode.getChild(NodeType.CONDITION, 1).getSingleChild();
    assertEquals(NodeType.AND, and.getChild(0).getType());
    assertEquals("c", and.getChild(1).getImage());
    assertEquals(NodeType.DOUBLE_LITERAL, ifNode.getChild(NodeType.THEN, 1).getSingleChild().getType());
    Node java = ifNode.getFirstChild(NodeType.ELSE).getSingleChild();
    assertEquals(NodeType.JAVA_FUNCTION, java.getType());
    // The $v argument of the java: call is read as a variable.
    assertEquals(NodeType.VARIABLE, java.getChild(0).getType());

    // An unfinished argument list throws rather than yielding a partial tree.
    assertThrows(ExprLangException.class, () -> new ExpressionParser().parse("concat(a,"));
  }

  @Test
  void roundKeepsItsValue()
  {
    TdmExprConverter converter = new TdmExprConverter();
    // The provider maps each path to an input location, so a becomes in$/a.
    converter.setProvider(path -> "in$/" + path);
    String text = converter.setInputString("round(a, 2, \"HALF_UP\")").convert();
    // The scale of 2 comes from the second argument; only the start and end of the text are
    // checked, leaving the other properties open.
    assertTrue(text.startsWith("Round([scale=\"2\",") && text.endsWith("],in$/a)"), text);
  }

  @Test
  void concatWithKeepsItsJoinString()
  {
    TdmExprConverter converter = new TdmExprConverter();
    converter.setProvider(path -> "in$/" + path);
    assertEquals("Concat([joinString=\"-\"],in$/a,in$/b)", converter.setInputString("concatWith(\"-\", a, b)").convert());
  }

  @Test
  void readUrlWithoutPropertiesHasNoEmptyFirstArgument()
  {
    // With all four arguments null, the generator and ExprText must give the same text.
    assertEquals("ReadURL({Start Offset},{Length})", Functions.generateIOReadURLFunction(null, null, null, null));
    assertEquals("ReadURL({Start Offset},{Length})", ExprText.readURLText(null, null, null, null));
  }
}
