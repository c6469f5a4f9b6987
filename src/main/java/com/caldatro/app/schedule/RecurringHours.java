/*
 * Lets the user edit a weekly recurring availability pattern and submit it. onCreate copies the
 * API client's availability into the days array, with index 0 unused and 1 to 7 holding one
 * weekday each. DaySlotAdapter shows that array as an expandable list with a header group and one
 * group per day. Its pickers, switches and remove buttons change the array in place and set
 * hasChanges. Saving turns the array into JSON, together with the month around the selected date
 * and the schedule's exception slots, and the response status decides whether to navigate back or
 * report an error. Every editing entry point first checks sameTimeZone, which is set in onResume,
 * and leaves the screen on a mismatch.
 */
package com.caldatro.app.schedule;

import android.app.Activity;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.navigation.Navigation;

import com.caldatro.app.BaseFragment;
import com.caldatro.app.MainActivity;
import com.caldatro.app.api.AvailabilitySchedule;
import com.caldatro.app.tools.AppHelpers;
import com.caldatro.app.tools.ErrorLogger;
import com.caldatro.app.tools.HorizontalAlertDialog;
import com.caldatro.app.tools.TimePickerFragment;
import com.caldatro.hws.workerapp.R;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecurringHours extends BaseFragment {

    //VIEWS
    private View rootView;
    private MainActivity activity;
    private Button cancelButton;
    private ExpandableListView patternList;
    private Button applyButton;
    private AlertDialog discardDialog;

    private AvailabilitySchedule weeklySchedule;
    /**
     * Indexed in step with the list's group positions. Slot 0 stands for the header group and
     * stays null, and slots 1 to 7 hold the days in the display order set by loadDays. A day whose
     * date came back null is left null.
     */
    private ShiftSchedule[] days;
    /**
     ******************************************************************************************
     * This is the current {@link Calendar} date
     */
    private Calendar selectedDate;
    /**
     * True when the display name of the default time zone at onResume equals that of selectedDate,
     * which took the default zone when the view was created. Two zones with the same display name
     * count as equal. It is recomputed only on each resume.
     */
    private boolean sameTimeZone;
    /**
     * Starts false in onCreate and is set by day toggles and by refreshList. It decides whether
     * leaving asks to discard and whether saving sends anything at all.
     */
    private boolean hasChanges;

    /**
     * With differing zones, the user is sent back with a warning whatever the unsaved edits. With
     * matching zones, unsaved edits raise the discard prompt; otherwise navigation is immediate.
     */
    @Override
    protected void navigateToMain() {
        // Leaving only proceeds when isLoading() returns false. Otherwise this method does
        // nothing.
        if (!isLoading()) {
            if (sameTimeZone) {
                if (hasChanges) {
                    HorizontalAlertDialog builder = new HorizontalAlertDialog(activity,
                            getString(R.string.time_sheet_alert_dialog_unsaved_changes_title), getString(R.string.do_you_want_to_discard_them));
                    builder.setPositiveButton(getString(R.string.discard)).setOnClickListener(v -> onDiscardClicked(v));
                    builder.setNegativeButton(getString(R.string.cancel)).setOnClickListener(v -> onDiscardCancelClicked(v));
                    discardDialog = builder.buildDialog();
                    // Not cancelable, so only its two buttons close it, and both handlers dismiss
                    // it through the discardDialog field.
                    discardDialog.setCancelable(false);
                    discardDialog.show();
                } else {
                    Navigation.findNavController(rootView).navigate(R.id.action_recurring_hours_to_navigation_schedule);
                }
            } else  {
                onTimeZoneChanged();
            }
        }
    }

    /**
     * Shows a yellow warning snackbar and leaves for the schedule screen without saving anything
     * held in days.
     */
    private void onTimeZoneChanged() {
        showSnackBar(getString(R.string.the_timezone_was_changed), getString(R.string.check_your_changes_for_new_timezone_before_saving),
                -1, R.color.yellow, null);
        Navigation.findNavController(rootView).navigate(R.id.action_recurring_hours_to_navigation_schedule);
    }

    @Override
    public void onRefreshFinished() {

    }

    /**
     * Copies the API client's availability into days[1..7]. When the reference date's first day of
     * week is not Calendar.SUNDAY (1), rule shifts every lookup by one and wraps at the end: i =
     * 1..6 read getDay(2..7), and i = 7 reads getDay(7 - 6) = getDay(1). Otherwise each i reads
     * getDay(i) directly.
     */
    private void loadDays() {
        days = new ShiftSchedule[8];

        Calendar dayDate;
        weeklySchedule = new AvailabilitySchedule(getApiClient().getAvailability());
        int rule = 0;
        if (weeklySchedule.getReferenceDate().getFirstDayOfWeek() != 1) {
            rule = 1;
        }
        for (int i = 1; i < days.length; i++) {
            if (i == 7 && rule == 1) {
                rule = -6;
            }
            dayDate = weeklySchedule.getDay(i + rule).getDate();
            if (dayDate != null) {
                days[i] = new ShiftSchedule(getContext(), dayDate);
                List<AvailabilitySchedule.TimeSlot> timeSlotDay = weeklySchedule.getDay(i + rule).getSlots();
                // For a day with slots, its shift list is cleared so only the loaded slots remain.
                // Each slot is added through the TimeSlot copy constructor, and the day is flagged
                // with setFreeDay(true), which later turns its switch on. A day without slots gets
                // setFullDayShift instead.
                if (!timeSlotDay.isEmpty()) {
                    days[i].getShifts().clear();
                    for (AvailabilitySchedule.TimeSlot item : timeSlotDay) {
                        days[i].addShift(new AvailabilitySchedule.TimeSlot(item));
                    }
                    days[i].setFreeDay(true);
                } else {
                    days[i].setFullDayShift();
                }
            }
        }
    }

    /**
     * Callback from submitAvailability. The progress started by onSaveClicked is hidden first on
     * every branch. Status 3 is the only branch that leaves the screen. Status 1 shows the
     * invalid-grant toast and logs out, and 2 reports a connection error. -1 or any other value
     * shows responseBody in a red snackbar, logged at error or debug level respectively.
     */
    private void handleSaveResponse(int status, String responseBody) {

        hideLoading();

        switch (status) {
            case -1:
                Log.e(ErrorLogger.getStepInfo(), "RESPONSE STATUS ERROR");
                showSnackBar(getString(R.string.snack_bar_server_response_error_title), responseBody,
                        -1, R.color.red, null);
                break;
            case 1:
                showToast(getString(R.string.invalid_grant), 1);
                logout();
                break;
            case 2:
                showSnackBar(getString(R.string.error), getString(R.string.connection_error), -1, R.color.red, null);
                break;
            case 3:
                Navigation.findNavController(rootView).navigate(R.id.action_recurring_hours_to_navigation_schedule);
                break;
            default:
                Log.d(ErrorLogger.getStepInfo(), status + "::" + responseBody);
                showSnackBar(getString(R.string.error), responseBody, -1, R.color.red, null);
                break;
        }
    }

    private void onDiscardClicked(View addButton) {
        discardDialog.dismiss();
        Navigation.findNavController(rootView).navigate(R.id.action_recurring_hours_to_navigation_schedule);
    }

    private void onDiscardCancelClicked(View addButton) {
        discardDialog.dismiss();
    }

    /**
     ******************************************************************************************
     * Handler for cancel button
     *
     */
    private void onCancelClicked(View view) {
        navigateToMain();
    }

    /**
     ******************************************************************************************
     * Handler for ok button
     *
     */
    private void onSaveClicked(View view) {
        // Nothing is sent when the zones differ, which shows the time zone warning, or when there
        // are no changes, which just closes the screen.
        if (sameTimeZone) {
            if (hasChanges) {
                showProgress();

                try {
                    JSONObject planedShift = new JSONObject();
                    // The submitted range spans the whole month containing selectedDate, formatted
                    // by AppHelpers, and the device's current default zone id is attached.
                    planedShift.put("startDate", AppHelpers.formatStartOfMonth(selectedDate));
                    planedShift.put("endDate", AppHelpers.formatEndOfMonth(selectedDate));
                    planedShift.put("repeatPattern", buildPatternJson());
                    planedShift.put("sourceDate", AppHelpers.formatIsoTimestamp(weeklySchedule.getReferenceDate()));
                    planedShift.put("timezone", TimeZone.getDefault().getID());

                    JSONArray exceptionsArray = new JSONArray();
                    // Every slot held by weeklySchedule is sent as an exception with its start,
                    // its end and its availability flag.
                    for (AvailabilitySchedule.TimeSlot exception : weeklySchedule.getSlots() ) {
                        JSONObject json_exception = new JSONObject();
                        json_exception.put("start", AppHelpers.formatIsoTimestamp(exception.getStart()));
                        json_exception.put("end", AppHelpers.formatIsoTimestamp(exception.getEnd()));
                        json_exception.put("available", exception.isAvailable());
                        exceptionsArray.put(json_exception);
                    }
                    planedShift.put("exceptions", exceptionsArray);

                    // The callback goes to handleSaveResponse. A JSON or formatting failure before
                    // this call is only logged, and the progress is hidden while the user stays on
                    // the screen.
                    getApiClient().submitAvailability(planedShift, (status, response) -> handleSaveResponse(status, response));
                } catch (Exception e) {
                    Log.e(ErrorLogger.getStepInfo(), "JSON formed error!", e);
                    hideLoading();
                }
            } else {
                Navigation.findNavController(rootView).navigate(R.id.action_recurring_hours_to_navigation_schedule);
            }
        } else {
            onTimeZoneChanged();
        }
    }

    /**
     * Produces an object keyed by lowercased weekday name, each key holding an array of start/end
     * pairs formatted by formatUtcTime. The days first pass through AppHelpers.splitScheduleByDay,
     * and the local array shadows the field. A day with no shifts is sent as a single 00:00:00 to
     * 00:00:00 slot. The key indexes recurringHoursDaysOfWeek by Calendar.DAY_OF_WEEK (1 for
     * Sunday to 7 for Saturday), so index 0 of that array is never read here. Locale.ROOT keeps
     * the lowercasing independent of the device language.
     */
    private JSONObject buildPatternJson() throws Exception {
        ShiftSchedule[] days = AppHelpers.splitScheduleByDay(activity, this.days);
        JSONObject planedShift = new JSONObject();
        for (int i = 1; i < days.length; i++) { //0 is not a day
            JSONArray timeArray = new JSONArray();
            ShiftSchedule day = days[i];
            if (!day.getShifts().isEmpty()) {
                for (AvailabilitySchedule.TimeSlot slot : day.getShifts() ) {
                    JSONObject json_slot = new JSONObject();
                    json_slot.put("start",  AppHelpers.formatUtcTime(slot.getStart()));
                    json_slot.put("end",  AppHelpers.formatUtcTime(slot.getEnd()));
                    timeArray.put(json_slot);
                }
            } else {
                JSONObject json_slot = new JSONObject();
                json_slot.put("start",  "00:00:00");
                json_slot.put("end",  "00:00:00");
                timeArray.put(json_slot);
            }
            planedShift.put(getResources().getStringArray(R.array.recurringHoursDaysOfWeek)[day.getDate().get(Calendar.DAY_OF_WEEK)].toLowerCase(Locale.ROOT), timeArray);
        }

        return planedShift;
    }

    /**
     ******************************************************************************************
     * Bind buttons click listeners
     *
     */
    private void bindClickListeners() {
        cancelButton.setOnClickListener((view) -> onCancelClicked(view));
        applyButton.setOnClickListener((view) -> onSaveClicked(view));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (MainActivity)getActivity();
        hasChanges = false;
        // loadDays runs once per fragment instance and reads the availability already held by the
        // API client.
        loadDays();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_schedule_recurring_hours, container, false);
        cancelButton = rootView.findViewById(R.id.cancelButton);
        patternList = rootView.findViewById(R.id.recurringHoursPatternLayout);
        applyButton = rootView.findViewById(R.id.recurringHoursApplyButton);

        // selectedDate takes the default time zone in effect now and the instant from the E_TIME
        // argument, so getArguments() must not be null here. onResume compares this zone with the
        // current one.
        selectedDate = Calendar.getInstance();
        selectedDate.setTimeInMillis(getArguments().getLong("E_TIME"));

        Log.d(ErrorLogger.getStepInfo(), "CURRENTDATE: " + selectedDate.toString());

        bindClickListeners();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume attaches a new adapter over the days array built in onCreate, so edits made
        // before a pause are kept.
        DaySlotAdapter adapter = new DaySlotAdapter();
        patternList.setAdapter(adapter);
        patternList.setOnGroupClickListener((parent, v, groupPosition, id) -> true); //group clicks are consumed, only the switch expands or collapses a day
        sameTimeZone = Calendar.getInstance().getTimeZone().getDisplayName().contentEquals(selectedDate.getTimeZone().getDisplayName());
    }

    /**
     * Presents days as eight groups. Group 0 is a static header, groups 1 to 7 map to days[1..7],
     * and every group reports exactly one child view that holds all of that day's slot rows plus
     * an add button. getChild and getGroup return null and child ids are 0, so the list works only
     * from positions.
     */
    private class DaySlotAdapter extends BaseExpandableListAdapter {

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        /**
         * Builds a fresh container on each call and ignores convertView. Each row's click handlers
         * capture the index j and the TimeSlot at build time. They stay in step with days because
         * every change redraws the rows through refreshList. A day with no shifts yields an empty
         * layout without the add button.
         */
        @Override
        public View getChildView(final int groupPosition, final int childPosition,
                                 boolean isLastChild, View convertView, ViewGroup parent) {

            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            LinearLayout timeSlotList = (LinearLayout) inflater.inflate(R.layout.recurring_hours_child_view, null);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            List<AvailabilitySchedule.TimeSlot> shifts = days[groupPosition].getShifts();

            if (!shifts.isEmpty()) {

                for (int ii = 0; ii < shifts.size(); ii++) {
                    final int j = ii;
                    final AvailabilitySchedule.TimeSlot exceptionHour = shifts.get(j);
                    TimeSlotView timeSlotView = new TimeSlotView(getContext());

                    timeSlotView.setTextFrom(AppHelpers.formatLocalTime(getContext(), exceptionHour.getStart()));
                    timeSlotView.setTextTo(AppHelpers.formatLocalTime(getContext(), exceptionHour.getEnd()));
                    timeSlotView.setFromLayoutOnClickListener(v -> editSlotStart(exceptionHour, groupPosition, j , v));
                    timeSlotView.setToLayoutOnClickListener(v -> editSlotEnd(exceptionHour, groupPosition,j,v));
                    // When only one slot is left, the remove button gets no listener, so this
                    // control always leaves a day with at least one slot.
                    timeSlotView.setRemoveButtonOnClickListener((shifts.size() == 1) ? null : v -> removeSlot(groupPosition,j,v));

                    params.setMargins(0,AppHelpers.dpToPx(activity, 10), 0, 0);
                    timeSlotList.addView(timeSlotView, params);
                }

                View buttonView = inflater.inflate(R.layout.recurring_hours_add_slot_button, null);
                Button addSlotButton = buttonView.findViewById(R.id.recurringHoursAddSlotButton);
                addSlotButton.setOnClickListener(v -> onAddSlotClicked(groupPosition,v));
                params.setMargins(0, AppHelpers.dpToPx(activity, 20), 0, AppHelpers.dpToPx(activity, 10));
                timeSlotList.addView(buttonView, params);
            }

            return timeSlotList;
        }

        /**
         * Removes by index, then refreshList redraws the list and marks the screen as changed.
         */
        private void removeSlot(final int groupPosition, final int childPosition, View view) {
            if (sameTimeZone) {
                days[groupPosition].removeShift(childPosition);

                refreshList();
            } else {
                //user has changed time zone or device time
                onTimeZoneChanged();
            }
        }

        private void onAddSlotClicked(int groupPosition,View v) {
            if (sameTimeZone) {
                showAddSlotPicker(groupPosition);
            } else {
                //user has changed time zone or device time
                onTimeZoneChanged();
            }
        }

        /**
         * Chains two pickers, both seeded with the day's date. The start picker's callback opens
         * the end picker, and applyNewSlot dismisses both once the end is chosen. If
         * coversWholeDay() is true for the day, a yellow snackbar appears instead of a picker.
         */
        private void showAddSlotPicker(final int i) {
            if (!days[i].coversWholeDay()) {
                TimePickerFragment fragment = new TimePickerFragment();
                fragment.configure(activity, 1,
                        getString(R.string.recurring_hours_add_slot_dialog_from),
                        days[i].getDate(),
                        startTime -> showAddSlotEndPicker(i, fragment, startTime)
                );

                fragment.show(getChildFragmentManager(), "fromPicker");
            } else {
                showSnackBar(getString(R.string.recurring_hours_add_slot_error_free_day_title),
                        getString(R.string.recurring_hours_add_slot_error_free_day_text),
                        -1,
                        R.color.yellow,
                        null);
            }
        }
        private void showAddSlotEndPicker(final int i, final TimePickerFragment fromPicker, final Calendar startTime) {
            TimePickerFragment fragment = new TimePickerFragment();
            fragment.configure(activity, 1,
                    getString(R.string.recurring_hours_add_slot_dialog_to),
                    days[i].getDate(),
                    endTime -> applyNewSlot(startTime,i,fromPicker,fragment,endTime)
            );

            fragment.show(getChildFragmentManager(), "toPicker");
        }
        /**
         * Opens a picker preset to the slot's current start and passes the chosen time to
         * applySlotStartEdit with the slot's group and row positions.
         */
        private void editSlotStart(AvailabilitySchedule.TimeSlot slot, int groupPosition, int childPosition, View view) {
            if (sameTimeZone) {
                TimePickerFragment fragment = new TimePickerFragment();
                fragment.configure(activity, 1,
                        getString(R.string.recurring_hours_add_slot_dialog_from),
                        slot.getStart(),
                        startTime -> applySlotStartEdit(slot, groupPosition, childPosition, fragment, startTime)
                );
                fragment.show(getChildFragmentManager(), "fromPicker");

            } else {
                //user has changed time zone or device time
                onTimeZoneChanged();
            }
        }

        /**
         * Same as editSlotStart, but for the slot's end, handled by applySlotEndEdit.
         */
        private void editSlotEnd(AvailabilitySchedule.TimeSlot slot, int groupPosition, int childPosition, View view) {
            if (sameTimeZone) {
                TimePickerFragment fragment = new TimePickerFragment();
                fragment.configure(activity, 1,
                        getString(R.string.recurring_hours_add_slot_dialog_to),
                        slot.getEnd(),
                        endTime -> applySlotEndEdit(slot, groupPosition, childPosition, fragment, endTime)
                );
                fragment.show(getChildFragmentManager(), "toPicker");
            } else {
                //user has changed time zone or device time
                onTimeZoneChanged();
            }
        }



        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return null;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return 0;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Every group, the header included, reports one child: the container built in
            // getChildView.
            return 1;
        }

        @Override
        public long getCombinedChildId(long groupId, long childId) {
            return 0;
        }

        @Override
        public long getCombinedGroupId(long groupId) {
            return 0;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return null;
        }

        @Override
        public int getGroupCount() {
            return 8; //header view plus the seven days of the week
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        /**
         * Group 0 gets the header layout. For a day, the top bar shows on the first day or under
         * an expanded previous day. The switch mirrors isFreeDay and expands the group when it is
         * on, so expansion is restored from days each time the views are drawn, including after
         * onResume attaches a new adapter.
         */
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            View groupView;
            //create header for the scheduler
            if (groupPosition == 0) {
                groupView = inflater.inflate(R.layout.recurring_hours_header_view, null);
            } else {
                //create other 7 days of the week
                groupView = inflater.inflate(R.layout.recurring_hours_group_view, null);
                View topBar = groupView.findViewById(R.id.recurringHoursGroupTopBar);
                TextView dayOfWeek = groupView.findViewById(R.id.recurringHoursGroupDayOfWeek);
                Switch daySwitch = groupView.findViewById(R.id.recurringHoursGroupSwitch);

                //show the top bar for the first day or when the previous day is expanded
                if (groupPosition != 1 && !patternList.isGroupExpanded(groupPosition - 1)) {
                    topBar.setVisibility(View.INVISIBLE);
                } else {
                    topBar.setVisibility(View.VISIBLE);
                }
                //show day of the week
                dayOfWeek.setText(getResources().getStringArray(R.array.recurringHoursDaysOfWeek)[days[groupPosition].getDate().get(Calendar.DAY_OF_WEEK)]);

                // onDayToggled consumes every touch, so the Switch never changes itself, and
                // setChecked below is the only source of its state.
                daySwitch.setOnTouchListener((view,event) -> onDayToggled(groupPosition, view, event));
                daySwitch.setChecked(days[groupPosition].isFreeDay());
                if (daySwitch.isChecked()) {
                    patternList.expandGroup(groupPosition);
                }


            }

            return groupView;
        }

        /**
         * Only ACTION_UP acts; all other events are consumed without effect, which blocks tapping
         * and dragging the switch. The stored flag is the negation of the state before the flip.
         * An unchecked switch sets isFreeDay true, becomes checked and expands. A checked one sets
         * it false, becomes unchecked and collapses. With a zone mismatch, the touch is still
         * consumed and the screen is left.
         */
        private boolean onDayToggled(int groupPosition, View view, MotionEvent event) {
            if (event.getActionMasked() != MotionEvent.ACTION_UP)
                return true;

            Switch daySwitch = (Switch) view;

            if (sameTimeZone) {
                days[groupPosition].setFreeDay(!daySwitch.isChecked());
                if (!daySwitch.isChecked()) {
                    daySwitch.setChecked(true);
                    //show the slots of this day
                    patternList.expandGroup(groupPosition);
                } else {
                    daySwitch.setChecked(false);
                    //hide the slots of this day
                    patternList.collapseGroup(groupPosition);
                }
                hasChanges = true;
            } else {
                //user has changed time zone or device time
                onTimeZoneChanged();
            }
            return true;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return false;
        }

        /**
         * Left empty, so the list registers no observer and notifyDataSetChanged would not reach
         * it. refreshList redraws with invalidateViews instead.
         */
        @Override
        public void registerDataSetObserver(DataSetObserver observer) {

        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {

        }

        @Override
        public void onGroupCollapsed(int groupPosition) {

        }

        @Override
        public void onGroupExpanded(int groupPosition) {

        }

        @Override
        public boolean isEmpty() {
            return false;
        }

        /**
         * Accepts the new start only if it is strictly before the slot's end, after that end's
         * seconds are set to 0, and only if extendShiftStart then returns true. Either rejection
         * shows the same yellow snackbar. With an end of 17:00, a picked start of 17:00 is
         * rejected, and 16:59 goes on to extendShiftStart. The picker is dismissed whatever the
         * outcome.
         */
        private void applySlotStartEdit(AvailabilitySchedule.TimeSlot originalSlot,int groupPosition,int childPosition,final TimePickerFragment fromPicker, final Calendar startTime) {
            final Calendar endTime = originalSlot.getEnd();
            endTime.set(Calendar.SECOND, 0);
            if (startTime.before(endTime)) {
                if (days[groupPosition].extendShiftStart(childPosition, startTime)) {
                    refreshList();
                } else {
                    showSnackBar("", getString(R.string.recurring_hours_add_slot_error),
                            -1, R.color.yellow, null);
                }
            } else {
                showSnackBar("", getString(R.string.recurring_hours_add_slot_error),
                        -1, R.color.yellow, null);
            }

            fromPicker.dismiss();
        }

        /**
         * Mirror of applySlotStartEdit: the new end must be strictly after the slot's start with
         * its seconds zeroed, and extendShiftEnd must accept it.
         */
        private void applySlotEndEdit(AvailabilitySchedule.TimeSlot originalSlot,int groupPosition,int childPosition,final TimePickerFragment fromPicker, final Calendar endTime) {
            final Calendar startTime = originalSlot.getStart();
            startTime.set(Calendar.SECOND, 0);
            if (endTime.after(startTime)) {
                if (days[groupPosition].extendShiftEnd(childPosition, endTime)) {
                    refreshList();
                } else {
                    showSnackBar("", getString(R.string.recurring_hours_add_slot_error),
                            -1, R.color.yellow, null);

                }
            } else {
                showSnackBar("", getString(R.string.recurring_hours_add_slot_error),
                        -1, R.color.yellow, null);

            }

            fromPicker.dismiss();
        }

        /**
         * Creates the slot marked available and lets addShift decide whether it fits. A false
         * result shows the snackbar, and an exception from the constructor or from addShift is
         * only logged. Both pickers are dismissed in every case.
         */
        private void applyNewSlot(Calendar startTime, int groupPosition,final TimePickerFragment fromPicker, final TimePickerFragment toPicker, final Calendar endTime) {
            try {
                AvailabilitySchedule.TimeSlot newSlot = new AvailabilitySchedule.TimeSlot(startTime, endTime, true);
                if (days[groupPosition].addShift(newSlot)) {
                    refreshList();
                } else {
                    showSnackBar("", getString(R.string.recurring_hours_add_slot_error),
                            -1, R.color.yellow, null);

                }
            } catch (Exception e) {
                Log.e(ErrorLogger.getStepInfo(), "Error! Adding new slot time", e);
            }

            fromPicker.dismiss();
            toPicker.dismiss();
        }

        /**
         * Called after each accepted slot change. Invalidating the views rebuilds the visible rows
         * from days, and the edit is flagged for the discard prompt and for saving.
         */
        private void refreshList() {
            patternList.invalidateViews();
            hasChanges = true;
        }
    }
}
