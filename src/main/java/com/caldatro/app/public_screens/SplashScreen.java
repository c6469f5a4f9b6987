/*
 * Shows the splash layout and, 2000 ms later, sends the user on. A missing session manager, an
 * empty access token, or a stored session whose consent status is not ACCEPTED wipes local session
 * state and opens PublicActivity as an anonymous user. Otherwise MainActivity opens with the
 * launch extras forwarded. The splash closes itself after routing and ignores back presses.
 */
package com.caldatro.app.public_screens;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import com.google.gson.JsonObject;
import com.caldatro.app.GlobalClass;
import com.caldatro.app.MainActivity;
import com.caldatro.app.api.SessionManager;
import com.caldatro.app.model.Session;
import com.caldatro.app.persistence.DataRepository;
import com.caldatro.app.tools.AppHelpers;
import com.caldatro.app.tools.ErrorLogger;
import com.caldatro.hws.workerapp.R;

import io.intercom.android.sdk.Intercom;

/**
 * Splash screen that routes to the main screen or to the public screens
 */
public class SplashScreen extends Activity {

    private SharedPreferences preferences;
    private SessionManager sessionManager;
    private GlobalClass reference;
  
    /**
     * Navigate to next screen
     *
     * @param bundle Bundle to pass arguments
     */
    private void navigateNext(Bundle bundle) {
        // Check if any active session
        JsonObject jsonObject = AppHelpers.parseJsonObject(preferences.getString("SESSION", ""));
        // An empty parsed object yields no session, and a null session never fails the consent
        // check.
        Session session = jsonObject.size() > 0 ? new Session(jsonObject) : null;
        Intent intent;
        // The null check on sessionManager has to come before getAccessToken in this short-circuit
        // chain.
        if (sessionManager == null || sessionManager.getAccessToken().isEmpty()
                || (session != null && !"ACCEPTED".equals(session.getConsentStatus()))) {
            resetSession();
            intent = new Intent(SplashScreen.this, PublicActivity.class);
            ErrorLogger.setCustomKey("username", "tb_anonymous");
        } else {
            intent = new Intent(SplashScreen.this, MainActivity.class);
            if (bundle != null)
                intent.putExtras(bundle);
            ErrorLogger.setCustomKey("username", preferences.getString("PREFS_APP_USER", ""));
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
       
        // Finishing removes the splash from the back stack, so pressing back on the next screen
        // does not return here.
        finish();
    }

    /**
     * Reset session data
     */
    private void resetSession() {
        // custom_url is read before the preferences are cleared and written back afterwards, so it
        // survives the reset.
        String baseUrl = AppHelpers.getStringPref(preferences, "custom_url");
        new DataRepository(getApplicationContext()).clearDatabase();
        if (reference.getApiClient() != null){
            reference.getApiClient().clearSession();
            // Preferences are cleared only when the global API client exists.
            preferences.edit().clear().apply();
        }
        com.caldatro.app.data.SessionManager.getInstance().clearCurrentUser();
        Intercom.client().registerUnidentifiedUser();
        AppHelpers.putStringPref(preferences, "custom_url", baseUrl);
        // A fresh session manager replaces the old one once the reset is done.
        sessionManager = reference.createApiClient(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        preferences = getSharedPreferences("SP_FILE_TB", Context.MODE_PRIVATE);
        reference = (GlobalClass) getApplication();
        sessionManager = reference.createApiClient(this);
        // The extras are read now and captured by the delayed lambda.
        Bundle bundle = getIntent().getExtras();
        //Wait for 2 seconds
        new Handler().postDelayed(() -> navigateNext(bundle), 2000);
    }

    @Override
    public void onBackPressed() {
        // Back press is ignored on this screen
    }
}
