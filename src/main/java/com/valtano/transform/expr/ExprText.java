/*
 * Builds the text of transform expressions as plain strings, in the shape Name(operands) or
 * Name([key="value",...],operands). Most public methods pick a function name and hand their
 * operands to op, which joins them with commas inside parentheses, or to opOneArg, which first
 * writes one bracketed property. Constants, Matches, Replace, SetElementProperty and the URL
 * builders assemble their text directly in a StringBuffer. Property values written through
 * appendProperty go through unQuote and are then wrapped in double quotes, while operands are
 * copied exactly as given, so callers must pass operands that are already expression text. No
 * state is kept: every method is static and builds a fresh buffer.
 */
package com.valtano.transform.expr;

import com.valtano.transform.func.functions.ConcatNode;
import com.valtano.transform.func.functions.ConstNode;
import com.valtano.transform.func.functions.ExtractFromDateTimeNode;
import com.valtano.transform.func.functions.GetElemPropNode;
import com.valtano.transform.func.functions.MatchesNode;
import com.valtano.transform.func.functions.ParseDateTimeNode;
import com.valtano.transform.func.functions.ReplaceNode;
import com.valtano.transform.func.functions.SetElemPropNode;
import com.valtano.transform.func.functions.VariableNode;
import com.valtano.transform.func.functions.XPathNode;

import org.talend.transform.common.utils.StringUtils;
import org.talend.transform.schema.SchemaExpressionConstants;

/**
 * Provide the expression text as required by the transform functions/filters
 */
public class ExprText {
    ///////////////////////////////////////////
    // Constant
    ///////////////////////////////////////////

    /**
     * provides the constant expression for value with a datatype of dataType
     *
     * @param value the value
     * @param dataType the target's datatype
     * @return the expression for a constant int for the String's val with a datatype of dataType
     */
    public static String constText(String value, int dataType) {
        // A null ifBlank operand is what makes constantText write Constant rather than
        // ConstantIfBlank, so this overload can never produce the ifBlank form.
        return constantText(value, dataType, null);
    }

    /**
     * 
     * provides the constant expression for value with a datatype of dataType if the input value is
     * blank
     *
     * @param value
     * @param dataType
     * @return the expression for a constantIfBlank int for the String's val with a datatype of
     * dataType
     */
    public static String constIfBlankText(String value, int dataType, String ifBlankOperandText) {
        // If ifBlankOperandText is null, the result is a plain Constant expression with no
        // trailing operand, the same as constText.
        return constantText(value, dataType, ifBlankOperandText);
    }

    /**
     * Builds the Constant or ConstantIfBlank expression text.
     *
     * @param value the value
     * @param dataType the target's datatype; when negative, only the bare value is written
     * @param ifBlankOperandText the text that represents the ifBlank operand, null if Constant and
     * val otherwise.
     * @return the expression for a constant for the String's val with a datatype of dataType
     */
    private static String constantText(String value, int dataType, String ifBlankOperandText) {
        // For a value x and dataType 3 the result is Constant([VALUE="x",DATATYPE="3"]), with the
        // ConstNode constants as the keys. For dataType -1 it is just Constant(["x"]).
        StringBuffer buf = new StringBuffer();
        buf.append(ifBlankOperandText == null ? "Constant" : "ConstantIfBlank");
        buf.append("([");
        // The same dataType test guards both the VALUE key and the DATATYPE pair, so either both
        // keys are written or neither is.
        if (dataType >= 0) {
            buf.append(ConstNode.VALUE);
            buf.append("=");
        }
        doubleQuote(buf, unQuote(value));
        if (dataType >= 0) {
            buf.append(",");
            buf.append(ConstNode.DATATYPE);
            buf.append("=");
            // The data type is quoted without going through unQuote, since an integer string
            // produced here needs no quote removal.
            doubleQuote(buf, Integer.toString(dataType));
        }
        if (ifBlankOperandText == null) {
            buf.append("])");
        } else {
            // The ifBlank operand follows the closing bracket as a second argument and is copied
            // unquoted, e.g. ConstantIfBlank([...],Other(x)).
            buf.append("]," + ifBlankOperandText + ")");
        }
        return buf.toString();
    }

    ///////////////////////////////////////////
    // CONCAT
    ///////////////////////////////////////////

    public static String concatText(String ... operands) {
        // With operands a and b this yields Concat(a,b). With no operands it yields Concat().
        return op("Concat", operands);
    }

    public static String concatWithText(String joinTextAsExpr, String[] operands) {
        // The join text goes into the bracketed JOINSTRING property, so it is unquoted and then
        // re-quoted, while each operand follows as raw expression text, e.g.
        // Concat([JOINSTRING="-"],a,b).
        return opOneArg("Concat",
                ConcatNode.JOINSTRING,
                joinTextAsExpr,
                operands);
    }


    ///////////////////////////////////////////
    // NUMBERS
    ///////////////////////////////////////////
    /**
     * @return the expression text for the +
     */
    public static String addText(String operand1, String operand2) {
        return op("Add", operand1, operand2);
    }

    /**
     * @return the expression text for the -
     */
    public static String subtractText(String operand1, String operand2) {
        return op("Subtract", operand1, operand2);
    }

    /**
     * @return the expression text for the *
     */
    public static String multiplyText(String operand1, String operand2) {
        return op("Multiply", operand1, operand2);
    }

    /**
     * @return the expression text for the /
     */
    public static String divideText(String operand1, String operand2) {
        return op("Divide", operand1, operand2);
    }

    /**
     * @return the expression text for the %
     */
    public static String moduloText(String operand1, String operand2) {
        return op("Modulus", operand1, operand2);
    }

    /**
     * @return the expression text for the abs
     */
    public static String absText(String operand1) {
        return op("Abs", operand1);
    }

    /**
     * @return the expression text for the round
     */
    public static String roundText(String operand1) {
        return op("Round", operand1);
    }

    ///////////////////////////////////////////
    // COMPARISONS
    ///////////////////////////////////////////
    /**
     * @return the expression for the operand1 == operand2
     */
    public static String equalText(String operand1, String operand2) {
        return op("Equal", operand1, operand2);
    }

    /**
     * @return the expression for the operand1 > operand2
     */
    public static String greaterText(String operand1, String operand2) {
        return op("Greater", operand1, operand2);
    }

    /**
     * @return the expression for the operand1 >= operand2
     */
    public static String greaterOrEqualText(String operand1, String operand2) {
        return op("GreaterOrEqual", operand1, operand2);
    }

    /**
     * @return the expression for the operand1 < operand2
     */
    public static String lesserText(String operand1, String operand2) {
        return op("Lesser", operand1, operand2);
    }

    /**
     * @return the expression for the operand1 <= operand2
     */
    public static String lesserOrEqualText(String operand1, String operand2) {
        return op("LesserOrEqual", operand1, operand2);
    }

    /**
     * @return the expression for the operand1 <> operand2
     */
    public static String notEqualText(String operand1, String operand2) {
        return op("NotEqual", operand1, operand2);
    }

    ///////////////////////////////////////////
    // LOGICALS
    ///////////////////////////////////////////
    /**
     * @return the expression for the boolean operand1 or boolean operand2
     */
    public static String orText(String operand1, String operand2) {
        return op("Or", operand1, operand2);
    }

    /**
     * @return the expression for the boolean operand1 and boolean operand2
     */
    public static String andText(String operand1, String operand2) {
        return op("And", operand1, operand2);
    }

    public static String notText(String operand) {
        return op("Not", operand);
    }

    ///////////////////////////////////////////
    // CONDITIONALS
    ///////////////////////////////////////////
    public static String ifThenText(String operandCond, String operandValue) {
        return op("IfThen", operandCond, operandValue);
    }

    public static String ifThenElseText(
            String operandCond,
            String operandValue1,
            String operandValue2) {
        return op("IfThenElse",
                operandCond,
                operandValue1,
                operandValue2);
    }

    ///////////////////////////////////////////
    // CHECKS
    ///////////////////////////////////////////
    public static String hasValueText(String tdmPath) {
        return op("HasValue", tdmPath);
    }

    public static String isPresentText(String tdmPath) {
        return op("IsPresent", tdmPath);
    }

    ///////////////////////////////////////////
    // DATETIME
    ///////////////////////////////////////////
    public static String getCurrentDateTimeText() {
        // With no operands, op writes empty parentheses, giving GetCurrentDateTime().
        return op("GetCurrentDateTime");
    }

    public static String getParseDateTimeText(String timeFormatAsString, String operand) {
        // The pattern becomes a quoted property and the operand follows it, e.g.
        // ParseDateTime([PATTERN="p"],x).
        return opOneArg("ParseDateTime",
                ParseDateTimeNode.PATTERN,
                timeFormatAsString,
                operand);
    }

    public static String extractFromDateTimeText(String field, String dateText) {
        // The field name is unquoted and then mapped to an integer code by
        // ExtractFromDateTimeNode, so the property holds that number, written through the int
        // overload of opOneArg, rather than the field name.
        return opOneArg("ExtractFromDateTime",
                ExtractFromDateTimeNode.WHAT,
                ExtractFromDateTimeNode.getWhatAsInteger(unQuote(field)),
                dateText);
    }

    ///////////////////////////////////////////
    // STRINGS
    ///////////////////////////////////////////
    public static String containsText(String operand2, String stringOperand) {
        // The argument order is swapped: the second parameter, the string operand, is written
        // first, and the first parameter is written second.
        return op("Contains", stringOperand, operand2);
    }

    public static String formatNumberText(String numberPattern, String numberText) {
        // The number pattern is written under the PATTERN key taken from XPathNode, not from a
        // FormatNumber-specific class.
        return opOneArg("FormatNumber",
                XPathNode.PATTERN,
                numberPattern,
                numberText);
    }

    public static String leftText(String lengthExpr, String stringOperand) {
        // The length is a property, not an operand, so it is unquoted and double-quoted like any
        // property value, e.g. Left([LENGTH="3"],s).
        return opOneArg("Left",
                XPathNode.LENGTH,
                lengthExpr,
                stringOperand);
    }

    public static String rightText(String lengthExpr, String stringOperand) {
        return opOneArg("Right",
                XPathNode.LENGTH,
                lengthExpr,
                stringOperand);
    }

    public static String indexOfText(String string, String stringOperand) {
        // As with containsText, the operand being searched is written first and the searched-for
        // string second.
        return op("IndexOf", stringOperand, string);
    }

    public static String lowerCaseText(String stringOperand) {
        return op("LowerCase", stringOperand);
    }

    public static String upperCaseText(String stringOperand) {
        return op("UpperCase", stringOperand);
    }

    public static String matchesText(
            String regex,
            String operand,
            String caseSensitive,
            String dotall,
            String timeout,
            String ignoreWS,
            String multiline) {
        // The regex and the case flag are unquoted and then re-quoted as properties. The operand
        // is appended last as raw expression text after the closing bracket.
        StringBuffer buf = new StringBuffer();
        buf.append("Matches");
        buf.append("([");
        buf.append(MatchesNode.REGEX);
        buf.append("=");
        doubleQuote(buf, unQuote(regex));
        buf.append(",");
        buf.append(MatchesNode.CASE_SENSITIVE);
        buf.append("=");
        doubleQuote(buf, unQuote(caseSensitive));
        buf.append(",");
        buf.append(MatchesNode.FIRST_OCCURRENCE);
        buf.append("=");
        // multiline matching means every occurrence, so firstOccurrence is its negation
        boolean isMultiline = Boolean.valueOf(unQuote(multiline));
        // Boolean.valueOf yields true only for the text "true" in any letter case, so a null or
        // unrecognised multiline gives false and writes firstOccurrence="true".
        doubleQuote(buf, Boolean.valueOf(!isMultiline).toString());

        buf.append("]");
        buf.append(",");
        buf.append(operand);
        buf.append(")");

        return buf.toString();
    }

    public static String replaceText(
            String matchingRegex,
            String replacementText,
            String operandText,
            String isRepeatFind,
            String timeoutText) {
        // Only the first-occurrence flag becomes a property. The operand, regex and replacement
        // are copied as raw expression text in that order, e.g.
        // Replace([FIRST_OCCURRENCE="true"],s,r,t).
        StringBuffer buf = new StringBuffer();
        buf.append("Replace");
        buf.append("([");
        appendProperty(buf,
                ReplaceNode.FIRST_OCCURRENCE,
                isRepeatFind);

        buf.append("]");
        buf.append(",");
        buf.append(operandText);
        buf.append(",");
        buf.append(matchingRegex);
        buf.append(",");
        buf.append(replacementText);
        buf.append(")");
        return buf.toString();
    }

    public static String stringLengthText(String operand1) {
        return op("StringLength", operand1);
    }

    public static String subStringText(String operand1, String operand2, String operand3) {
        return op("Substring",
                operand1,
                operand2,
                operand3);
    }

    public static String subStringAfterText(String operand1, String operand2) {
        return op("SubstringAfter", operand1, operand2);
    }

    public static String subStringBeforeText(String operand1, String operand2) {
        return op("SubstringBefore", operand1, operand2);
    }

    public static String translateText(String operand1, String operand2, String operand3) {
        return op("Translate",
                operand1,
                operand2,
                operand3);
    }

    public static String trimText(String operand) {
        return op("Trim", operand);
    }

    ///////////////////////////////////////////
    // VARIABLES
    ///////////////////////////////////////////
    public static String getVariableText(String variableName) {
        // With no operands, only the bracketed property is written, e.g.
        // GetVariable([VARIABLENAME="v"]).
        return opOneArg("GetVariable",
                VariableNode.VARIABLENAME,
                variableName);
    }

    public static String setVariableText(String variableName, String operand) {
        // The operand whose value is stored follows the name property, e.g.
        // SetVariable([VARIABLENAME="v"],x).
        return opOneArg("SetVariable",
                VariableNode.VARIABLENAME,
                variableName,
                operand);
    }

    ///////////////////////////////////////////
    // ELEMENT PROPERTIES
    ///////////////////////////////////////////
    /**
     * @return the expression for a GET prop
     */
    public static String getElemPropText(String uiTdiPty, String tdmPath) {
        // The UI property key is unquoted and translated by getElemProp to an integer code. An
        // unrecognised key yields -1, which is written as "-1".
        return opOneArg("GetElementProperty",
                GetElemPropNode.PROPERTY,
                getElemProp(unQuote(uiTdiPty)),
                tdmPath);
    }

    /**
     * @return the expression for a SET prop
     */
    public static String setElemPropText(SchemaExpressionConstants.ExpressionProperty tdiPty, String tdmPath) {
        // The element argument is written as a braced placeholder between the property and the
        // path, e.g. SetElementProperty([PROPERTY="n"],{ARG_ELEMENT},path), with the
        // SetElemPropNode constants filled in.
        StringBuffer buf = new StringBuffer();
        buf.append("SetElementProperty");
        buf.append("([");
        appendProperty(buf, SetElemPropNode.PROPERTY, setElemProp(tdiPty));
        buf.append("],{");
        buf.append(SetElemPropNode.ARG_ELEMENT);
        buf.append("},");
        buf.append(tdmPath);
        buf.append(")");
        return buf.toString();
    }

    /**
     * Maps the three recognised element-property keys to GetElemPropNode codes. Any other string
     * returns -1, and a null key makes the switch throw NullPointerException.
     */
    private static int getElemProp(String uiTdiPty) {
        switch (uiTdiPty) {
        case "talend.element.property.key.offset":
            return GetElemPropNode.PROP_BYTE_OFFSET;
        case "talend.element.property.key.level":
            return GetElemPropNode.PROP_LEVEL;
        case "talend.element.property.key.name":
            return GetElemPropNode.PROP_NAME;
        default:
            return -1;
        }
    }

    /**
     * Maps LOOP_COUNT, OFFSET and LENGTH to SetElemPropNode codes and every other enum constant to
     * -1. A null argument makes the switch throw NullPointerException.
     */
    private static int setElemProp(SchemaExpressionConstants.ExpressionProperty tdiPty) {
        switch (tdiPty) {
        case LOOP_COUNT:
            return SetElemPropNode.PROP_ITER_COUNT;
        case OFFSET:
            return SetElemPropNode.PROP_BYTE_OFFSET;
        case LENGTH:
            return SetElemPropNode.PROP_BYTE_SIZE;
        default:
            return -1;
        }
    }

    public static String getLoopIndexText(String tdmPath) {
        // Unlike hasValueText and isPresentText, the path is passed through unQuote before it
        // becomes the sole operand.
        return op("LoopIndex", unQuote(tdmPath));
    }

    ///////////////////////////////////////////
    // URLS
    ///////////////////////////////////////////
    public static String readURLText(String repName, String fixedURL, String offset, String len) {
        // With repName "r", fixedURL "u", offset "0" and len "10", the result is
        // ReadURL([repName="r",url="u"],0,10), with the property values as unQuote returns them.
        StringBuffer buf = new StringBuffer();
        buf.append("ReadURL");
        buf.append("(");
        // The bracketed property list, and its comma, are written only when repName or fixedURL is
        // set; with both null the text starts with the offset, e.g. ReadURL({Start Offset},{Length}).
        boolean hasPties = (repName != null || fixedURL != null);
        if (hasPties) {
            buf.append("[");
        }
        if (repName != null) {
            appendProperty(buf, "repName", repName);
            // The comma between the two properties is needed only when both are present. A lone
            // url property takes no leading comma.
            if (fixedURL != null) {
                buf.append(",");
            }
        }
        if (fixedURL != null) {
            appendProperty(buf, "url", fixedURL);
        }
        if (hasPties) {
            buf.append("]");
            buf.append(",");
        }
        // A null offset or length is replaced by a braced argument-name placeholder, so the call
        // always has its two positional slots.
        if (offset != null) {
            buf.append(offset);
        } else {
            appendArgName(buf, "Start Offset");
        }
        buf.append(",");
        if (len != null) {
            buf.append(len);
        } else {
            appendArgName(buf, "Length");
        }
        buf.append(")");
        return buf.toString();
    }

    public static String writeURLText(String repName, String fixedURL, String urlText, boolean append) {
        // The append property is always written, so the bracket is never empty. With every other
        // input null and append false, the result is WriteURL([append="false"],{URL}).
        StringBuffer buf = new StringBuffer();
        buf.append("WriteURL");
        buf.append("([");
        boolean addComma = false;
        if (repName != null) {
            appendProperty(buf, "repName", repName);
            addComma = true;
        }
        if (fixedURL != null) {
            if (addComma) {
                buf.append(",");
            }
            appendProperty(buf, "url", fixedURL);
            addComma = true;
        }
        // The comma is written only after a repName or url property, so append is separated from
        // them but never starts the list with a comma.
        if (addComma) {
            buf.append(",");
        }
        appendProperty(buf, "append", append);
        buf.append("]");
        buf.append(",");
        // A null URL expression is replaced by the {URL} placeholder. Otherwise it is copied raw
        // after the property list.
        if (urlText != null) {
            buf.append(urlText);
        } else {
            appendArgName(buf, "URL");
        }
        buf.append(")");
        return buf.toString();
    }

    ///////////////////////////////////////////
    // NESTED
    ///////////////////////////////////////////
    public static String readNestedText(String repName) {
        // The repository name is the sole property and no operands follow, giving
        // ReadNested([repName="r"]).
        return opOneArg("ReadNested",
                "repName",
                repName);
    }

    ///////////////////////////////////////////
    // HELPER
    ///////////////////////////////////////////
    private static void doubleQuote(StringBuffer buf, String val) {
        // The value is wrapped as given. Inner double quotes are not escaped, and a null value
        // appends the text null.
        buf.append("\"").append(val).append("\"");
    }

    /**
     * The operator name is written directly before the parenthesised operand list, e.g.
     * op("Add","a","b") gives Add(a,b).
     */
    private static String op(String op, String ... operands) {
        StringBuffer buf = new StringBuffer();
        buf.append(op);
        appendOperands(buf, operands);
        return buf.toString();
    }
    private static void appendOperands(StringBuffer buf, String ... operands) {

        buf.append("(");
        // A comma is written before every operand except the first, so n operands produce n-1
        // separators and zero operands produce "()".
        for (int i = 0; i < operands.length; i++) {
            if (i > 0) {
                buf.append(",");
            }
            buf.append(operands[i]);
        }
        buf.append(")");
    }

    public static String opOneArg(
            String op,
            String propName,
            int propInteger,
            String ... operands) {
        // The integer is converted to its decimal string and then passes through the same unQuote
        // and quoting as a string property.
        return opOneArg(op,
                propName,
                Integer.toString(propInteger),
                operands);
    }

    public static String opOneArg(
            String op,
            String propName,
            String propVal,
            String ... operands) {
        StringBuffer buf = new StringBuffer();
        buf.append(op);
        buf.append("([");
        appendProperty(buf, propName, propVal);
        buf.append("]");
        // Each operand is preceded by a comma, since the bracketed property always comes first, so
        // there is never a leading separator problem.
        for (int i = 0; i < operands.length; i++) {
            buf.append(",");
            buf.append(operands[i]);
        }
        buf.append(")");
        return buf.toString();
    }

    private static void appendProperty(
            StringBuffer buf,
            String property,
            int propInteger) {
        // Converts the integer to text and delegates, so numeric properties appear quoted, e.g.
        // PROPERTY="2".
        appendProperty(buf, property, Integer.toString(propInteger));
    }

    private static void appendProperty(
            StringBuffer buf,
            String property,
            String propVal) {
        // Writes key="value". The value goes through unQuote before quoting, so quoting here and
        // in the caller does not stack.
        buf.append(property);
        buf.append("=");
        doubleQuote(buf, unQuote(propVal));
    }

    private static void appendProperty(StringBuffer buf, String property, boolean propVal) {
        // A boolean is written as the text true or false inside quotes, e.g. append="false".
        appendProperty(buf, property, Boolean.toString(propVal));
    }

    private static void appendArgName(StringBuffer buf, String argName) {
        // Braces mark a named argument placeholder that stands in an operand position when the
        // caller supplies no expression.
        buf.append("{");
        buf.append(argName);
        buf.append("}");
    }

    private static String unQuote(String what) {
        // Every quote removal in this class goes through this one helper, so changing it affects
        // all property values and the unquoted inputs alike.
        return StringUtils.removeQuotes(what);
    }

}
