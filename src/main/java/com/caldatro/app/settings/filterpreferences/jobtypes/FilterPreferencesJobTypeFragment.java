/*
 * Runs a two-level job type picker: a list of agencies, and for a chosen agency its job types,
 * where non-core types can be switched on and off. JobTypeViewModel holds the data and the current
 * level. The fragment starts a load in onStart, reacts to three LiveData streams registered in
 * onViewCreated, and rebuilds the rows whenever the screen state changes. Tapping an agency stores
 * its position in selectedIndex and switches level; tapping a job type flips its visibility and
 * writes the change into the session's job data. Back on the job type level returns to agencies,
 * and back on the agency level saves only if something was toggled, leaving once the save result
 * arrives.
 */
package com.caldatro.app.settings.filterpreferences.jobtypes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.caldatro.app.BaseFragment;
import com.caldatro.app.data.StatusMessage;
import com.caldatro.app.model.TextStyle;
import com.caldatro.app.public_screens.PublicActivity;
import com.caldatro.app.tools.SelectableRowAdapter;
import com.caldatro.hws.workerapp.R;

import java.util.ArrayList;
import java.util.List;

public class FilterPreferencesJobTypeFragment extends BaseFragment {
  private View view;
  private JobTypeViewModel viewModel;
  private SwipeRefreshLayout swipeRefresh;
  private SelectableRowAdapter adapter;
  /**
   * Set by any toggle and never reset here; navigateToMain reads it to decide whether leaving the
   * agency list first saves to the server.
   */
  boolean hasChanges;
  /**
   * Agency position chosen on the first level. onScreenChanged reuses it to pick that agency's job
   * types, and updateOptionalJobType uses it to address the same agency.
   */
  private int selectedIndex;

  private void showRefreshing() {
    swipeRefresh.setRefreshing(true);
  }

  private void showErrorAndExit() {
    Context context = requireContext();
    Toast.makeText(context, R.string.invalid_grant, Toast.LENGTH_LONG).show();
    // Sends the user to PublicActivity and finishes this activity; this runs when an error arrives
    // and the current user has no agencies.
    startActivity(new Intent(context, PublicActivity.class));
    Activity activity = getActivity();
    if (activity != null) activity.finish();
  }

  private void setupViews(View view) {
    Context context = requireContext();
    // Sets the level before any rows exist, so the screen observer registered afterwards starts on
    // the agency list.
    viewModel.setScreen(JobTypeScreenState.ScreenType.AGENCY_LIST);
    view.findViewById(R.id.backButton).setOnClickListener(this::onBackClicked);
    swipeRefresh = view.findViewById(R.id.swipe_container);
    swipeRefresh.setOnRefreshListener(this::onRefresh);

    RecyclerView recyclerView = view.findViewById(R.id.list);
    recyclerView.setLayoutManager(new LinearLayoutManager(context));
    recyclerView.addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL));

    adapter = new SelectableRowAdapter(context, new ArrayList<>(), R.layout.row_item);
    adapter.setOnItemClickListener(this::onItemClicked);
    adapter.setOnFirstItemListener(position -> {
    });
    adapter.setOnLastItemListener(position -> {
    });

    recyclerView.setAdapter(adapter);
  }

  private boolean isAgencyList() {
    return viewModel.getScreen().equals(JobTypeScreenState.ScreenType.AGENCY_LIST);
  }

  private void onBackClicked(View v) {
    navigateToMain();
  }

  private void onRefresh() {
    // Only the agency level reloads from the server; on the job type level a pull just stops the
    // spinner.
    if (isAgencyList()) {
      adapter.clearRows();
      viewModel.loadJobTypes(requireContext());
    } else {
      dismissProgress();
    }
  }

  private void onItemClicked(View view, int position) {
    if (isAgencyList()) {
      selectedIndex = position;
      viewModel.setScreen(JobTypeScreenState.ScreenType.JOB_TYPE_LIST);
    } else {
      TextStyle item = adapter.getRow(position);
      // core job types cannot be toggled
      if (!Typeface.DEFAULT_BOLD.equals(item.getTypeface())) {
        // Worked toggle: a VISIBLE row becomes GONE and updateOptionalJobType stores it as
        // unlinked, while an INVISIBLE or GONE row becomes VISIBLE and is stored as "optional".
        int visibility = item.getSize() == View.VISIBLE ? View.GONE : View.VISIBLE;
        item.setSize(visibility);
        adapter.updateRow(position, item);
        viewModel.updateOptionalJobType(selectedIndex, position, item.getSize());
        hasChanges = true;
      }
    }
  }

  private void onJobTypesResult(View view, JobTypesState jobTypesState) {
    if (jobTypesState == null) {
      return;
    }
    if (jobTypesState.getItems() != null) {
      dismissProgress();
      List<TextStyle> list = jobTypesState.getItems().getAgencyItems();
      // An empty agency list hides the refresh container and shows the no-results view instead,
      // leaving the rows empty.
      if (list.isEmpty()) {
        swipeRefresh.setVisibility(View.GONE);
        view.findViewById(R.id.no_results).setVisibility(View.VISIBLE);
      } else {
        adapter.addRows(list);
        // Setting the screen fires onScreenChanged, which clears the adapter and refills it from
        // the same state, so the agency rows end up listed once.
        viewModel.setScreen(JobTypeScreenState.ScreenType.AGENCY_LIST);
      }
    }

    if (jobTypesState.getError() != null) {
      dismissProgress();
      // With agencies, the error is shown and navigateToMain runs, which saves, pops or switches
      // level depending on the current screen and hasChanges; without agencies, the user is sent
      // out.
      if (viewModel.hasAgencies()) {
        StatusMessage statusMessage = jobTypesState.getError();
        showSnackBar(statusMessage.getStatus().toString(), statusMessage.getMessage(), -1, R.color.red, null);
        navigateToMain();
      } else {
        showErrorAndExit();
      }
    }
  }

  private void onOptionalJobTypesResult(View view, JobTypesState jobTypesState) {
    if (jobTypesState == null) {
      return;
    }
    if (jobTypesState.getItems() != null) {
      dismissProgress();
      // Only non-null items mark a successful save, and leaving the screen waits for this result
      // so that a failed save can still be reported.
      Navigation.findNavController(view).popBackStack();
    }

    if (jobTypesState.getError() != null) {
      dismissProgress();
      if (viewModel.hasAgencies()) {
        StatusMessage statusMessage = jobTypesState.getError();
        showSnackBar(statusMessage.getStatus().toString(), statusMessage.getMessage(), -1, R.color.red, null);
        Navigation.findNavController(view).popBackStack();
      } else {
        showErrorAndExit();
      }
    }
  }


  private void onScreenChanged(View view, JobTypeScreenState jobTypeScreenState) {
    if (jobTypeScreenState == null) {
      return;
    }
    int title = jobTypeScreenState.getTitleRes();
    TextView textView = view.findViewById(R.id.title);
    textView.setText(title);

    // Rows come from the last loaded state. Nothing is shown if loading has not produced a state
    // yet, and a state without items clears the rows.
    JobTypesState jobTypesState = viewModel.getJobTypesState().getValue();
    if (jobTypesState != null) {
      adapter.clearRows();
      if (jobTypesState.getItems() != null) {
        // selectedIndex must still point at the agency tapped in the current agency list, since it
        // indexes the getAgencyItems order.
        List<TextStyle> list = jobTypeScreenState.getScreenType().equals(JobTypeScreenState.ScreenType.AGENCY_LIST) ? jobTypesState.getItems().getAgencyItems() : jobTypesState.getItems().getJobTypeItems(selectedIndex);
        adapter.addRows(list);
      }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    viewModel = new ViewModelProvider(this, new JobTypeViewModelFactory())
      .get(JobTypeViewModel.class);
    hasChanges = false;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    view = inflater.inflate(R.layout.fragment_filter_preferences, container, false);
    return view;
  }

  @Override
  public void onStart() {
    super.onStart();
    showRefreshing();
    // Runs on every start, so returning to the fragment reloads the agency data and resets the
    // rows through the observers.
    viewModel.loadJobTypes(requireContext());
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // setupViews must run before the observers are registered, because LiveData delivers its
    // current value on observe and the handlers use the adapter and swipe container created there.
    setupViews(view);
    viewModel.getJobTypesState().observe(getViewLifecycleOwner(), jobTypesState -> onJobTypesResult(view, jobTypesState));
    viewModel.getOptionalJobTypesState().observe(getViewLifecycleOwner(), jobTypesState -> onOptionalJobTypesResult(view, jobTypesState));
    viewModel.getScreenState().observe(getViewLifecycleOwner(), jobTypeScreenState -> onScreenChanged(view, jobTypeScreenState));
  }

  @Override
  protected void dismissProgress() {
    if (swipeRefresh.isRefreshing()) {
      swipeRefresh.setRefreshing(false);
    }
  }

  @Override
  protected void navigateToMain() {
    if (isAgencyList()) {
      // Without changes there is nothing to save, so the screen is left at once. With changes the
      // spinner shows, and onOptionalJobTypesResult pops the screen when the save answers.
      if (hasChanges) {
        showRefreshing();
        viewModel.saveOptionalJobTypes(requireContext());
      } else Navigation.findNavController(view).popBackStack();
    } else {
      // On the job type level, back only returns to the agency list; toggles stay in the session's
      // job data until the agency level is left.
      viewModel.toggleScreen();
    }
  }

}
