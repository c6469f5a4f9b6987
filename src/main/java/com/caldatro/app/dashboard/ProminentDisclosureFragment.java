/*
 * Shows a disclosure screen with one close button. Pressing it makes the activity's nav_view
 * visible and navigates to the dashboard through the navigation controller found from the root
 * view.
 */
package com.caldatro.app.dashboard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.navigation.Navigation;

import com.caldatro.app.BaseFragment;
import com.caldatro.app.MainActivity;
import com.caldatro.hws.workerapp.R;

public class ProminentDisclosureFragment extends BaseFragment {

    private View rootView;
    private MainActivity mainActivity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept for navigateToMain, which needs the activity's nav_view; the cast fails for any
        // host that is not MainActivity.
        mainActivity = (MainActivity) getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_prominent_disclosure, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        bindCloseButton();
    }

    private void bindCloseButton() {
        // rootView is set in onCreateView, which runs before onViewCreated calls this.
        Button closeButton = rootView.findViewById(R.id.closeButton);
        closeButton.setOnClickListener(this::onCloseClicked);
    }

    private void onCloseClicked(View view) {
        navigateToMain();
    }

    @Override
    protected void navigateToMain() {
        mainActivity.findViewById(R.id.nav_view).setVisibility(View.VISIBLE);
        Navigation.findNavController(rootView).navigate(R.id.prominent_disclosure_to_navigation_dashboard);
    }
}
