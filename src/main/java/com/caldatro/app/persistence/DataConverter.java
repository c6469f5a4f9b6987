/*
 * Converts between stored text or number forms and Java/Android types: booleans as 0/1 integers,
 * timestamps as "yyyy-MM-dd HH:mm:ss" text in either UTC or the device zone, and locations as
 * "latitude,longitude" text. The date helpers catch errors, log them and return null. The location
 * parsers let number and index errors propagate.
 */
package com.caldatro.app.persistence;

import android.location.Location;
import android.util.Log;

import com.caldatro.app.tools.ErrorLogger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.SimpleTimeZone;

public class DataConverter {

    /**
     * Any positive value is true, and zero or a negative value is false, so 1 and 2 both read as
     * true.
     */
    public static Boolean toBoolean(int value) {
        return value > 0;
    }

    public static String fromCalendar(Calendar value) {

        if (value != null){
            SimpleDateFormat sdf;
            // Each call builds its own formatter, so these static helpers can run from several
            // background threads, because SimpleDateFormat is not thread-safe.
            sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            // UTC output makes the stored text independent of the device zone: 14:30 in a UTC+2
            // zone is written as 12:30:00.
            sdf.setTimeZone(new SimpleTimeZone(0, "UTC"));
            try {
                return sdf.format(value.getTime());
            } catch (Exception e) {
                Log.e(ErrorLogger.getStepInfo(), "Error during calendarToUTCString format action to String",e);
                return null;
            }
        }else{
            return null;
        }


    }

    /**
     * Reads the string as UTC into a Calendar in the default zone, the reverse of
     * fromCalendar. Null or unparseable input gives null.
     */
    public static Calendar toCalendar(String value) {

        if (value != null){
            // The Calendar starts in the device zone, so text holding 12:30:00 reads back as 14:30
            // under UTC+2.
            Calendar cal = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            sdf.setTimeZone(new SimpleTimeZone(0, "UTC"));
            try {
                cal.setTime(sdf.parse(value));
                return cal;
            } catch (ParseException e) {
                Log.e(ErrorLogger.getStepInfo(), "Error during calendarfromUTCString format action", e);
                return null;
            }
        }else{
            return null;
        }
    }

    public static String dateToLocalString(Date value) {
        // No zone is set, so the text uses the device's current zone. saveLog uses this for the
        // time a record is written.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        try {
            return sdf.format(value);
        } catch (Exception e) {
            Log.e(ErrorLogger.getStepInfo(), "Error during date format action", e);
            return null;
        }
    }

    public static String dateToUtcString(Date value) {
        SimpleDateFormat sdf;
        sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        sdf.setTimeZone(new SimpleTimeZone(0, "UTC"));
        try {
            return sdf.format(value);
        } catch (Exception e) {
            Log.e(ErrorLogger.getStepInfo(), "Error during dateToUTCString format action", e);
            return null;
        }
    }

    public static int fromBoolean(Boolean value) {
        // Null and FALSE both map to 0.
        return Boolean.TRUE.equals(value)? 1: 0;
    }

    public static Location locationFromCoords(String latitude,String longitude){
        Location location = new Location("SessionProvider");
        location.setLatitude(Double.valueOf(latitude));
        location.setLongitude(Double.valueOf(longitude));
        return location;
    }

    public static Date toDate(String dateString) {
        // Parses in the device zone, which matches dateToLocalString. Text written by
        // dateToUtcString would come back shifted by the zone offset.
        SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss", Locale.US);
        try {
            return sdf.parse(dateString);
        } catch (Exception e) {
            Log.e(ErrorLogger.getStepInfo(), "Error during stringToDateTimeUTC format action",e);
            return null;
        }
    }

    public static Location locationFromString(String value) {
        // Expects "latitude,longitude", such as the "0.0,0.0" used for missing locations. Fewer
        // than two parts or non-numeric text throws instead of returning null.
        Location out = new Location("DBProvider");
        String[] parts = value.split(",");
        out.setLatitude(Double.valueOf(parts[0]));
        out.setLongitude(Double.valueOf(parts[1]));
        return out;
    }

    public static String fromLocation(Location location) {
        // Writes the form that locationFromString reads. Accuracy, time and provider are not kept.
        return Double.toString(location.getLatitude()).concat(",").concat(Double.toString(location.getLongitude()));
    }
}
