/*
 * Shows one agency's four personal-data request rows (consent withdrawal, usage restriction, data
 * access, data removal) and sends them to the server. Tapping an unlocked row toggles its status
 * icon and a running pending count. Submit posts every row whose icon is visible as true, and a
 * locked row's cancel control posts that single request as false. Both paths store the body in
 * requestBody and go through sendRequest, so a 401 can start a token refresh and resend the same
 * body. A successful reply is merged into the agency's settings and the session's stored agency,
 * then the rows are redrawn from those settings.
 */
package com.caldatro.app.settings;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.navigation.Navigation;

import com.caldatro.app.BaseFragment;
import com.caldatro.app.MainActivity;
import com.caldatro.app.data.SessionManager;
import com.caldatro.app.model.AgencyConsent;
import com.caldatro.app.network.ApiCallback;
import com.caldatro.app.network.ApiRequests;
import com.caldatro.app.network.TokenRefreshHandler;
import com.caldatro.app.tools.HorizontalAlertDialog;
import com.caldatro.app.tools.AppHelpers;
import com.caldatro.app.tools.ErrorLogger;
import com.caldatro.hws.workerapp.R;

import okhttp3.ResponseBody;

import java.io.IOException;
import java.text.DateFormatSymbols;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Response;

public class PersonalDataAgencyFragment extends BaseFragment {

    /**
     * Number of rows whose status icon is visible, meaning marked for submission. It drives the
     * submit button's background and the exit confirmation, starts at zero in initViews, is
     * cleared in discardAndExit, is stepped by updatePendingCount and is recounted after a
     * successful reply.
     */
    private int pendingCount;
    /**
     * Host activity captured in onCreate; used as the context for dialogs, colors and the token
     * refresh handler.
     */
    private MainActivity activity;

    /**
     * Last body given to sendRequest, kept in a field so onRefreshSucceeded can resend it
     * unchanged after the token is renewed.
     */
    private com.google.gson.JsonObject requestBody;
    /**
     * Agency passed in the "agency" argument; its parsed settings decide which rows are locked,
     * and they are replaced on each successful reply.
     */
    private AgencyConsent agency;
    private ImageView withdrawConsentStatus;
    private ImageView stopUsageStatus;
    private ImageView gainAccessStatus;
    private ImageView deleteDataStatus;
    private View withdrawConsentViewCancel;
    private View stopUsageViewCancel;
    private View gainAccessViewCancel;
    private View deleteDataViewCancel;
    private RelativeLayout withdrawConsentCancel;
    private RelativeLayout stopUsageCancel;
    private RelativeLayout gainAccessCancel;
    private RelativeLayout deleteDataCancel;
    private TextView withdrawConsentLabel;
    private TextView stopUsageLabel;
    private TextView gainAccessLabel;
    private TextView deleteDataLabel;
    private Button submitButton;
    /**
     * True when the row's setting is absent or false, which lets a tap toggle its status icon;
     * refreshRowStates sets these flags, and a locked row ignores taps.
     */
    private boolean withdrawConsentEnabled;
    private boolean stopUsageEnabled;
    private boolean gainAccessEnabled;
    private boolean deleteDataEnabled;
    /**
     * Most recently built dialog, either the exit confirmation or an info dialog; the dismiss
     * handlers act on whichever was assigned last.
     */
    private AlertDialog dialog;
    private View rootView;
    /**
     * Call from the latest sendRequest; onResume checks whether it was cancelled.
     */
    private Call<ResponseBody> pendingCall;

    /**
     * Handles the reply from gdpr/setRequest for both the submit request and the single cancel
     * requests.
     */
    private final ApiCallback apiCallback = new ApiCallback() {
        @Override
        public void onSuccess(Response<ResponseBody> response, String service) {

            // Progress ends before parsing, so every later branch, including the fallback to
            // onError, starts with no progress shown.
            dismissProgress();

            ResponseBody apiResponse = response.body();
            if (apiResponse != null) {

                // Parsing
                try {
                    // The body is read into a string once and parsed from that string.
                    String bodyString = apiResponse.string();
                    com.google.gson.JsonObject firstJsonObject = AppHelpers.parseJsonObject(bodyString);

                    // The reply must contain data.gpdrRequests as an array; any other shape, such
                    // as a missing data key, is logged as raw JSON and handled as an error.
                    if (!firstJsonObject.has("data") || !firstJsonObject.get("data").getAsJsonObject().has("gpdrRequests") ||
                            !firstJsonObject.get("data").getAsJsonObject().get("gpdrRequests").isJsonArray()) {
                        Log.d(ErrorLogger.getStepInfo(), "response: " + firstJsonObject.toString());
                        onError(response, service);
                        return;
                    }

                    // Successful response
                    com.google.gson.JsonObject merged = mergeRequests(firstJsonObject.get("data").getAsJsonObject().get("gpdrRequests").getAsJsonArray());
                    // Storing the merged settings here lets refreshRowStates read the new values
                    // right after.
                    agency.setSettings(merged);

                    // Update the stored agency
                    SessionManager.getInstance().getCurrentUser().findAgency(agency.getId()).setSettings(merged);

                    // Refresh rows
                    refreshRowStates();

                    // Reset screen
                    // refreshRowStates hides every locked row's icon but never touches
                    // pendingCount, so the count is rebuilt here from the icons still visible.
                    pendingCount = countVisibleStatuses();
                    updateSubmitButton();

                    // Show User Feedback
                    showDialog(
                            getString(R.string.request_submitted),
                            getString(R.string.agency_will_contact_you),
                            false);

                } catch (IOException e) {
                    // Reading the body can throw; the failure is logged and then reported through
                    // onError like a bad response.
                    Log.e(ErrorLogger.getStepInfo(), "Exception", e);
                    ErrorLogger.logError("Exception", e);
                    onError(response, service);
                }
            } else {
                onError(response, service);
            }
        }

        @Override
        public void onFailure(Throwable t) {
            dismissProgress();
            // Skips the snackbar when the fragment has no context, because getString needs one.
            if (getContext() != null)
                showSnackBar(getString(R.string.error),
                        getString(R.string.connection_error), -1, R.color.red,
                        null);
        }

        @Override
        public void onError(Response<ResponseBody> response, String service) {

            int code = response.code();
            String errorBody = AppHelpers.getErrorMessage(response);

            Log.d(ErrorLogger.getStepInfo(), "service: " + service);
            Log.d(ErrorLogger.getStepInfo(), "code: " + code);
            Log.d(ErrorLogger.getStepInfo(), "response: " + errorBody);

            // A 401 starts a token refresh with this fragment as the listener and leaves progress
            // showing. onRefreshSucceeded then resends requestBody, and onRefreshError dismisses
            // progress.
            if (code == 401) {

                new TokenRefreshHandler(activity, getApiClient(), PersonalDataAgencyFragment.this);

            } else {

                // Unexpected error
                dismissProgress();
                if (getContext() != null) {
                    showSnackBar(
                            getString(R.string.error),
                            errorBody,
                            -1, R.color.red,
                            null);
                }
            }
        }

        // Starts from the agency's current settings. For each of the four known keys that an array
        // entry contains, it replaces that key's node with a value/lastRequest pair. Keys an entry
        // lacks keep their old nodes, and when two entries carry the same key the later one wins.
        // Example: entries for restrictData and dataRemoval update those two rows and leave
        // agencyConsent and dataAccessRequest untouched.
        private com.google.gson.JsonObject mergeRequests(com.google.gson.JsonArray gpdrRequests) {

            com.google.gson.JsonObject agencyNode = agency.getParsedSettings();
            for (com.google.gson.JsonElement requestEl : gpdrRequests) {

                com.google.gson.JsonObject request = requestEl.getAsJsonObject();

                if (request.has("agencyConsent")) {
                    agencyNode.remove("agencyConsent");
                    agencyNode.add("agencyConsent", toConsentEntry(request.get("agencyConsent").getAsJsonObject()));
                }

                if (request.has("restrictData")) {
                    agencyNode.remove("restrictData");
                    agencyNode.add("restrictData", toConsentEntry(request.get("restrictData").getAsJsonObject()));
                }

                if (request.has("dataAccessRequest")) {
                    agencyNode.remove("dataAccessRequest");
                    agencyNode.add("dataAccessRequest", toConsentEntry(request.get("dataAccessRequest").getAsJsonObject()));
                }

                if (request.has("dataRemoval")) {
                    agencyNode.remove("dataRemoval");
                    agencyNode.add("dataRemoval", toConsentEntry(request.get("dataRemoval").getAsJsonObject()));
                }
            }
            return agencyNode;
        }

        // Copies only value, as a boolean, and lastRequest, as a string, into a new object; any
        // other fields in the entry are dropped. Both fields are read unconditionally, so every
        // entry is expected to carry them.
        private com.google.gson.JsonObject toConsentEntry(com.google.gson.JsonObject restricId) {
            com.google.gson.JsonObject updated = new com.google.gson.JsonObject();
            updated.addProperty("value", restricId.get("value").getAsBoolean());
            updated.addProperty("lastRequest", restricId.get("lastRequest").getAsString());
            return updated;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast expects the fragment to be hosted by MainActivity.
        activity = (MainActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_personal_data_agency, container, false);
        // initViews needs rootView assigned first, because every view lookup goes through it.
        initViews();
        return rootView;
    }

    @Override
    public void onResume() {
        // When the last request's call has been cancelled, the screen is left through
        // navigateToMain, which still prompts if rows are pending.
        if (pendingCall != null && pendingCall.isCanceled())
            navigateToMain();

        super.onResume();
    }

    @Override
    protected void navigateToMain() {

        // With unsubmitted rows the user chooses between staying (Cancel) and discarding them
        // (Discard); with none, the screen pops straight off the back stack.
        if (pendingCount > 0) {
            HorizontalAlertDialog dialogBuilder = new HorizontalAlertDialog(activity, getString(R.string.you_have_unsubmitted_requests), getString(R.string.discard_them));
            dialogBuilder.setNegativeButton(getString(R.string.cancel).toUpperCase(Locale.getDefault())).setOnClickListener(this::dismissDialog);
            dialogBuilder.setPositiveButton(getString(R.string.discard).toUpperCase(Locale.getDefault())).setOnClickListener(this::discardAndExit);
            dialog = dialogBuilder.buildDialog();
            dialog.show();
        } else {
            Navigation.findNavController(rootView).popBackStack();
        }
    }

    private void initViews() {

        // Starts the count at zero before any row has been toggled.
        pendingCount = 0;

        if (getArguments() != null) {
            agency = (AgencyConsent) getArguments().getSerializable("agency");
        }

        // Without an agency nothing can be shown, so an error dialog opens whose OK button leaves
        // the screen (finish is true), and view setup stops here.
        if (agency == null) {
            showDialog(getString(R.string.error), getString(R.string.no_results_title), true);
            onDestroy();
            return;
        }

        // Top
        Button closeButton = rootView.findViewById(R.id.closeButton);
        submitButton = rootView.findViewById(R.id.submitButton);

        // Agency table
        RelativeLayout withdrawConsentToPrivacyPolicyOption = rootView.findViewById(R.id.withdrawConsentToPrivacyPolicyOption);
        RelativeLayout stopFutherUsageOfMyDataOption = rootView.findViewById(R.id.stopFutherUsageOfMyDataOption);
        RelativeLayout gainAccessToAllDataCollectedOption = rootView.findViewById(R.id.gainAccessToAllDataCollectedOption);
        RelativeLayout deleteAllMyDataOption = rootView.findViewById(R.id.deleteAllMyDataOption);
        withdrawConsentStatus = rootView.findViewById(R.id.withdrawConsentToPrivacyPolicyStatus);
        stopUsageStatus = rootView.findViewById(R.id.stopFutherUsageOfMyDataStatus);
        gainAccessStatus = rootView.findViewById(R.id.gainAccessToAllDataCollectedStatus);
        deleteDataStatus = rootView.findViewById(R.id.deleteAllMyDataStatus);
        withdrawConsentViewCancel = rootView.findViewById(R.id.withdrawConsentToPrivacyPolicyViewCancel);
        stopUsageViewCancel = rootView.findViewById(R.id.stopFutherUsageOfMyDataViewCancel);
        gainAccessViewCancel = rootView.findViewById(R.id.gainAccessToAllDataCollectedViewCancel);
        deleteDataViewCancel = rootView.findViewById(R.id.deleteAllMyDataViewCancel);
        withdrawConsentCancel = rootView.findViewById(R.id.withdrawConsentToPrivacyPolicyCancel);
        stopUsageCancel = rootView.findViewById(R.id.stopFutherUsageOfMyDataCancel);
        gainAccessCancel = rootView.findViewById(R.id.gainAccessToAllDataCollectedCancel);
        deleteDataCancel = rootView.findViewById(R.id.deleteAllMyDataCancel);
        withdrawConsentLabel = rootView.findViewById(R.id.withdrawConsentToPrivacyPolicy);
        stopUsageLabel = rootView.findViewById(R.id.stopFutherUsageOfMyData);
        gainAccessLabel = rootView.findViewById(R.id.gainAccessToAllDataCollected);
        deleteDataLabel = rootView.findViewById(R.id.deleteAllMyData);

        // Texts
        String rWithdrawConsentToPrivacyPolicyDescription = getString(R.string.withdraw_consent_privacy_policy_description, getString(R.string.app_name));
        TextView withdrawConsentToPrivacyPolicyDescription = rootView.findViewById(R.id.withdrawConsentToPrivacyPolicyDescription);
        withdrawConsentToPrivacyPolicyDescription.setText(rWithdrawConsentToPrivacyPolicyDescription);
        TextView agencyNameLabel = rootView.findViewById(R.id.agencyName);
        agencyNameLabel.setText(agency.getName());

        // Sets each row's lock state, label color and enabled flag from the agency's stored
        // settings before any tap can reach the toggles.
        refreshRowStates();

        // OnClick Listeners
        submitButton.setOnClickListener(this::onSubmitClick);
        closeButton.setOnClickListener(this::onCloseClick);
        withdrawConsentToPrivacyPolicyOption.setOnClickListener(this::toggleWithdrawConsent);
        stopFutherUsageOfMyDataOption.setOnClickListener(this::toggleStopUsage);
        gainAccessToAllDataCollectedOption.setOnClickListener(this::toggleGainAccess);
        deleteAllMyDataOption.setOnClickListener(this::toggleDeleteData);
        // Cancel controls are made visible only on locked rows, and each one sends a single
        // request for its own row.
        withdrawConsentCancel.setOnClickListener(this::requestWithdrawConsent);
        stopUsageCancel.setOnClickListener(this::requestStopUsage);
        gainAccessCancel.setOnClickListener(this::requestGainAccess);
        deleteDataCancel.setOnClickListener(this::requestDeleteData);
    }

    @Override
    public void onRefreshError(String message) {
        dismissProgress();
        // An empty message shows no snackbar; progress is dismissed either way.
        if (!message.isEmpty() && getContext() != null)
            showSnackBar(getString(R.string.error), message, -1, R.color.red, null);
    }

    @Override
    public void onRefreshSucceeded() {
        sendRequest();
    }

    /**
     * Checks the icons rather than pendingCount, and is true if any of the four status icons is
     * VISIBLE.
     */
    private boolean hasPendingRequests() {
        return withdrawConsentStatus.getVisibility() == View.VISIBLE ||
                stopUsageStatus.getVisibility() == View.VISIBLE ||
                gainAccessStatus.getVisibility() == View.VISIBLE ||
                deleteDataStatus.getVisibility() == View.VISIBLE;
    }

    /**
     * Closes the dialog held in the field; exit is the finish flag given to showDialog, and true
     * sends the user out through navigateToMain.
     */
    private void onDialogDismiss(boolean exit, View v) {
        this.dialog.dismiss();
        if (exit) navigateToMain();
    }

    // On Screen Buttons
    private void onSubmitClick(View v) {
        // Does nothing when no row is marked. The button still receives clicks, because
        // updateSubmitButton only changes its background.
        if (hasPendingRequests()) {
            requestBody = buildSubmitRequest();
            sendRequest();
        }
    }

    private void onCloseClick(View v) {
        navigateToMain();
    }

    /**
     * Ignored on a locked row. updatePendingCount flips the icon and adjusts the count: with a
     * count of 1 and this icon hidden, a tap makes the count 2 and shows the icon, and a second
     * tap returns it to 1 and hides the icon.
     */
    private void toggleWithdrawConsent(View v) {
        if (withdrawConsentEnabled) {

            int visibility = updatePendingCount(withdrawConsentStatus);
            withdrawConsentStatus.setVisibility(visibility);
            updateSubmitButton();
        }
    }

    private void toggleStopUsage(View v) {
        if (stopUsageEnabled) {

            int visibility = updatePendingCount(stopUsageStatus);
            stopUsageStatus.setVisibility(visibility);
            updateSubmitButton();
        }
    }

    private void toggleGainAccess(View v) {
        if (gainAccessEnabled) {

            int visibility = updatePendingCount(gainAccessStatus);
            gainAccessStatus.setVisibility(visibility);
            updateSubmitButton();
        }
    }

    private void toggleDeleteData(View v) {
        if (deleteDataEnabled) {

            int visibility = updatePendingCount(deleteDataStatus);
            deleteDataStatus.setVisibility(visibility);
            updateSubmitButton();
        }
    }

    // On Dialogue Single Actions

    private void requestWithdrawConsent(View v) {
        // Sends only this row's key, set to false, for the current agency.
        requestBody = buildSingleRequest("agencyConsent");
        sendRequest();
    }

    private void requestStopUsage(View v) {
        requestBody = buildSingleRequest("restrictData");
        sendRequest();
    }

    private void requestGainAccess(View v) {
        requestBody = buildSingleRequest("dataAccessRequest");
        sendRequest();
    }

    private void requestDeleteData(View v) {
        requestBody = buildSingleRequest("dataRemoval");
        sendRequest();
    }

    // On Exit Dialogue Actions

    private void dismissDialog(View v) {
        dialog.dismiss();
    }

    private void discardAndExit(View v) {
        // Clears the count so the pending rows are dropped, then pops directly instead of going
        // back through navigateToMain, which would prompt again.
        pendingCount = 0;
        dialog.dismiss();
        Navigation.findNavController(rootView).popBackStack();
    }

    // Other

    private void sendRequest() {
        // Show progress and send request
        ApiRequests request = new ApiRequests(apiCallback);
        // The endpoint is the server URL followed by api/mobile/ and the gdpr/setRequest path, and
        // the request is authorised with the current access token.
        String url = getApiClient().getServerUrl() + "api/mobile/";
        pendingCall = request.postJsonWithToken(getApiClient().getAccessToken(), url, "gdpr/setRequest", requestBody);
        // The call is handed to showProgress and also kept in pendingCall for the check in
        // onResume.
        showProgress(pendingCall);
    }

    private void showDialog(String title, String message, boolean finish) {
        HorizontalAlertDialog builder = new HorizontalAlertDialog(activity, title, message);
        builder.setNeutralButton(getString(R.string.ok)).setOnClickListener(view -> onDialogDismiss(finish, view));
        dialog = builder.buildDialog();
        // Not cancelable, so only the OK button closes the dialog and decides whether to leave.
        dialog.setCancelable(false);
        dialog.show();
        // getWindow may return null, and in that case the transparent background is skipped.
        Window window = dialog.getWindow();
        if (window != null)
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * Returns the icon's next visibility and moves pendingCount to match. A visible icon becomes
     * INVISIBLE with the count one lower, and any other state becomes VISIBLE with the count one
     * higher. The caller must apply the returned value, or the count drifts away from the icons.
     */
    private int updatePendingCount(View v) {
        if (v.getVisibility() == View.VISIBLE) {
            pendingCount--;
            return View.INVISIBLE;
        }
        pendingCount++;
        return View.VISIBLE;
    }

    /**
     * Only the background changes; onSubmitClick checks the icons itself before sending.
     */
    private void updateSubmitButton() {
        if (pendingCount > 0) {
            submitButton.setBackgroundResource(R.drawable.button_primary_cta);
        } else {
            submitButton.setBackgroundResource(R.drawable.button_magenta_disabled);
        }
    }

    /**
     * Counts the four icons that are VISIBLE, so INVISIBLE and GONE both count as zero. Example:
     * two marked rows, one of which became locked in the reply, give a count of 1.
     */
    private int countVisibleStatuses() {
        int count = 0;
        for (View status : new View[]{withdrawConsentStatus, stopUsageStatus, gainAccessStatus, deleteDataStatus}) {
            if (status.getVisibility() == View.VISIBLE)
                count++;
        }
        return count;
    }

    /**
     * For each of the four keys, a setting whose value is true locks the row: its icon is hidden,
     * its label greyed, its cancel views and date shown, and taps disabled. An absent or false
     * setting unlocks the row and hides those views. The unlocked row's icon is left as it was, so
     * marks on open rows survive a refresh.
     */
    private void refreshRowStates() {

        com.google.gson.JsonObject agencyNode = agency.getParsedSettings();

        // Withdraw consent
        TextView withdrawConsentLastRequest = rootView.findViewById(R.id.withdrawConsentToPrivacyPolicyLastRequest);
        // The date text is filled first, then the branch below overrides its visibility: shown on
        // a locked row, hidden on an open one.
        showLastRequestDate(withdrawConsentLastRequest, "agencyConsent");
        if (agencyNode.has("agencyConsent") && agencyNode.get("agencyConsent").getAsJsonObject().get("value").getAsBoolean()) {
            // Consent withdrawn
            withdrawConsentStatus.setVisibility(View.INVISIBLE);
            withdrawConsentLabel.setTextColor(ContextCompat.getColor(activity, R.color.passiveGrey));
            setRowVisibility(withdrawConsentViewCancel, withdrawConsentCancel, withdrawConsentLastRequest, View.VISIBLE);
            withdrawConsentEnabled = false;

        } else {
            withdrawConsentLabel.setTextColor(ContextCompat.getColor(activity, R.color.deepGrey));
            setRowVisibility(withdrawConsentViewCancel, withdrawConsentCancel, withdrawConsentLastRequest, View.GONE);
            withdrawConsentEnabled = true;
        }

        // Stop usage
        TextView stopUsageLastRequest = rootView.findViewById(R.id.stopFutherUsageOfMyDataLastRequest);
        showLastRequestDate(stopUsageLastRequest, "restrictData");
        if (agencyNode.has("restrictData") && agencyNode.get("restrictData").getAsJsonObject().get("value").getAsBoolean()) {
            // Usage restricted
            stopUsageStatus.setVisibility(View.INVISIBLE);
            stopUsageLabel.setTextColor(ContextCompat.getColor(activity, R.color.passiveGrey));
            setRowVisibility(stopUsageViewCancel, stopUsageCancel, stopUsageLastRequest, View.VISIBLE);
            stopUsageEnabled = false;

        } else {
            stopUsageLabel.setTextColor(ContextCompat.getColor(activity, R.color.deepGrey));
            setRowVisibility(stopUsageViewCancel, stopUsageCancel, stopUsageLastRequest, View.GONE);
            stopUsageEnabled = true;
        }

        // Access request
        TextView gainAccessLastRequest = rootView.findViewById(R.id.gainAccessToAllDataCollectedLastRequest);
        showLastRequestDate(gainAccessLastRequest, "dataAccessRequest");
        if (agencyNode.has("dataAccessRequest") && agencyNode.get("dataAccessRequest").getAsJsonObject().get("value").getAsBoolean()) {
            // Access requested
            gainAccessStatus.setVisibility(View.INVISIBLE);
            gainAccessLabel.setTextColor(ContextCompat.getColor(activity, R.color.passiveGrey));
            setRowVisibility(gainAccessViewCancel, gainAccessCancel, gainAccessLastRequest, View.VISIBLE);
            gainAccessEnabled = false;

        } else {
            gainAccessLabel.setTextColor(ContextCompat.getColor(activity, R.color.deepGrey));
            setRowVisibility(gainAccessViewCancel, gainAccessCancel, gainAccessLastRequest, View.GONE);
            gainAccessEnabled = true;
        }

        // Data removal
        TextView deleteDataLastRequest = rootView.findViewById(R.id.deleteAllMyDataLastRequest);
        showLastRequestDate(deleteDataLastRequest, "dataRemoval");
        if (agencyNode.has("dataRemoval") && agencyNode.get("dataRemoval").getAsJsonObject().get("value").getAsBoolean()) {
            // Removal requested
            deleteDataStatus.setVisibility(View.INVISIBLE);
            deleteDataLabel.setTextColor(ContextCompat.getColor(activity, R.color.passiveGrey));
            setRowVisibility(deleteDataViewCancel, deleteDataCancel, deleteDataLastRequest, View.VISIBLE);
            deleteDataEnabled = false;

        } else {
            deleteDataLabel.setTextColor(ContextCompat.getColor(activity, R.color.deepGrey));
            setRowVisibility(deleteDataViewCancel, deleteDataCancel, deleteDataLastRequest, View.GONE);
            deleteDataEnabled = true;
        }
    }

    /**
     * Reads lastRequest for the tag and formats it as "Last request <day> <month name> <year>"
     * from fixed character positions: 0 to 3 for the year, 5 to 6 for the month and 8 to 9 for the
     * day. A month of "03" gives index 2, the third name in the default locale's month list, and a
     * day of "07" prints as 7. An empty value hides the view instead. The tag's node must exist in
     * the settings.
     */
    private void showLastRequestDate(View v, String tag) {

        String dateUr = agency.getParsedSettings().get(tag).getAsJsonObject().get("lastRequest").getAsString();

        if (dateUr.isEmpty()) {
            v.setVisibility(View.GONE);

        } else {

            String month = new DateFormatSymbols().getMonths()[Integer.parseInt(dateUr.substring(5, 7)) - 1];
            String date = "Last request " + Integer.parseInt(dateUr.substring(8, 10)) + " " +
                    month + " " + dateUr.substring(0, 4);

            TextView label = (TextView) v;
            label.setText(date);
            v.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Applies one visibility to the three views that belong to a locked row: the cancel view, the
     * cancel control and the date label.
     */
    private void setRowVisibility(View v1, View v2, View v3, int visibility) {
        v1.setVisibility(visibility);
        v2.setVisibility(visibility);
        v3.setVisibility(visibility);
    }

    /**
     * Builds an object holding agency_id and a request object that maps the one given name to
     * false.
     */
    private com.google.gson.JsonObject buildSingleRequest(String requestName) {

        com.google.gson.JsonObject body = new com.google.gson.JsonObject();
        body.addProperty("agency_id", agency.getId());

        com.google.gson.JsonObject request = new com.google.gson.JsonObject();
        request.addProperty(requestName, false);

        body.add("request", request);
        return body;
    }

    /**
     * Adds true for each row whose icon is visible. Example: with the withdraw and delete rows
     * marked, request holds agencyConsent and dataRemoval as true and omits the other two keys.
     */
    private com.google.gson.JsonObject buildSubmitRequest() {

        com.google.gson.JsonObject body = new com.google.gson.JsonObject();
        body.addProperty("agency_id", agency.getId());

        com.google.gson.JsonObject request = new com.google.gson.JsonObject();

        // All
        if (withdrawConsentStatus.getVisibility() == View.VISIBLE)
            request.addProperty("agencyConsent", true);

        if (stopUsageStatus.getVisibility() == View.VISIBLE)
            request.addProperty("restrictData", true);

        if (gainAccessStatus.getVisibility() == View.VISIBLE)
            request.addProperty("dataAccessRequest", true);

        if (deleteDataStatus.getVisibility() == View.VISIBLE)
            request.addProperty("dataRemoval", true);

        body.add("request", request);
        return body;
    }
}
