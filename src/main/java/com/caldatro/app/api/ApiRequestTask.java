/*
 * Runs one authenticated GET against a server endpoint on a background thread and reports a
 * simplified result code to a ResultCallback. doInBackground sends the request with the session's
 * bearer token. When the server denies it with an invalid_grant error, doInBackground refreshes
 * the token through refreshAccessToken, stores the new tokens and sends the request again; a
 * second denial after a refresh ends as code 1. onPostExecute passes the body to onPostDone, which
 * parses it through the session and maps the outcome to 3, 1 or -1. A handler runnable cancels the
 * task after 45 seconds, and onCancelled then reports the timeout; onPostDone and onCancelled each
 * end by calling resumeTasks(false) on the session.
 */
package com.caldatro.app.api;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.caldatro.app.tools.ErrorLogger;
import com.caldatro.hws.workerapp.R;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ApiRequestTask extends AsyncTask<Void, Integer, Integer> {

    /**
     * Indexed by action, so action 0 is the only valid value. Any other index throws inside
     * doInBackground, which catches it and returns null, so the listener gets the timeout message.
     */
    private static final String[] ENDPOINTS = {"api/mobile/user/getAvailability"};
    /**
     * responseCode first holds the HTTP status and is then rewritten to the task's own codes: 1
     * for denied access, 2 for a failed token refresh, 3 for success and -1 for any other failure.
     */
    private int action, responseCode;
    private String responseBody, baseUrl;
    private Handler handler;
    private Runnable timeoutTask;
    private SessionManager session;
    private ResultCallback listener;
    private Context context;
    /**
     * Kept as a field so the finally block in doInBackground can disconnect whichever connection
     * the last loop pass opened.
     */
    private HttpURLConnection con;
    private Map<String, String> params;
    /**
     * Set only by onTimeout, so onCancelled can tell a timeout apart from any other cancellation.
     */
    private boolean timedOut;

    ApiRequestTask(WorkerApiClient session, int action, Map<String, String> params, ResultCallback listener) {
        this.session = session;
        this.context = session.getContext();
        this.action = action;
        this.params = params;
        this.listener = listener;

        setup();
    }

    /**
     * new Handler() binds to the Looper of the thread that builds the task, so the timeout
     * runnable runs there and the task must be constructed on a thread that has a Looper.
     */
    private void setup() {
        this.responseBody = "";
        this.baseUrl = this.session.getServerUrl();
        this.handler = new Handler();
        this.timeoutTask = this::onTimeout;
        this.timedOut = false;
    }

    /**
     * Returns true only when the body is JSON whose "error" field equals "invalid_grant". JSON
     * with any other error value returns false without extra logging, while a non-JSON body or a
     * missing key is reported with the status code and body attached as custom keys.
     */
    private boolean handleDeniedAccess() {
        this.session.logDebug(ErrorLogger.getStepInfo(), "serverDeniedAccess! rCode: " +
                responseCode + "\nresponse: " + responseBody);
        try {
            if (new JSONObject(this.responseBody).getString("error")
                    .contentEquals("invalid_grant")) {
                return true;
            }
        } catch (Exception e) {
            Log.e(ErrorLogger.getStepInfo(), "parseDeniedAccess error", e);
            String bodyToLog = responseBody;

            // The logged body is capped at 16000 characters. Image tags are stripped first, and
            // because the greedy pattern cannot cross line breaks it removes everything from the
            // first "<img" to the last "/>" on each line; the text is truncated only if it is
            // still too long.
            if (bodyToLog.length() > 16000) {
                if (bodyToLog.contains("<img")) {
                    bodyToLog = bodyToLog.replaceAll("(<img)(.*)(\\/>)", "");
                }
                if (bodyToLog.length() > 16000) {
                    bodyToLog = bodyToLog.substring(0, 16000);
                }
            }
            if (session != null) {
                ErrorLogger.setCustomKey("service", session.getServerUrl());
            }
            ErrorLogger.setCustomKey("code", String.valueOf(responseCode));
            ErrorLogger.setCustomKey("response", bodyToLog);
            ErrorLogger.logError("HttpGet", e);
        }
        return false;
    }

    /**
     * Runs on the handler's thread after 45 seconds. cancel(true) interrupts the background
     * thread, and the flag makes onCancelled pass the timeout message to the listener.
     */
    private void onTimeout() {
        Log.w(ErrorLogger.getStepInfo(), "TIMEOUT! FORCED DISCONNECTION");
        timedOut = true;
        this.cancel(true);
    }

    private void onPostDone(String response) {
        boolean parsed = true;

        this.session.logDebug(ErrorLogger.getStepInfo(),
                "onPostDone!\nrCode: " + this.responseCode +
                        "\nresponse:" + response);

        // Codes -1 and 1 skip parsing the response
        if (this.responseCode != -1 &&
                this.responseCode != 1) {
            // Parsing runs for every code except -1 and 1, including error statuses and code 2,
            // and only action 0 has a parser.
            if (this.action == 0) {
                try {
                    ((WorkerApiClient) this.session).parseAvailability(response);
                } catch (Exception e) {
                    parsed = false;
                    Log.e(ErrorLogger.getStepInfo(), "WorkerSession/parseAvailability " +
                            this.action, e);
                    ErrorLogger.logException(e);
                }
            } else {
                Log.d(ErrorLogger.getStepInfo(), "Invalid GET action: " + this.action);
            }
        }

        // A 200 response that parsed becomes 3. Code 1 passes through unchanged, and anything else
        // becomes -1, so a 404 with a parsable body still reports -1.
        if (parsed && this.responseCode == HttpURLConnection.HTTP_OK) {
            this.responseCode = 3;
        } else if (this.responseCode != 1) {
            this.responseCode = -1;

            // The caller gets the raw body unless parsing failed on the live server, where it is
            // replaced by a generic server-error message.
            if (!parsed && this.session.isLiveServer()) {
                response = this.context.getString(R.string.tbapilib_error_server_response);
            }
        }

        if (this.listener != null && !this.isCancelled()) {
            listener.onResult(this.responseCode, response);
        }

        this.session.resumeTasks(false);
    }

    /**
     * Returns -1 if the task was cancelled after connecting, 1 when the server answers
     * invalid_grant, 2 on any exception, and otherwise the HTTP status. It overwrites
     * responseBody, which doInBackground passes to storeTokens on a 200. The local con shadows the
     * field, so the field still refers to the GET connection.
     */
    private int refreshAccessToken() {
        this.session.logDebug(ErrorLogger.getStepInfo(), "Refreshing Access Token");

        HttpURLConnection con = null;
        try {
            URL url = new URL(this.baseUrl + "oauth/v2/token");
            con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("POST");
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setConnectTimeout(15000);
            con.setReadTimeout(30000);

            // The form body is written before connect(). getOutputStream already opens the
            // connection, so the later connect() call has no effect.
            OutputStream out = con.getOutputStream();
            HashMap<String, String> postParams = new HashMap<>();
            postParams.put("client_id", this.session.getClientName());
            postParams.put("grant_type", "refresh_token");
            postParams.put("refresh_token", this.session.getRefreshToken());
            HttpUtils.writeFormBody(out, postParams);

            con.connect();

            if (isCancelled()) {
                return -1;
            }

            int responseCode = con.getResponseCode();

            // The error stream is read first because it carries the body of an error status; a
            // successful response has no error stream and is read from the input stream.
            if (con.getErrorStream() != null) {
                this.responseBody = HttpUtils.readStream(con.getErrorStream(),
                        con.getContentEncoding(), this.session.isPaused());
            } else if (con.getInputStream() != null) {
                this.responseBody = HttpUtils.readStream(con.getInputStream(),
                        con.getContentEncoding(), this.session.isPaused());
            } else {
                this.responseBody = con.getResponseMessage();
            }

            // A denied refresh ends as code 1
            if (responseCode != HttpURLConnection.HTTP_OK && handleDeniedAccess()) {
                responseCode = 1;
            }
            con.disconnect();
            return responseCode;

        } catch (Exception e) {
            Log.e(ErrorLogger.getStepInfo(), "Error during refresh token action!", e);
            ErrorLogger.logError("HttpGet", e);
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }

        return 2;
    }


    @Override
    protected Integer doInBackground(Void... params) {

        URL url;
        boolean done = false;
        boolean retry = false;

        try {
            while (!done) {
                // The URL and headers are rebuilt on every pass, so a pass after a refresh sends
                // the token that storeTokens just saved.
                url = new URL(HttpUtils.buildUrl(this.baseUrl + ENDPOINTS[this.action], this.params));

                this.session.logDebug(ErrorLogger.getStepInfo(), "Action: " +
                        this.action + " " + url.toString());
                this.session.logDebug(ErrorLogger.getStepInfo(), "Access Token: <hidden>");

                this.con = (HttpURLConnection) url.openConnection();
                this.con.setRequestProperty("Accept-Encoding", "gzip,defalte,sdch");
                this.con.setRequestProperty("Accept-Language", "en-US,en;q=0.8");
                this.con.setRequestProperty("Authorization", "Bearer " +
                        this.session.getAccessToken());
                this.con.setRequestProperty("Cache-Control", "max-age=0");
                this.con.setRequestProperty("Connection", "keep-alive");
                this.con.setRequestProperty("api-version", "1.0.0");
                this.con.setRequestProperty("app-version", "Android:2.8.11");
                this.con.setRequestMethod("GET");
                this.con.setDoInput(true);
                this.con.setDoOutput(true);
                this.con.setConnectTimeout(15000);
                this.con.setReadTimeout(30000);

                if (!this.session.isLiveServer()) {
                    this.con.setRequestProperty("Cookie", "XDEBUG_SESSION=PHPSTORM");
                }

                // The 45-second limit is longer than the 15-second connect plus 30-second read
                // timeouts. It is posted again on each pass and removed only in the finally block.
                this.handler.postDelayed(this.timeoutTask, 45000);

                this.con.connect();

                // A cancelled task returns -1; AsyncTask then calls onCancelled instead of
                // onPostExecute.
                if (isCancelled()) {
                    return -1;
                }

                this.responseCode = this.con.getResponseCode();

                if (this.con.getErrorStream() != null) {
                    this.responseBody = HttpUtils.readStream(this.con.getErrorStream(),
                            this.con.getContentEncoding(), this.session.isPaused());
                } else if (this.con.getInputStream() != null) {
                    this.responseBody = HttpUtils.readStream(this.con.getInputStream(),
                            this.con.getContentEncoding(), this.session.isPaused());
                } else {
                    this.responseBody = this.con.getResponseMessage();
                }

                // Only an invalid_grant denial enters this branch. Other non-200 statuses fall
                // through to done and keep their HTTP code for onPostDone.
                if (this.responseCode != HttpURLConnection.HTTP_OK && handleDeniedAccess()) {
                    if (!retry) {
                        // The request is sent again until the session allows a token refresh
                        if (!this.session.hasTokensChanged()) {
                            continue;
                        }
                        // Maps the refresh outcome: -1 (cancelled) ends the task, 1 marks access
                        // denied, 200 saves the new tokens and resends, and any other result
                        // becomes code 2.
                        int tokenRCode = refreshAccessToken();
                        if (tokenRCode == -1) {
                            return tokenRCode;

                        } else if (tokenRCode == 1) {
                            this.responseCode = 1;

                        } else if (tokenRCode == HttpURLConnection.HTTP_OK) {
                            HttpUtils.storeTokens(session, this.responseBody);
                            retry = true;
                            continue;
                        } else {
                            this.responseCode = 2;
                        }
                    } else {
                        // retry is already true here, so the request was denied even with freshly
                        // refreshed tokens.
                        responseCode = 1;
                    }
                }

                done = true;
            }

            return this.responseCode;

        } catch (Exception e) {
            Log.e(ErrorLogger.getStepInfo(), "Error en el asyncTask", e);
            ErrorLogger.logError("HttpGet", e);
        } finally {
            if (this.con != null) {
                this.con.disconnect();
            }
            if (this.handler != null) {
                this.handler.removeCallbacks(this.timeoutTask);
            }
        }

        // Reached only after an exception, and onPostExecute treats null as a connection timeout.
        return null;
    }

    @Override
    protected void onPostExecute(Integer result) {
        // Any exception in doInBackground is reported to the listener as a connection timeout with
        // code -1.
        if (result == null) {
            this.responseCode = -1;
            this.responseBody = this.context.getString(R.string.tbapilib_error_connection_timeout);

            onPostDone(this.responseBody);
        } else if (result != -1) {
            onPostDone(this.responseBody);
        }
    }

    @Override
    protected void onCancelled() {
        // Only a timeout notifies the listener; other cancellations stay silent but still resume
        // the session's tasks.
        if (this.timedOut) {
            if (this.listener != null) {
                this.listener.onResult(-1,
                        this.context.getString(R.string.tbapilib_error_connection_timeout));
            }
        }

        this.session.resumeTasks(false);
    }
}
