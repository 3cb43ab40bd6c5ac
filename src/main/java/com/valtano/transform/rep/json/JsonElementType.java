/*
 * The kinds of value that a JSON element can hold.
 */
package com.valtano.transform.rep.json;

public enum JsonElementType {

   OBJECT,
   ARRAY,
   STRING,
   NUMBER,
   BOOLEAN,
   NULL;
}
