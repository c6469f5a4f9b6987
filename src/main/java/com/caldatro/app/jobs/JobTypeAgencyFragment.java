/*
 * Lets the user toggle the job types of one agency, chosen by the "agency" index in the arguments.
 * loadJobTypes reads the "jobTypes" and "jobTypesBackup" lists from the arguments and snapshots
 * the first into editedTypes. It then builds one row per job type, selected when the type is
 * linked and bold when its backup entry is linked as "core". Each click flips the row and writes
 * "optional" or null into that job type's linkedAs. Apply returns to the job type filter with the
 * edited arguments, while discard in the unsaved-changes dialog first puts the snapshot back under
 * "jobTypes".
 */
package com.caldatro.app.jobs;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.caldatro.app.BaseFragment;
import com.caldatro.app.MainActivity;
import com.caldatro.app.model.AgencyJobTypes;
import com.caldatro.app.model.TextStyle;
import com.caldatro.app.tools.ErrorLogger;
import com.caldatro.app.tools.HorizontalAlertDialog;
import com.caldatro.app.tools.SelectableRowAdapter;
import com.caldatro.hws.workerapp.R;

import java.util.ArrayList;
import java.util.List;

public class JobTypeAgencyFragment extends BaseFragment {
    private View rootView;
    private MainActivity activity;
    private FiltersFragment filtersFragment;
    private SwipeRefreshLayout refreshLayout;
    private SelectableRowAdapter adapter;
    /**
     * The list read from the arguments; row clicks change its entries in place through
     * updateLinkedAs.
     */
    private List<AgencyJobTypes> jobTypes;
    private AlertDialog unsavedDialog;
    /**
     * Whether the list has been modified.
     */
    private boolean hasChanges;
    /**
     * Copy taken before any edit; discard writes it back so that the changes are dropped.
     */
    private List<AgencyJobTypes> editedTypes;

    private void setupList() {
        refreshLayout = rootView.findViewById(R.id.swipe_container);
        refreshLayout.setColorSchemeColors(ContextCompat.getColor(activity, R.color.secondaryColor));
        // Pulling to refresh only stops the spinner.
        refreshLayout.setOnRefreshListener(
                this::dismissProgress
        );
        RecyclerView list = rootView.findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.addItemDecoration(new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL));

        adapter = new SelectableRowAdapter(activity,new ArrayList<>(),R.layout.row_item);
        adapter.setOnItemClickListener(this::onItemClicked);
        adapter.setOnLastItemListener(index -> {
            // Trigger when requested about the last item
        });
        adapter.setOnFirstItemListener(index -> {
            // Trigger when requested about the first item
        });
        list.setAdapter(adapter);
        setupFilterButtons();
    }

    private void onItemClicked(View view, int position) {
        // Rows map one to one onto the agency's job types in order, so the adapter position is
        // also the job type index.
        TextStyle style = adapter.getRow(position);

        hasChanges = true;
        // Switch style
        style.setSize((style.getSize()==0?4:0));
        adapter.updateRow(position, style);
        // Selecting row 2 sets size 0 and links job type 2 as optional; clicking it again sets
        // size 4 and clears the link.
        updateLinkedAs(position, style.getSize());
    }

    private void onDiscardClicked(View view) {
        Bundle bundle;

        // Reuses the fragment's own arguments when present, so other keys such as the agency index
        // travel along.
        if (getArguments()==null)
            bundle = new Bundle();
        else bundle = getArguments();

        // The snapshot replaces "jobTypes", undoing the clicks made here; the cast holds because
        // both cloneList and the argument list supply an ArrayList.
        bundle.putParcelableArrayList("jobTypes", (ArrayList<AgencyJobTypes>)editedTypes);
        unsavedDialog.dismiss();
        filtersFragment.showFilter(FiltersFragment.FilterType.JOB_TYPE_AGENCY, bundle);
    }

    private void onCancelClicked(View view) {
        unsavedDialog.dismiss();
    }

    private void onBackClicked(View view) {
        navigateToMain();
    }

    private void onApplyClicked(View view) {
        // Clearing the flag first makes navigateToMain skip the dialog and pass on the arguments,
        // which carry the edited list.
        hasChanges = false;
        navigateToMain();
    }

    private void loadJobTypes() {
        Bundle arguments = getArguments();

        if (arguments!=null) {
            // The backup list must hold the same agency index and at least as many job types as
            // the edited list, because the loop reads both with the same indices.
            jobTypes = arguments.getParcelableArrayList("jobTypes");
            List<AgencyJobTypes> backupTypes = arguments.getParcelableArrayList("jobTypesBackup");

            if (jobTypes!=null){
                int agencyIndex;

                try {
                    // If cloning fails, the snapshot is the same list object, so later clicks
                    // change it too and discard cannot undo them.
                    editedTypes = JobRequester.cloneList(jobTypes);
                } catch (CloneNotSupportedException e) {
                    android.util.Log.e(ErrorLogger.getStepInfo(), "CloneNotSupportedException", e);
                    ErrorLogger.logException(e);
                    editedTypes = jobTypes;
                }
                // Defaults to the first agency when the key is absent.
                agencyIndex = arguments.getInt("agency", 0);
                AgencyJobTypes item = jobTypes.get(agencyIndex);
                List<TextStyle> styles = new ArrayList<>();
                AgencyJobTypes.JobTypeOption type, backup;
                TextStyle textStyle;
                String attribute;
                int size = item.getJobTypes().size();

                for (int i=0;i<size;i++) {
                    backup = backupTypes.get(agencyIndex).getJobTypes().get(i);
                    type = item.getJobTypes().get(i);
                    // A job type with any linkedAs value starts selected (size 0); a null value
                    // starts at 4.
                    int visibility = (type.getLinkedAs()!=null?0:4);
                    textStyle = new TextStyle(type.getValue(), visibility);
                    // Bold comes from the backup copy, so it reflects the values received rather
                    // than the edits made on this screen.
                    attribute = backup.getLinkedAs();
                    if ("core".equals(attribute)) {
                        textStyle.setTypeface(Typeface.DEFAULT_BOLD);
                    }
                    styles.add(textStyle);
                }
                adapter.addRows(styles);
                styles.clear();
            }
        }
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment JobTypeAgencyFragment.
     */
    public static JobTypeAgencyFragment newInstance() {
        return new JobTypeAgencyFragment();
    }

    /**
     * Update the linked as property for a job type based on selection.
     *
     * @param position List index position.
     * @param selectedValue The row size. 0 links the job type as optional, any other value clears the link.
     */
    private void updateLinkedAs(int position, int selectedValue) {
        // Without arguments only the row changes, not the model; otherwise the same agency index
        // that loadJobTypes used is read again.
        Bundle arguments = getArguments();

        if (arguments!=null) {
            int agencyIndex = arguments.getInt("agency", 0);
            AgencyJobTypes agency = jobTypes.get(agencyIndex);
            String linkedAs = (selectedValue==0?"optional":null);
            AgencyJobTypes.JobTypeOption type = agency.getJobTypes().get(position);

            type.setLinkedAs(linkedAs);
        }
    }

    private void setupFilterButtons() {
        View view = filtersFragment.getView();

        if (view!=null) {
            view.findViewById(R.id.backButton).setOnClickListener(this::onBackClicked);
            view.findViewById(R.id.applyButton).setOnClickListener(this::onApplyClicked);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (MainActivity)getActivity();
        filtersFragment = (FiltersFragment)getParentFragment();
        hasChanges = false;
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
    public void onPause() {
        // A visible unsaved-changes dialog is closed on pause; hasChanges stays set, so leaving
        // again asks again.
        if (unsavedDialog!=null&&unsavedDialog.isShowing())
            unsavedDialog.dismiss();
        super.onPause();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupList();
        loadJobTypes();
    }

    @Override
    protected void dismissProgress() {
        if (refreshLayout.isRefreshing())
            refreshLayout.setRefreshing(false);
    }

    @Override
    protected void navigateToMain() {
        // With pending edits the dialog can only be closed with its discard or cancel buttons;
        // without edits the arguments, including the edited list, go straight to the job type
        // filter.
        if (hasChanges) {
            HorizontalAlertDialog builder = new HorizontalAlertDialog(activity, getString(R.string.unsaved_changes), getString(R.string.discard));

            builder.setPositiveButton(getString(R.string.discard))
                    .setOnClickListener(this::onDiscardClicked);
            builder.setNegativeButton(getString(R.string.cancel))
                    .setOnClickListener(this::onCancelClicked);

            unsavedDialog = builder.buildDialog();
            unsavedDialog.setCancelable(false);
            unsavedDialog.show();
        } else
            filtersFragment.showFilter(FiltersFragment.FilterType.JOB_TYPE_AGENCY, getArguments());
    }

}
