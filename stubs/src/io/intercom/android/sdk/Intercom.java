// Stand-in for io.intercom.android.sdk.Intercom (Intercom support-chat SDK), an outside service.
// initialize makes the client for the workspace given; the client keeps the current user (none,
// unidentified or identified by user id) and the attributes set on it, and sends nothing. The
// help center and message composer screens are not shown; their opening is logged.
package io.intercom.android.sdk;

import android.app.Application;
import android.util.Log;

import io.intercom.android.sdk.identity.Registration;

import java.util.HashMap;
import java.util.Map;

public class Intercom {

    private static final String TAG = "Intercom";
    private static Intercom client;

    private final String apiKey;
    private final String appId;
    private boolean userRegistered;
    private String userId;
    private final Map<String, Object> userAttributes = new HashMap<>();

    private Intercom(String apiKey, String appId) {
        this.apiKey = apiKey;
        this.appId = appId;
    }

    public static synchronized void initialize(Application application, String apiKey, String appId) {
        client = new Intercom(apiKey, appId);
        Log.i(TAG, "initialized for app id " + appId);
    }

    public static synchronized Intercom client() {
        if (client == null) {
            throw new IllegalStateException("Please call Intercom.initialize() before requesting the client.");
        }
        return client;
    }

    public synchronized void registerUnidentifiedUser() {
        userRegistered = true;
        userId = null;
        userAttributes.clear();
    }

    public synchronized void registerIdentifiedUser(Registration registration) {
        userRegistered = true;
        userId = registration.getUserId();
        userAttributes.clear();
    }

    public synchronized void updateUser(UserAttributes attributes) {
        userAttributes.putAll(attributes.getCustomAttributes());
    }

    public synchronized void logout() {
        userRegistered = false;
        userId = null;
        userAttributes.clear();
    }

    public void displayHelpCenter() {
        Log.i(TAG, "help center requested (not shown by the stand-in)");
    }

    public void displayMessageComposer() {
        Log.i(TAG, "message composer requested (not shown by the stand-in)");
    }
}
