/*
 * Shows three time-sheet lists (in progress, pending, approved) as tabs of a FragmentTabHost, and
 * each tab is a TimeSheetTab told which list to show by the "TAG" string in its bundle.
 * onCreateView builds the tabs and keeps each tab's indicator TextView, and onActivityCreated then
 * makes those TextViews switch tabs. onStart picks the starting tab from the fragment arguments
 * or, when there are none, from the one-time "timeSheetTab" bundle that TimeSheetSignatureActivity
 * leaves in SessionManager after a successful signing. The shared apiCallback turns a successful
 * JSON response into a click handler on the timesheet button that opens a deep link, falling back
 * to the app's store page.
 */
package com.caldatro.app.timesheet;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentTabHost;

import com.google.gson.JsonObject;
import com.caldatro.app.BaseFragment;
import com.caldatro.app.MainActivity;
import com.caldatro.app.network.ApiCallback;
import com.caldatro.app.network.TokenRefreshHandler;
import com.caldatro.app.data.SessionManager;
import com.caldatro.app.tools.ErrorLogger;
import com.caldatro.app.tools.AppHelpers;
import com.caldatro.hws.workerapp.R;

import okhttp3.ResponseBody;

import java.io.IOException;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;

public class TimeSheetFragment extends BaseFragment {

    /**
     * Handles the outcome of an API call made with this callback: success wires the timesheet
     * button to the returned deep link, a 401 is passed to TokenRefreshHandler, and any other
     * error or a connection failure shows a red snack bar.
     */
    private final ApiCallback apiCallback = new ApiCallback() {
        private void onDeeplinkClick(JsonObject response, View v) {
            openDeeplink(response);
        }

        // Tries the "deeplink" URL first with a generic ACTION_VIEW intent; only when no activity
        // can handle it does it build a store intent from "package_name", so that key is read only
        // on that fallback path.
        private void openDeeplink(JsonObject response) {
            // A missing "deeplink" key leaves an empty string, which is still parsed and launched,
            // so that case goes through the same catch as an unhandled link.
            String deepLink = response.has("deeplink") ? response.get("deeplink").getAsString() : "";
            String packageName = "";

            Uri location = null;
            try {
                location = Uri.parse(deepLink);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(location);
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // User doesn't have the app installed, so redirect to play store page.
                if (response.has("package_name")) {
                    // Without "package_name" the store URL ends in an empty id.
                    packageName = response.get("package_name").getAsString();
                }
                Log.e(ErrorLogger.getStepInfo(),"Invalid link or app not found",e);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
                // Pins the fallback intent to the store app's package; if that app is missing too,
                // the second catch only logs and the tap does nothing visible.
                intent.setPackage("com.android.vending");
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e2) {
                    Log.e(ErrorLogger.getStepInfo(), "Store app not found", e2);
                }
            }

        }

        // The getContext check avoids calling getString after the fragment has been detached,
        // which would throw.
        @Override
        public void onFailure(Throwable t) {
            dismissProgress();
            if (getContext() != null)
                showSnackBar(getString(R.string.error), getString(R.string.connection_error), -1, R.color.red, null);
        }

        @Override
        public void onSuccess(Response<ResponseBody> response, String serviceName) {
            dismissProgress();
            ResponseBody body = response.body();
            if (body != null) {
                try {
                    // The body stream can be read only once; a read failure is routed to onError
                    // with the same response instead of being dropped.
                    JsonObject json = AppHelpers.parseJsonObject(body.string());
                    Log.d(ErrorLogger.getStepInfo(), "response" + json.toString());
                    // The listener is installed only after a successful response and is replaced
                    // on each later success, so a tap always uses the JSON captured from the
                    // latest one.
                    View v = rootView.findViewById(R.id.timesheetButton);
                    v.setOnClickListener(v2 -> onDeeplinkClick(json, v2));
                } catch (IOException e) {
                    Log.e(ErrorLogger.getStepInfo(), "Exception", e);
                    ErrorLogger.logError("Exception", e);
                    onError(response, serviceName);
                }
            } else {
                onError(response, serviceName);
            }

        }

        @Override
        public void onError(Response<ResponseBody> response, String serviceName) {
            int code = response.code();
            String strResponse = AppHelpers.getErrorMessage(response);
            Log.d(ErrorLogger.getStepInfo(), "service: " + serviceName);
            Log.d(ErrorLogger.getStepInfo(), "code: " + code);
            Log.d(ErrorLogger.getStepInfo(), "response: " + strResponse);
            // For 401 the progress indicator is left showing and this fragment is handed to
            // TokenRefreshHandler; every other code dismisses progress and shows the server's
            // error text.
            if (code == 401) {
                new TokenRefreshHandler(mainActivity, getApiClient(), TimeSheetFragment.this);
            } else {
                dismissProgress();
                if (getContext() != null)
                    showSnackBar(getString(R.string.error), strResponse, -1, R.color.red, null);
            }
        }
    };
    /**
     * Inflated layout, kept so the callback can find the timesheet button after onCreateView.
     */
    private View rootView;
    /**
     * Set to false in onCreate; onResume forwards a resume to the visible child tab only while
     * this is true, and resets it at once.
     */
    private boolean pendingTabResume;
    private MainActivity mainActivity;
    private FragmentTabHost tabHost;
    private TextView inProgressText;
    private TextView pendingText;
    private TextView approvedText;

    /**
     * Request that onPause cancels, after dismissing its progress indicator.
     */
    private Call<ResponseBody> activeCall;

    @Override
    public void onRefreshFinished() {

    }


    /**
     * Indexes 0, 1 and 2 match the order in which onCreateView adds the in-progress, pending and
     * approved tabs.
     */
    private void selectInProgressTab(View v) {
        tabHost.setCurrentTab(0);
    }

    private void selectPendingTab(View v) {
        tabHost.setCurrentTab(1);
    }

    private void selectApprovedTab(View v) {
        tabHost.setCurrentTab(2);
    }

    private void bindTabClickListeners() {
        inProgressText.setOnClickListener(this::selectInProgressTab);
        pendingText.setOnClickListener(this::selectPendingTab);
        approvedText.setOnClickListener(this::selectApprovedTab);
    }

    /**
     * Runs after onCreateView, so the three indicator TextViews it wires up are already assigned.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        bindTabClickListeners();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainActivity = (MainActivity) getActivity();
        pendingTabResume = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_timesheet, container, false);

        tabHost = rootView.findViewById(R.id.timeSheetsTabHost);
        FrameLayout container1 = rootView.findViewById(android.R.id.tabcontent);
        // setup must run before any addTab, because it gives the host the child fragment manager
        // and the content container.
        tabHost.setup(getContext(), getChildFragmentManager(), container1.getId());

        Bundle inProgressTabBundle = new Bundle();
        // The same TimeSheetTab class backs all three tabs; this string is what tells each
        // instance which list it shows.
        inProgressTabBundle.putString("TAG", "TIME_SHEET_IN_PROGRESS");
        View inProgressTabView = LayoutInflater.from(getContext()).inflate(R.layout.tab_timesheet_in_progress, null);
        inProgressText = inProgressTabView.findViewById(R.id.tabTimeSheetInProgressText);
        tabHost.addTab(tabHost.newTabSpec("TIME_SHEET_IN_PROGRESS").setIndicator(inProgressTabView), TimeSheetTab.class, inProgressTabBundle);

        Bundle pendingTabBundle = new Bundle();
        pendingTabBundle.putString("TAG", "TIME_SHEET_PENDING");
        View pendingTabView = LayoutInflater.from(getContext()).inflate(R.layout.tab_timesheet_pending, null);
        pendingText = pendingTabView.findViewById(R.id.tabTimeSheetPendingText);
        tabHost.addTab(tabHost.newTabSpec("TIME_SHEET_PENDING").setIndicator(pendingTabView), TimeSheetTab.class, pendingTabBundle);

        Bundle approvedTabBundle = new Bundle();
        approvedTabBundle.putString("TAG", "TIME_SHEET_APPROVED");
        View approvedTabView = LayoutInflater.from(getContext()).inflate(R.layout.tab_timesheet_approved, null);
        approvedText = approvedTabView.findViewById(R.id.tabTimeSheetApprovedText);
        tabHost.addTab(tabHost.newTabSpec("TIME_SHEET_APPROVED").setIndicator(approvedTabView), TimeSheetTab.class, approvedTabBundle);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // tabHost is unusable until onCreateView runs again and reassigns it.
        tabHost = null;
    }

    @Override
    public void onPause() {
        hideLoading();
        if (activeCall != null) {
            dismissProgress();
            activeCall.cancel();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        TimeSheetTab timeSheetTab;
        // The current tab tag is one of the three spec tags used in onCreateView, which is also
        // the tag of that tab's child fragment.
        timeSheetTab = (TimeSheetTab) findChildFragmentByTag(tabHost.getCurrentTabTag());
        if (timeSheetTab != null) {
            if (pendingTabResume) {
                pendingTabResume = false;
                timeSheetTab.onResume();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Arguments take precedence; the SessionManager bundle is read and cleared only when the
        // fragment has no arguments.
        Bundle bundle = this.getArguments();
        if (bundle == null) {
            Map<Object, Object> data = SessionManager.getInstance().getAssignmentData();
            if (data != null) {
                bundle = (Bundle) data.get("timeSheetTab");
                // Clearing right after reading means the tab chosen after a signing is applied
                // once, not on every later start.
                SessionManager.getInstance().clearAssignmentData();
            }
        }

        if (bundle != null) {
            // getInt returns 0 for a missing key, so a bundle without "timeSheetTab" selects the
            // in-progress tab; for example a value of 2 selects the approved tab.
            int type = bundle.getInt("timeSheetTab");
            switch (type) {
                case 0:
                    tabHost.setCurrentTab(0);
                    break;
                case 1:
                    tabHost.setCurrentTab(1);
                    break;
                case 2:
                    tabHost.setCurrentTab(2);
                    break;
                // Values outside 0 to 2 fall back to the first tab and are logged.
                default:
                    tabHost.setCurrentTab(0);
                    Log.e(ErrorLogger.getStepInfo(), "Unexpected tab: " + type);
            }
        }

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Navigating to main is done through the shared back-press handling.
     */
    @Override
    protected void navigateToMain() {
        handleBackPress();
    }

}
