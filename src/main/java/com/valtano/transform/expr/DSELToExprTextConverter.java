/*
 * Turns DSEL expression text, or an already parsed node tree, into ExprText strings by walking the
 * tree with a recursive visitor. Each node kind maps to one ExprText builder call, and operands
 * are converted bottom-up before the builder for their parent runs. Path nodes are rewritten by
 * the function given to the constructor, and literals get a numeric type code from dataType.
 * Operators, functions and literal kinds that have no mapping raise IllegalArgumentException,
 * while switch cases, arrays and external nodes raise UnsupportedOperationException.
 */
package com.valtano.transform.expr;

import java.util.function.Function;

import org.eclipse.osgi.util.NLS;
import org.talend.maplang.el.parser.DslContent;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.el.parser.model.ELNodeType;
import org.talend.maplang.el.parser.model.ExprModelVisitor;
import org.talend.transform.common.utils.StringUtils;

// Converts DSEL to ExprText
public class DSELToExprTextConverter
{
    // NOTE: Must be lower case

    private static final String ABSOLUTE_FUNC = "abs".toLowerCase();
    /**
     * Calling toLowerCase keeps the camel-case spelling readable while the stored value matches
     * the lowercased node image compared in visitFunctionCall; for example, "concatWith" is stored
     * as "concatwith".
     */
    private static final String ROUND_FUNC = "round".toLowerCase();
    private static final String CONCAT_FUNC = "concat".toLowerCase();
    private static final String CONCATWITH_FUNC = "concatWith".toLowerCase();

    private static final String GETCURRENTDATETIME_FUNC = "getCurrentDateTime".toLowerCase();
    private static final String PARSEDATETIME_FUNC = "parseDateTime".toLowerCase();
    private static final String EXTRACTFROMDATETIME_FUNC = "extractFromDateTime".toLowerCase();
    private static final String CONTAINS_FUNC = "contains".toLowerCase();

    private static final String FORMATNUMBER_FUNC = "formatNumber".toLowerCase();

    private static final String LEFT_FUNC = "left".toLowerCase();
    private static final String RIGHT_FUNC = "right".toLowerCase();
    private static final String INDEXOF_FUNC = "indexOf".toLowerCase();
    private static final String LOWERCASE_FUNC = "lowerCase".toLowerCase();
    private static final String UPPERCASE_FUNC = "upperCase".toLowerCase();
    private static final String MATCHES_FUNC = "matches".toLowerCase();
    private static final String REPLACE_FUNC = "replace".toLowerCase();
    private static final String LENGTH_FUNC = "length".toLowerCase();
    private static final String SUBSTRING_FUNC = "subString".toLowerCase();
    private static final String SUBSTRINGAFTER_FUNC = "subStringAfter".toLowerCase();
    private static final String SUBSTRINGBEFORE_FUNC = "subStringBefore".toLowerCase();
    private static final String TRANSLATE_FUNC = "translate".toLowerCase();
    private static final String TRIM_FUNC = "trim".toLowerCase();

    private static final String HASVALUE_FUNC = "hasValue".toLowerCase();
    private static final String ISPRESENT_FUNC = "isPresent".toLowerCase();
    private static final String CONSTANTIFBLANK_FUNC = "constantIfBlank".toLowerCase();

    private static final String GETELEMPROP_FUNC = "getElemProp".toLowerCase();
    private static final String LOOPINDEX_FUNC = "loopIndex".toLowerCase();

    /**
     * Applied to the image of every HPATH node and to the unquoted path argument of getElemProp;
     * whatever it returns is put into the output text unchanged.
     */
    private final Function<String, String> _pathConversion;

    public DSELToExprTextConverter(Function<String, String> pathConverter)
    {
        _pathConversion = pathConverter;
    }

    /**
     * Parses the text and then delegates to the node overload, so both entry points produce the
     * same output for the same tree.
     */
    public String from(String dsqlExpr)
    {
        // A new parser is built on each call, so no parser state is shared between conversions.
        org.talend.maplang.el.parser.ExprParser parser = new org.talend.maplang.el.parser.ExprParser();

        ELNode eln = parser.parse(dsqlExpr);
        return from(eln);
    }

    /**
     * Builds a fresh visitor on each call; its private helpers call accept(this) on child nodes,
     * which is where the recursion over the tree happens.
     */
    public String from(ELNode eln)
    {
        // @formatter:off
        ExprModelVisitor<String> visitor = new ExprModelVisitor<String>()
        {
            @Override
            public String visitRoot(ELNode eln)
            {
                StringBuilder sb = new StringBuilder();
                // Child results are joined in order with no separator, so a root holding several
                // statements yields their texts back to back.
                eln.getChildren().forEach(c -> sb.append(c.accept(this)));
                return sb.toString();
            }

            @Override
            public String visitBlock(ELNode eln)
            {

                StringBuilder sb = new StringBuilder();
                // A block is handled the same way as the root: its children's texts are
                // concatenated in order.
                eln.getChildren().forEach(c -> sb.append(c.accept(this)));
                return sb.toString();
            }

            @Override
            public String visitLiteral(ELNode eln)
            {
                // The literal's image goes through as is, and dataType supplies its type code; a
                // literal kind that dataType does not list makes the whole conversion throw.
                return ExprText.constText(eln.getImage(), dataType(eln));
            }

            @Override
            public String visitAddOp(ELNode eln)
            {
                StringBuilder sb = new StringBuilder();
                // Both operands are converted before the switch, so an unsupported construct
                // nested inside an operand fails before this node's own type is checked.
                String operand1 = operand(eln, 0);
                String operand2 = operand(eln, 1);

                switch (eln.getType())
                {
                    case PLUS:
                        return ExprText.addText(operand1, operand2);
                    case MINUS:
                        return ExprText.subtractText(operand1, operand2);
                    default:
                        throw new IllegalArgumentException(NLS.bind(Messages.DSELToExprTextConverter_UnsupportedDSELOperation,
                            eln.getType()));
                }
            }

            @Override
            public String visitMultOp(ELNode eln)
            {
                StringBuilder sb = new StringBuilder();
                String operand1 = operand(eln, 0);
                String operand2 = operand(eln, 1);

                // Operands are already converted at this point, as in visitAddOp, and only the
                // three listed operator types produce output.
                switch (eln.getType())
                {
                    case MULTIPLY:
                        return ExprText.multiplyText(operand1, operand2);
                    case DIVIDE:
                        return ExprText.divideText(operand1, operand2);
                    case MODULO:
                        return ExprText.moduloText(operand1, operand2);
                    default:
                        throw new IllegalArgumentException(NLS.bind(Messages.DSELToExprTextConverter_UnsupportedDSELOperation,
                            eln.getType()));
                }
            }

            @Override
            public String visitAssignment(ELNode eln)
            {
                // The assignee is read as a raw node rather than converted, so its type can decide
                // between setting a variable and testing equality.
                ELNode assignee = eln.getChild(0);
                String assignedValue = operand(eln, 1);

                if (assignee.getType().equals(ELNodeType.VARIABLE))
                {
                    String variableName = assignee.getImage();
                    // For example, a VARIABLE assignee with image total produces
                    // setVariableText("total", converted right-hand side).
                    return ExprText.setVariableText(variableName, assignedValue);
                }
                else
                {
                    // A non-variable assignee is turned into an equality test
                    return ExprText.equalText(operand(eln, 0), operand(eln, 1));
                }
            }

            @Override
            public String visitVariable(ELNode eln)
            {
                return ExprText.getVariableText(eln.getImage());
            }

            @Override
            public String visitHPath(ELNode eln)
            {
                // Only the node's image is passed to the path function; the node's children are
                // not visited.
                return _pathConversion.apply(eln.getImage());
            }

            @Override
            public String visitFunctionCall(ELNode eln)
            {
                // The argument count is read only by the matches and replace branches, to tell
                // which optional trailing arguments were given.
                int argCount = eln.getNbrOfChildren();
                // Lowercasing makes function names case-insensitive: "SubString", "SUBSTRING" and
                // "substring" all match SUBSTRING_FUNC.
                String lowerCaseFuncName = eln.getImage().toLowerCase();

                // The name is tested against one constant after another and the first match
                // returns, so an unmatched name falls through to the throw at the end.
                if (ABSOLUTE_FUNC.equals(lowerCaseFuncName))
                {
                    return ExprText.absText(operand(eln, 0));
                }

                if (ROUND_FUNC.equals(lowerCaseFuncName))
                {
                    return ExprText.roundText(operand(eln, 0));
                }

                if (CONCAT_FUNC.equals(lowerCaseFuncName))
                {
                    // All children from index 0 onward are converted and passed as one array.
                    return ExprText.concatText(operands(eln, 0));
                }

                if (CONCATWITH_FUNC.equals(lowerCaseFuncName))
                {
                    // The first child supplies the separator as its raw image, not converted;
                    // every later child is converted and concatenated.
                    return ExprText.concatWithText(image(eln, 0), operands(eln, 1));
                }

                ///////////////////////////////////////
                // ExprText Dates
                ///////////////////////////////////////
                if (GETCURRENTDATETIME_FUNC.equals(lowerCaseFuncName))
                {
                    return ExprText.getCurrentDateTimeText();
                }

                if (PARSEDATETIME_FUNC.equals(lowerCaseFuncName))
                {
                    // ExprText receives the pattern image from child 1 before the converted value
                    // from child 0, the reverse of the DSEL argument order; extractFromDateTime,
                    // formatNumber, left and right follow the same pattern.
                    return ExprText.getParseDateTimeText(image(eln, 1), operand(eln, 0));
                }

                if (EXTRACTFROMDATETIME_FUNC.equals(lowerCaseFuncName))
                {
                    return ExprText.extractFromDateTimeText(image(eln, 1), operand(eln, 0));
                }

                if (CONTAINS_FUNC.equals(lowerCaseFuncName))
                {
                    // Both arguments are converted but passed in swapped order, child 1 first and
                    // then child 0.
                    return ExprText.containsText(operand(eln, 1), operand(eln, 0));
                }

                ///////////////////////////////////////
                // ExprText Numbers
                ///////////////////////////////////////
                if (FORMATNUMBER_FUNC.equals(lowerCaseFuncName))
                {
                    return ExprText.formatNumberText(image(eln, 1), operand(eln, 0));
                }

                ///////////////////////////////////////
                // ExprText Strings
                ///////////////////////////////////////
                if (LEFT_FUNC.equals(lowerCaseFuncName))
                {
                    // Only the image of child 1 is read, so that argument is taken as written and
                    // is never converted by the visitor.
                    return ExprText.leftText(image(eln, 1), operand(eln, 0));
                }

                if (RIGHT_FUNC.equals(lowerCaseFuncName))
                {
                    return ExprText.rightText(image(eln, 1), operand(eln, 0));
                }

                if (INDEXOF_FUNC.equals(lowerCaseFuncName))
                {
                    // As with contains, the converted children are handed over in swapped order,
                    // child 1 and then child 0.
                    return ExprText.indexOfText(operand(eln, 1), operand(eln, 0));
                }

                if (LOWERCASE_FUNC.equals(lowerCaseFuncName))
                {
                    return ExprText.lowerCaseText(operand(eln, 0));
                }

                if (UPPERCASE_FUNC.equals(lowerCaseFuncName))
                {
                    return ExprText.upperCaseText(operand(eln, 0));
                }

                if (MATCHES_FUNC.equals(lowerCaseFuncName))
                {
                    String regex = image(eln, 1);
                    // Each optional flag is read by position and defaults when absent; for
                    // example, with three children only caseSensitive comes from the call, while
                    // dotall, ignoreWS and multiline stay "false" and timeout stays "10000".
                    String caseSensitive = argCount > 2 ? image(eln, 2) : "false"; //$NON-NLS-1$
                    String dotall = argCount > 3 ? image(eln, 3) : "false"; //$NON-NLS-1$
                    String timeout = argCount > 4 ? image(eln, 4) : "10000"; //$NON-NLS-1$
                    String ignoreWS = argCount > 5 ? image(eln, 5) : "false"; //$NON-NLS-1$
                    String multiline = argCount > 6 ? image(eln, 6) : "false"; //$NON-NLS-1$
                    return ExprText.matchesText(regex, operand(eln, 0), caseSensitive, dotall, timeout, ignoreWS, multiline);
                }

                if (REPLACE_FUNC.equals(lowerCaseFuncName))
                {
                    // Children 0 to 2 are converted and children 3 and 4 are raw images; with
                    // exactly four children, firstOccurrence comes from child 3 and timeout
                    // defaults to "10000".
                    String firstOccurrence = argCount > 3 ? image(eln, 3) : "false"; //$NON-NLS-1$
                    String timeout = argCount > 4 ? image(eln, 4) : "10000"; //$NON-NLS-1$
                    // The converted children are reordered so that ExprText gets child 1 and child
                    // 2 before the source value in child 0.
                    return ExprText.replaceText(operand(eln, 1), operand(eln, 2), operand(eln, 0), firstOccurrence, timeout);
                }

                if (LENGTH_FUNC.equals(lowerCaseFuncName))
                {
                    return ExprText.stringLengthText(operand(eln, 0));
                }

                if (SUBSTRING_FUNC.equals(lowerCaseFuncName))
                {
                    // Unlike left and right, all three arguments are converted and passed in their
                    // DSEL order.
                    return ExprText.subStringText(operand(eln, 0), operand(eln, 1), operand(eln, 2));
                }

                if (SUBSTRINGAFTER_FUNC.equals(lowerCaseFuncName))
                {
                    return ExprText.subStringAfterText(operand(eln, 0), operand(eln, 1));
                }

                if (SUBSTRINGBEFORE_FUNC.equals(lowerCaseFuncName))
                {
                    return ExprText.subStringBeforeText(operand(eln, 0), operand(eln, 1));
                }

                if (TRANSLATE_FUNC.equals(lowerCaseFuncName))
                {
                    return ExprText.translateText(operand(eln, 0), operand(eln, 1), operand(eln, 2));
                }

                if (TRIM_FUNC.equals(lowerCaseFuncName))
                {
                    return ExprText.trimText(operand(eln, 0));
                }

                ///////////////////////////////////////
                // ExprText Logic Nature
                ///////////////////////////////////////
                if (HASVALUE_FUNC.equals(lowerCaseFuncName))
                {
                    return ExprText.hasValueText(operand(eln, 0));
                }

                if (ISPRESENT_FUNC.equals(lowerCaseFuncName))
                {
                    return ExprText.isPresentText(operand(eln, 0));
                }

                if (CONSTANTIFBLANK_FUNC.equals(lowerCaseFuncName))
                {
                    // The second argument is read as a literal, taking its image and its type code
                    // from dataType, so a non-literal node there makes dataType throw; only child
                    // 0 is converted.
                    ELNode constant = eln.getChild(1);
                    return ExprText.constIfBlankText(constant.getImage(), dataType(constant), operand(eln, 0));
                }

                ///////////////////////////////////////
                // ExprText Labs
                ///////////////////////////////////////
                if (GETELEMPROP_FUNC.equals(lowerCaseFuncName))
                {
                    // Quotes are stripped from the raw image before the path function runs,
                    // because this path arrives as a string argument rather than as an HPATH node.
                    String hPath = StringUtils.removeQuotes(image(eln, 0));
                    String key = image(eln, 1);
                    return ExprText.getElemPropText(key, _pathConversion.apply(hPath));
                }

                if (LOOPINDEX_FUNC.equals(lowerCaseFuncName))
                {
                    // The argument's raw image is passed without conversion.
                    return ExprText.getLoopIndexText(image(eln, 0));
                }


                // The message shows the image in its original case, not the lowercased form used
                // for matching.
                throw new IllegalArgumentException(NLS.bind(Messages.DSELToExprTextConverter_UnsupportedDSELFunction, eln.getImage()));
            }

            @Override
            public String visitCompOp(ELNode eln)
            {
                // Unlike the arithmetic visitors, operands are converted inside each case, so an
                // unsupported comparison type throws before any child is visited.
                switch (eln.getType())
                {
                    case EQUAL:
                        return ExprText.equalText(operand(eln, 0), operand(eln, 1));
                    case NOT_EQUAL:
                        return ExprText.notEqualText(operand(eln, 0), operand(eln, 1));
                    case GREATER_THAN:
                        return ExprText.greaterText(operand(eln, 0), operand(eln, 1));
                    case GREATER_OR_EQUAL:
                        return ExprText.greaterOrEqualText(operand(eln, 0), operand(eln, 1));
                    case LOWER_THAN:
                        return ExprText.lesserText(operand(eln, 0), operand(eln, 1));
                    case LOWER_OR_EQUAL:
                        return ExprText.lesserOrEqualText(operand(eln, 0), operand(eln, 1));
                    default:
                        throw new IllegalArgumentException(
                            NLS.bind(Messages.DSELToExprTextConverter_UnsupportedDSELComparison, eln.getType()));
                }
            }

            @Override
            public String visitLogicalOp(ELNode eln)
            {
                // As with comparisons, operands are converted only inside a matched case.
                switch (eln.getType())
                {
                    case OR:
                        return ExprText.orText(operand(eln, 0), operand(eln, 1));
                    case AND:
                        return ExprText.andText(operand(eln, 0), operand(eln, 1));
                    default:
                        throw new IllegalArgumentException(
                            NLS.bind(Messages.DSELToExprTextConverter_UnsupportedDSELLogicalOperator, eln.getType()));
                }
            }

            @Override
            public String visitNot(ELNode eln)
            {
                return ExprText.notText(operand(eln, 0));
            }

            @Override
            public String visitIfThenElse(ELNode eln)
            {
                // Two children give if/then and three give if/then/else; any other count throws,
                // and the message carries the node type rather than the count.
                if (eln.getNbrOfChildren() == 2)
                {
                    return ExprText.ifThenText(operand(eln, 0), operand(eln, 1));
                }
                else if (eln.getNbrOfChildren() == 3)
                {
                    return ExprText.ifThenElseText(operand(eln, 0), operand(eln, 1), operand(eln, 2));
                }
                else
                {
                    throw new IllegalArgumentException(
                        NLS.bind(Messages.DSELToExprTextConverter_UnexpectedNumberOfArguments, eln.getType()));
                }
            }

            @Override
            public String visitSwitchCases(ELNode eln)
            {
                // These node kinds throw UnsupportedOperationException rather than
                // IllegalArgumentException, so a caller that catches only the latter will not
                // catch them.
                throw new UnsupportedOperationException();
            }

            @Override
            public String visitArray(ELNode eln)
            {
                throw new UnsupportedOperationException();
            }

            @Override
            public String visitExternal(ELNode eln)
            {
                throw new UnsupportedOperationException();
            }

            // Any call to this method throws; the conversion reads everything it needs from the
            // nodes.
            public void setDslContent(DslContent eln)
            {
                throw new UnsupportedOperationException();
            }

            private String operand(ELNode eln, int index)
            {
                // Every converted operand passes through here, so the text of a subtree is
                // produced before the builder for its parent uses it.
                return eln.getChild(index).accept(this);
            }

            private String[] operands(ELNode eln, int start)
            {
                // The array holds one entry per child from start onward; for example, four
                // children with start 1 give three entries, for children 1 to 3. A start beyond
                // the child count makes the size negative, and Java then throws
                // NegativeArraySizeException.
                int len = eln.getNbrOfChildren();
                String[] res = new String[len - start];

                for (int i = 0; i < res.length; i++)
                {
                    res[i] = operand(eln, i + start);
                }
                return res;
            }

            private String image(ELNode eln, int index)
            {
                // Returns the child's text as the parser stored it, with no conversion and no path
                // mapping; this is the counterpart of operand.
                return eln.getChild(index).getImage();
            }
        };
        // @formatter:on

        return eln.accept(visitor);
    }

    // Maps a literal node type to its ExprText data type code
    public int dataType(ELNode eln)
    {
        // The codes are the values that constText and constIfBlankText receive; for example, an
        // INTEGER_LITERAL yields 12 and a LONG_LITERAL 13, and any other node type throws with the
        // type named in the message.
        switch (eln.getType())
        {
            case STRING_LITERAL:
                return 2;
            case BOOLEAN_LITERAL:
                return 1;
            case DOUBLE_LITERAL:
                return 21;
            case FLOAT_LITERAL:
                return 20;
            case LONG_LITERAL:
                return 13;
            case INTEGER_LITERAL:
                return 12;
            case DECIMAL_LITERAL:
                return 22;
            case BYTES_LITERAL:
                return 3;
            default:
                throw new IllegalArgumentException(
                    NLS.bind(Messages.DSELToExprTextConverter_UnsupportedLiteralType, eln.getType()));
        }
    }
}
