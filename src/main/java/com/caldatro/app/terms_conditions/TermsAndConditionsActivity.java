/*
 * Shows a long terms text built from string resources and lets the user agree or decline, with the
 * result depending on how the screen was opened. Intent extras choose one of three paths. From
 * login, the choice is posted to the server as a consent status, and the stored session is then
 * rewritten or cleared. For a terms update, agreeing posts an acceptance call and goes back.
 * Otherwise, agreeing opens the public screen with the session kept, and declining clears it. One
 * alertDialog field holds whichever confirm, error or notice dialog is current, and the two
 * network callbacks set flags that onPause and the error dialog's close handler read later.
 */
package com.caldatro.app.terms_conditions;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import androidx.core.text.HtmlCompat;

import com.caldatro.app.GlobalClass;
import com.caldatro.app.network.ApiCallback;
import com.caldatro.app.network.ApiRequests;
import com.caldatro.app.persistence.DataRepository;
import com.caldatro.app.public_screens.PublicActivity;
import com.caldatro.app.data.SessionManager;
import com.caldatro.app.tools.AppHelpers;
import com.caldatro.app.tools.ErrorLogger;
import com.caldatro.app.tools.HorizontalAlertDialog;
import com.caldatro.hws.workerapp.R;

import okhttp3.ResponseBody;

import io.intercom.android.sdk.Intercom;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;

import retrofit2.Response;

/**
 * The terms and conditions viewer activity
 */
public class TermsAndConditionsActivity extends Activity {

    /**
     * Click handlers are attached in onCreate, and each one captures the FromLogIn extra as a
     * local value instead of reading it from a field.
     */
    private Button termsBackButton;
    private Button declineButton;
    private Button continueButton;

    private TextView titleView;
    /**
     * One view for each string resource terms_text_1 to terms_text_43, bound in bindViews and
     * filled in onCreate in the same order; adding a paragraph needs a field, a layout id, a
     * string and a line in both methods.
     */
    private TextView paragraph1;
    private TextView paragraph2;
    private TextView paragraph3;
    private TextView paragraph4;
    private TextView paragraph5;
    private TextView paragraph6;
    private TextView paragraph7;
    private TextView paragraph8;
    private TextView paragraph9;
    private TextView paragraph10;
    private TextView paragraph11;
    private TextView paragraph12;
    private TextView paragraph13;
    private TextView paragraph14;
    private TextView paragraph15;
    private TextView paragraph16;
    private TextView paragraph17;
    private TextView paragraph18;
    private TextView paragraph19;
    private TextView paragraph20;
    private TextView paragraph21;
    private TextView paragraph22;
    private TextView paragraph23;
    private TextView paragraph24;
    private TextView paragraph25;
    private TextView paragraph26;
    private TextView paragraph27;
    private TextView paragraph28;
    private TextView paragraph29;
    private TextView paragraph30;
    private TextView paragraph31;
    private TextView paragraph32;
    private TextView paragraph33;
    private TextView paragraph34;
    private TextView paragraph35;
    private TextView paragraph36;
    private TextView paragraph37;
    private TextView paragraph38;
    private TextView paragraph39;
    private TextView paragraph40;
    private TextView paragraph41;
    private TextView paragraph42;
    private TextView paragraph43;

    /**
     * Bound to the layout id termsText44, not to a forty-fourth paragraph string.
     */
    private TextView lastUpdateView;


    /**
     * A null API client on this object is treated as a missing session by onResume and
     * updateGdprStatus.
     */
    private GlobalClass app;
    private Activity activity;
    /**
     * Replaced by a new instance on each updateGdprStatus call, so the gdpr callback always hides
     * the most recent one.
     */
    private ProgressDialog progressDialog;
    /**
     * Shared by every dialog on this screen; each show method overwrites it, so the dismiss
     * handlers and onPause act on whichever dialog was shown last.
     */
    private AlertDialog alertDialog;
    /**
     * Read from the UpdateTnc extra; it selects the agree dialog's text and the onResume notice
     * independently of consentMode.
     */
    private boolean isUpdateTnc;

    // set when a request fails; in GDPR mode the session
    // is then cleared when the screen is paused
    private boolean requestFailed;

    // set when the error dialog's close button should lead to the public screen
    private boolean leaveAfterError;

    /**
     * Read only in onPause, where it decides whether a failed request clears the session.
     */
    private ConsentMode consentMode;
    /**
     * GDPR when FromLogIn is set, TAC when only UpdateTnc is set, DEFAULT otherwise.
     */
    enum ConsentMode {
        GDPR,
        TAC,
        DEFAULT
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_and_conditions);

        // Must run after setContentView, because findViewById searches the inflated layout, and
        // before any setText or listener call below, which would throw NullPointerException on
        // unbound fields.
        bindViews();

        // Every extra defaults to false when the intent does not carry it.
        boolean hideBottomButtons = getIntent().getBooleanExtra("hideBottomButtons", false);
        boolean fromLogIn = getIntent().getBooleanExtra("FromLogIn", false);
        isUpdateTnc = getIntent().getBooleanExtra("UpdateTnc", false);

        // FromLogIn takes precedence: with both FromLogIn and UpdateTnc true, the mode is GDPR,
        // but isUpdateTnc is still true, so the back button is hidden and the agree dialog shows
        // the terms wording.
        if (fromLogIn) {
            consentMode = ConsentMode.GDPR;
        } else if (isUpdateTnc) {
            consentMode = ConsentMode.TAC;
        } else {
            consentMode = ConsentMode.DEFAULT;
        }

        termsBackButton.setOnClickListener(v -> onBackClicked(fromLogIn, v));
        declineButton.setOnClickListener(v -> showDeclineDialog(fromLogIn, v));
        continueButton.setOnClickListener(v -> showAgreeDialog(fromLogIn, v));

        // GONE removes the container from layout, so it takes no space at the bottom.
        if (hideBottomButtons) {
            findViewById(R.id.bottomButtons).setVisibility(View.GONE);
        }

        // INVISIBLE hides the button and blocks taps but keeps its space in the layout.
        if (isUpdateTnc) {
            findViewById(R.id.termsBackButton).setVisibility(View.INVISIBLE);
        }

        // The app name fills a format placeholder in the welcome string.
        String welcomeText = getString(R.string.terms_and_conditions_welcome, getString(R.string.app_name));
        titleView.setText(welcomeText);

        // paragraphs
        paragraph1.setText(HtmlCompat.fromHtml(getString(R.string.terms_text_1), 0));

        // The app name is formatted in before HTML parsing, so the resource must hold a format
        // placeholder, and any markup around it must survive formatting.
        String textTwo = getString(R.string.terms_text_2, getString(R.string.app_name));
        paragraph2.setText(HtmlCompat.fromHtml(textTwo, 0));

        // A flag value of 0 is the legacy HTML mode, which separates block elements such as
        // paragraphs with blank lines.
        paragraph3.setText(HtmlCompat.fromHtml(getString(R.string.terms_text_3), 0));
        paragraph4.setText(HtmlCompat.fromHtml(getString(R.string.terms_text_4), 0));
        paragraph5.setText(HtmlCompat.fromHtml(getString(R.string.terms_text_5), 0));
        paragraph6.setText(HtmlCompat.fromHtml(getString(R.string.terms_text_6), 0));
        paragraph7.setText(HtmlCompat.fromHtml(getString(R.string.terms_text_7), 0));
        paragraph8.setText(HtmlCompat.fromHtml(getString(R.string.terms_text_8), 0));
        paragraph9.setText(HtmlCompat.fromHtml(getString(R.string.terms_text_9), 0));
        paragraph10.setText(HtmlCompat.fromHtml(getString(R.string.terms_text_10), 0));
        paragraph11.setText(HtmlCompat.fromHtml(getString(R.string.terms_text_11), 0));
        paragraph12.setText(HtmlCompat.fromHtml(getString(R.string.terms_text_12), 0));
        paragraph13.setText(HtmlCompat.fromHtml(getString(R.string.terms_text_13), 0));
        paragraph14.setText(HtmlCompat.fromHtml(getString(R.string.terms_text_14), 0));
        paragraph15.setText(HtmlCompat.fromHtml(getString(R.string.terms_text_15), 0));
        paragraph16.setText(HtmlCompat.fromHtml(getString(R.string.terms_text_16), 0));
        paragraph17.setText(HtmlCompat.fromHtml(getString(R.string.terms_text_17), 0));
        paragraph18.setText(HtmlCompat.fromHtml(getString(R.string.terms_text_18), 0));
        paragraph19.setText(HtmlCompat.fromHtml(getString(R.string.terms_text_19), 0));
        paragraph20.setText(HtmlCompat.fromHtml(getString(R.string.terms_text_20), 0));
        paragraph21.setText(HtmlCompat.fromHtml(getString(R.string.terms_text_21), 0));
        paragraph22.setText(HtmlCompat.fromHtml(getString(R.string.terms_text_22), 0));



        // Parsed the same way as its neighbours; the separate local has no other use.
        String txt = getString(R.string.terms_text_23);
        paragraph23.setText(HtmlCompat.fromHtml(txt, 0));

        paragraph24.setText(HtmlCompat.fromHtml(getString(R.string.terms_text_24), 0));
        paragraph25.setText(HtmlCompat.fromHtml(getString(R.string.terms_text_25), 0));
        paragraph26.setText(HtmlCompat.fromHtml(getString(R.string.terms_text_26), 0));
        paragraph27.setText(HtmlCompat.fromHtml(getString(R.string.terms_text_27), 0));
        paragraph28.setText(HtmlCompat.fromHtml(getString(R.string.terms_text_28), 0));
        paragraph29.setText(HtmlCompat.fromHtml(getString(R.string.terms_text_29), 0));
        paragraph30.setText(HtmlCompat.fromHtml(getString(R.string.terms_text_30), 0));
        paragraph31.setText(HtmlCompat.fromHtml(getString(R.string.terms_text_31), 0));
        paragraph32.setText(HtmlCompat.fromHtml(getString(R.string.terms_text_32), 0));
        paragraph33.setText(HtmlCompat.fromHtml(getString(R.string.terms_text_33), 0));
        paragraph34.setText(HtmlCompat.fromHtml(getString(R.string.terms_text_34), 0));
        paragraph35.setText(HtmlCompat.fromHtml(getString(R.string.terms_text_35), 0));
        paragraph36.setText(HtmlCompat.fromHtml(getString(R.string.terms_text_36), 0));
        paragraph37.setText(HtmlCompat.fromHtml(getString(R.string.terms_text_37), 0));
        paragraph38.setText(HtmlCompat.fromHtml(getString(R.string.terms_text_38), 0));
        paragraph39.setText(HtmlCompat.fromHtml(getString(R.string.terms_text_39), 0));
        paragraph40.setText(HtmlCompat.fromHtml(getString(R.string.terms_text_40), 0));
        paragraph41.setText(HtmlCompat.fromHtml(getString(R.string.terms_text_41), 0));
        paragraph42.setText(HtmlCompat.fromHtml(getString(R.string.terms_text_42), 0));
        paragraph43.setText(HtmlCompat.fromHtml(getString(R.string.terms_text_43), 0));
        // The last-update line is parsed as HTML like the paragraphs.
        lastUpdateView.setText(HtmlCompat.fromHtml(getString(R.string.terms_text_last_update), 0));

        // Only this paragraph gets LinkMovementMethod, so links in it respond to taps; links in
        // other paragraphs are drawn but not tappable.
        paragraph22.setMovementMethod(LinkMovementMethod.getInstance());

    }


    /**
     * Besides the views, also sets app, activity and the first progress dialog.
     */
    private void bindViews() {

        // The cast requires the manifest to declare GlobalClass as the application class;
        // otherwise it throws ClassCastException.
        app = (GlobalClass) getApplication();
        activity = this;

        progressDialog = new ProgressDialog(this, R.style.CustomProgressDialogTheme);

        // Buttons
        termsBackButton = findViewById(R.id.termsBackButton);
        declineButton = findViewById(R.id.declineButton);
        continueButton = findViewById(R.id.continueButton);

        // Title
        titleView = findViewById(R.id.termsTitle);

        // Paragraphs
        paragraph1 = findViewById(R.id.termsText1);
        paragraph2 = findViewById(R.id.termsText2);
        paragraph3 = findViewById(R.id.termsText3);
        paragraph4 = findViewById(R.id.termsText4);
        paragraph5 = findViewById(R.id.termsText5);
        paragraph6 = findViewById(R.id.termsText6);
        paragraph7 = findViewById(R.id.termsText7);
        paragraph8 = findViewById(R.id.termsText8);
        paragraph9 = findViewById(R.id.termsText9);
        paragraph10 = findViewById(R.id.termsText10);
        paragraph11 = findViewById(R.id.termsText11);
        paragraph12 = findViewById(R.id.termsText12);
        paragraph13 = findViewById(R.id.termsText13);
        paragraph14 = findViewById(R.id.termsText14);
        paragraph15 = findViewById(R.id.termsText15);
        paragraph16 = findViewById(R.id.termsText16);
        paragraph17 = findViewById(R.id.termsText17);
        paragraph18 = findViewById(R.id.termsText18);
        paragraph19 = findViewById(R.id.termsText19);
        paragraph20 = findViewById(R.id.termsText20);
        paragraph21 = findViewById(R.id.termsText21);
        paragraph22 = findViewById(R.id.termsText22);
        paragraph23 = findViewById(R.id.termsText23);
        paragraph24 = findViewById(R.id.termsText24);
        paragraph25 = findViewById(R.id.termsText25);
        paragraph26 = findViewById(R.id.termsText26);
        paragraph27 = findViewById(R.id.termsText27);
        paragraph28 = findViewById(R.id.termsText28);
        paragraph29 = findViewById(R.id.termsText29);
        paragraph30 = findViewById(R.id.termsText30);
        paragraph31 = findViewById(R.id.termsText31);
        paragraph32 = findViewById(R.id.termsText32);
        paragraph33 = findViewById(R.id.termsText33);
        paragraph34 = findViewById(R.id.termsText34);
        paragraph35 = findViewById(R.id.termsText35);
        paragraph36 = findViewById(R.id.termsText36);
        paragraph37 = findViewById(R.id.termsText37);
        paragraph38 = findViewById(R.id.termsText38);
        paragraph39 = findViewById(R.id.termsText39);
        paragraph40 = findViewById(R.id.termsText40);
        paragraph41 = findViewById(R.id.termsText41);
        paragraph42 = findViewById(R.id.termsText42);
        paragraph43 = findViewById(R.id.termsText43);

        // last update
        lastUpdateView = findViewById(R.id.termsText44);
    }

    /**
     * Confirms a decline with Cancel and Decline buttons; the result depends on fromLogIn.
     */
    private void showDeclineDialog(boolean fromLogIn, View v) {
        HorizontalAlertDialog dialog = new HorizontalAlertDialog(activity, getString(R.string.are_you_sure), getString(R.string.accept_to_use));

        dialog.setNegativeButton(getString(R.string.cancel))
                .setOnClickListener(this::dismissDeclineDialog);
        dialog.setPositiveButton(getString(R.string.decline))
                .setOnClickListener(v_ -> onDeclineConfirmed(fromLogIn, v_));
        // Stored in the shared field so the button handlers and showErrorDialog can dismiss this
        // same instance.
        alertDialog = dialog.buildDialog();
        alertDialog.show();
    }

    private void dismissDeclineDialog(View v) {
        alertDialog.dismiss();
    }

    /**
     * From login, DECLINED is posted and the server's reply decides what follows; in any other
     * mode, declining clears the session at once through redirectToPublic.
     */
    private void onDeclineConfirmed(boolean fromLogIn, View v) {
        alertDialog.dismiss();

        if (fromLogIn) {
            updateGdprStatus("DECLINED");
        } else {
            redirectToPublic();
        }
    }

    /**
     * The title and message depend on isUpdateTnc alone, so the data privacy wording appears both
     * from login without UpdateTnc and in DEFAULT mode.
     */
    private void showAgreeDialog(boolean fromLogIn, View v) {
        String title = isUpdateTnc ? getString(R.string.terms_and_conditions_title) : getString(R.string.data_privacy_policy_title);
        String message = isUpdateTnc ? getString(R.string.terms_and_conditions_message) : getString(R.string.data_privacy_policy_message);

        HorizontalAlertDialog dialog = new HorizontalAlertDialog(activity, title, message);

        dialog.setNegativeButton(getString(R.string.cancel))
                .setOnClickListener(this::dismissAgreeDialog);
        dialog.setPositiveButton(getString(R.string.agree))
                .setOnClickListener(v_ -> onAgreeConfirmed(fromLogIn, v_));
        alertDialog = dialog.buildDialog();
        alertDialog.show();
    }

    private void dismissAgreeDialog(View v) {
        alertDialog.dismiss();
    }

    /**
     * From login, ACCEPTED is posted; with UpdateTnc, acceptTerms is called; otherwise no request
     * is made.
     */
    private void onAgreeConfirmed(boolean fromLogIn, View v) {
        alertDialog.dismiss();

        if (fromLogIn) {
            updateGdprStatus("ACCEPTED");
        } else {
            if (isUpdateTnc) {
                acceptTerms();
            } else {
                // Opens the public screen with the extra FromTermsAndConditions set to true and
                // the session left intact.
                openPublicScreen("FromTermsAndConditions");
            }
        }
    }

    /**
     * From login, back ends the session, because redirectToPublic clears it; in any other mode it
     * is the normal back action.
     */
    private void onBackClicked(boolean fromLogIn, View v) {
        if (fromLogIn) {
            redirectToPublic();
        } else {
            onBackPressed();
        }
    }

    /**
     * Without an API client, the screen closes without posting and without clearing anything.
     */
    private void updateGdprStatus(String status) {
        if (app.getApiClient() != null) {
            // The path is appended with no separator, so the server URL must end with a slash for
            // the request URL to be well formed.
            String baseUrl = app.getApiClient().getServerUrl() + "api/mobile/";
            // Not cancelable, so the user cannot act on the screen until a callback hides it.
            progressDialog = new ProgressDialog(this, R.style.CustomProgressDialogTheme);
            progressDialog.setCancelable(false);
            progressDialog.show();
            HashMap<String, Object> postVars = new HashMap<>();
            postVars.put("status", status);
            // Posts the form field status with ACCEPTED or DECLINED to gdpr/setGeneralGdpr,
            // authorized by the current access token.
            new ApiRequests(gdprCallback).postFormWithToken(app.getApiClient().getAccessToken(), baseUrl, "gdpr/setGeneralGdpr", postVars);
        } else {
            finish();
        }
    }


    /**
     * Results of the consent post; every branch first hides the progress dialog before showing
     * anything else.
     */
    private final ApiCallback gdprCallback = new ApiCallback() {
        @Override
        public void onFailure(Throwable t) {
            // The session is not cleared here; onPause clears it later in GDPR mode, and closing
            // this dialog keeps the user on the screen so they can try again.
            requestFailed = true;
            AppHelpers.hideDialog(progressDialog, activity);
            showErrorDialog(getString(R.string.error), getString(R.string.connection_error));
        }

        @Override
        public void onSuccess(Response<ResponseBody> response, String requestTag) {
            // Reset on success, so a retry that succeeds stops onPause from clearing the session.
            requestFailed = false;
            AppHelpers.hideDialog(progressDialog, activity);
            ResponseBody apiResponse = response.body();
            if (apiResponse != null) {
                try {
                    String body = apiResponse.string();
                    // Reads data.results.status from the body; for example,
                    // {"data":{"results":{"status":"ACCEPTED"}}} yields ACCEPTED.
                    String status = AppHelpers.parseJsonObject(body).getAsJsonObject("data").getAsJsonObject("results").get("status").getAsString();
                    // The status the server returns, not the one that was sent, is stored on the
                    // current user.
                    SessionManager.getInstance().getCurrentUser().setConsentStatus(status);
                    // Rewrites the SESSION entry in SP_FILE_TB with the user's JSON, so the
                    // persisted session carries the new consent status.
                    AppHelpers.putStringPref(getSharedPreferences("SP_FILE_TB", MODE_PRIVATE), "SESSION", SessionManager.getInstance().getCurrentUser().toSessionJson().toString());
                    // ACCEPTED continues login through the public screen's GoOnWithLogIn extra;
                    // any other value, DECLINED included, clears the session and goes to the
                    // public screen.
                    if ("ACCEPTED".equals(status)) {
                        openPublicScreen("GoOnWithLogIn");
                    } else {
                        redirectToPublic();
                    }
                } catch (IOException e) {
                    // Thrown while reading the body; this is handled like a missing body, so
                    // closing the dialog ends the session.
                    Log.e(ErrorLogger.getStepInfo(), "IOException", e);
                    requestFailed = true;
                    leaveAfterError = true;
                    showErrorDialog(getString(R.string.error), e.getMessage());
                }
            } else {
                // A response with no body counts as a failure and ends the session once its error
                // dialog is closed.
                requestFailed = true;
                leaveAfterError = true;
                showErrorDialog(getString(R.string.error), getString(R.string.bad_response));
            }
        }

        // Unlike a missing or unreadable body, an HTTP error does not set leaveAfterError, so
        // closing the dialog leaves the user here to retry.
        @Override
        public void onError(Response<ResponseBody> response, String requestTag) {
            requestFailed = true;
            AppHelpers.hideDialog(progressDialog, activity);
            String msg = AppHelpers.getErrorMessage(response);
            showErrorDialog(getString(R.string.error), msg);
        }
    };

    /**
     * No progress dialog is shown for this request; the full URL is the server URL followed by
     * api/mobile/user/acceptTNC.
     */
    private void acceptTerms() {
        new ApiRequests(tncCallback).postEmptyWithToken(app.getApiClient().getAccessToken(), app.getApiClient().getServerUrl(), "api/mobile/user/acceptTNC");
    }

    /**
     * Results of the terms acceptance; none of them sets leaveAfterError, and because the mode is
     * TAC, onPause never clears the session for these failures.
     */
    private final ApiCallback tncCallback = new ApiCallback() {
        @Override
        public void onFailure(Throwable t) {
            requestFailed = true;
            showErrorDialog(getString(R.string.error), getString(R.string.connection_error));
        }

        @Override
        public void onSuccess(Response<ResponseBody> response, String requestTag) {
            // Any successful HTTP response counts as acceptance; the body is not read.
            requestFailed = false;
            onBackPressed();
        }

        @Override
        public void onError(Response<ResponseBody> response, String requestTag) {
            // Records a custom key with the error logger before showing the dialog.
            ErrorLogger.setCustomKey("Updating TNC status", getString(R.string.bad_response));
            requestFailed = true;
            showErrorDialog(getString(R.string.error), getString(R.string.bad_response));
        }
    };

    /**
     * Dismisses any current dialog first so that two are never stacked, then shows one Close
     * button; the dialog is not cancelable, so only that button closes it.
     */
    private void showErrorDialog(String title, String msg) {

        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        HorizontalAlertDialog dialog = new HorizontalAlertDialog(activity, title, msg);
        // The label is uppercased using the device's default locale.
        dialog.setNeutralButton(getString(R.string.close).toUpperCase(Locale.getDefault()))
                .setOnClickListener(this::dismissErrorDialog);
        alertDialog = dialog.buildDialog();
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    /**
     * Nothing shown here resets leaveAfterError, so once it is set, closing any later error dialog
     * also clears the session and leaves the screen.
     */
    private void dismissErrorDialog(View v) {
        alertDialog.dismiss();
        if (leaveAfterError) {
            redirectToPublic();
        }
    }

    /**
     * Called from onResume, so it reappears on every resume, including after onPause has dismissed
     * it.
     */
    private void showTermsUpdatedDialog() {

        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }

        // The one button only closes the notice; the terms stay on screen.
        View.OnClickListener listener = this::dismissTermsUpdatedDialog;
        alertDialog = AppHelpers.createOneButtonDialog(this, getString(R.string.warning), getString(R.string.tnc_have_been_updated), listener)
                .buildDialog();

        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    private void dismissTermsUpdatedDialog(View v) {
        alertDialog.dismiss();
    }


    /**
     * Runs each time the screen returns to the foreground, not only when it is first created.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // if session is broken then redirect to the public screen
        if (app.getApiClient() == null) {

            // The return skips the update notice, because this screen is already closing.
            redirectToPublic();
            return;
        }

        // notify for updating TNC
        if (isUpdateTnc) {
            // Shown again on each resume for as long as the screen is open in update mode.
            showTermsUpdatedDialog();
        }
    }

    /**
     * The order matters: custom_url is read before the preferences are cleared and written back
     * afterwards, so it survives logout.
     */
    private void clearSession() {
        SharedPreferences customPreferences = activity.getSharedPreferences("SP_FILE_TB", MODE_PRIVATE);
        String url = AppHelpers.getStringPref(customPreferences, "custom_url");

        // The in-memory user is cleared whether or not an API client exists.
        SessionManager.getInstance().clearCurrentUser();
        if (app.getApiClient() != null) {
            app.getApiClient().clearSession();
            // The preferences are wiped synchronously, and only when an API client was present;
            // custom_url is written back in either case.
            customPreferences.edit().clear().commit();
            app.setApiClient(null);
        }
        // The local database is cleared every time, with or without an API client.
        DataRepository dataRepository = new DataRepository(this);
        dataRepository.clearDatabase();

        // reset Intercom session
        Intercom.client().logout();
        // Logging out and then registering an unidentified user leaves the Intercom session with
        // no user attached.
        Intercom.client().registerUnidentifiedUser();

        // keep the custom url for the next login
        AppHelpers.putStringPref(customPreferences, "custom_url", url);

        // Logs that the session has been finished.
        Log.d(ErrorLogger.getStepInfo(), getClass().toString() + "::finishSession:DONE!");
    }


    /**
     * Sets the given extra to true on the intent; finish keeps this screen off the back stack.
     */
    private void openPublicScreen(String intentExtra) {
        Intent intent = new Intent(this, PublicActivity.class);
        intent.putExtra(intentExtra, true);
        startActivity(intent);
        finish();
    }

    /**
     * Clears the session first, then opens the public screen without extras and closes this one.
     */
    private void redirectToPublic() {
        clearSession();
        Intent landing = new Intent(activity, PublicActivity.class);
        startActivity(landing);
        activity.finish();
    }

    /**
     * The framework calls the two-argument overloads only for activities declared with
     * persistableMode persistAcrossReboots; otherwise onCreate rebuilds isUpdateTnc from the
     * intent when the screen is recreated.
     */
    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
        outState.putBoolean("isUpdateTnc", isUpdateTnc);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onRestoreInstanceState(savedInstanceState, persistentState);
        // A missing saved bundle is treated as a broken state: the session is cleared and the user
        // is sent to the public screen.
        if (savedInstanceState != null) {
            isUpdateTnc = savedInstanceState.getBoolean("isUpdateTnc", false);
        } else {
            redirectToPublic();
        }
    }

    /**
     * A dialog that is open when the screen pauses is gone on return; only the terms-update notice
     * is shown again, by onResume.
     */
    @Override
    protected void onPause() {
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }

        // Only the login consent flow ends the session on pause after a failure; for example, a
        // connection failure followed by leaving the app logs the user out, while the same failure
        // in update mode does not.
        if (requestFailed && consentMode.equals(ConsentMode.GDPR)) {
            clearSession();
        }

        super.onPause();
    }
}
