/*
 * Shows the profile settings: three switches backed by shared preferences, links to the personal
 * data, filter preferences and About screens, and logout. Each switch is set from the preferences
 * file before its listener is attached, so showing the stored state writes nothing back. Logout
 * goes from a confirm dialog to requestLogout, which posts to the server with the access token,
 * and then to logoutCallback. A successful reply logs out locally, and a 401 passes this fragment
 * to a new TokenRefreshHandler, while onRefreshSucceeded repeats the request. onPause cancels a
 * held logout call and dismisses its progress.
 */
package com.caldatro.app.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.navigation.Navigation;

import com.caldatro.app.BaseFragment;
import com.caldatro.app.MainActivity;
import com.caldatro.app.network.ApiCallback;
import com.caldatro.app.network.ApiRequests;
import com.caldatro.app.network.TokenRefreshHandler;
import com.caldatro.app.tools.AppHelpers;
import com.caldatro.app.tools.ErrorLogger;
import com.caldatro.app.tools.HorizontalAlertDialog;
import com.caldatro.hws.workerapp.R;

import okhttp3.ResponseBody;

import java.io.IOException;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Response;

/**
 * A simple fragment to display settings and options. To be included in the Profile screen
 * of Navigation View
 */
public class ProfileSettings extends BaseFragment {

    /**
     * Logout confirmation dialog; both of its buttons dismiss it through this field.
     */
    private AlertDialog dialog;

    private View rootView;

    private MainActivity activity;

    /**
     * Preferences file opened in onCreateView; the switch handlers write to it, so it must be set
     * before any toggle happens.
     */
    private SharedPreferences prefs;

    /**
     * Latest logout request, kept so onPause can cancel it; it is not cleared after the reply.
     */
    private Call<ResponseBody> logoutCall;


    /**
     * Shared handler for every request built by requestLogout. Each path starts by dismissing the
     * progress, so the spinner closes whatever the result.
     */
    private final ApiCallback logoutCallback = new ApiCallback() {

        @Override
        public void onFailure(Throwable t) {
            dismissProgress();
            // The snack bar is skipped once the fragment has no context, because getString would
            // fail without one.
            if (getContext() != null) {
                showSnackBar(getString(R.string.error),
                        getString(R.string.connection_error),
                        -1, R.color.red, null);
            }
        }

        @Override
        public void onSuccess(Response<ResponseBody> response, String service) {
            dismissProgress();
            // A body that parses is logged and followed by a local logout; a missing body or a
            // read failure goes to onError with the same response.
            ResponseBody apiResponse = response.body();
            if (apiResponse != null) {
                try {
                    // Reading the body with string() can throw IOException, which is logged and
                    // routed to onError instead of logging out.
                    com.google.gson.JsonElement serverResponseObj = AppHelpers.parseJsonObject(apiResponse.string());
                    Log.d(ErrorLogger.getStepInfo(), "service: " + service);
                    Log.d(ErrorLogger.getStepInfo(), "response: " + serverResponseObj.toString());
                    logout();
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
        public void onError(Response<ResponseBody> response, String service) {
            dismissProgress();
            int errorCode = response.code();
            String detail = AppHelpers.getErrorMessage(response);
            Log.d(ErrorLogger.getStepInfo(), "service: " + service);
            Log.d(ErrorLogger.getStepInfo(), "code: " + errorCode);
            Log.d(ErrorLogger.getStepInfo(), "response: " + detail);
            // A 401 passes this fragment to a new TokenRefreshHandler, and onRefreshSucceeded then
            // calls requestLogout again. Any other code shows the extracted error detail in red.
            switch (errorCode) {
                case 401:
                    new TokenRefreshHandler(activity, getApiClient(), ProfileSettings.this);
                    break;
                default:
                    dismissProgress();
                    showSnackBar(getString(R.string.error), detail, -1, R.color.red, null);
                    break;
            }
        }
    };


    /**
     * Dismisses the confirmation, then starts the server logout.
     */
    private void onConfirmLogoutClick(View view) {
        dialog.dismiss();
        requestLogout();
    }


    private void onCancelLogoutClick(View view) {
        dialog.dismiss();
    }


    private void onBackClick(View view) {
        navigateToMain();
    }


    @Override
    protected void navigateToMain() {
        Navigation.findNavController(rootView).popBackStack();
    }


    /**
     * Retries the logout after a token refresh; another 401 would start another refresh through
     * onError.
     */
    @Override
    public void onRefreshSucceeded() {
        requestLogout();
    }


    /**
     * One switch drives two tutorial flags and writes both to the same value; onCreateView shows
     * it checked only when both are true.
     */
    private void onTutorialToggled(CompoundButton compoundButton, boolean state) {
        prefs.edit().putBoolean("PREFS_TUTORIAL_AVAILABILITY", state).apply();
        prefs.edit().putBoolean("PREFS_TUTORIAL_OFFLINE", state).apply();
    }


    private void onHoursFormatToggled(CompoundButton compoundButton, boolean state) {
        // Stores the switch state under PREFS_SET_HOURS_FORMAT; when the key is unset it reads as
        // true in onCreateView.
        prefs.edit().putBoolean("PREFS_SET_HOURS_FORMAT", state).apply();
    }


    private void onMilesToggled(CompoundButton compoundButton, boolean state) {
        // Stores the switch state under PREFS_SET_MI; when the key is unset it reads as false.
        prefs.edit().putBoolean("PREFS_SET_MI", state).apply();
    }


    private void onManagePersonalDataClick(View view) {
        Navigation.findNavController(rootView).navigate(
                R.id.action_navigation_profile_settings_to_navigation_manage_personal_dataFragment);
    }


    private void onFilterPreferencesClick(View view){
        Navigation.findNavController(rootView).navigate(
                R.id.action_navigation_profile_settings_to_navigation_filter_preferences_menu);
    }


    private void onAboutClick(View view) {
        Navigation.findNavController(rootView).navigate(
                R.id.action_navigation_profile_settings_to_navigation_profile_about);
    }


    /**
     * This dialog is left cancelable, so back or an outside tap closes it without logging out.
     */
    private void showLogoutDialog(View view) {
        HorizontalAlertDialog builder = new HorizontalAlertDialog(activity,
                getString(R.string.are_you_sure),
                getString(R.string.do_you_want_to_log_out));

        builder.setPositiveButton(getString(R.string.log_out)).
                setOnClickListener(sender -> onConfirmLogoutClick(sender));
        builder.setNegativeButton(getString(R.string.cancel)).
                setOnClickListener(sender -> onCancelLogoutClick(sender));

        dialog = builder.buildDialog();
        dialog.show();
    }


    /**
     * Appends "api/mobile/" straight to the server URL, so that URL is expected to end with a
     * slash. It posts an empty body under the service name "logout" with the current access token,
     * keeps the call for onPause and passes it to showProgress.
     */
    private void requestLogout() {
        ApiRequests apiRequests = new ApiRequests(logoutCallback);

        String url = getApiClient().getServerUrl() + "api/mobile/";

        logoutCall = apiRequests.postEmptyWithToken(getApiClient().getAccessToken(), url, "logout");
        showProgress(logoutCall);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (MainActivity) getActivity();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_profile_settings, container, false);

        // Both the initial switch states and the toggle handlers use the private SP_FILE_TB
        // preferences file.
        prefs = activity.getSharedPreferences("SP_FILE_TB", Context.MODE_PRIVATE);

        Button backButton = rootView.findViewById(R.id.profileSettingsBackButton);

        Switch tutorialSwitch = rootView.findViewById(R.id.profileSettingsTutorialSwitch);
        Switch hoursSwitch = rootView.findViewById(R.id.profileSettingsHoursSwitch);
        Switch milesSwitch = rootView.findViewById(R.id.profileSettingsMilesSwitch);
        TextView aboutLabel = rootView.findViewById(R.id.profileSettingsAboutLabel);
        TextView managePersonalData = rootView.findViewById(R.id.manageMyPersonalData);
        TextView filterPreferences = rootView.findViewById(R.id.filterPreferences);
        TextView aboutButton = rootView.findViewById(R.id.profileSettingsAboutButtonText);
        Button logOutButton = rootView.findViewById(R.id.logOutButton);
        // Label text is the about string filled with the app name and upper-cased with the device
        // locale.
        aboutLabel.setText(getString(R.string.about_app, getString(R.string.app_name)).toUpperCase(Locale.getDefault()));


        // Unset tutorial flags count as true, and the switch is on only if both are true; for
        // example, offline true and availability false shows it off.
        boolean tutorialState = prefs.getBoolean("PREFS_TUTORIAL_OFFLINE", true) &&
                prefs.getBoolean("PREFS_TUTORIAL_AVAILABILITY", true);
        tutorialSwitch.setChecked(tutorialState);

        // An unset hours format defaults to true, and an unset miles flag defaults to false.
        boolean hoursFormatState = prefs.getBoolean("PREFS_SET_HOURS_FORMAT", true);
        hoursSwitch.setChecked(hoursFormatState);

        boolean milesState = prefs.getBoolean("PREFS_SET_MI", false);
        milesSwitch.setChecked(milesState);

        backButton.setOnClickListener(view -> onBackClick(view));

        // Listeners are attached after setChecked, so restoring the stored state does not trigger
        // a write.
        tutorialSwitch.setOnCheckedChangeListener((switch1, state) -> onTutorialToggled(switch1, state));
        hoursSwitch.setOnCheckedChangeListener((switch2, state) -> onHoursFormatToggled(switch2, state));
        milesSwitch.setOnCheckedChangeListener((switch3, state) -> onMilesToggled(switch3, state));

        managePersonalData.setOnClickListener(view -> onManagePersonalDataClick(view));
        filterPreferences.setOnClickListener(view -> onFilterPreferencesClick(view));
        aboutButton.setOnClickListener(view -> onAboutClick(view));

        logOutButton.setOnClickListener(view -> showLogoutDialog(view));

        return rootView;
    }


    @Override
    public void onPause() {
        // Runs for any held call, finished or still pending, and hides the progress before
        // cancelling it.
        if (logoutCall != null) {
            dismissProgress();
            logoutCall.cancel();
        }
        super.onPause();
    }
}
