/*
 * Converts a raw EDI date or time value, held as a range of characters, by choosing a data format
 * and handing the work to a DateConverter. The format comes from the element's own setting, or
 * from a qualifier code specific to the EDI standard. A caller fills a Context with the
 * characters, range, standard, element and qualifier, then calls convert, which branches first on
 * the standard (EDIFACT or X12) and then on the element's data type. The qualifier lookups add a
 * status item to the shared ExecutionStatusInternal before returning -1, and convert then skips
 * the conversion, so problems are reported rather than thrown. The returned length is 0 whenever
 * no conversion ran or it failed.
 */
package com.valtano.transform.rep.edi;

import com.valtano.transform.rep.Messages;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.StatusItemInternal;
import com.valtano.transform.struct.ElemNode;
import com.valtano.util.Util;

import org.eclipse.osgi.util.NLS;
import org.talend.transform.runtime.common.ConversionException;
import org.talend.transform.runtime.common.DateConverter;
import org.talend.transform.runtime.common.SeverityLevel;

/**
 *  Methods to deal with the EDI conversions
 */
public class EdiConverter
{
    /**
     * Value for the constructor's input flag; it is passed through as the first argument of every
     * DateConverter.convert call made by convert.
     */
    public static final boolean      INPUT = true;

    /**
     * Does the actual parsing or formatting of the characters; this class only decides which data
     * format to request.
     */
    protected DateConverter          _dfConverter;
    /**
     * Shared sink for every status item raised here, including ConversionExceptions reported at
     * ERROR severity.
     */
    protected ExecutionStatusInternal _results;
    protected boolean                _input;

    /**
     * Per-value arguments for convert; the fields are public and read directly, so a caller sets
     * them before each call. The raw value is _chars from _start for _length characters, _ediType
     * picks EDIFACT or X12, _qualifier may be null, and _startDate is read only for the X12 RDM
     * and YMM qualifiers.
     */
    public static class Context {
        /**
         * Values for _startDate: START_DATE selects the first of the two formats a range qualifier
         * offers, END_DATE the second.
         */
        public static final boolean START_DATE = true;
        public static final boolean END_DATE = false;

        public char[] _chars;
        public int _start;
        public int _length;
        public int _ediType;
        public RuntimeElemNode _elemNode;
        public String _qualifier;
        public boolean _startDate;
    }

    public EdiConverter(boolean input,
                        DateConverter dfConverter,
                        ExecutionStatusInternal results)
    {
        _input = input;
        _dfConverter = dfConverter;
        _results = results;
    }

    /**
     * Reports a qualifier that the lookup tables do not accept, attached to the context's element
     * with the qualifier text bound into the message; every caller returns -1 right after it.
     */
    protected void addQualError(Context context)
    {
        StatusItemInternal re =
            _results.addItem(4, 610);
        re.setupElemError(context._elemNode, null);
        re.setText(NLS.bind(Messages.EdiConverter_0, context._qualifier));
    }

    /**
     * Pass raw native type and returns converted to
     * a formatted rep type and reports errors
     */
    public int convert(Context context)
    {
        // The element's own format wins; a qualifier is consulted only while this is still
        // DF_DEFAULT.
        int dataFormat = context._elemNode.getDataFormat();
        int dataType = context._elemNode.getDataType();
        // Stays 0 when the type is rejected, the qualifier lookup returns -1, or the conversion
        // throws.
        int outlen = 0;

        switch(context._ediType) {
        case EdiRepNode.EDI_EDIFACT:
            // EDIFACT
            switch(dataType) {
            // Type 23 is not converted at all: a status item is added, nothing is attached to the
            // element, and outlen stays 0.
            case 23: {
                StatusItemInternal re = _results.addItem(4, 19);
                re.setText(Messages.EdiConverter_DurationDateTimePeriod);
                break;
            }
            case 30:
            case 31:
                // If a date format specified in the data descriptor we use that
                if (context._qualifier != null && dataFormat == ElemNode.DF_DEFAULT) {
                    // Returns -1 after reporting when the qualifier is not numeric or not mapped;
                    // for example "102" gives DF_DATE_CCYYMMDD while "999" gives -1.
                    dataFormat = edifactDateQualToDataFormat(context);
                }
                if (dataFormat != -1) {
                    // With no qualifier and a DF_DEFAULT format, DF_DEFAULT is passed to the
                    // converter as is, because the EDIFACT branch sets no fallback format.
                    try {
                        outlen =
                            _dfConverter.convert(_input,
                                                 context._chars,
                                                 context._start,
                                                 context._length,
                                                 context._elemNode.getMinSize(),
                                                 context._elemNode.getMaxSize(),
                                                 dataType,
                                                 dataFormat,
                                                 null, null);
                    }
                    catch (ConversionException e) {
                        // The exception is recorded rather than rethrown, so convert returns 0 and
                        // the caller can carry on with the next value.
                        e.report(_results, SeverityLevel.ERROR);
                    }
                }
                break;
            case 32:
                if (context._qualifier != null && dataFormat == ElemNode.DF_DEFAULT) {
                    // This type uses the separate EDIFACT time table; for example "402" gives
                    // DF_TIME_HHMMSS.
                    dataFormat = edifactTimeQualToDataFormat(context);
                }
                if (dataFormat != -1) {
                    try {
                        outlen =
                            _dfConverter.convert(_input,
                                                 context._chars,
                                                 context._start,
                                                 context._length,
                                                 context._elemNode.getMinSize(),
                                                 context._elemNode.getMaxSize(),
                                                 dataType,
                                                 dataFormat,
                                                 null, null);
                    }
                    catch (ConversionException e) {
                        e.report(_results, SeverityLevel.ERROR);
                    }
                }
                break;
            default:
                Util.impossible("invalid type: " + dataType);
            }

            break;

        case EdiRepNode.EDI_X12:
            // X12
            switch(dataType) {
            case 23: {
                StatusItemInternal re = _results.addItem(4, 19);
                re.setText(Messages.EdiConverter_DurationDateTimePeriod);
                break;
            }
            case 30:
            case 31:
                // If a date format specified in the data descriptor we use that
                if (context._qualifier != null && dataFormat == ElemNode.DF_DEFAULT) {
                    // X12 qualifiers are letter codes, for example "D8" maps to 301; an unknown
                    // code is reported and yields -1.
                    dataFormat = x12DateQualToDataFormat(context);
                }
                else {
                    // Unlike EDIFACT, an unset format with no qualifier falls back to
                    // DF_DATE_CCYYMMDD, so the converter receives a specific format.
                    if (dataFormat == ElemNode.DF_DEFAULT) {
                        dataFormat = ElemNode.DF_DATE_CCYYMMDD;
                    }
                }

                // -1 means the qualifier was rejected and already reported, so conversion is skipped.
                if (dataFormat != -1)
                try {
                    outlen =
                        _dfConverter.convert(_input,
                                             context._chars,
                                             context._start,
                                             context._length,
                                             context._elemNode.getMinSize(),
                                             context._elemNode.getMaxSize(),
                                             dataType,
                                             dataFormat,
                                             null, null);
                }
                catch (ConversionException e) {
                    e.report(_results, SeverityLevel.ERROR);
                }
                break;
            case 32:
                if (context._qualifier != null && dataFormat == ElemNode.DF_DEFAULT) {
                    // This branch reads the same X12 qualifier table as the date branch; for
                    // example "TM" gives 401.
                    dataFormat = x12DateQualToDataFormat(context);
                }
                else {
                    if (dataFormat == ElemNode.DF_DEFAULT) {
                        // Fallback for an unset format when no qualifier is given.
                        dataFormat = ElemNode.DF_TIME_HHMMSSDD;
                    }
                }

                if (dataFormat != -1)
                try {
                    outlen =
                        _dfConverter.convert(_input,
                                             context._chars,
                                             context._start,
                                             context._length,
                                             context._elemNode.getMinSize(),
                                             context._elemNode.getMaxSize(),
                                             dataType,
                                             dataFormat,
                                             null, null);
                }
                catch (ConversionException e) {
                    e.report(_results, SeverityLevel.ERROR);
                }
                break;
            default:
                Util.impossible("invalid type: " + dataType);
            }

            break;

        default:
            // Only EDI_EDIFACT and EDI_X12 are handled; any other _ediType goes to Util.impossible
            // and outlen stays 0.
            Util.impossible("Invalid _ediType: " + context._ediType);
        }

        return outlen;
    }


    /**
     * X12 date/time qualifiers
     */
    protected int x12DateQualToDataFormat(Context context)
    {
        // Qualifiers are compared exactly and case-sensitively, one after another, and the first
        // match returns. Several codes share a format: "DA" and "DD" both give 360, and "D8" and
        // "RD8" both give 301. convert only calls this with a non-null _qualifier.
        if (context._qualifier.equals("CC")) {
            return 320;
        }

        if (context._qualifier.equals("CD")) {
            return 343;
        }

        if (context._qualifier.equals("CM")) {
            return 323;
        }

        if (context._qualifier.equals("CQ")) {
          return 322;
        }

        if (context._qualifier.equals("D6")) {
            return 302;
        }

        if (context._qualifier.equals("D8")) {
            return 301;
        }

        if (context._qualifier.equals("DA")) {
            return 360;
        }

        if (context._qualifier.equals("DB")) {
            return 345;
        }

        if (context._qualifier.equals("DD")) {
            return 360;
        }

        if (context._qualifier.equals("DT")) {
            return 602;
        }

        if (context._qualifier.equals("EH")) {
          return 338;
        }

        if (context._qualifier.equals("KA")) {
          return 334;
        }

        if (context._qualifier.equals("MD")) {
          return 346;
        }

        if (context._qualifier.equals("MM")) {
            return 340;
        }

        if (context._qualifier.equals("RD")) {
            return 345;
        }

        if (context._qualifier.equals("TC")) {
            return 361;
        }

        if (context._qualifier.equals("TM")) {
            return 401;
        }

        if (context._qualifier.equals("TQ")) {
            return 342;
        }

        if (context._qualifier.equals("TR")) {
            return 608;
        }

        if (context._qualifier.equals("TS")) {
            return 403;
        }

        if (context._qualifier.equals("TT")) {
            return 304;
        }

        if (context._qualifier.equals("TU")) {
            return 337;
        }

        if (context._qualifier.equals("YM")) {
            return 332;
        }

        if (context._qualifier.equals("YY")) {
            return 330;
        }

        if (context._qualifier.equals("DTS")) {
            return 604;
        }

        if (context._qualifier.equals("RD2")) {
            return 330;
        }

        if (context._qualifier.equals("RD4")) {
            return 307;
        }

        if (context._qualifier.equals("RD5")) {
            return 323;
        }

        if (context._qualifier.equals("RD6")) {
            return 302;
        }

        if (context._qualifier.equals("RD8")) {
            return 301;
        }

        if (context._qualifier.equals("RDM")) {
            // RDM and YMM depend on _startDate: RDM gives 302 for a start date and 346 otherwise,
            // and YMM gives 324 or 341.
            return (context._startDate) ? 302 : 346;
        }

        if (context._qualifier.equals("RDT")) {
            return 602;
        }

        if (context._qualifier.equals("RMD")) {
            return 346;
        }

        if (context._qualifier.equals("RTS")) {
            return 604;
        }

        if (context._qualifier.equals("YMM")) {
            return (context._startDate) ? 324 : 341;
        }

        // UM is recognised but not mapped: it gets a status item with the qualifier bound into a
        // different message than unknown codes get, and still returns -1.
        if (context._qualifier.equals("UM")) {
            StatusItemInternal re =
                _results.addItem(4, 19);
            re.setText(NLS.bind(Messages.EdiConverter_DateQualifier, context._qualifier));

            return -1;
        }

        // Any other code, including lower-case forms such as "d8", is reported as an invalid
        // qualifier.
        addQualError(context);
        return -1;
    }

    /**
     * Maps a numeric EDIFACT date or date-time qualifier to an ElemNode data format. The qualifier
     * is parsed as a decimal integer, so "102" and "0102" both select DF_DATE_CCYYMMDD. A value
     * that does not parse, including one with surrounding spaces, is reported through addQualError
     * and gives -1.
     */
    protected int edifactDateQualToDataFormat(Context context)
    {
        int qualNum = 0;
        try {
            qualNum = Integer.parseInt(context._qualifier);
        }
        catch (Exception e) {
            addQualError(context);
            return -1;
        }
        switch (qualNum) {
        case 101:
            return ElemNode.DF_DATE_YYMMDD;
        case 102:
            return ElemNode.DF_DATE_CCYYMMDD;
        case 103:
            return ElemNode.DF_DATE_YYWWD;
        case 105:
            return ElemNode.DF_DATE_YYDDD;
        case 106:
            return ElemNode.DF_DATE_MMDD;
        case 107:
            return ElemNode.DF_DATE_DDD;
        case 108:
            return ElemNode.DF_DATE_WW;
        case 109:
            return ElemNode.DF_DATE_MM;
        case 110:
            return ElemNode.DF_DATE_DD;
        case 201:
            return ElemNode.DF_DATETIME_YYMMDDHHMM;
        case 202:
            return ElemNode.DF_DATETIME_YYMMDDHHMMSS;
        case 203:
            return ElemNode.DF_DATETIME_CCYYMMDDHHMM;
        case 204:
            return ElemNode.DF_DATETIME_CCYYMMDDHHMMSS;
        case 205:
            return ElemNode.DF_DATETIME_CCYYMMDDHHMMZHHMM;
        case 305:
            return ElemNode.DF_DATETIME_MMDDHHMM;
        case 306:
            return ElemNode.DF_DATETIME_DDHHMM;
        case 2:
            return ElemNode.DF_DATE_DDMMYY;
        case 3:
            return ElemNode.DF_DATE_MMDDYY;
        case 4:
            return ElemNode.DF_DATE_DDMMCCYY;
        case 5:
            return ElemNode.DF_DATETIME_DDMMCCYYHHMM;
        case 6:
            return ElemNode.DF_DATE_CCYYMMB;
        case 7:
            return ElemNode.DF_DATE_CCYYMMW;
        // Codes 8, 9 and 301 to 304 are known but have no format here; they get a status item
        // naming the qualifier instead of the invalid-qualifier error, and return -1.
        case 8:
        case 9:
        case 301:
        case 302:
        case 303:
        case 304:
            StatusItemInternal re = _results.addItem(4, 19);
            re.setText(NLS.bind(Messages.EdiConverter_DateQualifier, context._qualifier));
            return -1;
        case 10:
            return ElemNode.DF_DATETIME_CCYYMMDDTHHMM;
        case 600:
            return ElemNode.DF_DATE_CC;
        case 601:
            return ElemNode.DF_DATE_YY;
        case 602:
            return ElemNode.DF_DATE_CCYY;
        case 603:
            return ElemNode.DF_DATE_YYS;
        case 604:
            return ElemNode.DF_DATE_CCYYS;
        case 608:
            return ElemNode.DF_DATE_CCYYQ;
        case 609:
            return ElemNode.DF_DATE_YYMM;
        case 610:
            return ElemNode.DF_DATE_CCYYMM;
        case 613:
            return ElemNode.DF_DATE_YYMMA;
        case 614:
            return ElemNode.DF_DATE_CCYYMMA;
        case 615:
            return ElemNode.DF_DATE_YYWW;
        case 616:
            return ElemNode.DF_DATE_CCYYWW;
        }

        // Numbers the switch does not list, such as 104 or 999, end up here.
        addQualError(context);
        return -1;
    }

    /**
     * Time counterpart of the date lookup, with the same parsing rules. Only 401, 402 and 405 map
     * to a format, 404 and 406 are reported as unrepresentable, and any other number is an invalid
     * qualifier.
     */
    protected int edifactTimeQualToDataFormat(Context context)
    {
        int qualNum = 0;
        try {
            qualNum = Integer.parseInt(context._qualifier);
        }
        catch (Exception e) {
            addQualError(context);
            return -1;
        }
        switch (qualNum) {
        case 401:
            return ElemNode.DF_TIME_HHMM;
        case 402:
            return ElemNode.DF_TIME_HHMMSS;

        case 404:
        case 406:
            // We can't represent these
            StatusItemInternal re = _results.addItem(4, 19);
            re.setText(NLS.bind(Messages.EdiConverter_DateQualifier, context._qualifier));
            return -1;
        case 405:
            return ElemNode.DF_TIME_MMMMSS;
        }
        addQualError(context);
        return -1;
    }
}
