/*
 * Formats Date values as text and parses text back into Date values, using fixed day-first
 * patterns such as dd.MM.yyyy plus a hyphenated pattern for file names. Each method builds its own
 * SimpleDateFormat per call, so no instance of that non-thread-safe class is shared between
 * threads. Methods without a locale parameter use the device default locale, which affects weekday
 * names and parsing.
 */
package com.privenex.conigri.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * helper class for different date and time tasks, e.g. rendering, parsing etc.
 */

public class DateHandler {

    public static final String FORMAT_TIME = "HH:mm";
    public static final String FORMAT_DATETIME = "dd.MM.yyyy HH:mm";
    public static final String FORMAT_DATE = "dd.MM.yyyy";
    public static final String FORMAT_DAY_OF_WEEK_SHORT = "EEE";
    public static final String FORMAT_DAY_OF_WEEK_LONG = "EEEE";
    /**
     * Year-first with hyphens in place of colons. Names built from it sort chronologically as
     * plain text and contain no colon, which some file systems reject.
     */
    public static final String FORMAT_FILE_DATETIME = "yyyy-MM-dd HH-mm";

    public static String renderDate(Date date, Locale locale) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(FORMAT_DATE, locale);

        return dateFormat.format(date);
    }

    public static String renderDate(Date date) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(FORMAT_DATE, Locale.getDefault());

        return dateFormat.format(date);
    }

    public static String renderTime(Date date, Locale locale) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(FORMAT_TIME, locale);

        return dateFormat.format(date);
    }

    public static String renderWeekday(Date date, Locale locale) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(FORMAT_DAY_OF_WEEK_LONG, locale);

        return dateFormat.format(date);
    }

    /**
     * The input must be dd.MM.yyyy text. It is parsed and rendered as the full weekday name in the
     * default locale, and text that cannot be parsed raises ParseException.
     */
    public static String renderWeekday(String date) throws ParseException {
        return renderWeekday(parseDate(date, FORMAT_DATE), Locale.getDefault());
    }

    /**
     * The input must match FORMAT_DATETIME, otherwise a ParseException is thrown.
     */
    public static String renderDateTimeFile(String dateStr) throws ParseException {
        SimpleDateFormat dateFormat = new SimpleDateFormat(FORMAT_FILE_DATETIME, Locale.getDefault());

        // Reformats day-first date-time text into the year-first file pattern, using the default
        // locale for both steps.
        return dateFormat.format(parseDateTime(dateStr, Locale.getDefault()));
    }

    public static String renderCurrentDateTimeFile() {
        SimpleDateFormat dateFormat = new SimpleDateFormat(FORMAT_FILE_DATETIME, Locale.getDefault());

        return dateFormat.format(new Date());
    }

    public static Date parseDateTime(String dateStr, Locale locale) throws ParseException {
        SimpleDateFormat dateTimeFormat = new SimpleDateFormat(FORMAT_DATETIME, locale);

        return dateTimeFormat.parse(dateStr);
    }

    public static Date parseDate(String dateStr, String format) throws ParseException {
        SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.getDefault());

        return dateFormat.parse(dateStr);
    }

}
