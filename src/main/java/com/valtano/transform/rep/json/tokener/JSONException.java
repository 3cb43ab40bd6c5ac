package com.valtano.transform.rep.json.tokener;

/**
 * A JSON syntax error found by the {@link JSONTokener}.
 */
public class JSONException extends org.json.JSONException {

  private static final long serialVersionUID = 1L;

  public JSONException(String message) {
    super(message);
  }
}
