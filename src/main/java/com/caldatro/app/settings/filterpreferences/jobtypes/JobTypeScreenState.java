/*
 * Holds one immutable level of the job type picker and maps it to its title: the agency list uses
 * job_type_agency and the job type list uses job_type.
 */
package com.caldatro.app.settings.filterpreferences.jobtypes;

import com.caldatro.hws.workerapp.R;

public class JobTypeScreenState {
  private final ScreenType screen;

  public JobTypeScreenState(ScreenType screenType) {
    screen = screenType;
  }

  public ScreenType getScreenType() { return screen; }

  public int getTitleRes() {
    return screen.equals(ScreenType.AGENCY_LIST) ? R.string.job_type_agency : R.string.job_type;
  }

  protected enum ScreenType { AGENCY_LIST, JOB_TYPE_LIST }
}
