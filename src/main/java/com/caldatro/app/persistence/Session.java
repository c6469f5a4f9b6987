/*
 * Models one scheduled session: start, end and deadline times, a place given as latitude and
 * longitude text, descriptive texts, a key built from prefix and suffix, and status flags. Setters
 * and getters clone the calendars, but constructors do not, so callers can change what they pass
 * in or get back without altering the session. The format methods measure between the start or end
 * time and a time the caller supplies, and write the result with the app's unit strings.
 * getProgress gives the fraction of the span that has passed.
 */
package com.caldatro.app.persistence;

import android.content.Context;
import android.location.Location;

import com.caldatro.app.screens.Screens;
import com.caldatro.hws.workerapp.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class Session {
    /**
     * Null until updateCurrentAssignment inserts the session and sets the generated id. The copy
     * constructor does not copy it.
     */
    private Integer sessionId;
    private String label;
    private Calendar startTime;
    private Calendar endTime;

    private String notes;
    private String address;
    /**
     * Kept as text and parsed by getLocation. updateCurrentAssignment replaces null values with
     * "0.0" before storing.
     */
    private String latitude;
    private String longitude;

    private String category;
    private String description;
    private String reference;
    private String action;
    private String suffix;
    private String locale;
    private String prefix;
    private Calendar deadline;
    /**
     * These boxed flags may be null, and the is* getters read null as false.
     */
    private Boolean completed;
    private Boolean pinned;
    private Boolean archived;
    private Boolean deleted;

    private Boolean accepted;
    private Boolean reminded;
    private Boolean synced;


    /**
     * Starts with action NO_ACTION, so hasNoAction is true, and with accepted, reminded and synced
     * set to true. All other fields stay null.
     */
    public Session(){
        this.action = "NO_ACTION";
        this.accepted = Boolean.TRUE;
        this.reminded = Boolean.TRUE;
        this.synced = Boolean.TRUE;
    }

    /**
     * Stores the calendars as given, without cloning, and leaves locale unset.
     */
    public Session(String label, Calendar startTime, Calendar endTime, String notes, String address,String latitude,String longitude, String category, String description, String reference, String action, String suffix, String prefix, Calendar deadline, boolean pinned, boolean archived, boolean completed, boolean deleted, boolean accepted, boolean reminded, boolean synced){
        this.label = label;
        this.startTime = startTime;
        this.endTime = endTime;
        this.notes = notes;
        this.address = address;
        this.latitude=latitude;
        this.longitude=longitude;
        this.category = category;
        this.description = description;
        this.reference = reference;
        this.action = action;
        this.suffix=suffix;
        this.prefix=prefix;
        this.deadline=deadline;
        this.completed=completed;
        this.pinned = pinned;
        this.archived = archived;
        this.deleted = deleted;
        this.accepted = accepted;
        this.reminded = reminded;
        this.synced = synced;
    }

    //copy constructor
    public Session(Session session){

        // Shallow copy: the calendars are shared with the source. A null accepted, reminded or
        // synced flag becomes true, which matches the no-argument constructor.
        this.label = session.label;
        this.startTime = session.startTime;
        this.endTime = session.endTime;
        this.notes = session.notes;
        this.address = session.address;
        this.latitude=session.latitude;
        this.longitude=session.longitude;
        this.category = session.category;
        this.description = session.description;
        this.reference = session.reference;
        this.action = session.action;
        this.suffix=session.suffix;
        this.locale=session.locale;
        this.prefix=session.prefix;
        this.deadline=session.deadline;
        this.completed=session.completed;
        this.pinned=session.pinned;
        this.archived = session.archived;
        this.deleted = session.deleted;
        this.accepted = session.accepted != null? session.accepted:true;
        this.reminded = session.reminded != null? session.reminded:true;
        this.synced = session.synced != null? session.synced:true;

    }

    /**
     * Gives the day and short month of start and end in the device locale, joined by "-". Both
     * times must be set.
     */
    public String formatDateRange() {
        SimpleDateFormat myFormat = new SimpleDateFormat("dd MMM", Locale.getDefault());
        return (myFormat.format(this.startTime.getTime()) + "-" + myFormat.format(this.endTime.getTime()));
    }
    /**
     * Picks the unit by size. Over a day gives days plus leftover hours, over an hour gives hours
     * plus leftover minutes, and anything less gives minutes. For 26 h 30 min, days = 1 and the 2
     * h 30 min remainder gives 2 hours. Exactly one hour is not over the limit and shows as 60
     * minutes. Zero or a negative span gives "00:00", and a null date gives "--:--".
     */
    private String formatDuration(Context context, Date referenceDate, Date targetDate) {
        if (referenceDate == null || targetDate == null) {
            return "--:--";
        }

        long duration = targetDate.getTime() - referenceDate.getTime();

        if (duration > (60 * 60 * 1000)) {
            if (duration > (24 * 60 * 60 * 1000)) {
                long days = TimeUnit.MILLISECONDS.toDays(duration);
                long hours = TimeUnit.MILLISECONDS.toHours(duration - (days * 24 * 60 * 60 * 1000));
                return days + context.getString(R.string.unit_days) + " " + hours + context.getString(R.string.unit_hours);
            } else {
                long hours = TimeUnit.MILLISECONDS.toHours(duration);
                long minutes = TimeUnit.MILLISECONDS.toMinutes(duration - (hours * 60 * 60 * 1000));
                return hours + context.getString(R.string.unit_hours) + " " + minutes + context.getString(R.string.unit_minutes);
            }
        } else if (duration > 0) {
            long minutes = TimeUnit.MILLISECONDS.toMinutes(duration);
            return minutes + context.getString(R.string.unit_minutes);
        } else {
            return "00:00";
        }
    }

    public String formatTimeUntilStart(Context context, Calendar referenceTime) {
        // Measures from the reference time to the start, so a start that has already passed shows
        // "00:00".
        return formatDuration(context, referenceTime.getTime(), this.startTime.getTime());
    }

    public String formatTimeSinceStart(Context context, Calendar referenceTime) {
        return formatDuration(context, this.startTime.getTime(), referenceTime.getTime());
    }

    public String formatTimeUntilEnd(Context context, Calendar referenceTime) {
        return formatDuration(context, referenceTime.getTime(), this.endTime.getTime());
    }

    public float getProgress (Calendar calendar) {
        // With a 10 h span and 5 h elapsed the result is 0.5. Times before the start are not
        // clamped and give a negative fraction.
        long totalDuration = this.endTime.getTimeInMillis() - this.startTime.getTimeInMillis();
        long currentDuration = calendar.getTimeInMillis() - this.startTime.getTimeInMillis();
        float progress = (float) currentDuration / totalDuration;

        // Ensure progress is capped at 1 when current date is beyond the ending date
        return progress > 1 ? 1 : progress;
    }


    public String getKey(){
        // Prefix followed by suffix, and both must be non-null. In debug mode a locale of at least
        // two characters adds "/" and its first letter in lower case, so prefix "AB", suffix "12"
        // and locale "En" give "AB12/e".
        String key = this.prefix.concat(this.suffix);
        //if it is debug mode add locale character
        return Screens.debugEnabled && getLocale() != null && getLocale().length() > 1 ? key.concat("/").concat(getLocale().substring(0, 1).toLowerCase(Locale.ROOT)) : key;
    }


    //**setters*///
    public void setSessionId(Integer sessionId){
        this.sessionId = sessionId;
    }
    public void setLabel (String label){ this.label = label; }
    /**
     * Calendar setters store a clone, so later changes to the argument do not reach the session. A
     * null argument throws.
     */
    public void setStartTime (Calendar startTime){ this.startTime = (Calendar) startTime.clone(); }
    public void setEndTime (Calendar endTime){
        this.endTime= (Calendar) endTime.clone();
    }
    public void setNotes (String notes){ this.notes = notes; }
    public void setAddress (String address){ this.address = address; }
    public void setLatitude (String latitude){ this.latitude = latitude;}
    public void setLongitude (String longitude){ this.longitude = longitude;}
    public void setCategory (String category){ this.category = category; }
    public void setDescription (String description){ this.description = description; }
    public void setReference(String reference){ this.reference=reference;}
    public void setAction (String action){ this.action = action; }
    public void setSuffix (String suffix){ this.suffix=suffix; }
    public void setLocale (String locale){ this.locale=locale; }
    public void setPrefix (String prefix){ this.prefix=prefix; }
    public void setDeadline (Calendar deadline){ this.deadline= (Calendar) deadline.clone();}
    public void setCompleted (boolean completed){this.completed = completed;}
    public void setPinned (boolean pinned){this.pinned = pinned;};
    public void setArchived (boolean archived){this.archived = archived;};

    public void setDeleted (boolean deleted) { this.deleted = deleted; }

    /**
     * Boxed setter: null is accepted here and isReminded reads it as false.
     */
    public void setReminded(Boolean reminded) {
        this.reminded = reminded;
    }

    public void setAccepted(Boolean state){
        this.accepted = state;
    }

    //**end of setters*//

    //**getters**//
    public String getAction() {
        return action;
    }
    public String getCategory() {
        return category;
    }
    public String getLocale() {
        return locale;
    }
    public String getDescription() {
        return description;
    }
    public String getPrefix() {
        return prefix;
    }
    public String getAddress() {
        return address;
    }
    public Calendar getEndTime() {
        // Returns a clone so callers cannot shift the stored time. Null stays null.
        return this.endTime == null ? null: (Calendar) this.endTime.clone();
    }
    public String getLabel() {
        return label;
    }
    public Calendar getDeadline() {
        return this.deadline == null ? null: (Calendar) this.deadline.clone();
    }
    public String getLatitude() {
        return latitude;
    }
    public Location getLocation() {
        // Builds a new Location on each call from the two coordinate strings.
        return DataConverter.locationFromCoords(this.latitude,this.longitude);
    }
    public String getLongitude() {
        return longitude;
    }
    public String getSuffix() {
        return suffix;
    }
    public Integer getSessionId() {
        return sessionId;
    }
    public Calendar getStartTime() {
        return this.startTime == null ? null: (Calendar) this.startTime.clone();
    }
    public String getReference(){ return this.reference; }
    public String getNotes() {
        return notes;
    }
    public boolean isCompleted (){
        return Boolean.TRUE.equals(this.completed);
    }
    public boolean hasNoAction(){
        // action must be non-null here. The no-argument constructor sets it.
        return this.action.contentEquals("NO_ACTION");
    }

    public boolean isPinned(){
        return Boolean.TRUE.equals(this.pinned);
    }


    public boolean isArchived(){
        return Boolean.TRUE.equals(this.archived);
    }

    public boolean isDeleted(){
        return Boolean.TRUE.equals(this.deleted);
    }

    public boolean isReminded() {
        return Boolean.TRUE.equals(this.reminded);
    }

    public boolean isSynced(){
        return Boolean.TRUE.equals(this.synced);
    }

    public boolean isAccepted(){
        return Boolean.TRUE.equals(this.accepted);
    }

}
