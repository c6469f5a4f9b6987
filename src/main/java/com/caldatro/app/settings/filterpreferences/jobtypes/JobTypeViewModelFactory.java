/*
 * Builds JobTypeViewModel with the shared SessionManager instance; a request for any class that
 * JobTypeViewModel cannot be assigned to throws IllegalArgumentException.
 */
package com.caldatro.app.settings.filterpreferences.jobtypes;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.caldatro.app.data.SessionManager;

public class JobTypeViewModelFactory implements ViewModelProvider.Factory {

  @Override
  public <T extends ViewModel> T create(Class<T> modelClass) {
    if (modelClass.isAssignableFrom(JobTypeViewModel.class)) {
      //noinspection unchecked
      return (T) new JobTypeViewModel(SessionManager.getInstance());
    }
    throw new IllegalArgumentException("Unknown ViewModel class");
  }
}
