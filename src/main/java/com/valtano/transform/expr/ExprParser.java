/*
 * Turns expression text such as F([name="v"], G(), in$/A/B) into a tree of expression nodes. The
 * tree goes under an expression holder of a map or structure node, or under an existing
 * expression. getToken is a character state machine that leaves one token in shared fields, and
 * putBackToken undoes the last read. The descent methods parse, parseFuncCallExpr, parseElemRef,
 * parseExprArgs, parseExprProps and parseExprArgList switch on that token and recurse. Nodes are
 * created through insertExprArg or a function paste onto the holder, and the holder's version
 * steers renames and argument remapping. Because token state lives in instance fields, the static
 * entry points each build a fresh instance.
 */
package com.valtano.transform.expr;

import com.valtano.base.BaseNode;
import com.valtano.base.PasteException;
import com.valtano.base.PathUtils;
import com.valtano.base.TreeActionComposite;
import com.valtano.base.UserPropertyDescriptor;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.func.FuncNode;
import com.valtano.transform.func.FuncTypeNode;
import com.valtano.transform.func.functions.CompareNode;
import com.valtano.transform.func.functions.ConstNode;
import com.valtano.transform.func.functions.IterNode;
import com.valtano.transform.map.MapElemNode;
import com.valtano.transform.map.MapNode;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.RuntimeEngineInternal;
import com.valtano.transform.runtime.StatusItemInternal;
import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.StructNode;
import com.valtano.util.StringUtils;
import com.valtano.util.Util;

import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

import org.eclipse.osgi.util.NLS;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parse expressions.
 * 
 * 
 */
public class

ExprParser
{
    private final static Logger      _log = LoggerFactory.getLogger(ExprParser.class);

    /**
     * Marker that ends each of the four reference prefixes below; getToken checks for the literal
     * '$' when it scans an identifier, and a prefix is only recognised when the text before and
     * including it matches one of these strings exactly.
     */
    public static final char         REF_SEP = '$';
    /**
     * Reference prefixes "in$", "out$", "inv$" and "elem$"; the scanner turns each into its own
     * token type, and printToken returns them unchanged so they can be glued back onto a path when
     * an invalid reference text is built.
     */
    public static final String       INREF = "in" + Character.toString(REF_SEP);
    public static final String       OUTREF = "out" + Character.toString(REF_SEP);
    public static final String       INVREF = "inv" + Character.toString(REF_SEP);
    public static final String       ELEMREF = "elem" + Character.toString(REF_SEP);
    /**
     * Comparison kinds stored in _compareType by the scanner and mapped back to operator text by
     * convertCompareTokenToRef; the same integer is also the value handed to an expression
     * property when a bracket list holds a lone operator.
     */
    public static final int          EQUAL = 1;
    public static final int          NOT_EQUAL = 2;
    public static final int          GREATER = 3;
    public static final int          GREATER_EQUAL = 4;
    public static final int          LESSER = 5;
    public static final int          LESSER_EQUAL = 6;
    /**
     * Operator spellings matched by state 5 of getToken; a second '=' is absorbed only as the
     * second character, so "==" and a lone "!" match none of these and raise an error.
     */
    public static final String       REF_NOT_EQUAL = "!=";
    public static final String       REF_GREATER = ">";
    public static final String       REF_LESSER = "<";
    public static final String       REF_GREATER_EQUAL = ">=";
    public static final String       REF_LESSER_EQUAL = "<=";
    public static final String       REF_EQUAL = "=";

    /**
     * Expression source being scanned; it is read by index only and never modified after
     * construction.
     */
    protected StringBuffer           _text;
    /**
     * Index of the next unread character in _text; it can equal the text length, which the scanner
     * reads as end of text.
     */
    protected int                    _pos;
    /**
     * Index where the last getToken call started, kept so putBackToken can rewind exactly one
     * token.
     */
    protected int                    _oldPos;
    /**
     * Kind of the last token read, one of the TOK_ constants; every descent method decides what to
     * do from this value.
     */
    protected int                    _tokenType;
    /**
     * Index of the first non-whitespace character of the current token; whitespace skipping in
     * state 0 moves it forward each time round the loop.
     */
    protected int                    _startPos;
    protected int                    _endPos;
    /**
     * Text of the current identifier, path, string constant, argument name or operator; it is
     * cleared when each such token starts, so callers must copy it before reading the next token.
     */
    protected StringBuffer           _strToken;
    /**
     * Value of the last integer constant; only meaningful while _tokenType is TOK_INTCONST.
     */
    protected int                    _intToken;
    /**
     * Comparison kind of the last operator token, one of EQUAL through LESSER_EQUAL.
     */
    protected int                    _compareType;

    /**
     * Map or structure node owning the expression; it supplies the runtime, the function type, and
     * the root element that element references resolve against.
     */
    protected BaseNode               _mainNode;
    /**
     * Holder that receives a top-level expression and whose version drives compatibility handling;
     * it is null when parsing into an existing expression, which turns all version-dependent
     * renames and index remapping off.
     */
    protected ExprHolderNode         _exprHolder;
    /**
     * Slot of the holder that a top-level expression or reference is pasted into.
     */
    protected int                    _exprIndex;
    protected ExprNode               _parsedExpr;
    protected TreeActionComposite    _cAction;
    /**
     * When set, unresolved element references are recorded here and parsing continues; when null
     * they raise an exception instead.
     */
    protected ExecutionStatusInternal _executionStatus;
    protected RuntimeEngineInternal _runtime;

    // Token types
    protected static final int       TOK_OPAREN = 1;
    protected static final int       TOK_CPAREN = 2;
    protected static final int       TOK_OBRACKET = 3;
    protected static final int       TOK_CBRACKET = 4;
    protected static final int       TOK_COMMA = 5;
    protected static final int       TOK_PATH = 6;
    protected static final int       TOK_ID = 7;
    protected static final int       TOK_STRINGCONST = 8;
    protected static final int       TOK_INTCONST = 9;
    /**
     * Reference token kinds use consecutive values starting at 20 so they cannot collide with the
     * separator kinds 1 to 5 or with the 0 that getSeparator returns for a non-separator.
     */
    protected static final int       TOK_INREF = 20;
    protected static final int       TOK_OUTREF = TOK_INREF + 1;
    protected static final int       TOK_ELEMREF = TOK_INREF + 2;
    protected static final int       TOK_INVREF = TOK_INREF + 3;
    protected static final int       TOK_COMPARE = 30;
    protected static final int       TOK_ARGNAME = 40;
    /**
     * Also used by getToken as the character value past the end of the text; a char read from the
     * buffer is never negative, so -1 cannot be mistaken for real input.
     */
    protected static final int       TOK_END = -1;

    /**
     * Flag put on an exception when the failure is an element reference that could not be
     * resolved, so callers can tell it from a syntax error; doException(String) passes its
     * negation.
     */
    protected static final boolean   INVALID_ELEM_REF = true;
    
    /**
     * Select which node class gets its conditional-validation allowance switched on while a
     * reference path is resolved: none, structure elements, or map elements.
     */
    protected static final int NEED_NONE = 0;
    protected static final int NEED_STRUCT = 1;
    protected static final int NEED_MAP = 2;
    
    /**
     * Captures the text and the target nodes; no scanning happens until parse is called, and the
     * runtime is taken from the main node and cast to the internal engine interface.
     */
    protected ExprParser(BaseNode mainNode,
                         ExprHolderNode exprHolder,
                         int exprIndex,
                         String text,
                         ExecutionStatusInternal es,
                         TreeActionComposite cAction)
    {
        _text = new StringBuffer(text);
        _strToken = new StringBuffer();
        _mainNode = mainNode;
        _exprHolder = exprHolder;
        _exprIndex = exprIndex;
        _cAction = cAction;
        _runtime = (RuntimeEngineInternal)_mainNode.getRuntime();
        _executionStatus = es;
        if (_log.isDebugEnabled())
        {
            _log.debug("new: main: " + _mainNode + " exprHolder: "
                      + _exprHolder);
        }
    }

    /**
     * Parse the expression, placing the results in the exprHolder object.
     */
    public static ExprNode parseIntoExprHolder(BaseNode mainNode,
                                               ExprHolderNode exprHolder,
                                               int exprIndex,
                                               String text,
                                               TreeActionComposite cAction) throws ExprParseException
    {
        // A null execution status means an unresolved element reference aborts the parse with an
        // exception rather than being recorded.
        ExprParser p = new ExprParser(mainNode,
                                      exprHolder,
                                      exprIndex,
                                      text,
                                      null,
                                      cAction);
        return p.parse(null);
    }
    
    /**
     * Parse the expression into the exprHolder object, reporting unresolved
     * references to the execution status.
     */
    public static ExprNode parseIntoExprHolder(BaseNode mainNode,
                                               ExprHolderNode exprHolder,
                                               int exprIndex,
                                               String text,
                                               ExecutionStatusInternal es) throws ExprParseException
    {
        // No tree action is passed here, so pastes are not grouped into an undoable action;
        // unresolved references go to the given status instead of throwing.
        ExprParser p = new ExprParser(mainNode,
                                      exprHolder,
                                      exprIndex,
                                      text,
                                      es,
                                      null);
        return p.parse(null);
    }

    /**
     * Parse the expression, placing the results in the existing expression.
     */
    public static ExprNode parseIntoExpr(BaseNode mainNode,
                                         ExprNode parentExpr,
                                         String text,
                                         TreeActionComposite cAction) throws ExprParseException
    {
        // With no holder, findFunc applies no renames, checkExprChildInd keeps argument indexes as
        // given, and the parse starts below parentExpr instead of pasting onto a holder slot.
        ExprParser p = new ExprParser(mainNode, null, 0, text, null, cAction);
        return p.parse(parentExpr);
    }

    /**
     * Throws a plain parse error at the current scan position with the invalid-reference flag
     * cleared; it never returns normally.
     */
    protected void doException(final String str) throws ExprParseException
    {
        doException(str, !INVALID_ELEM_REF);
    }
    
    protected void doException(final String str, boolean invalidElemRef) throws ExprParseException
    {
        // The position recorded is _pos, which is just past the offending token, or at the
        // offending character for an invalid character.
        ExprParseException ex = new ExprParseException(str, _pos);
        ex.setInvalidElemRef(invalidElemRef);
        _log.debug("ExprParseException", ex);
        throw ex;
    }

    /**
     * Throws a parse error that wraps a lower-level failure as its cause; the invalid-reference
     * flag is left at the exception's default.
     */
    protected void doException(final String str,
                               Exception ex) throws ExprParseException
    {
        ExprParseException newEx = new ExprParseException(str, _pos);
        newEx.initCause(ex);
        _log.debug("ExprParseException", newEx);
        throw newEx;
    }

    /**
     * Maps a single punctuation character to its token kind; the result 0 tells getToken the
     * character starts some other kind of token.
     */
    protected int getSeparator(char c)
    {
        switch (c)
        {
            case '(':
            {
                return TOK_OPAREN;
            }
            case ')':
            {
                return TOK_CPAREN;
            }
            case ',':
            {
                return TOK_COMMA;
            }
            case '[':
            {
                return TOK_OBRACKET;
            }
            case ']':
            {
                return TOK_CBRACKET;
            }
        }
        return 0;
    }

    /**
     * Identifiers may start with a letter, '_' or '-'; a leading digit goes to the integer state
     * instead, and a leading '/' starts a path.
     */
    protected boolean isIdStartChar(char c)
    {
        if (Character.isLetter(c) || (c == '_') || (c == '-'))
        {
            return true;
        }
        return false;
    }

    /**
     * Characters after the first are accepted only if they appear in the element name character
     * set, so identifiers and element names share one alphabet.
     */
    protected boolean isIdChar(char c)
    {
        return StringUtils.containsOnly(Character.toString(c),
                                        ElemNode.VALID_NAME_CHARS);
    }

    /**
     * Rewinds to where the last getToken started; the next getToken re-scans the same characters
     * and rebuilds the token fields, so only one token of lookahead can be undone.
     */
    protected void putBackToken()
    {
        _pos = _oldPos;
    }

    /**
     * Reads one token starting at _pos and stores its kind and value in the fields. State 0
     * classifies the first character, and states 1 to 6 collect identifiers, paths, integers,
     * strings, operators and {argument names}. Each pass of the loop reads one character and
     * either consumes it or ends the token without consuming it.
     */
    protected void getToken() throws ExprParseException
    {
        int state = 0;
        int c;
        int d;

        // Saved before any whitespace is skipped, so putBackToken also restores the whitespace
        // that preceded the token.
        _oldPos = _pos;

        for (;;)
        {
            // Reading past the end yields the TOK_END sentinel, letting every state handle end of
            // text as one more character value.
            if (_pos < _text.length())
            {
                c = _text.charAt(_pos);
            }
            else
            {
                c = TOK_END;
            }

            switch (state)
            {
                case 0:
                {
                    // Rewritten on each pass through state 0, so after leading whitespace it
                    // points at the token's first character.
                    _startPos = _pos;
                    if (c == TOK_END)
                    {
                        _tokenType = TOK_END;
                        return;
                    }

                    // Single-character separators are complete tokens and are consumed at once.
                    _tokenType = getSeparator((char)c);
                    if (_tokenType != 0)
                    {
                        _pos++;
                        _endPos = _pos;
                        return;
                    }

                    // Whitespace is consumed while staying in state 0, so it separates tokens but
                    // never becomes part of one.
                    if (Character.isWhitespace((char)c))
                    {
                        _pos++;
                        break;
                    }

                    // The start character is not consumed here; state 1 re-reads and appends it on
                    // the next pass.
                    if (isIdStartChar((char)c))
                    {
                        state = 1;
                        _strToken.setLength(0);
                        _tokenType = TOK_ID;
                        break;
                    }

                    // A leading '/' is collected by state 2 on the next pass, so the path text
                    // keeps its slash.
                    if (c == '/')
                    {
                        state = 2;
                        _strToken.setLength(0);
                        _tokenType = TOK_PATH;
                        break;
                    }

                    // As with identifiers, the first digit is appended by state 3 on the next pass
                    // rather than here.
                    if (Character.isDigit((char)c))
                    {
                        state = 3;
                        _strToken.setLength(0);
                        _tokenType = TOK_INTCONST;
                        break;
                    }

                    // The opening brace is consumed and not stored; state 6 collects everything up
                    // to the closing brace.
                    if (c == '{')
                    {
                        state = 6;
                        _strToken.setLength(0);
                        _tokenType = TOK_ARGNAME;
                        _pos++;
                        break;
                    }

                    // String consts can only occur as the right hand side
                    // of properties, which are always enclosed in []
                    if (c == '\"')
                    {
                        // The opening quote is consumed and not stored, so _strToken holds only
                        // the characters between the quotes.
                        state = 4;
                        _tokenType = TOK_STRINGCONST;
                        _strToken.setLength(0);
                        _pos++;
                        break;
                    }

                    // The first operator character is stored and consumed now; state 5 decides
                    // whether a following '=' belongs to the same operator.
                    if ((c == '=') || (c == '<') || (c == '>') || (c == '!'))
                    {
                        state = 5;
                        _tokenType = TOK_COMPARE;
                        _strToken.setLength(0);
                        _strToken.append((char)c);
                        _pos++;
                        break;
                    }

                    // Any other character cannot start a token, so scanning stops with an error
                    // naming that character.
                    doException(NLS.bind(Messages.ExprParser_InvalidToken, Character.toString((char)c)));
                }

                case 1:
                    // This is the category of token we will eventually
                    // produce (TOK_ID)
                    if (!isIdChar((char)c))
                    {
                        // Besides id characters only a path separator or
                        // the reference marker continue the token
                        if ((c != '/') && (c != '$'))
                        {
                            _endPos = _pos;
                            return;
                        }
                    }

                    // Meeting '/' inside an identifier turns the token into a path from here on,
                    // so "General/Constant" comes back as a TOK_PATH with the whole text.
                    if (c == '/')
                    {
                        state = 2;
                    }
                    _strToken.append((char)c);
                    _pos++;

                    // See if we now have a special token (which is fully
                    // qualfied with a "$" and has no whitespace)
                    if (c == '$')
                    {
                        // Each '$' is checked at once against the four prefixes, so "in$" returns
                        // TOK_INREF immediately and the path after it becomes the next token.
                        if (_strToken.toString().equals(INREF))
                        {
                            _endPos = _pos;
                            _tokenType = TOK_INREF;
                            return;
                        }

                        if (_strToken.toString().equals(OUTREF))
                        {
                            _endPos = _pos;
                            _tokenType = TOK_OUTREF;
                            return;
                        }

                        if (_strToken.toString().equals(ELEMREF))
                        {
                            _endPos = _pos;
                            _tokenType = TOK_ELEMREF;
                            return;
                        }
                        
                        if (_strToken.toString().equals(INVREF))
                        {
                            _endPos = _pos;
                            _tokenType = TOK_INVREF;
                            return;
                        }
                    }
                    // An identifier containing '$' that matches no prefix, such as "x$", simply
                    // continues as an ordinary identifier.
                    break;

                case 2:
                    // This is a path
                    if (!isIdChar((char)c))
                    {
                        // Paths can contain indexes "/*[1]/" or "MyElem[@name=\"blah\"]/"
                        if ((c != '/') && (c != '[') && (c != ']'))
                        {
                            _endPos = _pos;
                            return;
                        }
                    }

                    _strToken.append((char)c);
                    _pos++;
                    break;

                case 3:
                    // This is an integer const
                    if (Character.isDigit((char)c))
                    {
                        _strToken.append((char)c);
                        _pos++;
                        break;
                    }
                    else
                    {
                        try
                        {
                            // Digits are collected first and converted only at the first
                            // non-digit; a run too large for an int, such as "99999999999", fails
                            // the conversion and becomes a parse error.
                            _intToken = Integer.parseInt(_strToken.toString());
                        }
                        catch (NumberFormatException e)
                        {
                            doException(NLS.bind(Messages.ExprParser_NumericParseError, _strToken, Integer.valueOf(_pos)));
                        }
                        _endPos = _pos;
                        return;
                    }
                case 4:
                    // The closing quote is consumed and ends the token without being stored.
                    if (c == '\"')
                    {
                        _pos++;
                        return;
                    }
                    // Reaching end of text inside quotes means the string was never closed.
                    if (c == TOK_END)
                    {
                        doException(NLS.bind(Messages.ExprParser_FoundUnexpectedToken, printLocation()));
                    }
                    // Backslash handling: \" yields a quote inside the string, while \\ appends
                    // two backslashes, one here and one at the common append below, so the
                    // backslash pair is kept in the value. Any other backslash is kept as it is
                    // and the next character is read normally on the following pass.
                    if (c == '\\')
                    {
                        // Process escaped characters
                        if (_pos + 1 < _text.length())
                        {
                            d = _text.charAt(_pos + 1);
                            if ((d == '"') || (d == '\\'))
                            {
                                _pos++;
                                c = d;

                                // If we see a \\ in the token
                                // add it to the string
                                if (d == '\\')
                                {
                                    _strToken.append((char)c);
                                }
                            }
                        }
                    }
                    // Appends the current character, or the escaped one when an escape was
                    // recognised, and moves past it.
                    _strToken.append((char)c);
                    _pos++;
                    break;

                case 5:
                    // This is a comparison operator (=!<>)
                    if (c == '=')
                    {
                        _strToken.append((char)c);
                        _pos++;
                    }

                    // The character after the first operator character is consumed only when it is
                    // '='; otherwise it is left for the next token. For example "<=" gives
                    // LESSER_EQUAL, while "<x" gives LESSER and leaves 'x' unread.
                    String compare = _strToken.toString();
                    if (compare.equals(REF_EQUAL))
                    {
                        _compareType = EQUAL;
                    }
                    else if (compare.equals(REF_LESSER_EQUAL))
                    {
                        _compareType = LESSER_EQUAL;
                    }
                    else if (compare.equals(REF_GREATER_EQUAL))
                    {
                        _compareType = GREATER_EQUAL;
                    }
                    else if (compare.equals(REF_LESSER))
                    {
                        _compareType = LESSER;
                    }
                    else if (compare.equals(REF_GREATER))
                    {
                        _compareType = GREATER;
                    }
                    else if (compare.equals(REF_NOT_EQUAL))
                    {
                        _compareType = NOT_EQUAL;
                    }
                    else
                    {
                        // A lone "!" or an operator such as "=<" where '<' follows '=' falls here
                        // because no operator spelling matches.
                        doException(NLS.bind(Messages.ExprParser_InvalidCharacter, printLocation()));
                    }
                    return;

                // Collects the argument name up to '}', which is consumed but not stored; an
                // unclosed brace is an error.
                case 6:
                    if (c == '}')
                    {
                        _pos++;
                        return;
                    }
                    if (c == TOK_END)
                    {
                        doException(NLS.bind(Messages.ExprParser_FoundUnexpectedToken, printLocation()));
                    }
                    _strToken.append((char)c);
                    _pos++;
                    break;
            }
        }
    }
    
    /**
     * Inverse of the operator matching in getToken: turns EQUAL through LESSER_EQUAL back into
     * their text, for example GREATER_EQUAL into ">=".
     */
    public static String convertCompareTokenToRef(int token)
    {
        switch(token)
        {
            case EQUAL:
            {
                return REF_EQUAL;
            }
                
            case NOT_EQUAL:
            {
                return REF_NOT_EQUAL;
            }
            
            case GREATER:
            {
                return REF_GREATER;
            }
            
            case GREATER_EQUAL:
            {
                return REF_GREATER_EQUAL;
            }
            
            case LESSER:
            {
                return REF_LESSER;
            }
            
            case LESSER_EQUAL:
            {
                return REF_LESSER_EQUAL;
            }
        }
        
        // Values outside the six comparison kinds have no spelling.
        return null;
    }

    /**
     * Renders the current token as text for error messages and for prefixing reference paths; it
     * reads the token fields, so it describes whichever token was read last.
     */
    protected String printToken()
    {
        switch (_tokenType)
        {
            case TOK_ARGNAME:
            case TOK_ID:
            case TOK_PATH:
            case TOK_COMPARE:
            {
                return _strToken.toString();
            }

            case TOK_INTCONST:
            {
                return Integer.toString(_intToken);
            }

            case TOK_STRINGCONST:
            {
                // The string is re-quoted but not re-escaped, so an embedded quote appears bare in
                // the message.
                return "\"" + _strToken.toString() + "\"";
            }

            case TOK_OPAREN:
            {
                return "(";
            }

            case TOK_CPAREN:
            {
                return ")";
            }

            case TOK_OBRACKET:
            {
                return "[";
            }

            case TOK_CBRACKET:
            {
                return "]";
            }

            case TOK_COMMA:
            {
                return ",";
            }

            case TOK_INREF:
            {
                return INREF;
            }

            case TOK_OUTREF:
            {
                return OUTREF;
            }

            case TOK_ELEMREF:
            {
                return ELEMREF;
            }
            
            case TOK_INVREF:
            {
                return INVREF;
            }

            case TOK_END:
            {
                return "<endOfText>";
            }
        }

        return "??? Unknown token: " + _tokenType;
    }

    /**
     * Builds an error location from the current token, a short window of the surrounding text, and
     * the scan position.
     */
    protected String printLocation()
    {
        return NLS.bind(Messages.ExprParser_location,
                              new Object[] { printToken(),
                                printAround(_pos), Integer.valueOf(_pos)});
    }

    /**
     * Returns up to eight characters on each side of pos, clamped to the text; for pos 3 in a
     * 30-character text the window is characters 0 to 10.
     */
    protected String printAround(int pos)
    {
        int start = Math.max(0, pos - 8);
        int end = Math.min(_text.length(), pos + 8);
        return _text.substring(start, end);
    }

    /**
     * Verifies the token already read without reading another one.
     */
    protected void checkExpectedToken(int expectedToken)
    throws ExprParseException
    {
        if (_tokenType != expectedToken)
        {
            doException(NLS.bind(Messages.ExprParser_FoundUnexpectedToken, printLocation()));
        }
    }

    /**
     * Reads the next token and fails unless it is of the expected kind.
     */
    protected void getExpectedToken(int expectedToken) throws ExprParseException
    {
        getToken();
        checkExpectedToken(expectedToken);
    }

    /**
     * Resolves a function name, first applying renames that depend on the holder version. With no
     * holder, or version 0, no renames apply. Lookup tries the relative function table, then the
     * user function table. It returns null when nothing is found, and callers then report the
     * function as missing.
     */
    protected FuncNode findFunc(String name) throws ExprParseException
    {
        int exprHolderVersion = 0;
        // Map function renamings
        if (_exprHolder != null)
        {
            exprHolderVersion = _exprHolder.getExprHolderVersion();
            // Each rename applies to every version up to its limit, so a version 1 holder passes
            // through all four checks in turn.
            if (exprHolderVersion > 0) {
                if (exprHolderVersion <= 2) {
                    // For versions 1 and 2 every "Copy" inside the name is replaced, so "CopyAll"
                    // becomes "ConcatAll"; the other renames below need an exact whole-name match.
                    name = StringUtils.replace(name, "Copy", "Concat");
                }
                
                if (exprHolderVersion <= 4 && name.equals("MapProperty")) {
                    name = "Property";
                }
                
                if (exprHolderVersion <= 7 && name.equals("LoopReference")) {
                    name = "LoopCopy";
                }
                
                if (exprHolderVersion <= 12 && name.equals("GetEnclosingElementProperty")) {
                    name = "GetElementProperty";
                }
            }
        }
        
        // The name may be a plain identifier or a path such as "General/Constant", because both
        // token kinds reach this method.
        FuncNode func = _runtime.findFuncRelative(name);
        if (func == null)
        {
            func = _runtime.findFuncUserRelative(null, name);
        }
        // Expressions from versions up to 3 may use a Compare function
        // that is not found any more, so one is created here
        if (func == null && name.equals("Compare") && exprHolderVersion <= 3 && exprHolderVersion > 0) {
            // For holder versions 1 to 3 a missing "Compare" function is replaced by a freshly
            // created compare node, so that older expressions still parse.
            CompareNode compareNode = (CompareNode)_runtime.getType(NodeTypeNumbers.FUNC).createNode(CompareNode.class);
            compareNode.setName("Compare");
            return compareNode;
        }
        
        return func;
    }

    /**
     * Parses the whole text as one function call or one element reference and stores it in
     * _parsedExpr. With parentExpr null the result is pasted into the holder slot; otherwise it is
     * added as the first argument of parentExpr.
     */
    protected ExprNode parse(ExprNode parentExpr) throws ExprParseException
    {
        // The first token decides the form: a reference prefix leads to parseElemRef, and anything
        // else must be a function call.
        getToken();

        if (_log.isDebugEnabled())
        {
            _log.debug("parse: " + _exprHolder + " ind: " + _exprIndex
                      + " text: " + _text);
        }

        switch (_tokenType)
        {
            case TOK_INREF:
            case TOK_OUTREF:
            case TOK_ELEMREF:
            case TOK_INVREF:
            {
                _parsedExpr = parseElemRef(parentExpr, 0);
                break;
            }

            default:
            {
                _parsedExpr = parseFuncCallExpr(parentExpr,
                                                0,
                                                _exprHolder,
                                                _exprIndex);
                break;
            }

        }
        // Requires the text to end after one expression, so trailing input such as a second call
        // is rejected.
        getExpectedToken(TOK_END);

        return _parsedExpr;
    }

    /**
     * Parses a function call starting at its name token, creates its expression node and then
     * parses its arguments. Empty text gives null. A top-level call is pasted onto the enclosing
     * holder slot, and a nested call becomes argument childInd of parentExpr.
     */
    protected ExprNode parseFuncCallExpr(ExprNode parentExpr,
                                         int childInd,
                                         ExprHolderNode enclosingNode,
                                         int enclosingIndex) throws ExprParseException
    {
        switch (_tokenType)
        {
            case TOK_END:
            {
                // Empty input produces no expression at all and is not an error here.
                return null;
            }

            case TOK_PATH:

            case TOK_ID:
            {
                // Identifier and path tokens are both looked up as function names.
                FuncNode funcNode = findFunc(_strToken.toString());
                if (funcNode == null)
                {
                    doException(NLS.bind(Messages.ExprParser_FunctionNotFound, _strToken.toString()));
                }

                ExprNode expr = null;
                try
                {
                    if ((parentExpr == null))
                    {
                        // We are parsing a top level function into an existing expression holder
                        FuncTypeNode ft = (FuncTypeNode)_mainNode.findType(NodeTypeNumbers.FUNC);
                        // The paste creates the expression inside the holder, so the node is
                        // fetched back from the same slot afterwards.
                        ft.doPasteFuncOnEnclosing(enclosingNode, null, funcNode, _cAction, enclosingIndex);
                        expr = enclosingNode.getExpr(enclosingIndex);
                    }
                    else
                    {
                        // We are parsing a sub expression 
                        expr = (ExprNode)insertExprArg(parentExpr,
                                                       childInd,
                                                       funcNode,
                                                       null);
                        // A null result means the holder's version mapping dropped this argument;
                        // the call's own arguments are then left unparsed.
                        if (expr == null) {
                            return null;
                        }
                    }
                }
                catch (PasteException ex)
                {
                    doException(Messages.ExprParser_FailedToCreateExpr, ex);
                }

                // A function name must be followed by '(', which parseExprArgs checks before it
                // reads the arguments.
                getToken();
                parseExprArgs(expr);

                return expr;
            }

            default:
            {
                doException(NLS.bind(Messages.ExprParser_ExpectedFuncFound, printLocation()));
                return null;
            }
        }
    }
    
    /**
     * Parse a reference to a map or structure element.
     * 
     * @param parentExpr the expression receiving the reference
     * @param childInd the argument position in the parent expression
     * @return the new expression, or null if none was created
     * @throws ExprParseException
     */
    protected ExprNode parseElemRef(ExprNode parentExpr,
                                       int childInd) throws ExprParseException
    {

        ExprNode newExpr = null;

        switch (_tokenType)
        {
            case TOK_INREF:
            case TOK_OUTREF:
            {
                // In and out references only make sense for a map; for a map the case then falls
                // through into the shared reference handling below.
                if (!(_mainNode instanceof MapNode))
                {
                    doException(NLS.bind(Messages.ExprParser_MapElemRefNotAllowed, printLocation()));
                }
            }
            case TOK_ELEMREF:
            {
                ExprHolderNode exprHolderNode = null;
                int needCondValidate = NEED_NONE;

                // Chooses the root holder the path is resolved against: the map's input or output
                // element for in$ and out$. For elem$ it is the structure's root element, or, in a
                // map, the input or output element matching the side of the current holder.
                switch (_tokenType)
                {
                    case TOK_INREF:
                    {
                        exprHolderNode = ((MapNode)_mainNode).getInputMapElem();
                        needCondValidate = NEED_MAP;
                        break;
                    }

                    case TOK_OUTREF:
                    {
                        exprHolderNode = ((MapNode)_mainNode).getOutputMapElem();
                        needCondValidate = NEED_MAP;
                        break;
                    }

                    case TOK_ELEMREF:
                    {
                        // Structure references switch on the structure-element allowance while the
                        // path is resolved; map references switch on the map-element allowance.
                        if (_mainNode instanceof StructNode)
                        {
                            // It is from Struct
                            exprHolderNode = ((StructNode)_mainNode).getRootElem();
                        }
                        else
                        {
                            // It is from Map
                            
                            // Element references in value mappings of older
                            // versions become constants
                            if (parentExpr != null && (parentExpr.getName().equals("ValueMapping") || 
                                parentExpr.getName().equals("Input Values"))) {
                                
                                // Older holders, below version 10, had element references inside
                                // value-mapping arguments; these are converted into a
                                // General/Constant function argument instead of a reference.
                                int exprHolderVersion = _exprHolder.getExprHolderVersion();
                                if (exprHolderVersion < 10) {
                                    FuncNode constPasteNode = _runtime.findFunc("General/Constant");
                                    newExpr = (ExprNode) insertExprArg(parentExpr, childInd, constPasteNode, null);
                                    ConstNode constNode = (ConstNode) newExpr.getFunc();
                                    constNode.setValue(PathUtils.getLastComponent(_strToken.toString()));
                                } else {
                                    Util.impossible("ValueMapping func has elem ref argument past version 10");
                                    newExpr = null;
                                }
                            }
                            else if (_exprHolder.isInput())
                            {
                                // Inside a map an elem$ reference resolves on the same side as the
                                // holder being parsed: input holders look in the input element.
                                exprHolderNode = ((MapNode)_mainNode).getInputMapElem();
                            }
                            else
                            {
                                exprHolderNode = ((MapNode)_mainNode).getOutputMapElem();
                            }
                        }
                        needCondValidate = NEED_STRUCT;
                        break;
                    }
                    
                    default:
                    {
                        Util.impossible("Invalid token type: " + _tokenType);
                        exprHolderNode = null;
                        break;
                    }
                }

                // The prefix text is saved before the next token overwrites the token fields, so
                // it can be joined to the path later.
                String tokenRefStr = printToken();

                // A reference prefix must be followed directly by the path, as an identifier or a
                // path token.
                getToken();

                if ((_tokenType != TOK_ID) && (_tokenType != TOK_PATH))
                {
                    doException(NLS.bind(Messages.ExprParser_ExpectedPathForMapElemRef, printLocation()));
                }

                // When a root holder was chosen the path is resolved under it; the constant case
                // above leaves it null because its node already exists.
                if (exprHolderNode != null)
                {
                    ExprHolderNode argExprHolderNode = getArgExprHolderNode(needCondValidate,
                                                                    parentExpr,
                                                                    childInd,
                                                                    tokenRefStr,
                                                                    exprHolderNode);

                    if (argExprHolderNode == null)
                    {
                        // The unresolved reference keeps its full text, for example
                        // "in$/Order/Id", so the expression still shows what was written.
                        String invalidText = tokenRefStr + _strToken.toString();
                        newExpr = (ExprNode)insertExprArg(parentExpr, childInd, null, invalidText);

                        // Log the error if possible
                        if (_executionStatus != null)
                        {
                            // With a status present the unresolved reference is recorded against
                            // the current holder and parsing continues with the invalid reference
                            // node in place.
                            StatusItemInternal re = _executionStatus.addItem(4, 109);
                            re.setText(NLS.bind(Messages.ExprMapElemRefNode_referencedMapelem, invalidText));
                            re.addNode(101, _exprHolder);
                        }
                        else
                        {
                            // Without a status the unresolved reference aborts the parse, flagged
                            // as an invalid reference so callers can tell it from a syntax error.
                            doException(NLS.bind(Messages.ExprParser_MapStructElemRefNotFound, _strToken.toString()), INVALID_ELEM_REF);
                        }
                    }
                    else
                    {
                        newExpr = (ExprNode)insertExprArg(parentExpr, childInd, argExprHolderNode, null);
                    }
                }
                else
                {
                    // This should have been taken care of above 
                    if (newExpr == null) {
                        Util.impossible("Can't find expr and no exprHolderNode");
                    }
                }

                // A reference may take its own argument list; when the next token is not '(' it is
                // pushed back for the caller.
                getToken();

                if (_tokenType == TOK_OPAREN)
                {
                    parseExprArgs(newExpr);
                }
                else
                {
                    // No expression args
                    putBackToken();
                }
                break;
            }

            // An inv$ reference is never resolved, and only the path after the prefix is kept as
            // the text of an invalid reference node. Unlike the other reference kinds, no argument
            // list is read after it.
            case TOK_INVREF: 
            {
                // An invalid reference is kept as its text
                getToken();

                if ((_tokenType != TOK_ID) && (_tokenType != TOK_PATH))
                {
                    doException(NLS.bind(Messages.ExprParser_ExpectedPathForMapElemRef, printLocation()));
                }
                
                newExpr = (ExprNode) insertExprArg(parentExpr,
                                                   childInd,
                                                   null,
                                                   _strToken.toString());
                break;
            }
        }

        return newExpr;
    }
    
    /**
     * Returns the argument child of expr that argument position childInd maps to, or null when the
     * version mapping drops that argument.
     */
    protected ExprNode getExprToUse(ExprNode expr, int childInd, BaseNode exprArgNode) throws ExprParseException
    {
        int newInd = checkExprChildInd(expr, childInd, exprArgNode);
        if (newInd == -1)
        {
            return null;
        }
        return (ExprNode)expr.getChildAt(newInd);
    }

    /**
     * Translates an argument position written in an older holder version into the current position
     * by asking the function; without a holder the position is kept. The result -1 means drop the
     * argument, and a position past the last argument child is an error. For example, with two
     * argument children, position 2 fails.
     */
    protected int checkExprChildInd(ExprNode expr, int childInd, BaseNode exprArgNode) throws ExprParseException
    {
        int newInd = 0;
        if (_exprHolder != null) {
            // Only this branch can return -1; without a holder the index is passed through
            // unchanged.
            newInd = expr.getFunc()
                             .handleExprArgVersionChange(_exprHolder.getExprHolderVersion(), 
                                                         childInd, exprArgNode);
        }
        else
        {
            newInd = childInd;
        }
        
        if (newInd == -1) {
            return -1;
        }

        if (newInd >= expr.getChildCount()) {
            doException(NLS.bind(Messages.ExprParser_TooManyArgs, expr));
        }
        return newInd;
    }

    /**
     * Adds one argument, either a function, a resolved holder, or an invalid reference when
     * invalidText is set, to parentExpr at position childInd. It returns the node created, or null
     * when the version mapping dropped the position. When the argument is appended rather than
     * placed, childInd becomes -1 and the new node is the last child.
     */
    protected ExprNode insertExprArg(ExprNode parentExpr,
                                     int childInd,
                                     BaseNode exprArgNode,
                                     String invalidText) throws ExprParseException
    {
        ExprNode exprToUse = null;

        if (_log.isDebugEnabled())
        {
            _log.debug("insertExprArg: " + parentExpr + " childInd: "
                      + childInd + " exprArg: " + exprArgNode + " invalidText: " + invalidText );
        }
        // Within this class a null parent is passed only for references, with a holder or with
        // invalid text; those are pasted straight into the holder slot as element references.
        if (parentExpr == null)
        {
            // Top level expr
            if (exprArgNode instanceof ExprHolderNode || invalidText != null)
            {
                // We are parsing a reference into an existing expression
                return _exprHolder.pasteAsElemRef(invalidText == null ? (RuntimeElemNode)exprArgNode
                                                  : null,
                                                  null,
                                                  _exprIndex,
                                                  -1,
                                                  0,
                                                  invalidText,
                                                  null);
            }
        }

        // When the parent's parent iterates by aggregation, a new first argument starts a new
        // iteration argument node inserted at the front of the parent, and that node becomes the
        // parent.
        ExprNode grandParentExpr = (ExprNode)parentExpr.getParentBaseNode();
        if ((childInd == 0) && (grandParentExpr != null)
            && (grandParentExpr.getFunc() != null)
            && grandParentExpr.getFunc().getIterType() == FuncNode.ITER_AGGREGATE)
        {
            // This is the next element in an iteration, which adds
            // on to the loop
            ExprFuncArgNode exprIterArg = (ExprFuncArgNode)parentExpr.findType(NodeTypeNumbers.EXPR_ITER_FUNC_ARG).createNode();

            exprIterArg.nodeInsert(parentExpr, null, 0);
            parentExpr = exprIterArg;
        }

        // When the argument being pasted is an iteration expression at the first position, any
        // default iteration child is deleted first and the argument is pasted onto the parent
        // itself.
        if (parentExpr.pastingIterExpr(exprArgNode) && (childInd == 0))
        {
            // check to see if we have a default iter and discard it
            if (parentExpr.getChildCount() > 0)
            {
                ExprNode maybeIterExpr = (ExprNode)parentExpr.getChildAt(0);
                if ((maybeIterExpr.getFunc() != null)
                    && (maybeIterExpr.getFunc() instanceof IterNode))
                {
                    if (_log.isDebugEnabled())
                    {
                        _log.debug("insertExprArg: " + parentExpr + " removing default iter expr");
                    }
                    // Deleting the default iteration child keeps the parent from holding two
                    // iteration expressions after the paste.
                    parentExpr.getChildAt(0).nodeDelete();
                }
            }

            // binding
            exprToUse = parentExpr;
        }
        else 
        {
            FuncNode funcNode = parentExpr.getFunc();
            // A parent without a function is allowed only when it is a function argument node that
            // accepts a variable number of arguments.
            if (funcNode == null && 
                !(parentExpr instanceof ExprFuncArgNode && 
                     ((ExprFuncArgNode)parentExpr).getFuncArg().isVariableArgs()))
            {
                doException(NLS.bind(Messages.ExprParser_LoopExprInNonArgExpr, parentExpr));
            }

            // Loop expression arg
            // Need to paste onto eventual ExprFuncArgNode or variable args
            // actual func arg
            if ((funcNode == null) || funcNode.isVariableArgs())
            {
                // Parent has variable args and we will append this 
                // arg to the end of the list of variable args
                exprToUse = parentExpr;
            }
            else
            {
                // For a fixed argument list the argument is pasted into the matching argument
                // child; if the version mapping drops it nothing is created.
                exprToUse = getExprToUse(parentExpr, childInd, exprArgNode);
                if (exprToUse == null) {
                    return null;
                }
            }
            // Once we have a bona fide exprFuncArgNode, we can paste on
            // the end
            childInd = -1;
        }
        if (_log.isDebugEnabled())
        {
            _log.debug("insertExprArg: " + parentExpr + " childInd (new): "
                      + childInd + " exprFuncArg: " + exprToUse);
        }

        // Add the arg to the expression parent
        if (invalidText == null) {
            try
            {
                exprToUse.doPaste(null,
                                  exprArgNode,
                                  2,
                                  childInd,
                                  null,
                                  _cAction);
            }
            catch (PasteException ex)
            {
                String msg = NLS.bind(Messages.ExprParser_FailedToAddArg_A, new Object[]{exprArgNode, exprToUse});
                doException(msg, ex);
            }
        }
        else
        {   
            // Invalid text becomes an invalid reference node placed under the chosen node;
            // childInd -1 appends it at the end.
            BaseNode invalidRef = ExprRefCommonNode.createInvalidRef(parentExpr, invalidText);
            invalidRef.nodeInsert(exprToUse, null, childInd);
        }
        

        ExprNode newExpr;
        // The new node is found by position, which depends on the paste having placed it exactly
        // at childInd or at the end.
        if (childInd == -1)
        {
            newExpr = (ExprNode)exprToUse.getChildAt(exprToUse.getChildCount() - 1);
        }
        else
        {
            newExpr = (ExprNode)exprToUse.getChildAt(childInd);
        }
        
        return newExpr;
    }

    /**
     * Parse the open and close paren of the arguments to an expression, then
     * going through the comma separated list of args.
     * 
     * Assumes we have just parsed the function name.
     */
    protected void parseExprArgs(ExprNode expr) throws ExprParseException
    {
        // Set after a property list so the comma that follows it is not counted as an empty
        // argument.
        boolean needSeparator = false;

        if (_log.isDebugEnabled())
        {
            _log.debug("parseExprArgs: " + expr);
        }

        if (_tokenType != TOK_OPAREN)
        {
            doException(NLS.bind(Messages.ExprParser_FuncNameMustBeFollowedBy, printLocation()));
        }

        // Looks one token past '(' to see whether a property list follows; otherwise the token is
        // pushed back for parseExprArgList.
        getToken();

        // An optional property list "[" may come before the arguments
        if (_tokenType == TOK_OBRACKET)
        {
            parseExprProps(expr);
            
            // After the properties a separator is needed
            needSeparator = true;
            
        }
        else
        {
            // No property list, just go with the assumption that
            // we should parse expression arguments
            putBackToken();
        }
        // Continues with the comma-separated arguments; the opening parenthesis has been consumed,
        // so the list runs up to the matching ')'.
        parseExprArgList(expr, needSeparator);
    }

    /**
     * Resolves the current path token under exprHolderNode and returns the node found, or null.
     * While resolving, the structure or map element allowance selected by needCondValidate is
     * switched on, so names, indexes and conditions that fail to validate do not raise errors.
     */
    protected ExprHolderNode getArgExprHolderNode(int needCondValidate, ExprNode expr,
                                              int childInd,
                                              String tokenRefStr,
                                              ExprHolderNode exprHolderNode) throws ExprParseException
    {     
        ExprHolderNode argExprHolderNode = null;
        try
        {
            // Struct processing allows for name, indexes and conditions any of which
            // may or may not exist once the map comes from generation - so we allow
            // those failures and don't create an error.

            switch (needCondValidate) {
                case NEED_STRUCT:
                    ElemNode.startCondValidateAllow();
                    break;
                case NEED_MAP:
                    MapElemNode.startCondValidateAllow();
                    break;
                default:
                    break;
            }
                
            // The path is taken from the current token, so this must run before the next getToken.
            argExprHolderNode = (ExprHolderNode)exprHolderNode.findChildByPath(_strToken.toString());
        }
        catch (Exception ex)
        {
            // A failure while resolving is rethrown as a parse error flagged as an invalid
            // reference; the cause attached is the caught exception's own cause.
            ExprParseException pe = new ExprParseException(Messages.ExprParser_ProblemResolvingMapStructElemRef + _strToken.toString(), _pos);
            pe.setInvalidElemRef(INVALID_ELEM_REF);
            pe.initCause(ex.getCause());
            throw pe;
        }
        finally
        {
            if (argExprHolderNode == null && _log.isDebugEnabled()) {
                _log.debug("getArgExprHolderNode: - NOT FOUND: " + _strToken.toString() +
                          ": " + printLocation());
            } 
            
            // The allowance is switched off again in every case, including after an exception, so
            // each start is paired with an end.
            switch (needCondValidate) {
                case NEED_STRUCT:
                    ElemNode.endCondValidateAllow();
                    break;
                case NEED_MAP:
                    MapElemNode.endCondValidateAllow();
                    break;
                default:
                    break;
            }
        }
        return argExprHolderNode;
    }

    /**
     * Either called directly when parsing function arguments, or from
     * parseExprArgs. This is the intermediate state between:
     * 
     * [ exprArgs ]
     * 
     * or between an isolated command that looks like:
     * 
     * funcName(exprArgs)
     * 
     * ExprArgs can be composed of:
     *  - exprArg (type name) 
     *  - exprArg,exprArgs (type list)
     * 
     */
    protected void parseExprArgList(ExprNode expr,
                                    boolean needSeparator)
    throws ExprParseException
    {
        // Position of the argument being filled; each argument, empty slot or nested list advances
        // it by one.
        int childInd = 0;

        for (;;)
        {
            // Each loop pass reads one token, which is either an argument, a separator, or the
            // closing parenthesis.
            getToken();

            if (_log.isDebugEnabled())
            {
                _log.debug("parseExprArgList: " + expr + " arg: " + childInd
                          + ": " + printLocation());
            }

            switch (_tokenType)
            {
                // End of the argument list
                case TOK_CPAREN:
                {
                    if (_log.isDebugEnabled())
                    {
                        _log.debug("parseExprArgList: " + expr + " (exit)");
                    }
                    return;
                }

                case TOK_COMMA:
                {
                    // A comma after an argument is the expected separator and consumes the pending
                    // requirement without moving the position.
                    if (needSeparator)
                    {
                        // It was as expected
                        needSeparator = false;
                        break;
                    }
                    
                    // An empty argument is only allowed for a function with
                    // a fixed argument list
                    if (expr.getFunc() == null || expr.getFunc().isVariableArgs()) {
                        doException(Messages.ExprParser_EmptyArgsNotAllowed);
                        break;
                    }
                    
                    // Two commas in a row, or a leading comma, skip a slot: in "(,x)" the first
                    // comma moves to position 1, so x fills the second argument.
                    childInd++;
                    
                    // This will do the exceptions if we are too long
                    checkExprChildInd(expr,childInd, null);
                    break;
                }

                case TOK_ID:
                {
                    // An identifier starts a nested call that becomes the argument at the current
                    // position.
                    parseFuncCallExpr(expr, childInd, null, 0);

                    childInd++;
                    needSeparator = true;
                    break;
                }

                case TOK_OPAREN:
                {
                    ExprNode exprToUse = null;
                    // A bare '(' opens the argument list of the argument child at the current
                    // position, whose contents are then parsed into that child.
                    if (!expr.getFunc().isVariableArgs())
                    {
                        exprToUse = (ExprNode)getExprToUse(expr, childInd, null);
                        if (exprToUse == null) {
                            break;
                        }
                    }
                    else
                    {
                        // A nested argument list is not allowed for a
                        // function with variable args
                        doException(NLS.bind(Messages.ExprParser_FoundExtraOpenParen, printLocation()) + ".");
                    }
                    // The nested list consumes tokens up to its own ')', after which a separator
                    // is again required.
                    parseExprArgList(exprToUse, false);
                    needSeparator = true;
                    childInd++;
                    break;
                }

                case TOK_INREF:
                case TOK_OUTREF:
                case TOK_ELEMREF:
                case TOK_INVREF:
                {
                    // A reference fills the current position; any argument list after it is
                    // handled inside parseElemRef.
                    parseElemRef(expr, childInd);
                    needSeparator = true;
                    childInd++;
                    break;
                }

                // The argument of a user expression is specified
                // by name, like {MyArgName}
                case TOK_ARGNAME:
                {
                    // An {argument name} only advances the position; no node is created for it.
                    childInd++;
                    needSeparator = true;
                    break;
                }

                default:
                {
                    doException(NLS.bind(Messages.ExprParser_FoundUnexpectedTokenInExprArgs, printLocation()));
                    break;
                }
            }
        }
    }

    /**
     * Process a list of properties in brackets - [name1=value1, name2=value2]
     * 
     * or just the value for the first property if only one (and only the value)
     * 
     * [value]
     * 
     * These properties may come in any order.
     */
    protected void parseExprProps(ExprNode expr) throws ExprParseException
    {
        // Collects name and value pairs into propsHash, then assigns them through the expression's
        // bean property descriptors and afterwards its user property descriptors. A lone value
        // without a name goes to the first descriptor reached. Names left over after both passes
        // are an error, and a repeated name keeps the last value read.
        HashMap propsHash = new HashMap();
        // A single value without a name is either a compare type or a
        // string const
        Object singlePropValue = null;
        boolean done = false;
        String name;

        // Counts properties read so far, so every property after the first must be preceded by a
        // comma.
        int pos = 0;
        while (!done)
        {
            name = null;
            
            // parse the name
            getToken();

            // An immediately closing bracket ends the list; "[]" sets nothing.
            if (_tokenType == TOK_CBRACKET)
            {
                // This is empty props, that is OK
                //[]
                break;
            }
             
            // Between properties a comma is checked and skipped before the name is read.
            if (pos > 0)
            {
                // This is not the first property, so we expect a ','
                // separator
                checkExpectedToken(TOK_COMMA);
                getToken();
            }
            pos++;

            switch (_tokenType)
            {

                // A name for the property will be specified
                case TOK_ID:
                {
                    // A named property must continue with '=' and a quoted string, checked after
                    // the switch.
                    name = _strToken.toString();
                    break;
                }

                case TOK_STRINGCONST:
                {
                    // A string value without a name must be the only one
                    singlePropValue = _strToken.toString();
                    try
                    {
                        // A lone string value must be followed directly by ']'; any other token is
                        // reported as a misplaced string constant.
                        getExpectedToken(TOK_CBRACKET);
                        done = true;
                    }
                    catch (ExprParseException ex)
                    {
                        ExprParseException wrapper = new ExprParseException(Messages.ExprParser_StringConstNotAllowedHere);
                        wrapper.initCause(ex);
                        throw wrapper;
                    }
                    continue;
                }

                case TOK_COMPARE:
                {
                    // A compare value without a name must be the only one
                    singlePropValue = Integer.valueOf(_compareType);
                    try
                    {
                        getExpectedToken(TOK_CBRACKET);
                        done = true;
                    }
                    catch (ExprParseException ex)
                    {
                        ExprParseException wrapper = new ExprParseException(Messages.ExprParser_ComparisonAllowedOnlyIfSingleProperty);
                        wrapper.initCause(ex);
                        throw wrapper;
                    }
                    continue;
                }
                
                default:
                {
                    doException(NLS.bind(Messages.ExprParser_ExpectedIdGot, printLocation()));
                    break;
                }
            }

            // The name must be followed by '=' and a string const
            getExpectedToken(TOK_COMPARE);
            
            // Operators other than '=' are allowed only as a lone bracket value, for example
            // "[>=]", never between a name and its value.
            if (_compareType != EQUAL) 
            {
                // Only '=' is allowed in properties
                doException(NLS.bind(Messages.ExprParser_ExpectedEqualsFound, printLocation()));
            }        
            
            // The value must be quoted, so a property written as name=5 is rejected; the value is
            // copied out of _strToken before the next token is read.
            getExpectedToken(TOK_STRINGCONST);
            
            if (_log.isDebugEnabled())
            {
                _log.debug("read prop value: " + name + "="
                          + _strToken.toString());
            }

            // _strToken may change so it is important
            // than we put something in under the name now
            propsHash.put(name, _strToken.toString());

        }

        // Bean descriptors come first; each one takes the value stored under its own name and
        // removes it from the table.
        PropertyDescriptor[] exprDescs = expr.getPropertyDescriptors();

        if (exprDescs != null && exprDescs.length > 0)
        {
            for (int i = 0; i < exprDescs.length; i++)
            {
                Object value;
                name = exprDescs[i].getName();
                
                // See if this is the only property and we now have
                // a singlePropValue with no associated name
                if (propsHash.size() == 0 && singlePropValue != null)
                {
                    // A lone value is given to the first descriptor in order, and only when no
                    // named pairs were read.
                    propsHash.put(name, singlePropValue);
                    singlePropValue = null;
                }

                value = propsHash.get(name);
                
                // Removal leaves only unmatched names in the table, which the final check reports
                // as an error.
                propsHash.remove(name);

                Method setter = exprDescs[i].getWriteMethod();
                Object target = expr.getPropTarget(exprDescs[i]);

                try
                {
                    // String values are converted to the setter's parameter type; a lone
                    // comparison value is already an Integer and is passed as is.
                    if (value instanceof String)
                    { // Need to convert string to expected type
                        Class[] params = setter.getParameterTypes();
                        value = Util.valueFromString(params[0], (String)value);
                    }

                    if (value != null)
                    {
                        // Not specified props give null value
                        setter.invoke(target, new Object[] { value });

                        // After a property is set on a compare expression from a holder of version
                        // 3 or lower, the compare function adjusts the expression afterwards.
                        if ((_exprHolder != null) && (_exprHolder.getExprHolderVersion() <= 3)
                            && (expr.getFunc() instanceof CompareNode))
                        {
                            ((CompareNode)expr.getFunc()).fixupCompareFunc(expr);
                        }
                    }
                }
                catch (InvocationTargetException itex)
                {
                    // An exception thrown by the setter is rethrown as a parse error carrying the
                    // setter's own exception as its cause; a failed number conversion is reported
                    // with a separate message.
                    String msg = NLS.bind(Messages.ExprParser_UnexpectedErrorSettingProp_A, new Object[]{name, value, expr});
                    ExprParseException pe = new ExprParseException(msg, _pos);
                    pe.initCause(itex.getCause());
                    throw pe;
                } catch (NumberFormatException nfex) {
                    String msg = NLS.bind(Messages.ExprParser_ErrorSettingProp_A, new Object[]{name, value, expr});
                    ExprParseException pe = new ExprParseException(msg, _pos);
                    pe.initCause(nfex);
                    throw pe;
                }
                catch (IllegalAccessException itex)
                {
                    // Not expected to happen
                    Util.impossible(itex);
                }
            }

        }

        // User properties take string values; a lone value not consumed by a bean descriptor is
        // converted to text, so the compare type for ">=" would become "4".
        UserPropertyDescriptor[] userDescs = expr.getUserPropDescs();

        if (userDescs != null && userDescs.length > 0)
        {
            for (int i = 0; i < userDescs.length; i++)
            {
                // See if this is the only property and we now
                // have a singlePropValue with no associated name
                String value;
                name = userDescs[i].getName();
                if (propsHash.size() == 0 && singlePropValue != null)
                {
                    // A lone comparison value arrives here as an Integer and is stored in its text
                    // form.
                    propsHash.put(name, singlePropValue.toString());
                    singlePropValue = null;
                }

                value = (String)propsHash.get(name);
                propsHash.remove(name);

                if (value != null)
                {
                    // Not specified props give null value
                    expr.setUserProp(name, value);
                }
            }
        }

        // Anything still in the table named a property the expression does not have, or came with
        // a lone value.
        if (propsHash.size() > 0)
        {
            doException(NLS.bind(Messages.ExprParser_FoundMorePropsThanExpected, expr, printLocation()));
        }
    }

}
