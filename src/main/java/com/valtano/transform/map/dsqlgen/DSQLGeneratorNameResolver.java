package com.valtano.transform.map.dsqlgen;

import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.expr.ExprUtils;
import com.valtano.transform.map.MapElemNode;

import java.util.HashSet;
import java.util.Set;

import org.talend.maplang.el.parser.DslEscapeUtils;

/**
 * Name resolver for DSQLGenerator. Maintains dsql names at generation time. Maintained as separate sets of unique
 * identifiers (used as group as and loop variable names). Names are reduced to valid DSQL identifiers when the
 * originating identifier is not.
 * 
 *
 */
public class DSQLGeneratorNameResolver {
    /** DSQL identifier name set for group as names at generation time. */
    private final Set<String> _groupAsNames = new HashSet<String>();

    /** DSQL identifier name set for loop variable names at generation time. */
    private final Set<String> _loopVarNames = new HashSet<String>();

    /**
     * Returns a unique group as name string for the supplied hint, prefixed with "g_".
     * 
     * @param hint
     * @return
     */
    public String uniqueGroupAsName(final String hint) {
        // The prefix is added after the uniqueness check. The set holds the names without "g_".
        return "g_" + uniqueName(_groupAsNames, hint);
    }

    /**
     * Returns a unique name in the set for the supplied hint, converts it to valid DSQL identifier name if necessary.
     * The name is added to the set.
     * 
     * @param names
     * @param hint
     * @return
     */
    private String uniqueName(final Set<String> names, String hint) {
        // Get valid DSQL identifier name.
        hint = toDSQLName(hint);

        // Candidates go "item", then "item_1", then "item_2", and so on. The suffix is added to
        // the converted hint, and the winner is reserved.
        String candidate = hint;
        int i = 0;

        // Append an increasing numeric suffix until the name is unique.
        while (names.contains(candidate)) {
            candidate = hint + "_" + ++i;
        }
        names.add(candidate);
        return candidate;
    }

    /**
     * Converts a hint to a DSQL identifier name by substituting chars supported in DSQL but not in an HPath with '_'.
     * 
     * @param hint
     * @return
     */
    private String toDSQLName(final String hint) {
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < hint.length(); i++) {
            final char c = hint.charAt(i);
            // Characters allowed in DSQL but not in an HPath become '_'. All others are copied
            // unchanged.
            if (DslEscapeUtils.isSupportedCharacterInDsql(c) && !DslEscapeUtils.isSupportedCharacterInHPath(c)) {
                sb.append('_');
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Uses the immediate parent distinct child list element name, if one exists, to create a unique group as name for
     * the context of the ExprNode.
     * 
     * @param loopExpr
     * @return
     */
    public String genGroupAsName(final ExprNode loopExpr) {
        final String hint = ExprUtils.getDistinctDirectChildElem(loopExpr);
        // When there is no distinct child, null is returned and no name is reserved.
        return hint == null ? hint : uniqueGroupAsName(hint);
    }

    /**
     * Returns a unique loop variable name to identify an input element within a loop. Format: $
     * <loopingElem.getLocalName>, or the loop expression's name if there is no looping element.
     * 
     * @param loopExpr
     * @return
     */
    public String genLoopVarName(final ExprNode loopExpr) {
        final MapElemNode inputMapElem = ExprUtils.getLoopingMapElem(loopExpr);
        // The set holds names without "$", and loop variables are tracked separately from group-as
        // names.
        final String hint = inputMapElem == null ? loopExpr.getName() : inputMapElem.getLocalName();
        return "$" + uniqueName(_loopVarNames, hint);
    }
}
