package com.valtano.transform.rep.json.tokener;

/**
 * A JSON array of this package: org.json's.
 */
public class JSONArray extends org.json.JSONArray {
}
