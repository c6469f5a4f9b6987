/*
 * Holds a distance in its display unit; the seek bar maximum is 155 for miles or 250 for
 * kilometres, labelled "mi" or "km".
 */
package com.caldatro.app.jobs.location;

public class DistanceSetting {
    private final Integer value;
    private final boolean miles;

    public DistanceSetting(Integer value, boolean miles) {
        this.value = value;
        this.miles = miles;
    }

    public Integer getValue() {
        return this.value;
    }

    public int getMaxProgress() {
        return miles ? 155 : 250;
    }

    public String getUnitLabel() {
        return miles ? "mi" : "km";
    }
}
