/*
 * Shows a month as a grid of day cells, each a ShiftSchedule holding shifts and event entries, and
 * turns the shown month's shifts into an availability JSON. rebuildDays creates the cells: leading
 * days from the previous month, every day of the shown month, and trailing days up to whole weeks.
 * setAvailability puts weekly and explicit slots on the cells, addEvent adds entries, and the day
 * edits change the selected cell. Selection, month and shift changes end in refresh, which binds a
 * new adapter and reports the selected day; getAvailabilityJSON sends the weekly pattern plus UTC
 * exceptions for days that differ from it.
 */
package com.caldatro.app.tools;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caldatro.app.api.AvailabilitySchedule;
import com.caldatro.app.persistence.Session;
import com.caldatro.app.schedule.ShiftSchedule;
import com.caldatro.hws.workerapp.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewCustomCalendar extends LinearLayout {
    /**
     * Receives the ShiftSchedule of the selected day on every refresh.
     */
    public interface DayChangeListener {
        void onDayChanged(ShiftSchedule newDay);
    }

    /**
     * In editing mode the month buttons send null with the direction instead of moving; otherwise
     * it gets a copy of the new month after the move.
     */
    public interface MonthChangeListener {
        void onMonthChanged(Calendar newMonth, boolean onNext);
    }

    /**
     * Binds each cell of days to a day view; refresh builds a new one each time, so it picks up
     * whatever list days holds at that moment.
     */
    private class CalendarDayAdapter extends ArrayAdapter<ShiftSchedule> {
        private LayoutInflater v_Inflater;

        CalendarDayAdapter(Context context) {
            super (context, R.layout.new_custom_calendar_day, days);
            this.v_Inflater = LayoutInflater.from( context );
        }
        /**
         * Matches on calendar day, month and year only, so the time of day stored in either
         * Calendar does not matter.
         */
        private boolean isSelectedDay(Calendar day) {
            return (day.get(Calendar.DAY_OF_MONTH) == currentMonth.get(Calendar.DAY_OF_MONTH) &&
                    day.get(Calendar.MONTH) == currentMonth.get(Calendar.MONTH) &&
                    day.get(Calendar.YEAR) == currentMonth.get(Calendar.YEAR)); }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            boolean isNewView = (convertView == null) ? true : false;
            ShiftSchedule currentDay = getItem( position );
            View view = isNewView ? v_Inflater.inflate(R.layout.new_custom_calendar_day, parent, false) : convertView;

            TextView calendarDayText = view.findViewById(R.id.customCalendarDayText);
            View calendarDayBusy = view.findViewById(R.id.customCalendarDayBusy);
            TextView calendarDayAvailability = view.findViewById(R.id.customCalendarDayAvailability);
            if (currentDay != null) {
                // Entries take precedence: a day with events shows the busy mark, a shown-month
                // day with shifts and no entries shows the availability mark, and any other day
                // shows neither.
                if (currentDay.hasEntries()) {
                    calendarDayBusy.setVisibility( View.VISIBLE );
                    calendarDayAvailability.setVisibility( View.INVISIBLE );
                }
                else if (currentDay.hasShiftsOnly() && AppHelpers.isSameMonth(currentMonth, currentDay.getDate())) {
                    calendarDayBusy.setVisibility( View.INVISIBLE );
                    calendarDayAvailability.setVisibility( View.VISIBLE );
                }
                else {
                    calendarDayBusy.setVisibility( View.INVISIBLE );
                    calendarDayAvailability.setVisibility( View.INVISIBLE );
                }

                // Cells from neighbouring months keep their place in the grid but hide the day
                // number.
                if (!AppHelpers.isSameMonth(currentMonth, currentDay.getDate())) {  // Other months
                    calendarDayText.setVisibility(View.INVISIBLE);
                }
                else { // Current month
                    // Highlights are drawn only while the grid is enabled: a filled background for
                    // the selected day and a border for today.
                    if (gridEnabled) {
                        if (isSelectedDay(currentDay.getDate())) {
                            calendarDayText.setTextColor(AppHelpers.getColor(getContext(), R.color.white));
                            calendarDayText.setBackgroundResource(R.drawable.custom_calendar_day_background_fill);
                        } else if (AppHelpers.isSameDay(Calendar.getInstance(), currentDay.getDate())) {
                            calendarDayText.setBackgroundResource(R.drawable.custom_calendar_day_background_border_new);
                        }
                    }
                }
                // compareTo matches only the same instant, so the next-day border appears when a
                // cell's date is exactly one day after currentMonth, time of day included.
                if (markNextDay) {
                    if (currentDay.getDate().after(currentMonth)) {
                        Calendar nextDay = (Calendar)currentMonth.clone();
                        nextDay.add(Calendar.DAY_OF_MONTH, 1);
                        if (nextDay.compareTo(currentDay.getDate()) == 0) {
                            calendarDayText.setBackgroundResource(R.drawable.custom_calendar_day_background_border);
                        }
                    }
                }
                calendarDayText.setText(String.valueOf(currentDay.getDate().get(Calendar.DAY_OF_MONTH)));
            }
            return view;
        }
    }

    private TextView monthLabel;
    private Button previousMonthButton;
    private Button nextMonthButton;
    private GridView grid;
    private TextView dateLabel;
    /**
     * Holds the selected date, not only the month; dayAt, refresh and the selection highlight all
     * use its day of month.
     */
    private Calendar currentMonth;
    /**
     * Whole weeks of cells: leadingDays cells from the previous month, every day of the shown
     * month, then trailingDays cells so the size is a multiple of seven.
     */
    private ArrayList<ShiftSchedule> days;
    private SimpleDateFormat monthFormat;
    private SimpleDateFormat dayFormat;
    private DayChangeListener dayChangeListener;
    private MonthChangeListener monthChangeListener;
    /**
     * While true, the month buttons do not move the month; setAvailability clears it and the day
     * edits set it.
     */
    private boolean editing;
    private AvailabilitySchedule availability;
    private int leadingDays;
    private int trailingDays;
    private boolean markNextDay;
    private boolean gridEnabled;

    public NewCustomCalendar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private JSONArray buildExceptions() throws Exception {
        JSONArray exceptions = new JSONArray();
        Calendar d;

        // Only days of the shown month produce exceptions; leading and trailing cells are skipped.
        for (ShiftSchedule current_day : days) {
            if (AppHelpers.isSameMonth(currentMonth, current_day.getDate())) {
                // Compare availability with shifts
                List<AvailabilitySchedule.TimeSlot> availabilityShifts = availability.getDay( current_day.getDate().get(Calendar.DAY_OF_WEEK) ).getSlots();
                List<AvailabilitySchedule.TimeSlot> currentDayShifts = current_day.getShifts();

                // Handle target day without availability
                if (availabilityShifts.isEmpty()) {
                    // - Free day. Do nothing
                    if (currentDayShifts.isEmpty()) {  }
                    // - Recurrent shift. Add unavailable range from 00:00:00 to shift start
                    //                                    from shift end to 23:59:59
                    else {
                        // Get start of day
                        Calendar unavailable_range_start = AppHelpers.getStartOfDay( current_day.getDate() );
                        // Shifts are walked in list order, each preceded by an unavailable gap
                        // from the running start, so the day is covered correctly only when they
                        // are sorted by start and do not overlap. A gap ends one second before the
                        // shift's start, e.g. 08:59:59 for a 09:00 start, and the next gap begins
                        // one second after the shift's end.
                        for (int shift_index = 0; shift_index < currentDayShifts.size(); shift_index++) {
                            AvailabilitySchedule.TimeSlot current_shift = currentDayShifts.get(shift_index);
                            // Add unavailable range from day start or shift end to
                            if (unavailable_range_start.before(current_shift.getStart())) {
                                d = current_shift.getStart();
                                d.add( Calendar.SECOND, -1 );
                                addAvailabilityRange( exceptions, unavailable_range_start, d, false );
                            }

                            // Add available range
                            addAvailabilityRange( exceptions, current_shift.getStart(), current_shift.getEnd(), true );

                            // Set unavailable range starting day
                            unavailable_range_start = current_shift.getEnd();
                            unavailable_range_start.add( Calendar.SECOND, 1 );
                        }
                        // Add final unavailable range
                        d = AppHelpers.getEndOfDay( current_day.getDate() );
                        // No final gap is written when the last shift already reaches the end of
                        // the day.
                        if (unavailable_range_start.before(d))
                            addAvailabilityRange(exceptions, unavailable_range_start, d, false);
                    }
                }
                // Handle target day with availability
                else {
                    // Check if current day shifts are same as availability shifts for weekday
                    if (currentDayShifts.isEmpty()) {
                        // Free day. Create unavailable range for whole day
                        Calendar noon_day = (Calendar)current_day.getDate().clone();
                        addAvailabilityRange(exceptions, AppHelpers.getStartOfDay(noon_day), AppHelpers.getEndOfDay(noon_day), false);
                    } else {
                        // Compare shifts
                        boolean same_shifts = false;
                        // Shifts count as the same only when both lists have equal size and each
                        // pair matches by isSameAs in order; a matching day needs no exception
                        // because the weekly pattern already covers it.
                        if (availabilityShifts.size() == currentDayShifts.size()) {
                            same_shifts = true;
                            for (int shift_index = 0; same_shifts && shift_index < availabilityShifts.size(); shift_index++) {
                                if (!availabilityShifts.get(shift_index).isSameAs(currentDayShifts.get(shift_index))) {
                                    same_shifts = false;
                                }
                            }
                        }

                        if (!same_shifts){
                            // Shifts are different, create exception entries
                            // Add unavailability for time range not covered by current day shifts
                            Calendar unavailable_range_start = AppHelpers.getStartOfDay(current_day.getDate());
                            // Same gap-and-shift walk as for days without weekly availability, so
                            // the exception describes the whole day rather than only what changed.
                            for (int shift_index = 0; shift_index < currentDayShifts.size(); shift_index++) {
                                AvailabilitySchedule.TimeSlot current_shift = currentDayShifts.get(shift_index);
                                if (unavailable_range_start.before(current_shift.getStart())) {
                                    d = current_shift.getStart();
                                    d.add(Calendar.SECOND, -1);
                                    addAvailabilityRange(exceptions, unavailable_range_start, d, false);
                                }

                                // Add available range
                                addAvailabilityRange( exceptions, current_shift.getStart(), current_shift.getEnd(), true );

                                // Set unavailable range starting day
                                unavailable_range_start = current_shift.getEnd();
                                unavailable_range_start.add( Calendar.SECOND, 1 );
                            }
                            // Add final unavailable range
                            d = AppHelpers.getEndOfDay( current_day.getDate() );
                            if (unavailable_range_start.before(d))
                                addAvailabilityRange(exceptions, unavailable_range_start, d, false);
                        }
                    }
                }
            }
        }
        return exceptions;
    }

    private JSONObject buildRepeatPattern() throws Exception {
        // Get shifts for the whole week
        ShiftSchedule[] weekdays = loadWeekdays();

        JSONObject pattern = new JSONObject();

        // Build repeat pattern
        // - For each week day
        for (int day_num = 1; day_num < weekdays.length; day_num++) {
            JSONArray day = new JSONArray();
            // The day's key in the pattern is the entry of recurringHoursDaysOfWeek at its
            // DAY_OF_WEEK, lower-cased with Locale.ROOT so the device language cannot change the
            // letters.
            ShiftSchedule current_weekday = weekdays[day_num];

            if (current_weekday.hasShifts()) {
                // Add day shifts
                for (AvailabilitySchedule.TimeSlot shift : current_weekday.getShifts()) {
                    JSONObject shift_data = new JSONObject();
                    shift_data.put("start", AppHelpers.formatUtcTime(shift.getStart()));
                    shift_data.put("end", AppHelpers.formatUtcTime(shift.getEnd()));
                    day.put(shift_data);
                }
            } else {
                // Add not working day
                JSONObject shift_data = new JSONObject();
                shift_data.put("start", "00:00:00");
                shift_data.put("end", "00:00:00");
                day.put(shift_data);
            }

            // Add day to repeat pattern
            pattern.put(getResources().getStringArray(R.array.recurringHoursDaysOfWeek)[current_weekday.getDate().get(Calendar.DAY_OF_WEEK)].toLowerCase( Locale.ROOT ), day);
        }
        return pattern;
    }

    private ShiftSchedule[] loadWeekdays() throws Exception {
        // Length eight so Calendar.DAY_OF_WEEK values 1 to 7 index it directly; index 0 stays
        // null.
        ShiftSchedule[] weekdays = new ShiftSchedule[8];
        // - With indexes 1 to 7, from Sunday to Saturday
        for (int day_num = 1; day_num < 8; day_num++) {
            // Create new day
            weekdays[day_num] = new ShiftSchedule(getContext(), availability.getDay( day_num ).getDate());
            // Add availability shifts
            List<AvailabilitySchedule.TimeSlot> availSlots = availability.getDay(day_num).getSlots();
            if (!availSlots.isEmpty()) {
                // Add only availability shifts
                for (AvailabilitySchedule.TimeSlot availSlot : availSlots)
                    weekdays[day_num].addShift(new AvailabilitySchedule.TimeSlot(availSlot));
                // Mark as free day
                weekdays[day_num].setFreeDay( true );
            }
        }

        // Split shifts by day
        return AppHelpers.splitScheduleByDay( getContext(), weekdays );
    }

    /**
     * Converts both ends to UTC and writes one range when they fall on the same UTC day, otherwise
     * two: start to the end of its UTC day, and the start of the end's UTC day to end. Only these
     * two pieces are written, so a range is expected to span at most two UTC days. Example: 18:00
     * to 23:59:59 at UTC-3 becomes 21:00 to the end of that UTC day, then the start of the next
     * UTC day to 02:59:59.
     */
    private void addAvailabilityRange(JSONArray exceptions, Calendar start, Calendar end, boolean isAvailable) throws JSONException {
        Calendar start_utc = AppHelpers.toUtc(start);
        Calendar end_utc = AppHelpers.toUtc(end);

        if (AppHelpers.isSameDay(start_utc, end_utc)) {
            JSONObject range = new JSONObject();
            range.put("start", AppHelpers.formatIsoTimestamp(start_utc));
            range.put("end", AppHelpers.formatIsoTimestamp(end_utc));
            range.put("available", isAvailable);
            exceptions.put(range);
        }
        else {
            JSONObject range = new JSONObject();
            range.put("start", AppHelpers.formatIsoTimestamp(start_utc));
            range.put("end", AppHelpers.formatIsoTimestamp(AppHelpers.getEndOfDay(start_utc)));
            range.put("available", isAvailable);
            exceptions.put(range);
            JSONObject range2 = new JSONObject();
            range2.put("start", AppHelpers.formatIsoTimestamp(AppHelpers.getStartOfDay(end_utc)));
            range2.put("end", AppHelpers.formatIsoTimestamp(end_utc));
            range2.put("available", isAvailable);
            exceptions.put(range2);
        }
    }

    /**
     * Also turns on grid clicks through setGridEnabled, so it has to run after grid has been
     * looked up.
     */
    private void bindClickListeners() {
        nextMonthButton.setOnClickListener(this::onNextClicked);
        previousMonthButton.setOnClickListener(this::onPreviousClicked);
        setGridEnabled(true);
    }

    private void rebuildDays() {
        days = new ArrayList<>();

        // Get first day of month
        Calendar cal = (Calendar)currentMonth.clone();
        // Steps back to day 1 of the month; for a selected 17th this subtracts 16 days.
        cal.add(Calendar.DAY_OF_MONTH, -(cal.get(Calendar.DAY_OF_MONTH) - 1));

        final int firstDay = cal.getFirstDayOfWeek();
        // Number of cells before day 1 so that it lands in its weekday column; with weeks starting
        // Monday (2) and day 1 on a Sunday (1), -1 wraps to 6.
        leadingDays = cal.get(Calendar.DAY_OF_WEEK) - firstDay;

        if (leadingDays < 0) {
            leadingDays += 7;
        }

        cal.add(Calendar.DAY_OF_MONTH, -leadingDays);

        // Fills through the last day of the month, then the next loop pads to whole weeks: 31 days
        // with 2 leading cells gives 33, padded to 35, so trailingDays is 2.
        while (days.size() < currentMonth.getActualMaximum(Calendar.DAY_OF_MONTH) + leadingDays) {
            days.add(new ShiftSchedule(getContext(), cal));
            cal.add(Calendar.DAY_OF_MONTH, 1);
        }

        while (days.size() % 7 != 0) {
            days.add(new ShiftSchedule(getContext(), cal));
            cal.add(Calendar.DAY_OF_MONTH, 1);
        }

        trailingDays = days.size() - currentMonth.getActualMaximum(Calendar.DAY_OF_MONTH) - leadingDays;

        // The cells are new ShiftSchedule objects, so shifts and entries put there by
        // setAvailability and addEvent are gone until those run again.
        refresh();
    }

    private ShiftSchedule dayAt(int position) {
        // Maps a 1-based day of month to its cell: day 1 with 2 leading cells is index 2.
        return days.get(position + leadingDays - 1);
    }

    private void initView(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.new_custom_calendar_view, this);

        // setup gridview and buttons
        currentMonth = Calendar.getInstance();
        monthFormat = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());
        dayFormat = new SimpleDateFormat("EEEE dd MMMM", Locale.getDefault());

        monthLabel = findViewById(R.id.customCalendarMonth);
        previousMonthButton = findViewById(R.id.customCalendarPreviousMonth);
        nextMonthButton = findViewById(R.id.customCalendarNextMonth);
        TextView firstWeekday = findViewById(R.id.customCalendarFirstDay);
        TextView secondWeekday = findViewById(R.id.customCalendarSecondDay);
        TextView thirdWeekday = findViewById(R.id.customCalendarThirdDay);
        TextView fourthWeekday = findViewById(R.id.customCalendarFourthDay);
        TextView fifthWeekday = findViewById(R.id.customCalendarFifthDay);
        TextView sixthWeekday = findViewById(R.id.customCalendarSixthDay);
        TextView seventhWeekday = findViewById(R.id.customCalendarSeventhDay);
        grid = findViewById(R.id.customCalendarGrid);
        dateLabel = findViewById(R.id.customCalendarDate);

        // Fill names of week days
        int index = (currentMonth.getFirstDayOfWeek() == Calendar.SATURDAY) ? 0 : currentMonth.getFirstDayOfWeek();
        // The index starts at the locale's first weekday, or at 0 when that is Saturday, and
        // advances by one per column: Monday-first reads entries 2 to 8, Saturday-first entries 0
        // to 6.
        firstWeekday.setText(getResources().getStringArray(R.array.calendarDaysNames)[index++]);
        secondWeekday.setText(getResources().getStringArray(R.array.calendarDaysNames)[index++]);
        thirdWeekday.setText(getResources().getStringArray(R.array.calendarDaysNames)[index++]);
        fourthWeekday.setText(getResources().getStringArray(R.array.calendarDaysNames)[index++]);
        fifthWeekday.setText(getResources().getStringArray(R.array.calendarDaysNames)[index++]);
        sixthWeekday.setText(getResources().getStringArray(R.array.calendarDaysNames)[index++]);
        seventhWeekday.setText(getResources().getStringArray(R.array.calendarDaysNames)[index]);

        bindClickListeners();
        // Runs refresh once after the first layout pass and then unregisters itself, so later
        // layouts do not rebuild the adapter.
        grid.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                //gets called after layout has been done but before display
                NewCustomCalendar.this.grid.getViewTreeObserver().removeOnGlobalLayoutListener( this );
                refresh();
            }
        });
        this.editing = false;
        this.markNextDay = false;
        this.gridEnabled = true;
        rebuildDays();
    }

    private void onNextClicked(View view) {
        // While editing, the month stays put and the listener decides, receiving null in place of
        // a month; a month listener must be set before editing starts.
        if (isEditing()) {
            monthChangeListener.onMonthChanged(null,true);
        }
        else {
            nextMonth();
        }
    }

    private void onPreviousClicked(View view) {
        if (isEditing()) {
            monthChangeListener.onMonthChanged(null,false);
        }
        else {
            previousMonth();
        }
    }

    private void onGridItemClick(AdapterView parent, View view, int position, long id) {
        // Taps on cells outside the shown month are ignored; a tap inside makes that cell's date
        // the selection without rebuilding the grid.
        ShiftSchedule day = (ShiftSchedule) grid.getItemAtPosition( position );
        if (AppHelpers.isSameMonth( currentMonth, day.getDate())) {
            currentMonth = day.getDate();
            refresh();
        }
    }

    public void setCurrentDate(Calendar date, boolean highlightNextDay) {
        // The Calendar is stored as given, not copied, and only refresh runs; cells are rebuilt
        // only by rebuildDays, for example through reloadDays.
        this.currentMonth = date;
        this.markNextDay = highlightNextDay;
        this.refresh();
    }

    public void resetToWeekdayAvailability() throws Exception {
        // Get weekday shifts
        List<AvailabilitySchedule.TimeSlot> weekdayShifts = availability.getDay( currentMonth.get(Calendar.DAY_OF_WEEK) ).getSlots();
        ShiftSchedule currentDay;
        // Uses the weekly slots for the selected date's weekday, so availability must be set
        // first; when there are any, the selected day's shifts are replaced by them, each placed
        // on that day by addShiftOnReferenceDay.
        if (!weekdayShifts.isEmpty()) {
            // Add weekday shifts
            currentDay = getCurrentDay();
            currentDay.getShifts().clear();
            for (AvailabilitySchedule.TimeSlot weekdayShift : weekdayShifts)
                currentDay.addShiftOnReferenceDay(weekdayShift);
        }
        else {
            // Reset to free day
            currentDay = dayAt(currentMonth.get(Calendar.DAY_OF_MONTH));
            currentDay.resetToFreeDay();
        }

        // Marks the calendar as edited, so the month buttons stop moving the month until editing
        // is turned off.
        this.editing = true;
        this.refresh();
    }

    public void clearCurrentDay() {
        // Clear current day availability
        ShiftSchedule currentDay = dayAt(currentMonth.get(Calendar.DAY_OF_MONTH));
        // Only shifts are cleared; entries stay, so an event still shows the busy mark.
        currentDay.getShifts().clear();

        this.editing = true;
        this.refresh();
    }

    public void refresh() {
        // A new adapter per call makes the grid rebind every cell from the current days list.
        CalendarDayAdapter adapter = new CalendarDayAdapter(getContext());
        grid.setAdapter(adapter);
        monthLabel.setText(monthFormat.format(currentMonth.getTime()));
        dateLabel.setText(dayFormat.format(currentMonth.getTime()));
        if (dayChangeListener != null) {
            // Same index as dayAt uses for the selected day of month.
            dayChangeListener.onDayChanged(days.get(currentMonth.get(Calendar.DAY_OF_MONTH) + leadingDays - 1));
        }
    }

    public void addEvent(Session event) {
        // Only events whose start falls in the shown year and month are placed, on the cell for
        // their day of month; the grid is not refreshed here.
        if (event.getStartTime().get(Calendar.YEAR) == currentMonth.get(Calendar.YEAR) && event.getStartTime().get(Calendar.MONTH) == currentMonth.get(Calendar.MONTH)) {
            ShiftSchedule d = dayAt( ((Calendar)event.getStartTime().clone()).get(Calendar.DAY_OF_MONTH) );
            d.addEntry( event );
        }
    }

    public JSONObject getAvailabilityJSON() {
        JSONObject availabilityJSON = new JSONObject();
        try {
            // Keys are put in order, so an exception in one step is logged and the object comes
            // back with only the keys put before it.
            availabilityJSON.put("startDate", AppHelpers.formatStartOfMonth(currentMonth));
            availabilityJSON.put("endDate", AppHelpers.formatEndOfMonth(currentMonth));
            availabilityJSON.put("repeatPattern", buildRepeatPattern() );
            availabilityJSON.put("sourceDate", AppHelpers.formatIsoTimestamp(availability.getReferenceDate()));

            String avTimezone = availability.getTimeZone().getID();
            // The older zone name is sent as its current IANA name.
            if(avTimezone.contentEquals("Asia/Calcutta"))
                avTimezone = "Asia/Kolkata";

            availabilityJSON.put("timezone", avTimezone);

            // Add exceptions
            availabilityJSON.put("exceptions", buildExceptions() );
        } catch (Exception e) {
            Log.e( ErrorLogger.getStepInfo(), "Error! during creation of the availability json", e);
        }

        return availabilityJSON;
    }

    public Calendar getCurrentDate() {
        // A copy, so callers cannot move the selection by changing the returned Calendar.
        return (Calendar) currentMonth.clone();
    }

    public ShiftSchedule getCurrentDay() {
        // Get current day
        return dayAt(currentMonth.get(Calendar.DAY_OF_MONTH));
    }

    public void clearAvailability() {
        // Shifts already placed on the cells are left as they are.
        this.availability = null;
        this.editing = false;
    }

    public void nextMonth() {
        // Calendar.add keeps the day inside the new month, so 31 January moves to the last day of
        // February; the grid is rebuilt before the listener gets a copy.
        currentMonth.add(Calendar.MONTH, 1);
        rebuildDays();
        if (this.monthChangeListener != null) {
            this.monthChangeListener.onMonthChanged((Calendar)currentMonth.clone(),true);
        }
    }

    public void previousMonth() {
        currentMonth.add(Calendar.MONTH, -1);
        rebuildDays();
        if (this.monthChangeListener != null) {
            this.monthChangeListener.onMonthChanged((Calendar)currentMonth.clone(),false);
        }
    }

    public boolean hasAvailability() {
        return availability != null;
    }

    public void setEditing(boolean editing) {
        this.editing = editing;
    }

    public boolean isEditing() { return editing; }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        refresh();
    }

    public boolean hasTimeZoneMismatch() {
        Calendar newDate = Calendar.getInstance();
        // Compares the display names of the device zone and the selected day's zone, so two zones
        // with the same display name count as matching.
        return !newDate.getTimeZone().getDisplayName().contentEquals(getCurrentDay().getDate().getTimeZone().getDisplayName());
    }

    public void setAvailability(AvailabilitySchedule a) throws Exception {
        this.availability = new AvailabilitySchedule(a);
        int weekDay = Calendar.getInstance().getFirstDayOfWeek();
        // Walks the seven columns of the first row, with weekDay starting at the locale's first
        // weekday and wrapping from Saturday (7) to Sunday (1). A first-row cell from the previous
        // month is replaced by the cell below it, then the weekday's slots go on every seventh
        // cell up to, not including, the trailing days. Example: weeks from Monday and day 1 on a
        // Wednesday put Monday's slots first on cell 7.
        for (int i = 0; i < 7; i++, weekDay = (weekDay == Calendar.SATURDAY) ? 1 : ++weekDay) {
            int j = i;
            if (!AppHelpers.isSameMonth(currentMonth, days.get(i).getDate())) {
                j = i + 7;
            }

            List<AvailabilitySchedule.TimeSlot> weekDayShifts = availability.getDay( weekDay ).getSlots();
            if (!weekDayShifts.isEmpty()) {
                do {
                    for (AvailabilitySchedule.TimeSlot weekDayShift : weekDayShifts)
                        days.get( j ).addShiftOnReferenceDay( weekDayShift );
                    j += 7;
                } while (j < days.size() - trailingDays);
            }
        }

        for (AvailabilitySchedule.TimeSlot newSlot : availability.getSlots()) {
            Calendar slotStart = newSlot.getStart();
            Calendar slotEnd = newSlot.getEnd();
            Calendar dayEnd;
            // A slot whose start and end fall on different weekdays is split at the end of the
            // start's day, the second part beginning one second later; either part is skipped when
            // its start equals its end. Example: Friday 22:00 to Saturday 02:00 becomes Friday
            // 22:00 to Friday's end of day, then one second later to Saturday 02:00, each on the
            // cell for its day of month.
            if (slotStart.get(Calendar.DAY_OF_WEEK) != slotEnd.get(Calendar.DAY_OF_WEEK)) {
                dayEnd = AppHelpers.getEndOfDay(slotStart);

                if (slotStart.getTimeInMillis() != dayEnd.getTimeInMillis()) {
                    AvailabilitySchedule.TimeSlot slot = new AvailabilitySchedule.TimeSlot(slotStart, dayEnd, newSlot.isAvailable());
                    ShiftSchedule d = dayAt(newSlot.getStart().get(Calendar.DAY_OF_MONTH));
                    d.applyShift(slot);
                }

                dayEnd.add(Calendar.SECOND, 1);

                if (slotEnd.getTimeInMillis() != dayEnd.getTimeInMillis()) {
                    AvailabilitySchedule.TimeSlot e2 = new AvailabilitySchedule.TimeSlot(dayEnd, slotEnd, newSlot.isAvailable());
                    ShiftSchedule d2 = dayAt(newSlot.getEnd().get(Calendar.DAY_OF_MONTH));
                    d2.applyShift(e2);
                }
            }
            else {
                ShiftSchedule d3 = dayAt(newSlot.getStart().get(Calendar.DAY_OF_MONTH));
                d3.applyShift(newSlot);
            }
        }

        this.editing = false;
        this.refresh();
    }

    public void setGridEnabled(boolean e) {
        this.gridEnabled = e;
        // With the grid disabled, taps do nothing and getView draws no selected-day or today
        // highlight.
        if (gridEnabled) {
            grid.setOnItemClickListener( (AdapterView.OnItemClickListener) (parent, view, position, id) -> onGridItemClick( parent, view, position, id ));
        }
        else {
            grid.setOnItemClickListener( null );
        }
    }

    public void setOnDayChangeListener(DayChangeListener dayChangeListener) {
        this.dayChangeListener = dayChangeListener;
    }

    public void setOnMonthChangeListener(MonthChangeListener l) {
        this.monthChangeListener = l;
    }

    public void clearEvents() {
        // Removes entries from every cell but does not refresh, so the busy marks stay until the
        // next refresh.
        for (ShiftSchedule d : days) {
            d.getEntries().clear();
        }
    }

    public void reloadDays() {
        rebuildDays();
    }
}
