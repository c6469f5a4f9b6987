/*
 * Lists the current user's agencies with GDPR settings and lets the user start an account-deletion
 * request. Each resume posts an empty request to the gdpr requests path. The callback parses the
 * returned list, drops some agencies, merges each agency's request objects into its parsed
 * settings and stores the result on the session user. It then fills a list or shows the no-agency
 * layout. A 401 hands off to TokenRefreshHandler, whose success callback resends. The deletion
 * dialog appears only when no agencies remain; its positive choice opens a follow-up dialog that
 * can launch the Intercom message composer.
 */
package com.caldatro.app.settings;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.navigation.Navigation;

import com.caldatro.app.BaseFragment;
import com.caldatro.app.MainActivity;
import com.caldatro.app.data.SessionManager;
import com.caldatro.app.model.AgencyConsent;
import com.caldatro.app.model.Session;
import com.caldatro.app.network.ApiCallback;
import com.caldatro.app.network.ApiRequests;
import com.caldatro.app.network.TokenRefreshHandler;
import com.caldatro.app.tools.AgencyListAdapter;
import com.caldatro.app.tools.AppHelpers;
import com.caldatro.app.tools.ErrorLogger;
import com.caldatro.app.tools.HorizontalAlertDialog;
import com.caldatro.hws.workerapp.R;

import okhttp3.ResponseBody;

import io.intercom.android.sdk.Intercom;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Response;

public class ManagePersonalDataFragment extends BaseFragment {

    private Context context;
    private View rootView;
    /**
     * One field is reused for every dialog shown, so each dismiss handler closes whichever dialog
     * is current.
     */
    private AlertDialog dialog;
    private MainActivity activity;
    private Button deleteButton;
    /**
     * Current user from SessionManager, set in bindViews; its agency list drives both the list
     * view and the delete button's behaviour.
     */
    private Session agencyStore;
    /**
     * Kept so showProgress can be tied to the call and onResume can check whether it was canceled.
     */
    private Call<ResponseBody> request;

    /**
     * The dialog cannot be canceled, so only the close button dismisses it; navigate=true then
     * pops back as well.
     */
    private void showConfirmDialog(String title, String message, boolean navigate) {

        HorizontalAlertDialog dialogBuilder = new HorizontalAlertDialog(activity, title, message);
        dialogBuilder.setNeutralButton( getString(R.string.close).toUpperCase(Locale.getDefault()) ).setOnClickListener(view -> onConfirmDialogClick(navigate, view));

        dialog = dialogBuilder.buildDialog();
        dialog.setCancelable(false);
        dialog.show();

    }

    /**
     * The URL is the server URL plus "api/mobile/" plus "gdpr/requests", sent with the current
     * access token; the result goes to requestCallback.
     */
    private void sendRequest() {

        ApiRequests apiRequests = new ApiRequests( requestCallback );
        String basePath = getApiClient().getServerUrl() + "api/mobile/";
        request = apiRequests.postEmptyWithToken( getApiClient().getAccessToken(), basePath, "gdpr/requests" );

    }

    private final ApiCallback requestCallback = new ApiCallback() {

        @Override
        public void onSuccess(Response<ResponseBody> data, String serviceName) {

            dismissProgress();

            ResponseBody response = data.body();

            if (response != null) {

                try {

                    // response.string() can throw IOException, which the catch below routes to
                    // onError.
                    com.google.gson.JsonObject jsonObject = AppHelpers.parseJsonObject(response.string());

                    Log.d(ErrorLogger.getStepInfo(), "service: " + serviceName);
                    Log.d(ErrorLogger.getStepInfo(), "response: " + jsonObject.toString());

                    ArrayList<AgencyConsent> agencies = new ArrayList<>();

                    // Expected shape: data.gdprRequest is an array whose items each hold an
                    // "agency" object and a "requests" object.
                    for ( com.google.gson.JsonElement jsonElement : jsonObject.get("data").getAsJsonObject().get("gdprRequest").getAsJsonArray() ) {

                        com.google.gson.JsonObject dataObject = jsonElement.getAsJsonObject();

                        com.google.gson.JsonObject agencyObject = dataObject.get("agency").getAsJsonObject();

                        // An agency whose name equals this fixed string is left out, as is any
                        // agency whose gdprAgree is false.
                        if ( "ExampleStaffing".equals( agencyObject.get("name").getAsString() ) ) continue;

                        if ( !agencyObject.get("gdprAgree").getAsBoolean() ) continue;

                        AgencyConsent agency = new AgencyConsent( agencyObject.get("name").getAsString(),
                                agencyObject.get("id").getAsInt(), agencyObject.get("gdprAgree").getAsBoolean() );

                        com.google.gson.JsonObject requestsObject = dataObject.get("requests").getAsJsonObject();

                        // With no requests the agency falls back to defaults. Otherwise each of
                        // the four known keys present in requests replaces the parsed value, and
                        // absent keys keep it. Example: requests holding only dataRemoval leaves
                        // the other three as parsed.
                        if (requestsObject.size() == 0) {
                            agency.defaultSettings();
                        }
                        else {
                            com.google.gson.JsonObject mergedObject = agency.getParsedSettings();

                            if ( requestsObject.has("restrictData")) {
                                mergedObject.remove("restrictData");
                                mergedObject.add("restrictData", requestsObject.get("restrictData").getAsJsonObject());
                            }
                            if ( requestsObject.has("agencyConsent")) {
                                mergedObject.remove("agencyConsent");
                                mergedObject.add("agencyConsent", requestsObject.get("agencyConsent").getAsJsonObject());
                            }
                            if ( requestsObject.has("dataAccessRequest")) {
                                mergedObject.remove("dataAccessRequest");
                                mergedObject.add("dataAccessRequest", requestsObject.get("dataAccessRequest").getAsJsonObject());
                            }
                            if ( requestsObject.has("dataRemoval")) {
                                mergedObject.remove("dataRemoval");
                                mergedObject.add("dataRemoval", requestsObject.get("dataRemoval").getAsJsonObject());
                            }

                            agency.setSettings( mergedObject );

                        }

                        agencies.add( agency );
                    }

                    // Replaces the user's stored agencies, so later clicks and the delete check
                    // see only the filtered list.
                    agencyStore.setAgencies( agencies );

                    if ( agencyStore.getAgencies().isEmpty() )
                        deleteButton.setBackgroundResource( R.drawable.button_primary_cta );

                    populateAgencyList();
                }
                catch (IOException e) {
                    Log.e(ErrorLogger.getStepInfo(), "Exception", e);
                    ErrorLogger.logError( "Exception", e );
                    // The original response, with its status code, is handed to onError.
                    onError(data, serviceName);
                }

            } else {

                // A missing body is treated like an error response.
                onError(data, serviceName);

            }
        }

        @Override
        public void onError(Response<ResponseBody> data, String serviceName) {
            int code = data.code();
            String errorMessage = AppHelpers.getErrorMessage(data);

            Log.d(ErrorLogger.getStepInfo(), "service: " + serviceName);
            Log.d(ErrorLogger.getStepInfo(), "code: " + code);
            Log.d(ErrorLogger.getStepInfo(), "response: " + errorMessage);

            // On 401 the progress stays up; this fragment receives onRefreshSucceeded or
            // onRefreshError from the handler. Other codes dismiss progress and show a snackbar
            // only while attached.
            if (code == 401) {

                new TokenRefreshHandler(activity, getApiClient(), ManagePersonalDataFragment.this);

            } else {

                dismissProgress();
                if (getContext() != null) {
                    showSnackBar(getString(R.string.error), errorMessage, -1, R.color.red, null);
                }

            }
        }

        @Override
        public void onFailure(Throwable t) {
            // Shows the error only while attached to a context. Progress is dismissed on this
            // path.
            dismissProgress();
            if (getContext() != null) {

                showSnackBar(getString(R.string.error), getString(R.string.connection_error), -1, R.color.red, null);

            }
        }

        // An empty list swaps the agency layout for the no-agency layout instead of setting an
        // adapter.
        private void populateAgencyList() {

            if (!agencyStore.getAgencies().isEmpty()) {

                ListView listView = rootView.findViewById(R.id.listView);
                AgencyListAdapter arrayAdapter = new AgencyListAdapter(context, R.layout.agency_list, agencyStore.getAgencies());
                listView.setAdapter(arrayAdapter);
                listView.setOnItemClickListener((parent, view, position, id) -> openAgencyDetails(parent, view, position, id));

            } else {
                rootView.findViewById(R.id.linearLayoutWithAgency).setVisibility(View.GONE);
                rootView.findViewById(R.id.linearLayoutNoAgency).setVisibility(View.VISIBLE);
            }
        }

        private void openAgencyDetails(AdapterView<?> parent, View view, int position, long id) {

            Bundle bundle = new Bundle();
            // position indexes the same list the adapter was built from; the agency travels as a
            // Serializable in the bundle.
            bundle.putSerializable("agency", (Serializable) agencyStore.getAgencies().get(position));

            Navigation.findNavController(rootView).navigate(R.id.action_navigation_manage_personal_dataFragment_to_navigation_personal_data_agency_fragment, bundle);

        }
    };

    @Override
    public void onRefreshSucceeded() {

        sendRequest();

    }

    @Override
    public void onRefreshError(String errorMessage) {

        dismissProgress();

        // An empty message dismisses progress silently.
        if (!errorMessage.isEmpty() && getContext() != null) {
            showSnackBar(getString(R.string.error), errorMessage, -1, R.color.red, null);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_manage_personal_data, container, false);

        // bindViews reads rootView, so it must run after inflation.
        bindViews();

        return rootView;
    }

    private void bindViews() {

        agencyStore = SessionManager.getInstance().getCurrentUser();

        activity = (MainActivity) getActivity();
        context = getContext();

        Button backButton = rootView.findViewById(R.id.backButton);
        deleteButton = rootView.findViewById(R.id.deleteAccountBtn);

        backButton.setOnClickListener(this::onBackClick);
        deleteButton.setOnClickListener(this::onDeleteClick);

    }

    @Override
    public void onResume() {
        super.onResume();

        // A canceled earlier request triggers navigation, and no new request is sent
        // afterwards.
        if (request != null && request.isCanceled()) {
            navigateToMain();
            return;
        }

        // The request must exist before showProgress, which receives it.
        sendRequest();

        showProgress(request);
    }

    private void onConfirmDialogClick(boolean navigate, View view) {

        dialog.dismiss();

        if (navigate)
            navigateToMain();
    }

    private void onBackClick(View view) {

        navigateToMain();
    }

    private void onDeleteClick(View view) {

        // With agencies left, only a warning appears and nothing navigates. Otherwise the user
        // chooses between "do not send" and "send request".
        if (!agencyStore.getAgencies().isEmpty()) {

            showConfirmDialog(getString(R.string.warning), getString(R.string.unable_delete), false);

        }
        else {

            HorizontalAlertDialog dialogBuilder = new HorizontalAlertDialog(activity, getString(R.string.are_you_sure), getString(R.string.manage_personal_data_send_request_question));
            dialogBuilder.setNegativeButton( getString(R.string.do_not_send).toUpperCase(Locale.getDefault()) ).setOnClickListener(view1 -> dismissCancelDialog(view1));
            dialogBuilder.setPositiveButton( getString(R.string.send_request).toUpperCase(Locale.getDefault()) ).setOnClickListener(view1 -> showDeletionSubmitted(view1));

            dialog = dialogBuilder.buildDialog();
            dialog.setCancelable(false);
            dialog.show();

        }

    }

    private void dismissCancelDialog(View view) {

        dialog.dismiss();

    }

    private void dismissOkDialog(View view) {

        dialog.dismiss();

    }

    private void openTicketDialog(View view) {

        dialog.dismiss();

        Intercom.client().displayMessageComposer();

    }

    /**
     * Replaces the current dialog with a confirmation whose positive button opens the Intercom
     * composer.
     */
    private void showDeletionSubmitted(View view) {

        dialog.dismiss();

        HorizontalAlertDialog dialogBuilder = new HorizontalAlertDialog(activity, getString(R.string.deletion_request_submitted), getString(R.string.manage_personal_data_send_request_question2));
        dialogBuilder.setNegativeButton( getString(R.string.ok) ).setOnClickListener(view1 -> dismissOkDialog(view1));
        dialogBuilder.setPositiveButton( getString(R.string.open_ticket).toUpperCase(Locale.getDefault()) ).setOnClickListener(view1 -> openTicketDialog(view1));

        dialog = dialogBuilder.buildDialog();
        dialog.setCancelable(false);
        dialog.show();

    }

    @Override
    protected void navigateToMain() {

        // Goes back by popping the back stack rather than navigating to a named destination.
        Navigation.findNavController(rootView).popBackStack();

    }
}
