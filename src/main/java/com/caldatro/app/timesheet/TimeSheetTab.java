/*
 * Shows one tab of timesheets chosen by the "TAG" argument. The in-progress and pending tabs load
 * their whole list on each resume through loadList. The approved tab pages sent timesheets ten at
 * a time through loadPage, driven by a scroll listener. Three request handles (page, refresh and
 * detail) are kept so that cancelTasks can stop the unwanted ones before a new request starts.
 * Results go into items and the adapter, and updateEmptyView shows the empty-state layout when
 * items is empty. Tapping a row fetches that timesheet's detail and, on code 3, navigates to the
 * details screen.
 */
package com.caldatro.app.timesheet;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.navigation.Navigation;

import com.caldatro.app.BaseFragment;
import com.caldatro.app.MainActivity;
import com.caldatro.app.api.ServerRequestTask;
import com.caldatro.app.timesheet2.TimeSheet;
import com.caldatro.app.tools.AppHelpers;
import com.caldatro.app.tools.ErrorLogger;
import com.caldatro.hws.workerapp.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class TimeSheetTab extends BaseFragment {

    private MainActivity activity;
    /**
     * Set once in onCreate from the "TAG" argument and empty when that is absent. Any value other
     * than the two named tags gets the approved empty texts, and any value other than
     * "TIME_SHEET_APPROVED" is loaded by loadList instead of by paging.
     */
    private String tabTag;

    private ListView listView;
    private TimeSheetAdapter adapter;
    private AbsListView.OnScrollListener scrollListener;

    private LinearLayout emptyLayout;
    /**
     * Index of the last page requested for the approved tab. onResume resets it to 0, the scroll
     * listener raises it, and a tap that cancels a page load lowers it by one.
     */
    private int pageIndex;

    /**
     * Rows in adapter order, which onItemClick reads by position. It starts as the adapter's own
     * backing list. Each load then replaces it with the list the API client returns, and that list
     * is copied into the adapter with addAll.
     */
    private List<TimeSheet> items;
    /**
     * True while a page request is outstanding. loadPage refuses to start another until
     * handlePageResponse, onPause or onItemClick clears it.
     */
    private boolean isLoading;
    /**
     * Handles for the three kinds of request, kept so cancelTasks can cancel them. Each one is
     * overwritten by the next request of its kind.
     */
    private ServerRequestTask pageTask;
    private ServerRequestTask refreshTask;
    private ServerRequestTask detailTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast requires the host to be MainActivity. The adapter uses this activity as its
        // context for inflation and drawables.
        activity = (MainActivity) getActivity();
        isLoading = false;
        tabTag = "";
        if (getArguments() != null) {
            if (getArguments().containsKey("TAG")) {
                tabTag = getArguments()
                        .getString("TAG", "");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_cards_list_tab, container, false);

        listView = v.findViewById(R.id.assignmentListTabListView);

        emptyLayout = v.findViewById(R.id.assignmentListTabEmptyLayout);
        TextView emptyTitle = v.findViewById(R.id.assignmentListTabEmptyTitle);
        TextView emptyText = v.findViewById(R.id.assignmentListTabEmptyText);

        // contentEquals compares the whole tag. The final else branch also covers an empty or
        // unknown tag.
        if (tabTag.contentEquals("TIME_SHEET_IN_PROGRESS")) {
            emptyTitle.setText(getString(R.string.time_sheet_empty_list_title_in_progress));
            emptyText.setText(getString(R.string.time_sheet_empty_list_text_in_progress));
        }
        else if (tabTag.contentEquals("TIME_SHEET_PENDING")) {
            emptyTitle.setText(getString(R.string.time_sheet_empty_list_title_pending));
            emptyText.setText(getString(R.string.time_sheet_empty_list_text_pending));
        }
        else {
            emptyTitle.setText(getString(R.string.time_sheet_empty_list_title_approved));
            emptyText.setText("");
        }

        items = new ArrayList<>();
        adapter = new TimeSheetAdapter(items);
        listView.setAdapter(adapter);
        // The root view v is passed along so that a successful detail fetch can find the
        // NavController from it.
        listView.setOnItemClickListener((adapterView, view, i, l) -> onItemClick(v, adapterView, view, i, l));

        // Only the approved tab pages. The other tabs get their whole list from loadList and have
        // no scroll listener.
        if (tabTag.contentEquals("TIME_SHEET_APPROVED")) {

            // Loads the next page once the list is scrolled past the loaded pages
            scrollListener = new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView absListView, int scrollState) {}

                @Override
                public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Threshold is (pageIndex + 1) * 10. With page 0 loaded, first 4 plus 6
                    // visible reaches 10 and requests page 1. An emptied list asks for nothing.
                    if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= ((pageIndex + 1) * 10)) {
                        pageIndex++;
                        loadPage(pageIndex);
                    }
                }
            };
            listView.setOnScrollListener(scrollListener);
        }

        return v;
    }

    @Override
    public void onPause() {
        // -1 matches no listed case, so all three requests are cancelled. isLoading is cleared
        // because a cancelled page request may never reach handlePageResponse, and a leftover true
        // would make the loadPage call in onResume do nothing.
        cancelTasks(-1);
        isLoading = false;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The approved tab restarts from page 0 on every resume. The adapter is emptied and the
        // scroll listener is installed again, because handlePageResponse removes it after a short
        // page.
        if (tabTag.contentEquals("TIME_SHEET_APPROVED")) {
            pageIndex = 0;
            adapter.clear();
            listView.setOnScrollListener(scrollListener);
            loadPage(pageIndex);
        }
        else {
            loadList();
        }
    }

    @Override
    public void onRefreshFinished() {
    }

    @Override
    protected void navigateToMain() {
        // Back navigation for this tab is handed to handleBackPress.
        handleBackPress();
    }

    private void onItemClick(View v, AdapterView<?> adapterView, View view, int i, long l) {

        // The tapped position indexes items directly. This holds because the adapter was filled
        // from items with clear and addAll.
        TimeSheet timesheet = items.get(i);

        // 0 keeps only detailTask, so this cancels any list or page request that is still running.
        cancelTasks(0);
        if (isLoading) {
            // The cancelled page request will not clear the flag, so the page is requested again
            // on the next scroll.
            isLoading = false;
            pageIndex--;
        }
        showProgress();

        // The callback acts only while the fragment is still added, so a late response does not
        // touch views or navigation.
        detailTask = getApiClient().fetchTimesheetDetail(timesheet.getTimesheetRefId(), timesheet.getAgencyId(), (code, response) -> {

            if (isAdded()) {

                switch (code) {
                    case 3 : {

                        Bundle bundle = new Bundle();
                        // E_POS carries the reference id as a long. Long.parseLong throws
                        // NumberFormatException if the id is not a plain decimal number.
                        bundle.putLong("E_POS", Long.parseLong(timesheet.getTimesheetRefId()));
                        bundle.putString("E_TAB", tabTag);
                        Navigation.findNavController(v).navigate(R.id.action_navigation_timesheet_to_timesheet_details, bundle);
                    }
                    break;
                    case 1 : {
                        hideLoading();
                        showToast(getString(R.string.invalid_grant), Toast.LENGTH_LONG);
                        // After the invalid-grant toast the user is logged out.
                        logout();
                    }
                    break;
                    case 2 : {
                        hideLoading();
                        showSnackBar(getString(R.string.error), getString(R.string.connection_error), -1, R.color.red, null);
                    }
                    break;
                    case -1 : {
                        hideLoading();
                        Log.e(ErrorLogger.getStepInfo(), "RESPONSE STATUS ERROR");
                        // For code -1 the raw response text is shown as the snack bar message.
                        showSnackBar(getString(R.string.snack_bar_server_response_error_title), response, -1, R.color.red, null);
                    }
                    break;
                    default: {
                        Log.e(ErrorLogger.getStepInfo(), code + "::" + response);
                        showSnackBar(getString(R.string.error), response, -1, R.color.red, null);
                    }
                    break;
                } // + end switch
            }
        });
    }

    protected void loadList() {

        // 2 keeps only refreshTask and cancels the detail and page requests.
        cancelTasks(2);
        showProgress();

        refreshTask = getApiClient().requestTimeSheets((code, response) -> {

            if (isAdded()) {

                switch (code) {
                    case 3: {

                        // Only the in-progress tag reads getNewTimesheets. Every other tag that
                        // reaches loadList reads the pending list.
                        if (tabTag.contentEquals("TIME_SHEET_IN_PROGRESS")) {
                            // UPDATE LIST
                            adapter.clear();
                            items = getApiClient().getNewTimesheets();
                            adapter.addAll(items);
                            updateEmptyView();
                        }
                        else {
                            adapter.clear();
                            items = getApiClient().getPendingTimesheets();
                            adapter.addAll(items);
                            updateEmptyView();
                        }
                    }
                        break;
                    case 1: {
                        showToast(getString(R.string.invalid_grant), Toast.LENGTH_LONG);
                        logout();
                    }
                        break;
                    case 2: {
                        showSnackBar(getString(R.string.error), getString(R.string.connection_error), -1, R.color.red, null);
                    }
                        break;
                    case -1: {

                        Log.d(ErrorLogger.getStepInfo(), "code: " + code);
                        Log.d(ErrorLogger.getStepInfo(), "response: " + response);
                        showSnackBar(getString(R.string.snack_bar_server_response_error_title), response, -1, R.color.red, null);
                        // After a server error, the empty view is recomputed from whatever items
                        // already holds.
                        updateEmptyView();
                    }
                        break;
                    default: {
                        Log.d(ErrorLogger.getStepInfo(), code + "::" + response);
                        showSnackBar(getString(R.string.error), response, -1, R.color.red, null);
                    }
                        break;
                }
            }

            // hideLoading runs for every code, even when the fragment is no longer added.
            hideLoading();
        });
    }

    protected void loadPage(int pageIndex) {

        // 1 keeps pageTask and cancels the detail and list requests. The pageIndex parameter
        // shadows the field of the same name.
        cancelTasks(1);
        // If a page request is still pending, the call is dropped completely. isLoading is cleared
        // only by the response handler, onPause or onItemClick.
        if (!isLoading) {

            isLoading = true;
            showProgress();

            // Requests the page with a size of 10. This is the same size that the scroll threshold
            // and the short-page check use.
            pageTask = getApiClient().fetchSentTimesheets(pageIndex, 10, (code, response) -> handlePageResponse(code, response));
        }
    }

    private void handlePageResponse(int code, String response) {

        // Views and isLoading are touched only while the fragment is added. hideLoading below runs
        // in either case.
        if (isAdded()) {

            switch (code) {
                case 1: {
                    showToast(getString(R.string.invalid_grant), Toast.LENGTH_LONG);
                    logout();
                }
                break;
                case 2: {
                    showSnackBar(getString(R.string.error), getString(R.string.connection_error), -1, R.color.red, null);
                }
                break;
                case -1: {

                    Log.e(ErrorLogger.getStepInfo(), "RESPONSE STATUS ERROR");
                    showSnackBar(getString(R.string.snack_bar_server_response_error_title), response, -1, R.color.red, null);
                    updateEmptyView();
                }
                break;
                case 3: {
                    // A missing or malformed results object is logged and ignored. The scroll
                    // listener then stays in place, and the list is still rebuilt below.
                    try {
                        JSONObject results = new JSONObject(response).getJSONObject("results");
                        // A short page means there is nothing more to load
                        if (results.getInt("sentTimesheetCount") < 10) {
                            // Removing the listener stops paging for this view. It is installed
                            // again in onResume.
                            listView.setOnScrollListener(null);
                        }
                    } catch (Exception e) {
                        Log.e(ErrorLogger.getStepInfo(), "Error! parsing json response on successfully petition for " + "getSentTimeSheets", e);
                        ErrorLogger.logException(e);
                    }

                    // UPDATE LIST
                    adapter.clear();
                    // The list is rebuilt as a whole from getSentTimesheets instead of appending
                    // this page. The rows shown are whatever that list holds once the response
                    // arrives.
                    items = getApiClient().getSentTimesheets();
                    adapter.addAll(items);
                    updateEmptyView();
                }
                break;
                default: {
                    Log.d(ErrorLogger.getStepInfo(), code + "::" + response);
                    showSnackBar(getString(R.string.error), response, -1, R.color.red, null);
                }
                break;
            }

            isLoading = false;
        }

        hideLoading();
    }

    private void updateEmptyView() {
        // Reads items, not the adapter. items is non-null from onCreateView onwards.
        emptyLayout.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * except names the one request to keep running: 0 keeps detailTask, 1 keeps pageTask and 2
     * keeps refreshTask. Any other value cancels all three. cancel(true) is called only on handles
     * that are not null.
     */
    private void cancelTasks(int except) {

        switch (except) {
            case 0: {
                if (pageTask != null) pageTask.cancel(true);
                if (refreshTask != null) refreshTask.cancel(true);
            }
            break;
            case 1: {
                if (detailTask != null) detailTask.cancel(true);
                if (refreshTask != null) refreshTask.cancel(true);
            }
            break;
            case 2: {
                if (detailTask != null) detailTask.cancel(true);
                if (pageTask != null) pageTask.cancel(true);
            }
            break;
            default: {
                if (detailTask != null) detailTask.cancel(true);
                if (pageTask != null) pageTask.cancel(true);
                if (refreshTask != null) refreshTask.cancel(true);
            }
            break;
        }
    }

    /**
     * Renders each TimeSheet as an assignment card and reuses convertView when the list supplies
     * one. getView inflates R.layout.assignment_card itself, so the resource id passed to the
     * super constructor is 0.
     */
    private class TimeSheetAdapter extends ArrayAdapter<TimeSheet> {

        public TimeSheetAdapter(List<TimeSheet> items) {
            super(activity, 0, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TimeSheet item = getItem(position);

            // On a recycled card, the name, company, date and hours views are set again on every
            // call, so values from the previous row are overwritten.
            View content = convertView;
            if (content == null) {
                content = LayoutInflater.from(activity)
                        .inflate(R.layout.assignment_card, parent, false);
            }

            TextView workerName = content.findViewById(R.id.assignmentCardJob);
            TextView businessName = content.findViewById(R.id.assignmentCardCompany);

            TextView ready = content.findViewById(R.id.assignmentCardReady);

            TextView calendar = content.findViewById(R.id.assignmentCardCalendar);

            TextView time = content.findViewById(R.id.assignmentCardWorkedTime);

            workerName.setText(item.getEmployeeName());
            businessName.setText(item.getDisplayName());
            item.bindApprovedStatus(ready);
            calendar.setText(item.formatDateRange());

            String hoursWorked = AppHelpers.formatDuration(getContext(), item.getWorkedHours());
            time.setText(hoursWorked);
            // The stopwatch icon is placed to the left of the hours text on every bind.
            time.setCompoundDrawablesWithIntrinsicBounds(androidx.core.content.ContextCompat.getDrawable(activity, R.drawable.ic20_stopwatch_thumbnail), null, null, null);

            return content;
        }
    }
}
