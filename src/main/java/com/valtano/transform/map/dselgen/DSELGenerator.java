/*
 * Builds DSEL expression-language nodes, one public overload per function node type, from operands
 * the caller has already converted. Arithmetic, boolean, comparison, constant, date-time and some
 * other functions are handed to the specialised generators held in the fields. The rest are built
 * here as function calls, literals, if, switch, case or not nodes, through the node builders of
 * the base class. Where an optional operand is null, its value comes from the function node's own
 * properties or becomes a null literal, so later arguments keep their positions. Names the XPath
 * overload doesn't recognise end in a DSELGeneratorException.
 */
package com.valtano.transform.map.dselgen;

import com.valtano.transform.expr.ExprHolderNode;
import com.valtano.transform.func.FuncNodeImpl;
import com.valtano.transform.func.functions.AbsNode;
import com.valtano.transform.func.functions.AddToDateTimeNode;
import com.valtano.transform.func.functions.BinaryOpNode;
import com.valtano.transform.func.functions.BooleanNode;
import com.valtano.transform.func.functions.BooleanNotNode;
import com.valtano.transform.func.functions.ChoiceNode;
import com.valtano.transform.func.functions.ChoiceValueNode;
import com.valtano.transform.func.functions.CompareNode;
import com.valtano.transform.func.functions.ConcatFirstPresentNode;
import com.valtano.transform.func.functions.ConcatLastPresentNode;
import com.valtano.transform.func.functions.ConcatNode;
import com.valtano.transform.func.functions.ConstIfBlankNode;
import com.valtano.transform.func.functions.ConstNode;
import com.valtano.transform.func.functions.ContainsNode;
import com.valtano.transform.func.functions.CountNode;
import com.valtano.transform.func.functions.ExtractFromDateTimeNode;
import com.valtano.transform.func.functions.FalseNode;
import com.valtano.transform.func.functions.FormatDateTimeNode;
import com.valtano.transform.func.functions.GetContextVariableNode;
import com.valtano.transform.func.functions.GetCurrentDateTimeNode;
import com.valtano.transform.func.functions.GetPropNode;
import com.valtano.transform.func.functions.GetVariableNode;
import com.valtano.transform.func.functions.HasValueNode;
import com.valtano.transform.func.functions.IfThenElseNode;
import com.valtano.transform.func.functions.IfThenNode;
import com.valtano.transform.func.functions.IndexOfNode;
import com.valtano.transform.func.functions.JavaNode;
import com.valtano.transform.func.functions.LowerCaseNode;
import com.valtano.transform.func.functions.MapValuesNode;
import com.valtano.transform.func.functions.MatchesNode;
import com.valtano.transform.func.functions.ParseDateTimeNode;
import com.valtano.transform.func.functions.ReplaceNode;
import com.valtano.transform.func.functions.RightAlignNode;
import com.valtano.transform.func.functions.RoundNode;
import com.valtano.transform.func.functions.TranslateNode;
import com.valtano.transform.func.functions.TrimNode;
import com.valtano.transform.func.functions.TrueNode;
import com.valtano.transform.func.functions.UpperCaseNode;
import com.valtano.transform.func.functions.ValueMappingNode;
import com.valtano.transform.func.functions.XPathNode;

import org.talend.maplang.el.parser.ExprParser;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.el.parser.model.ELNodeType;
import org.talend.transform.dsql.map.model.DSQLMapModelUtils;

/**
 * Turns the functions of an expression, with their operands already in DSEL, into DSEL (EL) nodes.
 * Operands a function may lack are null; they are then taken from the function's properties.
 */
public class DSELGenerator extends DSELGeneratorBase
{
    /**
     * One delegate per function family; each instance is created with the generator and reused for
     * every node it translates.
     */
    private final DSELArithmeticGenerator _arithmetic = new DSELArithmeticGenerator();
    private final DSELBooleanGenerator _boolean = new DSELBooleanGenerator();
    private final DSELCompareGenerator _compare = new DSELCompareGenerator();
    private final DSELConstantGenerator _constant = new DSELConstantGenerator();
    private final DSELDateTimeGenerator _dateTime = new DSELDateTimeGenerator();
    private final DSELFunctionGenerator _function = new DSELFunctionGenerator();

    /**
     * The image is the decimal text of the value, so 5 gives the literal 5 and -3 gives -3.
     */
    public static ELNode fromIntLiteral(int value)
    {
        return new ELNode(ELNodeType.INTEGER_LITERAL, String.valueOf(value));
    }

    /**
     * $name, or $`name` when the name is no plain identifier.
     */
    public static String toDSELVarName(String name)
    {
        // A plain name such as price gives $price; a name that needs backticks is first escaped
        // for use inside them and then wrapped, giving $`...`.
        return DSQLMapModelUtils.requiresBackticks(name)
                ? "$`" + DSQLMapModelUtils.escapeFromBackticks(name) + "`" : "$" + name; //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Parses DSEL text.
     */
    public ELNode from(String dselText)
    {
        // A new parser is created on every call, so nothing carries over from one parse to the
        // next.
        return new ExprParser().parse(dselText);
    }

    /**
     * A call of the function named funcName with the arguments given.
     */
    public ELNode elNodeFrom(String funcName, ELNode... args)
    {
        // elFunction makes an empty FUNCTION_CALL node named funcName, and the base from(node,
        // args) appends the arguments in order, so elNodeFrom("trim", x) yields trim(x).
        return from(elFunction(funcName), args);
    }

    public ELNode equalFrom(ELNode left, ELNode right)
    {
        return _compare.equalFrom(left, right);
    }

    public ELNode fromAdd(ELNode left, ELNode right)
    {
        return _arithmetic.add(left, right);
    }

    /**
     * if(condition, then, else); a missing then or else gives null. The enclosing element is the
     * one the expression belongs to.
     */
    public ELNode from(IfThenElseNode func, ELNode condition, ELNode thenOperand, ELNode elseOperand,
            ExprHolderNode enclosing)
    {
        // A missing operand becomes a null literal rather than being dropped; otherwise a missing
        // condition would let the then operand take the condition's place.
        return from(ELNodeType.IF_THEN_ELSE, "if", orNull(condition), orNull(thenOperand), orNull(elseOperand)); //$NON-NLS-1$
    }

    public ELNode from(IfThenNode func, ELNode condition, ELNode thenOperand)
    {
        // Same node type as if-then-else, but with only two children, so no else branch is
        // written.
        return from(ELNodeType.IF_THEN_ELSE, "if", orNull(condition), orNull(thenOperand)); //$NON-NLS-1$
    }

    private static ELNode orNull(ELNode operand)
    {
        // Used wherever an argument's position matters, so that an absent operand still fills its
        // slot.
        return operand == null ? new ELNode(ELNodeType.NULL_LITERAL) : operand;
    }

    public ELNode from(HasValueNode func, ELNode operand)
    {
        return _function.from(func, operand);
    }

    public ELNode from(BooleanNode func, ELNode... operands)
    {
        return _boolean.from(func, operands);
    }

    public ELNode from(CompareNode func, ELNode left, ELNode right)
    {
        return _compare.from(func, left, right);
    }

    public ELNode from(ConstIfBlankNode func, ELNode operand)
    {
        return _constant.from(func, operand);
    }

    public ELNode from(ConstNode func)
    {
        return _constant.from(func);
    }

    public ELNode from(GetContextVariableNode func)
    {
        return DSELFunctionGenerator.from(func);
    }

    public ELNode from(GetVariableNode func)
    {
        // The variable node's image already carries the leading $ and any backticks from
        // toDSELVarName.
        return new ELNode(ELNodeType.VARIABLE, toDSELVarName(func.getVariableName()));
    }

    public ELNode from(ConcatNode func, ELNode... operands)
    {
        return _function.from(func, operands);
    }

    public ELNode from(ConcatFirstPresentNode func, ELNode[] operands)
    {
        return _function.from(func, operands);
    }

    public ELNode from(ConcatLastPresentNode func, ELNode[] operands)
    {
        // Built directly as a call of lastPresentValue with the operands in their given order.
        return from(elFunction("lastPresentValue"), operands); //$NON-NLS-1$
    }

    /**
     * java:class.method(args).
     */
    public ELNode from(JavaNode func, ELNode[] operands)
    {
        // For class a.b.Util and method f, the call name is java:a.b.Util.f.
        return elNodeFrom("java:" + func.getClassName() + "." + func.getMethodName(), operands); //$NON-NLS-1$ //$NON-NLS-2$
    }

    public ELNode from(AbsNode func, ELNode operand)
    {
        return _arithmetic.from(func, operand);
    }

    public ELNode from(CountNode func, ELNode operand)
    {
        return _arithmetic.from(func, operand);
    }

    public ELNode from(BinaryOpNode func, ELNode left, ELNode right)
    {
        return _arithmetic.from(func, left, right);
    }

    /**
     * The string functions of the XPath family, by name; the values they take from properties
     * (length, start, pattern ...) become literals.
     */
    public ELNode from(XPathNode func, ELNode operand, ELNode[] args)
    {
        // Dispatches on the function's name; the values these functions keep as properties are
        // turned into literal arguments. For example, Substring with start 2 and length 3 gives
        // subString(operand, 2, 3).
        switch (func.getName()) {
        case "IsPresent": //$NON-NLS-1$
            return elNodeFrom("isPresent", operand); //$NON-NLS-1$
        case "HasValue": //$NON-NLS-1$
            return DSELFunctionGenerator.hasValue(operand);
        case "Left": //$NON-NLS-1$
            return elNodeFrom("left", operand, fromIntLiteral(func.getLength())); //$NON-NLS-1$
        case "Right": //$NON-NLS-1$
            return elNodeFrom("right", operand, fromIntLiteral(func.getLength())); //$NON-NLS-1$
        case "Substring": //$NON-NLS-1$
            return elNodeFrom("subString", operand, fromIntLiteral(func.getStart()), fromIntLiteral(func.getLength())); //$NON-NLS-1$
        case "StringLength": //$NON-NLS-1$
            return elNodeFrom("length", operand); //$NON-NLS-1$
        case "FormatNumber": //$NON-NLS-1$
            return elNodeFrom("formatNumber", operand, fromStringLiteral(func.getPattern())); //$NON-NLS-1$
        case "SubstringAfter": //$NON-NLS-1$
            return elNodeFrom("subStringAfter", operand, fromStringLiteral(func.getAfterValue())); //$NON-NLS-1$
        case "SubstringBefore": //$NON-NLS-1$
            return elNodeFrom("subStringBefore", operand, fromStringLiteral(func.getBeforeValue())); //$NON-NLS-1$
        // Names not listed fall through to the date-time construction check below.
        default:
        }
        // Taken only when the function name ends in dateTime and exactly one extra argument was
        // given; the null check keeps functions without a function name out of this branch.
        if (func.getFunctionName() != null && func.getFunctionName().endsWith("dateTime") && args.length == 1) { //$NON-NLS-1$
            return DSELDateTimeGenerator.fromMakeDateTime(func, operand, args[0]);
        }
        // The exception is built by unsupported and thrown here; its message is resolved from the
        // package bundle with the function's name as the argument.
        throw unsupported(func);
    }

    /**
     * getProperty("name"): the execution property of that name.
     */
    public ELNode from(GetPropNode func)
    {
        // The property name is passed as a quoted string literal, with quotes and backslashes
        // escaped.
        return elNodeFrom("getProperty", fromStringLiteral(func.getProperty())); //$NON-NLS-1$
    }

    public ELNode from(BooleanNotNode func, ELNode operand)
    {
        // A NOT node whose image is ! and whose only child is the operand.
        return from(ELNodeType.NOT, "!", operand); //$NON-NLS-1$
    }

    public ELNode from(FalseNode func)
    {
        return new ELNode(ELNodeType.BOOLEAN_LITERAL, "false"); //$NON-NLS-1$
    }

    public ELNode from(TrueNode func)
    {
        return new ELNode(ELNodeType.BOOLEAN_LITERAL, "true"); //$NON-NLS-1$
    }

    public ELNode from(ContainsNode func, ELNode operand, ELNode contained)
    {
        // The contained value is the operand if one was given, otherwise the node's contained
        // property as a string literal, or a null literal when that property is null too.
        return elNodeFrom("contains", operand, orLiteral(contained, func.getContained())); //$NON-NLS-1$
    }

    public ELNode from(IndexOfNode func, ELNode operand, ELNode searched)
    {
        // Unlike contains, a missing searched operand is not taken from a property; it becomes a
        // null literal.
        return elNodeFrom("indexOf", operand, orNull(searched)); //$NON-NLS-1$
    }

    public ELNode from(LowerCaseNode func, ELNode operand)
    {
        return elNodeFrom("lowerCase", operand); //$NON-NLS-1$
    }

    public ELNode from(UpperCaseNode func, ELNode operand)
    {
        return elNodeFrom("upperCase", operand); //$NON-NLS-1$
    }

    public ELNode from(TrimNode func, ELNode operand)
    {
        return elNodeFrom("trim", operand); //$NON-NLS-1$
    }

    /**
     * matches(value, regex, caseSensitive[, dotall, timeout, ignoreWhiteSpace]); the last three only
     * when white space is ignored.
     */
    public ELNode from(MatchesNode func, ELNode operand, ELNode regex)
    {
        // The third argument is always a boolean literal for case sensitivity, whatever the
        // operand.
        ELNode node = elNodeFrom("matches", operand, orLiteral(regex, func.getRegex()), bool(func.isCaseSensitive())); //$NON-NLS-1$
        if (func.isIgnoreWhiteSpace()) {
            // Appends false, 10000 and true as the fourth to sixth arguments; the children are
            // added to node itself, so the returned value needs no keeping.
            from(node, bool(false), fromIntLiteral(10000), bool(true));
        }
        return node;
    }

    /**
     * replace(value, pattern, replacement[, firstOccurrence]).
     */
    public ELNode from(ReplaceNode func, ELNode operand, ELNode pattern, ELNode replacement)
    {
        ELNode node = elNodeFrom("replace", operand, orLiteral(pattern, func.getPattern()), //$NON-NLS-1$
                orLiteral(replacement, func.getReplacementString()));
        // When firstOccurrence is set, true is appended as a fourth argument; otherwise the call
        // has three.
        return func.isFirstOccurrence() ? from(node, bool(true)) : node;
    }

    public ELNode from(RightAlignNode func, ELNode operand, ELNode maxLength)
    {
        // Without a maxLength operand, the node's maxLength property is written as an integer
        // literal.
        return elNodeFrom("rightAlign", operand, maxLength == null ? fromIntLiteral(func.getMaxLength()) : maxLength); //$NON-NLS-1$
    }

    public ELNode from(RoundNode func, ELNode operand, ELNode scale, ELNode roundMode)
    {
        // Scale falls back to an integer literal of the scale property; the round mode falls back
        // to its string form, or a null literal if that is null.
        return elNodeFrom("round", operand, scale == null ? fromIntLiteral(func.getScale()) : scale, //$NON-NLS-1$
                orLiteral(roundMode, func.getRoundModeAsString()));
    }

    public ELNode from(TranslateNode func, ELNode operand, ELNode from, ELNode to)
    {
        // Both character sets fall back to the node's properties as string literals, in the order
        // characters replaced, then replacement characters.
        return elNodeFrom("translate", operand, orLiteral(from, func.getCharactersToBeReplaced()), //$NON-NLS-1$
                orLiteral(to, func.getReplacementCharacters()));
    }

    public ELNode from(AddToDateTimeNode func, ELNode left, ELNode right)
    {
        return _dateTime.from(func, left, right);
    }

    public ELNode from(ExtractFromDateTimeNode func, ELNode operand)
    {
        return _dateTime.from(func, operand);
    }

    public ELNode from(GetCurrentDateTimeNode func)
    {
        return _dateTime.from(func);
    }

    public ELNode from(ParseDateTimeNode func, ELNode operand)
    {
        return _dateTime.from(func, operand);
    }

    public ELNode from(FormatDateTimeNode func, ELNode operand)
    {
        return _dateTime.from(func, operand);
    }

    /**
     * case(condition, value), or default(value) for the default choice.
     */
    public ELNode from(ChoiceValueNode func, ELNode condition, ELNode value)
    {
        // A default choice gets a DEFAULT node with just the value; any other choice gets a CASE
        // node with condition then value, each filled with a null literal when missing.
        return func.isDefault() ? from(ELNodeType.DEFAULT, "default", orNull(value)) //$NON-NLS-1$
                : from(ELNodeType.CASE, "case", orNull(condition), orNull(value)); //$NON-NLS-1$
    }

    /**
     * switch(case(c1, v1), ..., default(d)): the value of the first case whose condition holds.
     */
    public ELNode from(ChoiceNode func, ELNode defaultOperand, ELNode[] choiceValues)
    {
        // Only CASE children are copied from choiceValues, so a DEFAULT node among them is
        // dropped; the default comes solely from defaultOperand and is appended last. For choices
        // case a, default d1, case b with default operand d, the result is switch(case a, case b,
        // default(d)).
        ELNode node = new ELNode(ELNodeType.SWITCH, "switch"); //$NON-NLS-1$
        for (ELNode value : choiceValues) {
            if (value.getType() == ELNodeType.CASE) {
                node.addChild(value);
            }
        }
        // With no default operand, the switch holds only its cases.
        return defaultOperand == null ? node : from(node, from(ELNodeType.DEFAULT, "default", defaultOperand)); //$NON-NLS-1$
    }

    public ELNode from(MapValuesNode func, ELNode mapValueRef, ELNode... valuesMappings)
    {
        return DSELFunctionGenerator.from(func, mapValueRef, valuesMappings);
    }

    public ELNode from(ValueMappingNode func, ELNode output, ELNode... inputs)
    {
        return DSELFunctionGenerator.from(func, output, inputs);
    }

    private static ELNode orLiteral(ELNode operand, String value)
    {
        // Precedence is operand, then the string literal of value, then a null literal when both
        // are null.
        return operand != null ? operand : value == null ? new ELNode(ELNodeType.NULL_LITERAL) : fromStringLiteral(value);
    }

    private static ELNode bool(boolean value)
    {
        // The image is true or false, as String.valueOf writes it.
        return new ELNode(ELNodeType.BOOLEAN_LITERAL, String.valueOf(value));
    }

    private static DSELGeneratorException unsupported(FuncNodeImpl func)
    {
        // Returns the exception without throwing it, so the caller can write throw
        // unsupported(func).
        return new DSELGeneratorException("unsupportedFunction", func.getName()); //$NON-NLS-1$
    }
}
