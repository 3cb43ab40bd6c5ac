// Stand-in for a library of the maker that can't be had; written from this project's callers.
package org.talend.transform.runtime.common;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.avro.Schema;

/**
 * The names data formats (structure element data format numbers) have in the
 * "talend.data.format" property of Avro schemas.
 */
public class CommonDataFormats {

    private static final String NAMES = "100 binary 101 character 102 binary_little 103 binary_big 501 base64 502 hex "
        + "503 null_term 200 packed 201 zoned 202 packed_signed 203 zoned_leading 204 zoned_leading_sep "
        + "205 zoned_trailing_sep 206 bwz 207 zoned_bwz 208 zoned_leading_bwz 209 zoned_leading_sep_bwz "
        + "210 zoned_trailing_sep_bwz 211 ncpdp_dollar 212 sap_idoc 213 int_sap_idoc 214 avro_bytes 215 avro_fixed "
        + "301 ccyymmdd 302 yymmdd 303 ddmmyy 304 mmddyy 305 ddmmccyy 306 ccyy_mm 307 ccyy 308 calendar 309 timestamp "
        + "320 cc 321 ccyys 322 ccyyq 323 ccyymm 324 ccyymmm 325 ccyymmb 326 ccyymma 327 ccyymmw 328 ccyyww 330 yy "
        + "331 yys 332 yymm 333 yymma 334 yymmmdd 335 yyww 336 yywwd 337 yyddd 338 yddd 340 mm 341 mmm 342 mmyy "
        + "343 mmmccyy 345 mmddccyy 346 mmdd 350 ww 360 dd 361 ddd 401 hhmm 402 hhmmssdd 403 hhmmss 404 mmmmss "
        + "602 ccyymmddhhmm 603 ccyymmddthhmm 604 ccyymmddhhmmss 605 ccyymmddhhmmzhhmm 606 yymmddhhmm "
        + "607 yymmddhhmmss 608 ddmmyyhhmm 609 ddmmccyyhhmm 610 mmddhhmm 611 ddhhmm";

    /** Data format number to its Avro name. */
    public static final Map<Integer, String> DF_TO_AVRO_SCHEMA;

    private static final Map<String, Integer> AVRO_SCHEMA_TO_DF = new HashMap<>();

    static {
        Map<Integer, String> map = new HashMap<>();
        String[] parts = NAMES.split(" ");
        for (int i = 0; i < parts.length; i += 2) {
            map.put(Integer.valueOf(parts[i]), parts[i + 1]);
            AVRO_SCHEMA_TO_DF.put(parts[i + 1], Integer.valueOf(parts[i]));
        }
        DF_TO_AVRO_SCHEMA = Collections.unmodifiableMap(map);
    }

    /** The data format of an Avro name; null when the name is null or unknown. */
    public static Integer toOriginalDataFormat(String name) {
        return name != null ? AVRO_SCHEMA_TO_DF.get(name) : null;
    }

    /** The data format of a decimal schema: its packed/zoned/... format, else 0 (the default). */
    public static int toDecimalDataFormat(Schema schema) {
        Integer df = toOriginalDataFormat(schema.getProp("talend.data.format"));
        return df != null && df / 100 == 2 ? df : 0;
    }
}
