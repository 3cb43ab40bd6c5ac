package com.valtano.transform.rep.json.tokener;

/**
 * A JSON object of this package: org.json's.
 */
public class JSONObject extends org.json.JSONObject {
}
