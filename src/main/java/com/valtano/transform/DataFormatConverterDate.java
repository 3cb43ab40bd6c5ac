/*
 * Converts one date or time value per call between fixed-width raw layouts and ISO-style text, in
 * either direction: with input true it reads a raw value such as CCYYMMDD and writes CCYY-MM-DD,
 * optionally with a time, and with input false it reads the ISO text and writes the raw layout.
 * The main convert method copies its arguments into instance fields, picks a setter by data type
 * and then data format, and each setter reads _inputBuffer at the _inputIndex cursor while
 * appending to the shared _outputBuffer at _outputIndex. The result is the number of characters
 * written to the buffer from getOutputBuffer, or -1 when nothing was converted. All per-value
 * state sits in fields reset by each convert call, so an instance must run one conversion at a
 * time and each call overwrites the previous output. Two-digit years take their century from a
 * cutoff fixed at construction, and several formats parse or print through shared Joda-Time
 * formatters.
 */
package com.valtano.transform;

import com.valtano.base.LoggerSupport;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.RuntimeElemNodeImpl;
import com.valtano.transform.runtime.StatusItemImpl;
import com.valtano.transform.struct.ElemNode;
import com.valtano.util.Util;
import com.valtano.utillog.Log;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.talend.transform.runtime.common.ConversionException;
import org.talend.transform.runtime.common.DateConverter;

/**
 * Converts between date/time elements.
 */

public class DataFormatConverterDate implements DateConverter {

    private final static Log _log = LoggerSupport.makeLogger();

    // Dynamic century computation
    protected char       _currentCentury0;
    /**
     * _currentCentury0 and this field hold the first two digits of the year at construction, taken
     * in the default zone; convertDefaultCentury writes this pair ahead of a two-digit year below
     * the cutoff.
     */
    protected char       _currentCentury1;
    /**
     * The previous-century pair is the first two digits of the construction year minus 100,
     * written for two-digit years at or above _defaultCenturyStart.
     */
    protected char       _previousCentury0;
    protected char       _previousCentury1;
    /**
     * Computed once as (UTC year - 80) mod 100; for example a current year ending in 24 gives 44,
     * so two-digit years 44 to 99 take the previous century and 00 to 43 the current one.
     */
    protected int        _defaultCenturyStart;

    /**
     * Status sink taken from the execution context at construction; addError and the duration and
     * unknown-format branches add items to it.
     */
    protected ExecutionStatusInternal      _results;
    protected MapExecutionContextInternal  _ec;

    /**
     * Every formatter here is static, shared by all instances, and set to UTC, so parsed and
     * printed fields are not shifted by the default zone. This one prints the date-time side of
     * input conversions.
     */
    protected static DateTimeFormatter _yyyy_MM_dd_HHmmssDateFormat = DateTimeFormat
            .forPattern("yyyy-MM-dd'T'HH:mm:ss").withZoneUTC();

    /**
     * Parses the ISO text on output conversions through readDateTime; Joda's dateTimeParser
     * accepts a date alone or a date with a time and offset.
     */
    protected static DateTimeFormatter 
        _isoDateFormat = ISODateTimeFormat.dateTimeParser().withZoneUTC();
    
    /**
     * Prints the date-only side of input conversions when the format is not a date-time one.
     */
    protected static DateTimeFormatter _yyyy_MM_ddDateFormat = DateTimeFormat
            .forPattern("yyyy-MM-dd").withZoneUTC();

    /**
     * In Joda patterns x is the week-based year, w the week of that year, e the day of week from 1
     * (Monday) to 7, and D the day of year.
     */
    protected static DateTimeFormatter _ccyywwDateFormat = DateTimeFormat
            .forPattern("xxxxww").withZoneUTC();
    
    protected static DateTimeFormatter _yywwDateFormat = DateTimeFormat
            .forPattern("yyww").withZoneUTC();

    protected static DateTimeFormatter _ccyywweDateFormat = DateTimeFormat
            .forPattern("yyyywwe").withZoneUTC();

    protected static DateTimeFormatter _yywweDateFormat = DateTimeFormat
            .forPattern("xxwwe").withZoneUTC();

    /**
     * Used on input for YYDDD and YDDD; years parsed through yy patterns get their century from
     * Joda's own two-digit handling, not from convertDefaultCentury.
     */
    protected static DateTimeFormatter _yydddDateFormat = DateTimeFormat
            .forPattern("yyDDD").withZoneUTC();
    
    protected static DateTimeFormatter _ccyyDateFormat = DateTimeFormat
            .forPattern("yyyy").withZoneUTC();

    protected static DateTimeFormatter _yyDateFormat = DateTimeFormat
            .forPattern("yy").withZoneUTC();

    protected static DateTimeFormatter _MMDateFormat = DateTimeFormat
            .forPattern("MM").withZoneUTC();

    /**
     * Month as text; on output setDateTimeWithFormat upper-cases the printed text when
     * FORMAT_UPPERCASE is set.
     */
    protected static DateTimeFormatter _MMMDateFormat = DateTimeFormat
            .forPattern("MMM").withZoneUTC();

    protected static DateTimeFormatter _MMYYDateFormat = DateTimeFormat
            .forPattern("MMyy").withZoneUTC();

    protected static DateTimeFormatter _MMMCCYYDateFormat = DateTimeFormat
            .forPattern("MMMyyyy").withZoneUTC();

    protected static DateTimeFormatter _MMddCCYYDateFormat = DateTimeFormat
            .forPattern("MMddyyyy").withZoneUTC();
    
    protected static DateTimeFormatter _MMddDateFormat = DateTimeFormat
            .forPattern("MMdd").withZoneUTC();

    protected static DateTimeFormatter _ddDateFormat = DateTimeFormat
            .forPattern("dd").withZoneUTC();

    protected static DateTimeFormatter _DDDDateFormat = DateTimeFormat
            .forPattern("DDD").withZoneUTC();

    /**
     * Formats without a year are parsed and then given the current year (and month for ddHHmm) by
     * the option bits passed to setDateTimeWithFormat.
     */
    protected static DateTimeFormatter _MMddHHmmDateFormat = DateTimeFormat
            .forPattern("MMddHHmm").withZoneUTC();
    
    protected static DateTimeFormatter _ddHHmmDateFormat = DateTimeFormat
            .forPattern("ddHHmm").withZoneUTC();
    
    // Instance variables, these are filled in for the conversion of
    // each value
    boolean _input;
    /**
     * Result buffer, 4096 chars at construction and replaced by a larger array only when the
     * encoded output needs more room; setters write into it without bounds checks.
     */
    protected char[] _outputBuffer;
    /**
     * Next write position while converting and, once convert returns, the result length; -1 marks
     * a value that was not converted.
     */
    protected int _outputIndex;
    /**
     * The value being converted; after an input decode this is the decoded array, not the
     * caller's.
     */
    protected char[] _inputBuffer;
    /**
     * Length of the value from _inputOffset; loops that scan "to the end" stop at _inputOffset +
     * _inputLength.
     */
    protected int _inputLength;
    protected int _inputOffset;
    /**
     * Read cursor, starting at _inputOffset; setters move it forward as they consume characters,
     * and some read at fixed offsets relative to it instead.
     */
    protected int _inputIndex;
    /**
     * _elemNode and _elemName only identify the element in status items; the two DateConverter
     * entry points pass a null node.
     */
    protected RuntimeElemNode _elemNode;
    protected String _elemName;
    protected int _dataType;
    protected int _dataFormat;
    protected String _encoding;
    protected int _minSize;
    protected int _maxSize;
    

    /**
     * Value for the input argument that selects raw-to-ISO conversion; false selects ISO-to-raw.
     */
    public static final boolean INPUT = true;

    /**
     * Option bits for setDateTimeWithFormat, combined with |: replace the parsed year, replace the
     * parsed month, or upper-case the printed text.
     */
    protected static final int USE_CURRENT_YEAR = 0x01;
    protected static final int USE_CURRENT_MONTH = 0x02;
    protected static final int FORMAT_UPPERCASE = 0x04;
    
    /**
     * Readable names for the boolean arguments of the setters; passing the negated form, such as
     * !HYPHEN, selects the other case.
     */
    static final boolean HYPHEN = true;
    static final boolean HAS_CC = true;
    protected static final boolean HAS_DAY = true;
    protected static final boolean ONE_Y = true;

    /**
     * Option bits for the date-time setters: a T between date and time in the raw value, seconds
     * present, a four-digit year, and a trailing zone.
     */
    protected static final int DT_HAS_T = 0x01;
    protected static final int DT_HAS_SS = 0x02;
    protected static final int DT_HAS_CC = 0x04;
    protected static final int DT_HAS_ZONE = 0x08;
    
    /**
     * Captures the status sink and precomputes the century data once, so a long-lived instance
     * keeps the cutoff and century digits of its construction time; the cutoff uses a UTC calendar
     * while the century digits use the default zone.
     */
    public DataFormatConverterDate(MapExecutionContextInternal ec) {
        _ec = ec;
        _results = ec.getExecutionStatusInternal();

        // For dynamic century determination: two digit years at or after
        // this value belong to the previous century
        Calendar calendar = Calendar.getInstance(TimeZone
                .getTimeZone("UTC"));
        calendar.setTime(new Date());
        // Going back 80 years sets the start of the 100-year window that two-digit years are
        // placed in.
        calendar.add(Calendar.YEAR, -80);
        _defaultCenturyStart = calendar.get(Calendar.YEAR);
        // Only the last two digits are kept, so they can be compared directly with a parsed
        // two-digit year.
        _defaultCenturyStart %= 100;

        // For default century generation
        calendar = Calendar.getInstance();
        // The first two characters of the four-digit year string are the century digits, for
        // example a year beginning 20 yields '2' and '0'.
        String defCen = Integer.toString(calendar.get(Calendar.YEAR));
        _currentCentury0 = defCen.charAt(0);
        _currentCentury1 = defCen.charAt(1);

        // For previous century
        calendar.add(Calendar.YEAR, -100);
        // Same calendar moved back 100 years yields the preceding century's two digits.
        defCen = Integer.toString(calendar.get(Calendar.YEAR));
        _previousCentury0 = defCen.charAt(0);
        _previousCentury1 = defCen.charAt(1);
        
        _outputBuffer = new char[4096];
        _log.debug("DataFormatConverter created");
    }

    /**
     * Returns the live array, valid up to the length returned by the last convert; the next call
     * overwrites it, and an encoded output may replace it with a longer array.
     */
    public char[] getOutputBuffer() {
        return _outputBuffer;
    }

    /**
     * convert without an element node. A value its format can't parse (Joda's
     * IllegalArgumentException) becomes a ConversionException.
     */
    @Override
    public int convert(boolean input, char[] ch, int start, int len, int minSize, int maxSize,
        int dataType, int dataFormat, String elemName, String encoding) throws ConversionException {
        try {
            // Index and number-format failures already come back as -1 from the inner convert, so
            // only Joda's IllegalArgumentException for unparseable text reaches this catch.
            return convert(input, ch, start, len, minSize, maxSize, dataType, dataFormat, elemName, null, encoding);
        } catch (IllegalArgumentException e) {
            throw new ConversionException(e.getMessage());
        }
    }

    /** As convert, but a value that does not convert is left as it is (-1) without a report. */
    @Override
    public int convertLenient(boolean input, char[] ch, int start, int len, int minSize, int maxSize,
        int dataType, int dataFormat, String elemName, String encoding) {
        try {
            return convert(input, ch, start, len, minSize, maxSize, dataType, dataFormat, elemName, null, encoding);
        } catch (IllegalArgumentException e) {
            // Joda parse failures give the same -1 the inner convert returns for index and number
            // errors, so callers see a single no-conversion result.
            return -1;
        }
    }

    /**
     * Builds a status item from the fields set by convert: the element, the raw text from
     * _inputOffset over _inputLength, and the type and format names. It returns normally, so the
     * calling setter goes on writing output after the report.
     */
    protected void addError() {
        StatusItemImpl re = _results.addItem(4, 504);
        re.setupElemError(_elemNode, _elemName);
        re.setText(Messages.DataFormatConverterDate_DateTimeValueIncorrect + new String(_inputBuffer, _inputOffset,
                _inputLength));
        re.addDescription(202, null, new String(_inputBuffer,
                _inputOffset, _inputLength));
        re.addDescription(Messages.DataFormatConverterDate_DataType, Types.typeToString(_dataType));
        re.addDescription(Messages.DataFormatConverterDate_DataFormat, RuntimeElemNodeImpl.getDataFormatAsString(_dataFormat));
    }

    /**
     * Decodes the raw chars first when an encoding is given on input, stores the call in the
     * instance fields, dispatches on data type and then data format to one setter, and re-encodes
     * a successful output when an encoding is given. Setters that run off the end of a short value
     * or meet non-digits end in the catch blocks below.
     */
    public int convert(boolean input, char[] ch, int start, int len, int minSize, int maxSize,
        int dataType, int dataFormat, String elemName, RuntimeElemNode elemNode, String encoding) {

        if (_log.isDebugEnabled()) {
            _log.debug(new StringBuilder().append("convert: ").append(input ? "FROM INPUT " : "TO OUTPUT ")
                    .append(Types.typeToString(dataType)).append("/").
                    append(RuntimeElemNodeImpl.getDataFormatAsString(dataFormat)).
                    append(" before value: ").
                    append(new String(ch, start, len)).toString());
        }
        
        // Used only as the copy position while narrowing chars to bytes.
        int inputIndex = 0;

        // -1 means no minimum and is stored as 0.
        if (minSize == -1)
            minSize = 0;
        
        // On input, if there is an encoding, then convert the
        // input string to the encoding.
        if (input && encoding != null) {
            // Each char is narrowed to its low 8 bits, so the caller holds one byte per char; the
            // bytes are then decoded with the encoding into real characters.
            inputIndex = start;
            byte [] bytes = new byte[len];
            for (int i = 0; i < len; i++)
                bytes[i] = (byte)ch[inputIndex++];
            try {
                String encoded = new String(bytes, 0, len, encoding);
                // From here on ch, start and len describe the decoded value, which starts at 0 in
                // a new array.
                ch = encoded.toCharArray();
                start = 0;
                len = ch.length;
            } catch (UnsupportedEncodingException e) {
                // Can't happen
                Util.impossible(e);
            }
        }

        // Every setter and helper reads the value, cursor, type, format and sizes from these
        // fields rather than from parameters, so they must be set before dispatch.
        _input = input;
        _inputBuffer = ch;
        _inputIndex = start;
        _inputOffset = start;
        _inputLength = len;
        _elemName = elemName;
        _elemNode = elemNode;
        _minSize = minSize;
        _maxSize = maxSize;
        _encoding = encoding;
        _dataType = dataType;
        _dataFormat = dataFormat;
                
        // Offsets for separators in the ISO text on output: HH:MM is 4 + 1 chars and HH:MM:SS 6 +
        // 2, while the raw input value has none; used by the HHMMSSDD length test.
        int offset1 = 0;
        int offset2 = 0;

        if (!input) {
            offset1 = 1;
            offset2 = 2;
        }

        // Output always starts at the front of the buffer; the setters append from here.
        _outputIndex = 0;
        try {

            // Only type 23 and types 30 to 32 are handled; any other type is passed through as -1
            // without a status item.
            switch (dataType) {
            case 23: {
                // Durations are not converted
                _outputIndex = -1;
                // Besides giving -1, this branch records a status item against the element, unlike
                // the pass-through cases.
                StatusItemImpl re = _results.addItem(4, 19);
                re.setupElemError(elemNode, elemName);
                re.setText(Messages.DataFormatConverterDate_Duration);
                break;
            }

            case 30:
            case 31:
            case 32:
                switch (dataFormat) {
                case ElemNode.DF_DEFAULT:
                case ElemNode.DF_DATETIME_CALENDAR:
                case ElemNode.DF_DATETIME_TIMESTAMP:
                    // No conversion for these
                    _outputIndex = -1;
                    break;

                // The offsets are where the year, month and day start: raw CCYYMMDD holds them at
                // 0, 4 and 6, ISO CCYY-MM-DD at 0, 5 and 8.
                case ElemNode.DF_DATE_CCYYMMDD:
                    if (input)
                        setDateXXXXYYZZ(0, 4, 6);
                    else
                        setDateXXXXYYZZ(0, 5, 8);
                    break;
                // On output the year offset is 2, skipping the century of the ISO year, so
                // 2024-03-15 read at 2, 5, 8 writes 240315.
                case ElemNode.DF_DATE_YYMMDD:
                    if (input)
                        setDateXXYYZZ(0, 2, 4);
                    else
                        setDateXXYYZZ(2, 5, 8);
                    break;
                // setDateXXYYZZ copies the groups in x, y, z order, so the offsets choose the
                // order: input reads year 4, month 2, day 0 of DDMMYY and writes CCYY-MM-DD;
                // output reads day 8, month 5, year 2 of the ISO text and writes DDMMYY.
                case ElemNode.DF_DATE_DDMMYY:
                    if (input)
                        setDateXXYYZZ(4, 2, 0);
                    else
                        setDateXXYYZZ(8, 5, 2);
                    break;
                // Input reads year at 4, month at 0 and day at 2 of MMDDYY; output reads the ISO
                // month at 5, day at 8 and short year at 2, giving MMDDYY.
                case ElemNode.DF_DATE_MMDDYY:
                    if (input)
                        setDateXXYYZZ(4, 0, 2);
                    else
                        setDateXXYYZZ(5, 8, 2);
                    break;
                // Output switches to setDateXXYYZZZZ so the four-digit year from ISO offset 0 is
                // written last, after day and month.
                case ElemNode.DF_DATE_DDMMCCYY:
                    if (input)
                        setDateXXXXYYZZ(4, 2, 0);
                    else
                        setDateXXYYZZZZ(8, 5, 0);
                    break;

                case ElemNode.DF_DATE_CCYY_MM:
                    setDateCCYYMM(HYPHEN, 0, HAS_CC);
                    break;

                case ElemNode.DF_DATE_CCYY:
                    setDateCCYY();
                    break;

                    // Single value for century
                case ElemNode.DF_DATE_CC:
                    setDateCC();
                    break;

                    // Date with periods
                case ElemNode.DF_DATE_CCYYS:
                    // The first argument is months per period: 6 for a half year, 3 for a quarter.
                    setDateCCYYSQ(6, HAS_CC);
                    break;
                case ElemNode.DF_DATE_CCYYQ:
                    setDateCCYYSQ(3, HAS_CC);
                    break;

                case ElemNode.DF_DATE_CCYYMM:
                    setDateCCYYMM(!HYPHEN, 0, HAS_CC);
                    break;
                case ElemNode.DF_DATE_CCYYMMM:
                    setDateCCYYMMM();
                    break;
                // For the month-period formats the second argument is days per period within the
                // month: 15 for B, 10 for A, 7 for W; convertPeriod maps period n to day (n - 1) *
                // days + 1.
                case ElemNode.DF_DATE_CCYYMMB:
                    setDateCCYYMM(!HYPHEN, 15, HAS_CC);
                    break;
                case ElemNode.DF_DATE_CCYYMMA:
                    setDateCCYYMM(!HYPHEN, 10, HAS_CC);
                    break;
                case ElemNode.DF_DATE_CCYYMMW:
                    setDateCCYYMM(!HYPHEN, 7, HAS_CC);
                    break;

                case ElemNode.DF_DATE_CCYYWW:
                    setDateCCYYWW(HAS_CC, !HAS_DAY);
                    break;

                    // Lone year
                case ElemNode.DF_DATE_YY:
                    // With no option bits the parsed two-digit year stands as the value; Joda
                    // fills month and day from its 1970-01-01 default, giving the first of
                    // January.
                    setDateTimeWithFormat(_yyDateFormat, 2, 0);
                    break;

                case ElemNode.DF_DATE_YYS:
                    setDateCCYYSQ(6, !HAS_CC);
                    break;
                case ElemNode.DF_DATE_YYMM:
                    setDateCCYYMM(!HYPHEN, 0, !HAS_CC);
                    break;
                case ElemNode.DF_DATE_YYMMA:
                    setDateCCYYMM(!HYPHEN, 10, !HAS_CC);
                    break;
                case ElemNode.DF_DATE_YYMMMDD:
                    setDateYYMMMDD();
                    break;

                    // Date with weeks
                case ElemNode.DF_DATE_YYWW:
                    setDateCCYYWW(!HAS_CC, !HAS_DAY);
                    break;
                case ElemNode.DF_DATE_YYWWD:
                    setDateCCYYWW(!HAS_CC, HAS_DAY);
                    break;

                    // Day offset from year
                case ElemNode.DF_DATE_YYDDD:
                    setDateYYDDD(!ONE_Y);
                    break;
                case ElemNode.DF_DATE_YDDD:
                    setDateYYDDD(ONE_Y);
                    break;

                case ElemNode.DF_DATE_MM:
                    // Joda fills unparsed fields from 1970-01-01, so a month alone becomes day 1
                    // of that month; USE_CURRENT_YEAR then replaces 1970 with the current year.
                    setDateTimeWithFormat(_MMDateFormat, 2, USE_CURRENT_YEAR);
                    break;
                case ElemNode.DF_DATE_MMM:
                    setDateTimeWithFormat(_MMMDateFormat, 3, USE_CURRENT_YEAR|FORMAT_UPPERCASE);
                    break;
                case ElemNode.DF_DATE_MMYY:
                    setDateTimeWithFormat(_MMYYDateFormat, 4, 0);
                    break;
                case ElemNode.DF_DATE_MMMCCYY:
                    setDateTimeWithFormat(_MMMCCYYDateFormat, 7, FORMAT_UPPERCASE);
                    break;

                // Input reads year at 4, month at 0 and day at 2 of MMDDCCYY; output writes ISO
                // month, day, then the four-digit year from offset 0.
                case ElemNode.DF_DATE_MMDDCCYY:
                    if (input)
                        setDateXXXXYYZZ(4, 0, 2);
                    else
                        setDateXXYYZZZZ(5, 8, 0);
                    break;

                case ElemNode.DF_DATE_MMDD:
                    setDateTimeWithFormat(_MMddDateFormat, 4, USE_CURRENT_YEAR);
                    break;

                case ElemNode.DF_DATE_WW:
                    setDateWW();
                    break;

                case ElemNode.DF_DATE_DD:
                    // The parsed day lands in January 1970, and both the year and the month are
                    // then replaced by the current ones.
                    setDateTimeWithFormat(_ddDateFormat, 2, USE_CURRENT_YEAR|USE_CURRENT_MONTH);
                    break;
                case ElemNode.DF_DATE_DDD:
                    // The day of year is first resolved to a month and day in 1970 and withYear
                    // keeps that month and day, so 060 becomes March 1 of the current year.
                    setDateTimeWithFormat(_DDDDateFormat, 3, USE_CURRENT_YEAR);
                    break;

                case ElemNode.DF_TIME_HHMM:
                    // maxSize is passed so output can stop after HH when the target holds only 1
                    // or 2 characters.
                    setTimeHHMM(maxSize);
                    break;

                case ElemNode.DF_TIME_HHMMSSDD:
                    // The setter is chosen by value length: 4 raw chars or 5 ISO chars (HH:MM) go
                    // to HHMM, 6 raw or 8 ISO (HH:MM:SS) to HHMMSS, anything else to HHMMSSDD.
                    if (len == 4 + offset1)
                        setTimeHHMM(maxSize);
                    else if (len == 6 + offset2)
                        setTimeHHMMSS(maxSize);
                    else
                        setTimeHHMMSSDD(maxSize);
                    break;

                case ElemNode.DF_TIME_HHMMSS:
                    setTimeHHMMSS(maxSize);
                    break;
                    
                case ElemNode.DF_TIME_MMMMSS:
                    setTimeMMMMSS();
                    break;

                case ElemNode.DF_DATETIME_CCYYMMDDHHMM:
                    // The date-time formats differ only in option bits: four-digit year, raw T,
                    // seconds, and a trailing zone.
                    setDateTimeCCYYMMDDHHMMSS(DT_HAS_CC);
                    break;
                case ElemNode.DF_DATETIME_CCYYMMDDTHHMM:
                    setDateTimeCCYYMMDDHHMMSS(DT_HAS_CC|DT_HAS_T);
                    break;
                case ElemNode.DF_DATETIME_CCYYMMDDHHMMSS:
                    setDateTimeCCYYMMDDHHMMSS(DT_HAS_CC|DT_HAS_SS);
                    break;
                case ElemNode.DF_DATETIME_CCYYMMDDHHMMZHHMM:
                    setDateTimeCCYYMMDDHHMMSS(DT_HAS_CC|DT_HAS_ZONE);
                    break;
                case ElemNode.DF_DATETIME_YYMMDDHHMM:
                    setDateTimeCCYYMMDDHHMMSS(0);
                    break;
                case ElemNode.DF_DATETIME_YYMMDDHHMMSS:
                    setDateTimeCCYYMMDDHHMMSS(DT_HAS_SS);
                    break;

                // Day-first date-times use a separate setter because the day, month and year
                // offsets are reversed.
                case ElemNode.DF_DATETIME_DDMMYYHHMM:
                    setDateTimeDDMMCCYYHHMM(0);
                    break;
                case ElemNode.DF_DATETIME_DDMMCCYYHHMM:
                    setDateTimeDDMMCCYYHHMM(DT_HAS_CC);
                    break;

                case ElemNode.DF_DATETIME_MMDDHHMM:
                    // MMddHHmm carries no year, so USE_CURRENT_YEAR supplies it; DDHHMM also takes
                    // the current month.
                    setDateTimeWithFormat(_MMddHHmmDateFormat, 8, USE_CURRENT_YEAR);
                    break;
                case ElemNode.DF_DATETIME_DDHHMM:
                    setDateTimeWithFormat(_ddHHmmDateFormat, 6, USE_CURRENT_YEAR|USE_CURRENT_MONTH);
                    break;
                default: {
                    // Nothing changed
                    _outputIndex = -1;
                    // An unknown format for a handled type yields -1 and a status item naming the
                    // type and format.
                    StatusItemImpl re = _results.addItem(4, 339);
                    re.setupElemError(elemNode, elemName);
                    re.
                    addDescription(Messages.DataFormatConverterDate_0, Types.typeToString(dataType));
                    re.addDescription(Messages.DataFormatConverterDate_1, RuntimeElemNodeImpl.getDataFormatAsString(dataFormat));
                }
                }
                break;

            default:
                _log.debug("convert: OTHER - no conversion");
                _outputIndex = -1;
            }
        }
        catch (ArrayIndexOutOfBoundsException ex) {
            // Setters index the buffers and parse digits without checks, so a value that is too
            // short, overruns the output buffer or holds non-digits ends here with -1 and no
            // status item; the encoding and final log steps are skipped.
            if (_log.isDebugEnabled())
                _log.debug("convert: no conversion due to exception", ex);
            return -1;
        }
        catch (StringIndexOutOfBoundsException ex) {
            if (_log.isDebugEnabled())
                _log.debug("convert: no conversion due to exception", ex);
            return -1;
        }
        catch (NumberFormatException ex) {
            if (_log.isDebugEnabled())
                _log.debug("convert: no conversion due to exception", ex);
            return -1;
        }

        // On output, if there is an encoding, then convert the
        // output string from the encoding
        if (_outputIndex != -1 && !input && encoding != null) {
            // Only a successful output conversion is re-encoded: the text becomes bytes in the
            // encoding, then one char per byte, matching the byte-per-char convention used on
            // input.
            String str = new String(_outputBuffer, 0, _outputIndex);
            byte [] bytes = null;
            try {
                bytes = str.getBytes(encoding);
            } catch (UnsupportedEncodingException e) {
                // Can't happen
                Util.impossible(e);
            }

            // The buffer is only ever grown here; the new array replaces the field, so callers
            // must fetch it through getOutputBuffer after each call.
            if (_outputBuffer.length < bytes.length)
                _outputBuffer = new char [bytes.length];
            
            // A byte above 0x7F becomes a char in the 0xFF80 to 0xFFFF range, whose low 8 bits
            // still equal the byte.
            for (int i = 0; i < bytes.length; i++)
                _outputBuffer[i] = (char)bytes[i];

            // The result length now counts bytes, which can differ from the number of characters
            // formatted.
            _outputIndex = bytes.length;         
        }
        
        if (_log.isDebugEnabled()) {
            _log.debug(new StringBuilder().append("convert: ").append(input ? "FROM INPUT " : "TO OUTPUT ").
                    append(Types.typeToString(dataType)).append("/").
                    append(RuntimeElemNodeImpl.getDataFormatAsString(dataFormat)).
                    append(" converted value: ").
                    append(_outputIndex >= 0 ? new String(_outputBuffer, 0, 
                    _outputIndex) : "<none>").toString());
        }

        return _outputIndex;
    }

    protected void writeX(int value) {
        // Character.forDigit yields '0' to '9' for 0 to 9, so callers pass a single digit.
        _outputBuffer[_outputIndex++] = Character.forDigit(value, 10);
    }

    protected void writeXX(int value) {
        // %02d zero-pads, so 7 writes "07"; only the first two characters of the formatted text
        // are copied.
        String monthStr = String.format("%02d", value);
        char[] monthChars = monthStr.toCharArray();
        _outputBuffer[_outputIndex++] = monthChars[0];
        _outputBuffer[_outputIndex++] = monthChars[1];
    }

    protected void writeXXX(int value) {
        // Three-digit form used for day of year, so 75 writes "075".
        String monthStr = String.format("%03d", value);
        char[] monthChars = monthStr.toCharArray();
        _outputBuffer[_outputIndex++] = monthChars[0];
        _outputBuffer[_outputIndex++] = monthChars[1];
        _outputBuffer[_outputIndex++] = monthChars[2];
    }

    protected void writeXXXX(int value) {
        // Four-digit form used for years and for minute totals, so 135 writes "0135".
        String monthStr = String.format("%04d", value);
        char[] monthChars = monthStr.toCharArray();
        _outputBuffer[_outputIndex++] = monthChars[0];
        _outputBuffer[_outputIndex++] = monthChars[1];
        _outputBuffer[_outputIndex++] = monthChars[2];
        _outputBuffer[_outputIndex++] = monthChars[3];
    }

    protected int readXX(char[] from, int off) {
        // Each digit is its char minus '0' with no check, so "09" gives 9 and a non-digit is not
        // rejected here.
        return ((from[off] - '0') * 10 + (from[off + 1] - '0'));
    }
 
    protected int readXXXX(char[] from, int off) {
        // Same digit arithmetic over four chars, so "1999" gives 1*1000 + 9*100 + 9*10 + 9.
        return (from[off] - '0') * 1000 + (from[off + 1] - '0') * 100
            + (from[off + 2] - '0') * 10 + (from[off + 3] - '0');
    }

    protected DateTime readDateTime() {
        // Reads from the cursor over the whole value length, so it is called only before any
        // setter has moved the cursor; the parsed result is in UTC.
        DateTime dt = _isoDateFormat.parseDateTime(new String(_inputBuffer, 
                _inputIndex, _inputLength));
        return dt;
    }

    protected void writeDateTimeUpper(DateTime dt, DateTimeFormatter fmt) {
        // toUpperCase without a locale uses the default locale; this turns month text such as Mar
        // into MAR.
        String str = dt.toString(fmt).toUpperCase();
        char[] chars = str.toCharArray();
        for (int charInd = 0; charInd < chars.length; charInd++)
            _outputBuffer[_outputIndex++] = chars[charInd];
    }
    
    protected void writeDateTime(DateTime dt, DateTimeFormatter fmt) {
        String str = dt.toString(fmt);
        char[] chars = str.toCharArray();
        for (int charInd = 0; charInd < chars.length; charInd++)
            _outputBuffer[_outputIndex++] = chars[charInd];
    }

    protected void writeDateTime(DateTime dt, int dataType) {
        // The pattern follows dataFormatIsDateTime: a date-time format prints CCYY-MM-DDTHH:MM:SS,
        // others print CCYY-MM-DD and may get a zero time from maybeAddEmptyDateTimeTime.
        if (dataFormatIsDateTime())
            writeDateTime(dt, _yyyy_MM_dd_HHmmssDateFormat);
        else
            writeDateTime(dt, _yyyy_MM_ddDateFormat);
    }

    protected int readMMM(char[] from, int off) {
        // Matches English three-letter abbreviations in any case and returns 1 to 12; any other
        // text returns -1.
        String mmm = new String(from, off, 3);
        if (mmm.equalsIgnoreCase("jan")) return 1;
        if (mmm.equalsIgnoreCase("feb")) return 2;
        if (mmm.equalsIgnoreCase("mar")) return 3;
        if (mmm.equalsIgnoreCase("apr")) return 4;
        if (mmm.equalsIgnoreCase("may")) return 5;
        if (mmm.equalsIgnoreCase("jun")) return 6;
        if (mmm.equalsIgnoreCase("jul")) return 7;
        if (mmm.equalsIgnoreCase("aug")) return 8;
        if (mmm.equalsIgnoreCase("sep")) return 9;
        if (mmm.equalsIgnoreCase("oct")) return 10;
        if (mmm.equalsIgnoreCase("nov")) return 11;
        if (mmm.equalsIgnoreCase("dec")) return 12;
        return -1;
    }

    protected void writeMMM(int month) {
        String monthStr;
        // Always writes exactly three upper-case characters; a month outside 1 to 12 writes XXX
        // instead of failing.
        switch (month) {
        case 1:
            monthStr = "JAN";
            break;
        case 2:
            monthStr = "FEB";
            break;
        case 3:
            monthStr = "MAR";
            break;
        case 4:
            monthStr = "APR";
            break;
        case 5:
            monthStr = "MAY";
            break;
        case 6:
            monthStr = "JUN";
            break;
        case 7:
            monthStr = "JUL";
            break;
        case 8:
            monthStr = "AUG";
            break;
        case 9:
            monthStr = "SEP";
            break;
        case 10:
            monthStr = "OCT";
            break;
        case 11:
            monthStr = "NOV";
            break;
        case 12:
            monthStr = "DEC";
            break;
        default:
            monthStr = "XXX";
        }
        char[] monthChars = monthStr.toCharArray();
        _outputBuffer[_outputIndex++] = monthChars[0];
        _outputBuffer[_outputIndex++] = monthChars[1];
        _outputBuffer[_outputIndex++] = monthChars[2];
    }

    protected boolean dataFormatIsDateTime() {
        // Relies on the order of the ElemNode constants: every format at or above
        // DF_DATETIME_FIRST_SORT_OF counts as date-time, as do the calendar and timestamp formats.
        if (_dataFormat == ElemNode.DF_DATETIME_CALENDAR || _dataFormat == ElemNode.DF_DATETIME_TIMESTAMP || 
                _dataFormat >= ElemNode.DF_DATETIME_FIRST_SORT_OF)
            return true;

        return false;
    }

    protected boolean dataFormatIsTime() {
        // Inclusive range check, so both DF_TIME_FIRST and DF_TIME_LAST count as time formats.
        if (_dataFormat <= ElemNode.DF_TIME_LAST && _dataFormat >= ElemNode.DF_TIME_FIRST)
            return true;
        return false;
    }

    // Datetimes have to have both a date and a time, if one is
    // missing we supply it with the current value
    protected void maybeAddEmptyDateTimeDate() {
        // Only data type 30 combined with a time-only format gets a date part.
        if (_dataType != 30)
            return;
        
        if (!dataFormatIsTime())
            return;
        
        // On output the ISO value may carry a date before the time; when it contains a T the
        // cursor moves 11 chars, past CCYY-MM-DDT, to the time digits.
        if (!_input) {
            for (int i = _inputOffset; i < _inputOffset + _inputLength; i++) {
                if (_inputBuffer[i] == 'T') {
                    _inputIndex += 11;
                    break;
                }
            }
            return;
        }

        // On input today's date in the default zone is written as CCYY-MM-DDT ahead of the time
        // the caller copies next.
        DateTime dt = new DateTime();
        writeXXXX(dt.getYear());
        _outputBuffer[_outputIndex++] = '-';
        writeXX(dt.getMonthOfYear());
        _outputBuffer[_outputIndex++] = '-';
        writeXX(dt.getDayOfMonth());
        _outputBuffer[_outputIndex++] = 'T';
    }

    // Datetimes have to have both a date and a time, if one is
    // missing we supply it with zeros
    protected void maybeAddEmptyDateTimeTime() {
        // Skipped on output, for other data types, and for date-time formats, which write their
        // own time; otherwise the result gains T00:00:00.
        if (!_input)
            return;
        if (_dataType != 30)
            return;
        if (dataFormatIsDateTime())
            return;

        // Empty time
       _outputBuffer[_outputIndex++] = 'T';
       _outputBuffer[_outputIndex++] = '0';
       _outputBuffer[_outputIndex++] = '0';
       _outputBuffer[_outputIndex++] = ':';
       _outputBuffer[_outputIndex++] = '0';
       _outputBuffer[_outputIndex++] = '0';
       _outputBuffer[_outputIndex++] = ':';
       _outputBuffer[_outputIndex++] = '0';
       _outputBuffer[_outputIndex++] = '0';
    }
    
    // -01
    protected void addEmpty01() {
        // Used to fill a missing month or day with the first one; two calls turn CCYY into
        // CCYY-01-01.
        _outputBuffer[_outputIndex++] = '-';
        _outputBuffer[_outputIndex++] = '0';
        _outputBuffer[_outputIndex++] = '1';
    }

    // Writes the century for the two digit year at the start of from.
    // Years at or after the cutoff are taken as the previous century.
    public void convertDefaultCentury(char[] from) {
        // Compares the two-digit year with the cutoff: with a cutoff of 44, "45" writes the
        // previous century and "43" the current one. Only the two century chars are written; the
        // caller copies the year digits next, and non-digits raise NumberFormatException.
        int inputYear = Integer.parseInt(new String(from, 0, 2));
        if (inputYear >= _defaultCenturyStart) {
            _outputBuffer[_outputIndex++] = _previousCentury0;
            _outputBuffer[_outputIndex++] = _previousCentury1;
        }
        else {
            _outputBuffer[_outputIndex++] = _currentCentury0;
            _outputBuffer[_outputIndex++] = _currentCentury1;
        }
    }

    /**
     * Input maps a one-digit period to its first unit: (period - 1) * periodUnits + 1, so quarter
     * 3 with 3 months gives 07 and B-period 2 with 15 days gives 16; a unit above maxUnits is
     * reported but still written. Output reverses it with (unit - 1) / periodUnits + 1, so month
     * 08 gives quarter 3.
     */
    protected void convertPeriod(boolean input, char[] from, int off, RuntimeElemNode elemNode,
            String elemName, int periodUnits, int maxUnits) {
        if (input) {
            int period = (from[off] - '0');
            int units = (period - 1) * periodUnits + 1;
            if (units > maxUnits)
                addError();
            writeXX(units);
        }
        else {
            int units = readXX(from, off);
            writeX((units - 1) / periodUnits + 1);
        }
    }

    protected void setDateTimeWithFormat(DateTimeFormatter fmt, int formattedLength, int options) {
        if (_input) {
            // On input exactly formattedLength chars at the cursor are parsed, so MMdd "1225" with
            // USE_CURRENT_YEAR becomes December 25 of the current year; fields the pattern lacks
            // take Joda's 1970-01-01 defaults.
            DateTime dt = fmt.parseDateTime(new String(_inputBuffer, 
                    _inputIndex++, formattedLength));
            if ((options & USE_CURRENT_YEAR) != 0)
                dt = dt.withYear(new DateTime().getYear());
            if ((options & USE_CURRENT_MONTH) != 0)
                dt = dt.withMonthOfYear(new DateTime().getMonthOfYear());
            
            writeDateTime(dt, _dataType);
            maybeAddEmptyDateTimeTime();
        }
        else {
            // On output the whole ISO value is parsed and printed with the format's own pattern,
            // for example MMyy from 2024-03-15 gives 0324.
            DateTime dt = readDateTime();
            if ((options & FORMAT_UPPERCASE) != 0) {
                writeDateTimeUpper(dt, fmt);
            }
            else {
                writeDateTime(dt, fmt);
            }
        }
    }
        
    /**
     * Copies three two-char groups at cursor-relative offsets x, y and z in that order. Input
     * first writes a century derived from the year group at x and separates groups with hyphens;
     * output writes them with no separators. The cursor then moves past 6 raw or 10 ISO chars.
     */
    protected void setDateXXYYZZ(int x, int y, int z) {

        if (_input) {
            // The century is based on the year at x
            convertDefaultCentury(new char[] { _inputBuffer[x + _inputIndex],
                    _inputBuffer[x + _inputIndex + 1] });
        }
        _outputBuffer[_outputIndex++] = _inputBuffer[x + _inputIndex];
        _outputBuffer[_outputIndex++] = _inputBuffer[x + _inputIndex + 1];
        
        if (_input)
            _outputBuffer[_outputIndex++] = '-';
        _outputBuffer[_outputIndex++] = _inputBuffer[y + _inputIndex];
        _outputBuffer[_outputIndex++] = _inputBuffer[y + _inputIndex + 1];
        if (_input)
            _outputBuffer[_outputIndex++] = '-';
        _outputBuffer[_outputIndex++] = _inputBuffer[z + _inputIndex];
        _outputBuffer[_outputIndex++] = _inputBuffer[z + _inputIndex + 1];
        maybeAddEmptyDateTimeTime();
        
        if (_input)
            _inputIndex += 6;
        else
            _inputIndex += 10;
    }

    /**
     * Same as setDateXXYYZZ with a four-char first group, so raw "20240315" with offsets 0, 4, 6
     * becomes "2024-03-15"; the cursor moves past 8 raw or 10 ISO chars.
     */
    protected void setDateXXXXYYZZ(int x, int y, int z) {

        _outputBuffer[_outputIndex++] = _inputBuffer[x + _inputIndex];
        _outputBuffer[_outputIndex++] = _inputBuffer[x + _inputIndex + 1];
        _outputBuffer[_outputIndex++] = _inputBuffer[x + _inputIndex + 2];
        _outputBuffer[_outputIndex++] = _inputBuffer[x + _inputIndex + 3];

        if (_input)
            _outputBuffer[_outputIndex++] = '-';
        _outputBuffer[_outputIndex++] = _inputBuffer[y + _inputIndex];
        _outputBuffer[_outputIndex++] = _inputBuffer[y + _inputIndex + 1];
        if (_input)
            _outputBuffer[_outputIndex++] = '-';
        _outputBuffer[_outputIndex++] = _inputBuffer[z + _inputIndex];
        _outputBuffer[_outputIndex++] = _inputBuffer[z + _inputIndex + 1];
        maybeAddEmptyDateTimeTime();

        if (_input)
            _inputIndex += 8;
        else
            _inputIndex += 10;
    }

    /**
     * Two, two, then four chars; every call here is on the output side, turning ISO text into
     * DDMMCCYY or MMDDCCYY.
     */
    protected void setDateXXYYZZZZ(int x, int y, int z) {

        _outputBuffer[_outputIndex++] = _inputBuffer[x + _inputIndex];
        _outputBuffer[_outputIndex++] = _inputBuffer[x + _inputIndex + 1];
        if (_input)
            _outputBuffer[_outputIndex++] = '-';

        _outputBuffer[_outputIndex++] = _inputBuffer[y + _inputIndex];
        _outputBuffer[_outputIndex++] = _inputBuffer[y + _inputIndex + 1];
        if (_input)
            _outputBuffer[_outputIndex++] = '-';

        _outputBuffer[_outputIndex++] = _inputBuffer[z + _inputIndex];
        _outputBuffer[_outputIndex++] = _inputBuffer[z + _inputIndex + 1];
        _outputBuffer[_outputIndex++] = _inputBuffer[z + _inputIndex + 2];
        _outputBuffer[_outputIndex++] = _inputBuffer[z + _inputIndex + 3];
        maybeAddEmptyDateTimeTime();

        if (_input)
            _inputIndex += 8;
        else
            _inputIndex += 10;
    }
  
    protected void setTimeHHMM(int outputLength) {

        // Must run before the copies: on output it moves the cursor past any date part, on input
        // it writes the date prefix ahead of the time.
        maybeAddEmptyDateTimeDate();

        _outputBuffer[_outputIndex++] = _inputBuffer[_inputIndex++];
        _outputBuffer[_outputIndex++] = _inputBuffer[_inputIndex++];

        // Input HHMM becomes HH:MM:00; output skips the ISO colon and can stop after HH when
        // outputLength is 1 or 2.
        if (_input)
            _outputBuffer[_outputIndex++] = ':';
        else {
            // MM is optional
            _inputIndex++;
            if (outputLength > 0 && outputLength <= 2)
                return;
        }
        
        _outputBuffer[_outputIndex++] = _inputBuffer[_inputIndex++];
        _outputBuffer[_outputIndex++] = _inputBuffer[_inputIndex++];

        // On output the cursor skips 3 more chars, the :SS of the ISO time, so a following zone
        // starts at the cursor for handleTimezone.
        if (_input) {
            _outputBuffer[_outputIndex++] = ':';
            _outputBuffer[_outputIndex++] = '0';
            _outputBuffer[_outputIndex++] = '0';
        }
        else
            _inputIndex += 3;
    }

    /**
     * Output turns HH:MM:SS into HHMMSS, cut to HH for an outputLen of 1 or 2 and to HHMM for 3 or
     * 4; seconds of 00 are dropped, so 10:30:00 writes 1030 while 10:30:15 writes 103015.
     */
    protected void setTimeHHMMSS(int outputLen) {

        maybeAddEmptyDateTimeDate();

        _outputBuffer[_outputIndex++] = _inputBuffer[_inputIndex++];
        _outputBuffer[_outputIndex++] = _inputBuffer[_inputIndex++];
        // On input each pair is followed by a colon, so HHMMSS becomes HH:MM:SS.
        if (_input)
            _outputBuffer[_outputIndex++] = ':';
        else {
            // MM is optional
            _inputIndex++;
            if (outputLen > 0 && outputLen <= 2)
                return;
        }

        _outputBuffer[_outputIndex++] = _inputBuffer[_inputIndex++];
        _outputBuffer[_outputIndex++] = _inputBuffer[_inputIndex++];
        if (_input)
            _outputBuffer[_outputIndex++] = ':';
        else {
            // SS is optional
            _inputIndex++;
            if (outputLen > 0 && outputLen <= 4)
                return;
        }
            
        // Leave out SS when it is 00

        if (!_input) {
            if (_inputBuffer[_inputIndex] == '0' && _inputBuffer[_inputIndex + 1] == '0') {
                _inputIndex += 2;
                return;
            }
        }
        _outputBuffer[_outputIndex++] = _inputBuffer[_inputIndex++];
        _outputBuffer[_outputIndex++] = _inputBuffer[_inputIndex++];

    }

    protected void setTimeHHMMSSDD(int outputLen) {

        // Writes the whole-second part first and leaves the cursor at whatever follows the
        // seconds, a fraction on output or extra digits on input.
        setTimeHHMMSS(outputLen);

        // And don't copy out any trailing redundant zeros
        if (!_input) {

            // Nothing after the seconds means no fraction to write.
            if (_inputIndex >= _inputOffset + _inputLength)
                return;

            // A '-' right after the time rather than a fraction appends 00 when room remains, so
            // 10:30:00-05:00 gives 103000.
            if (_inputBuffer[_inputIndex] == '-'
                    && (outputLen < 0 || _outputIndex + 2 < outputLen)) {
                _outputBuffer[_outputIndex++] = '0';
                _outputBuffer[_outputIndex++] = '0';
                return;
            }

            boolean is0;

            // Steps over the '.' that introduces the ISO fraction.
            _inputIndex++;
            // See if the rest is 0's
            is0 = true;
            // This scan runs to the end of the value.
            for (int j = _inputIndex; j < _inputOffset + _inputLength; j++) {
                char c = _inputBuffer[j];
                if (c != '0') {
                    is0 = false;
                    break;
                }
            }

            // Suppress the rest of the long 0's
            if (is0)
                return;

            // Skip a leading 00
            if (_inputBuffer[_inputIndex] == '0' && _inputBuffer[_inputIndex + 1] == '0') {
                _inputIndex += 2;
                return;
            }

            // Pad with 0's
            int diff = 8 - (_outputIndex + 2);
            // Pads so the seconds field exists: when SS was dropped as 00 the output is HHMM, diff
            // is 8 - 6 = 2, and 10:30:00.50 becomes 103000 followed by 50.
            while (diff-- > 0 && (outputLen < 0 || _outputIndex < outputLen)) {
                _outputBuffer[_outputIndex++] = '0';
            }
            // Copies the rest of the fraction until the value or outputLen runs out, so
            // 10:30:15.1200 with outputLen 8 gives 10301512.
            while (_inputIndex < _inputOffset + _inputLength && (outputLen < 0 || _outputIndex < outputLen)) {
                _outputBuffer[_outputIndex++] = _inputBuffer[_inputIndex++];
            }

            return;
        }

        // i counts the chars that exist only in the ISO form (two colons, then the dot), so
        // _outputIndex - i is the raw digit count compared with outputLen; raw 10301512 with
        // outputLen 8 gives 10:30:15.12.
        int i = 2;
        boolean hasDot = false;                        
        while (_inputIndex < _inputOffset + _inputLength && (outputLen < 0 || _outputIndex - i < outputLen)) {
            if (!hasDot) {
                _outputBuffer[_outputIndex++] = '.';
                i++;
                hasDot = true;
            }
            _outputBuffer[_outputIndex++] = _inputBuffer[_inputIndex++];
        }
    }

    /**
     * Converts a four-digit minute total plus seconds to hours and minutes and back: input 013545
     * gives 135 minutes, so 02:15:45; output 02:15:45 gives 2 * 60 + 15 = 135, so 013545.
     */
    protected void setTimeMMMMSS() {

        maybeAddEmptyDateTimeDate();

        if (_input) {
            int minutes = readXXXX(_inputBuffer, _inputIndex);
            _inputIndex += 4;
            int hours = minutes / 60;
            minutes = minutes % 60;
            writeXX(hours);
            _outputBuffer[_outputIndex++] = ':';
            writeXX(minutes);
            _outputBuffer[_outputIndex++] = ':';
        }
        else {
            int hours = readXX(_inputBuffer, _inputIndex);
            // Each += 3 steps over two digits and the colon after them.
            _inputIndex += 3;
            int minutes = readXX(_inputBuffer, _inputIndex);
            _inputIndex += 3;
            writeXXXX(hours * 60 + minutes);
        }
        // The seconds are copied unchanged in both directions.
        _outputBuffer[_outputIndex++] = _inputBuffer[_inputIndex++];
        _outputBuffer[_outputIndex++] = _inputBuffer[_inputIndex++];
    }

    // hyphen - True if the raw value has a hyphen between year and month
    protected void setDateCCYYMM(
            boolean hyphen, int period, boolean hasCc) {
        
        // Without a century, input derives it from the year at the read cursor, and output
        // skips the CC of the ISO year.
        if (hasCc) {
            _outputBuffer[_outputIndex++] = _inputBuffer[_inputIndex++];
            _outputBuffer[_outputIndex++] = _inputBuffer[_inputIndex++];
        }
        else if (_input) {
            convertDefaultCentury(new char[] { _inputBuffer[_inputIndex],
                    _inputBuffer[_inputIndex + 1] });
        } else {
            _inputIndex += 2;
        }

        // Input always writes a hyphen after the year; output writes one only for the hyphenated
        // raw form CCYY-MM. The cursor skips the raw hyphen on input and the ISO hyphen on output.
        _outputBuffer[_outputIndex++] = _inputBuffer[_inputIndex++];
        _outputBuffer[_outputIndex++] = _inputBuffer[_inputIndex++];
        if (hyphen || _input)
            _outputBuffer[_outputIndex++] = '-';
        if (hyphen || !_input)
            _inputIndex++;
        _outputBuffer[_outputIndex++] = _inputBuffer[_inputIndex++];
        _outputBuffer[_outputIndex++] = _inputBuffer[_inputIndex++];

        if (_input)
            _outputBuffer[_outputIndex++] = '-';

        // Handle differences in the separator
        if (!_input)
            _inputIndex++;

        // With a period, input 2024032 for B becomes 2024-03-16 and output reads the ISO day 16,
        // giving (16 - 1) / 15 + 1 = 2; without one, input adds day 01 and output stops after the
        // month.
        if (period > 0)
            convertPeriod(_input, _inputBuffer, _inputIndex++, _elemNode, _elemName,
                    period, 31);
        else
            if (_input) {
                _outputBuffer[_outputIndex++] = '0';
                _outputBuffer[_outputIndex++] = '1';
            }

        maybeAddEmptyDateTimeTime();
    }

    // This looks at a three character month and converts that to the numeric
    // equivalent.
    protected void setDateCCYYMMM() {

        // The four-digit year is copied as is in both directions.
        _outputBuffer[_outputIndex++] = _inputBuffer[_inputIndex++];
        _outputBuffer[_outputIndex++] = _inputBuffer[_inputIndex++];
        _outputBuffer[_outputIndex++] = _inputBuffer[_inputIndex++];
        _outputBuffer[_outputIndex++] = _inputBuffer[_inputIndex++];

        if (_input) {
            _outputBuffer[_outputIndex++] = '-';

            // Input turns a month name into digits and adds day 01, so 2024MAR becomes 2024-03-01.
            writeXX(readMMM(_inputBuffer, _inputIndex++));

            addEmpty01();
            maybeAddEmptyDateTimeTime();
        }
        else {
            // Output skips the hyphen, reads the two-digit month and writes its abbreviation, so
            // 2024-03-01 becomes 2024MAR.
            _inputIndex++;
            int month = readXX(_inputBuffer, _inputIndex++);
            writeMMM(month);
        }
    }

    protected void setDateYYMMMDD() {
        // Determine the century
        if (_input)
            convertDefaultCentury(new char[] { _inputBuffer[_inputIndex],
                    _inputBuffer[_inputIndex + 1] });
        else
            _inputIndex += 2;

        // After the century step the cursor is at the two-digit year on both sides.
        _outputBuffer[_outputIndex++] = _inputBuffer[_inputIndex++];
        _outputBuffer[_outputIndex++] = _inputBuffer[_inputIndex++];

        if (_input) {
            _outputBuffer[_outputIndex++] = '-';

            // Input 24MAR15 becomes 24-03-15 after the century digits; the cursor then skips the
            // three letters to the day.
            writeXX(readMMM(_inputBuffer, _inputIndex));

            _inputIndex += 3;
            _outputBuffer[_outputIndex++] = '-';
            _outputBuffer[_outputIndex++] = _inputBuffer[_inputIndex++];
            _outputBuffer[_outputIndex++] = _inputBuffer[_inputIndex++];
            maybeAddEmptyDateTimeTime();
        }
        else {
            // Output skips the hyphen, turns the month digits into MAR, and skips "03-" to copy
            // the day, so 2024-03-15 becomes 24MAR15.
            _inputIndex++;
            int month = readXX(_inputBuffer, _inputIndex);
            writeMMM(month);
            _inputIndex += 3;
            _outputBuffer[_outputIndex++] = _inputBuffer[_inputIndex++];
            _outputBuffer[_outputIndex++] = _inputBuffer[_inputIndex++];
        }
    }

    protected void setDateCCYYWW(boolean hasCC, boolean hasDay) {
        DateTimeFormatter fmt;
        
        // Raw length is 4 for YYWW, 5 with a day digit and 2 more with a century, so YYWW is 4,
        // YYWWD 5 and CCYYWW 6 chars.
        int inLength = 4;
        if (hasDay) {
            inLength++;
            if (hasCC)
                fmt = _ccyywweDateFormat;
            else
                fmt = _yywweDateFormat;
        }
        else {
            if (hasCC)
                fmt = _ccyywwDateFormat;
            else
                fmt = _yywwDateFormat;
        }
        if (hasCC)
            inLength += 2;

        if (_input) {
            DateTime dt = fmt.parseDateTime(new String(_inputBuffer, 
                    _inputIndex, inLength));
            // Input writes the calendar date of the parsed week, which can fall in the
            // neighbouring calendar year near a year boundary.
            writeXXXX(dt.getYear());
            _outputBuffer[_outputIndex++] = '-';
            writeXX(dt.getMonthOfYear());
            _outputBuffer[_outputIndex++] = '-';
            writeXX(dt.getDayOfMonth());
        } else {
            DateTime dt = readDateTime();
            // Output uses the ISO week-based year, so 2021-01-01, which belongs to week 53 of
            // 2020, gives 202053 with a century.
            if (hasCC)
                writeXXXX(dt.getWeekyear());
            else
                writeXX(dt.getWeekyear() % 100);
            writeXX(dt.getWeekOfWeekyear());
            // The day digit is the ISO day of week, 1 for Monday through 7 for Sunday.
            if (hasDay)
                writeX(dt.getDayOfWeek());
        }
        maybeAddEmptyDateTimeTime();
    }

    protected void setDateYYDDD(boolean oneY) {
        if (_input) {
            // Input reads 5 chars for YYDDD or 4 for YDDD; a single year digit is prefixed with 0
            // so the same yyDDD formatter can parse it.
            String inDate = new String(_inputBuffer, _inputIndex, oneY ? 4 : 5);
            if (oneY)
                inDate = new StringBuilder().append("0").append(inDate).toString();
            DateTime dt = _yydddDateFormat.parseDateTime(inDate);
            writeXXXX(dt.getYear());
            _outputBuffer[_outputIndex++] = '-';
            writeXX(dt.getMonthOfYear());
            _outputBuffer[_outputIndex++] = '-';
            writeXX(dt.getDayOfMonth());
        } else {
            // Output writes the year of century (its last digit for YDDD) and the three-digit day
            // of year, so 2024-03-15, day 31 + 29 + 15 = 75, gives 24075 or 4075.
            DateTime dt = readDateTime();
            if (oneY)
                writeX(dt.getYearOfCentury() % 10);
            else
                writeXX(dt.getYearOfCentury());
            writeXXX(dt.getDayOfYear());
        }
        maybeAddEmptyDateTimeTime();
    }

    protected void setDateCC() {
        // Output copies the first two ISO year digits, so 2024-03-15 gives 20; input 20 becomes
        // 2000-01-01.
        _outputBuffer[_outputIndex++] = _inputBuffer[_inputIndex];
        _outputBuffer[_outputIndex++] = _inputBuffer[_inputIndex + 1];

        if (_input) {
            _outputBuffer[_outputIndex++] = '0';
            _outputBuffer[_outputIndex++] = '0';
            addEmpty01();
            addEmpty01();
            maybeAddEmptyDateTimeTime();
        }
    }

    protected void setDateCCYY() {
        // Output copies the four year digits; input 2024 becomes 2024-01-01.
        _outputBuffer[_outputIndex++] = _inputBuffer[_inputIndex++];
        _outputBuffer[_outputIndex++] = _inputBuffer[_inputIndex++];
        _outputBuffer[_outputIndex++] = _inputBuffer[_inputIndex++];
        _outputBuffer[_outputIndex++] = _inputBuffer[_inputIndex++];

        if (_input) {
            addEmpty01();
            addEmpty01();
            maybeAddEmptyDateTimeTime();
        }
    }
    
    // Converts a year with a period number (quarter or half year) to
    // the first day of the period, CCYY-MM-01, and back
    protected void setDateCCYYSQ(int periodMonths, boolean hasCc) {

        // Without a century, input derives it from the two-digit year and output skips the first
        // two ISO year digits.
        if (hasCc) {
            _outputBuffer[_outputIndex++] = _inputBuffer[_inputIndex++];
            _outputBuffer[_outputIndex++] = _inputBuffer[_inputIndex++];
        }
        else if (_input)
            convertDefaultCentury(new char[] { _inputBuffer[_inputIndex],
                    _inputBuffer[_inputIndex + 1] });
        else
            _inputIndex += 2;
        
        _outputBuffer[_outputIndex++] = _inputBuffer[_inputIndex++];
        _outputBuffer[_outputIndex++] = _inputBuffer[_inputIndex++];
        // Input 20243 for quarters becomes 2024-07-01 and 20242 for half years also 2024-07-01,
        // since period 2 of 6 months starts in month 7.
        if (_input) {
            _outputBuffer[_outputIndex++] = '-';
            convertPeriod(_input, _inputBuffer, _inputIndex++, _elemNode, _elemName,
                    periodMonths, 12);
            addEmpty01();
            maybeAddEmptyDateTimeTime();
        }
        else {
            // Output skips the hyphen and maps the ISO month to its period, so 2024-07-01 gives
            // 20243 for quarters.
            if (!_input)
                _inputIndex++;
            convertPeriod(_input, _inputBuffer, _inputIndex++, _elemNode, _elemName,
                    periodMonths, 12);
        }
    }

    protected void setDateWW() {
        if (_input) {
            // Input sets the week number on the current date and moves to Monday, so 10 becomes
            // the Monday of week 10 of the current week-based year.
            String inDate = new String(_inputBuffer, _inputIndex++, 2);
            DateTime dt = new DateTime()
                .withWeekOfWeekyear(Integer.parseInt(inDate))
                    .withDayOfWeek(1);
            writeXXXX(dt.getYear());
            _outputBuffer[_outputIndex++] = '-';
            writeXX(dt.getMonthOfYear());
            _outputBuffer[_outputIndex++] = '-';
            writeXX(dt.getDayOfMonth());
        } else {
            // Output writes only the ISO week number of the value.
            DateTime dt = readDateTime();
            writeXX(dt.getWeekOfWeekyear());
        }
        maybeAddEmptyDateTimeTime();
    }

    // On input, the zone is written as Z or +hh:mm / -hh:mm;
    // on output, it is written as Z followed by hhmm
    protected void handleTimezone() {
        // Input skips the raw Z and reads hhmm; hours above 12 stand for a negative offset of 24 -
        // hh, so Z1900 gives -05:00, Z0530 gives +05:30 and Z0000 gives Z.
        if (_input) {
            _inputIndex++;
            int hh = readXX(_inputBuffer, _inputIndex);
            _inputIndex += 2;
            int mm = readXX(_inputBuffer, _inputIndex);
            if (hh > 12) {
                _outputBuffer[_outputIndex++] = '-';
                hh = 24 - hh;
            }
            else {
                if (hh == 0 && mm == 0) {
                    _outputBuffer[_outputIndex++] = 'Z';
                    return;
                }
                _outputBuffer[_outputIndex++] = '+';
            }
            writeXX(hh);
            _outputBuffer[_outputIndex++] = ':';
            writeXX(mm);
            
        }
        else {
            // Output always writes Z, then hhmm: +05:30 gives Z0530, -05:00 gives 24 - 5 = 19 and
            // so Z1900, and Z gives Z0000.
            _outputBuffer[_outputIndex++] = 'Z';
            char pmz = _inputBuffer[_inputIndex++];
            int hh = 0;
            int mm = 0;
            switch (pmz) {
            case '+':
                hh = readXX(_inputBuffer, _inputIndex);
                break;
            case '-':
                hh = readXX(_inputBuffer, _inputIndex);
                hh = 24 - hh;
                break;
            case 'Z':
                writeXXXX(0);
                return;
            }
            // Steps over the hours and colon to the offset minutes.
            _inputIndex += 3;
            mm = readXX(_inputBuffer, _inputIndex);
            writeXX(hh);
            writeXX(mm);
        }
    }

    protected void setDateTimeCCYYMMDDHHMMSS(int options) {
        // Input copies the date with hyphens, then writes T and skips a raw T when present; for
        // example 202403151030 becomes 2024-03-15T10:30:00.
        if (_input) {
            if ((options & DT_HAS_CC) != 0)
                setDateXXXXYYZZ(0, 4, 6);
            else
                setDateXXYYZZ(0, 2, 4);
            _outputBuffer[_outputIndex++] = 'T';
            if ((options & DT_HAS_T) != 0)
                _inputIndex++;
        }
        else {
            // Output writes the date without separators, stepping over the ISO T and writing a raw
            // T only for the T format; 2024-03-15T10:30:00 becomes 202403151030.
            if ((options & DT_HAS_CC) != 0)
                setDateXXXXYYZZ(0, 5, 8);
            else
                setDateXXYYZZ(2, 5, 8);
            _inputIndex++;
            if ((options & DT_HAS_T) != 0)
                _outputBuffer[_outputIndex++] = 'T';
        }
        // The fixed sizes 6 and 4 keep the truncation tests inside the time setters from
        // shortening the time.
        if ((options & DT_HAS_SS) != 0)
            setTimeHHMMSS(6);
        else
            setTimeHHMM(4);
        // The zone follows the time, and on output setTimeHHMM has already moved the cursor past
        // the ISO seconds to it.
        if ((options & DT_HAS_ZONE) != 0)
            handleTimezone();
    }

    
    protected void setDateTimeDDMMCCYYHHMM(int options) {
            
        // Input reads year at 4, month at 2 and day at 0, so 150320241030 becomes
        // 2024-03-15T10:30:00.
        if (_input) {
            if ((options & DT_HAS_CC) != 0)
                setDateXXXXYYZZ(4, 2, 0);
            else
                setDateXXYYZZ(4, 2, 0);
            _outputBuffer[_outputIndex++] = 'T';
        }
        else {
            // Output writes day, month and year from the ISO text, steps over the T, and then the
            // time, so 2024-03-15T10:30:00 becomes 150320241030.
            if ((options & DT_HAS_CC) != 0)
                setDateXXYYZZZZ(8, 5, 0);
            else
                setDateXXYYZZ(8, 5, 2);
            _inputIndex++;
        }
        setTimeHHMM(4);
    }

}
