/*
 * Hosts the job-search filter screens in a child container, swapping the sub-screen by FilterType
 * and updating the title, the cancel and back controls and the apply button to match. Pending
 * filter values live in the SessionManager assignment-data map, which bindViews creates with null
 * entries when it is absent. Cancelling checks that map and the job type lists in the arguments
 * for changes, and asks for confirmation before discarding them. Leaving goes to the jobs screen
 * with the arguments plus a search flag.
 */
package com.caldatro.app.jobs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.navigation.Navigation;

import com.caldatro.app.BaseFragment;
import com.caldatro.app.MainActivity;
import com.caldatro.app.data.SessionManager;
import com.caldatro.app.model.AgencyJobTypes;
import com.caldatro.app.jobs.location.LocationFragment;
import com.caldatro.app.tools.AppHelpers;
import com.caldatro.hws.workerapp.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FiltersFragment extends BaseFragment {
    private View rootView;
    private MainActivity mainActivity;
    /**
     * Refilled from the arguments by hasUnsavedChanges; a difference from jobTypesBackup counts as
     * an edit.
     */
    private List<AgencyJobTypes> jobTypes;
    private List<AgencyJobTypes> jobTypesBackup;

    private TextView cancelText;
    private ImageView backImage;
    private Button applyButton;

    /**
     * The confirmation dialog most recently built; both of its button handlers dismiss it.
     */
    private Dialog dialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mainActivity = (MainActivity) getActivity();
        }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_filters, container, false);

        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        bindViews();
    }

    private void bindViews() {
        cancelText = rootView.findViewById(R.id.cancelButton);
        backImage = rootView.findViewById(R.id.backButton);
        applyButton = rootView.findViewById(R.id.applyButton);

        // Builds the map only when none exists: one null entry for each FilterType except
        // REFINE_SEARCH, giving six keys. An existing map, with any values already chosen, is left
        // as it is.
        if (SessionManager.getInstance().getAssignmentData() == null) {
            Map<Object, Object> map = new HashMap<>();
            for (FilterType filterType : FilterType.values()) {
                map.put(filterType, null);
            }
            map.remove(FilterType.REFINE_SEARCH);
            SessionManager.getInstance().setAssignmentData(map);
        }

        cancelText.setOnClickListener(this::onCancelClicked);
        backImage.setOnClickListener(this::onBackClicked);
        
        // Opens the refine search screen first, handing it this fragment's arguments.
        showFilter(FilterType.REFINE_SEARCH, getArguments());
    }

    /**
     * With no pending changes it leaves at once; otherwise a discard dialog appears, and its
     * confirm button dismisses it and then navigates.
     */
    private void onCancelClicked(View view) {
        if (hasUnsavedChanges()) {
            View.OnClickListener onCnfirm = this::onDiscardConfirmed;

            showConfirmDialog(getString(R.string.unsaved_changes),
                    getString(R.string.discard_question),
                    getString(R.string.discard),
                    getString(R.string.cancel),
                    onCnfirm);
        } else {
            navigateToMain();
        }
    }

    /**
     * Back returns to the refine search screen without passing arguments.
     */
    private void onBackClicked(View view) {
        showFilter(FilterType.REFINE_SEARCH, null);
    }

    private void onDiscardConfirmed(View view) {
        dialog.dismiss();
        navigateToMain();
    }

    /**
     * Any non-null entry in the assignment map counts as a change. Otherwise there is a change
     * only when both job type lists are in the arguments and differ by equals; for example, a
     * missing jobTypesBackup gives false.
     */
    private boolean hasUnsavedChanges() {
        for(Map.Entry<Object, Object> entry : SessionManager.getInstance().getAssignmentData().entrySet()){
            if(entry.getValue() != null)
                return true;
        }
        Bundle arguments = getArguments();
        if (arguments == null) {
            arguments = new Bundle();
        }

        jobTypes = arguments.getParcelableArrayList("jobTypes");
        jobTypesBackup = arguments.getParcelableArrayList("jobTypesBackup");

        return jobTypes != null && jobTypesBackup != null && !jobTypes.equals(jobTypesBackup);
    }

    /**
     * Dismisses a dialog that is already showing so that only one is on screen. The new dialog
     * cannot be cancelled by back or an outside touch, so one of its two buttons must close it.
     */
    private void showConfirmDialog(String title,
                                   String message,
                                   String positiveButtonText,
                                   String negativeButtonText,
                                   View.OnClickListener confirmListener) {
        if (this.dialog != null && this.dialog.isShowing()){
            this.dialog.dismiss();
        }

        View.OnClickListener onDecline = this::dismissDialog;

        this.dialog = AppHelpers.createTwoButtonDialog(mainActivity,
                title,
                message,
                positiveButtonText,
                negativeButtonText,
                confirmListener,
                onDecline).buildDialog();

        dialog.setCancelable(false);
        dialog.show();
    }

    private void dismissDialog(View view) {
        dialog.dismiss();
    }

    /**
     * The tag is the sub-screen's simple class name. If a fragment with that tag is already in the
     * child manager, nothing changes and dataBundle is ignored, so choosing the open screen again
     * keeps its state; otherwise the container's fragment is replaced.
     */
    private void showFilterFragment(String id, Fragment fragment, Bundle dataBundle) {
        FragmentManager fragmentManager = getChildFragmentManager();
        if (fragmentManager.findFragmentByTag(id) == null) {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            if(dataBundle != null) fragment.setArguments(dataBundle);
            fragmentTransaction.replace(R.id.container_filter_fragment, fragment, id);
            fragmentTransaction.commit();
        }
    }

    /**
     * The title comes from the filter's label. Screens other than refine search show back instead
     * of cancel. The apply button and separator are made visible first, so each case only
     * overrides what differs.
     */
    public void showFilter(FilterType f, Bundle dataBundle) {
        TextView title = rootView.findViewById(R.id.title);
        title.setText(f.label);

        if (f != FilterType.REFINE_SEARCH) {
            cancelText.setVisibility(View.GONE);
            backImage.setVisibility(View.VISIBLE);
        }

        rootView.findViewById(R.id.applyButtonSeparator).setVisibility(View.VISIBLE);
        applyButton.setVisibility(View.VISIBLE);

        switch (f) {
            case REFINE_SEARCH:
                cancelText.setVisibility(View.VISIBLE);
                backImage.setVisibility(View.GONE);
                applyButton.setText(R.string.see_results);
                showFilterFragment(RefineSearchFragment.class.getSimpleName(), RefineSearchFragment.newInstance(), dataBundle);
                break;
            case KEYWORDS:
                applyButton.setText(R.string.apply);
                showFilterFragment(KeywordsFragment.class.getSimpleName(), KeywordsFragment.newInstance(), dataBundle);
                break;
            case CATEGORIES:
                applyButton.setText(R.string.apply);
                showFilterFragment(CategoryFragment.class.getSimpleName(), CategoryFragment.newInstance(), dataBundle);
                break;
            case TIME_PERIOD:
                applyButton.setText(R.string.apply);
                showFilterFragment(TimePeriodFragment.class.getSimpleName(), TimePeriodFragment.newInstance(), dataBundle);
                break;
            case LOCATION:
                applyButton.setText(R.string.apply);
                showFilterFragment(LocationFragment.class.getSimpleName(), LocationFragment.newInstance(), dataBundle);
                break;
            case JOB_TYPE_AGENCY:
                // INVISIBLE hides the apply button and separator but keeps their layout space.
                rootView.findViewById(R.id.applyButtonSeparator).setVisibility(View.INVISIBLE);
                applyButton.setVisibility(View.INVISIBLE);
                showFilterFragment(JobTypeFragment.class.getSimpleName(), JobTypeFragment.newInstance(), dataBundle);
                break;
            case JOB_TYPES:
                applyButton.setText(R.string.apply);
                showFilterFragment(JobTypeAgencyFragment.class.getSimpleName(), JobTypeAgencyFragment.newInstance(), dataBundle);
                break;
        }
    }

    @Override
    protected void navigateToMain() {
        // When arguments exist, the search flag is written into this fragment's own argument
        // bundle before it is passed to the jobs destination.
        Bundle arguments = getArguments();
        if (arguments == null) {
            arguments = new Bundle();
        }

        arguments.putBoolean("search", true);
        Navigation.findNavController(rootView).navigate(R.id.action_filters_fragment_to_navigation_jobs, arguments);
    }

    public enum FilterType {
        REFINE_SEARCH(0, "Refine search"),
        KEYWORDS(1, "Keywords"),
        CATEGORIES(2, "Categories"),
        TIME_PERIOD(3, "Date & Time"),
        LOCATION(4, "Location"),
        JOB_TYPE_AGENCY(5, "Job Type Agency"),
        JOB_TYPES(6, "Job Types");

        /**
         * Shown as the screen title by showFilter.
         */
        protected final String label;

        FilterType(int code, String label) {
            this.label = label;
        }
    }
}
