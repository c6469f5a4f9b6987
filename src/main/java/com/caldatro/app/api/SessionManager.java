/*
 * Keeps session state for API calls in a private SharedPreferences file: the selected server mode,
 * the access and refresh tokens, and a stack of deferred AsyncTasks. The constructor reads
 * everything through loadSettings, which clearSession repeats after wiping the file. The mode
 * decides the base URL in getServerUrl, and saveTokens and setServerMode write their values
 * straight to preferences. resumeTasks later runs the most recently pushed task that can still
 * run, unless the caller reports it is blocked.
 */
package com.caldatro.app.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import com.caldatro.app.tools.AppHelpers;
import com.caldatro.app.tools.ErrorLogger;

import java.util.ArrayList;

import org.json.JSONObject;

public class SessionManager {
    /**
     * Constants are persisted by name under TB_API_SP_SERVER_CODE, so renaming one makes
     * loadSettings fail to resolve the stored value and fall back to URL-based detection.
     */
    public enum ServerMode{
        CUSTOM_MODE_DOCKER, //local
        CUSTOM_MODE_STAGING,
        CUSTOM_MODE_US, //connecting to live service
        CUSTOM_MODE_EU,
        CUSTOM_MODE_APAC,
        CUSTOM_MODE_DEV1, //connecting to develop service
        CUSTOM_MODE_DEV2,
        CUSTOM_MODE_DEV3,
        CUSTOM_MODE_DEV4,
        CUSTOM_MODE_DEV5,
        CUSTOM_MODE_DEV6,
        CUSTOM_MODE_QA1, //connecting to QA service
        CUSTOM_MODE_QA2,
        CUSTOM_MODE_QA3,
        CUSTOM_MODE_QA4,
        CUSTOM_MODE_QA5,
        CUSTOM
    }

    private ServerMode serverMode;
    private SharedPreferences prefs;
    /**
     * Cached copies of the stored tokens; hasTokensChanged and the getters resync them with
     * preferences.
     */
    private String accessToken, refreshToken, clientName;
    private Context context;
    /**
     * Used as a stack: pushPendingTask appends and popPendingTask takes from the end.
     */
    private ArrayList<AsyncTask<Void, Integer, Integer>> pendingTasks;
    /**
     * loadSettings resets paused and deferred to false; deferred records the last blocked flag
     * passed to resumeTasks on its blocked-or-empty path.
     */
    private boolean paused, deferred, loggingEnabled;

    /**
     * Derives a mode from a stored base URL; URLs that match no case, including the empty string,
     * are recorded through ErrorLogger and fall back to EU.
     */
    private ServerMode modeFromUrl(final String url) {
        if(("https://live.shiftdesk.example/").equals(url)) return ServerMode.CUSTOM_MODE_EU;
        switch (url) {
            case "https://live2.shiftdesk.example/":
                return ServerMode.CUSTOM_MODE_APAC;
            case "https://live.shiftdesk.example/":
                return ServerMode.CUSTOM_MODE_US;
            default:
                ErrorLogger.setCustomKey("SESSION", "Invalid live URL: " + url);
                return ServerMode.CUSTOM_MODE_EU;
        }
    }

    /**
     * Reads the mode name, defaulting to EU when none is stored. A stored name that matches no
     * constant makes valueOf throw; the mode is then derived from custom_url, or from
     * TB_API_SP_SERVER_URL when that is empty, and written back so the next load succeeds. It also
     * starts a fresh task stack, dropping any tasks queued before.
     */
    private void loadSettings(){
        try {
            serverMode = ServerMode.valueOf(prefs.getString("TB_API_SP_SERVER_CODE", ServerMode.CUSTOM_MODE_EU.toString()));
        } catch (IllegalArgumentException ex) {
            ErrorLogger.setCustomKey("SESSION", ex.getMessage());
            String customUrl = prefs.getString("custom_url", "");
            if("".equals(customUrl)) customUrl = prefs.getString("TB_API_SP_SERVER_URL", "");
            serverMode = modeFromUrl(customUrl);
            prefs.edit().putString("TB_API_SP_SERVER_CODE", serverMode.name()).apply();
        }
        accessToken = prefs.getString("TB_API_SP_ACCESS_TOKEN", "");
        refreshToken = prefs.getString("TB_API_SP_REFRESH_TOKEN", "");
        pendingTasks = new ArrayList<>();
        deferred = false;
        paused = false;
    }

    public SessionManager(final Context context, final String clientName, final boolean loggingEnabled){
        this.context = context;
        this.clientName = clientName;
        // Opens the preferences file before loadSettings, which reads from it.
        prefs = context.getSharedPreferences("SP_FILE_TB", Context.MODE_PRIVATE);
        this.loggingEnabled = loggingEnabled;
        loadSettings();
    }

    /**
     * Switches the server mode only when secretCode matches the fixed activation code and
     * customMode names a mode exactly, e.g. "qa3-mode" selects QA3; any other input returns false
     * and leaves the mode unchanged. The dev and qa branches are chosen by substring first, so a
     * value containing dev without an exact match ends there with false.
     */
    public boolean applyModeOverride(String customMode, String secretCode) {
        if (secretCode.contentEquals("activated")) {
            if (customMode.contains("dev")) {
                switch (customMode) {
                    case "dev1-mode":
                        setServerMode(ServerMode.CUSTOM_MODE_DEV1);
                        return true;
                    case "dev2-mode":
                        setServerMode(ServerMode.CUSTOM_MODE_DEV2);
                        return true;
                    case "dev3-mode":
                        setServerMode(ServerMode.CUSTOM_MODE_DEV3);
                        return true;
                    case "dev4-mode":
                        setServerMode(ServerMode.CUSTOM_MODE_DEV4);
                        return true;
                    case "dev5-mode":
                        setServerMode(ServerMode.CUSTOM_MODE_DEV5);
                        return true;
                    case "dev6-mode":
                        setServerMode(ServerMode.CUSTOM_MODE_DEV6);
                        return true;
                }
            } else if (customMode.contains("qa")) {
                switch (customMode) {
                    case "qa1-mode":
                        setServerMode(ServerMode.CUSTOM_MODE_QA1);
                        return true;
                    case "qa2-mode":
                        setServerMode(ServerMode.CUSTOM_MODE_QA2);
                        return true;
                    case "qa3-mode":
                        setServerMode(ServerMode.CUSTOM_MODE_QA3);
                        return true;
                    case "qa4-mode":
                        setServerMode(ServerMode.CUSTOM_MODE_QA4);
                        return true;
                    case "qa5-mode":
                        setServerMode(ServerMode.CUSTOM_MODE_QA5);
                        return true;
                }
            } else if (customMode.contentEquals("docker-mode")) {
                setServerMode(ServerMode.CUSTOM_MODE_DOCKER);
                return true;
            } else if (customMode.contentEquals("stag-mode")) {
                setServerMode(ServerMode.CUSTOM_MODE_STAGING);
                return true;
            } else if (customMode.contentEquals("us-mode")) {
                setServerMode(ServerMode.CUSTOM_MODE_US);
                return true;
            } else if (customMode.contentEquals("eu-mode")) {
                setServerMode(ServerMode.CUSTOM_MODE_EU);
                return true;
            } else if (customMode.contentEquals("apac-mode")) {
                setServerMode(ServerMode.CUSTOM_MODE_APAC);
                return true;
            }
        } else {
            return false;
        }
        return false;
    }

    // returns true when the stored tokens still match the cached ones
    public boolean hasTokensChanged(){
        // When the stored pair differs, the cache is refreshed to it, so an immediate second call
        // returns true.
        String accessNew = prefs.getString("TB_API_SP_ACCESS_TOKEN", "");
        String refreshNew = prefs.getString("TB_API_SP_REFRESH_TOKEN", "");
        if(accessNew.contentEquals(accessToken) && refreshNew.contentEquals(refreshToken)) return true;
        accessToken = accessNew;
        refreshToken = refreshNew;
        return false;
    }

    public void clearSession() {
        // commit writes synchronously and reports success; only then is the state reloaded, giving
        // empty tokens and the EU default mode.
        if(prefs.edit().clear().commit()) loadSettings();
    }

    public String getAccessToken() {
        // Reloads from preferences only when the cache is null, e.g. after setAccessToken(null).
        if(accessToken == null) accessToken = prefs.getString("TB_API_SP_ACCESS_TOKEN", "");
        return accessToken;
    }

    public String getClientName() {
        return clientName;
    }

    public Context getContext() {
        return context;
    }

    public ServerMode getServerMode() {
        return serverMode;
    }

    protected SharedPreferences getPrefs(){
        return prefs;
    }

    public String getRefreshToken() {
        if(refreshToken == null) refreshToken = prefs.getString("TB_API_SP_REFRESH_TOKEN", "");
        return refreshToken;
    }

    /**
     * Maps the mode to its base URL. The three live modes and the default branch also store that
     * URL under custom_url as a side effect, where loadSettings' URL-based recovery looks. CUSTOM
     * reads custom_url and returns the same URL as EU when it is missing or empty.
     */
    public String getServerUrl() {
        switch (serverMode) {
            case CUSTOM_MODE_DEV1:
                return "https://build1.shiftdesk.example/";
            case CUSTOM_MODE_DEV2:
                return "https://build2.shiftdesk.example/";
            case CUSTOM_MODE_DEV3:
                return "https://build3.shiftdesk.example/";
            case CUSTOM_MODE_DEV4:
                return "https://build4.shiftdesk.example/";
            case CUSTOM_MODE_DEV5:
                return "https://build5.shiftdesk.example/";
            case CUSTOM_MODE_DEV6:
                return "https://build6.shiftdesk.example/";
            case CUSTOM_MODE_QA1:
                return "https://test1.shiftdesk.example/";
            case CUSTOM_MODE_QA2:
                return "https://test2.shiftdesk.example/";
            case CUSTOM_MODE_QA3:
                return "https://test3.shiftdesk.example/";
            case CUSTOM_MODE_QA4:
                return "https://test4.shiftdesk.example/";
            case CUSTOM_MODE_QA5:
                return "https://test5.shiftdesk.example/";
            case CUSTOM_MODE_DOCKER:
                return "http://10.0.2.2:8080/";
            case CUSTOM_MODE_EU:
                AppHelpers.putStringPref(prefs, "custom_url",
                        "https://live.shiftdesk.example/");
                return "https://live.shiftdesk.example/";
            case CUSTOM_MODE_US:
                AppHelpers.putStringPref(prefs, "custom_url",
                        "https://live.shiftdesk.example/");
                return "https://live.shiftdesk.example/";
            case CUSTOM_MODE_APAC:
                AppHelpers.putStringPref(prefs, "custom_url",
                        "https://live2.shiftdesk.example/");
                return "https://live2.shiftdesk.example/";
            case CUSTOM_MODE_STAGING:
                return "https://preprod.shiftdesk.example/";
            case CUSTOM:
                String url = AppHelpers.getStringPref(prefs, "custom_url");
                if (url != null && !url.isEmpty()) {
                    return url;
                }
                return "https://live.shiftdesk.example/";
            default:
                // Reached only for a mode this switch does not list; it logs, records the mode
                // through ErrorLogger and returns the EU URL.
                Log.d(ErrorLogger.getStepInfo(),
                        "Invalid server url. App sets EU live server by default.");
                ErrorLogger.setCustomKey("Session error", "Invalid server url. App sets EU live server by default." + serverMode);
                AppHelpers.putStringPref(prefs, "custom_url",
                        "https://live.shiftdesk.example/");
                return "https://live.shiftdesk.example/";
        }
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network this is null, so the method returns false.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
        return isConnected;
    }

    public boolean isLoggingEnabled() {
        return loggingEnabled;
    }

    public boolean isLiveServer(){
        // Only these three modes count as live; CUSTOM does not, even when its stored URL is a
        // live one.
        return this.serverMode == ServerMode.CUSTOM_MODE_EU
                || this.serverMode == ServerMode.CUSTOM_MODE_US
                || this.serverMode == ServerMode.CUSTOM_MODE_APAC;
    }

    public boolean isPaused() {
        return paused;
    }

    public boolean isDeferred() {
        return deferred;
    }

    protected boolean saveLoginJson(String data) {
        try {
            // Expects access_token and refresh_token keys; a malformed body or a missing key is
            // logged and reported as false without touching the tokens.
            JSONObject loginJson = new JSONObject(data);
            saveTokens(loginJson.getString("access_token"), loginJson.getString("refresh_token"));
            return true;
        } catch (Exception e) {
            Log.e(ErrorLogger.getStepInfo(), "parseLogIn error", e);
        }
        return false;
    }

    protected AsyncTask<Void, Integer, Integer> popPendingTask(){
        // Returns null on an empty or unset stack rather than throwing.
        if(pendingTasks == null || pendingTasks.isEmpty()) return null;
        return pendingTasks.remove(pendingTasks.size() - 1);
    }

    protected void pushPendingTask(AsyncTask<Void, Integer, Integer> asyncTask){
        pendingTasks.add(asyncTask);
    }

    /**
     * Updates the cache and commits both tokens together with the current base URL, stored under
     * both URL keys that loadSettings can fall back to. getServerUrl may itself write custom_url
     * through a separate editor, and this editor's commit comes last.
     */
    public void saveTokens(String newAccess, String newRefresh) {
        accessToken = newAccess;
        refreshToken = newRefresh;
        SharedPreferences.Editor spEditor = prefs.edit();
        spEditor.putString("TB_API_SP_ACCESS_TOKEN", newAccess);
        spEditor.putString("TB_API_SP_REFRESH_TOKEN", newRefresh);
        spEditor.putString("TB_API_SP_SERVER_URL", getServerUrl());
        spEditor.putString("custom_url", getServerUrl());
        spEditor.commit();
    }

    public void setAccessToken(final String token){
        // Changes only the cache; the next hasTokensChanged call sees the stored token differ and
        // puts the stored value back.
        this.accessToken = token;
    }

    public void setServerMode(final ServerMode serverMode){
        // The cached mode changes only if the commit succeeds, so a failed write leaves the old
        // mode in place.
        if(getPrefs().edit().putString("TB_API_SP_SERVER_CODE", serverMode.toString()).commit())
            this.serverMode = serverMode;
    }

    public void setRefreshToken(final String token){
        this.refreshToken = token;
    }

    /**
     * With blocked true or nothing queued, deferred is set to blocked and no task runs. Otherwise
     * tasks are popped from the end, and cancelled or finished ones are discarded. For a stack [A,
     * B, C] where C has finished, C is dropped, B starts and A stays queued.
     */
    public void resumeTasks(final boolean blocked){
        if(blocked || pendingTasks.isEmpty()) {
            deferred = blocked;
        } else {
            // run the most recent pending task that is still runnable
            boolean running;
            do {
                AsyncTask<Void, Integer, Integer> task = popPendingTask();
                running = task.isCancelled() || task.getStatus() == AsyncTask.Status.FINISHED;
                // running is true for tasks to skip; executing a task leaves it false and ends the
                // loop.
                if(!running) task.execute();
            }while(running && !pendingTasks.isEmpty());
        }
    }

    public void logDebug(final String tag, String message) {
        // Writes only when logging was enabled at construction; a null message is logged as the
        // word null.
        if(isLoggingEnabled()) Log.d(tag, message == null ? "null" : message);
    }
}
