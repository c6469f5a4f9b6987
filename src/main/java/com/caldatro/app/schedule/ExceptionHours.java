/*
 * Edits the availability time slots of one calendar day and submits the result. bindViews takes
 * the day from the session manager's assignment data, keeps it as savedDay and works on a copy,
 * editedDay. onResume shows the date and rebuilds the slot rows, or returns to the schedule screen
 * if no day was given. Time pickers change editedDay, and saving copies its shifts into savedDay
 * before sending the calendar's availability JSON to the API. On every resume the saved day's
 * timezone is compared with the device's, and while they differ, each edit, save or cancel shows
 * an error and navigates back instead.
 */
package com.caldatro.app.schedule;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.navigation.Navigation;

import com.caldatro.app.BaseFragment;
import com.caldatro.app.MainActivity;
import com.caldatro.app.api.AvailabilitySchedule;
import com.caldatro.app.data.SessionManager;
import com.caldatro.app.tools.AppHelpers;
import com.caldatro.app.tools.ErrorLogger;
import com.caldatro.app.tools.HorizontalAlertDialog;
import com.caldatro.app.tools.NewCustomCalendar;
import com.caldatro.app.tools.TimePickerFragment;
import com.caldatro.hws.workerapp.R;

import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;

public class ExceptionHours extends BaseFragment {

    private View rootView;
    /**
     * The shared calendar from the activity, fetched on every resume. It supplies the JSON that is
     * submitted and is reloaded after a successful save.
     */
    private NewCustomCalendar calendar;
    private MainActivity activity;

    /**
     * The working copy that the pickers change; savedDay is the original, which changes only when
     * save is pressed.
     */
    private ShiftSchedule editedDay;
    private ShiftSchedule savedDay;
    /**
     * Kept in a field so that the dialog's own button handlers can dismiss it.
     */
    private AlertDialog discardDialog;

    private Button saveButton;
    private Button cancelButton;
    private TextView dateText;
    private LinearLayout slotsLayout;
    /**
     * Set in onResume; false when the device timezone name no longer equals the saved day's, which
     * blocks every edit.
     */
    private boolean timezoneMatches;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fragment relies on a MainActivity host for the calendar and the inflater; the cast
        // fails for any other host.
        activity = (MainActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_schedule_exception_hours, container, false);

        // The day is read here, so it is in place before onResume runs.
        bindViews();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        calendar = activity.getCalendar();

        // No day was handed over, so there is nothing to edit and the screen leaves at once.
        if (editedDay != null) {
            Calendar date = editedDay.getDate();
            dateText.setText(AppHelpers.formatLongDate(date));
            refreshSlots();

            // Check if timezone was not changed
            String tzNow = Calendar.getInstance().getTimeZone().getDisplayName();
            String tzDate = savedDay.getDate().getTimeZone().getDisplayName();
            // Compares the display names of the current default zone and the saved day's zone; the
            // result is recomputed on every resume.
            timezoneMatches = tzNow.contentEquals(tzDate);
        } else {
            navigateBackToSchedule();
        }
    }

    //region Views Adjustments

    private void bindViews() {

        // The day arrives through the session manager under the key CustomCalendarDay and is
        // removed right after it is read, so it is consumed once. When it is absent, savedDay and
        // editedDay keep whatever they already held.
        ShiftSchedule day = (ShiftSchedule) SessionManager.getInstance().getAssignmentData()
                .get("CustomCalendarDay");

        SessionManager.getInstance().clearAssignmentData();

        if (day != null) {
            setSavedDay(day);
        }

        cancelButton = rootView.findViewById(R.id.cancelButton);
        dateText = rootView.findViewById(R.id.exceptionHoursDate);
        slotsLayout = rootView.findViewById(R.id.exceptionHoursSlotsLayout);
        saveButton = rootView.findViewById(R.id.save_button);

        bindListeners();
    }

    private void bindListeners() {

        cancelButton.setOnClickListener(this::onCancelClicked);
        saveButton.setOnClickListener(this::onSaveClicked);
    }


    private void onCancelClicked(View v) {
        // Cancel goes through navigateToMain, so unsaved edits prompt for a discard first.
        navigateToMain();
    }

    private void onSaveClicked(View v) {

        if (timezoneMatches) {
            // editedDay's shifts are copied into savedDay first. The API call runs only when
            // replaceShifts reports success; otherwise nothing visible happens.
            boolean saved = savedDay.replaceShifts(editedDay.getShifts());

            if (saved) {
                saveAvailability();
            }
        } else {
            showTimezoneChangedError();
        }
    }

    private void refreshSlots() {

        // The rows are rebuilt from scratch after every change, and the add-slot button is always
        // placed last.
        slotsLayout.removeAllViews();
        populateSlots();
        addSlotRow();
    }

    private void populateSlots() {

        List<AvailabilitySchedule.TimeSlot> slots = editedDay.getShifts();


        // The loop index is the slot's position in the whole list, unavailable slots included. The
        // row callbacks therefore address the right entry even though unavailable slots get no
        // row.
        for (int i = 0; i < slots.size(); i++) {

            final int index = i;

            AvailabilitySchedule.TimeSlot slot = slots.get(index);

            if (slot.isAvailable()) {

                TimeSlotView timeSlotView = new TimeSlotView(getContext());

                timeSlotView.setTextFrom(AppHelpers
                        .formatLocalTime(getContext(), slot.getStart()));
                timeSlotView.setTextTo(AppHelpers
                        .formatLocalTime(getContext(), slot.getEnd()));

                timeSlotView.setFromLayoutOnClickListener(
                        view -> onFromClicked(slots, index, view));
                timeSlotView.setToLayoutOnClickListener(
                        view -> onToClicked(slots, index, view));
                // When the list holds exactly one slot, the remove listener is null and that slot
                // cannot be removed. The count includes unavailable slots.
                timeSlotView.setRemoveButtonOnClickListener(
                        (slots.size() == 1) ? null : v -> onRemoveSlotClicked(index, v));

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);

                // A 10dp top margin separates consecutive rows.
                params.setMargins(0, AppHelpers.dpToPx(activity, 10), 0, 0);

                slotsLayout.addView(timeSlotView, params);

            }
        }
    }

    private void addSlotRow() {

        LayoutInflater inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Without an inflater the add button is not shown, and the user is asked to try again.
        if (inflater != null) {

            View view = inflater.inflate(R.layout.recurring_hours_add_slot_button, null);

            Button button = view.findViewById(R.id.recurringHoursAddSlotButton);

            button.setOnClickListener(this::onAddSlotClicked);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);

            params.setMargins(0, AppHelpers.dpToPx(activity, 20),  0, AppHelpers.dpToPx(activity, 10));

            slotsLayout.addView(view, params);

        } else {
            showSnackBar(getString(R.string.this_action_could_not_be_done),
                    getString(R.string.try_again_or_contact_with_support),
                    -1, R.color.yellow, null);
        }
    }

    private void navigateBackToSchedule() {
        Navigation.findNavController(rootView).navigate(R.id.action_exception_hours_to_navigation_schedule);
    }

    /**
     * Shows the warning and then leaves the screen without copying editedDay into savedDay.
     */
    private void showTimezoneChangedError() {

        showSnackBar(getString(R.string.the_timezone_was_changed),
                getString(R.string.check_your_changes_for_new_timezone_before_saving),
                -1, R.color.yellow, null);

        navigateBackToSchedule();
    }
    //endregion

    //region OnClickListeners

    private void onAddSlotClicked(View view) {

        // A new slot is offered only when the timezone still matches and the day is not already
        // fully covered.
        if (timezoneMatches) {
            if (!editedDay.coversWholeDay()) {

                pickFromTime();

            } else {

                showSnackBar(
                        getString(R.string.recurring_hours_add_slot_error_free_day_title),
                        getString(R.string.recurring_hours_add_slot_error_free_day_text),
                        -1, R.color.yellow, null);
            }

        } else {
            showTimezoneChangedError();
        }
    }

    private void onFromClicked(List<AvailabilitySchedule.TimeSlot> slots, int index,
                               View view) {

        pickFrom(slots, index);
    }

    private void onToClicked(List<AvailabilitySchedule.TimeSlot> slots, int index,
                          View view) {

        pickTo(slots, index);
    }

    private void onRemoveSlotClicked(int index, View view) {

        if (timezoneMatches) {

            editedDay.removeShift(index);

            refreshSlots();

        } else {
            showTimezoneChangedError();
        }
    }

    /**
     * Discarding leaves without saving, so editedDay's changes never reach savedDay.
     */
    private void onDiscardClicked(View v) {
        discardDialog.dismiss();
        navigateBackToSchedule();
    }

    private void onCancelDiscardClicked(View v) {
        discardDialog.dismiss();
    }
    //endregion

    //region Times

    private void pickFromTime() {

        TimePickerFragment fromTimePicker = new TimePickerFragment();

        // Starts the two-step add flow. The from picker opens at the day's date, its result opens
        // the to picker, and the to picker's result completes in applySlot.
        fromTimePicker.configure(activity, 1,
                getString(R.string.recurring_hours_add_slot_dialog_from), editedDay.getDate(),
                calendar -> pickToTime(fromTimePicker, calendar));

        fromTimePicker.show(getChildFragmentManager(), "fromPicker");
    }

    private void pickFrom(List<AvailabilitySchedule.TimeSlot> slots, int index) {

        // The picker starts at the slot's current start time.
        Calendar timeCalendar = slots.get(index).getStart();

        if (timezoneMatches) {
            TimePickerFragment fromTimePicker =
                    new TimePickerFragment();


            fromTimePicker.configure(activity, 1,
                    getString(R.string.recurring_hours_add_slot_dialog_from),
                    timeCalendar,
                    calendar -> validateFromTime(slots, index, fromTimePicker, calendar));

            fromTimePicker.show(getChildFragmentManager(), "fromPicker");
        } else {
            showTimezoneChangedError();
        }
    }

    private void pickTo(List<AvailabilitySchedule.TimeSlot> slots, int index) {

        Calendar timeCalendar = slots.get(index).getEnd();

        if (timezoneMatches) {
            TimePickerFragment toTimePicker =
                    new TimePickerFragment();

            toTimePicker.configure(activity, 1,
                    getString(R.string.recurring_hours_add_slot_dialog_to), timeCalendar,
                    calendar -> validateToTime(slots, index, toTimePicker, calendar));

            toTimePicker.show(getChildFragmentManager(), "toPicker");
        } else {
            showTimezoneChangedError();
        }
    }

    /**
     * The second step of adding a slot. The chosen start is carried in the lambda so that
     * applySlot receives both times, and the from picker stays open until then.
     */
    private void pickToTime(TimePickerFragment fromTimePicker, Calendar fromTimeCalendar) {

        TimePickerFragment toTimePicker =
                new TimePickerFragment();

        toTimePicker.configure(activity, 1,
                getString(R.string.recurring_hours_add_slot_dialog_to), editedDay.getDate(),
                calendar -> applySlot(fromTimeCalendar, fromTimePicker, toTimePicker, calendar));

        toTimePicker.show(getChildFragmentManager(), "toPicker");
    }

    private void validateFromTime(List<AvailabilitySchedule.TimeSlot> slots, int index,
                                  TimePickerFragment picker, Calendar calendar) {

        Calendar slotEnd = slots.get(index).getEnd();

        // Seconds are cleared on the end value so that the check works on whole minutes. For a
        // slot ending at 17:00, a new start of 16:30 can pass, while 17:00 fails because it is not
        // before the end.
        slotEnd.set(Calendar.SECOND, 0);

        // The new start must stay before the slot's end
        if (calendar.before(slotEnd) && editedDay.extendShiftStart(index, calendar)) {

            refreshSlots();

        } else {
            showSnackBar("",
                    getString(R.string.recurring_hours_add_slot_error),
                    -1, R.color.yellow, null);
        }

        // The picker is dismissed whether or not the change was accepted.
        picker.dismiss();
    }
    private void validateToTime(List<AvailabilitySchedule.TimeSlot> slots, int index,
                                TimePickerFragment picker, Calendar calendar) {

        // originalTo holds the slot's start with its seconds cleared, and a new end must fall
        // after it. For a slot starting at 09:00, an end of 09:00 is rejected while 09:30 can pass
        // if extendShiftEnd agrees.
        Calendar originalTo = slots.get(index).getStart();
        originalTo.set(Calendar.SECOND, 0);

        // The new end must stay after the slot's start
        if (calendar.after(originalTo) && editedDay.extendShiftEnd(index, calendar)) {

            refreshSlots();

        } else {

            showSnackBar("",
                    getString(R.string.recurring_hours_add_slot_error),
                    -1, R.color.yellow, null);
        }

        picker.dismiss();
    }

    /**
     * Any exception from building the TimeSlot is reported in red as an end earlier than the
     * start. If addShift returns false, the generic slot error is shown instead. Both pickers are
     * closed in every case.
     */
    private void applySlot(Calendar fromTimeCalendar,
                           TimePickerFragment fromTimePicker, TimePickerFragment toTimePicker, Calendar toTimeCalendar) {

        try {
            AvailabilitySchedule.TimeSlot timeSlot =
                    new AvailabilitySchedule.TimeSlot(fromTimeCalendar, toTimeCalendar, true);

            // Try to add the shift to the current day
            if(editedDay.addShift(timeSlot)){
                refreshSlots();
            } else {
                showSnackBar("",
                        getString(R.string.recurring_hours_add_slot_error),
                        -1, R.color.yellow, null);
            }

        } catch (Exception ex) {
            showSnackBar(getString(R.string.wrong_times),
                    getString(R.string.start_time_must_be_earlier_then_end_time),
                    -1, R.color.red, null);

            Log.e(ErrorLogger.getStepInfo(), "Wrong times: finish time cannot be earlier than star time", ex);
        }

        fromTimePicker.dismiss();
        toTimePicker.dismiss();
    }
    //endregion

    private void saveAvailability() {

        // The progress indicator stays up until onSaveResponse hides it.
        showProgress();

        // The payload comes from the shared calendar, not from editedDay; onSaveClicked has
        // already updated savedDay before this runs.
        JSONObject avail = calendar.getAvailabilityJSON();

        getApiClient().submitAvailability(avail,
                (code, response) -> onSaveResponse(code, response));
    }

    @Override
    public void onRefreshFinished() {}

    private void onSaveResponse(int code, String response) {

        // Loading is hidden before the isAdded check, so the indicator is cleared even after the
        // fragment has been detached. The rest of the handler touches views and is skipped in that
        // case.
        hideLoading();

        if (!isAdded()) return;

        // Code 3 is handled as success, 2 as a connection error, and 1 as an invalid grant that
        // logs the user out. -1 is a server error whose response text is shown, and any other code
        // is logged and shown as a generic error.
        switch (code) {
            case 3:

                // Hiding the save button stops a second submit while the calendar reloads its days
                // and the screen navigates away.
                saveButton.setVisibility(View.INVISIBLE);
                calendar.reloadDays();

                navigateBackToSchedule();

                break;

            case 2:

                showSnackBar(
                        getString(R.string.error),
                        getString(R.string.connection_error),
                        -1, R.color.red, null);

                break;

            case 1:

                showToast(getString(R.string.invalid_grant), Toast.LENGTH_LONG);
                logout();

                break;

            case -1:

                Log.d(ErrorLogger.getStepInfo(), "RESPONSE STATUS ERROR");

                showSnackBar(
                        getString(R.string.snack_bar_server_response_error_title),
                        response,
                        -1, R.color.red, null);

                break;

            default:
                Log.e(ErrorLogger.getStepInfo(), code + "::" + response);

                showSnackBar(
                        getString(R.string.error),
                        response,
                        -1, R.color.red, null);
        }
    }

    @Override
    protected void navigateToMain() {

        // Leaves directly when the shifts match savedDay. Otherwise a discard dialog appears, made
        // non-cancelable so that only its two buttons can close it.
        if (timezoneMatches) {
            if (!savedDay.differsFrom(editedDay.getShifts())) {
                navigateBackToSchedule();

            } else {
                HorizontalAlertDialog alertBuilder = new HorizontalAlertDialog(
                        activity, getString(R.string.you_have_unsaved_changes),
                        getString(R.string.discard_them));

                alertBuilder.setPositiveButton(
                        getString(R.string.discard))
                        .setOnClickListener(this::onDiscardClicked);

                alertBuilder.setNegativeButton(
                        getString(R.string.cancel))
                        .setOnClickListener(this::onCancelDiscardClicked);

                discardDialog = alertBuilder.buildDialog();
                discardDialog.setCancelable(false);
                discardDialog.show();
            }
        } else {
            showTimezoneChangedError();
        }

    }

    //region Getter & Setter

    private void setSavedDay(ShiftSchedule day) {

        savedDay = day;
        // Edits go to a copy, so savedDay stays as it was loaded until save; this lets
        // navigateToMain detect unsaved changes with differsFrom.
        editedDay = day.copy();
    }

    //endregion
}
