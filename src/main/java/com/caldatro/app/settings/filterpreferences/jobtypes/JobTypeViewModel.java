package com.caldatro.app.settings.filterpreferences.jobtypes;

import android.content.Context;
import android.view.View;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.p;

import com.caldatro.app.data.Result;
import com.caldatro.app.data.SessionManager;
import com.caldatro.app.data.StatusMessage;
import com.caldatro.app.model.AgencyJobTypes;
import com.caldatro.app.tools.AppHelpers;
import com.caldatro.hws.workerapp.R;

import java.util.List;

/**
 * Holds load and save results and which list the screen shows. The job type data itself lives in
 * the session manager.
 */
public class JobTypeViewModel extends ViewModel {
  private final SessionManager repository;
  private final p<JobTypesState> jobTypesState;
  private final p<JobTypesState> optionalJobTypesState;
  private final p<JobTypeScreenState> screenState;

  JobTypeViewModel(SessionManager sessionManager) {
    jobTypesState = new p<>();
    optionalJobTypesState = new p<>();
    screenState = new p<>();
    repository = sessionManager;
  }
  private void handleJobTypes(Result result) {
    if (result instanceof Result.SuccessResult) {
      // noinspection unchecked
      List<AgencyJobTypes> list = (List<AgencyJobTypes>) ((Result.SuccessResult)result).getData();
      JobTypeItems items = new JobTypeItems(list);
      jobTypesState.k(new JobTypesState(items));
    } else {
      StatusMessage statusMessage = AppHelpers.toStatusMessage(result);
      jobTypesState.k(new JobTypesState(statusMessage));
    }
  }

  private void handleOptionalSaved(Result result) {
    if (result instanceof Result.SuccessResult) {
      // The success carries a placeholder with no lists, so observers must not read its rows.
      JobTypeItems items = new JobTypeItems(R.string.success);
      optionalJobTypesState.k(new JobTypesState(items));
    } else {
      StatusMessage statusMessage = AppHelpers.toStatusMessage(result);
      optionalJobTypesState.k(new JobTypesState(statusMessage));
    }
  }

  public void toggleScreen() {
    // JOB_TYPE_LIST goes back to AGENCY_LIST. With no state yet, or on AGENCY_LIST, it moves to
    // JOB_TYPE_LIST.
    if (screenState.e() != null && !screenState.e().getScreenType().equals(JobTypeScreenState.ScreenType.AGENCY_LIST)) {
      screenState.k(new JobTypeScreenState(JobTypeScreenState.ScreenType.AGENCY_LIST));
    } else {
      screenState.k(new JobTypeScreenState(JobTypeScreenState.ScreenType.JOB_TYPE_LIST));
    }
 }

  public JobTypeScreenState.ScreenType getScreen() {
    // No screen state yet counts as AGENCY_LIST.
    return screenState.e() == null ? JobTypeScreenState.ScreenType.AGENCY_LIST : screenState.e().getScreenType() ;
  }

  public LiveData<JobTypesState> getJobTypesState() {
    return jobTypesState;
  }

  public void loadJobTypes(Context context) {
    repository.requestJobTypes(context, this::handleJobTypes);
  }


  public LiveData<JobTypeScreenState> getScreenState() {
    return screenState;
  }

  public boolean hasAgencies() {
    // False when there is no profile or the profile lists no agencies.
    return repository.getCurrentUser().getProfile() != null && !repository.getCurrentUser().getProfile().getAgencies().isEmpty();
  }

  public LiveData<JobTypesState> getOptionalJobTypesState() {
    return optionalJobTypesState;
  }

  public void saveOptionalJobTypes(Context context) {
    repository.submitOptionalJobTypes(context, this::handleOptionalSaved);
  }

  public void updateOptionalJobType(int agencyPosition, int jobTypeIndex, int visibility) {
    // Both indexes must follow the order of the loaded list.
    AgencyJobTypes agencyJobTypes = repository.getAgencyJobTypes().get(agencyPosition);
    // VISIBLE means optional and anything else clears the link. Bold core rows never reach here.
    String linkedAs = (visibility == View.VISIBLE) ? "optional" : null;
    agencyJobTypes.getJobTypes().get(jobTypeIndex).setLinkedAs(linkedAs);
  }

  public void setScreen(JobTypeScreenState.ScreenType screenType) {
    screenState.k(new JobTypeScreenState(screenType));
  }
}
