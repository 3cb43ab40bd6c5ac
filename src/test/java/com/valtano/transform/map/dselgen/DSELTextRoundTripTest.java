/*
 * Builds expression trees node by node, prints each with toString, parses that text with
 * ExprParser, and compares the two trees recursively. assertSameTree checks type, image and child
 * count at every level. Cases cover paths with backticks, indexes and @ steps, every literal kind,
 * nested and chained operators, switch with case and default, and a block of cases.
 */
package com.valtano.transform.map.dselgen;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.talend.maplang.el.parser.ExprParser;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.el.parser.model.ELNodeType;

/**
 * Trees built as the DSEL generators build them print as text that parses back into an equal tree.
 */
class DSELTextRoundTripTest
{
  /**
   * Children are added in argument order, and that order is what toString prints.
   */
  private static ELNode node(ELNodeType type, String image, ELNode... children)
  {
    ELNode node = new ELNode(type, image);
    for (ELNode child : children) {
      node.addChild(child);
    }
    return node;
  }

  private static ELNode path(String image)
  {
    return new ELNode(ELNodeType.HPATH, image);
  }

  private static ELNode string(String image)
  {
    return new ELNode(ELNodeType.STRING_LITERAL, image);
  }

  /**
   * Trees must match in type, image and child count at every level. The expected tree's text is
   * shown when a count differs.
   */
  private static void assertSameTree(ELNode expected, ELNode actual)
  {
    assertEquals(expected.getType(), actual.getType());
    assertEquals(expected.getImage(), actual.getImage());
    assertEquals(expected.getNbrOfChildren(), actual.getNbrOfChildren(), expected.toString());
    for (int i = 0; i < expected.getNbrOfChildren(); i++) {
      assertSameTree(expected.getChild(i), actual.getChild(i));
    }
  }

  private static void assertRoundTrip(ELNode tree)
  {
    // The test passes only if the printed text parses into a tree equal to the one that produced
    // it.
    assertSameTree(tree, new ExprParser().parse(tree.toString()));
  }

  @Test
  void concatenationOfPaths()
  {
    ELNode concat = node(ELNodeType.FUNCTION_CALL, "concatWith", string("\"-\""),
        path("$input.customer.`first name`"), path("g_item[0].price"), path("order.@2.id"));
    // The space in "first name" keeps its backticks, while the [0] index and the @2 step are
    // printed as they stand.
    assertEquals("concatWith(\"-\", $input.customer.`first name`, g_item[0].price, order.@2.id)", concat.toString());
    assertRoundTrip(concat);
  }

  @Test
  void literalOfEachKind()
  {
    // The string "a\"b, c)" holds an escaped quote, a comma and a closing parenthesis. None of
    // these may end the argument list when the text is parsed back.
    ELNode call = node(ELNodeType.FUNCTION_CALL, "f", new ELNode(ELNodeType.NULL_LITERAL),
        new ELNode(ELNodeType.INTEGER_LITERAL, "-5"), new ELNode(ELNodeType.LONG_LITERAL, "12"),
        new ELNode(ELNodeType.FLOAT_LITERAL, "1.5"), new ELNode(ELNodeType.DOUBLE_LITERAL, "2"),
        new ELNode(ELNodeType.DOUBLE_LITERAL, "2.5"), new ELNode(ELNodeType.DECIMAL_LITERAL, "3.25"),
        new ELNode(ELNodeType.BOOLEAN_LITERAL, "false"), new ELNode(ELNodeType.BYTES_LITERAL, "AQI="),
        string("\"a\\\"b, c)\""), string("'x'"));
    assertRoundTrip(call);
  }

  @Test
  void operatorsChoiceAndCases()
  {
    // (loop index + 1) = 3 || a && b && !c, as the generators nest and chain them
    ELNode index = node(ELNodeType.EQUAL, "=",
        node(ELNodeType.PLUS, "+", path("item_index"), new ELNode(ELNodeType.INTEGER_LITERAL, "1")),
        new ELNode(ELNodeType.INTEGER_LITERAL, "3"));
    ELNode cond = node(ELNodeType.OR, "||", index,
        node(ELNodeType.AND, "&&", path("a"), path("b"), node(ELNodeType.NOT, "!", path("c"))));
    ELNode arithmetic = node(ELNodeType.MINUS, "-", node(ELNodeType.MODULO, "%", path("x"), path("y")),
        node(ELNodeType.DIVIDE, "/", new ELNode(ELNodeType.VARIABLE, "$output_total"),
            new ELNode(ELNodeType.INTEGER_LITERAL, "-2")));
    ELNode choice = node(ELNodeType.SWITCH, "switch", path("code"),
        node(ELNodeType.CASE, "case", string("\"a\""), string("\"A\"")),
        node(ELNodeType.DEFAULT, "default", string("\"\"")));
    assertRoundTrip(node(ELNodeType.IF_THEN_ELSE, "if", cond, arithmetic, choice));
    // OR nested on its left and chained AND must both come back with the same nesting.
    assertRoundTrip(node(ELNodeType.OR, "||", node(ELNodeType.OR, "||", path("a"), path("b")), path("c")));
    // An EXPR_BLOCK with a null image holds two cases as its children.
    assertRoundTrip(node(ELNodeType.EXPR_BLOCK, null, node(ELNodeType.CASE, "case", string("\"1\""), path("o")),
        node(ELNodeType.CASE, "case", string("\"2\""), path("o"))));
  }
}
