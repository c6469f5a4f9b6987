/*
 * Shows a fixed two-row settings menu and sends each tapped row to its own navigation destination.
 * onCreateView inflates the layout and keeps the root in a field, and onViewCreated then wires the
 * back button, title, pull-to-refresh and list. The back button and navigateToMain both pop this
 * screen off the navigation back stack. Pull-to-refresh has nothing to load here; it only stops
 * the spinner.
 */
package com.caldatro.app.settings.filterpreferences;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.navigation.Navigation;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.caldatro.app.BaseFragment;
import com.caldatro.app.model.TextStyle;
import com.caldatro.app.tools.SelectableRowAdapter;
import com.caldatro.hws.workerapp.R;

import java.util.ArrayList;
import java.util.List;

public class FilterPreferencesMenuFragment extends BaseFragment {

  private View view;
  private SwipeRefreshLayout swipeRefresh;
  /**
   * Row order matters because the click handler in setupViews maps position 0 to job types and
   * every other position to location, so inserting a row here shifts the routing.
   */
  private List<TextStyle> createMenuItems() {
    List<TextStyle> list = new ArrayList<>();
    list.add(new TextStyle(getString(R.string.job_type), View.GONE, Typeface.NORMAL));
    list.add(new TextStyle(getString(R.string.location), View.GONE, Typeface.NORMAL));
    return list;
  }


  private void setupViews(View view) {
    Context context = requireContext();
    view.findViewById(R.id.backButton).setOnClickListener(this::onBackClicked);
    TextView title = view.findViewById(R.id.title);
    title.setText(R.string.my_filter_preferences);
    swipeRefresh = view.findViewById(R.id.swipe_container);
    // There is nothing to reload, so the listener only hides the spinner through dismissProgress.
    swipeRefresh.setOnRefreshListener(this::dismissProgress);

    RecyclerView recyclerView = view.findViewById(R.id.list);
    recyclerView.setLayoutManager(new LinearLayoutManager(context));
    recyclerView.addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL));

    SelectableRowAdapter adapter = new SelectableRowAdapter(context, createMenuItems(), R.layout.row_item);
    adapter.setOnItemClickListener((v, position) -> {
      // Position 0 is the job type row that createMenuItems adds first; position 1, the location
      // row, falls to the else branch.
      if (position == 0) {
        Navigation.findNavController(view).navigate(R.id.action_navigation_filter_preferences_menu_to_navigation_navigation_filter_preferences_jobtype);
      } else {
        Navigation.findNavController(view).navigate(R.id.action_navigation_filter_preferences_menu_to_navigation_navigation_filter_preferences_location);
      }
    });
    adapter.setOnFirstItemListener(position -> {
    });
    adapter.setOnLastItemListener(position -> {
    });

    recyclerView.setAdapter(adapter);
  }

  private void onBackClicked(View v) {
    navigateToMain();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The root is kept because navigateToMain looks up the NavController from it rather than from
    // a parameter.
    view = inflater.inflate(R.layout.fragment_filter_preferences_menu, container, false);
    return view;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    setupViews(view);
  }

  @Override
  protected void dismissProgress() {
    if (swipeRefresh.isRefreshing()) {
      swipeRefresh.setRefreshing(false);
    }
  }

  @Override
  protected void navigateToMain() {
    Navigation.findNavController(view).popBackStack();
  }

}
