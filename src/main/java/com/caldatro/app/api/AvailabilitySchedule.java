/*
 * Builds a weekly availability model from server JSON. parseDayRanges turns one day's time ranges
 * into TimeSlots and files each one into one of seven DayAvailability buckets. When a range lands
 * on, or spans into, another date, it moves the slot or a piece of it to the neighbouring bucket,
 * and it wraps between the first and last bucket by shifting seven days. mergeAdjacentSlots then
 * joins touching slots per bucket, relying on the start order that insertSorted keeps. Separately,
 * parseAvailability fills a flat slot list from absolute UTC start and end times, and the
 * reference date and time zone fall back to the current time and the default zone when unset.
 */
package com.caldatro.app.api;

import android.util.Log;

import com.caldatro.app.tools.ErrorLogger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class AvailabilitySchedule {
    /**
     * Buckets live at indices 1 through 7; the constructors leave index 0 null, so getDay(0)
     * returns null and any index above 7 throws.
     */
    private DayAvailability[] days = new DayAvailability[8];
    /**
     * Filled by parseAvailability and the copy constructor, and independent of the per-day lists.
     */
    private ArrayList<TimeSlot> slots;
    private Calendar referenceDate;
    private TimeZone timeZone;

    /**
     * Gives each of days 1–7 an empty, dateless bucket so parseDayRanges and mergeAdjacentSlots
     * can use any of them without null checks.
     */
    public AvailabilitySchedule() {
        for (int day = 1; day < days.length; ++day) {
            days[day] = new DayAvailability(null);
        }
        slots = new ArrayList<>();
    }

    /**
     * One day's bucket: an optional date, cloned on the way in and out, and a slot list that
     * callers receive and replace by reference.
     */
    public static class DayAvailability {
        private Calendar date;
        private List<TimeSlot> slots;
        public DayAvailability(Calendar date) {
            this.date = date == null ? null : (Calendar) date.clone();
            slots = new ArrayList<>();
        }

        /**
         * Keeps the given list itself, so later changes the caller makes to it show up in this
         * bucket.
         */
        public DayAvailability(Calendar date, List<TimeSlot> slots) {
            this.date = date == null ? null : (Calendar) date.clone();
            this.slots = slots;
        }

        /**
         * Walks the list and inserts just before the first item that the new slot lies wholly
         * before, meaning its start and end are both earlier than that item's start; if no item
         * qualifies it appends. For [09:00–10:00, 12:00–13:00], inserting 10:30–11:00 stops at
         * index 1 and lands between them.
         */
        public void insertSorted(TimeSlot slot) {
            int i = 0;

            for (TimeSlot item : slots) {
                if (slot.getStart().before(item.getStart()) &&
                        slot.getEnd().before(item.getStart())) {
                        break;
                }
                ++i;
            }
            slots.add(i, slot);
        }

        public Calendar getDate() {
            return date == null ? null : (Calendar) date.clone();
        }

        public List<TimeSlot> getSlots() { return slots; }

        public void setSlots(List<TimeSlot> slots) {
            this.slots = slots;
        }
    }

    /**
     * A start/end pair with an availability flag; the constructor accepts both bounds null
     * together, or both set with start strictly earlier than end.
     */
    public static class TimeSlot {
        private Calendar start;
        private Calendar end;
        private boolean available;

        /**
         * Rejects mixed null bounds and any pair where start is not strictly before end, equal
         * times included: it logs the offending values and throws, which is why parseDayRanges
         * drops zero-length ranges before building slots.
         */
        public TimeSlot(Calendar start, Calendar end, boolean available) throws Exception {
            if (((start == null) && (end == null))
                    || ((start != null) && (end != null) && (start.before(end)))) {
                this.start = start == null ? null : (Calendar) start.clone();
                this.end = end == null ? null : (Calendar) end.clone();
                this.available = available;

                return;
            }

            if(start != null && end != null) {
                Log.d(ErrorLogger.getStepInfo(), "Error! Start: " + start.toString() + "\nEnd: " + end.toString());
            } else {
                Log.d(ErrorLogger.getStepInfo(), "Error! Null dates");
            }

            throw new Exception("Error. End time cannot be earlier than start time");
        }

        /**
         * Copies the field references without cloning, so both slots hold the same Calendar
         * objects; the getters hand out clones and the setters install fresh clones, so neither
         * slot's own methods alter the shared instances.
         */
        public TimeSlot(TimeSlot timeSlot) {
            start = timeSlot.start;
            end = timeSlot.end;
            available = timeSlot.available;
        }

        public Calendar getEnd() {
            return end == null ? null : (Calendar) end.clone();
        }

        public Calendar getStart() {
            return start == null ? null : (Calendar) start.clone();
        }

        public boolean isAvailable() { return available; }

        /**
         * Compares by weekday and clock time, not by absolute date: start must match in weekday,
         * hour, minute and second, end in weekday, hour and minute, plus the flag. A Monday
         * 09:00–10:00 slot in one week equals the same slot a week later.
         */
        public boolean isSameAs(TimeSlot slot) {
            return (available == slot.isAvailable())
                    && (start.get(Calendar.DAY_OF_WEEK) == slot.getStart().get(Calendar.DAY_OF_WEEK))
                    && (start.get(Calendar.HOUR_OF_DAY) == slot.getStart().get(Calendar.HOUR_OF_DAY))
                    && (start.get(Calendar.MINUTE) == slot.getStart().get(Calendar.MINUTE))
                    && (start.get(Calendar.SECOND) == slot.getStart().get(Calendar.SECOND))
                    && (end.get(Calendar.DAY_OF_WEEK) == slot.getEnd().get(Calendar.DAY_OF_WEEK))
                    && (end.get(Calendar.HOUR_OF_DAY) == slot.getEnd().get(Calendar.HOUR_OF_DAY))
                    && (end.get(Calendar.MINUTE) == slot.getEnd().get(Calendar.MINUTE));

        }

        public String formatRange() {
            return HttpUtils.formatTime(start) + " - " + HttpUtils.formatTime(end);
        }

        /**
         * Stores a clone; unlike the constructor, no ordering check against start is made here.
         */
        public void setEnd(Calendar calendar) {
            end = (Calendar)calendar.clone();
        }

        public void setStart(Calendar calendar) {
            start = (Calendar)calendar.clone();
        }
    }

    /**
     * True when the second slot starts at most one minute (60 000 ms) after the first ends;
     * overlaps give a negative gap and also count. The halves that parseDayRanges splits at
     * 23:59:59 and the following 00:00:00 are 1 000 ms apart, so they qualify.
     */
    private boolean isAdjacent(TimeSlot first, TimeSlot second) {
        return second.getStart().getTimeInMillis() - first.getEnd().getTimeInMillis() <= 60 * 1000;
    }

    /**
     * Expects each day's slots sorted by start, as insertSorted keeps them. It looks at
     * consecutive pairs: an adjacent pair becomes one slot running from the left start to the
     * later of both ends, marked available whatever the inputs' flags, and both slots are
     * consumed. The merged bounds keep start before end, so the constructor's check holds.
     */
    protected void mergeAdjacentSlots() throws Exception {
        for(int day = 1; day < days.length; ++day) {
            List<TimeSlot> originalSlots = days[day].getSlots();
            List<TimeSlot> updatedSlots = new ArrayList<>();
            for (int i = 0; i < originalSlots.size(); ++i) {
                if (originalSlots.size() > i + 1) {
                    TimeSlot leftSlot = originalSlots.get(i);
                    TimeSlot rightSlot = originalSlots.get(i + 1);
                    if (isAdjacent(leftSlot, rightSlot)) {
                        updatedSlots.add(
                                new TimeSlot(leftSlot.getStart(),
                                        rightSlot.getEnd().after(leftSlot.getEnd())
                                                ? rightSlot.getEnd() : leftSlot.getEnd(), true));
                        // Skips the right slot, which the merge already covered.
                        i++;
                    } else {
                        updatedSlots.add(leftSlot);
                    }
                } else {
                    updatedSlots.add(originalSlots.get(i));
                }
            }
            // Replaces the bucket's list rather than editing it, so lists held by earlier getSlots
            // callers keep the old slots.
            days[day].setSlots(updatedSlots);
        }
    }

    /**
     * day is the bucket index 1–7 and calendar the date it stands for. Each array entry holds
     * start and end clock times, which are joined to calendar's yyyy-MM-dd date and parsed as UTC
     * or local time. After parsing, a range may fall on calendar's date, on a neighbouring date,
     * or across midnight, and each case routes the slot, or its two pieces, to the matching
     * bucket.
     */
    protected void parseDayRanges(int day, Calendar calendar, JSONArray array, boolean isUTC) throws Exception {
        Calendar start;
        Calendar end;
        JSONObject jsonObject;
        String dateString = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(calendar.getTime());
        for(int i = 0; i < array.length(); ++i) {
            jsonObject = array.getJSONObject(i);
            if (isUTC) {
                start = HttpUtils.parseUtcDateTime(dateString + 'T' +
                        jsonObject.getString("start"));
                end = HttpUtils.parseUtcDateTime(dateString + 'T' + jsonObject.getString("end"));
            } else {
                start = HttpUtils.parseLocalDateTime(dateString + 'T' +
                        jsonObject.getString("start"));
                end = HttpUtils.parseLocalDateTime(dateString + 'T' + jsonObject.getString("end"));
            }
            // Zero-length ranges are dropped, since TimeSlot rejects equal bounds.
            if (start.getTimeInMillis() == end.getTimeInMillis()) {
                continue;
            }
            if (start.get(Calendar.DAY_OF_YEAR) == end.get(Calendar.DAY_OF_YEAR)) {
                /* start and end fall on the same day */
                if (start.get(Calendar.DAY_OF_YEAR) == calendar.get(Calendar.DAY_OF_YEAR)) {
                    days[day].insertSorted(new TimeSlot(start, end, true));
                    continue;
                } else {
                    /* previous or next day  */
                    if (start.before(calendar)) {
                        // Bucket 1 has no previous bucket, so the slot moves seven days forward
                        // into bucket 7, keeping the week cyclic.
                        if (day == 1) {
                            start.add(Calendar.DAY_OF_YEAR, 7);
                            end.add(Calendar.DAY_OF_YEAR, 7);
                            days[7].insertSorted(new TimeSlot(start, end, true));
                            continue;
                        } else {
                            days[day - 1].insertSorted(new TimeSlot(start, end, true));
                            continue;
                        }
                    } else {
                        // Mirror of the wrap above: from bucket 7 the slot moves seven days back
                        // into bucket 1.
                        if (day == 7) {
                            start.add(Calendar.DAY_OF_YEAR, -7);
                            end.add(Calendar.DAY_OF_YEAR, -7);
                            days[1].insertSorted(new TimeSlot(start, end, true));
                            continue;
                        } else {
                            days[day + 1].insertSorted(new TimeSlot(start, end, true));
                            continue;
                        }
                    }
                }
            } else {
                // range crosses midnight: split it between the two days
                Calendar dayCalendar = (Calendar) calendar.clone();
                //Start is day before
                if (start.get(Calendar.DAY_OF_YEAR) != calendar.get(Calendar.DAY_OF_YEAR)) {
                    // Walks calendar back by its own hour, minute and second plus one, giving
                    // 23:59:59 of the previous date, where the earlier piece ends; for calendar at
                    // 08:30:15 that is 08:30:15 minus 8 h, 30 min and 16 s.
                    dayCalendar.add(Calendar.HOUR_OF_DAY, -calendar.get(Calendar.HOUR_OF_DAY));
                    dayCalendar.add(Calendar.MINUTE, -calendar.get(Calendar.MINUTE));
                    dayCalendar.add(Calendar.SECOND,
                            -(calendar.get(Calendar.SECOND) + 1));
                    // Wrapping from bucket 1, start and a copy of the cut point move seven days
                    // ahead into bucket 7, while dayCalendar itself stays put for the second
                    // piece.
                    if (day == 1) {
                        start.add(Calendar.DAY_OF_YEAR, 7);
                        Calendar end1 = (Calendar)dayCalendar.clone();
                        end1.add(Calendar.DAY_OF_YEAR, 7);
                        days[7].insertSorted(new TimeSlot(start, end1, true));
                    } else {
                        days[day - 1].insertSorted(new TimeSlot(start, dayCalendar, true));
                    }
                    // One second later is midnight of calendar's date, where the second piece
                    // starts if any of the range remains.
                    dayCalendar.add(Calendar.SECOND, 1);
                    if (dayCalendar.before(end)) {
                        days[day].insertSorted(new TimeSlot(dayCalendar, end, true));
                    }
                } else {
                    // Moves calendar forward to 23:59:59 of its own date; for 08:30:15 that adds
                    // 15 h, 29 min and 44 s.
                    dayCalendar.add(Calendar.HOUR_OF_DAY, 23 - calendar.get(Calendar.HOUR_OF_DAY));
                    dayCalendar.add(Calendar.MINUTE, 59 - calendar.get(Calendar.MINUTE));
                    dayCalendar.add(Calendar.SECOND, 59 - calendar.get(Calendar.SECOND));
                    // A range starting exactly at 23:59:59 would give equal bounds, which TimeSlot
                    // rejects, so that piece is skipped.
                    if (start.getTimeInMillis() !=dayCalendar.getTimeInMillis()) {
                        days[day].insertSorted(new TimeSlot(start, dayCalendar, true));
                    }
                    // Next midnight; if the range ends there or earlier, nothing is left for the
                    // next day.
                    dayCalendar.add(Calendar.SECOND, 1);
                    if (!dayCalendar.before(end)) {
                        continue;
                    }
                    // From bucket 7 the remainder moves seven days back into bucket 1.
                    if (day == 7) {
                        dayCalendar.add(Calendar.DAY_OF_YEAR, -7);
                        end.add(Calendar.DAY_OF_YEAR, -7);
                        days[1].insertSorted(new TimeSlot(dayCalendar, end, true));
                    } else {
                        days[day + 1].insertSorted(new TimeSlot(dayCalendar, end, true));
                    }
                }

            }
        }
    }

    /**
     * Expects objects with full UTC start and end timestamps and an available flag, appended in
     * array order to the flat list. Any failure, such as a missing key or a rejected TimeSlot,
     * stops the loop and is logged, and slots already added stay.
     */
    public void parseAvailability(JSONArray jsonAvailability) {
        try {
            Calendar startTime, endTime;
            for (int i = 0; i < jsonAvailability.length(); i++) {
                final JSONObject timeSlotJson = jsonAvailability.getJSONObject(i);
                startTime = HttpUtils.parseUtcDateTime(timeSlotJson.getString("start"));
                endTime = HttpUtils.parseUtcDateTime(timeSlotJson.getString("end"));
                addSlot(new TimeSlot(startTime, endTime, timeSlotJson.getBoolean("available")));
            }
        } catch (Exception e) {
            Log.e(ErrorLogger.getStepInfo(), "Availability exception parser error!", e);
        }
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<TimeSlot> getSlots() { return slots; }

    public Calendar getReferenceDate() {
        // Without a stored date this returns the current time, as a new instance on each call.
        return referenceDate == null ? Calendar.getInstance() : (Calendar) referenceDate.clone();
    }

    /**
     * Falls back to the device default zone without storing it.
     */
    public TimeZone getTimeZone() { return timeZone == null ? TimeZone.getDefault() : timeZone; }

    /**
     * Returns the stored bucket itself; valid indices are 1–7.
     */
    public DayAvailability getDay(int day) { return days[day]; }

    private void addSlot(TimeSlot slot) { slots.add(slot); }

    public void setReferenceDate(Calendar referenceDate) {
        // Stores a clone, so later changes to the argument do not reach this schedule; a null
        // argument throws NullPointerException.
        this.referenceDate = (Calendar) referenceDate.clone();
    }

    public void setTimeZone(TimeZone zoneOffset) { this.timeZone = zoneOffset; }

    public void setDay(int day, Calendar date, List<TimeSlot> slots) {
        // Replaces the bucket; the date is cloned, but the list is kept by reference.
        days[day] = new DayAvailability(date, slots);
    }

    /**
     * Rebuilds the per-day lists from copied slots and the flat list from newly constructed ones,
     * so list changes on either schedule do not reach the other.
     */
    public AvailabilitySchedule(AvailabilitySchedule availability) {
        slots = new ArrayList<>();
        for (int i = 1; i < availability.days.length; ++i) {
            days[i] = new DayAvailability(null);
            List<TimeSlot> daySlots = new ArrayList<>();
            for (TimeSlot item : availability.days[i].getSlots()) {
                try {
                    daySlots.add(new TimeSlot(item));
                } catch (Exception ex) {
                    Log.e(ErrorLogger.getStepInfo(), "Error! during Shift creating action", ex);
                }
            }
            // Replaces the placeholder bucket just created with the source's cloned date and the
            // copied list.
            setDay(i, availability.days[i].getDate(), daySlots);
        }

        // Flat slots go through the checking constructor, which clones both bounds.
        for (TimeSlot item : availability.slots) {
            try {
                addSlot(new TimeSlot(item.getStart(), item.getEnd(), item.isAvailable()));
            } catch (Exception ex) {
                Log.e(ErrorLogger.getStepInfo(), "Error! during Shift creating action", ex);
            }
        }

        // Goes through the getter, so a source without a reference date yields the current time
        // here rather than null.
        referenceDate = availability.getReferenceDate();
        // Read from the field, so a null zone stays null and keeps falling back to the default in
        // getTimeZone.
        timeZone = availability.timeZone;
    }
}
