package com.mirevan.utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date and time texts for the screens.
 */
public class DateTimeUtils {

	/** A yyyyMMddHHmmss timestamp as the default locale writes date and time, or null when it can't be read. */
	public static String format3(String str) {
		try {
			Date date = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).parse(str);
			return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(date);
		} catch (ParseException e) {
			return null;
		}
	}
}
