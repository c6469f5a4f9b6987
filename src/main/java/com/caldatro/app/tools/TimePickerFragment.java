/*
 * Shows a time-of-day dialog and passes the chosen time to a listener as a Calendar with seconds
 * and milliseconds cleared. configure must run before the dialog is shown: it reads the 12/24-hour
 * preference and stores the minute step, title, starting time and listener that the dialog methods
 * read. When the step is 30, the inner MinuteTimePickerDialog reaches the platform picker's hour,
 * minute and AM/PM wheels by reflection. It turns the minute wheel into the choices 00, 30 and 59,
 * and offers 59 only in end-time mode at the day's last hour. The wheel then holds an index, which
 * onClick maps back to a minute before calling onTimeSet.
 */
package com.caldatro.app.tools;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

import com.caldatro.hws.workerapp.R;

import java.lang.reflect.Field;
import java.util.Calendar;

public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {
    private Calendar selectedTime;
    private String dialogTitle;
    private int minuteStep;
    private boolean use24Hour, endTimeMode;
    private TimeSelectedListener timeListener;
    private DismissListener dismissListener;

    /**
     * The minute wheel always displays allMinutes, so capping its maximum at shortMinutes' last
     * index hides 59 while each index keeps the same meaning.
     */
    private String[] shortMinutes = new String[] {"00", "30"};
    private String[] allMinutes = new String[] {"00", "30", "59"};

    public interface TimeSelectedListener {
        void onTimeSelected(Calendar selectedTime);
    }

    public interface DismissListener {
        void onDismiss();
    }

    public void configure(Context context, int minuteStep, String dialogTitle, Calendar selectedTime, TimeSelectedListener timeListener) {
        SharedPreferences settings = context.getSharedPreferences("SP_FILE_TB", Context.MODE_PRIVATE);
        // When the preference is missing, the dialog uses the 24-hour display.
        this.use24Hour = settings.getBoolean("PREFS_SET_HOURS_FORMAT", true);
        this.minuteStep = minuteStep;
        this.dialogTitle = dialogTitle;
        this.selectedTime = selectedTime;
        this.timeListener = timeListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int hour = 0, min = 0;

        if (selectedTime != null) {
            hour = selectedTime.get(Calendar.HOUR_OF_DAY);
            min = selectedTime.get(Calendar.MINUTE);
        }

        return new MinuteTimePickerDialog(getActivity(),this,hour,min, use24Hour);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle(dialogTitle);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        if (dismissListener != null) {
            dismissListener.onDismiss();
        }

        super.onDismiss(dialog);
    }

    public void onTimeSet(TimePicker view, int hour, int minute) {
        // Cloning leaves the caller's starting Calendar unchanged and keeps its date and zone;
        // when no starting time was configured, the current date is used.
        Calendar realTime = (selectedTime == null) ? Calendar.getInstance() : (Calendar) selectedTime.clone();

        realTime.set(Calendar.HOUR_OF_DAY, hour);
        realTime.set(Calendar.MINUTE, minute);
        realTime.set(Calendar.SECOND, 0);
        realTime.set(Calendar.MILLISECOND, 0);

        // Calendar.set only records fields, so this call forces the new time to be computed before
        // the Calendar is handed out.
        realTime.getTimeInMillis();

        if (timeListener != null) {
            timeListener.onTimeSelected(realTime);
        }
    }


    public class MinuteTimePickerDialog extends TimePickerDialog {
        private TimePicker timePicker;
        private final OnTimeSetListener listener;

        public MinuteTimePickerDialog(Context context, OnTimeSetListener listener, int hourOfDay, int minute, boolean is24HourView) {
            // The minute passed to the platform dialog is a wheel index. With step 30, minute 0
            // becomes 0, 30 becomes 1 and 59 becomes 2; the 59 case is checked first because 59 /
            // 30 would give 1. With any other step, the minute is divided by that step.
            super(context, TimePickerDialog.THEME_HOLO_LIGHT, listener, hourOfDay, (minuteStep == 30 && minute == 59) ? allMinutes.length - 1 : minute / minuteStep, is24HourView);
            this.listener = listener;
        }

        private void limitMinutesForAmPm(NumberPicker amPmPicker, NumberPicker minutesPicker, NumberPicker hoursPicker, int oldVal, int newVal) {
            // In 24-hour mode the hour value 23 unlocks 59, while in 12-hour mode it needs the
            // AM/PM wheel at 1 and the hour value 11. The use24Hour checks come first, so
            // amPmPicker, which is null in 24-hour mode, is never read then.
            if((endTimeMode && use24Hour && newVal == 23) || (endTimeMode && !use24Hour && amPmPicker.getValue() == 1 && newVal == 11)) {
                minutesPicker.setMaxValue(allMinutes.length - 1);
            } else {
                minutesPicker.setMaxValue(shortMinutes.length - 1);
            }
        }

        private void limitMinutesForHour(NumberPicker minutesPicker, TimePicker picker, int hour, int mins) {
            // Here hour is 0-23 from the TimePicker, and either mode unlocks "59" at hour
            // 23.
            if(endTimeMode && hour == 23) {
                minutesPicker.setMaxValue(allMinutes.length - 1);
            } else {
                minutesPicker.setMaxValue(shortMinutes.length - 1);
            }
        }

        @Override
        public void onAttachedToWindow() {
            super.onAttachedToWindow();

            // dialogTitle must have been set by configure; end-time mode is chosen by matching the
            // title against the set_end_time string, so any other title keeps 59 hidden.
            endTimeMode = minuteStep == 30 && dialogTitle.contentEquals(getContext().getString(R.string.set_end_time));

            try {
                // Any reflection failure is caught below and only logged, which leaves the
                // standard minute wheel; if timePicker was not found, onClick delivers nothing.
                Class<?> classForid = Class.forName("com.android.internal.R$id");
                // Fields for reflection
                Field timePickerField = classForid.getField("timePicker");
                Field minuteField = null;
                Field hourField = null;

                // Find the dialog's internal TimePicker
                timePicker = (TimePicker) findViewById(timePickerField.getInt(null));

                if (minuteStep == 30) {
                    minuteField = classForid.getField("minute");
                    hourField = classForid.getField("hour");

                    final NumberPicker minutePicker = (NumberPicker) timePicker.findViewById(minuteField.getInt(null));
                    final NumberPicker hourPicker = (NumberPicker)timePicker.findViewById(hourField.getInt(null));
                    final NumberPicker amPmPicker;

                    minutePicker.setMinValue(0);

                    if (use24Hour) {
                        amPmPicker = null;
                        // The first maximum follows the same rule as the listeners below, so 59 is
                        // offered when the dialog opens on the last hour.
                        minutePicker.setMaxValue(endTimeMode && hourPicker.getValue() == 23 ? allMinutes.length - 1 : shortMinutes.length - 1);
                    } else {
                        Field amPmField = classForid.getField("amPm");
                        amPmPicker = (NumberPicker) timePicker.findViewById(amPmField.getInt(null));
                        minutePicker.setMaxValue((endTimeMode && amPmPicker.getValue() == 1 && hourPicker.getValue() == 11) ? allMinutes.length - 1 : shortMinutes.length - 1);
                    }

                    minutePicker.setDisplayedValues(allMinutes);

                    hourPicker.setOnValueChangedListener((p, oldVal, newVal) -> limitMinutesForAmPm(amPmPicker, minutePicker, p, oldVal, newVal));
                    timePicker.setOnTimeChangedListener((p, hour, mins) -> limitMinutesForHour(minutePicker, p, hour, mins));
                }

            } catch (Exception e) {
                Log.e(ErrorLogger.getStepInfo(), "Error! Could not be possible modify time picker field", e);
            }
        }

        @Override
        protected void onStop() {
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if(listener != null && timePicker != null) {
                timePicker.clearFocus();

                // Every button other than the negative one delivers the time.
                if(which != BUTTON_NEGATIVE) {
                    int hour, minute;

                    // Get user setting values
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        hour = timePicker.getHour();
                        minute = timePicker.getMinute();
                    } else {
                        hour = timePicker.getCurrentHour();
                        minute = timePicker.getCurrentMinute();
                    }

                    // "minute" is an index into the displayed values; clamp it to the last entry and map it to its minute value
                    if (minuteStep == 30) {
                        minute = minute >= allMinutes.length ? allMinutes.length - 1 : minute;
                        // For example, index 1 yields 30 and index 2 yields 59.
                        minute = Integer.parseInt(allMinutes[minute]);
                    }

                    listener.onTimeSet(this.timePicker, hour, minute);
                }
            }
        }
    }
}
