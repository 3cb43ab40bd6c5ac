/*
 * Converts between ISO-8601 text and the numbers used by Avro date and time logical types: dates
 * as days since 1970-01-01, times as milliseconds of the day, and timestamps as epoch
 * milliseconds. Each pair of methods works in opposite directions over shared formatters.
 */
package com.valtano.transform.rep.avro;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Days;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public class AvroDateConverter {
	private static final DateTimeFormatter ISO8601_DATE_FMT = ISODateTimeFormat
			.date();

	private static final DateTimeFormatter ISO8601_TIME_FMT = DateTimeFormat
			.forPattern("HH:mm:ss");
	private static final DateTimeFormatter ISO8601_DATETIME_FMT = ISODateTimeFormat
			.dateTimeNoMillis();

	private static final LocalDate EPOCH_DATE = new LocalDate(1970, 1, 1);

	public static int toAvroDate(String iso8601) {
		LocalDate ld = ISO8601_DATE_FMT.parseLocalDate(iso8601);
		// Days are negative for earlier dates; "1970-01-11" gives 10.
		return Days.daysBetween(EPOCH_DATE, ld).getDays();
	}

	public static int toAvroTimeMillis(String iso8601) {
		LocalTime lt = ISO8601_TIME_FMT.parseLocalTime(iso8601);
		return lt.millisOfDay().get();
	}

	public static long toAvroTimestampMillis(String iso8601) {
		// A 19-character value such as "1970-01-01T00:00:01" carries no zone, so Z is appended and
		// it is read as UTC, giving 1000.
		DateTime dt = ISO8601_DATETIME_FMT.parseDateTime(iso8601
				+ (iso8601.length() == 19 ? "Z" : ""));
		return dt.getMillis();
	}

	public static String fromAvroDate(int avroDate) {
		LocalDate ld = EPOCH_DATE.plusDays(avroDate);
		return ld.toString(ISO8601_DATE_FMT);

	}

	public static String fromAvroTimeMillis(int avroTimeMillis) {
		LocalTime lt = LocalTime.fromMillisOfDay(avroTimeMillis);
		// The pattern holds whole seconds only, so 1500 prints as "00:00:01".
		return lt.toString(ISO8601_TIME_FMT);
	}

	public static String fromAvroTimestampMillis(long avroTimeMillis) {
		DateTime dt = new DateTime(avroTimeMillis, DateTimeZone.UTC);
		return dt.toString(ISO8601_DATETIME_FMT);
	}
}
