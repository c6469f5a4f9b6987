// Stand-in for com.google.firebase.analytics.FirebaseAnalytics (Firebase Analytics), which sends to
// Google's servers. One instance per process; it sends nothing.
package com.google.firebase.analytics;

import android.content.Context;
import android.util.Log;

public final class FirebaseAnalytics {

    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
            Log.i("FirebaseAnalytics", "analytics stand-in started; nothing is sent");
        }
        return instance;
    }
}
