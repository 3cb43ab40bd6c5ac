/*
 * Extends the Avro schema exporter so that loop-count and is-present expressions become schema
 * properties. exportProlog walks the whole node tree and collects every node that these
 * expressions reference. While fields are built, each such operand is tagged with an operand
 * property, and the hierarchical path current at that moment is recorded. The location provider
 * later returns those recorded paths. Array schemas get their loop-count expression directly, but
 * is-present expressions on alternative schemas are only remembered and written in exportEpilog,
 * so exportProlog must run before any field is built.
 */
package com.valtano.transform.exporting;

import com.valtano.transform.expr.AvroLocationProvider;
import com.valtano.transform.expr.ExprHolderNode;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.expr.ExprRefCommonNode;
import com.valtano.transform.func.FuncNode;
import com.valtano.transform.func.functions.SetElemPropNode;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.rep.RepRuntime;
import com.valtano.transform.struct.ElemNode;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.avro.Schema;
import org.apache.avro.SchemaBuilder.ArrayBuilder;
import org.apache.avro.SchemaBuilder.PropBuilder;
import org.eclipse.osgi.util.NLS;
import org.talend.transform.schema.SchemaExternalConstants;

public class ExpressionExporterAvro extends ExporterAvroBase {
  /**
   * Nodes referenced by any loop-count or is-present expression anywhere in the exported tree;
   * rebuilt on each exportProlog.
   */
  private Set<RuntimeElemNode> _exprOperands;
  /**
   * Maps each operand to the hierarchical path that was current when its schema was built.
   */
  private Map<RuntimeElemNode, String> _operandAvroLocations;
  /**
   * Alternative schemas whose node carries an is-present expression, kept until the epilog adds
   * the property.
   */
  private Map<RuntimeElemNode, Schema> _alternativeSchemas;
  private AvroLocationProvider _avroLocationProvider;

  /**
   * Yields null, after a warning, when no location was recorded for the operand by
   * setAsExprOperandIfNeeded.
   */
  protected String getOperandAvroLocation(RuntimeElemNode operand) {
    String avroLoc = _operandAvroLocations.get(operand);
    if (avroLoc == null) {
      warnError(operand, NLS.bind(Messages.ExpressionExporterAvro_CannotComputeAvroLocation,
          operand.getIdentifyingPath()));
    }
    return avroLoc;
  }

  @Override
  protected void exportProlog(RuntimeElemNode tdmNode,
      SchemaExternalConstants.Representation uniRep, RepRuntime repRuntime) {
    // Operands are collected right after the base prolog so the set is complete before any field
    // is visited.
    super.exportProlog(tdmNode, uniRep, repRuntime);
    _exprOperands = new HashSet<>();
    findAllOperands(tdmNode, _exprOperands);
    _operandAvroLocations = new HashMap<>();
    _alternativeSchemas = new HashMap<>();
  }

  protected AvroLocationProvider getAvroLocationProvider() {
    if (_avroLocationProvider == null) {
      // Created lazily and reused.
      _avroLocationProvider = new AvroLocationProvider() {
        @Override
        public String getAvroLocation(RuntimeElemNode elemNode) {
          return getOperandAvroLocation(elemNode);
        }
      };
    }
    return _avroLocationProvider;
  }

  @Override
  protected Schema exportEpilog(Schema schema) {
    if (!_alternativeSchemas.isEmpty()) {
      updateWithIsPresentExpressions();
    }
    return super.exportEpilog(schema);
  }

  /**
   * Adds "talend.expr.present" to each remembered schema; nodes with no is-present expression are
   * skipped.
   */
  protected void updateWithIsPresentExpressions() {
    for (Map.Entry<RuntimeElemNode, Schema> entry : _alternativeSchemas.entrySet()) {
      RuntimeElemNode tdmNode = entry.getKey();
      Schema schema = entry.getValue();
      ExprNode exprNode = tdmNode.getExpr(ElemNode.ISPRESENT_EXPR);
      if (exprNode != null) {
        String expression = exportAsExpression(exprNode);
        schema.addProp("talend.expr.present", expression);
      }
    }
  }

  /**
   * Depth-first over every node; loop-count expressions are checked only on arrays and optional
   * nodes, is-present expressions on all nodes, and the set merges duplicates.
   */
  protected void findAllOperands(RuntimeElemNode tdmNode, Set<RuntimeElemNode> exprOperands) {
    // loop count provider expr
    if (tdmNode.isArray() || tdmNode.isOptional(true)) {
      ExprNode lcpExpr = getLoopCountProviderExpr(tdmNode);
      if (lcpExpr != null) {
        populateOperands(lcpExpr, exprOperands);
      }
    }
    // is-present expr
    if (hasIsPresentExpression(tdmNode)) {
      Set<RuntimeElemNode> operands = getIsPresentOperands(tdmNode);
      exprOperands.addAll(operands);
    }
    // keep recursing to find all operands
    for (int i = 0; i < tdmNode.getReadOnlyChildCount(); i++) {
      RuntimeElemNode tdmChildNode = (RuntimeElemNode) tdmNode.getReadOnlyChildAt(i);
      findAllOperands(tdmChildNode, exprOperands);
    }
  }

  protected boolean isOperand(RuntimeElemNode tdmNode) {
    return _exprOperands.contains(tdmNode);
  }

  protected <B extends PropBuilder<B>> void setAsExprOperandIfNeeded(PropBuilder<B> pb,
      RuntimeElemNode tdmNode) {

    if (isOperand(tdmNode)) {
      setAsExpressionOperand(pb);
      // The location is taken at this moment, so getCurrentHPath must still describe this
      // node.
      _operandAvroLocations.put(tdmNode, getCurrentHPath());
    }
  }

  protected <B extends PropBuilder<B>> void setAsExpressionOperand(PropBuilder<B> pb) {
    setCustomProp(pb, "talend.expr.operand",
        Boolean.TRUE.toString());
  }

  @Override
  public ArrayBuilder<Schema> setArrayProps(ArrayBuilder<Schema> ab,
      RuntimeElemNode tdmNode) {
    // Unbounded occurrences (-1) are accepted only on the root and its direct children; deeper
    // nodes get a warning but export continues.
    if (tdmNode.getOccurMaxTimes() == -1 && !tdmNode.isRoot()
        && !tdmNode.getParentBaseNode().isRoot()) {
      warnError(tdmNode, Messages.getInvalidOccursMaxTimes(tdmNode));
    }

    ExprNode lcpExpr = getLoopCountProviderExpr(tdmNode);
    if (lcpExpr != null) {
      storeLoopCountProviderExpression(ab, lcpExpr);
    }

    return super.setArrayProps(ab, tdmNode);
  }

  protected void storeLoopCountProviderExpression(ArrayBuilder<Schema> ab, ExprNode lcpExpr) {
    String expression = exportAsExpression(lcpExpr);
    setCustomProp(ab, "talend.expr.loop.count", expression);
  }

  /**
   * Returns the iteration-count argument of a SetElemPropNode util expression, taken from the
   * child at getValueProperty(); any other util function or property gives null.
   */
  protected ExprNode getLoopCountProviderExpr(RuntimeElemNode tdmNode) {
    ExprNode exprNode = tdmNode.getExpr(ElemNode.UTIL_EXPR);
    if (exprNode != null) {
      FuncNode funcNode = exprNode.getFunc();
      if (funcNode instanceof SetElemPropNode) {
        SetElemPropNode setElemProp = (SetElemPropNode) funcNode;
        int setElemProperty = setElemProp.getProperty();
        if (setElemProperty == SetElemPropNode.PROP_ITER_COUNT) {
          return (ExprNode) exprNode.getChildAt(setElemProp.getValueProperty());
        }
      }
    }
    return null;
  }

  protected boolean hasIsPresentExpression(RuntimeElemNode tdmNode) {
    if (tdmNode.getExpr(ElemNode.ISPRESENT_EXPR) != null) {
      return true;
    }
    return false;
  }

  protected Set<RuntimeElemNode> getIsPresentOperands(RuntimeElemNode tdmNode) {
    ExprNode tdmExprNode = tdmNode.getExpr(ElemNode.ISPRESENT_EXPR);
    Set<RuntimeElemNode> operands = new HashSet<RuntimeElemNode>();
    populateOperands(tdmExprNode, operands);
    return operands;
  }

  /**
   * Every reference node whose target is a RuntimeElemNode adds that target, then all children are
   * searched, so nested references are found too.
   */
  protected void populateOperands(ExprNode exprNode, Set<RuntimeElemNode> operands) {
    if (exprNode instanceof ExprRefCommonNode) {
      ExprHolderNode referencedNode = ((ExprRefCommonNode) exprNode).getReferencedNode();
      if (referencedNode instanceof RuntimeElemNode) {
        operands.add((RuntimeElemNode) referencedNode);
      }
    }
    for (int i = 0; i < exprNode.getChildCount(); i++) {
      ExprNode childExprNode = (ExprNode) exprNode.getChildAt(i);
      populateOperands(childExprNode, operands);
    }
  }

  /**
   * Only alternatives with an is-present expression are recorded, keeping the epilog loop limited
   * to them.
   */
  @Override
  protected Schema getAlternativeSchema(RuntimeElemNode tdmAltNode,
      Map<String, RuntimeElemNode> altSchemas) {

    Schema altSchema = super.getAlternativeSchema(tdmAltNode, altSchemas);
    if (hasIsPresentExpression(tdmAltNode)) {
      _alternativeSchemas.put(tdmAltNode, altSchema);
    }
    return altSchema;
  }
}
