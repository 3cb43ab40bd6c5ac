package com.valtano.transform.rep.json.tokener;

import java.util.Iterator;

/**
 * Static helpers that merge sample JSON objects into one object covering every key seen, for
 * schema building.
 */
public class JSONTokenTool {

    
    /*
     * Checks that an existing type possibly later on will be widened given an incoming
     * type and its value.
     * The boolean check then determines whether an aggregation is needed or not.
     */
    public static boolean widenTypes(Object existing, Object incoming) {
        // Returns true when the second argument is null, or when its numeric type fits the first:
        // Integer takes Integer, Long takes Integer or Long, Double takes any of the three.
        // widenTypes(2.5, 3) is true and widenTypes(3, 2.5) is false. A non-numeric first argument
        // always gives false.
        if (incoming == null)
            return true;

        if (existing instanceof Integer) {
            return incoming instanceof Integer;
        }
        else if (existing instanceof Long) {
            return (incoming instanceof Integer || incoming instanceof Long);
        }
        else if (existing instanceof Double) {
            return (incoming instanceof Integer || incoming instanceof Long
                    || incoming instanceof Double);
        }
        else
            return false;

    }
    
    /*
     * Recursively aggregates 2 JSONObject's that are assumed to sire from the same grand-parent.
     * So identical structure is assumed. This tool is designed to build a schema from a set of JSON
     * document
     * 
     * This tool will not retain arrays of different records as well all the following records and
     * their sub-records
     */
    public static void aggregate(JSONObject existing, JSONObject incoming)
        throws JSONException {
        if (incoming == null)
            return;

        Iterator<String> iterator = incoming.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            Object thatVal = incoming.get(key);
            Object thisVal = existing.has(key) ? existing.get(key) : JSONObject.NULL;
            // The incoming value replaces the stored one when the key is absent or null, or when
            // it is at least as wide numerically. A stored 3 and an incoming 2.5 keep 2.5.
            // Otherwise only nested objects and arrays are merged, and the stored value must be of
            // the same kind. Other scalars keep the stored value.
            if (JSONObject.NULL.equals(thisVal) || widenTypes(thatVal, thisVal))
                existing.put(key, thatVal);
            else if (thatVal instanceof JSONObject) {
                JSONObject thatValJsonObject = (JSONObject) thatVal;
                JSONObject thisValJsonObject = (JSONObject) thisVal;

                aggregate(thisValJsonObject, thatValJsonObject);
            }
            else if (thatVal instanceof JSONArray) {
                JSONArray thatValJsonArray = (JSONArray) thatVal;
                JSONArray thisValJsonArray = (JSONArray) thisVal;

                aggregate(thisValJsonArray, thatValJsonArray);
            }
        }
    }

    /*
    * Aggregates each JSONObject of the incoming JSONArray into the first JSONObject
    * of the existing JSONArray. Other elements of the incoming array are ignored.
    */
    public static void aggregate(final JSONArray existing, final JSONArray incoming)
        throws JSONException {
        Iterator iterator = incoming.iterator();
        while (iterator.hasNext()) {
            Object thatObj = iterator.next();
            if (thatObj instanceof JSONObject) {
                JSONObject thatValJsonObject = (JSONObject) thatObj;
                // Every incoming object merges into the first JSONObject of the existing array,
                // which gets an empty one added when it holds none. Non-object elements are skipped.
                JSONObject thisValJsonObject = (JSONObject) retrieve(existing, JSONObject.class);
                if (thisValJsonObject == null) {
                    thisValJsonObject = new JSONObject();
                    existing.put(thisValJsonObject);
                }

                aggregate(thisValJsonObject, thatValJsonObject);
            }
        }
    }

    public static Object retrieve(final JSONArray array, final Class targetClazz)
        throws JSONException {
        Iterator iterator = array.iterator();

        while (iterator.hasNext()) {
            Object obj = iterator.next();
            Class actualClazz = obj.getClass();
            // Requires an exact class match, so subclasses are not returned. Gives null when there
            // is no match.
            if (actualClazz == targetClazz)
                return obj;
        }

        return null;
    }
}
