/*
 * Holds the state of the job type picker and turns repository results into LiveData that the
 * fragment observes. Loads go through repository.refreshJobs into jobTypesState, saves go through
 * repository.loadJobs into optionalJobTypesState, and screenState holds the current level. Toggles
 * are written straight into the AgencyJobTypes objects returned by repository.getJobs.
 */
package com.caldatro.app.settings.filterpreferences.jobtypes;

import android.content.Context;
import android.view.View;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.MutableLiveData;

import com.caldatro.app.data.Result;
import com.caldatro.app.data.SessionManager;
import com.caldatro.app.data.StatusMessage;
import com.caldatro.app.model.AgencyJobTypes;
import com.caldatro.app.tools.AppHelpers;
import com.caldatro.hws.workerapp.R;

import java.util.List;

public class JobTypeViewModel extends ViewModel {
  private final SessionManager repository;
  private final MutableLiveData<JobTypesState> jobTypesState;
  private final MutableLiveData<JobTypesState> optionalJobTypesState;
  private final MutableLiveData<JobTypeScreenState> screenState;

  JobTypeViewModel(SessionManager sessionManager) {
    jobTypesState = new MutableLiveData<>();
    optionalJobTypesState = new MutableLiveData<>();
    screenState = new MutableLiveData<>();
    repository = sessionManager;
  }
  /**
   * Success data is cast to a list of AgencyJobTypes, and anything else becomes a StatusMessage
   * through AppHelpers.getErrorResult. LiveData.setValue must be called on the main thread, so the
   * repository has to invoke these handlers there.
   */
  private void handleJobTypes(Result result) {
    if (result instanceof Result.SuccessResult) {
      // noinspection unchecked
      List<AgencyJobTypes> list = (List<AgencyJobTypes>) ((Result.SuccessResult)result).getData();
      JobTypeItems items = new JobTypeItems(list);
      jobTypesState.setValue(new JobTypesState(items));
    } else {
      StatusMessage statusMessage = AppHelpers.getErrorResult(result);
      jobTypesState.setValue(new JobTypesState(statusMessage));
    }
  }

  private void handleOptionalSaved(Result result) {
    if (result instanceof Result.SuccessResult) {
      // These items carry no rows; only their presence tells the fragment that the save succeeded.
      JobTypeItems items = new JobTypeItems(R.string.success);
      optionalJobTypesState.setValue(new JobTypesState(items));
    } else {
      StatusMessage statusMessage = AppHelpers.getErrorResult(result);
      optionalJobTypesState.setValue(new JobTypesState(statusMessage));
    }
  }

  public void toggleScreen() {
    // A null state counts as the agency list, matching getScreen, so the first toggle goes to the
    // job type list.
    if (screenState.getValue() != null && !screenState.getValue().getScreenType().equals(JobTypeScreenState.ScreenType.AGENCY_LIST)) {
      screenState.setValue(new JobTypeScreenState(JobTypeScreenState.ScreenType.AGENCY_LIST));
    } else {
      screenState.setValue(new JobTypeScreenState(JobTypeScreenState.ScreenType.JOB_TYPE_LIST));
    }
 }

  public JobTypeScreenState.ScreenType getScreen() {
    return screenState.getValue() == null ? JobTypeScreenState.ScreenType.AGENCY_LIST : screenState.getValue().getScreenType() ;
  }

  public LiveData<JobTypesState> getJobTypesState() {
    return jobTypesState;
  }

  public void loadJobTypes(Context context) {
    repository.refreshJobs(context, this::handleJobTypes);
  }


  public LiveData<JobTypeScreenState> getScreenState() {
    return screenState;
  }

  public boolean hasAgencies() {
    // Returns false when the user's agency list is null or empty; the fragment uses it to choose
    // between a snackbar and sending the user to PublicActivity.
    return repository.getCurrentUser().getAgencies() != null && !repository.getCurrentUser().getAgencies().isEmpty();
  }

  public LiveData<JobTypesState> getOptionalJobTypesState() {
    return optionalJobTypesState;
  }

  public void saveOptionalJobTypes(Context context) {
    repository.loadJobs(context, this::handleOptionalSaved);
  }

  public void updateOptionalJobType(int agencyPosition, int jobTypeIndex, int visibility) {
    // agencyPosition and jobTypeIndex are row positions from the fragment, so the repository's job
    // list must follow the same order. For example, VISIBLE sets linkedAs to "optional", and GONE
    // sets it to null.
    AgencyJobTypes agencyJobTypes = repository.getJobs().get(agencyPosition);
    String linkedAs = (visibility == View.VISIBLE) ? "optional" : null;
    agencyJobTypes.getJobTypes().get(jobTypeIndex).setLinkedAs(linkedAs);
  }

  public void setScreen(JobTypeScreenState.ScreenType screenType) {
    screenState.setValue(new JobTypeScreenState(screenType));
  }
}
