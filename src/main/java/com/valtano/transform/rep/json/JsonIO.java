package com.valtano.transform.rep.json;

/**
 * Defines some commonly used JSON constants such as CDATA.
 *
 */
public interface JsonIO {

   /** The constant of Root. */
   public static final String ROOT = "Root";
   
   /** The constant of CDATA. */
   public static final String CDATA = "CDATA";

   /** The constant of colon. */
   public static final String COLON = ":";
   
   /** The constant of comma. */
   public static final String COMMA = ",";

   /** The constant of empty string. */
   public static final String EMPTY = "";
   
   /** The constant of the space. */
   public static final String SPACE = " ";
   
   /** The constant of the new line. */
   public static final String NEW_LINE = "\n";
   
   /** The constant of Nil. */
   public static final String NIL = "nil";
   
   /** The constant of NULL. */
   public static final String NULL = "null";
   
   /** The constant of TRUE. */
   public static final String TRUE = "true";

   /** The annotation of jsonArrayArray. */
   public static final String JSON_ARRAY_ARRAY = "jsonArrayArray";
   
   /** The annotation of jsonMixed. */
   public static final String JSON_MIXED = "jsonMixed";
   
   /** The annotation of jsonName. */
   public static final String JSON_NAME = "jsonName";
   
   /** The annotation of jsonSuffix. */
   public static final String JSON_SUFFIX = "jsonSuffix";

   /** The ElementOccurrenceBound. */
   public static final String ELEM_OCCUR_MAX = "_osdtoccurMaxTimes";
   
   /** The ElementDataType. */
   public static final String ELEM_DATA_TYPE = "_osdtdataType";
   
   /** The ElementNullable. */
   public static final String ELEM_NULLABLE = "_osdtnullable";

   /** The ISODate symbol. */
   public static final String ISODATE = "ISODATE";
   
   /** The Number Long symbol. */
   public static final String NUMBERLONG = "NumberLong";
   
   /** The Open bracket. */
   public static final String OPEN_BRACKET = "[";
   
   /** The Closed  bracket. */
   public static final String CLOSED_BRACKET = "]";
   
   /** The Left curly bracket. */
   public static final String OPEN_CURLY = "{";
   
   /** The Right curly bracket. */
   public static final String CLOSED_CURLY = "}";
   
   /** The Left parenthesis. */
   public static final String OPEN_PARENTHESE = "(";
   
   /** The Right parenthesis. */
   public static final String CLOSED_PARENTHESE = ")";
   
   /** The Left double quotation. */
   public static final String OPEN_DOUBLE_QUOTATION = "\"";
   
   /** The Right double quotation. */
   public static final String CLOSED_DOUBLE_QUOTATION = "\"";
}
