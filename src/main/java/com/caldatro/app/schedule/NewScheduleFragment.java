/*
 * Shows a month calendar of the user's availability and assigned shifts, and lets them edit one
 * day's availability and save the whole month. Loading is a chain: loadAvailability calls
 * fetchTimesheets, and status 3 there triggers loadBusyTimes; status 3 from that call fills the
 * calendar with assignments and with the API client's availability. Selecting a day switches
 * between a list of that day's shifts and an availability switch. While the calendar reports
 * isEditing, every navigation and blocked month change is routed through an unsaved-changes dialog
 * first. onResume registers a back-stack listener and reloads data; onPause cancels in-flight
 * tasks and removes that listener.
 */
package com.caldatro.app.schedule;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.navigation.Navigation;

import com.google.android.material.snackbar.Snackbar;
import com.caldatro.app.BaseFragment;
import com.caldatro.app.MainActivity;
import com.caldatro.app.api.ApiRequestTask;
import com.caldatro.app.api.ServerRequestTask;
import com.caldatro.app.screens.Screens;
import com.caldatro.app.data.SessionManager;
import com.caldatro.app.persistence.Session;
import com.caldatro.app.tools.AppHelpers;
import com.caldatro.app.tools.ErrorLogger;
import com.caldatro.app.tools.HorizontalAlertDialog;
import com.caldatro.app.tools.NewCustomCalendar;
import com.caldatro.hws.workerapp.R;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 */
public class NewScheduleFragment extends BaseFragment {

    /**
     * Set while onAvailabilityTouch handles an ACTION_UP and cleared at its end; onResume also
     * clears it so a stale true can never lock the switch.
     */
    private boolean toggleInProgress;

    /**
     * Holds the shown date, the editing flag, the availability and the events; most handlers read
     * their state from it rather than from fields here.
     */
    private NewCustomCalendar calendar;
    private Switch availableSwitch;
    private LinearLayout availableLayout, availableTimesLayout;
    private LinearLayout busyLayout, busyList;
    private LinearLayout tutorialBubble;
    private Button saveButton;
    private MainActivity mainActivity;

    private View rootView;
    /**
     * Kept only so onPause can cancel the request.
     */
    private ApiRequestTask busyTimesTask;
    /**
     * Holds whichever of fetchTimesheets or submitAvailability was started last, so onPause
     * cancels a pending save as well as a pending load.
     */
    private ServerRequestTask availabilityTask;
    /**
     * Only the most recently shown dialog is kept; both button handlers dismiss whatever this
     * refers to.
     */
    private AlertDialog unsavedDialog;
    private TextView availableHelpText;
    /**
     * Added in onResume and removed and nulled in onPause, so each resume registers exactly one
     * listener.
     */
    private FragmentManager.OnBackStackChangedListener backStackListener;

    /**
     * A deferred step, such as navigation or a month change, that runs only after the user chooses
     * to discard unsaved edits.
     */
    public interface DiscardAction {
        void run();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast requires the host to be a MainActivity; any other host throws
        // ClassCastException here.
        mainActivity = (MainActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.new_schedule, container, false);

        ImageButton recurringBtn = rootView.findViewById(R.id.scheduleRecurringHoursButton);
        ImageButton addNweShiftButton = rootView.findViewById(R.id.scheduleAddNewShiftButton);
        tutorialBubble = rootView.findViewById(R.id.scheduleRecurringHoursBubble);
        ImageButton bubbleButton = rootView.findViewById(R.id.scheduleRecurringHoursBubbleButton);
        calendar = rootView.findViewById(R.id.scheduleNewCalendar);
        availableLayout = rootView.findViewById(R.id.scheduleDayAvailableLayout);
        availableSwitch = rootView.findViewById(R.id.scheduleDayAvailableSwitch);
        availableTimesLayout = rootView.findViewById(R.id.scheduleDayAvailableTimesLayout);
        availableHelpText = rootView.findViewById(R.id.scheduleDayAvailableHelpText);
        busyLayout = rootView.findViewById(R.id.scheduleDayBusyLayout);
        busyList = rootView.findViewById(R.id.scheduleDayBusyList);
        saveButton = rootView.findViewById(R.id.scheduleSaveButton);

        // The calendar opens on the current day.
        calendar.setCurrentDate(Calendar.getInstance(), false);

        recurringBtn.setOnClickListener(this::onRecurringHoursClick);
        addNweShiftButton.setOnClickListener(this::onAddShiftClick);
        bubbleButton.setOnClickListener(this::onTutorialDismissed);

        setupCalendarListeners();
        setupAvailabilitySwitch();

        // Tapping the shown availability times opens the exception-hours editor for the selected
        // day.
        availableTimesLayout.setOnClickListener(this::onExceptionHoursClick);
        saveButton.setOnClickListener(this::onSaveClick);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Defaults to true, so the bubble shows until onTutorialDismissed stores false.
        boolean tutorialAvailability = getPrefs().getBoolean("PREFS_TUTORIAL_AVAILABILITY", true);
        tutorialBubble.setVisibility(tutorialAvailability ? View.VISIBLE : View.GONE);
    }

    private void onSaveClick(View v) {
        saveAvailability();
    }

    private void onExceptionHoursClick(View v) {
        // The selected day goes through the SessionManager singleton and the calendar object
        // through MainActivity, not through the navigation bundle.
        HashMap<Object, Object> data = new HashMap<>();
        data.put("CustomCalendarDay", calendar.getCurrentDay());
        SessionManager.getInstance().setAssignmentData(data);
        mainActivity.setCalendar(calendar);
        Navigation.findNavController(rootView).navigate(R.id.action_navigation_schedule_to_exception_hours);
    }

    private void onTutorialDismissed(View v) {
        tutorialBubble.setVisibility(View.GONE);
        getPrefs().edit().putBoolean("PREFS_TUTORIAL_AVAILABILITY", false).apply();
    }

    private void onAddShiftClick(View v) {
        Bundle data = new Bundle();
        // Tells the add-job screen that it was opened from SCHEDULE.
        data.putSerializable("previousScreen", Screens.Screen.SCHEDULE);
        // With unsaved edits the navigation waits for the dialog; discarding clears the editing
        // flag before navigating.
        if (calendar.isEditing()) {
            showUnsavedChangesDialog(() -> openAddNewJob(data));
        }else{
            Navigation.findNavController(rootView).navigate(R.id.action_navigation_schedule_to_add_new_job, data);
        }
    }

    private void onRecurringHoursClick(View v) {
        // Recurring hours can only be opened once availability is present; otherwise a snackbar
        // asks the user to sync first.
        if (calendar.hasAvailability()) {
            Bundle b = new Bundle();
            // The selected date travels as epoch milliseconds.
            b.putLong("E_TIME", calendar.getCurrentDate().getTimeInMillis());
            if (calendar.isEditing()) {
                showUnsavedChangesDialog(() -> openRecurringHours(b));
            } else {
                Navigation.findNavController(rootView).navigate(R.id.action_navigation_schedule_to_recurring_hours, b);
            }
        } else {
            showSnackBar(getString(R.string.availability_is_not_sync), getString(R.string.sync_your_availability_before_doing_any_other_action), Snackbar.LENGTH_SHORT, R.color.yellow, null);
        }
    }

    private void openAddNewJob(Bundle b) {
        Navigation.findNavController(rootView).navigate(R.id.action_navigation_schedule_to_add_new_job, b);
    }

    private void openRecurringHours(Bundle b) {
        Navigation.findNavController(rootView).navigate(R.id.action_navigation_schedule_to_recurring_hours, b);
    }

    private void setupCalendarListeners() {
        calendar.setOnDayChangeListener(this::onDayChanged);
        calendar.setOnMonthChangeListener(this::onMonthChanged);
    }

    /**
     * A day with entries shows its shifts; a day without them shows the switch, checked only when
     * hasShiftsOnly is true, with the times and help text shown to match.
     */
    private void onDayChanged(ShiftSchedule day) {
        if (day.hasEntries()) {
            availableLayout.setVisibility(View.GONE);
            busyLayout.setVisibility(View.VISIBLE);

            // The list is rebuilt from scratch on each selection, so choosing the same day again
            // does not duplicate rows.
            busyList.removeAllViews();
            for (Session schedule : day.getEntries()) {
                addShiftView(schedule);
            }
        } else {
            availableLayout.setVisibility(View.VISIBLE);
            busyLayout.setVisibility(View.GONE);

            if (day.hasShiftsOnly()) {
                availableSwitch.setChecked(true);
                availableTimesLayout.setVisibility(View.VISIBLE);
                availableHelpText.setVisibility(View.VISIBLE);
            } else {
                availableSwitch.setChecked(false);
                availableTimesLayout.setVisibility(View.GONE);
                availableHelpText.setVisibility(View.GONE);
            }
        }

        // INVISIBLE rather than GONE keeps the button's space, so the layout does not shift when
        // editing starts or stops.
        saveButton.setVisibility(calendar.isEditing() ? View.VISIBLE : View.INVISIBLE);
    }

    private void addShiftView(Session schedule) {
        View newView = LayoutInflater.from(getContext()).inflate(R.layout.new_schedule_shift_view, null);
        TextView startTime = newView.findViewById(R.id.scheduleShiftViewStartTime);
        TextView endTime = newView.findViewById(R.id.scheduleShiftViewEndTime);
        TextView job = newView.findViewById(R.id.scheduleShiftViewJob);
        TextView company = newView.findViewById(R.id.scheduleShiftViewCompany);

        startTime.setText(AppHelpers.formatLocalTime(getContext(), schedule.getStartTime()));
        endTime.setText(AppHelpers.formatLocalTime(getContext(), schedule.getEndTime()));
        job.setText(schedule.getNotes());
        company.setText(schedule.getDescription());

        // Navigation uses the inflated row itself to find the NavController.
        newView.setOnClickListener((v) -> openShiftDetails(schedule, newView, v));

        busyList.addView(newView);
    }

    private void openShiftDetails(Session schedule, View newView, View v) {
        Bundle data = new Bundle();
        // The session's label is passed as the assignment id, and its start time as the shift date
        // in milliseconds.
        data.putString("E_ASSIGNMENT_ID", schedule.getLabel());
        data.putLong("E_SHIFT_DATE", schedule.getStartTime().getTimeInMillis());
        if (calendar.isEditing()) {
            showUnsavedChangesDialog(() -> Navigation.findNavController(newView).navigate(
                    R.id.action_navigation_schedule_to_schedule_shift_details,
                    data));
        } else {
            Navigation.findNavController(newView).navigate(
                    R.id.action_navigation_schedule_to_schedule_shift_details,
                    data);
        }
    }

    /**
     * A null date opens the unsaved-changes dialog, and on discard the flag picks the direction:
     * true moves one month forward, false one month back; a non-null date reloads that month's
     * data.
     */
    private void onMonthChanged(Calendar date, boolean availableFlag) {
        if (date == null) {
            showUnsavedChangesDialog(() -> setAllDaysAvailable(availableFlag));
        } else {
            loadAvailability();
        }
    }

    /**
     * Not cancelable, so only the two buttons can close it: discard runs the action, cancel only
     * closes and keeps the edits.
     */
    private void showUnsavedChangesDialog(DiscardAction action) {
        HorizontalAlertDialog dialog = new HorizontalAlertDialog(mainActivity,
                getString(R.string.error),
                getString(R.string.you_have_unsaved_changes));

        dialog.setPositiveButton(getString(R.string.discard)).setOnClickListener((v) -> onDiscardClicked(action, v));
        // The method reference resolves to the one-argument overload, which only dismisses.
        dialog.setNegativeButton(getString(R.string.cancel)).setOnClickListener(this::onDiscardClicked);
        unsavedDialog = dialog.buildDialog();
        unsavedDialog.setCancelable(false);
        unsavedDialog.show();
    }

    private void onDiscardClicked(DiscardAction action, View v) {
        // Cleared before the action runs, so any isEditing check made during the action sees
        // false.
        calendar.setEditing(false);
        action.run();
        unsavedDialog.dismiss();
    }

    private void onDiscardClicked(View v) {
        unsavedDialog.dismiss();
    }

    /**
     * Steps the calendar one month forward for true and back for false.
     */
    private void setAllDaysAvailable(boolean availableFlag) {
        if (availableFlag) {
            calendar.nextMonth();
        } else {
            calendar.previousMonth();
        }
    }

    /**
     * Acts only on ACTION_UP and returns true for every event, so the Switch never toggles itself;
     * its checked state changes only through the setChecked calls below.
     */
    private boolean onAvailabilityTouch(View view, MotionEvent motionEvent) {
        if (motionEvent.getActionMasked() == MotionEvent.ACTION_UP && !toggleInProgress) {
            toggleInProgress = true;
            Switch aSwitch = (Switch) view;
            // Only allow toggle if availability is present
            if (calendar.hasAvailability()) {
                // Checked means switching off: the day is cleared. Unchecked means switching on:
                // the day takes its weekday availability, and if that throws, the switch stays
                // unchecked and the times stay hidden.
                if (aSwitch.isChecked()) {
                    calendar.clearCurrentDay();
                    availableTimesLayout.setVisibility(View.GONE);
                    availableHelpText.setVisibility(View.GONE);
                    aSwitch.setChecked(false);
                } else {
                    try {
                        calendar.resetToWeekdayAvailability();
                        aSwitch.setChecked(true);
                        availableTimesLayout.setVisibility(View.VISIBLE);
                        availableHelpText.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        Log.e(ErrorLogger.getStepInfo(), "Error!", e);
                        showSnackBar(getString(R.string.error), getString(R.string.this_action_could_not_be_done), Snackbar.LENGTH_SHORT, R.color.yellow, null);
                    }
                }
            } else {
                showSnackBar(getString(R.string.error), getString(R.string.availability_is_not_sync), Snackbar.LENGTH_SHORT, R.color.yellow, null);
            }
            // Reached on every ACTION_UP path, including the error and no-availability branches.
            toggleInProgress = false;
        }
        return true;
    }

    private void setupAvailabilitySwitch() {
        availableSwitch.setOnTouchListener(this::onAvailabilityTouch);
    }

    /**
     * isAdded guards against callbacks arriving after the fragment has detached; in that case no
     * UI is touched and loading is not hidden here.
     */
    private void onAvailabilityLoadResult(int status, String error) {
        if (isAdded()) {
            switch (status) {
                case 1:
                    showToast(getString(R.string.invalid_grant), Toast.LENGTH_LONG);
                    logout();
                    break;
                case 2:
                    showSnackBar(getString(R.string.error), getString(R.string.connection_error), Snackbar.LENGTH_SHORT, R.color.red, null);
                    calendar.clearAvailability();
                    break;
                case 3:
                    loadBusyTimes();
                    // Returns early so the progress indicator stays up until onBusyTimesResult
                    // finishes the chain.
                    return;
                default:
                    showSnackBar(getString(R.string.snack_bar_server_response_error_title), error, Snackbar.LENGTH_SHORT, R.color.red, null);
                    calendar.clearAvailability();
            }
            hideLoading();
        }
    }

    private void onBusyTimesResult(int sucess, String error) {
        if (isAdded()) {
            switch (sucess) {
                case 1:
                    showToast(getString(R.string.invalid_grant), Toast.LENGTH_LONG);
                    logout();
                    break;
                case 2:
                    showSnackBar(getString(R.string.error), getString(R.string.connection_error), Snackbar.LENGTH_SHORT, R.color.red, null);
                    calendar.clearAvailability();
                    break;
                case 3:
                    // Events are replaced before availability is set, so if setAvailability
                    // throws, the month still shows its assignments.
                    refreshAssignments();
                    try {
                        calendar.setAvailability(getApiClient().getAvailability());
                    } catch (Exception e) {
                        Log.e(ErrorLogger.getStepInfo(), "Error!", e);
                        showSnackBar(getString(R.string.this_action_could_not_be_done), getString(R.string.try_again_or_contact_with_support), Snackbar.LENGTH_SHORT, R.color.yellow, null);
                    }
                    break;
                default:
                    showSnackBar(getString(R.string.snack_bar_server_response_error_title), error, Snackbar.LENGTH_SHORT, R.color.red, null);
                    calendar.clearAvailability();
                    hideLoading();
            }
            hideLoading();
        }
    }

    private void onAvailabilitySaveResult(int result, String message) {
        // Runs before the isAdded check, so the loader is hidden even if the fragment has
        // detached.
        hideLoading();
        if (isAdded()) {
            switch (result) {
                // -1 takes a separate path from the default: it logs a fixed debug line and shows
                // the server-error title instead of the generic error.
                case -1:
                    Log.d(ErrorLogger.getStepInfo(), "RESPONSE STATUS ERROR");
                    showSnackBar(getString(R.string.snack_bar_server_response_error_title), message, Snackbar.LENGTH_SHORT, R.color.red, null);
                    break;
                case 1:
                    showToast(getString(R.string.invalid_grant), Toast.LENGTH_LONG);
                    logout();
                    break;
                case 2:
                    showSnackBar(getString(R.string.error), getString(R.string.connection_error), Snackbar.LENGTH_SHORT, R.color.red, null);
                    break;
                case 3:
                    // After a save, the day data is reloaded and the whole load chain runs again,
                    // so the calendar reflects what the server now holds.
                    saveButton.setVisibility(View.INVISIBLE);
                    calendar.reloadDays();
                    loadAvailability();
                    break;
                default:
                    Log.e(ErrorLogger.getStepInfo(), result + "::" + message);
                    showSnackBar(getString(R.string.error), message, Snackbar.LENGTH_SHORT, R.color.red, null);
            }
        }
    }

    private void refreshAssignments() {
        // Clearing first makes each load replace the month's events instead of adding to them; the
        // emptiness check below only controls the debug log.
        calendar.clearEvents();
        List<Session> schedule = getApiClient().getAssignments();
        if (!schedule.isEmpty()) {
            getApiClient().logDebug(ErrorLogger.getStepInfo(), "Has assignments!");
            for (Session sc : schedule) {
                calendar.addEvent(sc);
            }
        }
    }

    @Override
    public void onRefreshFinished() {
    }

    @Override
    public void onResume() {
        super.onResume();
        // A time-zone mismatch skips reloading; resetFragment is posted so it runs after onResume
        // has returned rather than during it.
        if (calendar.hasTimeZoneMismatch()) {
            Toast.makeText(getActivity(), "Timezone has changed", Toast.LENGTH_SHORT).show();
            new Handler().post(this::resetFragment);
        } else {
            // Without edits, fresh data is fetched; with edits, the local changes are kept and
            // only redrawn, and the save button is shown again.
            if (!calendar.isEditing()) {
                calendar.reloadDays();
                loadAvailability();
            } else {
                calendar.refresh();
                saveButton.setVisibility(View.VISIBLE);
            }
        }
        toggleInProgress = false;
        // getFragmentManager may return null when the fragment is not attached, so the listener is
        // registered only when a manager exists.
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null) {
            backStackListener = () -> onBackStackChanged(fragmentManager);
            fragmentManager.addOnBackStackChangedListener(backStackListener);
        }
    }

    /**
     * When the first fragment in the manager carries the SCHEDULE tag and edits are pending, the
     * save button is shown again after returning from another screen.
     */
    private void onBackStackChanged(FragmentManager fragmentManager) {
        List<Fragment> fragments = fragmentManager.getFragments();
        if (!fragments.isEmpty()) {
            Fragment fr = fragments.get(0);
            if (Screens.Screen.SCHEDULE.name().equals(fr.getTag()) && calendar.isEditing()) {
                saveButton.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void navigateToMain() {
        handleBackPress();
    }

    /**
     * Starts the load chain for the month that contains the calendar's current date; the bounds
     * are computed from that date, not from today.
     */
    private void loadAvailability() {
        showProgress();
        Calendar monthCal = calendar.getCurrentDate();
        //Get to the first day
        Calendar timeFrom = AppHelpers.getStartOfMonth(monthCal);
        //Get to the last day
        Calendar timeTo = AppHelpers.getEndOfMonth(monthCal);
        // Replaces any earlier task reference, so only the latest request can be cancelled in
        // onPause.
        availabilityTask = getApiClient().fetchTimesheets(timeFrom.getTime(), timeTo.getTime(), this::onAvailabilityLoadResult);
    }

    private void loadBusyTimes() {
        showProgress();
        Calendar monthCal = calendar.getCurrentDate();
        //Get to the first day
        Calendar timeFrom = AppHelpers.getStartOfMonth(monthCal);
        //Get to the last day
        Calendar timeTo = AppHelpers.getEndOfMonth(monthCal);
        busyTimesTask = getApiClient().fetchDateRange(timeFrom.getTime(), timeTo.getTime(), this::onBusyTimesResult);
    }

    /**
     * Sends the availability for the whole calendar as one JSON object; onAvailabilitySaveResult
     * handles the reply and reloads on status 3.
     */
    private void saveAvailability() {
        showProgress();
        JSONObject jsonObject = calendar.getAvailabilityJSON();
        availabilityTask = getApiClient().submitAvailability(jsonObject, this::onAvailabilitySaveResult);
    }

    @Override
    public void onPause() {
        // Both tasks are cancelled with interruption allowed, so a request in flight does not go
        // on running for a paused screen.
        if (availabilityTask != null) {
            availabilityTask.cancel(true);
        }
        if (busyTimesTask != null) {
            busyTimesTask.cancel(true);
        }
        FragmentManager fragmentManager = getFragmentManager();
        // Removing and nulling the listener pairs with the registration in onResume, so listeners
        // do not pile up across pause and resume cycles.
        if (fragmentManager != null && backStackListener != null) {
            fragmentManager.removeOnBackStackChangedListener(backStackListener);
            backStackListener = null;
        }
        hideLoading();
        super.onPause();
    }
}
