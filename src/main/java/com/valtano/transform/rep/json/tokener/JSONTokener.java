package com.valtano.transform.rep.json.tokener;

import java.io.Reader;

/**
 * org.json's tokener that also tracks the line and column of the last character read (1-based;
 * column 0 before the first character of a line), and reads expected characters and bare values.
 */
public class JSONTokener extends org.json.JSONTokener {

  /** A line and column of the input. */
  public static class Position {
    private long _line = 1;
    private long _col;

    public long getLine() {
      return _line;
    }

    public long getCol() {
      return _col;
    }
  }

  private Position _pos = new Position();

  private Position _prev = new Position();

  public JSONTokener(Reader reader) {
    super(reader);
  }

  @Override
  public char next() {
    char c = super.next();
    Position p = _prev;
    p._line = _pos._line;
    p._col = _pos._col;
    _prev = _pos;
    _pos = p;
    if (c == '\n') {
      _pos._line++;
      _pos._col = 0;
    } else if (c != 0) {
      _pos._col++;
    }
    return c;
  }

  @Override
  public void back() {
    super.back();
    _pos._line = _prev._line;
    _pos._col = _prev._col;
  }

  public Position getCurPosition() {
    return _pos;
  }

  /** The next non-blank character, which must be the expected one. */
  public char nextClean(char expected) {
    char c = nextClean();
    if (c != expected) {
      throw syntaxError("Expected '" + expected + "' and instead saw '" + c + "'");
    }
    return c;
  }

  /** The text of a bare value (number, true, false, null) starting with c, already read. */
  public String nextObject(char c) {
    StringBuilder sb = new StringBuilder();
    while (c >= ' ' && ",:]}/\\\"[{;=#".indexOf(c) < 0) {
      sb.append(c);
      c = next();
    }
    if (c != 0) {
      back();
    }
    String value = sb.toString().trim();
    if (value.isEmpty()) {
      throw syntaxError("Missing value");
    }
    return value;
  }

  @Override
  public JSONException syntaxError(String message) {
    return new JSONException(message + " at line " + _pos._line + ", column " + _pos._col);
  }
}
