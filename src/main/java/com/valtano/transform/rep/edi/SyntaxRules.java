package com.valtano.transform.rep.edi;

import com.valtano.transform.DesignException;
import com.valtano.transform.map.MapElemNode;
import com.valtano.transform.rep.Messages;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.struct.ElemNode;
import com.valtano.util.Util;

import java.util.ArrayList;
import java.util.StringTokenizer;

import org.eclipse.osgi.util.NLS;

/**
 * Turns EDI segment syntax rule strings into validation expressions that report a violation
 * through ValidateReport.
 */
public class SyntaxRules {

    /**
     * Used to separate rules in Edi Syntax rules string
     */
    public static final String RULE_SEPARATOR = ";";

    // Useful constants for readability
    protected static final boolean LISTCOND = true;

    protected static final boolean EXCLUSION = true;

    public static final boolean MISSING_ELEMS_OK = true;

    protected static class Rule {
        String _string; // Rule as string

        char _type; // Rule type

        ArrayList _elems; // List of elements parsed from the rule string

        /**
         * Reason 110 is the "missing element" code, which getValidateExpr may skip when missing
         * elements are allowed.
         */
        RuntimeElemNode getRequiredElem(int index) throws DesignException {
            if (index >= _elems.size())
                throw new DesignException(DesignException.EDI_SYNTAX_RULES_MISSING_ELEM, NLS.bind(
                    Messages.SyntaxRules_RequiredElemNotPresent, Integer.valueOf(index)));
            return (RuntimeElemNode)_elems.get(index);
        }

        RuntimeElemNode getOptionalElem(int index) {
            if (index >= _elems.size())
                return null;
            return (RuntimeElemNode)_elems.get(index);
        }

        String getDescription() {
            return _string + " " + getRuleDesc(_type); //$NON-NLS-1$
        }
    }

    /**
     * Unknown types go through Util.impossible and yield null.
     */
    public static String getRuleDesc(char ruleType) {
        switch (ruleType) {
            case 'C':
                return Messages.SyntaxRules_Conditional;

            case 'E':
                return Messages.SyntaxRules_Exclusion;

            case 'L':
                return Messages.SyntaxRules_ListConditional;

            case 'P':
                return Messages.SyntaxRules_Paired;

            case 'R':
                return Messages.SyntaxRules_Required;
        }
        Util.impossible("Unknown type: " + ruleType); //$NON-NLS-1$
        return null;
    }

    /**
     * Parse a single syntax rule from the rules string
     */
    protected static Rule parseRule(String ruleString, RuntimeElemNode segmentElem) throws DesignException {
        Rule rule = new Rule();
        rule._string = ruleString;
        rule._elems = new ArrayList();
        // Format is one type letter followed by two-character element sequence numbers. For
        // example, "P0304" gives type 'P' with sequences "03" and "04".
        rule._type = ruleString.charAt(0);
        for (int i = 1; i < ruleString.length(); i += 2) {

            // A single leftover character, as in "P030", is a malformed list (109), not a missing
            // element.
            if (ruleString.length() < i + 2)
                throw new DesignException(DesignException.INVALID_EDI_SYNTAX_RULES,
                    NLS.bind(Messages.SyntaxRules_InvalidSeqNumberList, ruleString));

            String seqText = ruleString.substring(i, i + 2);
            RuntimeElemNode elemNode = segmentElem.getElemBySeq(seqText);
            // An unknown sequence number is reason 110, which getValidateExpr can treat as
            // skippable.
            if (elemNode == null)
                throw new DesignException(DesignException.EDI_SYNTAX_RULES_MISSING_ELEM, NLS
                    .bind(Messages.SyntaxRules_SeqNumberNotFound, seqText));

            rule._elems.add(elemNode);
        }
        return rule;
    }

    /**
     * Emit the ValidateReport function and some of its arguments into the
     * validate string
     * 
     * @param sb
     *            validate string builder
     * @param rule
     *            EDI syntax rule
     */
    protected static void emitValidateReport(StringBuffer sb, Rule rule) {
        // ValidateReport; (<attr>="val"
        sb.append("ValidateReport"); //$NON-NLS-1$
        sb.append("([severity=\""); //$NON-NLS-1$
        sb.append(Integer.toString(4));
        sb.append("\", message=\""); //$NON-NLS-1$
        sb.append("EDI Syntax rule: "); //$NON-NLS-1$
        sb.append(rule.getDescription());
        sb.append("\"])"); //$NON-NLS-1$
    }

    protected static void emitHasValue(StringBuffer sb, RuntimeElemNode elemNode) {

        // A composite element counts as present when any of its children has a value, which is
        // tested recursively.
        if (elemNode.getGroupType() == ElemNode.GROUP_NONE || elemNode.getChildCount() == 0) {
            // Regular check for a normal value
            sb.append("HasValue("); //$NON-NLS-1$
            sb.append(elemNode.inrefString());
            sb.append(")"); //$NON-NLS-1$
            return;
        }

        // This is a composite element - an element with children elements
        sb.append("Or("); //$NON-NLS-1$
        int len = elemNode.getChildCount();
        for (int ii = 0; ii < len; ii++) {
            if (ii > 0)
                sb.append(","); //$NON-NLS-1$
            emitHasValue(sb, (RuntimeElemNode)elemNode.getChildAt(ii));
        }
        sb.append(")"); //$NON-NLS-1$
    }

    /**
     * Get EDI conditional / List Conditional expression
     */
    protected static String getCondExpr(Rule rule, boolean listCond) {
        StringBuffer sb = new StringBuffer();

        // IfThen(HasValue(<req>),IfThen(Not(And|Or(HasValue(<opt>)[,...])),ValidateReport(...)))
        sb.append("IfThen("); // IfThen( //$NON-NLS-1$
        // The first element is the trigger and the rest are what it requires: all of them for 'C',
        // at least one for 'L'. A rule with no elements throws 110 here. That happens outside the
        // parse try in getValidateExpr, so it is wrapped as 109 rather than skipped.
        emitHasValue(sb, rule.getRequiredElem(0)); // HasValue(<req>)
        // ,
        sb.append(","); //$NON-NLS-1$
        sb.append("IfThen(Not("); //$NON-NLS-1$ // IfThen(Not(
        if (listCond)
            sb.append("Or("); // Or( //$NON-NLS-1$
        else
            sb.append("And("); // And( //$NON-NLS-1$
        RuntimeElemNode reqElem;
        for (int i = 1; ((reqElem = rule.getOptionalElem(i)) != null); i++) {
            // HasValue(<opt>) [,...]
            if (i > 1)
                sb.append(","); //$NON-NLS-1$
            emitHasValue(sb, reqElem);
        }
        sb.append(")),"); // )),
        emitValidateReport(sb, rule); // ValidateReport(...)
        sb.append(")"); // )
        sb.append(")"); // )
        return sb.toString();
    }

    /**
     * Get EDI paired or exclusion expression
     */
    protected static String getPairedExpr(Rule rule, boolean exclusion) {
        StringBuffer sb = new StringBuffer();

        // Concat(
        // IfThen(HasValue(<opt0>),IfThen(Not(And(HasValue(<opt1>)[,...])),ValidateReport(...))),
        // [IfThen(HasValue(<opt1>),IfThen(Not(And(HasValue(<opt0>)[,...])),ValidateReport(...)))])
        // Exclusion rules use Or(...) in place of Not(And(...))

        sb.append("Concat("); // Concat( //$NON-NLS-1$

        int i = 0;
        RuntimeElemNode outerReqElem;
        // Each element in turn acts as the trigger. 'P' reports unless all the others have values;
        // 'E' reports if any other has a value.
        while ((outerReqElem = rule.getOptionalElem(i)) != null) {
            if (i > 0)
                sb.append(","); //$NON-NLS-1$
            sb.append("IfThen("); // IfThen( //$NON-NLS-1$
            emitHasValue(sb, outerReqElem);
            sb.append(","); //$NON-NLS-1$
            sb.append("IfThen("); // IfThen( //$NON-NLS-1$

            if (exclusion)
                sb.append("Or("); // Or( //$NON-NLS-1$
            else
                sb.append("Not(And("); // Not(And( //$NON-NLS-1$

            RuntimeElemNode reqElem;
            int j = 0;
            while ((reqElem = rule.getOptionalElem(j)) != null) {
                // skip yourself
                if (i != j) {
                    // separator before every emitted element but the first
                    if (j > 0 && !(i == 0 && j == 1))
                        sb.append(",");
                    // HasValue(<opt>) [,...]
                    emitHasValue(sb, reqElem);
                }
                j++;
            }
            if (exclusion)
                sb.append("),"); // ),
            else
                sb.append(")),"); // )),
            emitValidateReport(sb, rule); // ValidateReport(...)
            sb.append(")"); // )
            sb.append(")"); // )
            i++;
        }
        sb.append(")"); // )

        return sb.toString();
    }

    /**
     * Get EDI required expression
     */
    protected static String getRequiredExpr(Rule rule) {
        StringBuffer sb = new StringBuffer();
        // IfThen(Not(Or(HasValue(<req>)[,...])),ValidateReport(...))
        sb.append("IfThen(Not(Or("); // IfThen(Not(Or( //$NON-NLS-1$
        RuntimeElemNode reqElem;
        // Reports only when none of the listed elements has a value.
        for (int i = 0; ((reqElem = rule.getOptionalElem(i)) != null); i++) {
            if (i > 0)
                sb.append(","); //$NON-NLS-1$
            // HasValue(<req>) [,...]
            emitHasValue(sb, reqElem);
        }
        sb.append(")),"); // )),
        emitValidateReport(sb, rule); // ValidateReport(...)
        sb.append(")"); // )
        return sb.toString();
    }

    public static String getValidateExpr(RuntimeElemNode segmentElem, boolean missingElemsOk) throws DesignException {
        if (segmentElem.getEdiSyntaxRules() == null)
            return null;
        return getValidateExpr(segmentElem, segmentElem.getEdiSyntaxRules(), missingElemsOk);
    }

    /**
     * Return the validate string given the segment and the syntax rules, if the
     * missingElemsOk is false, then raise an exception if any of the element
     * sequence numbers don't exist. If it is true, then just skip the rule.
     * Returns null if no rule produced an expression.
     */
    public static String getValidateExpr(RuntimeElemNode segmentElem, String ruleString, boolean missingElemsOk)
        throws DesignException {

        try {
            // Always paired with endCondValidateAllow in finally, so the allow state is ended even
            // when an exception is thrown.
            MapElemNode.startCondValidateAllow();
            // StringTokenizer drops empty tokens, so ";;" or a trailing ";" produce no rule.
            StringTokenizer st = new StringTokenizer(ruleString, RULE_SEPARATOR);
            StringBuffer sb = new StringBuffer();

            // Process all the tokens and rules
            sb.append("\nConcat(");
            int i = 0;
            while (st.hasMoreTokens()) {
                String ruleToken = st.nextToken();
                Rule rule = null;
                try {
                    rule = parseRule(ruleToken, segmentElem);
                } catch (DesignException de) {
                    // Only missing-element errors (110) are skipped, and only when allowed. A
                    // skipped rule does not advance i, so comma placement stays correct.
                    if (de.getReason() == DesignException.EDI_SYNTAX_RULES_MISSING_ELEM && missingElemsOk) {
                        continue;
                    } else
                        throw de;
                }

                sb.append("\n");
                if (i++ > 0)
                    sb.append(",");

                switch (rule._type) {
                    case 'C':
                        sb.append(getCondExpr(rule, !LISTCOND));
                        break;

                    case 'E':
                        sb.append(getPairedExpr(rule, EXCLUSION));
                        break;

                    case 'L':
                        sb.append(getCondExpr(rule, LISTCOND));
                        break;

                    case 'P':
                        sb.append(getPairedExpr(rule, !EXCLUSION));
                        break;

                    case 'R':
                        sb.append(getRequiredExpr(rule));
                        break;

                    default:
                        throw new DesignException(DesignException.INVALID_EDI_SYNTAX_RULES, NLS.bind(
                            Messages.SyntaxRules_InvalidRuleType, ruleToken));
                }

            }
            sb.append(")");
            // Every rule was skipped or the string was empty, so there is nothing to validate.
            if (sb.toString().equals("\nConcat()"))
                return null;
            return sb.toString();
        } catch (DesignException ex) {
            // Every DesignException, including 110, leaves here as reason 109 with the full rule
            // string, and keeps the original as its cause.
            DesignException wrapDe =
                new DesignException(DesignException.INVALID_EDI_SYNTAX_RULES, Messages.SyntaxRules_54 + ruleString + "'"); //$NON-NLS-1$
            wrapDe.initCause(ex);
            throw wrapDe;
        } finally {
            MapElemNode.endCondValidateAllow();
        }
    }
}
