/*
 * Turns a kilometre distance into a DistanceSetting in the unit chosen in shared preferences and
 * publishes it as LiveData. It converts a chosen value back to kilometres for the request.
 */
package com.caldatro.app.jobs.location;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.caldatro.app.data.SessionManager;
import com.caldatro.app.tools.AppHelpers;

public class LocationViewModel extends ViewModel {

    private final MutableLiveData<LocationState> resultLiveData = new MutableLiveData<>();
    private boolean milesPreferred;
    private int defaultDistance;

    /**
     * The session argument is not stored.
     */
    public LocationViewModel(SessionManager session) {
    }

    public int getDefaultDistance() {
        return defaultDistance;
    }

    public void loadDistance(Context context, int distance) {
        milesPreferred = context.getSharedPreferences("SP_FILE_TB", Context.MODE_PRIVATE)
                .getBoolean("PREFS_SET_MI", false);
        // The default distance is the seek bar maximum for the unit, and the fragment shows that
        // value as "any".
        defaultDistance = milesPreferred ? 155 : 250;

        int value;
        // A distance of -1 means no stored distance, so the unit's default is used.
        if (distance != -1) {
            value = milesPreferred ? AppHelpers.kmToMiles(distance) : distance;
        } else {
            value = defaultDistance;
        }

        DistanceSetting setting = new DistanceSetting
                (value, milesPreferred);
        LocationState state = new LocationState(setting);
        resultLiveData.setValue(state);

    }

    public LiveData<LocationState> getResult() {
        return resultLiveData;
    }

    /**
     * This depends on milesPreferred from the latest loadDistance call; before any such call it is
     * false and the value passes through unchanged.
     */
    public int convertForApi(int distance) {
        return milesPreferred ? AppHelpers.milesToKm(distance) : distance;
    }

}
