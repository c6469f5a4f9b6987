/*
 * Shows a dialog with a date picker and a time picker and hands the chosen moment back to a
 * listener. A caller first calls configure, and may call setDateEnabled, setMinDate and
 * setMaxDate, before the fragment is shown; onCreateView then fills the pickers from the stored
 * Calendar. Confirming writes the picker values into that Calendar and calls the listener, while
 * cancelling only dismisses.
 */
package com.caldatro.app.tools;

import android.app.Dialog;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

import com.caldatro.hws.workerapp.R;

import java.util.Calendar;

public class DateTimePickerDialog extends DialogFragment {
    /**
     * Called on confirm with the dialog's own Calendar, after the pickers' year, month, day, hour
     * and minute have been written into it.
     */
    public interface OnDateTimeSetListener {
        void onDateTimeSet(Calendar date);
    }

    private String title;
    private boolean is24Hour;
    /**
     * Set by configure; while it is null, onCreateView dismisses the dialog instead of filling the
     * pickers.
     */
    private Calendar calendar;
    private boolean dateEnabled = true;
    /**
     * Zero means no bound, so onCreateView leaves the picker's own limit in place; both bounds are
     * applied only while the date is enabled.
     */
    private long maxDate = 0L;
    private long minDate = 0L;
    private DateTimePickerDialog.OnDateTimeSetListener listener;

    private void onCancelClicked(View v) {
        getDialog().dismiss();
    }

    /**
     * Only the fields the pickers control are changed; seconds and milliseconds stay. The copy of
     * the Calendar given to configure is changed and passed to the listener.
     */
    private void onConfirmClicked(DatePicker d, TimePicker tp, View v) {
        // The year is moved by the difference rather than set; for a stored 2023 and a picked 2025
        // this adds two years, and then month and day are set from the picker.
        calendar.add(Calendar.YEAR, d.getYear() - calendar.get(Calendar.YEAR));
        calendar.set(Calendar.MONTH, d.getMonth());
        calendar.set(Calendar.DAY_OF_MONTH, d.getDayOfMonth());

        // getHour and getMinute exist from API 23; older releases read the same values through
        // getCurrentHour and getCurrentMinute.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            calendar.set(Calendar.HOUR_OF_DAY, tp.getHour());
            calendar.set(Calendar.MINUTE, tp.getMinute());
        }
        else {
            calendar.set(Calendar.HOUR_OF_DAY, tp.getCurrentHour());
            calendar.set(Calendar.MINUTE, tp.getCurrentMinute());
        }

        listener.onDateTimeSet(calendar);

        getDialog().dismiss();
    }

    public void configure(String newTitle, Calendar newCalendar, boolean is24HourFormat, DateTimePickerDialog.OnDateTimeSetListener newListener) {
        this.title = newTitle;
        // The caller's Calendar is copied, so a refused pick leaves it as it was. A null calendar
        // falls back to the current time.
        this.calendar = (newCalendar == null) ? Calendar.getInstance() : (Calendar) newCalendar.clone();
        this.is24Hour = is24HourFormat;
        this.listener = newListener;
    }

    public void setDateEnabled(boolean dateEnabled) {
        this.dateEnabled = dateEnabled;
    }

    public void setMaxDate(long date) {
        this.maxDate = date;
    }

    public void setMinDate(long date) {
        this.minDate = date;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Removes the window's title bar, since the layout carries its own title TextView filled
        // in onCreateView; the feature has to be requested before the dialog's content is set.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Resources res = getResources();
        View view = inflater.inflate(res.getLayout(R.layout.dialog_date_time_picker), container, false);
        // Without a prior configure there is nothing to show, so the dialog is dismissed; the
        // inflated but unfilled view is still returned.
        if (this.calendar != null) {
            TextView tvTitle = view.findViewById(R.id.dateTimePickerTitle);
            DatePicker dpDate = view.findViewById(R.id.dateTimePickerDatePicker);
            TimePicker tpTime = view.findViewById(R.id.dateTimePickerTimePicker);
            Button bLeft = view.findViewById(R.id.dateTimePickerLeftButton);
            Button bRight = view.findViewById(R.id.dateTimePickerRightButton);

            // A disabled date picker still shows the configured date because updateDate runs
            // regardless, so only the time can be changed; min and max are then not applied.
            dpDate.setEnabled(this.dateEnabled);
            if (this.dateEnabled) {
                if (this.maxDate != 0) {
                    dpDate.setMaxDate(this.maxDate);
                }
                if (this.minDate != 0) {
                    dpDate.setMinDate(this.minDate);
                }
            }
            tvTitle.setText(this.title);
            dpDate.updateDate(this.calendar.get(Calendar.YEAR), this.calendar.get(Calendar.MONTH), this.calendar.get(Calendar.DAY_OF_MONTH));
            tpTime.setIs24HourView(this.is24Hour);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                tpTime.setHour(this.calendar.get(Calendar.HOUR_OF_DAY));
                tpTime.setMinute(this.calendar.get(Calendar.MINUTE));
            }
            else {
                tpTime.setCurrentHour(this.calendar.get(Calendar.HOUR_OF_DAY));
                tpTime.setCurrentMinute(this.calendar.get(Calendar.MINUTE));
            }
            // The left button cancels and the right confirms; the confirm lambda captures both
            // pickers, so their values are read at click time.
            bLeft.setOnClickListener(this::onCancelClicked);
            bRight.setOnClickListener((View v) -> onConfirmClicked(dpDate, tpTime, v));
        }
        else {
                this.dismiss();
        }
        return view;
    }
}
