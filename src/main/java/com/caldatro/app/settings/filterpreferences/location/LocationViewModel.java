/*
 * Loads and saves the location distance filter through the repository and reports each outcome as
 * LiveData for the fragment. loadSettings reads the unit preference and sets inMiles and maxValue
 * before asking the repository, so the load callback and later saves use that unit. Each
 * repository callback wraps its outcome in a LocationResult2 and publishes it with setValue.
 */
package com.caldatro.app.settings.filterpreferences.location;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.caldatro.app.data.SessionManager;
import com.caldatro.app.data.StatusMessage;
import com.caldatro.app.data.Result;
import com.caldatro.app.tools.AppHelpers;

public class LocationViewModel extends ViewModel {
    /**
     * Slider maximum: 155 in miles, 250 otherwise. It stays 0 until loadSettings runs, and
     * getAnyValue returns it as the no-limit value.
     */
    private int maxValue;
    private boolean inMiles;

    private final MutableLiveData<LocationResult2> settingsResult = new MutableLiveData<>();
    private final MutableLiveData<LocationResult2> saveResult = new MutableLiveData<>();
    private final SessionManager repository;

    public LocationViewModel(SessionManager repository) {
        this.repository = repository;
    }

    private void onSettingsLoaded(Result result){
        // LiveData.setValue must run on the main thread, so repository callbacks have to arrive
        // there.
        if(result instanceof Result.SuccessResult) {
            // The data must be a String holding an integer. Anything else throws
            // ClassCastException or NumberFormatException here.
            int distance = Integer.parseInt((String)((Result.SuccessResult) result).getData());

            if(inMiles) distance = AppHelpers.kmToMiles(distance);
            DistanceRange range = new DistanceRange(distance, inMiles);
            LocationResult2 locationResult2 = new LocationResult2(range);
            settingsResult.setValue(locationResult2);
        }
        else{
            // On failure the range is set to the maximum, so the fragment shows the any value. For
            // example, when not in miles it receives 250.
            StatusMessage error = new StatusMessage(-1, "");
            DistanceRange range = new DistanceRange(inMiles ? 155 : 250, inMiles);
            LocationResult2 locationResult2 = new LocationResult2(error, range);
            settingsResult.setValue(locationResult2);
        }
    }

    private void onSaveCompleted(int distance, Result result){
        if(result instanceof Result.SuccessResult) {
            DistanceRange range = new DistanceRange(distance, inMiles);
            LocationResult2 locationResult2 = new LocationResult2(range);
            saveResult.setValue(locationResult2);
        }
        else{
            StatusMessage error = new StatusMessage(-1, "error");
            LocationResult2 locationResult2 = new LocationResult2(error);
            saveResult.setValue(locationResult2);
        }
    }

    public int getAnyValue() {
        return maxValue;
    }

    public boolean isLocationEnabled(Context context) {
        return repository.hasLocationPermission(context);
    }

    public void loadSettings(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("SP_FILE_TB", Context.MODE_PRIVATE);
        inMiles = preferences.getBoolean("PREFS_SET_MI", false);
        maxValue = inMiles ? 155 : 250;

        repository.loadLocationFilter(context, this::onSettingsLoaded);
    }

    public LiveData<LocationResult2> getSettingsResult() {
        return settingsResult;
    }

    public void saveDistance(Context context, int distance) {
        // inMiles comes from the last loadSettings call, so loadSettings must run before a save.
        if (inMiles) distance = AppHelpers.milesToKm(distance);

        // The lambda below needs an effectively final copy, because distance is reassigned above.
        int kmDistance = distance;

        repository.saveLocationFilter(context, distance, result -> onSaveCompleted(kmDistance, result));
    }

    public LiveData<LocationResult2> getSaveResult() {
        return saveResult;
    }
}
