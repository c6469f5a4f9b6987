/*
 * Shows the worker's jobs in three sections (action required, awaiting response, history), filled
 * from an authenticated "jobs" request. onResume calls fetchJobs, which clears the sections, sends
 * the request with jobsCallback and starts the swipe spinner. jobsCallback reads
 * data.results.hits, inflates one card per job into the matching LinearLayout, and sets the empty
 * labels and "see all" links from data.results.count. Tapping a card starts a detail request whose
 * jobDetailCallback opens the job details screen. A 401 from either request is handed to
 * TokenRefreshHandler with this fragment, whose onRefreshSucceeded retries fetchJobs and whose
 * onRefreshError reports the error. bindViews, run in onViewCreated, must finish before any fetch
 * because it sets apiConfig and the view fields.
 */
package com.caldatro.app.jobs;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.navigation.Navigation;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.caldatro.app.BaseFragment;
import com.caldatro.app.MainActivity;
import com.caldatro.app.api.WorkerApiClient;
import com.caldatro.app.screens.Screens;
import com.caldatro.app.model.JobModel;
import com.caldatro.app.network.ApiCallback;
import com.caldatro.app.network.ApiRequests;
import com.caldatro.app.network.TokenRefreshHandler;
import com.caldatro.app.tools.AppHelpers;
import com.caldatro.app.tools.ErrorLogger;
import com.caldatro.hws.workerapp.R;

import okhttp3.ResponseBody;

import java.io.IOException;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Response;

/**
 * The two anonymous callbacks are declared before the fields they use. This works because their
 * method bodies read the fields only when a response arrives, not while the fragment is being
 * constructed.
 */
public class MyJobsFragment extends BaseFragment {
    /**
     * Handles the job list response. Every result, whether success, error or failure, first resets
     * the three sections, so a repeated response never stacks duplicate cards.
     */
    private final ApiCallback jobsCallback = new ApiCallback() {
        @Override
        public void onSuccess(final Response<ResponseBody> response, String service) {
            dismissProgress();
            // Clears the previous cards, "see all" links and empty labels before parsing, so that
            // only this response's data is shown.
            clearJobLists();

            final ResponseBody apiResponse = response.body();

            if (apiResponse != null) {
                try {
                    // Reading the body can throw IOException. That is caught below and treated
                    // like an error response with the same code.
                    final JsonObject json = AppHelpers.parseJsonObject(apiResponse.string());
                    Log.d(ErrorLogger.getStepInfo(), "service: " + service);
                    Log.d(ErrorLogger.getStepInfo(), "response: " + json.toString());

                    // Requires data, results and hits to all be JSON objects. A body such as
                    // {"data":{"results":{"hits":{"history":[...]}}}} passes, while a missing
                    // results key or an array for hits goes to onError.
                    if (json.has("data") && json.get("data").isJsonObject() && json.get("data").getAsJsonObject().has("results") && json.get("data").getAsJsonObject().get("results").isJsonObject() && json.get("data").getAsJsonObject().get("results").getAsJsonObject().has("hits") && json.get("data").getAsJsonObject().get("results").getAsJsonObject().get("hits").isJsonObject()) {
                        // Kept in a field because addJobCards reads it instead of taking a
                        // parameter.
                        jobsData = json.get("data").getAsJsonObject().get("results").getAsJsonObject().get("hits").getAsJsonObject();
                        addJobCards();
                        // Receives the whole response because the per-section counts sit under
                        // results, beside hits.
                        setSeeAllLabelsVisibility(json);
                    } else {
                        // Here the response has a success code, so onError skips the token refresh
                        // and shows the message from getErrorMessage.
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

        @Override
        public void onError(final Response<ResponseBody> response, String service) {
            final int code = response.code();

            Log.d(ErrorLogger.getStepInfo(), "service: " + service);
            Log.d(ErrorLogger.getStepInfo(), "code: " + code);
            Log.d(ErrorLogger.getStepInfo(), "response: " + response.toString());

            // On 401 the spinner is left running. It stops when the refresh handler's outcome
            // reaches onRefreshSucceeded or onRefreshError, both of which call dismissProgress.
            if (code == 401) { // Unauthorized
                new TokenRefreshHandler(mainActivity, getApiClient(), MyJobsFragment.this);
            } else {
                dismissProgress();
                clearJobLists();
                showEmptyLabels();
                final String msg = AppHelpers.getErrorMessage(response);
                // The response can arrive after the fragment has detached. getString and the
                // snackbar need a context, so both are skipped in that case.
                if (getContext() != null) {
                    showSnackBar(getString(R.string.error), msg, -1, R.color.red, null);
                }
            }
        }

        @Override
        public void onFailure(final Throwable t) {
            // The sections were already cleared by fetchJobs before the request, so only the empty
            // labels need to be shown here.
            dismissProgress();
            showEmptyLabels();
            if (mainActivity != null) {
                showSnackBar(mainActivity.getString(R.string.error), mainActivity.getString(R.string.connection_error), -1, R.color.red, null);
            }
        }

        private void showEmptyLabels() {
            actionRequiredEmpty.setVisibility(View.VISIBLE);
            awaitingResponseEmpty.setVisibility(View.VISIBLE);
            historyEmpty.setVisibility(View.VISIBLE);
        }

        // Each section is decided on its own. A key that is missing, is not an array, or has size
        // 0 shows that section's empty label. Otherwise the label is hidden and cards are added.
        private void addJobCards() {
            if (jobsData.has("actionRequired") && jobsData.get("actionRequired").isJsonArray() && jobsData.get("actionRequired").getAsJsonArray().size() > 0) {
                actionRequiredEmpty.setVisibility(View.GONE);
                addJobsToLayout(jobsData.get("actionRequired").getAsJsonArray(), R.id.actionRequiredData);
            } else {
                actionRequiredEmpty.setVisibility(View.VISIBLE);
            }

            if (jobsData.has("awaitingResponse") && jobsData.get("awaitingResponse").isJsonArray() && jobsData.get("awaitingResponse").getAsJsonArray().size() > 0) {
                awaitingResponseEmpty.setVisibility(View.GONE);
                addJobsToLayout(jobsData.get("awaitingResponse").getAsJsonArray(), R.id.awaitingResponseData);
            } else {
                awaitingResponseEmpty.setVisibility(View.VISIBLE);
            }

            if (jobsData.has("history") && jobsData.get("history").isJsonArray() && jobsData.get("history").getAsJsonArray().size() > 0) {
                historyEmpty.setVisibility(View.GONE);
                addJobsToLayout(jobsData.get("history").getAsJsonArray(), R.id.historyData);
            } else {
                historyEmpty.setVisibility(View.VISIBLE);
            }
        }

        // Every array element must be a JSON object, because getAsJsonObject throws for any other
        // element type.
        private void addJobsToLayout(JsonArray jsonArray, int layoutID) {
            for (JsonElement jsonElement : jsonArray) {
                JsonObject jobData = jsonElement.getAsJsonObject();
                JobModel job = new JobModel(jobData);
                // Jobs whose id is negative are skipped, so a job parsed with id -1 adds no card.
                if (job.getId() >= 0) {
                    JobModel.CardStatus cardStatus = JobModel.CardStatus.STANDARD;
                    // The target layout decides the card status, so the same job JSON renders
                    // differently per section. An unknown layout id keeps STANDARD and is logged.
                    switch (layoutID) {
                        case R.id.actionRequiredData:
                            cardStatus = JobModel.CardStatus.ACTION_REQUIRED;
                            break;
                        case R.id.awaitingResponseData:
                            cardStatus = JobModel.CardStatus.AWAITING_RESPONSE;
                            break;
                        case R.id.historyData:
                            cardStatus = JobModel.CardStatus.HISTORY;
                            break;
                        default:
                            Log.e(ErrorLogger.getStepInfo(), "Invalid layout: " + layoutID);
                            break;
                    }
                    job.setCardJob(cardStatus);

                    // addJobCard needs the fragment's resources and rootView. The card status is
                    // still set when the fragment is no longer added.
                    if (isAdded()) {
                        addJobCard(job, layoutID);
                    }

                    if (job.getCardJob().equals(JobModel.CardStatus.ACTION_REQUIRED)) {
                        Boolean.FALSE.equals(job.getRead());
                    }
                }
            }

        }

        // A "see all" link appears only when its count is above 5. For example, a history count of
        // 8 shows it and a count of 5 hides it. A missing key counts as 0, and INVISIBLE keeps the
        // link's space in the layout.
        private void setSeeAllLabelsVisibility(final JsonObject response) {
            // Without a count object the links keep the INVISIBLE state set by clearJobLists.
            if (response.get("data").getAsJsonObject().get("results").getAsJsonObject().has("count")) {

                final JsonObject countResponse = response.get("data").getAsJsonObject().get("results").getAsJsonObject().get("count").getAsJsonObject();
                final int actionRequiredCount = countResponse.has("actionRequired") ? countResponse.get("actionRequired").getAsInt() : 0;
                final int awaitingResponseCount = countResponse.has("awaitingResponse") ? countResponse.get("awaitingResponse").getAsInt() : 0;
                final int historyCount = countResponse.has("history") ? countResponse.get("history").getAsInt() : 0;

                seeAllActionRequired.setVisibility(actionRequiredCount > 5 ? View.VISIBLE : View.INVISIBLE);
                seeAllAwaitingResponse.setVisibility(awaitingResponseCount > 5 ? View.VISIBLE : View.INVISIBLE);
                seeAllHistory.setVisibility(historyCount > 5 ? View.VISIBLE : View.INVISIBLE);
            }
        }

        private void addJobCard(final JobModel job, int layoutID) {
            // If no inflater is available, the job is silently left out of the section.
            final LayoutInflater inflater = (LayoutInflater) mainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (inflater != null) {
                // Views are inflated without a parent, so the XML root's layout attributes are not
                // applied and the LinearLayout supplies its default params on addView.
                final View separator = inflater.inflate(R.layout.view_line, null);
                // Action-required cards use their own layout and binder. The other two sections
                // share card_job_item.
                final View item = inflater.inflate(layoutID == R.id.actionRequiredData ? R.layout.card_job_item_action_required : R.layout.card_job_item, null);

                if (layoutID == R.id.actionRequiredData) {
                    bindActionRequiredItem(item, job);
                } else {
                    bindJobItem(item, job);

                    if (layoutID == R.id.historyData) {
                        dimSecondaryText(item);
                    }
                }

                final LinearLayout layout = rootView.findViewById(layoutID);

                // Each card is preceded by a separator, including the first one. Appending at
                // getChildCount keeps the order of the JSON array.
                layout.addView(separator, layout.getChildCount());
                layout.addView(item, layout.getChildCount());

                // The listener captures this card's job, so a tap requests details for exactly
                // that job.
                item.setOnClickListener(v -> loadJobDetail(job, v));
            }
        }

        // The icon and prompt depend on the job instance, and for assignments and applications
        // also on the status. For example, JOB_ASSIGNMENT with status "CANCELLED" and
        // JOB_APPLICATION with "REJECTED" both get the canceled icon and text. Openings, other
        // applications and unknown instances get the unavailable logo and no prompt.
        private void bindActionRequiredItem(View item, final JobModel job) {

            int icon = R.drawable.job_canceled;
            String status = "";
            switch (job.getJobInstance()) {
                case JOB_ADVERT:
                    icon = R.drawable.job_advert;
                    status = getString(R.string.are_you_interested_in_this_job);
                    break;
                case JOB_OFFER:
                    icon = R.drawable.job_offer;
                    status = getString(R.string.you_have_job_offer);
                    break;
                case JOB_ASSIGNMENT:
                    // Status strings are compared exactly, so a different case such as "cancelled"
                    // takes the assigned branch.
                    if (job.getStatus().equals("CANCELLED")) {
                        icon = R.drawable.job_canceled;
                        status = getString(R.string.this_job_has_been_canceled);
                    }
                    else {
                        icon = R.drawable.job_assignment;
                        status = getString(R.string.you_have_been_assigned_this_job);
                    }
                    break;
                case JOB_APPLICATION:
                    if (job.getStatus().equals("REJECTED")) {
                        icon = R.drawable.job_canceled;
                        status = getString(R.string.this_job_has_been_canceled);
                    }
                    else {
                        icon = R.drawable.ic20_agency_logo_unavailable;
                        status = "";
                    }
                    break;
                case JOB_OPENING: // opening
                    icon = R.drawable.ic20_agency_logo_unavailable;
                    status = "";
                    break;
                default:
                    icon = R.drawable.ic20_agency_logo_unavailable;
                    status = "";
                    Log.e(ErrorLogger.getStepInfo(), "Invalid job instance: " + job.getJobInstance());
                    break;
            }

            ((ImageView) item.findViewById(R.id.logo)).setImageResource(icon);
            ((TextView) item.findViewById(R.id.job_instance)).setText(status);
            ((TextView) item.findViewById(R.id.jobName)).setText(job.getJobName());
            ((TextView) item.findViewById(R.id.companyName)).setText(job.isShowingClientName() ? job.getClientName() : "");
            // Calculate value based on billtype (e.g. £10.34/h)
            String billType = job.getBillType();
            // Only the lowercased first letter of the bill type is kept. For example, "Hourly"
            // becomes "h", and an empty bill type stays empty.
            if (!billType.isEmpty()) {
                billType = billType.substring(0, 1).toLowerCase(Locale.ROOT);
            }

            // Currency and rate are joined with no separator: "£" and "10.34" give "£10.34".
            String payRate = job.getCurrency() + job.getPayRate();

            // The "/h" style suffix is added only when Screens.debugEnabled is set, giving
            // "£10.34/h". Otherwise the plain amount is shown.
            if (Screens.debugEnabled) {
                payRate = payRate.concat("/").concat(billType);
            }

            ((TextView) item.findViewById(R.id.payRate)).setText(job.isShowingPayRate() ? payRate : "");

            // Boolean.FALSE.equals treats a null read state as read, so the unread dot shows only
            // for an explicit false. Each card is freshly inflated, so the dot otherwise keeps its
            // XML visibility.
            if (Boolean.FALSE.equals(job.getRead())) {
                item.findViewById(R.id.indicator).setVisibility(View.VISIBLE);
            }

            ((TextView) item.findViewById(R.id.timeRemaining)).setText(AppHelpers.formatTimeAgo(job.getLastUpdate()));
        }

        private void bindJobItem(View item, final JobModel job) {
            ((TextView) item.findViewById(R.id.jobName)).setText(job.getJobName());
            TextView companyName = item.findViewById(R.id.companyName);
            companyName.setText(JobRequester.titleOf(job));
            // The company row is removed when its text is empty, so the card does not keep a blank
            // line.
            companyName.setVisibility(companyName.getText().toString().isEmpty() ? View.GONE : View.VISIBLE);

            final String status = AppHelpers.getJobStatusText(mainActivity, job);
            TextView statusText = item.findViewById(R.id.status);
            statusText.setText(status);
            // The background is chosen from the status text just computed, so the two always
            // match.
            AppHelpers.setStatusBackground(mainActivity, statusText, status);

            String payRate = job.getCurrency() + job.getPayRate();
            // This card type adds the suffix only for a non-null bill type of at least two
            // characters, and only in debug mode.
            if (Screens.debugEnabled && job.getBillType() != null && job.getBillType().length() > 1) {
                payRate = payRate.concat("/").concat(job.getBillType().substring(0, 1).toLowerCase(Locale.ROOT));
            }

            ((TextView) item.findViewById(R.id.payRate)).setText(job.isShowingPayRate() ? payRate : "");
            ((TextView) item.findViewById(R.id.job_instance)).setText(job.getJobInstance().toString());
            ((TextView) item.findViewById(R.id.date)).setText(AppHelpers.formatJobDateRange(job));
            ((TextView) item.findViewById(R.id.location)).setText(AppHelpers.formatDistanceToJob(mainActivity.getLastLocation(), job, mainActivity));
            String timeText = AppHelpers.formatTimeAgo(job.getLastUpdate());

            TextView timeRemaining = item.findViewById(R.id.timeRemaining);
            timeRemaining.setText(timeText);
            timeRemaining.setTextColor(ContextCompat.getColor(mainActivity, R.color.passiveGrey));
        }

	    // History cards show four text views in passive grey. The status, date, location and
	    // instance texts keep their normal colors.
	    private void dimSecondaryText(View item) {
		    final int passiveColor = ContextCompat.getColor(mainActivity, R.color.passiveGrey);
		    final int[] secondaryTextIds = {
				    R.id.jobName,
				    R.id.companyName,
				    R.id.payRate,
				    R.id.timeRemaining,
		    };
		    for (int id : secondaryTextIds) {
			    ((TextView) item.findViewById(id)).setTextColor(passiveColor);
		    }
	    }

        // Only this detail request is stored in pendingCall, so it is the request that onPause
        // cancels.
        private void loadJobDetail(final JobModel job, View v) {
            pendingCall = new JobRequester(job).fetch(getApiClient(), jobDetailCallback);
            showProgress(pendingCall);
        }
    };

    /**
     * Handles the single-job detail response and navigates to the details screen when it succeeds.
     */
    private final ApiCallback jobDetailCallback = new ApiCallback() {
        @Override
        public void onSuccess(final Response<ResponseBody> response, String service) {
            dismissProgress();

            final ResponseBody apiResponse = response.body();

            if (apiResponse != null) {
                try {
                    final JsonObject json = AppHelpers.parseJsonObject(apiResponse.string());
                    Log.d(ErrorLogger.getStepInfo(), "service: " + service);
                    Log.d(ErrorLogger.getStepInfo(), "response: " + json.toString());

                    // Needs a data object containing results. results must be a JSON object, since
                    // getAsJsonObject throws for other types.
                    if (json.has("data") && json.get("data").getAsJsonObject().has("results")) {
                        openJobDetail(json.get("data").getAsJsonObject().get("results").getAsJsonObject());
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

        @Override
        public void onError(final Response<ResponseBody> response, String service) {
            Log.d(ErrorLogger.getStepInfo(), "service" + service + "service" + AppHelpers.getErrorMessage(response));

            // A successful token refresh ends in onRefreshSucceeded, which reloads the job list
            // rather than repeating this detail request.
            if (response.code() == 401) { // Unauthorized
                new TokenRefreshHandler(mainActivity, getApiClient(), MyJobsFragment.this);
            } else {
                dismissProgress();
                final String msg = AppHelpers.getErrorMessage(response);
                showSnackBar(getString(R.string.error), msg, -1, R.color.red, null);
            }
        }

        @Override
        public void onFailure(final Throwable t) {
            dismissProgress();
            if (mainActivity != null) {
                showSnackBar(mainActivity.getString(R.string.error), mainActivity.getString(R.string.connection_error), -1, R.color.red, null);
            }
        }

        private void openJobDetail(JsonObject jobObject) {
            final JobModel job = new JobModel(jobObject);
            // Jobs opened from this screen are always passed as STANDARD, whichever section the
            // card came from.
            job.setCardJob(JobModel.CardStatus.STANDARD);
            // When the fragment has arguments, the same Bundle is reused, so these keys are also
            // written into the fragment's own arguments.
            final Bundle data = (getArguments() != null) ? getArguments() : new Bundle();
            data.putSerializable("job", job);
            data.putSerializable("previousScreen", Screens.Screen.JOBS);
	        data.putBoolean("search", false);
	        // rootView must belong to a navigation host for findNavController to resolve.
	        Navigation.findNavController(rootView).navigate(R.id.action_navigation_jobs_to_job_details, data);
        }
    };

    private SwipeRefreshLayout swipeContainer;
    private View rootView;
    private MainActivity mainActivity;
    private WorkerApiClient apiConfig;
    private TextView seeAllActionRequired;
    private TextView seeAllAwaitingResponse;
    private TextView seeAllHistory;
    private TextView actionRequiredEmpty;
    private TextView awaitingResponseEmpty;
    private TextView historyEmpty;
    /**
     * The detail request in flight, cancelled in onPause. It stays set after the request
     * completes.
     */
    private Call<ResponseBody> pendingCall;
    /**
     * The hits object from the latest successful list response, replaced on each one.
     */
    private JsonObject jobsData;

    /**
     * Empty labels are set to GONE, not VISIBLE, so while a request is running neither cards nor
     * empty text are shown. The callbacks decide which labels appear.
     */
    private void clearJobLists() {

        ((LinearLayout) rootView.findViewById(R.id.actionRequiredData)).removeAllViews();
        ((LinearLayout) rootView.findViewById(R.id.awaitingResponseData)).removeAllViews();
        ((LinearLayout) rootView.findViewById(R.id.historyData)).removeAllViews();

        seeAllActionRequired.setVisibility(View.INVISIBLE);
        seeAllAwaitingResponse.setVisibility(View.INVISIBLE);
        seeAllHistory.setVisibility(View.INVISIBLE);
        actionRequiredEmpty.setVisibility(View.GONE);
        awaitingResponseEmpty.setVisibility(View.GONE);
        historyEmpty.setVisibility(View.GONE);
    }

    private void showRefreshing() {
        swipeContainer.setRefreshing(true);
    }
    /**
     * Opens the full list for one section, passing its card status under the key "data".
     */
    private void openJobSection(JobModel.CardStatus jobModelCardStatus) {
        final Bundle data = (getArguments() != null) ? getArguments() : new Bundle();
        data.putSerializable("data", jobModelCardStatus);
        Navigation.findNavController(rootView).navigate(R.id.action_navigation_jobs_to_job_section, data);
    }

    /**
     * Needs rootView from onCreateView and mainActivity from onCreate, which is why it runs in
     * onViewCreated. It also caches the API client used by fetchJobs.
     */
    private void bindViews() {
        apiConfig = mainActivity.getApiClient();
        seeAllActionRequired = (TextView) rootView.findViewById(R.id.action_required_see_all);
        seeAllAwaitingResponse = (TextView) rootView.findViewById(R.id.awaiting_response_see_all);
        seeAllHistory = (TextView) rootView.findViewById(R.id.history_see_all);
        actionRequiredEmpty = (TextView) rootView.findViewById(R.id.action_required_empty);
        awaitingResponseEmpty = (TextView) rootView.findViewById(R.id.awaiting_response_empty);
        historyEmpty = (TextView) rootView.findViewById(R.id.history_empty);
        swipeContainer = rootView.findViewById(R.id.swipe_container);
        swipeContainer.setColorSchemeColors(ContextCompat.getColor(mainActivity, R.color.secondaryColor));
        // Pull-to-refresh reloads all three sections.
        swipeContainer.setOnRefreshListener(this::reloadJobs);
        seeAllActionRequired.setOnClickListener(this::onSeeAllActionRequiredClick);
        seeAllAwaitingResponse.setOnClickListener(this::onSeeAllAwaitingResponseClick);
        seeAllHistory.setOnClickListener(this::onSeeAllHistoryClick);
    }

    private void reloadJobs() {
        clearJobLists();
        fetchJobs();
    }

    private void onSeeAllActionRequiredClick(View view) {
        openJobSection(JobModel.CardStatus.ACTION_REQUIRED);
    }

    private void onSeeAllAwaitingResponseClick(View view) {
        openJobSection(JobModel.CardStatus.AWAITING_RESPONSE);
    }

    private void onSeeAllHistoryClick(View view) {
        openJobSection(JobModel.CardStatus.HISTORY);
    }

    public static MyJobsFragment newInstance() {
        return new MyJobsFragment();
    }

    /**
     * The request URL is the server URL with "api/mobile/" appended, so a server URL ending in "/"
     * is expected. The service name "jobs" is passed separately.
     */
    public void fetchJobs() {

        clearJobLists();

        final String urlPath = apiConfig.getServerUrl() + "api/mobile/";
	    final String service = "jobs";

        // The response arrives in jobsCallback. This request is not kept in pendingCall, so
        // onPause does not cancel it.
        new ApiRequests(jobsCallback).getWithToken(apiConfig.getAccessToken(), urlPath, service);
	    // Started after the request is queued, and stopped by dismissProgress in whichever
	    // callback runs.
	    showRefreshing();
    }

    @Override
    public void onRefreshError(String error) {
        dismissProgress();
        // An empty error string stops the spinner without showing a snackbar.
        if (!error.isEmpty()) {
            if (getContext() != null) {
                showSnackBar(getString(R.string.error), error, -1, R.color.red, null);
            }
        }
    }

    @Override
    public void onRefreshSucceeded() {
        dismissProgress();
        // Retries the list fetch after either callback's 401.
        fetchJobs(); // Retry
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host activity must be a MainActivity, or this cast throws.
        mainActivity = (MainActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_my_jobs, container, false);
        return rootView;
    }

    @Override
    public void onPause() {
        if (pendingCall != null) {
            dismissProgress();
            pendingCall.cancel();
        }
        super.onPause();
    }

    /**
     * Every resume reloads the list, so coming back from the details screen refreshes the cards.
     */
    @Override
    public void onResume() {
        super.onResume();
        fetchJobs();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews();
    }

    /**
     * Stops the swipe spinner as well as the base progress. swipeContainer is set in bindViews, so
     * this must not run before onViewCreated.
     */
    @Override
    protected void dismissProgress() {
        if (swipeContainer.isRefreshing()) {
            swipeContainer.setRefreshing(false);
        }
        super.dismissProgress();
    }

    /**
     * Leaving for the main screen is handled as a back press.
     */
    @Override
    protected void navigateToMain() {
        handleBackPress();
    }
}
