/*
 * Fragment screen for adding a job together with its shifts, either linked to an existing
 * assignment picked on another screen or described by a typed position, agency name and agency
 * email. Shifts are built in a dialog from a calendar day plus start and end clock times from time
 * pickers, checked for overlap against the in-memory shifts list, and redrawn as rows that can be
 * edited or removed. On submit the form is validated step by step, the shifts are turned into JSON
 * and sent through the API client, and the callback reports the outcome or leaves the screen. The
 * picked assignment arrives through SessionManager: onStart reads it and onPause clears it.
 * Leaving with a pick or listed shifts first asks the user to confirm discarding them.
 */
package com.caldatro.app.new_job;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.navigation.Navigation;

import com.caldatro.app.BaseFragment;
import com.caldatro.app.MainActivity;
import com.caldatro.app.api.ServerRequestTask;
import com.caldatro.app.data.SessionManager;
import com.caldatro.app.persistence.Session;
import com.caldatro.app.tools.AppHelpers;
import com.caldatro.app.tools.CustomCalendar;
import com.caldatro.app.tools.DateValue;
import com.caldatro.app.tools.ErrorLogger;
import com.caldatro.app.tools.HorizontalAlertDialog;
import com.caldatro.app.tools.TimePickerFragment;
import com.caldatro.hws.workerapp.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class AddNewJob extends BaseFragment {
    /**
     * Root of the inflated layout; every Navigation.findNavController lookup on this screen goes
     * through it.
     */
    private View rootView;
    private Switch existJobSwitch;
    private Button existJobButton;
    private LinearLayout existJobCard;
    private TextView assignmentName;
    private TextView assignmentCompany;
    private TextView payRateView;
    private LinearLayout shiftsList;
    /**
     * Set only by bindAssignment and cleared when the switch is turned off or after a successful
     * submit; while non-null, navigateToMain asks before leaving and openJobPicker passes its
     * label.
     */
    private Session selectedAssignment;
    private MainActivity activity;
    /**
     * Calendar widget of the most recently opened shift dialog; showShiftDialog replaces it each
     * time, and saveShift and updateDayAfter read it from here.
     */
    private CustomCalendar calendar;
    /**
     * Times chosen in the pickers for the open dialog, seeded from the edited shift or null for a
     * new one; only their hour and minute are used.
     */
    private Calendar startTime;
    private Calendar endTime;
    private AlertDialog alertDialog;
    /**
     * Confirm button of the most recently opened shift dialog, styled by setSaveEnabled.
     */
    private Button confirmButton;
    /**
     * Source of both the shift rows and the JSON payload; replaced with an empty list on every
     * onCreateView.
     */
    private ArrayList<Shift> shifts;
    /**
     * True only while at least one shift row is shown; recomputed by refreshShiftViews and read by
     * navigateToMain.
     */
    private boolean shiftsAdded;
    /**
     * Last request started by submitJob, kept so onPause can cancel it.
     */
    private ServerRequestTask pendingTask;

    @Override
    protected void navigateToMain() {
        // A pick or any listed shift counts as unsaved work; with neither, the screen is popped at
        // once.
        if ((selectedAssignment != null) || shiftsAdded) {
            HorizontalAlertDialog dialog = new HorizontalAlertDialog(activity, getString(R.string.you_have_unsaved_changes), getString(R.string.do_you_want_to_discard_them));
            dialog.setPositiveButton(getString(R.string.discard)).setOnClickListener((View v) -> discardChanges(v));
            dialog.setNegativeButton(getString(R.string.cancel)).setOnClickListener((View v) -> keepEditing(v));
            alertDialog = dialog.buildDialog();
            // Not cancelable, so the dialog closes only through discard or cancel.
            alertDialog.setCancelable(false);
            alertDialog.show();

        } else {
            Navigation.findNavController(rootView).popBackStack();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Starts in existing-assignment mode; the listener is already attached in onCreateView, so
        // if this changes the switch state, setExistJobMode runs and the layout follows.
        existJobSwitch.setChecked(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cached for dialogs, inflation and colors; the cast assumes the host activity is
        // MainActivity.
        activity = (MainActivity) getActivity();
    }

    @Override
    public void onRefreshFinished() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_new_job, container, false);

        TextView backButton = rootView.findViewById(R.id.newJobBackButton);
        existJobSwitch = rootView.findViewById(R.id.newJobExistJobSwitch);
        TextView existJobDescription = rootView.findViewById(R.id.newJobExistJobDescription);
        TextView labelPosition = rootView.findViewById(R.id.newJobLabelPosition);
        LinearLayout defaultLayout = rootView.findViewById(R.id.newJobDefaultLayout);
        EditText positionInput = rootView.findViewById(R.id.newJobPosition);
        EditText agencyInput = rootView.findViewById(R.id.newJobAgency);
        EditText emailInput = rootView.findViewById(R.id.newJobEmail);
        LinearLayout existJobLayout = rootView.findViewById(R.id.newJobExistJobLayout);
        existJobCard = rootView.findViewById(R.id.newJobExistJobCard);
        existJobButton = rootView.findViewById(R.id.newJobExistJobButton);
        // The card's text views are looked up inside the card layout rather than the root view.
        assignmentName = existJobCard.findViewById(R.id.resumedAssignmentName);
        assignmentCompany = existJobCard.findViewById(R.id.resumedAssignmentCompany);
        payRateView = existJobCard.findViewById(R.id.resumedAssignmentPayRate);
        Button addShiftButton = rootView.findViewById(R.id.newJobAddShiftButton);
        shiftsList = rootView.findViewById(R.id.newJobShiftsList);
        Button mainButton = rootView.findViewById(R.id.newJobMainButton);

        backButton.setOnClickListener((View v) -> goBack(v));
        // The layout views are captured by the lambda instead of being stored as fields, since
        // only setExistJobMode needs them.
        existJobSwitch.setOnCheckedChangeListener((CompoundButton buttonView, boolean isChecked) -> setExistJobMode(labelPosition, existJobDescription, defaultLayout, existJobLayout, buttonView, isChecked));
        // Both the filled card and the empty-state button open the same picker.
        existJobCard.setOnClickListener(jobPickerListener());
        existJobButton.setOnClickListener(jobPickerListener());
        addShiftButton.setOnClickListener((View v) -> openAddShift(v));
        mainButton.setOnClickListener((View v) -> submitJob(positionInput, agencyInput, emailInput, v));

        // A fresh list on each view creation, so shifts do not survive the view being recreated.
        shifts = new ArrayList<>();
        shiftsAdded = false;

        return rootView;
    }

    @Override
    public void onPause() {
        // Asks the in-flight request to stop, then drops the shared assignment data so onStart
        // only finds data stored after this screen paused.
        if (pendingTask != null)
            pendingTask.cancel(true);
        SessionManager.getInstance().clearAssignmentData();
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The pick is stored under the key "assignment"; with no data the card returns to its
        // empty state and selectedAssignment is cleared.
        Map<Object, Object> data = SessionManager.getInstance().getAssignmentData();
        if (data != null)
            bindAssignment((Session) data.get("assignment"));
        else
            bindAssignment(null);
    }

    private void goBack(View view) {
        navigateToMain();
    }

    /**
     * Checked shows the pick button and hides the typed fields; unchecked shows the typed fields
     * and drops any pick so submitJob and navigateToMain no longer see it.
     */
    private void setExistJobMode(TextView labelPosition, TextView existJobDescription, LinearLayout defaultLayout, LinearLayout existJobLayout, CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            labelPosition.setVisibility(View.INVISIBLE);
            existJobDescription.setVisibility(View.VISIBLE);
            defaultLayout.setVisibility(View.GONE);
            existJobLayout.setVisibility(View.VISIBLE);
            existJobButton.setVisibility(View.VISIBLE);

            // The card stays hidden until bindAssignment shows a pick.
            existJobCard.setVisibility(View.GONE);

        } else {
            // Clearing the pick here means switching back on requires picking again.
            selectedAssignment = null;
            labelPosition.setVisibility(View.VISIBLE);
            existJobDescription.setVisibility(View.GONE);
            defaultLayout.setVisibility(View.VISIBLE);
            existJobLayout.setVisibility(View.GONE);
        }
    }

    private void openAddShift(View view) {
        showShiftDialog(null);
    }

    /**
     * Checks run in a fixed order and stop at the first failure with a single warning: the
     * assignment (or position, agency name and email), then at least one shift.
     */
    private void submitJob(EditText positionInput, EditText agencyInput, EditText emailInput, View view) {
        if (existJobSwitch.isChecked()) {
            if (selectedAssignment != null) {
                if (!shifts.isEmpty()) {
                    try {
                        // Progress shows before the request is sent, and the result callbacks
                        // check isAdded before touching the UI.
                        showProgress();
                        // Existing mode sends only the assignment label, with null position,
                        // agency and email; both modes send the device's default time zone ID and
                        // the same shift JSON.
                        pendingTask = getApiClient().addNewJob(
                                selectedAssignment.getLabel(),
                                null,
                                null,
                                null,
                                TimeZone.getDefault().getID(),
                                buildShiftsJson(),
                                (int code, String result) -> handleCreateResult(code, result)
                        );

                    } catch (JSONException ex) {
                        // buildShiftsJson runs while the call's arguments are evaluated, after
                        // showProgress, so a failure lands here and must undo the progress with
                        // hideLoading.
                        Log.e(ErrorLogger.getStepInfo(), "JSONException", ex);
                        ErrorLogger.logException(ex);
                        showError(getString(R.string.tbapilib_error_server_response));
                        hideLoading();
                    }

                } else {
                    showWarning(getString(R.string.you_must_add_at_least_one_shift));
                }

            } else {
                showWarning(getString(R.string.you_must_pick_an_existing_assignment));
            }

        } else {
            // Values are used as typed: whitespace-only text passes the isEmpty checks and the
            // email format is not examined.
            String position = positionInput.getText().toString();
            String agency = agencyInput.getText().toString();
            String email = emailInput.getText().toString();

            if (!position.isEmpty()) {
                if (!agency.isEmpty()) {
                    if (!email.isEmpty()) {
                        if (!shifts.isEmpty()) {
                            try {
                                showProgress();
                                // Free-text mode sends a null label and the three typed values,
                                // and its reply goes to handleUpdateResult.
                                pendingTask = getApiClient().addNewJob(
                                        null,
                                        position,
                                        agency,
                                        email,
                                        TimeZone.getDefault().getID(),
                                        buildShiftsJson(),
                                        (int code, String result) -> handleUpdateResult(code, result)
                                );

                            } catch (JSONException ex) {
                                Log.e(ErrorLogger.getStepInfo(), "JSONException", ex);
                                ErrorLogger.logException(ex);
                                showError(getString(R.string.tbapilib_error_server_response));
                                hideLoading();
                            }

                        } else {
                            showWarning(getString(R.string.you_must_add_at_least_one_shift));
                        }

                    } else {
                        showWarning(getString(R.string.you_must_insert_the_agency_email));
                    }

                } else {
                    showWarning(getString(R.string.you_must_insert_the_agency_name));
                }

            } else {
                showWarning(getString(R.string.you_must_insert_a_job_position));
            }
        }
    }

    private View.OnClickListener jobPickerListener() {
        return (View view) -> openJobPicker(view);
    }

    /**
     * With a pick, its label is passed under "E_JOB_ID"; without one the picker is opened with no
     * arguments.
     */
    private void openJobPicker(View view) {
        if (selectedAssignment != null) {
            Bundle bundle = new Bundle();
            bundle.putString("E_JOB_ID", selectedAssignment.getLabel());
            Navigation.findNavController(rootView).navigate(R.id.action_add_new_job_to_add_new_job_picker, bundle);

        } else {
            Navigation.findNavController(rootView).navigate(R.id.action_add_new_job_to_add_new_job_picker);
        }
    }

    private void refreshShiftViews() {
        // Every row is rebuilt from the list, so the index captured by each remove button matches
        // the list position after any add, edit or remove.
        shiftsList.removeAllViews();
        shiftsAdded = false;

        for (int i = 0; i < shifts.size(); i++) {
            LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Inflated without a parent; the top margin is supplied through params at addView.
            View v = vi.inflate(R.layout.new_job_shift_view, null);

            Shift shift = shifts.get(i);
            LinearLayout layout = v.findViewById(R.id.addJobShiftViewLayout);
            TextView shiftText = v.findViewById(R.id.addJobShiftViewText);
            ImageButton button = v.findViewById(R.id.addJobShiftViewRemoveButton);

            shiftText.setText(shift.toString());
            layout.setOnClickListener((View view) -> editShift(shift, view));
            // Copied to an effectively final local for the lambda.
            int index = i;
            button.setOnClickListener((View view) -> removeShift(index, view));

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );

            params.setMargins(0, AppHelpers.dpToPx(activity, 20), 0, 0);

            shiftsList.addView(v, params);

            // Left false when the list is empty because the loop body never runs.
            shiftsAdded = true;
        }
    }

    private void removeShift(int index, View view) {
        // Removes by position, then rebuilds the rows so the remaining indexes are renumbered.
        shifts.remove(index);
        refreshShiftViews();
    }

    private void editShift(Shift shift, View view) {
        showShiftDialog(shift);
    }

    private void showShiftDialog(Shift shift) {
        // Each call builds a new dialog and overwrites the calendar, confirmButton, startTime and
        // endTime fields that its listeners and saveShift read.
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dashboard_dialog_shift);

        calendar = dialog.findViewById(R.id.addJobShiftDialogCalendar);
        RelativeLayout fromLayout = dialog.findViewById(R.id.addJobShiftDialogLayoutFrom);
        TextView fromView = dialog.findViewById(R.id.addJobShiftDialogFrom);
        RelativeLayout toLayout = dialog.findViewById(R.id.addJobShiftDialogLayoutTo);
        TextView toView = dialog.findViewById(R.id.addJobShiftDialogTo);
        Button cancelButton = dialog.findViewById(R.id.addJobShiftDialogCancelButton);
        confirmButton = dialog.findViewById(R.id.addJobShiftDialogConfirmButton);
        // Editing seeds the pickers with the shift's own Calendar instances rather than copies.
        startTime = shift != null ? shift.getStart() : null;
        endTime = shift != null ? shift.getEnd() : null;

        fromLayout.setOnClickListener((View v) -> showStartTimePicker(fromView, v));
        toLayout.setOnClickListener((View v) -> showEndTimePicker(toView, v));
        cancelButton.setOnClickListener((View v) -> dialog.dismiss());
        // shift is null for a new shift; saveShift uses that to choose between adding and updating
        // in place.
        confirmButton.setOnClickListener((View v) -> saveShift(shift, dialog, v));

        // For a new shift both times are null, so the dialog opens with saving disabled.
        updateSaveState(startTime, endTime);

        // dados iniciais
        if (shift != null) {
            // Restores the shift's day and its stored day-after flag into the calendar.
            calendar.setDate(shift.getStart(), shift.getDayAfter());
            fromView.setText(AppHelpers.formatLocalTime(getContext(), shift.getStart()));
            toView.setText(AppHelpers.formatLocalTime(getContext(), shift.getEnd()));
        }

        dialog.show();
        // Height is 80% of the activity content area, for example 1500 px of content gives a 1200
        // px dialog; width fills the window.
        View content = activity.getWindow().findViewById(android.R.id.content);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, (int) (content.getHeight() * 0.80));
    }

    /**
     * The day comes from the dialog calendar and only the hour and minute come from the pickers,
     * with whole minutes. Other fields of startTime and endTime are ignored.
     */
    private void saveShift(Shift shift, Dialog dialog, View view) {
        // Does nothing until both times are picked and a dialog calendar exists.
        if (startTime != null && endTime != null && calendar != null) {
            // Two clones let start and end be adjusted independently without changing the widget's
            // own date.
            Calendar startDate = (Calendar) calendar.getCurrentDate().clone();
            Calendar endDate = (Calendar) calendar.getCurrentDate().clone();

            startDate.set(Calendar.HOUR_OF_DAY, startTime.get(Calendar.HOUR_OF_DAY));
            startDate.set(Calendar.MINUTE, startTime.get(Calendar.MINUTE));
            startDate.set(Calendar.SECOND, 0);
            startDate.set(Calendar.MILLISECOND, 0);

            endDate.set(Calendar.HOUR_OF_DAY, endTime.get(Calendar.HOUR_OF_DAY));
            endDate.set(Calendar.MINUTE, endTime.get(Calendar.MINUTE));
            endDate.set(Calendar.SECOND, 0);
            endDate.set(Calendar.MILLISECOND, 0);

            // Set by updateDayAfter when the end's clock time is earlier than the start's; for
            // example 22:00 to 06:00 moves the end to the next day, making an 8-hour shift.
            boolean dayAfter = calendar.isDayAfter();

            if (dayAfter) {
                endDate.add(Calendar.DAY_OF_MONTH, 1);
            }

            // conferir conflitos de horário
            boolean conflict = false;
            // A shift is accepted only if it lies wholly before or wholly after each other shift;
            // before and after are strict, so a shift ending exactly when another begins counts as
            // a conflict. The shift being edited is skipped by identity.
            for (Shift newShift : shifts) {
                if (newShift != shift) {
                    if ((startDate.before(newShift.getStart()) && endDate.before(newShift.getStart())) || (startDate.after(newShift.getEnd()) && endDate.after(newShift.getEnd()))) {
                        // no overlap with this shift
                    } else {
                        conflict = true;
                        break;
                    }
                }
            }
            if (!conflict) {
                if (shift != null) {
                    shift.setStart(startDate);
                    shift.setEnd(endDate);
                    // The flag is read from the calendar again so a later edit can restore it.
                    shift.setDayAfter(calendar.isDayAfter());
                } else {
                    shifts.add(new Shift(startDate, endDate, calendar.isDayAfter()));
                }
                refreshShiftViews();
                dialog.dismiss();

            } else {
                // On conflict the shift dialog stays open so the times can be changed.
                HorizontalAlertDialog alert = new HorizontalAlertDialog(activity, getString(R.string.warning), getString(R.string.time_sheet_details_alert_dialog_date_conflict));
                alert.setNeutralButton(getString(R.string.ok)).setOnClickListener((View v) -> dismissConflict(v));
                alertDialog = alert.buildDialog();
                alertDialog.setCancelable(false);
                alertDialog.show();
            }
        }
    }

    private void updateDayAfter() {
        if (startTime != null && endTime != null) {
            // Compares minutes since midnight: start 23:30 is 1410, end 01:15 is 75, and 75 < 1410
            // marks the end as next day; equal times give false.
            calendar.setDayAfter(endTime.get(Calendar.HOUR_OF_DAY) * 60 + endTime.get(Calendar.MINUTE)
                    < startTime.get(Calendar.HOUR_OF_DAY) * 60 + startTime.get(Calendar.MINUTE));

        } else {
            calendar.setDayAfter(false);
        }
    }

    private void updateSaveState(Calendar startTime, Calendar endTime) {
        // Saving is allowed only when both times are set and Calendar.equals reports them
        // different.
        boolean canSave = (startTime != null) && (endTime != null) && !startTime.equals(endTime);
        setSaveEnabled(canSave);
    }

    private void showWarning(String messageBody) {
        String title = getString(R.string.warning);
        HorizontalAlertDialog dialog = new HorizontalAlertDialog(activity, title, messageBody);
        dialog.setNeutralButton(getString(R.string.ok)).setOnClickListener((View v) -> dismissWarning(v));
        alertDialog = dialog.buildDialog();
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    private void showError(String messageBody) {
        String title = getString(R.string.error);
        View.OnClickListener listener = (View v) -> dismissError(v);
        alertDialog = AppHelpers.createOneButtonDialog(activity, title, messageBody, listener).buildDialog();
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    private void setSaveEnabled(boolean enabled) {
        // Disabling only greys the text and clears clickable; the click listener stays attached.
        confirmButton.setClickable(enabled);
        int colorId = enabled ? R.color.primaryColor : R.color.passiveGrey;
        int color = androidx.core.content.ContextCompat.getColor(activity, colorId);
        confirmButton.setTextColor(color);
    }


    /**
     * One object per shift, in list order, with "start" and "end" strings produced by
     * AppHelpers.formatDateTime.
     */
    private ArrayList<JSONObject> buildShiftsJson() throws JSONException {
        ArrayList<JSONObject> data = new ArrayList<>();
        for (Shift shift : shifts) {
            JSONObject json = new JSONObject();
            String start = AppHelpers.formatDateTime(shift.getStart().getTime());
            String end = AppHelpers.formatDateTime(shift.getEnd().getTime());
            json.put("start", start);
            json.put("end", end);
            data.add(json);
        }
        return data;
    }

    private void bindAssignment(Session assignment) {
        if (assignment != null) {
            selectedAssignment = assignment;
            existJobButton.setVisibility(View.GONE);
            existJobCard.setVisibility(View.VISIBLE);
            assignmentName.setText(assignment.getNotes());
            // Company and pay rate text are shown only when isReminded and isAccepted are true
            // respectively, and are blank otherwise.
            assignmentCompany.setText(assignment.isReminded() ? assignment.getDescription() : "");
            payRateView.setText(assignment.isAccepted() ? assignment.getKey() : "");

            View footer = existJobCard.findViewById(R.id.resumedAssignmentFooter);
            // The footer is hidden while a pick is shown and visible in the empty state.
            footer.setVisibility(View.INVISIBLE);

        } else {
            selectedAssignment = null;
            existJobButton.setVisibility(View.VISIBLE);
            existJobCard.setVisibility(View.GONE);

            View footer = existJobCard.findViewById(R.id.resumedAssignmentFooter);
            footer.setVisibility(View.VISIBLE);
        }
    }

    private void showStartTimePicker(TextView fromView, View view) {
        TimePickerFragment timerPicker = new TimePickerFragment();
        String title = getString(R.string.set_the_shift_start_time);
        Calendar startTime = AddNewJob.this.startTime;
        // Passes the current start time so the picker can open on it; null for a new shift.
        timerPicker.configure(getContext(), 1, title, startTime, (Calendar cal) -> setStartTime(fromView, cal));
        timerPicker.show(getChildFragmentManager(), "fromPicker");
    }

    private void showEndTimePicker(TextView toView, View view) {
        TimePickerFragment newFragment = new TimePickerFragment();
        String title = getString(R.string.set_the_shift_finish_time);
        String tag = "toPicker";
        newFragment.configure(getContext(), 1, title, endTime, (Calendar endCal) -> setEndTime(toView, endCal));
        newFragment.show(getChildFragmentManager(), tag);
    }

    private void setStartTime(TextView fromView, Calendar cal) {
        // Stores the chosen time, re-evaluates the save button, shows the time, then recomputes
        // the day-after flag; setEndTime follows the same order.
        startTime = cal;
        updateSaveState(startTime, endTime);
        fromView.setText(AppHelpers.formatLocalTime(activity, cal.getTime()));
        updateDayAfter();
    }

    private void setEndTime(TextView toView, Calendar cal) {
        endTime = cal;
        updateSaveState(startTime, endTime);
        toView.setText(AppHelpers.formatLocalTime(activity, cal.getTime()));
        updateDayAfter();
    }

    private void dismissError(View v) {
        alertDialog.dismiss();
    }

    private void dismissWarning(View v) {
        alertDialog.dismiss();
    }

    /**
     * Dismisses before popping the back stack.
     */
    private void discardChanges(View v) {
        alertDialog.dismiss();
        Navigation.findNavController(rootView).popBackStack();
    }

    private void keepEditing(View v) {
        alertDialog.dismiss();
    }

    private void dismissConflict(View v) {
        alertDialog.dismiss();
    }

    private void handleCreateResult(int result, String description) {
        // The UI is touched only while attached, because the reply can arrive after the fragment
        // was removed; hideLoading runs either way.
        if (isAdded()) {
            switch (result) {
                case -1:
                    Log.e(ErrorLogger.getStepInfo(), description);
                    showError(description);
                    break;

                case 3:
                    showSnackBar("", getString(R.string.snack_bar_agency_notified), -1, R.color.primaryColor, null);
                    // Both are cleared before navigateToMain so it finds no unsaved work and pops
                    // directly without the discard prompt.
                    shiftsAdded = false;
                    selectedAssignment = null;
                    navigateToMain();
                    break;

                case 1:
                    showToast(getString(R.string.invalid_grant), Toast.LENGTH_LONG);
                    logout();
                    break;

                case 2:
                    showSnackBar(getString(R.string.error), getString(R.string.connection_error), -1, R.color.red, null);
                    break;

                default:
                    Log.d(ErrorLogger.getStepInfo(), result + "::" + description);
                    showError(description);
                    break;
            }
        }
        hideLoading();
    }

    /**
     * Handles each result code the same way as handleCreateResult; it is the callback for
     * free-text submissions.
     */
    private void handleUpdateResult(int result, String description) {
        if (isAdded()) {
            switch (result) {
                case -1:
                    Log.e(ErrorLogger.getStepInfo(), description);
                    showError(description);
                    break;

                case 3:
                    showSnackBar("", getString(R.string.snack_bar_agency_notified), -1, R.color.primaryColor, null);
                    shiftsAdded = false;
                    selectedAssignment = null;
                    navigateToMain();
                    break;

                case 1:
                    showToast(getString(R.string.invalid_grant), Toast.LENGTH_LONG);
                    logout();
                    break;

                case 2:
                    showSnackBar(getString(R.string.error), getString(R.string.connection_error), -1, R.color.red, null);
                    break;

                default:
                    Log.d(ErrorLogger.getStepInfo(), result + "::" + description);
                    showError(description);
                    break;
            }
        }
        hideLoading();
    }

    /**
     * One listed shift: its start and end instants and the day-after flag that was on the calendar
     * when it was saved.
     */
    private class Shift {
        private Calendar start;
        private Calendar end;
        private boolean dayAfter;

        public Shift(Calendar start, Calendar end, boolean dayAfter) {
            this.start = start;
            this.end = end;
            this.dayAfter = dayAfter;
        }

        public Calendar getStart() {
            return start;
        }

        public Calendar getEnd() {
            return end;
        }

        /**
         * Returned boxed for calendar.setDate when the shift is edited.
         */
        public Boolean getDayAfter() {
            return dayAfter;
        }

        public void setDayAfter(Boolean dayAfter) {
            this.dayAfter = dayAfter;
        }

        public void setStart(Calendar start) {
            this.start = start;
        }

        public void setEnd(Calendar end) {
            this.end = end;
        }

        @Override
        public String toString() {
            // Produces "yyyy-MM-dd, HH:mm - HH:mm" from the start date and both clock times, so an
            // overnight shift shows only its start date.
            String result = DateValue.formatCalendar(start, "yyyy-MM-dd") + ", ";
            result += DateValue.formatCalendar(start, "HH:mm");
            result += " - " + DateValue.formatCalendar(end, "HH:mm");
            return result;
        }
    }
}
