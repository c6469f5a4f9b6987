/*
 * Shows a list of assignments fetched from the server, lets the user pick one, and hands the
 * choice back through SessionManager's assignment data before popping the back stack. Each
 * onResume starts a timesheet fetch whose callback, handleResponse, branches on a status code, and
 * onPause cancels it. The fetched list is deduplicated by label. The row whose label matches the
 * E_JOB_ID argument shows an icon.
 */
package com.caldatro.app.new_job;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.navigation.Navigation;

import com.caldatro.app.BaseFragment;
import com.caldatro.app.api.ServerRequestTask;
import com.caldatro.app.screens.Screens;
import com.caldatro.app.data.SessionManager;
import com.caldatro.app.persistence.Session;
import com.caldatro.app.tools.ErrorLogger;
import com.caldatro.hws.workerapp.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AddNewJobPicker extends BaseFragment {

    private List<Session> assignments;
    private AssignmentAdapter adapter;
    private LinearLayout emptyLayout;
    private View listFooter;
    private String selectedJobId;
    private View rootView;
    private ServerRequestTask pendingRequest;

    @Override
    public void onRefreshFinished() {
    }

    /**
     * Runs the branch for the status code only while the fragment is attached; hideLoading runs in
     * both cases, which ends the progress started in loadAssignments.
     */
    private void handleResponse(int serverCode, String response) {

        if (isAdded()) {

            // -1: bad server response, 1: invalid grant, 2: connection error, 3: assignments loaded
            switch (serverCode) {
                case -1:
                    Log.e(ErrorLogger.getStepInfo(), "RESPONSE STATUS ERROR");
                    showSnackBar(getString(R.string.snack_bar_server_response_error_title), response, -1, R.color.red, null);
                    break;

                case 3:
                    adapter.clear();

                    // From here, assignments refers to the API client's list, which may hold
                    // duplicate labels; the adapter receives only the deduplicated copy.
                    assignments = getApiClient().getAssignments();
                    ArrayList<Session> tempList = new ArrayList<>();
                    ArrayList<String> ids = new ArrayList<>();

                    if (!assignments.isEmpty()) {

                        // Keeps the first session for each label and drops later ones; for
                        // example, labels A, B, A give rows A and B.
                        for (Session ass : assignments) {
                            if (!ids.contains(ass.getLabel())) {
                                ids.add(ass.getLabel());
                                tempList.add(ass);
                            }
                        }

                        adapter.addAll(tempList);
                    } else {
                        // With no assignments, the shared selection becomes a map whose assignment
                        // entry is null.
                        Map<Object, Object> map = new HashMap<>();
                        map.put("assignment", null);
                        SessionManager.getInstance().setAssignmentData(map);
                    }

                    break;

                case 1:
                    showToast(getString(R.string.invalid_grant), Toast.LENGTH_LONG);
                    logout();
                    break;

                case 2:
                    showSnackBar(getString(R.string.error), getString(R.string.connection_error), -1, R.color.red, null);
                    break;

                default:
                    Log.d(ErrorLogger.getStepInfo(), serverCode + "::" + response);
                    showSnackBar(getString(R.string.error), response, -1, R.color.red, null);
                    break;
            }

            // Visibility follows assignments, which for any code other than 3 is still the list
            // from before this response.
            int footersVisible = assignments.isEmpty() ? View.INVISIBLE : View.VISIBLE;
            listFooter.setVisibility(footersVisible);
            emptyLayout.setVisibility(assignments.isEmpty() ? View.VISIBLE : View.GONE);
        }

        hideLoading();
    }

    private void onBackClicked(View view) {
        navigateToMain();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_job_picker, container, false);
        Bundle bundle = getArguments();

        ImageButton backButton = rootView.findViewById(R.id.jobPickerBackButton);
        emptyLayout = rootView.findViewById(R.id.jobPickerEmptyLayout);
        ListView listView = rootView.findViewById(R.id.jobPickerList);
        listFooter = rootView.findViewById(R.id.jobPickerListFooter);
        backButton.setOnClickListener(this::onBackClicked);

        assignments = new ArrayList<>();
        adapter = new AssignmentAdapter(assignments);
        listView.setAdapter(adapter);
        // Missing arguments or a missing key give an empty id, which in getView matches only a
        // session with an empty label.
        selectedJobId = (bundle != null)? bundle.getString("E_JOB_ID", "") : "";

        return rootView;
    }


    @Override
    public void onResume() {
        super.onResume();
        loadAssignments();
    }

    @Override
    public void onPause() {
        // Cancels the fetch started in onResume; the next onResume starts a new one.
        if (pendingRequest != null) {
            pendingRequest.cancel(true);
        }
        super.onPause();
    }

    @Override
    protected void navigateToMain() {
        // Goes back by popping the back stack rather than opening a new destination, so the
        // previous screen can read the selection.
        Navigation.findNavController(rootView).popBackStack();
    }

    private void loadAssignments() {
        showProgress();

        pendingRequest = getApiClient().fetchTimesheets(null,null, (responseStatusCode, responseDataString) ->
                AddNewJobPicker.this.handleResponse(responseStatusCode, responseDataString));
    }

    private class AssignmentAdapter extends ArrayAdapter<Session> {

        /**
         * Stores a one-entry map under "assignment" in SessionManager, which is how the choice is
         * passed back, then leaves the screen.
         */
        private void selectAssignment(Session session, View v) {
            // Stores a new Session built from the tapped row, not the adapter's own instance.
            session = new Session(session);

            Map<Object, Object> map = new HashMap<>();
            map.put("assignment", session);
            SessionManager.getInstance().setAssignmentData(map);

            navigateToMain();
        }

        public AssignmentAdapter(List<Session> animals) {
            super(getActivity(), 0, animals);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                // Inflates only when no recycled row is given; otherwise every view of the old row
                // is rebound below.
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.resumed_assignment_layout, parent, false);
            }

            final Session session = getItem(position);

            TextView name = convertView.findViewById(R.id.resumedAssignmentName);
            TextView description = convertView.findViewById(R.id.resumedAssignmentCompany);
            TextView payRate = convertView.findViewById(R.id.resumedAssignmentPayRate);
            ImageView icon = convertView.findViewById(R.id.resumedAssignmentIcon);
            LinearLayout footer = convertView.findViewById(R.id.resumedAssignmentFooter);

            name.setText(session.getNotes());
            // The description is shown only for reminded sessions; other rows get an empty string
            // so recycled rows lose the old text.
            description.setText(session.isReminded() ? session.getDescription() : "");

            // The code is prefix plus suffix; see the next line for the debug suffix.
            String code = session.getPrefix() + session.getSuffix();

            // When Screens.debugEnabled is set and the locale has two or more characters, a slash
            // and its first letter in lower case are appended; for example, AB, 12 and "En" give
            // "AB12/e".
            if(Screens.debugEnabled && session.getLocale() != null && session.getLocale().length() > 1)
                code += "/" + session.getLocale().substring(0, 1).toLowerCase(Locale.ROOT);

            payRate.setText(session.isAccepted() ? code : "");

            // The icon shows only on the row whose label equals selectedJobId.
            int iconVisibility = session.getLabel().contentEquals(selectedJobId) ? View.VISIBLE : View.INVISIBLE;
            icon.setVisibility(iconVisibility);

            // The listener is set again on each bind so that it captures this position's session,
            // not one left over from a recycled row.
            convertView.setOnClickListener(v -> {
                selectAssignment(session, v);
            });

            // Only the last row hides its footer; for example, with 3 rows, position 2 hides it.
            footer.setVisibility((position == getCount() - 1) ? View.INVISIBLE : View.VISIBLE);

            return convertView;
        }
    }

}
