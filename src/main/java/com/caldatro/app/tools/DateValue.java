/*
 * Converts between date strings and Calendar objects with SimpleDateFormat in the default locale.
 * An instance holds one Calendar and the pattern that toString formats with. The string
 * constructor parses in UTC and leaves the Calendar null when parsing fails, so callers check
 * getCalendar before using it. The static helpers need no instance: parseDate substitutes the
 * current time on bad input, formatDate formats in the default time zone, and formatCalendar
 * formats in the Calendar's own zone.
 */
package com.caldatro.app.tools;

import android.util.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateValue {
    private static final TimeZone utcZone = TimeZone.getTimeZone("UTC");
    private Calendar calendar;
    private String pattern;

    public DateValue(Calendar date, TimeZone zone) {
        // The given Calendar is stored, not copied, so setting its zone here also changes the
        // caller's object.
        calendar = date;
        calendar.setTimeZone(zone);
        pattern = "yyyy-MM-dd'T'HH:mm:ss";
    }

    public DateValue(String date, String pattern) {
        setFromString(date, pattern);
    }

    private void setFromString(String date, String pattern) {
        Calendar calendar = Calendar.getInstance();

        // The Calendar and the formatter both use UTC, so the text is read as UTC wall-clock time
        // whatever the device zone is.
        calendar.setTimeZone(utcZone);

        DateFormat d = new SimpleDateFormat(pattern, Locale.getDefault());
        d.setTimeZone(utcZone);

        try {
            calendar.setTime(d.parse(date));
            this.calendar = calendar;
        } catch (ParseException e) {
            Log.e(ErrorLogger.getStepInfo(), "ParseException", e);
            // A null calendar marks a failed parse; the pattern is still stored below.
            this.calendar = null;
        }

        this.pattern = pattern;
    }

    public static Calendar parseDate(String date, String pattern) {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat d = new SimpleDateFormat(pattern, Locale.getDefault());
        Date parsedDate;

        try {
            parsedDate = d.parse(date);
        } catch (ParseException e) {
            Log.e(ErrorLogger.getStepInfo(), "ParseException", e);
            ErrorLogger.logException(e);
            // On bad input the current moment is returned, so callers cannot tell a failed parse
            // from a real date.
            parsedDate = new Date();
        }

        calendar.setTime(parsedDate);
        return calendar;
    }

    public static String formatDate(Calendar calendar, String pattern) {
        SimpleDateFormat d = new SimpleDateFormat(pattern, Locale.getDefault());
        return d.format(calendar.getTime());

    }

    public static String formatCalendar(Calendar calendar, String pattern) {
        SimpleDateFormat d = new SimpleDateFormat(pattern, Locale.getDefault());
        // Unlike formatDate, copying the Calendar's zone makes the output show that Calendar's own
        // wall-clock time.
        d.setTimeZone(calendar.getTimeZone());

        return d.format(calendar.getTime());
    }

    public Calendar getCalendar() {
        return this.calendar;
    }

    @Override
    public String toString() {
        SimpleDateFormat d = new SimpleDateFormat(pattern, Locale.getDefault());
        d.setTimeZone(calendar.getTimeZone());

        return d.format(calendar.getTime());
    }
}
