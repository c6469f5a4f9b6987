/*
 * Shows a distance slider for the location filter and saves the picked value when the user leaves.
 * onStart asks the view model to load settings, and the settings LiveData feeds
 * applyDistanceRange, which sets the slider range, value and unit label. Dragging updates
 * selectedDistance and sets hasChanged. Back calls navigateToMain, which either pops at once or
 * saves and waits for the save LiveData. That LiveData pops the screen on success or shows a snack
 * bar on error.
 */
package com.caldatro.app.settings.filterpreferences.location;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.Navigation;

import com.caldatro.app.BaseFragment;
import com.caldatro.hws.workerapp.R;

public class FilterPreferencesLocationFragment extends BaseFragment {
    private View rootView;
    private LocationViewModel viewModel;
    private TextView kmText, valueText;
    private SeekBar seekBar;
    private int selectedDistance;
    private boolean hasChanged;

    private void initViews(View view){
        view.findViewById(R.id.backButton).setOnClickListener(v -> {
            onBackClicked(v);
        });

        ((TextView) view.findViewById(R.id.title)).setText(R.string.location);

        valueText = view.findViewById(R.id.value);
        seekBar = view.findViewById(R.id.seekBar);
        kmText = view.findViewById(R.id.km);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 0 is raised to 1, so the smallest distance shown and saved is 1. For
                // example, dragging fully left shows and stores 1.
                selectedDistance = Math.max(progress, 1);
                hasChanged = true;

                // The maximum slider value stands for no distance limit
                boolean isAnySelected = (selectedDistance == viewModel.getAnyValue());

                // getAnyValue returns the slider maximum set by loadSettings, for example 250 when
                // not in miles. Dragging fully right therefore hides the unit and shows the any
                // label.
                kmText.setVisibility(isAnySelected ? View.GONE : View.VISIBLE);
                valueText.setText(isAnySelected ? getString(R.string.any) : String.valueOf(Math.max(progress, 1)));
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    private void onBackClicked(View view) {
        navigateToMain();
    }

    private void onSaveResult(View view, LocationResult2 result){
        if(result == null){
            return;
        }

        // A non-null range marks a successful save, so only then does the screen close. On error
        // it stays open and shows the snack bar.
        if (result.getRange() != null) {
            Navigation.findNavController(view).popBackStack();
        }

        if(result.getError() != null){
            showSnackBar("error", getString(R.string.snack_bar_db_error_title), -1, R.color.red, null);
        }
    }

    private void onSettingsResult(LocationResult2 result){
        if(result == null) return;

        // Both branches apply the range. On a load failure the view model sends an error together
        // with a range at the slider maximum, so the slider shows the any value.
        if(result.getRange() != null) applyDistanceRange(result.getRange());
        if (result.getError() != null) applyDistanceRange(result.getRange());

    }

    private void applyDistanceRange(DistanceRange range) {
        // The max must be set before the progress, because SeekBar clamps progress to its current
        // max. With the default max of 100, a stored 200 would become 100.
        seekBar.setMax(range.getMaxDistance());
        selectedDistance = range.getDistance();
        // setProgress fires onProgressChanged, which sets hasChanged to true, so the reset below
        // must come after this call.
        seekBar.setProgress(selectedDistance);
        // The stored distance set here is no change of the user's.
        hasChanged = false;

        boolean isAnySelected = (selectedDistance == viewModel.getAnyValue());

        kmText.setText(range.getUnitLabel());
        kmText.setVisibility(isAnySelected ? View.GONE : View.VISIBLE);
        valueText.setText(isAnySelected ? getString(R.string.any) : String.valueOf(selectedDistance));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The factory supplies the repository. Scoping the view model to this fragment keeps it
        // across configuration changes.
        viewModel = new ViewModelProvider(this, new LocationViewModelFactory()).get(LocationViewModel.class);

        hasChanged = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_filter_preferences_location, container, false);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Reloads the stored distance and unit on each start. The outcome arrives through
        // getSettingsResult, observed in onViewCreated, and sets the inMiles value that a later
        // save relies on.
        viewModel.loadSettings(requireContext());

        if (viewModel.isLocationEnabled(requireContext()))
            rootView.findViewById(R.id.note).setVisibility(View.INVISIBLE);
        else rootView.findViewById(R.id.note).setVisibility(View.VISIBLE);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);

        // Both observers are bound to the view lifecycle, so they stop when the view is destroyed.
        // LiveData also hands its latest value to a newly attached observer.
        viewModel.getSaveResult().observe(getViewLifecycleOwner(), result -> onSaveResult(view, result));
        viewModel.getSettingsResult().observe(getViewLifecycleOwner(), this::onSettingsResult);
    }

    @Override
    protected void navigateToMain() {
        // With no change the screen closes at once. With a change it closes only when onSaveResult
        // receives a result carrying a range.
        if(hasChanged) {
            viewModel.saveDistance(requireContext(), selectedDistance);
        }
        else Navigation.findNavController(rootView).popBackStack();
    }
}
