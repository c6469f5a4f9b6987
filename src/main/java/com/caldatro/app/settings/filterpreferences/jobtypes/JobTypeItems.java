/*
 * Turns a list of agency job type records into display rows: one normal-weight row per agency,
 * and, on request, the job type rows of one agency with their linked state shown as visibility.
 */
package com.caldatro.app.settings.filterpreferences.jobtypes;

import android.graphics.Typeface;
import android.view.View;

import com.caldatro.app.model.AgencyJobTypes;
import com.caldatro.app.model.TextStyle;

import java.util.ArrayList;
import java.util.List;

public class JobTypeItems {
  private List<TextStyle> items;
  private List<AgencyJobTypes> source;
  private List<TextStyle> selected;

  public JobTypeItems(List<AgencyJobTypes> list) {
    source = list;
    buildItems();
    selected = new ArrayList<>();
  }

  private void buildItems() {
    items = new ArrayList<>();
    for (AgencyJobTypes agencyJobTypes : source) {
      TextStyle item = new TextStyle(agencyJobTypes.getAgencyName(), View.GONE, Typeface.NORMAL);
      items.add(item);
    }
  }

  /**
   * Reuses one list: each call clears and refills selected, so a list returned earlier changes
   * too. For example, linkedAs "core" gives a VISIBLE bold row, "optional" gives a VISIBLE normal
   * row, and null gives an INVISIBLE row. index must be a valid position in source.
   */
  public List<TextStyle> getJobTypeItems(int index) {
    selected.clear();
    for (AgencyJobTypes.JobTypeOption option : source.get(index).getJobTypes()) {
      int visibility = (option.getLinkedAs() != null) ? View.VISIBLE : View.INVISIBLE;
      TextStyle item = new TextStyle(option.getValue(), visibility);
      if ("core".equals(option.getLinkedAs())) {
        item.setTypeface(Typeface.DEFAULT_BOLD);
      }
      selected.add(item);
    }
    return selected;
  }

  public List<TextStyle> getAgencyItems() {
    return items;
  }

  // Empty result used to signal a successful save
  public JobTypeItems(Integer message) {}
}
