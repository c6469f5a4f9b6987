/*
 * Keeps a worker's profile, assignments, timesheets, shifts and weekly availability in memory, and
 * builds the requests that fetch or change them on a server. Each public request method packs its
 * arguments into a string map or raw bytes. It wraps them in a ServerRequestTask or ApiRequestTask
 * with a numeric request type and passes the task to a dispatch helper. That helper reports a
 * network error, queues the task while requests are deferred, or runs it at once. The protected
 * parse methods turn JSON response bodies into TimeSheet, Session, Shift and AvailabilitySchedule
 * objects, then replace or extend the matching fields, which the getters return as live objects.
 * buildActionBundle, parseResultBundle and parseActionResult reduce a response to a Bundle holding
 * a success flag and a response text.
 */
package com.caldatro.app.api;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import com.caldatro.app.timesheet2.TimeSheet;
import com.caldatro.app.persistence.Session;
import com.caldatro.app.tools.ErrorLogger;
import com.caldatro.hws.workerapp.R;

import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on SessionManager for the context, client name, server mode, network check, deferral
 * queue and debug logging that the request methods call.
 */
public class WorkerApiClient extends SessionManager {

    /**
     * Filled from the newTimesheet array by parseTimesheets and replaced as a whole on each parse,
     * never merged.
     */
    private ArrayList<TimeSheet> newTimesheets;
    /**
     * The one Session that parseNextAssignment updates in place; it is created in initialize and
     * never reassigned, so a reference taken from getCurrentAssignment keeps seeing new values.
     */
    private Session assignment;
    private ArrayList<TimeSheet> pendingTimesheets;
    /**
     * Grows across pages: fetchSentTimesheets with page 0 swaps in an empty list,
     * parseSentTimesheets appends to it, and parseTimesheets replaces it with an empty list.
     */
    private ArrayList<TimeSheet> sentTimesheets;
    private String address;
    private ArrayList<TimeSheet.Shift> shifts;
    /**
     * Stays null until parseNextAssignment has run; getServerTime clones it, so it must not be
     * called before that.
     */
    private Calendar serverTime;
    private String email;
    private String firstName;
    private String accessToken2;
    private String name;
    private String middleName;
    private String lastName;
    private String phone;
    private String locale;
    /**
     * Starts true in initialize; isAvailable reads it and setAvailabilityMode is the only writer.
     */
    private boolean loaded;
    private ArrayList<Session> assignments;
    /**
     * Replaced by a new schedule on every parseAvailability call rather than edited.
     */
    private AvailabilitySchedule availability;
    /**
     * Holds the negation of the server's initial_pic flag and is false until parseInitialPic runs.
     */
    private boolean initialPic;

    /**
     * Same as the three-argument constructor with debug set to false.
     */
    public WorkerApiClient(Context context, String clientId) {
        super(context, clientId, false);
        initialize();
    }

    public WorkerApiClient(Context context, String clientId, boolean debug) {
        super(context, clientId, debug);
        initialize();
    }

    /**
     * Gives the flag, the schedule, the current Session and every list a non-null start, so
     * getters can be called before any response is parsed.
     */
    private void initialize() {
        loaded = true;
        availability = new AvailabilitySchedule();
        assignments = new ArrayList<>();
        newTimesheets = new ArrayList<>();
        assignment = new Session();
        pendingTimesheets = new ArrayList<>();
        sentTimesheets = new ArrayList<>();
        shifts = new ArrayList<>();
    }

    /**
     * Returns the live list, not a copy; a later setAssignments swaps in a new list and leaves
     * this one unchanged.
     */
    public List<Session> getAssignments() {
        return assignments;
    }

    public boolean isAvailable() {
        return loaded;
    }

    // region Accessors

    public TimeSheet findNewTimesheet(long timesheetRefId) {
        // Searches the new list by numeric id and returns null when no entry matches; the pending
        // and sent finders below do the same on their lists.
        return findTimesheetById(newTimesheets, timesheetRefId);
    }

    public List<TimeSheet> getNewTimesheets() {
        return newTimesheets;
    }

    public AvailabilitySchedule getAvailability() {
        return availability;
    }

    public Session getCurrentAssignment() {
        return assignment;
    }

    public TimeSheet findPendingTimesheet(long timesheetRefId) {
        return findTimesheetById(pendingTimesheets, timesheetRefId);
    }

    public List<TimeSheet> getPendingTimesheets() {
        return pendingTimesheets;
    }

    public TimeSheet findSentTimesheet(long timesheetRefId) {
        return findTimesheetById(sentTimesheets, timesheetRefId);
    }

    public List<TimeSheet> getSentTimesheets() {
        return sentTimesheets;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getMiddleName() {
        return middleName;
    }

    public void setMiddleName(String middleName) {
        this.middleName = middleName;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    /**
     * Writes the same flag that isAvailable returns.
     */
    public void setAvailabilityMode(boolean loaded) {
        this.loaded = loaded;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public String getAccessToken2() {
        return accessToken2;
    }

    public boolean getInitialPic() {
        return initialPic;
    }

    public List<TimeSheet.Shift> getShiftsList() {
        return shifts;
    }

    protected void setShifts(ArrayList<TimeSheet.Shift> shifts) {
        this.shifts = shifts;
    }
    // endregion

    // region API requests

    public ServerRequestTask login(String username, String password, boolean regenerateLogicIfNeeded, ResultCallback callback) {
        // Stays null when the server mode is switched instead of sending a request, so callers
        // must handle a null return.
        ServerRequestTask task = null;
        // With regenerateLogicIfNeeded true, applyModeOverride is skipped by short-circuit
        // evaluation and a login request is always built.
        boolean serverChanged = !regenerateLogicIfNeeded && applyModeOverride(username, password);

        if (serverChanged) {
            // No request is sent here; the callback gets result code 5 with the new mode's text.
            callback.onResult(5, getServerMode().toString());
        } else {
            // Password-grant form fields; the client id comes from getClientName and the
            // credentials are sent as given.
            HashMap<String, String> params = new HashMap<>();
            params.put("client_id", getClientName());
            params.put("grant_type", "password");
            params.put("username", username);
            params.put("password", password);
            task = new ServerRequestTask(this, 0, params, null, callback);
            dispatchServerRequest(task, callback);
        }

        return task;
    }

    public ServerRequestTask requestIntercomHash(ResultCallback callback) {
        ServerRequestTask task = new ServerRequestTask(this, 15, null, null, callback);
        dispatchServerRequest(task, callback);
        return task;
    }

    /**
     * Both ids are passed through as strings without parsing or checks.
     */
    public ServerRequestTask fetchTimesheetDetail(String timesheetRefId, String agencyId, ResultCallback callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("timesheetRefID", timesheetRefId);
        params.put("agencyID", agencyId);
        ServerRequestTask task = new ServerRequestTask(this, 33, params, null, callback);
        dispatchServerRequest(task, callback);
        return task;
    }

    public ServerRequestTask fetchTimesheets(Date start, Date end, ResultCallback callback) {
        HashMap<String, String> params = new HashMap<>();
        // Formats in UTC with a literal Z, e.g. 14:30 local time in a UTC+2 zone becomes
        // "...T12:30:00Z".
        SimpleDateFormat endpointDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
        endpointDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        // A null bound is left out of the map, so either end of the range can be open.
        if (start != null) {
            params.put("from_date", endpointDateFormat.format(start));
        }
        if (end != null) {
            params.put("to_date", endpointDateFormat.format(end));
        }
        ServerRequestTask task = new ServerRequestTask(this, 11, params, null, callback);
        dispatchServerRequest(task, callback);
        // Logged after dispatch, so the parameters appear even when the task was queued or the
        // network check failed.
        logDebug(ErrorLogger.getStepInfo(), params.toString());
        return task;
    }

    /**
     * Uses the same UTC formatting as fetchTimesheets but the keys start and end, and goes through
     * dispatchApiRequest with an ApiRequestTask.
     */
    public ApiRequestTask fetchDateRange(Date start, Date end, ResultCallback callback) {
        HashMap<String, String> params = new HashMap<>();
        SimpleDateFormat endpointDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
        endpointDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        if (start != null) {
            params.put("start", endpointDateFormat.format(start));
        }
        if (end != null) {
            params.put("end", endpointDateFormat.format(end));
        }
        ApiRequestTask task = new ApiRequestTask(this, 0, params, callback);
        dispatchApiRequest(task, callback);
        return task;
    }

    public ServerRequestTask updateTimeSheet(Map<String, String> updatedParams, ResultCallback callback) {
        // Sends the caller's map unchanged as the request parameters.
        ServerRequestTask task = new ServerRequestTask(this, 37, updatedParams, null, callback);
        dispatchServerRequest(task, callback);
        return task;
    }

    public ServerRequestTask sendReport(String serialized, ResultCallback callback) {
        HashMap<String, String> params = new HashMap<>();

        // The whole serialized report travels as one form value.
        params.put("logReport", serialized);
        ServerRequestTask task = new ServerRequestTask(this, 22, params, null, callback);
        dispatchServerRequest(task, callback);
        return task;
    }

    public ServerRequestTask isWorkerAvailable(ResultCallback callback) {
        ServerRequestTask task = new ServerRequestTask(this, 17, null, null, callback);
        dispatchServerRequest(task, callback);
        return task;
    }

    public ServerRequestTask registerDevice(String deviceToken, boolean isProduction, ResultCallback callback) {
        HashMap<String, String> params = new HashMap<>();

        params.put("device", "apid");
        params.put("package", getContext().getPackageName());
        // The flag picks the environment text, e.g. false sends "development".
        params.put("environment", isProduction ? "production" : "development");
        params.put("token", deviceToken);

        ServerRequestTask task = new ServerRequestTask(this, 25, params, null, callback);
        logDebug(ErrorLogger.getStepInfo(), "NEW DEVICE: " + params.get("environment"));
        dispatchServerRequest(task, callback);
        return task;
    }

    public ServerRequestTask requestServiceRegistration(ResultCallback callback) {
        ServerRequestTask task = new ServerRequestTask(this, 21, null, null, callback);
        dispatchServerRequest(task, callback);
        return task;
    }

    public ServerRequestTask getWorkerStatus(ResultCallback callback) {
        ServerRequestTask task = new ServerRequestTask(this, 24, null, null, callback);
        dispatchServerRequest(task, callback);
        return task;
    }

    public ServerRequestTask register(String firstName, String middleName, String lastName, String email, String phone, String username, String password, int sectorId, int agencyId, String agencyName, ResultCallback callback) {
        HashMap<String, String> params = new HashMap<>();

        params.put("clientId", getClientName());
        params.put("firstName", firstName);
        // An empty middle name is left out rather than sent empty; middleName must be non-null
        // here, unlike in updateUserInfo.
        if (!middleName.isEmpty()) {
            params.put("middleName", middleName);
        }
        params.put("lastName", lastName);
        params.put("email", email);
        params.put("phone", phone);
        params.put("username", username);
        params.put("password", password);
        // Numeric ids are sent as decimal text, e.g. 12 becomes "12".
        params.put("sectorID", String.valueOf(sectorId));
        params.put("agencyID", String.valueOf(agencyId));
        params.put("agencyName", agencyName);

        ServerRequestTask task = new ServerRequestTask(this, 2, params, null, callback);
        dispatchServerRequest(task, callback);
        return task;
    }

    public ServerRequestTask sendMessage(String replyId, String to, String agencyId, String subject, String message, String option, ResultCallback callback) {
        HashMap<String, String> params = new HashMap<>();

        params.put("replyID", replyId);
        params.put("to", to);
        params.put("agency", agencyId);
        params.put("subtype", subject);
        params.put("message", message);
        // Only an exact, case-sensitive "YESNO" subject adds the option; for any other subject the
        // option argument is ignored.
        if (subject.contentEquals("YESNO")) {
            params.put("option", option);
        }
        ServerRequestTask task = new ServerRequestTask(this, 29, params, null, callback);
        dispatchServerRequest(task, callback);
        return task;
    }

    public ServerRequestTask getProfilePicture(ResultCallback callback) {
        ServerRequestTask task = new ServerRequestTask(this, 26, null, null, callback);
        dispatchServerRequest(task, callback);
        return task;
    }

    public ServerRequestTask requestAvailable(ResultCallback callback) {
        ServerRequestTask task = new ServerRequestTask(this, 30, null, null, callback);
        dispatchServerRequest(task, callback);
        return task;
    }

    public ServerRequestTask requestUnavailable(ResultCallback callback) {
        ServerRequestTask task = new ServerRequestTask(this, 31, null, null, callback);
        dispatchServerRequest(task, callback);
        return task;
    }

    public ServerRequestTask requestTimeSheets(ResultCallback callback) {
        ServerRequestTask task = new ServerRequestTask(this, 32, null, null, callback);
        dispatchServerRequest(task, callback);
        return task;
    }

    public ServerRequestTask submitAvailability(JSONObject items, ResultCallback callback) {
        // Logs the full JSON before sending it as a single text value under C_TYPE_JSON.
        logDebug(ErrorLogger.getStepInfo(), "AVAILABILITY: " + items.toString());
        HashMap<String, String> params = new HashMap<>();

        params.put("C_TYPE_JSON", items.toString());
        ServerRequestTask task = new ServerRequestTask(this, 12, params, null, callback);
        dispatchServerRequest(task, callback);
        return task;
    }

    public ServerRequestTask addNewJob(String sessionId, String reference, String agencyName, String agencyEmail, String timezone, List<JSONObject> shifts, ResultCallback callback) {
        HashMap<String, String> params = new HashMap<>();

        // Optional fields that are null are left out of the request.
        if (sessionId != null) {
            params.put("assignID", sessionId);
        }
        if (reference != null) {
            params.put("jobTitle", reference);
        }
        if (agencyName != null) {
            params.put("agName", agencyName);
        }
        if (agencyEmail != null) {
            params.put("agEmail", agencyEmail);
        }
        // Timezone is put even when null, since HashMap accepts null values.
        params.put("timezone", timezone);
        // List.toString joins each JSONObject's text, e.g. two shifts give "[{...}, {...}]", which
        // is valid JSON array text.
        params.put("shifts", shifts.toString());
        ServerRequestTask task = new ServerRequestTask(this, 10, params, null, callback);
        dispatchServerRequest(task, callback);
        return task;
    }

    public ServerRequestTask uploadPhoto(byte[] photo, ResultCallback callback) {
        // The photo bytes are the whole payload; no form parameters are sent.
        ServerRequestTask task = new ServerRequestTask(this, 16, null, photo, callback);
        dispatchServerRequest(task, callback);
        return task;
    }

    public ServerRequestTask checkIn(String sessionId, Location location, String reference, Date startTime, byte[] photo, String locationAccuracy, boolean isLocationPermissionsAccepted, ResultCallback callback) {
        String longitude;
        String latitude = "0.0";

        // Without a location, latitude, longitude and accuracy are all sent as "0.0", overriding
        // any accuracy the caller passed.
        if (location != null) {
            latitude = String.valueOf(location.getLatitude());
            longitude = String.valueOf(location.getLongitude());
        } else {
            longitude = "0.0";
            locationAccuracy = "0.0";
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("lat", latitude);
        params.put("lng", longitude);
        params.put("assignID", sessionId);
        params.put("status", reference);
        params.put("accuracy", locationAccuracy);
        params.put("isLocationPermissionsAccepted", String.valueOf(isLocationPermissionsAccepted));

        if (startTime != null) {
            // Formats in the device's default time zone with no zone suffix, unlike the UTC format
            // of fetchTimesheets; e.g. "2021-03-04 09:15:00".
            SimpleDateFormat endpointDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            params.put("time", endpointDateFormat.format(startTime));
        }

        Log.d(ErrorLogger.getStepInfo(), WorkerApiClient.class.toString() + "::params: " + params);

        // Request type 13 carries the optional photo bytes along with the form fields.
        ServerRequestTask task = new ServerRequestTask(this, 13, params, photo, callback);
        dispatchServerRequest(task, callback);
        return task;
    }

    /**
     * This builds the same parameters as checkIn; only the request type differs.
     */
    public ServerRequestTask checkOut(String sessionId, Location location, String reference, Date startTime, byte[] photo, String locationAccuracy, boolean isLocationPermissionsAccepted, ResultCallback callback) {
        String longitude;
        String latitude = "0.0";

        if (location != null) {
            latitude = String.valueOf(location.getLatitude());
            longitude = String.valueOf(location.getLongitude());
        } else {
            longitude = "0.0";
            locationAccuracy = "0.0";
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("lat", latitude);
        params.put("lng", longitude);
        params.put("assignID", sessionId);
        params.put("status", reference);
        params.put("accuracy", locationAccuracy);
        params.put("isLocationPermissionsAccepted", String.valueOf(isLocationPermissionsAccepted));

        if (startTime != null) {
            SimpleDateFormat endpointDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            params.put("time", endpointDateFormat.format(startTime));
        }

        // Request type 14; unlike checkIn, the parameters are not written to the debug log.
        ServerRequestTask task = new ServerRequestTask(this, 14, params, photo, callback);
        dispatchServerRequest(task, callback);
        return task;
    }

    public ServerRequestTask signTimeSheet(String timesheetRefId, String agencyId, String approverId, String approverName, byte[] signature, ResultCallback callback) {
        HashMap<String, String> params = new HashMap<>();

        params.put("timesheetRefID", timesheetRefId);
        params.put("agencyID", agencyId);
        params.put("approverID", approverId);
        // The approver name is sent under the approverType key.
        params.put("approverType", approverName);

        // The signature bytes go as the request payload next to the form fields.
        ServerRequestTask task = new ServerRequestTask(this, 35, params, signature, callback);
        dispatchServerRequest(task, callback);
        return task;
    }

    public ServerRequestTask requestSignSummary(String timesheetRefId, String agencyId, ResultCallback callback) {
        HashMap<String, String> params = new HashMap<>();

        params.put("timesheetRefID", timesheetRefId);
        params.put("agencyID", agencyId);

        ServerRequestTask task = new ServerRequestTask(this, 36, params, null, callback);
        dispatchServerRequest(task, callback);
        return task;
    }

    public ServerRequestTask updateUserInfo(String firstName, String middleName, String lastName, String email, String phone, ResultCallback callback) {
        HashMap<String, String> params = new HashMap<>();

        // Only non-null fields are sent, so callers can update a single field.
        if (firstName != null) {
            params.put("firstName", firstName);
        }
        if (middleName != null) {
            // An empty middle name is sent as the text "null", which parseUserInfo maps back to an
            // empty string; a null middle name sends nothing.
            params.put("middleName", !middleName.isEmpty() ? middleName : "null");
        }
        if (lastName != null) {
            params.put("lastName", lastName);
        }
        if (email != null) {
            params.put("email", email);
        }
        if (phone != null) {
            params.put("phone", phone);
        }
        ServerRequestTask task = new ServerRequestTask(this, 38, params, null, callback);
        dispatchServerRequest(task, callback);
        return task;
    }

    public ServerRequestTask getWorkerData(ResultCallback callback) {
        ServerRequestTask task = new ServerRequestTask(this, 39, null, null, callback);
        dispatchServerRequest(task, callback);
        return task;
    }

    public ServerRequestTask fetchSentTimesheets(int page, int pageSize, ResultCallback callback) {
        // Page 0 starts a fresh list before the request goes out, so earlier pages are dropped
        // even if the request fails; references from getSentTimesheets keep the old list.
        if (page == 0) {
            sentTimesheets = new ArrayList<>();
        }
        HashMap<String, String> params = new HashMap<>();

        // Page number and size are sent as decimal text.
        params.put("page", String.valueOf(page));
        params.put("pageSize", String.valueOf(pageSize));

        ServerRequestTask task = new ServerRequestTask(this, 34, params, null, callback);
        dispatchServerRequest(task, callback);
        return task;
    }
    // endregion

    protected void setAssignments(ArrayList<Session> currentSessions) {
        this.assignments = currentSessions;
    }

    /**
     * Builds a new schedule and assigns it only at the end, so a JSON or date error part way
     * through leaves the previous availability in place.
     */
    protected void parseAvailability(String availabilityChunk) throws Exception {
        AvailabilitySchedule newSchedule = new AvailabilitySchedule();

        JSONObject json = new JSONObject(availabilityChunk);
        // The data object is required and getJSONObject throws without it; results is optional,
        // and when absent an empty schedule still replaces the old one.
        JSONObject data = json.getJSONObject("data").optJSONObject("results");
        if (data != null) {
            // Use server provided timezone
            newSchedule.setTimeZone(data.has("timezone") ? TimeZone.getTimeZone(data.getString("timezone")) : Calendar.getInstance().getTimeZone());
            // Parse sourceDate
            if (data.has("sourceDate")) {
                // Without sourceDate the schedule keeps its own reference date.
                newSchedule.setReferenceDate(HttpUtils.parseUtcDateTime(data.getString("sourceDate")));
            }
            // Find the previous sunday, we use it as starting date
            Calendar modified = newSchedule.getReferenceDate();
            // DAY_OF_WEEK runs from Sunday=1 to Saturday=7, so subtracting (day - 1) days lands on
            // Sunday, e.g. Wednesday (4) moves back 3 days.
            modified.add(Calendar.DAY_OF_YEAR, -(modified.get(Calendar.DAY_OF_WEEK) - 1));
            // Set start of week
            Calendar startOfRange = (Calendar) modified.clone();
            // Subtracts the current hour, minute and second in turn, e.g. 14:37:12 becomes 14:00?
            // no: 00:37:12, then 00:00:12, then 00:00:00; milliseconds are left as they are.
            startOfRange.add(Calendar.HOUR_OF_DAY, -startOfRange.get(Calendar.HOUR_OF_DAY));
            startOfRange.add(Calendar.MINUTE, -startOfRange.get(Calendar.MINUTE));
            startOfRange.add(Calendar.SECOND, -startOfRange.get(Calendar.SECOND));
            // West of UTC: shift back by the zone offset
            if (startOfRange.get(Calendar.ZONE_OFFSET) < 0) {
                // A negative zone offset moves the start earlier by that amount, e.g. -5 hours
                // adds -18,000,000 ms; zones at or east of UTC are not moved.
                startOfRange.add(Calendar.MILLISECOND, startOfRange.get(Calendar.ZONE_OFFSET));
            }
            // Set end of week
            Calendar endOfRange = (Calendar) modified.clone();
            // The end is the following Sunday, seven days after modified, set to 23:59:59 by
            // adding the missing hours, minutes and seconds.
            endOfRange.add(Calendar.DAY_OF_YEAR, 7);
            endOfRange.add(Calendar.HOUR_OF_DAY, 23 - endOfRange.get(Calendar.HOUR_OF_DAY));
            endOfRange.add(Calendar.MINUTE, 59 - endOfRange.get(Calendar.MINUTE));
            endOfRange.add(Calendar.SECOND, 59 - endOfRange.get(Calendar.SECOND));

            // Compare start and end of the current week in the model
            if (startOfRange.get(Calendar.DST_OFFSET) != endOfRange.get(Calendar.DST_OFFSET)) {
                // The week crosses a DST change: move a week back or forward
                modified.add(Calendar.DAY_OF_YEAR, (newSchedule.getReferenceDate().get(Calendar.DST_OFFSET) == startOfRange.get(Calendar.DST_OFFSET)) ? -7 : 7);
            }

            // Copy of the starting Sunday used to build the empty week
            Calendar sundayModified = (Calendar) modified.clone();

            // By here modified may have moved a week: when the start and end of the range have
            // different DST offsets, it goes back 7 days if the reference date shares the start's
            // offset and forward 7 days otherwise.
            logDebug(ErrorLogger.getStepInfo(), "First sunday before Modified: " + sundayModified.toString());

            // Create an empty week
            for (int i = 1; i <= 7; i++) {
                // Day indexes 1 to 7 start at Sunday, and each day gets an empty range list before
                // the pattern is applied.
                newSchedule.setDay(i, sundayModified, new ArrayList<>());
                sundayModified.add(Calendar.DAY_OF_YEAR, 1);
            }

            // Fall back to whole-day ranges, not marked as filled, when the server sends no repeat pattern
            JSONObject repeatPattern = null;
            // Stays true only when the server sent a repeat pattern object.
            boolean filled = true;
            try {
                // getJSONObject throws JSONException when the key is missing or not an object,
                // which leads to the fallback below.
                repeatPattern = data.getJSONObject("repeatPattern");
            } catch (JSONException e) {
                // The fallback gives every day from sunday to saturday one range from 00:00:00 to
                // 23:59:59.
                repeatPattern = new JSONObject("{\"sunday\":[{\"start\":\"00:00:00\",\"end\":\"23:59:59\"}],\"monday\":[{\"start\":\"00:00:00\",\"end\":\"23:59:59\"}],\"tuesday\":[{\"start\":\"00:00:00\",\"end\":\"23:59:59\"}],\"wednesday\":[{\"start\":\"00:00:00\",\"end\":\"23:59:59\"}],\"thursday\":[{\"start\":\"00:00:00\",\"end\":\"23:59:59\"}],\"friday\":[{\"start\":\"00:00:00\",\"end\":\"23:59:59\"}],\"saturday\":[{\"start\":\"00:00:00\",\"end\":\"23:59:59\"}]}");
                // Marks the fallback ranges as not filled so they are told apart from ranges the
                // server sent.
                filled = false;
                Log.e(ErrorLogger.getStepInfo(), "Empty repeat pattern");
            }
            // Set ranges of availability
            if (repeatPattern.has("sunday")) {
                // Sunday is given modified itself; every later day gets a clone moved 1 to 6 days,
                // e.g. Thursday is modified plus 4.
                newSchedule.parseDayRanges(Calendar.SUNDAY, modified, repeatPattern.getJSONArray("sunday"), filled);
            }
            if (repeatPattern.has("monday")) {
                JSONArray mondayRanges = repeatPattern.getJSONArray("monday");
                Calendar mondayModified = (Calendar) modified.clone();
                // Cloning keeps modified on Sunday so each later day can add its own offset from
                // the same base.
                mondayModified.add(Calendar.DAY_OF_YEAR, 1);
                newSchedule.parseDayRanges(Calendar.MONDAY, mondayModified, mondayRanges, filled);
            }
            if (repeatPattern.has("tuesday")) {
                JSONArray tuesdayRanges = repeatPattern.getJSONArray("tuesday");
                Calendar tuesdayModified = (Calendar) modified.clone();
                tuesdayModified.add(Calendar.DAY_OF_YEAR, 2);
                newSchedule.parseDayRanges(Calendar.TUESDAY, tuesdayModified, tuesdayRanges, filled);
            }
            if (repeatPattern.has("wednesday")) {
                JSONArray wednesdayRanges = repeatPattern.getJSONArray("wednesday");
                Calendar wednesdayModified = (Calendar) modified.clone();
                wednesdayModified.add(Calendar.DAY_OF_YEAR, 3);
                newSchedule.parseDayRanges(Calendar.WEDNESDAY, wednesdayModified, wednesdayRanges, filled);
            }
            if (repeatPattern.has("thursday")) {
                JSONArray thursdayRanges = repeatPattern.getJSONArray("thursday");
                Calendar thursdayModified = (Calendar) modified.clone();
                thursdayModified.add(Calendar.DAY_OF_YEAR, 4);
                newSchedule.parseDayRanges(Calendar.THURSDAY, thursdayModified, thursdayRanges, filled);
            }
            if (repeatPattern.has("friday")) {
                JSONArray fridayRanges = repeatPattern.getJSONArray("friday");
                Calendar fridayModified = (Calendar) modified.clone();
                fridayModified.add(Calendar.DAY_OF_YEAR, 5);
                newSchedule.parseDayRanges(Calendar.FRIDAY, fridayModified, fridayRanges, filled);
            }
            if (repeatPattern.has("saturday")) {
                JSONArray saturdayRanges = repeatPattern.getJSONArray("saturday");
                Calendar saturdayModified = (Calendar) modified.clone();
                saturdayModified.add(Calendar.DAY_OF_YEAR, 6);
                newSchedule.parseDayRanges(Calendar.SATURDAY, saturdayModified, saturdayRanges, filled);
            }
            if (data.has("exceptions")) {
                // Exceptions are applied after the weekly pattern has filled the days.
                newSchedule.parseAvailability(data.getJSONArray("exceptions"));
            }
        }
        // Merge slots and update model
        newSchedule.mergeAdjacentSlots();
        // Runs even when results was absent, so the stored schedule is then an empty, merged one.
        availability = newSchedule;
    }

    /**
     * Builds new and pending lists from scratch and stores them only at the end, so a parse error
     * keeps the old lists.
     */
    protected void parseTimesheets(String body) throws JSONException {
        JSONObject resultsJsonObject = new JSONObject(body);
        // The results value is read as text and parsed again as an object.
        resultsJsonObject = new JSONObject(resultsJsonObject.getString("results"));
        ArrayList<TimeSheet> newTimesheets = new ArrayList<>();
        ArrayList<TimeSheet> pendingTimesheets = new ArrayList<>();
        ArrayList<TimeSheet> sentTimesheets = new ArrayList<>();

        // An empty results object gives three empty lists; a non-empty one must hold both
        // newTimesheet and pendingTimesheet arrays or getJSONArray throws.
        if (resultsJsonObject.length() > 0) {
            JSONArray newTimesheetsJsonArray = resultsJsonObject.getJSONArray("newTimesheet");
            TimeSheet newTimesheet;
            JSONObject newTimesheetJsonObject;
            boolean approveBySignature;
            for (int i = 0; i < newTimesheetsJsonArray.length(); i++) {
                newTimesheetJsonObject = newTimesheetsJsonArray.getJSONObject(i);
                // A missing approveBySignature counts as true; when present only "1" is true, e.g.
                // "0" gives false.
                approveBySignature = !newTimesheetJsonObject.has("approveBySignature") || (newTimesheetJsonObject.has("approveBySignature") && newTimesheetJsonObject.getString("approveBySignature").contentEquals("1"));

                // Currency and payrate default to null and billingType to "HOURLY"; a total
                // containing "null" becomes 0, e.g. "7.5" gives 7.5, and any other non-numeric
                // text throws NumberFormatException.
                newTimesheet = new TimeSheet(
                        getContext(),
                        newTimesheetJsonObject.getString("timesheetID"),
                        newTimesheetJsonObject.getString("agencyID"),
                        newTimesheetJsonObject.getString("assignmentName"),
                        newTimesheetJsonObject.getString("clientName"),
                        newTimesheetJsonObject.has("currency") ? newTimesheetJsonObject.getString("currency") : null,
                        newTimesheetJsonObject.has("payrate") ? newTimesheetJsonObject.getString("payrate") : null,
                        newTimesheetJsonObject.has("billingType") ? newTimesheetJsonObject.getString("billingType") : "HOURLY",
                        newTimesheetJsonObject.getString("workerName"),
                        HttpUtils.parseDateTime(newTimesheetJsonObject.getString("date")),
                        null,
                        newTimesheetJsonObject.getString("totalHours").contains("null") ? 0 : Double.valueOf(newTimesheetJsonObject.getString("totalHours")),
                        newTimesheetJsonObject.getString("totalHoursBreak").contains("null") ? 0 : Double.valueOf(newTimesheetJsonObject.getString("totalHoursBreak")),
                        newTimesheetJsonObject.getString("totalHoursWorked").contains("null") ? 0 : Double.valueOf(newTimesheetJsonObject.getString("totalHoursWorked")),
                        newTimesheetJsonObject.getString("editable").contentEquals("1"),
                        newTimesheetJsonObject.getString("clientApproved").contentEquals("1"),
                        approveBySignature,
                        new ArrayList<TimeSheet.Shift>()
                );
                newTimesheets.add(newTimesheet);
            }

            JSONArray pendingTimesheetsJsonArray = resultsJsonObject.getJSONArray("pendingTimesheet");
            JSONObject pendingTimesheetJsonObject;
            boolean approveBySignature1;
            for (int i = 0; i < pendingTimesheetsJsonArray.length(); i++) {
                pendingTimesheetJsonObject = pendingTimesheetsJsonArray.getJSONObject(i);
                // Same rule as above: missing means true, and a present value must be exactly "1".
                approveBySignature1 = !pendingTimesheetJsonObject.has("approveBySignature") || pendingTimesheetJsonObject.has("approveBySignature") && pendingTimesheetJsonObject.getString("approveBySignature").contentEquals("1");
                newTimesheet = new TimeSheet(
                        getContext(),
                        pendingTimesheetJsonObject.getString("timesheetID"),
                        pendingTimesheetJsonObject.getString("agencyID"),
                        pendingTimesheetJsonObject.getString("assignmentName"),
                        pendingTimesheetJsonObject.getString("clientName"),
                        pendingTimesheetJsonObject.has("currency") ? pendingTimesheetJsonObject.getString("currency") : null,
                        pendingTimesheetJsonObject.has("payrate") ? pendingTimesheetJsonObject.getString("payrate") : null,
                        pendingTimesheetJsonObject.has("billingType") ? pendingTimesheetJsonObject.getString("billingType") : "HOURLY",
                        pendingTimesheetJsonObject.getString("workerName"),
                        HttpUtils.parseDateTime(pendingTimesheetJsonObject.getString("date")),
                        null,
                        pendingTimesheetJsonObject.getString("totalHours").contains("null") ? 0 : Double.valueOf(pendingTimesheetJsonObject.getString("totalHours")),
                        pendingTimesheetJsonObject.getString("totalHoursBreak").contains("null") ? 0 : Double.valueOf(pendingTimesheetJsonObject.getString("totalHoursBreak")),
                        pendingTimesheetJsonObject.getString("totalHoursWorked").contains("null") ? 0 : Double.valueOf(pendingTimesheetJsonObject.getString("totalHoursWorked")),
                        pendingTimesheetJsonObject.getString("editable").contentEquals("1"),
                        pendingTimesheetJsonObject.getString("clientApproved").contentEquals("1"),
                        approveBySignature1,
                        new ArrayList<TimeSheet.Shift>()
                );
                pendingTimesheets.add(newTimesheet);
            }
        }

        // The sent list is always replaced with an empty list here; sent timesheets are filled
        // only through parseSentTimesheets.
        setNewTimesheets(newTimesheets);
        setPendingTimesheets(pendingTimesheets);
        setSentTimesheets(sentTimesheets);
    }

    protected Bundle parseResultBundle(String body) throws JSONException {
        Bundle returnObject = new Bundle();
        JSONObject jsonObject = new JSONObject(body);
        // Success is a text match on "200" in the code field.
        boolean success = jsonObject.getString("code").contentEquals("200");
        returnObject.putBoolean("HTTP_ACTION_BUNDLE_SUCCESS", success);
        // On failure the response is the server's message; on success it is the whole body.
        returnObject.putString("HTTP_ACTION_BUNDLE_RESPONSE", !success ? jsonObject.getString("message") : body);
        return returnObject;
    }

    protected void parseInitialPic(String body) throws JSONException {
        JSONObject nextAssignmentJsonObject = new JSONObject(body);
        // Stores the opposite of initial_pic, e.g. true in the body gives false here; a missing
        // key throws.
        initialPic = !nextAssignmentJsonObject.getBoolean("initial_pic");
    }

    /**
     * Only the first array element is read, and an empty array throws JSONException. The existing
     * assignment object is updated in place rather than replaced, so a Session obtained earlier
     * from getCurrentAssignment() sees the new values.
     */
    protected void parseNextAssignment(String body) throws JSONException, ParseException {
        JSONArray nextAssignmentJsonArray = new JSONArray(body);
        JSONObject nextAssignmentJsonObject = nextAssignmentJsonArray.getJSONObject(0);

        // Without an ID only the action is set to NO_ACTION; every other field of the Session
        // keeps its earlier value.
        if (nextAssignmentJsonObject.has("ID")) {
            Session session = assignment;

            // Keys map onto setters as written: Title into notes, Description into address,
            // Address into category, Company into description and status into reference.
            session.setLabel(nextAssignmentJsonObject.getString("ID"));
            session.setStartTime(HttpUtils.parseUtcSpacedDateTime(nextAssignmentJsonObject.getString("FullStartUTC")));
            session.setEndTime(HttpUtils.parseUtcSpacedDateTime(nextAssignmentJsonObject.getString("FullEndUTC")));
            session.setNotes(nextAssignmentJsonObject.getString("Title"));
            session.setAddress(nextAssignmentJsonObject.getString("Description"));
            session.setLatitude(nextAssignmentJsonObject.getString("Lat"));
            session.setLongitude(nextAssignmentJsonObject.getString("Lng"));
            session.setCategory(nextAssignmentJsonObject.getString("Address"));
            session.setDescription(nextAssignmentJsonObject.getString("Company"));
            session.setReference(nextAssignmentJsonObject.getString("status"));
            // Only the text "1" sets these flags; showClientName feeds reminded and showPayRate
            // feeds accepted.
            session.setReminded(nextAssignmentJsonObject.getString("showClientName").equals("1"));
            session.setAccepted(nextAssignmentJsonObject.getString("showPayRate").equals("1"));

            // When PayRate is present, Currency must be present too or getString throws.
            if (nextAssignmentJsonObject.has("PayRate")) {
                session.setSuffix(nextAssignmentJsonObject.getString("PayRate"));
                session.setPrefix(nextAssignmentJsonObject.getString("Currency"));
            }
            if (nextAssignmentJsonObject.has("billingType")) {
                session.setLocale(nextAssignmentJsonObject.getString("billingType"));
            }
            session.setAction(nextAssignmentJsonObject.getString("action"));
            // The deadline is read from lastCheck only for NO_ACTION; for other actions the
            // earlier deadline stays.
            if (session.getAction().contentEquals("NO_ACTION")) {
                session.setDeadline(HttpUtils.parseUtcSpacedDateTime(nextAssignmentJsonObject.getString("lastCheck")));
            }
            // The two picture flags and timeCaptureEnabled are true only for "1".
            session.setPinned(nextAssignmentJsonObject.getString("requiredPictureCheckIn").contentEquals("1"));
            session.setArchived(nextAssignmentJsonObject.getString("requiredPictureCheckOut").contentEquals("1"));
            session.setDeleted(nextAssignmentJsonObject.getString("timeCaptureEnabled").equals("1"));
        } else {
            assignment.setAction("NO_ACTION");
        }

        // timeUTC is read in both branches, so it is required even when no assignment is sent.
        serverTime = (Calendar) HttpUtils.parseUtcSpacedDateTime(nextAssignmentJsonObject.getString("timeUTC")).clone();
    }

    protected void parseAssignments(String body) throws JSONException, ParseException {
        // The new list replaces the old one only after every item parses, so a bad item keeps the
        // previous assignments.
        ArrayList<Session> retrieved = new ArrayList<>();
        JSONArray json = new JSONArray(body);
        JSONObject jsonItem;

        for (int i = 0; i < json.length(); i++) {
            jsonItem = json.getJSONObject(i);
            // Unlike parseNextAssignment, PayRate and Currency are required for every item; each
            // show_ flag defaults to true when missing and otherwise must be a JSON boolean.
            Session session = new Session(jsonItem.getString("ID"),
                    HttpUtils.parseUtcSpacedDateTime(jsonItem.getString("FullStartUTC")),
                    HttpUtils.parseUtcSpacedDateTime(jsonItem.getString("FullEndUTC")),
                    jsonItem.getString("Title"),
                    jsonItem.getString("Description"),
                    jsonItem.getString("Lat"),
                    jsonItem.getString("Lng"),
                    jsonItem.getString("Address"),
                    jsonItem.getString("Company"),
                    jsonItem.getString("status"),
                    null,
                    jsonItem.getString("PayRate"),
                    jsonItem.getString("Currency"),
                    null, jsonItem.getString("requiredPictureCheckIn").contentEquals("1"),
                    jsonItem.getString("requiredPictureCheckOut").contentEquals("1"),
                    false,
                    false,
                    !jsonItem.has("show_pay_rate") || jsonItem.getBoolean("show_pay_rate"),
                    !jsonItem.has("show_client_name") || jsonItem.getBoolean("show_client_name"),
                    !jsonItem.has("show_location") || jsonItem.getBoolean("show_location"));
            // billingType is optional and is stored through setLocale when present.
            if (jsonItem.has("billingType")) {
                session.setLocale(jsonItem.getString("billingType"));
            }
            retrieved.add(session);
        }
        setAssignments(retrieved);
    }

    protected void parseShifts(String body) throws JSONException {
        // The results text is parsed as an array, and only the first element's shifts are read; an
        // empty array gives an empty shift list.
        JSONObject mainJsonObject = new JSONObject(body);
        String resultsJsonObjectAsString = mainJsonObject.getString("results");
        ArrayList<TimeSheet.Shift> newShifts = new ArrayList<>();

        if (new JSONArray(resultsJsonObjectAsString).length() > 0) {
            JSONArray shiftsJsonArray = new JSONArray(resultsJsonObjectAsString).getJSONObject(0).getJSONArray("shifts");
            JSONArray breaksJsonArray;
            JSONObject shiftJsonObject;
            JSONObject breakJsonObject;
            ArrayList<TimeSheet.Break> newBreaks;

            TimeSheet.Shift newShift;

            for (int i = 0; i < shiftsJsonArray.length(); i++) {
                shiftJsonObject = shiftsJsonArray.getJSONObject(i);
                // Each shift must have a statusShifts array, and each of its entries becomes a
                // Break with its own id, times and status.
                breaksJsonArray = shiftJsonObject.getJSONArray("statusShifts");
                newBreaks = new ArrayList<>();

                for (int j = 0; j < breaksJsonArray.length(); j++) {
                    breakJsonObject = breaksJsonArray.getJSONObject(j);
                    newBreaks.add(
                            new TimeSheet.Break(
                                    breakJsonObject.getString("shiftID"),
                                    HttpUtils.parseDateTime(breakJsonObject.getString("checkIn")),
                                    HttpUtils.parseDateTime(breakJsonObject.getString("checkOut")),
                                    breakJsonObject.getString("status")
                            )
                    );
                }
                newShift = new TimeSheet.Shift(
                        getContext(),
                        shiftJsonObject.getString("shiftID"),
                        HttpUtils.parseDateTime(shiftJsonObject.getString("checkIn")),
                        HttpUtils.parseDateTime(shiftJsonObject.getString("checkOut")),
                        newBreaks
                );
                newShifts.add(newShift);
            }
        }
        // Replaces the shift list only after every shift and break parses.
        setShifts(newShifts);
    }

    /**
     * Appends one page of sent timesheets, using the context of the passed sessionManager rather
     * than this instance.
     */
    protected void parseSentTimesheets(SessionManager sessionManager, String body) throws JSONException {
        JSONObject resultsJsonObject = new JSONObject(body);
        resultsJsonObject = new JSONObject(resultsJsonObject.getString("results"));
        ArrayList<TimeSheet> newSentTimesheets = new ArrayList<>();

        // An empty results object adds nothing; otherwise a sentTimesheet array is required.
        if (resultsJsonObject.length() > 0) {
            JSONArray sentTimesheetsJsonArray = resultsJsonObject.getJSONArray("sentTimesheet");
            JSONObject sentTimesheetJsonObject;
            TimeSheet sentTimesheet;
            boolean approveBySignature;
            for (int i = 0; i < sentTimesheetsJsonArray.length(); i++) {
                sentTimesheetJsonObject = sentTimesheetsJsonArray.getJSONObject(i);
                // Missing approveBySignature counts as true; a present value must be "1".
                approveBySignature = !sentTimesheetJsonObject.has("approveBySignature") || sentTimesheetJsonObject.has("approveBySignature") && sentTimesheetJsonObject.getString("approveBySignature").contentEquals("1");

                sentTimesheet = new TimeSheet(
                        sessionManager.getContext(),
                        sentTimesheetJsonObject.getString("timesheetID"),
                        sentTimesheetJsonObject.getString("agencyID"),
                        sentTimesheetJsonObject.getString("assignmentName"),
                        sentTimesheetJsonObject.getString("clientName"),
                        sentTimesheetJsonObject.has("currency") ? sentTimesheetJsonObject.getString("currency") : null,
                        sentTimesheetJsonObject.has("payrate") ? sentTimesheetJsonObject.getString("payrate") : null,
                        sentTimesheetJsonObject.has("billingType") ? sentTimesheetJsonObject.getString("billingType") : "HOURLY",
                        sentTimesheetJsonObject.getString("workerName"),
                        HttpUtils.parseDateTime(sentTimesheetJsonObject.getString("date")),
                        null,
                        sentTimesheetJsonObject.getString("totalHours").contains("null") ? 0 : Double.valueOf(sentTimesheetJsonObject.getString("totalHours")),
                        sentTimesheetJsonObject.getString("totalHoursBreak").contains("null") ? 0 : Double.valueOf(sentTimesheetJsonObject.getString("totalHoursBreak")),
                        sentTimesheetJsonObject.getString("totalHoursWorked").contains("null") ? 0 : Double.valueOf(sentTimesheetJsonObject.getString("totalHoursWorked")),
                        sentTimesheetJsonObject.getString("editable").contentEquals("1"),
                        sentTimesheetJsonObject.getString("clientApproved").contentEquals("1"),
                        approveBySignature,
                        new ArrayList<TimeSheet.Shift>()
                );
                newSentTimesheets.add(sentTimesheet);
            }
        }

        // Appends rather than replaces, so pages add up until fetchSentTimesheets is called with
        // page 0 or parseTimesheets runs; a parse error adds nothing.
        sentTimesheets.addAll(newSentTimesheets);
    }

    protected Bundle parseActionResult(String body) throws JSONException {
        Bundle returnObject = new Bundle();
        JSONObject jsonObject = new JSONObject(body);
        JSONObject resultsJsonObject = jsonObject.getJSONObject("results");
        // Success comes from the boolean result inside results, not from an HTTP or code field.
        returnObject.putBoolean("HTTP_ACTION_BUNDLE_SUCCESS", resultsJsonObject.getBoolean("result"));
        // A non-empty errorData is prefixed with "errorData", e.g. "X" becomes "errorDataX"; when
        // empty the whole body is returned.
        returnObject.putString("HTTP_ACTION_BUNDLE_RESPONSE", !resultsJsonObject.getString("errorData").isEmpty() ? "errorData" + resultsJsonObject.getString("errorData") : body);
        return returnObject;
    }

    /**
     * Returns false on any exception, but setters already called before the failure keep their new
     * values.
     */
    protected boolean parseUserInfo(String body) {
        boolean returnObject = true;
        try {
            JSONObject jsonObject = new JSONObject(body);
            setName(jsonObject.getString("name"));
            String firstNameJsonObject = jsonObject.getString("firstName");
            String middleNameJsonObject = jsonObject.getString("middleName");
            String lastNameJsonObject = jsonObject.getString("lastName");

            // The text "null" becomes an empty string for each name part; the name and address are
            // stored as sent.
            setFirstName(firstNameJsonObject.contentEquals("null") ? "" : firstNameJsonObject);
            setMiddleName(middleNameJsonObject.contentEquals("null") ? "" : middleNameJsonObject);
            setLastName(lastNameJsonObject.contentEquals("null") ? "" : lastNameJsonObject);
            setAddress(jsonObject.getString("address"));
            setPhone(jsonObject.getString("phone"));
            // Email and locale come from the nested usernumber object, not the top level.
            JSONObject userNumberJsonObject = jsonObject.getJSONObject("usernumber");
            setEmail(userNumberJsonObject.getString("email"));
            setLocale(userNumberJsonObject.getString("locale"));
        } catch (Exception e) {
            Log.e(ErrorLogger.getStepInfo(), "parseUserInfo error", e);
            returnObject = false;
        }

        return returnObject;
    }

    protected void setPendingTimesheets(ArrayList<TimeSheet> pendingTimesheets) {
        this.pendingTimesheets = pendingTimesheets;
    }

    protected void setSentTimesheets(ArrayList<TimeSheet> sentTimesheets) {
        this.sentTimesheets = sentTimesheets;
    }

    protected void setNewTimesheets(ArrayList<TimeSheet> newTimesheets) {
        this.newTimesheets = newTimesheets;
    }

    /**
     * Linear search that returns the first match, or null when none matches or the list is empty.
     */
    private TimeSheet findTimesheetById(ArrayList<TimeSheet> location, long timesheetRefId) {
        for (TimeSheet ts : location) {
            // Each stored id is parsed as a long, e.g. "1024" matches 1024L; a non-numeric id
            // throws NumberFormatException.
            if (timesheetRefId == Long.valueOf(ts.getTimesheetRefId())) {
                return ts;
            }
        }
        return null;
    }

    public Bundle buildActionBundle(int responseCode, String serializedData) throws JSONException {
        Bundle result = new Bundle();
        switch (responseCode) {
            case HttpURLConnection.HTTP_OK:
                // A 200 response counts as success with the raw data as the response, without
                // parsing it.
                result.putString("HTTP_ACTION_BUNDLE_RESPONSE", serializedData);
                result.putBoolean("HTTP_ACTION_BUNDLE_SUCCESS", true);
                break;
            default:
                // Any other status must carry a JSON body with a code field, or JSONException is
                // thrown.
                JSONObject object = new JSONObject(serializedData);
                String code = object.getString("code");
                switch (code) {
                    case "SUCCESS":
                        result.putString("HTTP_ACTION_BUNDLE_RESPONSE", serializedData);
                        result.putBoolean("HTTP_ACTION_BUNDLE_SUCCESS", true);
                        break;
                    case "WRONG_PARAMETERS":
                        result.putString("HTTP_ACTION_BUNDLE_RESPONSE", object.getJSONArray("more_info").toString());
                        // WRONG_PARAMETERS still reports success, with the more_info array text as
                        // the response.
                        result.putBoolean("HTTP_ACTION_BUNDLE_SUCCESS", true);
                        break;
                    default:
                        // Every other code reports failure with the localized error text instead
                        // of the server's data.
                        result.putString("HTTP_ACTION_BUNDLE_RESPONSE", getContext().getString(R.string.it_is_not_possible_execute_action));
                        result.putBoolean("HTTP_ACTION_BUNDLE_SUCCESS", false);
                }
                break;
        }
        return result;
    }

    /**
     * Mirrors dispatchServerRequest for ApiRequestTask.
     */
    private void dispatchApiRequest(ApiRequestTask task, ResultCallback callback) {
        if (isNetworkAvailable()) {
            // While requests are deferred the task is queued, not run, and the callback is not
            // called yet.
            if (!isDeferred()) {
                // Run the task right away
                resumeTasks(true);
                // resumeTasks(true) is called before this task executes.
                task.execute();
            } else {
                // Requests are being deferred: queue the task
                pushPendingTask(task);
            }
        } else {
            // With no network the task is neither run nor queued; the callback gets result code 2
            // and a localized message.
            callback.onResult(2, getContext().getString(R.string.tbapilib_error_network_connection));
        }
    }

    private void dispatchServerRequest(ServerRequestTask task, ResultCallback callback) {
        if (isNetworkAvailable()) {
            if (!isDeferred()) {
                // Run the task right away
                resumeTasks(true);
                task.execute();
            } else {
                // Requests are being deferred: queue the task
                pushPendingTask(task);
            }
        } else {
            callback.onResult(2, getContext().getString(R.string.tbapilib_error_network_connection));
        }
    }

    public Calendar getServerTime() {
        // Returns a clone so callers cannot move the stored server time.
        return (Calendar) serverTime.clone();
    }

}
