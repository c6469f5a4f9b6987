package com.caldatro.app.jobs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.navigation.Navigation;

import com.caldatro.app.BaseFragment;
import com.caldatro.app.MainActivity;
import com.caldatro.app.model.JobModel;
import com.caldatro.app.screens.Screens;
import com.caldatro.app.tools.AppHelpers;
import com.caldatro.hws.workerapp.R;

/**
 * Shows one job as fetched by the jobs tab, the job section or the search. Arguments: "job" (JobModel),
 * "previousScreen" (Screens.Screen), "search" (boolean) and "data" (the section's CardStatus).
 */
public class JobDetailsFragment extends BaseFragment {

    private MainActivity mainActivity;
    private View rootView;
    private JobModel job;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainActivity = (MainActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_job_details, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        job = (JobModel) requireArguments().getSerializable("job");
        view.findViewById(R.id.backButton).setOnClickListener(this::onBackClicked);
        ((TextView) view.findViewById(R.id.title)).setText(job.getJobInstance().toString());
        ((TextView) view.findViewById(R.id.jobName)).setText(job.getJobName());
        ((TextView) view.findViewById(R.id.companyName)).setText(JobRequester.titleOf(job));
        String status = AppHelpers.getJobStatusText(mainActivity, job);
        TextView statusView = view.findViewById(R.id.status);
        statusView.setText(status);
        if (!status.isEmpty()) {
            AppHelpers.setStatusBackground(mainActivity, statusView, status);
        }
        ((TextView) view.findViewById(R.id.payRate)).setText(job.isShowingPayRate() ? job.getCurrency() + job.getPayRate() : "");
        ((TextView) view.findViewById(R.id.job_type)).setText(job.getJobType());
        ((TextView) view.findViewById(R.id.date)).setText(AppHelpers.formatJobDateRange(job));
        ((TextView) view.findViewById(R.id.full_address)).setText(job.isShowingLocation() ? job.getFullAddress() : "");
        ((TextView) view.findViewById(R.id.distance)).setText(AppHelpers.formatDistanceToJob(mainActivity.getLastLocation(), job, mainActivity));
        ((TextView) view.findViewById(R.id.description)).setText(job.getDescription());
        // The map needs the job's coordinates, so it is offered only when the job shows its location.
        View showMap = view.findViewById(R.id.showMap);
        showMap.setVisibility(job.isShowingLocation() ? View.VISIBLE : View.GONE);
        showMap.setOnClickListener(this::onShowMapClicked);
    }

    private void onBackClicked(View view) {
        navigateToMain();
    }

    private void onShowMapClicked(View view) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("job", job);
        Navigation.findNavController(rootView).navigate(R.id.action_job_details_to_map_fragment, bundle);
    }

    /**
     * Goes back to the screen that opened the details with the arguments it passed: the job section
     * (which reads its section from "data") or the jobs tab (which opens the search tab on "search").
     */
    @Override
    protected void navigateToMain() {
        Bundle args = (getArguments() != null) ? getArguments() : new Bundle();
        if (Screens.Screen.MY_JOB_SECTION.equals(args.getSerializable("previousScreen"))) {
            Navigation.findNavController(rootView).navigate(R.id.action_job_details_to_job_section, args);
        } else {
            Navigation.findNavController(rootView).navigate(R.id.action_job_details_to_navigation_jobs, args);
        }
    }
}
