/*
 * Holds process-wide session state in one lazily created instance: the current user, the selected
 * assignment, the filter text and the list of agency job types. Job types are fetched through
 * JobTypeRemoteDataSource. On a 401 response, OAuthTokenRefresher obtains new tokens, saveTokens
 * copies them into the API client, the current user and shared preferences, and the fetch is
 * repeated once. If the refresh fails, the user is logged out and the failure goes to the
 * callback. setGlobalClass must run before any method that reaches the API client through
 * globalApp.
 */
package com.caldatro.app.data;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.caldatro.app.GlobalClass;
import com.caldatro.app.api.WorkerApiClient;
import com.caldatro.app.model.AgencyJobTypes;
import com.caldatro.app.model.Session;
import com.caldatro.app.network.OAuthTokenRefresher;
import com.caldatro.app.network.ResultCallback;
import com.caldatro.app.persistence.DataRepository;
import com.caldatro.app.settings.filterpreferences.jobtypes.JobTypeRemoteDataSource;
import com.caldatro.app.tools.AppHelpers;

import okhttp3.ResponseBody;

import io.intercom.android.sdk.Intercom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Response;

public class SessionManager {

    /**
     * The one shared instance, created on the first getInstance call.
     */
    private static volatile SessionManager instance = null;
    private String filterText = "";
    private Session currentUser;
    /**
     * Starts as an empty map, but clearAssignmentData sets it to null, so readers of
     * getAssignmentData must handle both cases.
     */
    private Map<Object, Object> assignmentData = new HashMap<>();
    private GlobalClass globalApp;
    /**
     * Null until setJobs runs; getSelectedJobTypeIds iterates it without a null check, so loadJobs
     * needs it set first.
     */
    private List<AgencyJobTypes> jobTypes;
    private OAuthTokenRefresher refresher = new OAuthTokenRefresher();
    private final JobTypeRemoteDataSource jobTypeRepo = new JobTypeRemoteDataSource();
    private DataRepository database;

    /**
     * Expects a SuccessResult wrapping the refreshed WorkerApiClient and copies its access and
     * refresh tokens to three places: the app's API client, currentUser and the SP_FILE_TB
     * preferences. currentUser must therefore be non-null when a refresh succeeds.
     */
    private void saveTokens(Context context, Result result) {
        WorkerApiClient client = ((Result.SuccessResult<WorkerApiClient>) result).getData();
        globalApp.getApiClient().setAccessToken(client.getAccessToken());
        globalApp.getApiClient().setRefreshToken(client.getRefreshToken());
        currentUser.setToken(client.getAccessToken());
        currentUser.setRefreshToken(client.getRefreshToken());
        SharedPreferences prefs = context.getSharedPreferences("SP_FILE_TB", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("TB_API_SP_ACCESS_TOKEN", client.getAccessToken());
        editor.putString("TB_API_SP_REFRESH_TOKEN", client.getRefreshToken());
        editor.apply();
    }

    /**
     * Preserves custom_url across the wipe: it is read first, all preferences may be cleared, and
     * then it is written back at the end.
     */
    private void logout(Context context) {
        SharedPreferences sPref = context.getSharedPreferences("SP_FILE_TB", Context.MODE_PRIVATE);
        String backup = sPref.getString("custom_url", "");
        // The local database is cleared even when no API client exists.
        new DataRepository(context).clearDatabase();
        if(globalApp.getApiClient() != null) {
            globalApp.getApiClient().clearSession();
            // The whole preference file is cleared only when an API client was present; custom_url
            // is restored afterwards in either case.
            sPref.edit().clear().apply();
            globalApp.setApiClient(null);
        }

        clearCurrentUser();
        // Replaces the identified Intercom user with an anonymous one.
        Intercom.client().logout();
        Intercom.client().registerUnidentifiedUser();
        AppHelpers.putStringPref(sPref, "custom_url", backup);
    }

    public static SessionManager getInstance() {
        if (instance == null) {
            instance = new SessionManager();
        }
        return instance;
    }

    public void setGlobalClass(GlobalClass app) {
        globalApp = app;
    }

    /**
     * Collects the id of every option whose linkedAs is "optional", across all aggregates; for
     * example, optional options with ids 4 and 9 give [4, 9].
     */
    private List<Integer> getSelectedJobTypeIds() {
        List<Integer> ids = new ArrayList<>();
        for (AgencyJobTypes aggregate : jobTypes) {
            for (AgencyJobTypes.JobTypeOption option : aggregate.getJobTypes()) {
                if ("optional".equals(option.getLinkedAs())) {
                    ids.add(option.getId());
                }
            }
        }
        return ids;
    }

    /**
     * Handles the first job-type fetch. Success stores the list and forwards it. A 401 starts one
     * token refresh, after which onTokenRefreshed fetches again. Any other error, or an error with
     * no response, goes straight to the callback.
     */
    private void onJobsResult(ResultCallback callback, Context context, Result result) {
        if (result instanceof Result.SuccessResult) {
            List<AgencyJobTypes> jobs = ((Result.SuccessResult<List<AgencyJobTypes>>) result).getData();
            setJobs(jobs);
            callback.onResult(result);
            return;
        }
        // Any result that is not a SuccessResult is treated as an ErrorResult here.
        Response<ResponseBody> errorResponse = ((Result.ErrorResult) result).getResponse();
        if (errorResponse != null && errorResponse.code() == 401) {
            refresher.refresh(globalApp.getApiClient(), tokenResult -> onTokenRefreshed(context, callback, tokenResult));
            return;
        }
        callback.onResult(result);
    }

    /**
     * Completes the fetch made after a refresh; a second 401 is passed to the callback with no
     * further refresh.
     */
    private void onJobsLoaded(ResultCallback callback, Result result) {
        if (result instanceof Result.SuccessResult) {
            List<AgencyJobTypes> jobs = ((Result.SuccessResult<List<AgencyJobTypes>>) result).getData();
            setJobs(jobs);
        }

        callback.onResult(result);
    }

    /**
     * A successful refresh saves the new tokens and repeats the job-type fetch; a failed one logs
     * out before reporting the failure.
     */
    private void onTokenRefreshed(Context context, ResultCallback callback, Result result) {
        if (result instanceof Result.SuccessResult) {
            saveTokens(context, result);
            jobTypeRepo.fetchJobTypes(globalApp.getApiClient(), jobTypeResult -> onJobsLoaded(callback, jobTypeResult));
            return;
        }
        logout(context);
        callback.onResult(result);
    }

    /**
     * Completes the optional fetch made after a refresh; unlike a first-attempt success, it also
     * stores the returned list through setJobs.
     */
    private void onJobTypesLoaded(ResultCallback callback, Result result) {
        if (result instanceof Result.SuccessResult) {
            List<AgencyJobTypes> jobs = ((Result.SuccessResult<List<AgencyJobTypes>>) result).getData();
            setJobs(jobs);
        }

        callback.onResult(result);
    }

    /**
     * Same refresh handling as onTokenRefreshed, but it repeats the optional fetch with the same
     * request body that was first sent.
     */
    private void onOptionalJobTypesRefreshed(Context context, JsonObject jobs, ResultCallback callback, Result result) {
        if (result instanceof Result.SuccessResult) {
            saveTokens(context, result);
            jobTypeRepo.fetchOptionalJobTypes(globalApp.getApiClient(), jobs, innerResult -> onJobTypesLoaded(callback, innerResult));
            return;
        }
        logout(context);
        callback.onResult(result);
    }

    /**
     * A first-attempt success is forwarded without storing the list; a 401 starts one token
     * refresh; other errors go straight to the callback.
     */
    private void onOptionalJobsResult(ResultCallback callback, Context context, JsonObject jobs, Result result) {
        if (result instanceof Result.SuccessResult) {
            callback.onResult(result);
            return;
        }

        Response<ResponseBody> errorResponse = ((Result.ErrorResult) result).getResponse();
        if (errorResponse != null && errorResponse.code() == 401) {
            refresher.refresh(globalApp.getApiClient(), tokenResult -> onOptionalJobTypesRefreshed(context, jobs, callback, tokenResult));
            return;
        }
        callback.onResult(result);
    }

    public void setJobs(List<AgencyJobTypes> jobs) {
        jobTypes = jobs;
    }

    public void resetFilterText(String filter) {
    }

    public void setFilterText(String filter) {
        filterText = filter;
    }


    public void setCurrentUser(Session user) {
        currentUser = user;
    }
    public void setAssignmentData(Map<Object, Object> data) {
        assignmentData = data;
    }

    public void clearCurrentUser() {
        currentUser = null;
    }
    public void clearAssignmentData() {
        assignmentData = null;
    }

    public GlobalClass getGlobalClass() {
        return globalApp;
    }

    public List<AgencyJobTypes> getJobs() {
        return jobTypes;
    }
    public String getFilterText() {
        return filterText;
    }
    public Session getCurrentUser() {
        return currentUser;
    }
    public Map<Object, Object> getAssignmentData () {
        return assignmentData;
    }

    /**
     * Entry point for the full job-type list; token refresh and the repeated fetch are handled
     * inside onJobsResult.
     */
    public void refreshJobs(Context context, ResultCallback callback) {
        jobTypeRepo.fetchJobTypes(globalApp.getApiClient(), result -> onJobsResult(callback, context, result));
    }

    public void loadLocationFilter(Context context, ResultCallback callback) {
        database = new DataRepository(context);
        // A loaded value is wrapped in a SuccessResult; a failure becomes an ErrorResult with
        // neither exception nor response.
        database.loadSetting("filter", "Location", (success, value) -> {
            if (success) {
                callback.onResult(new Result.SuccessResult<>(value));
            } else {
                callback.onResult(new Result.ErrorResult(null, null));
            }
        });
    }

    /**
     * Builds a body of the form {"jobtypes": [ids]} from the job types already held; for example,
     * ids 4 and 9 give {"jobtypes":[4,9]}.
     */
    public void loadJobs(Context context, ResultCallback callback) {
        List<Integer> ids = getSelectedJobTypeIds();
        JsonObject jobs = new JsonObject();
        jobs.add("jobtypes", new Gson().toJsonTree(ids));
        jobTypeRepo.fetchOptionalJobTypes(globalApp.getApiClient(), jobs, result -> onOptionalJobsResult(callback, context, jobs, result));
    }

    public void saveLocationFilter(Context context, int id, ResultCallback callback) {
        database = new DataRepository(context);
        // The id 250 is stored as null and any other id as its decimal string; for example, 12 is
        // stored as "12".
        String filter = id != 250 ? String.valueOf(id) : null;
        database.saveRecord("filter", "Location", filter, (success, location) -> {
            if (success) {
                // The payload is the success flag itself, which is always true in this branch.
                callback.onResult(new Result.SuccessResult<>(success));
            } else {
                callback.onResult(new Result.ErrorResult(null, null));
            }
        });
    }

    /**
     * True only when ACCESS_FINE_LOCATION has been granted.
     */
    public boolean hasLocationPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }
}
