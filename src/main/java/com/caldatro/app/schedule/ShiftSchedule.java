/*
 * Keeps one day's schedule: a list of time slots (shifts) ordered by start, a list of session
 * entries and a free-day flag, all tied to a cloned date. addShift places a slot in order, rejects
 * overlaps and merges it into neighbours that lie within a minute. applyShift treats an available
 * range as a shift to keep or add, and cuts an unavailable range out of the shifts it touches. The
 * extend methods move one edge of a shift while keeping it clear of its neighbours. coversWholeDay
 * walks the ordered list looking for gaps. copy and replaceShifts build new slot objects rather
 * than sharing them.
 */
package com.caldatro.app.schedule;

import android.content.Context;
import android.util.Log;

import com.caldatro.app.api.AvailabilitySchedule.TimeSlot;
import com.caldatro.app.persistence.Session;
import com.caldatro.app.tools.AppHelpers;
import com.caldatro.app.tools.ErrorLogger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ShiftSchedule {

    private Context context;

    /**
     * The constructor stores a clone, so later edits to the caller's Calendar do not move this
     * schedule's date.
     */
    private Calendar calendar;

    /**
     * Kept in ascending start order by addShift; the extend methods and applyShift rely on
     * neighbouring indexes being neighbouring times.
     */
    private ArrayList<TimeSlot> shifts;

    private ArrayList<Session> entries;

    /**
     * Changed only through setFreeDay; resetToFreeDay and copy leave it alone.
     */
    private boolean freeDay;


    public ShiftSchedule(Context context, Calendar calendar) {

        this.context = context;
        this.calendar = (Calendar) calendar.clone();
        entries = new ArrayList<>();
        shifts = new ArrayList<>();
        freeDay = false;

    }

    /**
     * Builds a slot from 00:00:00.000 to 23:59:59.000 on the stored date. The hour is set, so a
     * daylight-saving change keeps the wall-clock times; for a stored time of 14:30:15, start then
     * moves back 30m15s and end forward 29m44s. Milliseconds are zeroed first so both ends fall on
     * whole seconds.
     */
    private TimeSlot createFullDayShift(boolean isAvailable) throws Exception {

        Calendar start = (Calendar) calendar.clone();
        Calendar end = (Calendar) calendar.clone();

        start.set(Calendar.MILLISECOND, 0);
        end.set(Calendar.MILLISECOND, 0);

        start.set(Calendar.HOUR_OF_DAY, 0);
        start.add(Calendar.MINUTE, -calendar.get(Calendar.MINUTE));
        start.add(Calendar.SECOND, -calendar.get(Calendar.SECOND));

        end.set(Calendar.HOUR_OF_DAY, 23);
        end.add(Calendar.MINUTE, 59 - calendar.get(Calendar.MINUTE));
        end.add(Calendar.SECOND, 59 - calendar.get(Calendar.SECOND));

        return new TimeSlot(start, end, isAvailable);

    }

    /**
     * True when p2 starts at most 60000 ms after p1 ends, and for any negative gap. Example: p1
     * ends 10:00:00 and p2 starts 10:00:59, a gap of 59000, so they are adjacent; a start at
     * 10:01:01 gives 61000, so they are not.
     */
    private boolean isAdjacent(TimeSlot p1, TimeSlot p2) {

        return p2.getStart().getTimeInMillis() - p1.getEnd().getTimeInMillis() <= 60000;

    }

    public void addEntry(Session entry) {

        entries.add(entry);

    }

    public boolean addShift(TimeSlot newItem) {

        int index = 0;

        for (TimeSlot shift : shifts) {

            // New item lies wholly before this shift, so it is inserted at the current index. The
            // comparisons are strict, so an item ending at the very instant a shift starts counts
            // as overlapping.
            if (newItem.getStart().before(shift.getStart()) &&
                    newItem.getEnd().before(shift.getStart()))
                break;

            // New item lies wholly after this shift, so the insertion point moves past it.
            if (newItem.getStart().after(shift.getEnd()) &&
                    newItem.getEnd().after(shift.getEnd())) {
                index++;
                continue;
            }

            // overlapping shifts are rejected
            return false;

        }

        // prevShift is the last shift before the insertion point and nextShift is the one now at
        // it; either is null at the list's ends.
        TimeSlot prevShift = (index == 0 ? null : shifts.get(index - 1));
        TimeSlot nextShift = ((index >= shifts.size()) ? null : shifts.get(index));


        // Example: prev 08:00–11:59:59, new 12:00–12:59:59, next 13:00–17:00. Both gaps are 1000
        // ms, so the three become a single shift from 08:00 to 17:00.
        if (prevShift != null && isAdjacent(prevShift, newItem)) {

            if (nextShift != null && isAdjacent(newItem, nextShift)) {

                // the new item bridges both neighbours: merge all three into one shift

                TimeSlot copyPrevShift = new TimeSlot(prevShift);
                TimeSlot copyNextShift = new TimeSlot(nextShift);

                // After both removals the slot at index-1 is free again, so inserting there keeps
                // the list ordered.
                shifts.remove(prevShift);
                shifts.remove(nextShift);

                try {
                    shifts.add(index - 1,
                            new TimeSlot(copyPrevShift.getStart(), copyNextShift.getEnd(), true));
                }
                catch (Exception ex) {
                    Log.e(ErrorLogger.getStepInfo(), "Exception" , ex);
                    return false;
                }

            }
            else
            {
                // Only prev's end moves; the new item's availability flag is not carried over.
                prevShift.setEnd(newItem.getEnd());
            }

        }
        else if (nextShift != null && isAdjacent(newItem, nextShift)) {

            nextShift.setStart(newItem.getStart());

        }
        else {
            // The caller's object is stored itself, not a copy.
            shifts.add(index, newItem);
        }
        return true;
    }

    /**
     * Available ranges keep any shift that already covers them and drop other overlapping shifts.
     * Unavailable ranges trim or split the overlapping shifts.
     */
    public void applyShift(TimeSlot newShiftRaw) {

        if (newShiftRaw.isAvailable()) {

            boolean found = false;

            for (int index = 0; index < shifts.size(); index++) {

                TimeSlot shift = shifts.get(index);

                if ((shift.getEnd().before(newShiftRaw.getStart())) || (shift.getStart().after(newShiftRaw.getEnd())))
                    continue;

                // A covering shift starts no more than 1 s after the range starts and ends no more
                // than 1 s before it ends; any other overlapping shift is removed.
                if ((shift.getStart().getTimeInMillis() - newShiftRaw.getStart().getTimeInMillis() <= 1000) &&
                        (newShiftRaw.getEnd().getTimeInMillis() - shift.getEnd().getTimeInMillis() <= 1000)) {
                    found = true;
                }
                else {
                    shifts.remove(index);
                    // Step back so the element that slid into this index after the removal is
                    // checked.
                    index--;
                }

            }

            // Example: shifts 09:00–12:00 and 14:00–16:00 with an available range 11:00–15:00.
            // Neither covers it, so both are removed and a copy of 11:00–15:00 goes through
            // addShift, which may merge it with neighbours.
            if (!found) {
                if (!addShift(new TimeSlot(newShiftRaw)))
                    Log.e(ErrorLogger.getStepInfo(), "The exception couldn't be added " + newShiftRaw.formatRange());

            }

            return;

        }

        // unavailable range: cut it out of every overlapping shift
        ArrayList<TimeSlot> copyList = new ArrayList<>();

        for (TimeSlot shift : shifts) {

            // The shift lies wholly inside the unavailable range, so it is dropped.
            if (!newShiftRaw.getStart().after(shift.getStart()) && !newShiftRaw.getEnd().before(shift.getEnd()))
                continue;

            // No overlap, so a copy is kept unchanged.
            if ((newShiftRaw.getEnd().before(shift.getStart())) || (newShiftRaw.getStart().after(shift.getEnd()))) {

                copyList.add(new TimeSlot(shift));

                continue;

            }

            // The range sits strictly inside the shift, so the shift is split with one-second
            // gaps. Example: 08:00–17:00 cut by 12:00–13:00 gives 08:00–11:59:59 and
            // 13:00:01–17:00.
            if ((newShiftRaw.getStart().after(shift.getStart())) && (newShiftRaw.getEnd().before(shift.getEnd()))) {

                try {

                    Calendar c1 = newShiftRaw.getStart();
                    c1.add(Calendar.SECOND, -1);

                    copyList.add(new TimeSlot(shift.getStart(), c1, true));

                    Calendar c2 = newShiftRaw.getEnd();
                    c2.add(Calendar.SECOND, 1);

                    copyList.add(new TimeSlot(c2, shift.getEnd(), true));

                }
                catch (Exception ex) {
                    Log.e(ErrorLogger.getStepInfo(), "Exception" , ex);
                }

                continue;

            }

            // The range overlaps the shift's tail, so only the head is kept, up to 1 s before the
            // range starts.
            if (newShiftRaw.getStart().after(shift.getStart())) {

                try {

                    Calendar c1 = newShiftRaw.getStart();
                    c1.add(Calendar.SECOND, -1);

                    copyList.add(new TimeSlot(shift.getStart(), c1, true));
                }
                catch (Exception ex) {
                    Log.e(ErrorLogger.getStepInfo(), "Exception" , ex);
                }

                continue;
            }

            // The remaining case is a range covering the shift's head, so the tail is kept from 1
            // s after the range ends. A piece that fails to build is logged and left out.
            try {

                Calendar c2 = newShiftRaw.getEnd();
                c2.add(Calendar.SECOND, 1);

                copyList.add(new TimeSlot(c2, shift.getEnd(), true));

            } catch (Exception ex) {
                Log.e(ErrorLogger.getStepInfo(), "Exception" , ex);
            }
        }

        // Pieces were appended in the old shift order, so the rebuilt list stays sorted.
        shifts.clear();
        shifts.addAll(copyList);

    }

    /**
     * If building the slot throws, the list is left empty and false is returned.
     */
    public boolean setFullDayShift() {

        try {
            shifts.clear();

            shifts.add(createFullDayShift( true ));
        }
        catch (Exception ex) {
            Log.e(ErrorLogger.getStepInfo(), "Error! Addign full day shift", ex);
            return false;
        }
        return true;
    }

    /**
     * Moves both ends onto this schedule's date while keeping their time of day: the year
     * difference is added first, then the day-of-year difference. Example: a start on day 40 moved
     * to a schedule on day 45 is shifted by +5 days.
     */
    public void addShiftOnReferenceDay(TimeSlot shift) throws Exception {

        Calendar start = (Calendar) shift.getStart().clone();
        Calendar end = (Calendar) shift.getEnd().clone();
        Calendar refDay = this.getDate();

        start.add(Calendar.YEAR, refDay.get(Calendar.YEAR) - start.get(Calendar.YEAR));
        start.add(Calendar.DAY_OF_YEAR, refDay.get(Calendar.DAY_OF_YEAR) - start.get(Calendar.DAY_OF_YEAR));

        end.add(Calendar.YEAR, refDay.get(Calendar.YEAR) - end.get(Calendar.YEAR));
        end.add(Calendar.DAY_OF_YEAR, refDay.get(Calendar.DAY_OF_YEAR) - end.get(Calendar.DAY_OF_YEAR));

        addShift(new TimeSlot(start, end, shift.isAvailable() ));

    }

    /**
     * The constructor clones the date; entries and shifts are copied one by one. freeDay is not
     * carried over, so the copy starts with false.
     */
    public ShiftSchedule copy() {

        ShiftSchedule result = new ShiftSchedule(context, calendar);

        for (Session entry : entries)
            result.getEntries().add(new Session(entry));

        for (TimeSlot shift : shifts)
            result.getShifts().add(new TimeSlot(shift));

        return result;

    }

    /**
     * index must be valid, or shifts.get throws. newEnd must be after the shift's start and
     * strictly before the next shift's start. An end at 23:59 has its seconds pushed to 59, so
     * 23:59:10 gains 49 s and becomes 23:59:59, matching the full-day end. The caller's Calendar
     * itself becomes the new end.
     */
    public boolean extendShiftEnd( int index, Calendar newEnd ) {

        TimeSlot shift = shifts.get(index);
        if (newEnd.after(shift.getStart())) {

            TimeSlot nextShift = null;
            if (index < shifts.size()-1)
                nextShift = shifts.get(index+1);

            if ((nextShift == null) || (nextShift.getStart().after(newEnd))) {

                if ((newEnd.get(Calendar.HOUR_OF_DAY) == 23) && (newEnd.get(Calendar.MINUTE) == 59))
                    newEnd.add(Calendar.SECOND, 59 - newEnd.get(Calendar.SECOND));

                shift.setEnd(newEnd);

                return true;
            }

        }
        return false;
    }

    /**
     * Mirrors extendShiftEnd: newStart must be before the shift's end and strictly after the
     * previous shift's end.
     */
    public boolean extendShiftStart( int index, Calendar newStart ) {

        TimeSlot shift = shifts.get(index);

        if (newStart.before(shift.getEnd())) {

            TimeSlot prevShift = null;
            if (index > 0)
                prevShift = shifts.get(index-1);

            if ((prevShift == null) || (prevShift.getEnd().before(newStart))) {

                shift.setStart(newStart);

                return true;
            }

        }

        return false;

    }

    public List<Session> getEntries() {
        return entries;
    }

    public List<TimeSlot> getShifts() {
        return shifts;
    }

    public Calendar getDate() {
        return calendar;
    }

    public boolean hasEntries() {
        return !entries.isEmpty();
    }

    public boolean hasShifts() {
        return !shifts.isEmpty();
    }

    /**
     * Order-sensitive: equal sizes and isSameAs at each index are both needed for false.
     */
    public boolean differsFrom(List<TimeSlot> other) {

        if (shifts.size() != other.size())
            return true;

        for (int index = 0; index < shifts.size(); index++) {
            if (!shifts.get(index).isSameAs(other.get(index)))
                return true;

        }

        return false;

    }

    public boolean hasShiftsOnly() {
        return entries.isEmpty() && !shifts.isEmpty();
    }

    /**
     * Each shift must start less than 120000 ms after the previous end, or after start of day for
     * the first; overlaps also pass. The last end must then lie within 2 minutes of end of day. A
     * 31 s gap passes; a 2 minute gap fails.
     */
    public boolean coversWholeDay() {

        Calendar start = AppHelpers.getStartOfDay( (Calendar) calendar.clone() );

        for (TimeSlot shift : shifts ) {

            if (shift.getStart().getTimeInMillis() - start.getTimeInMillis() < 120000L)
                start = shift.getEnd();
            else
                return false;

        }

        Calendar end = AppHelpers.getEndOfDay( (Calendar) calendar.clone() );

        return (end.getTimeInMillis() - start.getTimeInMillis() < 120000L);

    }

    public boolean isFreeDay() {
        return freeDay;
    }

    public void setFreeDay(boolean freeDay) {
        this.freeDay = freeDay;

    }

    public void removeShift(int position) {

        shifts.remove( position );

    }

    /**
     * Copies the template only when it differs, and returns whether anything changed.
     */
    public boolean replaceShifts(List<TimeSlot> templateShifts) {
        if (differsFrom(templateShifts)) {

            shifts.clear();
            for (TimeSlot templateShift : templateShifts) {

                shifts.add(new TimeSlot(templateShift));

            }

            return true;
        }

        return false;

    }

    /**
     * Same as setFullDayShift, but a failure only logs and leaves the list empty.
     */
    public void resetToFreeDay() {

        shifts.clear();

        try {
            shifts.add(createFullDayShift(true));
        }
        catch (Exception ex) {
            Log.e(ErrorLogger.getStepInfo(), "Error! during setFreeDay action", ex);
        }

    }
}
