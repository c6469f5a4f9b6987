/*
 * Builds LocationViewModel with the repository from SessionManager.getInstance(), because the view
 * model has no no-argument constructor. Any requested class that LocationViewModel cannot be
 * assigned to is rejected with IllegalArgumentException.
 */
package com.caldatro.app.settings.filterpreferences.location;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.caldatro.app.data.SessionManager;

public class LocationViewModelFactory implements ViewModelProvider.Factory {

    @Override
    public <T extends ViewModel> T create(Class<T> modelClass) {
        if (modelClass.isAssignableFrom(LocationViewModel.class)) {
            return (T) new LocationViewModel(SessionManager.getInstance());
        }
        throw new IllegalArgumentException("Unknown ViewModel class");
    }
}
