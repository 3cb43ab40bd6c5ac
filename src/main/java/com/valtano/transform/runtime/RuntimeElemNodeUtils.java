/*
 * Helper checks over runtime element trees: whether a node inherits, recursively or otherwise,
 * redirects its children, or holds path-bearing expressions anywhere below it. getIdentifyingPaths
 * walks the tree depth first and gathers the identifying path of each visited node the caller's
 * filter accepts. That walk shares one stack of the nodes on the current path, so a cycle in the
 * tree stops descent instead of recursing forever.
 */
package com.valtano.transform.runtime;

import com.valtano.transform.expr.ExprUtils;
import com.valtano.transform.map.MapElemNode;
import com.valtano.transform.struct.ElemNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.function.Predicate;

public class RuntimeElemNodeUtils {

  /**
   * Checks to see if this element contains recursive inheritance.
   */
  public static boolean hasRecursiveInheritance(RuntimeElemNode tdmNode) {
    // False for any node that is not a MapElemNode, so plain structure nodes never report
    // recursive inheritance.
    return tdmNode instanceof MapElemNode && ((MapElemNode) tdmNode).isRecursiveInheritance();
  }

  public static boolean hasInheritsFrom(RuntimeElemNode tdmNode) {
    // Map nodes always give false here, even if their own hasInheritsFrom would return true.
    return !(tdmNode instanceof MapElemNode) && tdmNode.hasInheritsFrom();
  }
  
  public static boolean hasUseChildrenOf(RuntimeElemNode tdmNode) {
    return tdmNode.getUseChildrenOf() != null;
  }

  /**
   * Returns true if this elementSchemaNode contains any expressions
   * that have paths within them.
   */
  public static boolean hasPathSensitiveExpressions(RuntimeElemNode tdmNode) {
    for (int exprType : ExprUtils.EXPORTED_EXPRESSIONS) {
      // IO expressions are skipped, so a node whose only expression is of that type does not count
      // as path sensitive.
      if (exprType == ElemNode.IO_EXPR) {
        continue;
      }
      if (tdmNode.getExpr(exprType) != null) {
        return true;
      }
    }
    // Children are searched recursively, so a match at any depth makes the root return true.
    for (int i = 0; i < tdmNode.getChildCount(); i++) {
      RuntimeElemNode child = (RuntimeElemNode)tdmNode.getChildAt(i);
      if (RuntimeElemNodeUtils.hasPathSensitiveExpressions(child)){
          return true;
      }
    }
    return false;
  }
  
  /**
   * Return all identifying paths for this type
   */
  public static List<String> getIdentifyingPaths(RuntimeElemNode tdmNode, Predicate<RuntimeElemNode> filter)
  {
      List<String> res = new ArrayList<>();
      // A new empty stack per call means each search starts with no nodes marked as in progress.
      addIdentifyingPath(tdmNode, filter, res, new Stack<>());
      return res;
  }
  
  private static List<String> addIdentifyingPath(RuntimeElemNode tdmNode, Predicate<RuntimeElemNode> filter, List<String> res, Stack<RuntimeElemNode> processing)
  {
      // The filter is tested before the cycle check, so a node reached again through a cycle still
      // adds its path once more, but its children are not walked again.
      if (filter.test(tdmNode)) {
          res.add(tdmNode.getIdentifyingPath());
      }
      // Only the nodes on the current path are on the stack, so a node reached through two
      // separate branches is walked in both.
      if (!processing.contains(tdmNode)) {
          processing.push(tdmNode);
          switch(tdmNode.getGroupType())
          {
          // Group types other than sequence, choice and map are not descended into.
          case ElemNode.GROUP_SEQUENCE:
          case ElemNode.GROUP_CHOICE:
              for (int i = 0; i < tdmNode.getReadOnlyChildCount(); i++) {
                  RuntimeElemNode child = (RuntimeElemNode) tdmNode.getReadOnlyChildAt(i);
                  addIdentifyingPath(child, filter, res, processing);
              }
              break;
          case ElemNode.GROUP_MAP:
              // Only the value of the map entry is followed
              RuntimeElemNode entry = (RuntimeElemNode)tdmNode.getReadOnlyChildAt(0);
              RuntimeElemNode value = (RuntimeElemNode)entry.getReadOnlyChildAt(1);
              addIdentifyingPath(value, filter, res, processing);
              break;
          }
          // Popping on the way back lets sibling branches visit this node again.
          processing.pop();
      }
      return res;
  }
 
}
