/*
 * Holds one timesheet in memory for editing: header data, overall start and end, totals, and an
 * ordered list of shifts, each with its own breaks. Edits go through Shift, which checks each new
 * time against check-in, check-out and the other breaks. On rejection it shows a Toast and returns
 * false; on success it recomputes that shift's hours. TimeSheet does not follow these edits by
 * itself: callers use repositionShift after moving a check-in, which re-sorts and resets the
 * bounds, and recalculateTotals to sum shift hours again. toRequestParams then flattens everything
 * into bracketed form keys for HttpUtils.writeFormBody.
 */
package com.caldatro.app.timesheet2;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.caldatro.app.api.HttpUtils;
import com.caldatro.app.tools.ErrorLogger;
import com.caldatro.hws.workerapp.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Model class for time sheet manager, stores shifts in the time sheet object.
 */

public class TimeSheet {

    /**
     * Sent as agencyID by toRequestParams and copied unchanged by the copy constructor.
     */
    private String agencyId;

    private String timesheetRefId;
    private String employeeName;
    private String location;
    private Calendar startTime;
    private Calendar endTime;
    private double totalCost;
    private double breakHours;
    private double workedHours;

    /**
     * repositionShift keeps this in check-in order, and findInsertIndex and recalculateBounds rely
     * on that order. The list passed in is used directly, not copied, so the caller sees every
     * change.
     */
    private List<Shift> shifts;

    private String notes;
    private String currencySymbol;
    private String displayName;
    private boolean editable;
    private boolean approved;
    private String payRateType;
    /**
     * Only setDirty changes this; both constructors start it as false.
     */
    private boolean dirty;
    private boolean manual;

    /**
     * startTime must not be null, and a null endTime makes the sheet end when it starts. A null
     * currency, display name or pay rate falls back to a default. The given totals are stored as
     * they are, unlike the copy constructor, which recomputes them from the shifts.
     */
    public TimeSheet(
            Context context,
            String timesheetRefId, String agencyId, String employeeName, String location,
            String currencySymbol, String displayName, String payRateType,
            String notes,
            Date startTime, Date endTime,
            double totalCost, double hoursBreak, double hoursWorked,
            boolean editable, boolean approved, boolean manual,
            List<Shift> shifts) {
        this.context = context;
        this.agencyId = agencyId;
        this.timesheetRefId = timesheetRefId;
        this.employeeName = employeeName;
        this.location = location;

        this.currencySymbol = currencySymbol != null ? currencySymbol : "£";
        this.displayName = displayName != null ? displayName : context.getString(R.string.n_a);
        this.payRateType = payRateType != null ? payRateType : "HOURLY";

        this.notes = notes;

        this.startTime = Calendar.getInstance();
        this.startTime.setTime(startTime);

        this.endTime = Calendar.getInstance();
        if (endTime != null)
            this.endTime.setTime(endTime);
        else
            this.endTime.setTime(startTime);

        this.totalCost = totalCost;
        this.breakHours = hoursBreak;
        this.workedHours = hoursWorked;

        this.editable = editable;

        this.shifts = shifts;
        this.approved = approved;
        this.dirty = false;
        this.manual = manual;
    }

    /**
     * Copies every header field from old but builds new Calendars for start and end, so moving one
     * sheet's bounds leaves the other's alone. The new shifts list is used directly and the totals
     * are summed from it. Start and end stay those of old until recalculateBounds runs.
     */
    public TimeSheet(TimeSheet old, List<Shift> shifts) {

        this.context = old.getContext();

        this.agencyId = old.getAgencyId();

        this.timesheetRefId = old.getTimesheetRefId();
        this.employeeName = old.getEmployeeName();
        this.location = old.getLocation();

        this.currencySymbol = old.getCurrencySymbol();
        this.displayName = old.getDisplayName();
        this.payRateType = old.getPayRateType();

        this.notes = old.getNotes();

        this.startTime = Calendar.getInstance();
        this.startTime.setTime(old.getStartTime().getTime());
        this.endTime = Calendar.getInstance();
        this.endTime.setTime(old.getEndTime().getTime());
        this.totalCost = old.getTotalCost();
        this.breakHours = old.getBreakHours();
        this.workedHours = old.getWorkedHours();

        this.editable = old.isEditable();
        this.shifts = shifts;
        this.approved = old.isSigned();
        this.dirty = false;
        this.manual = old.manual;

        recalculateTotals();
    }

    private void setEndTime(Date endTime) {
        this.endTime.setTime(endTime);
    }

    private void setStartTime(Date startTime) {
        this.startTime.setTime(startTime);
    }


    /**
     * Counts leading shifts whose check-in is missing or not later than from, and stops at the
     * first later one. With check-ins 08:00, 10:00 and 12:00 and from at 10:00 it returns 2, so a
     * shift with an equal time goes after the existing one.
     */
    private int findInsertIndex(Date from) {
        int idx = 0;

        for (Shift shift : shifts) {
            if (shift.getCheckIn() == null || !shift.getCheckIn().after(from))
                idx++;
            else
                break;
        }

        return idx;
    }

    /**
     * Returns the first shift whose id matches exactly, or null when none does; removeShift relies
     * on that null.
     */
    public Shift findShiftById(String id) {
        for (Shift shift : shifts) {
            if (shift.getShiftId().contentEquals(id))
                return shift;
        }
        return null;
    }

    /**
     * addShift hands this to each shift so Shift can show its Toasts, and formatDateRange reads
     * string resources through it.
     */
    private Context context;

    /**
     * Zeroes seconds and milliseconds, so 09:15:42.500 becomes 09:15:00.000, and the getTime call
     * makes the Calendar recompute after the set calls. Shift and break times pass through here
     * when those objects are built, so their initial durations come out in whole minutes.
     */
    private static Calendar truncateToMinute(Date d) {
        Calendar result = Calendar.getInstance();
        result.setTime(d);
        result.set(Calendar.SECOND, 0);
        result.set(Calendar.MILLISECOND, 0);
        result.getTime();
        return result;
    }

    /**
     * One break inside a shift, held as two Calendars that are truncated to the minute when the
     * break is built. toRequestParams sends its id and status as given.
     */
    public static class Break {
        private String breakId;

        public Calendar getBreakEnd() {
            return breakEnd;
        }

        private Calendar breakStart;


        private Calendar breakEnd;

        private String status;

        /**
         * Both setters copy the instant into the existing Calendar instead of replacing it, so
         * every holder of that Calendar sees the change. They keep seconds as given rather than
         * truncating them.
         */
        private void setBreakEnd(Calendar breakEnd) {
            this.breakEnd.setTime(breakEnd.getTime());
        }

        private void setBreakStart(Calendar breakStart) {
            this.breakStart.setTime(breakStart.getTime());
        }

        public String getBreakId() {
            return breakId;
        }

        public Calendar getBreakStart() {
            return breakStart;
        }

        public String getStatus() {
            return status;
        }

        /**
         * Whole seconds between start and end, so a break from 12:00 to 12:30 gives 1800. Both
         * ends must be set.
         */
        public int getDurationSeconds(){
            return (int) ((breakEnd.getTimeInMillis()-breakStart.getTimeInMillis())/1000);
        }
        public void setStatus(String status) {
            this.status = status;
        }

        public Break(String id, Date breakStart, Date breakEnd, String status) {
            this.breakId = id;
            this.breakStart = truncateToMinute(breakStart);
            this.breakEnd = truncateToMinute(breakEnd);
            this.status = status;
        }

        /**
         * Used for new and copied breaks. truncateToMinute builds fresh Calendars, so the caller's
         * Calendars are never shared with the break.
         */
        private Break(String id, Calendar breakStart, Calendar breakEnd, String status) {
            this.breakId = id;
            this.breakStart = truncateToMinute(breakStart.getTime());
            this.breakEnd = truncateToMinute(breakEnd.getTime());
            this.status = status;
        }
    }

    public static class Shift {

        /**
         * Cached hours, refreshed by recalculateHours after every successful edit and read by
         * TimeSheet.recalculateTotals.
         */
        private double workedHours;
        private double breakHours;

        private Calendar checkIn;
        private Calendar checkOut;

        private String shiftId;

        /**
         * Starts as true; canAcceptShift skips shifts that are set inactive.
         */
        private boolean active;

        private Context context;

        public List<Break> getBreaks() {
            return breaks;
        }

        /**
         * updateBreak inserts new breaks by start time; the list passed in is used directly.
         */
        private List<Break> breaks;

        public Date getCheckOut() {
            return checkOut != null ? checkOut.getTime() : null;
        }

        public String getCheckOutText() {
            return checkOut != null ? HttpUtils.formatDateTime(checkOut.getTime()) : "";
        }

        public Calendar getCheckOutCalendar() {
            return checkOut;
        }

        public String getShiftId() {
            return shiftId;
        }

        public Date getCheckIn() {
            return checkIn != null ? checkIn.getTime() : null;
        }

        public String getCheckInText() {
            return checkIn != null ? HttpUtils.formatDateTime(checkIn.getTime()) : "";
        }

        public Calendar getCheckInCalendar() {
            return checkIn;
        }

        public double getBreakHoursValue() {
            return breakHours;
        }

        public double getWorkedHoursValue() {
            return workedHours;
        }

        public boolean isActive() {
            return active;
        }

        /**
         * Either time may be null, and any time given is truncated to the minute. breaks must be a
         * non-null list because the edit methods iterate over it.
         */
        public Shift(Context context, String shiftId, Date checkIn, Date checkOut, List<Break> breaks) {
            this.context = context;
            this.shiftId = shiftId;

            if (checkIn != null)
                this.checkIn = truncateToMinute(checkIn);
            if (checkOut != null)
                this.checkOut = truncateToMinute(checkOut);
            this.breaks = breaks;

            this.active = true;

            recalculateHours();
        }

        /**
         * Follows the same rule as TimeSheet.findInsertIndex: it skips breaks starting at or
         * before from, so a new break starting at the same time as an existing one goes after it.
         */
        private int findBreakInsertIndex(Calendar from) {
            int idx = 0;

            for (Break shiftBreak : breaks) {
                if (shiftBreak.getBreakStart() == null || !shiftBreak.getBreakStart().after(from))
                    idx++;
                else
                    break;
            }

            return idx;
        }


        /**
         * Needs both check-in and check-out; recalculateHours calls it only when both are set.
         */
        public int getDurationSeconds(){
             return (int) ((checkOut.getTimeInMillis()-checkIn.getTimeInMillis())/1000);
        }

        /**
         * For a break not in the list, indexOf returns -1 and remove throws. That is caught,
         * logged and shown as a Toast, and false is returned with nothing changed.
         */
        public boolean removeBreak(Break shiftBreak) {
            try {
                breaks.remove(breaks.indexOf(shiftBreak));
                recalculateHours();
                return true;
            } catch (Exception ex) {
                Log.e(ErrorLogger.getStepInfo(), "Error! During remove break action", ex);
                Toast.makeText(context, R.string.tbapilib_alert_time_sheet_message_break_remove_error, Toast.LENGTH_LONG).show();
                return false;
            }
        }

        /**
         * Rounds each break to hundredths of an hour before adding, so two 20-minute breaks count
         * as 0.33 + 0.33 = 0.66 rather than 0.67.
         */
        private double computeBreakHours() {
            double breakHours = 0.0;

            for (int i = 0; i < breaks.size(); i++) {
                double hours = breaks.get(i).getDurationSeconds() / 3600.0;
                breakHours += Math.round(hours * 100d) / 100.0;
            }

            return breakHours;
        }

        /**
         * Rounds the whole shift to hundredths, then subtracts the break sum. For example, 09:00
         * to 17:30 with one 20-minute break gives 8.5 - 0.33 = 8.17. If either time is missing,
         * both values drop to 0.
         */
        private void recalculateHours() {
            if (checkIn != null && checkOut != null) {
                double hours = getDurationSeconds() / 3600.0;
                double totalHours = Math.round(hours * 100d) / 100.0;

                breakHours = computeBreakHours();
                workedHours = totalHours - breakHours;
            } else {
                breakHours = 0.0;
                workedHours = 0.0;
            }
        }
        /**
         * A null shiftBreak adds a new break; otherwise the given break is changed in place. The
         * checks run in order and the first failure shows a Toast and returns false: start before
         * end, start not before check-in, end not after check-out, and no clash with another
         * break.
         */
        public boolean updateBreak(Break shiftBreak, Calendar breakStart, Calendar breakEnd, String status) {
            if (!breakStart.before(breakEnd)) {
                Toast.makeText(context, R.string.tbapilib_alert_time_sheet_message_break_error, Toast.LENGTH_LONG).show();
                return false;
            }

            if (breakStart.before(checkIn)) {
                Toast.makeText(context, R.string.tbapilib_alert_time_sheet_message_break_before_check_in, Toast.LENGTH_LONG).show();
                return false;
            }

            if (breakEnd.after(checkOut)) {
                Toast.makeText(context, R.string.tbapilib_alert_time_sheet_message_break_after_check_out, Toast.LENGTH_LONG).show();
                return false;
            }

            // Another break counts as clear only when the new one lies wholly before its start or
            // wholly after its end, strictly. With 12:00 to 12:30 already present, 12:30 to 13:00
            // is rejected because its start is not after 12:30. The break being edited is skipped
            // so it cannot clash with itself.
            if (!breaks.isEmpty()) {
                for (Break break1 : breaks) {
                    if (break1 != shiftBreak &&
                            !(breakStart.before(break1.getBreakStart()) && breakEnd.before(break1.getBreakStart())) &&
                            !(breakStart.after(break1.getBreakEnd()) && breakEnd.after(break1.getBreakEnd()))) {
                        Toast.makeText(context, R.string.tbapilib_alert_time_sheet_message_break_override, Toast.LENGTH_LONG).show();
                        return false;
                    }
                }
            }

            if (shiftBreak == null) {
                int idx = findBreakInsertIndex(breakStart);
                // The new id is a dash, then the current count, then a 1, so with two breaks
                // already present it is -21.
                breaks.add(idx, new Break("-" + breaks.size() + "1", breakStart, breakEnd, status));
            } else {
                // The edited break keeps its list position even if its start moves past a
                // neighbour's.
                int index = breaks.indexOf(shiftBreak);
                breaks.get(index).setBreakStart(breakStart);
                breaks.get(index).setBreakEnd(breakEnd);
                breaks.get(index).setStatus(status);
            }

            recalculateHours();

            return true;
        }

        /**
         * The list and the Break objects are new, so editing a break of this shift later leaves
         * the copy as it was.
         */
        public Shift copy() {
            List<Break> breaksCopy = new ArrayList<>();
            for (Break shiftBreak : breaks)
                breaksCopy.add(new Break(shiftBreak.getBreakId(), shiftBreak.getBreakStart(), shiftBreak.getBreakEnd(), shiftBreak.getStatus()));
            // Going through the constructor truncates the times, recomputes hours and resets
            // active to true, whatever this shift's own flag was.
            return new Shift(context, shiftId, getCheckIn(), getCheckOut(), breaksCopy);
        }

        /**
         * Both shifts need non-null check-in and check-out. The Break objects are shared, not
         * copied. workedHours and breakHours are recomputed from the restored times.
         */
        public void copyFrom(Shift another) {
            // Writes into the existing Calendars, so code holding getCheckInCalendar or
            // getCheckOutCalendar sees the restored times. shiftId and active are left as they
            // were.
            checkIn.setTime(another.getCheckIn());
            checkOut.setTime(another.getCheckOut());

            breaks.clear();
            breaks.addAll(another.getBreaks());
            recalculateHours();
        }

        public void setActive(boolean state) {
            active = state;
        }

        public void setContext(Context context) {
            this.context = context;
        }

        /**
         * Rejects a check-out before check-in or before the end of any break, with a Toast and
         * false; for example, 12:45 is refused when a break ends at 13:00. time must not be null,
         * and it is stored as given, without truncation.
         */
        public boolean setCheckOut(Date time) {
            if (checkIn != null && time.before(checkIn.getTime())) {
                Toast.makeText(context, R.string.tbapilib_alert_time_sheet_message_check_out_before_check_in, Toast.LENGTH_LONG).show();
                return false;
            }

            for (int i = 0; i < breaks.size(); i++) {
                Break shiftBreak = breaks.get(i);
                if (shiftBreak.getBreakEnd() != null && time.before(shiftBreak.getBreakEnd().getTime())) {
                    Toast.makeText(context, R.string.tbapilib_alert_time_sheet_message_check_out_before_break, Toast.LENGTH_LONG).show();
                    return false;
                }
            }

            if (checkOut == null)
                checkOut = Calendar.getInstance();
            checkOut.setTime(time);

            recalculateHours();

            return true;
        }

        /**
         * Mirrors setCheckOut: a check-in after check-out, or after the start of any break, is
         * rejected. A missing check-in Calendar is created on the first successful set.
         */
        public boolean setCheckIn(Date time) {
            if (checkOut != null && time.after(checkOut.getTime())) {
                Toast.makeText(context, R.string.tbapilib_alert_time_sheet_message_check_in_after_check_out, Toast.LENGTH_LONG).show();
                return false;
            }

            for (int i = 0; i < breaks.size(); i++) {
                Break shiftBreak = breaks.get(i);

                if (shiftBreak.getBreakStart() != null && time.after(shiftBreak.getBreakStart().getTime())) {
                    Toast.makeText(context, R.string.tbapilib_alert_time_sheet_message_check_in_after_break, Toast.LENGTH_LONG).show();
                    return false;
                }
            }
            if (checkIn == null)
                checkIn = Calendar.getInstance();
            checkIn.setTime(time);

            recalculateHours();

            return true;
        }
    }

    /**
     * LinkedHashMap keeps insertion order, so the form goes out as agencyID, timesheetRefID, then
     * each shift and its breaks in list order. Keys like shifts[0][statusShifts][1][status]
     * contain brackets, so writeFormBody sends them and their values unencoded. An empty shift or
     * break list is sent as the literal text [], and a missing check-in or check-out becomes an
     * empty string.
     */
    public Map<String, String> toRequestParams() {
        Map<String, String> result = new LinkedHashMap<>();
        result.put("agencyID", agencyId);
        result.put("timesheetRefID", timesheetRefId);

        if (shifts.isEmpty()) {
            result.put("shifts", "[]");
        } else {
            for (int i = 0; i < shifts.size(); i++) {
                Shift shift = shifts.get(i);
                result.put("shifts[" + i + "][shiftID]", shift.getShiftId());
                result.put("shifts[" + i + "][in]", shift.getCheckInText());
                result.put("shifts[" + i + "][out]", shift.getCheckOutText());
                List<Break> breaks = shift.getBreaks();

                if (breaks.isEmpty()) {
                    result.put("shifts[" + i + "][statusShifts]", "[]");
                } else {
                    for (int j = 0; j < breaks.size(); j++) {
                        Break shiftBreak = breaks.get(j);
                        result.put("shifts[" + i + "][statusShifts][" + j + "][shiftID]", shiftBreak.getBreakId());
                        // Break times use formatDateTime's pattern in the default zone. Both ends
                        // must be set here, unlike shift times, which may be missing.
                        result.put("shifts[" + i + "][statusShifts][" + j + "][in]", HttpUtils.formatDateTime(shiftBreak.getBreakStart().getTime()));
                        result.put("shifts[" + i + "][statusShifts][" + j + "][out]", HttpUtils.formatDateTime(shiftBreak.getBreakEnd().getTime()));
                        result.put("shifts[" + i + "][statusShifts][" + j + "][status]", shiftBreak.getStatus());
                    }
                }
            }
        }
        return result;
    }

    /**
     * Takes the start from the first shift's check-in and the end from the last shift's check-out,
     * so it depends on check-in order. An empty list keeps the previous bounds.
     */
    public void recalculateBounds() {
        if (shifts.isEmpty()) {
            return;
        }

        setStartTime(shifts.get(0).getCheckIn());
        setEndTime(shifts.get(shifts.size() - 1).getCheckOut());
    }

    /**
     * For an unknown id, findShiftById returns null, remove(null) returns false and the bounds
     * stay as they were. Totals are not recomputed here.
     */
    public boolean removeShift(String shiftId) {
        boolean result = shifts.remove(findShiftById(shiftId));

        if (result) {
            recalculateBounds();
        }

        return result;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    /**
     * Removes the shift and reinserts it by its current check-in. A shift not in the list is not
     * added, but the bounds are recomputed either way.
     */
    public void repositionShift(Shift shift) {
        if (shifts.remove(shift)) {
            shifts.add(findInsertIndex(shift.getCheckIn()), shift);
        }

        recalculateBounds();
    }

    /**
     * Sums the cached hours of every shift, inactive ones included, and replaces the stored
     * totals.
     */
    public void recalculateTotals() {
        double totalHoursWorked = 0;
        double totalHoursBreak = 0;

        for (int i = 0; i < shifts.size(); i++) {

            totalHoursWorked += shifts.get(i).getWorkedHoursValue();
            totalHoursBreak += shifts.get(i).getBreakHoursValue();
        }

        this.breakHours = totalHoursBreak;
        this.workedHours = totalHoursWorked;
    }

    /**
     * Puts the shift first and gives it this sheet's context, without sorting or updating bounds
     * or totals; repositionShift and recalculateTotals do those steps.
     */
    public void addShift(Shift shift) {
        shift.setContext(context);
        shifts.add(0, shift);
    }

    /**
     * A shift missing either time is always accepted. Otherwise it is refused if it touches or
     * overlaps any active shift with another id. For example, against 09:00 to 12:00, a shift from
     * 12:00 to 14:00 is refused because its check-in is not after 12:00.
     */
    public boolean canAcceptShift(Shift shift) {
        if (shift.getCheckIn() == null || shift.getCheckOut() == null)
            return true;

        for (Shift shift1 : shifts) {

            if (!shift1.isActive()) continue;

            if (shift1.getShiftId().contentEquals(shift.getShiftId()))
                continue;

            //shifts lying entirely before or entirely after each other do not overlap
            if ((shift.getCheckIn().before(shift1.getCheckIn()) && shift.getCheckOut().before(shift1.getCheckIn())) ||
                            (shift.getCheckIn().after(shift1.getCheckOut()) && shift.getCheckOut().after(shift1.getCheckOut())))
                continue;

            return false;
        }

        return true;
    }

    public String getAgencyId() {
        return agencyId;
    }

    public String getPayRateType() {
        return payRateType;
    }

    /**
     * Gives the start day and month name, and adds " - " plus the end day and month only when
     * start and end fall on different days; the year is never shown. Month names come from the
     * apilib_months array indexed by Calendar.MONTH, which counts from 0.
     */
    public String formatDateRange() {

        String yearSB = (endTime.get(Calendar.YEAR) == startTime.get(Calendar.YEAR) &&
                endTime.get(Calendar.MONTH) == startTime.get(Calendar.MONTH) &&
                endTime.get(Calendar.DAY_OF_MONTH) == startTime.get(Calendar.DAY_OF_MONTH))
                ? "" : " - " + endTime.get(Calendar.DAY_OF_MONTH) + " " + context.getResources().getStringArray(R.array.apilib_months)[endTime.get(Calendar.MONTH)];

        String date = startTime.get(Calendar.DAY_OF_MONTH) + " " + context.getResources().getStringArray(R.array.apilib_months)[startTime.get(Calendar.MONTH)] + yearSB;
        return date;
    }

    public String getLocation() {
        return location;
    }

    public Context getContext() {
        return context;
    }

    public String getCurrencySymbol() {
        return currencySymbol;
    }

    /**
     * Returns the live Calendar, so changing it moves the sheet's end; the same holds for
     * getStartTime.
     */
    public Calendar getEndTime() {
        return endTime;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Calendar getStartTime() {
        return startTime;
    }

    public String getTimesheetRefId() {
        return timesheetRefId;
    }

    public String getEmployeeName() {
        return employeeName;
    }

    public double getBreakHours() {
        return breakHours;
    }

    public double getTotalCost() {
        return totalCost;
    }

    public double getWorkedHours() {
        return workedHours;
    }

    /**
     * Returns the live list, so changes made through it bypass recalculateBounds and
     * recalculateTotals.
     */
    public List<Shift> getShifts() {
        return shifts;
    }

    public String getNotes() {
        return notes;
    }

    public boolean hasShifts() {
        return !shifts.isEmpty();
    }

    public boolean isSigned() {
        return approved;
    }

    public boolean isEditable() {
        return editable;
    }

    public boolean isDirty() {
        return dirty;
    }

    /**
     * Title of the details screen while the sign summary is shown.
     */
    public String getSignTitle() {
        return context.getString(R.string.tbapilib_time_sheet_sign_title);
    }

    public boolean isSignable() {
        return manual;
    }

    /**
     * Uses GONE rather than INVISIBLE, so an unapproved sheet leaves no empty space where the
     * label would be.
     */
    public void bindApprovedStatus(TextView approvedText) {
        if (approved) {
            approvedText.setText(R.string.tbapilib_time_sheet_status_approved);
            approvedText.setBackgroundResource(R.drawable.assignment_card_status_green);
            approvedText.setVisibility(View.VISIBLE);
        } else {
            approvedText.setVisibility(View.GONE);
        }
    }
}
