/*
 * A fragment screen for adding or editing one shift of a timesheet held in the session's
 * assignment data. onCreateView reads E_IS_EDITING and wires the buttons. onActivityCreated then
 * either takes the shift at E_SHIFT_POS and keeps a copy of it in filledShift, or creates an
 * inactive shift with a temporary "-n" id and adds it to the timesheet at once. Date pickers
 * change check-in, check-out and breaks directly on currentShift and set saveDirty. Save validates
 * and activates the shift, while leaving with unsaved changes asks to discard, which restores the
 * copy or removes the new shift before navigating back.
 */
package com.caldatro.app.timesheet;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.navigation.Navigation;

import com.caldatro.app.BaseFragment;
import com.caldatro.app.MainActivity;
import com.caldatro.app.timesheet2.TimeSheet;
import com.caldatro.app.data.SessionManager;
import com.caldatro.app.tools.AppHelpers;
import com.caldatro.app.tools.DateTimePickerDialog;
import com.caldatro.app.tools.HorizontalAlertDialog;
import com.caldatro.hws.workerapp.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TimeSheetDetailsShift extends BaseFragment {

    private View rootView;
    private MainActivity mainActivity;
    private AlertDialog dialog;
    private ShiftView shiftView;
    private LinearLayout breaksContainer;
    private TimeSheet timeSheet;
    private TimeSheet.Shift currentShift;
    /**
     * Copy of the shift taken on entry in edit mode, written back over currentShift when changes
     * are discarded; it stays null when adding.
     */
    private TimeSheet.Shift filledShift;
    /**
     * Set from the E_IS_EDITING argument in onCreateView, which runs before onActivityCreated
     * reads it to choose between editing and adding.
     */
    private boolean isEditing;
    /**
     * True once a shift time, break or removal change has been applied on this screen. It is reset
     * to false each time the view is created, and navigateToMain reads it to decide whether to ask
     * before leaving.
     */
    private boolean saveDirty;

    @Override
    protected void navigateToMain() {
        // With unsaved changes the user must confirm, and the dialog is not cancelable, so only
        // Discard or Cancel closes it.
        if (saveDirty) {
            HorizontalAlertDialog alertDialog = new HorizontalAlertDialog(mainActivity,
                    getString(R.string.time_sheet_alert_dialog_unsaved_changes_title),
                    getString(R.string.are_you_sure));
            alertDialog.setPositiveButton(getString(R.string.discard))
                    .setOnClickListener(this::onDiscardConfirmed);
            alertDialog.setNegativeButton(getString(R.string.cancel))
                    .setOnClickListener(this::onDiscardCancelled);
            dialog = alertDialog.buildDialog();
            dialog.setCancelable(false);
            dialog.show();
        } else {
            // Without changes, a shift being added was already inserted into the timesheet by
            // onActivityCreated, so it is taken out again before leaving.
            if (!isEditing) {
                timeSheet.removeShift(currentShift.getShiftId());
            }
            SessionManager.getInstance().clearAssignmentData();
            Bundle args = getArguments();
            if (args != null) {
                // E_POS and E_TAB are written back under the same keys; if either was missing,
                // getLong yields 0 and getString yields null, and those values become present in
                // the bundle passed on.
                args.putLong("E_POS", args.getLong("E_POS"));
                args.putString("E_TAB", args.getString("E_TAB"));

                // The shift screen's own arguments are forwarded to the details screen; without
                // arguments, the general timesheet screen is opened instead.
                Navigation.findNavController(rootView).navigate(
                        R.id.action_timesheet_details_shift_to_timesheet_details, args);
            } else {
                Navigation.findNavController(rootView).navigate(
                        R.id.action_timesheet_details_shift_to_navigation_timesheet);
            }
        }
    }

    @Override
    public void onRefreshFinished() {
        //do nothing for this type of page
    }

    private View.OnClickListener createAddBreakListener() {
        return view -> onAddBreakClick(view);
    }

    /**
     * The dialog is stored in the shared dialog field so that the OK button's dismissDialog closes
     * this one; showing another dialog first would replace that reference.
     */
    private void showErrorDialog(
            String message) {
        HorizontalAlertDialog alertDialog = new HorizontalAlertDialog(mainActivity,
                getString(R.string.warning), message);
        View dialogButton = alertDialog.setNeutralButton(getString(R.string.ok));
        dialogButton.setOnClickListener(view -> dismissDialog(view));
        dialog = alertDialog.buildDialog();
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * Each break row is a ShiftView whose start and end cells open the pickers for that same break
     * object, and whose remove button drops both the break and this row.
     */
    private View createBreakView(TimeSheet.Break shiftBreak) {
        LayoutInflater inflater = (LayoutInflater) mainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null parent, so the row is attached only when refreshBreaks or
        // onActivityCreated adds it to breaksContainer.
        View view = inflater.inflate(R.layout.timesheet_details_shift_break_view, null);
        ShiftView breakView = view.findViewById(R.id.timeSheetDetailsShiftBreakLayout);
        Button removeButton = view.findViewById(R.id.timeSheetDetailsShiftBreakRemoveButton);
        breakView.setOnCheckInClickListener(() -> onBreakStartClick(shiftBreak));
        breakView.setOnCheckOutClickListener(() -> onBreakEndClick(shiftBreak));
        removeButton.setOnClickListener(v -> removeBreak(shiftBreak, view, v));
        breakView.setCheckInTime(getHoursFormat(), shiftBreak.getBreakStart());
        breakView.setCheckOutTime(getHoursFormat(), shiftBreak.getBreakEnd());
        return view;
    }

    /**
     * Reached only through discard. In edit mode the entry copy is written back over currentShift
     * and its place in the timesheet is updated. In add mode the new shift is removed with isAdd
     * true, so no toast is shown and no dirty flag is set.
     */
    private void saveAndClose() {
        if (isEditing) {
            currentShift.copyFrom(filledShift);
            timeSheet.repositionShift(this.currentShift);
            refreshBreaks();
        } else {
            removeShift(this.currentShift, true);
        }
        SessionManager.getInstance().clearAssignmentData();
        Bundle args = getArguments();
        if (args != null) {
            args.putLong("E_POS", args.getLong("E_POS"));
            args.putString("E_TAB", args.getString("E_TAB"));

            Navigation.findNavController(rootView).navigate(
                    R.id.action_timesheet_details_shift_to_timesheet_details, args);
        } else {
            Navigation.findNavController(rootView).navigate(
                    R.id.action_timesheet_details_shift_to_navigation_timesheet);
        }
    }

    private void showBreakTimePicker(TimeSheet.Break shiftBreak, boolean breakStart) {
        DateTimePickerDialog picker = new DateTimePickerDialog();
        // The date part is editable only when check-in and check-out fall on different days, e.g.
        // 22:00 to 06:00 the next day; otherwise only the time can change.
        boolean isSingleDay =
                AppHelpers.isSameDay(shiftView.getCheckInTime(), shiftView.getCheckOutTime());
        picker.setDateEnabled(!isSingleDay);
        // Bounds come from currentShift's calendars, while the add-break pickers take them from
        // shiftView's times.
        picker.setMinDate(currentShift.getCheckInCalendar().getTimeInMillis());
        picker.setMaxDate(currentShift.getCheckOutCalendar().getTimeInMillis());
        if (breakStart) {
            // With a null break, the start picker opens at the shift's check-in and the end picker
            // at its check-out.
            Calendar startDate =
                    shiftBreak == null
                            ? currentShift.getCheckInCalendar() : shiftBreak.getBreakStart();
            picker.configure(getString(R.string.time_sheet_details_dialog_picker_title_break_start),
                    startDate, getHoursFormat(), resultDate -> onBreakStartPicked(shiftBreak, resultDate));
        } else {
            Calendar endDate =
                    shiftBreak == null
                            ? currentShift.getCheckOutCalendar() : shiftBreak.getBreakEnd();
            picker.configure(getString(R.string.time_sheet_details_dialog_picker_title_break_finish),
                    endDate, getHoursFormat(),
                    resultDate -> updateBreakEnd(shiftBreak, resultDate));
        }
        picker.show(getChildFragmentManager(), "breakEditor");
    }

    private void onAddBreakClick(View view) {
        // A break needs both shift times, so a snack bar is shown instead of a picker until both
        // are set.
        if (currentShift.getCheckIn() == null || currentShift.getCheckOut() == null) {
            showSnackBar("",
                    getString(R.string.time_sheet_toast_break_without_check),
                    -1, R.color.primaryColor, null);
        } else {
            DateTimePickerDialog picker = new DateTimePickerDialog();
            boolean isSingleDay =
                    AppHelpers.isSameDay(shiftView.getCheckInTime(), shiftView.getCheckOutTime());
            picker.setDateEnabled(!isSingleDay);
            picker.setMinDate(shiftView.getCheckInTime().getTimeInMillis());
            picker.setMaxDate(shiftView.getCheckOutTime().getTimeInMillis());
            // Adding is a two-step process: this picker collects the start, opening at the shift
            // check-in, and then pickBreakEnd asks for the end, opening at the chosen start.
            picker.configure(getString(R.string.time_sheet_details_dialog_picker_title_break_start),
                    shiftView.getCheckInTime(), getHoursFormat(),
                    this::pickBreakEnd);
            picker.show(getChildFragmentManager(), "breakStartPicker");
        }
    }

    private void dismissDialog(View view) {
        dialog.dismiss();
    }

    private void onBreakStartClick(TimeSheet.Break shiftBreak) {
        showBreakTimePicker(shiftBreak, true);
    }

    private void onBreakEndClick(TimeSheet.Break shiftBreak) {
        showBreakTimePicker(shiftBreak, false);
    }

    private void removeBreak(TimeSheet.Break shiftBreak, View toRemove, View view) {
        // The row view is removed only when the shift reports that the break was removed, which
        // keeps the rows matched to the shift's breaks.
        if (currentShift.removeBreak(shiftBreak)) {
            saveDirty = true;
            breaksContainer.removeView(toRemove);
        }
    }

    private void onBreakStartPicked(TimeSheet.Break shiftBreak, Calendar calendar) {
        // A new start is accepted only if it is strictly before the current end; e.g. with an end
        // of 12:30, a start of 12:30 is rejected with a snack bar.
        if (calendar.before(shiftBreak.getBreakEnd())) {
            // Only a true result from updateBreak marks the screen dirty and rebuilds the rows.
            if (currentShift.updateBreak(shiftBreak, calendar,
                    shiftBreak.getBreakEnd(), "BREAK")) {
                saveDirty = true;
                refreshBreaks();
            }
        } else {
            showSnackBar("",
                    getString(R.string.time_sheet_toast_break_error),
                    -1, R.color.Magenta, null);
        }
    }

    private void updateBreakEnd(TimeSheet.Break shiftBreak, Calendar calendar) {
        // A new end must be strictly after the current start; an equal time is rejected the same
        // way as in onBreakStartPicked.
        if (calendar.after(shiftBreak.getBreakStart())) {
            if (currentShift.updateBreak(shiftBreak, shiftBreak.getBreakStart(),
                    calendar, "BREAK")) {
                saveDirty = true;
                refreshBreaks();
            }
        } else {
            showSnackBar("",
                    getString(R.string.time_sheet_toast_break_error),
                    -1, R.color.Magenta, null);
        }
    }

    private void addBreak(Calendar startDate, Calendar endDate) {
        // Passes null as the break so that updateBreak receives the picked start and end without
        // an existing break; the end picker opened at that start, but the pair is passed on as
        // picked.
        if (currentShift.updateBreak(null, startDate,
                endDate, "BREAK")) {
            refreshBreaks();
            saveDirty = true;
        }
    }

    private String newTempShiftId() {
        // Counting starts at the shift count plus one and goes up until no shift has that id; e.g.
        // with three shifts and "-4" already in use, the result is "-5".
        int n = timeSheet.getShifts().size() + 1;
        while (timeSheet.findShiftById("-" + n) != null) {
            n++;
        }
        return "-" + n;
    }

    private void pickBreakEnd(Calendar startDate) {
        DateTimePickerDialog endPicker = new DateTimePickerDialog();
        boolean isSingleDay =
                AppHelpers.isSameDay(shiftView.getCheckInTime(), shiftView.getCheckOutTime());
        endPicker.setDateEnabled(!isSingleDay);
        endPicker.setMinDate(shiftView.getCheckInTime().getTimeInMillis());
        endPicker.setMaxDate(shiftView.getCheckOutTime().getTimeInMillis());
        endPicker.configure(getString(R.string.time_sheet_details_dialog_picker_title_break_finish),
                (Calendar) startDate.clone(), getHoursFormat(),
                endDate -> addBreak(startDate, endDate));
        endPicker.show(getChildFragmentManager(), "breakEndPicker");
    }

    /**
     * Removes the shift with a success toast and navigates to the details screen with isModified
     * taken from the timesheet's dirty flag. getArguments is used without a null check here, since
     * onCreateView already read E_IS_EDITING from it.
     */
    private void onRemoveConfirmed(View view) {
        saveDirty = true;
        removeShift(currentShift, false);
        dialog.dismiss();
        Bundle args = getArguments();
        args.putBoolean("isModified", timeSheet.isDirty());
        Navigation.findNavController(rootView).navigate(
                R.id.action_timesheet_details_shift_to_timesheet_details, args);
    }

    private void onRemoveCancelled(View view) {
        dialog.dismiss();
    }

    private void onDiscardConfirmed(View view) {
        dialog.dismiss();
        // Discarding goes through saveAndClose, which restores the entry copy or removes the new
        // shift rather than keeping the edits.
        saveAndClose();
    }

    private void onDiscardCancelled(View view) {
        dialog.dismiss();
    }

    private void onBackClick(View view) {
        navigateToMain();
    }

    private void showRemoveDialog(View view) {
        HorizontalAlertDialog alertDialog = new HorizontalAlertDialog(mainActivity,
                getString(R.string.are_you_sure),
                getString(R.string.time_sheet_alert_dialog_remove_shift_text));
        alertDialog.setPositiveButton(getString(R.string.remove)).setOnClickListener(view1 -> onRemoveConfirmed(view1));
        alertDialog.setNegativeButton(getString(R.string.cancel)).setOnClickListener(view1 -> onRemoveCancelled(view1));
        dialog = alertDialog.buildDialog();
        dialog.setCancelable(false);
        dialog.show();
    }

    private void onCheckInClick() {
        // The picker opens at the current check-in, else at the check-out, else at the timesheet's
        // start time; onCheckOutClick mirrors this order and ends at the timesheet's end time.
        Calendar calendar = shiftView.getCheckInTime();
        if (calendar == null) {
            calendar = shiftView.getCheckOutTime();
            if (calendar == null) {
                calendar = timeSheet.getStartTime();
            }
        }
        showDatePicker(calendar, true);
    }

    private void onCheckOutClick() {
        Calendar calendar = shiftView.getCheckOutTime();
        if (calendar == null) {
            calendar = shiftView.getCheckInTime();
            if (calendar == null) {
                calendar = timeSheet.getEndTime();
            }
        }
        showDatePicker(calendar, false);
    }

    private void onSaveClick(View view) {
        // The checks run in order: check-in text present, check-out text present, then the
        // timesheet accepts the shift. The first failure shows its own warning and nothing is
        // saved.
        if (!(currentShift.getCheckInText().isEmpty())) {
            if (!(currentShift.getCheckOutText().isEmpty())) {
                if (timeSheet.canAcceptShift(currentShift)) {
                    // A new shift stays inactive until here, and applyDateChange checks only
                    // active shifts for conflicts.
                    currentShift.setActive(true);
                    timeSheet.repositionShift(currentShift);
                    refreshBreaks();
                    SessionManager.getInstance().clearAssignmentData();
                    Bundle args = getArguments();
                    if (args != null) {
                        args.putLong("E_POS", args.getLong("E_POS"));
                        args.putString("E_TAB", args.getString("E_TAB"));
                        args.putBoolean("isModified", timeSheet.isDirty());

                        Navigation.findNavController(rootView).navigate(
                                R.id.action_timesheet_details_shift_to_timesheet_details, args);
                    } else {
                        Navigation.findNavController(rootView).navigate(
                                R.id.action_timesheet_details_shift_to_navigation_timesheet);
                    }
                } else {
                    showErrorDialog(getString(R.string.time_sheet_details_alert_dialog_date_conflict));
                }
            } else {
                showErrorDialog(getString(R.string.time_sheet_details_alert_dialog_empty_check_out));
            }
        } else {
            showErrorDialog(getString(R.string.time_sheet_details_alert_dialog_empty_check_in));
        }
    }

    /**
     * calendar is the value the picker opened with and is used for rollback: if moving an active
     * shift's check-in from 08:00 to 07:00 overlaps another shift, the warning is shown, check-in
     * is set back to 08:00 and the view is left unchanged.
     */
    private void applyDateChange(boolean isCheckIn, Calendar calendar, Calendar resultDate) {
        if (isCheckIn) {
            // When setCheckIn returns false, nothing is updated and saveDirty stays as it was.
            if (currentShift.setCheckIn(resultDate.getTime())) {
                if (currentShift.isActive()) {
                    if (!(timeSheet.canAcceptShift(currentShift))) {
                        showErrorDialog(
                                getString(R.string.time_sheet_details_alert_dialog_date_conflict));
                        currentShift.setCheckIn(calendar.getTime());
                    } else {
                        // Only the check-in branch repositions the shift in the timesheet after a
                        // change; both branches rebuild totals and break rows through
                        // refreshBreaks.
                        timeSheet.repositionShift(currentShift);
                        refreshBreaks();
                        shiftView.setCheckInTime(getHoursFormat(), resultDate);
                        saveDirty = true;
                    }
                } else {
                    // An inactive shift, one still being added, skips the conflict check until
                    // onSaveClick.
                    refreshBreaks();
                    shiftView.setCheckInTime(getHoursFormat(), resultDate);
                    saveDirty = true;
                }
            }
        } else {
            if (currentShift.setCheckOut(resultDate.getTime())) {
                if (currentShift.isActive()) {
                    if (!(timeSheet.canAcceptShift(currentShift))) {
                        showErrorDialog(
                                getString(R.string.time_sheet_details_alert_dialog_date_conflict));
                        // Check-out is restored the same way, from the picker's opening value.
                        currentShift.setCheckOut(calendar.getTime());
                    } else {
                        refreshBreaks();
                        shiftView.setCheckOutTime(getHoursFormat(), resultDate);
                        saveDirty = true;
                    }
                } else {
                    refreshBreaks();
                    shiftView.setCheckOutTime(getHoursFormat(), resultDate);
                    saveDirty = true;
                }
            }
        }
    }

    private void refreshBreaks() {
        // Recalculates totals and flags the timesheet dirty on every call, then rebuilds the break
        // rows from the shift; when the shift has no breaks, any existing rows are left in place.
        timeSheet.recalculateTotals();
        timeSheet.setDirty(true);
        List<TimeSheet.Break> breaks = currentShift.getBreaks();
        if (!breaks.isEmpty()) {
            breaksContainer.removeAllViews();
            for (TimeSheet.Break item : breaks) {
                View breakView = createBreakView(item);
                breaksContainer.addView(breakView);
            }
        }
    }

    private void removeShift(TimeSheet.Shift shift, boolean isAdd) {
        // isAdd marks the silent removal of a shift that was never saved: no toast and no dirty
        // flags are set, but totals are still recalculated. A failed removal always shows the
        // error toast.
        boolean isRemoved = timeSheet.removeShift(shift.getShiftId());
        if (isRemoved) {
            if (!isAdd) {
                Toast.makeText(getContext(), R.string.time_sheet_details_toast_remove_success,
                        Toast.LENGTH_LONG).show();
                timeSheet.setDirty(true);
                saveDirty = true;
            }
            timeSheet.recalculateTotals();
        } else {
            Toast.makeText(getContext(), R.string.time_sheet_details_toast_remove_error,
                    Toast.LENGTH_LONG).show();
        }
    }

    private void showDatePicker(Calendar calendar, boolean isCheckIn) {
        String title = getString(isCheckIn
                ? R.string.time_sheet_details_dialog_picker_title_check_in
                : R.string.time_sheet_details_dialog_picker_title_check_out);
        DateTimePickerDialog picker = new DateTimePickerDialog();
        // Unlike the break pickers, this one sets no minimum or maximum date, and calendar is
        // passed on so applyDateChange can roll back to it.
        picker.configure(title, calendar, getHoursFormat(),
                resultTime -> applyDateChange(isCheckIn, calendar, resultTime));
        picker.show(getChildFragmentManager(), "datePicker");
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Requires a TimeSheet stored under "timeSheet" in the session's assignment data and, when
        // editing, an E_SHIFT_POS argument that indexes getShifts.
        timeSheet = (TimeSheet) SessionManager.getInstance().getAssignmentData().get("timeSheet");
        if (isEditing) {
            currentShift = timeSheet.getShifts().get(getArguments().getInt("E_SHIFT_POS"));
            // A separate copy is kept because the pickers change currentShift directly, and
            // discarding copies this one back.
            filledShift = currentShift.copy();
        } else {
            currentShift = new TimeSheet.Shift(mainActivity,
                    newTempShiftId(), null, null,
                    new ArrayList<>());
            // The new shift is inserted before any time is chosen, which is why leaving without
            // changes, or discarding, removes it again.
            timeSheet.addShift(currentShift);
            currentShift.setActive(false);
        }
        shiftView.setCheckInTime(getHoursFormat(),
                currentShift.getCheckInCalendar());
        shiftView.setCheckOutTime(getHoursFormat(),
                currentShift.getCheckOutCalendar());
        List<TimeSheet.Break> breaks = currentShift.getBreaks();
        // Builds the rows like refreshBreaks does, but without recalculating totals or marking the
        // timesheet dirty, since nothing has changed yet.
        if (!breaks.isEmpty()) {
            breaksContainer.removeAllViews();
            for (TimeSheet.Break item : breaks) {
                View breakView = createBreakView(item);
                breaksContainer.addView(breakView);
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept for building dialogs and inflating break rows; the cast requires the fragment to be
        // hosted by MainActivity.
        mainActivity = (MainActivity) getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_time_sheet_details_shift, container, false);
        // getArguments must be non-null here, and the flag read from it decides the title, the
        // save button text and whether removing is offered.
        isEditing = getArguments().getBoolean("E_IS_EDITING");
        Button backButton = rootView.findViewById(R.id.timeSheetDetailsShiftBackButton);
        TextView titleText = rootView.findViewById(R.id.timeSheetDetailsShiftTitle);
        ImageButton removeButton = rootView.findViewById(R.id.timeSheetDetailsShiftRemoveButton);
        shiftView = rootView.findViewById(R.id.timeSheetDetailsShiftView);
        Button addBreakButton = rootView.findViewById(R.id.timeSheetDetailsShiftAddBreakButton);
        breaksContainer = rootView.findViewById(R.id.timeSheetDetailsShiftBreaksList);
        Button saveButton = rootView.findViewById(R.id.timeSheetDetailsShiftMainButton);

        backButton.setOnClickListener(this::onBackClick);
        removeButton.setOnClickListener(this::showRemoveDialog);
        shiftView.setOnCheckInClickListener(this::onCheckInClick);
        shiftView.setOnCheckOutClickListener(this::onCheckOutClick);
        addBreakButton.setOnClickListener(createAddBreakListener());
        saveButton.setOnClickListener(this::onSaveClick);

        titleText.setText(isEditing ?
                R.string.time_sheet_details_dialog_title_edit :
                R.string.time_sheet_details_dialog_title_add);
        saveButton.setText(getString(isEditing ? R.string.save : R.string.add));
        // Only an existing shift can be removed; INVISIBLE keeps the button's space in the layout.
        removeButton.setVisibility(isEditing ? View.VISIBLE : View.INVISIBLE);
        // Every new view starts with no unsaved changes, even when the fragment is recreated.
        saveDirty = false;
        return rootView;
    }
}
