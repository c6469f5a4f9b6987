/*
 * Lets ViewModelProvider build a LocationViewModel with the SessionManager singleton; any other
 * requested class throws IllegalArgumentException.
 */
package com.caldatro.app.jobs.location;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.caldatro.app.data.SessionManager;

public class LocationViewModelFactory implements ViewModelProvider.Factory {
    @Override
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass){
        // This matches when the requested class is LocationViewModel or one of its supertypes.
        if (modelClass.isAssignableFrom(LocationViewModel.class)) {
            return (T) new LocationViewModel(SessionManager.getInstance());
        }

        throw new IllegalArgumentException("Unknown ViewModel class");
    }
}
