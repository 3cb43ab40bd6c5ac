/*
 * Collects the runtime elements that expressions in an element tree refer to, plus elements whose
 * util expression uses a get or set element property function. The constructor does one
 * depth-first walk, so isOperand and getExprOperands only reflect the tree as it was when the
 * finder was built. The visited sets persist across that walk, so shared inherited structures are
 * descended only once. If the monitor is cancelled, the walk stops early and the set is partial.
 */
package com.valtano.transform.expr;

import com.valtano.transform.func.functions.GetElemPropNode;
import com.valtano.transform.func.functions.SetElemPropNode;
import com.valtano.transform.rep.avro.AvroStructUtils;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.RuntimeElemNodeUtils;
import com.valtano.transform.struct.ElemNode;

import java.util.HashSet;
import java.util.Set;

import org.talend.transform.common.monitor.ProgressMonitor;

public class ExprOperandsFinder {
	private final Set<RuntimeElemNode> _exprOperands = new HashSet<RuntimeElemNode>();
	private final Set<String> _visitedStorePaths = new HashSet<String>();
	private final Set<String> _visitedUseChildrenOf = new HashSet<>();

	private final ProgressMonitor _monitor;

	public ExprOperandsFinder(RuntimeElemNode tdmNode, ProgressMonitor monitor) {
		_monitor = monitor;
		findAllOperands(tdmNode, _exprOperands);
	}

	private void findAllOperands(RuntimeElemNode tdmNode, Set<RuntimeElemNode> exprOperands) {
		if (_monitor.isCanceled()) {
			return;
		}

		if (isAnImplicitOperand(tdmNode)) {
			exprOperands.add(tdmNode);
			// intentionally no return here -- we need to analyze sub-elements
		}

		for (int exprType : ExprUtils.EXPORTED_EXPRESSIONS) {
			ExprNode exprNode = tdmNode.getExpr(exprType);
			if (exprNode != null) {
				populateOperands(exprNode, exprOperands);
			}
		}

		// Operands of this node's own expressions are already collected, but its children are not
		// walked when inheritance is recursive.
		if (RuntimeElemNodeUtils.hasRecursiveInheritance(tdmNode)) {
			return;
		}

		if (RuntimeElemNodeUtils.hasInheritsFrom(tdmNode)) {
			// element inherits_from
			String storePath = AvroStructUtils.getStorePath(tdmNode.getInheritsFrom());
			// The node's expressions were already scanned; only its children are skipped when
			// another element with the same inherits-from store path was walked earlier.
			if (_visitedStorePaths.contains(storePath)) {
				// already processed - we only globally job (even though this in element level task)
				return;
			}
			_visitedStorePaths.add(storePath);
		}

		if (RuntimeElemNodeUtils.hasUseChildrenOf(tdmNode)) {
			// element inherits_children_from
			RuntimeElemNode inheritedNode = tdmNode.getUseChildrenOf();
			String idPath = inheritedNode.getIdentifyingPath();

			// Same rule keyed on the identifying path of the use-children-of target: its children
			// are walked once per finder.
			if (_visitedUseChildrenOf.contains(idPath)) {
				// already processed - we only globally job (even though this in element level task)
				return;
			}
			_visitedUseChildrenOf.add(idPath);
		}

		// Cancellation is rechecked before each child, so a cancel ends the loop without visiting
		// the remaining siblings.
		for (int i = 0; (i < tdmNode.getReadOnlyChildCount()) && !_monitor.isCanceled(); i++) {
			RuntimeElemNode tdmChildNode = (RuntimeElemNode) tdmNode.getReadOnlyChildAt(i);
			findAllOperands(tdmChildNode, exprOperands);
		}
	}

	private void populateOperands(ExprNode exprNode, Set<RuntimeElemNode> operands) {
		// Only reference nodes add operands; a null or non-runtime referenced holder is ignored,
		// but children are still scanned.
		if (exprNode instanceof ExprRefCommonNode) {
			ExprHolderNode referencedNode = ((ExprRefCommonNode) exprNode).getReferencedNode();
			if (referencedNode instanceof RuntimeElemNode) {
				operands.add((RuntimeElemNode) referencedNode);
			}
		}

		for (int i = 0; (i < exprNode.getReadOnlyChildCount()) && !_monitor.isCanceled(); i++) {
			ExprNode childExprNode = (ExprNode) exprNode.getReadOnlyChildAt(i);
			populateOperands(childExprNode, operands);
		}
	}

	public boolean isOperand(RuntimeElemNode tdmNode) {
		return _exprOperands.contains(tdmNode);
	}

	protected boolean isAnImplicitOperand(RuntimeElemNode tdmNode) {
		// internal expressions set to implicit utils/util... operand,
		// which are actually the right references to the outside worlds
		if (ExprUtils.hasExpression(tdmNode, ElemNode.UTIL_EXPR)) {
			ExprNode utilExprNode = tdmNode.getExpr(ElemNode.UTIL_EXPR);
			return ExprUtils.hasFunction(utilExprNode, SetElemPropNode.class, GetElemPropNode.class);
		}

		return false;
	}

	public Set<RuntimeElemNode> getExprOperands() {
		return _exprOperands;
	}
}
