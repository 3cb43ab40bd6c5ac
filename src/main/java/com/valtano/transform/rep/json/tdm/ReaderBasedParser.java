/*
 * Parses JSON text from a character reader into Jackson 1 tokens, exposing the buffers and the
 * hook for unknown values to subclasses. nextToken drives everything: it skips whitespace and
 * comments with skipWS, checks end markers and commas against the parsing context, and reads field
 * names, numbers and literals. In an object it reads a name and then also the first token of its
 * value, holding that token in _nextToken until the following call. String values are read lazily:
 * _tokenIncomplete stays set until getText, getBinaryValue or the next token reads the rest into
 * the text buffer.
 */
package com.valtano.transform.rep.json.tdm;

import java.io.IOException;
import java.io.Reader;

import org.codehaus.jackson.Base64Variant;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.ObjectCodec;
import org.codehaus.jackson.impl.ReaderBasedParserBase;
import org.codehaus.jackson.io.IOContext;
import org.codehaus.jackson.sym.CharsToNameCanonicalizer;
import org.codehaus.jackson.util.ByteArrayBuilder;

/**
 * A JSON parser over a character reader, open to subclasses (Jackson 1's own is final): values
 * it does not know go to {@link #_handleUnexpectedValue(int)}, and the input buffer, pointer and
 * text buffer are theirs to use. Comments, single-quoted and unquoted names and non-numeric
 * numbers follow the parser features.
 */
public class ReaderBasedParser extends ReaderBasedParserBase {

  /**
   * Returned and replaced by getCodec and setCodec.
   */
  protected ObjectCodec _objectCodec;

  /** The current string value still has to be read from the input. */
  protected boolean _tokenIncomplete;

  public ReaderBasedParser(IOContext ctxt, int features, Reader r, ObjectCodec codec,
      CharsToNameCanonicalizer st) {
    // The symbol table passed in is not kept; field names are built as plain strings.
    super(ctxt, features, r);
    _objectCodec = codec;
  }

  @Override
  public ObjectCodec getCodec() {
    return _objectCodec;
  }

  @Override
  public void setCodec(ObjectCodec c) {
    _objectCodec = c;
  }

  @Override
  public JsonToken nextToken() throws IOException, JsonParseException {
    // Any cached numeric form belongs to the previous token.
    _numTypesValid = NR_UNKNOWN;
    if (_currToken == JsonToken.FIELD_NAME) {
      // The value token after a field name was already parsed by the previous call and only has to
      // be handed out.
      return nextAfterName();
    }
    if (_tokenIncomplete) {
      // The rest of a string that nobody read still has to be consumed, so that the input pointer
      // moves past its closing quote.
      _finishString();
    }
    int i = skipWS(false);
    if (i < 0) {
      close();
      return _currToken = null;
    }
    // The first character has been consumed, hence the minus one. With a row starting at index 10
    // and the character at index 12 read, the pointer is 13 and the column is 13 - 10 - 1 = 2,
    // counted from zero.
    _tokenInputTotal = _currInputProcessed + _inputPtr - 1;
    _tokenInputRow = _currInputRow;
    _tokenInputCol = _inputPtr - _currInputRowStart - 1;
    _binaryValue = null;
    if (i == ']' || i == '}') {
      // A ']' closes only an array and a '}' only an object; otherwise the error names the marker
      // that was expected.
      if (i == ']' ? !_parsingContext.inArray() : !_parsingContext.inObject()) {
        _reportMismatchedEndMarker(i, i == ']' ? '}' : ']');
      }
      _parsingContext = _parsingContext.getParent();
      return _currToken = i == ']' ? JsonToken.END_ARRAY : JsonToken.END_OBJECT;
    }
    // After the first entry of an array or object, each further entry must be preceded by a comma.
    if (_parsingContext.expectComma()) {
      if (i != ',') {
        _reportUnexpectedChar(i, "was expecting comma to separate " + _parsingContext.getTypeDesc() + " entries");
      }
      i = skipWS(true);
    }
    boolean inObject = _parsingContext.inObject();
    if (inObject) {
      // In an object every entry starts with a name, then a colon; the value's first token is read
      // in the same call.
      _parsingContext.setCurrentName(parseFieldName(i));
      _currToken = JsonToken.FIELD_NAME;
      i = skipWS(true);
      if (i != ':') {
        _reportUnexpectedChar(i, "was expecting a colon to separate field name and value");
      }
      i = skipWS(true);
    }
    JsonToken t;
    switch (i) {
    case '"':
      // Only the opening quote is consumed; the text is read when it is first asked for.
      _tokenIncomplete = true;
      t = JsonToken.VALUE_STRING;
      break;
    case '[':
    case '{':
      t = i == '[' ? JsonToken.START_ARRAY : JsonToken.START_OBJECT;
      // In an object the context is opened by nextAfterName, when the held token is handed out.
      if (!inObject) {
        openContext(t);
      }
      break;
    case 't':
      _matchToken("true", 1);
      t = JsonToken.VALUE_TRUE;
      break;
    case 'f':
      _matchToken("false", 1);
      t = JsonToken.VALUE_FALSE;
      break;
    case 'n':
      _matchToken("null", 1);
      t = JsonToken.VALUE_NULL;
      break;
    default:
      // A minus sign or digit starts a number; anything else goes to the hook that subclasses can
      // override.
      t = i == '-' || i >= '0' && i <= '9' ? parseNumberText(i) : _handleUnexpectedValue(i);
    }
    if (inObject) {
      // The caller first sees FIELD_NAME; the value token waits in _nextToken for the next call.
      _nextToken = t;
      return _currToken;
    }
    return _currToken = t;
  }

  private JsonToken nextAfterName() {
    // Resets the state of the previous name before the value token becomes current.
    _nameCopied = false;
    JsonToken t = _nextToken;
    _nextToken = null;
    openContext(t);
    return _currToken = t;
  }

  private void openContext(JsonToken t) {
    if (t == JsonToken.START_ARRAY) {
      _parsingContext = _parsingContext.createChildArrayContext(_tokenInputRow, _tokenInputCol);
    } else if (t == JsonToken.START_OBJECT) {
      _parsingContext = _parsingContext.createChildObjectContext(_tokenInputRow, _tokenInputCol);
    }
  }

  /** The next character that is no whitespace or comment; -1 at the end of the input, unless required. */
  private int skipWS(boolean required) throws IOException, JsonParseException {
    // Refills the buffer as needed; a character above space ends the scan unless it starts a
    // comment.
    while (_inputPtr < _inputEnd || loadMore()) {
      int i = _inputBuffer[_inputPtr++];
      if (i == '/') {
        skipComment();
      } else if (i > ' ') {
        return i;
      } else if (i == '\n') {
        _currInputRow++;
        _currInputRowStart = _inputPtr;
      } else if (i != ' ' && i != '\t' && i != '\r') {
        _throwInvalidSpace(i);
      }
    }
    if (required) {
      // Inside a structure, after a comma or name, the end of input is an error rather than a
      // normal end.
      _reportInvalidEOF(" within/between " + _parsingContext.getTypeDesc() + " entries");
    }
    _handleEOF();
    return -1;
  }

  private void skipComment() throws IOException, JsonParseException {
    if (!isEnabled(Feature.ALLOW_COMMENTS)) {
      _reportUnexpectedChar('/', "maybe a (non-standard) comment? (not recognized as one since Feature 'ALLOW_COMMENTS' not enabled for parser)");
    }
    char c = getNextChar(" in a comment");
    // A line comment stops before its newline, so that skipWS counts the row.
    if (c == '/') {
      // to the end of the line, whose new line skipWS counts
      while ((_inputPtr < _inputEnd || loadMore()) && _inputBuffer[_inputPtr] != '\n') {
        _inputPtr++;
      }
      return;
    }
    if (c != '*') {
      _reportUnexpectedChar(c, "was expecting either '*' or '/' for a comment");
    }
    for (char prev = 0;; prev = c) {
      c = getNextChar(" in a comment");
      if (c == '\n') {
        _currInputRow++;
        _currInputRowStart = _inputPtr;
      } else if (prev == '*' && c == '/') {
        return;
      }
    }
  }

  private String parseFieldName(int i) throws IOException, JsonParseException {
    // Double quotes always start a name; single quotes only when ALLOW_SINGLE_QUOTES is enabled.
    if (i == '"' || i == '\'' && isEnabled(Feature.ALLOW_SINGLE_QUOTES)) {
      _textBuffer.emptyAndGetCurrentSegment();
      readQuoted((char) i, "field name");
      return _textBuffer.contentsAsString();
    }
    // Unquoted names need ALLOW_UNQUOTED_FIELD_NAMES and follow Java identifier rules: in {abc1:
    // 2} the name is "abc1", ending at the colon.
    if (!isEnabled(Feature.ALLOW_UNQUOTED_FIELD_NAMES) || !Character.isJavaIdentifierStart(i)) {
      _reportUnexpectedChar(i, "was expecting double-quote to start field name");
    }
    StringBuilder sb = new StringBuilder().append((char) i);
    while ((_inputPtr < _inputEnd || loadMore()) && Character.isJavaIdentifierPart(_inputBuffer[_inputPtr])) {
      sb.append(_inputBuffer[_inputPtr++]);
    }
    return sb.toString();
  }

  /** Appends the rest of a quoted text, up to the closing quote, to the text buffer. */
  private void readQuoted(char quote, String what) throws IOException, JsonParseException {
    while (true) {
      // The end of the input before the closing quote is an error.
      if (_inputPtr >= _inputEnd && !loadMore()) {
        _reportInvalidEOF(": was expecting closing quote for a " + what);
      }
      char c = _inputBuffer[_inputPtr++];
      if (c == quote) {
        return;
      }
      if (c == '\\') {
        c = _decodeEscaped();
      } else if (c < ' ') {
        _throwUnquotedSpace(c, what);
      }
      _textBuffer.append(c);
    }
  }

  @Override
  protected void _finishString() throws IOException, JsonParseException {
    _tokenIncomplete = false;
    // The text buffer is emptied first, so that it holds only this string.
    _textBuffer.emptyAndGetCurrentSegment();
    _finishString2();
  }

  /** Reads the string value up to its closing quote, after what the text buffer holds. */
  protected void _finishString2() throws IOException, JsonParseException {
    _tokenIncomplete = false;
    readQuoted('"', "string value");
  }

  protected JsonToken _handleApostropheValue() throws IOException, JsonParseException {
    // Reads a single-quoted string value into an emptied text buffer.
    _textBuffer.emptyAndGetCurrentSegment();
    readQuoted('\'', "string value");
    return JsonToken.VALUE_STRING;
  }

  @Override
  protected char _decodeEscaped() throws IOException, JsonParseException {
    char c = getNextChar(" in character escape sequence");
    switch (c) {
    case 'b':
      return '\b';
    case 't':
      return '\t';
    case 'n':
      return '\n';
    case 'f':
      return '\f';
    case 'r':
      return '\r';
    case '"':
    case '/':
    case '\\':
      return c;
    case 'u':
      int value = 0;
      for (int i = 0; i < 4; i++) {
        int digit = Character.digit(getNextChar(" in character escape sequence"), 16);
        if (digit < 0) {
          _reportError("expected a hex-digit for character escape sequence");
        }
        value = value << 4 | digit;
      }
      return (char) value;
    default:
      // Any other escaped character goes to Jackson's handler for unrecognized escapes.
      return _handleUnrecognizedCharacterEscape(c);
    }
  }

  /** A number starting with ch, its text in the text buffer. */
  protected JsonToken parseNumberText(int ch) throws IOException, JsonParseException {
    boolean negative = ch == '-';
    _textBuffer.emptyAndGetCurrentSegment();
    _textBuffer.append((char) ch);
    if (negative) {
      if (_inputPtr >= _inputEnd && !loadMore()) {
        _reportInvalidEOFInValue();
      }
      // Only peeked at: a digit stays for the loop below, and anything else is consumed and passed
      // on.
      ch = _inputBuffer[_inputPtr];
      if (ch < '0' || ch > '9') {
        _inputPtr++;
        return _handleInvalidNumberStart(ch, true);
      }
    }
    // Counts the digits of the integer, fraction and exponent parts; a first digit already in the
    // buffer counts as one. "-12.5e+3" gives 2, 1 and 1.
    int[] lengths = new int[3];
    int part = 0;
    lengths[0] = negative ? 0 : 1;
    while (_inputPtr < _inputEnd || loadMore()) {
      char c = _inputBuffer[_inputPtr];
      if (c >= '0' && c <= '9') {
        lengths[part]++;
      } else if (c == '.' && part == 0) {
        part = 1;
      } else if ((c == 'e' || c == 'E') && part < 2) {
        part = 2;
      } else if (!((c == '-' || c == '+') && part == 2 && lengths[2] == 0)) {
        break;
      }
      _textBuffer.append(c);
      _inputPtr++;
    }
    // "1." or "1e" have no digits after the marker and are rejected.
    if (part == 1 && lengths[1] == 0 || part == 2 && lengths[2] == 0) {
      // At the end of the buffer there is no character to show, so a space is reported.
      reportUnexpectedNumberChar(_inputPtr < _inputEnd ? _inputBuffer[_inputPtr] : ' ', "expected a digit");
    }
    return reset(negative, lengths[0], lengths[1], lengths[2]);
  }

  protected JsonToken _handleInvalidNumberStart(int ch, boolean negative) throws IOException, JsonParseException {
    // The 'I' is already consumed, so the match starts at its second character and checks only
    // what is buffered; the seven characters after it are then skipped.
    if (ch == 'I' && _matchToken2("Infinity", 1)) {
      _inputPtr += 7;
      if (isEnabled(Feature.ALLOW_NON_NUMERIC_NUMBERS)) {
        // The text is "-INF" or "+INF", the value the matching infinity.
        return resetAsNaN(negative ? "-INF" : "+INF", negative ? Double.NEGATIVE_INFINITY : Double.POSITIVE_INFINITY);
      }
      _reportError("Non-standard token 'Infinity': enable JsonParser.Feature.ALLOW_NON_NUMERIC_NUMBERS to allow");
    }
    reportUnexpectedNumberChar(ch, "expected digit (0-9) to follow minus sign, for valid numeric value");
    return null;
  }

  /** A value that no JSON value starts with: an error here, a subclass may take more values. */
  protected JsonToken _handleUnexpectedValue(int ch) throws IOException, JsonParseException {
    // The base parser accepts no other values; a subclass can override this to accept more.
    _reportUnexpectedChar(ch, "expected a valid value (number, String, array, object, 'true', 'false' or 'null')");
    return null;
  }

  /**
   * Whether the buffered input goes on with matchStr from its index i, the character before
   * _inputPtr being matchStr's i-1; nothing is consumed.
   */
  protected boolean _matchToken2(String matchStr, int i) {
    // Works on a copy of the pointer, so a failed match leaves the input as it was.
    int ptr = _inputPtr;
    for (; i < matchStr.length(); i++, ptr++) {
      if (ptr >= _inputEnd || _inputBuffer[ptr] != matchStr.charAt(i)) {
        return false;
      }
    }
    return true;
  }

  @Override
  public String getText() throws IOException, JsonParseException {
    JsonToken t = _currToken;
    // Completes a lazily read string before its text is returned.
    if (t == JsonToken.VALUE_STRING && _tokenIncomplete) {
      _finishString();
    }
    if (t == JsonToken.FIELD_NAME) {
      return _parsingContext.getCurrentName();
    }
    if (t == JsonToken.VALUE_STRING || t == JsonToken.VALUE_NUMBER_INT || t == JsonToken.VALUE_NUMBER_FLOAT) {
      return _textBuffer.contentsAsString();
    }
    // Other tokens give their fixed text, such as "true" or "{"; no token gives null.
    return t == null ? null : t.asString();
  }

  @Override
  public char[] getTextCharacters() throws IOException, JsonParseException {
    // A fresh array from the text each time, so its offset is always 0.
    String text = getText();
    return text == null ? null : text.toCharArray();
  }

  @Override
  public int getTextLength() throws IOException, JsonParseException {
    String text = getText();
    return text == null ? 0 : text.length();
  }

  @Override
  public int getTextOffset() {
    return 0;
  }

  @Override
  public byte[] getBinaryValue(Base64Variant b64variant) throws IOException, JsonParseException {
    // Only string values can be read as base64.
    if (_currToken != JsonToken.VALUE_STRING) {
      _reportError("Current token (" + _currToken + ") not VALUE_STRING, can not access as binary");
    }
    ByteArrayBuilder builder = new ByteArrayBuilder();
    _decodeBase64(getText(), builder, b64variant);
    return builder.toByteArray();
  }
}
