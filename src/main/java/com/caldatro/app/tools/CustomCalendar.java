/*
 * A month grid widget whose weeks start on Monday. refresh builds the day list for the month of
 * currentDate, pads it to whole weeks and hands it to a new DayAdapter, which draws each cell. The
 * arrows move currentDate by one month, and tapping a cell makes that cell's Calendar the current
 * date. setDate, setDayAfter and setIndicators replace state and call refresh. indicators maps a
 * formatDate key to a list of resource ids, which are drawn as dots under that day.
 */
package com.caldatro.app.tools;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caldatro.hws.workerapp.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CustomCalendar extends LinearLayout {

    /**
     * The selected date, which also decides the month shown. setDate and onDayClick store the
     * given Calendar itself, not a copy, and the arrows call add on it. A Calendar passed to
     * setDate therefore moves along with the arrows.
     */
    private Calendar currentDate;
    private Calendar today;
    /**
     * When true, the day after currentDate is drawn with a border background.
     */
    private boolean dayAfter;
    /**
     * Chooses whether the filled highlight follows today or currentDate. Only false is ever
     * assigned to it.
     */
    private boolean useToday = false;
    private GridView grid;
    private TextView monthText;
    private ImageButton prevButton;
    private ImageButton nextButton;
    /**
     * Keys come from formatDate. A day with no key gets no dots, and its dots row is hidden.
     */
    private Map<String, List<Integer>> indicators;

    public CustomCalendar(Context context, AttributeSet attrs) {
        super(context, attrs);
        currentDate = Calendar.getInstance();
        today = Calendar.getInstance();
        initView(context);
    }

    private void bindListeners() {
        nextButton.setOnClickListener(this::onNextClick);
        prevButton.setOnClickListener(this::onPrevClick);
        setGridEnable(true);
    }

    public static String formatDate(Date date){
        // Builds the lookup key for indicators: year, month and day, zero-padded and joined by
        // underscores. A new formatter is created on each call and uses the default locale.
        return new SimpleDateFormat("yyyy_MM_dd").format(date);
    }

    private void initView(Context context) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated with this view as its parent, so the findViewById calls below
        // search it.
        inflater.inflate(R.layout.custom_calendar_view, this);

        indicators = new HashMap<>();

        currentDate.setFirstDayOfWeek(Calendar.MONDAY);
        today.setFirstDayOfWeek(Calendar.MONDAY);

        ImageButton topLeftButton = findViewById(R.id.customCalendarTopLeftButton);
        prevButton = findViewById(R.id.customCalendarMonthPrev);
        monthText = findViewById(R.id.customCalendarMonth);
        nextButton = findViewById(R.id.customCalendarMonthNext);
        ImageButton topRightButton = findViewById(R.id.customCalendarTopRightButton);
        grid = findViewById(R.id.customCalendarGrid);
        bindListeners();

        // Rebuilds the grid once after its first layout pass. The listener removes itself first,
        // so later layouts do not trigger it again.
        grid.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                grid.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                refresh();
            }
        });

        dayAfter = false;
        useToday = false;
        // refresh also runs here, before any layout, so the grid has days before the first layout
        // pass.
        refresh();
    }

    private void onNextClick(View view) {
        currentDate.add(Calendar.MONTH, 1);
        refresh();
    }

    private void onPrevClick(View view) {
        currentDate.add(Calendar.MONTH, -1);
        refresh();
    }

    private void onDayClick(AdapterView<?> adapter, View view, int position, long id) {
        // The cell's Calendar comes straight from the day list without being copied, so it carries
        // currentDate's time of day.
        currentDate = (Calendar) grid.getItemAtPosition(position);
        refresh();
    }

    public Calendar getCurrentDate() {
        return currentDate;
    }

    public boolean isDayAfter() {
        return dayAfter;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Redraws on attach so the grid reflects any state set before the view was attached.
        refresh();
    }

    public void setDate(Calendar date, boolean dayAfter) {
        this.currentDate = date;
        this.dayAfter = dayAfter;
        refresh();
    }

    public void setDayAfter(boolean dayAfter) {
        this.dayAfter = dayAfter;
        refresh();
    }

    /**
     * Disabling removes the click listener, so taps on cells are ignored until the grid is enabled
     * again.
     */
    public void setGridEnable(boolean enable){
        if(enable){
            grid.setOnItemClickListener( (adapterView, view, i, l) -> onDayClick(adapterView, view, i, l));
        } else {
            grid.setOnItemClickListener(null);
        }
    }

    public void setIndicators(Map<String,  List<Integer>> indicators){
        this.indicators = indicators;
        refresh();
    }

    public void refresh() {
        List<Calendar> days = new ArrayList<>();
        int startPad;
        Calendar day;

        // Works on a clone so currentDate keeps its day. Each cell is also cloned, so every cell
        // shares currentDate's time of day.
        day = (Calendar) currentDate.clone();
        day.set(Calendar.DATE, 1);
        // Weeks start on Monday
        startPad = (day.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) ? 6 : day.get(Calendar.DAY_OF_WEEK) - 2;
        // DAY_OF_WEEK runs from Sunday=1 to Saturday=7. A month that starts on Monday gets 0
        // leading days, on Wednesday 2 and on Sunday 6. Stepping back that far lands on the Monday
        // on or before the 1st, whatever first-day setting the Calendar has.
        day.add(Calendar.DATE, -startPad);
        // Adds the leading days plus every day of the month. For a 31-day month that starts on
        // Sunday, that is 6 + 31 = 37 cells.
        while (days.size() < startPad + currentDate.getActualMaximum(Calendar.DAY_OF_MONTH)) {
            days.add((Calendar) day.clone());
            day.add(Calendar.DATE, 1);
        }
        // Fills the last week with days of the next month, so the 37 cells become 42, six full
        // rows. A 28-day month that starts on Monday stays at 28 cells, four rows.
        while (days.size() % 7 != 0) {
            days.add((Calendar) day.clone());
            day.add(Calendar.DATE, 1);
        }
        // A new adapter on each refresh means every cell is bound again against the current state.
        grid.setAdapter(new DayAdapter(getContext(), days));

        // The month name uses the default locale.
        SimpleDateFormat df = new SimpleDateFormat("MMMM yyyy");
        monthText.setText(df.format(currentDate.getTime()));
    }

    private class DayAdapter extends ArrayAdapter<Calendar> {

        private LayoutInflater inflater;

        public DayAdapter(Context context, List<Calendar> dayList) {
            super(context, R.layout.custom_calendar_day, dayList);
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            Calendar date = getItem(position);
            int year = date.get(Calendar.YEAR);
            int month = date.get(Calendar.MONTH);
            int day = date.get(Calendar.DAY_OF_MONTH);
            boolean createView = (convertView == null);

            if (createView) {
                convertView = inflater.inflate(R.layout.custom_calendar_day, parent, false);
            }

            TextView dayText = convertView.findViewById(R.id.customCalendarDayText);
            LinearLayout indicatorsLayout = convertView.findViewById(R.id.customCalendarDayIndicators);

            if (createView) {
                // The values are saved only for freshly inflated cells. The stored colours and
                // background are therefore the layout's originals, never those set for an earlier
                // date.
                dayText.setTag(dayText.getTextColors());
                convertView.setTag(dayText.getBackground());
            }
            // A reused cell starts again from the colours it was inflated with.
            dayText.setTextColor((ColorStateList) dayText.getTag());
            dayText.setBackground((Drawable) convertView.getTag());

            // Dots are cleared first, since a reused cell still holds the dots of its previous date.
            indicatorsLayout.removeAllViews();
            // Looked up again on every bind. The values are resource ids passed to
            // setBackgroundResource, and each entry becomes one dot.
            List<Integer> indicators = CustomCalendar.this.indicators.get(CustomCalendar.formatDate(date.getTime()));
            if(indicators != null ) {
                for(Integer indColor: indicators){
                    View dot = new View(parent.getContext());
                    dot.setBackgroundResource(indColor);
                    int dotSize = getResources().getDimensionPixelSize(R.dimen.schedule_calendar_shift_indicator_size);
                    LayoutParams indParams = new LayoutParams(dotSize,dotSize);
                    int margin = AppHelpers.dpToPx(getContext(), 1);
                    indParams.setMargins(margin, 0, margin, 0);
                    indicatorsLayout.addView(dot, indParams);
                }
            }

            // Only days of the shown month can get the filled highlight. Days from the
            // neighbouring months are greyed.
            if (month == currentDate.get(Calendar.MONTH) && year == currentDate.get(Calendar.YEAR)) {
                // With useToday false, the filled cell is currentDate's day. With useToday true,
                // it is today's.
                if (   (!useToday && (year == currentDate.get(Calendar.YEAR) && month == currentDate.get(Calendar.MONTH) && day == currentDate.get(Calendar.DAY_OF_MONTH)))
                        || (useToday && (year == today.get(Calendar.YEAR) && month == today.get(Calendar.MONTH) && day == today.get(Calendar.DAY_OF_MONTH)))) {

                    dayText.setTextColor(AppHelpers.getColor(getContext(), R.color.white));
                    dayText.setBackgroundResource(R.drawable.custom_calendar_day_background_fill);
                }
            } else {
                dayText.setTextColor(AppHelpers.getColor(getContext(), R.color.passiveGrey));
            }

            // The border is drawn even when the following day is among the trailing cells of the
            // next month. It replaces any fill or original background.
            if (dayAfter && date.after(currentDate)) {
                Calendar next = (Calendar) currentDate.clone();
                next.add(Calendar.DATE, 1);
                // compareTo is exact to the millisecond. It matches here because the cells and
                // currentDate share the same time of day.
                if (next.compareTo(date) == 0) {
                    dayText.setBackgroundResource(R.drawable.custom_calendar_day_background_border);
                }
            }

            dayText.setText(String.valueOf(day));
            // Only days with indicators show the dots row.
            indicatorsLayout.setVisibility(indicators != null ? View.VISIBLE : View.GONE);

            return convertView;
        }

    }
}
