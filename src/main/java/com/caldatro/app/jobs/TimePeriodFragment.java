/*
 * Lets the user pick a date range and optional start and finish times for a job filter, and saves
 * them as one comma-joined string. On view creation it loads the saved value and refills the
 * fields. Each picker opens on the stored value, and each set or clear handler updates the
 * four-key map, the text field, its clear button and the parent screen's Apply button. Apply
 * merges each date with its time and saves, or saves null when JobRequester counts every part as
 * default. Back asks before discarding changes, and the shared selectedDate field is the Calendar
 * that the last opened picker reads and its callback writes.
 */
package com.caldatro.app.jobs;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.caldatro.app.BaseFragment;
import com.caldatro.app.MainActivity;
import com.caldatro.app.tools.DateValue;
import com.caldatro.app.tools.HorizontalAlertDialog;
import com.caldatro.hws.workerapp.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class TimePeriodFragment extends BaseFragment {
    /**
     * Each show...Picker method sets this to a fresh Calendar or to the stored selection itself,
     * so a set callback can edit that stored Calendar in place rather than a copy.
     */
    private Calendar selectedDate;
    private MainActivity mainActivity;
    private View rootView;
    private FiltersFragment filtersFragment;
    private EditText fromEditText, toEditText, startTimeEditText, finishTimeEditText;
    private TextView clearFromView, clearToView, clearStartView, clearFinishView;
    private AlertDialog discardDialog;
    /**
     * Every set or clear handler sets this, and only initViews resets it; navigateToMain reads it
     * to decide whether to ask before leaving.
     */
    private boolean hasChanges;
    /**
     * Keys are from, to, start and finish, and a null value means that field is empty; start and
     * finish only contribute hour, minute and second when merged.
     */
    private HashMap<String, Calendar> selections;
    /**
     * Holds the pieces of the saved string split on commas; index 0 is the from timestamp and
     * index 1 the to timestamp.
     */
    private List<String> filterValues;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainActivity = (MainActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_time_period, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews();
    }

    private void initViews() {
        // The parent fragment owns the Apply and Back buttons this fragment drives, so it must be
        // a FiltersFragment.
        filtersFragment = (FiltersFragment) getParentFragment();
        selectedDate = Calendar.getInstance();
        hasChanges = false;

        selections = new HashMap<>();
        selections.put("from", null);
        selections.put("to", null);
        selections.put("start", null);
        selections.put("finish", null);

        fromEditText = rootView.findViewById(R.id.fromEditText);
        toEditText = rootView.findViewById(R.id.toEditText);
        startTimeEditText = rootView.findViewById(R.id.startTimeEditText);
        finishTimeEditText = rootView.findViewById(R.id.finishTimeEditText);
        clearFromView = rootView.findViewById(R.id.clearFrom);
        clearToView = rootView.findViewById(R.id.clearTo);
        clearStartView = rootView.findViewById(R.id.clearStart);
        clearFinishView = rootView.findViewById(R.id.clearFinish);

        // Loading the saved filter fills the fields and the map through restoreFilters, and Apply
        // then starts enabled.
        registerFilterListener();
        updateApplyButton(true);

        clearFromView.setOnClickListener(this::onClearFrom);
        clearToView.setOnClickListener(this::onClearTo);
        clearStartView.setOnClickListener(this::onClearStart);
        clearFinishView.setOnClickListener(this::onClearFinish);

        SharedPreferences prefs = mainActivity.getSharedPreferences("SP_FILE_TB", Context.MODE_PRIVATE);
        // Pickers use 24-hour mode when this preference was never stored.
        boolean set24HourFormat = prefs.getBoolean("PREFS_SET_HOURS_FORMAT", true);
        DatePickerDialog.OnDateSetListener onFromDate = this::onFromDateSet;
        DatePickerDialog.OnDateSetListener onToDate = this::onToDateSet;
        fromEditText.setOnClickListener(v -> showFromDatePicker(onFromDate, v));
        toEditText.setOnClickListener(v -> showToDatePicker(onToDate, v));

        TimePickerDialog.OnTimeSetListener onStartTime = this::onStartTimeSet;
        TimePickerDialog.OnTimeSetListener onFinishTime = this::onFinishTimeSet;
        startTimeEditText.setOnClickListener(v -> showStartTimePicker(onStartTime, set24HourFormat, v));
        finishTimeEditText.setOnClickListener(v -> showFinishTimePicker(onFinishTime, set24HourFormat, v));

        // The Apply and Back buttons live in the parent's layout; if that view is gone, this
        // fragment attaches no listeners to them.
        View filtersLayout = filtersFragment.getView();
        if (filtersLayout != null) {
            filtersLayout.findViewById(R.id.applyButton).setOnClickListener(this::onApplyClicked);
            filtersLayout.findViewById(R.id.backButton).setOnClickListener(this::onBackClicked);
        }
    }

    /**
     * Copies the picked hour and minute into selectedDate, which showStartTimePicker pointed at
     * the stored start or a new Calendar, then records it under start.
     */
    private void onStartTimeSet(TimePicker timePicker, int hourOfDay, int minutes) {
        selectedDate.set(Calendar.HOUR_OF_DAY, hourOfDay);
        selectedDate.set(Calendar.MINUTE, minutes);
        // A second value of 1 marks a time chosen by the user
        selectedDate.set(Calendar.SECOND, 1);
        selections.put("start", selectedDate);
        startTimeEditText.setText(DateValue.formatCalendar(selectedDate, "HH:mm"));
        clearStartView.setVisibility(View.VISIBLE);
        // Validity is rechecked after each change so the Apply button reflects the current four
        // values.
        updateApplyButton(isFilterValid());
        hasChanges = true;
    }

    /**
     * Works like the start handler; second 1 lets restoreFilters tell a chosen finish time from
     * the 23:59:59 end-of-day value.
     */
    private void onFinishTimeSet(TimePicker timePicker, int hourOfDay, int minutes) {
        selectedDate.set(Calendar.HOUR_OF_DAY, hourOfDay);
        selectedDate.set(Calendar.MINUTE, minutes);
        selectedDate.set(Calendar.SECOND, 1);
        selections.put("finish", selectedDate);
        finishTimeEditText.setText(DateValue.formatCalendar(selectedDate, "HH:mm"));
        clearFinishView.setVisibility(View.VISIBLE);
        updateApplyButton(isFilterValid());
        hasChanges = true;
    }

    private void showStartTimePicker(TimePickerDialog.OnTimeSetListener listener, boolean format, View view) {
        Calendar previousSelection = selections.get("start");
        // A start that JobRequester rejects opens the picker at the current time; otherwise the
        // stored Calendar becomes selectedDate, so the set callback overwrites it in place.
        selectedDate = (JobRequester.isZeroOrMaxSecond(previousSelection)) ? Calendar.getInstance() : previousSelection;
        TimePickerDialog startTimePicker = new TimePickerDialog(mainActivity, 0, listener,
                selectedDate.get(Calendar.HOUR_OF_DAY), selectedDate.get(Calendar.MINUTE), format);
        startTimePicker.show();
    }

    private void showFinishTimePicker(TimePickerDialog.OnTimeSetListener listener, boolean format, View view) {
        Calendar previousSelection = selections.get("finish");
        selectedDate =  (JobRequester.isZeroOrMaxSecond(previousSelection)) ? Calendar.getInstance() : previousSelection;
        TimePickerDialog finishTimePicker = new TimePickerDialog(mainActivity, 0, listener,
                selectedDate.get(Calendar.HOUR_OF_DAY), selectedDate.get(Calendar.MINUTE), format);
        finishTimePicker.show();
    }

    /**
     * When both dates and both times count as default, null is saved to drop the filter; otherwise
     * it saves from,to. For example, a from date with start 08:15 becomes that day at 08:15:01,
     * and a to date with no finish becomes that day at 23:59:59.
     */
    private void onApplyClicked(View view) {
        boolean isDefaultRange = JobRequester.isDefaultDate(selections.get("from")) && JobRequester.isDefaultDate(selections.get("to"));
        boolean isDefaultTime = JobRequester.isZeroOrMaxSecond(selections.get("start")) && JobRequester.isZeroOrMaxSecond(selections.get("finish"));
        if (isDefaultRange && isDefaultTime) {
            getPersistence().saveRecord("filter", "Time Period", null, (successful, message) -> {});
        } else {
            // mergeTime writes the time into the stored from and to Calendars themselves, so the
            // map entries change as well.
            Calendar from = mergeTime(selections.get("from"), selections.get("start"), true);
            Calendar to = mergeTime(selections.get("to"), selections.get("finish"), false);
            String fromDate = DateValue.formatDate(from, "yyyy-MM-dd HH:mm:ss");
            String toDate = DateValue.formatDate(to, "yyyy-MM-dd HH:mm:ss");

            String result = fromDate.concat(",").concat(toDate);
            getPersistence().saveRecord("filter", "Time Period", result, (successful, message) -> {});
        }
        // After saving, control goes back to the refine search screen with this fragment's own
        // arguments.
        filtersFragment.showFilter(FiltersFragment.FilterType.REFINE_SEARCH, getArguments());
    }

    private void onBackClicked(View view) {
        navigateToMain();
    }

    /**
     * A from date starts at 00:00:00, so with no start time the range begins at midnight, and
     * second 0 is not taken as a chosen time on restore.
     */
    private void onFromDateSet(DatePicker datePicker, int year, int month, int day) {
        setDateTime(year, month, day, 0, 0, 0);
        selections.put("from", selectedDate);

        fromEditText.setText(DateValue.formatCalendar(selectedDate, "dd MMM yyyy"));
        clearFromView.setVisibility(View.VISIBLE);

        updateApplyButton(isFilterValid());
        hasChanges = true;
    }

    /**
     * Each clear handler empties its field and map key, hides its clear button and revalidates;
     * clearing also counts as a change for the discard prompt.
     */
    private void onClearFrom(View view) {
        fromEditText.getText().clear();
        selections.put("from", null);
        clearFromView.setVisibility(View.GONE);
        updateApplyButton(isFilterValid());
        hasChanges = true;
    }

    private void onClearTo(View view) {
        toEditText.getText().clear();
        selections.put("to", null);
        clearToView.setVisibility(View.GONE);
        updateApplyButton(isFilterValid());
        hasChanges = true;
    }

    private void onClearStart(View view) {
        startTimeEditText.getText().clear();
        selections.put("start", null);
        clearStartView.setVisibility(View.GONE);
        updateApplyButton(isFilterValid());
        hasChanges = true;
    }

    private void onClearFinish(View view) {
        finishTimeEditText.getText().clear();
        selections.put("finish", null);
        clearFinishView.setVisibility(View.GONE);
        updateApplyButton(isFilterValid());
        hasChanges = true;
    }

    private void onToDateSet(DatePicker datePicker, int year, int month, int day) {
        // A to date ends at 23:59:59 so the whole day is included; second 59 keeps restoreFilters
        // from treating it as a chosen finish time.
        setDateTime(year, month, day, 23, 59, 59);
        selections.put("to", selectedDate);

        toEditText.setText(DateValue.formatCalendar(selectedDate, "dd MMM yyyy"));
        clearToView.setVisibility(View.VISIBLE);

        updateApplyButton(isFilterValid());
        hasChanges = true;
    }

    private void showFromDatePicker(DatePickerDialog.OnDateSetListener listener, View view) {
        Calendar previousSelection = selections.get("from");
        // Reuses the stored from Calendar unless JobRequester.isDefaultDate rejects it, in which
        // case the picker shows today.
        selectedDate = (JobRequester.isDefaultDate(previousSelection)) ? Calendar.getInstance() : previousSelection;
        DatePickerDialog startDatePicker = new DatePickerDialog(mainActivity, listener,
                selectedDate.get(Calendar.YEAR), selectedDate.get(Calendar.MONTH), selectedDate.get(Calendar.DAY_OF_MONTH));
        startDatePicker.show();
    }

    private void showToDatePicker(DatePickerDialog.OnDateSetListener listener, View view) {
        Calendar previousSelection = selections.get("to");
        selectedDate = (JobRequester.isDefaultDate(previousSelection)) ? Calendar.getInstance() : previousSelection;
        DatePickerDialog finishDatePicker = new DatePickerDialog(mainActivity, listener,
                selectedDate.get(Calendar.YEAR), selectedDate.get(Calendar.MONTH), selectedDate.get(Calendar.DAY_OF_MONTH));
        finishDatePicker.show();
    }

    /**
     * Leaves without saving; the Apply button is re-enabled because the parent screen shares it
     * with other filters.
     */
    private void onDiscardConfirmed(View view) {
        discardDialog.dismiss();
        updateApplyButton(true);
        filtersFragment.showFilter(FiltersFragment.FilterType.REFINE_SEARCH, getArguments());
    }

    private void onCancelDiscard(View view) {
        discardDialog.dismiss();
    }

    /**
     * Parses the saved from,to string back into the fields. Each timestamp that isDefaultDate does
     * not reject fills its date field. A timestamp whose second is 1 also fills the time field
     * with a clone, so the time entry is not the same object as the date entry that mergeTime
     * later edits.
     */
    private void restoreFilters(boolean successful, Object value) {
        if (successful && !((String) value).isEmpty()) {
            String timePeriods = (String) value;
            // The saved format has a comma only between the two timestamps, so the split yields
            // from at index 0 and to at index 1.
            filterValues = new ArrayList<>(Arrays.asList(timePeriods.split(",")));
            if (filterValues.isEmpty()) return;

            Calendar from = (filterValues.get(0) != null) ? DateValue.parseDate(filterValues.get(0), "yyyy-MM-dd HH:mm:ss") : null;
            if (!JobRequester.isDefaultDate(from)) {
                String fromDateText = DateValue.formatDate(from, "dd MMM yyyy");
                fromEditText.setText(fromDateText);
                clearFromView.setVisibility(View.VISIBLE);
                selections.put("from", from);
            }

            Calendar to = (filterValues.get(1) != null) ? DateValue.parseDate(filterValues.get(1), "yyyy-MM-dd HH:mm:ss") : null;
            if (!JobRequester.isDefaultDate(to)) {
                String toDateText = DateValue.formatDate(to, "dd MMM yyyy");
                toEditText.setText(toDateText);
                clearToView.setVisibility(View.VISIBLE);
                selections.put("to", to);
            }

            // A second value of 1 means a time was chosen explicitly
            if ((from != null) && (from.get(Calendar.SECOND) == 1)) {
                selections.put("start", (Calendar) from.clone());
                String startTimeText = DateValue.formatDate(from, "HH:mm");
                startTimeEditText.setText(startTimeText);
                clearStartView.setVisibility(View.VISIBLE);
            }

            if ((to != null) && (to.get(Calendar.SECOND) == 1)) {
                selections.put("finish", (Calendar) to.clone());
                String finishTimeText = DateValue.formatDate(to, "HH:mm");
                finishTimeEditText.setText(finishTimeText);
                clearFinishView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Rejects three cases. The first is from after to. The second is equal start and finish hour
     * and minute while either date counts as default. The third is from and to on the same day
     * with start not before finish.
     */
    private boolean isFilterValid() {
        Calendar from = selections.get("from");
        Calendar to = selections.get("to");
        Calendar start = selections.get("start");
        Calendar finish = selections.get("finish");

        boolean fromAfterToDate = from != null && to != null && from.after(to) && !JobRequester.isDefaultDate(to);
        boolean toAfterFromDate = (JobRequester.isDefaultDate(from) || JobRequester.isDefaultDate(to)) && (start != null && finish != null &&
                start.get(Calendar.HOUR_OF_DAY) == finish.get(Calendar.HOUR_OF_DAY) &&
                start.get(Calendar.MINUTE) == finish.get(Calendar.MINUTE));
        // Example: both dates on one day, start 14:30 and finish 09:00; hour 14 is greater than 9,
        // so this is true and Apply is disabled. A start of 09:00 with finish 09:00 fails as well.
        boolean toAfterFromTime = from != null && to != null && from.get(Calendar.DAY_OF_MONTH) == to.get(Calendar.DAY_OF_MONTH) &&
                from.get(Calendar.MONTH) == to.get(Calendar.MONTH) && from.get(Calendar.YEAR) == to.get(Calendar.YEAR) &&
                (start != null && finish != null &&
                (start.get(Calendar.HOUR_OF_DAY) == finish.get(Calendar.HOUR_OF_DAY) &&
                start.get(Calendar.MINUTE) == finish.get(Calendar.MINUTE) ||
                start.get(Calendar.HOUR_OF_DAY) > finish.get(Calendar.HOUR_OF_DAY) ||
                start.get(Calendar.HOUR_OF_DAY) == finish.get(Calendar.HOUR_OF_DAY) &&
                start.get(Calendar.MINUTE) > finish.get(Calendar.MINUTE)));

        return !fromAfterToDate && !toAfterFromDate && !toAfterFromTime;
    }

    public static TimePeriodFragment newInstance() {
        return new TimePeriodFragment();
    }

    /**
     * Reads the saved Time Period setting and hands the result to restoreFilters.
     */
    private void registerFilterListener() {
        getPersistence().loadSetting("filter", "Time Period", ((successful, value) -> {
            restoreFilters(successful, value);
        }));
    }

    /**
     * Builds a placeholder in year 1980 with today's month and day, at 00:00:00 for a start or
     * 23:59:59 for an end; mergeTime uses it for a missing date or time.
     */
    private Calendar defaultTime(boolean isStartTime) {
        Calendar defaultTime = Calendar.getInstance();
        defaultTime.set(Calendar.YEAR, 1980);
        defaultTime.set(Calendar.HOUR_OF_DAY, isStartTime ? 0 : 23);
        defaultTime.set(Calendar.MINUTE, isStartTime ? 0 : 59);
        defaultTime.set(Calendar.SECOND, isStartTime ? 0 : 59);
        return defaultTime;
    }

    /**
     * Copies the hour, minute and second of time onto date and returns date, changed in place.
     * Example: a null date, start 08:15:01 and isFrom true give 1980 with today's month and day at
     * 08:15:01. A date with a null time gets 00:00:00 or 23:59:59. When both are null, the start
     * default comes back whatever isFrom says.
     */
    private Calendar mergeTime(Calendar date, Calendar time, boolean isFrom) {
        if (date == null && time == null) return defaultTime(true);
        if (date == null) date = defaultTime(isFrom);
        if (time == null) time = defaultTime(isFrom);

        date.set(Calendar.HOUR_OF_DAY, time.get(Calendar.HOUR_OF_DAY));
        date.set(Calendar.MINUTE, time.get(Calendar.MINUTE));
        date.set(Calendar.SECOND, time.get(Calendar.SECOND));
        return date;
    }

    /**
     * Writes all six fields into selectedDate, the Calendar the open date picker was built from.
     */
    private void setDateTime(int year, int month, int day, int hour, int minute, int second) {
        selectedDate.set(Calendar.YEAR, year);
        selectedDate.set(Calendar.MONTH, month);
        selectedDate.set(Calendar.DAY_OF_MONTH, day);
        selectedDate.set(Calendar.HOUR_OF_DAY, hour);
        selectedDate.set(Calendar.MINUTE, minute);
        selectedDate.set(Calendar.SECOND, second);
    }

    /**
     * The look and clickability of the parent's Apply button both follow validity; nothing happens
     * if the parent view is gone.
     */
    private void updateApplyButton(boolean isFilterValid) {
        View filtersLayout = filtersFragment.getView();
        if (filtersLayout != null) {
            Button apply = filtersLayout.findViewById(R.id.applyButton);
            apply.setBackground(ContextCompat.getDrawable(mainActivity, isFilterValid ? R.drawable.button_primary_cta :
                    R.drawable.button_magenta_disabled));
            apply.setClickable(isFilterValid);
        }
    }

    /**
     * With unsaved changes, a dialog offers discard or cancel; otherwise it goes straight back to
     * the refine search screen.
     */
    @Override
    protected void navigateToMain() {
        if (hasChanges) {
            HorizontalAlertDialog dialogBuilder = new HorizontalAlertDialog(mainActivity,
                    getString(R.string.unsaved_changes), getString(R.string.discard));
            dialogBuilder.setPositiveButton(getString(R.string.discard))
                    .setOnClickListener(this::onDiscardConfirmed);
            dialogBuilder.setNegativeButton(getString(R.string.cancel))
                    .setOnClickListener(this::onCancelDiscard);
            discardDialog = dialogBuilder.buildDialog();
            // Not cancelable, so the dialog closes only through one of its two buttons, each of
            // which dismisses discardDialog.
            discardDialog.setCancelable(false);
            discardDialog.show();
        } else {
            filtersFragment.showFilter(FiltersFragment.FilterType.REFINE_SEARCH, getArguments());
        }
    }
}
