// Stand-in for a library of the maker that can't be had; written from this project's callers.
package org.talend.transform.runtime.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URI;
import java.net.URL;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;
import java.time.temporal.ChronoUnit;
import java.time.temporal.IsoFields;
import java.time.temporal.TemporalAccessor;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.transform.common.utils.ArithmeticUtils;

/**
 * Static functions that maps call while they run, both from Java and from the generated queries
 * (by name). They work on the execution context of the current thread
 * (MapExecutionRuntimeContextManager); values come and go in their XML Schema text form.
 */
public class RuntimeSupport {

    private static final Logger _log = LoggerFactory.getLogger(RuntimeSupport.class);

    /** Status item codes: a validation failed, a value could not be cast, a value has a wrong length, a value is not in its list. */
    public static final int CODE_VALIDATION = 305, CODE_CAST = 307, CODE_LENGTH = 308, CODE_VALUES = 309;

    /** Values kept between map runs by putValueToExternalMap. */
    private static final Map<String, Object> _externalMap = new ConcurrentHashMap<>();

    /** Variables of code that runs outside a map run. */
    private static final Map<String, String> _variables = new ConcurrentHashMap<>();

    /** Reads xs:date and xs:dateTime values, with or without a time zone. */
    private static final DateTimeFormatter ISO = new DateTimeFormatterBuilder()
        .append(DateTimeFormatter.ISO_LOCAL_DATE).optionalStart().appendLiteral('T')
        .append(DateTimeFormatter.ISO_LOCAL_TIME).optionalEnd().optionalStart().appendOffsetId()
        .optionalEnd().parseDefaulting(ChronoField.HOUR_OF_DAY, 0).toFormatter(Locale.ROOT);

    private static final DateTimeFormatter DATE_TIME_MILLIS =
        DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.ROOT);

    protected RuntimeSupport() {
    }

    private static MapExecutionRuntimeContext ec() {
        return MapExecutionRuntimeContextManager.get();
    }

    /** Reports a value problem of mapElem as an error of the running map (logged outside a run). */
    protected static StatusItem report(int code, String mapElem, String text, Throwable ex) {
        MapExecutionRuntimeContext ec = ec();
        if (ec == null) {
            _log.warn(mapElem + ": " + text, ex);
            return null;
        }
        StatusItem si = ec.addItem(SeverityLevel.ERROR, code, ex);
        si.addDescription(201, null, text);
        if (mapElem != null) {
            ec.addMapNode(si, mapElem);
        }
        return si;
    }

    // ---------------------------------------------------------------- properties and variables

    /** The execution property of the current run, else the Java system property; null if none. */
    public static Object getExecProperty(String name) {
        MapExecutionRuntimeContext ec = ec();
        Object value = ec != null && ec.getExecutionProperties() != null ? ec.getExecutionProperties().get(name) : null;
        return value != null ? value : System.getProperty(name);
    }

    /** Replaces ${name} references by execution properties, system properties or environment variables. */
    public static String replaceExecProperties(String text) {
        MapExecutionRuntimeContext ec = ec();
        return PropertiesInterpolator.replace(ec != null ? ec.getExecutionProperties() : null, text);
    }

    private static Map<String, String> variables(boolean create) {
        MapExecutionRuntimeContext ec = ec();
        if (ec == null) {
            return _variables;
        }
        if (ec.getVariableMap() == null && create) {
            ec.setVariableMap(new HashMap<>());
        }
        return ec.getVariableMap();
    }

    /** Sets a variable of the current run; returns the empty sequence to the query. */
    public static void setVariable(String name, String value) {
        if (value == null) {
            variables(true).remove(name);
        } else {
            variables(true).put(name, value);
        }
    }

    public static Object getVariable(String name) {
        Map<String, String> vars = variables(false);
        return vars != null ? vars.get(name) : null;
    }

    /** Keeps a value for later runs; a null value removes the key. */
    public static void putValueToExternalMap(String key, Object value) {
        if (key == null) {
            return;
        }
        if (value == null) {
            _externalMap.remove(key);
        } else {
            _externalMap.put(key, value);
        }
    }

    public static Object getValueFromExternalMap(String key) {
        return key != null ? _externalMap.get(key) : null;
    }

    /**
     * Increments the number kept in a local file (created holding 0) and returns the new number.
     * The file is locked while doing so, so processes running at once get distinct numbers.
     */
    public static long getFileSequenceNumber(String path) {
        path = replaceExecProperties(path);
        try (RandomAccessFile file = new RandomAccessFile(path, "rw"); FileLock lock = file.getChannel().lock()) {
            String text = file.length() > 0 ? file.readLine() : null;
            long seq = text == null || text.trim().isEmpty() ? 1 : Long.parseLong(text.trim()) + 1;
            file.setLength(0);
            file.write(Long.toString(seq).getBytes(StandardCharsets.US_ASCII));
            return seq;
        } catch (IOException | NumberFormatException e) {
            report(CODE_VALIDATION, null, "Sequence file " + path + ": " + e.getMessage(), e);
            return -1;
        }
    }

    // ---------------------------------------------------------------- dates

    private static TemporalAccessor parseIso(String value) {
        return ISO.parse(value.trim());
    }

    /** The xs:dateTime text of a date and time with, when it has one, its offset. */
    private static String toDateTime(LocalDateTime dt, ZoneOffset offset) {
        return offset != null ? dt.atOffset(offset).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)
            : dt.format(DateTimeFormatter.ISO_LOCAL_DATE_TIME);
    }

    private static ZoneOffset offset(TemporalAccessor t) {
        return t.isSupported(ChronoField.OFFSET_SECONDS) ? ZoneOffset.from(t) : null;
    }

    /** The current time as xs:dateTime with milliseconds and offset. */
    public static String formatDateTime(OffsetDateTime dateTime) {
        return dateTime.format(DATE_TIME_MILLIS);
    }

    private static final ChronoUnit[] ADD_UNITS = {null, ChronoUnit.YEARS, ChronoUnit.MONTHS, ChronoUnit.WEEKS,
        ChronoUnit.DAYS, ChronoUnit.HOURS, ChronoUnit.MINUTES, ChronoUnit.SECONDS, ChronoUnit.MILLIS};

    /**
     * Adds amount units (1 years, 2 months, 3 weeks, 4 days, 5 hours, 6 minutes, 7 seconds,
     * 8 milliseconds) to an xs:dateTime; null (reported) if the value is not a date.
     */
    public static Object addToDateTime(int what, int amount, String value, String mapElem) {
        if (value == null || value.isEmpty()) {
            return null;
        }
        try {
            TemporalAccessor t = parseIso(value);
            return toDateTime(LocalDateTime.from(t).plus(amount, ADD_UNITS[what]), offset(t));
        } catch (RuntimeException e) {
            report(ConversionException.CODE, mapElem, "Can't add to date/time value: " + value, e);
            return null;
        }
    }

    /**
     * Extracts a part of an xs:dateTime: 1 date, 2 time, 3 year, 4 month, 5 day of month, 6 hour,
     * 7 minute, 8 second, 9 millisecond, 10 time zone, 11 day of year, 12 day of week (Monday 1),
     * 13 ISO week of year.
     */
    public static Object extractFromDateTime(int what, String value, String mapElem) {
        if (value == null || value.isEmpty()) {
            return null;
        }
        try {
            TemporalAccessor t = parseIso(value);
            LocalDateTime dt = LocalDateTime.from(t);
            switch (what) {
            case 1: return dt.toLocalDate().toString() + (offset(t) != null ? offset(t).getId() : "");
            case 2: return dt.toLocalTime().format(DateTimeFormatter.ISO_LOCAL_TIME) + (offset(t) != null ? offset(t).getId() : "");
            case 3: return dt.getYear();
            case 4: return dt.getMonthValue();
            case 5: return dt.getDayOfMonth();
            case 6: return dt.getHour();
            case 7: return dt.getMinute();
            case 8: return dt.getSecond();
            case 9: return dt.get(ChronoField.MILLI_OF_SECOND);
            case 10: return offset(t) != null ? offset(t).getId() : "";
            case 11: return dt.getDayOfYear();
            case 12: return dt.getDayOfWeek().getValue();
            case 13: return dt.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR);
            default: throw new IllegalArgumentException("Unknown part " + what);
            }
        } catch (RuntimeException e) {
            report(ConversionException.CODE, mapElem, "Can't extract from date/time value: " + value, e);
            return null;
        }
    }

    /** Formats an xs:date or xs:dateTime with a java.time pattern; null (reported) on failure. */
    public static Object formatDateTime(String pattern, String value, String mapElem) {
        if (value == null || value.isEmpty()) {
            return null;
        }
        try {
            TemporalAccessor t = parseIso(value);
            DateTimeFormatter f = DateTimeFormatter.ofPattern(pattern, Locale.ROOT);
            return offset(t) != null ? f.format(LocalDateTime.from(t).atOffset(offset(t))) : f.format(LocalDateTime.from(t));
        } catch (RuntimeException e) {
            report(ConversionException.CODE, mapElem, "Can't format date/time value " + value + " with " + pattern, e);
            return null;
        }
    }

    /**
     * Reads a value with a java.time pattern into an xs:dateTime; missing fields default to
     * 1970-01-01 and midnight. Null (reported) on failure.
     */
    public static Object parseDateTime(String pattern, String value, String mapElem) {
        if (value == null || value.isEmpty()) {
            return null;
        }
        try {
            TemporalAccessor t = new DateTimeFormatterBuilder().appendPattern(pattern)
                .parseDefaulting(ChronoField.YEAR_OF_ERA, 1970).parseDefaulting(ChronoField.MONTH_OF_YEAR, 1)
                .parseDefaulting(ChronoField.DAY_OF_MONTH, 1).parseDefaulting(ChronoField.HOUR_OF_DAY, 0)
                .toFormatter(Locale.ROOT).parse(value);
            return toDateTime(LocalDateTime.from(t), offset(t));
        } catch (RuntimeException e) {
            report(ConversionException.CODE, mapElem, "Can't parse date/time value " + value + " with " + pattern, e);
            return null;
        }
    }

    /** An xs:dateTime as xs:date, keeping its time zone. */
    public static Object convertDateTimeToDate(String mapElem, int side, String value) {
        return value == null || value.isEmpty() ? value : extractFromDateTime(1, value, mapElem);
    }

    /**
     * Converts a date/time value between its data format and its XML Schema form with the date
     * converter of the run (input true: from the data format). The value is returned unchanged
     * when the format needs no conversion; null when it does not match the format.
     */
    public static String convertDataDate(boolean input, int dataType, int dataFormat, int minSize, int maxSize,
                                         String elemPath, String value) {
        MapExecutionRuntimeContext ec = ec();
        if (value == null || value.isEmpty() || ec == null) {
            return value;
        }
        DateConverter dc = ec.getDateConverter();
        char[] ch = value.toCharArray();
        try {
            int len = dc.convert(input, ch, 0, ch.length, minSize, maxSize, dataType, dataFormat, elemPath, null);
            return len < 0 ? value : new String(dc.getOutputBuffer(), 0, len);
        } catch (ConversionException e) {
            report(ConversionException.CODE, elemPath, e.getMessage(), e);
            return null;
        }
    }

    // ---------------------------------------------------------------- numbers and strings

    private static BigDecimal decimal(String value) {
        return new BigDecimal(value.trim().replaceFirst("^\\+", ""));
    }

    /** Left-pads the digits before the decimal point with zeros to the padding's length. */
    private static String pad(String number, String padding) {
        boolean neg = number.startsWith("-");
        String digits = neg ? number.substring(1) : number;
        int point = digits.indexOf('.');
        int intLen = point < 0 ? digits.length() : point;
        StringBuilder sb = new StringBuilder(neg ? "-" : "");
        for (int i = intLen; i < (padding != null ? padding.length() : 0); i++) {
            sb.append('0');
        }
        return sb.append(digits).toString();
    }

    /**
     * Formats a number with a DecimalFormat pattern such as "0000" (zero padded), keeping its
     * fraction digits. Null or empty stays as it is.
     */
    public static String formatNumber(int minTimes, String pattern, String value) throws ParseException {
        if (value == null || value.trim().isEmpty()) {
            return value;
        }
        DecimalFormat df = new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.ROOT));
        df.setParseBigDecimal(true);
        BigDecimal n = (BigDecimal)df.parse(value.trim().replaceFirst("^\\+", ""));
        df.setMinimumFractionDigits(Math.max(n.scale(), 0));
        df.setGroupingUsed(false);
        return df.format(n);
    }

    /** Right-pads a string with spaces to minSize. */
    public static String fixupOutputString(int minTimes, int minSize, String value) {
        if (value == null || value.isEmpty() && minTimes == 0) {
            return value;
        }
        StringBuilder sb = new StringBuilder(value);
        while (sb.length() < minSize) {
            sb.append(' ');
        }
        return sb.toString();
    }

    /** A float or double in plain decimal form (no exponent), zero padded to the padding's length. */
    public static String fixupOutputFloat(int minTimes, String padding, String value) {
        if (value == null || value.isEmpty() || value.endsWith("NaN") || value.endsWith("INF")) {
            return value;
        }
        BigDecimal n = decimal(value).stripTrailingZeros();
        return pad((n.scale() < 0 ? n.setScale(0) : n).toPlainString(), padding);
    }

    /**
     * A decimal with decimalPositions fraction digits (0 rounds to an integer, -1 leaves the
     * scale as it is); when decimalSignImplied the decimal point is left out (implied decimal).
     */
    public static String fixupOutputDecimal(int minTimes, String padding, int decimalPositions,
                                            boolean decimalSignImplied, String value) {
        if (value == null || value.isEmpty()) {
            return value;
        }
        BigDecimal n = decimal(value);
        if (decimalPositions >= 0) {
            n = n.setScale(decimalPositions, RoundingMode.HALF_UP);
        }
        String s = n.toPlainString();
        return pad(decimalSignImplied ? s.replace(".", "") : s, padding);
    }

    public static String fixupOutputImpliedDecimal(int minTimes, String padding, int decimalPositions, String value) {
        return fixupOutputDecimal(minTimes, padding, Math.max(decimalPositions, 0), true, value);
    }

    /** Reads an implied decimal: "1234" with 2 positions is 12.34; a value with a point stays. */
    public static String fixupInputImpliedDecimal(int decimalPositions, String value) {
        if (value == null || value.trim().isEmpty() || value.indexOf('.') >= 0) {
            return value;
        }
        try {
            return decimal(value).movePointLeft(decimalPositions).toPlainString();
        } catch (NumberFormatException e) {
            return value;
        }
    }

    public static String round(String value, String scale, String roundMode) {
        BigDecimal n = ArithmeticUtils.round(value, scale, roundMode);
        return n != null ? n.toPlainString() : null;
    }

    /** The 1-based position of sub in value, -1 when not found. */
    public static int indexOf(String value, String sub) {
        if (value == null || sub == null) {
            return -1;
        }
        int i = value.indexOf(sub);
        return i < 0 ? -1 : i + 1;
    }

    /** The values without leading and trailing white space, joined. */
    public static String trimString(String... values) {
        StringBuilder sb = new StringBuilder();
        for (String v : values) {
            if (v != null) {
                sb.append(v.strip());
            }
        }
        return sb.toString();
    }

    /** True if value is one of the comma separated strings of list (each trimmed). */
    public static Object stringInList(String value, String list) {
        if (value == null || list == null) {
            return Boolean.FALSE;
        }
        for (String s : list.split(",")) {
            if (s.trim().equals(value)) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    // ---------------------------------------------------------------- query support

    /** Does nothing; called where the query must not be optimized away. */
    public static void nullFunction() {
    }

    public static void nullFunction2() {
    }

    /** Saves the value of an output element for the context and returns it. */
    public static String saveOutputValue(String elem, String value, Object context) {
        MapExecutionRuntimeContext ec = ec();
        if (ec != null) {
            ec.saveOutputValue(elem, value, context);
        }
        return value;
    }

    public static Object getSavedOutputValue(String elem, Object context) {
        MapExecutionRuntimeContext ec = ec();
        return ec != null ? ec.getSavedOutputValue(elem, context) : null;
    }

    /** Saves the items of an iteration for each of the contexts and returns them. */
    public static Object saveIterValue(String elem, Object values, Object contexts) {
        MapExecutionRuntimeContext ec = ec();
        if (ec != null) {
            ec.saveOutputIterValues(elem, new ArrayList<>(ec.sequenceToList(values)), ec.sequenceToList(contexts));
        }
        return values;
    }

    public static Object getSavedIterValue(String elem, Object context) {
        MapExecutionRuntimeContext ec = ec();
        return ec != null ? ec.getSavedOutputIterValues(elem, context) : null;
    }

    public static void resetIterSaved(Object context) {
        MapExecutionRuntimeContext ec = ec();
        if (ec != null) {
            ec.resetIterSaved(context);
        }
    }

    // ---------------------------------------------------------------- validation

    /**
     * Reports the validation elements of a report list: the first is the element's own report,
     * the others the validation groups enclosing it, innermost first. Each group holds the next
     * inner one and the element's report. The generated code takes the empty result as the
     * value of the report (its function returns a sequence of any simple type).
     */
    public static void validationReport(Object reportList) {
        addReports(reportList);
    }

    private static StatusItem addReports(Object reportList) {
        MapExecutionRuntimeContext ec = ec();
        if (ec == null) {
            return null;
        }
        List<Object> list = ec.sequenceToList(reportList);
        List<ValidationElem> elems = new ArrayList<>();
        for (int i = 0; i < list.size(); i = elems.get(elems.size() - 1).getNextIndex()) {
            elems.add(ec.getValidationElem(list, i));
        }
        StatusItem parent = null;
        for (int i = elems.size() - 1; i >= 0; i--) {
            parent = elems.get(i).addSingleReport(parent);
        }
        return parent;
    }

    private static StatusItem report(Object reportList, int code, String name, String value) {
        MapExecutionRuntimeContext ec = ec();
        if (ec == null) {
            return null;
        }
        List<Object> list = ec.sequenceToList(reportList);
        ValidationElem ve = ec.getValidationElem(list, 0);
        if (code != 0) {
            ve.setCode(code);
        }
        ve.addDescription(202, name, value);
        List<Object> rest = list.subList(ve.getNextIndex(), list.size());
        StatusItem parent = rest.isEmpty() ? null : addReports(rest);
        return ve.addSingleReport(parent);
    }

    /** Reports a value that could not be cast to type; the empty result makes the default used. */
    public static String castFailure(Object reportList, int type, String value) {
        report(reportList, 0, "value", value);
        return null;
    }

    /** Reports a value whose length is outside minSize..maxSize (-1: no limit); returns it. */
    public static String validateLength(boolean optional, int minSize, int maxSize, Object reportList, String value) {
        int len = value != null ? value.length() : 0;
        if ((len > 0 || !optional) && (minSize > 0 && len < minSize || maxSize > 0 && len > maxSize)) {
            report(reportList, CODE_LENGTH, "length " + len + " not in " + minSize + ".." + maxSize, value);
        }
        return value;
    }

    /** Reports a value that is not one of the values remembered at valueMapInd. */
    public static void validateValue(String value, Object reportList, int valueMapInd) {
        MapExecutionRuntimeContext ec = ec();
        if (ec == null || value == null) {
            return;
        }
        Set<String> values = ec.getValueSet(valueMapInd);
        if (values != null && !values.contains(value)) {
            report(reportList, CODE_VALUES, "value", value);
        }
    }

    /**
     * True if no error or worse was reported at the line and column of the element (given as a
     * pair, -1 when unknown).
     */
    public static boolean isValid(Object lineColumn, String mapElem) {
        MapExecutionRuntimeContext ec = ec();
        if (ec == null) {
            return true;
        }
        List<Object> lc = ec.sequenceToList(lineColumn);
        int line = lc.isEmpty() ? -1 : ((Number)lc.get(0)).intValue();
        int column = lc.size() < 2 ? -1 : ((Number)lc.get(1)).intValue();
        return line < 0 || !hasError(ec.getStatusItems(), line, column);
    }

    private static boolean hasError(List<StatusItem> items, int line, int column) {
        if (items != null) {
            for (StatusItem si : items) {
                if (si.getSeverity() >= SeverityLevel.ERROR.getNumValue() && si.getLineNumber() == line
                    && (column <= 0 || si.getColumnNumber() == column) || hasError(si.getContainedItems(), line, column)) {
                    return true;
                }
            }
        }
        return false;
    }

    // ---------------------------------------------------------------- binary

    /**
     * The bytes of a value: a sequence of byte values (the empty one comes as null, one value as
     * its text), or the base64 text of a binary input element (its node, or the text).
     */
    private static byte[] bytes(MapExecutionRuntimeContext ec, Object value) {
        if (value instanceof byte[]) {
            return (byte[])value;
        }
        List<Object> items = value == null ? List.of() : value instanceof String ? List.of(value) : ec.sequenceToList(value);
        if (items.size() == 1 && !(items.get(0) instanceof Number)) {
            String s = ec.valueToString(items.get(0));
            return s.matches("-?[0-9]{1,3}") ? new byte[] { Byte.parseByte(s) } : Base64.getMimeDecoder().decode(s);
        }
        byte[] b = new byte[items.size()];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte)((Number)items.get(i)).intValue();
        }
        return b;
    }

    /**
     * Converts bytes (a sequence of byte values) to a value of dataType in dataFormat (fromBinary
     * true), or a value to its bytes.
     */
    public static Object convertDataFromBinary(boolean fromBinary, int dataType, int dataFormat, Object outElem,
                                               Object value) {
        MapExecutionRuntimeContext ec = ec();
        BinaryConverter bc = ec != null ? ec.getBinaryConverter() : new DataFormatConverterBinary();
        try {
            return fromBinary ? bc.fromBinary(bytes(ec, value), dataType, dataFormat)
                : bc.toBinary(value == null ? "" : ec != null ? ec.valueToString(value) : value.toString(), dataType, dataFormat);
        } catch (ConversionException e) {
            report(ConversionException.CODE, null, e.getMessage(), e);
            return null;
        }
    }

    /** Writes bytes to a file, given by path or file: URL. */
    public static void putBytesUrl(String url, Object value) throws IOException {
        Files.write(path(url), bytes(ec(), value));
    }

    private static Path path(String url) {
        return url.startsWith("file:") ? Paths.get(URI.create(url)) : Paths.get(url);
    }

    /** The bytes read from a URL or file path. */
    public static byte[] getBytesUrl(String url) throws IOException {
        if (url.indexOf(':') <= 1 || url.startsWith("file:")) {
            return Files.readAllBytes(path(url));
        }
        try (InputStream is = new URL(url).openStream()) {
            return is.readAllBytes();
        }
    }
}
