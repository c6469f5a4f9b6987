/*
 * Lets the user choose a search-distance filter on a SeekBar shown inside a parent
 * FiltersFragment. The view model reads the unit preference, converts the incoming kilometre
 * distance and publishes a LocationState, which applyDistance pushes into the seek bar and labels.
 * Dragging the seek bar updates the shown value. Apply converts the value back to kilometres and
 * passes it under "Location" to the refine-search filter. Back checks whether the user moved the
 * seek bar and, if so, asks before discarding.
 */
package com.caldatro.app.jobs.location;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;

import com.caldatro.app.BaseFragment;
import com.caldatro.app.jobs.FiltersFragment;
import com.caldatro.app.tools.HorizontalAlertDialog;
import com.caldatro.hws.workerapp.R;

public class LocationFragment extends BaseFragment {

    /**
     * The current value in the display unit (km or mi); it is converted to kilometres only when
     * Apply is pressed.
     */
    private int distance;
    private SeekBar distanceSeekBar;
    private TextView valueText;
    private TextView unitText;
    private FiltersFragment filtersFragment;
    private AlertDialog unsavedChangesDialog;
    /**
     * Set only by user drags, and decides whether Back shows the discard dialog.
     */
    private boolean distanceChanged;
    private LocationViewModel viewModel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A factory is needed because LocationViewModel's constructor takes an argument.
        viewModel = new ViewModelProvider(this, new LocationViewModelFactory())
                .get(LocationViewModel.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_location, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);

        // initViews has already published the state by this point; LiveData delivers the latest
        // value once the observer is active, so applyDistance runs then.
        viewModel.getResult().observe(getViewLifecycleOwner(), this::handleState);
    }

    private void initViews(View view) {
        // The cast requires this fragment to be hosted as a child of FiltersFragment.
        filtersFragment = (FiltersFragment) getParentFragment();

        valueText = view.findViewById(R.id.value);
        distanceSeekBar = view.findViewById(R.id.seekBar);
        unitText = view.findViewById(R.id.km);

        Bundle args = getArguments();
        // Missing arguments or a missing key fall back to 250 km; a value of -1 makes loadDistance
        // use the unit's default.
        distance = (args != null) ? args.getInt("Location", 250) : 250;
        viewModel.loadDistance(requireContext(), distance);

        distanceSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // A progress of 0 is raised to 1, so the smallest distance shown and applied is 1.
                distance = Math.max(progress, 1);
                // Only a change made by the user sets this flag, so setProgress in
                // applyDistance leaves it untouched.
                if (fromUser) {
                    distanceChanged = true;
                }
                // The default equals the seek bar maximum for the unit, so a drag to the end, e.g.
                // 250 in km, shows "any" and hides the unit label.
                boolean atDefault = (distance == viewModel.getDefaultDistance());

                unitText.setVisibility(atDefault ? View.GONE : View.VISIBLE);
                valueText.setText(atDefault ? getString(R.string.any) : String.valueOf(Math.max(progress, 1)));

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

        });

        // The parent's Apply button is styled and enabled here. If the parent has no view yet,
        // neither button gets a listener.
        View containerView = filtersFragment.getView();
        if (containerView != null) {
            Button applyButton = containerView.findViewById(R.id.applyButton);
            applyButton.setBackground(ContextCompat.getDrawable(requireContext(), R.drawable.button_primary_cta));
            applyButton.setClickable(true);
            applyButton.setOnClickListener(this::onApplyClicked);

            containerView.findViewById(R.id.backButton).setOnClickListener(this::onBackClicked);
        }
    }

    @Override
    protected void navigateToMain() {
        // The dialog cannot be cancelled, so the user must pick Discard or Cancel.
        if (distanceChanged) {
            HorizontalAlertDialog unsavedChangesAlertBuilder = new HorizontalAlertDialog(requireActivity(), getString(R.string.unsaved_changes), getString(R.string.discard));
            unsavedChangesAlertBuilder.setPositiveButton(getString(R.string.discard)).setOnClickListener(this::onDiscardClicked);
            unsavedChangesAlertBuilder.setNegativeButton(getString(R.string.cancel)).setOnClickListener(this::onCancelClicked);
            unsavedChangesDialog = unsavedChangesAlertBuilder.buildDialog();
            unsavedChangesDialog.setCancelable(false);

            unsavedChangesDialog.show();
        } else {
            // Returns with the arguments unchanged, keeping the previous distance.
            filtersFragment.showFilter(FiltersFragment.FilterType.REFINE_SEARCH, getArguments());
        }
    }

    private void onApplyClicked(View view) {
        // Miles are converted to kilometres; with km preferred the value passes through unchanged,
        // e.g. 120 stays 120. The fragment's own arguments bundle is reused when present, so
        // "Location" is written into it.
        distance = viewModel.convertForApi(distance);
        Bundle data = getArguments() != null ? getArguments() : new Bundle();
        data.putInt("Location", distance);

        filtersFragment.showFilter(FiltersFragment.FilterType.REFINE_SEARCH, data);
    }

    private void onBackClicked(View view) {
        navigateToMain();
    }

    private void onDiscardClicked(View view) {
        unsavedChangesDialog.dismiss();
        filtersFragment.showFilter(FiltersFragment.FilterType.REFINE_SEARCH, getArguments());
    }

    private void onCancelClicked(View view) {
        // Only closes the dialog and leaves the user on this screen with the edited value.
        unsavedChangesDialog.dismiss();
    }

    private void handleState(LocationState state) {
        if (state == null) return;

        if (state.getDistance() != null) {
            applyDistance(state.getDistance());
        }
    }

    public static LocationFragment newInstance() {
        return new LocationFragment();
    }

    private void applyDistance(DistanceSetting distance) {
        // The maximum is set before the progress so that a value above the previous maximum, e.g.
        // 250 km, is not clamped.
        distanceSeekBar.setMax(distance.getMaxProgress());
        this.distance = distance.getValue();
        distanceSeekBar.setProgress(this.distance);

        boolean atDefault = (this.distance == viewModel.getDefaultDistance());
        unitText.setText(distance.getUnitLabel());
        unitText.setVisibility(atDefault ? View.GONE : View.VISIBLE);
        valueText.setText(atDefault ? getString(R.string.any) : String.valueOf(this.distance));
    }
}
