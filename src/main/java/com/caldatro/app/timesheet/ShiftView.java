/*
 * A compound view that inflates a two-cell layout, one cell for a check-in time and one for a
 * check-out time, each cell holding an action label and a date-time text. The labels come from
 * styled attributes when the view is inflated. Callers set times, which are stored as clones and
 * shown formatted. Getters return fresh clones, and each cell can be given its own click callback.
 */
package com.caldatro.app.timesheet;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.caldatro.app.ThemeAttrs;
import com.caldatro.app.tools.AppHelpers;
import com.caldatro.app.tools.ErrorLogger;
import com.caldatro.hws.workerapp.R;

import java.util.Calendar;

public class ShiftView extends LinearLayout {

    private RelativeLayout checkInLayout;
    private RelativeLayout checkOutLayout;
    private TextView checkInText;
    private TextView checkOutText;
    /**
     * Both times are null until a non-null Calendar is set, and they are stored as clones so later
     * changes to the caller's object don't alter them.
     */
    private Calendar checkInTime;
    private Calendar checkOutTime;

    public interface ClickCallback {
        void onClick();
    }

    public ShiftView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initViews(context, attributeSet);
    }

    public void initViews(Context context, AttributeSet attributeSet) {
        LayoutInflater.from(context).inflate(R.layout.custom_shift_view, this);

        checkInLayout = findViewById(R.id.shiftViewCheckInAction);
        // Both cells contain the same child IDs, so each lookup is scoped to its own cell layout
        // rather than to this view.
        TextView inText = checkInLayout.findViewById(R.id.customShiftCellAction);
        checkInText = checkInLayout.findViewById(R.id.customShiftCellDateTime);

        checkOutLayout = findViewById(R.id.shiftViewCheckOutAction);
        TextView outText = checkOutLayout.findViewById(R.id.customShiftCellAction);
        checkOutText = checkOutLayout.findViewById(R.id.customShiftCellDateTime);

        if (null != attributeSet) {
            Resources.Theme theme = context.getTheme();
            // Index 0 and 1 follow the order of ThemeAttrs.dimenAttrs: the check-in label reads
            // index 0 and the check-out label reads index 1.
            TypedArray array = theme.obtainStyledAttributes(attributeSet, ThemeAttrs.dimenAttrs, 0, 0);
            try {
                // Labels for the check-in and check-out cells
                inText.setText(array.getString(0));
                outText.setText(array.getString(1));
            } finally {
                // TypedArray objects are shared and must be recycled.
                array.recycle();
            }
        }
    }

    public void setCheckInTime(boolean timeOnly, Calendar time) {
        Log.d(ErrorLogger.getStepInfo(), "setCheckInTime! " + timeOnly);
        // A null time keeps the previously stored time, but the text is still reformatted from
        // null, so the shown text and getCheckInTime can differ.
        if (null != time)
            checkInTime = (Calendar) time.clone();
        checkInText.setText(AppHelpers.formatDateAndTime(timeOnly, time));
    }

    public void setCheckOutTime(boolean timeOnly, Calendar time) {
        if (null != time)
            checkOutTime = (Calendar) time.clone();
        checkOutText.setText(AppHelpers.formatDateAndTime(timeOnly, time));
    }

    public Calendar getCheckInTime() {
        // A clone is returned so callers can adjust it without changing the stored time.
        return checkInTime == null ? null : (Calendar) checkInTime.clone();
    }

    public Calendar getCheckOutTime() {
        return checkOutTime == null ? null : (Calendar) checkOutTime.clone();
    }

    public void setOnCheckInClickListener(ClickCallback callback) {
        Log.d(ErrorLogger.getStepInfo(), "setOnCheckInClickListener");
        // Each call replaces the cell's previous listener, and the callback is invoked without a
        // null check, so it must be non-null.
        checkInLayout.setOnClickListener(v -> {
            Log.d(ErrorLogger.getStepInfo(), "onClick!");
            callback.onClick();
        });
    }

    public void setOnCheckOutClickListener(ClickCallback callback) {
        checkOutLayout.setOnClickListener(v -> callback.onClick());
    }
}
