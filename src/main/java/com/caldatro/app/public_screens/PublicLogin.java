/*
 * Runs the worker login screen: it checks the typed credentials, logs in through the shared API
 * client, and then runs a chain of asynchronous steps. Each step starts the next one from its
 * callback. The chain saves the session and registers the service, then fetches the general GDPR
 * consent, which leads either to the terms screen or on to the profile picture check. After that
 * come the selfie upload, device push registration, an optional Intercom hash, Intercom
 * identification and an optional openings request, and the chain ends by opening MainActivity. The
 * steps share the fields username, jobId, runningTask, apiCall and alertDialog, so each step reads
 * what an earlier one stored. The screen also lets the user pick a server region, and a username
 * of "custom-mode" opens a server picker.
 */
package com.caldatro.app.public_screens;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.navigation.Navigation;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.caldatro.app.MainActivity;
import com.caldatro.app.api.HttpUtils;
import com.caldatro.app.api.ServerRequestTask;
import com.caldatro.app.api.WorkerApiClient;
import com.caldatro.app.help.HelpDialog;
import com.caldatro.app.network.ApiCallback;
import com.caldatro.app.network.ApiRequests;
import com.caldatro.app.data.SessionManager;
import com.caldatro.app.model.Session;
import com.caldatro.app.terms_conditions.TermsAndConditionsActivity;
import com.caldatro.app.tools.ErrorLogger;
import com.caldatro.app.tools.AppHelpers;
import com.caldatro.app.tools.HorizontalAlertDialog;
import com.caldatro.app.tools.PickerDialogFragment;
import com.caldatro.hws.workerapp.R;
import com.urbanairship.UAirship;

import okhttp3.ResponseBody;

import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.UserAttributes;
import io.intercom.android.sdk.identity.Registration;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Lifecycle order matters: onCreate caches the hosting activity, onCreateView binds views and
 * reads arguments, onStart may resume a login that already finished elsewhere, and onResume
 * reloads the stored server before refreshing the UI.
 */
public class PublicLogin extends PublicFragment {

    /**
     * Properties
     */
    private View rootView;
    private Button loginButton;
    private TextView forgotPasswordLink;
    private RelativeLayout serverLayout;
    private TextView serverText;
    private EditText usernameField;
    private EditText passwordField;
    private PublicActivity publicActivity;
    /**
     * Holds either a region label shown in serverText or an environment name, seeded from the
     * fragment arguments and overwritten by updateServerRegion and setServerName.
     */
    private String serverName;
    /**
     * Holds the most recently started server task; each step in the login chain reassigns it, so
     * onPause cancels only the step currently running.
     */
    private ServerRequestTask runningTask;
    /**
     * The last Retrofit call started by this screen, either the consent request or the openings
     * request; onResume treats a cancelled call as a reason to leave the screen.
     */
    private Call<ResponseBody> apiCall;
    /**
     * Set by attemptLogin or onStart and read later by the callbacks, which run after the field
     * may have changed.
     */
    private String username;
    private ProgressDialog progressDialog;
    /**
     * Empty string means no job to open; it comes from the arguments and can be replaced by the
     * job id in the session's assignment data.
     */
    private String jobId;
    /**
     * Shared by the picture dialog and the consent error dialog, so whichever was shown last is
     * the one onPause and the click handlers dismiss.
     */
    private AlertDialog alertDialog;
    private HelpDialog intercomPopup;

    /**
     * Attempt log in
     */
    private void attemptLogin() {
        // Retrieve the username and password from the EditText views
        username = usernameField.getText().toString();
        // Neither value is trimmed here; the username watcher already strips spaces as they are
        // typed, while the password is sent exactly as typed.
        String password = passwordField.getText().toString();
        // Validate username and password
        if (validateUsername(username) && validatePassword(password)) {
            // Executing the login in a background process
            ErrorLogger.setCustomKey("username", this.username);
            // When validation fails nothing is sent, and the validators re-enable the button that
            // onLoginClick disabled; otherwise the outcome arrives in onLoginResult.
            runningTask = getApiClient().login(username, password, false, this::onLoginResult);
        }
    }

    /**
     * Dispatches on the login task's result code, where 3 means success and 5 means the server
     * configuration changed; every other code is treated as a failure.
     */
    private void onLoginResult(int resultCode, String message) {
        switch (resultCode) {
            case 3: // Ok
                // The username field is read again here rather than passed in, so the stored field
                // value from attemptLogin is what gets saved as the app user.
                startAppLogin(username);
                break;

            case 5: // Config Failed
                // After a configuration change the credentials are cleared and the button text is
                // refreshed, because the button shows the current server mode when it is not the
                // live server.
                usernameField.setText("");
                passwordField.setText("");
                updateLoginButtonText();
                showSnackBar(getString(R.string.server_now_pointing_to), message,
                        -1, R.color.yellow);
                hideProgress();
                break;
            default: // Errors
                hideProgress();
                // For 401 error code
                if (message.contentEquals("{\"error\":\"invalid_grant\"}")) {
                    showSnackBar("", getString(R.string.credentials_error), -1, R.color.red);
                } else {
                    showSnackBar(this.getString(R.string.login_process_failed), message, -1, R.color.red);
                }
                break;
        }
    }

    /**
     * Register app in Urban Airship Service
     * @param username: user name
     */
    private void registerDevice(String username) {
        // Reads the push channel id; it can be empty before the channel is created.
        String uaToken = UAirship.shared().getChannel().getId();
        // An empty id is replaced by the literal "FAILED", so the registration request is still
        // sent rather than skipped.
        uaToken = com.urbanairship.util.UAStringUtil.isEmpty(uaToken) ? "FAILED" : uaToken;
        Log.d(ErrorLogger.getStepInfo(), "UA: " + uaToken);
        // The lambda captures username so that the later steps still know who is logging in after
        // this method returns.
        runningTask = getApiClient().registerDevice(uaToken, true, (resultCode, message) ->
                onDeviceRegisterResult(username, resultCode, message));
    }

    /**
     * Continues the chain after device registration; on success, only the live server needs an
     * Intercom hash before identification, and other servers go straight to identification.
     */
    private void onDeviceRegisterResult(String username, int resultCode, String message) {
        if (resultCode == 3) {
            if (getApiClient().isLiveServer()) {
                runningTask = getApiClient().requestIntercomHash((resultCode2, message2) -> onIntercomHashResult(username, resultCode2, message2));
            } else {
                loginIntercomUser(username);
            }
        } else {
            // Error! During new device register action
            Log.e(ErrorLogger.getStepInfo(), "Error! During new device register action: " + message);
            // showError clears the API client session, and clearSessionData then clears the local
            // session as well, so a failed registration leaves the user logged out.
            showError(getString(R.string.device_registration_error), R.color.red);
            clearSessionData();
        }
    }

    private void onIntercomHashResult(String username, int resultCode, String message) {
        if (resultCode == 3) {
            // Intercom secure mode is ON
            getPreferences().edit().putBoolean("PREFS_INTERCOM_SECURE_MODE", true).commit();
            loginIntercomUser(username);
        } else {
            // Error! During get Intercom hash action
            Log.e(ErrorLogger.getStepInfo(), "Error! During get Intercom hash action: " + message);
            // A hash failure stops the chain here, so loginIntercomUser is not called and
            // MainActivity is not opened.
            showError(getString(R.string.snack_bar_intercom_hash_error_login), R.color.red);
        }
    }

    private void loginIntercomUser(String userName) {
        //Intercom secure mode OFF or ON
        Intercom.client().registerIdentifiedUser(new Registration().withUserId(userName.toLowerCase(Locale.ROOT)));
        getPreferences().edit().putString("PREFS_INTERCOM_USER", userName.toLowerCase(Locale.ROOT)).commit();
        UserAttributes userAttributes = new UserAttributes.Builder().withCustomAttribute("IS_WORKER", "YES").build();
        Intercom.client().updateUser(userAttributes);

        // A job id stored in the session's assignment data takes precedence over the one passed in
        // the arguments.
        Map<Object, Object> data = SessionManager.getInstance().getAssignmentData();
        if (data != null && data.size() > 0) {
            if(data.get("E_JOB_ID") != null) {
                // The stored value must be a boxed Long for this cast; it is converted to its
                // decimal text, for example 42L becomes "42".
                jobId = String.valueOf(((long)data.get("E_JOB_ID")));
                // The assignment data is cleared once read, so the same job is not opened again on
                // a later login.
                SessionManager.getInstance().clearAssignmentData();
            }
        }

        // The literal text "null" is treated like an empty id, so only a real id triggers the
        // openings request; otherwise the chain ends by opening MainActivity directly.
        if (!jobId.isEmpty() && !jobId.contentEquals("null")) {
            fetchOpenings();
        } else {
            hideProgress();
            startActivity(new Intent(publicActivity, MainActivity.class));
            finishActivity();
        }
    }

    /**
     * Register user in back office
     * @param username: a username
     */
    private void startAppLogin(String username) {
        // Save current username
        getPreferences().edit().putString("PREFS_APP_USER", username).commit();
        // The session object must exist before the consent step, because that step writes the
        // consent status into the current user.
        saveUserInfo();
        runningTask = getApiClient().requestServiceRegistration(
                (resultCode, serviceRegisterMessage) -> onServiceRegisterResult(resultCode, serviceRegisterMessage));
    }

    /**
     * On success the login spinner is hidden first, because fetchGdprConsent shows its own
     * progress dialog for the consent request.
     */
    private void onServiceRegisterResult(int resultCode, String serviceRegisterMessage) {
        if (resultCode == 3) {
            hideProgress();
            fetchGdprConsent();
        } else {
            showError(serviceRegisterMessage, R.color.red);
        }
    }

    /**
     * Get user information and store it in a Session object
     */
    private void saveUserInfo() {
        // The client is read from the application object; if it is null, the login state is gone
        // and the app restarts from the splash screen instead of building a session.
        WorkerApiClient client = getGlobalClass().getApiClient();
        Session sessionObj;
        if (client == null) {
            // Restart from the splash screen
            startActivity(new Intent(publicActivity, SplashScreen.class));
            finishActivity();
        } else {
            // The session is built from the tokens and profile fields the client holds after
            // login, together with the username typed on this screen.
            sessionObj = new Session(client.getAccessToken(), client.getRefreshToken(),
                    client.getFirstName(), client.getMiddleName(), client.getLastName(),
                    username, client.getEmail(), client.getPhone());
            sessionObj.setServerUrl(client.getServerUrl());
            // The server mode is stored by its enum name.
            sessionObj.setCustomMode(client.getServerMode().name());
            SessionManager.getInstance().setCurrentUser(sessionObj);
        }
    }

    /**
     * Fetch general GDPR consent from Back office service
     */
    private void fetchGdprConsent() {
        // The base URL must end in a slash, since the path segments are appended to it directly;
        // the endpoint name is then passed separately to the request helper.
        String url = getApiClient().getServerUrl() + "api/mobile/";

        // A new dialog is created for each request, replacing the one created in bindViews.
        progressDialog = new ProgressDialog(getContext(), R.style.CustomProgressDialogTheme);

        // Make request
        apiCall = new ApiRequests(openingsCallback).postEmptyWithToken(getApiClient().getAccessToken(), url, "gdpr/generalGdpr");

        AppHelpers.showProgressDialog(0, progressDialog, publicActivity, apiCall);
    }

    /**
     * Handles the response to the general consent request started in fetchGdprConsent, even though
     * the field is named for openings.
     */
    private final ApiCallback openingsCallback = new ApiCallback() {
        // Shows a dialog with a single close button that cannot be cancelled; it is stored in
        // alertDialog so onPause can dismiss it.
        private void showErrorDialog(String title, String message) {
            HorizontalAlertDialog builder = new HorizontalAlertDialog(publicActivity, title, message);
            builder.setNeutralButton(getString(R.string.close).toUpperCase(Locale.getDefault()))
                    .setOnClickListener(view -> dismissErrorDialog(view));
            alertDialog = builder.buildDialog();
            alertDialog.setCancelable(false);
            alertDialog.show();
        }

        private void dismissErrorDialog(View view) {
            alertDialog.dismiss();
        }

        @Override
        public void onFailure(Throwable throwable) {
            AppHelpers.hideDialog(progressDialog, publicActivity);
            // The callback can arrive after the fragment has been detached, and getString would
            // then fail, so the dialog is shown only while a context exists.
            if (getContext() != null) {
                showErrorDialog(getString(R.string.error), getString(R.string.connection_error));
            }
        }

        @Override
        public void onSuccess(Response<ResponseBody> response, String url) {
            AppHelpers.hideDialog(progressDialog, publicActivity);
            // Get response body as string
            ResponseBody apiResponse = response.body();
            // A successful status with no body is handled like an HTTP error.
            if (apiResponse == null) {
                onError(response, url);
                return;
            }

            try {
                JsonObject responseStr = AppHelpers.parseJsonObject(apiResponse.string());
                // The response is expected to have the shape
                // {"data":{"results":{"generalConsents":{...}}}}.
                JsonObject results = responseStr.getAsJsonObject("data").getAsJsonObject("results");
                JsonObject generalConsents = results.getAsJsonObject("generalConsents");

                // Both a missing consent key and an explicit JSON null count as a bad response,
                // and showError then clears the API session.
                if (!generalConsents.has("caldatroConsent") || generalConsents.get("caldatroConsent").isJsonNull()) {
                    showError(getString(R.string.bad_response), R.color.red);
                } else {
                    String status = generalConsents.getAsJsonObject("caldatroConsent").get("status").getAsString();
                    SessionManager.getInstance().getCurrentUser().setConsentStatus(status);
                    // The whole session, now including the consent status, is persisted as JSON in
                    // private preferences under the key "SESSION".
                    AppHelpers.putStringPref(publicActivity.getSharedPreferences("SP_FILE_TB",
                            Context.MODE_PRIVATE), "SESSION", SessionManager.getInstance().getCurrentUser().toSessionJson().toString());
                    // The comparison is exact and case-sensitive, so any other status, such as
                    // "accepted" or "PENDING", leads to the terms screen.
                    if ("ACCEPTED".equals(status)) {
                        // GDPR accepted, proceed to the Home screen
                        proceedAfterLogin();
                    } else {
                        // User has not given their consent yet, proceed to T&Cs screen
                        Intent termsIntent = new Intent(publicActivity, TermsAndConditionsActivity.class);
                        // The flag tells the terms screen that it was opened from login.
                        termsIntent.putExtra("FromLogIn", true);
                        startActivity(termsIntent);
                        finishActivity();
                    }
                }
            } catch (IOException e) {
                Log.e(ErrorLogger.getStepInfo(), "Exception", e);
                ErrorLogger.logError("Exception", e);
                showErrorDialog(getString(R.string.error), e.getMessage());
            }
        }

        @Override
        public void onError(Response<ResponseBody> response, String url) {
            AppHelpers.hideDialog(progressDialog, publicActivity);
            String errorText = AppHelpers.getErrorMessage(response);
            showErrorDialog(getString(R.string.error), errorText);
        }
    };

    /**
     * Handles the openings response, and every outcome opens MainActivity: success passes jobId,
     * while failures pass an empty job id together with a "FAILED" extra that holds the error
     * text.
     */
    private final ApiCallback loginCallback = new ApiCallback() {
        @Override
        public void onFailure(Throwable throwable) {
            hideProgress();
            Intent i = new Intent(publicActivity, MainActivity.class);
            i.putExtra("E_JOB_ID", "");
            // A network failure has no response text, so the fixed word "error" is passed instead.
            i.putExtra("FAILED", "error");
            startActivity(i);
            finishActivity();
        }

        @Override
        public void onSuccess(Response<ResponseBody> response, String url) {
            hideProgress();
            ResponseBody apiResponse = response.body();
            if (apiResponse == null) {
                onError(response, url);
                return;
            }
            try {
                // The parsed body is used only for logging; MainActivity receives the job id, not
                // the response.
                JsonElement responseStr = AppHelpers.parseJsonObject(apiResponse.string());
                Log.d(ErrorLogger.getStepInfo(), "service: " + url);
                Log.d(ErrorLogger.getStepInfo(), "response: " + responseStr.toString());
                Intent i = new Intent(publicActivity, MainActivity.class);
                i.putExtra("E_JOB_ID", jobId);
                startActivity(i);
                finishActivity();
            } catch (IOException e) {
                Log.e(ErrorLogger.getStepInfo(), "Exception", e);
                ErrorLogger.logError("Exception", e);
                // If the body cannot be read, the case is routed to onError, which still opens
                // MainActivity but with the error extra.
                onError(response, url);
            }
        }

        @Override
        public void onError(Response<ResponseBody> response, String url) {
            // error case
            int statusCode = response.code();
            // The error text is taken from the response before the screen closes, so that
            // MainActivity can receive it.
            String errorText = AppHelpers.getErrorMessage(response);
            Log.d(ErrorLogger.getStepInfo(), "service: " + url);
            Log.d(ErrorLogger.getStepInfo(), "code: " + statusCode);
            Log.d(ErrorLogger.getStepInfo(), "response: " + errorText);
            hideProgress();
            Intent i = new Intent(publicActivity, MainActivity.class);
            i.putExtra("E_JOB_ID", "");
            i.putExtra("FAILED", errorText);
            startActivity(i);
            finishActivity();
        }
    };

    /**
     * Posts {"id": jobId}, with jobId sent as a JSON string, to the openings endpoint using the
     * access token; the response goes to loginCallback.
     */
    private void fetchOpenings() {
        // Here the path already includes "api/mobile/", unlike fetchGdprConsent, which adds it to
        // the base URL.
        String url = getApiClient().getServerUrl();

        // Make request
        ApiRequests request = new ApiRequests(loginCallback);
        JsonObject json  = new JsonObject();
        json.addProperty("id", jobId);
        apiCall = request.postJsonWithToken(getApiClient().getAccessToken(), url, "api/mobile/openings", json);
    }

    /**
     * Take selfie, send it to back office, then register user into Urban Airship service
     * @param username: user name
     */
    private void takeSelfie(final String username){
        // Opens the camera, and the result arrives in onSelfieResult with the username captured.
        openSelfieCamera((resultCode, data) -> onSelfieResult(username, resultCode, data));
    }

    private void onSelfieResult(String username, int resultCode, Intent data) {
        // This dismisses whatever dialog is stored in alertDialog; the progress state is then
        // restored while the upload runs.
        alertDialog.dismiss();
        showProgress();
        if (resultCode == Activity.RESULT_OK) {
            // The camera screen returns the saved picture location as a string extra.
            String pictureUri = data.getExtras().getString("E_CAMERA_PICTURE_URI");
            // Upload the picture, then continue depending on the upload result
            new ProfilePictureTask(pictureUri, getApiClient(),
                    uploadResult -> onPictureUploadResult(username, uploadResult)).execute();
        } else {
            // Cancelling the camera counts as a failed login, because showError clears the API
            // session.
            showError(getString(R.string.you_must_take_selfie), R.color.yellow);
        }
    }

    /**
     * Upload result codes: 2 continues the chain with device registration, while 0, 1 and any
     * other value stop it with the same login error.
     */
    private void onPictureUploadResult(String username, int resultCode) {
        switch (resultCode) {
            case 2:
                registerDevice(username);
                break;
            case 0:
            case 1:
                showError(getString(R.string.snack_bar_login_error_message), R.color.red);
                break;
            default:
                Log.e(ErrorLogger.getStepInfo(), "Code not supported: " + resultCode);
                showError(getString(R.string.snack_bar_login_error_message), R.color.red);
                break;
        }
    }

    /**
     * Open the Back office page to reset the password
     */
    private void forgotAndChangePassword() {
        Intent i = new Intent(Intent.ACTION_VIEW);
        // Opens the password reset page of the selected server in an external viewer, so the reset
        // flow follows the server the user picked.
        i.setData(Uri.parse(getApiClient().getServerUrl() + "resetting/request"));
        startActivity(i);
    }

    /***********************************************************************************************
     * Helpers
     ***********************************************************************************************/

    /**
     * Validate username
     * @param username: the username to check
     * @return True if the username is valid, otherwise false
     */
    private boolean validateUsername(String username) {
        // Because onLoginClick disables the button before validating, a failed check must
        // re-enable it here, or the user could not try again.
        if (username.isEmpty()) {
            showSnackBarWithColor(getString(R.string.login_process_failed),
                    getString(R.string.invalid_username),
                    -1, R.color.white, R.color.red);
            loginButton.setEnabled(true);
        }
        return !username.isEmpty();
    }

    /**
     * Validate password
     * @param password: the password to check
     * @return True if the password is valid, otherwise false
     */
    private boolean validatePassword(String password) {
        // Applies the same rule as validateUsername, so the button is re-enabled and the user can
        // retry after an empty password.
        if (password.isEmpty()) {
            showSnackBarWithColor(getString(R.string.login_process_failed),
                    getString(R.string.please_enter_your_password),
                    -1, R.color.white, R.color.red);
            loginButton.setEnabled(true);
        }
        return !password.isEmpty();
    }

    private String serverToMode(String serverUrl) {
        if (serverUrl.contains("app_docker.php")) {
            return "docker-mode";
        } else if (AppHelpers.isValidIpUrl(serverUrl)) {
            return "custom-mode";
        } else if (serverUrl.equals("https://prod.example/")) {
            return "eu-mode";
        } else {
            // Any URL that matches none of the cases, including an empty one, gives an empty mode.
            switch (serverUrl) {
                case "https://eu.example/":
                    return "apac-mode";
                case "https://prod.example/":
                    return "us-mode";
                case "https://qa1.example/":
                    return "qa1-mode";
                case "https://qa2.example/":
                    return "qa2-mode";
                case "https://qa3.example/":
                    return "qa3-mode";
                case "https://qa4.example/":
                    return "qa4-mode";
                case "https://qa5.example/":
                    return "qa5-mode";
                case "https://staging.example/":
                    return "stag-mode";
                case "https://dev1.example/":
                    return "dev1-mode";
                case "https://dev2.example/":
                    return "dev2-mode";
                case "https://dev3.example/":
                    return "dev3-mode";
                case "https://dev4.example/":
                    return "dev4-mode";
                case "https://dev5.example/":
                    return "dev5-mode";
                case "https://dev6.example/":
                    return "dev6-mode";
                default:
                    return "";
            }
        }
    }

    /**
     * Hide progress dialog and update UI elements
     */
    private void hideProgress() {
        // Re-enabling the button is what ends the busy state on this screen; refreshScreen is
        // inherited from the parent fragment.
        loginButton.setEnabled(true);
        refreshScreen();
    }

    /**
     * Update UI elements depending on the server setup
     */
    private void refreshServerUi() {
        // Use the stored region, otherwise the device country
        serverName = SessionManager.getInstance().getFilterText();
        // When no region is stored yet, the device country code is used instead, for example "GB".
        if (serverName.isEmpty()) {
            updateServerRegion(Locale.getDefault().getCountry());
        } else {
            updateServerRegion(serverName);
        }

        // Set layout login items depending on server
        int layoutStatus = getApiClient().isLiveServer() ?
                View.VISIBLE : View.INVISIBLE;

        // INVISIBLE rather than GONE keeps the layout space reserved, so the other views do not
        // shift when the server changes.
        serverLayout.setVisibility(layoutStatus);
    }

    /**
     * Set server region text and server mode depending on the country code or region name
     */
    private void updateServerRegion(String serverName) {
        // Acts only in the three custom region modes; it turns a country code or region name into
        // a display label and the matching mode.
        WorkerApiClient.ServerMode mode = getApiClient().getServerMode();

        if (mode == WorkerApiClient.ServerMode.CUSTOM_MODE_EU || mode == WorkerApiClient.ServerMode.CUSTOM_MODE_US
                || mode == WorkerApiClient.ServerMode.CUSTOM_MODE_APAC) {
            if (AppHelpers.isAmericasCountry(serverName)) {
                serverText.setText(getString(R.string.north_america));
                getApiClient().setServerMode(WorkerApiClient.ServerMode.CUSTOM_MODE_US);
            } else if (serverName.contentEquals(Locale.UK.getCountry())) {
                serverText.setText(getString(R.string.united_kingdom));
                getApiClient().setServerMode(WorkerApiClient.ServerMode.CUSTOM_MODE_EU);
            } else if (AppHelpers.isAsiaPacificCountry(serverName)) {
                serverText.setText(getString(R.string.asia_pacific));
                getApiClient().setServerMode(WorkerApiClient.ServerMode.CUSTOM_MODE_APAC);
            } else {
                // Any name not matched above, including a stored "Europe" label, selects the EU
                // mode.
                serverText.setText(getString(R.string.europe));
                getApiClient().setServerMode(WorkerApiClient.ServerMode.CUSTOM_MODE_EU);
            }

            // The field now holds the displayed label rather than the code, so saveCountry later
            // receives a label.
            this.serverName = serverText.getText().toString();
        }
    }

    /**
     * Show picture dialog after log in
     * @param username: the logged in user name
     */
    private void showPictureDialog(String username) {
        // The login spinner is hidden because this dialog waits for the user.
        hideProgress();
        // Show Alert
        HorizontalAlertDialog builder = new HorizontalAlertDialog(publicActivity,
                getString(R.string.you_must_take_picture), getString(R.string.your_agency_will_use_this_picture));
            // The only button is OK, and the dialog cannot be cancelled, so the user has to take
            // the selfie to continue.
            builder.setPositiveButton(getString(R.string.ok))
                .setOnClickListener(view -> onPictureDialogConfirmed(username, view));
        // The dialog is stored in alertDialog so that onPictureDialogConfirmed and onPause can
        // dismiss it.
        alertDialog = builder.buildDialog();
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    /**
     * Set the passed in server name and the server mode depending on the name
     * @param name: the user selected server name
     */
    private void setServerName(String name) {
        // Like updateServerRegion, it acts only in a custom region mode; in any other mode the
        // picked name is ignored.
        WorkerApiClient.ServerMode mode = getApiClient().getServerMode();

        if (mode == WorkerApiClient.ServerMode.CUSTOM_MODE_EU || mode == WorkerApiClient.ServerMode.CUSTOM_MODE_US
                || mode == WorkerApiClient.ServerMode.CUSTOM_MODE_APAC) {
            this.serverName = name;
            serverText.setText(name);
            if (name.contentEquals(getString(R.string.north_america))) {
                getApiClient().setServerMode(WorkerApiClient.ServerMode.CUSTOM_MODE_US);
            } else if (name.contentEquals(getString(R.string.asia_pacific))) {
                getApiClient().setServerMode(WorkerApiClient.ServerMode.CUSTOM_MODE_APAC);
            } else {
                // The United Kingdom label and any other label fall back to the EU mode.
                getApiClient().setServerMode(WorkerApiClient.ServerMode.CUSTOM_MODE_EU);
            }

            // The chosen mode is persisted under "TB_API_SP_SERVER_CODE".
            AppHelpers.putStringPref(preferences, "TB_API_SP_SERVER_CODE",
                    getApiClient().getServerMode().toString());
        }
    }

    /**
     * Save servers flag name selected by user
     * @param serverName: server name
     */
    private void saveCountry(String serverName) {
        // Stores a country code for North America and the United Kingdom, but a region label for
        // Asia Pacific; any other name, including an empty one, stores the Europe label.
        // refreshServerUi feeds this value back into updateServerRegion.
        if (getString(R.string.north_america).equals(serverName)) {
            // Set: US country code
            SessionManager.getInstance().setFilterText(Locale.US.getCountry());
        } else if (getString(R.string.united_kingdom).equals(serverName)) {
            // Set: UK country code
            SessionManager.getInstance().setFilterText(Locale.UK.getCountry());
        } else if (getString(R.string.asia_pacific).equals(serverName)) {
            // Set: APAC region name
            SessionManager.getInstance().setFilterText(getString(R.string.asia_pacific));
        } else {
            SessionManager.getInstance().setFilterText(getString(R.string.europe));
        }
    }

    private void showServerPicker() {
        // A hidden picker, reached only by typing "custom-mode" as the username.
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(publicActivity);
        builderSingle.setTitle("Select a server");

        //list of items
        final String[] serverArray = new String[] {
                "https://prod.example/", "https://prod.example/",
                "https://eu.example/", "https://qa1.example/",
                "https://qa2.example/", "https://qa3.example/",
                "https://qa4.example/", "https://qa5.example/",
                "https://staging.example/", "https://dev1.example/",
                "https://dev2.example/", "https://dev3.example/",
                "https://dev4.example/", "https://dev5.example/",
                "https://dev6.example/", "http://10.0.2.2:8080/",
                "CUSTOM"};

        // The index `which` selects a case in onServerSelected, so the order of this array must
        // stay in step with those cases; "CUSTOM" is index 16.
        builderSingle.setItems(serverArray, (dialog, which) -> onServerSelected(dialog, which));
        builderSingle.create().show();
    }

    /**
     * Points the app at the given URL in CUSTOM mode and saves it under "custom_url", which
     * applyStoredServer reads back on every resume.
     */
    private void applyCustomServer(String serverUrl) {
        SessionManager.getInstance().resetFilterText(serverUrl);
        getApiClient().setServerMode(WorkerApiClient.ServerMode.CUSTOM);
        AppHelpers.putStringPref(preferences, "custom_url", serverUrl);
    }

    private AlertDialog.Builder buildCustomServerDialog() {
        AlertDialog.Builder alertDialog2 = new AlertDialog.Builder(publicActivity);
        alertDialog2.setTitle("Input custom server");
        LayoutInflater layoutInflaterAndroid = publicActivity.getLayoutInflater();
        // The view is inflated without a parent because the dialog supplies its own container.
        @SuppressLint("InflateParams") View dialogView = layoutInflaterAndroid.inflate(R.layout.dialog_input_text, null);
        EditText userInput = dialogView.findViewById(R.id.input);

        alertDialog2.setView(dialogView);
        // The field is prefilled with the last custom URL so it can be edited.
        userInput.setText(AppHelpers.getStringPref(preferences, "custom_url"));
        alertDialog2.setPositiveButton(R.string.ok, (dialog, which) -> onCustomServerEntered(userInput, dialog, which));
        alertDialog2.setNegativeButton(R.string.cancel, ((dialog, which) -> dialog.cancel()));
        return alertDialog2;
    }

    /**
     * Display a login error and clear the session
     * @param errorMsg: error message
     * @param color: the color for the text
     */
    private void showError(String errorMsg, int color) {
        // Besides showing the message, it clears the API client session, so any step that fails
        // here sends the user back to the start of the login.
        hideProgress();
        showSnackBar(getString(R.string.login_process_failed), errorMsg, -1, color);
        getApiClient().clearSession();
    }

    /**
     * Load the stored server and update UI
     */
    private void applyStoredServer() {
        // Retrieve the server saved preference to set the app urls depending on the user
        // selected server
        String url = AppHelpers.getStringPref(preferences, "custom_url");
        // Runs on every resume. The saved URL may be empty, and serverToMode then returns "".
        SessionManager.getInstance().resetFilterText(url);
        String mode = serverToMode(url);
        // The mode derived from the URL is applied as an override together with the fixed
        // "activated" value.
        getApiClient().applyModeOverride(mode, "activated");
        // The name is derived from the URL only when no server name came from the arguments or an
        // earlier pick.
        serverName = "".equals(serverName) ? HttpUtils.getEnvironmentMode(url) : serverName;
    }

    @Override
    protected void signOut() {
        // Leaving this screen only pops the navigation back stack; it does not clear any session.
        Navigation.findNavController(rootView).popBackStack();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be a PublicActivity, or this cast throws.
        this.publicActivity = (PublicActivity) getActivity();
    }

    /**
     * OnCreateView fragment override method.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_public_login, container, false);

        // The views must be bound before the listeners below and the resume logic use them.
        bindViews();

        Bundle bundle = this.getArguments();
        if (bundle != null) {
            // Missing extras default to empty strings, which later code treats as no job and no
            // server name.
            jobId = bundle.getString("E_JOB_ID", "");
            serverName = bundle.getString("E_SERVER_NAME", "");
        } else {
            jobId = "";
            serverName = "";
        }

        ImageButton backButton = rootView.findViewById(R.id.loginHeaderBackButton);

        backButton.setOnClickListener(this::onBackClick);
        serverLayout.setOnClickListener(this::onServerClick);

        usernameField.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Doesn't matter
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Doesn't matter
            }

            @Override
            public void afterTextChanged(Editable s) {
                String value = s.toString().replace(" ", "");
                // The text is reset only when a space was actually removed; setText triggers this
                // watcher again, and the second pass finds nothing to change, which ends the loop.
                if (!s.toString().equals(value)) {
                    usernameField.setText(value);
                    // Moves the cursor to the end, since setText would otherwise leave it at the
                    // start.
                    usernameField.setSelection(value.length());
                }
            }
        });

        loginButton.setOnClickListener(this::onLoginClick);
        forgotPasswordLink.setOnClickListener(this::onForgotPasswordClick);

        LinearLayout termsLinkLayout = rootView.findViewById(R.id.loginTermsLinkLayout);

        termsLinkLayout.setOnClickListener(this::onTermsClick);

        Button intercomChatButton = rootView.findViewById(R.id.loginIntercomChatButton);

        intercomChatButton.setOnClickListener(this::onIntercomClick);

        return rootView;
    }

    @Override
    public void onPause() {
        // Cancels the running chain step so its callback cannot touch the UI while the screen is
        // paused.
        if (runningTask != null) {
            runningTask.cancel(true);
        }

        if(alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }

        if(intercomPopup != null && intercomPopup.getDialog().isShowing()) {
            intercomPopup.getDialog().dismiss();
        }

        // Leaves the button enabled when the user returns.
        hideProgress();

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A cancelled request means the login chain was cut off, so the screen is left rather than
        // resumed mid-flow.
        if (apiCall != null && apiCall.isCanceled()) {
            signOut();
        }
        // The stored server must be applied first, because the two calls after it read the server
        // mode.
        applyStoredServer();
        updateLoginButtonText();
        refreshServerUi();
    }

    private void updateLoginButtonText() {
        // On a non-live server the button shows the mode name instead of the login label, which
        // makes the active server visible.
        String buttonText = getApiClient().isLiveServer() ?
                publicActivity.getString(R.string.log_in) : getApiClient().getServerMode().toString();

        loginButton.setText(buttonText);
    }

    @Override
    public void onStart() {
        super.onStart();

        Bundle bundle = this.getArguments();
        // The flag is reset in the arguments bundle, so a later onStart does not repeat the login
        // continuation.
        if (bundle != null && bundle.getBoolean("GoOnWithLogIn")) {
            // Set false
            bundle.putBoolean("GoOnWithLogIn", false);

            // Get user_name. First try the current session user, otherwise get it from
            // API client stored preference
            SessionManager sManager = SessionManager.getInstance();
            // The username comes from the current session if there is one, otherwise from
            // "PREFS_APP_USER", which startAppLogin saves.
            username = sManager.getCurrentUser() != null ? sManager.getCurrentUser().getUsername()
                    : getPreferences().getString("PREFS_APP_USER", "");
            // User is logged in, proceed to the Home screen
            proceedAfterLogin();
        }
    }

    /**
     * Depending on whether the user has a prof pic continue to the Home screen or show the picture
     * dialog if they do not
     */
    private void proceedAfterLogin() {
        // Users without a profile picture must take a selfie first; users with one go straight to
        // device registration.
        showProgress();
        if (!getApiClient().getInitialPic()) {
            // A profile picture does not exist, show the picture dialog
            showPictureDialog(username);
        } else {
            // Profile picture exists, register the device and continue to Home screen
            registerDevice(username);
        }
    }

    private void bindViews() {
        // This dialog is replaced later by the one fetchGdprConsent creates.
        progressDialog = new ProgressDialog(publicActivity, R.style.CustomProgressDialogTheme);
        serverLayout = rootView.findViewById(R.id.loginServerLayout);
        serverText = rootView.findViewById(R.id.loginServerText);
        loginButton = rootView.findViewById(R.id.loginLogButton);
        usernameField = rootView.findViewById(R.id.loginUsernameEditText);
        passwordField = rootView.findViewById(R.id.loginPasswordEditText);
        forgotPasswordLink = rootView.findViewById(R.id.loginForgotPasswordLink);
    }

    private void onBackClick(View v) {
        signOut();
    }

    private void onServerClick(View view) {
        // Lists the region names from resources; the chosen one goes to setServerName.
        PickerDialogFragment pickerView = PickerDialogFragment.newInstance(getResources().getStringArray(R.array.serverLocations), 0.45);
        pickerView.setPositiveListener(getString(R.string.done), result -> onServerChosen(pickerView, result));
        pickerView.setNegativeListener(getString(R.string.cancel), view1 -> pickerView.dismiss());
        pickerView.show(getChildFragmentManager(), "pick");
     }

    private void onLoginClick(View v) {
        // Disabled to stop a double submit; each later path re-enables it, through the validators,
        // hideProgress, or the picker branch below.
        loginButton.setEnabled(false);
        // The region is saved before logging in, so the filter text matches the server the request
        // goes to.
        saveCountry(serverText.getText().toString());
        String username = usernameField.getText().toString().trim();
        // Only the trimmed username is compared, so " custom-mode " also opens the picker, and no
        // login is attempted.
        if ("custom-mode".equals(username)) {
            loginButton.setEnabled(true);
            showServerPicker();
        } else {
            attemptLogin();
        }
    }

    private void onForgotPasswordClick(View v) {
        forgotAndChangePassword();
    }

    private void onTermsClick(View view) {
        Intent termsIntent = new Intent(publicActivity, TermsAndConditionsActivity.class);
        termsIntent.putExtra("hideBottomButtons", true);
        startActivity(termsIntent);
    }

    private void onIntercomClick(View view) {
        // The help dialog is given the current alertDialog, which may be null.
        intercomPopup = new HelpDialog(publicActivity, alertDialog);
        intercomPopup.show();
    }

    private void onPictureDialogConfirmed(String username, View view) {
        // The picture dialog is closed before the camera opens.
        alertDialog.dismiss();
        takeSelfie(username);
    }

    private void onServerChosen(PickerDialogFragment pickerView, String result) {
        setServerName(result);
        pickerView.dismiss();
    }

    /**
     * Each case points the app at one server and prepares the mode name and the "activated"
     * string; after the switch they are placed in the fields and a login is attempted with them.
     */
    private void onServerSelected(DialogInterface dialogInterface, int which) {
        String password = "";
        String mode = "";

        switch (which) {
            case 0:
                applyCustomServer("https://prod.example/");
                mode = "eu-mode";
                password = getString(R.string.activated);
                break;
            case 1:
                applyCustomServer("https://prod.example/");
                mode = "us-mode";
                password = getString(R.string.activated);
                break;
            case 2:
                applyCustomServer("https://eu.example/");
                mode = "apac-mode";
                password = getString(R.string.activated);
                break;
            case 3:
                applyCustomServer("https://qa1.example/");
                mode = "qa1-mode";
                password = getString(R.string.activated);
                break;
            case 4:
                applyCustomServer("https://qa2.example/");
                mode = "qa2-mode";
                password = getString(R.string.activated);
                break;
            case 5:
                applyCustomServer("https://qa3.example/");
                mode = "qa3-mode";
                password = getString(R.string.activated);
                break;
            case 6:
                applyCustomServer("https://qa4.example/");
                mode = "qa4-mode";
                password = getString(R.string.activated);
                break;
            case 7:
                applyCustomServer("https://qa5.example/");
                mode = "qa5-mode";
                password = getString(R.string.activated);
                break;
            case 8:
                applyCustomServer("https://staging.example/");
                mode = "stag-mode";
                password = getString(R.string.activated);
                break;
            case 9:
                applyCustomServer("https://dev1.example/");
                mode = "dev1-mode";
                password = getString(R.string.activated);
                break;
            case 10:
                applyCustomServer("https://dev2.example/");
                mode = "dev2-mode";
                password = getString(R.string.activated);
                break;
            case 11:
                applyCustomServer("https://dev3.example/");
                mode = "dev3-mode";
                password = getString(R.string.activated);
                break;
            case 12:
                applyCustomServer("https://dev4.example/");
                mode = "dev4-mode";
                password = getString(R.string.activated);
                break;
            case 13:
                applyCustomServer("https://dev5.example/");
                mode = "dev5-mode";
                password = getString(R.string.activated);
                break;
            case 14:
                applyCustomServer("https://dev6.example/");
                mode = "dev6-mode";
                password = getString(R.string.activated);
                break;
            case 15:
                applyCustomServer("http://10.0.2.2:8080/");
                mode = "docker-mode";
                // Clear
                usernameField.setText("");
                usernameField.requestFocus();
                password = getString(R.string.activated);
                break;
            case 16:
                // CUSTOM first reapplies the last custom URL, then waits for the user's input;
                // this is why no login is attempted for index 16.
                applyCustomServer(AppHelpers.getStringPref(preferences, "custom_url"));
                buildCustomServerDialog().show();
                break;
            default:
                // An unknown index points the app at an empty URL and still attempts the login.
                applyCustomServer("");
                Log.e(ErrorLogger.getStepInfo(), "Invalid option: " + which);
                password = getString(R.string.activated);
                break;
        }

        // Only the CUSTOM choice skips the automatic login, since its URL arrives later through
        // onCustomServerEntered.
        if (which != 16) {
            usernameField.setText(mode);
            passwordField.setText(password);
            attemptLogin();
        }
        // Runs for every choice so the region layout and label follow the new mode.
        refreshServerUi();
    }

    private void onCustomServerEntered(EditText userInput, DialogInterface dialog, int id) {
        // This final input is either blank, a raw IP address, or website domain, or even a URL
        dialog.dismiss();
        String finalInput = userInput.getText().toString().trim();
        finalInput = !finalInput.isEmpty() && finalInput.charAt(finalInput.length() - 1) != '/' ? finalInput + '/' : finalInput;

        // Clear
        usernameField.setText("");
        // The username field is cleared and focused so the user can type real credentials for the
        // new server.
        usernameField.requestFocus();
        updateLoginButtonText();
        // The entered URL is saved as the custom server and CUSTOM mode is set.
        applyCustomServer(finalInput);
    }
}
