/*
 * Carries one outcome: either job type items or an error message, with the other left null, so
 * observers check each getter separately.
 */
package com.caldatro.app.settings.filterpreferences.jobtypes;

import com.caldatro.app.data.StatusMessage;

public class JobTypesState {
  private StatusMessage error;
  private JobTypeItems data;

  JobTypesState(JobTypeItems items) {
    data = items;
  }
  public StatusMessage getError() {
    return error;
  }

  public JobTypeItems getItems() {
    return data;
  }

  JobTypesState(StatusMessage message) {
    error = message;
  }
}
