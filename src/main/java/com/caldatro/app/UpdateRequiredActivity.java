package com.caldatro.app;

import android.app.Activity;
import android.os.Bundle;

import com.caldatro.hws.workerapp.R;

/**
 * Shown when the server reports that this app version is no longer valid. It only tells the user
 * that an update is required; MainActivity starts it in a new, cleared task, so nothing else of
 * the app stays reachable from it.
 */
public class UpdateRequiredActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_required);
    }
}
