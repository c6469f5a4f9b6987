/*
 * Lists the agencies from the "jobTypes" argument, one row per agency name. A tap opens the job
 * types filter for that agency by writing its list index under "agency" in the shared arguments
 * bundle. Back and apply both return to the refine search filter, and both that path and an agency
 * tap first make the parent's apply button and separator visible. The parent must be the filters
 * fragment, since its view supplies those buttons and its showFilter performs every navigation.
 */
package com.caldatro.app.jobs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.caldatro.app.BaseFragment;
import com.caldatro.app.MainActivity;
import com.caldatro.app.model.AgencyJobTypes;
import com.caldatro.app.model.TextStyle;
import com.caldatro.app.tools.SelectableRowAdapter;
import com.caldatro.hws.workerapp.R;

import java.util.ArrayList;
import java.util.List;

public class JobTypeFragment extends BaseFragment {
    private android.view.View rootView;
    private MainActivity activity;
    private FiltersFragment filtersFragment;
    private SwipeRefreshLayout refreshLayout;
    private SelectableRowAdapter adapter;

    /**
     * This opens the job types of the agency at list index.
     *
     * @param view The clicked view.
     * @param index List index position.
     */
    private void onAgencySelected(View view, int index) {
        // The arguments bundle itself is changed and passed on, so the "agency" key that
        // JobTypeAgencyFragment reads, defaulting to 0, carries the tapped index.
        Bundle arguments = getArguments();

        // Without arguments a tap does nothing, because there is no job type list to pass on.
        if (arguments!=null) {
            showApplyButtons();
            arguments.putInt("agency", index);
            filtersFragment.showFilter(FiltersFragment.FilterType.JOB_TYPES, arguments);
        }
    }

    private void setupList() {
        RecyclerView list;

        refreshLayout = rootView.findViewById(R.id.swipe_container);
        refreshLayout.setColorSchemeColors(ContextCompat.getColor(activity, R.color.secondaryColor));
        refreshLayout.setOnRefreshListener(
                this::dismissProgress
        );
        list = rootView.findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.addItemDecoration(new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL));

        adapter = new SelectableRowAdapter(activity,new ArrayList<>(),R.layout.row_item);
        adapter.setOnItemClickListener(this::onAgencySelected);
        adapter.setOnLastItemListener(index -> {
            // Trigger when requested about the last item
        });
        adapter.setOnFirstItemListener(index -> {
            // Trigger when requested about the first item
        });
        list.setAdapter(adapter);
        // Back and apply live in the parent's view; if it has no view yet, neither button gets a
        // handler here.
        View view = filtersFragment.getView();

        if (view!=null) {
            view.findViewById(R.id.backButton).setOnClickListener(this::onBackClicked);
            view.findViewById(R.id.applyButton).setOnClickListener(this::onApplyClicked);
        }
    }

    private void onBackClicked(View view) {
        navigateToMain();
    }

    private void onApplyClicked(View view) {
        // Apply behaves exactly like back on this screen; both go through navigateToMain.
        navigateToMain();
    }

    private void loadSelectedTypes() {
        Bundle arguments = getArguments();

        if (arguments!=null) {
            // Row order follows this list, so row index i is the agency at index i, which
            // onAgencySelected passes on.
            List<AgencyJobTypes> jobTypes = arguments.getParcelableArrayList("jobTypes");

            if (jobTypes!=null) {
                List<TextStyle> textStyles = new ArrayList<>();
                TextStyle textStyle;

                for (AgencyJobTypes type: jobTypes) {
                    // Only the agency name is shown; its job types stay in the arguments for the
                    // next screen to read.
                    textStyle = new TextStyle(type.getAgencyName(),8, 0);
                    textStyles.add(textStyle);
                }
                adapter.addRows(textStyles);
                textStyles.clear();
            }
        }
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment JobTypeFragment.
     */
    public static JobTypeFragment newInstance() {
        return new JobTypeFragment();
    }

    private void showApplyButtons() {
        View view = filtersFragment.getView();

        // Skipped when the parent has no view, leaving the buttons as they were.
        if (view!=null) {
            view.findViewById(R.id.applyButtonSeparator).setVisibility(android.view.View.VISIBLE);
            view.findViewById(R.id.applyButton).setVisibility(android.view.View.VISIBLE);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (MainActivity)getActivity();
        // The cast requires this fragment to be hosted as a child of FiltersFragment.
        filtersFragment = (FiltersFragment)getParentFragment();
    }

    @Override
    public android.view.View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_job_type, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(android.view.View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupList();
        loadSelectedTypes();
    }

    @Override
    protected void dismissProgress() {
        // The guard makes the call harmless when no spinner is running.
        if (refreshLayout.isRefreshing())
            refreshLayout.setRefreshing(false);
    }

    @Override
    protected void navigateToMain() {
        // The apply button and separator are made visible before switching to the refine search
        // filter with the current arguments.
        showApplyButtons();
        filtersFragment.showFilter(FiltersFragment.FilterType.REFINE_SEARCH, getArguments());
    }
}
