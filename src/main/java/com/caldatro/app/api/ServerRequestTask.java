/*
 * Sends one POST request to the worker API on a background thread, using action as an index into
 * ENDPOINTS, and delivers a simplified result code and body to a ResultCallback on the main
 * thread. doInBackground builds and sends the request. When a non-200 reply carries an
 * invalid_grant error, it may call refreshAccessToken, store the new tokens and resend once.
 * onPostExecute passes the stored responseCode and responseBody fields to handleResponse, which
 * runs the session's parser for the action and maps the outcome to 3 for success, 1 for denied
 * access or -1 for any other failure. A Handler timer started after the body is written cancels
 * the task after 45 seconds, and onCancelled then reports the timeout.
 */
package com.caldatro.app.api;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.caldatro.app.tools.ErrorLogger;
import com.caldatro.hws.workerapp.R;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerRequestTask extends AsyncTask<Void, Integer, Integer> {

    /**
     * Index into ENDPOINTS that also picks the headers (0 and 1 get none), the raw JSON body (12),
     * the multipart part type (35) and the parser that handleResponse runs.
     */
    private int action;
    private Map<String, String> params;
    /**
     * When non-null, the request is sent as multipart form data together with params; when null,
     * params go as a plain form body.
     */
    private byte[] body;
    private ResultCallback callback;
    private Context context;
    private SessionManager session;

    /**
     * Holds the HTTP status after doInBackground, or 1 for denied access and 2 for a failed token
     * refresh; handleResponse later overwrites it with the code handed to the callback.
     */
    private int responseCode;
    private String responseBody;
    /**
     * Set to true at the start of each handleResponse and cleared by handleError or by parsers
     * that report failure; only true together with status 200 yields result 3.
     */
    private boolean success;

    private HttpURLConnection connection;
    private String baseUrl;
    private Handler timeoutHandler;
    private Runnable timeoutTask;
    /**
     * Set only by onTimeout, so onCancelled can tell a timeout from a cancel requested elsewhere
     * and report only the former to the callback.
     */
    private boolean timedOut;

    /**
     * Position matters: action values index this array, and the numeric cases in doInBackground,
     * getRequestType and handleResponse refer to these positions, so entries cannot be reordered
     * or inserted without updating them.
     */
    private static final String[] ENDPOINTS = {
            "oauth/v2/token",                   // 00
            "public/getJobFeed",                // 01
            "api/mobile/public/registration",   // 02
            "api/logout",                       // 03
            "api/mobile/shifts/checkin",        // 04
            "api/mobile/shifts/checkin/multiple",   // 05
            "api/mobile/shifts/checkin/picture",    // 06
            "api/mobile/shifts/checkout",            // 07
            "api/mobile/shifts/checkout/multiple",   // 08
            "api/mobile/shifts/checkout/picture",    // 09
            "api/addNewShift",                     // 10
            "api/MyAssignments",                // 11
            "api/mobile/user/setAvailability",  // 12
            "api/CheckIn",                      // 13
            "api/CheckOut",                     // 14
            "api/getIntercomHash",                      // 15
            "api/initialCheck",                 // 16
            "api/isAvailableNow",               // 17
            "api/applyJobFeed",                 // 18
            "api/getJobFeedAuthenticated",      // 19
            "api/getMyApplications",               // 20
            "api/loginSet",                     // 21
            "api/logsEventsReport",                // 22
            "api/myMessages",                   // 23
            "api/myNextAction",                    // 24
            "api/mobile/device",                // 25
            "api/getProfilePic",                // 26
            "api/radiusAlert",                  // 27
            "api/removeJobFromFeed",            // 28
            "api/replyMessage",                 // 29
            "api/setAvailableNow",              // 30
            "api/unsetAvailableNow",            // 31
            "api/getSummaryTimesheets",         // 32
            "api/getTimesheetProfile",          // 33
            "api/getSentTimesheets",            // 34
            "api/signTimesheetRef",             // 35
            "api/getSignTimesheetSummary",      // 36
            "api/updateTimesheet",              // 37
            "api/mobile/user/edit",             // 38
            "api/workers/req",                  // 39
    };




    /**
     * The client is stored as the session, so WorkerApiClient must be a SessionManager;
     * handleResponse casts session back to WorkerApiClient to reach its parsers.
     */
    ServerRequestTask(WorkerApiClient session, int action,
                      Map<String, String> params, byte[] body, ResultCallback callback) {

        this.session = session;
        this.context = session.getContext();
        this.action = action;
        this.params = params;
        this.body = body;
        this.callback = callback;

        init();
    }


    private void init() {
        this.responseBody = "";
        this.baseUrl = this.session.getServerUrl();
        // The no-argument Handler binds to the Looper of the constructing thread, so the task must
        // be created on a thread with a Looper, and onTimeout runs on that thread.
        this.timeoutHandler = new Handler();
        this.timeoutTask = this::onTimeout;
        this.timedOut = false;
    }


    /**
     * Returns true only when responseBody parses as JSON whose error field is exactly
     * invalid_grant. JSON with another error string gives false without logging. Unparseable text
     * or a missing error key is logged with the server URL, status and body before false is
     * returned.
     */
    private boolean isAccessDenied() {

        session.logDebug(ErrorLogger.getStepInfo(),
                "isServerDeniedAccess? rCode: " + responseCode + "\nresponse: " + responseBody);

        try {
            JSONObject result = new JSONObject(responseBody);
            String error = result.getString("error");

            if (error.contentEquals("invalid_grant")) {
                return true;
            }

        }
        catch (Exception e) {
            Log.e(ErrorLogger.getStepInfo(), "parseDeniedAccess error", e);

            String response = responseBody;
            // The body is attached to the crash report as a custom key, so a body over 16000
            // characters first loses inline img tags and is then cut to 16000 characters. The
            // greedy pattern removes everything from the first <img to the last /> on the same
            // line.
            if (response.length() > 16000) {
                if (response.contains("<img")) {
                    response = response.replaceAll("(<img)(.*)(\\/>)","");
                }

                if (response.length() > 16000) {
                    response = response.substring(0, 16000);
                }
            }

            if (session != null) {
                ErrorLogger.setCustomKey("service", session.getServerUrl());
            }

            ErrorLogger.setCustomKey("code", String.valueOf(responseCode));
            ErrorLogger.setCustomKey("response", response);

            ErrorLogger.logError("HttpPost", e);
        }

        return false;
    }


    /**
     * Runs 45 seconds after the request body was written; cancel(true) interrupts the worker
     * thread, so AsyncTask calls onCancelled instead of onPostExecute.
     */
    private void onTimeout() {

        Log.w(ErrorLogger.getStepInfo(), "TIMEOUT! FORCED DISCONNECTION");

        timedOut = true;
        cancel(true);
    }


    /**
     * Marks the parse as failed, so handleResponse maps the result to -1 and, on the live server,
     * replaces the body with the generic error text.
     */
    private void handleError(Exception e) {

        this.success = false;

        Log.e(ErrorLogger.getStepInfo(), "Error! parsing response from " + action, e);

        ErrorLogger.logException(e);
    }


    /**
     * Returns the HTTP status (or 1 or 2 as set below) for onPostExecute, -1 when cancelled, and
     * null on any exception, which onPostExecute turns into a timeout message.
     */
    @Override
    protected Integer doInBackground(Void... params) {

        // renewed limits token renewal to one attempt: a second denial after a successful renewal
        // ends with code 1.
        boolean isDone = false,  renewed = false;

        try {
            while (!isDone) {
                try {
                    String endpoint = baseUrl + ENDPOINTS[action];

                    URL url = new URL(endpoint);

                    session.logDebug(ErrorLogger.getStepInfo(), "Action: " + action + " " + url.toString());
                    session.logDebug(ErrorLogger.getStepInfo(),
                            "Access Token: " + (session.getAccessToken() != null ? "***" : "null"));

                    // --- CONFIGURE CONNECTION

                    connection = (HttpURLConnection) url.openConnection();

                    // The same boundary string must reach both the Content-Type header and
                    // writeMultipartBody, so it is built once per attempt.
                    String boundary = "***" + System.currentTimeMillis() + "***";

                    // Actions 0 (token) and 1 (public job feed) are sent without these headers,
                    // including the Bearer token.
                    if (action >= 2) {
                        connection.setRequestProperty("Accept-Encoding", "gzip,defalte,sdch");
                        connection.setRequestProperty("Accept-Language", "en-US,en;q=0.8");
                        connection.setRequestProperty("Authorization", "Bearer " + session.getAccessToken());
                        connection.setRequestProperty("Cache-Control", "max-age=0");
                        connection.setRequestProperty("Connection", "keep-alive");

                        connection.setRequestProperty("api-version", "1.0.0");
                        connection.setRequestProperty("app-version", "Android:2.8.11");

                        if (!session.isLiveServer()) {
                            connection.setRequestProperty("Cookie", "XDEBUG_SESSION=PHPSTORM");
                        }

                        if (body != null) {
                            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                        }
                    }

                    connection.setRequestMethod("POST");
                    connection.setDoInput(true);
                    connection.setDoOutput(true);
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(30000);

                    // api/mobile/user/setAvailability sends a raw JSON body
                    if (action == 12) {

                        // Only the C_TYPE_JSON entry of params is written as the body; other
                        // entries are not sent for this action.
                        try (OutputStreamWriter wr = new OutputStreamWriter(connection.getOutputStream())) {

                            String data = this.params.get("C_TYPE_JSON");

                            wr.write(data);
                            wr.flush();
                        }

                    } else {
                        OutputStream outputStream = connection.getOutputStream();

                        if (body != null) {
                            HttpUtils.writeMultipartBody(outputStream, this.params, boundary, getRequestType(), body);
                        }
                        else {
                            HttpUtils.writeFormBody(outputStream, this.params);
                        }
                    }

                    // The timer starts only after the body has been written, so time spent
                    // uploading is not counted against this 45-second limit.
                    this.timeoutHandler.postDelayed(timeoutTask, 45000);

                    connection.connect();

                    // A timeout or other cancel during connect ends here with -1; AsyncTask then
                    // calls onCancelled rather than onPostExecute.
                    if (isCancelled())
                        return -1;

                    this.responseCode = connection.getResponseCode();

                    // getErrorStream yields data only when the server answered with an error
                    // status and a body, so replies such as invalid_grant are read from it.
                    // Otherwise the normal body is read, falling back to the status message.
                    if (connection.getErrorStream() != null) {
                        this.responseBody = HttpUtils.readStream(connection.getErrorStream(),
                                connection.getContentEncoding(), session.isPaused());
                    } else if (connection.getInputStream() != null) {
                        this.responseBody = HttpUtils.readStream(connection.getInputStream(),
                                connection.getContentEncoding(), session.isPaused());
                    } else {
                        this.responseBody = connection.getResponseMessage();
                    }

                    // isAccessDenied is consulted only for non-200 replies. For example, a 404
                    // with an HTML body is not invalid_grant, so the loop ends and 404 is
                    // returned.
                    if (this.responseCode == 200 || !isAccessDenied()) {
                        isDone = true;  // OK! don't renew token
                    }
                    else if (renewed || action == 0) {
                        this.responseCode = 1;
                        isDone = true; // (2nd try) IT FAILED! don't renew token
                    }
                    else if (this.session.hasTokensChanged()) {

                        // refreshAccessToken overwrites responseBody with the token reply, which
                        // storeTokens reads after a successful refresh.
                        int status = this.refreshAccessToken();

                        if (status == -1) {
                            return -1; // CANCELED HERE
                        }

                        // IT FAILED!
                        if (status != 200) {
                            // A refresh answered 401 with invalid_grant comes back as 1 and is
                            // returned as 1. A refresh answered 500, or one that threw and gave 2,
                            // is returned as 2.
                            this.responseCode = status != 1 ? 2 : 1;
                            return this.responseCode;
                        }

                        // RENEWED SUCCESSFULLY! store the new tokens
                        HttpUtils.storeTokens(session, responseBody);

                        // TOKEN RENEWED, RELOAD AGAIN
                        renewed = true;
                    }
                }
                catch (Exception e) {
                    // Exceptions such as an unreachable host or a read timeout are logged to crash
                    // reporting and are not retried.
                    Log.e(ErrorLogger.getStepInfo(), "Error en el asyncTask", e);

                    ErrorLogger.logError("HttpPost", e);

                    return null; // !ERROR! don't renew token
                }
            }

            return this.responseCode;
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
            if (this.timeoutHandler != null) {
                // removeCallbacks drops every pending post of timeoutTask, including posts from
                // earlier loop attempts, so the timer cannot cancel a task that has already
                // finished.
                this.timeoutHandler.removeCallbacks(timeoutTask);
            }
        }
    }


    /**
     * Used only when body is non-null, as the part type passed to writeMultipartBody: action 35
     * (signTimesheetRef) sends signature, every other action sends usercheck.
     */
    private String getRequestType() {

        switch(action) {
            case 35:
                return "signature";
            default:
                return "usercheck";
        }
    }


    /**
     * Runs on the main thread from onPostExecute. Codes -1 and 1 skip parsing; other statuses go
     * through the action's case, which mostly acts only on 200 and stores the parsed data on the
     * session.
     */
    private void handleResponse(String response) {

        session.logDebug(ErrorLogger.getStepInfo(),
                "onPostDone!\nrCode: " + responseCode + "\nresponse:" + response);

        success = true;

        if (responseCode != -1 &&
                responseCode != 1) {

            switch (action) {

                case 0:    // oauth/v2/token

                    if (responseCode == 200) {
                        // For the token request, success depends on whether the session accepts
                        // the login JSON.
                        success = session.saveLoginJson(response);
                    }
                    break;

                case 32:   // api/getSummaryTimesheets

                    if (responseCode == 200) {

                        try {
                            ((WorkerApiClient) session).parseTimesheets(response);
                        }
                        catch (Exception e) {
                            handleError(e);
                        }
                    }
                    break;

                case 11:   // api/MyAssignments

                    if (responseCode == 200) {

                        try {
                            ((WorkerApiClient) session).parseAssignments(response);
                        }
                        catch (Exception e) {
                            handleError(e);
                        }
                    }
                    break;

                case 34:   // api/getSentTimesheets

                    if (responseCode == 200) {

                        try {
                            ((WorkerApiClient) session).parseSentTimesheets(this.session, response);
                        }
                        catch (Exception e) {
                            handleError(e);
                        }
                    }
                    break;

                case 37:   // api/updateTimesheet

                    if (responseCode == 200) {

                        try {
                            // For actions 37, 2 and 10, the bundle decides success and replaces
                            // the body passed to the callback.
                            Bundle result = ((WorkerApiClient) session).parseActionResult(response);

                            success = result.getBoolean("HTTP_ACTION_BUNDLE_SUCCESS");
                            response = result.getString("HTTP_ACTION_BUNDLE_RESPONSE");
                        }
                        catch (Exception e) {
                            handleError(e);
                        }
                    }
                    break;

                case 2:    // api/mobile/public/registration

                    // Registration is parsed for every status, so non-200 replies are also turned
                    // into a bundle; only JSONException is caught here.
                    try {
                        Bundle result = ((WorkerApiClient) session).buildActionBundle(responseCode, response);

                        success = result.getBoolean("HTTP_ACTION_BUNDLE_SUCCESS");
                        response = result.getString("HTTP_ACTION_BUNDLE_RESPONSE");
                    }
                    catch (JSONException e) {
                        handleError(e);
                    }
                    break;

                case 15:   // api/getIntercomHash

                    if (responseCode == 200) {
                        try {
                            JSONObject json = new JSONObject(response);
                             // The callback receives only results.hash_android instead of the full
                             // JSON.
                             response = json.getJSONObject("results").getString("hash_android");
                        }
                        catch (Exception e) {
                            handleError(e);
                        }
                    }
                    break;

                case 24:   // api/myNextAction

                    if (responseCode == 200) {

                        try {
                            ((WorkerApiClient) session).parseNextAssignment(response);
                        }
                        catch (Exception e) {
                            handleError(e);
                        }
                    }
                    break;

                case 21:   // api/loginSet

                    if (responseCode == 200) {

                        try {
                            ((WorkerApiClient) session).parseInitialPic(response);
                        }
                        catch (JSONException e) {
                            handleError(e);
                        }
                    }
                    break;

                case 10:   // api/addNewShift

                    if (responseCode == 200) {

                        try {
                            Bundle result = ((WorkerApiClient) session).parseResultBundle(response);

                            success = result.getBoolean("HTTP_ACTION_BUNDLE_SUCCESS");
                            response = result.getString("HTTP_ACTION_BUNDLE_RESPONSE");
                        }
                        catch (JSONException e) {
                            handleError(e);
                        }
                    }
                    break;

                case 39:   // api/workers/req

                    if (responseCode == 200) {

                        try {
                            success = ((WorkerApiClient) session).parseUserInfo(response);
                        }
                        catch (Exception e) {
                            handleError(e);
                        }
                    }
                    break;

                case 33:   // api/getTimesheetProfile

                    if (responseCode == 200) {

                        try {
                            ((WorkerApiClient) session).parseShifts(response);
                        }
                        catch (Exception e) {
                            handleError(e);
                        }
                    }
                    break;
            }
        }

        // Status 200 with success true becomes 3. Status 200 with a failed parse, or any other
        // status such as 500, becomes -1. Code 1 stays 1 and keeps the raw body.
        if (success && responseCode == 200) {
            responseCode = 3;
        }
        else if (responseCode != 1) {

            responseCode = -1;

            // On the live server a failed parse replaces the body with the generic server-error
            // string. A non-200 reply with success still true keeps its raw body.
            if (!success && session.isLiveServer()) {
                response = context.getString(R.string.tbapilib_error_server_response);
            }
        }

        // resumeTasks(false) is called before the callback and even when no callback is set.
        session.resumeTasks(false);

        // A task cancelled after its request finished delivers no result here.
        if (callback != null && !isCancelled()) {
            callback.onResult(responseCode, response);
        }
    }


    /**
     * Posts a refresh_token grant to ENDPOINTS[0] without the headers used for API calls and
     * leaves the reply in responseBody. Returns the HTTP status, 1 when a non-200 reply is
     * invalid_grant, -1 if cancelled during connect, and 2 on any exception.
     */
    private int refreshAccessToken() {

        session.logDebug(ErrorLogger.getStepInfo(), "Refreshing Access Token");

        HttpURLConnection connection = null;
        try {
            URL url = new URL(baseUrl + ENDPOINTS[0]);

            // This local connection hides the field, so the finally block below disconnects it.
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);

            OutputStream outputStream = connection.getOutputStream();

            HashMap<String, String> params = new HashMap<>();

            params.put("client_id", session.getClientName());
            params.put("grant_type", "refresh_token");
            params.put("refresh_token", session.getRefreshToken());

            HttpUtils.writeFormBody(outputStream, params);

            connection.connect();

            if (isCancelled())
                return -1;

            int rCode = connection.getResponseCode();

            if (connection.getErrorStream() != null) {
                this.responseBody = HttpUtils.readStream(connection.getErrorStream(),
                        connection.getContentEncoding(), session.isPaused());
            }
            else if (connection.getInputStream() != null) {
                this.responseBody = HttpUtils.readStream(connection.getInputStream(),
                        connection.getContentEncoding(), session.isPaused());
            }
            else {
                this.responseBody = connection.getResponseMessage();
            }

            if (rCode != 200 && isAccessDenied()) {
                rCode = 1; // ACCESS DENIED from the server
            }

            connection.disconnect();

            return rCode;
        }
        catch (Exception e) {
            Log.e(ErrorLogger.getStepInfo(), "Error during refresh token action!", e);
            ErrorLogger.logError("HttpPost", e);

            return 2;
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }


    /**
     * A null result from doInBackground becomes the connection-timeout message with code -1. A -1
     * result means cancelled and delivers nothing here, because onCancelled handles that case.
     */
    @Override
    protected void onPostExecute(final Integer rCode) {

        if (rCode == null) {
            responseBody = context.getString(R.string.tbapilib_error_connection_timeout);

            this.responseCode = -1;
            handleResponse(responseBody);
        }
        else if (rCode != -1) {    // -1 == CANCELED
            handleResponse(responseBody);
        }
    }


    /**
     * Called instead of onPostExecute after cancel. Only a cancel from onTimeout notifies the
     * callback, with -1 and the timeout message; other cancels just resume the session's tasks.
     */
    @Override
    protected void onCancelled() {

        session.resumeTasks(false);

        if (timedOut && callback != null) {
            callback.onResult(-1, context.getString(R.string.tbapilib_error_connection_timeout));
        }
    }

}
