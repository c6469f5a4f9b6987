/*
 * Searches job openings page by page with stored filters, lists the hits, and opens a single
 * opening's details. refreshSearch loads the saved filters through the persistence layer.
 * applyFilters turns them into query parameters (keywords, categories, date range, radius with
 * device location, job type ids, a limit of 5 and an offset) and sends the request. searchCallback
 * either appends a page of hits or, for the single opening that openJob requests, navigates to the
 * details screen. Job types are fetched once when the server reports uses_job_types, and they
 * travel to the filter screen and back through the fragment arguments, together with the radius. A
 * 401 hands off to TokenRefreshHandler, which comes back through onRefreshSucceeded or
 * onRefreshError.
 */
package com.caldatro.app.jobs;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.caldatro.app.BaseFragment;
import com.caldatro.app.GlobalClass;
import com.caldatro.app.MainActivity;
import com.caldatro.app.screens.Screens;
import com.caldatro.app.model.AgencyJobTypes;
import com.caldatro.app.model.JobModel;
import com.caldatro.app.network.ApiCallback;
import com.caldatro.app.network.ApiRequests;
import com.caldatro.app.network.TokenRefreshHandler;
import com.caldatro.app.data.SessionManager;
import com.caldatro.app.tools.AppHelpers;
import com.caldatro.app.tools.DateValue;
import com.caldatro.app.tools.ErrorLogger;
import com.caldatro.app.tools.HorizontalAlertDialog;
import com.caldatro.app.tools.JobListAdapter;
import com.caldatro.hws.workerapp.R;

import okhttp3.ResponseBody;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class SearchJobFragment extends BaseFragment {

    /**
     * Holds the latest filtered search request so onPause can cancel it; openJob's single-opening
     * request is not stored here.
     */
    private Call<ResponseBody> searchCall;

    /**
     * Mirrors the adapter's rows in the same order, so a clicked position can be mapped back to
     * its JobModel; showHits appends to both and resetResults replaces both.
     */
    private ArrayList<JobModel> jobList;
    private JobListAdapter adapter;
    /**
     * Offset sent with each search; it moves in steps of 5, the same as the "limit" put in
     * applyFilters.
     */
    private int pageOffset;
    /**
     * Set when a page comes back with no hits; it stops onBottomReached from requesting further
     * pages until resetResults clears it.
     */
    private boolean endReached;
    private View rootView;
    private MainActivity mainActivity;
    private RecyclerView recyclerView;
    private TextView filterButton, refineFiltersView;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Two list objects parsed separately from the same JSON, so changes to jobTypes leave
     * jobTypesBackup untouched; both are also restored from the arguments in onViewCreated.
     */
    private List<AgencyJobTypes> jobTypes, jobTypesBackup;
    /**
     * Radius from the arguments: -1 when the arguments lack "Location", 0 when there are no
     * arguments; applyFilters may overwrite it with the stored value.
     */
    private int radius;
    /**
     * Set once a non-default radius is applied, so showHits can warn when no device location could
     * be attached.
     */
    private boolean locationRequested;
    private Location location;
    private EditText searchEdit;

    private AlertDialog filterDialog;
    /**
     * Recomputed from zero on each applyFilters run; updateFilterLabel adds one more when a job
     * type is linked.
     */
    private int activeFilterCount;
    private boolean usesJobTypes;
    private List<String> filterKeywords;

    /**
     * Shared by the filtered search and openJob; onSuccess tells the two apart by whether results
     * carries a "hits" array.
     */
    private final ApiCallback searchCallback = new ApiCallback() {
        @Override
        public void onFailure(Throwable t) {
            dismissProgress();
            // getString needs an attached fragment, so the snackbar is skipped once the fragment
            // has lost its context.
            if (SearchJobFragment.this.getContext() != null) {
                showSnackBar(getString(R.string.error), getString(R.string.connection_error),
                        -1, R.color.red, null);
            }
            showNoResults();
            updateFilterLabel();
        }

        @Override
        public void onSuccess(Response<ResponseBody> response, String tag) {
            dismissProgress();
            final ResponseBody apiResponse = response.body();
            if (apiResponse != null) {
                try {
                    final String json = apiResponse.string();
                    final JsonObject jsonResponse = AppHelpers.parseJsonObject(json);
                    Log.d(ErrorLogger.getStepInfo(), "service: " + tag);
                    Log.d(ErrorLogger.getStepInfo(), "response: " + jsonResponse.toString());
                    // A body without data.results is treated like a server error and routed to
                    // onError.
                    if (jsonResponse.has("data") && jsonResponse.get("data").getAsJsonObject().has("results")) {
                        final JsonObject results = jsonResponse.get("data").getAsJsonObject().get("results").getAsJsonObject();
                        if (results.has("uses_job_types")) {
                            usesJobTypes = results.get("uses_job_types").getAsBoolean();
                            // Job types are requested only while none are loaded; the label is
                            // refreshed again when they arrive.
                            if (usesJobTypes && jobTypes == null) {
                                fetchJobTypes();
                            } else {
                                updateFilterLabel();
                            }
                        } else {
                            updateFilterLabel();
                        }
                        // A "hits" array is a search result page; otherwise the response is a single opening
                        if (results.getAsJsonObject().has("hits") && results.get("hits").isJsonArray()) {
                            showHits(jsonResponse);
                        } else {
                            openJobDetails(json);
                        }
                    } else {
                        onError(response, tag);
                    }
                } catch (IOException e) {
                    Log.e(ErrorLogger.getStepInfo(), "IOException", e);
                    ErrorLogger.logError("IOException", e);
                    onError(response, tag);
                }
            } else {
                onError(response, tag);
            }
        }

        @Override
        public void onError(Response<ResponseBody> response, String tag) {
            int errorCode = response.code();
            final String responseErrorMessage = AppHelpers.getErrorMessage(response);
            Log.d(ErrorLogger.getStepInfo(), "service: " + tag);
            Log.d(ErrorLogger.getStepInfo(), "code: " + errorCode);
            Log.d(ErrorLogger.getStepInfo(), "response: " + responseErrorMessage);
            // The spinner stays on here; onRefreshSucceeded or onRefreshError dismisses it once
            // the token refresh finishes.
            if (errorCode == 401) {
                new TokenRefreshHandler(mainActivity, getApiClient(), SearchJobFragment.this);
            } else {
                dismissProgress();
                showSnackBar(getString(R.string.error), responseErrorMessage,
                        -1, R.color.red, null);
                showNoResults();
            }
            updateFilterLabel();
        }
    };

    /**
     * Loads the agency job types that openFilters and collectJobTypeIds use.
     */
    private final ApiCallback jobTypesCallback = new ApiCallback() {
        @Override
        public void onFailure(Throwable t) {
            if (SearchJobFragment.this.getContext() != null) {
                mainActivity.showSnackBar(getString(R.string.error), getString(R.string.server_error),
                        -1, R.color.red, null);
            }
            updateFilterLabel();
        }

        @Override
        public void onSuccess(Response<ResponseBody> response, String tag) {
            // Refreshes the label before parsing, so the button becomes visible even if parsing
            // fails.
            updateFilterLabel();
            final ResponseBody apiResponse = response.body();
            if (apiResponse != null) {
                try {
                    final JsonObject responseObject = AppHelpers.parseJsonObject(apiResponse.string());
                    Log.d(ErrorLogger.getStepInfo(), "" + response.code() + "::" + responseObject.toString());
                    final JsonObject data = responseObject.get("data").getAsJsonObject();
                    final JsonArray resultsArray = data.get("results").getAsJsonArray();
                    final Type jobTypesType = new TypeToken<ArrayList<AgencyJobTypes>>() {
                    }.getType();
                    // Two separate parses, so the backup list shares no objects with the working
                    // list.
                    jobTypes = new Gson().fromJson(resultsArray, jobTypesType);
                    jobTypesBackup = new Gson().fromJson(resultsArray, jobTypesType);
                    if (jobTypes != null) {
                        updateFilterLabel();
                    }
                } catch (IOException e) {
                    Log.e(ErrorLogger.getStepInfo(), "Exception", e);
                    ErrorLogger.logError(ErrorLogger.getStepInfo(), e);
                    onError(response, tag);
                }
            } else {
                onError(response, tag);
            }
        }

        @Override
        public void onError(Response<ResponseBody> response, String tag) {
            int errorCode = response.code();
            Log.d(ErrorLogger.getStepInfo(), "" + errorCode + "::" + response.toString());
            if (SearchJobFragment.this.getContext() != null) {
                String responseErrorMessage = AppHelpers.getErrorMessage(response);
                mainActivity.showSnackBar(getString(R.string.error), responseErrorMessage,
                        -1, R.color.red, null);
            }
            updateFilterLabel();
        }
    };

    /**
     * Shows the filter count on the button: with activeFilterCount 2 and a job type whose string
     * form contains "core" or "optional", the label becomes the filters text followed by "(3)".
     */
    private void updateFilterLabel() {
        int filterCount = activeFilterCount;
        if (jobTypes != null) {
            filterCount = jobTypes.toString().contains("optional")
                    || jobTypes.toString().contains("core") ? activeFilterCount + 1 : activeFilterCount;
        }
        // When the fragment is detached, it falls back to setting the resource id, which does not
        // need getString.
        if (getContext() != null && filterCount > 0) {
            final String label = getString(R.string.filters) + "(" + filterCount + ")";
            filterButton.setText(label);
        } else {
            filterButton.setText(R.string.filters);
        }
        // The button starts INVISIBLE in initViews and only appears after the first search or job
        // types response.
        filterButton.setVisibility(View.VISIBLE);
    }

    /**
     * Clears both the list and the adapter together, so click positions stay aligned with jobList.
     */
    private void resetResults() {
        pageOffset = 0;
        endReached = false;
        jobList = new ArrayList<>();
        adapter.clearJobs();
    }

    private void showRefreshing() {
        swipeRefresh.setRefreshing(true);
    }

    /**
     * The response has no "hits" array, so searchCallback routes it to openJobDetails.
     */
    private void openJob(long id) {
        final String baseUrl = getApiClient().getServerUrl() + "api/mobile/";
        new ApiRequests(searchCallback).getWithToken(getApiClient().getAccessToken(), baseUrl, "openings/" + id);
        showRefreshing();
    }

    private void openJobDetails(String response) {
        final JsonObject jsonObject = AppHelpers.parseJsonObject(response);
        final JsonObject data = jsonObject.get("data").getAsJsonObject();
        final JsonObject results = data.get("results").getAsJsonObject();
        final JobModel job = new JobModel(results);
        job.setCardJob(JobModel.CardStatus.STANDARD);
        // Reuses the fragment's own arguments bundle, so the "search" flag put below is still
        // there when this fragment resumes, and onResume then reruns the search.
        final Bundle bundle = getArguments() != null ? getArguments() : new Bundle();
        job.setJobInstance(JobModel.JobKind.JOB_OPENING);
        bundle.putSerializable("job", job);
        bundle.putBoolean("search", true);
        bundle.putSerializable("previousScreen", Screens.Screen.JOBS);
        Navigation.findNavController(rootView)
                .navigate(R.id.action_navigation_jobs_to_job_details, bundle);
    }

    /**
     * Adds one page of hits to both jobList and the adapter. An empty page marks the end; it shows
     * the empty state only if it is the first page, so for example an empty page at offset 10
     * leaves the earlier 10 rows in place.
     */
    private void showHits(JsonObject jsonObject) {
        final JsonObject dataObject = jsonObject.get("data").getAsJsonObject();
        final JsonObject resultsObject = dataObject.get("results").getAsJsonObject();
        final JsonArray hits = resultsObject.get("hits").getAsJsonArray();
        if (hits.size() > 0) {
            ArrayList<JobModel> hitList = new ArrayList<>();
            for (JsonElement e : hits) {
                JsonObject hit = e.getAsJsonObject();
                JobModel job = new JobModel(hit);
                job.setCardJob(JobModel.CardStatus.STANDARD);
                hitList.add(job);
                jobList.add(job);
            }
            adapter.addJobs(hitList);
            // A radius filter asked for the device location and none was available. The search
            // went out without lat and lng, so the user may retry.
            if (locationRequested && location == null) {
                HorizontalAlertDialog alertDialog = new HorizontalAlertDialog(mainActivity,
                        getString(R.string.warning), getString(R.string.we_were_not_determinate_your_location));
                alertDialog.setNegativeButton(getString(R.string.ok))
                        .setOnClickListener(this::dismissDialog);
                alertDialog.setPositiveButton(getString(R.string.try_again))
                        .setOnClickListener(this::retrySearch);
                // Kept in filterDialog so dismissDialog and retrySearch can close it; being
                // non-cancelable, it must be closed with one of its two buttons.
                filterDialog = alertDialog.buildDialog();
                filterDialog.setCancelable(false);
                filterDialog.show();
            }
        } else {
            if (pageOffset == 0) {
                showNoResults();
            }
            endReached = true;
        }
    }

    private void showNoResults() {
        resetResults();
        recyclerView.setVisibility(View.GONE);
        rootView.findViewById(R.id.no_results).setVisibility(View.VISIBLE);
    }

    private void dismissDialog(View v) {
        filterDialog.dismiss();
    }

    /**
     * Starts again from the first page; refreshSearch clears any rows already listed.
     */
    private void retrySearch(View v) {
        pageOffset = 0;
        filterDialog.dismiss();
        refreshSearch();
    }

    /**
     * Collects the ids of options linked as "core" or "optional" across all groups, for example
     * options 4 (core), 7 (optional) and 9 (other) give ["4","7"]. It returns null when no job
     * types were loaded, and a single empty string when none is linked.
     */
    private List<String> collectJobTypeIds() {
        if (jobTypes == null) {
            return null;
        }
        List<String> jobTypeIds = new ArrayList<>();
        for (AgencyJobTypes group : jobTypes) {
            for (AgencyJobTypes.JobTypeOption job : group.getJobTypes()) {
                if ("core".equals(job.getLinkedAs()) || "optional".equals(job.getLinkedAs())) {
                    jobTypeIds.add(String.valueOf(job.getId()));
                }
            }
        }
        if (jobTypeIds.isEmpty()) {
            jobTypeIds.add("");
        }
        return jobTypeIds;
    }

    /**
     * Uses the API client from SessionManager's GlobalClass rather than getApiClient.
     */
    private void fetchJobTypes() {
        final GlobalClass globalClass = SessionManager.getInstance().getGlobalClass();
        final String baseUrl = globalClass.getApiClient().getServerUrl() + "api/mobile/";
        new ApiRequests(jobTypesCallback).getWithToken(globalClass.getApiClient().getAccessToken(), baseUrl, "jobTypes");
    }

    private void showResults() {
        recyclerView.setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.no_results).setVisibility(View.GONE);
    }

    /**
     * Depends on rootView from onCreateView and mainActivity from onCreate; onViewCreated calls it
     * after restoring the arguments.
     */
    private void initViews() {
        pageOffset = 0;
        jobList = new ArrayList<>();
        endReached = false;

        refineFiltersView = rootView.findViewById(R.id.refine_filters);

        searchEdit = rootView.findViewById(R.id.search_edit_frame);
        filterButton = rootView.findViewById(R.id.filter);
        filterButton.setText(R.string.filters);
        filterButton.setVisibility(View.INVISIBLE);
        swipeRefresh = rootView.findViewById(R.id.swipe_container);
        swipeRefresh.setColorSchemeColors(ContextCompat.getColor(mainActivity, R.color.secondaryColor));
        swipeRefresh.setOnRefreshListener(this::reload);
        recyclerView = rootView.findViewById(R.id.list_result);
        recyclerView.setLayoutManager(new LinearLayoutManager(mainActivity));
        final DividerItemDecoration dividerItemDecoration =
                new DividerItemDecoration(mainActivity,
                        LinearLayoutManager.VERTICAL);
        final Drawable drawable = ContextCompat.getDrawable(mainActivity,
                R.drawable.card_divider);
        if (drawable != null) {
            dividerItemDecoration.setDrawable(drawable);
        }
        recyclerView.addItemDecoration(dividerItemDecoration);

        adapter = new JobListAdapter(mainActivity, new ArrayList<>(), R.layout.card_job_item);
        adapter.setOnItemClickListener(this::onJobClicked);
        // The adapter's first-item callback drives paging through onBottomReached; the last-item
        // callback does nothing.
        adapter.setOnFirstItemListener(this::onBottomReached);
        adapter.setOnLastItemListener(pos -> {
        });
        recyclerView.setAdapter(adapter);

        filterButton.setOnClickListener(this::onFilterClicked);
        refineFiltersView.setOnClickListener(this::onRefineClicked);

        bindKeywordText();

    }

    /**
     * Callback from loadFilters. The map of stored filters is changed in place into query
     * parameters: keywords and categories are taken out and passed separately, and each filter
     * group found adds one to activeFilterCount.
     */
    private void applyFilters(boolean filter, Object resultsObject) {
        activeFilterCount = 0;
        // Unchecked casts: the stored filters must be a HashMap with a List of String under
        // "filtering" and "categories".
        final HashMap<String, Object> results = (HashMap<String, Object>) resultsObject;

        filterKeywords = (List<String>) results.get("filtering");
        if (filter && filterKeywords != null && !filterKeywords.isEmpty()) {
            activeFilterCount++;
            // Turns the list's string form into plain words: ["nurse","night"] prints as "[nurse,
            // night]", the brackets are cut off and the commas removed, which leaves "nurse
            // night".
            searchEdit.setText(filterKeywords.toString()
                    .substring(1, filterKeywords.toString().length() - 1).replace(",", ""));
        } else {
            searchEdit.setText("");
        }
        results.remove("filtering");
        List<String> categories = (List<String>) results.get("categories");
        results.remove("categories");
        if (categories != null && !categories.isEmpty()) {
            activeFilterCount++;
        }
        // A from/to pair counts as one filter. Each timestamp keeps its HH:mm time as startTime or
        // endTime unless JobRequester.isZeroOrMaxSecond is true for it, and each date is dropped
        // when isDefaultDate is true, otherwise cut down to yyyy-MM-dd.
        if (results.get("from") != null && results.get("to") != null) {
            activeFilterCount++;
            final Calendar startCal =
                    DateValue.parseDate((String) results.get("from"),
                            "yyyy-MM-dd HH:mm:ss");
            final Calendar endCal = DateValue.parseDate((String) results.get("to"),
                    "yyyy-MM-dd HH:mm:ss");
            if (!JobRequester.isZeroOrMaxSecond(startCal)) {
                results.put("startTime", DateValue.formatDate(startCal, "HH:mm"));
            }
            if (!JobRequester.isZeroOrMaxSecond(endCal)) {
                results.put("endTime", DateValue.formatDate(endCal, "HH:mm"));
            }
            if (JobRequester.isDefaultDate(startCal)) {
                results.remove("from");
            } else {
                results.put("from",
                        DateValue.formatCalendar(startCal, "yyyy-MM-dd"));
            }
            if (JobRequester.isDefaultDate(endCal)) {
                results.remove("to");
            } else {
                results.put("to",
                        DateValue.formatCalendar(endCal, "yyyy-MM-dd"));
            }
        }
        // Radius and location are applied only with fine-location permission granted and location
        // services on; otherwise any stored radius goes out unchanged.
        if (ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
            (AppHelpers.isLocationEnabled(mainActivity))) {
            final SharedPreferences sPrefs =
                    mainActivity.getSharedPreferences("SP_FILE_TB",
                            Context.MODE_PRIVATE);
            // The default is 155 when the PREFS_SET_MI flag is set, else 250.
            int defaultRadius = sPrefs.getBoolean("PREFS_SET_MI", false) ? 155 : 250;

            // A positive radius from the arguments overrides the stored one. With -1 the stored
            // value is adopted, and with exactly 250 the radius parameter is removed.
            if (radius > 0) {
                results.put("radius", radius);
            }
            if (results.get("radius") != null) {
                if (radius == -1) {
                    radius = (int) results.get("radius");
                } else if (radius == 250) {
                    results.remove("radius");
                } else {
                    results.put("radius", radius);
                }
            }
            if (results.get("radius") != null) {
                radius = (int) results.get("radius");
                // Only a radius different from the default counts as a filter and needs
                // coordinates. For example, with a default of 250 and a radius of 100, lat and lng
                // are added when a last location exists; otherwise they are left out and showHits
                // shows the warning.
                if (radius != defaultRadius) {
                    activeFilterCount++;
                    locationRequested = true;
                    location = mainActivity.getLastLocation();
                    final String lat = location == null ? null :
                            String.valueOf(location.getLatitude());
                    final String lon = location == null ? null :
                            String.valueOf(location.getLongitude());
                    if (location != null) {
                        results.put("lat", lat);
                        results.put("lng", lon);
                    }
                }
            }
        }
        final List<String> jobTypeIds = collectJobTypeIds();

        // The page size of 5 matches the step that onBottomReached adds to pageOffset.
        results.put("limit", 5);
        results.put("offset", pageOffset);

        final String baseUrl = getApiClient().getServerUrl() + "api/mobile/";
        searchCall = new ApiRequests(searchCallback)
                .getFilteredJobs(getApiClient().getAccessToken(), baseUrl, "openings", filterKeywords,
                categories, jobTypeIds, results);
        showRefreshing();
    }

    /**
     * Swipe-to-refresh handler: it clears the list and starts again from the first page.
     */
    private void reload() {
        resetResults();
        refreshSearch();
    }

    /**
     * The position indexes jobList, which is filled in the same order as the adapter.
     */
    private void onJobClicked(View view, int position) {
        JobModel jobModel = jobList.get(position);
        openJob(jobModel.getId());
    }

    /**
     * Moves to the next page, offsets 0, 5, 10 and so on. The new page is appended only if
     * refreshSearch skips resetResults, which it does while the RecyclerView is computing layout
     * or the list is empty.
     */
    private void onBottomReached(int pos) {
        Log.d(ErrorLogger.getStepInfo(), "myRecyclerCardViewAdapter::onBottomReached " + pos);
        if (!endReached) {
            pageOffset += 5;
            refreshSearch();
        }
    }

    private void onFilterClicked(View view) {
        openFilters();
    }

    private void onRefineClicked(View view) {
        openFilters();
    }

    /**
     * Handles Enter on key down only; other keys return false, so the EditText still handles them.
     */
    private boolean onKeywordKey(View v, int keyCode, KeyEvent event) {
        boolean handled = false;
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
            resetResults();
            if (refineFiltersView.getVisibility() == View.VISIBLE) {
                showResults();
            }

            String criterion = searchEdit.getText().toString().trim();
            // Replaces each of ; \ / : * ? " < > | & . , with a space, then trims, so
            // "nurse/night." becomes "nurse night".
            criterion = criterion.replaceAll("[;\\\\/:*?\"<>|&.,]", " ");
            criterion = criterion.trim();
            searchEdit.setText(criterion);
            // Stores the cleaned keywords under filter/Keywords; the save callback does nothing,
            // and the search is started right after.
            getPersistence().saveRecord("filter",
                    "Keywords", criterion, (isSet, resultsObject) -> {
            });
            refreshSearch();
            handled = true;
        }
        return handled;
    }

    /**
     * Opens the filter screen with the job types, their backup and the radius, under the same keys
     * that onViewCreated reads back. Job types are shown if the server reported them or a list is
     * already loaded.
     */
    private void openFilters() {
        final Bundle bundle = new Bundle();
        bundle.putBoolean("showJobTypes", usesJobTypes || jobTypes != null);
        // jobTypes is always an ArrayList here, whether it came from Gson's ArrayList TypeToken or
        // from getParcelableArrayList, or it is null.
        bundle.putParcelableArrayList("jobTypes", (ArrayList<? extends Parcelable>) jobTypes);
        bundle.putParcelableArrayList("jobTypesBackup", (ArrayList<? extends Parcelable>) jobTypesBackup);
        bundle.putInt("Location", radius);
        Navigation.findNavController(rootView)
                .navigate(R.id.action_navigation_jobs_to_filters_fragment, bundle);
    }

    public static SearchJobFragment newInstance() {
        return new SearchJobFragment();
    }

    private void bindKeywordText() {
        if (filterKeywords == null || filterKeywords.isEmpty()) {
            searchEdit.setText("");
        } else {
            searchEdit.setText(filterKeywords.toString().substring(1, filterKeywords.toString().length() - 1).replace(",", ""));
        }
        searchEdit.setOnKeyListener(this::onKeywordKey);
    }

    /**
     * Called after a failed token refresh; an empty message only stops the spinner.
     */
    @Override
    public void onRefreshError(String responseErrorMessage) {
        dismissProgress();
        if (getContext() != null && !responseErrorMessage.isEmpty()) {
            showSnackBar(getString(R.string.error), responseErrorMessage,
                    -1, R.color.red, null);
        }
    }

    /**
     * After a successful token refresh, it retries by running the filtered search again, even when
     * the 401 came from openJob.
     */
    @Override
    public void onRefreshSucceeded() {
        dismissProgress();
        refreshSearch();
    }

    @Override
    protected void navigateToMain() {
        handleBackPress();
    }

    /**
     * The only progress shown by this fragment is the swipe-refresh spinner.
     */
    @Override
    protected void dismissProgress() {
        if (swipeRefresh.isRefreshing()) {
            swipeRefresh.setRefreshing(false);
        }
    }

    /**
     * Main entry point for a search. It switches from the empty state back to the list, or clears
     * a non-empty list unless a layout pass is running, then loads the stored filters
     * asynchronously into applyFilters.
     */
    public void refreshSearch() {
        if (rootView.findViewById(R.id.no_results).getVisibility() == View.VISIBLE) {
            showResults();
        } else if (!recyclerView.isComputingLayout() && adapter.getItemCount() > 0) {
            resetResults();
        }
        getPersistence().loadFilters(this::applyFilters);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cached here because the callbacks and view setup use the activity directly.
        mainActivity = (MainActivity) getActivity();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_search_job, container, false);
        return rootView;
    }

    @Override
    public void onPause() {
        // Cancels the in-flight search and stops the spinner, so a late response does not update a
        // paused fragment.
        if (searchCall != null) {
            dismissProgress();
            searchCall.cancel();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Reruns the search only when the arguments carry "search" set to true, which
            // openJobDetails puts there before navigating away.
            if (bundle.getBoolean("search")) {
                refreshSearch();
            }
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            jobTypes = bundle.getParcelableArrayList("jobTypes");
            jobTypesBackup = bundle.getParcelableArrayList("jobTypesBackup");
            // -1 marks that no radius came back from the filter screen; applyFilters then adopts
            // the stored radius.
            radius = bundle.getInt("Location", -1);
        }
        initViews();
    }
}
