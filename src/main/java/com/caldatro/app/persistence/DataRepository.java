/*
 * Runs each SessionDao call in an AsyncTask's background thread and reports the outcome on the
 * main thread through a ResultCallback, as a success flag plus optional data. Inserts write the
 * generated id back onto the passed Report or Session. Loaders return a list, the first session,
 * one setting or a filter map. Filter dates saved as "dd MMM yyyy" are widened on the main thread
 * to full-day "yyyy-MM-dd HH:mm:ss" bounds. Some methods return their task so the caller can
 * cancel it. clearDatabase is the only call that runs on the caller's thread.
 */
package com.caldatro.app.persistence;

import android.content.Context;
import android.os.AsyncTask;

import com.caldatro.app.tools.DateValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

public class DataRepository {
    /**
     * Used only by clearDatabase to delete the database file.
     */
    private Context context;

    private final SessionDao dao;

    public DataRepository(Context context){
        dao =  CaldatroDB.getInstance(context).getDao();
        this.context = context;
    }

    /**
     * Null counts as already formatted, so an absent from or to value is left alone by the
     * callers. Otherwise the text must be exactly a four-digit year, two-digit month and day, a
     * space, and two-digit time fields.
     */
    private boolean isDateTimeFormat(String date){
        if (date == null){return true;}
        Pattern pattern = Pattern.compile("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}");
        return pattern.matcher(date).matches();
    }

    /**
     * Reads a "dd MMM yyyy" filter date through DateValue and rewrites it in stored form. Unlike
     * toEndOfDay, this method resets no time fields.
     */
    private String toStartOfDay(String fromFilter) {
        return DateValue.formatCalendar(new DateValue(fromFilter, "dd MMM yyyy").getCalendar(),"yyyy-MM-dd HH:mm:ss");
    }

    /**
     * Uses the same parse, then sets the time to 23:59:59 so the last day of a range is covered in
     * full.
     */
    private String toEndOfDay(String date) {
        Calendar calendar = new DateValue(date, "dd MMM yyyy").getCalendar();
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        return DateValue.formatCalendar(calendar,"yyyy-MM-dd HH:mm:ss");
    }

    /**
     * Puts a 0,0 placeholder in place of a missing location, inserts the report and writes the
     * generated id back onto the caller's report. The callback gets only the success flag.
     */
    public void insertCheck (Report report, ResultCallback callback) {
        new AsyncTask<Object, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Object... objects) {
                if (report.getLocation() == null) {report.setLocation(DataConverter.locationFromString("0.0,0.0"));}
                Long id = dao.insertReport(report);
                report.setId(id.intValue());
                return(id>0);
            }
            @Override
            protected void onPostExecute(Boolean resultBoolean) {callback.onResult(resultBoolean,null); }
        }.execute();
    }

    /**
     * The shared database is closed before its file is deleted. The result is deleteDatabase's
     * true or false.
     */
    public boolean clearDatabase() {
        CaldatroDB.closeInstance();
        return context.deleteDatabase("CaldaTro.db");
    }

    /**
     * Success means the DAO returned a list, even an empty one. The task is returned so the caller
     * can cancel it and skip the callback.
     */
    public AsyncTask getPendingChecks(ResultCallback callback) {
        AsyncTask returnVal = new AsyncTask<Object, Void, List<Report>>() {
            @Override
            protected List<Report> doInBackground(Object... objects) {
                return dao.getReports();
            }

            @Override
            protected void onPostExecute(List<Report> reports) {
                if (!this.isCancelled()){
                    callback.onResult(reports!=null,reports);
                }
            }
        };

        returnVal.execute();
        return returnVal;
    }

    public AsyncTask loadCurrentAssignment(ResultCallback callback) {
        AsyncTask returnVal = new AsyncTask<Object, Void, List<Session>>() {
            @Override
            protected List<Session> doInBackground(Object... objects) {
                return dao.getSessions();
            }

            @Override
            protected void onPostExecute(List<Session> sessions) {

                // Only the first stored session is passed on. An empty list still reports success,
                // with null data.
                Session session = sessions!=null&&!sessions.isEmpty() ? sessions.get(0): null;
                if (!this.isCancelled()) {
                    callback.onResult(sessions != null, session);
                }
            }
        };

        returnVal.execute();
        return returnVal;

    }

    public AsyncTask loadFilters(ResultCallback callback) {
        AsyncTask returnVal= new AsyncTask<Object, Void, HashMap<String, Object>>() {
            @Override
            protected HashMap<String, Object> doInBackground(Object... objects) {

                HashMap<String, Object> map = new HashMap<>();

                // Keywords are split on runs of whitespace into the "filtering" list. A missing or
                // empty setting stores null under that key.
                String keyWords = dao.getSetting("filter", "Keywords");
                map.put("filtering", keyWords == null || keyWords.isEmpty()?null: new ArrayList<>(Arrays.asList(keyWords.split("\\s+"))));

                String categories = dao.getSetting("filter", "Categories");
                // Categories are split on commas without trimming, so "a, b" yields "a" and " b".
                map.put("categories", categories == null || categories.isEmpty()?null: new ArrayList<>(Arrays.asList(categories.split(","))));

                String timePeriod = dao.getSetting("filter", "Time Period");
                if (timePeriod != null && !timePeriod.isEmpty()) {
                    List<String> fromTo = new ArrayList<>(Arrays.asList(timePeriod.split(",")));
                    // Assuming fromTo always has two elements
                    String fromFilter = fromTo.get(0).replaceAll("[T|Z]", " ").trim();
                    String toFilter = fromTo.get(1).replaceAll("[T|Z]", " ").trim();
                    map.put("from", fromFilter);
                    map.put("to", toFilter);
                }

                String radius = dao.getSetting("filter", "Location");
                // Non-integer text makes parseInt throw in the background, so the callback is
                // never reached.
                if (radius != null && !radius.isEmpty()){ map.put("radius", Integer.parseInt(radius));}

                return map;
            }
            @Override
            protected void onPostExecute(HashMap<String, Object> map) {
                // Runs on the main thread. Dates still in "dd MMM yyyy" form become the
                // start-of-day and end-of-day bounds.
                if (!isDateTimeFormat((String) map.get("from"))){map.put("from", toStartOfDay((String) map.get("from")));}
                if (!isDateTimeFormat((String) map.get("to"))){ map.put("to", toEndOfDay((String) map.get("to")));}
                callback.onResult(map!=null, map);
            }

        };
        returnVal.execute();
        return returnVal;
    }

    public void loadAssignmentRecords(ResultCallback callback) {
        new AsyncTask<Object, Void, List<AssignmentRecord>>() {
            @Override
            protected List<AssignmentRecord> doInBackground(Object... objects) {
                return dao.getItems();
            }
            @Override
            protected void onPostExecute(List<AssignmentRecord> items) {
                callback.onResult(items!=null, items);
            }
        }.execute();
    }

    public void loadSetting(String category, String name, ResultCallback callback) {

        new AsyncTask<Object, Void, String>() {

            @Override
            protected String doInBackground(Object... objects) {
               return dao.getSetting(category, name);
            }

            @Override
            protected void onPostExecute(String data) {

                // Other settings pass through unchanged. The filter's Time Period is rewritten
                // from "dd MMM yyyy,dd MMM yyyy" to a full-day datetime pair when its first part
                // is not yet in datetime form, and only that first part is checked.
                if (data !=null && "filter".equals(category) && "Time Period".equals(name)){
                    List<String> fromTo = new ArrayList<>(Arrays.asList(data.split(",")));
                    if (!(fromTo.isEmpty()||isDateTimeFormat(fromTo.get(0)))){ data = toStartOfDay(fromTo.get(0)).concat(",").concat(toEndOfDay(fromTo.get(1))); }
                }

                callback.onResult(data != null, data);
            }
        }.execute();
    }

    public AsyncTask updateCurrentAssignment(Session session, ResultCallback callback) {
        AsyncTask resultVal = new AsyncTask<Object, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Object... objects) {
                // A countSessions result of -1 counts as failure and nothing is inserted. Any
                // other count, zero included, leads to an insert. Missing coordinates are stored
                // as "0.0", which Session.getLocation can parse, and the new id is set on the
                // session.
                int sessionCount = dao.countSessions();
                if (sessionCount!= -1) {
                    if (session.getLatitude()==null ||session.getLongitude()==null) {
                        session.setLatitude("0.0");
                        session.setLongitude("0.0");
                    }

                    Long id = dao.insertSession(session);
                    session.setSessionId(id.intValue());
                    return (id > 0);
                }else {
                   return false;
                }

            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (!isCancelled()) {
                    callback.onResult(result, null);
                }
            }

        }.execute();
        return resultVal;
    }



    public void saveLog(Report report, String staffRef, String comment,ResultCallback callback) {
        new AsyncTask<Object, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Object... params) {
                // Accuracy comes from the location when there is one, else "0.0". The record's
                // write time is in device-local time, while the report's creation time is written
                // in UTC.
                String acc= report.getLocation()!= null? String.valueOf(report.getLocation().getAccuracy()): "0.0" ;
                AssignmentRecord item = new AssignmentRecord(
                        report.getTitle(),
                        report.getBody(),
                        report.getCategory(),
                        report.getStatus(),
                        DataConverter.dateToLocalString(new Date(System.currentTimeMillis())),
                        DataConverter.dateToUtcString(report.getCreatedAt()),
                        staffRef,
                        report.getLocation()==null? DataConverter.locationFromString("0.0,0.0"): report.getLocation(),
                        acc,
                        report.getToken(),
                        comment);

                // The id is set only on the local record, so the caller sees just the success
                // flag.
                Long id = dao.insertItem(item);
                item.setId(id.intValue());
                return(id>0);
            }
            @Override
            protected void onPostExecute(Boolean result) {callback.onResult(result,null);}
        }.execute();
    }

    public void deleteCheck(Report report, ResultCallback callback) {
        new AsyncTask<Object, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Object... objects) {
                // Passes the report to updateReport and succeeds when at least one row was
                // affected.
                return(dao.updateReport(report)> 0);
            }
            @Override
            protected void onPostExecute(Boolean bool) { callback.onResult(bool,null); }
        }.execute();
    }

    public void saveRecord(String category, String name, String value,ResultCallback callback) {
        new AsyncTask<Object, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Object... objects) {
                // Wraps the three strings into a Filter row. Success needs a row id above zero.
                return(dao.insertRecord(new Filter(category,name,value)) > 0);
            }
            @Override
            protected void onPostExecute(Boolean bool) { callback.onResult(bool,null); }
        }.execute();
    }
}
