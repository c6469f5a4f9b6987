/*
 * Lists the user's jobs for one section (action required, awaiting response or history) five at a
 * time, and opens a job's details when a card is tapped. The section arrives as the "data"
 * argument; onViewCreated reads it and builds the title, swipe-to-refresh layout and list, and
 * onStart then reloads from the first page. loadJobs sends a paged query answered in
 * sectionCallback, which appends cards or marks the end of the list. A tap fetches the job through
 * JobRequester into jobDetailsCallback, which opens the details screen, and onPause cancels
 * whichever request is pending.
 */
package com.caldatro.app.jobs;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.navigation.Navigation;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.caldatro.app.BaseFragment;
import com.caldatro.app.MainActivity;
import com.caldatro.app.api.WorkerApiClient;
import com.caldatro.app.model.JobModel;
import com.caldatro.app.screens.Screens.Screen;
import com.caldatro.app.network.ApiCallback;
import com.caldatro.app.network.ApiRequests;
import com.caldatro.app.network.TokenRefreshHandler;
import com.caldatro.app.tools.AppHelpers;
import com.caldatro.app.tools.ErrorLogger;
import com.caldatro.app.tools.JobListAdapter;
import com.caldatro.hws.workerapp.R;

import okhttp3.ResponseBody;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Shows the user's jobs of one section, loaded page by page.
 */
public class MyJobSectionFragment extends BaseFragment {

    private MainActivity mainActivity;
    private View rootView;
    private WorkerApiClient appConfig;
    private SwipeRefreshLayout refreshLayout;
    /**
     * The latest request in flight, either a jobs page or a job's details; onPause cancels it.
     */
    private Call<ResponseBody> jobsCall;
    private JobListAdapter adapter;
    /**
     * Holds the loaded jobs in the same order as the adapter's cards, so a tapped position indexes
     * straight into it; both are appended together in populateJobs and emptied together in
     * resetList.
     */
    private ArrayList<JobModel> jobs;
    private JobModel.CardStatus section;
    /**
     * Position of the first job of the next page to request; it grows by the page size of 5, so
     * pages start at 0, 5, 10 and so on.
     */
    private int offset;
    /**
     * Set once a page comes back empty; onLoadMore then requests nothing more until resetList
     * clears it.
     */
    private boolean endReached;

    /**
     * Handles a page of jobs: the body must hold data.results.hits as an object, and a missing
     * body, an unreadable body or any other shape falls through to onError.
     */
    private final ApiCallback sectionCallback = new ApiCallback() {
        @Override
        public void onSuccess(Response<ResponseBody> response, String service) {
            // The spinner is stopped first, so it clears on every outcome of a successful call,
            // including the fallthrough to onError.
            dismissProgress();
            ResponseBody apiResponse = response.body();

            if (null != apiResponse) {
                try {
                    com.google.gson.JsonObject respObj = AppHelpers.parseJsonObject(apiResponse.string());

                    Log.d(ErrorLogger.getStepInfo(), "service: " + service);
                    Log.d(ErrorLogger.getStepInfo(), "response: " + respObj.toString());

                    if (respObj.has("data")
                            && respObj.get("data").getAsJsonObject().has("results")
                            && respObj.get("data").getAsJsonObject().get("results").getAsJsonObject().has("hits")
                            && respObj.get("data").getAsJsonObject().get("results").getAsJsonObject().get("hits").isJsonObject()) {
                        populateJobs(
                                respObj
                                        .get("data").getAsJsonObject()
                                        .get("results")
                                        .getAsJsonObject().get("hits").getAsJsonObject()
                        );
                    } else {
                        onError(response, service);
                    }

                } catch (IOException e) {
                    Log.e(ErrorLogger.getStepInfo(), "Exception", e);
                    ErrorLogger.logError("Exception", e);
                    onError(response, service);
                }
            } else {
                onError(response, service);
            }
        }

        private void populateJobs(com.google.gson.JsonObject jobListObj) {
            // hits are grouped under the current section's key
            com.google.gson.JsonArray arr = jobListObj
                    .get(getSectionName())
                    .getAsJsonArray();

            // An empty array means no jobs remain at this offset; with 12 jobs, for example, pages
            // at 0, 5 and 10 return 5, 5 and 2, and the page at 15 is empty, which sets
            // endReached.
            if (arr.size() > 0) {
                ArrayList<JobModel> list = new ArrayList<>();
                for (com.google.gson.JsonElement item : arr) {
                    com.google.gson.JsonObject obj = item.getAsJsonObject();
                    JobModel job = new JobModel(obj);

                    // Jobs with a negative id are left out of both lists, so a page may add fewer
                    // than five cards.
                    if (job.getId() >= 0) {
                        JobModel.CardStatus cardStatus;
                        // The card status mirrors the section; any other section value falls back
                        // to STANDARD and is logged.
                        switch (section) {
                            case ACTION_REQUIRED:
                                cardStatus = JobModel.CardStatus.ACTION_REQUIRED;
                                break;
                            case AWAITING_RESPONSE:
                                cardStatus = JobModel.CardStatus.AWAITING_RESPONSE;
                                break;
                            case HISTORY:
                                cardStatus = JobModel.CardStatus.HISTORY;
                                break;
                            default:
                                cardStatus = JobModel.CardStatus.STANDARD;
                                Log.e(ErrorLogger.getStepInfo(), "Invalid current section: " + section);
                        }
                        job.setCardJob(cardStatus);

                        list.add(job);
                        jobs.add(job);
                    }
                }
                adapter.addJobs(list);
            } else {
                endReached = true;
            }
        }

        @Override
        public void onError(Response<ResponseBody> response, String service) {
            int code = response.code();
            String message = AppHelpers.getErrorMessage(response);

            Log.d(ErrorLogger.getStepInfo(), "service: " + service);
            Log.d(ErrorLogger.getStepInfo(), "code: " + code);
            Log.d(ErrorLogger.getStepInfo(), "response: " + message);

            // A 401 hands over to TokenRefreshHandler with this fragment instead of showing an
            // error, and this branch leaves the spinner as it is.
            if (code == 401) {
                //token invalid
                new TokenRefreshHandler(mainActivity, getApiClient(), MyJobSectionFragment.this);
            } else {
                dismissProgress();
                if (getContext() != null) {
                    showSnackBar(getString(R.string.error), message, -1, R.color.red, null);
                }
                // Any other error code shows the message and leaves this screen for the jobs tabs.
                navigateToMain();
            }
        }

        @Override
        public void onFailure(Throwable t) {
            dismissProgress();
            if (getContext() != null) {
                showSnackBar(getString(R.string.error),
                        getString(R.string.server_error), -1, R.color.red, null);
            }
            // A failed call also shows a server error and returns to the jobs tabs.
            navigateToMain();
        }
    };
    /**
     * Handles the details fetch for a tapped job; unlike sectionCallback, its errors and failures
     * keep the user on this list.
     */
    private final ApiCallback jobDetailsCallback = new ApiCallback() {

        @Override
        public void onSuccess(Response<ResponseBody> response, String service) {
            dismissProgress();
            ResponseBody apiResponse = response.body();

            if (null != apiResponse) {
                try {
                    com.google.gson.JsonObject respObj = AppHelpers.parseJsonObject(apiResponse.string());

                    Log.d(ErrorLogger.getStepInfo(), service + "::" + respObj.toString());
                    if (respObj.has("data") && respObj.get("data").getAsJsonObject().has("results")) {
                        navigateToDetails(respObj.get("data").getAsJsonObject().get("results").getAsJsonObject());
                    } else {
                        onError(response, service);
                    }

                } catch (IOException e) {
                    Log.e(ErrorLogger.getStepInfo(), "Exception", e);
                    ErrorLogger.logError("Exception", e);
                    onError(response, service);
                }
            } else {
                onError(response, service);
            }
        }

        private void navigateToDetails(com.google.gson.JsonObject jobObj) {
            JobModel job = new JobModel(jobObj);
            // The card status is taken directly from the section, so the details screen gets the
            // same card kind as the list.
            job.setCardJob(section);

            Bundle args;
            // When arguments exist, this fragment's own bundle is reused and gains the job, the
            // source screen and the section under "data".
            if (null != getArguments()) {
                args = getArguments();
            } else {
                args = new Bundle();
            }
            args.putSerializable("job", job);
            args.putSerializable("previousScreen", Screen.MY_JOB_SECTION);
            args.putSerializable("data", section);
            Navigation.findNavController(rootView).navigate(R.id.action_job_section_to_job_details, args);
        }

        @Override
        public void onError(Response<ResponseBody> response, String service) {
            int code = response.code();
            String message = AppHelpers.getErrorMessage(response);
            Log.d(ErrorLogger.getStepInfo(), code + "::" + service + "::" + message);

            if (code == 401) {
                //token invalid
                new TokenRefreshHandler(mainActivity, getApiClient(), MyJobSectionFragment.this);
            } else {
                dismissProgress();
                if (getContext() != null) {
                    message = AppHelpers.getErrorMessage(response);
                    showSnackBar(getString(R.string.error), message, -1, R.color.red, null);
                }
            }
        }

        @Override
        public void onFailure(Throwable t) {
            dismissProgress();
            if (getContext() != null) {
                showSnackBar(getString(R.string.error),
                        getString(R.string.connection_error), -1, R.color.red, null);
            }
        }
    };

    /**
     * Restores the first-page state; refresh calls it before loadJobs so the new first page does
     * not land after the old cards.
     */
    private void resetList() {
        offset = 0;
        endReached = false;
        jobs = new ArrayList<>();
        adapter.clearJobs();
    }

    private void loadJobs() {
        HashMap<String, Object> requestData = new HashMap<>();
        // The limit of 5 must match the step in onLoadMore, or consecutive pages would overlap or
        // skip jobs.
        requestData.put("limit", 5);
        requestData.put("offset", offset);
        requestData.put("section", getSectionName());

        // The request goes to the "jobs" path under api/mobile/ of the configured server, with the
        // map sent as query parameters.
        String URL = appConfig.getServerUrl() + "api/mobile/";
        jobsCall = new ApiRequests(sectionCallback).getWithQuery(
                getApiClient().getAccessToken(),
                URL,
                "jobs",
                requestData
        );
        showRefreshing();
    }

    /**
     * The name serves both as the "section" query value and as the key of the hits array read in
     * populateJobs.
     */
    private String getSectionName() {
        switch (section) {
            case ACTION_REQUIRED:
                return "actionRequired";
            case AWAITING_RESPONSE:
                return "awaitingResponse";
            case HISTORY:
                return "history";
            default:
                return "";
        }
    }

    private void setupViews() {
        appConfig = mainActivity.getApiClient();
        offset = 0;
        endReached = false;
        jobs = new ArrayList<>();

        TextView title = rootView.findViewById(R.id.section_view_title);
        title.setText(section.toString());

        refreshLayout = rootView.findViewById(R.id.swipe_container);
        refreshLayout.setColorSchemeColors(androidx.core.content.ContextCompat.getColor(
                mainActivity, R.color.secondaryColor
        ));
        refreshLayout.setOnRefreshListener(this::refresh);

        RecyclerView jobsList = rootView.findViewById(R.id.section_view_list_result);
        jobsList.setLayoutManager(new LinearLayoutManager(mainActivity));
        androidx.recyclerview.widget.DividerItemDecoration dividerItemDecoration = new androidx.recyclerview.widget.DividerItemDecoration(
                mainActivity, LinearLayoutManager.VERTICAL);

        Drawable dividerDrawable = androidx.core.content.ContextCompat.getDrawable(mainActivity, R.drawable.card_divider);
        if (null != dividerDrawable) {
            dividerItemDecoration.setDrawable(dividerDrawable);
        }

        jobsList.addItemDecoration(dividerItemDecoration);

        int cardLayout;
        // Action-required jobs use their own card layout, and every other section shares the
        // standard one.
        if (section.equals(JobModel.CardStatus.ACTION_REQUIRED)) {
            cardLayout = R.layout.card_job_item_action_required;
        } else {
            cardLayout = R.layout.card_job_item;
        }
        adapter = new JobListAdapter(mainActivity, new ArrayList<>(), cardLayout);
        adapter.setOnItemClickListener(this::onJobClicked);
        // Paging is driven by the adapter's first-item listener through onLoadMore, while the
        // last-item listener does nothing.
        adapter.setOnFirstItemListener(this::onLoadMore);
        adapter.setOnLastItemListener((pos) -> {
        });
        jobsList.setAdapter(adapter);

        rootView.findViewById(R.id.back).setOnClickListener(this::onBackClicked);
    }

    private void refresh() {
        resetList();
        loadJobs();
    }

    private void onJobClicked(View view, int pos) {
        // pos is an adapter position, valid in jobs because both lists are filled and cleared in
        // the same order.
        JobModel job = jobs.get(pos);

        jobsCall = new JobRequester(job).fetch(getApiClient(), jobDetailsCallback);
        showRefreshing();
    }

    private void onLoadMore(int pos) {
        // With offset 5 and endReached still false, for example, the next request asks for offset
        // 10.
        if (!endReached) {
            offset += 5;
            loadJobs();
        }
    }

    private void onBackClicked(View view) {
        navigateToMain();
    }

    /**
     * Displays refreshing loader
     */
    protected void showRefreshing() {
        refreshLayout.setRefreshing(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainActivity = (MainActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_my_job_section, container, false);
        return rootView;
    }

    @Override
    public void onPause() {
        // Any pending page or details request is cancelled when the fragment pauses, and its
        // spinner is stopped here.
        if (null != jobsCall) {
            dismissProgress();
            jobsCall.cancel();
        }
        super.onPause();
    }

    /**
     * Runs each time the fragment starts, so every return reloads the list from the first page.
     * Nothing is loaded when setupViews did not run.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (null != section) {
            refresh();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle args = getArguments();
        if (null != args) {
            // The section must be stored as a JobModel.CardStatus under "data"; a missing bundle
            // or value sends the user back to the jobs tabs instead of showing an empty list.
            section = (JobModel.CardStatus) args.getSerializable("data");
            if (null == section) {
                navigateToMain();
            } else {
                setupViews();
            }
        } else {
            navigateToMain();
        }
    }

    @Override
    protected void dismissProgress() {
        // Relies on refreshLayout, which only setupViews assigns.
        if (refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(false);
        }
    }

    @Override
    protected void navigateToMain() {
        Bundle args;
        if (null != getArguments()) {
            args = getArguments();
        } else {
            args = new Bundle();
        }

        // This fragment's arguments are passed on, so the jobs tabs receive the same bundle,
        // including its "data" section.
        Navigation.findNavController(rootView).navigate(R.id.action_job_section_to_navigation_jobs, args);
    }
}
