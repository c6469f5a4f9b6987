/*
 * Reads a shift's start_date and finish_date strings and parses each with DateValue in the pattern
 * "yyyy-MM-dd HH:mm:ss". An absent key passes an empty string to DateValue instead of giving null,
 * unlike the job-level dates in JobModel.
 */
package com.caldatro.app.model;

import com.google.gson.JsonObject;
import com.caldatro.app.tools.DateValue;

import java.io.Serializable;
import java.util.Calendar;

public class Shift implements Serializable {
    private Calendar start,finish;

    public Shift(JsonObject shift) {
        long shiftID;
        if(shift.has("id")){
            // An id whose text is not a whole number throws NumberFormatException here.
            shiftID = Long.valueOf(shift.get("id").getAsString());
        }

        String date = shift.has("start_date")?shift.get("start_date").getAsString():"";
        this.start = new DateValue(date, "yyyy-MM-dd HH:mm:ss").getCalendar();

        date = shift.has("finish_date")?shift.get("finish_date").getAsString():"";
        this.finish = new DateValue(date, "yyyy-MM-dd HH:mm:ss").getCalendar();

         String repeat;
        if(shift.has("repeatType") && !shift.get("repeatType").isJsonNull()){
            repeat = shift.get("repeatType").getAsString();
         }

    }

    public Calendar getFinish() {
        return finish;
    }

    public Calendar getStart() {
        return start;
    }
}
