package com.valtano.transform.map.dsqlgen;

import com.valtano.transform.expr.ExprMapElemRefNode;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.expr.ExprUtils;
import com.valtano.transform.func.functions.AgConcatNode;
import com.valtano.transform.func.functions.AgNumericNode;

/**
 * Resolves an aggregate used inside an expression to DSEL text: the aggregate function called on
 * its input. In a grouping loop the input is taken from all rows of the group, not from the first.
 */
public class DSQLAgResolver extends DSQLGeneratorBase {

    private DSQLExpressionGenerator _expressionGenerator;

    public DSQLAgResolver(final DSQLGeneratorContext genContext) {
        super(genContext);
    }

    /** The generator of the aggregate calls; set before the first aggregate is resolved. */
    public void setExpressionGenerator(final DSQLExpressionGenerator expressionGenerator) {
        _expressionGenerator = expressionGenerator;
    }

    public String agConcatToString(final ExprNode agExpr, final AgConcatNode func) {
        return resolve(agExpr);
    }

    public String AgNumericToString(final ExprNode agExpr, final AgNumericNode func) {
        return resolve(agExpr);
    }

    private String resolve(final ExprNode agExpr) {
        final String text = _expressionGenerator.elNodeFromAgFunc(agExpr).toString();
        final ExprMapElemRefNode ref = ExprUtils.getAgRef(agExpr);
        final DSQLLoopContext loop = ref == null ? currentLoopContext() : parentLoopContext(ref.getMapElem());
        if (loop == null || loop.getGroupAs() == null) {
            return text;
        }
        // g_item[0].price (the first row) becomes g_item.price (every row of the group)
        return text.replace(loop.getGroupAs() + "[0].", loop.getGroupAs() + "."); //$NON-NLS-1$ //$NON-NLS-2$
    }
}
